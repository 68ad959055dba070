/*
 * Checks which evaluation objects may be reset, then hands the reset itself to
 * ActEvalObjManageApplicationService. checkEvalCompletedReset loads the objects by id and maps
 * each rejected id to a localized refusal message. Ids absent from that map passed every rule. The
 * two methods share no state, and resetEval does not run the check itself.
 */
package kd.opmc.epa.business.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;

public class ResetEvalUtil {

    private ResetEvalUtil() {
        // 空的构造方法
    }

    /**
     * Rules run in order, and continue makes the first failure win, so each id gets at most one
     * message. Example: with isInterface true and evalfinishtype "30", the second rule is skipped
     * and the third rejects it because "30" is not "10". Ids that queryByPkValues does not return
     * get no entry.
     */
    public static Map<Long, String> checkEvalCompletedReset(List<Long> actObjIds, boolean isInterface) {
        Map<Long, String> resultMap = new HashMap<>(16);
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        DynamicObject[] actObjs = actEvalObjManageApplicationService.queryByPkValues(actObjIds.toArray());
        for (DynamicObject obj : actObjs) {
            // 获取字段数据
            String ressyncstatus = obj.getString("ressyncstatus");
            String evalfinishtype = obj.getString("evalfinishtype");
            if ("20".equals(ressyncstatus)) {
                String message = ResManager.loadKDString("绩效结果已归档，不支持重置操作。", "ResetEvalUtil_0",
                    "opmc-epa-business", new Object[] {obj.getString("person.name"), obj.getString("person.number")});
                resultMap.put(obj.getLong("id"), message);
                continue;
            }
            // 非接口调用时，完成方式为“30”的不支持重置
            if ("30".equals(evalfinishtype) && !isInterface) {
                String message =
                    ResManager.loadKDString("该评估对象的绩效评估完成方式为“手工录入”，不支持重置。", "ResetEvalUtil_1", "opmc-epa-business");
                resultMap.put(obj.getLong("id"), message);
                continue;
            }
            // 接口调用时，完成方式不为“10”的不支持退回
            if (!"10".equals(evalfinishtype) && isInterface) {
                // 取完成方式下拉项的显示名称
                String evalfinishtypeStr = EntityMetaDataUtils.getEntityComboFieldItemName("epa_actevalobj", "evalfinishtype", evalfinishtype);
                String message = ResManager.loadKDString("绩效评估的完成方式为“{0}”，不支持退回操作。", "ResetEvalUtil_2",
                    "opmc-epa-business", new Object[] {evalfinishtypeStr});
                resultMap.put(obj.getLong("id"), message);

            }
        }
        return resultMap;
    }

    /**
     * Does no checking of its own. The returned map comes straight from the service's resetEval.
     */
    public static Map<Long, String> resetEval(List<Long> actObjIds) {
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        return actEvalObjManageApplicationService.resetEval(actObjIds);
    }

}
