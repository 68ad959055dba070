/*
 * The assessment nodes of a performance workflow (ids of the epa_passessnode records, in process
 * order; the ids the code itself names: 1 indicators, 4 evaluation, 5 summary, 6 calibration,
 * 8 result confirmation), plus the two pseudo nodes that permission settings and workflow entries refer to: the
 * interview and the "evaluation completed" view of the results.
 */
package kd.opmc.epa.common.constants;

public final class PassNodeConstants {

    /** 指标制定 */
    public static final Long SET_INDICATOR = 1L;

    /** 绩效评估 */
    public static final Long EVALUATE_PERF = 4L;

    /** 绩效汇总 */
    public static final Long SUMMARY_PERFORMANCE = 5L;

    /** 绩效校准 */
    public static final Long CARLIBRATE_PERFORMANCE = 6L;

    /** 结果确认 */
    public static final Long CONFIRM_PERFRESULT = 8L;

    /** 绩效面谈 */
    public static final Long INTERVIEW_PERFORMANCE = 7L;

    /** 考核完成（结果查看） */
    public static final Long EVALUATION_COMPLETED = 9L;

    private PassNodeConstants() {
    }
}
