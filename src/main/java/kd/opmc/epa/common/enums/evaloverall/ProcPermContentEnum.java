/*
 * Score contents of the process permissions that the evaluation pages look for, by the number of
 * their epa_scorecontent record: the anonymous evaluation and the overall (summary) score.
 */
package kd.opmc.epa.common.enums.evaloverall;

public enum ProcPermContentEnum {
    ANONYMOUS("anonymous"),
    SUM("sum");

    private final String code;

    ProcPermContentEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
