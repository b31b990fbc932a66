// Small working replacement of a sibling module: the node definitions of the workflows, the "nodeentry" rows of their process definitions (see FlowDefProcDomainService.getAllNodeDefByWorkflowId).
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;

public class FlowDefNodeEntityService {

    /** Workflow id to all node definitions of that workflow. */
    public Map<Long, DynamicObjectCollection> batchGetAllNodeDefByWorkflowIds(Set<Long> workflowIds) {
        Map<Long, DynamicObjectCollection> nodeDefs = new HashMap<>(workflowIds.size());
        FlowDefProcDomainService flowDefProcDomainService = new FlowDefProcDomainService();
        for (Long workflowId : workflowIds) {
            nodeDefs.put(workflowId, flowDefProcDomainService.getAllNodeDefByWorkflowId(workflowId));
        }
        return nodeDefs;
    }

    /** The node definitions of the given ids, found among the "nodeentry" rows of all process definitions. */
    public DynamicObject[] getFlowDefNode(List<Long> ids) {
        List<DynamicObject> nodes = new ArrayList<>();
        for (DynamicObject defProc : new HRBaseServiceHelper("pbs_flowdefproc").query("", null)) {
            for (DynamicObject node : defProc.getDynamicObjectCollection("nodeentry")) {
                if (ids.contains(node.getLong("id"))) {
                    nodes.add(node);
                }
            }
        }
        return nodes.toArray(new DynamicObject[0]);
    }
}
