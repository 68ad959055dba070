/*
 * Result of copying indicators from a historical activity: the ids of objects copied completely,
 * the ids of objects copied in part, the messages collected and one error map per failure.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

import java.util.List;
import java.util.Map;

/**
 * 复制历史指标结果
 */
public class CopyHisIndicatorTaskVo {

    private final List<Long> successObjList;

    private final List<Long> haIfSuccessObjList;

    private final List<String> msgList;

    private final List<Map<String, Object>> errorReason;

    public CopyHisIndicatorTaskVo(List<Long> successObjList, List<Long> haIfSuccessObjList, List<String> msgList,
                                  List<Map<String, Object>> errorReason) {
        this.successObjList = successObjList;
        this.haIfSuccessObjList = haIfSuccessObjList;
        this.msgList = msgList;
        this.errorReason = errorReason;
    }

    public List<Long> getSuccessObjList() {
        return successObjList;
    }

    public List<Long> getHaIfSuccessObjList() {
        return haIfSuccessObjList;
    }

    public List<String> getMsgList() {
        return msgList;
    }

    public List<Map<String, Object>> getErrorReason() {
        return errorReason;
    }
}
