/*
 * The show areas (scopes) of a process permission, by the number of their epa_scoreshowarea
 * record: only this node, only this node's own score, this node and the ones before it, the nodes
 * before this one.
 */
package kd.opmc.epa.common.enums.evaloverall;

public enum ProcPermScopeEnum {
    SHOW_SELF("showself"),
    SHOW_SELFNODE("showselfnode"),
    SHOW_SELFANDPRE("showselfandpre"),
    SHOW_PRE("showpre");

    private final String code;

    ProcPermScopeEnum(String code) {
        this.code = code;
    }

    /** The scope with the given number; null for an unknown number. */
    public static ProcPermScopeEnum get(String code) {
        for (ProcPermScopeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
