/*
 * The indicator and custom areas of an evaluation object's assessment table: each with the id of
 * its registered area (epa_areareg) and the page (entity) that holds the object's instance of the
 * area when indicators are assigned to it.
 */
package kd.opmc.epa.common.enums.activitymanage;

import kd.opmc.epa.common.constants.AssessRuleConstants;

public enum AreaRegEnum {
    NORM_INDCTR_AREA(AssessRuleConstants.NORM_INDCTR_AREA_PK, "epa_genareains_assign"),
    PLUS_MINUS_AREA(AssessRuleConstants.PLUS_MINUS_AREA_PK, "epa_addsubareains_assign"),
    ATTACH_AREA(AssessRuleConstants.ATTACH_AREA_PK, "epa_attachareains_assign"),
    CUSTOM_AREA(AssessRuleConstants.CUSTOM_AREA_PK, "epa_objcustomarea");

    private final Long areaPkId;
    private final String evalObjAreaPageIdOfAssign;

    AreaRegEnum(Long areaPkId, String evalObjAreaPageIdOfAssign) {
        this.areaPkId = areaPkId;
        this.evalObjAreaPageIdOfAssign = evalObjAreaPageIdOfAssign;
    }

    public Long getAreaPkId() {
        return areaPkId;
    }

    public String getEvalObjAreaPageIdOfAssign() {
        return evalObjAreaPageIdOfAssign;
    }

    /** The area registered under the given id; null for any other area (summary, employee info). */
    public static AreaRegEnum get(Long areaPkId) {
        for (AreaRegEnum value : values()) {
            if (value.areaPkId.equals(areaPkId)) {
                return value;
            }
        }
        return null;
    }
}
