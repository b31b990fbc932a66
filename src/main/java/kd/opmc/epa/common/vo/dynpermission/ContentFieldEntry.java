/*
 * Content permission of one field of an area for one node: the area-field id and whether the field
 * is shown, may be changed and must be filled in.
 */
package kd.opmc.epa.common.vo.dynpermission;

public class ContentFieldEntry {

    private Long areaFieldId;

    private Boolean fieldDisplay;

    private Boolean fieldModify;

    private Boolean fieldMustInput;

    public Long getAreaFieldId() {
        return areaFieldId;
    }

    public Boolean getFieldDisplay() {
        return fieldDisplay;
    }

    public Boolean getFieldModify() {
        return fieldModify;
    }

    public Boolean getFieldMustInput() {
        return fieldMustInput;
    }

    public void setAreaFieldId(Long areaFieldId) {
        this.areaFieldId = areaFieldId;
    }

    public void setFieldDisplay(Boolean fieldDisplay) {
        this.fieldDisplay = fieldDisplay;
    }

    public void setFieldModify(Boolean fieldModify) {
        this.fieldModify = fieldModify;
    }

    public void setFieldMustInput(Boolean fieldMustInput) {
        this.fieldMustInput = fieldMustInput;
    }
}
