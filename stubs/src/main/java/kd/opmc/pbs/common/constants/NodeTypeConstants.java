/*
 * Stand-in for the performance-base module's node-type constants: the ids of the node-type
 * records (entity pbs_nodetype) that flow-definition nodes refer to through nodetype.
 */
package kd.opmc.pbs.common.constants;

public final class NodeTypeConstants {
    /** 指标制定 */
    public static final Long INDICATOR_FORMULATE = 1010L;
    /** 指标审核 */
    public static final Long INDICATOR_AUDIT = 1020L;
    /** 指标确认 */
    public static final Long INDICATOR_CONFIRM = 1030L;
    /** 评估打分 */
    public static final Long EVALUATE_SCORE = 2010L;
    /** 节点批量考核得分 */
    public static final Long BATCH_EVALUSUMSCORE = 2020L;
    /** 批量调整总分 */
    public static final Long BATCH_ADJUSTSUMSCORE = 2030L;
    /** 校准 */
    public static final Long CALIBRATION_CALIBRATE = 4010L;

    private NodeTypeConstants() {
    }
}
