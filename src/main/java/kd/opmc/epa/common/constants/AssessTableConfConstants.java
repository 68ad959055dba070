/*
 * Fields of the indicator areas of an assessment table that the indicator template, its import
 * and the print leave out: they are filled while evaluating, not while formulating indicators.
 */
package kd.opmc.epa.common.constants;

public final class AssessTableConfConstants {

    /** 常规指标区不导入的字段 */
    public static final String[] GEN_IGNORE_FIELD = {"evalscore", "evaldesc"};

    /** 加减分区不导入的字段 */
    public static final String[] ADD_SUB_IGNORE_FIELD = {"evalscore", "evaldesc"};

    /** 附加指标区不导入的字段 */
    public static final String[] ATTACH_IGNORE_FIELD = {"evalscore", "evaldesc"};

    private AssessTableConfConstants() {
    }
}
