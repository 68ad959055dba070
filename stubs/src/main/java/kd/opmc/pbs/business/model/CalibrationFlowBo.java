/*
 * Stand-in for the performance-base module's calibration workflow: its number (the calibration
 * group's number), name and nodes in order.
 */
package kd.opmc.pbs.business.model;

import java.util.List;

public class CalibrationFlowBo {
    private String number;
    private String flowName;
    private int nodeNum;
    private List<CalibrationFlowNodeBo> nodeList;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getFlowName() {
        return flowName;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    public void setNodeNum(int nodeNum) {
        this.nodeNum = nodeNum;
    }

    public List<CalibrationFlowNodeBo> getNodeList() {
        return nodeList;
    }

    public void setNodeList(List<CalibrationFlowNodeBo> nodeList) {
        this.nodeList = nodeList;
    }
}
