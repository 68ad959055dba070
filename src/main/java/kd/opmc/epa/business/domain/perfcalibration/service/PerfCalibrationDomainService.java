/*
 * Manages the performance calibration step for evaluation objects in an assessment activity. It
 * finds the calibration group objects and calibration activity objects linked to each evaluation
 * object, and the confirm and reset operations use those lookups to accept or refuse each object.
 * Confirming copies the calibrated score and level into the final fields, keeps the old final
 * values in the oc* fields and adds a CALIBRATED activity record. Resetting copies the oc* values
 * back and deletes those records. Other methods validate performance files and save them as new
 * evaluation objects, build list pickers, and resolve precision, rounding, score system and level
 * settings.
 */
package kd.opmc.epa.business.domain.perfcalibration.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.calibration.CalibGroupObjApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.calibration.entity.EvalObjCalibrateDataBO;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibActObjEntityService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibGroupObjEntityService;
import kd.opmc.epa.business.domain.calibration.enums.CalibActObjStatusEnum;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;
import kd.opmc.epa.business.domain.mp.enums.MpLevelSetEnum;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumCalDomainService;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.EvaluatingProcessTaskEnum;
import kd.opmc.epa.common.enums.evaluat.ResSyncStatusEnum;
import kd.opmc.epa.common.enums.perfcalibration.CalibStatusEnum;
import kd.opmc.epa.common.enums.perfcalibration.CalibTypeEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pmd.business.application.service.PerffileApplicationService;

import org.apache.commons.collections.MapUtils;

/**
 * @类描述: <pre>绩效校准领域服务</pre>
 */
public class PerfCalibrationDomainService {
    /**
     * Shared logger. It records the exceptions that cause a rollback in the confirm and reset
     * methods, and it writes start and end lines around addActivityRecord.
     */
    private static final Log log = LogFactory.getLog(PerfCalibrationDomainService.class);

    /**
     * The class keeps no instance state apart from the static logger, so the instance from
     * ServiceFactory behaves the same as one made with new; methods in this class call each other
     * through this.
     */
    public static PerfCalibrationDomainService getInstance() {
        return ServiceFactory.getService( PerfCalibrationDomainService.class);
    }

    /**
     * 根据评估对象id，查询所属绩效校准组数据
     * @param evalIdList
     * @return
     */
    public Map<Long, List<DynamicObject>> queryTakePartInPerfCaliData(List<Long> evalIdList) {
        // Starts as an empty map, so an empty input and an empty query both return an empty map,
        // never null. Callers test MapUtils.isEmpty to detect the "takes part in no group" case.
        Map<Long, List<DynamicObject>> perfCaliDataMap = Maps.newHashMapWithExpectedSize(16);
        // 判空
        if (CollectionUtils.isEmpty(evalIdList)) {
            return perfCaliDataMap;
        }
        QFilter filter = new QFilter("actevalobj", "in", evalIdList);
        // Group-object rows whose calibration activity object is RETURNED are left out, so an
        // object that was sent back does not count as taking part in that group.
        filter.and("calibactobj.status","!=", CalibActObjStatusEnum.RETURNED.getValue());
        // Each row is one calibration group object. Its own id is what requireCaliRecordParameter
        // later matches against calibgroupobj.id, and calibgroup.datastatus drives the status
        // checks in the callers.
        DynamicObject[] perfCaliDataArr = new CalibGroupObjEntityService().query("id , actevalobj.id , calibgroup.id ,calibgroup.name ," +
                "calibgroup.datastatus,calibactivity.id ,calibactivity.name  ", new QFilter[]{filter});
        // 判空
        if (null != perfCaliDataArr && perfCaliDataArr.length > 0){
            // 转成map
            perfCaliDataMap = Arrays.stream(perfCaliDataArr).collect(Collectors.groupingBy(obj -> obj.getLong("actevalobj.id")));
            // Rows are grouped by actevalobj.id, so an object in two groups maps to a list of two
            // rows. Objects with no rows get no key at all, not an empty list.
            return perfCaliDataMap;
        }
        return perfCaliDataMap;
    }

    /**
     * 判断是否可以校准
     * @param evalIdList
     * @return
     */
    public boolean isCanInputCalibcationResult(List<Long> evalIdList) {
        // 查询评估对象参与的绩效校准组数据
        Map<Long,List<DynamicObject>> perfCaliDataMap = queryTakePartInPerfCaliData(evalIdList);
        // 判空，如果未参与校准组，允许校准
        if (MapUtils.isEmpty(perfCaliDataMap)) {
            // No group means nothing blocks the input, so the result is true. This also covers an
            // empty or null evalIdList, because queryTakePartInPerfCaliData returns an empty map
            // for it.
            return Boolean.TRUE;
        }
        // 遍历评估对象及对应的绩效校准组集合
        for (Map.Entry<Long, List<DynamicObject>> entry : perfCaliDataMap.entrySet() ) {
            // groupingBy never produces an empty list, so the skip on the next line does not fire
            // for maps from queryTakePartInPerfCaliData.
            List<DynamicObject> perfCaliDataList = entry.getValue();
            // 判空
            if (CollectionUtils.isEmpty(perfCaliDataList)) continue;
            for (DynamicObject perfCaliData : perfCaliDataList) {
                // The status comes from the joined calibration group. A single row with status
                // code "20" or "30" blocks the whole batch, not just the object it belongs to.
                String dataStatus = perfCaliData.getString("calibgroup.datastatus");
                //如果存在任一一条不为草稿、已完成直接不允许校准，提前退出
                if(HRStringUtils.equals(dataStatus, "20")
                        || HRStringUtils.equals(dataStatus, "30")) {
                    // Returns on the first match. For ids [A, B], where A is in no group and B is
                    // in a group with code "30", the result is false for the whole call.
                    return Boolean.FALSE;
                }
            }
        }
        // Reached only when every group row has some other status code, for example "10" or blank.
        return Boolean.TRUE;
    }

    /**
     * Maps an evaluation object id to true when at least one of its calibration activity objects
     * has incalibgroup false. Objects whose rows are all in a group, or that have no rows, are
     * left out, so callers read a missing key as false.
     */
    public Map<Long,Boolean> queryisNotJoinCaliGroup(List<Long> evalIdList) {
        // 查询评估对象参与的绩效校准组数据
        Map<Long, Boolean> noJoinCaliGroupDataMap = Maps.newHashMapWithExpectedSize(16);
        // 判空
        if (CollectionUtils.isEmpty(evalIdList)) {
            return noJoinCaliGroupDataMap;
        }
        // Uses calibration activity objects, not group objects, grouped by actevalobj.id through
        // queryCalibActivityObj.
        Map<Long, List<DynamicObject>> calibActivityObjMap = queryCalibActivityObj(evalIdList);
        // 判空
        if (MapUtils.isEmpty(calibActivityObjMap)) {
            return noJoinCaliGroupDataMap;
        }
        // 遍历评估对象及对应的绩效校准组集合
        for (Map.Entry<Long, List<DynamicObject>> entry : calibActivityObjMap.entrySet()) {
            List<DynamicObject> calibActivityObjList = entry.getValue();
            // 判空
            if (CollectionUtils.isEmpty(calibActivityObjList)) {
                continue;
            }
            boolean isNotJoinGroup = Boolean.FALSE;
            for (DynamicObject calibActivityObj : calibActivityObjList) {
                // One row outside a group is enough. Rows [true, false] for object A give A ->
                // true, and the loop stops at the false row.
                Boolean incalibgroup = calibActivityObj.getBoolean("incalibgroup");
                //如果存在任一一条失败，直接判定为失败
                if (!incalibgroup) {
                    isNotJoinGroup = Boolean.TRUE;
                    break;
                }
            }
            if (isNotJoinGroup) {
                // Only true values are stored, so the map works as a set of objects that are not
                // yet in a group.
                noJoinCaliGroupDataMap.put(entry.getKey(), isNotJoinGroup);
            }
        }
        return noJoinCaliGroupDataMap;
    }

    /**
     * 根据考核活动id，查询绩效校准活动对象数据
     * @param activityId
     * @return
     */
    public DynamicObject[] queryCalibActivityObjByActId(Long activityId) {
        //根据考核活动ID查询所有评估对象
        DynamicObject[] evalObjArr = new ActivityEvaluationObjectApplicationService()
                .queryActivityEvaluationObjectActivityId("id" , activityId);
        // 判空
        if (null != evalObjArr && evalObjArr.length > 0){
            // Collects the ids of every evaluation object in the activity, so all their
            // calibration activity objects are fetched in one query.
            List<Long> evalObjIdList  = Arrays.stream(evalObjArr).map(evalObj -> evalObj.getLong("id")).collect(Collectors.toList());
            // 查询绩效校准活动对象
            DynamicObject[] calibActivityObjArr = new CalibActObjEntityService().queryCalibActivityObj(evalObjIdList);
            // Returns the entity service result as a flat array, with no grouping by evaluation
            // object.
            return calibActivityObjArr;
        }
        // If the activity has no evaluation objects, the result is null rather than an empty
        // array, so callers must check for null.
        return null;
    }

    /**
     * 根据评估对象id，查询绩效校准列表数据
     * @param evalIdList
     * @return
     */
    public Map<Long, List<DynamicObject>> queryCalibActivityObj(List<Long> evalIdList) {
        // Same contract as queryTakePartInPerfCaliData: an empty map for empty input or no rows,
        // never null.
        Map<Long, List<DynamicObject>> calibActivityObjMap = Maps.newHashMapWithExpectedSize(16);
        // 判空
        if (CollectionUtils.isEmpty(evalIdList)) {
            return calibActivityObjMap;
        }
        // 查询绩效校准活动对象
        DynamicObject[] calibActivityObjArr = new CalibActObjEntityService().queryCalibActivityObj(evalIdList);
        // 判空
        if (null != calibActivityObjArr && calibActivityObjArr.length > 0){
            // 转成map
            calibActivityObjMap = Arrays.stream(calibActivityObjArr).collect(Collectors.groupingBy(obj -> obj.getLong("actevalobj.id")));
            // Grouped by actevalobj.id for queryisNotJoinCaliGroup. Ids with no calibration
            // activity object get no key.
            return calibActivityObjMap;
        }
        return calibActivityObjMap;

    }


    /**
     * 根据评估对象id，查询正在校准中的评估对象
     * @param evalIdList
     * @return
     */
    public Map<Long, Boolean> queryCalibratingData(List<Long> evalIdList) {
        // Holds only ids whose group counts as calibrating; a missing key means the object is not
        // calibrating.
        Map<Long, Boolean> calibratingDataMap = Maps.newHashMapWithExpectedSize(16);
        // 判空
        if (CollectionUtils.isEmpty(evalIdList)) {
            return calibratingDataMap;
        }
        // 查询评估对象参与的绩效校准组数据
        Map<Long, List<DynamicObject>> perfCaliDataMap = queryTakePartInPerfCaliData(evalIdList);
        // 判空，如果未参与校准组，允许校准
        if (MapUtils.isEmpty(perfCaliDataMap)) {
            // An object in no group is never calibrating, so an empty map is returned.
            return calibratingDataMap;
        }
        // 遍历评估对象及对应的绩效校准组集合
        for (Map.Entry<Long, List<DynamicObject>> entry : perfCaliDataMap.entrySet()) {
            List<DynamicObject> perfCaliDataList = entry.getValue();
            // 判空
            if (CollectionUtils.isEmpty(perfCaliDataList)) {
                continue;
            }
            boolean calibrating = Boolean.FALSE;
            for (DynamicObject perfCaliData : perfCaliDataList) {
                // This check uses codes "20" and "10", while isCanInputCalibcationResult uses "20"
                // and "30". A group at "30" alone therefore does not mark the object as
                // calibrating.
                String dataStatus = perfCaliData.getString("calibgroup.datastatus");
                //如果存在任一一条为草稿或进行中直接不允许重置，提前退出
                if(HRStringUtils.equals(dataStatus, "20")
                        || HRStringUtils.equals(dataStatus, "10")) {
                    calibrating = Boolean.TRUE;
                    break;
                }
            }
            if (calibrating) {
                // Object A in groups with codes ["30", "10"] gives A -> true. Object B in a "30"
                // group only is absent from the map.
                calibratingDataMap.put(entry.getKey(), calibrating);
            }
        }
        return calibratingDataMap;
    }

    /**
     * 绩效校准结果确认
     * @param message
     * @param evalDyArr
     * @param nodeIndex
     * @param activityId
     * @return
     */
    public int calibrationConfirmed(StringBuilder message , DynamicObject[] evalDyArr, int nodeIndex, Long activityId) {
        // If HRObjectUtils treats the message builder or the array as empty, nothing is checked or
        // saved and 0 is returned. Otherwise the builder must be usable, because every failure
        // line is appended to it.
        if (HRObjectUtils.isEmpty(message) || HRObjectUtils.isEmpty(evalDyArr)) return 0;
        int failureCount = 0;
        // The activity is loaded with its time plan, and timeplanentry is read from it straight
        // away, so the activity record must exist.
        DynamicObject activityDy = new AssessActivityEntityService().queryActivityPAssessNode(activityId);
        DynamicObjectCollection timeplanEntry = activityDy.getDynamicObjectCollection("timeplanentry");
        // nodeIndex is the 1-based position in the time plan. With 4 entries and nodeIndex 4,
        // calibration is the final node, so confirmed objects complete instead of moving to the
        // calibrated node.
        boolean isLastNode = timeplanEntry.size() == nodeIndex;
        // One user id and one timestamp are shared by every object and record saved in this call.
        long userId = UserServiceHelper.getCurrentUserId();
        Date date = new Date();
        // Two collections are built side by side: the updated evaluation objects and the
        // CALIBRATED activity records made for them. Both are saved in one transaction below.
        DynamicObjectCollection evalDyColl = new DynamicObjectCollection();
        DynamicObjectCollection activityRecordDyColl = new DynamicObjectCollection();
        List<Long> evalObjIdList = Arrays.stream(evalDyArr).map(evalDy1 -> evalDy1.getLong("id")).collect(Collectors.toList());
        //批量查正在参与校准的数据，按评估对象分组
        Map<Long, Boolean> calibratingDataMap  = this.queryCalibratingData(evalObjIdList);
        //批量查未加入校准组的数据，按评估对象分组
        Map<Long, Boolean> noJoinCaliGroupDataMap  = this.queryisNotJoinCaliGroup(evalObjIdList);
        // The three batch lookups run once for all objects. A missing recordMap entry means the
        // object has no calibration result; this causes a failure only for objects with iscalibadd
        // set.
        Map<Long,EvalObjCalibrateDataBO> recordMap = new CalibGroupObjApplicationService().getEvalObjCalibRecordData(evalObjIdList);

        AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
        // If the activity has no SUMMARY_PERFORMANCE node, the node-position check below always
        // passes, and every object goes straight to the per-object checks.
        boolean isExistSummaryPerformance = assessActivityEntityService.judgeIsExistSpecifiedActivity(activityId,PassNodeConstants.SUMMARY_PERFORMANCE);
        for (DynamicObject evalDy : evalDyArr) {
            Boolean iscalibadd = evalDy.getBoolean("iscalibadd");
            Long evalObjId = evalDy.getLong("id");
            // The object's own node index is compared with nodeIndex - 1, so objects that have
            // just finished the node before calibration are accepted.
            int evalNodeIndex = evalDy.getInt("nodeindex");
            // Accepts an object in three cases: it is on the calibration node with status
            // CALIBRATING; its node index is exactly one less than nodeIndex and its node status
            // is "30" (for example nodeindex 2 with nodeIndex 3); or the activity has no summary
            // node. Any other object is reported as missing from the calibrating list.
            if ((NodeTabMapEnum.PERF_CALIBRATION.getNodeId().equals(evalDy.getLong("assessnode.id")) && AssessNodeStatusEnum.CALIBRATING.getStatus().equals(evalDy.getString("nodestatus")))
                    || (((evalNodeIndex + 1) == nodeIndex && "30".equals(evalDy.getString("nodestatus"))))
                    ||!isExistSummaryPerformance){
                //该评估对象是否参与了，如果参与，校准之前类型、之后类型、之后考核结果
                EvalObjCalibrateDataBO evalObjCalibrateDataBO = recordMap.get(evalObjId);
                // An object added directly into calibration has no earlier result to fall back on,
                // so it fails without a calibration record. Other objects may be confirmed without
                // a record and keep their current final values.
                if (iscalibadd  && HRObjectUtils.isEmpty(evalObjCalibrateDataBO)){
                    // Each failure line holds the performance file name and bill number, followed
                    // by CRLF. The text is loaded from a resource key, so it is localised.
                    message.append(ResManager.loadKDString("{0}（{1}）：无考核/校准结果，请先完成校准。"
                            ,"PerfCalibrationDomainService_9", "opmc-epa-business",new Object[]{evalDy.getString("perffile.name") , evalDy.getString("perffile.billno")})).append("\r\n");
                    failureCount ++;
                    continue;
                }
                //判断他的状态是否为参与校准组了
                Boolean isNotJoinGroup = null == noJoinCaliGroupDataMap.get(evalObjId) ? Boolean.FALSE : noJoinCaliGroupDataMap.get(evalObjId);
                // An object with a calibration activity object still outside a group is refused.
                // This check runs before the calibrating check.
                if (isNotJoinGroup) {
                    message.append(ResManager.loadKDString("{0}（{1}）：正在参与校准，可先在校准活动删除此校准对象，再执行此操作。"
                            ,"PerfCalibrationDomainService_11", "opmc-epa-business",new Object[]{evalDy.getString("perffile.name") , evalDy.getString("perffile.billno")})).append("\r\n");
                    failureCount ++;
                    continue;
                }
                //判断是否正在校准中
                boolean calibrating = null == calibratingDataMap.get(evalObjId) ? Boolean.FALSE : calibratingDataMap.get(evalObjId);
                // The calibrating check applies only to objects on the calibration node with
                // status CALIBRATING. An object accepted from the previous node passes even if one
                // of its groups is still open.
                if (NodeTabMapEnum.PERF_CALIBRATION.getNodeId().equals(evalDy.getLong("assessnode.id"))
                        && AssessNodeStatusEnum.CALIBRATING.getStatus().equals(evalDy.getString("nodestatus")) && calibrating){
                    message.append(ResManager.loadKDString("{0}（{1}）：在校准中，请等待其校准完成后，再执行此操作。"
                            ,"PerfCalibrationDomainService_2", "opmc-epa-business",new Object[]{evalDy.getString("perffile.name") , evalDy.getString("perffile.billno")})).append("\r\n");
                    failureCount ++;
                    continue;
                }

                // The record is built before any field is overwritten, so it reads assessperiod,
                // activity and perforg from the object as it was loaded.
                activityRecordDyColl.add(addActivityRecord( nodeIndex, evalDy,  date, userId));
                evalDy.set("modifier", userId);
                evalDy.set("modifytime", date);
                // Points the object at the source version of its performance file as it is at
                // confirm time.
                evalDy.set("perffilev" ,evalDy.get("perffile.sourcevid"));
                evalDy.set("ocsop", evalDy.get("fsop"));
                evalDy.set("oclop", evalDy.get("flop"));
                evalDy.set("ocsopisnull", evalDy.getBoolean("fsopisnull"));
                evalDy.set("ocsopsource", evalDy.get("fsopsource"));
                evalDy.set("ocsopscoresystem", evalDy.get("fsopscoresystem.id"));
                evalDy.set("ocsoplevel", evalDy.get("floplevel.id"));
                // calibstatus is set to calibrated in both branches, including the branch with no
                // calibration record.
                evalDy.set("calibstatus", CalibStatusEnum.ALIBRATED.getCode());
                if (HRObjectUtils.isEmpty(evalObjCalibrateDataBO)){
                    // With no record, the object is marked as not calibrated and its final values
                    // stay unchanged.
                    evalDy.set("csopisnull", Boolean.TRUE);
                    evalDy.set("calibtype", CalibTypeEnum.NOT_CALIBRATION.getCode());
                }else{
                    // With a record, the calibrated score and level become both the c* values and
                    // the final f* values. fsopsource is set to "csop" to show where the final
                    // score came from.
                    evalDy.set("csop", evalObjCalibrateDataBO.getCsop() );
                    evalDy.set("clop", evalObjCalibrateDataBO.getClop() );
                    evalDy.set("csopscoresystem", evalObjCalibrateDataBO.getCsopScoreSystemId() );
                    evalDy.set("csoplevel", evalObjCalibrateDataBO.getCsopLevel() );
                    evalDy.set("csopisnull", evalObjCalibrateDataBO.isCsopisnull());
                    evalDy.set("fsop", evalObjCalibrateDataBO.getCsop() );
                    evalDy.set("flop", evalObjCalibrateDataBO.getClop() );
                    evalDy.set("fsopisnull", evalObjCalibrateDataBO.isCsopisnull());
                    evalDy.set("fsopsource", "csop");
                    evalDy.set("fsopscoresystem", evalObjCalibrateDataBO.getCsopScoreSystemId());
                    evalDy.set("floplevel", evalObjCalibrateDataBO.getCsopLevel());
                    evalDy.set("calibtype", CalibTypeEnum.CALIBRATION.getCode());
                    // The object is linked to the calibration activity and group taken from the
                    // record.
                    evalDy.set("calibactivity", evalObjCalibrateDataBO.getCalibactivityDy());
                    evalDy.set("calibgroup", evalObjCalibrateDataBO.getCalibGroupDy());
                }
                // At the last node the object is completed and its node fields are cleared.
                // Otherwise it stays in progress at nodeIndex on the CALIBRATED node, which is the
                // state calibrationReset requires.
                if (isLastNode){
                    evalDy.set("assessstaus", AssessStausEnum.COMPLETED.getStatus());
                    evalDy.set("assessnode", null);
                    evalDy.set("nodeindex", null);
                    evalDy.set("nodestatus", null);
                    evalDy.set("completetime", date);
                }else{
                    evalDy.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
                    evalDy.set("nodeindex", nodeIndex);
                    evalDy.set("assessnode",  AssessNodeStatusEnum.CALIBRATED.getNodeId());
                    evalDy.set("nodestatus", AssessNodeStatusEnum.CALIBRATED.getStatus());
                }
                // Only objects that passed every check are changed and collected. Objects that
                // failed are skipped before any set call, so they stay as loaded.
                evalDyColl.add(evalDy);
            }else{
                message.append(ResManager.loadKDString("{0}（{1}）：“绩效校准>校准中”列表找不到该数据，请检查后再执行。"
                        ,"PerfCalibrationDomainService_1", "opmc-epa-business",new Object[]{evalDy.getString("perffile.name") , evalDy.getString("perffile.billno")})).append("\r\n");
                failureCount ++;
            }
        }
        // Nothing is written when every object failed.
        if (evalDyColl.size() > 0 ){
            // TX.required joins the current transaction or opens a new one, so the object updates
            // and the activity records commit or roll back together.
            TXHandle txhandle = TX.required();
            try {
                new ActivityEvaluationObjectEntityService().save(evalDyColl);
				new ActivityObjRecordEntityService().save(activityRecordDyColl);
            } catch (Exception e) {
                log.error("calibrationConfirmed -- e ", e);
                txhandle.markRollback();
                failureCount += evalDyColl.size();
            }finally {
                txhandle.close();
            }
        }
        // The caller can subtract this count from evalDyArr.length to find how many objects were
        // accepted.
        return failureCount;
    }

    /**
     * 校准人工重置
     * @param evalObjList
     * @return
     */
    public boolean calibrationResetByInter(List<Long> evalObjList ,Long activityId) {
        // An empty id list returns false and touches no data.
        if (CollectionUtils.isEmpty(evalObjList)){
            return Boolean.FALSE;
        }
        // Objects are reloaded by id with their calibration fields. Ids that are not found do not
        // appear in the array.
        DynamicObject[] evalDyArr = new ActivityEvaluationObjectDomainService().queryEvalObjWithCalibratById(evalObjList);
        DynamicObjectCollection evalDyColl = new DynamicObjectCollection();
        DynamicObject activityDy = new AssessActivityEntityService().queryActivityPAssessNode(activityId);
        DynamicObjectCollection timeplanEntry = activityDy.getDynamicObjectCollection("timeplanentry");
        // If the time plan has no CALIBRATING entry, nodeIndex stays 0 and assessnode stays
        // CALIBRATING. Added objects then get nodeindex 0 and the others get -1.
        int  nodeIndex =0;
        Long assessnode = AssessNodeStatusEnum.CALIBRATING.getNodeId();
        for (int index = 0; index < timeplanEntry.size(); index++) {
            DynamicObject timePlanDy = (DynamicObject) timeplanEntry.get(index);
            Long assessNodeId = timePlanDy.getLong("activity.id");
            // The CALIBRATING entry's 1-based position becomes nodeIndex, and the node of the
            // entry just before it becomes the target for objects that were not added through
            // calibration. For example, time plan [A, B, CALIBRATING, D] gives nodeIndex 3 and
            // assessnode B.
            if (assessNodeId.longValue() == AssessNodeStatusEnum.CALIBRATING.getNodeId().longValue()) {
                nodeIndex = index+1;
                assessnode = ((DynamicObject)timeplanEntry.get(index-1)).getLong("activity.id");
                break;
            }
        }
        long userId = UserServiceHelper.getCurrentUserId();
        Date date = new Date();
        List<Long> evalIdList =Lists.newArrayListWithExpectedSize(10);
        // The field changes match calibrationReset, but there are no per-object checks here: every
        // loaded object is reset.
        for (DynamicObject evalDy : evalDyArr) {
            Boolean iscalibadd = evalDy.getBoolean("iscalibadd");
            // Restores the final values saved in the oc* fields at confirmation. The calibrated
            // fields and the saved oc* values are then cleared, so the object carries no
            // calibration result.
            evalDy.set("fsop", evalDy.get("ocsop"));
            evalDy.set("flop", evalDy.get("oclop"));
            evalDy.set("fsopisnull", evalDy.getBoolean("ocsopisnull"));
            evalDy.set("fsopsource", evalDy.get("ocsopsource"));
            evalDy.set("fsopscoresystem", evalDy.get("ocsopscoresystem"));
            evalDy.set("floplevel", evalDy.get("ocsoplevel"));
            evalDy.set("csop", null);
            evalDy.set("clop", null);
            evalDy.set("csopsource", null);
            evalDy.set("csopisnull", null);
            evalDy.set("ocsop", null);
            evalDy.set("oclop", null);
            evalDy.set("ocsopsource", null);
            evalDy.set("ocsopscoresystem", null);
            evalDy.set("ocsoplevel", null);
            // incalib false and an empty calibtype mark the object as no longer in calibration.
            evalDy.set("incalib", false);
            evalDy.set("calibtype", null);
            evalDy.set("modifier", userId);
            evalDy.set("modifytime", date);
            evalDy.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
            // Objects added through calibration go back to the calibrating node at nodeIndex. The
            // others go back to the previous node with status "30" at nodeIndex - 1, which is the
            // state calibrationConfirmed accepts as having finished that node.
            if (iscalibadd ){
                evalDy.set("assessnode",  AssessNodeStatusEnum.CALIBRATING.getNodeId());
                evalDy.set("nodeindex", nodeIndex);
                evalDy.set("nodestatus", AssessNodeStatusEnum.CALIBRATING.getStatus());
                evalDy.set("calibstatus", CalibStatusEnum.ALIBRATING.getCode());
            }else{
                evalDy.set("assessnode",  assessnode);
                evalDy.set("nodeindex", nodeIndex - 1);
                evalDy.set("nodestatus", "30");
                evalDy.set("calibstatus", CalibStatusEnum.TOBE_CALIBRAT.getCode());
                // ocsopisnull is cleared only in this branch. Calibration-added objects keep their
                // current value, which genEvalDynamicObj sets to true.
                evalDy.set("ocsopisnull", null);
            }
            evalIdList.add(evalDy.getLong("id"));
            evalDyColl.add(evalDy);
        }
        if (evalIdList.size() >0){
            TXHandle txhandle = TX.required();
            try {
                new ActivityEvaluationObjectEntityService().save(evalDyColl);
                // Deletes the CALIBRATED activity records that calibrationConfirmed added for
                // these objects in this activity. The delete runs in the same transaction as the
                // object save.
                QFilter recordFilter = new QFilter("actevalobj","in",evalIdList);
                recordFilter.and("activity","=",activityId);
                recordFilter.and("assessnode","=",AssessNodeStatusEnum.CALIBRATED.getNodeId());
                new ActivityObjRecordEntityService().deleteByFilter(new QFilter[]{recordFilter});
            } catch (Exception e) {
                txhandle.markRollback();
                log.error("calibrationReset -- e ", e);
                // On failure the rollback is marked and false is returned; the finally block still
                // closes the handle.
                return Boolean.FALSE;
            }finally {
                txhandle.close();
            }
        }
        // Also returns true when none of the ids loaded, because there was nothing to save.
        return Boolean.TRUE;
    }
    /**
     * 校准绩效重置
     * @param message
     * @param evalDyArr
     * @param nodeIndex
     * @param activityId
     * @return
     */
    public int calibrationReset(StringBuilder message, DynamicObject[] evalDyArr, int nodeIndex, Long activityId) {
        // Same empty handling as calibrationConfirmed: 0 is returned and nothing is written.
        if (HRObjectUtils.isEmpty(message) || HRObjectUtils.isEmpty(evalDyArr)) return 0;
        int failureCount = 0;
        DynamicObjectCollection evalDyColl = new DynamicObjectCollection();
        DynamicObject activityDy = new AssessActivityEntityService().queryActivityPAssessNode(activityId);
        DynamicObjectCollection timeplanEntry = activityDy.getDynamicObjectCollection("timeplanentry");
        // Same last-node test as in calibrationConfirmed: the time plan size equals the 1-based
        // nodeIndex.
        boolean isLastNode = timeplanEntry.size() == nodeIndex;
        // The node before the calibration node in the time plan. If calibration is the first entry
        // or is not in the plan, the calibration node itself is used.
        Long assessnode =requireBeforeAssessNode(NodeTabMapEnum.PERF_CALIBRATION.getNodeId(), timeplanEntry);
        long userId = UserServiceHelper.getCurrentUserId();
        Date date = new Date();
        List<Long> evalIdList =Lists.newArrayListWithExpectedSize(10);
        for (DynamicObject evalDy : evalDyArr) {
            Boolean iscalibadd = evalDy.getBoolean("iscalibadd");
            // At the last node, only objects whose result is archived are refused. Non-archived
            // objects are reset whatever their node state is.
            if (isLastNode && StringUtils.equals(evalDy.getString("ressyncstatus"), ResSyncStatusEnum.ARCHIVED.getCode())){
                // A CRLF goes before this line only when message already has non-blank text, so
                // lines are separated without a trailing break.
                if (StringUtils.isNotBlank(message)) message.append("\r\n");
                message.append(ResManager.loadKDString("{0}（{1}）：绩效结果已归档，不支持重置。"
                        ,"PerfCalibrationDomainService_3", "opmc-epa-business",new Object[]{evalDy.getString("perffile.name") , evalDy.getString("perffile.billno")}));
                failureCount ++;
                continue ;
            }else if(!isLastNode && (!AssessNodeStatusEnum.CALIBRATED.getNodeId().equals(evalDy.get("assessnode.id")) || !AssessNodeStatusEnum.CALIBRATED.getStatus().equals(evalDy.get("nodestatus")))){
                if (StringUtils.isNotBlank(message))  message.append("\r\n");
                message.append(ResManager.loadKDString("{0}（{1}）：绩效流程进度已不在“绩效校准-已完成”，不支持重置。"
                        ,"PerfCalibrationDomainService_4", "opmc-epa-business",new Object[]{evalDy.getString("perffile.name") , evalDy.getString("perffile.billno")}));
                failureCount ++;
                continue ;
            }
            // Copies the saved oc* values back into the final fields, as calibrationResetByInter
            // does.
            evalDy.set("fsop", evalDy.get("ocsop"));
            evalDy.set("flop", evalDy.get("oclop"));
            evalDy.set("fsopisnull", evalDy.getBoolean("ocsopisnull"));
            evalDy.set("fsopsource", evalDy.get("ocsopsource"));
            evalDy.set("fsopscoresystem", evalDy.get("ocsopscoresystem"));
            evalDy.set("floplevel", evalDy.get("ocsoplevel"));
            evalDy.set("csop", null);
            evalDy.set("clop", null);
            evalDy.set("csopsource", null);
            evalDy.set("csopisnull", null);
            evalDy.set("ocsop", null);
            evalDy.set("oclop", null);
            evalDy.set("ocsopsource", null);
            evalDy.set("ocsopscoresystem", null);
            evalDy.set("ocsoplevel", null);
            evalDy.set("incalib", false);
            evalDy.set("calibtype", null);
            evalDy.set("modifier", userId);
            evalDy.set("modifytime", date);
            evalDy.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
            // Same target states as calibrationResetByInter, except that nodeIndex comes from the
            // caller instead of the time plan scan.
            if (iscalibadd ){
                evalDy.set("assessnode",  AssessNodeStatusEnum.CALIBRATING.getNodeId());
                evalDy.set("nodeindex", nodeIndex);
                evalDy.set("nodestatus", AssessNodeStatusEnum.CALIBRATING.getStatus());
                evalDy.set("calibstatus", CalibStatusEnum.ALIBRATING.getCode());
            }else{
                evalDy.set("assessnode",  assessnode);
                evalDy.set("nodeindex", nodeIndex - 1);
                evalDy.set("nodestatus", "30");
                evalDy.set("calibstatus", CalibStatusEnum.TOBE_CALIBRAT.getCode());
                evalDy.set("ocsopisnull", null);
            }
            evalIdList.add(evalDy.getLong("id"));
            evalDyColl.add(evalDy);
        }
        // Object updates and record deletion share one transaction, so either both take effect or
        // neither does.
        if (evalIdList.size() >0){
            TXHandle txhandle = TX.required();
            try {
                new ActivityEvaluationObjectEntityService().save(evalDyColl);
                QFilter recordFilter = new QFilter("actevalobj","in",evalIdList);
                recordFilter.and("activity","=",activityId);
                recordFilter.and("assessnode","=",AssessNodeStatusEnum.CALIBRATED.getNodeId());
                new ActivityObjRecordEntityService().deleteByFilter(new QFilter[]{recordFilter});
            } catch (Exception e) {
                // The error is logged and not rethrown; the objects of the failed save are added
                // to the returned count.
                txhandle.markRollback();
                log.error("calibrationReset -- e ", e);
                failureCount += evalDyColl.size();
            }finally {
                txhandle.close();
            }
        }
        return failureCount;
    }

    /**
     * Returns the node of the time plan entry just before curAssessNode. If the plan is empty,
     * curAssessNode is first, or it is absent, curAssessNode itself is returned. For example, [X,
     * Y, Z] with Z gives Y, and with X gives X.
     */
    public Long requireBeforeAssessNode(Long curAssessNode , DynamicObjectCollection timeplanEntry){
        // 如果参数无值直接返回默认值
        if (CollectionUtils.isEmpty(timeplanEntry)) return curAssessNode;
        for (int index = 0; index < timeplanEntry.size() ; index++) {
            DynamicObject timePlanDy = (DynamicObject)timeplanEntry.get(index);
            Long assessNodeId = timePlanDy.getLong("activity.id");
            // Compared as long values, so two different Long instances with the same id still
            // match.
            if(assessNodeId.longValue() == curAssessNode.longValue()){
                //如果是第一条记录
                return  index == 0 ? curAssessNode : ((DynamicObject)timeplanEntry.get(index-1)).getLong("activity.id");
            }
        }
        return  curAssessNode;
    }

    /**
     * 添加评估对象的绩效活动记录
     * @param nodeIndex
     * @param evaluationObj
     * @param date
     * @param userId
     * @return
     */
    public DynamicObject addActivityRecord(int nodeIndex,DynamicObject evaluationObj,  Date date, long userId) {
        log.info(" ----------【添加评估对象的绩效活动记录】开始----------");
        // Builds a new, unsaved record; calibrationConfirmed collects it and saves it in its
        // transaction.
        DynamicObject activityRecord = new ActivityObjRecordEntityService().generateEmptyDynamicObject();
        activityRecord.set("actevalobj", evaluationObj.getLong("id"));
        // The reset methods filter on this node when they delete records, so the node value here
        // and in their filters must stay the same.
        activityRecord.set("assessnode", AssessNodeStatusEnum.CALIBRATED.getNodeId());
        activityRecord.set("nodestatus", AssessNodeStatusEnum.CALIBRATED.getStatus());
        activityRecord.set("nodeindex", nodeIndex);
        activityRecord.set("endtime", date);
        // Records this start type; end, create and modify times all use the same date passed in by
        // the caller.
        activityRecord.set("starttype", "20");
        activityRecord.set("assessperiod", evaluationObj.getString("assessperiod"));
        activityRecord.set("assessyear", evaluationObj.getInt("assessyear"));
        activityRecord.set("activity", evaluationObj.getLong("activity.id"));
        activityRecord.set("perforg", evaluationObj.getLong("perforg.id"));
        activityRecord.set("creator", userId);
        activityRecord.set("createtime", date);
        activityRecord.set("modifier", userId);
        activityRecord.set("modifytime", date);
        log.info(" ----------【添加评估对象的绩效活动记录】完成----------");
        return activityRecord;
    }


    /**
     * 校验绩效档案
     * @param perfFileIdList
     * @param activityId
     * @param message
     * @param nodeindex
     * @return
     */
    public int checkEvalObjectAndSave(List<Long> perfFileIdList, Long activityId, StringBuilder message, int nodeindex) {
        // An empty id list returns 0 and adds no message.
        if (CollectionUtils.isEmpty(perfFileIdList)) return 0;
        // 查询当前考核活动信息
        DynamicObject curActivityDynObj = getCurActivity(activityId);
        // Loads the performance files with the fields that checkPerfFile and
        // genAssessObjectEntryEntity read: person, archive status, employment relation, employee,
        // group and orgs.
        DynamicObject[] perfFileDynObjArr = new PerffileApplicationService().getPerffileListByIds("person.name,person.number,startdate,enddate,archivesstatus,empposrel,employee,group,affiliateadminorg,pmdorg", perfFileIdList);
        DynamicObjectCollection sucessColl = new DynamicObjectCollection();
        // Type "1" refuses every file already linked to any evaluation object of the activity,
        // whatever its status.
        int failure = checkPerfFile(perfFileDynObjArr, curActivityDynObj, message, sucessColl ,"1");
        // If every requested file failed, nothing is saved. Ids that did not load count as neither
        // failures nor successes, so the save can still run with an empty collection.
        if (failure == perfFileIdList.size()) return failure;
        // Successful files become assessment objects on the scheme and evaluation objects on the
        // calibrating node at nodeindex.
        saveAssessObjectAndEvaluationObject(curActivityDynObj, sucessColl ,nodeindex);
        return failure;
    }

    /**
     * 校验绩效汇总流程中的绩效档案
     * @param perfFileIdList
     * @param activityId
     * @param message
     * @param nodeindex
     * @return
     */
    public int checkEvalObjectAndSaveByPerfSum(List<Long> perfFileIdList, Long activityId, StringBuilder message, int nodeindex) {
        if (CollectionUtils.isEmpty(perfFileIdList)) return 0;
        // 查询当前考核活动信息
        DynamicObject curActivityDynObj = getCurActivity(activityId);
        DynamicObject[] perfFileDynObjArr = new PerffileApplicationService().getPerffileListByIds("person.name,person.number,startdate,enddate,archivesstatus,empposrel,employee,group,affiliateadminorg,pmdorg", perfFileIdList);
        DynamicObjectCollection sucessColl = new DynamicObjectCollection();
        // Type "0" refuses only files whose evaluation objects are neither exited nor joined.
        // Files with exited or joined objects pass, and delEvalObjByExit later removes those old
        // objects.
        int failure = checkPerfFile(perfFileDynObjArr, curActivityDynObj, message, sucessColl ,"0");
        if (failure == perfFileIdList.size()) return failure;
        // Unlike checkEvalObjectAndSave, no assessment object is saved; evaluation objects are
        // built straight from the join-in entries.
        saveEvaluationObjectByPerfSum(curActivityDynObj, sucessColl ,nodeindex);
        return failure;
    }

    private void saveEvaluationObjectByPerfSum(DynamicObject curActivityDynObj, DynamicObjectCollection assessObjectJoinInList, int nodeindex) {
        long schemeId = curActivityDynObj.getLong("scheme.id");
        long executeSchemeAssessScopeId = curActivityDynObj.getLong("executescheme.assessscope.id");
        // Entries get the default assessment group of the scheme and the execute scheme's
        // assessment scope.
        DynamicObjectCollection assessObjectEntryEntity = genAssessObjectEntryEntity(assessObjectJoinInList, schemeId, executeSchemeAssessScopeId);
        // 评估对象生成时需要关联绩效档案
        Map<Long, DynamicObject> perfFileMap = assessObjectJoinInList.stream()
                .collect(Collectors.toMap(assessObject -> assessObject.getLong("id"), v -> v, (key1 , key2) -> key1));
        // The map is keyed by performance file id, and the first file wins on a duplicate key.
        // genEvalDynamicObjPerfSum reads org and employment fields from it.
        saveAssessObjPerfSum(perfFileMap, curActivityDynObj, assessObjectEntryEntity,nodeindex);
    }

    private void saveAssessObjPerfSum(Map<Long, DynamicObject> perfFileMap, DynamicObject curActivityDynObj, DynamicObjectCollection assessObjectEntryEntity, int nodeindex) {
        DynamicObjectCollection dyColl = new DynamicObjectCollection();
        for (DynamicObject assessObject : assessObjectEntryEntity) {
            DynamicObject evalDy = genEvalDynamicObjPerfSum(perfFileMap, assessObject, curActivityDynObj,nodeindex);
            dyColl.add(evalDy);
        }
        // The saved objects are returned with their ids; the next step uses these ids to exclude
        // them from deletion.
        Object[] objArrys = new ActivityEvaluationObjectEntityService().save(dyColl);
        //然后可能有重复的，删除掉
        //①根据【绩效档案】找到评估对象；②状态为【已加入】、【已退出】；③排除本次保存的评估对象
        delEvalObjByExit(objArrys,curActivityDynObj);
        // 生成汇总前置数据
        PerfSumCalDomainService service = new PerfSumCalDomainService();
        // Summary calculation data is created for the new objects only after they are saved and
        // the old ones are deleted.
        service.sumCalByAdd(objArrys);
    }

    /**
     * Deletes older evaluation objects of the same activity and the same performance files whose
     * status is exited or joined. The objects saved in this call are excluded by id, so the new
     * objects replace the old ones.
     */
    private void delEvalObjByExit(Object[] objArr, DynamicObject curActivityDynObj) {
        if (null != objArr && objArr.length > 0 ){
            List<Long> perffileList  = Arrays.stream(objArr).map(obj -> ((DynamicObject)obj).getLong("perffile.id")).collect(Collectors.toList());
            // 去除引入的数据
            List<Long> evalObjList  = Arrays.stream(objArr).map(obj -> ((DynamicObject)obj).getLong("id")).collect(Collectors.toList());
            QFilter evalObjFilter = new QFilter("perffile" , "in" ,perffileList);
            evalObjFilter.and("activity" ,"=" ,curActivityDynObj.getLong("id"));
            List<String> assessStatusList  =Lists.newArrayListWithExpectedSize(10);
            assessStatusList.add(AssessStausEnum.Exited.getStatus());
            assessStatusList.add(AssessStausEnum.JOINED.getStatus());
            evalObjFilter.and("assessstaus" ,"in" ,assessStatusList);
            evalObjFilter.and("id" ,"not in" ,evalObjList);
            new ActivityEvaluationObjectEntityService().deleteByFilter(new QFilter[]{evalObjFilter});
        }
    }

    private DynamicObject genEvalDynamicObjPerfSum(Map<Long, DynamicObject> perfFileMap, DynamicObject assessObject, DynamicObject curActivityDynObj,int nodeIndex) {
        DynamicObject dynamicObject = new ActivityEvaluationObjectEntityService().generateEmptyDynamicObject();
        // Entries from genAssessObjectEntryEntity hold the whole file under perffile, so
        // perffile.id is the map key. perfile is read below without a null check.
        DynamicObject perfile = perfFileMap.get(assessObject.get("perffile.id"));
        dynamicObject.set("person", assessObject.get("person"));
        dynamicObject.set("perffile", assessObject.get("perffile"));
        dynamicObject.set("activity", curActivityDynObj.getLong("id"));
        // nodeIndex 1 makes the object JOINED; any other value makes it in progress. Both cases
        // start on the MPING node.
        dynamicObject.set("assessstaus",1==nodeIndex ? AssessStausEnum.JOINED.getStatus() : AssessStausEnum.HAVE_IN_HAND.getStatus());
        dynamicObject.set("assessnode", AssessNodeStatusEnum.MPING.getNodeId());
        dynamicObject.set("nodestatus", AssessNodeStatusEnum.MPING.getStatus());
        // 此处写死为 false
        dynamicObject.set("iscurperiod", Boolean.FALSE);
        dynamicObject.set("nodeindex", nodeIndex);
        dynamicObject.set("assgroup", assessObject.get("group"));
        dynamicObject.set("affiliateadminorg", perfile.get("affiliateadminorg"));
        dynamicObject.set("empposrel", perfile.get("empposrel"));
        // Each object starts with result sync code "10"; calibrationReset later checks this field
        // against the archived code.
        dynamicObject.set("ressyncstatus", "10");
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("modifytime", new Date());
        // Creator and modifier are the request's current user. The create and modify times come
        // from separate Date instances.
        dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        dynamicObject.set("employee", perfile.get("employee"));
        // perforg is taken from the file's pmdorg field.
        dynamicObject.set("perforg", perfile.get("pmdorg"));
        return dynamicObject;
    }

    private void saveAssessObjectAndEvaluationObject(DynamicObject curActivityDynObj, DynamicObjectCollection assessObjectJoinInList, int nodeindex) {
        long schemeId = curActivityDynObj.getLong("scheme.id");
        long executeSchemeAssessScopeId = curActivityDynObj.getLong("executescheme.assessscope.id");
        DynamicObjectCollection assessObjectEntryEntity = genAssessObjectEntryEntity(assessObjectJoinInList, schemeId, executeSchemeAssessScopeId);
        // Assessment objects are saved on the scheme first. The returned array, not the input
        // entries, drives evaluation object creation.
        DynamicObject[] assessObjectArr = new AssessObjectApplicationService().saveAssessObjectWithInput(schemeId, assessObjectEntryEntity , curActivityDynObj);

        // 评估对象生成时需要关联绩效档案
        Map<Long, DynamicObject> perfFileMap = assessObjectJoinInList.stream()
                .collect(Collectors.toMap(assessObject -> assessObject.getLong("id"), v -> v, (key1 , key2) -> key1));
        saveAssessObj(perfFileMap, curActivityDynObj, assessObjectArr , nodeindex );
    }

    private void saveAssessObj(Map<Long, DynamicObject> perfFileMap, DynamicObject curActivityDynObj, DynamicObject[] assessObjectArr, int nodeindex) {
        DynamicObjectCollection dyColl = new DynamicObjectCollection();
        // The score system is resolved once for the whole batch and applied to every object.
        Map<String, Long> scoreAndLevelMap = reqPerfSumScoreAndLevel(curActivityDynObj);
        for (DynamicObject assessObject : assessObjectArr) {
            DynamicObject evalDy = genEvalDynamicObj(scoreAndLevelMap,perfFileMap, assessObject, curActivityDynObj, nodeindex);
            dyColl.add(evalDy);
        }
        new ActivityEvaluationObjectEntityService().save(dyColl);
    }

    private DynamicObject genEvalDynamicObj(Map<String, Long> scoreAndLevelMap, Map<Long, DynamicObject> perfFileMap, DynamicObject assessObject, DynamicObject curActivityDynObj, int nodeIndex) {
        DynamicObject dynamicObject = new ActivityEvaluationObjectEntityService().generateEmptyDynamicObject();
        // The file is looked up through the assessment object's perfile.id and read below without
        // a null check.
        DynamicObject perfile = perfFileMap.get(assessObject.get("perfile.id"));
        dynamicObject.set("person", assessObject.get("person"));
        dynamicObject.set("perffile", assessObject.get("perfile"));
        dynamicObject.set("activity", curActivityDynObj.getLong("id"));
        dynamicObject.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
        dynamicObject.set("assessnode", AssessNodeStatusEnum.CALIBRATING.getNodeId());
        dynamicObject.set("nodestatus", AssessNodeStatusEnum.CALIBRATING.getStatus());
        dynamicObject.set("iscurperiod", Boolean.TRUE);
        // New objects are in progress on the calibrating node and have iscalibadd set. As a
        // result, calibrationConfirmed requires a calibration record for them, and the reset
        // methods return them to the calibrating node.
        dynamicObject.set("iscalibadd", Boolean.TRUE);
        // Both the final and the saved final score start as null, because the object has no result
        // before calibration.
        dynamicObject.set("fsopisnull", Boolean.TRUE);
        dynamicObject.set("ocsopisnull", Boolean.TRUE);
        // If reqPerfSumScoreAndLevel did not set scoreSystem (possible in the independent-summary
        // branch), null is stored.
        dynamicObject.set("fsopscoresystem", scoreAndLevelMap.get("scoreSystem"));
        dynamicObject.set("ocsopscoresystem", scoreAndLevelMap.get("scoreSystem"));
        // Objects start in calibrating state, matching the node set above.
        dynamicObject.set("calibstatus", CalibStatusEnum.ALIBRATING.getCode());
        dynamicObject.set("nodeindex", nodeIndex);
        dynamicObject.set("assgroup", assessObject.get("assgroup"));
        dynamicObject.set("affiliateadminorg", perfile.get("affiliateadminorg"));
        dynamicObject.set("empposrel", perfile.get("empposrel"));
        dynamicObject.set("ressyncstatus", "10");
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("modifytime", new Date());
        dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        dynamicObject.set("employee", perfile.get("employee"));
        dynamicObject.set("perforg", perfile.get("pmdorg"));
        return dynamicObject;
    }

    private DynamicObjectCollection genAssessObjectEntryEntity(DynamicObjectCollection assessObjectJoinInList, long schemeId, long executeSchemeAssessScopeId) {
        // A fresh, unsaved join-in entity supplies an empty entry collection to fill.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("epa_assessobject_joinin");
        DynamicObject emptyJonInDynObj = new DynamicObject(dataEntityType);
        DynamicObject[] assessGroupArr = new AssessActivityApplicationService().queryAssessGroupArr(schemeId, executeSchemeAssessScopeId);
        DynamicObject assessGroup = null;
        // The first group flagged isdefault wins.
        for (DynamicObject tempAssessGroup : assessGroupArr) {
            if (tempAssessGroup.getBoolean("isdefault")) {
                assessGroup = tempAssessGroup;
                break;
            }
        }
        // With no default group, the first group is used. With no groups at all, group and scope
        // are set to 0L.
        if (assessGroup == null && !HRArrayUtils.isEmpty(assessGroupArr) && assessGroupArr.length > 0) assessGroup = assessGroupArr[0];
        DynamicObjectCollection assessObjectEntryEntity = emptyJonInDynObj.getDynamicObjectCollection("assessobjectentryentity");
        for (DynamicObject perfFileDynObj : assessObjectJoinInList) {
            // One entry is added per performance file, in input order.
            DynamicObject assessObjectDynObj = assessObjectEntryEntity.addNew();
            assessObjectDynObj.set("perffile", perfFileDynObj);
            assessObjectDynObj.set("group", assessGroup == null ? 0L : assessGroup.getLong("id"));
            assessObjectDynObj.set("assessscope", assessGroup == null ? 0L : assessGroup.getLong("objectscope.id"));
            assessObjectDynObj.set("person", perfFileDynObj.getDynamicObject("person"));
            // The entry field empposorgrel is filled from the file's empposrel field.
            assessObjectDynObj.set("empposorgrel", perfFileDynObj.getDynamicObject("empposrel"));
            assessObjectDynObj.set("employee", perfFileDynObj.getDynamicObject("employee"));
        }
        return assessObjectEntryEntity;
    }

    /**
     * 根据考核活动id查询考核方案或流程配置精度和小数收进规则
     * @param activityId
     * @return
     */
    public Map<String,String> requireNumaccuracyAndScaletype (Long activityId) {
        Map<String,String> paramMap =  Maps.newHashMapWithExpectedSize(16);
        // Defaults are precision "2" and ROUND_HALF_UP. They are returned unchanged when the
        // activity is missing or has no workflow.
        String numaccuracy = "2", scaletype = ScalaTypeEnum.ROUND_HALF_UP.getValue();
        paramMap.put("numaccuracy", numaccuracy);
        paramMap.put("scaletype", scaletype);
        DynamicObject activityDy = new AssessActivityEntityService().queryActivityPAssessNode(activityId);
        // A missing activity returns the defaults right away.
        if (HRObjectUtils.isEmpty(activityDy)) return paramMap;
        DynamicObject perfworkflowObj =  activityDy.getDynamicObject("perfworkflow");
        if (perfworkflowObj != null) {
            long perfworkFlowId = perfworkflowObj.getLong("id");
            // 流程是否单独配置绩效圈计算
            boolean isDependentSummary = new ActEvalObjManageDomainService().isDependentSummary(perfworkFlowId);
            // If the workflow has its own summary calculation, its mp precision and rounding are
            // used; otherwise the values come from the activity's assessment form.
            if (isDependentSummary) {
                DynamicObject perfWorkFlowDy = new PerfWorkFlowEntityService().queryOne(perfworkFlowId);
                // 流程精度、收进规则
                numaccuracy = perfWorkFlowDy.getString("mpnumaccuracy");
                scaletype = perfWorkFlowDy.getString("mpscaletype");
            } else {
                // 考核方案精度与收尽规则
                long assessFormId = activityDy.getLong("assessform.id");
                DynamicObject assessForm = new AssessFormEntityService().queryAssessFormByPk(assessFormId);
                // If the assessment form is not found, the defaults stay in place.
                if (!HRObjectUtils.isEmpty(assessForm)) {
                    numaccuracy = assessForm.getString("numaccuracy");
                    scaletype = assessForm.getString("scaletype");
                }
            }
        }
        // Blank values fall back to the defaults; for example, an empty mpnumaccuracy on the
        // workflow gives "2".
        paramMap.put("numaccuracy",HRStringUtils.isEmpty(numaccuracy) ? "2" : numaccuracy);
        paramMap.put("scaletype",HRStringUtils.isEmpty(scaletype) ? ScalaTypeEnum.ROUND_HALF_UP.getValue() : scaletype);

        return paramMap;
    }

    /**
     * 查询所有绩效等级数据
     * @return
     */
    public Map<Long, DynamicObject> requirePerfLevel() {
        Map<Long, DynamicObject> perfLevelMap = Maps.newHashMapWithExpectedSize(16);
        // Loads every performance level with no filter, with only its id and the entry seq and
        // level name.
        DynamicObject[] perfLevelDyArr = new PerfLevelEntityService().query("id,entryentity.seq,entryentity.levelname" , null);
        if (null != perfLevelDyArr && perfLevelDyArr.length > 0){
            // Keyed by level id; the first level wins on a duplicate id.
            perfLevelMap = Arrays.stream(perfLevelDyArr).collect(Collectors.toMap(perfLevel -> perfLevel.getLong("id"), v -> v,(key1,key2)->key1));
            return perfLevelMap;
        }
        return perfLevelMap;
    }

    /**
     * 获取等级的名称,根据seq
     * @param perfLevelDy 等级单据
     * @param seq 等级的seq
     * @return
     */
    public String requireLevelNameBySeq(DynamicObject perfLevelDy, String seq) {
        // Returns an empty string for a missing level, an empty seq, no entries or no matching
        // entry.
        String levelName = "";
        if (HRObjectUtils.isEmpty(perfLevelDy) || StringUtils.isEmpty(seq)) return levelName;

        DynamicObjectCollection entryentity = perfLevelDy.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryentity)) return levelName;

        for (DynamicObject entry : entryentity) {
            // The entry seq is compared as a string, so seq "3" matches the entry with seq 3.
            String seqEntry = String.valueOf(entry.getString("seq"));
            if (StringUtils.isNotEmpty(seq) && StringUtils.equals(seq, seqEntry)) {
                levelName = entry.getString("levelname");
                return levelName;
            }
        }
        return levelName;
    }

    /**
     * 查询参与了校准组的，且流程已结束的，过滤参数
     * @param evalObjId
     * @return
     */
    public ListShowParameter requireCaliRecordParameter(Long evalObjId) {
        List<Long> evalIdList = Lists.newArrayListWithExpectedSize(10);
        evalIdList.add(evalObjId);
        // The object is reloaded only to get the performance file name for the caption.
        DynamicObject[] evalObjArr = new ActivityEvaluationObjectDomainService().queryEvalObjWithCalibratById(evalIdList);
        Map<Long, List<DynamicObject>> paramMap = queryTakePartInPerfCaliData(evalIdList);
        String name = "";
        // The name stays empty when the object is not found.
        if (null != evalObjArr && evalObjArr.length > 0) name =evalObjArr[0].getString("perffile.name");
        List<DynamicObject> calibgroupList = paramMap.get(evalObjId);
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("epa_calibrecordlist");
        listShowParameter.setCaption(ResManager.loadKDString("{0}的校准记录","PerfCalibrationDomainService_10", "opmc-epa-business",new Object[]{name}));
        listShowParameter.setShowTitle(true);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("580");
        inlineStyleCss.setWidth("1100");
        listShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        QFilter qFilter = new QFilter("actevalobj.id","=",evalObjId);
        // Only records whose task status is PROCESSED are listed.
        qFilter.and("flowrutask.taskstatus" ,"=" , EvaluatingProcessTaskEnum.PROCESSED.getCode());
        // With no group rows, the id condition gets null instead of a list. Otherwise it lists the
        // calibration group object ids from queryTakePartInPerfCaliData.
        if (CollectionUtils.isEmpty(calibgroupList)){
            qFilter.and("calibgroupobj.id" ,"in" , null);
        }else{
            List<Long> calibgroupIdList = calibgroupList.stream().map(calibgroup -> calibgroup.getLong("id")).collect(Collectors.toList());
            qFilter.and("calibgroupobj.id" ,"in" , calibgroupIdList);
        }
        listShowParameter.getListFilterParameter().setFilter(qFilter);
        // Newest records are shown first.
        listShowParameter.getListFilterParameter().setOrderBy("modifytime desc");

        return listShowParameter;
    }

    /**
     * 根据考核活动ID查询绩效档案列表对应的查询条件
     * 1.正常数据
     * 2.不存在考核活动中或者在加入考核活动的状态为已完成或时退出的
     * @param activityId
     * @param type 判断状态，0：人工干预重置使用（表示需要把加入评估中的档案给去掉）； 1：加入校准对象使用（需要把加入评估中的拿出来）
     * @return  PerffileParameter
     */
    public ListShowParameter requireFileParameter(Long activityId , String type) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("pmd_perff7list");
        listShowParameter.setBillFormId("pmd_perffile");
        listShowParameter.setCaption(ResManager.loadKDString("个人绩效档案","PerfCalibrationDomainService_5", "opmc-epa-business",new Object[]{}));
        listShowParameter.setShowTitle(false);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        DynamicObject curActivity = getCurActivity(activityId);
        // Loads every evaluation object of the activity to decide which performance files to leave
        // out of the picker.
        DynamicObject[] evalObjectArr = new ActivityEvaluationObjectEntityService().queryEvaObjByActivityId(curActivity.getLong("id"));
        Set<Long> perfFileIdSet;
        // Type "0" leaves out only files whose objects are neither exited nor joined, so files
        // with exited or joined objects can be picked again. Any other type leaves out every file
        // already in the activity.
        if( HRStringUtils.equals(type,"0")){
            perfFileIdSet = Arrays.stream(evalObjectArr).filter(evalObject -> !HRStringUtils.equals(AssessStausEnum.Exited.getStatus(),evalObject.getString("assessstaus")) && !HRStringUtils.equals(AssessStausEnum.JOINED.getStatus(),evalObject.getString("assessstaus"))).map(evalObject -> evalObject.getLong("perffile.id")).collect(Collectors.toSet());
        }else{
            perfFileIdSet = Arrays.stream(evalObjectArr).map(evalObject -> evalObject.getLong("perffile.id")).collect(Collectors.toSet());
        }
        QFilter fileFilter = new QFilter("billstatus", "=", "C");
        fileFilter.and(new QFilter("id", "not in", perfFileIdSet));
        fileFilter.and(new QFilter("archivesstatus", "=", "1"));
        // Asks the HR permission service for the user's data rule on pmd_perffile. If it returns
        // null, the rule from DataValidateServiceHelper is used instead.
        QFilter dataRule =  (QFilter) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService", "getDataRule", new Object[]{RequestContext.get().getCurrUserId(), "24E05ECYZ6K0", "pmd_perffile", "47150e89000000ac", new HashMap<>()});
        QFilter date_pmd = DataValidateServiceHelper.getDataRule("pmd_perffile", "47150e89000000ac", new HashMap<>());
        if (dataRule != null) fileFilter.and(dataRule);
        else if (date_pmd != null) fileFilter.and(date_pmd);
        listShowParameter.getListFilterParameter().setFilter(fileFilter);

        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("580");
        inlineStyleCss.setWidth("960");
        listShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        // Opens the list in lookup mode, so the user picks files from it.
        listShowParameter.setLookUp(true);
        return listShowParameter;
    }

    /**
     * 查询当前考核活动信息
     * @param activityId
     * @return
     */
    private DynamicObject getCurActivity(Long activityId) {
        // 查询当前考核活动信息
        DynamicObject curActivityDynObj = new AssessActivityApplicationService().queryOne( activityId);
        // Returns the queryOne result as it is; callers read fields from it without a null check.
        return curActivityDynObj;
    }

    /**
     * 校验绩效档案状态并凑成“个人绩效档案”数据集合
     * @param perfFileDynObjArr 绩效档案s
     * @param curActivityDynObj 当前考核活动信息
     * @param message 拼接的信息
     * @param successList 成功条件
     * @param type 判断状态，0：人工干预重置使用（表示已加入】、已退出】的绩效档案给去掉）； 1：加入校准对象使用（存在时间和档案状态没问题也一并成功）
     * @return
     */
    private int checkPerfFile(DynamicObject[] perfFileDynObjArr, DynamicObject curActivityDynObj, StringBuilder message, DynamicObjectCollection successList, String type) {
        int failure = 0;
        // The ids to refuse depend on type; see getJoinedObjIdsByAct.
        Set<Long> joinedObjIds = getJoinedObjIdsByAct(curActivityDynObj,type);
        curActivityDynObj.getDate("periodstartdate");
        curActivityDynObj.getDate("periodenddate");
        for (DynamicObject object : perfFileDynObjArr) {
            long perfFileId = object.getLong("id");
            // Files already linked to the activity are refused first, before their archive status
            // is checked.
            boolean joinedObj = joinedObjIds.contains(perfFileId);
            if (joinedObj) {
                if (StringUtils.isNotBlank(message)) message.append("\r\n");
                message.append(ResManager.loadKDString("{0}（{1}）：当前列表未找到该数据，或已加入考核活动。"
                        ,"PerfCalibrationDomainService_7", "opmc-epa-business",new Object[]{object.getDynamicObject("person").getString("name") , object.getDynamicObject("person").getString("number")}));
                failure++;
                continue;
            }
            // Files with archivesstatus "2" are refused with their own message.
            if (HRStringUtils.equals(object.getString("archivesstatus"),"2")) {
                if (StringUtils.isNotBlank(message)) message.append("\r\n");
                message.append(ResManager.loadKDString("{0}（{1}）：绩效档案已“停止考核”。"
                        ,"PerfCalibrationDomainService_8", "opmc-epa-business",new Object[]{object.getDynamicObject("person").getString("name") , object.getDynamicObject("person").getString("number")}));
                failure++;
                continue;
            }
            // Files that pass are appended in input order; the failure count is returned
            // separately.
            successList.add(object);
        }
        return failure;
    }

    /**
     * 根据类型获取加入评估中的评估对象数据
     * @param activity 考核活动
     * @param type  0：人工干预重置使用（表示需要把加入评估中的档案给去掉）； 1：加入校准对象使用（需要把加入评估中的拿出来）
     * @return
     */
    private Set<Long> getJoinedObjIdsByAct(DynamicObject activity, String type) {
        DynamicObject[] evaluationObject = new ActivityEvaluationObjectApplicationService()
                .queryEvaluationObjectByActId(activity.getLong("id"));
        // Type "0" returns the file ids of objects that are neither exited nor joined.
        if (HRStringUtils.equals(type,"0")){
            return Arrays.stream(evaluationObject).filter(evalObject -> !HRStringUtils.equals(AssessStausEnum.Exited.getStatus(),evalObject.getString("assessstaus")) && !HRStringUtils.equals(AssessStausEnum.JOINED.getStatus(),evalObject.getString("assessstaus"))).map(obj -> obj.getLong("perffile.id")).collect(Collectors.toSet());
        }
        // Any other type returns every file id linked to the activity.
        return Arrays.stream(evaluationObject).map(obj -> obj.getLong("perffile.id")).collect(Collectors.toSet());
    }
    /**
     * 处理对应的综合等级与等级表，先判断是独立绩效圈（取值流程），还是共享绩效圈（同流程）
     * @param activityDy 当前考核活动的数据
     * @return
     */
    public Map<String,Long> reqPerfSumScoreAndLevel(DynamicObject activityDy){
        // Returns a map with at most the keys "scoreSystem" and "sumPerfLevel". A key is absent
        // when its source does not apply.
        Map<String,Long> scoreAndLevelMap = Maps.newHashMapWithExpectedSize(16);
        //获取取值流程的“construct_scoresystem” 、“construct_perflevel”
        long perfWorkFlowId = activityDy.getLong("perfworkflow.id");
        // An independent summary uses the workflow's own score system and level; a shared summary
        // uses the assessment form.
        boolean isAloneSum = new ActEvalObjManageDomainService().isDependentSummary(perfWorkFlowId);
        DynamicObject perfWorkFlowDy = new PerfWorkFlowEntityService().queryOne(perfWorkFlowId);
        Boolean isMpSopExchange = perfWorkFlowDy.getBoolean("ismpsopexchange") ;
        Boolean isMpLevelExchange =perfWorkFlowDy.getBoolean("ismplevelexchange") ;
        String mpLevelSet = perfWorkFlowDy.getString("mplevelset");
        // 取分流程的 数据
        Long scoreSystemIdByFlow = perfWorkFlowDy.getLong("scoresystem.id");
        Long sumPerfLevelIdByFlow = perfWorkFlowDy.getLong("sumperflevel.id");
        // Independent case: the workflow values are used only when an exchange flag is set. If
        // neither flag is set, the map is empty.
        if (isAloneSum){
            // 勾选是否分奖惩，分等级 ，分的话，就取本流程的综合等级
            if (isMpSopExchange) scoreAndLevelMap.put("scoreSystem",scoreSystemIdByFlow);
            // The level flag also sets the score system, so with only ismplevelexchange set, both
            // keys still come from the workflow.
            if (isMpLevelExchange) {
                scoreAndLevelMap.put("scoreSystem",scoreSystemIdByFlow);
                scoreAndLevelMap.put("sumPerfLevel",sumPerfLevelIdByFlow);
            }
            return scoreAndLevelMap;
        }
        // 不分的话，取考核方案上的
        long assessFormId = activityDy.getLong("assessform.id");
        DynamicObject assessFormDy = new AssessFormEntityService().queryAssessForm(assessFormId);
        Long scoreSystemIdByForm = assessFormDy.getLong("scoresystem.id");
        // Shared case: the score system always comes from the assessment form.
        scoreAndLevelMap.put("scoreSystem",scoreSystemIdByForm);
        // The level is added only when level exchange is on. It comes from the form when
        // mplevelset equals SAME_AS_ASSESSFORM, and from the workflow otherwise.
        if (isMpLevelExchange) {
            if (HRStringUtils.isNotEmpty(mpLevelSet) && mpLevelSet.equals(MpLevelSetEnum.SAME_AS_ASSESSFORM.getCode())) {
                Long sumPerfLevelIdForm = assessFormDy.getLong("sumperflevel.id");
                scoreAndLevelMap.put("sumPerfLevel",sumPerfLevelIdForm);
                return scoreAndLevelMap;
            }
            scoreAndLevelMap.put("sumPerfLevel",sumPerfLevelIdByFlow);
        }
        return scoreAndLevelMap;
    }
}
