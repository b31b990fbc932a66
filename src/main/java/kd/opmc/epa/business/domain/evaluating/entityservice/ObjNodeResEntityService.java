/*
 * Node results of evaluation objects: one row per object (actevalobj) and run node (flowrunode),
 * with the node's total score (sont), the activity and the process (flowruproc) of the node.
 * Saving a node's result updates that row or adds it; the other queries read the results of a
 * process or of given objects.
 *
 * Values: the code names no entity for these results; "epa_objnoderes" is chosen in the module's
 * style, beside epa_objgennoderes and epa_objaddsubnoderes.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class ObjNodeResEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_objnoderes");

    /**
     * The run nodes of the workflow, read for the process a node belongs to.
     */
    private static final HRBaseServiceHelper RU_NODE_HELPER = new HRBaseServiceHelper("pbs_flowrunode");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 保存评估对象在流程节点实例上的节点结果（已有则更新）
     */
    public void saveNodeRes(DynamicObject actEvalObj, BigDecimal sont, Long ruNodeId) {
        Long actEvalObjId = actEvalObj.getLong("id");
        QFilter filter = new QFilter("actevalobj", QCP.equals, actEvalObjId).and("flowrunode", QCP.equals, ruNodeId);
        DynamicObject nodeRes = loadDynamicObject(new QFilter[]{filter});
        if (nodeRes == null) {
            nodeRes = generateEmptyDynamicObject();
            nodeRes.set("actevalobj", actEvalObjId);
            nodeRes.set("activity", actEvalObj.getLong("activity.id"));
            nodeRes.set("flowrunode", ruNodeId);
            DynamicObject ruNode = RU_NODE_HELPER.queryOne("flowruproc", ruNodeId);
            nodeRes.set("flowruproc", ruNode == null ? null : ruNode.getLong("flowruproc"));
        }
        // A null result is stored as null, so a node whose score was cleared loses its old value.
        nodeRes.set(AssessScoreAbbrEnum.SONT.getCode(), sont);
        saveOne(nodeRes);
    }

    /**
     * 流程实例的节点结果
     */
    public DynamicObject[] queryNodeResByProcId(Long ruProcId) {
        QFilter filter = new QFilter("flowruproc", QCP.equals, ruProcId);
        return queryOriginalArray("id, sont, flowrunode", new QFilter[]{filter});
    }

    /**
     * 评估对象的节点结果
     */
    public DynamicObject[] querySontByActObjId(List<Long> actObjIds) {
        QFilter filter = new QFilter("actevalobj", QCP.in, actObjIds);
        return query("id, actevalobj, flowrunode, sont", new QFilter[]{filter});
    }
}
