// Small working replacement of a sibling module: one tab of the activity process management page (tab name, lab id, form id).
package kd.sdk.opmc.epa.business.extpoint.args;

public class ProcessManageApBo {

    private final String tabName;
    private final String labId;
    private final String formId;

    public ProcessManageApBo(String tabName, String labId, String formId) {
        this.tabName = tabName;
        this.labId = labId;
        this.formId = formId;
    }

    public String getTabName() {
        return tabName;
    }

    public String getLabId() {
        return labId;
    }
}
