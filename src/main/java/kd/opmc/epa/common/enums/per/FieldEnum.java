/*
 * Registered area fields (epa_areafieldreg ids) that the permission settings treat specially: the
 * weight, score and comment of the normal indicator area, the score and comment of the plus/minus
 * area, and the overall level, score and comment of the summary area.
 */
package kd.opmc.epa.common.enums.per;

public enum FieldEnum {
    WEIGHT(201L),
    EVALSCORE(202L),
    EVALDESC(203L),
    PLUSEVALSCORE(301L),
    PLUSEVALDESC(302L),
    OLE(AllFieldEnum.SUM_OLE.getValue()),
    OSE(AllFieldEnum.SUM_OSE.getValue()),
    EVAL(AllFieldEnum.SUM_EVAL.getValue());

    private final Long value;

    FieldEnum(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return value;
    }
}
