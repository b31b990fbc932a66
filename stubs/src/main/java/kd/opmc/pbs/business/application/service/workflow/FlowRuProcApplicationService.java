// Small working replacement of a sibling module: run processes read from the workflow rows of the
// store ("pbs_flowruproc", "pbs_flowrunode", "pbs_flowrurole", "pbs_flowrutask"; see
// FlowRunSupDomainService), and task submission through FlowRuProcDomainService.
package kd.opmc.pbs.business.application.service.workflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuRoleBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.business.domain.workflow.vo.NodeIdAndTaskIdMapVO;

public class FlowRuProcApplicationService {

    private static final HRBaseServiceHelper PROC = new HRBaseServiceHelper("pbs_flowruproc");
    private static final HRBaseServiceHelper NODE = new HRBaseServiceHelper("pbs_flowrunode");
    private static final HRBaseServiceHelper TASK = new HRBaseServiceHelper("pbs_flowrutask");

    /** The definition node of the task's run node (pbs_flowrutask.flowrunode.flownodedef). */
    public Long queryDefNodeByTaskId(Long taskId) {
        DynamicObject task = new HRBaseServiceHelper("pbs_flowrutask").queryOne(taskId);
        return task == null ? 0L : task.getLong("flowrunode.flownodedef.id");
    }

    public DynamicObject[] queryProcByEvaObjIds(List<Long> evalObjIds) {
        return PROC.query("", new QFilter[]{new QFilter("actevalobj", "in", evalObjIds)});
    }

    public DynamicObject[] queryProcByProcIds(List<Long> procIds) {
        return PROC.loadDynamicObjectArray(procIds.toArray());
    }

    public DynamicObject[] queryAllNodeByProcId(long procId) {
        return NODE.query("", new QFilter[]{new QFilter("flowruproc", "=", procId)}, "index");
    }

    public DynamicObject[] queryTaskByIds(List<Long> taskIds) {
        return TASK.loadDynamicObjectArray(taskIds.toArray());
    }

    /** The tasks among the given ones that can no longer be handled (processed, returned, expired, ...). */
    public DynamicObject[] queryNoOperateTasksById(List<Long> taskIds) {
        List<String> operable = Arrays.asList(FlowRuTaskStatusEnum.PENDING.getCode(), FlowRuTaskStatusEnum.PROCESSING.getCode(),
                FlowRuTaskStatusEnum.WAITING.getCode(), FlowRuTaskStatusEnum.BE_WAITTING.getCode());
        QFilter filter = new QFilter("id", "in", taskIds).and("taskstatus", "not in", operable);
        return TASK.query("id, taskstatus", new QFilter[]{filter});
    }

    public Map<Long, Boolean> submitTask(List<Long> taskIds) {
        return new FlowRuProcDomainService().submitTask(taskIds);
    }

    /** The run nodes of the tasks, and the run node of each task. */
    public NodeIdAndTaskIdMapVO getNodeIdAndTaskIdMapVO(List<Long> taskIds) {
        Map<Long, Long> taskNodeIdMap = new LinkedHashMap<>(16);
        List<Long> nodeIds = new ArrayList<>();
        for (DynamicObject task : TASK.loadDynamicObjectArray(taskIds.toArray())) {
            long nodeId = task.getLong("flowrunode.id");
            taskNodeIdMap.put(task.getLong("id"), nodeId);
            if (!nodeIds.contains(nodeId)) {
                nodeIds.add(nodeId);
            }
        }
        return new NodeIdAndTaskIdMapVO(nodeIds, taskNodeIdMap);
    }

    /** The run node with its node definition and its roles (by turnover sort) with their definition roles. */
    public FlowRuNodeBo getRuNodeInstance(long ruNodeId) {
        DynamicObject node = NODE.loadSingle(ruNodeId);
        if (node == null) {
            return null;
        }
        DynamicObject[] defNodes = new FlowDefNodeEntityService()
                .getFlowDefNode(Collections.singletonList(node.getLong("flownodedef.id")));
        HRBaseServiceHelper defRoleHelper = new HRBaseServiceHelper("pbs_flowdefrole");
        List<FlowRuRoleBo> roles = new ArrayList<>();
        for (DynamicObject role : new HRBaseServiceHelper("pbs_flowrurole").query("",
                new QFilter[]{new QFilter("flowrunode", "=", ruNodeId)}, "turnoversort")) {
            roles.add(new FlowRuRoleBo(defRoleHelper.loadSingle(role.getLong("flowdefrole.id"))));
        }
        return new FlowRuNodeBo(defNodes.length == 0 ? null : defNodes[0], roles);
    }

    /** Whether the task's node is the last node (highest index) of its process. */
    public boolean isFormulateLastTask(Long taskId) {
        DynamicObject task = TASK.loadSingle(taskId);
        if (task == null) {
            return false;
        }
        DynamicObject node = NODE.loadSingle(task.getLong("flowrunode.id"));
        DynamicObject[] nodes = queryAllNodeByProcId(task.getLong("flowruproc.id"));
        return node != null && nodes.length > 0 && nodes[nodes.length - 1].getLong("id") == node.getLong("id");
    }

    /** The definition role of the task's role. */
    public DynamicObject queryNodeRoleByTask(Long taskId) {
        return new FlowRunSupDomainService().queryNodeRoleByTask(taskId);
    }
}
