/*
 * Whether a calibration group's calibrated levels conform to its forced distribution rule: YES,
 * NO, or NONE when the group has no rule or no calibration records to judge.
 */
package kd.opmc.epa.business.domain.calibration.enums;

/**
 * 校准组是否符合强制分布
 */
public enum CalibGroupConformToEnum {

    /**
     * 符合
     */
    YES,

    /**
     * 不符合
     */
    NO,

    /**
     * 无法判断(无强制分布规则或无校准记录)
     */
    NONE
}
