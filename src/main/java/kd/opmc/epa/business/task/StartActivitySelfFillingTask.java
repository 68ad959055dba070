/*
 * Runs as a scheduled background task that starts self-filling for an assessment activity and
 * reports a true/false outcome back to the caller. Input arrives in the params map either as an
 * activity id, which selects every evaluation object joined to that activity, or as a collection
 * of evaluation object ids, whose first loaded object supplies the activity id. Both paths load
 * the activity and pass it, the object list and this task to startActivitySelfFilling. The outcome
 * is always delivered as custom data under "result", and stays false unless that service call
 * returns true.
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;

public class StartActivitySelfFillingTask extends AbstractTask {

  private static final Log LOG =
      LogFactory.getLog(StartActivitySelfFillingTask.class);

  /**
   * Overload that forwards to the inherited progress call with null as its third argument; this
   * task is handed to the service, which may report through it.
   */
  public void feedbackProgress(int progressValue, String message) {
    super.feedbackProgress(progressValue, message, null);
  }

  @Override
  public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
    LOG.info("StartActivitySelfFillingTask start!");
    String messageInfo = ResManager.loadKDString("正在初始化，请勿退出页面或执行保存等操作。", "StartActivitySelfFillingTask_0",
        "opmc-epa-business", new Object[0]);
    this.feedbackProgress(10, messageInfo);
    //返回结果集
    Map<String, Object> returnMap = new HashMap<>();
    //默认false
    boolean flag = Boolean.FALSE;
    try {
      // activity_id wins when both keys are present. Going through String.valueOf accepts numeric
      // or string values; a missing value becomes "null", throws NumberFormatException and leaves
      // result false.
      if (map.containsKey("activity_id")) {
        long activityId = Long.parseLong(String.valueOf(map.get("activity_id")));
        DynamicObject activity =
            new AssessActivityApplicationService().queryOne(activityId);
        List<DynamicObject> activityEvaluationList =
            new ActivityEvaluationObjectApplicationService().
                getJoinActivityObjects(activityId);
        feedbackProgress(20, messageInfo);
        flag = new AssessActivityApplicationService().
                startActivitySelfFilling(activity, activityEvaluationList, this);
      } else if (map.containsKey("evaluation_object_ids")) {
        //批量走这里
        List<Long> evaluateObjIdList = new ArrayList<>(16);
        // Three container shapes are accepted; any other type, or a missing value, leaves the id
        // list empty.
        if (map.get("evaluation_object_ids") instanceof Long[]) {
          LOG.info("StartActivitySelfFillingTask Long[]");
          Long[] activityLongs = (Long[]) map.get("evaluation_object_ids");
          evaluateObjIdList = Arrays.stream(activityLongs).
              collect(Collectors.toList());
        } else if (map.get("evaluation_object_ids") instanceof ArrayList) {
          LOG.info("StartActivitySelfFillingTask ArrayList");
          // Raw cast with no element check, so the elements are taken to be Long values.
          evaluateObjIdList = (ArrayList) map.get("evaluation_object_ids");
        } else if (map.get("evaluation_object_ids") instanceof JSONArray) {
          LOG.info("StartActivitySelfFillingTask JSONArray");
          JSONArray objJsonArray =
              (JSONArray) map.get("evaluation_object_ids");
          // fastjson converts each element to Long, so numeric strings or Integer elements also
          // become Long ids.
          evaluateObjIdList = objJsonArray.toJavaList(Long.class);
        }
        //传入评价对象集合
        List<DynamicObject> activityEvaluationList =
            new ActivityEvaluationObjectApplicationService().
                getJoinActivityObjects(evaluateObjIdList);
        // An empty object list skips the service call entirely, so result stays false.
        if (!ObjectUtils.isEmpty(activityEvaluationList)) {
          LOG.info("startActivitySelfFilling start");
          // The whole batch is filled under the activity of the first object. For example, ids
          // spanning two activities would all be passed with the first one's activity.
          long activityId =
              activityEvaluationList.get(0).getLong("activity.id");
          AssessActivityApplicationService service =
              new AssessActivityApplicationService();
          DynamicObject activity = service.queryOne(activityId);
          flag = service.startActivitySelfFilling(activity,
                  activityEvaluationList, this);
          LOG.info("startActivitySelfFilling end");
        }
        // In this branch progress 20 is reported after the service call, whereas the activity_id
        // branch reports it before.
        this.feedbackProgress(20, messageInfo);
        LOG.info("StartActivitySelfFillingTask result!", flag);
      }
    } catch (NumberFormatException exception) {
      LOG.error("StartActivitySelfFillingTask", exception);
    }
    // Sent even when no branch ran or nothing matched, so callers always receive the "result" key.
    returnMap.put("result", flag);
    this.feedbackCustomdata(returnMap);
    LOG.info("StartActivitySelfFillingTask end!");
  }
}
