/*
 * How the indicators of an evaluation object are set (targetmodel of the assessment rule, copied
 * to each evaluation object). With self filling the handler fills in the indicators, so a joining
 * object gets a to-do message when it enters its first node.
 */
package kd.opmc.epa.business.domain.assessrule.enums;

/**
 * 目标制定模式
 */
public enum TargetModelEnum {

    /**
     * 自主填写
     */
    SELF_FILLING("1");

    private final String model;

    TargetModelEnum(String model) {
        this.model = model;
    }

    public String getModel() {
        return model;
    }
}
