// Small working replacement of a sibling module (workflow engine, plain stand-in): answers from
// the performance workflow's own node entries ("epa_perfworkflow".entryentity).
package kd.opmc.pbs.business.domain.workflow.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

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
}
