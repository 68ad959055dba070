/*
 * Where a performance result (epa_performanceresult.datasource) comes from: written by the
 * assessment (integration of activity results) or imported as a historical result.
 */
package kd.opmc.epa.common.enums.activitymanage;

public enum DataSourceEnum {
    EXT_INTEGRATION("10"),
    HIS_PERRESULT("20");

    private final String code;

    DataSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
