/*
 * Keeps evaluation data for assessment tasks consistent and checks it before results are produced.
 * The sync method finds the host tasks and walks the assessment form's areas in seq order. For
 * each area it copies evaluation-record fields onto the matching indicator rows, using two
 * per-area maps of entity services. The batch check methods expand each task into its merged task
 * ids, call a per-object check, and collect each non-empty message as a taskId/errorMsg map. The
 * other methods are short queries that create a new entity service on each call, plus helpers for
 * score-interval entries and subtotal-area records.
 */
package kd.opmc.epa.business.domain.evaluating.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjCustomAreaEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjSumAreaInsEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubEvalRecordEntityService;
import kd.opmc.epa.business.utils.ActivityNoEvalCalUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;

/**
 * <p>评估对象详情领域服务</p>
 */
public class ActEvalObjDetailDomainService{

    /**
     * Maps an area registration to the entity service whose rows are the indicators that the sync
     * method overwrites. An area missing from this map or from IND_RECORD_ENTITY_MAP is skipped
     * during sync.
     */
    private final Map<AreaRegEnum, BaseOpmcEntityService> AREA_INDICATOR_ENTITY_MAP = new ConcurrentHashMap<>(16);
    /**
     * Maps an area registration to the entity service that holds that area's evaluation records.
     * Records are queried by task id and linked back to indicators through their indicator field.
     */
    private final Map<AreaRegEnum, BaseOpmcEntityService> IND_RECORD_ENTITY_MAP;

    /**
     * 汇总指定申报任务的指标信息
     *
     * @param taskIdList 申报任务id列表
     */
    public void batchSyncIndicatorInfos(List<Long> taskIdList) {
        // （1）查询申报任务
        DynamicObject[] taskObjs = queryTaskInfos(taskIdList);

        // （2）确定主任务，查询评估活动及评估表单
        if(taskObjs != null && taskObjs.length > 0) {
            // Host tasks are those whose iscotask flag is false. Co-tasks count only through their
            // hosttask.id, and only when the batch contains no host task.
            List<DynamicObject> hostTaskObjs = Arrays.stream(taskObjs).filter(obj -> !obj.getBoolean("iscotask")).collect(Collectors.toList());
            List<Long> hostTaskIdList = hostTaskObjs.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
            DynamicObject taskObj = taskObjs[0];
            // When every given task is a co-task, records are looked up under each task's host
            // task, and the first given task still supplies the activity. For example, co-tasks 11
            // and 12 of host 10 give hostTaskIdList [10, 10].
            if(hostTaskObjs.isEmpty()) {
                hostTaskIdList = Arrays.stream(taskObjs).map(obj -> obj.getLong("hosttask.id")).collect(Collectors.toList());
            } else {
                taskObj = hostTaskObjs.get(0);
            }
            // The activity, and through it the assessment form, comes from one task only, so all
            // given tasks are expected to belong to the same activity.
            long activityId = taskObj.getLong("activity");
            DynamicObject activityObj = queryActivityById(activityId);
            long assessFormId = activityObj.getLong("assessform.id");
            DynamicObject assessForm = queryExecuteAssessForm(assessFormId);
            // Sorting by seq makes the areas sync in the order the form lists them.
            List<DynamicObject> areaList = (List<DynamicObject>) assessForm.getDynamicObjectCollection("areaconfentry")
                    .stream().sorted(Comparator.comparing((DynamicObject obj) -> obj.getInt("seq")))
                    .collect(Collectors.toList());

            AreaRegEnum areaRegEnum;
            for(DynamicObject areaObj : areaList) {
                long areaRegId = areaObj.getLong("areareg.id");
                areaObj.getLong("areaconf");
                // Resolves the enum used as the key into both entity-service maps.
                areaRegEnum = AreaRegEnum.get(areaRegId);

                BaseOpmcEntityService evalRecordEntity = IND_RECORD_ENTITY_MAP.get(areaRegEnum);
                BaseOpmcEntityService indicatorEntity = AREA_INDICATOR_ENTITY_MAP.get(areaRegEnum);
                // Both services are needed: one reads the records, the other loads and saves the
                // indicators.
                if(evalRecordEntity == null || indicatorEntity == null){
                    continue;
                }

                // （3）查询评估过程的维度指标
                if(AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
                    // ①查询评估记录-任务
                    QFilter taskFilter = new QFilter("flowrutask.id", "in", hostTaskIdList);
                    // The same field list is read from the records and from the indicators, so
                    // both entities must carry these fields.
                    String selectFields = "qualityres, realfinishdate, finishdesc,customfield1,customfield2,customfield3,customfield4,customfield5";
                    DynamicObject[] areaEvalRecord = evalRecordEntity.query("indicator, " + selectFields, new QFilter[]{taskFilter});
                    // If there are no records for these tasks, there is nothing to copy for this
                    // area and its indicators stay unchanged.
                    if(areaEvalRecord == null || areaEvalRecord.length <= 0) {
                        continue;
                    }

                    // （4）查询任务指标
                    List<Long> indicatorList = Arrays.stream(areaEvalRecord).map(obj -> obj.getLong("indicator")).collect(Collectors.toList());
                    // Only indicators that a record refers to are loaded, so every loaded
                    // indicator has an entry in evalRecordMap below.
                    QFilter indIdFilter = new QFilter("id", "in", indicatorList);
                    DynamicObject[] indicators = indicatorEntity.query("id, " + selectFields, new QFilter[]{indIdFilter});

                    // When several records point to one indicator, for example one per merged
                    // task, the merge function keeps the later one in array order, so its values
                    // win.
                    Map<Long,DynamicObject> evalRecordMap = Arrays.stream(areaEvalRecord).collect(
                            Collectors.toMap((record) -> record.getLong("indicator"), Function.identity(), (v1, v2) -> v2));
                    for(DynamicObject indicator : indicators) {
                        DynamicObject record = evalRecordMap.get(indicator.getLong("id"));
                        // Values are copied field by field, then all indicators of the area are
                        // saved in one call.
                        indicator.set("qualityres", record.get("qualityres"));
                        indicator.set("realfinishdate", record.get("realfinishdate"));
                        indicator.set("finishdesc", record.get("finishdesc"));
                        indicator.set("customfield1", record.get("customfield1"));
                        indicator.set("customfield2", record.get("customfield2"));
                        indicator.set("customfield3", record.get("customfield3"));
                        indicator.set("customfield4", record.get("customfield4"));
                        indicator.set("customfield5", record.get("customfield5"));
                    }
                    indicatorEntity.save(indicators);

                } //考核项调整区域指标汇总
                else if(AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)){
                    // ①查询评估记录-任务
                    QFilter taskFilter = new QFilter("flowrutask.id", "in", hostTaskIdList);
                    // Adjustment areas sync only the result, finish date and finish description,
                    // without the custom fields.
                    String selectFields = "qualityres, realfinishdate, finishdesc";
                    DynamicObject[] areaEvalRecord = evalRecordEntity.query("indicator, " + selectFields, new QFilter[]{taskFilter});
                    if(areaEvalRecord == null || areaEvalRecord.length <= 0) {
                        continue;
                    }

                    // （4）查询任务指标
                    List<Long> indicatorList = Arrays.stream(areaEvalRecord).map(obj -> obj.getLong("indicator")).collect(Collectors.toList());
                    QFilter indIdFilter = new QFilter("id", "in", indicatorList);
                    DynamicObject[] indicators = indicatorEntity.query("id, " + selectFields, new QFilter[]{indIdFilter});

                    Map<Long,DynamicObject> evalRecordMap = Arrays.stream(areaEvalRecord).collect(
                            Collectors.toMap((record) -> record.getLong("indicator"), Function.identity(), (v1, v2) -> v2));
                    for(DynamicObject indicator : indicators) {
                        DynamicObject record = evalRecordMap.get(indicator.getLong("id"));
                        indicator.set("qualityres", record.get("qualityres"));
                        indicator.set("realfinishdate", record.get("realfinishdate"));
                        indicator.set("finishdesc", record.get("finishdesc"));
                    }
                    indicatorEntity.save(indicators);

                } //附加项区域指标汇总
                else if (AssessRuleConstants.ATTACH_AREA_PK.equals(areaRegId)) {
                    // 查询评估记录-任务
                    QFilter taskFilter = new QFilter("flowrutask", "in", hostTaskIdList);
                    // Only the finish date and the single customfield are synced for attached
                    // items.
                    String selectFields = "realfinishdate,customfield";
                    DynamicObject[] areaEvalRecord = evalRecordEntity.query("indicator, " + selectFields, new QFilter[]{taskFilter});
                    if(areaEvalRecord == null || areaEvalRecord.length <= 0) {
                        continue;
                    }

                    // 查询任务指标
                    List<Long> indicatorList = Arrays.stream(areaEvalRecord).map(obj -> obj.getLong("indicator")).collect(Collectors.toList());
                    QFilter indIdFilter = new QFilter("id", "in", indicatorList);
                    DynamicObject[] indicators = indicatorEntity.query("id, " + selectFields, new QFilter[]{indIdFilter});

                    // The same duplicate rule applies here: the later record for an indicator
                    // wins.
                    Map<Long,DynamicObject> evalRecordMap = Arrays.stream(areaEvalRecord).collect(
                            Collectors.toMap((record) -> record.getLong("indicator"), Function.identity(), (v1, v2) -> v2));
                    for (DynamicObject indicator: indicators) {
                        DynamicObject record = evalRecordMap.get(indicator.getLong("id"));
                        indicator.set("realfinishdate",record.get("realfinishdate"));
                        indicator.set("customfield",record.get("customfield"));
                    }
                    indicatorEntity.save(indicators);
                }
            }
        }
    }

    /**
     * 查评估活动
     */
    public DynamicObject[] queryActivityInfos(List<Long> activityIds) {
        // A new entity service is built on every call. The id list is turned into an array for the
        // load call.
        AssessActivityEntityService ASSESS_ACTIVITY_ENTITY_SERVICE = new AssessActivityEntityService();
        return ASSESS_ACTIVITY_ENTITY_SERVICE.loadDynamicObjectArray((Object[]) activityIds.toArray(new Long[0]));
    }

    /**
     * 查申报流程
     */
    public DynamicObject[] queryFlowRuProcInfos(List<Long> flowruprocIds) {
        // Passes the id list unchanged to the flow run service's lookup by primary keys.
        FlowRuProcEntityService FLOW_RU_PROC_ENTITY_SERVICE = new FlowRuProcEntityService();
        return FLOW_RU_PROC_ENTITY_SERVICE.queryProcByPkIds(flowruprocIds);
    }

    /**
     * 查待评估对象
     */
    public DynamicObject[] queryActEvalObjInfos(List<Long> actEvalObjIds) {
        // Creates a new service per call and returns whatever it finds for the given ids.
        ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE = new ActivityEvaluationObjectEntityService();
        return ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE.queryActEvalObjByIds(actEvalObjIds);
    }

    /**
     * @description: 任务 - 考核项（加减分项）区域检测（小计是否超过最大最小分）
     * @param actEvalObjId 待评估对象id
     * @param taskIdList 申报任务id列表
     * @param isBatch 是否批量生成考核结果
     * @return java.lang.String
     */
    public String checkAreaRecord(Long actEvalObjId, List<Long> taskIdList, Boolean isBatch) {
        // A null or empty task list means no records can be summed, so the check passes with an
        // empty string, which callers treat as no error.
        if (taskIdList == null || taskIdList.isEmpty() ){
            return "";
        }
        ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE = new ActivityEvaluationObjectEntityService();
        // Loads the object with its area entries, which link each area to its registration,
        // configuration and instance ids. The object is expected to exist.
        DynamicObject actEvalObj = ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE.queryOne(
                "id, employee.name, employee.empnumber, areaentry, areaentry.areareg, areaentry.areaconf, areaentry.areains",
                new QFilter[]{new QFilter("id", "=", actEvalObjId)});
        DynamicObjectCollection areaEntry = actEvalObj.getDynamicObjectCollection("areaentry");
        ObjAddSubEvalRecordEntityService OBJ_ADDSUB_EVAL_RECORD_ENTITY_SERVICE = new ObjAddSubEvalRecordEntityService();
        ObjAddSubAreaInsEntityService OBJ_ADDSUB_AREA_INS_ENTITY_SERVICE = new ObjAddSubAreaInsEntityService();
        AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
        // Name and number are read up front, but only the batch message uses them.
        String personName = actEvalObj.getString("employee.name");
        String personNumber = actEvalObj.getString("employee.empnumber");

        // Only plus-minus areas are checked. The loop returns on the first area whose subtotal is
        // out of range, so later areas are not reported.
        for (DynamicObject area: areaEntry) {
            Long arearegId = area.getLong("areareg.id");
            long areaconfId = area.getLong("areaconf");
            long areaInsId = area.getLong("areains");
            if(AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(arearegId)) {
                // The area instance holds the allowed subtotal range for this object.
                DynamicObject addSubAreaIns = OBJ_ADDSUB_AREA_INS_ENTITY_SERVICE.loadDynamicObject(
                        new QFilter[]{new QFilter("id","=",Long.valueOf(areaInsId))}
                );
                BigDecimal minAreaScore = addSubAreaIns.getBigDecimal("minareascore");
                BigDecimal maxAreaScore = addSubAreaIns.getBigDecimal("maxareascore");

                // The configuration supplies the area's display name for the message.
                DynamicObject conf = ACTIVITY_SERVICE.queryPlusMinusConfigByPk(areaconfId);
                String areaName = conf.getString("areacustname");
                // Collects the soe of records that belong to these tasks and to this plus-minus
                // area instance. The areaconfentity filter limits them to the plus-minus
                // configuration.
                DynamicObject[] addSubAreaRecord = OBJ_ADDSUB_EVAL_RECORD_ENTITY_SERVICE.query(
                        "soe",new QFilter("flowrutask","in",taskIdList)
                        .and(new QFilter("areaconfentity","=","epa_plusminusconf"))
                        .and(new QFilter("area","=",Long.valueOf(areaInsId)))
                        .toArray());
                // ssr starts as null and stays null when no record matches, so an area without
                // records never fails.
                BigDecimal ssr = null;
                for (DynamicObject indEvalRecord: addSubAreaRecord) {
                    ssr = ActivityNoEvalCalUtils.add(ssr, indEvalRecord.getBigDecimal("soe"));
                }
                // Both bounds are inclusive: with limits -10 to 10, a subtotal of 10 passes, while
                // 10.5 or -11 fails.
                if(ssr != null && (ssr.compareTo(minAreaScore) < 0 || ssr.compareTo(maxAreaScore) > 0)) {
                    // isBatch is unboxed here, so it must not be null. The batch text adds the
                    // person's name and number so messages from many objects can be told apart.
                    if(isBatch) {
                        return ResManager.loadKDString("{0}（{1}）：区域“{2}”的小计已超出限制范围：{3}~{4}，请重新评估。",
                                "ActEvalObjDetailDomainService_11", "opmc-epa-business",
                                        new Object[]{personName, personNumber, areaName, minAreaScore, maxAreaScore});
                    }
                    return ResManager.loadKDString("区域“{0}”的小计已超出限制范围：{1}~{2}，请重新评估。",
                            "ActEvalObjDetailDomainService_13", "opmc-epa-business",
                            new Object[]{areaName, minAreaScore, maxAreaScore});
                }
            }
        }
        // An empty string means every plus-minus area is within range.
        return "";
    }

    /**
     * Runs checkAreaRecord once per task. taskMap maps a task id to its evaluation object id, and
     * mergeTaskMap may hold the comma-separated ids of tasks merged with it. Returns one
     * taskId/errorMsg map per failing task, and an empty list when all pass or taskMap is null or
     * empty.
     */
    public List<Map<String, Object>> batchCheckAreaRecord(Map<Long, Long> taskMap, Map<Long, String> mergeTaskMap) {
        List<Map<String, Object>> errorList =  new ArrayList<>(10);
        if(taskMap != null && !taskMap.isEmpty()) {
            for (Map.Entry<Long, Long> entry : taskMap.entrySet()) {
                long taskId = entry.getKey();
                long actEvalObjId = entry.getValue();
                // mergeTaskMap must be non-null whenever taskMap has entries.
                String mergeTaskStr = mergeTaskMap.get(taskId);
                List<Long> mergeTaskIdList = new ArrayList<>(10);
                // Only a string containing a comma is split. "101,102" checks tasks 101 and 102,
                // while a single id such as "101", or an empty string, checks just the key task.
                // Each piece goes through Long.valueOf, so "101, 102" throws
                // NumberFormatException.
                if(HRStringUtils.isNotEmpty(mergeTaskStr) && mergeTaskStr.contains(",")) {
                    for(String mergeTaskId : mergeTaskStr.split(",")) {
                        mergeTaskIdList.add(Long.valueOf(mergeTaskId));
                    }
                } else {
                    mergeTaskIdList.add(taskId);
                }
                // Passing true selects the message form that names the person.
                String errorMsg = checkAreaRecord(actEvalObjId, mergeTaskIdList, true);
                if(StringUtils.isNotEmpty(errorMsg)) {
                    Map<String, Object> errorMap = new HashMap<>(16);
                    errorMap.put("taskId", taskId);
                    errorMap.put("errorMsg", errorMsg);
                    errorList.add(errorMap);
                }
            }
        }
        return errorList;
    }

    /**
     * Uses the same task expansion as batchCheckAreaRecord. It compares each task's indicators
     * with the evaluator's assigned list in taskIndsMap and reports the tasks whose indicator set
     * has changed.
     */
    public List<Map<String, Object>> batchCheckIndicatorOfCross(Map<Long, Long> taskMap, Map<Long, String> mergeTaskMap, Map<Long, List<Long>> taskIndsMap) {
        List<Map<String, Object>> errorList =  new ArrayList<>(10);
        if(taskMap != null && !taskMap.isEmpty()) {
            for (Map.Entry<Long, Long> entry : taskMap.entrySet()) {
                long taskId = entry.getKey();
                long actEvalObjId = entry.getValue();
                String mergeTaskStr = mergeTaskMap.get(taskId);
                List<Long> mergeTaskIdList = new ArrayList<>(10);
                if(HRStringUtils.isNotEmpty(mergeTaskStr) && mergeTaskStr.contains(",")) {
                    for(String mergeTaskId : mergeTaskStr.split(",")) {
                        mergeTaskIdList.add(Long.valueOf(mergeTaskId));
                    }
                } else {
                    mergeTaskIdList.add(taskId);
                }

                // A task with no entry in taskIndsMap yields null, which skips the check for that
                // task.
                List<Long> indsList = taskIndsMap.get(taskId);
                String errorMsg = checkIndicatorOfCross(actEvalObjId,mergeTaskIdList, indsList);
                if(StringUtils.isNotEmpty(errorMsg)) {
                    Map<String, Object> errorMap = new HashMap<>(16);
                    errorMap.put("taskId", taskId);
                    errorMap.put("errorMsg", errorMsg);
                    errorList.add(errorMap);
                }
            }
        }
        return errorList;
    }

    /**
     * @methodName: checkIndicatorOfCross
     * @description: 校验交叉评的指标范围是否有变化，如果有的话就提示刷新页面
     * @param actEvalObjId 被评估对象
     * @param mergeTaskIdList 任务id
     * @param indsList 评估人分配的指标
     * @return java.lang.String
     */
    private String checkIndicatorOfCross(Long actEvalObjId,List<Long> mergeTaskIdList, List<Long> indsList) {
        // Null means there is no assigned list to compare, so the task passes. An empty list is
        // still compared.
        if(indsList == null) {
            return "";
        }
        ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE = new ActivityEvaluationObjectEntityService();
        // The object is loaded only for the name and number shown in the message.
        DynamicObject actEvalObj = ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE.queryOne(
                "id, employee.name, employee.empnumber, areaentry, areaentry.areareg, areaentry.areaconf, areaentry.areains",
                new QFilter[]{new QFilter("id", "=", actEvalObjId)});
        String personName = actEvalObj.getString("employee.name");
        String personNumber = actEvalObj.getString("employee.empnumber");
        FlowRuSecondDomainService FLOW_RU_SECOND_DOMAIN_SERVICE = new FlowRuSecondDomainService();
        // Each returned object adds its entryentity.indicatorid to the list that is compared.
        DynamicObject[] taskIndicatorObjs = FLOW_RU_SECOND_DOMAIN_SERVICE.queryTaskIndicators(mergeTaskIdList);
        List<Long> taskIndicators = Arrays.stream(taskIndicatorObjs).map((obj) -> obj.getLong("entryentity.indicatorid")).collect(Collectors.toList());
        // The lists count as equal when their sizes match and each contains every element of the
        // other. Order is ignored, and so is how often a value repeats: [1,1,2] and [1,2,2] count
        // as equal.
        boolean isEqual = (taskIndicators.size() == indsList.size() &&
                taskIndicators.stream().allMatch(e -> indsList.contains(e)) && indsList.stream().allMatch(e -> taskIndicators.contains(e)));
        if(!isEqual) {
            return ResManager.loadKDString("{0}（{1}）：任务中的指标数据已发生变更，请刷新页面。", "ActEvalObjDetailDomainService_12", "opmc-epa-business",
                                                        new Object[]{personName, personNumber});
        }
        return "";
    }

    /**
     * Groups the entries of each requested score interval by interval id, with each entry becoming
     * a map holding only a score key. Returns an empty map for null or empty input.
     */
    public Map<Long, List<Map<String, Object>>> getIntervalScoreData(List<Long> scoreInterValIdList) {
        Map<Long, List<Map<String, Object>>> scoreIdAndScoresDescMap = new HashMap<>(16);
        if(scoreInterValIdList == null || scoreInterValIdList.isEmpty()) {
            return scoreIdAndScoresDescMap;
        }
        QFilter filter = new QFilter("id","in",scoreInterValIdList);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_scoreinterval");
        // The query asks for entries ordered by score ascending, and they are appended in that
        // order. For example, interval 7 with entries scored 80 and 60 maps to [{score=60},
        // {score=80}].
        DynamicObject[] scoreInterDys = serviceHelper.query("id,entryentity.id,entryentity.score,entryentity.statement",new QFilter[]{filter},"entryentity.score asc");
        if (scoreInterDys!=null){
            for (DynamicObject scoreInterDy :scoreInterDys){
                if (scoreInterDy!=null){
                    long interId = scoreInterDy.getLong("id");
                    DynamicObjectCollection entryentity = scoreInterDy.getDynamicObjectCollection("entryentity");
                    if (entryentity!=null){
                        for (DynamicObject entry :entryentity ){
                            if (entry!=null){
                                BigDecimal score = entry.getBigDecimal("score");
                                // A list is created the first time an interval id is seen and
                                // reused after that, so all entries of an interval land in one
                                // list.
                                List<Map<String, Object>> scoreItemList = scoreIdAndScoresDescMap.get(interId) == null ? new ArrayList<>(10) : scoreIdAndScoresDescMap.get(interId);
                                Map<String, Object> itemMap = new HashMap<>(16);
                                itemMap.put("score",score);
                                scoreItemList.add(itemMap);
                                scoreIdAndScoresDescMap.put(interId, scoreItemList);
                            }
                        }
                    }
                }
            }
        }
        return scoreIdAndScoresDescMap;
    }

    /**
     * 从分配指标关联的自定义区域实体获取自定义区域数据
     * @param areaInsId 区域实例id
     * @return 自定义区域数据
     */
    public DynamicObject queryCustomAreaFromAssginInd(Long areaInsId) {
        // A new entity service is created per call, and the area instance id goes straight to
        // queryOne.
        ObjCustomAreaEntityService objCustomAreaEntityService = new ObjCustomAreaEntityService();
        return objCustomAreaEntityService.queryOne(areaInsId);

    }

    /**
     * Loads the subtotal-area records of the given tasks and saves them back when any of them has
     * a null ose. A null or empty list does nothing.
     */
    public void updateObjEvalSumAreaIns2Zero(List<Long> taskIdList) {
        if(taskIdList ==null || taskIdList.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("flowrutask","in",taskIdList);
        // 评估对象小计区域实体服务
        ObjSumAreaInsEntityService objSumAreaInsEntityService = new ObjSumAreaInsEntityService();
        DynamicObject[] objSumAreaRecordDys = objSumAreaInsEntityService.query("id,flowrutask,ose",new QFilter[]{filter});
        boolean neeedSave = false;
        // Null array elements are skipped.
        for(DynamicObject sumAreaRecordDy :objSumAreaRecordDys) {
            if(sumAreaRecordDy == null) {
                continue;
            }
            BigDecimal ose = sumAreaRecordDy.getBigDecimal("ose");
            if(ose==null) {
                sumAreaRecordDy.set("ose",null);
                neeedSave = true;
            }
        }
        // The whole queried array is saved, including records whose ose was not null, and only
        // when at least one record was flagged.
        if(neeedSave) {
            objSumAreaInsEntityService.save(objSumAreaRecordDys);
        }
    }
}
