/*
 * Holds one custom process-management tab as a name, a lab id and a form id.
 * buildProcessManageApList returns items of this type, and the tab and lab-id lookups work on that
 * list.
 */
package kd.opmc.epa.business.domain.outservice.entity;

/**
 * @description: 过程管理页签
 */
public class ProcessManageApBo {

    private String tabName;

    private String labId;

    private String formId;

    /**
     * The no-argument form leaves all three fields null, for filling in through the setters.
     */
    public ProcessManageApBo(){}

    public ProcessManageApBo(String tabName, String labId, String formId) {
        this.tabName = tabName;
        this.labId = labId;
        this.formId = formId;
    }

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public String getLabId() {
        return labId;
    }

    public void setLabId(String labId) {
        this.labId = labId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }
}
