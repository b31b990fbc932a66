/*
 * Checks a batch of evaluation objects, starts an evaluation workflow instance for each one that
 * passes, and moves it to the target-formulation node. execute loads the objects and calls
 * validateBeforeStart, which returns the passing objects and an error-report URL. It then marks
 * every requested id with startstatus 20 and updates the passing objects in memory through
 * updateEvalObj, buildEvaluationProcBo and addActivityRecord, and saves them. A background thread
 * then deletes old run processes, creates the flow instances, links them to the objects, and sets
 * startstatus 10, all inside one transaction. Progress and a result map go back to the caller
 * through feedbackProgress and feedbackCustomdata.
 */
package kd.opmc.epa.business.task;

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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssFormatEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.common.utils.CommonResultBo;

/**
 * 评估对象统一派发任务：校验后创建评估流程实例并进入目标制定
 */
public class UnifiedDistTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(UnifiedDistTask.class);


    /**
     * Key of the overall outcome in the result map: "0" when every object passed, "1" when only
     * some passed, "2" when none passed; only "2" also carries downloadurl.
     */
    private static final String ISSUCCESS = "issuccess";
    /**
     * Static, so flow creation from every run of this task goes through this one pool, not through
     * the scheduler thread that called execute.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("UnifiedDistTask#&", 1, 1);

    /**
     * Only calls the parent; both the validation loop and the start loop report through it with
     * the same shared resultMap.
     */
    @Override
    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        super.feedbackProgress(progress, desc, customData);
    }
    /**
     * Reads evalObjectIds, verifyEvalObjIds and nodeindex from params. Validation must finish
     * before any status is written, because an export failure during validation throws, and the
     * outer catch then ends the task with nothing saved.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        try {
            // When the ids match no objects, the method returns at once and sends no custom data
            // back.
            List<Long> evalObjectIds = (List<Long>) params.get("evalObjectIds");
            DynamicObject[] evalObjs = new ActivityEvaluationObjectDomainService().queryEvaluationObjectById(evalObjectIds);
            if (ObjectUtils.isEmpty(evalObjs)) {
                return;
            }
            List<Long> verifyEvalObjIds = (List<Long>) params.get("verifyEvalObjIds");
            // 初始化结果map
            int allSize = evalObjs.length;
            // valTotalNum and startTotalNum both start at the number of loaded objects; valDealNum
            // and startDealNum are raised by the two loops as they go.
            HashMap<String, Object> resultMap = new HashMap<>(16);
            resultMap.put("valTotalNum", allSize);
            resultMap.put("valDealNum", 0);
            resultMap.put("startTotalNum", allSize);
            resultMap.put("startDealNum", 0);
            // 活动
            DynamicObject activityDy = evalObjs[0].getDynamicObject("activity");
            // 评估方案id
            long schemeIdVal = activityDy.getLong("scheme.id");
            // 评估方案
            DynamicObject schemeDy = (schemeIdVal != 0L) ? new AssessSchemeApplicationService().queryOneById(schemeIdVal) : null;
            // 绩效主流程设置模式
            long exeSchemeId = activityDy.getLong("executescheme.id");
            long perfWorkflowId = exeSchemeId != 0L ? new ExecuteSchemeEntityService().queryOne(exeSchemeId).getLong("perfworkflow.id")
                    : activityDy.getLong("perfworkflow.id");
            String settingMode = new FlowDefProcDomainService()
                    .getHandlerSettingMode(perfWorkflowId, String.valueOf(PassNodeConstants.EVALUATE_PERF));
            // 默认子流程
            DynamicObjectCollection flowEntryColl = new ActivityEvaluationObjectDomainService().getPerfWorkFlowEntryColl(activityDy);
            // The workflow stored under key "2" becomes evalflow on every started object and is
            // the flowId of every flow BO.
            Map<String, Long> defaultWorkFlow = new ActivityEvaluationObjectDomainService().getDefaultWorkFlowMap(flowEntryColl);
            // 评估流程
            Long evaluatorWorkFlowId = defaultWorkFlow.get("2");
            //失败原因提示信息
            List<String> failMessage = new ArrayList<>(16);
            long validateTime = System.currentTimeMillis();
            log.info("UnifiedDistTask validate start: {}", validateTime);
            // 校验后置
            Tuple<List<DynamicObject>, String> checkResult = validateBeforeStart(evalObjs, failMessage, resultMap, verifyEvalObjIds);
            // Holds only the objects that passed; objects that failed a check are left out, and
            // their reasons are already in failMessage.
            List<DynamicObject> evalObjPassList = checkResult.item1;
            String exporturl = checkResult.item2;
            log.info("UnifiedDistTask validate end: {} s", (System.currentTimeMillis() - validateTime) / 1000);

            // 记录启动中
            updateEvalObjStartStatus(evalObjectIds, "20");

            // startstatus 20 has just been saved for every requested id, not only for the passing
            // ones; the worker thread later changes it to 10. successSize counts the passing
            // objects and sets the success, failure and issuccess values.
            int successSize = evalObjPassList.size();
            // Unboxing a missing nodeindex throws NullPointerException, which the outer catch only
            // logs.
            int nodeIndex = (int) params.get("nodeindex");
            Date date = new Date();
            long userId = UserServiceHelper.getCurrentUserId();
            List<DynamicObject> activityRecordList = new ArrayList<>(10);
            List<DynamicObject> objectList = new ArrayList<>(10);
            String desc = ResManager.loadKDString("统一派发启动中...", "UnifiedDistTask_0", "opmc-epa-business");
            long startTime = System.currentTimeMillis();
            log.info("UnifiedDistTask start: {}", startTime);
            // 流程批量创建BO
            List<FlowRuProcBo> evalFlowRuProcBoList = new ArrayList<>(10);
            // For each passing object, builds a flow BO, changes the object's node fields in
            // memory, and adds an unsaved activity record; nothing is written to the database
            // here.
            for (int i = 0; i < evalObjPassList.size(); i++) {
                DynamicObject evalObj = evalObjPassList.get(i);
                FlowRuProcBo flowRuProcBo = buildEvaluationProcBo(evalObj, schemeDy, settingMode, evaluatorWorkFlowId);
                evalFlowRuProcBoList.add(flowRuProcBo);
                updateEvalObj(nodeIndex, date, userId, evalObj);
                activityRecordList.add(addActivityRecord(nodeIndex, evalObj, date, userId));
                // The divisor is the count of all loaded objects, not the passing ones. With 10
                // loaded and 8 passing, the last value sent is 80.
                double process = (i + 1) / (evalObjs.length * 0.01);
                resultMap.put("startDealNum", i + 1);
                feedbackProgress((int) process, desc, resultMap);
                objectList.add(evalObj);
            }
            // 先落表
            new ActivityEvaluationObjectDomainService().saveEvaluationObject(evalObjs);

            // The objects were saved just before this, so the node changes are stored even if the
            // background work later fails. The request context is captured here because the pool
            // thread does not inherit it.
            RequestContext mainContext = RequestContext.get();
            // execute returns without waiting, so the dialog built below only reports validation
            // counts, not whether the flows were created.
            THREAD_POOL.execute(() -> {
                DynamicObject[] dys = {};
                log.info("UnifiedDistTask-threadpool-start");
                // Gives the worker thread the caller's user and tenant context, which the services
                // and saves below use.
                RequestContext.copyAndSet(mainContext);
                // Everything up to close() runs in this one transaction: the deletion of old run
                // processes, instance creation, the object saves, the indicator saves, status 10
                // and the activity records.
                TXHandle txHandle = TX.required();
                try {
            // 流程批量创建
            // 事物需要保证原子性
            if (!ObjectUtils.isEmpty(evalFlowRuProcBoList)) {
                // These are the flow instance ids each passing object points to now, taken before
                // any new instance replaces them.
                List<Long> evalObjectIdList = evalObjPassList.stream().map(object -> object.getLong("evalflowins.id")).collect(Collectors.toList());
                // 评估主流程主数据删除
                new FlowRuSecondDomainService().deleteRunProc(evalObjectIdList);
                //创建流程实例
                CommonResultBo evaResultBo = new FlowRuProcBatchDomainService().preCreateProcessInstanceNoTx(evalFlowRuProcBoList, null);
                // Keyed by evaluation-object id, with the new flow instance id as value; when the
                // map is null, no object gets a new evalflowins or evalflow.
                Map<Long, Long> evaResMap = evaResultBo.getResultMap();
                // Goes over the passing objects and reads each one's new instance from the map by
                // its own id.
                evalObjPassList.forEach(evalObj -> {
                    if (null != evaResMap) {
                        log.info("【OPMC】-After preCreateProcessInstanceNoTx,actevaobjId={}, evalflowins={}。", evalObj.getLong("id"), evaResMap.get(evalObj.getLong("id")));
                        evalObj.set("evalflowins", evaResMap.get(evalObj.getLong("id")));
                        evalObj.set("evalflow", evaluatorWorkFlowId);
                    }
                });
            }
            // 后置原事物需单独执行
            new ActivityEvaluationObjectDomainService().saveEvaluationObject(evalObjs);
            // 保存报名外部指标
            new ActivityEvaluationObjectDomainService().saveObjCrossIndicator(objectList.toArray(dys));
            // 保存导入外部指标
            new ActivityEvaluationObjectDomainService().saveImportScoreInd(objectList.toArray(dys));
            // 成功-记录下启动成功
            updateEvalObjStartStatus(evalObjectIds, "10");
            // With no passing objects the record list is empty, so the save is skipped.
            if (successSize > 0) {
                // 保存活动记录
                new ActivityObjRecordEntityService().save(activityRecordList.toArray(dys));
            }
                } catch (Throwable e1) {
                    // Any failure rolls back the whole transaction; the exception is thrown inside
                    // the pool thread, so execute's catch never sees it.
                    txHandle.markRollback();
                    log.error("UnifiedDistTask-threadpool-error", e1);
                    throw new KDBizException(e1, BosErrorCode.systemError);
                } finally {
                    // Commits the transaction unless markRollback was called.
                    txHandle.close();
                }
                log.info("UnifiedDistTask-threadpool-end");
            });
            // 构建弹框
            String title = MessageFormat.format(ResManager.loadKDString("数据总条数：{0}，统一派发成功：{1}，失败：{2}。", "UnifiedDistTask_1", "opmc-epa-business"), allSize,
                    successSize, allSize - successSize);
            // The dialog title holds the counts, for example "total 10, success 8, failure 2"; the
            // body lists one failure reason per line.
            Tuple<String, String> message = Tuple.create(title, String.join("\n", failMessage));
            resultMap.put("data", message);
            // 重置结果和下载地址
            resultMap.put(ISSUCCESS, "0");
            // Only a fully failed batch gets the download URL; a partly failed batch reports its
            // reasons only in the dialog text.
            if (successSize == 0) {
                resultMap.put("downloadurl", exporturl);
                resultMap.put(ISSUCCESS, "2");
            } else if (successSize != allSize) {
                resultMap.put(ISSUCCESS, "1");
            }
            resultMap.put("opKey", "unifieddist");
            // Sends the final result map once, after the start loop, tagged with opKey
            // unifieddist.
            feedbackCustomdata(resultMap);
            log.info("UnifiedDistTask end: {} s", (System.currentTimeMillis() - startTime) / 1000);
        } catch (Exception e) {
            // Any failure on this thread, validation and the synchronous save included, is logged
            // and sends no result back.
            log.error("UnifiedDistTask error:", e);
        }
    }

    /**
     * 更新评估对象的启动状态
     */
    protected void updateEvalObjStartStatus(List<Long> evalObjectIds, String status) {
        // Re-reads the rows by id and changes only startstatus, so other field values in memory
        // are neither used nor overwritten; it is called once from execute and once from the
        // worker thread.
        DynamicObject[] startingObj = new ActivityEvaluationObjectDomainService().queryEvalObjStatusById(evalObjectIds);
        Arrays.stream(startingObj).forEach(evalObj -> {
            evalObj.set("startstatus", status);
        });
        new ActivityEvaluationObjectDomainService().saveEvaluationObject(startingObj);
    }

    /**
     * 更新评估对象-启动
     *
     * @param evaluationObj 评估对象
     */
    private void updateEvalObj(int nodeIndex, Date date, long userId, DynamicObject evaluationObj) {
        log.info(" ----------【变更评估对象】" +
                        "ASSESSNODE:{},NODEINDEX:{},NODESTATUS:{},evalflowins:{}----------",
                AssessNodeStatusEnum.TO_BE_FORMULATED.getNodeId(),
                nodeIndex,
                AssessNodeStatusEnum.TO_BE_FORMULATED.getStatus());
        // Changes the object only in memory; execute's saveEvaluationObject writes it.
        // formulateflow is cleared, so no earlier formulation flow stays linked.
        evaluationObj.set("modifier", userId);
        evaluationObj.set("modifytime", date);
        evaluationObj.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId());
        evaluationObj.set("nodeindex", nodeIndex);
        evaluationObj.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATED.getStatus());
        evaluationObj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
        evaluationObj.set("formulateflow", null);
    }

    /**
     * 添加活动记录
     *
     * @param evaluationObj 评估对象
     */
    private DynamicObject addActivityRecord(int nodeIndex, DynamicObject evaluationObj, Date date, long userId) {
        log.info(" ----------【添加评估对象的绩效活动记录】开始----------");
        // The record is returned, not saved; the worker thread saves all records together after
        // the flows exist.
        DynamicObject activityRecord = new ActivityObjRecordEntityService().generateEmptyDynamicObject();
        activityRecord.set("actevalobj", evaluationObj.getLong("id"));
        activityRecord.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId());
        activityRecord.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATED.getStatus());
        activityRecord.set("nodeindex", nodeIndex);
        // endtime, createtime and modifytime all take the one Date made in execute, so a batch
        // shares a single timestamp.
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
     * 构建流程BO
     *
     * @param evaluationObj
     * @param schemeDy
     * @param settingMode
     * @param evaluatorWorkFlowId
     * @return
     */
    private FlowRuProcBo buildEvaluationProcBo(DynamicObject evaluationObj, DynamicObject schemeDy, String settingMode, Long evaluatorWorkFlowId) {
        // Reads the employee, year, period and ids the flow BO needs from the evaluation object.
        DynamicObject employee = evaluationObj.getDynamicObject("employee");
        Integer assessYear = evaluationObj.getInt("assessyear");
        String assessPeriod = evaluationObj.getString("assessperiod");
        long actEvalObjId = evaluationObj.getLong("id");
        long perfOrgId;
        long adminOrgId;
        // schemeDy is null when the activity has no scheme (scheme id 0); the organisations then
        // come from the activity itself.
        if (schemeDy != null) {
            // 评估项目归属组织取方案的归属组织(适用组织)、行政组织取方案的行政组织(分区组织)
            perfOrgId = schemeDy.getLong("createorg.id");
            adminOrgId = schemeDy.getLong("adminorg.id");
        } else {
            long actId = evaluationObj.getLong("activity.id");
            // 取活动的归属组织和行政组织
            DynamicObject fullActivity = new AssessActivityApplicationService().queryOne(actId);
            perfOrgId = fullActivity.getLong("org.id");
            adminOrgId = fullActivity.getLong("adminorg.id");
        }
        long activityId = evaluationObj.getLong("activity.id");
        // 绩效评估取评估流程id
        FlowRuProcBo flowRuProcBo = FlowRuProcBo.builder()
                .flowId(evaluatorWorkFlowId)
                .employee(employee)
                .perfOrgId(perfOrgId)
                .adminOrgId(adminOrgId)
                .assessYear(assessYear)
                .assessPeriod(assessPeriod)
                .actEvalObjId(actEvalObjId)
                .activityId(activityId)
                .settingMode(settingMode)
                .workflowType("2")
                .build();
        return flowRuProcBo;
    }

    /**
     * 校验-后置
     * @param evalObjs
     * @param failMessage
     * @param resultMap
     * @param verifyEvalObjIds
     * @Return: Tuple<List<DynamicObject>> 校验过的评估对象,失败文件的下载地址
     */
    private Tuple<List<DynamicObject>, String> validateBeforeStart(
            DynamicObject[] evalObjs, List<String> failMessage, HashMap<String, Object> resultMap, List<Long> verifyEvalObjIds) {
        // 取活动
        DynamicObject activityDy = evalObjs[0].getDynamicObject("activity");
        // 评估打分方式
        String assFormat = "";
        // Runs its checks in a fixed order for each object and skips to the next object at the
        // first failure. Each failure adds a reason to failMessage and a row to the export list.
        // Bulk sums for the whole batch are queried once, before the loop.
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        DynamicObject assessDy = assessActivityApplicationService.queryAssessFormByActivityId(activityDy.getLong("id"));
        // With no assessment form, assFormat stays empty, so neither scoring branch runs and every
        // object past the status checks passes.
        if (assessDy != null && assessDy.getString("scorecalcway") != null) {
            assFormat = assessDy.getString("scorecalcway");
        }

        // 根据活动id查询分值制分值
        DynamicObject scoreSystemDy = assessActivityApplicationService.queryScoreSystemByActId(activityDy.getLong("id"));
        // The scoring system's maximum score is the lower limit of the indicator-score sum in the
        // ADD_NEWER branch, and the comparison value for area scores.
        BigDecimal maxScoreOfSystem = scoreSystemDy.getBigDecimal("maxscore");

        ActivityEvaluationObjectApplicationService actEvalObjApplicationService = new ActivityEvaluationObjectApplicationService();
        // 区域统计map, 查询区域实例
        Map<Long, DynamicObject> areaInstanceMap = actEvalObjApplicationService.queryEvaluationGenAreaInstance(Arrays.asList(evalObjs));
        log.info(MessageFormat.format("getNormalAreaSumMap====beforeQueryContent:{0}", System.currentTimeMillis()));
        // 查询分值之和或者权重之和：key:评估对象id，value:分值/权重之和
        String target = HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) ? "weight" : "indctrscore";
        Map<Long, BigDecimal> sumScoreMap = actEvalObjApplicationService.getNormalAreaSumMap(evalObjs, areaInstanceMap, target);
        // 查询区域权重之和，用于校验区域权重之和是否在100%与区域权重限制最高比例之间
        Map<Long, BigDecimal> ObjAreaSumWeightMap = actEvalObjApplicationService.getNormalAreaWeightSumMap(evalObjs, areaInstanceMap);
        // 100 for the weighting format, otherwise the scoring system's maximum; any entry this
        // query returns for an object makes that object fail.
        BigDecimal compareVal = HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) ? new BigDecimal(100) : maxScoreOfSystem;
        Map<Long, BigDecimal> areaScoreNotEqMap = actEvalObjApplicationService.getAreaScoreNotEqMap(evalObjs, compareVal, areaInstanceMap, assFormat);
        log.info(MessageFormat.format("getNormalAreaSumMap====afterQueryContent:{0}", System.currentTimeMillis()));
        log.info(MessageFormat.format("getAreaSumNotEqMap====beforeQueryContent:{0}", System.currentTimeMillis()));
        // Any non-empty entry for an object counts as a mismatch between an area's value and the
        // sum of its indicators.
        Map<Long, Long> areaSumScoreMap = actEvalObjApplicationService.getAreaSumNotEqMap(evalObjs, areaInstanceMap, assFormat);
        log.info(MessageFormat.format("getAreaSumNotEqMap====afterQueryContent:{0}", System.currentTimeMillis()));
        log.info(MessageFormat.format("====beforeForeach:{0}", System.currentTimeMillis()));
        String desc = ResManager.loadKDString("统一派发校验中...", "UnifiedDistTask_2", "opmc-epa-business");
        // True only when areaweightctrl is "10" and indweightctrl is "20" on the form; the
        // indicator weights of each area are then checked on their own instead of the total.
        boolean isIndWeightCtrl = assessDy != null && HRStringUtils.equals(assessDy.getString("areaweightctrl"), "10") && HRStringUtils.equals(assessDy.getString("indweightctrl"), "20");
        // 返回的评估对象
        List<DynamicObject> evalObjPassList = new ArrayList<>(10);
        List<Map<String, Object>> exportDataList = new ArrayList<>(10);
        AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
        // When the activity has no normal-area configuration, every numeric check below is
        // skipped, and only the status checks and the verify bypass apply.
        boolean isExistNomalAreaConf = assessActivityEntityService.judgeIsExistNormalAreaConf(activityDy.getLong("id"));
        for (int i = 0; i < evalObjs.length; i++) {
            // 进度条
            double process = (i + 1) / (evalObjs.length * 0.01);
            resultMap.put("valDealNum", i + 1);
            feedbackProgress((int) process, desc, resultMap);
            DynamicObject evalObj = evalObjs[i];

            // Only objects in the JOINED state may be started; all others fail first, whatever
            // their scores.
            if (!HRStringUtils.equals(evalObj.getString("assessstaus"), AssessStausEnum.JOINED.getStatus())) {
                String reason = ResManager.loadKDString("{0}（{1}）：“指标制定>待制定”列表找不到该数据，请检查后再执行。", "UnifiedDistTask_3",
                        "opmc-epa-business", new Object[]{evalObj.getString("employee.name"), evalObj.getString("employee.empnumber")});
                failMessage.add(reason);
                genData2Excel(exportDataList, evalObj, reason);
                continue;
            }
            String startStatus = evalObj.getString("startstatus");
            // Objects already at startstatus 20 fail, so running the task twice on the same ids
            // does not create flows twice.
            if (HRStringUtils.equals(startStatus, "20")) {
                String reason = ResManager.loadKDString("{0}（{1}）：“统一派发”已完成。", "UnifiedDistTask_4",
                        "opmc-epa-business", new Object[]{evalObj.getString("employee.name"), evalObj.getString("employee.empnumber")});
                failMessage.add(reason);
                genData2Excel(exportDataList, evalObj, reason);
                continue;
            }
            long evalObjId = evalObj.getLong("id");
            // Ids in verifyEvalObjIds pass as soon as the status checks succeed, without any score
            // or weight check.
            if (verifyEvalObjIds != null && !verifyEvalObjIds.isEmpty()) {
                long actEvalObjId = evalObj.getLong("id");
                if (verifyEvalObjIds.contains(actEvalObjId)) {
                    evalObjPassList.add(evalObj);
                    continue;
                }
            }
            // Weighting format: the form's evasumlimit decides between a range check on the
            // area-weight sum and checks that sums equal exactly 100.
            if (HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode())) {
                // An object with no weighted indicators counts as a sum of 0, so with area
                // configuration it fails the equals-100 check.
                BigDecimal sumWeightScore = sumScoreMap.get(evalObjId) == null ? new BigDecimal(0) : sumScoreMap.get(evalObjId);
                BigDecimal areaWeightSum = ObjAreaSumWeightMap.get(evalObjId);
                String evaSumLimit = assessDy.getString("evasumlimit");
                if (EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit)) {
                    // Without limitmaxratio, both bounds are 100, so the area-weight sum must be
                    // exactly 100.
                    BigDecimal limitMaxRatioBD = new BigDecimal(100);
                    BigDecimal HundredRatioBD = new BigDecimal(100);
                    // 最大比例（区域权重）
                    if (assessDy.getBigDecimal("limitmaxratio") != null) {
                        limitMaxRatioBD = assessDy.getBigDecimal("limitmaxratio");
                    }
                    int numAccuracy = 0;
                    // numaccuracy only sets how many decimals the limit shows in the message, for
                    // example 120 with 2 shows as 120.00; non-numeric text leaves it at 0.
                    if (HRStringUtils.isNumeric(assessDy.getString("numaccuracy"))) {
                        numAccuracy = Integer.parseInt(assessDy.getString("numaccuracy"));
                    }
                    // 校验区域权重之和是否在100%与比例限制最高值之间
                    if (isExistNomalAreaConf && (areaWeightSum.compareTo(HundredRatioBD) < 0 || areaWeightSum.compareTo(limitMaxRatioBD) > 0)) {
                        String reason = ResManager.loadKDString("{0}（{1}）：“区域累计权重”需小于等于“评估表单指定权重限制最高比例”：{2}%，大于等于100%。", "UnifiedDistTask_14",
                                "opmc-epa-business", new Object[]{evalObj.getString("employee.name"), evalObj.getString("employee.empnumber"), limitMaxRatioBD.setScale(numAccuracy)});
                        failMessage.add(reason);
                        genData2Excel(exportDataList, evalObj, reason);
                        continue;
                    }
                } else {
                    if (isIndWeightCtrl) {
                        // The returned text names the areas whose indicator weights do not sum to
                        // 100; empty text means all areas pass.
                        StringBuilder failArea = actEvalObjApplicationService.validateAreaIndWeightEq(areaInstanceMap, evalObj);
                        if (isExistNomalAreaConf && failArea.length() > 0) {
                            // 存在指标权重之和不等于100%的区域
                            String reason = ResManager.loadKDString("{0}（{1}）：区域“{2}”的指标权重之和须等于100%。", "UnifiedDistTask_15",
                                    "opmc-epa-business", new Object[]{evalObj.getString("employee.name"), evalObj.getString("employee.empnumber"), failArea.toString()});
                            failMessage.add(reason);
                            genData2Excel(exportDataList, evalObj, reason);
                            continue;
                        }
                    } else {
                        // compareTo ignores scale, so 100.00 counts as equal to 100.
                        if (isExistNomalAreaConf && sumWeightScore.compareTo(new BigDecimal(100)) != 0) {
                            String reason = ResManager.loadKDString("{0}（{1}）：表单中所有指标“权重”之和须等于100%。", "UnifiedDistTask_5",
                                    "opmc-epa-business", new Object[]{evalObj.getString("employee.name"), evalObj.getString("employee.empnumber")});
                            failMessage.add(reason);
                            genData2Excel(exportDataList, evalObj, reason);
                            continue;
                        }
                    }
                }

                // Also runs after the WEIGHT_RATIO_LIMIT check, but never when each area's
                // indicator weights are checked separately.
                if (isExistNomalAreaConf && !isIndWeightCtrl && !ObjectUtils.isEmpty(areaSumScoreMap.get(evalObjId))) {
                    // 区域中指标权重之和不等于区域权重
                    String reason = ResManager.loadKDString("{0}（{1}）：区域中指标“权重”之和须等于区域“权重”。", "UnifiedDistTask_6",
                            "opmc-epa-business", new Object[]{evalObj.getString("employee.name"), evalObj.getString("employee.empnumber")});
                    failMessage.add(reason);
                    genData2Excel(exportDataList, evalObj, reason);
                    continue;
                }
                // 校验：区域权重都大于0时，区域权重之和须等于100%
                if (isExistNomalAreaConf && !ObjectUtils.isEmpty(areaScoreNotEqMap.get(evalObjId))) {
                    String reason = ResManager.loadKDString("{0}（{1}）：当区域权重都大于0时，区域权重之和应等于100%。", "UnifiedDistTask_16",
                            "opmc-epa-business", new Object[]{evalObj.getString("employee.name"), evalObj.getString("employee.empnumber")});
                    failMessage.add(reason);
                    genData2Excel(exportDataList, evalObj, reason);
                    continue;
                }
            } else if (HRStringUtils.equals(assFormat, AssFormatEnum.ADD_NEWER.getCode())) {
                // ADD_NEWER format: a score sum below the maximum fails and a sum above it passes;
                // with a maximum of 100, 90 fails and 110 passes. A missing sum counts as 0.
                BigDecimal sumIndctrScore = sumScoreMap.get(evalObjId) == null ? new BigDecimal(0) : sumScoreMap.get(evalObjId);
                // 校验：表单中所有指标的“分值”之和不得小于分制的“基准最高分”
                if (isExistNomalAreaConf && sumIndctrScore.compareTo(maxScoreOfSystem) < 0) {
                    String reason = ResManager.loadKDString("{0}（{1}）：表单中所有指标”分值“之和应等于分制的”基准最高分“。", "UnifiedDistTask_7",
                            "opmc-epa-business", new Object[]{evalObj.getString("employee.name"), evalObj.getString("employee.empnumber")});
                    failMessage.add(reason);
                    genData2Excel(exportDataList, evalObj, reason);
                    continue;
                } else if (isExistNomalAreaConf && !ObjectUtils.isEmpty(areaSumScoreMap.get(evalObjId))) {
                    String reason = ResManager.loadKDString("{0}（{1}）：区域中指标“分值”之和应等于区域“分值”。", "UnifiedDistTask_8",
                            "opmc-epa-business", new Object[]{evalObj.getString("employee.name"), evalObj.getString("employee.empnumber")});
                    failMessage.add(reason);
                    genData2Excel(exportDataList, evalObj, reason);
                    continue;
                }
            }
            // 通过的评估对象
            evalObjPassList.add(evalObj);
        }
        // 导出错误数据
        String exportUrl = null;
        // The report is built only when at least one object failed; otherwise the returned URL is
        // null.
        if (exportDataList.size() > 0) {
            String excelName = ResManager.loadKDString("统一派发校验_错误报告_{0}", "UnifiedDistTask_9",
                    "opmc-epa-business", new Object[]{HRDateTimeUtils.format(new Date(), "yyyyMMddHHmmss")});
            List<HRExportHeadObject> headDataList = getExportHead();
            try {
                // The file name carries a yyyyMMddHHmmss timestamp, so each run makes its own
                // report.
                exportUrl = HRExportDataHelper.getExportExcelUrl(excelName, exportDataList, headDataList);
            } catch (IOException e) {
                log.error(e);
                // Throwing here ends execute before any status is written.
                throw new KDBizException(e, BosErrorCode.systemError);
            }
        }
        Tuple<List<DynamicObject>, String> result = Tuple.create(evalObjPassList, exportUrl);
        return result;
    }

    /**
     * The four keys must match the column keys in getExportHead, or the report columns stay empty.
     */
    private void genData2Excel(List<Map<String, Object>> exportDataList, DynamicObject evalObj, String reason) {
        Map<String, Object> exportData = new HashMap<>(16);
        exportData.put("perffilenumber", evalObj.get("perffilev.number"));
        exportData.put("name", evalObj.get("employee.name"));
        exportData.put("number", evalObj.get("employee.empnumber"));
        exportData.put("reason", reason);
        exportDataList.add(exportData);
    }
    /**
     * 获取错误报告导出数据 - 头
     */
    private List<HRExportHeadObject> getExportHead() {
        // Column order here is the column order of the report: profile number, name, employee
        // number, reason.
        List<HRExportHeadObject> headDataList = new ArrayList<>();
        headDataList.add(new HRExportHeadObject("perffilenumber", ResManager.loadKDString("绩效档案编码", "UnifiedDistTask_10", "opmc-epa-business")));
        headDataList.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "UnifiedDistTask_11", "opmc-epa-business")));
        headDataList.add(new HRExportHeadObject("number", ResManager.loadKDString("工号", "UnifiedDistTask_12", "opmc-epa-business")));
        headDataList.add(new HRExportHeadObject("reason", ResManager.loadKDString("失败原因", "UnifiedDistTask_13", "opmc-epa-business")));
        return headDataList;
    }

}
