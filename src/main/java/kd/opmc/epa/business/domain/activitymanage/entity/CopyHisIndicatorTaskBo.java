/*
 * Input of copying indicators from a historical activity: the objects to copy to, the historical
 * objects by performance file version id, the areas of each side by area caption (and the target's
 * caption by area configuration id), the assessment forms of both activities and both sides, and
 * the list of objects already copied. It only carries values; CopyHisIndicatorTaskVo is the result.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.indicator.entity.AreaNameMappingBo;

public class CopyHisIndicatorTaskBo {

    /**
     * 被定制（复制到）的考核对象
     */
    private DynamicObject[] copyToDynamicObjects;

    /**
     * 档案版本id -> 被选历史考核对象
     */
    private Map<Long, DynamicObject> copyFromDycMaps;

    /**
     * 档案版本id -> 区域名称 -> 区域
     */
    private Map<Long, Map<String, AreaNameMappingBo>> copyFromObjAreaMap;

    /**
     * 区域名称 -> 复制到对象的区域
     */
    private Map<String, AreaNameMappingBo> copyToAreaMap;

    /**
     * 区域配置id -> 区域名称
     */
    private Map<Long, String> copyToAreaRegIdMap;

    /**
     * 活动id -> 考核表
     */
    private Map<Long, DynamicObject> fromActivityAssessFromMaps;

    private Map<Long, DynamicObject> toActivityAssessFromMaps;

    private List<Long> successObjList;

    private DynamicObject copyFromAssessFormDy;

    private DynamicObject copyToAssessFormDy;

    public DynamicObject[] getCopyToDynamicObjects() {
        return copyToDynamicObjects;
    }

    public void setCopyToDynamicObjects(DynamicObject[] copyToDynamicObjects) {
        this.copyToDynamicObjects = copyToDynamicObjects;
    }

    public Map<Long, DynamicObject> getCopyFromDycMaps() {
        return copyFromDycMaps;
    }

    public void setCopyFromDycMaps(Map<Long, DynamicObject> copyFromDycMaps) {
        this.copyFromDycMaps = copyFromDycMaps;
    }

    public Map<Long, Map<String, AreaNameMappingBo>> getCopyFromObjAreaMap() {
        return copyFromObjAreaMap;
    }

    public void setCopyFromObjAreaMap(Map<Long, Map<String, AreaNameMappingBo>> copyFromObjAreaMap) {
        this.copyFromObjAreaMap = copyFromObjAreaMap;
    }

    public void setCopyToAreaMap(Map<String, AreaNameMappingBo> copyToAreaMap) {
        this.copyToAreaMap = copyToAreaMap;
    }

    public Map<Long, String> getCopyToAreaRegIdMap() {
        return copyToAreaRegIdMap;
    }

    public void setCopyToAreaRegIdMap(Map<Long, String> copyToAreaRegIdMap) {
        this.copyToAreaRegIdMap = copyToAreaRegIdMap;
    }

    public void setFromActivityAssessFromMaps(Map<Long, DynamicObject> fromActivityAssessFromMaps) {
        this.fromActivityAssessFromMaps = fromActivityAssessFromMaps;
    }

    public void setToActivityAssessFromMaps(Map<Long, DynamicObject> toActivityAssessFromMaps) {
        this.toActivityAssessFromMaps = toActivityAssessFromMaps;
    }

    public void setSuccessObjList(List<Long> successObjList) {
        this.successObjList = successObjList;
    }

    public void setCopyFromAssessFormDy(DynamicObject copyFromAssessFormDy) {
        this.copyFromAssessFormDy = copyFromAssessFormDy;
    }

    public void setCopyToAssessFormDy(DynamicObject copyToAssessFormDy) {
        this.copyToAssessFormDy = copyToAssessFormDy;
    }
}
