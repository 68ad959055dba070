/*
 * Who handles the indicator formulation of an evaluation object (targetpersion of the assessment
 * rule): the employee, the direct superior or the person in charge of the employee's org.
 */
package kd.opmc.epa.business.domain.assessrule.enums;

/**
 * 目标制定人
 */
public enum TargetPersonEnum {

    /**
     * 员工本人
     */
    EMPLOYEE_HIMSELF("1"),

    /**
     * 直接上级
     */
    DIRECT_SUPERIOR("2"),

    /**
     * 组织负责人
     */
    PERSON_IN_CHARGE("3");

    private final String person;

    TargetPersonEnum(String person) {
        this.person = person;
    }

    /**
     * The handler kind stored under the given value, or null for a value that is none of these.
     */
    public static TargetPersonEnum getTargetPerson(String person) {
        for (TargetPersonEnum targetPerson : values()) {
            if (targetPerson.person.equals(person)) {
                return targetPerson;
            }
        }
        return null;
    }

    public String getPerson() {
        return person;
    }
}
