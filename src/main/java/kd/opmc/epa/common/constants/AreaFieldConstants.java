/*
 * Marker of the services of the area field registry (epa_areafieldreg): the registered fields of
 * each area are named through AssessRuleConstants.
 */
package kd.opmc.epa.common.constants;

public interface AreaFieldConstants {
}
