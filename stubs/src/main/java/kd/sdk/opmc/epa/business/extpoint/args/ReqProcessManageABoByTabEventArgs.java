// Small working replacement of a sibling module: the event asking for the tab of a tab name.
package kd.sdk.opmc.epa.business.extpoint.args;

public class ReqProcessManageABoByTabEventArgs {

    private final String tab;
    private ProcessManageApBo processManageApBo;

    public ReqProcessManageABoByTabEventArgs(String tab) {
        this.tab = tab;
    }

    public String getTab() {
        return tab;
    }

    public void setProcessManageApBo(ProcessManageApBo processManageApBo) {
        this.processManageApBo = processManageApBo;
    }

    public ProcessManageApBo getProcessManageApBo() {
        return processManageApBo;
    }
}
