/*
 * One row of the cross-function evaluator list: an indicator of an evaluation object at one node
 * definition, with the object's file number, name, employee number and admin org, the indicator,
 * flow and node names, the evaluators' names, whether one is set (as display text), and the
 * object's position and company names.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

public class AcrossEvaluatorListDataBO {

    /**
     * 绩效档案编号
     */
    private String fileNo;

    private String name;

    private String personNumber;

    private String adminOrgName;

    private String indName;

    private String flowName;

    private String defNodeName;

    /**
     * 评分人名称
     */
    private String evalName;

    /**
     * 是否设置处理人（是/否）
     */
    private String isSetHandler;

    private String job;

    private String belongCom;

    public String getFileNo() {
        return fileNo;
    }

    public void setFileNo(String fileNo) {
        this.fileNo = fileNo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPersonNumber() {
        return personNumber;
    }

    public void setPersonNumber(String personNumber) {
        this.personNumber = personNumber;
    }

    public String getAdminOrgName() {
        return adminOrgName;
    }

    public void setAdminOrgName(String adminOrgName) {
        this.adminOrgName = adminOrgName;
    }

    public String getIndName() {
        return indName;
    }

    public void setIndName(String indName) {
        this.indName = indName;
    }

    public String getFlowName() {
        return flowName;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    public String getDefNodeName() {
        return defNodeName;
    }

    public void setDefNodeName(String defNodeName) {
        this.defNodeName = defNodeName;
    }

    public String getEvalName() {
        return evalName;
    }

    public void setEvalName(String evalName) {
        this.evalName = evalName;
    }

    public String getIsSetHandler() {
        return isSetHandler;
    }

    public void setIsSetHandler(String isSetHandler) {
        this.isSetHandler = isSetHandler;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public String getBelongCom() {
        return belongCom;
    }

    public void setBelongCom(String belongCom) {
        this.belongCom = belongCom;
    }
}
