/*
 * The score contents (epa_scorecontent ids) whose visibility a process permission sets: indicator
 * score and comment, overall level and score, overall comment, weight, and other evaluators'
 * evaluations.
 */
package kd.opmc.epa.common.enums.per;

public enum ScoreContentEnum {
    EVALSCORE(1L),
    EVALDESC(2L),
    OLE(3L),
    OSE(4L),
    EVAL(5L),
    WEIGHT(6L),
    OTHER_EVA(7L);

    private final Long value;

    ScoreContentEnum(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return value;
    }
}
