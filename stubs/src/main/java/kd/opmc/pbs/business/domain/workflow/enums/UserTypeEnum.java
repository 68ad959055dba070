/*
 * Stand-in for the performance-base module's kinds of handler ids checked by
 * FlowAssistDomainService.verifyUserIsValid: platform users (bos_user records).
 */
package kd.opmc.pbs.business.domain.workflow.enums;

public enum UserTypeEnum {
    PLATFORM_USER
}
