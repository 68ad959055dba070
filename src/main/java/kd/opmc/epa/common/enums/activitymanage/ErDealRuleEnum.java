/*
 * How a performance summary rule (epa_mprule.erdealrule) deals with periods that have no result:
 * share their weight among the periods that have one, or give no summary result.
 */
package kd.opmc.epa.common.enums.activitymanage;

public enum ErDealRuleEnum {
    SHARE_WEIGHT("1"),
    DEFAULT_NO_SUM_RESULT("2");

    private final String code;

    ErDealRuleEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
