/*
 * Builds an unsaved epa_calibrecord row from one calibration result row and the runtime task that
 * handled it, recording who calibrated plus the three score sets with their levels.
 * getPreFixNumOfGroup only joins the activity number with its organisation number.
 */
package kd.opmc.epa.business.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class CalibrationBusinessUtils {
    private static Log LOGGER = LogFactory.getLog(CalibrationBusinessUtils.class);
    private static final HRBaseServiceHelper CALIB_RECORD_SERVICE = HRBaseServiceHelper.create("epa_calibrecord");

    @SdkDeprecated
    public static String getPreFixNumOfGroup(DynamicObject activityDy) {
        // Concatenates with no separator, so activity A01 in org O9 gives A01O9.
        return activityDy.getString("number") + activityDy.getString("org.number");
    }

    /**
     * 由校准记录结果主实体中的数据，转为校准记录实体中的数据结构
     *
     * @param entry 校准记录结果主实体中的一行数据，属于被评估对象或校准记录或员工考核结果
     */
    public static DynamicObject generateCalibRecord(DynamicObject entry, DynamicObject ruTask, DynamicObject calibActivity) {
        // 参与人
        long handlerId = ruTask.getLong("handler.id");
        // Process and node are stored by id, while the task and calibration activity are stored as
        // the objects passed in.
        long flowRuProcId = ruTask.getLong("flowruproc.id");
        long flowRuNodeId = ruTask.getLong("flowrunode.id");

        // 新增校准结果历史记录
        DynamicObject calibRecord = CALIB_RECORD_SERVICE.generateEmptyDynamicObject();
        calibRecord.set("calibgroupobj", entry.get("calibgroupobj"));
        calibRecord.set("actevalobj", entry.get("actevalobj"));
        calibRecord.set("calibactivity", calibActivity);
        calibRecord.set("flowrutask", ruTask);
        calibRecord.set("flowruproc", flowRuProcId);
        calibRecord.set("flowrunode", flowRuNodeId);
        // 设置校准处理人
        calibRecord.set("handler", handlerId);

        // 组织考核总分不可空
        calibRecord.set("ocsop", entry.get("ocsop"));
        calibRecord.set("ocsopisnull", entry.get("ocsopisnull"));
        // A null score is stored as zero with its isnull flag set. The record then always holds a
        // number while still telling a missing score apart from a real zero.
        if (entry.get("ocsop") == null) {
            calibRecord.set("ocsop", BigDecimal.ZERO);
            calibRecord.set("ocsopisnull", true);
        }
        calibRecord.set("oclop", entry.get("oclop"));
        calibRecord.set("ocsopscoresystem", entry.get("ocsopscoresystem"));
        calibRecord.set("ocsoplevel", entry.get("ocsoplevel"));

        // 综合考核总分不可空
        calibRecord.set("csop", entry.get("csop"));
        // As with the organisation and basis scores, this flag is copied from the entry; it is
        // also set when the score is null.
        calibRecord.set("csopisnull", entry.get("csopisnull"));
        if (entry.get("csop") == null) {
            calibRecord.set("csop", BigDecimal.ZERO);
            calibRecord.set("csopisnull", true);
        }
        calibRecord.set("clop", entry.get("clop"));
        calibRecord.set("csopscoresystem", entry.get("csopscoresystem"));
        calibRecord.set("csoplevel", entry.get("csoplevel"));

        // 基于综合考核分的考核总分不可空
        calibRecord.set("bcsop", entry.get("bcsop"));
        calibRecord.set("bcsopisnull", entry.get("bcsopisnull"));
        if (entry.get("bcsop") == null) {
            calibRecord.set("bcsop", BigDecimal.ZERO);
            calibRecord.set("bcsopisnull", true);
        }
        calibRecord.set("bclop", entry.get("bclop"));
        calibRecord.set("bcsopscoresystem", entry.get("bcsopscoresystem"));
        calibRecord.set("bcsoplevel", entry.get("bcsoplevel"));

        calibRecord.set("remark", entry.get("remark"));

        // The record is only built here; nothing in this method saves it.
        return calibRecord;
    }
}
