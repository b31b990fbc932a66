/*
 * Result of adding members to a calibration group from other groups. It is the
 * AddFromAnotherGroupTipsBO of the same operation (number of source groups, people added and people
 * refused) under the setter names the group service uses, plus the refusal messages. The counts
 * are the inherited employee totals; the per-group breakdown of the tips bean stays unset here.
 */
package kd.opmc.epa.business.domain.calibration.entity;

import java.util.List;

public class AddFromAnotherGroupResBO extends AddFromAnotherGroupTipsBO {

    private static final long serialVersionUID = 5312781695466092381L;

    /**
     * 加入失败的原因，每人一条
     */
    private List<String> failMsg;

    /**
     * Sets the number of people added, the inherited successEmployeeCount.
     */
    public void setSuccessCount(int successCount) {
        setSuccessEmployeeCount(successCount);
    }

    /**
     * Sets the number of people refused, the inherited failEmployeeCount.
     */
    public void setFailCount(int failCount) {
        setFailEmployeeCount(failCount);
    }

    public List<String> getFailMsg() {
        return failMsg;
    }

    public void setFailMsg(List<String> failMsg) {
        this.failMsg = failMsg;
    }
}
