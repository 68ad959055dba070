/*
 * The statuses of an evaluation object within each assessment node (epa_actevalobj.nodestatus
 * together with assessnode). Node ids are those of the epa_passessnode records: 1 indicator
 * formulation, 2 evaluation, 3 summary, 4 calibration, 5 result confirmation. Within a node "10" is
 * to do, "20" in progress and "30" done; "40" marks the side states (target changing, confirmation
 * ended) that are not stages of the node's progress.
 */
package kd.opmc.epa.common.enums.activitymanage;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

public enum AssessNodeStatusEnum {
    TO_BE_FORMULATED(1L, "10", true, "待制定", "AssessNodeStatusEnum_0"),
    TARGET_FORMULATING(1L, "20", true, "制定中", "AssessNodeStatusEnum_1"),
    TARGET_FORMULATED(1L, "30", true, "已制定", "AssessNodeStatusEnum_2"),
    TARGET_CHANGING(1L, "40", false, "变更中", "AssessNodeStatusEnum_3"),
    TO_BE_EVALUATED(4L, "10", true, "待评估", "AssessNodeStatusEnum_4"),
    EVALUATING(4L, "20", true, "评估中", "AssessNodeStatusEnum_5"),
    EVALUATED(4L, "30", true, "已评估", "AssessNodeStatusEnum_6"),
    TO_BE_MP(5L, "10", true, "待汇总", "AssessNodeStatusEnum_7"),
    MPING(5L, "20", true, "汇总中", "AssessNodeStatusEnum_8"),
    MPED(5L, "30", true, "已汇总", "AssessNodeStatusEnum_9"),
    TO_BE_CALIBRATED(6L, "10", true, "待校准", "AssessNodeStatusEnum_10"),
    CALIBRATING(6L, "20", true, "校准中", "AssessNodeStatusEnum_11"),
    CALIBRATED(6L, "30", true, "已校准", "AssessNodeStatusEnum_12"),
    TO_BE_CONFIRMED(8L, "10", true, "待确认", "AssessNodeStatusEnum_13"),
    CONFIRMING(8L, "20", true, "确认中", "AssessNodeStatusEnum_14"),
    CONFIRMED(8L, "30", true, "已确认", "AssessNodeStatusEnum_15"),
    END_CONFIRM(8L, "40", false, "结束确认", "AssessNodeStatusEnum_16");

    /** Status of the first stage of every node. */
    private static final String FIRST_STATUS = "10";

    /** Status of the last (finished) stage of every node. */
    private static final String LAST_STATUS = "30";

    private final Long nodeId;
    private final String status;
    /** Whether the status is one of the node's progress stages (to do, in progress, done). */
    private final boolean stage;
    private final String labelText;
    private final String labelResourceId;

    AssessNodeStatusEnum(Long nodeId, String status, boolean stage, String labelText, String labelResourceId) {
        this.nodeId = nodeId;
        this.status = status;
        this.stage = stage;
        this.labelText = labelText;
        this.labelResourceId = labelResourceId;
    }

    public Long getNodeId() {
        return nodeId;
    }

    public String getStatus() {
        return status;
    }

    public String getLabelName() {
        return ResManager.loadKDString(labelText, labelResourceId, "opmc-epa-common");
    }

    /** Whether this is the first stage of its node (to do). */
    public boolean isFirstStatus() {
        return stage && FIRST_STATUS.equals(status);
    }

    /** Whether this is the last stage of its node (done). */
    public boolean isLastStatus() {
        return stage && LAST_STATUS.equals(status);
    }

    /**
     * The stages of a node in process order (to do, in progress, done); empty for an unknown
     * node.
     */
    public static List<AssessNodeStatusEnum> getNodeStatusList(Long nodeId) {
        List<AssessNodeStatusEnum> list = new ArrayList<>(3);
        for (AssessNodeStatusEnum value : values()) {
            if (value.stage && value.nodeId.equals(nodeId)) {
                list.add(value);
            }
        }
        return list;
    }

    /** The finished stage of a node, the status an object has when it leaves it; null for an unknown node. */
    public static AssessNodeStatusEnum getLastNodeStatus(Long nodeId) {
        for (AssessNodeStatusEnum value : values()) {
            if (value.isLastStatus() && value.nodeId.equals(nodeId)) {
                return value;
            }
        }
        return null;
    }

    /** The status of the given node with the given code; null when the node has no such status. */
    public static AssessNodeStatusEnum getEnumByIdAndStatus(Long nodeId, String status) {
        for (AssessNodeStatusEnum value : values()) {
            if (value.nodeId.equals(nodeId) && value.status.equals(status)) {
                return value;
            }
        }
        return null;
    }
}
