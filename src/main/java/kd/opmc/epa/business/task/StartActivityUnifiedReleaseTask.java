/*
 * Runs as a scheduled background task that starts unified release for an assessment activity's
 * evaluation objects and returns the service's message tuple to the caller. It accepts the same
 * two input shapes as the self-filling task: an activity id, or a collection of evaluation object
 * ids whose first loaded object supplies the activity id. The activity id, the object list and
 * this task go to startActivityUnifiedRelease. The outcome is set true whenever that call returns
 * without throwing, and the returned Tuple is passed back under "data" alongside "result".
 */
package kd.opmc.epa.business.task;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;

public class StartActivityUnifiedReleaseTask extends AbstractTask {

    private static final Log LOG =
            LogFactory.getLog(StartActivityUnifiedReleaseTask.class);

    /**
     * Overload passing null as the third argument of the inherited progress call; this task is
     * handed to the service, which may report through it.
     */
    public void feedbackProgress(int i, String message) {
        super.feedbackProgress(i, message, null);
    }

    @Override
    public void execute(
            RequestContext requestContext, Map<String, Object> map)
            throws KDException {
        LOG.info("StartActivityUnifiedReleaseTask start!");
        String messageInfo = ResManager.loadKDString("正在初始化，请勿退出页面或执行保存等操作。",
                "StartActivityUnifiedReleaseTask_0",
                "opmc-epa-business", new Object[0]);

        this.feedbackProgress(10, messageInfo);
        Map<String, Object> returnMap = new HashMap<>();
        // Stays false when neither key is present, the loaded object list is empty, or the id
        // fails to parse.
        boolean flag = Boolean.FALSE;
        try {
            // activity_id takes precedence over evaluation_object_ids. A missing or non-numeric
            // value throws NumberFormatException, caught below.
            if (map.containsKey("activity_id")) {
                long activityId = Long.parseLong(
                        String.valueOf(map.get("activity_id")));
                this.feedbackProgress(20, messageInfo);
                List<DynamicObject> evaluationObjectList =
                        new ActivityEvaluationObjectApplicationService().
                                getJoinActivityObjects(activityId);
                // Only the activity id is passed here; the activity record itself is not loaded,
                // unlike the self-filling task.
                Tuple<String, String> successMsg =
                        new AssessActivityApplicationService().
                                startActivityUnifiedRelease(
                                        activityId, evaluationObjectList, this);
                // True regardless of what the tuple holds; a failure inside the service shows up
                // only if it throws.
                flag = true;
                returnMap.put("data", successMsg);
            } else if (map.containsKey("evaluation_object_ids")) {
                LOG.info("startActivityUnifiedRelease start!");
                List<Long> evaluateObjIdList = new ArrayList<>(16);
                // Same three accepted shapes; any other type leaves the id list empty.
                if (map.get("evaluation_object_ids") instanceof Long[]) {
                    LOG.info("startActivityUnifiedRelease Long[]");
                    Long[] activityLongs = (Long[]) map.get(
                            "evaluation_object_ids");
                    evaluateObjIdList = Arrays.stream(activityLongs).
                            collect(Collectors.toList());
                } else if (map.get("evaluation_object_ids") instanceof
                        ArrayList) {
                    LOG.info("startActivityUnifiedRelease ArrayList");
                    // Raw cast, so the elements are taken to be Long without checking.
                    evaluateObjIdList = (ArrayList) map.get(
                            "evaluation_object_ids");
                } else if (map.get("evaluation_object_ids") instanceof
                        JSONArray) {
                    LOG.info("startActivityUnifiedRelease JSONArray");
                    JSONArray objJsonArray =
                            (JSONArray) map.get("evaluation_object_ids");
                    evaluateObjIdList = objJsonArray.toJavaList(Long.class);
                }
                // This branch obtains the object service through getInstance, while the
                // activity_id branch constructs a new instance.
                List<DynamicObject> evaluationObjectList =
                        ActivityEvaluationObjectApplicationService.
                                getInstance().
                                getJoinActivityObjects(evaluateObjIdList);
                if (!ObjectUtils.isEmpty(evaluationObjectList)) {
                    // The activity of the first object is used for every object in the batch.
                    long activityId = evaluationObjectList.get(0).
                            getLong("activity.id");
                    Tuple<String, String> successMsg =
                            new AssessActivityApplicationService().
                                    startActivityUnifiedRelease(
                                            activityId,
                                            evaluationObjectList, this);
                    // When the list is empty this line is skipped, so "data" is absent and result
                    // is false.
                    flag = true;
                    returnMap.put("data", successMsg);
                }
                LOG.info("startActivityUnifiedRelease end!");
            }
        } catch (NumberFormatException exception) {
            LOG.error("StartActivityUnifiedReleaseTask", exception);
        }
        // "result" is always present in the returned map, while "data" appears only after a
        // successful service call.
        returnMap.put("result", flag);
        this.feedbackCustomdata(returnMap);
        LOG.info("StartActivityUnifiedReleaseTask end!");
    }

}
