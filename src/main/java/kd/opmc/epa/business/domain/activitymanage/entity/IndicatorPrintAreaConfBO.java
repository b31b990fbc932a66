/*
 * Print configuration of one indicator area: the area configuration id, the area caption, and the
 * printed fields as (field number, caption) pairs in column order. getFieldCount is the number of
 * those fields.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

import java.util.List;

import kd.bos.dataentity.Tuple;

public class IndicatorPrintAreaConfBO {

    /**
     * 区域配置id
     */
    private Long id;

    private String areaName;

    /**
     * item1 是字段编码，item2 是字段显示名称
     */
    private List<Tuple<String, String>> indicatorName;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public List<Tuple<String, String>> getIndicatorName() {
        return indicatorName;
    }

    public void setIndicatorName(List<Tuple<String, String>> indicatorName) {
        this.indicatorName = indicatorName;
    }

    public int getFieldCount() {
        return indicatorName.size();
    }
}
