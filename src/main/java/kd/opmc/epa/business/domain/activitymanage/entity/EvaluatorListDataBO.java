/*
 * One row of the evaluator list of an activity node: the evaluation object (performance file
 * number, name, number, position, admin org, company), the flow and node, the role with its order
 * in the node, its handlers as "name(number)" joined by commas, and whether a handler is set.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

/**
 * 评估人列表数据
 */
public class EvaluatorListDataBO {

    private String perfFileNumber;

    private String name;

    private String number;

    private String processName;

    private String nodeName;

    private String handle;

    private int turnoversort;

    private String isSetHandler;

    private String role;

    private String job;

    private String adminorg;

    private String belongCom;

    public String getPerfFileNumber() {
        return perfFileNumber;
    }

    public void setPerfFileNumber(String perfFileNumber) {
        this.perfFileNumber = perfFileNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getHandle() {
        return handle;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

    public int getTurnoversort() {
        return turnoversort;
    }

    public void setTurnoversort(int turnoversort) {
        this.turnoversort = turnoversort;
    }

    public String getIsSetHandler() {
        return isSetHandler;
    }

    public void setIsSetHandler(String isSetHandler) {
        this.isSetHandler = isSetHandler;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public String getAdminorg() {
        return adminorg;
    }

    public void setAdminorg(String adminorg) {
        this.adminorg = adminorg;
    }

    public String getBelongCom() {
        return belongCom;
    }

    public void setBelongCom(String belongCom) {
        this.belongCom = belongCom;
    }
}
