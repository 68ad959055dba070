/*
 * Constants of the evaluation objects of an assessment activity (epa_actevalobj).
 */
package kd.opmc.epa.common.constants;

public final class ActivityEvaluationObjectConstants {

    /**
     * The user (bos_user id) that handles an evaluation object when no handler could be found
     * for it (no superior, no org manager, or an unknown user).
     */
    public static final Long DEFAULT_USER = 1L;

    private ActivityEvaluationObjectConstants() {
    }
}
