/*
 * Serializable holder for group, success and failure totals, plus a list of per-group
 * AddFromGroupInnerTipsBO entries. It computes nothing itself, so callers must set each total.
 */
package kd.opmc.epa.business.domain.calibration.entity;

import java.io.Serializable;
import java.util.List;

public class AddFromAnotherGroupTipsBO implements Serializable {

    private static final long serialVersionUID = -4086208582433603370L;

    /**
     * All three totals are boxed Integer and stay null until set; unboxing an unset total throws
     * NullPointerException.
     */
    private Integer groupCount;

    private Integer successEmployeeCount;

    private Integer failEmployeeCount;

    /**
     * This field has package access rather than private, so code in this package can read or
     * replace the list without the accessors.
     */
    List<AddFromGroupInnerTipsBO> addFromGroupInnerTipsBOList;



    public Integer getGroupCount() {
        return groupCount;
    }

    public void setGroupCount(Integer groupCount) {
        this.groupCount = groupCount;
    }

    public Integer getSuccessEmployeeCount() {
        return successEmployeeCount;
    }

    public void setSuccessEmployeeCount(Integer successEmployeeCount) {
        this.successEmployeeCount = successEmployeeCount;
    }

    public Integer getFailEmployeeCount() {
        return failEmployeeCount;
    }

    public void setFailEmployeeCount(Integer failEmployeeCount) {
        this.failEmployeeCount = failEmployeeCount;
    }

    public List<AddFromGroupInnerTipsBO> getAddFromGroupInnerTipsBOList() {
        return addFromGroupInnerTipsBOList;
    }

    public void setAddFromGroupInnerTipsBOList(List<AddFromGroupInnerTipsBO> addFromGroupInnerTipsBOList) {
        this.addFromGroupInnerTipsBOList = addFromGroupInnerTipsBOList;
    }
}
