// Small working replacement of a sibling module: the nodes of running flows ("pbs_flowrunode").
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class FlowRuNodeEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowrunode");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject[] queryByRuNodeIds(List<Long> ids) {
        return HELPER.loadDynamicObjectArray(ids.toArray());
    }

    public DynamicObject[] loadRuNodeByIds(List<Long> ids) {
        return HELPER.loadDynamicObjectArray(ids.toArray());
    }

    public DynamicObject queryRuNodeByPk(Long id) {
        return HELPER.loadSingle(id);
    }

    /** The node of the process with the given index, or null. */
    public DynamicObject queryRuNodeByIndex(long procId, int index) {
        QFilter filter = new QFilter("flowruproc", "=", procId).and("index", "=", index);
        return HELPER.queryOne("", new QFilter[]{filter});
    }

    /** All nodes of the processes, by index. */
    public DynamicObject[] queryAllNodeByProcIds(Long[] procIds) {
        return HELPER.query("", new QFilter[]{new QFilter("flowruproc", "in", procIds)}, "index");
    }
}
