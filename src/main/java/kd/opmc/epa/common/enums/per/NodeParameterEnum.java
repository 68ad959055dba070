/*
 * The node parameters of the permission settings (epa_performacesettings.nodeparameter): which
 * variant of a node a setting applies to.
 */
package kd.opmc.epa.common.enums.per;

public enum NodeParameterEnum {
    /** 默认 */
    DEFAULT("1"),
    /** 审批人可编辑 */
    APPROVER_CAN_EDIT("2"),
    /** 审批人不可编辑 */
    APPROVER_CAN_NOT_EDIT("3"),
    /** 交叉评分 */
    CROSS_VALIDATION("4"),
    /** 员工确认 */
    EMPLOYEE_CONFIRMATION("5"),
    /** 考核完成 */
    FINISH_EVALUATION("6");

    private final String value;

    NodeParameterEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
