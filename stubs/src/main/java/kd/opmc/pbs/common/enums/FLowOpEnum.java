/*
 * Stand-in for the performance-base module's workflow operations that can be asked about for a
 * process (FlowRuSecondDomainService.judgeIsExistTargetOpByProcId): a task was submitted, the
 * process was sent back, the process was stopped.
 */
package kd.opmc.pbs.common.enums;

public enum FLowOpEnum {
    SUBMIT,
    ROLLBACK,
    STOP
}
