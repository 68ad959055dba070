/*
 * Constants of the performance summary (汇总): the range a summarised score must lie in.
 */
package kd.opmc.epa.common.constants;

import java.math.BigDecimal;

public final class PerformSummaryConstants {

    /** 汇总得分下限（含） */
    public static final BigDecimal MIN_SCORE_BIG = new BigDecimal("-999999.9999");

    /** 汇总得分上限（含） */
    public static final BigDecimal MAX_SCORE_BIG = new BigDecimal("999999.9999");

    private PerformSummaryConstants() {
    }
}
