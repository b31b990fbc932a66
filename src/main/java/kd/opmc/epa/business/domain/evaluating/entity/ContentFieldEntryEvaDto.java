/*
 * Permission of one field of a content area, as stored in JSON by the process permission settings:
 * the area field id and whether the field is displayed, may be modified and must be filled. A flag
 * left out of the JSON stays null.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

public class ContentFieldEntryEvaDto {

    private Long areaFieldId;

    private Boolean fieldDisplayItem;

    private Boolean fieldModifyItem;

    private Boolean fieldMustInputItem;

    public Long getAreaFieldId() {
        return areaFieldId;
    }

    public void setAreaFieldId(Long areaFieldId) {
        this.areaFieldId = areaFieldId;
    }

    public Boolean getFieldDisplayItem() {
        return fieldDisplayItem;
    }

    public void setFieldDisplayItem(Boolean fieldDisplayItem) {
        this.fieldDisplayItem = fieldDisplayItem;
    }

    public Boolean getFieldModifyItem() {
        return fieldModifyItem;
    }

    public void setFieldModifyItem(Boolean fieldModifyItem) {
        this.fieldModifyItem = fieldModifyItem;
    }

    public Boolean getFieldMustInputItem() {
        return fieldMustInputItem;
    }

    public void setFieldMustInputItem(Boolean fieldMustInputItem) {
        this.fieldMustInputItem = fieldMustInputItem;
    }
}
