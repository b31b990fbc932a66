// Small working replacement of a sibling module (workflow engine, plain stand-in): handler changes on
// "pbs_flowrutask" rows. Adding handlers records a pending task per handler in the request's role
// (for a cross evaluation with the request's indicator as its entry); deleting one expires the task.
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

public class FlowHandlerBatchDomainService {

    /**
     * Each task found takes the first handler of its request as its handler; one result per task.
     */
    public List<AssignHandlerVO> modifyHandlerAfterStartProcess(List<AssignHandlerParamDTO> params) {
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("pbs_flowrutask");
        List<AssignHandlerVO> result = new ArrayList<>(params.size());
        for (AssignHandlerParamDTO param : params) {
            DynamicObject task = taskHelper.loadSingle(param.getTaskId());
            if (task == null || param.getHandlerIds() == null || param.getHandlerIds().isEmpty()) {
                continue;
            }
            DynamicObject handler = new DynamicObject("bos_user");
            handler.set("id", param.getHandlerIds().get(0));
            task.set("handler", handler);
            taskHelper.saveOne(task);
            AssignHandlerVO vo = new AssignHandlerVO();
            vo.setId(param.getTaskId());
            vo.setTaskId(param.getTaskId());
            result.add(vo);
        }
        return result;
    }

    private static final HRBaseServiceHelper TASK = new HRBaseServiceHelper("pbs_flowrutask");

    public List<AssignHandlerVO> addHandlerAfterStartProcess(List<AssignHandlerParamDTO> params) {
        return add(params, false);
    }

    public List<AssignHandlerVO> addHandlerCrossAfterStartProcess(List<AssignHandlerParamDTO> params) {
        return add(params, true);
    }

    public List<AssignHandlerVO> deleteHandlerAfterStartProcess(List<AssignHandlerParamDTO> params) {
        return expire(params);
    }

    public List<AssignHandlerVO> deleteHandlerCrossAfterStartProcess(List<AssignHandlerParamDTO> params) {
        return expire(params);
    }

    /** As modifyHandlerAfterStartProcess, each result carrying the request's id. */
    public List<AssignHandlerVO> modifyHandlerCrossAfterStartProcess(List<AssignHandlerParamDTO> params) {
        List<AssignHandlerVO> result = new ArrayList<>(params.size());
        for (AssignHandlerParamDTO param : params) {
            for (AssignHandlerVO vo : modifyHandlerAfterStartProcess(java.util.Collections.singletonList(param))) {
                vo.setId(param.getId());
                result.add(vo);
            }
        }
        return result;
    }

    /** A pending task per handler, in the node and process of the request's task or else of its role. */
    private static List<AssignHandlerVO> add(List<AssignHandlerParamDTO> params, boolean cross) {
        List<AssignHandlerVO> result = new ArrayList<>();
        HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("pbs_flowrurole");
        HRBaseServiceHelper nodeHelper = new HRBaseServiceHelper("pbs_flowrunode");
        for (AssignHandlerParamDTO param : params) {
            DynamicObject base = param.getTaskId() == null ? null : TASK.loadSingle(param.getTaskId());
            long roleId = base != null ? base.getLong("flowrurole.id") : (param.getRoleId() == null ? 0L : param.getRoleId());
            DynamicObject role = roleHelper.loadSingle(roleId);
            long nodeId = base != null ? base.getLong("flowrunode.id") : (role == null ? 0L : role.getLong("flowrunode.id"));
            DynamicObject node = nodeHelper.loadSingle(nodeId);
            if (node == null || param.getHandlerIds() == null) {
                continue;
            }
            for (Long handlerId : param.getHandlerIds()) {
                DynamicObject task = TASK.generateEmptyDynamicObject();
                task.set("flowruproc", node.getLong("flowruproc.id"));
                task.set("flowrunode", nodeId);
                task.set("flowrurole", roleId);
                task.set("activity", base == null ? null : base.get("activity"));
                DynamicObject handler = new DynamicObject("bos_user");
                handler.set("id", handlerId);
                task.set("handler", handler);
                task.set("taskstatus", FlowRuTaskStatusEnum.PENDING.getCode());
                if (cross) {
                    task.set("iscrossevaluate", Boolean.TRUE);
                    task.getDynamicObjectCollection("entryentity").addNew().set("indicatorid", param.getIndicatorId());
                }
                TASK.saveOne(task);
                AssignHandlerVO vo = new AssignHandlerVO();
                vo.setId(param.getId() == null ? task.getLong("id") : param.getId());
                vo.setTaskId(task.getLong("id"));
                result.add(vo);
            }
        }
        return result;
    }

    private static List<AssignHandlerVO> expire(List<AssignHandlerParamDTO> params) {
        List<AssignHandlerVO> result = new ArrayList<>();
        for (AssignHandlerParamDTO param : params) {
            DynamicObject task = param.getTaskId() == null ? null : TASK.loadSingle(param.getTaskId());
            if (task == null) {
                continue;
            }
            task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
            TASK.saveOne(task);
            AssignHandlerVO vo = new AssignHandlerVO();
            vo.setId(param.getId() == null ? param.getTaskId() : param.getId());
            vo.setTaskId(param.getTaskId());
            result.add(vo);
        }
        return result;
    }
}
