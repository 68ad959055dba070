/*
 * Role of a validation handler relative to the built-in handler of the same validation step.
 * IndDataValidateManager runs the built-in handler only when at least one custom handler of the
 * step is DEFAULT; REPLACE handlers run instead of it and IGNORE handlers do not run at all. The
 * declaration order is the order in which the handlers of one step are sorted.
 */
package kd.opmc.epa.business.domain.indicator.imp.constant;

/**
 * 校验器执行角色
 */
public enum ValidatorOrderEnum {

    /**
     * 与内置校验器一起执行
     */
    DEFAULT,

    /**
     * 不执行
     */
    IGNORE,

    /**
     * 替换内置校验器执行
     */
    REPLACE
}
