/*
 * Base of the indicator evaluation records: one record per workflow task (flowrutask, with its run
 * node, role and process copied on the record) and indicator, holding the evaluator's score (soe),
 * comment and edit flag, the area instance (area) and the configuration entity of the area the
 * indicator was picked under (areaconfentity). The general, plus/minus and attachment services are
 * views of one table, told apart by that configuration entity, so the helper lives here and the
 * subclasses add only their getInstance.
 *
 * Values: the table is "epa_evalbaseareainedit", the base-area evaluation records the batch submit
 * reads by task and area instance for every indicator area; the configuration-entity filter the
 * callers pass (epa_normalconf, epa_plusminusconf) is what tells the areas apart in it.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

public abstract class AbstractEvalRecordEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_evalbaseareainedit");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 根据流程节点实例查询已处理任务的指标评估记录
     *
     * @param ruNodeId       流程节点实例id
     * @param areaConfEntity 区域配置实体（区分区域）
     */
    public DynamicObject[] queryRecordsByRuNodeId(Long ruNodeId, String areaConfEntity) {
        QFilter nodeFilter = new QFilter("flowrutask.flowrunode", QCP.equals, ruNodeId);
        // As for the summary records, only processed tasks count and co-tasks (iscotask "1") are
        // left out.
        QFilter taskStatusFilter = new QFilter("flowrutask.taskstatus", QCP.equals, FlowRuTaskStatusEnum.PROCESSED.getCode());
        QFilter iscoFilter = new QFilter("flowrutask.iscotask", QCP.equals, "0");
        QFilter areaFilter = new QFilter("areaconfentity", QCP.equals, areaConfEntity);
        // The node-result rows built from these records take the indicator, area, object,
        // activity and process from them.
        return query("id, indicator, flowrurole, soe, area, actevalobj, activity, flowruproc, flowrunode",
                new QFilter[]{nodeFilter, taskStatusFilter, iscoFilter, areaFilter});
    }
}
