/*
 * Node results of the plus/minus-area indicators (see AbstractNodeResEntityService), read per run
 * node for the node and process score calculation and per evaluation object when results are
 * reset.
 *
 * Values: the code names no entity for these results; "epa_objaddsubnoderes" is chosen in the
 * module's style, beside epa_objaddsubareains.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ObjAddSubNodeResEntityService extends AbstractNodeResEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_objaddsubnoderes");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 流程节点实例的节点结果
     */
    public DynamicObject[] queryNodeResByRuNodeId(Long ruNodeId) {
        QFilter qFilter = new QFilter("flowrunode", QCP.equals, ruNodeId);
        return query("id, area, son, indicator", new QFilter[]{qFilter});
    }

    /**
     * 多个流程节点实例的节点结果
     */
    public DynamicObject[] queryNodeResByRuNodeId(Set<Long> ruNodeIds) {
        QFilter qFilter = new QFilter("flowrunode", QCP.in, ruNodeIds);
        return query("id, area, son, indicator.id, flowrunode", new QFilter[]{qFilter});
    }

    /**
     * 评估对象的节点结果
     */
    public DynamicObject[] querySonByActObjId(List<Long> actObjIds) {
        QFilter qFilter = new QFilter("actevalobj", QCP.in, actObjIds);
        return query("id, actevalobj.id, flowrunode.index, son", new QFilter[]{qFilter});
    }
}
