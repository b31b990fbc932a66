/*
 * Represents one assessment object with its id, name, number and list of areas. It looks up a
 * single area by id and flattens the indicator ids of all areas into one list.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 考核对象的领域实体
 */
public class ActEvalObjBo {

    private Long id;

    private String name;

    private String number;

    /**
     * Both lookup methods iterate this list, so a null list makes them throw NullPointerException.
     */
    private List<ActEvalObjAreaBo> areaList;

    public ActEvalObjBo(Long id, String name, String number, List<ActEvalObjAreaBo> areaList) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.areaList = areaList;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public List<ActEvalObjAreaBo> getAreaList() {
        return areaList;
    }

    public void setAreaList(List<ActEvalObjAreaBo> areaList) {
        this.areaList = areaList;
    }

    /**
     * Scans the areas in order and returns the first whose id equals areaInsId, or null if none
     * match. A null areaInsId always yields null.
     */
    public ActEvalObjAreaBo getActEvalObjAreaBo(Long areaInsId) {
        return areaList.stream().filter(area -> area.getId().equals(areaInsId)).findFirst().orElse(null);
    }

    /**
     * Joins each area's indicator ids in area order and keeps duplicates, so areas holding [1,2]
     * and [2,3] give [1,2,2,3]. No areas give an empty list.
     */
    public List<Long> getAllAreaInsIndIdList() {
        List<Long> areaInsIdList = new ArrayList<>();
        areaList.forEach(area -> areaInsIdList.addAll(area.getIndicatorIds()));
        return areaInsIdList;
    }
}
