/*
 * Helpers for performance evaluation objects. The build methods turn an evaluation object into
 * FlowRuProcBo start parameters, taking the org ids from its scheme or activity and the handler
 * setting mode from the perf workflow. preCreateProcessInstance opens a transaction and delegates
 * to preCreateProcessInstanceNoTx, which first deletes existing running processes, then builds and
 * filters the parameters and starts instances in one batch call. Other helpers mark or create
 * activity records, check handlers before start and summarise the result counts, check a query
 * permission, and read an assess form's score system and level.
 */
package kd.opmc.epa.business.utils;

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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.common.utils.CommonResultBo;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;
import kd.sdk.opmc.pbs.business.workflow.model.FlowCommonResultBo;

import org.apache.commons.collections.MapUtils;

/**
 * 绩效评估（epa）评估对象相关工具类
 */
public class EvalObjUtils {
    private static final Log LOG = LogFactory.getLog(EvalObjUtils.class);

    /**
     * 防止实例化
     */
    private EvalObjUtils() {
    }

    /**
     * 构建流程实例bo
     *
     * @param evaluationObj 评估对象实体
     * @param flowVid       流程方案版本号
     * @param workflowType  工作流类型
     * @return kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo
     */
    public static FlowRuProcBo buildEvaluationProcBo(final DynamicObject evaluationObj, final Long flowVid, final String workflowType) {
        DynamicObject employee = evaluationObj.getDynamicObject("employee");
        Integer assessYear = evaluationObj.getInt("assessyear");
        String assessPeriod = evaluationObj.getString("assessperiod");
        long actEvalObjId = evaluationObj.getLong("id");
        DynamicObject activityDy = evaluationObj.getDynamicObject("activity");
        long activityId = evaluationObj.getLong("activity.id");
        // activityDy must not be null; a scheme id of 0 means the activity has no scheme, and the
        // orgs then come from the full activity.
        long schemeIdVal = activityDy.getLong("scheme.id");
        long perfOrgId;
        long adminOrgId;
        if (schemeIdVal != 0L) {
            // 有所属方案时取方案的组织
            DynamicObject schemeDy = new AssessSchemeApplicationService().queryOneById(schemeIdVal);
            perfOrgId = schemeDy.getLong("createorg.id");
            adminOrgId = schemeDy.getLong("adminorg.id");
        } else {
            // 没有所属方案时取活动的组织
            DynamicObject fullActivity = new AssessActivityApplicationService().queryOne(activityId);
            perfOrgId = fullActivity.getLong("org.id");
            adminOrgId = fullActivity.getLong("adminorg.id");
        }

        // The execute scheme is resolved the same way; when both ids are 0 the full activity is
        // queried twice, once per branch.
        long exeSchemeId = activityDy.getLong("executescheme.id");
        long perfWorkflowId;
        if (exeSchemeId != 0L) {
            DynamicObject executeScheme = new ExecuteSchemeEntityService().queryOne(exeSchemeId);
            perfWorkflowId = executeScheme.getLong("perfworkflow.id");
        } else {
            // 没有所属执行方案时取活动的绩效流程
            DynamicObject fullActivity = new AssessActivityApplicationService().queryOne(activityId);
            perfWorkflowId = fullActivity.getLong("perfworkflow.id");
        }
        String settingmode = null;
        // Only a non-zero workflow id is looked up, otherwise settingMode stays null. Workflow
        // type "1" is passed as "1" and every other value as "4", e.g. "2" becomes "4".
        if (perfWorkflowId != 0L) {
            settingmode = (new FlowDefProcDomainService()).getHandlerSettingMode(perfWorkflowId, "1".equals(workflowType) ? "1" : "4");
        }

        // flowId comes from the flowVid argument, not from perfWorkflowId, which is used only to
        // find the setting mode.
        FlowRuProcBo flowRuProcBo = FlowRuProcBo.builder()
                .flowId(flowVid)
                .employee(employee)
                .perfOrgId(perfOrgId)
                .adminOrgId(adminOrgId)
                .assessYear(assessYear)
                .assessPeriod(assessPeriod)
                .actEvalObjId(actEvalObjId)
                .activityId(activityId)
                .settingMode(settingmode)
                .workflowType(workflowType)
                .build();
        return flowRuProcBo;
    }

    /**
     * 构建流程实例bo，扩展缓存相关map
     *
     * @param evaluationObj
     * @param flowVid
     * @param workflowType
     * @param settingModeCacheMap
     * @param schemeMap
     * @param executeSchemeMap
     * @return kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo
     */
    public static FlowRuProcBo buildEvaluationProcBoForAddObj(final DynamicObject evaluationObj, final Long flowVid,
                                                              final String workflowType, Map<String, String> settingModeCacheMap,
                                                              Map<Long, DynamicObject> schemeMap,
                                                              Map<Long, DynamicObject> executeSchemeMap) {
        DynamicObject employee = evaluationObj.getDynamicObject("employee");
        Integer assessYear = evaluationObj.getInt("assessyear");
        String assessPeriod = evaluationObj.getString("assessperiod");
        long actEvalObjId = evaluationObj.getLong("id");

        DynamicObject activityDy = evaluationObj.getDynamicObject("activity");
        long schemeIdVal = activityDy.getLong("scheme.id");
        // Both maps must be non-null since get is called without a check. A miss with a non-zero
        // id falls back to a query, but the result is not put back, so the caller fills these
        // maps.
        DynamicObject schemeDy = schemeMap.get(schemeIdVal);
        if (schemeDy == null && schemeIdVal != 0L) {
            schemeDy = new AssessSchemeApplicationService().queryOneById(schemeIdVal);
        }
        long perfOrgId;
        long adminOrgId;
        // Unlike buildEvaluationProcBo, the branch depends on whether a scheme object was found;
        // an id of 0 never matches a query and falls through to the activity's orgs.
        if (schemeDy != null) {
            perfOrgId = schemeDy.getLong("createorg.id");
            adminOrgId = schemeDy.getLong("adminorg.id");
        } else {
            DynamicObject fullActivity = new AssessActivityApplicationService().queryOne(evaluationObj.getLong("activity.id"));
            perfOrgId = fullActivity.getLong("org.id");
            adminOrgId = fullActivity.getLong("adminorg.id");
        }

        long activityId = evaluationObj.getLong("activity.id");
        long exeSchemeId = activityDy.getLong("executescheme.id");
        DynamicObject executeScheme = executeSchemeMap.get(exeSchemeId);
        if (executeScheme == null && exeSchemeId != 0L) {
            executeScheme = new ExecuteSchemeEntityService().queryOne(exeSchemeId);
        }
        long perfWorkflowId;
        if (executeScheme != null) {
            perfWorkflowId = executeScheme.getLong("perfworkflow.id");
        } else {
            // 没有所属执行方案时取活动的绩效流程
            DynamicObject fullAct = new AssessActivityApplicationService().queryOne(evaluationObj.getLong("activity.id"));
            perfWorkflowId = fullAct.getLong("perfworkflow.id");
        }
        String settingmode = null;
        // The cache key joins workflow id and raw type, e.g. workflow 1001 and type "2" give
        // "1001_2". Types "2" and "3" therefore get separate entries even though both are queried
        // as "4".
        if (settingModeCacheMap != null && perfWorkflowId != 0L) {
            String key = perfWorkflowId + "_" + workflowType;
            String cacheSettingMode = settingModeCacheMap.get(key);
            if (!HRStringUtils.isBlank(cacheSettingMode)) {
                settingmode = cacheSettingMode;
            }
        }
        // A blank cached value counts as missing and is queried again; whatever the query returns,
        // even blank, is written back under the same key.
        if (HRStringUtils.isBlank(settingmode) && perfWorkflowId != 0L) {
            settingmode = (new FlowDefProcDomainService()).getHandlerSettingMode(perfWorkflowId,
                    "1".equals(workflowType) ? "1" : "4");
            String key = perfWorkflowId + "_" + workflowType;
            if (settingModeCacheMap != null) {
                settingModeCacheMap.put(key, settingmode);
            }
        }

        FlowRuProcBo flowRuProcBo = FlowRuProcBo.builder()
                .flowId(flowVid)
                .employee(employee)
                .perfOrgId(perfOrgId)
                .adminOrgId(adminOrgId)
                .assessYear(assessYear)
                .assessPeriod(assessPeriod)
                .actEvalObjId(actEvalObjId)
                .activityId(activityId)
                .settingMode(settingmode)
                .workflowType(workflowType)
                .build();
        return flowRuProcBo;
    }

    /**
     * 根据活动配置构建流程实例bo，工作流类型固定为"3"
     *
     * @param evaluationObj 评估对象实体
     * @param flowVid       流程方案版本号
     * @param interActConf  活动配置
     * @return kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo
     */
    public static FlowRuProcBo buildIntProcBo(final DynamicObject evaluationObj, final Long flowVid,
                                              final String workflowType, final DynamicObject interActConf) {
        DynamicObject employee = evaluationObj.getDynamicObject("employee");
        long actEvalObjId = evaluationObj.getLong("id");
        // The org ids and the activity id come from interActConf, not from the evaluation object;
        // the activity id is the configuration's own id.
        long perfOrgId = interActConf.getLong("perforg.id");
        long adminOrgId = interActConf.getLong("adminorg.id");
        long activityId = interActConf.getLong("id");

        long perfWorkFlowId = interActConf.getLong("perfworkflow.id");

        // The setting mode is always looked up with type "7", and with no check that the workflow
        // id is non-zero.
        String settingmode = (new FlowDefProcDomainService()).getHandlerSettingMode(perfWorkFlowId, "7");

        // The workflowType argument is ignored and "3" is fixed; assess year and period are not
        // set on this bo.
        FlowRuProcBo flowRuProcBo = FlowRuProcBo.builder()
                .flowId(flowVid)
                .employee(employee)
                .perfOrgId(perfOrgId)
                .adminOrgId(adminOrgId)
                .actEvalObjId(actEvalObjId)
                .activityId(activityId)
                .settingMode(settingmode)
                .workflowType("3")
                .build();
        return flowRuProcBo;
    }

    /**
     * 在事务中批量预启用流程实例
     *
     * @param evalObjs     评估对象动态集合
     * @param flowVid      流程方案id
     * @param workflowType 工作流类型
     * @return java.util.Map<java.lang.Long, java.lang.Long> 键：评估对象id，值：流程实例id
     */
    public static Map<Long, Long> preCreateProcessInstance(DynamicObject[] evalObjs, final Long flowVid, final String workflowType) {
        // The returned map is created here and filled by the no-transaction method.
        Map<Long, Long> objRefProInstMap = new HashMap<>(16);
        // For null or empty input an empty map is returned without opening a transaction.
        if (Objects.isNull(evalObjs) || evalObjs.length <= 0) {
            return objRefProInstMap;
        }

        //开启事务
        TXHandle txhandle = TX.required();

        // Any exception from the batch start marks the transaction for rollback and is rethrown
        // wrapped as a KDBizException; the finally block closes the handle on both paths.
        try {
            return preCreateProcessInstanceNoTx(evalObjs, flowVid, workflowType, objRefProInstMap);
        } catch (Exception exc) {
            //若启动流程异常，记录错误日志并将事务标为回滚
            LOG.error("preCreateProcessInstance fail:" + evalObjs.toString(), exc);
            txhandle.markRollback();
            throw new KDBizException(exc, BosErrorCode.systemError);
        } finally {
            txhandle.close();
        }
    }

    /**
     * 无事务的流程实例启用，主要用于在外层已经开启事务的场景，可以避免事务嵌套
     *
     * @param evalObjs         评估对象动态集合
     * @param flowId           流程方案id
     * @param workflowType     工作流类型
     * @param objRefProInstMap 评估对象的流程processInstanceId
     * @return java.util.Map<java.lang.Long, java.lang.Long> 键：评估id，值：流程实例id
     */
    public static Map<Long, Long> preCreateProcessInstanceNoTx(DynamicObject[] evalObjs, Long flowId,
                                                               String workflowType, Map<Long, Long> objRefProInstMap) {

        // For type "1" each object's formulateflowins_id is taken, otherwise its evalflowins_id;
        // these ids are the existing instances to be removed.
        List<Long> evalObjectIdList = Arrays.stream(evalObjs)
                .map(object -> "1".equals(workflowType) ? object.getLong("formulateflowins_id") : object.getLong("evalflowins_id"))
                .collect(Collectors.toList());
        // Existing running processes are deleted before any start; if the delete reports false,
        // the map is returned unchanged and nothing is started.
        boolean deleteFlag = new FlowRuSecondDomainService().deleteRunProc(evalObjectIdList);
        if (!deleteFlag) {
            return objRefProInstMap;
        }

        //拼装流程启动参数类
        List<FlowRuProcBo> flowRuProcBoList = new ArrayList<>(10);
        // Each object is rebuilt through buildEvaluationProcBo, so scheme, activity and workflow
        // queries run once per object.
        for (DynamicObject evalObj : evalObjs) {
            FlowRuProcBo flowRuProcBo = buildEvaluationProcBo(evalObj, flowId, workflowType);
            // A bo is started only if every id is non-zero, the flow id is non-null, the period is
            // non-empty, the year is non-zero and the employee is present; the rest are only
            // logged, not thrown.
            if ((flowRuProcBo.getActEvalObjId() != 0L && flowRuProcBo.getActivityId() != 0L &&
                    flowRuProcBo.getAdminOrgId() != 0L && flowRuProcBo.getFlowId() != null &&
                    flowRuProcBo.getFlowId() != 0L && flowRuProcBo.getPerfOrgId() != 0L &&
                    !HRStringUtils.isEmpty(flowRuProcBo.getAssessPeriod()) && flowRuProcBo.getAssessYear() != 0 &&
                    !ObjectUtils.isEmpty(flowRuProcBo.getEmployee()))) {
                flowRuProcBoList.add(flowRuProcBo);
            } else {
                //无法启动流程
                LOG.error("预实例化流程时数据有误，无法启动流程，FlowRuProcBo:[{}]", flowRuProcBo.toString());
            }
        }

        //调用流程域批量预启动流程的服务
        CommonResultBo resultBo = new FlowRuProcBatchDomainService().preCreateProcessInstanceNoTx(flowRuProcBoList, null);
        //resultBo中为“键：评估对象id，值：流程实例id”的map
        Map<Long, Long> actevaobjProcMap = resultBo.getResultMap();
        //将结果封装成返回值
        for (DynamicObject evalObj : evalObjs) {
            // All input objects are walked, including ones skipped above, so an object the service
            // did not start gets a null value; if the service map is null nothing is added.
            Long actEvaObjId = evalObj.getLong("id");
            if (null != actevaobjProcMap) {
                Long ruProcId = actevaobjProcMap.get(actEvaObjId);
                objRefProInstMap.put(actEvaObjId, ruProcId);
            }
        }

        return objRefProInstMap;
    }

    /**
     * 将评估对象在续评/历史活动中的记录更新为已评估状态
     *
     * @param dyColl     评估对象动态集合
     * @param activityId 续评/历史活动id
     * @param date       当前时间
     * @param userId     当前用户
     * @return 评估对象id对应的活动记录
     */
    @SuppressWarnings("unchecked")
    public static Map<Long, List<DynamicObject>> saveRecord(DynamicObjectCollection dyColl, Long activityId, Date date, long userId) {
        LOG.info(" ----------【添加评估对象的绩效活动记录】开始----------");

        // The ids of the collection rows are used to look up their records in the given activity.
        List<Long> evalObjectIdList = (List) dyColl.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> recordMap = new ActivityObjRecordEntityService().queryRecordByActObjsAndActId(
                evalObjectIdList, activityId);

        // The records in recordMap are changed in place, so the map returned below holds the same
        // updated objects that are saved.
        DynamicObjectCollection recordDyColl = dealRecordMap2Coll(recordMap, date, userId);
        new ActivityObjRecordEntityService().save(recordDyColl);

        return recordMap;
    }

    /**
     * 将每个评估对象的首条记录置为已评估并结束，然后重新拼装动态集合
     *
     * @param recordMap 评估对象对应的记录
     * @param date      当前时间
     * @param userId    当前用户
     * @return kd.bos.dataentity.entity.DynamicObjectCollection 记录动态集合
     */
    private static DynamicObjectCollection dealRecordMap2Coll(Map<Long, List<DynamicObject>> recordMap,
                                                              Date date, long userId) {
        DynamicObjectCollection dyColl = new DynamicObjectCollection();
        // A null map gives an empty collection, which is still passed to save.
        if (Objects.isNull(recordMap)) {
            return dyColl;
        }
        for (Map.Entry<Long, List<DynamicObject>> entry : recordMap.entrySet()) {
            List<DynamicObject> dyList = entry.getValue();
            if (CollectionUtils.isEmpty(dyList)) {
                continue;
            }

            // Only the first record of each object is ended and marked evaluated; any later
            // records in the list are left as they are and not saved.
            DynamicObject dy = dyList.get(0);
            if (Objects.isNull(dy)) {
                continue;
            }
            dy.set("modifier", userId);
            dy.set("modifytime", date);
            dy.set("endtime",date);
            dy.set("nodestatus", AssessNodeStatusEnum.EVALUATED.getStatus());
            dyColl.add(dy);
        }

        return dyColl;
    }

    /**
     * 添加绩效活动参与记录
     *
     * @param nodeIndex     节点序号
     * @param evaluationObj 评估对象实体
     * @param date          当前时间
     * @param userId        当前用户
     */
    public static DynamicObject addActivityRecord(int nodeIndex, DynamicObject evaluationObj, Date date, long userId) {
        LOG.info(" ----------【添加评估对象的绩效活动记录】开始----------");
        // The record is only built here and not saved; saveRecordEntityColl can persist a
        // collection of them.
        DynamicObject activityRecord = new ActivityObjRecordEntityService().generateEmptyDynamicObject();

        activityRecord.set("actevalobj", evaluationObj.getLong("id"));
        // The node comes from EVALUATING while the status is EVALUATED, so the new record is
        // created already finished with endtime set to date.
        activityRecord.set("assessnode", AssessNodeStatusEnum.EVALUATING.getNodeId());
        activityRecord.set("nodestatus", AssessNodeStatusEnum.EVALUATED.getStatus());
        activityRecord.set("nodeindex", nodeIndex);
        activityRecord.set("endtime", date);
        activityRecord.set("assessperiod", evaluationObj.getString("assessperiod"));
        activityRecord.set("assessyear", evaluationObj.getInt("assessyear"));
        Long activityId = evaluationObj.getLong("activity.id");
        // When activity.id reads 0, the activity value is read as a long directly from the
        // activity field.
        if (activityId == null || activityId == 0L) {
            activityId = evaluationObj.getLong("activity");
        }
        activityRecord.set("activity", activityId);
        activityRecord.set("perforg", evaluationObj.getLong("perforg.id"));

        // Creator and modifier are the same user and time because the record is new.
        activityRecord.set("creator", userId);
        activityRecord.set("createtime", date);
        activityRecord.set("modifier", userId);
        activityRecord.set("modifytime", date);

        LOG.info(" ----------【添加评估对象的绩效活动记录】完成----------");

        return activityRecord;
    }

    /**
     * 保存记录实体DynamicObjectCollection
     *
     * @param coll 记录实体DynamicObjectCollection
     */
    public static void saveRecordEntityColl(DynamicObjectCollection coll) {
        // A null or empty collection skips the save call entirely.
        if (CollectionUtils.isEmpty(coll)) {
            return;
        }
        new ActivityObjRecordEntityService().save(coll);
    }

    /**
     * 启动流程前校验处理人情况
     *
     * @param evalObjs 评估对象集合
     * @return java.util.HashMap<java.lang.String, java.lang.Object> 总数、成功数、失败数及失败明细
     */
    public static HashMap<String, Object> startCheckTask(DynamicObject[] evalObjs) {
        HashMap<String, Object> resultMap = new HashMap<>(16);

        // Empty input gives a map with no "data" or "operationType" keys.
        if (ObjectUtils.isEmpty(evalObjs)) {
            return resultMap;
        }

        int allSize = evalObjs.length;
        // Every object counts as a success unless the check result is null or has code "-1"; e.g.
        // 10 objects with messages for 3 give 7 successes and 3 failures.
        int successSize = allSize;
        List<Map<String, String>> failList = Lists.newArrayListWithCapacity(10);
        // The ids keep the array order and are checked in one call.
        List<Long> evalFlowInsList = Arrays.asList(evalObjs).stream().map(row -> row.getLong("evalflowins.id")).collect(Collectors.toList());
        FlowCommonResultBo flowCommonResultBo = new FlowRuProcDomainService().verifyHandlerBeforeStartProcess(evalFlowInsList);
        if (Objects.isNull(flowCommonResultBo) || HRStringUtils.equals(flowCommonResultBo.getCode(),"-1")) {
            // A null result makes buiderFailResult return 0, so in that case all objects are still
            // counted as successes.
            int failureNum = buiderFailResult(evalObjs, failList, flowCommonResultBo);
            successSize = allSize - failureNum;
        }
        buiderResult(allSize, successSize, failList, resultMap);
        return resultMap;
    }

    /**
     * The key names, including the spelling "sucesscount", are what callers read, so they must
     * stay as they are; failcount is derived as total minus successes.
     */
    private static void buiderResult(int allSize, int successSize, List<Map<String, String>> failList, HashMap<String, Object> resultMap) {
        Map<String, Object> message = Maps.newHashMapWithExpectedSize(16);
        message.put("totalcount", allSize);
        message.put("sucesscount", successSize);
        message.put("failcount", allSize - successSize);
        message.put("failList", failList);
        resultMap.put("data", message);
        resultMap.put("operationType", "0");
    }

    private static int buiderFailResult(DynamicObject[] evalObjs, List<Map<String, String>> failList, FlowCommonResultBo flowCommonResultBo) {
        int failureNum = 0;
        if (Objects.isNull(flowCommonResultBo)) {
            return failureNum;
        }
        // An object is counted once even when both maps hold messages for it, but failList gets
        // one row per message.
        for (DynamicObject evalObj : evalObjs) {
            Map<Long, List<Map<Long, String>>> msgMap = flowCommonResultBo.getMsgMap();
            Map<Long, List<Map<Long, String>>> corssNodemsgMap = flowCommonResultBo.getCorssNodemsgMap();
            if (MapUtils.isEmpty(msgMap) && MapUtils.isEmpty(corssNodemsgMap)) {
                continue;
            }
            // Both maps are read by the evaluation object id, not by its flow instance id.
            List<Map<Long, String>> detail = msgMap == null ? null : msgMap.get(evalObj.getLong("id"));
            List<Map<Long, String>> crossedDetail = corssNodemsgMap == null ? null : corssNodemsgMap.get(evalObj.getLong("id"));
            if (CollectionUtils.isEmpty(detail) && CollectionUtils.isEmpty(crossedDetail)) {
                continue;
            }
            failureNum++;
            if (CollectionUtils.isNotEmpty(detail)) {
                setErrorInfo(failList, evalObj, detail);
            }
            if (CollectionUtils.isNotEmpty(crossedDetail)) {
                setErrorInfo(failList, evalObj, crossedDetail);
            }
        }
        return failureNum;
    }

    private static void setErrorInfo(List<Map<String, String>> failList, DynamicObject evalObj, List<Map<Long, String>> detail) {
        // One row is added per map entry; the Long key of each entry is dropped and only its text
        // is kept, with the employee name, number and perf file number repeated on every row.
        for (Map<Long, String> detailInfo : detail) {
            for (Map.Entry<Long, String> entry : detailInfo.entrySet()) {
                Map<String, String> failMessage = Maps.newHashMapWithExpectedSize(16);
                failMessage.put("dealername", evalObj.getString("employee.name"));
                failMessage.put("dealernum", evalObj.getString("employee.empnumber"));
                failMessage.put("preffileno", evalObj.getString("perffilev.number"));
                failMessage.put("detail", entry.getValue());
                failList.add(failMessage);
            }
        }
    }

    /**
     * Checks a fixed permission for the entity epa_activity; the view is touched only on failure,
     * when an error notification is shown and false is returned.
     */
    public static boolean checkActivityPermission(IFormView formView) {
        boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "37LTQSOQE94P");
        if (!isPass) {
            formView.showErrorNotification(ResManager.loadKDString("无“执行过程管理”的“查询”权限，请联系管理员。",
                    "EvalObjUtils_0", "opmc-epa-business", new Object[0]));
        }
        return isPass;
    }

    public static Map<String, Long> reqFormScoreAndLevel(DynamicObject activityDy) {
        Map<String, Long> scoreAndLevelMap = Maps.newHashMapWithExpectedSize(16);
        // 获取活动评估表的分数映射系统与绩效等级ID
        long assessFormId = activityDy.getLong("assessform.id");
        DynamicObject assessFormDy = new AssessFormEntityService().queryAssessForm(assessFormId);
        Long scoreSystemIdByForm = assessFormDy.getLong("scoresystem.id");
        scoreAndLevelMap.put("scoreSystem", scoreSystemIdByForm);
        Long sumPerfLevelIdForm = assessFormDy.getLong("sumperflevel.id");
        scoreAndLevelMap.put("sumPerfLevel", sumPerfLevelIdForm);
        return scoreAndLevelMap;
    }
}
