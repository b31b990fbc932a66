/*
 * Runtime position of one evaluation task: the task, its process, node and role, the node type of
 * the node definition, and the node and role weights. The records generated for the task are
 * filled from it.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

import java.math.BigDecimal;

public class RuTaskEvalBo {

    private Long taskId;

    private Long flowruProcId;

    private Long flowruNodeId;

    private Long flowruroleId;

    /**
     * 流程定义节点的节点类型
     */
    private Long flowNodedefNodeTypeId;

    private BigDecimal nodeWeight;

    private BigDecimal roleWeight;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getFlowruProcId() {
        return flowruProcId;
    }

    public void setFlowruProcId(Long flowruProcId) {
        this.flowruProcId = flowruProcId;
    }

    public Long getFlowruNodeId() {
        return flowruNodeId;
    }

    public void setFlowruNodeId(Long flowruNodeId) {
        this.flowruNodeId = flowruNodeId;
    }

    public Long getFlowruroleId() {
        return flowruroleId;
    }

    public void setFlowruroleId(Long flowruroleId) {
        this.flowruroleId = flowruroleId;
    }

    public Long getFlowNodedefNodeTypeId() {
        return flowNodedefNodeTypeId;
    }

    public void setFlowNodedefNodeTypeId(Long flowNodedefNodeTypeId) {
        this.flowNodedefNodeTypeId = flowNodedefNodeTypeId;
    }

    public BigDecimal getNodeWeight() {
        return nodeWeight;
    }

    public void setNodeWeight(BigDecimal nodeWeight) {
        this.nodeWeight = nodeWeight;
    }

    public BigDecimal getRoleWeight() {
        return roleWeight;
    }

    public void setRoleWeight(BigDecimal roleWeight) {
        this.roleWeight = roleWeight;
    }
}
