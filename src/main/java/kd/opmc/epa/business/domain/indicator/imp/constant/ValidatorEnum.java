/*
 * The validation steps that IndDataValidateManager runs on every batch of imported rows, in
 * ascending order. Each step names its built-in handler class, which the manager creates by
 * reflection for every batch, so the class needs a public no-argument constructor. The indicator
 * checks that need the import context (names, scores, bounds, types, repeated rows) run before
 * these steps, through the IDataValidateService extension point.
 */
package kd.opmc.epa.business.domain.indicator.imp.constant;

/**
 * 内置校验步骤
 */
public enum ValidatorEnum {

    /**
     * 必录字段及日期、时间范围校验
     */
    MUST_FILL_IN(10, "kd.opmc.epa.business.domain.indicator.imp.validators.MustFillInValidator"),

    /**
     * 评分类型为定量时的数值字段校验
     */
    EVAL_TYPE(20, "kd.opmc.epa.business.domain.indicator.imp.validators.IndicatorEvalTypeValidator");

    private final int order;

    private final String className;

    ValidatorEnum(int order, String className) {
        this.order = order;
        this.className = className;
    }

    public int getOrder() {
        return order;
    }

    public String getClassName() {
        return className;
    }
}
