/*
 * Node results of the general-area indicators (see AbstractNodeResEntityService), read per run
 * node for the node and process score calculation and per evaluation object when results are
 * reset.
 *
 * Values: the code names no entity for these results; "epa_objgennoderes" is chosen in the
 * module's style, beside epa_objgenareains and epa_objgenareaind.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;

public class ObjGenNodeResEntityService extends AbstractNodeResEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_objgennoderes");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 流程节点实例的节点结果；加权计分时同时带出指标的实际权重
     */
    public DynamicObject[] queryNodeResByRuNodeId(Long ruNodeId, ScoreCalcWayEnum calcWayEnum) {
        QFilter qFilter = new QFilter("flowrunode", QCP.equals, ruNodeId);
        // Only the weighting way scales a result by its indicator's weight, so only then is the
        // weight read; for example SUM gives "id, area, son, indicator".
        String selectFields = ScoreCalcWayEnum.WEIGHT == calcWayEnum ? "id, area, son, indicator, indicator.realweight"
                : "id, area, son, indicator";
        return query(selectFields, new QFilter[]{qFilter});
    }

    /**
     * 多个流程节点实例的节点结果
     */
    public DynamicObject[] queryNodeResByRuNodeId(Set<Long> ruNodeIds) {
        QFilter qFilter = new QFilter("flowrunode", QCP.in, ruNodeIds);
        return query("id, area, son, indicator.id, indicator.realweight, flowrunode", new QFilter[]{qFilter});
    }

    /**
     * 评估对象的节点结果
     */
    public DynamicObject[] querySonByActObjId(List<Long> actObjIds) {
        QFilter qFilter = new QFilter("actevalobj", QCP.in, actObjIds);
        return query("id, actevalobj.id, flowrunode.index, son", new QFilter[]{qFilter});
    }
}
