/*
 * The registered areas (epa_areareg ids) as the permission settings (epa_performacesettings
 * .areapageregid) and the preset permissions refer to them.
 */
package kd.opmc.epa.common.enums.per;

import kd.opmc.epa.common.constants.AssessRuleConstants;

public enum AreaEnum {
    EMPINFO(AssessRuleConstants.EMP_INFO_AREA_PK),
    NORMINDCTR(AssessRuleConstants.NORM_INDCTR_AREA_PK),
    PLUSMINUS(AssessRuleConstants.PLUS_MINUS_AREA_PK),
    ATTACH(AssessRuleConstants.ATTACH_AREA_PK),
    SUM(AssessRuleConstants.SUM_AREA_PK),
    CUSTOM(AssessRuleConstants.CUSTOM_AREA_PK);

    private final Long value;

    AreaEnum(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return value;
    }
}
