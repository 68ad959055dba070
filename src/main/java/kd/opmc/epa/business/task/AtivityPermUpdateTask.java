/*
 * Runs as a scheduled task that updates assessment activities for dynamic permissions. It handles
 * either the one activity given by id or every activity whose dynamicpermission is still null or
 * zero. execute loads the activity ids and hands each one to batchGroupUpdate, which waits on a
 * shared semaphore and runs batchUpdateActivitiesPerm on the pool, then waits on a latch before
 * reporting 100% progress. Each activity is updated in its own new transaction and leaves a
 * success or failure record. A tenant-scoped cache flag reads "1" while the run is in progress and
 * is reset to an empty string at the end.
 */
package kd.opmc.epa.business.task;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Uninterruptibles;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.DynPermUpdateRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.indicator.service.IndicatorObjDomainService;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.business.domain.upgradeparam.entity.UpgradeParamEntityService;
import kd.opmc.epa.business.utils.ActivityPermissionUtils;
import kd.opmc.pbs.business.domain.workflow.service.FlowAssistDomainService;
import kd.opmc.pbs.common.utils.OpmcCacheUtils;

public class AtivityPermUpdateTask  extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(AtivityPermUpdateTask.class);
    /**
     * Static pool, so every run of this task in the JVM shares the same worker threads.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("AtivityPermUpdateTask#&", 2,3);
    /**
     * Static and holding two permits, so at most two activity updates run at once across all runs
     * of the task; a permit is taken in the calling thread and released by the worker.
     */
    private static final Semaphore SEMAPHORE = new Semaphore(2);
    private static final long UPGRADE_PARAM_PK_ID = 1972597508609672192L;
    /**
     * Prefix of the lock key; execute appends the tenant id so each tenant gets its own key.
     */
    private static final String ACTIVITY_START_UP_LOCK = "opmc/datalock/activity/update/";
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The DLock is created in try-with-resources, so it is closed when the whole run,
        // including the final cache reset, leaves the block.
        String lockKey = ACTIVITY_START_UP_LOCK + requestContext.getTenantId();
        try(DLock lock = DLock.create(lockKey)){
            lock.lock();
            // The cast expects a Long under "activity_id"; a missing entry or 0 switches to
            // processing all activities that are not yet updated.
            Long activityId = (Long) map.get("activity_id");
            // 创建DistributeSessionlessCache实例
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("customRegion"));
            String key = "isUpdateActivity" + requestContext.getTenantId();
            // Marks the tenant as updating. If an exception escapes before the reset further down,
            // the flag keeps "1" until this timeout ends.
            cache.put(key, "1", 86400);
            DynamicObject[] activityDyns = null;
            if (activityId == null || activityId.longValue() == 0){
                // Batch mode selects activities with a null or zero dynamicpermission. The final
                // completion check below looks for the same values.
                activityDyns = new AssessActivityEntityService().query("dynamicpermission,perfworkflow,processpermsetting.id,executescheme.assessform.id,executescheme.perfworkflow.id",new QFilter[]{
                        //未更新的考核方案
                        new QFilter("dynamicpermission", QCP.is_null,null).or(new QFilter("dynamicpermission", QCP.equals,0L))
                });
            }else{
                activityDyns = new AssessActivityEntityService().query("dynamicpermission,perfworkflow,processpermsetting.id,executescheme.assessform.id,executescheme.perfworkflow.id",new QFilter[]{
                        new QFilter("id", QCP.equals,activityId)
                });

            }

            // Only ids are kept; each worker queries its activity again inside its own
            // transaction.
            List<Long> activityDynIds = Arrays.stream(activityDyns).map((data) -> data.getLong("id")).collect(Collectors.toList());
            // A partition size of 1 gives one group per activity, so each activity gets its own
            // task, transaction and success or failure record.
            List<List<Long>> activityDynGroupIds = Lists.partition(activityDynIds, 1);
            final int count = activityDynGroupIds.size();
            // Sized to the number of groups. Each worker counts down in its finally block, so
            // await returns even when some updates fail.
            CountDownLatch latch = new CountDownLatch(count);
            for (int i=0; i< count; i++) {
                List<Long> activitySubDynGroupIds = activityDynGroupIds.get(i);
                // Spreads progress across 0–90. For example, with count 3 the values are 30, 60
                // and 90. With count 200 the first value is 90/200 = 0, and zero values are never
                // reported.
                int pecent = (i + 1) * 90 / count;
                // 进度0~90%
                this.batchGroupUpdate(activitySubDynGroupIds, latch, pecent);
            }
            try {
                latch.await();
                // Runs only after every worker has counted down.
                feedbackProgress(100, null, null);
            } catch (InterruptedException e) {
                LOG.error("==================ActivityAddNotJoinTask==================", e);
                // waits, ignoring further interrupts, until the submitted batches finish
                Uninterruptibles.awaitUninterruptibly(latch);
                Thread.currentThread().interrupt();
            }
            //查询是否更新完所有考核方案
            QFilter activityQFilter = new QFilter("dynamicpermission", QCP.equals,0L).or(new QFilter("dynamicpermission", QCP.is_null,null));
            AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
            // The upgrade parameter is cleared only when no activity with dynamicpermission null or
            // equal to 0 remains; otherwise it is left as it was and a later run can finish the work.
            if (!assessActivityEntityService.isExists(activityQFilter)){
                //执行结果
                UpgradeParamEntityService upgradeParamEntityService = new UpgradeParamEntityService();
                DynamicObject updateParam = upgradeParamEntityService.queryOne(UPGRADE_PARAM_PK_ID);
                updateParam.set("isupgrade", '0');
                upgradeParamEntityService.saveOne(updateParam);
            }
            // Clears the in-progress flag by storing an empty string rather than removing the key.
            cache.put(key, "");
            LOG.info(MessageFormat.format("=================AtivityPermUpdateTask end Update {0}=================", Thread.currentThread().getName()));
        }

    }


    /**
     * Acquires a permit and then submits the update with the current RequestContext, so the worker
     * runs under the caller's context. The permit and the latch count are both given back in the
     * worker's finally block.
     */
    private void  batchGroupUpdate(List<Long> activityDynIds,CountDownLatch latch,int pecent) {
        try {
            LOG.info("==================start AtivityPermUpdateTask==================");
            SEMAPHORE.acquire();
            LOG.info("==================acquire semaphore AtivityPermUpdateTask==================");
            THREAD_POOL.execute(() -> {
                try {
                    this.batchUpdateActivitiesPerm(activityDynIds);
                    // pecent - 1 keeps worker progress below the final 100. For example, a group
                    // that reaches 90 reports 89.
                    if (pecent > 0) {
                        feedbackProgress(pecent - 1, null, null);
                    }
                } catch (Exception e) {
                    LOG.error("==================AtivityPermUpdateTask==================", e);
                    DynamicObject activityDyns = new AssessActivityEntityService().queryOne(activityDynIds.get(0));
                    DynPermUpdateRecordEntityService recordEntityService = new DynPermUpdateRecordEntityService();
                    // Reuses an existing record of type "2" for this activity if one exists, so
                    // repeated runs overwrite one record per activity instead of adding new ones.
                    DynamicObject recoedDyn = recordEntityService.queryByBusiness(activityDynIds.get(0), "2");
                    if (recoedDyn == null) {
                        recoedDyn = recordEntityService.generateEmptyDynamicObject();
                    }
                    recoedDyn.set("activity", activityDynIds.get(0));
                    recoedDyn.set("name", activityDyns.getString("name"));
                    recoedDyn.set("number", activityDyns.getString("number"));
                    // "-1" marks a failed update; batchUpdateActivitiesPerm writes "1" on success.
                    recoedDyn.set("status", "-1");
                    recoedDyn.set("traceid", RequestContext.get().getTraceId());
                    // Keeps the stored description bounded. For example, a 2500-character stack
                    // trace is cut to its first 1999 characters.
                    recoedDyn.set("exceptiondesc", CommonUtil.getStackTrace(e).length() > 2000 ? CommonUtil.getStackTrace(e).substring(0, 1999) : CommonUtil.getStackTrace(e));
                    recordEntityService.saveOne(recoedDyn);
                } finally {
                    SEMAPHORE.release();
                    latch.countDown();
                    LOG.info("==================release semaphore AtivityPermUpdateTask==================");
                }
            }, RequestContext.get());
        }catch(InterruptedException e){
            latch.countDown();
            Thread.currentThread().interrupt();
            LOG.error("==================AtivityPermUpdateTask InterruptedException==================", e);
        }
    }

    private void batchUpdateActivitiesPerm(List<Long> activityDynIds) {
        // Each group holds exactly one id, so only the first element is used.
        Long activityId = activityDynIds.get(0);
        // A new transaction per activity means one activity's rollback does not undo another's
        // changes.
        TXHandle txHandle = TX.requiresNew();
        try {
            // The field list adds assessform to the fields selected in execute.
            DynamicObject[] activityDyns = new AssessActivityEntityService().query("dynamicpermission,perfworkflow,processpermsetting.id,assessform,executescheme.assessform.id,executescheme.perfworkflow.id",new QFilter[]{
                    new QFilter("id", QCP.equals,activityId)
            });
            LOG.info(MessageFormat.format("=================AtivityPermUpdateTask start Update flow and form {0}=================", Thread.currentThread().getName()));
            //设置考核活动的动态权限
            ActivityPermissionUtils.setActivityAndCopyFlowForUpdate(activityDyns);
            LOG.info(MessageFormat.format("=================AtivityPermUpdateTask end Update flow and form {0}=================", Thread.currentThread().getName()));
            //后续处理
            List<Long> perfworkids = Arrays.stream(activityDyns).map((activityDyn) -> activityDyn.getLong("perfworkflow"))
                    .collect(Collectors.toList());
            PerfWorkFlowEntityService perfworkEntityService = new PerfWorkFlowEntityService();
            DynamicObject[] perfWorkFlowDyns = perfworkEntityService.getPerfWorkflows(perfworkids);
            // Maps workflow id to workflow so each activity can be matched to its own workflow in
            // the loop below.
            Map<Long, DynamicObject> perfWorkMap = Arrays.stream(perfWorkFlowDyns).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
            Map<Long, DynamicObject> activityWorkFlowMap = new HashMap<>(16);
            for (DynamicObject activity : activityDyns) {
                activityWorkFlowMap.put(activity.getLong("id"), perfWorkMap.get(activity.getLong("perfworkflow")));
            }
            //保存考核方案
            AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
            // The activities are saved after the dynamic permission step and before their
            // evaluation objects are reloaded and changed.
            assessActivityApplicationService.saveActivity(activityDyns);
            for (DynamicObject activity : activityDyns) {
                DynamicObject[] evaluationObjectSavedArr = this.getEvaluationObjectByIdList(activity.getLong("id"));
                // Zero ids are filtered out, so evaluation objects without a flow instance are not
                // passed to the refresh.
                List<Long> evalflowInsIdList = Arrays.stream(evaluationObjectSavedArr).filter((data) -> data.getLong("evalflowins.id") != 0).map((data) -> data.getLong("evalflowins.id")).collect(Collectors.toList());
                List<Long> fomulateInsIdList = Arrays.stream(evaluationObjectSavedArr).filter((data) -> data.getLong("formulateflowins.id") != 0).map((data) -> data.getLong("formulateflowins.id")).collect(Collectors.toList());
                //更新流转
                LOG.info(MessageFormat.format("=================AtivityPermUpdateTask start Update flowproc {0}=================", Thread.currentThread().getName()));
                new FlowAssistDomainService().batchRefreshRunproc(fomulateInsIdList,evalflowInsIdList,activity.getLong("perfworkflow"));
                LOG.info(MessageFormat.format("=================AtivityPermUpdateTask end Update flowproc {0}=================", Thread.currentThread().getName()));
                //更新评价对象的流程版本
                DynamicObject perfworkDyn = activityWorkFlowMap.get(activity.getLong("id"));
                DynamicObjectCollection perfworkEntryDyns = perfworkDyn.getDynamicObjectCollection("flowentry");
                // Maps each flow entry's sourceentryid to its flowvid. Collectors.toMap throws if
                // two entries share a sourceentryid, which rolls back this activity.
                Map<Long, Long> entryEntities = perfworkEntryDyns.stream().collect(Collectors.toMap(k -> k.getLong("sourceentryid"), v -> v.getLong("flowvid")));
                for (DynamicObject entry : evaluationObjectSavedArr) {
                    Long evaflowVid = entryEntities.get(entry.getLong("evalflow.id"));
                    Long formulateflowVid = entryEntities.get(entry.getLong("formulateflow.id"));
                    // An evaluation object is repointed only when its current flow id matches a
                    // source entry with a nonzero version; otherwise it keeps its current flow.
                    if (evaflowVid != null && evaflowVid != 0) {
                        entry.set("evalflow", evaflowVid);
                    }
                    if (formulateflowVid != null && formulateflowVid != 0) {
                        entry.set("formulateflow", formulateflowVid);
                    }
                }
                new ActivityEvaluationObjectEntityService().save(evaluationObjectSavedArr);
                LOG.info(MessageFormat.format("=================AtivityPermUpdateTask start Update areaconf {0}=================", Thread.currentThread().getName()));
                //升级更新数据区域配置处理：评价表单数据区域配置匹配
                new IndicatorObjDomainService().upgradeObjAreaConfFormAssForm(activityDynIds);
                LOG.info(MessageFormat.format("=================AtivityPermUpdateTask end Update areaconf {0}=================", Thread.currentThread().getName()));
            }
            //更新成功
            DynPermUpdateRecordEntityService recordEntityService = new DynPermUpdateRecordEntityService();
            DynamicObject recoedDyn = recordEntityService.queryByBusiness(activityId,"2");
            if (recoedDyn == null){
                recoedDyn =  recordEntityService.generateEmptyDynamicObject();
                // activity is set only on a new record; an existing record already refers to this
                // activity.
                recoedDyn.set("activity", activityId);

            }
            recoedDyn.set("status","1");
            recoedDyn.set("name",activityDyns[0].getString("name"));
            recoedDyn.set("number",activityDyns[0].getString("number"));
            recordEntityService.saveOne(recoedDyn);


        } catch (Exception e) {
            // The rollback is marked before rethrowing, so the caller's catch writes the failure
            // record outside this transaction.
            txHandle.markRollback();
            LOG.info("update_error_is_{}",CommonUtil.getStackTrace(e));
            throw e;
        }finally {
            txHandle.close();
        }

    }


    /**
     * Loads evaluation objects in two steps: first the ids of the activity's evaluation objects,
     * then the full objects for those ids, which supply the flow and flow-instance fields read
     * above.
     */
    private DynamicObject[] getEvaluationObjectByIdList(Long activityId){
        //查询当前状态评价对象
        ActivityEvaluationObjectEntityService activityEvaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
        DynamicObject[] evaluationObjList = activityEvaluationObjectEntityService.queryActivityEvaluationObjectActivityId("id,assessstaus", activityId);
        List<Long> evaluationObjIdList = Arrays.stream(evaluationObjList).map((evaobj) -> evaobj.getLong("id")).collect(Collectors.toList());

        ActivityEvaluationObjectDomainService activityEvaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
        return activityEvaluationObjectDomainService.queryEvaluationObjectById(evaluationObjIdList);
    }



}
