/*
 * Stand-in for the performance-base module's message service: a sent message (a to-do with a
 * link) is kept as records of entity pbs_message in the store, one per receiving user, holding
 * the template id, the receiver, the sender (current user), the send time, the entity and id of
 * the data the message is about, the link parameters (JSON) and the message type label.
 */
package kd.opmc.pbs.business.domain.msg.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class MsgSendDomainService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_message");

    /**
     * Sends the message of the template to each distinct user of the list (a user listed several
     * times gets it once), about the given data, with the link parameters and type label.
     */
    public void sendMessageWithUrl(Long templateId, List<Long> userIds, DynamicObject data, Map<String, String> urlParams, String tag) {
        if (userIds == null || userIds.isEmpty()) {
            return;
        }
        Object pk = data == null ? null : data.getPkValue();
        long dataId = pk instanceof Number ? ((Number) pk).longValue() : 0L;
        String entityNumber = data == null ? null : data.getDataEntityType().getName();
        String params = urlParams == null ? null : JSON.toJSONString(urlParams);
        Date now = new Date();
        List<DynamicObject> messages = new ArrayList<>(userIds.size());
        for (Long userId : new LinkedHashSet<>(userIds)) {
            if (userId == null) {
                continue;
            }
            DynamicObject message = HELPER.generateEmptyDynamicObject();
            message.set("template", templateId);
            message.set("receiver", userId);
            message.set("sender", RequestContext.get().getCurrUserId());
            message.set("sendtime", now);
            message.set("entitynumber", entityNumber);
            message.set("dataid", dataId);
            message.set("urlparams", params);
            message.set("tag", tag);
            messages.add(message);
        }
        HELPER.save(messages.toArray(new DynamicObject[0]));
    }
}
