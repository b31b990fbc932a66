// Small working replacement of a sibling module (workflow engine, plain stand-in): answers from
// the performance workflow's own node entries ("epa_perfworkflow".entryentity).
package kd.opmc.pbs.business.domain.workflow.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.workflow.model.FlowDefNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowBo;

public class FlowDefProcDomainService {

    /** The handler setting mode of the workflow's entry whose node id is the given node. */
    public String getHandlerSettingMode(long perfWorkflowId, String nodeId) {
        DynamicObject workflow = new HRBaseServiceHelper("epa_perfworkflow").loadSingle(perfWorkflowId);
        if (workflow == null) {
            return null;
        }
        for (DynamicObject entry : workflow.getDynamicObjectCollection("entryentity")) {
            if (String.valueOf(entry.getLong("node.id")).equals(nodeId)) {
                return entry.getString("settingmode");
            }
        }
        return null;
    }

    /** The process definitions ("pbs_flowdefproc") of the given ids. */
    public DynamicObject[] getFlowDefProc(java.util.List<Long> ids) {
        return new HRBaseServiceHelper("pbs_flowdefproc").loadDynamicObjectArray(ids.toArray());
    }

    /**
     * Every node definition of a workflow ("pbs_workflow"): the "nodeentry" rows of the process
     * definitions ("pbs_flowdefproc") its entries point at through "flowdefproc", in entry order.
     */
    public DynamicObjectCollection getAllNodeDefByWorkflowId(Long workflowId) {
        DynamicObjectCollection nodeDefs = new DynamicObjectCollection();
        DynamicObject workflow = new HRBaseServiceHelper("pbs_workflow").loadSingle(workflowId);
        if (workflow == null) {
            return nodeDefs;
        }
        HRBaseServiceHelper defProcHelper = new HRBaseServiceHelper("pbs_flowdefproc");
        for (DynamicObject entry : workflow.getDynamicObjectCollection("entryentity")) {
            DynamicObject defProc = defProcHelper.loadSingle(entry.getLong("flowdefproc"));
            if (defProc != null) {
                nodeDefs.addAll(defProc.getDynamicObjectCollection("nodeentry"));
            }
        }
        return nodeDefs;
    }

    /** One workflow per key of the map (a "pbs_workflow" id) with its node definitions; missing ones are left out. */
    public java.util.List<WorkflowBo> getWorkflowDefByID(java.util.Map<Long, Long> flowIdMap) {
        java.util.List<WorkflowBo> workflows = new java.util.ArrayList<>();
        HRBaseServiceHelper workflowHelper = new HRBaseServiceHelper("pbs_workflow");
        for (Long workflowId : flowIdMap.keySet()) {
            if (workflowHelper.loadSingle(workflowId) == null) {
                continue;
            }
            java.util.List<FlowDefNodeBo> nodes = new java.util.ArrayList<>();
            for (DynamicObject nodeDef : getAllNodeDefByWorkflowId(workflowId)) {
                nodes.add(new FlowDefNodeBo(nodeDef));
            }
            workflows.add(new WorkflowBo(nodes));
        }
        return workflows;
    }
}
