/*
 * Base of the indicator node results: one row per run node (flowrunode) and indicator, with the
 * node score of the indicator (son) averaged over each role's evaluation records and weighted by
 * role, plus the area instance, evaluation object, activity and process the records came from. A
 * node's results are rebuilt as a whole: the rows made from the records replace every earlier row
 * of that node.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public abstract class AbstractNodeResEntityService extends BaseOpmcEntityService {

    /**
     * 根据指标评估记录生成节点结果（未保存）
     */
    public DynamicObject generateNodeRes(DynamicObject record, BigDecimal son) {
        DynamicObject nodeRes = generateEmptyDynamicObject();
        nodeRes.set("indicator", record.get("indicator"));
        nodeRes.set("area", record.get("area"));
        nodeRes.set("actevalobj", record.get("actevalobj"));
        nodeRes.set("activity", record.get("activity"));
        nodeRes.set("flowruproc", record.get("flowruproc"));
        nodeRes.set(AssessScoreAbbrEnum.SON.getCode(), son);
        return nodeRes;
    }

    /**
     * 保存节点结果：先删除该流程节点实例原有的结果
     */
    public void saveNodeRes(DynamicObject[] nodeRes, Long ruNodeId) {
        deleteByFilter(new QFilter[]{new QFilter("flowrunode", QCP.equals, ruNodeId)});
        for (DynamicObject res : nodeRes) {
            res.set("flowrunode", ruNodeId);
        }
        save(nodeRes);
    }
}
