/*
 * Status of an interview activity's generated interview objects before the interview starts:
 * "10" to be interviewed, the code a new interview object starts with (the same code as
 * InterStatusEnum.JOINED).
 */
package kd.opmc.epa.business.domain.interview.enums;

/**
 * 面谈活动状态
 */
public enum InterActStatusEnum {

    /**
     * 待面谈
     */
    TO_BE("10");

    private final String code;

    InterActStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
