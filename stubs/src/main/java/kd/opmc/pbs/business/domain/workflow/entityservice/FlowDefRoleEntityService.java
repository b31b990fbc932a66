// Small working replacement of a sibling module: the roles of workflow definition nodes
// ("pbs_flowdefrole": flowdefnode, name, confjson, reviewercanedit).
package kd.opmc.pbs.business.domain.workflow.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class FlowDefRoleEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowdefrole");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject[] getDefRoleByDefNodeId(Long defNodeId) {
        return HELPER.query("", new QFilter[]{new QFilter("flowdefnode", "=", defNodeId)}, "id");
    }
}
