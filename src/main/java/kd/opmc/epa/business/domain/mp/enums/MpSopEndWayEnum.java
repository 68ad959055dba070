/*
 * How the summary step of an evaluation object ended (epa_actevalobj.mpsopendway): the summary was
 * finished, or the object was taken out of the summary.
 */
package kd.opmc.epa.business.domain.mp.enums;

/**
 * 汇总结束方式
 */
public enum MpSopEndWayEnum {

    /**
     * 结束汇总
     */
    END_SUMMARY("1"),

    /**
     * 不参与汇总
     */
    NOT_SUMMARY("2");

    private final String code;

    MpSopEndWayEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
