/*
 * The ids that make up the permission keys of one area of a flow node: assessment node, node
 * type, registered area and flow-definition node.
 */
package kd.opmc.epa.common.vo;

public class DynamicIdVo {
    private final Long assessNodeId;
    private final Long nodeTypeId;
    private final Long areaRegId;
    private final Long flowNodeId;

    public DynamicIdVo(Long assessNodeId, Long nodeTypeId, Long areaRegId, Long flowNodeId) {
        this.assessNodeId = assessNodeId;
        this.nodeTypeId = nodeTypeId;
        this.areaRegId = areaRegId;
        this.flowNodeId = flowNodeId;
    }

    public Long getAssessNodeId() {
        return assessNodeId;
    }

    public Long getNodeTypeId() {
        return nodeTypeId;
    }

    public Long getAreaRegId() {
        return areaRegId;
    }

    public Long getFlowNodeId() {
        return flowNodeId;
    }
}
