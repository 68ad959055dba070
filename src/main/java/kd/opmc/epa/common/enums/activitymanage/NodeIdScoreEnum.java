/*
 * The assessment nodes that produce a score an evaluation object carries on to result
 * confirmation, each with the node id (epa_passessnode), the field of the score and the field that
 * records where that score came from.
 */
package kd.opmc.epa.common.enums.activitymanage;

public enum NodeIdScoreEnum {
    EVAL_PROCESS(4, "sop", "sopsource"),
    PERF_SUM(5, "mpsop", "mpsopsource"),
    PERF_CALIBRATION(6, "csop", "csopsource");

    private final int nodeId;
    private final String scoreFieldName;
    private final String sourceFieldName;

    NodeIdScoreEnum(int nodeId, String scoreFieldName, String sourceFieldName) {
        this.nodeId = nodeId;
        this.scoreFieldName = scoreFieldName;
        this.sourceFieldName = sourceFieldName;
    }

    public int getNodeId() {
        return nodeId;
    }

    public String getScoreFieldName() {
        return scoreFieldName;
    }

    public String getSourceFieldName() {
        return sourceFieldName;
    }

    /** The node with the given id; null for a node that produces no score (or a null id). */
    public static NodeIdScoreEnum getEnumByNodeId(Long nodeId) {
        if (nodeId == null) {
            return null;
        }
        for (NodeIdScoreEnum value : values()) {
            if (value.nodeId == nodeId) {
                return value;
            }
        }
        return null;
    }
}
