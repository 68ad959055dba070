/*
 * Whether the result of an evaluation object has been archived into the performance results
 * (epa_actevalobj.ressyncstatus): "10" not yet, "20" archived.
 */
package kd.opmc.epa.common.enums.evaluat;

public enum ResSyncStatusEnum {
    ARCHIVED("20");

    private final String code;

    ResSyncStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
