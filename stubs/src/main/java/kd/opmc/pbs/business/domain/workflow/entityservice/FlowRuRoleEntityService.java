// Small working replacement of a sibling module: the roles of running flow nodes ("pbs_flowrurole").
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;

public class FlowRuRoleEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowrurole");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject[] queryByRuRoleIds(List<Long> ids) {
        return HELPER.loadDynamicObjectArray(ids.toArray());
    }

    public DynamicObject[] queryByPkValue(List<Long> ids) {
        return HELPER.loadDynamicObjectArray(ids.toArray());
    }

    /**
     * Ids of the roles whose node has the given index (seq) in one of the given processes.
     */
    public List<Long> queryByRuNodeIndexAndRuProc(Object seq, List<Long> procIds) {
        QFilter filter = new QFilter("flowrunode.flowruproc", "in", procIds).and("flowrunode.index", "=", seq);
        return Arrays.stream(HELPER.query("id", new QFilter[]{filter}))
                .map(role -> role.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Roles of the given nodes that are in the given status.
     */
    public DynamicObject[] queryRuRoleByNodeIdsAndRoleStatus(Collection<Long> nodeIds, FlowRuRoleStatusEnum status) {
        QFilter filter = new QFilter("flowrunode", "in", nodeIds).and("rolestatus", "=", status.getCode());
        return HELPER.loadDynamicObjectArray(new QFilter[]{filter});
    }
}
