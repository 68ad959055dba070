/*
 * Stand-in for the performance-base module's settings of a role in a workflow node, kept as JSON
 * in pbs_flowdefrole.confjson ({"isevaluatenext": true, ...}): whether the next role sees this
 * role's evaluation, grade and score, and whether the role computes the grade. The setters are
 * for the JSON reader.
 */
package kd.opmc.pbs.business.model;

public class NodeRoleConfigBo {
    private Boolean isevaluatenext;
    private Boolean isgradenext;
    private Boolean isscorenext;
    private boolean isgradecompute;

    public Boolean getIsevaluatenext() {
        return isevaluatenext;
    }

    public void setIsevaluatenext(Boolean isevaluatenext) {
        this.isevaluatenext = isevaluatenext;
    }

    public Boolean getIsgradenext() {
        return isgradenext;
    }

    public void setIsgradenext(Boolean isgradenext) {
        this.isgradenext = isgradenext;
    }

    public Boolean getIsscorenext() {
        return isscorenext;
    }

    public void setIsscorenext(Boolean isscorenext) {
        this.isscorenext = isscorenext;
    }

    public boolean getIsgradecompute() {
        return isgradecompute;
    }

    public void setIsgradecompute(boolean isgradecompute) {
        this.isgradecompute = isgradecompute;
    }
}
