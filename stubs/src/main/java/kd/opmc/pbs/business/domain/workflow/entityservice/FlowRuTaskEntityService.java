// Small working replacement of a sibling module: the tasks of running flows ("pbs_flowrutask").
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class FlowRuTaskEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowrutask");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject[] queryTaskByPks(List<Long> ids) {
        return HELPER.loadDynamicObjectArray(ids.toArray());
    }

    public DynamicObject queryTaskByPk(Long id) {
        return HELPER.loadSingle(id);
    }

    public DynamicObject[] loadTasksByCusFilter(QFilter filter) {
        return HELPER.loadDynamicObjectArray(new QFilter[]{filter});
    }

    /** The tasks of the processes in the given states, on the given (current) nodes. */
    public DynamicObject[] loadTasksByProcIdsAndStatus(List<Long> procIds, List<String> statuses, List<Long> nodeIds) {
        QFilter filter = new QFilter("flowruproc", "in", procIds).and("taskstatus", "in", statuses)
                .and("flowrunode", "in", nodeIds);
        return HELPER.loadDynamicObjectArray(new QFilter[]{filter});
    }
}
