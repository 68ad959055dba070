/*
 * Ends calibration for activity evaluation objects and supplies the calibration queries and
 * settings that other code uses. endCalibration checks each object's calibration state and its
 * calibration groups, finds the calibration node in its activity's time plan, copies the
 * calibrated scores and levels onto the object, builds an activity record, and saves objects and
 * records in one transaction. getCalibNodeIndex, isCalibNode and queryActivityPAssessNode locate
 * the calibration node in a time plan. getToBeCalibCommonFilter, queryToBeCcalibObj and
 * checkEvaObjNotInToBeCalibrating express which objects await calibration at a node, as a query
 * and as a per-object test. getCalibDataSet resolves precision, scale type, score range and level
 * names for an activity, and assembleExportData applies them to exported calibration rows.
 */
package kd.opmc.epa.business.application.service.calibration;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.util.QFilterUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.calibration.entity.EvalObjCalibrateDataBO;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibActObjEntityService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibGroupObjEntityService;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;
import kd.opmc.epa.business.domain.mp.enums.MpLevelSetEnum;
import kd.opmc.epa.business.domain.perfcalibration.service.PerfCalibrationDomainService;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.calibration.CalibWayEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;

/**
 * @description: 校准activity application
 */
public class CalibEvalObjApplicationService {

    /**
     * Logger used only to record a failed save in endCalibration.
     */
    private static final Log LOG = LogFactory.getLog(CalibEvalObjApplicationService.class);

    /**
     * Obtains the instance from ServiceFactory instead of calling a constructor.
     */
    public static CalibEvalObjApplicationService getInstance() {
        return ServiceFactory.getService(CalibEvalObjApplicationService.class);
    }

    /**
     * 结束校准
     *
     * @param evaObjList
     */
    public int endCalibration(List<Long> evaObjList, StringBuilder errResult) {
        // Returns the number of objects that could not be ended. Each refusal also appends a line
        // to errResult, so the caller gets both the count and the reasons. An empty list does
        // nothing and returns 0.
        if (CollectionUtils.isEmpty(evaObjList)) {
            return 0;
        }
        int failureCount = 0;
        // Loads the status, node, score, level and calibration fields that later steps read or
        // overwrite. A non-empty calibtype means calibration was already ended for the object.
        String selectProperties = "assessstaus,assessnode,nodeindex,nodestatus,completetime,perffile.name,perffile.billno,"
                + "activity.id,csop,clop,calibactivity.id,calibgroup.id,csoplevel.id,csopscoresystem.id,csopsource,"
                + "modifier.id,modifytime,perffilev.id,perffile.sourcevid,fsop,flop,fsopsource,fsopscoresystem.id,floplevel.id,perforg.id,assessyear,assessperiod,"
                + "calibtype,csopisnull,fsopisnull,calibstatus";
        DynamicObject[] evaObjColl = new ActivityEvaluationObjectEntityService()
                .query(selectProperties,
                        new QFilter[] {new QFilterUtil.Filter("id", "in", evaObjList)});
        // Ids that match no stored object are dropped without a message, so the count covers only
        // objects that were found.
        if (evaObjColl.length < 1) {
            return 0;
        }
        // Classifies every requested id by the states of its calibration groups before the loop.
        // "-1" means a group is still waiting or in progress, "0" means the object belongs to no
        // group, and "1" means it may be ended.
        Map<Long, String> evaObjIsCanFinishMap = this.assembleEvaObjIsCanCalib(evaObjList);
        DynamicObjectCollection canFinishEvaObjColl = new DynamicObjectCollection();
        List<Long> canFinishEvaObjIdList = new ArrayList<>(10);
        for (DynamicObject evaObjDy : evaObjColl) {
            String calibtype = evaObjDy.getString("calibtype");
            long evaObjId = evaObjDy.getLong("id");
            String perffileName = evaObjDy.getString("perffile.name");
            String perffileNumber = evaObjDy.getString("perffile.billno");
            // 已结束校准，不可重复操作
            if (HRStringUtils.isNotEmpty(calibtype)) {
                String message = ResManager.loadKDString("{0} {1}：已操作结束校准，不可重复操作。",
                        "CalibEvalObjApplicationService_endCalibration_0", "opmc-epa-business",
                        new Object[] {perffileName, perffileNumber});
                this.addErrResult(errResult, message);
                // Each refusal counts once and skips to the next object, so one object never
                // yields two messages.
                failureCount++;
                continue;
            }
            // 所在校准组待校准或校准中
            String isCanFinish = evaObjIsCanFinishMap.get(evaObjId);
            if (HRStringUtils.equals("-1", isCanFinish)) {
                String message = ResManager.loadKDString("{0} {1}：正在参与校准，请等待校准完成再操作。",
                        "CalibEvalObjApplicationService_endCalibration_1", "opmc-epa-business",
                        new Object[] {perffileName, perffileNumber});
                this.addErrResult(errResult, message);
                failureCount++;
                continue;
            }
            // 没有校准组
            if (HRStringUtils.equals("0", isCanFinish)) {
                String message = ResManager.loadKDString(
                        "{0} {1}：正在参与校准，可在校准活动删除此校准对象后再操作。",
                        "CalibEvalObjApplicationService_endCalibration_4", "opmc-epa-business",
                        new Object[] {perffileName, perffileNumber});
                this.addErrResult(errResult, message);
                failureCount++;
                continue;
            }
            // Objects that pass all three checks keep their id and their entity in parallel lists.
            // The ids drive the calibration-record lookup, and the entities are updated in place.
            canFinishEvaObjIdList.add(evaObjDy.getLong("id"));
            canFinishEvaObjColl.add(evaObjDy);
        }
        if (canFinishEvaObjColl.size() > 0) {
            // 获取校准的对象
            Map<Long, EvalObjCalibrateDataBO> evalObjCalibRecordData = new CalibGroupObjApplicationService()
                    .getEvalObjCalibRecordData(canFinishEvaObjIdList);
            DynamicObjectCollection canUpdateEvaObjColl = new DynamicObjectCollection();
            Map<Long, Map<String, Integer>> activityAssessNodeMap = new HashMap<>(16);
            // Collecting distinct activity ids lets each activity's time plan be read once,
            // however many of its objects are ended.
            Set<Long> activityIdSet = new HashSet<>(16);
            for (DynamicObject evaObjDy : canFinishEvaObjColl) {
                activityIdSet.add(evaObjDy.getLong("activity.id"));
            }
            // 查询活动和考核节点
            DynamicObject[] activityColl = this.queryActivityPAssessNode(activityIdSet);
            Map<String, Integer> assessNodeMapTmp = null;
            // For each activity, stores the 1-based index of its calibration node and whether the
            // last time plan entry is that node, as 1 or 0. Example: a plan of three entries with
            // the calibration node second gives nodeIndex 2 and isLastNode 0.
            for (DynamicObject activityDy : activityColl) {
                long activityId = activityDy.getLong("id");
                DynamicObjectCollection timeplanEntry = activityDy.getDynamicObjectCollection("timeplanentry");
                boolean isLastNode = this.isCalibNode(timeplanEntry, timeplanEntry.size() - 1);
                int nodeIndex = this.getCalibNodeIndex(timeplanEntry);
                assessNodeMapTmp = new HashMap<>(2);
                assessNodeMapTmp.put("nodeIndex", nodeIndex);
                assessNodeMapTmp.put("isLastNode", isLastNode ? 1 : 0);
                activityAssessNodeMap.put(activityId, assessNodeMapTmp);
            }
            Map<String, Integer> assessNodeMap;
            // One timestamp and one user id are shared by every object and record in the batch, so
            // completion and modification times match across them.
            Date completeDate = new Date();
            long userId = UserServiceHelper.getCurrentUserId();
            DynamicObjectCollection activityRecordDyColl = new DynamicObjectCollection();
            for (DynamicObject evaObjDy : canFinishEvaObjColl) {
                String perffileName = evaObjDy.getString("perffile.name");
                String perffileNumber = evaObjDy.getString("perffile.billno");
                long activityId = evaObjDy.getLong("activity.id");
                assessNodeMap = activityAssessNodeMap.get(activityId);
                // An activity that the query did not return has no node data, so its objects are
                // refused rather than updated.
                if (assessNodeMap == null) {
                    String message = ResManager.loadKDString("{0} {1}：没有查询到考核活动信息，请进行数据检查。",
                            "CalibEvalObjApplicationService_endCalibration_2",
                            "opmc-epa-business", new Object[] {perffileName, perffileNumber});
                    this.addErrResult(errResult, message);
                    failureCount++;
                    continue;
                }
                // 获取校准的对象
                long evaObjId = evaObjDy.getLong("id");
                EvalObjCalibrateDataBO evalObjCalibrateDataBO = evalObjCalibRecordData.get(evaObjId);
                // 找不到评估对象的校准信息
                if (evalObjCalibrateDataBO == null) {
                    String message = ResManager.loadKDString("{0} {1}：没有查询到评估对象校准信息，请进行数据检查。",
                            "CalibEvalObjApplicationService_endCalibration_3", "opmc-epa-business",
                            new Object[] {perffileName, perffileNumber});
                    this.addErrResult(errResult, message);
                    failureCount++;
                    continue;
                }
                // 标记为已结束校准
                evaObjDy.set("calibtype", "10");
                // Status fields are set first, then the calibrated scores and levels. The activity
                // record is built last, so it receives the object in its ended state.
                this.assembleCompletedEvaObj(assessNodeMap.get("isLastNode") == 1, evaObjDy, completeDate,
                        assessNodeMap.get("nodeIndex"));
                assembleCalibGroupInfo(userId, completeDate, evaObjDy, evalObjCalibrateDataBO);
                // 添加活动记录
                activityRecordDyColl.add(new PerfCalibrationDomainService().addActivityRecord(assessNodeMap.get("nodeIndex"),
                        evaObjDy, completeDate, userId));
                canUpdateEvaObjColl.add(evaObjDy);
            }
            // Only objects that passed every check are saved. Refused objects were never modified,
            // so their stored data stays as it was.
            if (canUpdateEvaObjColl.size() > 0) {
                // Objects and activity records are saved in one transaction. Any exception is
                // logged and marks the transaction for rollback, so neither save persists alone.
                // Such a failure adds every object of the batch to the returned count and a line to
                // errResult.
                TXHandle txhandle = TX.required();
                try {
                    new ActivityEvaluationObjectEntityService().save(canUpdateEvaObjColl);
                    new ActivityObjRecordEntityService().save(activityRecordDyColl);
                } catch (Exception exc) {
                    LOG.error("CalibEvalObjApplicationService#endCalibration", exc);
                    txhandle.markRollback();
                    failureCount += canUpdateEvaObjColl.size();
                    this.addErrResult(errResult, ResManager.loadKDString("结束校准保存失败，请稍后重试。",
                            "CalibEvalObjApplicationService_endCalibration_5", "opmc-epa-business"));
                } finally {
                    txhandle.close();
                }
            }
        }
        return failureCount;
    }

    /**
     * Builds the per-object flag that endCalibration reads. Statuses of all groups containing an
     * object are gathered first, so the object is blocked if any one of them is waiting for or
     * undergoing calibration. Example: statuses [calibrated, calibrating] give "-1", and no group
     * row at all gives "0".
     */
    private Map<Long, String> assembleEvaObjIsCanCalib(List<Long> evaObjList) {
        Map<Long, String> evaObjIsCanFinishMap = new HashMap<>(16);
        DynamicObject[] calibGroupObjColl = new CalibGroupObjEntityService()
                .query("calibgroup.datastatus,actevalobj.id",
                        new QFilter[] {
                                new QFilterUtil.Filter("actevalobj.id", "in", evaObjList)
                        });
        Map<Long, List<String>> evaObjCalibGroupStatusMap = new HashMap<>(16);
        for (DynamicObject calibGroupObjDy : calibGroupObjColl) {
            long evaObjId = calibGroupObjDy.getLong("actevalobj.id");
            String dataStatus = calibGroupObjDy.getString("calibgroup.datastatus");
            // Groups statuses by object. The list is put back on every row, which also inserts it
            // on first use.
            List<String> calibGroupStatusList = evaObjCalibGroupStatusMap.get(evaObjId);
            if (calibGroupStatusList == null) {
                calibGroupStatusList = new ArrayList<>(10);
            }
            calibGroupStatusList.add(dataStatus);
            evaObjCalibGroupStatusMap.put(evaObjId, calibGroupStatusList);
        }
        // Every requested id gets an entry, defaulting to "1", so lookups in endCalibration never
        // return null for a requested id.
        for (Long evaObjId : evaObjList) {
            evaObjIsCanFinishMap.put(evaObjId, "1");
            List<String> calibGroupStatusList = evaObjCalibGroupStatusMap.get(evaObjId);
            // 没有校准组
            if (calibGroupStatusList == null) {
                evaObjIsCanFinishMap.put(evaObjId, "0");
            } else if (calibGroupStatusList.contains(AssessNodeStatusEnum.TO_BE_CALIBRATED.getStatus())
                    || calibGroupStatusList.contains(AssessNodeStatusEnum.CALIBRATING.getStatus())) { // 有待校准和校准中状态
                evaObjIsCanFinishMap.put(evaObjId, "-1");
            }
        }
        return evaObjIsCanFinishMap;
    }

    /**
     * Copies the calibration results from the record onto the evaluation object and makes them its
     * final result. The calibrated level always becomes the final level, but the calibrated score
     * becomes the final score only when calibration was by score. Also stamps the modifier and
     * modify time and sets the calibration status to calibrated.
     */
    private void assembleCalibGroupInfo(long userId, Date date, DynamicObject evaObjDy, EvalObjCalibrateDataBO evalObjCalibrateDataBO) {
        evaObjDy.set("csop", evalObjCalibrateDataBO.getCsop());
        evaObjDy.set("clop", evalObjCalibrateDataBO.getClop());
        evaObjDy.set("calibactivity", evalObjCalibrateDataBO.getCalibactivityId());
        evaObjDy.set("calibgroup", evalObjCalibrateDataBO.getCalibGroupId());
        evaObjDy.set("csoplevel", evalObjCalibrateDataBO.getCsopLevel());
        evaObjDy.set("csopscoresystem", evalObjCalibrateDataBO.getCsopScoreSystemId());
        evaObjDy.set("csopsource", AssessScoreAbbrEnum.CSOP.getCode());
        evaObjDy.set("modifier", userId);
        evaObjDy.set("modifytime", date);
        evaObjDy.set("perffilev", evaObjDy.get("perffile.sourcevid"));
        // Reads clop back after it was set from the record above, so the final level equals the
        // calibrated level.
        evaObjDy.set("flop", evaObjDy.get("clop"));
        evaObjDy.set("csopisnull", evalObjCalibrateDataBO.isCsopisnull());
        // 按分数校准时，校准分数赋值给最终分数
        if (HRStringUtils.equals(CalibWayEnum.BY_SCORE.getValue(),
                evalObjCalibrateDataBO.getCalibWay())) {
            evaObjDy.set("fsop", evaObjDy.get("csop"));
            evaObjDy.set("fsopscoresystem", evalObjCalibrateDataBO.getCsopScoreSystemId());
            evaObjDy.set("fsopisnull", evalObjCalibrateDataBO.isCsopisnull());
        }
        // The final score source and final level are set for every calibration way, not only for
        // calibration by score.
        evaObjDy.set("fsopsource", AssessScoreAbbrEnum.CSOP.getCode());
        evaObjDy.set("floplevel", evalObjCalibrateDataBO.getCsopLevel());
        evaObjDy.set("calibstatus", AssessNodeStatusEnum.CALIBRATED.getStatus());
    }

    /**
     * Adds a CRLF separator only when the buffer already holds text, so the result never starts
     * with a line break.
     */
    private void addErrResult(StringBuilder errResult, String errMsg) {
        if (StringUtils.isNotBlank(errResult)) {
            errResult.append("\r\n");
        }
        errResult.append(errMsg);
    }

    /**
     * 获取校准节点index（从1开始，没有校准节点时为0）
     *
     * @param timeplanEntry
     * @return
     */
    public int getCalibNodeIndex(DynamicObjectCollection timeplanEntry) {
        // Scans from the first entry and stops at the first calibration node, so a later
        // calibration node is never reported. Example: if only index 1 is a calibration node, the
        // result is 2.
        int nodeIndex = 0;
        int len = timeplanEntry.size();
        for (int i = 0; i < len; i++) {
            if (this.isCalibNode(timeplanEntry, i)) {
                nodeIndex = i + 1;
                break;
            }
        }
        return nodeIndex;
    }

    /**
     * 获取对象的校准活动信息
     *
     * @param evaObjList
     * @return
     */
    public Map<Long, List<String>> getEvaObjCalibActivityInfo(List<Long> evaObjList) {
        // Returns, per evaluation object, the names of the calibration activities it belongs to,
        // limited to rows whose status code is "10". Objects with no matching row get no key.
        // Blank activity names are skipped, and duplicate names are kept.
        Map<Long, List<String>> result = new HashMap<>(16);
        if (CollectionUtils.isEmpty(evaObjList)) {
            return result;
        }
        QFilter qFilter = new QFilterUtil.Filter("actevalobj.id", "in", evaObjList)
                .and("status", "=", "10");
        DynamicObject[] calibGroupObjColl = new CalibActObjEntityService().query(
                "calibactivity.name,actevalobj.id", new QFilter[] {qFilter});
        for (DynamicObject dynamicObject : calibGroupObjColl) {
            long evaObjId = dynamicObject.getLong("actevalobj.id");
            String calibActivityName = dynamicObject.getString("calibactivity.name");
            if (!HRStringUtils.isEmpty(calibActivityName)) {
                List<String> calibActivityList = result.get(evaObjId);
                if (calibActivityList == null) {
                    calibActivityList = new ArrayList<>(10);
                }
                calibActivityList.add(calibActivityName);
                result.put(evaObjId, calibActivityList);
            }
        }
        return result;
    }

    /**
     * 获取对象的校准组信息
     *
     * @param evaObjList
     * @return
     */
    public Map<Long, List<String>> getEvaObjCalibGroupInfo(List<Long> evaObjList) {
        // Returns, per evaluation object, labels for the calibration groups it belongs to, limited
        // to rows whose calibration-activity object status is "10". Each label is the group name
        // followed by the status text in full-width brackets. An unknown status code leaves the
        // brackets empty, e.g. "G1（）".
        Map<Long, List<String>> result = new HashMap<>(16);
        if (CollectionUtils.isEmpty(evaObjList)) {
            return result;
        }
        QFilter qFilter = new QFilter("actevalobj.id", "in", evaObjList)
                .and("calibactobj.status", "=", "10");
        DynamicObject[] calibGroupObjColl = new CalibGroupObjEntityService().query(
                "calibgroup.name,calibgroup.datastatus,actevalobj.id", new QFilter[] {qFilter});
        for (DynamicObject dynamicObject : calibGroupObjColl) {
            long evaObjId = dynamicObject.getLong("actevalobj.id");
            String dataStatus = dynamicObject.getString("calibgroup.datastatus");
            String dataStatusName = "";
            CalibGroupDataStatusEnum calibGroupDataStatus = CalibGroupDataStatusEnum
                    .getCalibGroupDataStatus(dataStatus);
            if (calibGroupDataStatus != null) {
                dataStatusName = calibGroupDataStatus.getText();
            }
            // String concatenation turns a null group name into the text "null".
            String calibActivityName = dynamicObject.getString("calibgroup.name") + "（"
                    + dataStatusName + "）";
            List<String> calibGroupList = result.get(evaObjId);
            if (calibGroupList == null) {
                calibGroupList = new ArrayList<>(10);
            }
            calibGroupList.add(calibActivityName);
            result.put(evaObjId, calibGroupList);
        }
        return result;
    }

    /**
     * Builds the filter for objects awaiting calibration at calibration node nodeIndex, as the OR
     * of three cases. Case one: the object has calibrated status at the previous index. Case two:
     * it sits at this index on the to-be-calibrated node and is not yet calibrated. Case three: it
     * sits at this index on the evaluated node with evaluated status. nodeIndex must not be null,
     * because nodeIndex - 1 unboxes it.
     */
    public QFilter getToBeCalibCommonFilter(Integer nodeIndex) {
        QFilter filter1, filter2, orFilter;
        filter2 = new QFilter("nodeindex", "=", nodeIndex)
                .and("assessnode.id", "=", AssessNodeStatusEnum.TO_BE_CALIBRATED.getNodeId())
                .and("nodestatus", "!=", AssessNodeStatusEnum.CALIBRATED.getStatus());
        filter1 = new QFilter("nodeindex", "=", nodeIndex - 1)
                .and("nodestatus", "=", AssessNodeStatusEnum.CALIBRATED.getStatus());
        // 考核中和节点=评定节点和 节点状态=已评估（不是被校准退回）
        orFilter = new QFilter("nodeindex", "=", nodeIndex)
                .and("nodestatus", "=", AssessNodeStatusEnum.EVALUATED.getStatus())
                .and("assessnode.id", "=", AssessNodeStatusEnum.EVALUATED.getNodeId());
        return filter1.or(filter2).or(orFilter);
    }

    public void assembleExportData(BeforeWriteDataEventArgs args, List<Map<Integer, Map<String, Object>>> tplDataRows) {
        // Runs only for exports whose extParams JSON carries the given exportSource value; other
        // rows are left as they are. activityId must then be a numeric string, because it is cast
        // to String and parsed with Long.valueOf.
        String extParams = args.getExtParams();
        if (HRStringUtils.isEmpty(extParams)) {
            return;
        }
        Map<String, String> customParams = SerializationUtils.fromJsonString(extParams, Map.class);
        Object activityId = customParams.get("activityId");
        Object exportSource = customParams.get("exportSource");
        // 如果不是从X导入模板页面导入，则不需要格式化导入的格式
        if (activityId != null && exportSource != null) {
            if (HRStringUtils.equals("epa_perfcalibrating_export_from_impttpl_hr", String.valueOf(exportSource))) {
                Long activityL = Long.valueOf((String) activityId);
                // 获取数据集参数：精度，计算模式，绩效等级名称映射
                PerfSumResultSetBo perfSumResultSetBo = this.getCalibDataSet(activityL, true);
                Map<String, String> levelNameMap = perfSumResultSetBo.getLevelNameMap();
                // 按照小数点截取数值
                for (Map<Integer, Map<String, Object>> tplDataRow : tplDataRows) {
                    // Each cell map holds a column key and a value. Only non-empty values under
                    // csop and clop are rewritten, in place, so the caller's rows change.
                    for (Map.Entry<Integer, Map<String, Object>> integerMapEntry : tplDataRow.entrySet()) {
                        Map<String, Object> map = integerMapEntry.getValue();
                        String key = (String) map.get("key");
                        Object val = map.get("val");
                        if (val != null && !HRStringUtils.isEmpty(val.toString())) {
                            if (HRStringUtils.equals(key, "csop")) {
                                // Rounds csop to the activity's precision with the rounding mode
                                // mapped from the scale type. Example: "87.456" with precision "2"
                                // and the half-up type becomes "87.46".
                                BigDecimal mpsop = new BigDecimal(val.toString());
                                mpsop = mpsop.setScale(Integer.parseInt(perfSumResultSetBo.getNumAccuracy()),
                                        ScalaTypeEnum.get(perfSumResultSetBo.getScaleType()).getType());
                                map.put("val", mpsop.toString());
                            } else if (HRStringUtils.equals(key, "clop")) {
                                String mplop = val.toString();
                                // 等级序号转换为等级名称
                                String levelName = levelNameMap.get(mplop);
                                if (HRStringUtils.isNotEmpty(levelName)) {
                                    map.put("val", levelName);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns objects of the activity that await calibration at nodeIndex by combining the
     * activity filter with getToBeCalibCommonFilter. The original array is read with file, score,
     * audit and organisation fields.
     */
    public DynamicObject[] queryToBeCcalibObj(Long activityId, Integer nodeIndex) {
        QFilter toBeCommonFilter = this.getToBeCalibCommonFilter(nodeIndex);
        QFilter filter = new QFilter("activity", "=", activityId);
        String selectProperties =
                "perffile.billno,perffile.name,perffile.number,perffile.sourcevid,perffilev.id, "
                        + "csop,clop,creator,createtime, " + "modifier,modifytime,incalib,assessperiod,perforg.id,assessyear,"
                        + "activity.number,activity.name,affiliateadminorg.name";
        return new ActivityEvaluationObjectEntityService().queryOriginalArray(selectProperties,
                new QFilter[] {filter.and(toBeCommonFilter)});
    }

    /**
     * 校准参数设置
     *
     * @param activityId
     * @param isQueryMaxMinScore 是否查询等级最大最小值
     * @return
     */
    public PerfSumResultSetBo getCalibDataSet(Long activityId, Boolean isQueryMaxMinScore) {
        // Returns an empty settings object, without defaults, when activityId is null or 0 or no
        // activity is found. The default precision and scale type are applied only on the later
        // paths.
        PerfSumResultSetBo perfSumResultSetBo = new PerfSumResultSetBo();
        if (activityId == null || activityId == 0) {
            return perfSumResultSetBo;
        }
        DynamicObject activityDy = new PerfSumResultDomainService().queryAssessFormByActivity(activityId);
        if (Objects.isNull(activityDy)) {
            return perfSumResultSetBo;
        }
        // A null flag is treated as false, so the unboxing in the tests below cannot fail.
        if (isQueryMaxMinScore == null) {
            isQueryMaxMinScore = false;
        }
        DynamicObject perfworkflowObj = activityDy.getDynamicObject("perfworkflow");
        // 默认精度
        String numaccuracy = "2";
        // 默认计算模式
        String scaletype = ScalaTypeEnum.ROUND_HALF_UP.getValue();
        // 默认绩效等级名称映射信息
        Map<String, String> levelNameMap = new HashMap<>(16);
        // Without a performance workflow, nothing is set here and only the defaults at the end
        // apply.
        if (perfworkflowObj != null) {
            long perfworkFlowId = perfworkflowObj.getLong("id");
            // Decides where the settings come from: the workflow's summary configuration when
            // scoring depends on the performance summary, otherwise the assessment form.
            boolean isDependentSummary = new ActEvalObjManageDomainService().isDependentSummary(perfworkFlowId);
            // 获取绩效流程的绩效总结配置
            DynamicObject perfWorkFlowDy = new PerfSumResultDomainService().queryWorkFlowById(perfworkFlowId);
            String mplevelset = perfWorkFlowDy.getString("mplevelset");
            boolean ismplevelexchange = perfWorkFlowDy.getBoolean("ismplevelexchange");
            // 如果有绩效总结节点，评估评分计算依赖到绩效总结，则以绩效总结节点优先设置
            if (isDependentSummary) {
                // Score bounds come from the workflow's score system, and are read only when
                // requested.
                DynamicObject scoreSystemDy = perfWorkFlowDy.getDynamicObject("scoresystem");
                if (scoreSystemDy != null) {
                    perfSumResultSetBo.setScoreSystemId(scoreSystemDy.getLong("id"));
                    if (isQueryMaxMinScore) {
                        String maxscore = scoreSystemDy.getString("maxscore");
                        String minscore = scoreSystemDy.getString("minscore");
                        perfSumResultSetBo.setMaxScore(maxscore);
                        perfSumResultSetBo.setMinScore(minscore);
                    }
                }
                numaccuracy = perfWorkFlowDy.getString("mpnumaccuracy");
                scaletype = perfWorkFlowDy.getString("mpscaletype");
            } else {
                // Reads precision, scale type, score system and bounds from the activity's
                // assessment form. If the form is missing, the defaults above stay in effect.
                long assessFormId = activityDy.getLong("assessform.id");
                // 取考核方案参数设置
                DynamicObject assessForm = new AssessFormEntityService().queryAssessFormByPk(assessFormId);
                if (!Objects.isNull(assessForm)) {
                    numaccuracy = assessForm.getString("numaccuracy");
                    scaletype = assessForm.getString("scaletype");
                    DynamicObject scoresystemDy = assessForm.getDynamicObject("scoresystem");
                    if (scoresystemDy != null) {
                        perfSumResultSetBo.setScoreSystemId(scoresystemDy.getLong("id"));
                    }
                    if (isQueryMaxMinScore) {
                        Map<String, String> dataSetByAssessForm =
                                new PerfSumResultDomainService().getDataSetByAssessForm(assessForm);
                        perfSumResultSetBo.setMinScore(dataSetByAssessForm.get("minscore"));
                        perfSumResultSetBo.setMaxScore(dataSetByAssessForm.get("maxscore"));
                    }
                    // 考核方案：有绩效总结节点 也可以获取到总结中的等级名称，以及绩效等级的计算系数
                    boolean isHaveSum = new ActEvalObjManageDomainService()
                            .isHaveTargetNode(perfworkFlowId, NodeTabMapEnum.PERF_SUM.getNodeId());
                    // 如果没有绩效总结节点，则按照（与考核方案系数保持一致）精度和绩效等级处理
                    if (!isHaveSum) {
                        // Forcing these two values sends level names to the assessment form block
                        // below. It also keeps the workflow block after it from running, because
                        // mplevelset is then not custom.
                        ismplevelexchange = true;
                        mplevelset = MpLevelSetEnum.SAME_AS_ASSESSFORM.getCode();
                    }
                    // 如果选择没有自定义等级系数，则获取考核方案上配置的绩效等级
                    if (ismplevelexchange && !HRStringUtils.equals(MpLevelSetEnum.CUSTOM.getCode(), mplevelset)) {
                        // Level names are keyed by each entry's seq as text, e.g. "1" maps to the
                        // first level's name. assembleExportData uses this map to translate clop.
                        DynamicObject sumperflevelDy = assessForm.getDynamicObject("sumperflevel");
                        if (sumperflevelDy != null) {
                            long sumPerfLevelId = sumperflevelDy.getLong("id");
                            perfSumResultSetBo.setPerfLevelId(sumPerfLevelId);
                            // 根据id查询得到等级维度
                            DynamicObject sumPerfLevel = new PerfLevelEntityService().loadSingle(sumPerfLevelId);
                            // 绩效等级条目
                            DynamicObjectCollection entryentity = sumPerfLevel.getDynamicObjectCollection("entryentity");
                            if (!CollectionUtils.isEmpty(entryentity)) {
                                for (DynamicObject entry : entryentity) {
                                    levelNameMap.put(entry.getString("seq"), entry.getString("levelname"));
                                }
                            }
                        }
                    }
                }
            }
            // 有绩效总结节点 或 选择使用自定义等级系数 则获取绩效总结节点上配置的绩效等级
            if ((isDependentSummary || HRStringUtils.equals(MpLevelSetEnum.CUSTOM.getCode(), mplevelset))
                    && ismplevelexchange) {
                // Runs when scoring depends on the summary, or the workflow uses custom level
                // coefficients, and level exchange is on. It sets the level id and adds or
                // replaces names in the same map by seq. It never runs together with the
                // assessment form block, because that block needs a non-custom setting in the
                // non-dependent branch.
                DynamicObject sumperflevelDy = perfWorkFlowDy.getDynamicObject("sumperflevel");
                if (sumperflevelDy != null) {
                    long sumPerfLevelId = sumperflevelDy.getLong("id");
                    perfSumResultSetBo.setPerfLevelId(sumPerfLevelId);
                    // 根据id查询得到等级维度
                    DynamicObject sumPerfLevel = new PerfLevelEntityService().loadSingle(sumPerfLevelId);
                    // 绩效等级条目
                    DynamicObjectCollection entryentity = sumPerfLevel.getDynamicObjectCollection("entryentity");
                    if (!CollectionUtils.isEmpty(entryentity)) {
                        for (DynamicObject entry : entryentity) {
                            levelNameMap.put(entry.getString("seq"), entry.getString("levelname"));
                        }
                    }
                }
            }
            // Values read from the workflow or form may be empty. The checks below replace an
            // empty precision with "2" and an empty scale type with half-up.
            perfSumResultSetBo.setNumAccuracy(numaccuracy);
            perfSumResultSetBo.setScaleType(scaletype);
            perfSumResultSetBo.setLevelNameMap(levelNameMap);
        }
        if (HRStringUtils.isEmpty(perfSumResultSetBo.getNumAccuracy())) {
            perfSumResultSetBo.setNumAccuracy("2");
        }
        if (HRStringUtils.isEmpty(perfSumResultSetBo.getScaleType())) {
            perfSumResultSetBo.setScaleType(ScalaTypeEnum.ROUND_HALF_UP.getValue());
        }
        return perfSumResultSetBo;
    }

    /**
     * 组装已完成状态的评估对象
     *
     * @param isLastNode
     * @param evaObjDy
     * @param date
     */
    public void assembleCompletedEvaObj(Boolean isLastNode, DynamicObject evaObjDy, Date date, Integer nodeIndex) {
        // On the last node the object is completed and leaves all nodes, so the node fields are
        // cleared and the completion time is set. Otherwise it stays in progress at nodeIndex, on
        // the calibrated node with calibrated status. isLastNode must not be null, because it is
        // unboxed.
        if (isLastNode) {
            evaObjDy.set("assessstaus", AssessStausEnum.COMPLETED.getStatus());
            evaObjDy.set("assessnode", null);
            evaObjDy.set("nodeindex", null);
            evaObjDy.set("nodestatus", null);
            evaObjDy.set("completetime", date);
        } else {
            evaObjDy.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
            evaObjDy.set("nodeindex", nodeIndex);
            evaObjDy.set("assessnode", AssessNodeStatusEnum.CALIBRATED.getNodeId());
            // 节点状态已校准
            evaObjDy.set("nodestatus", AssessNodeStatusEnum.CALIBRATED.getStatus());
        }
    }

    /**
     * 判断指定的节点是否是校准节点
     *
     * @param timeplanEntry
     * @param index
     * @return
     */
    public boolean isCalibNode(DynamicObjectCollection timeplanEntry, int index) {
        // A time plan entry is the calibration node when its activity.index equals the calibrated
        // node id. index must lie between 0 and size - 1.
        return ((DynamicObject) timeplanEntry.get(index))
                .getLong("activity.index") == AssessNodeStatusEnum.CALIBRATED.getNodeId();
    }

    /**
     * 查询活动考核节点信息
     *
     * @param activityIdSet
     * @return
     */
    public DynamicObject[] queryActivityPAssessNode(Set<Long> activityIdSet) {
        // Reads each activity with its time plan entries and their activity.index, which are the
        // only fields isCalibNode and getCalibNodeIndex need.
        String selectFields = "id,timeplanentry, activity" + ".index";
        QFilter filter = new QFilter("id", "in", activityIdSet);
        return new AssessActivityEntityService().query(selectFields, new QFilter[] {filter});
    }

    public Map<String, String> getLevelName2SeqMapByPerfLevelId(Long perfLevelId) {
        // Maps level name to sequence number as text, the reverse of the name map built in
        // getCalibDataSet. An id of 0 returns an empty map without a query, and a null id fails
        // when unboxed. If two entries share a name, the later one wins.
        Map<String, String> result = new HashMap<>(16);
        if(perfLevelId == 0L){
            return result;
        }
        QFilter qFilter = new QFilter("id","=",perfLevelId);
        DynamicObject[] query = new PerfLevelEntityService().query("id,entryentity.seq,entryentity.levelname", new QFilter[]{qFilter});
        for(DynamicObject dynamicObject : query){
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            for(DynamicObject entryDy : entryentity){
                result.put(entryDy.getString("levelname"), entryDy.getInt("seq") + "");
            }
        }
        return result;
    }

    /**
     * 判断评估对象是否不处于当前节点的待校准状态
     *
     * @param nodeIndex 校准节点索引，为空时按1处理
     * @param evalObj   评估对象
     * @return true：不在待校准中
     */
    public boolean checkEvaObjNotInToBeCalibrating(Integer nodeIndex, DynamicObject evalObj) {
        // A missing object counts as not awaiting calibration.
        if (evalObj == null) {
            return true;
        }
        // 考核对象参与考核节点(索引)
        int evaNodeIndex = evalObj.getInt("nodeindex");
        // 考核对象参与考核节点状态
        String evaNodeStatus = evalObj.getString("nodestatus");
        // 考核对象参与考核考核节点
        DynamicObject assessNodeDy = evalObj.getDynamicObject("assessnode");
        // 0 is kept when the object has no current node, so the comparison with the
        // to-be-calibrated node id below never matches for it.
        Long assessNodeId = 0L;
        if (assessNodeDy != null) {
            assessNodeId = assessNodeDy.getLong("id");
        }
        // 节点索引为空则置为1
        if (nodeIndex == null) {
            nodeIndex = 1;
        }
        // 第一个节点：已参与状态的对象处于待校准
        if (nodeIndex <= 1) {
            // At the first calibration node a joined object awaits calibration. Any other status
            // falls through to the final check, so the object counts as not awaiting only when its
            // node status is calibrated.
            boolean isJoined = HRStringUtils.equals(evalObj.getString("assessstaus"),
                    AssessStausEnum.JOINED.getStatus());
            if (isJoined) {
                return false;
            }
        } else {
            // At later nodes only objects in progress can await calibration.
            boolean isAssessProcessing = HRStringUtils.equals(evalObj.getString("assessstaus"),
                    AssessStausEnum.HAVE_IN_HAND.getStatus());
            // 非“考核中”状态，不在待校准中
            if (!isAssessProcessing) {
                return true;
            }
            // 尚未进入当前节点的待校准：节点状态已评估（不是被校准退回）时处于待校准
            if (evaNodeIndex < nodeIndex || (evaNodeIndex == nodeIndex && assessNodeId.longValue()
                    != AssessNodeStatusEnum.TO_BE_CALIBRATED.getNodeId().longValue())) {
                // An object before this node, or at this node but not on the to-be-calibrated
                // node, awaits calibration only while its status is evaluated. Example: with
                // nodeIndex 3, an object at index 2 with evaluated status returns false.
                boolean isPreNodeCompleted = HRStringUtils.equals(evaNodeStatus,
                        AssessNodeStatusEnum.EVALUATED.getStatus());
                return !isPreNodeCompleted;
            }
        }
        // 节点状态已校准时不在待校准中
        return HRStringUtils.equals(evaNodeStatus, AssessNodeStatusEnum.CALIBRATED.getStatus());
    }
}
