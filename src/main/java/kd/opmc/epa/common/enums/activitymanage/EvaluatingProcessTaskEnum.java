/*
 * The statuses of a task of an evaluation process (pbs_flowrutask.taskstatus), with the text shown
 * to users. The codes are those the performance-base workflow writes.
 */
package kd.opmc.epa.common.enums.activitymanage;

import kd.bos.dataentity.resource.ResManager;

public enum EvaluatingProcessTaskEnum {
    NOT_ACTIVE("10", "未激活", "EvaluatingProcessTaskEnum_0"),
    WAITING("20", "待处理", "EvaluatingProcessTaskEnum_1"),
    PROCESSED("40", "已处理", "EvaluatingProcessTaskEnum_2"),
    PENDING("50", "已挂起", "EvaluatingProcessTaskEnum_3"),
    PROCESSING("30", "处理中", "EvaluatingProcessTaskEnum_4"),
    RETURNED("80", "已退回", "EvaluatingProcessTaskEnum_5"),
    REJECTED("70", "已驳回", "EvaluatingProcessTaskEnum_6"),
    EXPIRED("60", "已失效", "EvaluatingProcessTaskEnum_7"),
    BE_WAITTING("90", "待发送", "EvaluatingProcessTaskEnum_8");

    private final String code;
    private final String text;
    private final String textResourceId;

    EvaluatingProcessTaskEnum(String code, String text, String textResourceId) {
        this.code = code;
        this.text = text;
        this.textResourceId = textResourceId;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return ResManager.loadKDString(text, textResourceId, "opmc-epa-common");
    }

    /** The status with the given code; null for an unknown code. */
    public static EvaluatingProcessTaskEnum getEvaluatingProcessTaskEnum(String code) {
        for (EvaluatingProcessTaskEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
