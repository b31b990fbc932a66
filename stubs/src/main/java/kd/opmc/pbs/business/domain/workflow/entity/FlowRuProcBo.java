// Small working replacement of a sibling module: what a workflow process instance is created from.
package kd.opmc.pbs.business.domain.workflow.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class FlowRuProcBo implements java.io.Serializable {

    private Long flowId;
    private DynamicObject employee;
    private Long perfOrgId;
    private Long adminOrgId;
    private Long activityId;
    private Long actEvalObjId;
    private Integer assessYear;
    private String assessPeriod;
    private String workflowType;
    private String settingMode;
    private String batchNo;

    public static Builder builder() {
        return new Builder();
    }

    /** Fills a FlowRuProcBo field by field. */
    public static class Builder {

        private final FlowRuProcBo bo = new FlowRuProcBo();

        public Builder flowId(Long v) {
            bo.flowId = v;
            return this;
        }

        public Builder employee(DynamicObject v) {
            bo.employee = v;
            return this;
        }

        public Builder perfOrgId(Long v) {
            bo.perfOrgId = v;
            return this;
        }

        public Builder adminOrgId(Long v) {
            bo.adminOrgId = v;
            return this;
        }

        public Builder activityId(Long v) {
            bo.activityId = v;
            return this;
        }

        public Builder actEvalObjId(Long v) {
            bo.actEvalObjId = v;
            return this;
        }

        public Builder assessYear(Integer v) {
            bo.assessYear = v;
            return this;
        }

        public Builder assessPeriod(String v) {
            bo.assessPeriod = v;
            return this;
        }

        public Builder workflowType(String v) {
            bo.workflowType = v;
            return this;
        }

        public Builder settingMode(String v) {
            bo.settingMode = v;
            return this;
        }

        public Builder batchNo(String v) {
            bo.batchNo = v;
            return this;
        }

        public FlowRuProcBo build() {
            return bo;
        }
    }

    public Long getFlowId() {
        return flowId;
    }

    public DynamicObject getEmployee() {
        return employee;
    }

    public Long getPerfOrgId() {
        return perfOrgId;
    }

    public Long getAdminOrgId() {
        return adminOrgId;
    }

    public Long getActivityId() {
        return activityId;
    }

    public Long getActEvalObjId() {
        return actEvalObjId;
    }

    public Integer getAssessYear() {
        return assessYear;
    }

    public String getAssessPeriod() {
        return assessPeriod;
    }

    public String getWorkflowType() {
        return workflowType;
    }

    public String getSettingMode() {
        return settingMode;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }
}
