// Small working replacement of a sibling module: the event asking for the tab names of a lab.
package kd.sdk.opmc.epa.business.extpoint.args;

import java.util.List;

public class GetTabsByLabIdEventArgs {

    private final String labId;
    private List<String> tabNames;

    public GetTabsByLabIdEventArgs(String labId) {
        this.labId = labId;
    }

    public String getLabId() {
        return labId;
    }

    public void setTabNames(List<String> tabNames) {
        this.tabNames = tabNames;
    }

    public List<String> getTabNames() {
        return tabNames;
    }
}
