/*
 * The kinds of evaluation a jump to another task asks records for: the whole evaluation of the
 * task, or a cross evaluation of some indicators.
 */
package kd.opmc.epa.common.enums.evaloverall;

public enum EvalTypeEnum {
    WHOLE("1"),
    CROSS("2");

    private final String code;

    EvalTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
