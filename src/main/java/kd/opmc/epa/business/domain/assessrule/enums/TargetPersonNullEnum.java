/*
 * Who handles the indicator formulation when the rule's own handler cannot be found
 * (targetpersionnull of the assessment rule): the scheme's creator, the direct superior or the
 * head of the employee's department.
 */
package kd.opmc.epa.business.domain.assessrule.enums;

/**
 * 目标制定人为空时的处理人
 */
public enum TargetPersonNullEnum {

    /**
     * 考核方案创建人
     */
    SCHEME_CREATOR("1"),

    /**
     * 直接上级
     */
    DIRECT_SUPERIOR("2"),

    /**
     * 部门负责人
     */
    DEPARTMENT_HEAD("3");

    private final String person;

    TargetPersonNullEnum(String person) {
        this.person = person;
    }

    /**
     * The fallback handler kind stored under the given value, or null for a value that is none of
     * these.
     */
    public static TargetPersonNullEnum getTargetPerson(String person) {
        for (TargetPersonNullEnum targetPerson : values()) {
            if (targetPerson.person.equals(person)) {
                return targetPerson;
            }
        }
        return null;
    }
}
