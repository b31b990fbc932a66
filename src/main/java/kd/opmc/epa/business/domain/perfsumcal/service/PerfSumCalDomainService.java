/*
 * Groups evaluation objects into batch task records of at most 500 ids each, then computes each
 * object's summary score (mpsop) and summary level (mplop) from its per-period calculation items.
 * A task header is found by status, marked PROCESSING, run through processSumCalTask and
 * dealProcessSumCalTask, then marked PROCESSED by setTaskDyStatus. Each run first saves any
 * calculation items missing from performance results or from the evaluation object, then reloads
 * them, matches them to the rule's periods by time tag, and derives weights, a weighted score and
 * a level. ruleCalPerfSumData scores a single evaluation object from caller-chosen items instead.
 * Settings that the steps of a run share live in a PerfSumCalProcessInfo built for that call.
 */
package kd.opmc.epa.business.domain.perfsumcal.service;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.mp.entityservice.MpCalcItemEntityService;
import kd.opmc.epa.business.domain.mp.entityservice.MpRuleEntityService;
import kd.opmc.epa.business.domain.mp.enums.MpLevelSetEnum;
import kd.opmc.epa.business.domain.mp.enums.MpSopGenWayEnum;
import kd.opmc.epa.business.domain.mp.enums.MprSourceEnum;
import kd.opmc.epa.business.domain.perfresult.entityservice.PerfResultEntityService;
import kd.opmc.epa.business.domain.perfsumcal.entity.MpCalcItemInfo;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalProcessInfo;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalResultBo;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumRuleCalBo;
import kd.opmc.epa.business.domain.perfsumcal.entityservice.PerfSumCalEntryService;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.business.utils.ActivityNoEvalCalUtils;
import kd.opmc.epa.common.enums.activitymanage.CategoryEnum;
import kd.opmc.epa.common.enums.activitymanage.ErDealRuleEnum;
import kd.opmc.epa.common.enums.activitymanage.MpModeEnum;
import kd.opmc.epa.common.enums.activitymanage.PerfSumDataSourceEnum;
import kd.opmc.epa.common.enums.activitymanage.PerfSumTaskTypeEnum;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.flowscan.enums.EntryTaskStatusEnum;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskStatusEnum;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;

/**
 * 绩效汇总计算服务
 */
public class PerfSumCalDomainService {

    /**
     * Shared logger for batch progress and for failures in task creation, level mapping and the
     * add-triggered calculation.
     */
    private static final Log log = LogFactory.getLog(PerfSumCalDomainService.class);

    /**
     * Largest number of evaluation ids placed in one batch task header; generateBatchPerfSumData
     * starts a new header after every 500 ids.
     */
    private static final int BATCH_NUM = 500;

    /**
     * Obtains the instance from ServiceFactory rather than constructing one; every method creates
     * its own entity services and state, so the instance holds no per-call data.
     */
    public static PerfSumCalDomainService getInstance() {
        return ServiceFactory.getService(PerfSumCalDomainService.class);
    }

    /**
     * 更新批量任务状态
     * @param batchTaskIdList
     * @param taskStatusEnum
     */
    public void updateBatchTaskStatus(List<Long> batchTaskIdList, TaskStatusEnum taskStatusEnum) {

        // Loads only the status and modify-time fields of the given task headers, sets the same
        // status and the same timestamp on all of them, and saves them in one call. Unlike
        // setTaskDyStatus, no modifier or start time is written. Ids that match no record are
        // simply absent from the array.
        QFilter filter = new QFilter("id", "in", batchTaskIdList);
        DynamicObject[] batchTaskDyns = new PerfSumCalEntryService().query("id,taskstatus,modifytime", new QFilter[]{filter});
        Date curDate = new Date();
        for (DynamicObject batchTask : batchTaskDyns) {
            batchTask.set("taskstatus", taskStatusEnum.getValue());
            batchTask.set("modifytime", curDate);
        }
        new PerfSumCalEntryService().save(batchTaskDyns);
    }


    /**
     * 汇总计算操作
     *
     * @param evalIdList
     * @param perfSumTaskTypeEnum
     */
    public PerfSumCalResultBo batchCalPerfSumData(List<Long> evalIdList, PerfSumTaskTypeEnum perfSumTaskTypeEnum) {

        // The result object is returned even for empty input, so callers always get a non-null
        // result. Its total count stays unset in that case.
        PerfSumCalResultBo perfSumCalResultBo = new PerfSumCalResultBo();

        if (CollectionUtils.isEmpty(evalIdList)) {
            return perfSumCalResultBo;
        }

        // The total is the number of ids requested; the errors recorded later by
        // setErrorMsg2EvalDy are reported per evaluation object inside this same result.
        perfSumCalResultBo.setTotalCount(evalIdList.size());
        // Creating the task headers has to come first: dealBatchSumCalTask only selects headers
        // that are UNPROCESS or PUSHED, and the headers saved here start as UNPROCESS.
        BatchFlowTaskResultBo batchFlowTaskResultBo = generateBatchPerfSumData(evalIdList, perfSumTaskTypeEnum);
        perfSumCalResultBo.setOperation("0","1");
        // Runs the headers just created, in the calling thread, and collects per-object errors
        // into the result returned below.
        dealBatchSumCalTask(batchFlowTaskResultBo.getBatchTaskIdList(), perfSumCalResultBo);

        return perfSumCalResultBo;
    }

    /**
     * 处理单个批次(在多线程中调用)
     *
     * @param requestContext 上下文请求对象
     * @param batchTaskId    处理的批次id
     * @param retMap         返回结果
     */
    public void threadSumCalTask(RequestContext requestContext, Long batchTaskId, Map<Long, PerfSumCalResultBo> retMap) {

        // Only a header still UNPROCESS or PUSHED is picked up. A header that another run has
        // already set to PROCESSING or PROCESSED therefore yields an empty array, and the method
        // then stores an empty result for this batch id.
        QFilter cusFilter = new QFilter("taskstatus", "in", Arrays.asList(TaskStatusEnum.UNPROCESS.getValue(), TaskStatusEnum.PUSHED.getValue()));
        cusFilter.and(new QFilter("id", "=", batchTaskId));

        // 查询相关未处理的任务
        DynamicObject[] taskDyArry = new PerfSumCalEntryService().queryUnProcessSumCalByCusFilter(cusFilter);
        // 更新入口数据为处理中
        this.setTaskDyStatus(requestContext, taskDyArry, TaskStatusEnum.PROCESSING);
        // 处理相关任务
        PerfSumCalResultBo perfSumCalResultBo = new PerfSumCalResultBo();
        // Each call builds its own result object and stores it in the caller's map under the batch
        // id. The task is set to PROCESSED afterwards, so the map entry exists before the status
        // changes.
        this.processSumCalTask(taskDyArry, perfSumCalResultBo);
        // 生成处理结果
        retMap.put(batchTaskId, perfSumCalResultBo);
        // 更新入口数据为处理完成
        this.setTaskDyStatus(requestContext, taskDyArry, TaskStatusEnum.PROCESSED);
    }


    /**
     * 规则汇总计算
     *
     * @param perfSumRuleCalBo
     * @return
     */
    public String ruleCalPerfSumData(PerfSumRuleCalBo perfSumRuleCalBo) {

        // Returns a localized message instead of throwing. The caller gets an empty string on
        // success and message text when validation fails.
        if (HRObjectUtils.isEmpty(perfSumRuleCalBo)) {
            return ResManager.loadKDString("汇总规则不能为空。", "PerfSumCalDomainService_0", "opmc-epa-business", new Object[0]);
        }
        List<MpCalcItemInfo> mpCalcItemList = perfSumRuleCalBo.getMpCalcItemList();

        if (CollectionUtils.isEmpty(mpCalcItemList)) {
            return ResManager.loadKDString("至少保留一条汇总数据。", "PerfSumCalDomainService_1", "opmc-epa-business", new Object[0]);
        }
        // A fresh process info is built for this single calculation; only the activity and the
        // settings derived from its performance flow are filled, with no rule ids or performance
        // files.
        PerfSumCalProcessInfo perfSumCalProcessInfo = new PerfSumCalProcessInfo();

        QFilter evalFilter = new QFilter("id", "=", perfSumRuleCalBo.getEvalObjId());
        // The evaluation object is loaded with the same field list used by the batch path, so
        // setCalResult2EvalDy can write its result fields before the save below.
        DynamicObject evalObjDy = new ActivityEvaluationObjectEntityService().queryOne("id ,activity.id,sop , lop , mpsop,mplop,mpsopendway,mpsopflag,iscurperiod,mpsopgenway,ismprmodify,mpgroup,mprule,mprealrule,mprsource,ismpcalc,mpcalcerrmsg,mpsopsource,perffile.id ", new QFilter[]{evalFilter});

        DynamicObject acticityDy = requireActivityDy(perfSumRuleCalBo.getActicityId());
        perfSumCalProcessInfo.setActivityDy(acticityDy);
        buildPerfSumCalProcessData(perfSumCalProcessInfo);


        List<Long> mpCalcItemIdList = mpCalcItemList.stream().map(mpCalcItem -> mpCalcItem.getId()).collect(Collectors.toList());
        // Only items that belong to this evaluation object and whose ids were passed in are
        // loaded. They are keyed by id for the scoring loop, and an id that appears twice keeps
        // its first record.
        Map<Long, DynamicObject> mpCalcItemMap = requireMpCalcItemMap(perfSumRuleCalBo.getEvalObjId(), mpCalcItemIdList);

        // The score is needed before the level, because proPeriodSumLevel maps the finished score
        // onto the level table chosen in buildPerfSumCalProcessData.
        BigDecimal sumScore = calRulePerfSumScore(mpCalcItemList, mpCalcItemMap, perfSumCalProcessInfo, perfSumRuleCalBo);
        String sumLevel = proPeriodSumLevel(sumScore, perfSumCalProcessInfo);
        String mpsopFlag = requireMpsopFlag(perfSumRuleCalBo);
        this.setCalResult2EvalDy(sumScore, sumLevel, evalObjDy, mpsopFlag);

        // Only the evaluation object is saved here. This path creates or changes no calculation
        // items and no task headers.
        new ActivityEvaluationObjectEntityService().saveOne(evalObjDy);
        return "";
    }

    /**
     * 请求汇总绩效标识列表
     *
     * @param perfSumRuleCalBo
     * @return
     */
    private String requireMpsopFlag(PerfSumRuleCalBo perfSumRuleCalBo) {
        // 拼接各计算项的时间标识
        List<MpCalcItemInfo> mpCalcItemList = perfSumRuleCalBo.getMpCalcItemList();
        // Each time flag is followed by a comma, so the text always ends with one;
        // setCalResult2EvalDy removes the last character before storing it. For example, flags Q1
        // and Q2 give "Q1,Q2," here and "Q1,Q2" once stored.
        StringBuilder mpsopFlagSb = new StringBuilder();
        for (MpCalcItemInfo mpCalcItemInfo : mpCalcItemList) {
            mpsopFlagSb.append(mpCalcItemInfo.getTimeFlag()).append(",");
        }
        return mpsopFlagSb.toString();
    }

    /**
     * 处理相关的未处理的汇总任务
     *
     * @param requestContext 上下文请求对象
     * @param map            任务配置参数
     */
    public void batchSumCalTaskExe(RequestContext requestContext, Map<String, Object> map) {

        // Unlike the other entry points, this filter is not limited to particular ids. Every
        // UNPROCESS or PUSHED header is picked up and processed in one pass, and the result object
        // built below is discarded afterwards.
        QFilter cusFilter = new QFilter("taskstatus", "in", Arrays.asList(TaskStatusEnum.UNPROCESS.getValue(), TaskStatusEnum.PUSHED.getValue()));

        // 查询相关未处理的任务
        DynamicObject[] taskDyArry = new PerfSumCalEntryService().queryUnProcessSumCalByCusFilter(cusFilter);
        // 更新入口数据为处理中
        this.setTaskDyStatus(requestContext, taskDyArry, TaskStatusEnum.PROCESSING);
        // 处理相关任务
        PerfSumCalResultBo perfSumCalResultBo = new PerfSumCalResultBo();
        processSumCalTask(taskDyArry, perfSumCalResultBo);
        // 更新入口数据为处理完成
        this.setTaskDyStatus(requestContext, taskDyArry, TaskStatusEnum.PROCESSED);
    }

    /**
     * 处理批量汇总任务
     *
     * @param batchTaskIdList
     * @param perfSumCalResultBo
     */
    public void dealBatchSumCalTask(List<Long> batchTaskIdList, PerfSumCalResultBo perfSumCalResultBo) {

        // A null or empty id list returns at once and leaves the caller's result object unchanged.
        if (CollectionUtils.isEmpty(batchTaskIdList)) {
            return;
        }

        log.info("【OPMC】-dealBatchSumCalTask,batchStartIdList is {}", batchTaskIdList.toString());

        // The context of the calling thread supplies the user id that setTaskDyStatus writes as
        // modifier.
        RequestContext requestContext = RequestContext.get();

        // Re-checking the status guards against running a header twice: ids already taken by
        // another run are dropped by the query, and if none are left the method stops before any
        // status is written.
        QFilter filter = new QFilter("taskstatus", "in", Arrays.asList(TaskStatusEnum.PUSHED.getValue(), TaskStatusEnum.UNPROCESS.getValue()));
        filter.and(new QFilter("id", "in", batchTaskIdList));
        DynamicObject[] taskDyArry = new PerfSumCalEntryService().queryUnProcessSumCalByCusFilter(filter);

        if (null == taskDyArry || taskDyArry.length <= 0) {
            log.info("dealBatchSumCalTask : Haven't Task to execute.");
            return;
        }

        // 更新任务状态为处理中
        this.setTaskDyStatus(requestContext, taskDyArry, TaskStatusEnum.PROCESSING);
        // 处理相关任务
        this.processSumCalTask(taskDyArry, perfSumCalResultBo);
        // 更新入口数据为处理完成
        this.setTaskDyStatus(requestContext, taskDyArry, TaskStatusEnum.PROCESSED);
    }

    /**
     * 生成批量处理任务数据
     *
     * @param evalIdList          评估对象列表
     * @param perfSumTaskTypeEnum 任务类型
     */
    public BatchFlowTaskResultBo generateBatchPerfSumData(List<Long> evalIdList, PerfSumTaskTypeEnum perfSumTaskTypeEnum) {

        // Counts the headers written so the summary message can report the number of batches.
        int batchSize = 0;
        StringBuilder msgSb = new StringBuilder();

        List<Long> batchTaskIdList = new ArrayList<Long>(10);
        int size = evalIdList.size();
        List<Long> evalTmpList = new ArrayList<Long>(10);

        // Ids are gathered into evalTmpList and flushed at every 500th id or at the last id. For
        // 1,200 ids, flushes happen at i = 499 and 999 with 500 ids each, and at i = 1199 with the
        // remaining 200, giving three headers. For exactly 500 ids, i = 499 takes the first branch
        // and clears the list, so the else branch never adds an empty batch. For one id, i = 0
        // skips the first branch and the else branch saves it.
        for (int i = 0; i < size; i++) {
            evalTmpList.add(evalIdList.get(i));
            // 存在批量任务
            if (i > 0 && (i + 1) % BATCH_NUM == 0) {
                // 一个批次内为符合条件的任务数据入库
                batchTaskIdList.addAll(this.saveBatchFlowTaskData(evalTmpList, perfSumTaskTypeEnum.getCode()));
                evalTmpList.clear();
                batchSize++;
            } else if (i == size - 1 && evalTmpList.size() > 0) {
                batchTaskIdList.addAll(this.saveBatchFlowTaskData(evalTmpList, perfSumTaskTypeEnum.getCode()));
                batchSize++;
            }
        }
        // The message reports both the total number of ids and the number of batch headers
        // created, in the localized text.
        msgSb.append(MessageFormat.format(ResManager.loadKDString("数据总条数：{0}，分成处理批次：{1}。", "PerfSumCalDomainService_2", "opmc-epa-business", new Object[0]), size, batchSize));
        // The operation type "1" and the detail text travel with the id list in the returned bo;
        // batchCalPerfSumData only reads the id list.
        return buildResultInfo("1", msgSb.toString(), batchTaskIdList);
    }


    /**
     * 构建返回结果
     *
     * @param operationType
     * @param resultDetail
     * @param batchTaskIdList
     * @return
     */
    private BatchFlowTaskResultBo buildResultInfo(String operationType, String resultDetail, List<Long> batchTaskIdList) {
        // Bundles the operation type, the readable summary and the ids of the saved headers into
        // one return object.
        BatchFlowTaskResultBo batchFlowTaskResultBo = new BatchFlowTaskResultBo();
        batchFlowTaskResultBo.setOperationType(operationType);
        batchFlowTaskResultBo.setResultDetial(resultDetail);
        batchFlowTaskResultBo.setBatchTaskIdList(batchTaskIdList);
        return batchFlowTaskResultBo;
    }

    /**
     * 保存批量汇总任务数据
     *
     * @param evalIdList 评估对象id列表
     * @param tasktype   任务类型
     * @return
     */
    private List<Long> saveBatchFlowTaskData(List<Long> evalIdList, String tasktype) {
        // Any failure while building or saving the header is logged with the ids and task type,
        // then thrown again as a KDBizException with a system error code, so no partial batch is
        // reported as created.
        try {
            if (CollectionUtils.isEmpty(evalIdList)) {
                return new ArrayList<Long>(10);
            }

            Date date = new Date();
            long userId = UserServiceHelper.getCurrentUserId();
            // Builds a new, unsaved header. The creator, timestamps, status and task type are set
            // before the number is requested, because the code rule service is given this object.
            DynamicObject batchPrefSumCalData = new PerfSumCalEntryService().generateEmptyDynamicObject();

            batchPrefSumCalData.set("creator", userId);
            batchPrefSumCalData.set("createtime", date);
            batchPrefSumCalData.set("modifier", userId);
            batchPrefSumCalData.set("modifytime", date);
            batchPrefSumCalData.set("taskstatus", TaskStatusEnum.UNPROCESS.getValue());
            batchPrefSumCalData.set("tasktype", tasktype);
            String batchno = this.requireBatchNo(batchPrefSumCalData);
            batchPrefSumCalData.set("batchno", batchno);

            // Entries are added to the header's own entry collection, so saving the header below
            // stores all of them together.
            DynamicObjectCollection dyColl = new PerfSumCalEntryService().generateEmptyEntryCollection(batchPrefSumCalData, "entryentity");

            for (Long evalId : evalIdList) {
                // Each entry references one evaluation object, starts as UNEXECUTE and has an
                // execution count of zero.
                DynamicObject entryDy = new PerfSumCalEntryService().generateEmptyEntryDynamicObject("entryentity");
                entryDy.set("actevaobj", evalId);
                entryDy.set("entrytaskstatus", EntryTaskStatusEnum.UNEXECUTE.getValue());
                entryDy.set("excutecount", 0);
                dyColl.add(entryDy);
            }

            // saveOne's return value is cast to a DynamicObject to read the id it was given. The
            // method always returns a list holding that single id.
            Object pk = new PerfSumCalEntryService().saveOne(batchPrefSumCalData);
            List<Long> batchStartIdList = new ArrayList<Long>(1);
            batchStartIdList.add(((DynamicObject) pk).getLong("id"));

            return batchStartIdList;

        } catch (Exception e) {
            log.error(" OPMC_PBS_ERROR : saveBatchFlowTaskData flowRuProcBoList [{}] tasktype [{}] ", evalIdList, tasktype);
            throw new KDBizException(e, BosErrorCode.systemError);
        }
    }

    /**
     * 请求单据编号
     *
     * @param batchFlowTaskData
     * @return
     */
    private String requireBatchNo(DynamicObject batchFlowTaskData) {
        // The code rule is looked up by the header's entity type name, with the header itself as
        // input, and the number is generated from that rule.
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(batchFlowTaskData.getDataEntityType().getName(), batchFlowTaskData, null);
        return CodeRuleServiceHelper.getNumber(codeRule, batchFlowTaskData);
    }


    /**
     * 获取单据编号(批量)
     *
     * @param taskTypeEnum
     * @return
     */
    public String requireBatchNoByBatchTask(TaskTypeEnum taskTypeEnum) {

        // The object exists only to feed the code rule with an entity type and a task type; it is
        // never saved, so this returns a number without creating a record.
        DynamicObject batchFlowTaskData = new PerfSumCalEntryService().generateEmptyDynamicObject();
        batchFlowTaskData.set("tasktype", taskTypeEnum.getValue());

        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(batchFlowTaskData.getDataEntityType().getName(), batchFlowTaskData, null);
        return CodeRuleServiceHelper.getNumber(codeRule, batchFlowTaskData);
    }

    /**
     * 处理相关任务
     *
     * @param taskDyArry
     * @param perfSumCalResultBo
     */
    private void processSumCalTask(DynamicObject[] taskDyArry, PerfSumCalResultBo perfSumCalResultBo) {
        // Headers with no entries are skipped. Each remaining header's evaluation ids are
        // processed as one group, so a single activity lookup and rule load serve up to 500
        // objects.
        for (DynamicObject taskDy : taskDyArry) {
            DynamicObjectCollection taskEntryColl = taskDy.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(taskEntryColl)) {
                continue;
            }
            List<Long> evalIdList = taskEntryColl.stream().map(taskEntry -> taskEntry.getLong("actevaobj")).collect(Collectors.toList());
            // 处理汇总任务
            this.dealProcessSumCalTask(evalIdList, perfSumCalResultBo);
        }
    }

    /**
     * 处理汇总任务
     *
     * @param evalIdList
     * @param perfSumCalResultBo
     */
    public void dealProcessSumCalTask(List<Long> evalIdList, PerfSumCalResultBo perfSumCalResultBo) {

        // An empty id list leaves the result and all records unchanged.
        if (CollectionUtils.isEmpty(evalIdList)) {
            return;
        }
        // One process info is shared by every object in this group: the activity, the score
        // system, the level table, the rule ids and the calculation items to save all go into it.
        PerfSumCalProcessInfo perfSumCalProcessInfo = new PerfSumCalProcessInfo();
        QFilter evalFilter = new QFilter("id", "in", evalIdList);

        // The field list includes employee and performance file version because the backfill step
        // needs them to build new calculation items.
        DynamicObject[] evalObjDyArr = new ActivityEvaluationObjectEntityService().query("id ,activity.id,sop , lop , mpsop,mplop,mpsopendway,mpsopflag,iscurperiod,mpsopgenway,ismprmodify,mpgroup,mprule,mprealrule,mprsource,ismpcalc,mpcalcerrmsg,mpsopsource,perffile.id,employee.id,perffilev.id", new QFilter[]{evalFilter});
        // 获取考核活动id
        Long activityId = evalObjDyArr[0].getLong("activity.id");
        // 获取相关规则及绩效档案id列表 --- rule
        this.parseEval2RuleIdAndFileId(evalObjDyArr, perfSumCalProcessInfo);
        // 获取考核活动
        DynamicObject acticityDy = this.requireActivityDy(activityId);
        perfSumCalProcessInfo.setActivityDy(acticityDy);
        // 处理多个绩效规则id
        Long actRuleId = acticityDy.getLong("mprule.id");
        if (actRuleId != null && actRuleId != 0) {
            perfSumCalProcessInfo.getRuleIdSet().add(actRuleId);
        }
        // 设置绩效汇总相关信息
        this.buildPerfSumCalProcessData(perfSumCalProcessInfo);
        // 请求相关汇总规则信息
        Map<Long, DynamicObject> mpRuleMap = requireMpRuleMap(perfSumCalProcessInfo);
        // 补充不存在的汇总计算数据项
        this.addNoExistMpCalcItem(evalIdList, evalObjDyArr, perfSumCalProcessInfo);
        // 获取所有汇总计算过程中需要参与计算的数据
        Map<Long, List<DynamicObject>> mpCalcItemMap = this.requireMpCalcItemMap(evalIdList);

        for (DynamicObject evalObjDy : evalObjDyArr) {

            Long evalId = evalObjDy.getLong("id");
            // 评估对象，关联的计算已结果数据
            List<DynamicObject> mpCalcItemList = mpCalcItemMap.get(evalId);
            // 将计算规则中的汇总结果添加到相应的集合中
            perfSumCalProcessInfo.addMpCalcItemList(mpCalcItemList, Boolean.FALSE);

            // 获取优先使用的汇总规则
            Long mpRuleid = evalObjDy.getLong("mprealrule.id");
            // Null or zero means the object has no rule of its own; it then uses the activity
            // rule, and its rule fields are updated so that the save at the end records the rule
            // actually used.
            if (HRObjectUtils.isEmpty(mpRuleid) || 0l == mpRuleid) {
                mpRuleid = actRuleId;
                //维护被汇总人的绩效规则关系
                setRuleInfoWithEvalObj(evalObjDy, actRuleId);
            }

            DynamicObject mpRuleDy = mpRuleMap.get(mpRuleid);

            // 根据id，查询不到相关的汇总规则，则设置没有找到汇总规则的错误信息
            if (HRObjectUtils.isEmpty(mpRuleDy)) {
                this.setErrorMsg2EvalDy(evalObjDy, ResManager.loadKDString("汇总计算失败，没找到可用于汇总计算的规则，请检查“评估对象/分组/考核活动”是否配置了汇总规则。", "PerfSumCalDomainService_3", "opmc-epa-business", new Object[0]), perfSumCalResultBo);
                continue;
            }

            DynamicObjectCollection calMpRuleEntryDyColl = mpRuleDy.getDynamicObjectCollection("entryentity");
            // 异常处理规则
            String erDealRule = mpRuleDy.getString("erdealrule");
            String mpMode = mpRuleDy.getString("mpmode");
            // The number of periods the rule expects. It is compared below with the number
            // actually found, to count the missing ones.
            int calPeriodSize = calMpRuleEntryDyColl.size();

            // 判断计算项时间标志是否单一，不单一返回错误信息
            String errorMsg = valTimeFlagIsSame(mpCalcItemList);
            if (HRStringUtils.isNotEmpty(errorMsg)) {
                setErrorMsg2EvalDy(evalObjDy, errorMsg, perfSumCalResultBo);
                continue;
            }

            // After the check above, time tags are unique, so the first-wins merge function never
            // has to choose between two items.
            Map<String, DynamicObject> evalMpCalcItemMap = mpCalcItemList.stream().collect(Collectors.toMap(mpCalcItem -> mpCalcItem.getString("timetag"), v -> v, (key1, key2) -> key1));

            // The sum of the configured weights of the periods that have data; SHARE_WEIGHT
            // scaling in custom-proportion mode divides by this sum.
            BigDecimal pCalPeriodWeight = BigDecimal.ZERO;
            // 周期相关数据未找到时的计数
            int unCalPeriodCount = 0;
            Map<String, BigDecimal> flagAndWeightMap = Maps.newHashMapWithExpectedSize(16);
            StringBuilder timeFlagStr = new StringBuilder();
            StringBuilder timeFlagLackSb = new StringBuilder();

            // For each period of the rule, the item with the same time tag is looked up. Missing
            // tags are counted and listed; found tags are recorded together with their configured
            // weight. For example, a rule of four periods with data for three gives
            // unCalPeriodCount 1 and a flag string naming three tags.
            for (DynamicObject calMpRuleEntryDy : calMpRuleEntryDyColl) {
                String mpRuleTimeTag = calMpRuleEntryDy.getString("timetag");
                BigDecimal mpRuleWeight = calMpRuleEntryDy.getBigDecimal("weight");
                DynamicObject evalMpCalcItem = evalMpCalcItemMap.get(mpRuleTimeTag);

                if (HRObjectUtils.isEmpty(evalMpCalcItem)) {
                    // 记录缺失的周期标识
                    timeFlagLackSb.append(mpRuleTimeTag).append(",");
                    unCalPeriodCount++;
                    continue;
                }
                timeFlagStr.append(mpRuleTimeTag).append(",");
                pCalPeriodWeight = pCalPeriodWeight.add(mpRuleWeight);

                flagAndWeightMap.put(mpRuleTimeTag, mpRuleWeight);
                perfSumCalProcessInfo.addMpCalcItem(evalMpCalcItem, Boolean.TRUE);
            }

            // If no rule period has data (including a rule with no entries at all), the object
            // ends with a "no data" error instead of scoring zero.
            int calPeriodCount = calPeriodSize - unCalPeriodCount;
            if (calPeriodCount == 0) {
                this.setErrorMsg2EvalDy(evalObjDy, ResManager.loadKDString("汇总计算失败，未找到汇总计算所需要的数据。", "PerfSumCalDomainService_4", "opmc-epa-business", new Object[0]), perfSumCalResultBo);
                continue;
            }
            // 如果异常处理规则为默认 「缺项不计算汇总结果」，则进行错误信息提示
            if (ErDealRuleEnum.DEFAULT_NO_SUM_RESULT.getCode().equals(erDealRule) && unCalPeriodCount > 0) {
                String timeFlagLackStr = timeFlagLackSb.toString();
                this.setErrorMsg2EvalDy(evalObjDy, MessageFormat.format(ResManager.loadKDString("汇总计算失败，未获取到“{0}”的结果数据。", "PerfSumCalDomainService_5", "opmc-epa-business", new Object[0]), (HRStringUtils.isEmpty(timeFlagLackStr) ? timeFlagLackStr : timeFlagLackStr.substring(0, timeFlagLackStr.length() - 1))), perfSumCalResultBo);
                continue;
            }

            // 平均权重或自定义比例模式
            if (StringUtils.equals(MpModeEnum.AVG_WEIGHT.getCode(), mpMode) || StringUtils.equals(MpModeEnum.CUSTOM_PROPORTION.getCode(), mpMode)) {
                resetFlagAndWeightMapByMode(flagAndWeightMap, calPeriodSize, pCalPeriodWeight, mpMode, erDealRule);
                BigDecimal sumScore = this.calPeriodSumScore(flagAndWeightMap, evalMpCalcItemMap, perfSumCalProcessInfo);
                String sumLevel = this.proPeriodSumLevel(sumScore, perfSumCalProcessInfo);
                this.setCalResult2EvalDy(sumScore, sumLevel, evalObjDy, timeFlagStr.toString());
                continue;
            }

            // 处理自定义计算模式
            doCustomCalc(mpMode, mpRuleDy, evalMpCalcItemMap, evalObjDy, timeFlagStr.toString(), perfSumCalProcessInfo);
        }


        // Evaluation objects are saved together after the loop, so both results and error fields
        // for the whole group are written at once.
        new ActivityEvaluationObjectEntityService().save(evalObjDyArr);
        DynamicObjectCollection mpCalCalcItemColl = perfSumCalProcessInfo.getMpCalcItemColl();
        // The items collected in the process info during the loop are saved only when the
        // collection is not empty.
        if (!CollectionUtils.isEmpty(mpCalCalcItemColl)) {
            new MpCalcItemEntityService().save(mpCalCalcItemColl);
        }

    }


    /**
     * 通过评估对象设置规则信息
     *
     * @param evalObjDy
     */
    private void setRuleInfoWithEvalObj(DynamicObject evalObjDy, Long actRuleId) {
        // Records the activity rule as the object's effective rule and marks its source as coming
        // from the activity.
        evalObjDy.set("mprealrule", actRuleId);
        evalObjDy.set("mprsource", MprSourceEnum.FORM_ACTIVITY.getCode());
    }


    /**
     * 请求绩效汇总规则map
     *
     * @param perfSumCalProcessInfo
     */
    private Map<Long, DynamicObject> requireMpRuleMap(PerfSumCalProcessInfo perfSumCalProcessInfo) {

        // With no rule ids an empty map is returned and the query is skipped, so every object then
        // fails with the "no rule" message.
        Set<Long> ruleIdSet = perfSumCalProcessInfo.getRuleIdSet();

        if (CollectionUtils.isEmpty(ruleIdSet)) {
            return Maps.newHashMapWithExpectedSize(16);
        }

        QFilter mpRuleFilter = new QFilter("id", "in", perfSumCalProcessInfo.getRuleIdSet());
        DynamicObject[] mpRuleDyArr = new MpRuleEntityService().loadDynamicObjectArray(new QFilter[]{mpRuleFilter});
        // Keyed by rule id. If two records share an id, the first is kept.
        Map<Long, DynamicObject> mpRuleMap = Arrays.asList(mpRuleDyArr).stream().collect(Collectors.toMap(mpRuleDy -> mpRuleDy.getLong("id"), v -> v, (key1, key2) -> key1));
        return mpRuleMap;
    }


    /**
     * 请求活动
     *
     * @param activityId
     * @return
     */
    private DynamicObject requireActivityDy(Long activityId) {
        QFilter actFilter = new QFilter("id", "=", activityId);
        // Only the fields needed later are loaded: the scheme and year filter performance results,
        // the assess form and performance flow decide score settings, and mprule is the fallback
        // rule.
        return new AssessActivityEntityService().queryOne("id , scheme.id ,assessform.id ,perfworkflow.id, mprule.id,year", new QFilter[]{actFilter});
    }

    /**
     * 转换综合汇总-直接得分-绩效等级
     *
     * @param sumScore
     * @return
     */
    public String proPeriodSumLevel(BigDecimal sumScore, PerfSumCalProcessInfo perfSumCalProcessInfo) {

        // The empty string means "no level" and is what the method returns on every path that
        // finds no match.
        String seq = "";

        // No level is produced when the score is null, when level conversion is off in the
        // performance flow, when no score system is known, or when no summary level table was
        // loaded.
        if (null == sumScore || !perfSumCalProcessInfo.isMpLevelExchange() || null == perfSumCalProcessInfo.getScoreSystemId() || 0l == perfSumCalProcessInfo.getScoreSystemId() || HRObjectUtils.isEmpty(perfSumCalProcessInfo.getSumPerfLevelDy())) {
            //当得分为空 或者 不需要转换等级 或者 评分系统为空 或者 综合汇总等级为空直接返回即可
            return seq;
        }

        Long scoreSystemId = perfSumCalProcessInfo.getScoreSystemId();
        DynamicObject sumPerfLevelDy = perfSumCalProcessInfo.getSumPerfLevelDy();
        DynamicObjectCollection scoreMapEntry = sumPerfLevelDy.getDynamicObjectCollection("scoremapentryentity");

        // 获取直接得分映射关系
        DynamicObject scoreMapDy = scoreMapEntry.stream().filter(scoreMap -> scoreMap.getLong("scoresystem.id") == scoreSystemId).findFirst().orElse(null);
        // 未获取到相关的映射关系，生成错误信息
        if (scoreMapDy == null) {
            log.error("Unable to find score system mapping for performance level, scoreSystemId[{}], sumPerfLevelId[{}]", scoreSystemId, sumPerfLevelDy.getLong("id"));
            return seq;
        }

        String levelScoreMap = scoreMapDy.getString("levelscoremap");
        // A mapping with levelscoremap "20" is logged and yields no level.
        if (HRStringUtils.equals(levelScoreMap, "20")) {
            // 不支持默认映射
            log.error("Mapping by default is not supported");
            return seq;
        }

        DynamicObjectCollection scoreLevelMapEntry = scoreMapDy.getDynamicObjectCollection("scoresubentryentity");
        // Rows are scanned in order and the first row whose bounds both accept the score wins. A
        // bound that is null or zero is open, and an unknown operator also leaves it open. "10"
        // makes a bound strict and "20" makes it inclusive. For example, min 80 with "20" and max
        // 90 with "10" accept 80 and 89.5 but reject 90; since a zero minimum counts as open, a
        // score of -5 would pass a row whose minimum is 0.
        for (DynamicObject scoreLevelMap : scoreLevelMapEntry) {
            BigDecimal maxScore = scoreLevelMap.getBigDecimal("maxscore");
            String scoreMaxOperation = scoreLevelMap.getString("scoremaxoperation");
            String scoreMinOperation = scoreLevelMap.getString("scoreminoperation");
            BigDecimal minScore = scoreLevelMap.getBigDecimal("minscore");

            boolean maxCompare = true;
            if (maxScore != null && maxScore.compareTo(BigDecimal.ZERO) != 0) {
                if (HRStringUtils.equals(scoreMaxOperation, "10")) {
                    // 小于
                    maxCompare = maxScore.compareTo(sumScore) > 0;
                } else if (HRStringUtils.equals(scoreMaxOperation, "20")) {
                    // 小于等于
                    maxCompare = maxScore.compareTo(sumScore) >= 0;
                }
            }

            boolean minCompare = true;
            if (minScore != null && minScore.compareTo(BigDecimal.ZERO) != 0) {
                if (HRStringUtils.equals(scoreMinOperation, "10")) {
                    // 大于
                    minCompare = sumScore.compareTo(minScore) > 0;
                } else if (HRStringUtils.equals(scoreMinOperation, "20")) {
                    // 大于等于
                    minCompare = sumScore.compareTo(minScore) >= 0;
                }
            }
            if (maxCompare && minCompare) {
                // The row's seq value is stored as the level, not a level name or id.
                return scoreLevelMap.getString("seq");
            }
        }
        return seq;
    }

    /**
     * 根据汇总模式与异常处理规则，重置各周期参与计算的权重
     *
     * @param flagAndWeightMap 周期与权重的map
     * @param calPeriodSize    汇总规则中的周期数
     * @param pCalPeriodWeight 已取到数据的周期权重之和
     * @param mpMode           汇总模式
     * @param erDealRule       异常处理规则
     */
    private void resetFlagAndWeightMapByMode(Map<String, BigDecimal> flagAndWeightMap, int calPeriodSize, BigDecimal pCalPeriodWeight, String mpMode, String erDealRule) {

        // SHARE_WEIGHT divides among the periods that have data; any other rule divides by the
        // number of periods in the rule. Four rule periods with three found gives 1/3 = 0.33333333
        // in the first case and 0.25 in the second, so with the second the missing period's share
        // is lost.
        BigDecimal weight;
        if (ErDealRuleEnum.SHARE_WEIGHT.getCode().equals(erDealRule)) {
            // 由已取到数据的周期分摊权重
            weight = BigDecimal.ONE.divide(BigDecimal.valueOf(flagAndWeightMap.size()), 8, RoundingMode.HALF_UP);
        } else {
            weight = BigDecimal.ONE.divide(BigDecimal.valueOf(calPeriodSize), 8, RoundingMode.HALF_UP);
        }

        // Only existing keys are given new values, so the map is not structurally changed while it
        // is being iterated.
        for (Map.Entry<String, BigDecimal> entry : flagAndWeightMap.entrySet()) {
            // Average mode gives every found period the same weight computed above, regardless of
            // its configured weight.
            if (MpModeEnum.AVG_WEIGHT.getCode().equals(mpMode)) {
                flagAndWeightMap.put(entry.getKey(), weight);
                continue;
            }
            BigDecimal resetWeight;
            // Custom-proportion weights are configured as percentages. Found weights 30, 30 and 20
            // (sum 80) become 0.375, 0.375 and 0.25 under SHARE_WEIGHT, so they again add up to 1.
            // Otherwise they become 0.3, 0.3 and 0.2 and add up to 0.8. A zero sum gives zero
            // weights instead of dividing by zero.
            if (ErDealRuleEnum.SHARE_WEIGHT.getCode().equals(erDealRule)) {
                // 按已取到数据的周期权重之和重新分配比例
                resetWeight = pCalPeriodWeight.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : entry.getValue().divide(pCalPeriodWeight, 8, RoundingMode.HALF_UP);
            } else {
                //自定义比例=>权重
                resetWeight = entry.getValue().divide(BigDecimal.valueOf(100L), 8, RoundingMode.HALF_UP);
            }
            flagAndWeightMap.put(entry.getKey(), resetWeight);
        }
    }

    /**
     * 根据绩效流程与考核表，设置汇总计算过程中需要的评分系统与绩效等级信息
     *
     * @param perfSumCalProcessInfo 汇总计算过程中需要使用的相关数据bo
     */
    private void buildPerfSumCalProcessData(PerfSumCalProcessInfo perfSumCalProcessInfo) {

        // Whether the summary is independent, as decided by ActEvalObjManageDomainService, selects
        // which configuration sources apply below.
        long perfWorkFlowId = perfSumCalProcessInfo.getActivityDy().getLong("perfworkflow.id");
        boolean isAloneSum = new ActEvalObjManageDomainService().isDependentSummary(perfWorkFlowId);
        perfSumCalProcessInfo.setAloneSum(isAloneSum);

        DynamicObject perfWorkFlowDy = new PerfWorkFlowEntityService().queryOne(perfWorkFlowId);
        // The two flow switches read here control later steps: score conversion in the scoring
        // methods and level conversion in proPeriodSumLevel.
        Boolean isMpSopExchange = perfWorkFlowDy.getBoolean("ismpsopexchange");
        perfSumCalProcessInfo.setMpSopExchange(isMpSopExchange);
        Boolean isMpLevelExchange = perfWorkFlowDy.getBoolean("ismplevelexchange");
        perfSumCalProcessInfo.setMpLevelExchange(isMpLevelExchange);
        String mpLevelSet = perfWorkFlowDy.getString("mplevelset");
        perfSumCalProcessInfo.setMpLevelSet(mpLevelSet);

        Long scoreSystemIdByFlow = perfWorkFlowDy.getLong("scoresystem.id");
        Long sumPerfLevelIdByFlow = perfWorkFlowDy.getLong("sumperflevel.id");

        // Independent summary takes the score system and summary level from the flow. The maximum
        // score is loaded only when score conversion is on, and the level table only when level
        // conversion is on and an id exists.
        if (isAloneSum) {
            // 独立汇总，取绩效流程上的配置
            perfSumCalProcessInfo.setScoreSystemId(scoreSystemIdByFlow);
            perfSumCalProcessInfo.setSumPerfLevelId(sumPerfLevelIdByFlow);
            if (isMpSopExchange) {
                perfSumCalProcessInfo.setScoreMax(perfWorkFlowDy.getBigDecimal("scoresystem.maxscore"));
            }
            if (isMpLevelExchange && 0L != sumPerfLevelIdByFlow && null != sumPerfLevelIdByFlow) {
                DynamicObject sumPerfLevelByFlow = new PerfLevelEntityService().loadSingle(sumPerfLevelIdByFlow);
                perfSumCalProcessInfo.setSumPerfLevelDy(sumPerfLevelByFlow);
            }
        }

        // Without an assess form on the activity, every setting comes from the flow, including the
        // evaluation level id stamped on items built from evaluation objects. The level table is
        // then loaded whenever the flow names one, whatever the level-conversion switch says.
        if (!isAloneSum) {
            long assessFormId = perfSumCalProcessInfo.getActivityDy().getLong("assessform.id");
            if (assessFormId == 0L) {
                // 活动未关联考核表，取绩效流程上的配置
                perfSumCalProcessInfo.setScoreSystemId(scoreSystemIdByFlow);
                perfSumCalProcessInfo.setScoreMax(perfWorkFlowDy.getBigDecimal("scoresystem.maxscore"));
                perfSumCalProcessInfo.setEvalPerfLevelId(sumPerfLevelIdByFlow);
                perfSumCalProcessInfo.setSumPerfLevelId(sumPerfLevelIdByFlow);
                if (0L != sumPerfLevelIdByFlow && null != sumPerfLevelIdByFlow) {
                    DynamicObject sumPerfLevelByFlow = new PerfLevelEntityService().loadSingle(sumPerfLevelIdByFlow);
                    perfSumCalProcessInfo.setSumPerfLevelDy(sumPerfLevelByFlow);
                }
                return;
            }

            // A form id that loads nothing leaves the score system, maximum score and level table
            // unset, so proPeriodSumLevel then returns no level.
            DynamicObject assessFormDy = new AssessFormEntityService().queryAssessForm(assessFormId);
            if (assessFormDy == null) {
                return;
            }
            Long scoreSystemIdByForm = assessFormDy.getLong("scoresystem.id");
            perfSumCalProcessInfo.setScoreSystemId(scoreSystemIdByForm);
            perfSumCalProcessInfo.setScoreMax(assessFormDy.getBigDecimal("scoresystem.maxscore"));
            Long sumPerfLevelIdForm = assessFormDy.getLong("sumperflevel.id");
            perfSumCalProcessInfo.setEvalPerfLevelId(sumPerfLevelIdForm);

            // The score system and maximum score always come from the form here. The summary level
            // comes from the form only when mplevelset equals the "same as assess form" code;
            // otherwise it comes from the flow.
            if (HRStringUtils.isNotEmpty(mpLevelSet) && mpLevelSet.equals(MpLevelSetEnum.SAME_AS_ASSESSFORM.getCode())) {
                // 汇总等级与考核表一致
                perfSumCalProcessInfo.setSumPerfLevelId(sumPerfLevelIdForm);
                if (0L != sumPerfLevelIdForm && null != sumPerfLevelIdForm) {
                    DynamicObject sumPerfLevelByForm = new PerfLevelEntityService().loadSingle(sumPerfLevelIdForm);
                    perfSumCalProcessInfo.setSumPerfLevelDy(sumPerfLevelByForm);
                }
            } else {
                perfSumCalProcessInfo.setSumPerfLevelId(sumPerfLevelIdByFlow);
                if (0L != sumPerfLevelIdByFlow && null != sumPerfLevelIdByFlow) {
                    DynamicObject sumPerfLevelByFlow = new PerfLevelEntityService().loadSingle(sumPerfLevelIdByFlow);
                    perfSumCalProcessInfo.setSumPerfLevelDy(sumPerfLevelByFlow);
                }
            }
        }
    }

    /**
     * 校验计算项的时间标识是否唯一
     *
     * @param mpCalcItemList 综合计算数据
     * @return 错误信息，校验通过返回空字符串
     */
    private String valTimeFlagIsSame(List<DynamicObject> mpCalcItemList) {
        // No items at all produces the same "no data" message used when no rule period matches.
        if (CollectionUtils.isEmpty(mpCalcItemList)) {
            return ResManager.loadKDString("汇总计算失败，未找到汇总计算所需要的数据。", "PerfSumCalDomainService_4", "opmc-epa-business", new Object[0]);
        }
        Set<String> timFlagSet = Sets.newHashSetWithExpectedSize(16);
        // The first repeated time tag stops the check and is named in the message. Items with tags
        // A, B, A fail on the second A.
        for (DynamicObject mpCalCItemDy : mpCalcItemList) {
            String timeTag = mpCalCItemDy.getString("timetag");
            if (timFlagSet.contains(timeTag)) {
                return MessageFormat.format(ResManager.loadKDString("“{0}”存在多条结果数据，请调整后再执行。", "PerfSumCalDomainService_6", "opmc-epa-business", new Object[0]), timeTag);
            }
            timFlagSet.add(timeTag);
        }
        return "";
    }

    /**
     * 解析评估对象，收集绩效档案id、人员id及汇总规则id
     *
     * @param evalObjDyArr          评估对象
     * @param perfSumCalProcessInfo 汇总计算过程中需要使用的相关数据bo
     */
    private void parseEval2RuleIdAndFileId(DynamicObject[] evalObjDyArr, PerfSumCalProcessInfo perfSumCalProcessInfo) {
        // Every object adds its performance file id and person id. Only a non-zero rule id of its
        // own is collected; the others rely on the activity rule added by the caller.
        for (DynamicObject evalObjDy : evalObjDyArr) {
            Long perfFileId = evalObjDy.getLong("perffile.id");
            Long personId = evalObjDy.getLong("employee.id");
            perfSumCalProcessInfo.getPerfFileIdList().add(perfFileId);
            perfSumCalProcessInfo.getPersonIdList().add(personId);
            Long mpRealRuleId = evalObjDy.getLong("mprealrule.id");
            if (!HRObjectUtils.isEmpty(mpRealRuleId) && 0L != mpRealRuleId) {
                perfSumCalProcessInfo.getRuleIdSet().add(mpRealRuleId);
            }
        }
    }

    /**
     * 根据周期与权重map综合汇总结果：mpsop
     * 根据flagAndWeightMap中存在的相关周期，来参与计算
     *
     * @param flagAndWeightMap     周期与权重的map
     * @param evalMpCalcItemMap    评估对象的综合计算数据key: 周期标识  value： 计算数据
     * @param perfSumCalProcessInfo 汇总计算过程中需要使用的相关数据bo
     * @return
     */
    private BigDecimal calPeriodSumScore(Map<String, BigDecimal> flagAndWeightMap, Map<String, DynamicObject> evalMpCalcItemMap, PerfSumCalProcessInfo perfSumCalProcessInfo) {

        // Starts as null so that an object with no usable score gives a null sum, which
        // proPeriodSumLevel turns into no level.
        BigDecimal sumScore = null;

        for (Map.Entry<String, BigDecimal> entry : flagAndWeightMap.entrySet()) {
            String timeFlag = entry.getKey();
            BigDecimal weight = entry.getValue();
            // Each key comes from a matched rule period, so an item for it is always present in
            // evalMpCalcItemMap.
            DynamicObject evalMpCalcItem = evalMpCalcItemMap.get(timeFlag);
            BigDecimal score = evalMpCalcItem.getBigDecimal("sop");
            DynamicObject curScoreSystem = evalMpCalcItem.getDynamicObject("scoresystem");
            // When conversion is on and the item has a score system, the score is rescaled to the
            // target maximum: sop 80 on a 100-point system, weight 0.5, target maximum 5 gives 80
            // × 0.5 × 5 / 100 = 2. Otherwise it is simply weighted: 80 × 0.5 = 40.
            if (perfSumCalProcessInfo.isMpSopExchange() && !HRObjectUtils.isEmpty(curScoreSystem)) {
                // 需要进行转换 且 当前结果数据具有评分系统
                BigDecimal curScoreSys = evalMpCalcItem.getBigDecimal("scoresystem.maxscore");

                // A zero source maximum cannot be divided by, so no summary score is produced.
                if (curScoreSys.compareTo(BigDecimal.ZERO) == 0) {
                    return null;
                }
                if (null != score) {
                    // score * weight * perfSumCalProcessInfo.getScoreMax() / curScoreSys
                    BigDecimal weightedScore = score.multiply(weight).multiply(perfSumCalProcessInfo.getScoreMax()).divide(curScoreSys, 8, RoundingMode.HALF_UP);
                    sumScore = ActivityNoEvalCalUtils.add(sumScore, weightedScore);
                }
            } else {
                if (null != score) {
                    sumScore = ActivityNoEvalCalUtils.add(sumScore, score.multiply(weight));
                }
            }
        }
        // Weighted parts are kept at 8 decimals, and the final score is rounded half-up to 6
        // decimals.
        return sumScore == null ? null : sumScore.setScale(6, RoundingMode.HALF_UP);
    }

    /**
     * 计算综合汇总结果：mpsop
     *
     * @param mpCalcItemList        综合计算实体列表
     * @param evalMpCalcItemMap     评估对象的综合计算数据key: 计算数据id  value： 计算数据
     * @param perfSumCalProcessInfo 汇总计算过程中需要使用的相关数据bo
     * @return
     */
    private BigDecimal calRulePerfSumScore(List<MpCalcItemInfo> mpCalcItemList, Map<Long, DynamicObject> evalMpCalcItemMap, PerfSumCalProcessInfo perfSumCalProcessInfo, PerfSumRuleCalBo perfSumRuleCalBo) {

        BigDecimal sumScore = null;
        if (CollectionUtils.isEmpty(mpCalcItemList)) {
            return sumScore;
        }

        // In average mode each chosen item weighs 1/n, so three items give 0.33333333 each; custom
        // mode uses the item's percentage divided by 100 instead.
        BigDecimal avgWeight = BigDecimal.ONE.divide(BigDecimal.valueOf(mpCalcItemList.size()), 8, RoundingMode.HALF_UP);


        for (MpCalcItemInfo mpCalcItemInfo : mpCalcItemList) {
            Long mpCalcItemId = mpCalcItemInfo.getId();
            BigDecimal weight = mpCalcItemInfo.getWeight();
            // The mode comes from the request object rather than from a stored rule, and every
            // mode other than average is treated as custom proportion.
            if (perfSumRuleCalBo.getMpModeEnum().getCode().equals(MpModeEnum.AVG_WEIGHT.getCode())) {
                weight = avgWeight;
            } else {
                //自定义比例=>权重
                weight = weight.divide(BigDecimal.valueOf(100L), 8, RoundingMode.HALF_UP);
            }

            // Items are looked up by id in the map loaded for this evaluation object; rescaling
            // and null-score handling match calPeriodSumScore.
            DynamicObject evalMpCalcItem = evalMpCalcItemMap.get(mpCalcItemId);
            BigDecimal score = evalMpCalcItem.getBigDecimal("sop");
            DynamicObject curScoreSystem = evalMpCalcItem.getDynamicObject("scoresystem");

            if (perfSumCalProcessInfo.isMpSopExchange() && !HRObjectUtils.isEmpty(curScoreSystem)) {
                // 需要进行转换 且 当前结果数据具有评分系统
                BigDecimal curScoreSys = evalMpCalcItem.getBigDecimal("scoresystem.maxscore");
                if (curScoreSys.compareTo(BigDecimal.ZERO) == 0) {
                    return null;
                }
                if (null != score) {
                    // score * weight * perfSumCalProcessInfo.getScoreMax() / curScoreSys
                    BigDecimal weightedScore = score.multiply(weight).multiply(perfSumCalProcessInfo.getScoreMax()).divide(curScoreSys, 8, RoundingMode.HALF_UP);
                    sumScore = ActivityNoEvalCalUtils.add(sumScore, weightedScore);
                }
            } else {
                if (null != score) {
                    sumScore = ActivityNoEvalCalUtils.add(sumScore, score.multiply(weight));
                }
            }
        }
        // Rounded half-up to 6 decimals, as in the batch path.
        return sumScore == null ? null : sumScore.setScale(6, RoundingMode.HALF_UP);
    }

    /**
     * 设置计算结果值
     *
     * @param sumScore
     * @param evalObjDy
     */
    private void setCalResult2EvalDy(BigDecimal sumScore, String sumLevel, DynamicObject evalObjDy, String mpsopflag) {
        // Marks the object as successfully calculated by rule and clears any earlier error
        // message.
        evalObjDy.set("mpsop", sumScore);
        evalObjDy.set("mplop", sumLevel);
        evalObjDy.set("mpsopgenway", MpSopGenWayEnum.RULE_CALC.getCode());
        evalObjDy.set("ismpcalc", Boolean.TRUE);
        evalObjDy.set("mpcalcerrmsg", "");
        // The flag text ends with a separator comma, which is cut off here. An empty flag leaves
        // the stored mpsopflag unchanged.
        if (HRStringUtils.isNotEmpty(mpsopflag)) {
            evalObjDy.set("mpsopflag", mpsopflag.substring(0, mpsopflag.length() - 1));
        }
    }

    /**
     * 设置错误信息
     *
     * @param evalObjDy
     * @param errorMsg
     */
    private void setErrorMsg2EvalDy(DynamicObject evalObjDy, String errorMsg, PerfSumCalResultBo perfSumCalResultBo) {
        // All result fields are cleared so an earlier successful result does not survive a failed
        // recalculation.
        evalObjDy.set("mpsop", null);
        evalObjDy.set("mplop", "");
        evalObjDy.set("mpsopgenway", "");
        evalObjDy.set("ismpcalc", Boolean.FALSE);
        evalObjDy.set("mpcalcerrmsg", errorMsg);
        evalObjDy.set("mpsopflag", "");

        // The error is also recorded in the run's result object under the evaluation object id, so
        // the caller can report it.
        perfSumCalResultBo.setErrorInfo(evalObjDy.getLong("id"), errorMsg);
    }

    /**
     * 获取绩效结果集合
     *
     * @param perfSumCalProcessInfo
     * @return
     */
    private Map<Long, List<DynamicObject>> requirePerfResultMap(PerfSumCalProcessInfo perfSumCalProcessInfo) {
        DynamicObject acticityDy = perfSumCalProcessInfo.getActivityDy();
        Set<Long> personIdList = perfSumCalProcessInfo.getPersonIdList();
        // Year and scheme come from the activity: results are matched across the scheme's
        // activities, or only within the activity when it has no scheme.
        Long schemeId = acticityDy.getLong("scheme.id");
        Date yearDate = acticityDy.getDate("year");

        int year = HRDateTimeUtils.getYear(yearDate);
        String yearStr = Integer.toString(year);
        QFilter perfResultFilter = new QFilter("employee.id", "in", personIdList);

        if (schemeId == 0l) {
            //无考核方案，查询活动关联的绩效结果
            perfResultFilter.and(new QFilter("activity.id", "=", acticityDy.getLong("id")));
        } else {
            //根据方案查询相关联的绩效结果
            perfResultFilter.and(new QFilter("activity.scheme.id", "=", schemeId));
        }
        // Only results whose period text starts with the activity's year are kept, matched
        // case-insensitively through ilike with a trailing wildcard.
        perfResultFilter.and(new QFilter("assessperiod", "ilike", yearStr + "%"));

        DynamicObject[] perfResultDyArr = new PerfResultEntityService().query("id, ,assessperiod,perffilev,perffile.id,activity.id,activity.peroid , rulescore.id , perflevel.id , score, assesslevel,employee.id  ", new QFilter[]{perfResultFilter});
        // Grouped by person, because evaluation objects are matched to results through their
        // employee id.
        Map<Long, List<DynamicObject>> perfResultMap = Arrays.asList(perfResultDyArr).stream().collect(Collectors.groupingBy(obj -> obj.getLong("employee.id")));
        return perfResultMap;
    }

    /**
     * 请求绩效汇总的数据
     *
     * @param evalIdList
     * @return
     */
    private Map<Long, List<DynamicObject>> requireMpCalcItemMap(List<Long> evalIdList) {
        DynamicObject[] mpCalcItemDyArr = requireMpCalcItem(evalIdList);
        // Groups all items by their evaluation object, so each object's list can be fetched with
        // one map lookup.
        Map<Long, List<DynamicObject>> mpCalcItemMap = Arrays.asList(mpCalcItemDyArr).stream().collect(Collectors.groupingBy(obj -> obj.getLong("evaobj.id")));
        return mpCalcItemMap;
    }

    /**
     * 请求绩效汇总的数据
     *
     * @param evalId
     * @param mpCalcIdList
     * @return
     */
    private Map<Long, DynamicObject> requireMpCalcItemMap(Long evalId, List<Long> mpCalcIdList) {
        // Limits the lookup to the given ids that belong to the given evaluation object; ids of
        // other objects' items are dropped.
        QFilter mpCalcFilter = new QFilter("evaobj", "=", evalId);
        mpCalcFilter.and(new QFilter("id", "in", mpCalcIdList));

        DynamicObject[] mpCalcItemDyArr = new MpCalcItemEntityService().loadDynamicObjectArray(new QFilter[]{mpCalcFilter});
        Map<Long, DynamicObject> mpCalcItemMap = Arrays.asList(mpCalcItemDyArr).stream().collect(Collectors.toMap(mpCalcItem -> mpCalcItem.getLong("id"), v -> v, (key1, key2) -> key1));
        return mpCalcItemMap;
    }

    /**
     * 请求绩效汇总的数据
     *
     * @param evalIdList
     * @return
     */
    private DynamicObject[] requireMpCalcItem(List<Long> evalIdList) {
        // Loads full item records, including the score, time tag, score system and source fields
        // used for matching and scoring.
        QFilter mpCalcFilter = new QFilter("evaobj", "in", evalIdList);
        DynamicObject[] mpCalcItemDyArr = new MpCalcItemEntityService().loadDynamicObjectArray(new QFilter[]{mpCalcFilter});
        return mpCalcItemDyArr;
    }

    /**
     * 添加不存在的汇总计算数据项
     *
     * @param evalIdList
     * @param evalObjDyArr
     * @param perfSumCalProcessInfo
     */
    private void addNoExistMpCalcItem(List<Long> evalIdList, DynamicObject[] evalObjDyArr, PerfSumCalProcessInfo perfSumCalProcessInfo) {

        // Existing items and the year's performance results are each loaded once for the whole
        // group, then compared per object.
        Map<Long, List<DynamicObject>> mpCalcItemMap = requireMpCalcItemMap(evalIdList);
        Map<Long, List<DynamicObject>> perfResultMap = requirePerfResultMap(perfSumCalProcessInfo);

        // New items from every object collect here so numbering and saving happen in one batch.
        DynamicObjectCollection dyColl = new DynamicObjectCollection();

        for (DynamicObject evalObjDy : evalObjDyArr) {
            Long evalId = evalObjDy.getLong("id");
            Long personId = evalObjDy.getLong("employee.id");

            List<DynamicObject> perfReusltList = perfResultMap.get(personId);
            List<DynamicObject> evalMpCalcItemList = mpCalcItemMap.get(evalId);
            // 比较并生成不存在的计算项目实体
            this.diffCollCalcItemAndPerfRsult(perfReusltList, evalMpCalcItemList, evalObjDy, dyColl, perfSumCalProcessInfo);

        }
        // Numbers are requested in one call for the whole collection, using the first new item as
        // the template, and given out in order.
        if (dyColl.size() > 0) {
            // 批量生成编码
            int collSize = dyColl.size();
            DynamicObject dy = dyColl.get(0);
            String[] numbers = CodeRuleServiceHelper.getBatchNumber(dy.getDataEntityType().getName(), dy, null, collSize);
            for (int index = 0; index < collSize; index++) {
                dyColl.get(index).set("number", numbers[index]);
            }
            // Saved before dealProcessSumCalTask reloads items, so the new items take part in the
            // current calculation.
            new MpCalcItemEntityService().save(dyColl);
        }
    }


    /**
     * 比较汇总数据项和绩效结果数据，生成不存在的汇总数据项
     *
     * @param perfReusltList  绩效结果集合
     * @param evalMpCalcItemList 评估对象 --- 综合计算数据
     * @param evalObjDy           评估对象
     * @param dyColl              需要保存的综合计算数据
     * @param perfSumCalProcessInfo
     */
    private void diffCollCalcItemAndPerfRsult(List<DynamicObject> perfReusltList, List<DynamicObject> evalMpCalcItemList, DynamicObject evalObjDy, DynamicObjectCollection dyColl, PerfSumCalProcessInfo perfSumCalProcessInfo) {

        // An item built from the evaluation object itself is added only when the object is for the
        // current period and the summary is not independent.
        Boolean isSaveEval = evalObjDy.getBoolean("iscurperiod") && !perfSumCalProcessInfo.isAloneSum();

        // 汇总数据项为空，直接根据绩效结果和评估对象生成, 数据追加到 dyColl 中
        if (CollectionUtils.isEmpty(evalMpCalcItemList)) {
            this.generateMpCalcItemResultList(perfReusltList, evalObjDy, dyColl);
            this.generateMpCalcItemByEval(evalObjDy, isSaveEval, dyColl, perfSumCalProcessInfo);
            return;
        }
        // 按业务id与周期建立已有汇总数据项的索引
        Map<String, DynamicObject> mpCalcItemMap = evalMpCalcItemList.stream().collect(Collectors.toMap(mpCalcItem -> String.valueOf(mpCalcItem.getLong("boid")) + mpCalcItem.getString("period"), v -> v, (key1, key2) -> key1));
        if (CollectionUtils.isNotEmpty(evalMpCalcItemList) && CollectionUtils.isNotEmpty(perfReusltList)) {
            // 都具有数据, 进行比较
            Map<String, DynamicObject> perfResultMap = perfReusltList.stream().collect(Collectors.toMap(perfResult -> String.valueOf(perfResult.getLong("id")) + perfResult.getString("assessperiod"), v -> v, (key1, key2) -> key1));
            // Results with no matching item key become new items; results already present are
            // skipped.
            for (Map.Entry<String, DynamicObject> entry : perfResultMap.entrySet()) {
                DynamicObject mpCalcItemDy = mpCalcItemMap.get(entry.getKey());
                if (!HRObjectUtils.isEmpty(mpCalcItemDy)) {
                    continue;
                }
                this.generateMpCalcItemByResult(entry.getValue(), evalObjDy, dyColl);
            }
        }
        // The key joins the evaluation object id and the activity period, the same pair written as
        // boid and period by generateMpCalcItemByEval, so an item taken from the object is not
        // duplicated.
        DynamicObject evalMpCalcItemDy = mpCalcItemMap.get(String.valueOf(evalObjDy.getLong("id") + evalObjDy.getString("activity.period")));
        if (!HRObjectUtils.isEmpty(evalMpCalcItemDy)) {
            return;
        }
        this.generateMpCalcItemByEval(evalObjDy, isSaveEval, dyColl, perfSumCalProcessInfo);
    }

    /**
     * 根据评估对象数据，生成综合计算数据
     *
     * @param evalObjDy             评估对象实体
     * @param isSaveEval            是否保留评估实体数据
     * @param dyColl                实体集合对象
     * @param perfSumCalProcessInfo
     */
    private void generateMpCalcItemByEval(DynamicObject evalObjDy, Boolean isSaveEval, DynamicObjectCollection dyColl,
                                          PerfSumCalProcessInfo perfSumCalProcessInfo) {
        // Does nothing unless the caller allowed an item built from the evaluation object.
        if (!isSaveEval) {
            return;
        }
        DynamicObject dy = new MpCalcItemEntityService().generateEmptyDynamicObject();

        // Copies the object's own score and level as the item's values and takes the score system
        // and evaluation level id from the settings built for this run.
        dy.set("category", CategoryEnum.COMPREHENSICE_SUM.getCode());
        dy.set("perffile", evalObjDy.getLong("perffile.id"));
        dy.set("perffilev", evalObjDy.getLong("perffilev.id"));
        dy.set("evaobj", evalObjDy.getLong("id"));
        dy.set("activity", evalObjDy.getLong("activity.id"));
        dy.set("sop", evalObjDy.getBigDecimal("sop"));
        dy.set("lop", evalObjDy.getString("lop"));
        dy.set("scoresystem", perfSumCalProcessInfo.getScoreSystemId());
        dy.set("perfleve", perfSumCalProcessInfo.getEvalPerfLevelId());
        dy.set("year", evalObjDy.getDate("activity.year"));
        dy.set("period", evalObjDy.getString("activity.period"));

        Date yearDate = evalObjDy.getDate("activity.year");
        int year = HRDateTimeUtils.getYear(yearDate);
        String yearStr = Integer.toString(year);
        // The time tag is the period text with the year's digits removed, so items from different
        // years share tags that the rule's periods can match.
        String timeTag = evalObjDy.getString("activity.period").replace(yearStr, "");
        dy.set("timetag", timeTag);

        // Marked as coming from the evaluation object, with boid set to the object id; the
        // duplicate check in diffCollCalcItemAndPerfRsult relies on this.
        dy.set("datasource", PerfSumDataSourceEnum.EVAL_OBJ.getCode());
        dy.set("boid", evalObjDy.getLong("id"));
        dy.set("isused", Boolean.TRUE);
        dy.set("creator", RequestContext.get().getCurrUserId());

        dyColl.add(dy);
    }


    /**
     * 根据绩效结果集合，生成综合计算数据集合
     *
     * @param perfReusltList 绩效结果集合
     * @param evalObjDy      评估对象实体
     * @param dyColl         综合计算实体数据集合
     */
    private void generateMpCalcItemResultList(List<DynamicObject> perfReusltList, DynamicObject evalObjDy, DynamicObjectCollection dyColl) {
        if (CollectionUtils.isEmpty(perfReusltList)) {
            return;
        }
        for (DynamicObject perfResult : perfReusltList) {
            this.generateMpCalcItemByResult(perfResult, evalObjDy, dyColl);
        }
    }

    /**
     * 通过绩效结果数据，生成综合计算结果
     *
     * @param perfReuslt 绩效结果数据
     * @param evalObjDy  评估对象
     * @param dyColl     实体集合
     * @return
     */
    private DynamicObject generateMpCalcItemByResult(DynamicObject perfReuslt, DynamicObject evalObjDy, DynamicObjectCollection dyColl) {
        // Copies score, level, score system, level id, period and performance file fields from the
        // performance result, while linking the item to the evaluation object being calculated.
        DynamicObject dy = new MpCalcItemEntityService().generateEmptyDynamicObject();

        dy.set("category", CategoryEnum.COMPREHENSICE_SUM.getCode());
        dy.set("perffile", perfReuslt.getLong("perffile.id"));
        dy.set("perffilev", perfReuslt.getLong("perffilev.id"));
        dy.set("evaobj", evalObjDy.getLong("id"));
        dy.set("activity", perfReuslt.getLong("activity.id"));
        dy.set("sop", perfReuslt.getBigDecimal("score"));
        dy.set("lop", perfReuslt.getString("assesslevel"));
        dy.set("scoresystem", perfReuslt.getLong("rulescore.id"));
        dy.set("perfleve", perfReuslt.getLong("perflevel.id"));
        dy.set("year", evalObjDy.getDate("activity.year"));
        dy.set("period", perfReuslt.getString("assessperiod"));

        Date yearDate = evalObjDy.getDate("activity.year");
        int year = HRDateTimeUtils.getYear(yearDate);
        String yearStr = Integer.toString(year);
        // The time tag is the result's period text with the year removed, giving the same tag
        // format the rule entries are matched against.
        String timeTag = perfReuslt.getString("assessperiod").replace(yearStr, "");
        dy.set("timetag", timeTag);

        // Marked as coming from a result detail, with boid set to the result id, which
        // diffCollCalcItemAndPerfRsult uses to avoid creating it twice.
        dy.set("datasource", PerfSumDataSourceEnum.RESULT_DETAIL.getCode());
        dy.set("boid", perfReuslt.getLong("id"));
        dy.set("isused", Boolean.TRUE);
        dy.set("creator", RequestContext.get().getCurrUserId());
        dyColl.add(dy);
        return dy;
    }


    /**
     * 更新入口数据的状态
     *
     * @param taskDyArry
     * @param taskStatusEnum 状态
     */
    private void setTaskDyStatus(RequestContext requestContext, DynamicObject[] taskDyArry, TaskStatusEnum taskStatusEnum) {
        // The modifier comes from the passed context, which lets a worker thread record the user
        // of the request that started it.
        long userId = requestContext.getCurrUserId();
        Date date = new Date();
        for (DynamicObject dy : taskDyArry) {
            dy.set("taskstatus", taskStatusEnum.getValue());
            dy.set("modifier", userId);
            dy.set("modifytime", date);
            // The start time is stamped only when processing begins, so PROCESSED leaves it as it
            // was.
            if (taskStatusEnum == TaskStatusEnum.PROCESSING) {
                dy.set("starttime", date);
            }
        }
        // All headers are saved together, including an empty array when nothing matched.
        new PerfSumCalEntryService().save(taskDyArry);
    }


    /**
     * 添加评估对象后，触发汇总计算流程
     *
     * @param objArr 评估对象信息
     */
    public void sumCalByAdd(Object[] objArr) {

        // A null or empty array does nothing. Each element must be a DynamicObject with an id, and
        // the ids go through the full create-and-run batch path.
        if (null != objArr && objArr.length > 0) {
            try {
                List<Long> evalIdList = Arrays.stream(objArr).map(obj -> ((DynamicObject) obj).getLong("id")).collect(Collectors.toList());
                this.batchCalPerfSumData(evalIdList, PerfSumTaskTypeEnum.ADD_SUMEVALOBJ);
            } catch (Exception e) {
                // Any failure is logged with its message and rethrown as a KDBizException with a
                // system error code.
                log.error("sumCalcalByAdd Excp : {}", e.getMessage());
                throw new KDBizException(e, BosErrorCode.systemError);
            }
        }
    }

    /**
     * 处理自定义计算汇总绩效
     *
     * @param mpMode                模式
     * @param mpRuleDy              汇总规则
     * @param evalMpCalcItemMap     评估对象 --- 综合计算数据
     * @param evalObjDy             评估对象
     * @param mpsopFlag             汇总绩效标识
     * @param perfSumCalProcessInfo 参与汇总计算过程中需要使用的数据
     */
    public void doCustomCalc(String mpMode, DynamicObject mpRuleDy, Map<String, DynamicObject> evalMpCalcItemMap, DynamicObject evalObjDy, String mpsopFlag, PerfSumCalProcessInfo perfSumCalProcessInfo) {

    }
}
