// Small working replacement of a sibling module: the configuration of a flow definition role, read
// from the JSON of its "confjson" field; a flag the JSON leaves out is false.
package kd.opmc.pbs.business.model;

public class NodeRoleConfigBo {

    private Boolean isscorenext = Boolean.FALSE;
    private Boolean isgradenext = Boolean.FALSE;
    private Boolean isevaluatenext = Boolean.FALSE;
    private Boolean isgradecompute = Boolean.FALSE;

    public Boolean getIsscorenext() {
        return isscorenext;
    }

    public void setIsscorenext(Boolean isscorenext) {
        this.isscorenext = isscorenext;
    }

    public Boolean getIsgradenext() {
        return isgradenext;
    }

    public void setIsgradenext(Boolean isgradenext) {
        this.isgradenext = isgradenext;
    }

    public Boolean getIsevaluatenext() {
        return isevaluatenext;
    }

    public void setIsevaluatenext(Boolean isevaluatenext) {
        this.isevaluatenext = isevaluatenext;
    }

    public Boolean getIsgradecompute() {
        return isgradecompute;
    }

    public void setIsgradecompute(Boolean isgradecompute) {
        this.isgradecompute = isgradecompute;
    }
}
