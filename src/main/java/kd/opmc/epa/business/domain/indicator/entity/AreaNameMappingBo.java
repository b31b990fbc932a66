/*
 * One area of an evaluation object found by its caption when indicators are copied between
 * activities: the area's configuration row (whose areacustname is the caption) and the object's
 * area entry row that points at it.
 */
package kd.opmc.epa.business.domain.indicator.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class AreaNameMappingBo {

    /**
     * 区域维护配置
     */
    private final DynamicObject areaConf;

    /**
     * 考核对象的区域分录
     */
    private final DynamicObject areaEntry;

    public AreaNameMappingBo(DynamicObject areaConf, DynamicObject areaEntry) {
        this.areaConf = areaConf;
        this.areaEntry = areaEntry;
    }

    public DynamicObject getAreaEntry() {
        return areaEntry;
    }
}
