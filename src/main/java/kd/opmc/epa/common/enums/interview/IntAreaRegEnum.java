/*
 * The areas of an interview form, each with the id of its registered area (epa_areareg): the
 * activity configuration, the interview and the signature (the ids AddInterObjTask pairs with the
 * instance entities epa_actins, epa_interins and epa_signatureins).
 */
package kd.opmc.epa.common.enums.interview;

public enum IntAreaRegEnum {
    ACTCONF(12L),
    INTERCONF(13L),
    SIGCONF(14L);

    private final Long areaPkId;

    IntAreaRegEnum(Long areaPkId) {
        this.areaPkId = areaPkId;
    }

    public Long getAreaPkId() {
        return areaPkId;
    }
}
