/*
 * Holds one area of an assessment object: the area's own id, the owning object's id, the area
 * configuration and rule ids, and the area's indicator ids. Each field is filled by the
 * constructor and can be replaced by its setter, and the indicator list is kept as the reference
 * passed in.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

import java.util.List;

/**
 * 考核对象区域的领域实体
 */
public class ActEvalObjAreaBo {

    /**
     * Area instance id. ActEvalObjBo.getActEvalObjAreaBo calls equals on it, so a null id in that
     * list throws.
     */
    private Long id;
    private Long actEvalObjId;

    /**
     * 区域配置ID
     */
    private Long areaConfId;

    /**
     * 区域规则ID
     */
    private Long areaRegId;

    /**
     * ActEvalObjBo.getAllAreaInsIndIdList adds every element of this list, so the list must be
     * non-null by then.
     */
    private List<Long> indicatorIds;

    public ActEvalObjAreaBo(Long id, Long actEvalObjId, Long areaConfId, Long areaRegId, List<Long> indicatorIds) {
        this.id = id;
        this.actEvalObjId = actEvalObjId;
        this.areaConfId = areaConfId;
        this.areaRegId = areaRegId;
        this.indicatorIds = indicatorIds;
    }


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getActEvalObjId() {
        return actEvalObjId;
    }

    public void setActEvalObjId(Long actEvalObjId) {
        this.actEvalObjId = actEvalObjId;
    }

    public List<Long> getIndicatorIds() {
        return indicatorIds;
    }

    public void setIndicatorIds(List<Long> indicatorIds) {
        this.indicatorIds = indicatorIds;
    }

    public Long getAreaConfId() {
        return areaConfId;
    }

    public void setAreaConfId(Long areaConfId) {
        this.areaConfId = areaConfId;
    }

    public Long getAreaRegId() {
        return areaRegId;
    }

    public void setAreaRegId(Long areaRegId) {
        this.areaRegId = areaRegId;
    }
}
