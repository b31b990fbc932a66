/*
 * Serializable request that names a source group id and the list of CalibGroupCopyEntryBO entries
 * to create from it.
 */
package kd.opmc.epa.business.domain.calibration.entity;

import java.io.Serializable;
import java.util.List;

public class CalibGroupCopyBo implements Serializable {

    private static final long serialVersionUID = 1493413726013254166L;

    private Long sourceGroupId;

    private List<CalibGroupCopyEntryBO> groupEntrys;

    public Long getSourceGroupId() {
        return sourceGroupId;
    }

    public void setSourceGroupId(Long sourceGroupId) {
        this.sourceGroupId = sourceGroupId;
    }

    /**
     * Returns the stored list itself, so changes made through it affect this object.
     */
    public List<CalibGroupCopyEntryBO> getGroupEntrys() {
        return groupEntrys;
    }

    public void setGroupEntrys(List<CalibGroupCopyEntryBO> groupEntrys) {
        this.groupEntrys = groupEntrys;
    }
}
