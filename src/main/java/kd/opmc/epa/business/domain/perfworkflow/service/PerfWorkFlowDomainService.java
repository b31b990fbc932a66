/*
 * Resolves which workflows linked to a performance workflow are published and of a given type.
 * Both query methods read the flowentry rows, collect their flowid values, and ask
 * WorkFlowEntityService for ids among them with publishstatus "20" and the requested workflowtype.
 * They differ in whether disabled entries count and whether entry rows or bare ids come back. The
 * remaining methods delegate to PerfWorkFlowEntityService.
 */
package kd.opmc.epa.business.domain.perfworkflow.service;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;

public class PerfWorkFlowDomainService {
    public static PerfWorkFlowDomainService getInstance() {
        return ServiceFactory.getService(PerfWorkFlowDomainService.class);
    }

    /**
     * 根据绩效流程id 与流程类型查询对应的工作流集合
     *
     * @param perfWorkFlowId -绩效流程 id
     * @param workFlowType -工作流类型
     * @return 对应工作流dy集合
     */
    public DynamicObjectCollection queryAssFlowById(long perfWorkFlowId, String workFlowType) {
        // If the performance workflow is missing, an empty collection is returned, never null,
        // unlike queryFlowById.
        DynamicObject perfWorkFlow =
                new PerfWorkFlowEntityService().queryOne(perfWorkFlowId);
        if (perfWorkFlow == null) {
            return new DynamicObjectCollection();
        }
        DynamicObjectCollection flowEntry = perfWorkFlow.getDynamicObjectCollection("flowentry");
        // Only entries flagged isenable contribute ids to the workflow query. Although the list is
        // named flowVid, its values come from flowid.
        List<Long> flowVid =  flowEntry.stream().filter(entry -> entry.getBoolean("isenable"))
                .map(flow -> flow.getLong("flowid")).collect(Collectors.toList());
        // 根据 vid 与流程类型 搜索满足条件的 工作流id 集合
        QFilter flowFilter = new QFilter("id","in",flowVid)
                .and("publishstatus","=","20")
                .and("workflowtype","=",workFlowType);
        DynamicObject[] workFlow = new WorkFlowEntityService().query("id", new QFilter[]{flowFilter});
        Set<Long> flowIds = Arrays.stream(workFlow).map(flow -> flow.getLong("id")).collect(Collectors.toSet());
        // Returns the original flow entry rows whose flowid matched a published workflow of the
        // requested type. Example: entries with flowid 10, 20 and 30, where only 20 qualifies,
        // yield just the entry for 20. This final filter ignores isenable, so a disabled entry
        // that shares a matching flowid with an enabled one is kept as well.
        return flowEntry.stream().filter(flow -> flowIds.contains(flow.getLong("flowid")))
                .collect(Collectors.toCollection(DynamicObjectCollection::new));
    }

    public List<Long> queryFlowById(long perfWorkFlowId, String workFlowType) {
        DynamicObject perfWorkFlow =
                new PerfWorkFlowEntityService().queryOne(perfWorkFlowId);
        // Returns null rather than an empty list when the performance workflow is not found, so
        // callers must check for null.
        if (perfWorkFlow == null) {
            return null;
        }
        DynamicObjectCollection flowEntry = perfWorkFlow.getDynamicObjectCollection("flowentry");
        // Unlike queryAssFlowById, disabled entries are included here.
        List<Long> flowVid =  flowEntry.stream()
                .map(flow -> flow.getLong("flowid")).collect(Collectors.toList());
        // 根据 vid 与流程类型 搜索满足条件的 工作流id 集合
        QFilter flowFilter = new QFilter("id","in",flowVid)
                .and("publishstatus","=","20")
                .and("workflowtype","=",workFlowType);
        DynamicObject[] workFlow = new WorkFlowEntityService().query("id", new QFilter[]{flowFilter});
        // The ids returned are those of the workflow records themselves, not of the flow entry
        // rows.
        List<Long> flowIds = Arrays.stream(workFlow).map(flow -> flow.getLong("id")).collect(Collectors.toList());
        return flowIds;
    }

    public DynamicObject loadSingleWorkFlow(long workFlowId) {
        return new PerfWorkFlowEntityService().loadSingle(workFlowId);
    }

    public DynamicObject getSourceDynamicObject(Long boId) {
        return new PerfWorkFlowEntityService().getSourceDynamicObject(boId);
    }
}
