/*
 * The assessment nodes (epa_passessnode ids) that the preset permissions distinguish: indicator
 * formulation, evaluation, result confirmation, and the completed-assessment view.
 */
package kd.opmc.epa.common.enums.per;

import kd.opmc.epa.common.constants.PassNodeConstants;

public enum PassessNodeEnum {
    INDICATOR_DEVELOPMENT(PassNodeConstants.SET_INDICATOR),
    PERFORMANCE_EVALUATION(PassNodeConstants.EVALUATE_PERF),
    RESULT_CONFIRMATION(PassNodeConstants.CONFIRM_PERFRESULT),
    COMPLETE_CHECK(PassNodeConstants.EVALUATION_COMPLETED);

    private final Long value;

    PassessNodeEnum(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return value;
    }
}
