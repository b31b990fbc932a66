/*
 * Domain service of interview objects (epa_interobj): the objects of an interview activity, their
 * interview flows and flow instances, the handlers of those flows, and their interview status.
 * Reads go through InterviewObjEntityService and the workflow module's services; status changes,
 * task rollback, handler changes and deletion write through the same. PreProcessInstance creates
 * the flow instances of newly added objects in advance, through SyncFlowPreInstanceService.
 *
 * Values: interstatus "10" (InterActStatusEnum.TO_BE) marks an object still to be interviewed, as
 * new objects are written; a finished interview is InterStatusEnum.FINISHED, whose code the code
 * leaves open.
 */
package kd.opmc.epa.business.domain.interview.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewObjEntityService;
import kd.opmc.epa.business.domain.interview.enums.InterActStatusEnum;
import kd.opmc.epa.business.domain.interview.enums.InterStatusEnum;
import kd.opmc.epa.business.domain.interview.service.flow.SyncFlowPreInstanceService;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.sdk.opmc.pbs.business.workflow.model.FlowValidateResultBo;
import kd.sdk.opmc.pbs.business.workflow.model.RollbackParamBo;

/**
 * <p>绩效结果面谈对象领域服务</p>
 */
public class InterviewObjDomainService {

    /**
     * 面谈对象流程预创建
     *
     * @param interObjs 已保存的面谈对象
     */
    public void PreProcessInstance(DynamicObject[] interObjs) {
        // A new SyncFlowPreInstanceService is created on each call, so no service state is carried
        // from one batch to the next.
        new SyncFlowPreInstanceService().preInstance(interObjs);
    }

    /**
     * 分流待面谈对象
     *
     * @param activityId 面谈活动id
     * @return k:面谈流程id,v:待面谈对象人数
     */
    public Map<Object, Long> queryInterviewFlowsMap(Long activityId) {
        // Only objects still at the to-be status count, so objects already started or finished do
        // not add to any flow's total.
        QFilter filter = new QFilter("interact", "=", activityId)
                .and("interstatus", "=", InterActStatusEnum.TO_BE.getCode());
        DynamicObject[] objs = new InterviewObjEntityService().query("id, interflow", new QFilter[]{filter});
        // Each object is keyed by its interflow id, and the objects of each flow are counted. For
        // example, three to-be objects, two on flow 100 and one on flow 200, give {100=2, 200=1}.
        // The key is cast to Object to fit the Map<Object, Long> return type.
        return Arrays.stream(objs).collect(Collectors.groupingBy(obj -> (Object) obj.getLong("interflow.id"), Collectors.counting()));
    }

    public DynamicObject[] queryFlowByPkValue(Set<Object> pkValues) {
        // Passes the ids straight to the workflow module. Lookups and what comes back are left to
        // WorkFlowEntityService.
        return new WorkFlowEntityService().getWorkflowById(pkValues);
    }

    public DynamicObject queryFlowProcPkValue(Long pkValue) {
        return new FlowDefProcEntityService().getFlowDefProcByPkValue(pkValue);
    }

    /**
     * 根据主键集合获取面谈对象
     *
     * @param objIds 面谈对象id
     * @return k:面谈对象id,v:面谈对象
     */
    public Map<Long, DynamicObject> queryEvalObjById(List<Long> objIds) {
        QFilter idFilter = new QFilter("id", "in", objIds);
        // Only the listed fields are selected, so a caller that needs any other field of these
        // objects must query again.
        DynamicObject[] objDys = new InterviewObjEntityService().query(
                "employee, evalobj, interact, interstatus, interflow, interflowins", new QFilter[]{idFilter});
        // The merge function keeps the later row when two rows share an id. Without it,
        // Collectors.toMap would throw IllegalStateException on a duplicate key.
        return Arrays.stream(objDys).collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity(), (v1, v2) -> v2));
    }

    /**
     * 获取面谈人
     *
     * @param roleIds 面谈任务的role id
     * @return k：role id ； v：面谈人名称(工号)，多人以逗号分隔
     */
    public Map<Long, String> queryHandler(List<Long> roleIds) {
        // Only roles that appear in the handler map get an entry, so a role id missing from that
        // map is also missing from the result.
        Map<Long, String> handlerNameMap = new HashMap<>(16);
        Map<Long, List<DynamicObject>> handlerMap = new FlowHandlerDomainService().queryHandlerByRuleIds(roleIds);
        for (Map.Entry<Long, List<DynamicObject>> entry : handlerMap.entrySet()) {
            // Handlers are written as name(number), joined by commas; a role without handlers
            // gets "".
            String names = ObjectUtils.isEmpty(entry.getValue()) ? "" : entry.getValue().stream()
                    .filter(handler -> handler != null)
                    .map(handler -> handler.getString("name") + String.format("(%s)", handler.getString("number")))
                    .collect(Collectors.joining(","));
            handlerNameMap.put(entry.getKey(), names);
        }
        return handlerNameMap;
    }

    /**
     * 完成面谈
     *
     * @param intObjIds 面谈对象id
     */
    public void finishIntview(List<Long> intObjIds) {
        InterviewObjEntityService entityService = new InterviewObjEntityService();
        // Loads whole objects rather than a few fields, because the later save writes the full
        // object back.
        DynamicObject[] interObjs = entityService.loadDynamicObjectArray(intObjIds.toArray());
        // One user id and one timestamp are taken before the loop. Every object in the batch
        // therefore gets the same modifier and modifytime.
        long userId = UserServiceHelper.getCurrentUserId();
        Date now = new Date();
        for (DynamicObject interObj : interObjs) {
            interObj.set("interstatus", InterStatusEnum.FINISHED.getStatus());
            interObj.set("modifier", userId);
            interObj.set("modifytime", now);
        }
        // A single save call writes the whole batch after all status fields have been set.
        entityService.save(interObjs);
    }

    /**
     * 退回到指定任务
     *
     * @param rollbackParamBos 退回参数
     * @return 退回结果
     */
    public FlowValidateResultBo rollbackTask(List<RollbackParamBo> rollbackParamBos) {
        // The result carries the outcome of the workflow module's checks, so callers must read it
        // to learn whether the rollback happened.
        return new FlowRuSecondDomainService().rollbackToSpecifiedTask(rollbackParamBos);
    }

    /**
     * 判断活动下是否存在待面谈的考核对象
     *
     * @param activityId 面谈活动id
     */
    public boolean isExistsTobeInterObjByActId(Long activityId) {
        // Uses the same filter as queryInterviewFlowsMap but only asks whether a row exists, so
        // nothing is loaded.
        QFilter filter = new QFilter("interact", "=", activityId)
                .and("interstatus", "=", InterActStatusEnum.TO_BE.getCode());
        return new InterviewObjEntityService().isExists(new QFilter[]{filter});
    }

    /**
     * 删除面谈对象及其面谈流程实例
     *
     * @param interObjs 面谈对象
     */
    public void deleteInterObj(DynamicObject[] interObjs) {
        // A null or empty array returns at once, and neither the workflow instances nor the
        // objects are touched.
        if (ObjectUtils.isEmpty(interObjs)) {
            return;
        }
        List<Long> procIds = new ArrayList<>(interObjs.length);
        List<Long> objIds = new ArrayList<>(interObjs.length);
        for (DynamicObject interObj : interObjs) {
            objIds.add(interObj.getLong("id"));
            // An object with no flow instance gives 0. It is left out here, so deleteRunProc
            // receives only real instance ids.
            long procId = interObj.getLong("interflowins.id");
            if (procId != 0L) {
                procIds.add(procId);
            }
        }
        // Instances are deleted before the objects. If deleteRunProc throws, the objects are not
        // deleted, because that call comes later.
        if (!procIds.isEmpty()) {
            new FlowRuSecondDomainService().deleteRunProc(procIds);
        }
        new InterviewObjEntityService().delete(objIds);
    }

    /**
     * 面谈活动中某一面谈流程在指定节点序号上的流程角色
     *
     * @param activityId 面谈活动id
     * @param seq        流程节点序号
     * @param flowId     面谈流程id
     */
    public List<Long> queryFormulatorByListDefaultFilter(Long activityId, Object seq, long flowId) {
        QFilter filter = new QFilter("interact", "=", activityId).and("interflow", "=", flowId);
        // Both the activity and the flow are filtered on, so objects of the same activity on other
        // flows are excluded.
        DynamicObject[] objDys = new InterviewObjEntityService().query("id, interflowins", new QFilter[]{filter});
        // Unlike getFlowInfoByObjIds, ids of 0 are not filtered out here. They are passed on to
        // the role query as they are.
        List<Long> procIds = Arrays.stream(objDys).map(obj -> obj.getLong("interflowins.id")).collect(Collectors.toList());
        return new FlowRuRoleEntityService().queryByRuNodeIndexAndRuProc(seq, procIds);
    }

    /**
     * 修改流程办理人
     *
     * @param dataEntities 面谈任务
     * @param handlerInfo  办理人（键 handlers）
     * @return 修改结果
     */
    public List<AssignHandlerVO> modifyHandlerAfterStartProcess(List<ExtendedDataEntity> dataEntities, Map<String, List<Long>> handlerInfo) {
        // One DTO is built per task. The task id, role id and evaluation object are read from the
        // task and its flow records.
        List<AssignHandlerParamDTO> handlerParamDTOs = new ArrayList<>(dataEntities.size());
        for (ExtendedDataEntity task : dataEntities) {
            DynamicObject taskDy = task.getDataEntity();
            AssignHandlerParamDTO dto = new AssignHandlerParamDTO();
            dto.setTaskId(taskDy.getLong("id"));
            dto.setRoleId(taskDy.getLong("flowrurole.id"));
            dto.setActevaObj(taskDy.getLong("flowruproc.actevalobj"));
            // Every task gets the same handler list.
            dto.setHandlerIds(handlerInfo.get("handlers"));
            // The hand type is always 1 here. No other value is ever set by this method.
            dto.setHandType((short) 1);
            handlerParamDTOs.add(dto);
        }
        // All DTOs go in one batch call, and one AssignHandlerVO list describes the outcome for
        // the whole batch.
        return new FlowHandlerBatchDomainService().modifyHandlerAfterStartProcess(handlerParamDTOs);
    }

    /**
     * 面谈对象的流程进度信息
     *
     * @param objIds 面谈对象id
     * @return k:面谈对象id,v:流程进度
     */
    public Map<Long, String> getFlowInfoByObjIds(List<Long> objIds) {
        QFilter idFilter = new QFilter("id", "in", objIds);
        DynamicObject[] objDys = new InterviewObjEntityService().query("id, interflowins", new QFilter[]{idFilter});
        // Zero ids, meaning objects without a flow instance, are dropped before the progress
        // lookup.
        List<Long> procIds = Arrays.stream(objDys).map(obj -> obj.getLong("interflowins.id"))
                .filter(procId -> procId != 0L).collect(Collectors.toList());
        return new FlowHandlerDomainService().getActEvaObjProcessInfo(procIds);
    }

    public DynamicObject[] queryFLowRuRoleById(Long[] roleIdList) {
        // Arrays.asList wraps the array as a fixed-size list, and a null array throws
        // NullPointerException here.
        return new FlowRuRoleEntityService().queryByPkValue(Arrays.asList(roleIdList));
    }

    /**
     * 面谈活动下各面谈状态的对象数
     *
     * @param activityId 面谈活动id
     * @return k:面谈状态,v:对象数
     */
    public Map<String, Integer> queryObjCountGroupByStatus(Long activityId) {
        QFilter filter = new QFilter("interact", "=", activityId);
        DynamicObject[] objDys = new InterviewObjEntityService().query("id, interstatus", new QFilter[]{filter});
        // Counts objects per interstatus. The reducer sums 1 per object, which gives Integer
        // counts rather than the Long counts of Collectors.counting. For example, statuses "10",
        // "10" and "30" give {"10"=2, "30"=1}.
        return Arrays.stream(objDys).collect(Collectors.groupingBy(obj -> obj.getString("interstatus"),
                Collectors.reducing(0, obj -> 1, Integer::sum)));
    }

    /**
     * 多个面谈活动下各面谈状态的对象数
     *
     * @param interactIds 面谈活动id
     * @return k:面谈活动id,v:(k:面谈状态,v:对象数)，没有对象的活动不在其中
     */
    public Map<Long, Map<String, Integer>> queryCountByInteractId(List<Long> interactIds) {
        QFilter filter = new QFilter("interact", "in", interactIds);
        DynamicObject[] objDys = new InterviewObjEntityService().query("id, interact, interstatus", new QFilter[]{filter});
        // Objects are grouped by activity id first and then by status within each activity. For
        // example, activity 1 with two "10" objects and activity 2 with one "30" object gives
        // {1={"10"=2}, 2={"30"=1}}.
        return Arrays.stream(objDys).collect(Collectors.groupingBy(obj -> obj.getLong("interact.id"),
                Collectors.groupingBy(obj -> obj.getString("interstatus"),
                        Collectors.reducing(0, obj -> 1, Integer::sum))));
    }
}
