/*
 * Content permission of one area for one node: the area page (registration) id, the id of the
 * form's configuration of that area, whether the area is shown, and the permissions of its fields.
 */
package kd.opmc.epa.common.vo.dynpermission;

import java.util.List;

public class ContentAreaEntry {

    private Long areapageId;

    private Long areapageInsId;

    private Boolean areaDisplay;

    private List<ContentFieldEntry> fieldEntries;

    public Long getAreapageId() {
        return areapageId;
    }

    public Long getAreapageInsId() {
        return areapageInsId;
    }

    public Boolean getAreaDisplay() {
        return areaDisplay;
    }

    public List<ContentFieldEntry> getFieldEntries() {
        return fieldEntries;
    }

    public void setAreapageId(Long areapageId) {
        this.areapageId = areapageId;
    }

    public void setAreapageInsId(Long areapageInsId) {
        this.areapageInsId = areapageInsId;
    }

    public void setAreaDisplay(Boolean areaDisplay) {
        this.areaDisplay = areaDisplay;
    }

    public void setFieldEntries(List<ContentFieldEntry> fieldEntries) {
        this.fieldEntries = fieldEntries;
    }
}
