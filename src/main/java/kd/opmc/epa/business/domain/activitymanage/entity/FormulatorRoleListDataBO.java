/*
 * One row of the handler list of a flow role for an evaluation object: the object's performance
 * file number, name and employee number, the process and node, the role and its handlers, whether
 * a handler is set (as display text), and the object's position, admin org and company names.
 * The formulation list uses it as it is; EvaluatorListDataBO adds the role's turnover order for
 * the evaluation list.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

public class FormulatorRoleListDataBO {

    /**
     * 绩效档案编号
     */
    private String perfFileNumber;

    private String name;

    /**
     * 工号
     */
    private String number;

    private String processName;

    private String nodeName;

    /**
     * 处理人，多个以逗号分隔
     */
    private String handle;

    /**
     * 是否设置处理人（是/否）
     */
    private String isSetHandler;

    private String role;

    private String job;

    private String adminorg;

    private String belongCom;

    public String getPerfFileNumber() {
        return perfFileNumber;
    }

    public void setPerfFileNumber(String perfFileNumber) {
        this.perfFileNumber = perfFileNumber;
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

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getHandle() {
        return handle;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

    public String getIsSetHandler() {
        return isSetHandler;
    }

    public void setIsSetHandler(String isSetHandler) {
        this.isSetHandler = isSetHandler;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public String getAdminorg() {
        return adminorg;
    }

    public void setAdminorg(String adminorg) {
        this.adminorg = adminorg;
    }

    public String getBelongCom() {
        return belongCom;
    }

    public void setBelongCom(String belongCom) {
        this.belongCom = belongCom;
    }
}
