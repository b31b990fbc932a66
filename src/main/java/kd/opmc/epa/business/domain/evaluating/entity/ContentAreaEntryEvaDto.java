/*
 * Permission of one content area of a flow node, as stored in JSON by the process permission
 * settings: the area page id (the area kind), the area configuration id, whether the area is
 * displayed, and the permissions of its fields.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

import java.util.List;

public class ContentAreaEntryEvaDto {

    /**
     * 区域页面id（区域类型）
     */
    private Long areaPageId;

    /**
     * 区域配置id
     */
    private Long areaPageInsId;

    private Boolean areaDisplayItem;

    private List<ContentFieldEntryEvaDto> contentfieldentry;

    public Long getAreaPageId() {
        return areaPageId;
    }

    public void setAreaPageId(Long areaPageId) {
        this.areaPageId = areaPageId;
    }

    public Long getAreaPageInsId() {
        return areaPageInsId;
    }

    public void setAreaPageInsId(Long areaPageInsId) {
        this.areaPageInsId = areaPageInsId;
    }

    public Boolean getAreaDisplayItem() {
        return areaDisplayItem;
    }

    public void setAreaDisplayItem(Boolean areaDisplayItem) {
        this.areaDisplayItem = areaDisplayItem;
    }

    public List<ContentFieldEntryEvaDto> getContentfieldentry() {
        return contentfieldentry;
    }

    public void setContentfieldentry(List<ContentFieldEntryEvaDto> contentfieldentry) {
        this.contentfieldentry = contentfieldentry;
    }
}
