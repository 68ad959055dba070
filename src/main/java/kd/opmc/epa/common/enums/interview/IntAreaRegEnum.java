/*
 * The areas of an interview form, each with the id of its registered area (epa_areareg): the
 * activity configuration, the interview and the signature.
 */
package kd.opmc.epa.common.enums.interview;

public enum IntAreaRegEnum {
    ACTCONF(7L),
    INTERCONF(8L),
    SIGCONF(9L);

    private final Long areaPkId;

    IntAreaRegEnum(Long areaPkId) {
        this.areaPkId = areaPkId;
    }

    public Long getAreaPkId() {
        return areaPkId;
    }
}
