/*
 * Checks a batch of indicator submission tasks and sorts each one into either user-facing error
 * messages or the lists of evaluation objects and tasks that may be submitted. onBatchSubmitCheck
 * reads all its inputs from the event args: tasks, lock list, flow records, evaluation objects,
 * rule form and lookup maps. It writes its results back into the same args through the message
 * list, the success-object list and the can-submit-task list. Each task passes through a fixed
 * order of checks: expiry, flow record lookup, status "20" or "30", lock, required fields, custom
 * required fields, and finally the indicator rules.
 */
package kd.opmc.epa.business.task.extpoint.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.evaluating.service.ActEvalObjDetailDomainService;
import kd.opmc.epa.business.task.SubmitBatchIndicatorTask;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuRoleBo;
import kd.opmc.pbs.common.constants.NodeTypeConstants;
import kd.sdk.opmc.epa.business.extpoint.IndicatorBatchSubmitExtPlugin;
import kd.sdk.opmc.epa.business.extpoint.args.IndicatorBatchSubmitEventArgs;

public class IndicatorBatchSubmitExtPluginImpl implements IndicatorBatchSubmitExtPlugin {

    /**
     * Entries from this class are logged under SubmitBatchIndicatorTask's logger name.
     */
    private static final Log LOG = LogFactory.getLog(SubmitBatchIndicatorTask.class);

    /**
     * 是否为待指标提交 结束点
     */
    private boolean isIndicatorLastNode(Long taskId) {
        // Delegates to a fresh FlowRuProcApplicationService instance on every call.
        return new FlowRuProcApplicationService().isFormulateLastTask(taskId);
    }

    /**
     * 根据id获取流程记录
     */
    private DynamicObject getFlowRuProcById(Long flowruprocId, List<DynamicObject> objects) {
        // Linear scan that skips null entries and returns the first record whose id matches, or
        // null when none does.
        for (DynamicObject dy : objects) {
            // flowruprocId is unboxed for the == comparison, so a null id would throw a
            // NullPointerException.
            if (dy != null && flowruprocId == dy.getLong("id")) {
                return dy;
            }
        }
        return null;
    }

    /**
     * 获取审核角色，是否可编辑
     */
    private boolean isReviewerCanEdit(Long taskId) {
        //获取任务节点角色信息
        DynamicObject nodeRole = new FlowRuProcApplicationService().queryNodeRoleByTask(taskId);
        // When no node role is found, the method logs a warning and falls back to treating the
        // reviewer as able to edit.
        if (HRObjectUtils.isEmpty(nodeRole)) {
            LOG.warn("nodeRole is empty!");
            return true;
        } else {
            return nodeRole.getBoolean("reviewercanedit");
        }
    }

    @Override
    public void onBatchSubmitCheck(IndicatorBatchSubmitEventArgs indicatorBatchSubmitEventArgs) {
        DynamicObject[] taskDys = indicatorBatchSubmitEventArgs.getTaskDynamicObjects();
        Map<Long, DynamicObject> taskIdUserDyMap = indicatorBatchSubmitEventArgs.getTaskIdUserDynamicObjectMap();
        List<Long> lockedTaskList = indicatorBatchSubmitEventArgs.getLockedTaskList();
        Map<Long, String> personNameAndNumberMap = indicatorBatchSubmitEventArgs.getPersonNameAndNumberMap();
        DynamicObject[] evalDynamicObject = indicatorBatchSubmitEventArgs.getEvalDynamicObject();
        List<DynamicObject> objects = indicatorBatchSubmitEventArgs.getFlowDynamicObject();
        DynamicObject ruleDy = indicatorBatchSubmitEventArgs.getAssessFormDynamicObject();
        // Maps a task id to its evaluation object id; every non-empty task must have an entry
        // here, or the unboxing below throws.
        Map<Long, Long> taskIdObjIdMap = indicatorBatchSubmitEventArgs.getEvalObjTaskMap();
        // 校验自定义必填字段
        Map<Long, String> taskIdCustMustMsgMap = new ActEvalObjDetailDomainService()
                .queryTaskIdMustInMsgMap(taskDys, evalDynamicObject, taskIdObjIdMap);
        // Ids of evaluation objects already confirmed to have no indicators; this may be null.
        List<Long> verifyEvalObjIds = indicatorBatchSubmitEventArgs.getVerifyEvalObjIds();
        //循环校验
        for (DynamicObject task : taskDys) {
            // Null or empty tasks are skipped without adding any message.
            if (task == null || HRObjectUtils.isEmpty(task)) //不存在该任务
            {
                continue;
            }
            //任务状态
            String taskStatus = task.getString("taskstatus");
            // Map.get returns a Long that is unboxed to long, so a task id missing from
            // taskIdObjIdMap throws a NullPointerException.
            long actEvalObjId = taskIdObjIdMap.get(task.getLong("id"));
            // 姓名 工号
            String name = "";
            // Name and number stay empty unless the lookup string splits into exactly two parts on
            // single spaces; for example, "Li Lei 1001" splits into three parts and leaves both
            // blank.
            String number = "";
            String personNameAndNumber = personNameAndNumberMap.get(actEvalObjId);
            // 是否失效
            if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)) {
                // IndicatorBatchSubmitCheckServiceImpl_3 ：{0}（{1}）：提交失败，该任务已失效。
                if (HRStringUtils.isNotEmpty(personNameAndNumber)) {
                    String[] personNameAndNumbers = personNameAndNumber.split(" ");
                    if (personNameAndNumbers.length == 2) {
                        name = personNameAndNumbers[0];
                        number = personNameAndNumbers[1];
                    }
                }
                String text = ResManager.loadKDString("{0}（{1}）：提交失败，该任务已失效。", "IndicatorBatchSubmitCheckServiceImpl_3", "opmc-epa-business",
                        new Object[]{name, number});
                // An expired task only gets a message here; the checks below are skipped for it.
                indicatorBatchSubmitEventArgs.getMsgList().add(text);
                continue;
            }
            // If no flow record matches the task's flowruproc.id, the task gets no further message
            // and is never marked submittable.
            DynamicObject dynamicObject = getFlowRuProcById(task.getLong("flowruproc.id"), objects);
            if (dynamicObject != null && !HRObjectUtils.isEmpty(dynamicObject)) {
                // Later checks and the success list use the evaluation object id from the flow
                // record, while the name lookup and the verified list use actEvalObjId from
                // taskIdObjIdMap.
                long id = dynamicObject.getLong("actevalobj"); //考核对象
                long currentNode = dynamicObject.getLong("currentnode.id"); //当前节点id
                Long taskId = task.getLong("id");
                // The parse is repeated here because tasks that are not expired skipped the
                // earlier block.
                if (HRStringUtils.isNotEmpty(personNameAndNumber)) {
                    String[] personNameAndNumbers = personNameAndNumber.split(" ");
                    if (personNameAndNumbers.length == 2) {
                        name = personNameAndNumbers[0];
                        number = personNameAndNumbers[1];
                    }
                }
                //是否可处理
                if ("20".equals(taskStatus) || "30".equals(taskStatus)) {
                    boolean isVerifiedNoIndicator = false;
                    // Membership is tested on actEvalObjId, and a null or empty list means no
                    // object counts as verified.
                    if (verifyEvalObjIds != null && !verifyEvalObjIds.isEmpty() && verifyEvalObjIds.contains(actEvalObjId)) {
                        isVerifiedNoIndicator = true; //已确认无指标
                    }
                    //是否正在制定
                    if (lockedTaskList.contains(taskId)) {
                        //IndicatorBatchSubmitCheckServiceImpl_1 ：{0}（{1}）：制定人“{2}”（{3}）正在处理该制定对象的制定任务，不支持提交。
                        String lockedMsg = new CustomTerminologyDomainService().getCusTerminology(ResManager.loadKDString("{0}（{1}）：制定人“{2}”（{3}）正在处理该制定对象的制定任务，不支持提交。",
                                "IndicatorBatchSubmitCheckServiceImpl_1", "opmc-epa-business",
                                new Object[]{name, number, taskIdUserDyMap.get(taskId).getString("name"), taskIdUserDyMap.get(taskId).getString("number")}));
                        // For a locked task, taskIdUserDyMap must hold the task's user record, or
                        // getString is called on null. The message text is run through
                        // getCusTerminology before it is added.
                        indicatorBatchSubmitEventArgs.getMsgList().add(lockedMsg);
                    } else {
                        // typeId stays 0 and isCanEdit stays false when there is no current node,
                        // or when the node is not an indicator audit node with at least one role.
                        Long typeId = 0L;
                        //查询节点类型是否是指标审核人,并是否可操作指标
                        boolean isCanEdit = false;
                        if (currentNode != 0L) {
                            FlowRuNodeBo ruNodeInstance = new FlowRuProcApplicationService().getRuNodeInstance(currentNode);
                            // 流程设计 节点定义
                            DynamicObject flowDefNode = ruNodeInstance.getFlowDefNode();
                            // The node type comes from the flow design definition of the running
                            // node, not from the running node itself.
                            typeId = flowDefNode.getLong("nodetype.id");
                            if (HRObjectUtils.equals(typeId, NodeTypeConstants.INDICATOR_AUDIT)) {
                                // 运行环节角色，取第一条
                                if (ruNodeInstance.getFlowRuRoleBoList() != null && ruNodeInstance.getFlowRuRoleBoList().size() > 0) {
                                    // Only the first running role is consulted, so its
                                    // reviewercanedit flag decides edit rights for the whole node.
                                    FlowRuRoleBo nodeRole = ruNodeInstance.getFlowRuRoleBoList().get(0);
                                    DynamicObject flowDefRole = nodeRole.getFlowDefRole();
                                    isCanEdit = flowDefRole.getBoolean("reviewercanedit");
                                }
                            }
                        }
                        //是否有必填项未填写
                        if (new ActivityEvaluationObjectApplicationService().checkMustInput(id, evalDynamicObject,
                                indicatorBatchSubmitEventArgs.getIndicatorMustInputMap(), currentNode, typeId, isCanEdit)) {
                            //该考核对象必填项未填写
                            DynamicObject dyn = Arrays.stream(evalDynamicObject)
                                    .filter(dyc -> HRObjectUtils.equals(dyc.getLong("id"), id))
                                    .findFirst()
                                    .orElse(null);
                            //IndicatorBatchSubmitCheckServiceImpl_2 ：{0}（{1}）：请填写必填项。
                            String errorMsg = ResManager.loadKDString("{0}（{1}）：请填写必填项。",
                                    "IndicatorBatchSubmitCheckServiceImpl_2", "opmc-epa-business",
                                    new Object[]{dyn == null ? "" : dyn.getString("employee.name"), dyn == null ? "" : dyn.getString("employee.empnumber")});
                            // The required-field check runs first, then the custom form check,
                            // then the rule check. The first failure adds one message and skips
                            // the later checks for this task. The displayed name and number come
                            // from the matching evaluation object and are blank when none matches.
                            indicatorBatchSubmitEventArgs.getMsgList().add(errorMsg);
                        } else if (!HRStringUtils.isEmpty(taskIdCustMustMsgMap.get(taskId))) {
                            //自定义表单必填项未填
                            DynamicObject dyn = Arrays.stream(evalDynamicObject)
                                    .filter(dyc -> HRObjectUtils.equals(dyc.getLong("id"), id))
                                    .findFirst()
                                    .orElse(null);
                            //IndicatorBatchSubmitCheckServiceImpl_2 ：{0}（{1}）：请填写必填项。
                            String errorMsg = ResManager.loadKDString("{0}（{1}）：请填写必填项。",
                                    "IndicatorBatchSubmitCheckServiceImpl_2", "opmc-epa-business",
                                    new Object[]{dyn == null ? "" : dyn.getString("employee.name"), dyn == null ? "" : dyn.getString("employee.empnumber")});
                            // A non-empty entry in taskIdCustMustMsgMap means custom required
                            // fields are missing; only the generic required-field text is shown,
                            // not the entry itself.
                            indicatorBatchSubmitEventArgs.getMsgList().add(errorMsg);
                        } else if (currentNode != 0L) {
                            //已确认无指标时跳过指标规则校验
                            if (isVerifiedNoIndicator) {
                                // This branch is reached only when currentNode is nonzero. A task
                                // with no current node that passes the required checks ends with
                                // neither a success entry nor a message. Objects confirmed to have
                                // no indicators skip checkSubmitIndicator and succeed directly.
                                indicatorBatchSubmitEventArgs.getSuccessObj().add(id);
                                indicatorBatchSubmitEventArgs.getCanSubmitTask().add(taskId);
                            } else {
                                //指标规则校验
                                LOG.info("obj:{} , typeId:{}", id, typeId);
                                LOG.info("checkSubmitIndicator obj:{} ", id);
                                // Runs the indicator rules from the assessment form; each returned
                                // string describes one violation.
                                List<String> msg = new ActivityEvaluationObjectApplicationService()
                                        .checkSubmitIndicator(id, evalDynamicObject, ruleDy);
                                LOG.info("checkSubmitIndicator  obj:{} result:{} ", id, msg);
                                // ObjectUtils.isEmpty treats both null and an empty list as a
                                // pass, so the object and the task are recorded as submittable
                                // together.
                                if (ObjectUtils.isEmpty(msg)) {
                                    indicatorBatchSubmitEventArgs.getSuccessObj().add(id);
                                    indicatorBatchSubmitEventArgs.getCanSubmitTask().add(taskId);
                                } else {
                                    // Every rule message is appended, so one task can add several
                                    // messages.
                                    indicatorBatchSubmitEventArgs.getMsgList().addAll(msg);
                                }
                            }
                        }
                    }
                } else {
                    //IndicatorBatchSubmitCheckServiceImpl_0 ：{0}（{1}）：任务状态为“{2}”，不支持提交。
                    String noInOperateTaskMsg = ResManager.loadKDString("{0}（{1}）：任务状态为“{2}”，不支持提交。",
                            "IndicatorBatchSubmitCheckServiceImpl_0", "opmc-epa-business",
                            new Object[]{name, number, FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatus).getText()});
                    // The status text shown comes from the FlowRuTaskStatusEnum entry that matches
                    // the task's status code.
                    indicatorBatchSubmitEventArgs.getMsgList().add(noInOperateTaskMsg);
                }
            }
        }
    }
}
