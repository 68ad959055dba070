/*
 * Where a calculation item of a performance summary (epa_mpcalcitem.datasource) takes its score
 * from: an evaluation object of an activity, or a performance result detail.
 */
package kd.opmc.epa.common.enums.activitymanage;

public enum PerfSumDataSourceEnum {
    EVAL_OBJ("1"),
    RESULT_DETAIL("2");

    private final String code;

    PerfSumDataSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
