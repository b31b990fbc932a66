/*
 * Must-input settings of an evaluation area, kept as JSON in the page cache: the record field keys
 * that must be filled and the area's caption, shown with the check result.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

import java.util.List;

public class EvalFileMustInputBo {

    private List<String> mustInputFieldList;

    /**
     * 区域自定义名称
     */
    private String areaCustomerName;

    public List<String> getMustInputFieldList() {
        return mustInputFieldList;
    }

    public void setMustInputFieldList(List<String> mustInputFieldList) {
        this.mustInputFieldList = mustInputFieldList;
    }

    public String getAreaCustomerName() {
        return areaCustomerName;
    }

    public void setAreaCustomerName(String areaCustomerName) {
        this.areaCustomerName = areaCustomerName;
    }
}
