/*
 * How new calibration groups are formed from the chosen administrative organisations: one group
 * per organisation, whose calibration objects are put into it automatically.
 */
package kd.opmc.epa.common.enums.calibration;

public enum CalibAdminOrgRadioGroupEnum {
    BY_ADMINORG
}
