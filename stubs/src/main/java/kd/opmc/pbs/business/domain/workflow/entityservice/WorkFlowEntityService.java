// Small working replacement of a sibling module: the workflow definitions ("pbs_workflow").
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class WorkFlowEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_workflow");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject[] getWorkflowById(Set<Object> ids) {
        return HELPER.loadDynamicObjectArray(ids.toArray());
    }
}
