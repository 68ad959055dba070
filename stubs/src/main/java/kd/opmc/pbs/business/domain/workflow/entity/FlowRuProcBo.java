/*
 * Stand-in for the performance-base module's request to create or start the process of one
 * business object (an evaluation object, "1" formulation / "2" evaluation, or an interview
 * object, "3"): which workflow version, for whom, in which activity and how handlers are set.
 * Built with builder().x(..)...build().
 */
package kd.opmc.pbs.business.domain.workflow.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class FlowRuProcBo {
    private long flowVid;
    private DynamicObject person;
    private long perfOrgId;
    private long adminOrgId;
    private int assessYear;
    private String assessPeriod;
    private long actEvalObjId;
    private long activityId;
    private long empPosRelId;
    private String settingMode;
    private String workflowType;
    private String batchNo;

    public static FlowRuProcBo builder() {
        return new FlowRuProcBo();
    }

    public FlowRuProcBo build() {
        return this;
    }

    public FlowRuProcBo flowVid(long flowVid) {
        this.flowVid = flowVid;
        return this;
    }

    public FlowRuProcBo person(DynamicObject person) {
        this.person = person;
        return this;
    }

    public FlowRuProcBo perfOrgId(long perfOrgId) {
        this.perfOrgId = perfOrgId;
        return this;
    }

    public FlowRuProcBo adminOrgId(long adminOrgId) {
        this.adminOrgId = adminOrgId;
        return this;
    }

    /** A null year counts as no year (0). */
    public FlowRuProcBo assessYear(Integer assessYear) {
        this.assessYear = assessYear == null ? 0 : assessYear;
        return this;
    }

    public FlowRuProcBo assessPeriod(String assessPeriod) {
        this.assessPeriod = assessPeriod;
        return this;
    }

    public FlowRuProcBo actEvalObjId(long actEvalObjId) {
        this.actEvalObjId = actEvalObjId;
        return this;
    }

    public FlowRuProcBo activityId(long activityId) {
        this.activityId = activityId;
        return this;
    }

    public FlowRuProcBo empPosRelId(long empPosRelId) {
        this.empPosRelId = empPosRelId;
        return this;
    }

    public FlowRuProcBo settingMode(String settingMode) {
        this.settingMode = settingMode;
        return this;
    }

    public FlowRuProcBo workflowType(String workflowType) {
        this.workflowType = workflowType;
        return this;
    }

    public FlowRuProcBo batchNo(String batchNo) {
        this.batchNo = batchNo;
        return this;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public long getFlowVid() {
        return flowVid;
    }

    public DynamicObject getPerson() {
        return person;
    }

    public long getPerfOrgId() {
        return perfOrgId;
    }

    public long getAdminOrgId() {
        return adminOrgId;
    }

    public int getAssessYear() {
        return assessYear;
    }

    public String getAssessPeriod() {
        return assessPeriod;
    }

    public long getActEvalObjId() {
        return actEvalObjId;
    }

    public long getActivityId() {
        return activityId;
    }

    public long getEmpPosRelId() {
        return empPosRelId;
    }

    public String getSettingMode() {
        return settingMode;
    }

    public String getWorkflowType() {
        return workflowType;
    }

    public String getBatchNo() {
        return batchNo;
    }

    @Override
    public String toString() {
        return "FlowRuProcBo{flowVid=" + flowVid + ", person=" + (person == null ? null : person.getPkValue())
                + ", perfOrgId=" + perfOrgId + ", adminOrgId=" + adminOrgId + ", assessYear=" + assessYear
                + ", assessPeriod=" + assessPeriod + ", actEvalObjId=" + actEvalObjId + ", activityId=" + activityId
                + ", empPosRelId=" + empPosRelId + ", settingMode=" + settingMode + ", workflowType=" + workflowType
                + ", batchNo=" + batchNo + "}";
    }
}
