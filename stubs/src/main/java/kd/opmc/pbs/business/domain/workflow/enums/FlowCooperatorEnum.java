/*
 * Stand-in for the performance-base module's kinds of task cooperators. The module passes it on
 * to its cooperator service; no member of it is read here.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

public enum FlowCooperatorEnum {
}
