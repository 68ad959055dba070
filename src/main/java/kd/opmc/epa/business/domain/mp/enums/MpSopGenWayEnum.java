/*
 * How the summary score and level of an evaluation object were produced
 * (epa_actevalobj.mpsopgenway): calculated by the summary rule, imported, or changed by hand.
 * Imported and hand-changed results are kept when the summary is calculated again.
 */
package kd.opmc.epa.business.domain.mp.enums;

/**
 * 汇总结果及等级生成方式
 */
public enum MpSopGenWayEnum {

    /**
     * 规则计算
     */
    RULE_CALC("1"),

    /**
     * 结果导入
     */
    RESULT_IMPORT("2"),

    /**
     * 结果修改
     */
    RESULT_MODIFY("3");

    private final String code;

    MpSopGenWayEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
