/*
 * Adds existing assess objects, listed by id in the parameter map, to an assessment activity as
 * evaluation objects, in parallel. execute holds the same per-activity lock as
 * ActivityAddActObjTask, loads the activity and the objects, cuts them into batches of 100 and
 * submits each batch to a shared thread pool. A static semaphore of 5 permits limits the batches
 * in flight across all runs of this task in the process. A CountDownLatch lets execute wait for
 * every batch before reporting 100 and releasing the lock.
 */
package kd.opmc.epa.business.task;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;

/**
 * 添加考核活动评估对象任务
 */
public class ActivityAddNotJoinTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(ActivityAddNotJoinTask.class);

    private static final String  ACTIVITY_START_UP_LOCK = "opmc/datalock/activity/startup/";

    private static final String  NOT_JOIN_ACTOBJ = "notJoinIds";

    /**
     * Static, so one pool serves all runs of this task.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("ActivityAddNotJoinTask#&", 3, 5);
    /**
     * Permits are taken in execute's thread before submitting and returned by the worker, so a
     * sixth batch waits until one of five running batches finishes, even if those belong to
     * another activity.
     */
    private static final Semaphore SEMAPHORE = new Semaphore(5);

    public void feedbackProgress(int progress, String desc) {
        super.feedbackProgress(progress, desc, null);
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        if (map.containsKey("activity_id")) {
            try (DLock lock = DLock.create(ACTIVITY_START_UP_LOCK + map.get("activity_id"))) {
                lock.lock();
                String desc = ResManager.loadKDString("正在为您自动添加评估对象。", "ActivityAddNotJoinTask_0", "opmc-epa-business", new Object[0]);
                // 获取考核活动数据
                long assessActivityPkId = Long.parseLong(String.valueOf(map.get("activity_id")));
                AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
                DynamicObject activityDynObj = assessActivityApplicationService.queryOne(assessActivityPkId);
                feedbackProgress(20, desc);
                AssessObjectApplicationService assessObjectApplicationService = new AssessObjectApplicationService();
                // Ids under notJoinIds are read as a List<Long>, and all their objects are queried
                // in one call before any batching.
                List<Long> aostIds = (List<Long>) map.get(NOT_JOIN_ACTOBJ);
                DynamicObject[] assessObjects = assessObjectApplicationService.queryAllObjByIds(aostIds);
                feedbackProgress(40, desc);
                // Example: 250 objects give batches of 100, 100 and 50.
                List<List<DynamicObject>> activityDynObjs =  Lists.partition(Arrays.stream(assessObjects).collect(Collectors.toList()), 100);
                int count = activityDynObjs.size();
                // One count per batch; each worker counts down in its finally block, so a failed
                // batch still lets execute move on.
                CountDownLatch countDownLatch = new CountDownLatch(count);
                for (int i = 0; i < count; i++) {
                    List<DynamicObject> assessObjectColls = activityDynObjs.get(i);
                    // Same 0..90 spread as ActivityAddActObjTask: 3 batches give 30, 60 and 90,
                    // reported as 29, 59 and 89 by the workers, possibly out of order since
                    // batches run concurrently.
                    int pecent= ((i+1)*90/count);
                    batchsaveEvaluationObject(assessObjectColls, activityDynObj, desc,pecent,countDownLatch);
                }

                try
                {
                    // Waiting here keeps the activity lock held until all batches are done; with
                    // no objects the latch starts at 0 and this returns at once.
                    countDownLatch.await();
                    feedbackProgress(100, desc);
                }
                catch (InterruptedException e)
                {
                    LOG.error("==================ActivityAddNotJoinTask==================",e);
                    // waits, ignoring further interrupts, until the submitted batches finish
                    Uninterruptibles.awaitUninterruptibly(countDownLatch);
                    Thread.currentThread().interrupt();
                    throw new KDBizException("ActivityAddNotJoinTask interrupted");
                }

            }
        }
    }

    /**
     * Submits one batch for asynchronous saving and returns; it blocks first while five batches
     * are already running.
     */
    private void batchsaveEvaluationObject(List<DynamicObject> assessObjectColls, DynamicObject activityDynObj, String desc,int pecent,CountDownLatch countDownLatch) {

        try
        {
            LOG.info("==================start ActivityAddNotJoinTask==================");
            SEMAPHORE.acquire();
            LOG.info("==================acquire semaphore ActivityAddNotJoinTask==================");
            // The current RequestContext is handed to the pool along with the job.
            THREAD_POOL.execute(() -> {
                try
                {
                    ActivityEvaluationObjectDomainService actAssessObjectDomainService = new ActivityEvaluationObjectDomainService();
                    actAssessObjectDomainService.addEvaluationObjects(assessObjectColls.toArray(new DynamicObject[0]), activityDynObj);
                    if (pecent > 0) {
                        feedbackProgress(pecent - 1, desc);
                    }
                }
                catch (Exception e)
                {
                    // Errors in a batch are only logged; other batches continue and the task still
                    // ends at 100.
                    LOG.error("==================ActivityAddNotJoinTask==================",e);
                }
                finally
                {
                    SEMAPHORE.release();
                    countDownLatch.countDown();
                    LOG.info("==================release semaphore ActivityAddNotJoinTask==================");
                }

            }, RequestContext.get());
        }
        catch (InterruptedException e)
        {
            LOG.error("==================ActivityAddNotJoinTask InterruptedException==================",e);
            countDownLatch.countDown();
            Thread.currentThread().interrupt();
        }
    }
}
