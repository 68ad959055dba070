/*
 * Node types of flow-definition nodes (pbs_nodetype ids) that the permission settings
 * distinguish: indicator review, single evaluation, batch evaluation of the overall score and
 * batch adjustment of the overall score. The ids are those of the performance-base module's node
 * types.
 */
package kd.opmc.epa.common.enums.per;

public enum NodeTypeEnum {
    AUDIT_FORMULATE(1020L),
    EVALUATION(2010L),
    BATCH_EVALUATION(2020L),
    BATCH_ADJUST(2030L);

    private final Long value;

    NodeTypeEnum(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return value;
    }
}
