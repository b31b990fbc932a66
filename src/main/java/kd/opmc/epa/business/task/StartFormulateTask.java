/*
 * Starts indicator-formulation workflows for a batch of activity evaluation objects as a scheduled
 * task. execute loads the objects by id and runs validateBeforeStart, which checks each object
 * against status, flow, role and weight or score rules, collects failure reasons and builds an
 * Excel error report. Objects that pass, minus those already cached for this activity, get a
 * FlowRuProcBo, updated node fields and a new activity record. The bos are split into batches of
 * configured size; each batch gets its own batch number, is persisted as batch task data and is
 * published. The objects are then saved, their start status goes from "20" back to "10", and a
 * result map with counts, messages and an outcome code is fed back to the caller.
 */
package kd.opmc.epa.business.task;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssFormatEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.pbs.business.application.impl.mq.StartProcessPublisher;
import kd.opmc.pbs.business.application.service.param.BatchDataConfigApplicationService;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.flowscan.service.BatchFlowTaskService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowDefNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.common.constants.NodeTypeConstants;
import kd.sdk.opmc.pbs.business.workflow.model.FlowCommonResultBo;

/**
 * 指标制定启动
 */
public class StartFormulateTask extends AbstractTask {

    /**
     * Logger used by every method here for timing and step messages.
     */
    private static final Log log = LogFactory.getLog(StartFormulateTask.class);
    /**
     * Result-map key for the outcome code; execute writes the same key as a literal "issuccess".
     */
    private static final String ISSUCCESS = "issuccess";

    private static final Log LOG = LogFactory.getLog(StartFormulateTask.class);

    /**
     * Passes straight to AbstractTask; execute and validateBeforeStart call it with the shared
     * resultMap as custom data, so each percentage reaches the client together with the current
     * valDealNum or startDealNum counts.
     */
    @Override
    public void feedbackProgress(int progress, String desc, Map<String, Object> customdata) {
        super.feedbackProgress(progress, desc, customdata);
    }

    /**
     * Returns the number of FlowRuProcBo per published batch: the "num" field of the
     * "START_FORMULATE" batch config row if it is positive, otherwise 1000. For example, a missing
     * row or num 0 gives 1000, while num 500 gives 500.
     */
    private int getBatchCount() {
        int batchSize = 1000;
        BatchDataConfigApplicationService configApplicationService = new BatchDataConfigApplicationService();
        DynamicObject addObjCountConfigDy = configApplicationService.getBatchDataConfigByKey("START_FORMULATE");
        if (addObjCountConfigDy != null) {
            int num = addObjCountConfigDy.getInt("num");
            if (num > 0) {
                batchSize = num;
            }
        }
        return batchSize;
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // The unchecked cast trusts the caller's list type; a missing or empty list ends the task
        // without any feedback.
        List<Long> evalObjectIds = (List)params.get("evalObjectIds");
        if (CollectionUtils.isEmpty(evalObjectIds)) {
            return;
        }
        // Ids that match no stored object are dropped here; if none match, the task returns
        // silently, again with no feedback.
        DynamicObject[] evalObjs = new ActivityEvaluationObjectDomainService().queryEvaluationObjectById(evalObjectIds);
        if (ObjectUtils.isEmpty(evalObjs)) {
            return;
        }
        // allSize is the total for both the validation and the start counters, so the client sees
        // the same denominator in both phases.
        int allSize = evalObjs.length;
        HashMap<String, Object> resultMap = new HashMap(16);
        resultMap.put("valTotalNum", allSize);
        resultMap.put("valDealNum", 0);
        resultMap.put("startTotalNum", allSize);
        resultMap.put("startDealNum", 0);
        // The first object's activity decides the workflow for the whole batch, so all ids are
        // taken to belong to one activity.
        DynamicObject activityDy = evalObjs[0].getDynamicObject("activity");
        long exeSchemeId = activityDy.getLong("executescheme.id");
        // An execute scheme id of 0 means none is set, so the activity's own performance workflow
        // is used; otherwise the execute scheme's workflow wins. validateBeforeStart repeats the
        // same choice.
        long perfWorkflowId = exeSchemeId != 0L ? new ExecuteSchemeEntityService().queryOne(exeSchemeId).getLong("perfworkflow.id")
                : activityDy.getLong("perfworkflow.id");
        // The handler setting mode for workflow type "1" is stored in every FlowRuProcBo built
        // below; validateBeforeStart looks it up again on its own for its role check.
        String settingMode = new FlowDefProcDomainService().getHandlerSettingMode(perfWorkflowId, "1");
        List<String> failMessage = new ArrayList(16);
        long validateTime = System.currentTimeMillis();
        log.info("StartFormulateTask validate start: {}", validateTime);
        // Fills failMessage and resultMap's valDealNum as a side effect; item1 holds the passing
        // objects in input order and item2 the error report URL, which is null when nothing
        // failed.
        Tuple<List<DynamicObject>, String> checkResult = this.validateBeforeStart(evalObjs, failMessage, resultMap);
        List<DynamicObject> evalObjPassList = (List)checkResult.item1;
        String exporturl = checkResult.item2;
        log.info("StartFormulateTask validate end: {} s", (System.currentTimeMillis() - validateTime) / 1000L);
        // 没有校验通过的数据时反馈结果后返回
        if (HRObjectUtils.isEmpty(evalObjPassList)) {
            // Every object failed, so the title reads total allSize, 0 started and allSize failed;
            // outcome "2" plus the download URL lets the client offer the error report.
            String failTitle = MessageFormat.format(ResManager.loadKDString("数据总条数：{0}，启动成功：{1}，失败：{2}。", "StartFormulateTask_1", "opmc-epa-business", new Object[0]), allSize, 0, allSize);
            resultMap.put("data", Tuple.create(failTitle, String.join("\n", failMessage)));
            resultMap.put("downloadurl", exporturl);
            resultMap.put("issuccess", "2");
            resultMap.put("opKey", "startprocess");
            this.feedbackCustomdata(resultMap);
            return;
        }
        // 过滤已缓存的评估对象，避免重复启动
        String activityId = String.valueOf(params.get("activityId"));
        // The key joins a fixed prefix, the indicator-start task type value and the activity id; a
        // missing activityId becomes the text "null" through String.valueOf.
        String cacheKey = "STARTFLOW" + TaskTypeEnum.INDICATOR_START.getValue() + activityId;
        FlowRuProcBatchDomainService flowRuProcBatchDomainService = new FlowRuProcBatchDomainService();
        List<Long> evalObjPassIdList = evalObjPassList.stream().map(e ->e.getLong("id")).collect(Collectors.toList());
        List<Long> evalObjPassAndUnCachedIdList = new ArrayList<>(evalObjPassIdList.size());
        // Keeps only the passing ids not yet cached under cacheKey; the start loop skips any
        // passing object whose id is absent from this list.
        evalObjPassAndUnCachedIdList = flowRuProcBatchDomainService.getUncachedActEvaObjIdList(evalObjPassIdList,cacheKey);
        log.info("StartFormulateTask,evalObjPassAndUnCachedIdList is : {} ", evalObjPassAndUnCachedIdList);
        // 更新启动状态
        this.updateEvalObjStartStatus(evalObjectIds, "20");
        // Counts all objects that passed validation, including any skipped below as already
        // cached; this figure feeds the final title and outcome code.
        int successSize = evalObjPassList.size();
        int nodeIndex = (Integer)params.get("nodeindex");
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        // Left empty when the bos are built; each batch below overwrites it with its own batch
        // number through setBatchNo.
        String batchNo = "";
        List<DynamicObject> activityRecordList = new ArrayList(10);
        // 实际需要启动流程的集合
        List<FlowRuProcBo> formulatFlowRuProcBoList = new ArrayList(10);
        String desc = ResManager.loadKDString("指标制定启动中...", "StartFormulateTask_0", "opmc-epa-business", new Object[0]);
        long startTime = System.currentTimeMillis();
        log.info("StartFormulateTask start: {}", startTime);
        // 批量查询方案
        List<Long> schemeIdList = new ArrayList<>(10);
        // Gathers the scheme ids of the passing objects' activities so all schemes load in one
        // query; null objects or activities are skipped, and repeated ids just map to the same
        // entry.
        for (int i = 0; i < evalObjPassList.size(); i++) {
            DynamicObject evalObj = evalObjPassList.get(i);
            if (evalObj == null) {
                continue;
            }
            DynamicObject activityDy1 = evalObj.getDynamicObject("activity");
            if(activityDy1 == null){
                continue;
            }
            schemeIdList.add(activityDy1.getLong("scheme.id"));
        }
        AssessSchemeApplicationService schemeApplicationService = new AssessSchemeApplicationService();
        // A null result is tolerated; a scheme missing from the map is fetched one by one inside
        // buildEvaluationProcBo.
        DynamicObject[] schemeDys = schemeApplicationService.querySchemeByIds(schemeIdList);
        Map<Long, DynamicObject> schemeMap = new HashMap<>(16);
        if(schemeDys != null){
            for(DynamicObject schemeDy : schemeDys){
                if (schemeDy != null) {
                    schemeMap.put(schemeDy.getLong("id"), schemeDy);
                }
            }
        }

        for (int i = 0; i < evalObjPassList.size(); i++) {
            DynamicObject evalObj = evalObjPassList.get(i);
            if (evalObj == null) {
                continue;
            }
            //排除待制定缓存中的数据，避免重复启动
            if (!evalObjPassAndUnCachedIdList.contains(evalObj.getLong("id"))) {
                continue;
            }
            // 组装启动数据
            FlowRuProcBo flowRuProcBo = this.buildEvaluationProcBo(evalObj, settingMode, batchNo, schemeMap);
            formulatFlowRuProcBoList.add(flowRuProcBo);
            // 变更考核对象
            this.updateEvalObj(nodeIndex, date, userId, evalObj);
            evalObj.set("indlauncher", userId);
            // 添加评估对象活动记录
            activityRecordList.add(this.addActivityRecord(nodeIndex, evalObj, date, userId));
            // Reports every 200th index against the full input length: with 1000 inputs, i = 400
            // gives 401 / 10 = 40.1, sent as 40. Any other last index reports 100; when the last
            // index is itself a multiple of 200 the first branch runs instead.
            if (i > 0 && i % 200 == 0) {
                double process = (double)(i + 1) / (evalObjs.length * 0.01);
                resultMap.put("startDealNum", i + 1);
                this.feedbackProgress((int)process, desc, resultMap);
            } else if (i == evalObjPassList.size() - 1) {
                resultMap.put("startDealNum", i + 1);
                this.feedbackProgress(100, desc, resultMap);
            }
        }
        log.info("StartFormulateTask end: {} s", (System.currentTimeMillis() - startTime) / 1000L);
        //进行启动分批
        int batchCount = this.getBatchCount();
        // Lists.partition yields consecutive sublists of batchCount items with a shorter last one,
        // for example 2500 bos at 1000 give 1000, 1000 and 500; an empty list gives no partitions
        // and nothing is published.
        List<List<FlowRuProcBo>> formulateFlowRuProcBoPartList = Lists.partition(formulatFlowRuProcBoList, batchCount);
        BatchStartEvalEntityService entityService = new BatchStartEvalEntityService();
        for (List<FlowRuProcBo> formulateRuProcBoList : formulateFlowRuProcBoPartList) {
            //设置批次，并生成流程启动数据
            batchNo = new BatchFlowTaskService().requireBatchNoByBatchTask(TaskTypeEnum.INDICATOR_START);
            for (FlowRuProcBo flowRuProcBo : formulateRuProcBoList) {
                flowRuProcBo.setBatchNo(batchNo);
            }
            // Persists the batch's start data under the indicator-start type, then publishes the
            // resulting batch task ids with the same type value.
            BatchFlowTaskResultBo startFormulateResultBo = entityService.generateBatchFlowTaskData(formulateRuProcBoList, TaskTypeEnum.INDICATOR_START.getValue());
            StartProcessPublisher.publish(startFormulateResultBo.getBatchTaskIdList(), TaskTypeEnum.INDICATOR_START.getValue());
        }
        log.info("StartFormulateTask end: {} s", (System.currentTimeMillis() - startTime) / 1000L);
        // Saves the whole input array, which contains the updated passing objects; objects that
        // failed validation are saved with their loaded values.
        new ActivityEvaluationObjectDomainService().saveEvaluationObject(evalObjs);
        // Runs after the save above so the freshly queried rows get the final "10" status last.
        this.updateEvalObjStartStatus(evalObjectIds, "10");
        // Records are saved only when at least one object passed validation.
        if (successSize > 0) {
            new ActivityObjRecordEntityService().save(activityRecordList.toArray(new DynamicObject[0]));
        }
        // Failure count is total minus passes: 10 inputs with 7 passing give a title of 10, 7 and
        // 3.
        String title = MessageFormat.format(ResManager.loadKDString("数据总条数：{0}，启动成功：{1}，失败：{2}。", "StartFormulateTask_1", "opmc-epa-business", new Object[0]), allSize, successSize, allSize - successSize);
        Tuple<String, String> message = Tuple.create(title, String.join("\n", failMessage));
        resultMap.put("data", message);
        // Outcome codes: "0" when every object passed, "1" when only some did, and "2" with the
        // download URL when none did.
        resultMap.put("issuccess", "0");
        if (successSize == 0) {
            resultMap.put("downloadurl", exporturl);
            resultMap.put("issuccess", "2");
        } else if (successSize != allSize) {
            resultMap.put("issuccess", "1");
        }
        resultMap.put("opKey", "startprocess");
        this.feedbackCustomdata(resultMap);
    }

    /**
     * Re-queries the status rows by id instead of using loaded objects, sets the given startstatus
     * on each and saves them in one call; ids with no stored row are simply absent from the
     * result.
     */
    protected void updateEvalObjStartStatus(List<Long> evalObjectIds, String status) {
        ActivityEvaluationObjectDomainService domainService = new ActivityEvaluationObjectDomainService();
        DynamicObject[] startingObj = domainService.queryEvalObjStatusById(evalObjectIds);
        Arrays.stream(startingObj).forEach((evalObj) -> {
            evalObj.set("startstatus", status);
        });
        domainService.saveEvaluationObject(startingObj);
    }

    /**
     * Returns true only when the flow definition found for the object's formulate flow version
     * under the given workflow has nodes and every node's type is the indicator-confirm type. An
     * empty definition or node list returns false, which keeps allMatch from returning true on an
     * empty stream. Each call queries the definition again.
     */
    private boolean onlyHasConfirmNode(long perfWorkflowId, DynamicObject evalObj) {
        Map<Long, Long> flowIdMap = new HashMap(16);
        long flowVid = evalObj.getLong("formulateflow.id");
        flowIdMap.put(flowVid, perfWorkflowId);
        FlowDefProcDomainService defProcDomainService = new FlowDefProcDomainService();
        List<WorkflowBo> workflowBoList = defProcDomainService.getWorkflowDefByID(flowIdMap);
        if (ObjectUtils.isEmpty(workflowBoList)) {
            return false;
        }
        List<FlowDefNodeBo> flowdefNodeBoList = workflowBoList.get(0).getFlowdefNodeBoList();
        if (ObjectUtils.isEmpty(flowdefNodeBoList)) {
            return false;
        }
        List<DynamicObject> nodeTypeList = flowdefNodeBoList.stream().map(FlowDefNodeBo::getFlowdefNodeDyn).collect(Collectors.toList());
        return nodeTypeList.stream().allMatch((nodeDyn) -> {
            return nodeDyn.getLong("nodetype.id") == NodeTypeConstants.INDICATOR_CONFIRM.longValue();
        });
    }

    /**
     * Moves the object in memory to the target-formulating node and status, marks it in progress,
     * stores the node index and stamps modifier and time; nothing is saved here.
     */
    private void updateEvalObj(int nodeIndex, Date date, long userId, DynamicObject evaluationObj) {
        log.info(" ----------【变更评估对象】ASSESSNODE:{},NODEINDEX:{},NODESTATUS:{}----------", new Object[]{AssessNodeStatusEnum.TO_BE_FORMULATED.getNodeId(), nodeIndex, AssessNodeStatusEnum.TO_BE_FORMULATED.getStatus()});
        evaluationObj.set("modifier", userId);
        evaluationObj.set("modifytime", date);
        evaluationObj.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
        evaluationObj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
        evaluationObj.set("nodeindex", nodeIndex);
        evaluationObj.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATING.getStatus());
    }

    /**
     * Builds an unsaved activity record for the object at the target-formulating node with start
     * type "20", copying period, year, activity and performance org. The same date fills end,
     * create and modify times, and the user fills creator and modifier.
     */
    private DynamicObject addActivityRecord(int nodeIndex, DynamicObject evaluationObj, Date date, long userId) {
        log.info(" ----------【添加评估对象的绩效活动记录】开始----------");
        ActivityObjRecordEntityService entityService = new ActivityObjRecordEntityService();
        DynamicObject activityRecord = entityService.generateEmptyDynamicObject();
        activityRecord.set("actevalobj", evaluationObj.getLong("id"));
        activityRecord.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
        activityRecord.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATING.getStatus());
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
        log.info(" ----------【添加评估对象的绩效活动记录】完成----------");
        return activityRecord;
    }

    /**
     * Builds the start bo for one object. Performance org and admin org come from the activity's
     * scheme when its scheme id is non-zero, taken from schemeMap or queried singly if missing;
     * otherwise they come from the full activity record. Workflow type "1" matches the type used
     * for the setting mode lookup.
     */
    private FlowRuProcBo buildEvaluationProcBo(DynamicObject evaluationObj, String settingMode, String batchNo, Map<Long, DynamicObject> schemeMap) {
        long flowVid = evaluationObj.getLong("formulateflow.id");
        DynamicObject employee = evaluationObj.getDynamicObject("employee");
        Integer assessYear = evaluationObj.getInt("assessyear");
        String assessPeriod = evaluationObj.getString("assessperiod");
        long actEvalObjId = evaluationObj.getLong("id");
        long perfOrgId = 0L;
        long adminOrgId = 0L;
        DynamicObject activityDy = evaluationObj.getDynamicObject("activity");
        long schemeIdVal = activityDy.getLong("scheme.id");
        DynamicObject schemeDy;
        if (schemeIdVal != 0L) {
            //方案
            schemeDy = schemeMap.get(schemeIdVal);
            if(schemeDy == null){
                AssessSchemeApplicationService assessSchemeService = new AssessSchemeApplicationService();
                schemeDy = assessSchemeService.queryOneById(schemeIdVal);
            }

            perfOrgId = schemeDy.getLong("createorg.id");
            adminOrgId = schemeDy.getLong("adminorg.id");
        } else {
            // 活动
            long actId = evaluationObj.getLong("activity.id");
            AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
            DynamicObject fullActivity = assessActivityApplicationService.queryOne(actId);
            perfOrgId = fullActivity.getLong("org.id");
            adminOrgId = fullActivity.getLong("adminorg.id");
        }
        long activityId = evaluationObj.getLong("activity.id");
        return FlowRuProcBo.builder().flowId(flowVid).employee(employee).perfOrgId(perfOrgId).adminOrgId(adminOrgId).assessYear(assessYear).assessPeriod(assessPeriod).actEvalObjId(actEvalObjId).activityId(activityId).settingMode(settingMode).workflowType("1").batchNo(batchNo).build();
    }

    /**
     * Picks the score ceiling: the form's limitmaxscore when the form allows exceeding the upper
     * limit, otherwise the score system's maximum. For example, a system maximum of 100 with
     * allowexceedupper true and limitmaxscore 120 gives 120.
     */
    private BigDecimal getBigLimitMaxSore(DynamicObject activityDy, BigDecimal maxScoreOfSystem) {
        AssessActivityApplicationService activityApplicationService = new AssessActivityApplicationService();
        DynamicObject assessFormDy = activityApplicationService.queryAssessFormByActId(activityDy.getLong("id"));
        return assessFormDy.getBoolean("allowexceedupper") ? assessFormDy.getBigDecimal("limitmaxscore") : maxScoreOfSystem;
    }

    /**
     * Computes the per-object sum and area maps once for the whole batch, then checks each object
     * in order. The first failing check adds one reason to failMessage and one export row, then
     * moves to the next object; role checks may add several. Objects surviving every check go to
     * the pass list, returned with the error report URL.
     */
    private Tuple<List<DynamicObject>, String> validateBeforeStart(DynamicObject[] evalObjs, List<String> failMessage, HashMap<String, Object> resultMap) {
        DynamicObject activityDy = evalObjs[0].getDynamicObject("activity");
        long perfWorkflowId;
        //如果设置评估执行方案，则取评估执行方案中配置的流程
        long exeSchemeId = activityDy.getLong("executescheme.id");
        if(exeSchemeId != 0L){
            ExecuteSchemeEntityService executeSchemeEntityService = new ExecuteSchemeEntityService();
            DynamicObject executeScheme = executeSchemeEntityService.queryOne(exeSchemeId);
            perfWorkflowId = executeScheme.getLong("perfworkflow.id");
        } else {
            perfWorkflowId = activityDy.getLong("perfworkflow.id");
        }
        // assFormat stays empty when the form is missing or has no calculation way, and then
        // neither the weighting nor the cumulative-score rules below run.
        String assFormat = "";
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        DynamicObject assessDy = assessActivityApplicationService.queryAssessFormByActivityId(activityDy.getLong("id"));
        if (assessDy != null && assessDy.getString("scorecalcway") != null) {
            assFormat = assessDy.getString("scorecalcway");
        }
        String settingMode = new FlowDefProcDomainService().getHandlerSettingMode(perfWorkflowId, "1");
        DynamicObject scoreSystemDy = assessActivityApplicationService.queryScoreSystemByActId(activityDy.getLong("id"));
        BigDecimal maxScoreOfSystem = scoreSystemDy.getBigDecimal("maxscore");
        BigDecimal limitMaxScore = this.getBigLimitMaxSore(activityDy, maxScoreOfSystem);
        ActivityEvaluationObjectApplicationService applicationService = new ActivityEvaluationObjectApplicationService();
        Map<Long, DynamicObject> areaInstanceMap = applicationService.queryEvaluationGenAreaInstance(Arrays.asList(evalObjs));
        // Weighting forms sum indicator "weight", all others sum "indctrscore".
        String target = HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) ? "weight" : "indctrscore";
        // Keyed by evaluation object id; a missing entry is read as a sum of 0 in the rule checks.
        Map<Long, BigDecimal> normalAreaSumMap = applicationService.getNormalAreaSumMap(evalObjs, areaInstanceMap, target);
        // A non-empty entry for an object marks that an area's indicator total exceeds what the
        // area allows.
        Map<Long, Long> areaSumScoreMap = applicationService.getNormalAreaSumGtMap(evalObjs, areaInstanceMap, assFormat);
        // The expected area total is 100 for weighting forms and the score system maximum
        // otherwise.
        BigDecimal compareVal = HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) ? new BigDecimal(100) : maxScoreOfSystem;
        Map<Long, BigDecimal> areaScoreNotEqMap = applicationService.getAreaScoreNotEqMap(evalObjs, compareVal, areaInstanceMap, assFormat);
        // Forced-control zero areas are checked on "areaweight" against 100 for weighting forms,
        // and on "areascore" against the form ceiling from getBigLimitMaxSore otherwise; a true
        // entry fails the object.
        Map<Long, Boolean> checkForcedControlZeroMap = applicationService.checkForcedControlZeroMap(evalObjs, HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) ? "areaweight" : "areascore", HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) ? new BigDecimal(100) : limitMaxScore);

        //************************************批量校验指标制定流程角色start***********************************
        List<Long> flowIds = Arrays.stream(evalObjs).map((evalObject) -> {
            // Role verification runs once for all objects' flow instance ids before the loop; the
            // loop reads its messages by evaluation object id.
            return evalObject.getLong("formulateflowins.id");
        }).collect(Collectors.toList());
        FlowCommonResultBo flowCommonResultBo = new FlowRuProcDomainService().verifyHandlerBeforeStartProcess(flowIds);
        String desc = ResManager.loadKDString("启动指标制定校验中。", "StartFormulateTask_2", "opmc-epa-business", new Object[0]);
        List<DynamicObject> evalObjPassList = new ArrayList(10);
        List<Map<String, Object>> exportDataList = new ArrayList(10);
        for (int i = 0; i < evalObjs.length; i++) {
            resultMap.put("valDealNum", i + 1);
            // Reports every 200th index from 200 on against the total: with 1000 objects, i = 600
            // sends 601 / 10 = 60.1 as 60, and the last index sends 100.
            if (i > 1 && i % 200 == 0) {
                double process = (double)(i + 1) / (evalObjs.length * 0.01);
                this.feedbackProgress((int)process, desc, resultMap);
            } else if (i == evalObjs.length - 1) {
                this.feedbackProgress(100, desc, resultMap);
            }
            DynamicObject evalObj = evalObjs[i];
            String personDesc = MessageFormat.format("{0}（{1}）：", evalObj.getString("employee.name"), evalObj.getString("employee.empnumber"));
            // Only objects in the joined status may start; any other status fails first.
            if (!HRStringUtils.equals(evalObj.getString("assessstaus"), AssessStausEnum.JOINED.getStatus())) {
                String reason = ResManager.loadKDString("{0}（{1}）：“指标制定>待制定”列表找不到该数据，请检查后再执行。", "StartFormulateTask_3", "opmc-epa-business", new Object[]{evalObj.getString("employee.name"), evalObj.getString("employee.empnumber")});
                failMessage.add(reason);
                this.genData2Excel(exportDataList, evalObj, reason);
            } else if (evalObj.getLong("formulateflow.id") == 0L) {
                String reason = ResManager.loadKDString("{0}（{1}）：未配置指标制定流程，请先配置。", "StartFormulateTask_27", "opmc-epa-business", new Object[]{evalObj.getString("employee.name"), evalObj.getString("employee.empnumber")});
                failMessage.add(reason);
                this.genData2Excel(exportDataList, evalObj, reason);
            } else if (evalObj.getLong("formulateflowins.id") == 0L) {
                String reason = ResManager.loadKDString("{0}（{1}）：正在预实例化指标制定流程，请稍后。", "StartFormulateTask_4", "opmc-epa-business", new Object[]{evalObj.getString("employee.name"), evalObj.getString("employee.empnumber")});
                failMessage.add(reason);
                this.genData2Excel(exportDataList, evalObj, reason);
            } else {
                String startStatus = evalObj.getString("startstatus");
                // Status "20" is what execute sets while a start is running, so such objects are
                // refused.
                if (HRStringUtils.equals(startStatus, "20")) {
                    String reason = ResManager.loadKDString("{0}（{1}）：“指标制定-待制定”列表中找不到该数据，请检查后再执行。", "StartFormulateTask_5", "opmc-epa-business", new Object[]{evalObj.getString("employee.name"), evalObj.getString("employee.empnumber")});
                    failMessage.add(reason);
                    this.genData2Excel(exportDataList, evalObj, reason);
                } else if (ObjectUtils.isEmpty(evalObj.getDynamicObject("formulateflow"))) {
                    String reason = ResManager.loadKDString("{0}（{1}）：未配置制定流程。", "StartFormulateTask_6", "opmc-epa-business", new Object[]{evalObj.getString("employee.name"), evalObj.getString("employee.empnumber")});
                    failMessage.add(reason);
                    this.genData2Excel(exportDataList, evalObj, reason);
                } else {
                    long evalObjId = evalObj.getLong("id");
                    boolean onlyHasConfirmNode;
                    //************************************校验指标制定流程角色start***********************************
                    //校验角色
                    if (HRStringUtils.equals(settingMode, "20")) {
                        List<Map<Long, String>> roleCheckList = (List)flowCommonResultBo.getMsgMap().get(evalObjId);
                        if (HRStringUtils.equals(flowCommonResultBo.getCode(), "-1") && !ObjectUtils.isEmpty(roleCheckList)) {
                            for (Map<Long, String> roleCheck : roleCheckList) {
                                String reason = personDesc + String.join("", roleCheck.values());
                                failMessage.add(reason);
                                this.genData2Excel(exportDataList, evalObj, reason);
                            }
                            continue;
                        }
                    }
                    //************************************规则校验start***********************************
                    onlyHasConfirmNode = this.onlyHasConfirmNode(perfWorkflowId, evalObj);
                    String evaSumLimit = assessDy.getString("evasumlimit");
                    // Weighting forms without the weight ratio limit: checks forced-control zero
                    // areas, the total, confirm-only totals, area totals, and the area total
                    // against 100, in that order.
                    if (HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) && !EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit)) {
                        BigDecimal sumWeightScore = normalAreaSumMap.get(evalObjId) == null ? new BigDecimal(0) : normalAreaSumMap.get(evalObjId);
                        // Both the null check and the unboxing are needed, since the map may lack
                        // the id.
                        if (checkForcedControlZeroMap.get(evalObjId) != null && checkForcedControlZeroMap.get(evalObjId)) {
                            String reason = ResManager.loadKDString("{0}（{1}）：区域“权重”之和须等于100%。", "StartFormulateTask_8", "opmc-epa-business", new Object[]{evalObj.getString("employee.name"), evalObj.getString("employee.empnumber")});
                            failMessage.add(reason);
                            this.genData2Excel(exportDataList, evalObj, reason);
                            continue;
                        }
                        // When areaweightctrl is "10" and indweightctrl is "20", the overall limit
                        // of 100 is skipped and each area's indicator total is checked on its own
                        // instead.
                        boolean isIndWeightCtrl = HRStringUtils.equals(assessDy.getString("areaweightctrl"), "10") && HRStringUtils.equals(assessDy.getString("indweightctrl"), "20");
                        // For example, indicator weights of 60 and 50 sum to 110, which is above
                        // 100 and fails.
                        if (!isIndWeightCtrl && sumWeightScore.compareTo(new BigDecimal(100)) > 0) {
                            String reason = ResManager.loadKDString("{0}（{1}）：表单中所有指标“权重”之和须小于或等于100%。", "StartFormulateTask_7", "opmc-epa-business", new Object[]{evalObj.getString("employee.name"), evalObj.getString("employee.empnumber")});
                            failMessage.add(reason);
                            this.genData2Excel(exportDataList, evalObj, reason);
                            continue;
                        }
                        // A confirm-only flow leaves no later step to add weight, so the total
                        // must reach 100; a total above 100 was already rejected unless area-level
                        // control is on.
                        if (onlyHasConfirmNode && sumWeightScore.compareTo(new BigDecimal(100)) < 0) {
                            String reason = ResManager.loadKDString("{0}（{1}）：所使用的指标制定流程只有“确认”节点时，表单中所有指标“权重”之和须等于100%。", "StartFormulateTask_9", "opmc-epa-business", new Object[]{evalObj.getString("employee.name"), evalObj.getString("employee.empnumber")});
                            failMessage.add(reason);
                            this.genData2Excel(exportDataList, evalObj, reason);
                            continue;
                        }
                        // Under area-level control, a flow with other nodes needs each area's
                        // indicator weights at most 100, while a confirm-only flow needs them
                        // exactly 100; failArea lists the areas that miss.
                        if (isIndWeightCtrl) {
                            if (!onlyHasConfirmNode) {
                                StringBuilder failArea = applicationService.validateAreaIndWeightLeq(areaInstanceMap, evalObj);
                                if (failArea.length() > 0) {
                                    String reason = ResManager.loadKDString("{0}（{1}）：区域中指标权重和已超过100%（区域：{2}）。", "StartFormulateTask_25", "opmc-epa-business", new Object[]{evalObj.getString("employee.name"), evalObj.getString("employee.empnumber"), failArea.toString()});
                                    failMessage.add(reason);
                                    this.genData2Excel(exportDataList, evalObj, reason);
                                    continue;
                                }
                            } else {
                                StringBuilder failArea = applicationService.validateAreaIndWeightEq(areaInstanceMap, evalObj);
                                if (failArea.length() > 0) {
                                    String reason = ResManager.loadKDString("{0}（{1}）：区域中指标权重和须等于100%（区域：{2}）。", "StartFormulateTask_26", "opmc-epa-business", new Object[]{evalObj.getString("employee.name"), evalObj.getString("employee.empnumber"), failArea.toString()});
                                    failMessage.add(reason);
                                    this.genData2Excel(exportDataList, evalObj, reason);
                                    continue;
                                }
                            }
                        } else if (!ObjectUtils.isEmpty(areaSumScoreMap.get(evalObjId))) {
                            String reason = ResManager.loadKDString("{0}（{1}）：区域中指标“权重”之和须小于或等于区域“权重”。", "StartFormulateTask_10", "opmc-epa-business", new Object[]{evalObj.getString("employee.name"), evalObj.getString("employee.empnumber")});
                            failMessage.add(reason);
                            this.genData2Excel(exportDataList, evalObj, reason);
                            continue;
                        }

                        // Runs for both the area-level and the overall path, rejecting objects
                        // whose positive area weights do not total 100.
                        if (!ObjectUtils.isEmpty(areaScoreNotEqMap.get(evalObjId))) {
                            String reason = ResManager.loadKDString("{0}（{1}）：区域权重都大于0时，区域权重之和应等于100%。", "StartFormulateTask_11", "opmc-epa-business", new Object[]{evalObj.getString("employee.name"), evalObj.getString("employee.empnumber")});
                            failMessage.add(reason);
                            this.genData2Excel(exportDataList, evalObj, reason);
                            continue;
                        }
                        //权重区域累计权重
                    } else if (HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) && EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit)) {
                        //所有区域的「区域累计权重」（= SUM[指标权重]）之和须≤评估表单指定权重限制最高比例
                        BigDecimal limitMaxRatioBD = new BigDecimal(100);
                        if (assessDy.getBigDecimal("limitmaxratio") != null) {
                            limitMaxRatioBD = assessDy.getBigDecimal("limitmaxratio");
                        }
                        int numAccuracy = 0;
                        if (HRStringUtils.isNumeric(assessDy.getString("numaccuracy"))) {
                            numAccuracy = Integer.parseInt(assessDy.getString("numaccuracy"));
                        }
                        // setScale without a rounding mode only adds zeros: 120 with numaccuracy 2
                        // becomes 120.00, while a ratio with more decimals than numaccuracy makes
                        // it throw ArithmeticException.
                        limitMaxRatioBD = limitMaxRatioBD.setScale(numAccuracy);
                        BigDecimal sumWeightScore = normalAreaSumMap.get(evalObjId) == null ? new BigDecimal(0) : normalAreaSumMap.get(evalObjId);
                        //存在强控且区域权重为0的区域时的校验
                        Map<Long, Boolean> checkOutWeightForcedControlZeroMap = new ActivityEvaluationObjectApplicationService().checkOutWeightForcedControlZeroMap(evalObjs, "areaweight", limitMaxRatioBD);
                        if (checkOutWeightForcedControlZeroMap.get(evalObjId) != null && checkOutWeightForcedControlZeroMap.get(evalObjId)) {
                            String reason = ResManager.loadKDString("{0}（{1}）：当存在强控的区域权重为0的区域时，“区域累计权重”需小于等于“评估表单指定权重限制最高比例”：{2}%，大于等于100%。", "StartFormulateTask_22", "opmc-epa-business", new Object[]{evalObj.getString("employee.name"), evalObj.getString("employee.empnumber"), limitMaxRatioBD});
                            failMessage.add(reason);
                            this.genData2Excel(exportDataList, evalObj, reason);
                            continue;
                        }
                        // For example, a total weight of 130 against a ratio of 120 fails, while
                        // 120 passes.
                        if (sumWeightScore.compareTo(limitMaxRatioBD) > 0) {
                            String reason = ResManager.loadKDString("{0}（{1}）：“区域累计权重需”小于等于“评估表单制定权重限制最高比例”：{2}", "StartFormulateTask_23", "opmc-epa-business", new Object[]{evalObj.getString("employee.name"), evalObj.getString("employee.empnumber"), limitMaxRatioBD});
                            failMessage.add(reason);
                            this.genData2Excel(exportDataList, evalObj, reason);
                            continue;
                        }

                        if (onlyHasConfirmNode && sumWeightScore.compareTo(new BigDecimal(100)) < 0) {
                            String reason = ResManager.loadKDString("{0}（{1}）：所使用的指标制定流程只有“确认”节点时，表单中所有指标“权重”之和须等于100%。", "StartFormulateTask_9", "opmc-epa-business", new Object[]{evalObj.getString("employee.name"), evalObj.getString("employee.empnumber")});
                            failMessage.add(reason);
                            this.genData2Excel(exportDataList, evalObj, reason);
                            continue;
                        }

                        if (!ObjectUtils.isEmpty(areaSumScoreMap.get(evalObjId))) {
                            String reason = ResManager.loadKDString("{0}（{1}）：区域中指标“权重”之和须小于或等于区域“权重”。", "StartFormulateTask_10", "opmc-epa-business", new Object[]{evalObj.getString("employee.name"), evalObj.getString("employee.empnumber")});
                            failMessage.add(reason);
                            this.genData2Excel(exportDataList, evalObj, reason);
                            continue;
                        }

                        // Also built per object for the whole batch; a non-empty entry means the
                        // positive area weights break the ratio limit.
                        Map<Long, BigDecimal> areaValLargeMap = new ActivityEvaluationObjectApplicationService().getAreaValLargeMap(evalObjs, "areaweight", limitMaxRatioBD, areaInstanceMap);
                        if (!ObjectUtils.isEmpty(areaValLargeMap.get(evalObjId))) {
                            String reason = ResManager.loadKDString("{0}（{1}）：区域权重全部大于0时，“区域累计权重”需小于等于“评估表单指定权重限制最高比例”：{2}%，大于等于100%。", "StartFormulateTask_24", "opmc-epa-business", new Object[]{evalObj.getString("employee.name"), evalObj.getString("employee.empnumber"), limitMaxRatioBD});
                            failMessage.add(reason);
                            this.genData2Excel(exportDataList, evalObj, reason);
                            continue;
                        }
                        //累分
                    } else if (HRStringUtils.equals(assFormat, AssFormatEnum.ADD_NEWER.getCode())) {
                        BigDecimal sumIndctrScore = normalAreaSumMap.get(evalObjId) == null ? new BigDecimal(0) : normalAreaSumMap.get(evalObjId);
                        if (checkForcedControlZeroMap.get(evalObjId) != null && checkForcedControlZeroMap.get(evalObjId)) {
                            String reason = ResManager.loadKDString("{0}（{1}）：表单所有区域的“分值”之和应等于“基准最高分”。", "StartFormulateTask_12", "opmc-epa-business", new Object[]{evalObj.getString("employee.name"), evalObj.getString("employee.empnumber")});
                            failMessage.add(reason);
                            this.genData2Excel(exportDataList, evalObj, reason);
                            continue;
                        }
                        // The total is compared with the ceiling from getBigLimitMaxSore, which
                        // may exceed the system maximum when the form allows it.
                        if (sumIndctrScore.compareTo(limitMaxScore) > 0) {
                            String reason = ResManager.loadKDString("{0}（{1}）：区域中指标“分值”之和应小于或等于区域“分值”。", "StartFormulateTask_13", "opmc-epa-business", new Object[]{evalObj.getString("employee.name"), evalObj.getString("employee.empnumber")});
                            failMessage.add(reason);
                            this.genData2Excel(exportDataList, evalObj, reason);
                            continue;
                        }
                        // A confirm-only flow needs the total to reach the system maximum, for
                        // example 100 when maxscore is 100.
                        if (onlyHasConfirmNode && sumIndctrScore.compareTo(maxScoreOfSystem) < 0) {
                            String reason = ResManager.loadKDString("{0}（{1}）：所使用的指标制定流程只有“确认”节点时，表单中所有指标“分值”之和须等于“基准最高分”。", "StartFormulateTask_14", "opmc-epa-business", new Object[]{evalObj.getString("employee.name"), evalObj.getString("employee.empnumber")});
                            failMessage.add(reason);
                            this.genData2Excel(exportDataList, evalObj, reason);
                            continue;
                        }

                        if (!ObjectUtils.isEmpty(areaSumScoreMap.get(evalObjId))) {
                            String reason = ResManager.loadKDString("{0}（{1}）：区域中指标“分值”之和应等于区域“分值”。", "StartFormulateTask_15", "opmc-epa-business", new Object[]{evalObj.getString("employee.name"), evalObj.getString("employee.empnumber")});
                            failMessage.add(reason);
                            this.genData2Excel(exportDataList, evalObj, reason);
                            continue;
                        }
                        if (!ObjectUtils.isEmpty(areaScoreNotEqMap.get(evalObjId))) {
                            String reason = ResManager.loadKDString("{0}（{1}）：表单所有区域的“分值”之和应等于“基准最高分”。", "StartFormulateTask_12", "opmc-epa-business", new Object[]{evalObj.getString("employee.name"), evalObj.getString("employee.empnumber")});
                            failMessage.add(reason);
                            this.genData2Excel(exportDataList, evalObj, reason);
                            continue;
                        }
                    }
                    //******************************规则校验end*******************************
                    evalObjPassList.add(evalObj);
                }
            }
        }
        // Stays null when every object passed, and no report is written.
        String exportUrl = null;
        if (exportDataList.size() > 0) {
            // The file name ends in a timestamp of the form yyyyMMddHHmmss, so repeated runs get
            // separate reports.
            String excelName = ResManager.loadKDString("启动制定流程校验_错误报告_{0}", "StartFormulateTask_21", "opmc-epa-business", new Object[]{HRDateTimeUtils.format(new Date(), "yyyyMMddHHmmss")});
            List<HRExportHeadObject> headDataList = this.getExportHead();

            try {
                // An IOException is logged and rethrown as a system-error KDBizException, ending
                // the task before execute changes any start status.
                exportUrl = HRExportDataHelper.getExportExcelUrl(excelName, exportDataList, headDataList);
            } catch (IOException e) {
                log.error("StartFormulateTask exportUrl failure: ", e);
                throw new KDBizException(e, BosErrorCode.systemError, new Object[0]);
            }
        }

        return Tuple.create(evalObjPassList, exportUrl);
    }

    /**
     * Adds one report row per failure reason; its keys must match the column keys from
     * getExportHead so each value lands in its column.
     */
    private void genData2Excel(List<Map<String, Object>> exportDataList, DynamicObject evalObj, String reason) {
        Map<String, Object> exportData = new HashMap(16);
        exportData.put("perffilenumber", evalObj.get("perffilev.number"));
        exportData.put("name", evalObj.get("employee.name"));
        exportData.put("number", evalObj.get("employee.empnumber"));
        exportData.put("reason", reason);
        exportDataList.add(exportData);
    }

    /**
     * Declares the four report columns in display order: file number, name, employee number and
     * reason, with labels loaded from the "opmc-epa-formplugin" resources.
     */
    private List<HRExportHeadObject> getExportHead() {
        List<HRExportHeadObject> headDataList = new ArrayList();
        headDataList.add(new HRExportHeadObject("perffilenumber", ResManager.loadKDString("绩效档案编码", "StartFormulateTask_17", "opmc-epa-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "StartFormulateTask_18", "opmc-epa-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("number", ResManager.loadKDString("工号", "StartFormulateTask_19", "opmc-epa-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("reason", ResManager.loadKDString("失败原因", "StartFormulateTask_20", "opmc-epa-formplugin", new Object[0])));
        return headDataList;
    }
}
