// Small working replacement of a sibling module: the groups of employee changes.
package kd.hr.hbp.common.constants.coordination;

public enum EmpChangeGroupEnum {
    MSG_CHANGE("msgchange");

    private final String group;

    EmpChangeGroupEnum(String group) {
        this.group = group;
    }

    public String getGroup() {
        return group;
    }
}
