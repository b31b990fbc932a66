/*
 * Holds one overall-evaluation entry of a performance result: the role type id, the handler id,
 * the evaluation text and the time of the evaluation. Values go in through plain setters and come
 * back through getters, and PerfResultBo carries a list of these entries.
 */
package kd.opmc.epa.business.domain.perfresult.entity;

import java.util.Date;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class OverAllResultEntityBo {
    private Long roleTypeId;
    private Long handlerId;
    private String eval;
    private Date overallTime;

    public OverAllResultEntityBo() {
    }

    public void setRoleTypeId(Long roleTypeId) {
        this.roleTypeId = roleTypeId;
    }

    public void setHandlerId(Long handlerId) {
        this.handlerId = handlerId;
    }

    public void setEval(String eval) {
        this.eval = eval;
    }

    public void setOverallTime(Date overallTime) {
        this.overallTime = overallTime;
    }

    @SdkDeprecated
    public Long getRoleTypeId() {
        return this.roleTypeId;
    }

    @SdkDeprecated
    public Long getHandlerId() {
        return this.handlerId;
    }

    @SdkDeprecated
    public String getEval() {
        return this.eval;
    }

    @SdkDeprecated
    public Date getOverallTime() {
        return this.overallTime;
    }

    @Override
    public String toString() {
        // Prints all four fields and wraps eval in single quotes; overallTime prints through
        // Date's own toString.
        return "OverAllResultEntityBo{, roleTypeId=" + this.roleTypeId + ", handlerId=" + this.handlerId + ", eval='" + this.eval + '\'' + ", overallTime=" + this.overallTime + '}';
    }
}
