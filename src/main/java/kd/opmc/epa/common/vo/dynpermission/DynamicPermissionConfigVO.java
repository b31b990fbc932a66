/*
 * A dynamic permission configuration as built for an execute scheme or an activity: its workflow,
 * execute scheme, assessment form, name and number, and per node definition id the scope entries
 * (which score contents each node sees) and the content entries (which areas and fields each node
 * shows, may change and must fill in).
 */
package kd.opmc.epa.common.vo.dynpermission;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicPermissionConfigVO {

    private DynamicObject perfWorkflow;

    private DynamicObject excuteScheme;

    private DynamicObject assessForm;

    private String permissionName;

    private String permissionNumber;

    private Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap;

    private Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap;

    public DynamicObject getPerfWorkflow() {
        return perfWorkflow;
    }

    public void setPerfWorkflow(DynamicObject perfWorkflow) {
        this.perfWorkflow = perfWorkflow;
    }

    public void setExcuteScheme(DynamicObject excuteScheme) {
        this.excuteScheme = excuteScheme;
    }

    public void setAssessForm(DynamicObject assessForm) {
        this.assessForm = assessForm;
    }

    public void setPermissionName(String permissionName) {
        this.permissionName = permissionName;
    }

    public void setPermissionNumber(String permissionNumber) {
        this.permissionNumber = permissionNumber;
    }

    public Map<Long, List<ScopeAreaEntry>> getScopeAreaEntriesMap() {
        return scopeAreaEntriesMap;
    }

    public void setScopeAreaEntriesMap(Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap) {
        this.scopeAreaEntriesMap = scopeAreaEntriesMap;
    }

    public Map<Long, List<ContentAreaEntry>> getContentAreaEntriesMap() {
        return contentAreaEntriesMap;
    }

    public void setContentAreaEntriesMap(Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap) {
        this.contentAreaEntriesMap = contentAreaEntriesMap;
    }

    public DynamicObject getExcuteScheme() {
        return excuteScheme;
    }

    public DynamicObject getAssessForm() {
        return assessForm;
    }

    public String getPermissionName() {
        return permissionName;
    }

    public String getPermissionNumber() {
        return permissionNumber;
    }
}
