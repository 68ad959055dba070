/*
 * The assessment formats, i.e. the score calculation ways of an assessment form
 * (epa_assessform.scorecalcway) as the indicator checks see them: weighted (indicator weights add
 * up to 100) or additive (indicator scores add up to the score system's maximum).
 */
package kd.opmc.epa.common.enums.activitymanage;

import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;

public enum AssFormatEnum {
    WEIGHTING(ScoreCalcWayEnum.WEIGHT.getValue()),
    ADD_NEWER(ScoreCalcWayEnum.SUM.getValue());

    private final String code;

    AssFormatEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
