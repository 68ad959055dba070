/*
 * The indicator areas whose indicators can be imported from a template, each with its registered
 * area id (epa_areareg) and the entities involved: the area configuration, the area instance and
 * indicator of an indicator group, and the area instance and indicator assigned to an evaluation
 * object.
 */
package kd.opmc.epa.common.enums.activitymanage;

import kd.opmc.epa.common.constants.AssessRuleConstants;

public enum IndAreaRegEnum {
    GEN_AREA_IND(AssessRuleConstants.NORM_INDCTR_AREA_PK, "epa_normalconf", "epa_genareainstance",
        "epa_genareaindicator", "epa_genareains_assign", "epa_genareaind_assign"),
    ADDSUB_AREA_IND(AssessRuleConstants.PLUS_MINUS_AREA_PK, "epa_plusminusconf", "epa_addsubareains",
        "epa_addsubareaind", "epa_addsubareains_assign", "epa_addsubareaind_assign"),
    ATTACH_AREA_IND(AssessRuleConstants.ATTACH_AREA_PK, "epa_attachconf", "epa_attachareains",
        "epa_attachareaind", "epa_attachareains_assign", "epa_attachareaind_assign");

    private final Long areaRegId;
    private final String areaConfEntity;
    private final String areaInsEntity;
    private final String areaIndEntity;
    private final String objAreaInsEntity;
    private final String objAreaIndEntity;

    IndAreaRegEnum(Long areaRegId, String areaConfEntity, String areaInsEntity, String areaIndEntity,
        String objAreaInsEntity, String objAreaIndEntity) {
        this.areaRegId = areaRegId;
        this.areaConfEntity = areaConfEntity;
        this.areaInsEntity = areaInsEntity;
        this.areaIndEntity = areaIndEntity;
        this.objAreaInsEntity = objAreaInsEntity;
        this.objAreaIndEntity = objAreaIndEntity;
    }

    public Long getAreaRegId() {
        return areaRegId;
    }

    public String getAreaConfEntity() {
        return areaConfEntity;
    }

    public String getAreaInsEntity() {
        return areaInsEntity;
    }

    public String getAreaIndEntity() {
        return areaIndEntity;
    }

    public String getObjAreaInsEntity() {
        return objAreaInsEntity;
    }

    public String getObjAreaIndEntity() {
        return objAreaIndEntity;
    }

    /** The indicator area registered under the given id; null for any other area. */
    public static IndAreaRegEnum get(Long areaRegId) {
        for (IndAreaRegEnum value : values()) {
            if (value.areaRegId.equals(areaRegId)) {
                return value;
            }
        }
        return null;
    }
}
