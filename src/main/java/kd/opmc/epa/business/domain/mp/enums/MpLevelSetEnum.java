/*
 * Where the levels of the summary result (mp) come from (mplevelset of the performance workflow):
 * the same level set as the assessment form, or a custom level set of the summary.
 */
package kd.opmc.epa.business.domain.mp.enums;

/**
 * 汇总等级设置
 */
public enum MpLevelSetEnum {

    /**
     * 同考核表
     */
    SAME_AS_ASSESSFORM("1"),

    /**
     * 自定义
     */
    CUSTOM("2");

    private final String code;

    MpLevelSetEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
