/*
 * Sends the to-do messages for an assess activity's evaluation objects. Each user gets one
 * message, whether they are assigned one object or several. sendToDoMessage groups the objects by
 * assigned user and builds one shared parameter map with the target form and activity id. Each
 * group then goes to sendSingleMessage or sendMultipleMessage, and both call MsgSendDomainService
 * with a template id, recipient list, data object, params and type label. For several objects, the
 * data object is a blank evaluation object whose person name joins up to three of the assessed
 * persons' names.
 */
package kd.opmc.epa.business.domain.todomessage.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.pbs.business.domain.msg.service.MsgSendDomainService;

public class ToDoMessageDomainService {

    // 单条待办消息模板ID
    private final static Long EPA_DEVINDICATOR_SIN = 1631189203540856832L;

    // 多条待办消息模板ID
    private final static Long EPA_DEVINDICATOR_MUL = 1631189203540856832L;

    private static final String FORMID = "formId";
    private static final String EPA_ASSINDWORKBENCH = "epa_assindworkbench";
    private static final String ACTIVITY_ID = "activityId";

    public static ToDoMessageDomainService getInstance() {
        return ServiceFactory.getService(ToDoMessageDomainService.class);
    }

    /**
     * 发送待办消息
     *
     * @param joinActivityEvaluation 发起的评估针对关联活动的所有评估对象
     * @param assessActivity         评估活动
     */
    public void sendToDoMessage(List<DynamicObject> joinActivityEvaluation, DynamicObject assessActivity) {

        // 取出所有的关联活动评估对象，例如有10个评估对象，那么该集合就有10条，现在要根据任务的assignuser 指派人发送对应的消息
        // 下面根据 指派人去分组为Map
        Map<Long, List<DynamicObject>> collect =
                joinActivityEvaluation.stream().collect(Collectors.groupingBy(this::getAssignUser));

        // All groups share this one map, which holds the form to open and the activity id as a
        // string.
        Map<String, String> params = new HashMap<>();
        params.put(FORMID, EPA_ASSINDWORKBENCH);
        params.put(ACTIVITY_ID, assessActivity.getString("id"));

        // Example: objects assigned to users A, A, B give two groups. A gets one multiple message
        // and B gets one single message.
        collect.forEach(((k, v) -> {
            // 如果参与中评估对象数量大于1，那么就发送多个参与人的待办消息，否则就发送单条待办消息
            if (v.size() > 1) {
                sendMultipleMessage(v, params);
            } else {
                sendSingleMessage(v, params);
            }
        }));

    }

    /**
     * The assignuser field may hold a bare Long id or a referenced object. In the second case the
     * id is read through the assignuser.id path. This same key drives the grouping and the
     * recipient lists.
     */
    private Long getAssignUser(DynamicObject dynamicObject) {
        if (dynamicObject.get("assignuser") instanceof Long) {
            return dynamicObject.getLong("assignuser");
        }
        return dynamicObject.getLong("assignuser.id");
    }

    private void sendMultipleMessage(List<DynamicObject> joinActivityEvaluation, Map<String, String> params) {
        StringBuilder multipleName = new StringBuilder();
        List<String> personNames = new ArrayList<>(16);
        // The break runs after adding index 2, so at most three names are joined. Example: four
        // persons P1 to P4 give "P1,P2,P3".
        for (int i = 0; i < joinActivityEvaluation.size(); i++) {
            personNames.add(joinActivityEvaluation.get(i).getString("person.name"));
            if (i >= 2) {
                break;
            }
        }
        multipleName.append(String.join(",", personNames));
        ActivityEvaluationObjectDomainService activityEvaluationObjectDomainService =
                new ActivityEvaluationObjectDomainService();
        DynamicObject sendMessageData = activityEvaluationObjectDomainService.generateEmptyDynamicObject();
        // Builds a new person object of the same type as the first entry's person. Its name can
        // then be replaced without changing any loaded record.
        sendMessageData.set("person",
                new DynamicObject(joinActivityEvaluation.get(0).getDynamicObject("person").getDynamicObjectType()));
        sendMessageData.set("person.name", multipleName.toString());
        // 取出所有待办消息接收人
        List<Long> collect = joinActivityEvaluation.stream()
                .map(this::getAssignUser).collect(Collectors.toList());

        // 指标制定
        String msgTypeId = ResManager.loadKDString("指标制定", "ToDoMessageDomainService_5", "opmc-epa-business",
                new Object[0]);
        // Because the list was grouped by assign user, every entry in the recipient list is the
        // same user, repeated once per evaluation object in the group.
        new MsgSendDomainService().sendMessageWithUrl(EPA_DEVINDICATOR_MUL, collect, sendMessageData, params,
                msgTypeId);
    }

    /**
     * Called only with one-element groups. The evaluation object itself is passed as the message
     * data, with its real person.
     */
    private void sendSingleMessage(List<DynamicObject> joinActivityEvaluation, Map<String, String> params) {

        DynamicObject dynamicObject = joinActivityEvaluation.get(0);
        // 取出待办消息接收人
        List<Long> collect = new ArrayList<>();
        collect.add(this.getAssignUser(dynamicObject));

        // 指标制定
        String msgTypeId = ResManager.loadKDString("指标制定", "ToDoMessageDomainService_5", "opmc-epa-business",
                new Object[0]);
        new MsgSendDomainService().sendMessageWithUrl(EPA_DEVINDICATOR_SIN, collect, dynamicObject, params, msgTypeId);
    }

}
