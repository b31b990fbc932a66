// Small working replacement of a sibling module: the event that gathers the extension tabs of the process management page.
package kd.sdk.opmc.epa.business.extpoint.args;

import java.util.List;

public class BuildProcessManageApListEventArgs {

    private List<ProcessManageApBo> processManageApList;

    public List<ProcessManageApBo> getProcessManageApList() {
        return processManageApList;
    }

    public void setProcessManageApList(List<ProcessManageApBo> processManageApList) {
        this.processManageApList = processManageApList;
    }
}
