/*
 * Manages the lifecycle of calibration activities: starting, activating, finishing and deleting
 * them, and stamping who changed them and when. Start and finish end in changeCalibActivityStatus,
 * which reloads the activities and saves them in one batch with the new status, current user and
 * current time. Delete and finish first check each activity's status and its calibration groups,
 * collect the ones that pass, and act only on those. Each rejected activity gets a localized
 * message in the returned map, keyed by primary key. Every method builds fresh entity service
 * objects on each call, so the class keeps no state between calls.
 */
package kd.opmc.epa.business.domain.calibration.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibActObjEntityService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibActivityEntityService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibGroupEntityService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibGroupObjEntityService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibRecordEntityService;
import kd.opmc.epa.business.domain.calibration.enums.CalibActivityDataStatusEnum;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;

public class CalibActivityDomainService {

    private static final Log LOG = LogFactory.getLog(ActivityEvaluationObjectDomainService.class);

    /**
     * Callers obtain this service through ServiceFactory.getService instead of calling the
     * constructor.
     */
    public static CalibActivityDomainService getInstance() {
        return ServiceFactory.getService(CalibActivityDomainService.class);
    }


    /**
     * Loads a single calibration activity by primary key through a new entity service.
     */
    public DynamicObject queryCalibActivityByPkValue(Object pkValue) {
        CalibActivityEntityService CALIB_ACTIVITY_ENTITY_SERVICE = new CalibActivityEntityService();
        return CALIB_ACTIVITY_ENTITY_SERVICE.queryCalibActivityByPkValue(pkValue);
    }

    /**
     * 启动校准活动
     */
    public void startCalibActivity(List<Object> pkValues) {
        changeCalibActivityStatus(pkValues, CalibActivityDataStatusEnum.STARTED.getValue());
    }

    /**
     * 删除校准活动
     */
    public Map<Object, String> deleteCalibActivity(List<DynamicObject> activitys) {
        // Keyed by activity primary key, this map holds a message only for rejected activities. An
        // empty map means every activity passed validation.
        Map<Object, String> resultMap = new HashMap<>(16);
        List<Object> activityList = new ArrayList<>(10);
        CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
        CalibGroupObjEntityService CALIB_GROUPOBJ_ENTITY_SERVICE = new CalibGroupObjEntityService();
        CalibActObjDomainService CALIB_ACT_OBJ_DOMAIN_SERVICE = new CalibActObjDomainService();
        CalibRecordEntityService CALIB_RECORD_ENTITY_SERVICE = new CalibRecordEntityService();

        // A completed activity is never deleted. A started one is deleted only if none of its
        // groups is calibrating or completed. Any other status is always eligible.
        for (DynamicObject dy : activitys) {
            String status = dy.getString("datastatus");
            if (CalibActivityDataStatusEnum.COMPLETED.getValue().equals(status)) {
                String errorMessage = ResManager.loadKDString("{0}：校准活动已结束，不支持删除。", "CalibActivityDomainService_0",
                        "opmc-epa-business", dy.getString("name"));
                resultMap.put(dy.getPkValue(), errorMessage);
                continue;
            }
            if (CalibActivityDataStatusEnum.STARTED.getValue().equals(status)) {
                List<String> dataStatus = Arrays.asList(
                        CalibGroupDataStatusEnum.CALIBING.getValue(),
                        CalibGroupDataStatusEnum.COMPLETED.getValue());
                // For example, a started activity whose groups are all still to be calibrated has
                // no group in either checked status, so it is still deleted.
                boolean existGroup = CALIB_GROUP_ENTITY_SERVICE.isExistGroup(dy.getPkValue(), dataStatus);
                if (existGroup) {
                    String errorMessage = ResManager.loadKDString("{0}：校准进行中，不支持删除。", "CalibActivityDomainService_1",
                            "opmc-epa-business", dy.getString("name"));
                    resultMap.put(dy.getPkValue(), errorMessage);
                } else {
                    activityList.add(dy.getPkValue());
                }
            } else {
                activityList.add(dy.getPkValue());
            }
        }

        // The calibration objects are read before the transaction opens, because the transaction
        // deletes them and their evaluation object ids are still needed afterwards.
        CalibActObjEntityService CALIB_ACT_OBJ_ENTITY_SERVICE = new CalibActObjEntityService();

        //查询校准活动下的校准对象
        DynamicObject[] calibActObjs = CALIB_ACT_OBJ_ENTITY_SERVICE.queryByActivityId(activityList, false);

        //校准对象对应的评估对象id
        List<Long> actEvalObjs = Arrays.stream(calibActObjs)
                .map(dy -> dy.getLong("actevalobj")).collect(Collectors.toList());
        TXHandle txHandle = TX.required();
        try {
            CalibActivityEntityService CALIB_ACTIVITY_ENTITY_SERVICE = new CalibActivityEntityService();
            CALIB_ACTIVITY_ENTITY_SERVICE.delete(activityList.toArray(new Object[0]));
            // One filter on the calibactivity field is shared by all four child tables. Only the
            // children of activities that passed validation are removed, together with the
            // activities themselves.
            QFilter filter = new QFilter("calibactivity", "in", activityList);
            CALIB_ACT_OBJ_ENTITY_SERVICE.deleteByFilter(new QFilter[]{filter});
            CALIB_GROUP_ENTITY_SERVICE.deleteByFilter(new QFilter[]{filter});
            CALIB_GROUPOBJ_ENTITY_SERVICE.deleteByFilter(new QFilter[]{filter});
            CALIB_RECORD_ENTITY_SERVICE.deleteByFilter(new QFilter[]{filter});

            // Runs after the deletes and inside the same transaction, with the evaluation object
            // ids collected earlier; the HashSet removes duplicates when several calibration
            // objects point to the same evaluation object.
            CALIB_ACT_OBJ_DOMAIN_SERVICE.updateEvalObjCalibInfo(new HashSet<>(actEvalObjs));
        } catch (Exception exec) {
            LOG.error("deleteCalibActivity error:", exec);
            txHandle.markRollback();
            throw new RuntimeException(exec);
        } finally {
            // Closes the handle on every path, including after a rollback has been marked.
            txHandle.close();
        }

        return resultMap;
    }

    /**
     * 激活校准活动
     */
    public void activateCalibActivity(Long calibActivityId) {
        // Queries only id and datastatus and sets STARTED without touching modifier or modify
        // time, unlike changeCalibActivityStatus. An id that matches nothing leaves everything
        // unchanged.
        QFilter filter = new QFilter("id", "=", calibActivityId);
        CalibActivityEntityService CALIB_ACTIVITY_ENTITY_SERVICE = new CalibActivityEntityService();
        DynamicObject[] dynamicObjects = CALIB_ACTIVITY_ENTITY_SERVICE.query("id,datastatus", new QFilter[]{filter});
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            DynamicObject dynamicObject = dynamicObjects[0];
            dynamicObject.set("datastatus", CalibActivityDataStatusEnum.STARTED.getValue());
            CALIB_ACTIVITY_ENTITY_SERVICE.saveOne(dynamicObject);
        }
    }

    /**
     * 结束校准活动
     */
    public Map<Object, String> finishCalibActivity(List<DynamicObject> activitys) {
        // Collects one message per rejected activity. The ids of accepted activities go into list,
        // which is finished in a single batch at the end.
        Map<Object, String> resultMap = new HashMap<>(16);
        List<Object> list = new ArrayList<>(10);
        CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
        CalibActObjEntityService CALIB_ACT_OBJ_ENTITY_SERVICE = new CalibActObjEntityService();
        // The checks run in a fixed order and the first failing one decides the message: to be
        // started, already completed, no groups at all, unfinished groups, then calibration
        // objects not assigned to any group.
        for (DynamicObject dy : activitys) {
            String status = dy.getString("datastatus");
            if (CalibActivityDataStatusEnum.TO_BE_START.getValue().equals(status)) {
                String errorMessage = ResManager.loadKDString("{0}：校准活动的状态为“待启动”，不支持此操作。",
                        "CalibActivityDomainService_2", "opmc-epa-business", dy.getString("name"));
                resultMap.put(dy.getPkValue(), errorMessage);
                continue;
            }
            if (CalibActivityDataStatusEnum.COMPLETED.getValue().equals(status)) {
                String errorMessage = ResManager.loadKDString("{0}：校准活动已结束，不支持重复结束。",
                        "CalibActivityDomainService_3", "opmc-epa-business", dy.getString("name"));
                resultMap.put(dy.getPkValue(), errorMessage);
                continue;
            }
            List<String> allDataStatus = Arrays.asList(
                    CalibGroupDataStatusEnum.TO_BE_CAILB.getValue(),
                    CalibGroupDataStatusEnum.CALIBING.getValue(),
                    CalibGroupDataStatusEnum.COMPLETED.getValue());
            // Passing all three group statuses asks whether the activity has any group at all. For
            // example, an activity with no groups is told to delete itself instead of being
            // finished.
            boolean existGroup = CALIB_GROUP_ENTITY_SERVICE.isExistGroup(dy.getPkValue(), allDataStatus);
            if (!existGroup) {
                String errorMessage = ResManager.loadKDString("{0}：校准活动尚未建立校准组，可“删除”校准活动。",
                        "CalibActivityDomainService_4", "opmc-epa-business", dy.getString("name"));
                resultMap.put(dy.getPkValue(), errorMessage);
                continue;
            }
            List<String> notFinishStatus = Arrays.asList(
                    CalibGroupDataStatusEnum.TO_BE_CAILB.getValue(),
                    CalibGroupDataStatusEnum.CALIBING.getValue());
            // With the group count established, the activity is rejected if even one group is
            // still to be calibrated or calibrating, so every group must be completed.
            boolean existNotFinishGroup = CALIB_GROUP_ENTITY_SERVICE.isExistGroup(dy.getPkValue(), notFinishStatus);
            if (existNotFinishGroup) {
                String errorMessage = ResManager.loadKDString("{0}：存在未完成的校准组，不支持结束。",
                        "CalibActivityDomainService_5", "opmc-epa-business", dy.getString("name"));
                resultMap.put(dy.getPkValue(), errorMessage);
                continue;
            }
            boolean existNotInGroupObj = CALIB_ACT_OBJ_ENTITY_SERVICE.isExistNotInGroupObj(dy.getPkValue());
            if (existNotInGroupObj) {
                String errorMessage = ResManager.loadKDString("{0}：校准活动中存在未分配的校准对象，请先删除。",
                        "CalibActivityDomainService_6", "opmc-epa-business", dy.getString("name"));
                resultMap.put(dy.getPkValue(), errorMessage);
                continue;
            }
            list.add(dy.getPkValue());
        }
        // Also called when every activity was rejected; in that case an empty key list is queried
        // and saved.
        changeCalibActivityStatus(list, CalibActivityDataStatusEnum.COMPLETED.getValue());
        return resultMap;
    }

    /**
     * Loads all given activities, sets the status, stamps the current request user and the current
     * time on each, and saves them in one batch call. Callers do their own status validation.
     */
    public void changeCalibActivityStatus(List<Object> pkValues, String dataStatus) {
        CalibActivityEntityService CALIB_ACTIVITY_ENTITY_SERVICE = new CalibActivityEntityService();
        DynamicObject[] dynamicObjects = CALIB_ACTIVITY_ENTITY_SERVICE.queryCalibActivityByPkValues(pkValues);
        for (DynamicObject dy : dynamicObjects) {
            dy.set("datastatus", dataStatus);
            dy.set("modifier", RequestContext.get().getCurrUserId());
            dy.set("modifytime", new Date());
        }
        CALIB_ACTIVITY_ENTITY_SERVICE.save(dynamicObjects);
    }

    /**
     * 更新校准活动的修改人和修改时间
     */
    public void updateCalibActModifyInfo(List<Long> calibActivityIdList) {
        // A null list is ignored; an empty list is still passed to the entity service.
        if (calibActivityIdList != null) {
            CalibActivityEntityService CALIB_ACTIVITY_ENTITY_SERVICE = new CalibActivityEntityService();
            CALIB_ACTIVITY_ENTITY_SERVICE.updateCalibActModifyInfo(calibActivityIdList);
        }
    }
}
