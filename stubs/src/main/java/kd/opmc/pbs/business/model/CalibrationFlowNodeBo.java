/*
 * Stand-in for the performance-base module's node of a calibration workflow: the node
 * definition (id, pbs_flowdefnode), its name, node type, order and handlers (bos_user ids).
 */
package kd.opmc.pbs.business.model;

import java.util.List;

public class CalibrationFlowNodeBo {
    private Long id;
    private String nodeName;
    private Long nodeTypeId;
    private Integer nodeSeq;
    private List<Long> userIdList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public Long getNodeTypeId() {
        return nodeTypeId;
    }

    /** The node type id, given as a number or as its text. */
    public void setNodeTypeId(Object nodeTypeId) {
        this.nodeTypeId = nodeTypeId == null ? null : Long.valueOf(String.valueOf(nodeTypeId));
    }

    public Integer getNodeSeq() {
        return nodeSeq;
    }

    public void setNodeSeq(Integer nodeSeq) {
        this.nodeSeq = nodeSeq;
    }

    public List<Long> getUserIdList() {
        return userIdList;
    }

    public void setUserIdList(List<Long> userIdList) {
        this.userIdList = userIdList;
    }
}
