/*
 * How an indicator row is evaluated (evalmode on the indicator rows of an evaluation object's area
 * instances). Marked indicators are scored by the evaluators; system-input indicators take their
 * score from an import and are left out of the evaluators' scoring.
 */
package kd.opmc.epa.business.domain.activitymanage.enums;

/**
 * 指标评估方式
 */
public enum EvalModeEnum {

    /**
     * 评分
     */
    MARK("1"),

    /**
     * 系统导入
     */
    SYS_INPUT("2");

    private final String code;

    EvalModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
