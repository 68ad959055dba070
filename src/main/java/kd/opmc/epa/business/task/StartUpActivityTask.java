/*
 * Adds all eligible evaluation objects to an activity in a single service call. execute holds a
 * distributed lock keyed by the activity id, loads the activity and its assessment objects,
 * filters them with filterJoinAssess, and passes the rest to addEvaluationObjects with itself as
 * the progress callback. Progress is reported at 20, 40 and 100. An empty candidate list ends the
 * task before any progress is reported, and an empty filtered list ends it after progress 20.
 */
package kd.opmc.epa.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;

public class StartUpActivityTask extends AbstractTask {

    /**
     * Identical to the batch subclass's prefix, so both variants take the same lock for one
     * activity.
     */
    private static final String ACTIVITY_START_UP_LOCK = "opmc/datalock/activity/startup/";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        if (!map.containsKey("activity_id")) {
            return;
        }

        try (DLock lock = DLock.create(ACTIVITY_START_UP_LOCK + map.get("activity_id"))) {
            lock.lock();

            long assessActivityPkId = Long.parseLong(String.valueOf(map.get("activity_id")));

            // 评价活动
            DynamicObject activityDynObj = new AssessActivityApplicationService().queryOne(assessActivityPkId);
            // 参与考核对象
            DynamicObject[] joinInAssessObjectArr = new AssessObjectApplicationService().queryListByActivity(activityDynObj);

            if (HRArrayUtils.isEmpty(joinInAssessObjectArr)) {
                return;
            }

            String desc = ResManager.loadKDString("正在初始化，请勿退出页面或执行保存等操作。", "StartUpActivityTask_0", "opmc-epa-business");
            feedbackProgress(20,desc, null);

            // 过滤出可参与评估的对象
            DynamicObject[] joinInAssess = new ActivityEvaluationObjectApplicationService().filterJoinAssess(joinInAssessObjectArr, activityDynObj);

            if (HRArrayUtils.isEmpty(joinInAssess)) {
                return;
            }

            feedbackProgress(40,desc, null);

            // Runs synchronously; the service may report intermediate progress through
            // feedbackStartUpProgress before 100 is sent.
            new ActivityEvaluationObjectApplicationService().addEvaluationObjects(joinInAssess, activityDynObj,this);

            feedbackProgress(100, desc, null);
        }
    }

    /**
     * 供添加评估对象的服务回调更新进度
     */
    public void feedbackStartUpProgress(int progress, String desc, Map<String, Object> customData) {
        // Public entry point through which services drive this task's progress; the batch subclass
        // overrides it.
        this.feedbackProgress(progress,desc, customData);
    }
}
