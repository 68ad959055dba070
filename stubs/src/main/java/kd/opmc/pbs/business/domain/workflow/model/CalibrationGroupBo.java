/*
 * Stand-in for the performance-base module's calibration group as seen by its workflow: the
 * group (id, number), its flow version and process, and what getCalibrationHandlerInfo fills in
 * (the process text and the current handler's name and number).
 */
package kd.opmc.pbs.business.domain.workflow.model;

public class CalibrationGroupBo {
    private long calibrationGroupId;
    private String number;
    private long flowVid;
    private long ruprocId;
    private String processInfo;
    private String currentHandlerName;
    private String currentHandlerNumber;

    public long getCalibrationGroupId() {
        return calibrationGroupId;
    }

    public void setCalibrationGroupId(long calibrationGroupId) {
        this.calibrationGroupId = calibrationGroupId;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setFlowVid(long flowVid) {
        this.flowVid = flowVid;
    }

    public long getRuprocId() {
        return ruprocId;
    }

    public void setRuprocId(long ruprocId) {
        this.ruprocId = ruprocId;
    }

    public String getProcessInfo() {
        return processInfo;
    }

    public void setProcessInfo(String processInfo) {
        this.processInfo = processInfo;
    }

    public String getCurrentHandlerName() {
        return currentHandlerName;
    }

    public String getCurrentHandlerNumber() {
        return currentHandlerNumber;
    }

    public void setCurrentHandler(String name, String number) {
        this.currentHandlerName = name;
        this.currentHandlerNumber = number;
    }
}
