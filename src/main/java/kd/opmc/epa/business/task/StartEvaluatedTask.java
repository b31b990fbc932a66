/*
 * Starts the evaluation stage for a batch of evaluation objects whose ids come in the task
 * parameters. A start check runs first; if it reports any failure, its result is sent back and
 * nothing is changed. Otherwise the objects in the right node that are not already starting are
 * moved to the evaluating node, and each gets an activity record and a FlowRuProcBo. The flow data
 * is split into batches, each with its own batch number, and published for workflow start. A
 * shared resultMap collects progress counters and the final totals and failure reasons, which are
 * sent through feedback.
 */
package kd.opmc.epa.business.task;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.application.impl.mq.StartProcessPublisher;
import kd.opmc.pbs.business.application.service.param.BatchDataConfigApplicationService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.flowscan.service.BatchFlowTaskService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;

import org.apache.commons.collections.MapUtils;

public class StartEvaluatedTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(StartEvaluatedTask.class);

    @Override
    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        super.feedbackProgress(progress, desc, customData);
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // Both parameter reads are unchecked casts: "evalObjectIds" must hold a List<Long>, and a
        // missing "nodeindex" throws when it is unboxed.
        List<Long> evalObjectIds = (List<Long>) params.get("evalObjectIds");
        DynamicObject[] evalObjs = new ActivityEvaluationObjectDomainService().queryEvaluationObjectById(evalObjectIds);
        // When no objects are found, the task returns without sending any progress or result.
        if (ObjectUtils.isEmpty(evalObjs)) {
            return;
        }

        int allSize = evalObjs.length;
        HashMap<String, Object> resultMap = new HashMap<>(16);
        String desc = ResManager.loadKDString("启动绩效评估校验中。", "StartEvaluatedTask_0", "opmc-epa-business", new Object[0]);
        // Type "0" sets both valTotalNum and startTotalNum to the loaded count; it does not add to
        // them.
        builerProgressResult(resultMap, allSize, "0");
        feedbackProgress(0, desc, resultMap);
        // 启动绩效评估校验
        if (excuteValEval(evalObjs, allSize)) {
            return;
        }
        int nodeIndex = (int) params.get("nodeindex");
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        List<Map<String, String>> failList = Lists.newArrayListWithCapacity(10);
        // Returns only the eligible objects, marked "20" in memory. Rejected objects are added to
        // failList here.
        DynamicObjectCollection dyColl = updateEvalStatus2Starting(evalObjs, failList);
        desc = ResManager.loadKDString("启动绩效评估中...", "StartEvaluatedTask_1", "opmc-epa-business", new Object[0]);
        // Always 50 for any non-zero allSize, since allSize / (allSize * 0.02) = 50. For example,
        // 400 / 8.0 = 50. The check phase fills 0–50 and the start phase fills 50–100.
        Double processVal = allSize / (allSize * 2 * 0.01);
        builerProgressResult(resultMap, allSize, "1");
        feedbackProgress(processVal.intValue(), desc, resultMap);

        // Begins at the eligible count and drops once per object skipped below. Objects rejected
        // earlier still count as failures, because the failure count is allSize - successSize.
        int successSize = dyColl.size();
        int suspendcount = 0; // 中止生成的流程
        // Stays empty while the flow data is built. Each partition replaces it with its own number
        // before the data is generated.
        String batchNo = "";
        List<FlowRuProcBo> evalFlowRuProcBoList = new ArrayList<>(10);
        // 【获取未完成的流程】
        List<Long> cannotStartEvaObjList = new BatchStartEvalEntityService().getActevaobjUnCompletedTask(evalObjectIds, TaskTypeEnum.EVAL_START.getValue());
        for (int i = 0; i < dyColl.size(); i++) {
            DynamicObject evalObj = dyColl.get(i);
            // A zero flow id means no evaluation flow is configured, so the object fails and is
            // not started.
            if (evalObj.getLong("evalflow.id") == 0L) {
                successSize--;
                buiderFailResult(failList, evalObj, ResManager.loadKDString("未配置绩效评估流程，请先配置。", "StartEvaluatedTask_5", "opmc-epa-business", new Object[0]));
            } else if (cannotStartEvaObjList.contains(evalObj.getLong("id"))) {
                successSize--;
                buiderFailResult(failList, evalObj, ResManager.loadKDString("绩效评估流程正在启动，请稍后再试 。", "StartEvaluatedTask_3", "opmc-epa-business", new Object[0]));
            } else {
                //启动绩效评估中任务  【待办任务】
                FlowRuProcBo flowRuProcBo = buildEvaluationProcBo(evalObj, batchNo);
                evalFlowRuProcBoList.add(flowRuProcBo);
                // 变更评估对象
                updateEvalObj(nodeIndex, date, userId, evalObj);
                // 更新【更新启动人】
                evalObj.set("evallauncher", userId);
                // 添加评估对象的绩效活动记录
                addActivityRecord(nodeIndex, evalObj, date, userId);

                // Progress is reported every 200 indices, as (i + 1 + allSize) / (allSize * 0.02).
                // For example, with allSize 1000 and i = 200, that is 1201 / 20 = 60. Each report
                // adds only 1 to startDealNum. The final 100 is sent only when the last index
                // reaches this branch, not when it is skipped.
                if (i > 0 && i % 200 == 0) {
                    Double process = (i + 1 + allSize) / (allSize * 2 * 0.01);
                    builerProgressResult(resultMap, 1, "2");
                    feedbackProgress(process.intValue(), desc, resultMap);
                } else if (i == dyColl.size() - 1) {
                    builerProgressResult(resultMap, 1, "2");
                    feedbackProgress(100, desc, resultMap);
                }
            }
        }
        // 【处理流程】
        BatchDataConfigApplicationService batchDataConfigApplicationService = new BatchDataConfigApplicationService();
        // The batch size comes from the "START_EVALUATE" config "num" when it is positive;
        // otherwise it is 200.
        DynamicObject batchDataConfigDy = batchDataConfigApplicationService.getBatchDataConfigByKey("START_EVALUATE");
        int startWorkflowPerCount = 200;
        if (null != batchDataConfigDy && batchDataConfigDy.getInt("num") > 0) {
            startWorkflowPerCount = batchDataConfigDy.getInt("num");
        }
        // The flow list is split into consecutive chunks. For example, 450 items at 200 give 200,
        // 200 and 50. An empty list gives no chunks, so nothing is published.
        List<List<FlowRuProcBo>> evaFlowRuProcBoPartList = Lists.partition(evalFlowRuProcBoList, startWorkflowPerCount);
        for (List<FlowRuProcBo> ruProBoList : evaFlowRuProcBoPartList) {
            // Each chunk gets a fresh batch number that is stamped on all its flow objects before
            // its batch task data is generated and its task ids are published.
            batchNo = new BatchFlowTaskService().requireBatchNoByBatchTask(TaskTypeEnum.EVAL_START);
            for (FlowRuProcBo flowRuProcBo : ruProBoList) {
                flowRuProcBo.setBatchNo(batchNo);
            }

            BatchFlowTaskResultBo startEvaResultBo = new BatchStartEvalEntityService().generateBatchFlowTaskData(ruProBoList, TaskTypeEnum.EVAL_START.getValue());
            StartProcessPublisher.publish(startEvaResultBo.getBatchTaskIdList(), startEvaResultBo.getTaskType());
        }

        // 【保存单据】
        List<Long> ids = dyColl.stream().map(coll -> coll.getLong("id")).collect(Collectors.toList());
        // Persists the in-memory node, launcher and "20" start-status changes for all loaded
        // objects. The call below then re-reads the starting ones and overwrites startstatus with
        // "10" and assessstaus with HAVE_IN_HAND, so this order decides which values stay stored.
        new ActivityEvaluationObjectDomainService().saveEvaluationObject(evalObjs);
        updateEvalObjStartStatus(ids, "10");

        //生成报告
        buiderResult(allSize, successSize, suspendcount, failList, resultMap);
        // 反馈进度
        feedbackCustomdata(resultMap);
    }

    /**
     * Works on a fresh status-only query rather than on the caller's objects. Those objects
     * therefore keep their in-memory values until they are saved themselves.
     */
    protected void updateEvalObjStartStatus(List<Long> evalObjectIds, String status) {
        // 【更新启动状态】
        ActivityEvaluationObjectDomainService domainService = new ActivityEvaluationObjectDomainService();
        DynamicObject[] startingObj = domainService.queryEvalObjStatusById(evalObjectIds);
        Arrays.stream(startingObj).forEach(evalObj -> {
            evalObj.set("startstatus", status);
            evalObj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
        });
        domainService.saveEvaluationObject(startingObj);
    }

    /**
     * Returns true to stop the task, after sending the check result, and false to go on.
     */
    private boolean excuteValEval(DynamicObject[] evalObjs, int allSize) {
        // 校验绩效评估
        HashMap<String, Object> validateDataMap = EvalObjUtils.startCheckTask(evalObjs);
        // Adds the totals and valDealNum to the check result, so the caller sees the check phase
        // as fully processed.
        builerProgressResult(validateDataMap, allSize, "0");
        builerProgressResult(validateDataMap, allSize, "1");
        // The map is serialized to JSON so that validateIsStartTask can read the nested "data" map
        // from it.
        String data = JSONObject.toJSONString(validateDataMap);
        Boolean isStartTask = validateIsStartTask(data);
        if (!isStartTask) {
            feedbackCustomdata(validateDataMap);
            return true;
        }
        return false;
    }

    /**
     * Returns FALSE when the JSON does not parse, has no "data" map, or has a failcount above
     * zero. A missing failcount counts as a pass.
     */
    private Boolean validateIsStartTask(String data) {
        JSONObject resultDate = JSONObject.parseObject(data);
        if (Objects.isNull(resultDate)) {
            return Boolean.FALSE;
        }
        Map<String, Object> dataMap = MapUtils.getMap(resultDate, "data");
        if (HRObjectUtils.isEmpty(dataMap)) {
            return Boolean.FALSE;
        }
        //启动任务
        Integer failcount = MapUtils.getInteger(dataMap,"failcount");
        if (!Objects.isNull(failcount) && failcount > 0) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 检测启动状态，并更新状态为启动中
     *
     * @param evalObjs   待启动的绩效评估单据
     * @param failList   失败信息列表
     * @return 可启动的评估对象
     */
    private DynamicObjectCollection updateEvalStatus2Starting(DynamicObject[] evalObjs, List<Map<String, String>> failList) {
        DynamicObjectCollection dyColl = new DynamicObjectCollection();
        // Stays true for an empty array. When the activity has the set-indicator node, each object
        // must be at the target formulation node with the formulated status and the matching node
        // index. Without that node, the node check is skipped.
        boolean hasIndicatorNode = true;
        if (null != evalObjs && evalObjs.length > 0) {
            // The activity is read from the first object only, so every object is checked against
            // that one activity.
            Long activityId = evalObjs[0].getLong("activity.id");
            AssessActivityEntityService activityEntityService = new AssessActivityEntityService();
            hasIndicatorNode = activityEntityService.judgeIsExistSpecifiedActivity(activityId, PassNodeConstants.SET_INDICATOR);
            for (DynamicObject evalObj : evalObjs) {
                if (hasIndicatorNode && (evalObj.getLong("assessnode.id") != (NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())
                        || !HRStringUtils.equals(evalObj.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATED.getStatus())
                        || evalObj.getLong("nodeindex") != AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId())) {
                    buiderFailResult(failList, evalObj, ResManager.loadKDString("“绩效评估>评估中”列表找不到该数据。", "StartEvaluatedTask_2","opmc-epa-business", new Object[0]));
                } else {
                    String startStatus = evalObj.getString("startstatus");
                    // "20" means the object is already starting, so it fails instead of being
                    // started twice.
                    if (HRStringUtils.equals(startStatus, "20")) {
                        // 已经启动
                        buiderFailResult(failList, evalObj,ResManager.loadKDString("“绩效评估-评估中”列表中找不到该数据，请检查后重新执行。", "StartEvaluatedTask_4", "opmc-epa-business", new Object[0]));
                    } else {
                        // 【更新启动状态】  20-启动中
                        evalObj.set("startstatus", "20");
                        dyColl.add(evalObj);
                    }
                }
            }
        }
        // The eligible ids are stored with startstatus "20" and HAVE_IN_HAND right away. The
        // returned objects also hold "20" in memory.
        List<Long> ids = dyColl.stream().map(coll -> coll.getLong("id")).collect(Collectors.toList());
        updateEvalObjStartStatus(ids, "20");
        return dyColl;
    }

    /**
     * Type "0" sets both totals, "1" adds val to valDealNum, and any other type adds val to
     * startDealNum.
     */
    private void builerProgressResult(HashMap<String, Object> resultMap, int val, String type) {
        if (HRStringUtils.equals(type, "0")) {
            resultMap.put("valTotalNum", val);
            resultMap.put("startTotalNum", val);
        } else if (HRStringUtils.equals(type, "1")) {
            resultMap.put("valDealNum", setDealNum(resultMap.get("valDealNum"), val));
        } else {
            // 启动绩效评估
            resultMap.put("startDealNum", setDealNum(resultMap.get("startDealNum"), val));
        }
    }

    /**
     * A missing or non-Integer old value is replaced by val instead of being added to.
     */
    private int setDealNum(Object obj, int val) {
        if (Objects.isNull(obj)) {
            return val;
        } else if (obj instanceof Integer) {
            return (int) obj + val;
        }
        return val;
    }

    /**
     * The failure count is derived, not counted. For example, 10 loaded and 7 succeeded gives
     * failcount 3, with the reasons in failList.
     */
    private void buiderResult(int allSize, int successSize, int suspendcount, List<Map<String, String>> failList, HashMap<String, Object> resultMap) {
        Map<String, Object> message = Maps.newHashMapWithExpectedSize(16);
        message.put("totalcount", allSize);
        message.put("sucesscount", successSize);
        message.put("failcount", allSize - successSize);
        message.put("suspendcount", suspendcount);
        //失败原因
        message.put("failList", failList);
        resultMap.put("data", message);
    }

    /**
     * Adds one entry per failure with the employee name, employee number, performance file number
     * and reason.
     */
    private void buiderFailResult(List<Map<String, String>> failList, DynamicObject evalObj, String detail) {
        Map<String, String> failMessage = Maps.newHashMapWithExpectedSize(16);
        failMessage.put("dealername", evalObj.getString("employee.name"));
        failMessage.put("dealernum", evalObj.getString("employee.empnumber"));
        failMessage.put("preffileno", evalObj.getString("perffilev.number"));
        failMessage.put("detail", detail);
        failList.add(failMessage);
    }

    /**
     * Changes the object only in memory; it is persisted later by the bulk save in execute.
     */
    private void updateEvalObj(int nodeIndex, Date date, long userId, DynamicObject evaluationObj) {
        log.info(" ----------【变更评估对象】ASSESSNODE:{},NODEINDEX:{},NODESTATUS:{}----------", AssessNodeStatusEnum.EVALUATING.getNodeId(), nodeIndex, AssessNodeStatusEnum.EVALUATING.getStatus());
        evaluationObj.set("modifier", userId);
        evaluationObj.set("modifytime", date);
        evaluationObj.set("assessnode", AssessNodeStatusEnum.EVALUATING.getNodeId());
        evaluationObj.set("nodeindex", nodeIndex);
        evaluationObj.set("nodestatus", AssessNodeStatusEnum.EVALUATING.getStatus());
    }

    /**
     * Each record is saved at once, one by one, while the evaluation objects are saved in bulk
     * only after all flows are published.
     */
    private void addActivityRecord( int nodeIndex,DynamicObject evaluationObj,Date date,long userId){
        log.info(" ----------【添加评估对象的绩效活动记录】开始----------");
        ActivityObjRecordEntityService recordEntityService = new ActivityObjRecordEntityService();
        DynamicObject activityRecord = recordEntityService.generateEmptyDynamicObject();
        activityRecord.set("actevalobj", evaluationObj.getLong("id"));
        activityRecord.set("assessnode", AssessNodeStatusEnum.EVALUATING.getNodeId());
        activityRecord.set("nodestatus", AssessNodeStatusEnum.EVALUATING.getStatus());
        activityRecord.set("nodeindex", nodeIndex);
        activityRecord.set("endtime", date);
        activityRecord.set("starttype", "20");
        activityRecord.set("assessperiod", evaluationObj.getString("assessperiod"));
        activityRecord.set("assessyear", evaluationObj.getInt("assessyear"));
        activityRecord.set("activity", evaluationObj.getLong("activity.id"));
        activityRecord.set("perforg", evaluationObj.getLong("perforg.id"));
        activityRecord.set("creator", userId);
        activityRecord.set("createtime", date);
        activityRecord.set("modifier", userId);
        activityRecord.set("modifytime", date);
        recordEntityService.saveOne(activityRecord);

        log.info(" ----------【添加评估对象的绩效活动记录】完成----------");
    }

    /**
     * 构造流程数据来源
     *
     * @param evaluationObj 评估对象
     * @param batchNo       批次号
     * @return 构造的流程来源数据
     */
    private FlowRuProcBo buildEvaluationProcBo(DynamicObject evaluationObj, String batchNo) {
        //绩效评估流程模板ID
        long flowVid = evaluationObj.getLong("evalflow.id");
        //评估对象 员工
        DynamicObject employee = evaluationObj.getDynamicObject("employee");
        //考核年度 绩效活动
        Integer assessYear = evaluationObj.getInt("assessyear");
        //考核期间 绩效活动
        String assessPeriod = evaluationObj.getString("assessperiod");
        long actEvalObjId = evaluationObj.getLong("id");
        DynamicObject activityDy = evaluationObj.getDynamicObject("activity");
        long activityId = evaluationObj.getLong("activity.id");
        // The organizations come from the activity's scheme when it has one, or else from the
        // activity's own org and admin org.
        long schemeIdVal = activityDy.getLong("scheme.id");
        long perfOrgId;
        long adminOrgId;
        //考核部门
        if (schemeIdVal != 0L) {
            //绩效方案 创建组织
            DynamicObject schemeDy = new AssessSchemeApplicationService().queryOneById(schemeIdVal);
            perfOrgId = schemeDy.getLong("createorg.id");
            adminOrgId = schemeDy.getLong("adminorg.id");
        } else {
            //绩效活动 考核组织
            DynamicObject fullActivity = new AssessActivityApplicationService().queryOne(activityId);
            perfOrgId = fullActivity.getLong("org.id");
            adminOrgId = fullActivity.getLong("adminorg.id");
        }
        //绩效流程
        long exeSchemeId = activityDy.getLong("executescheme.id");
        // The workflow comes from the execute scheme when one is set, or else from the activity.
        // The setting mode is looked up only for a non-zero workflow id, and a null or empty
        // result becomes "".
        long perfWorkflowId;
        if (exeSchemeId != 0L) {
            DynamicObject executeScheme = new ExecuteSchemeEntityService().queryOne(exeSchemeId);
            perfWorkflowId = executeScheme.getLong("perfworkflow.id");
        } else {
            DynamicObject fullActivity = new AssessActivityApplicationService().queryOne(activityId);
            perfWorkflowId = fullActivity.getLong("perfworkflow.id");
        }
        //流程审批处理人设置方式
        String settingmode = (perfWorkflowId != 0L) ? new FlowDefProcDomainService().getHandlerSettingMode(perfWorkflowId, "4") : null;

        // The workflow type is fixed at "2", and batchNo is still empty at this point.
        FlowRuProcBo flowRuProcBo = FlowRuProcBo.builder()
                //流程模板ID
                .flowId(flowVid)
                //员工
                .employee(employee)
                //绩效组织
                .perfOrgId(perfOrgId)
                .adminOrgId(adminOrgId)
                //考核年度 绩效活动
                .assessYear(assessYear)
                //考核期间 绩效活动
                .assessPeriod(assessPeriod)
                //评估对象
                .actEvalObjId(actEvalObjId)
                //绩效活动
                .activityId(activityId)
                //指定审批人方式
                .settingMode(StringUtils.isEmpty(settingmode) ? "" : settingmode)
                //流程类型 绩效评估
                .workflowType("2")
                //批次号
                .batchNo(batchNo).build();

        return flowRuProcBo;
    }

}
