// Small working replacement of a sibling module: the workflow definitions ("pbs_workflow") for other modules.
package kd.opmc.pbs.business.application.service.workflow;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class WorkFlowApplicationService {

    /** The workflows of the given (version) ids. */
    public DynamicObject[] getWorkflowsByVid(List<Long> flowIds) {
        return new HRBaseServiceHelper("pbs_workflow").loadDynamicObjectArray(flowIds.toArray());
    }
}
