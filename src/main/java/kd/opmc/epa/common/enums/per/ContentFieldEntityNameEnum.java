/*
 * For each registered area (epa_areareg id), the entity whose fields the area shows while an
 * object is evaluated: the evaluation object for employee information, the per-task evaluation
 * records for the indicator areas, the custom area instance and the summary record.
 */
package kd.opmc.epa.common.enums.per;

import kd.opmc.epa.common.constants.AssessRuleConstants;

public enum ContentFieldEntityNameEnum {
    EMP(AssessRuleConstants.EMP_INFO_AREA_PK, "epa_actevalobj"),
    NORMINDCTR(AssessRuleConstants.NORM_INDCTR_AREA_PK, "epa_genarearecord"),
    PLUSMINUS(AssessRuleConstants.PLUS_MINUS_AREA_PK, "epa_addsubarearecord"),
    ATTACH(AssessRuleConstants.ATTACH_AREA_PK, "epa_attacharearecord"),
    SUM(AssessRuleConstants.SUM_AREA_PK, "epa_evalsumareains"),
    CUSTOM(AssessRuleConstants.CUSTOM_AREA_PK, "epa_objcustomareains");

    private final Long areaRegId;
    private final String value;

    ContentFieldEntityNameEnum(Long areaRegId, String value) {
        this.areaRegId = areaRegId;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The entity name of the area registered under the given id; null for an unknown area. */
    public static String fromAreaRegId(Object areaRegId) {
        if (areaRegId == null) {
            return null;
        }
        for (ContentFieldEntityNameEnum name : values()) {
            if (String.valueOf(name.areaRegId).equals(String.valueOf(areaRegId))) {
                return name.value;
            }
        }
        return null;
    }
}
