/*
 * Display order of the fields of the normal-indicator area. When a default normal-indicator
 * configuration is built, each field row takes its seq from here by the field's number, so the
 * rows come out in this order whatever order the field registry returns them in. Fields not listed
 * here are placed after the listed ones.
 */
package kd.opmc.epa.business.domain.assessrule.enums;

/**
 * 常规指标区域字段顺序
 */
public enum NormalAreaFieldSeqEnum {

    INDCTRNAME("indctrname", 1),

    INDCTRTYPE("indctrtype", 2),

    EVALMODE("evalmode", 3),

    WEIGHT("weight", 4),

    INDCTRSCORE("indctrscore", 5),

    INTERVALSCORE("intervalscore", 6),

    MINEVALSCORE("minevalscore", 7),

    MAXEVALSCORE("maxevalscore", 8),

    EVALSCORE("evalscore", 9),

    QUALITYTARGET("qualitytarget", 10),

    EVALDESC("evaldesc", 11);

    private final String fieldNumber;

    private final int seq;

    NormalAreaFieldSeqEnum(String fieldNumber, int seq) {
        this.fieldNumber = fieldNumber;
        this.seq = seq;
    }

    /**
     * The seq of the field with this number; a number not listed gets the seq after the last
     * listed field.
     */
    public static int getSeqByFieldNumber(String fieldNumber) {
        for (NormalAreaFieldSeqEnum field : values()) {
            if (field.fieldNumber.equals(fieldNumber)) {
                return field.seq;
            }
        }
        return values().length + 1;
    }
}
