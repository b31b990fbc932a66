/*
 * Domain service of the evaluation objects of an activity (epa_actevalobj) and of their area
 * instances. It reads objects by id, filter, activity and indicator group, saves them, adds new
 * objects to an activity, gives every object its area instances (empty ones from the activity's
 * assessment form, or copies of its assessment group's unified instances), copies indicator areas
 * from a historical activity, recomputes the area totals after indicators change, records the cross
 * evaluated and imported-score indicators when evaluation is started, and finds the default
 * workflows of an activity per workflow type.
 *
 * Data and values: an object's areaentry rows hold areareg (area registration, the pks of
 * AssessRuleConstants), areaconf (the area configuration id) and areains (the instance id). The
 * instances of the four areas live in epa_objgenareains, epa_objaddsubareains, epa_objattachareains
 * and epa_objcustomarea (the entities the evaluation code reads them from; AreaRegEnum's *_assign
 * names are the pages over them), with their indicator rows in entryentity; the group-level
 * instances they are copied from live in epa_genareainstance, epa_addsubareains, epa_attachareains
 * and epa_customareag. The weight rule of a form is the one the start tasks test: areaweightctrl
 * "10" with indweightctrl "20" means the indicator weights of each area add up to 100 and the real
 * weight of an indicator is its weight times the area weight; otherwise indicator weights count
 * for the whole form and an area's weight is the sum of its indicators, unless its configuration
 * is under forced control (isforcedcontrol), which keeps the configured area weight and score.
 * Cross evaluated indicators are those of areas whose configuration has iscrossscore set; imported
 * score indicators are rows whose evalmode is SYS_INPUT. The code leaves open the task type of the
 * pre-instantiation batch of newly added objects; TaskTypeEnum.PRE_INSTANTIATION (the twin of the
 * interview's INT_PRE_INSTANTIATION) is used.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activity.entityservice.AddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessSchemeEntityService;
import kd.opmc.epa.business.domain.activity.entityservice.AttachAreaInsEntityService;
import kd.opmc.epa.business.domain.activity.entityservice.CustomAreaGroupEntityService;
import kd.opmc.epa.business.domain.activity.entityservice.GenAreaInstanceEntityService;
import kd.opmc.epa.business.domain.activitymanage.entity.CopyHisIndicatorTaskBo;
import kd.opmc.epa.business.domain.activitymanage.entity.CopyHisIndicatorTaskVo;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjCrossIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjCustomAreaEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjImportScoreIndEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService;
import kd.opmc.epa.business.domain.indicator.entity.AreaNameMappingBo;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;

public class ActivityEvaluationObjectDomainService {

    /**
     * Key of the indicator rows inside an area instance; it is used alike for object-level and
     * group-level instances.
     */
    private static final String ENTRY = "entryentity";

    /**
     * Key of an evaluation object's area rows; each row links an area registration and
     * configuration to one instance id.
     */
    private static final String AREA_ENTRY = "areaentry";

    /**
     * 根据id查询评估对象（全部字段）
     */
    public DynamicObject[] queryEvaluationObjectById(List<Long> evalObjIds) {
        // Loads every field of each object. Ids that match no record simply yield fewer elements,
        // so the result need not line up with the input list.
        return new ActivityEvaluationObjectEntityService().loadDynamicObjectArray(evalObjIds.toArray());
    }

    public DynamicObject[] queryEvaluationObjectByFilter(QFilter filter) {
        return new ActivityEvaluationObjectEntityService().loadDynamicObjectArray(new QFilter[]{filter});
    }

    /**
     * 查询评估对象的启动状态
     */
    public DynamicObject[] queryEvalObjStatusById(List<Long> evalObjIds) {
        QFilter idFilter = new QFilter("id", QCP.in, evalObjIds);
        // Reads only the id and startstatus of each object, which keeps the query small when
        // callers only need to know whether an object has started.
        return new ActivityEvaluationObjectEntityService().query("id, startstatus", new QFilter[]{idFilter});
    }

    public DynamicObject[] loadDynamicObjectArray(Long[] evalObjIds) {
        return new ActivityEvaluationObjectEntityService().loadDynamicObjectArray(evalObjIds);
    }

    /**
     * 查询评估对象及其校准字段
     */
    public DynamicObject[] queryEvalObjWithCalibratById(List<Long> evalObjIds) {
        // Loads the full objects exactly as queryEvaluationObjectById does, so the calibration
        // fields arrive with every other field.
        return new ActivityEvaluationObjectEntityService().loadDynamicObjectArray(evalObjIds.toArray());
    }

    public Map<Long, DynamicObject> queryEvalObjById(List<Long> evalObjIds) {
        QFilter idFilter = new QFilter("id", QCP.in, evalObjIds);
        DynamicObject[] evalObjs = new ActivityEvaluationObjectEntityService().query(
                "employee, activity, assessnode, nodestatus, nodeindex, assessstaus, formulateflowins, formulateflow,"
                        + " evalflowins, evalflow", new QFilter[]{idFilter});
        // Keys each object by its id. If the query returns the same id twice, the later record
        // wins.
        return Arrays.stream(evalObjs).collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity(), (v1, v2) -> v2));
    }

    public DynamicObject[] queryActivityEvaluationObjectActivityId(String selectFields, Long activityId) {
        QFilter activityFilter = new QFilter("activity", QCP.equals, activityId);
        // The caller picks the select fields. addEvaluationObjects asks for perffile only, to
        // learn which performance files already take part.
        return new ActivityEvaluationObjectEntityService().query(selectFields, new QFilter[]{activityFilter});
    }

    /**
     * 使用指标组的评估对象
     */
    public DynamicObject[] queryEvalObjsByIndicGroupId(Long indicatorGroupId) {
        QFilter groupFilter = new QFilter("indigroup", QCP.equals, indicatorGroupId);
        // Returns each object with its area rows, so a caller can find the instances built from
        // this indicator group.
        return new ActivityEvaluationObjectEntityService().query(
                "id, activity, indigroup, areaentry.areareg, areaentry.areaconf, areaentry.areains", new QFilter[]{groupFilter});
    }

    /**
     * 活动是否还有进行中的评估对象
     */
    public boolean isExistsInProgress(Long activityId) {
        // Only objects whose assessstaus is HAVE_IN_HAND count. Joined or finished objects do not
        // make the activity "in progress".
        QFilter filter = new QFilter("activity", QCP.equals, activityId)
                .and("assessstaus", QCP.equals, AssessStausEnum.HAVE_IN_HAND.getStatus());
        return new ActivityEvaluationObjectEntityService().isExists(new QFilter[]{filter});
    }

    public boolean isExistsEvalObj(Long activityId) {
        QFilter filter = new QFilter("activity", QCP.equals, activityId);
        return new ActivityEvaluationObjectEntityService().isExists(new QFilter[]{filter});
    }

    public void saveEvaluationObject(DynamicObject[] evalObjs) {
        new ActivityEvaluationObjectEntityService().save(evalObjs);
    }

    public DynamicObject loadAssessForm(long assessFormId) {
        return new AssessFormEntityService().loadSingle(assessFormId);
    }

    /**
     * 活动的绩效流程分录
     */
    public DynamicObjectCollection getPerfWorkFlowEntryColl(DynamicObject activity) {
        // The workflow comes from the activity's own perfworkflow field. addEvaluationObjects
        // passes an activity it has just reloaded, so this field is filled.
        long perfWorkFlowId = activity.getLong("perfworkflow.id");
        DynamicObject workFlowDynObj = new PerfWorkFlowDomainService().loadSingleWorkFlow(perfWorkFlowId);
        if (workFlowDynObj != null) {
            return workFlowDynObj.getDynamicObjectCollection("flowentry");
        }
        // A missing workflow gives null, and getDefaultWorkFlowMap turns that into a null map.
        return null;
    }

    /**
     * 默认的制定与评估流程：流程类型 - 流程ID. An entry counts when it is the default flow, is enabled
     * and belongs to the indicator-setting or the evaluation pass node; the first such entry of each
     * pass node is kept.
     */
    public Map<String, Long> getDefaultWorkFlowMap(DynamicObjectCollection flowEntryColl) {
        // null in, null out. addEvaluationObjects replaces a null map with an empty one, so new
        // objects then get no default flows.
        if (flowEntryColl == null) {
            return null;
        }
        // Flow ids are gathered as a set, so two pass nodes that name the same flow query it once.
        Set<Long> defaultWorkFlowIdSet = new HashSet<>(16);
        List<String> passNodeIds = new ArrayList<>(10);
        for (DynamicObject flowEntry : flowEntryColl) {
            String passNodeId = flowEntry.getString("passnode");
            // The pass node is checked only after the entry qualifies. A disabled or non-default
            // entry therefore never blocks a later valid entry of the same pass node.
            if (isDefaultFormulateOrEvalFlow(flowEntry) && !passNodeIds.contains(passNodeId)) {
                defaultWorkFlowIdSet.add(flowEntry.getLong("flowid"));
                passNodeIds.add(passNodeId);
            }
        }
        // The map keys come from each workflow's own workflowtype, not from the pass node. Callers
        // read key "1" as the formulate flow and key "2" as the evaluation flow.
        DynamicObjectCollection workFlows = new WorkFlowEntityService().queryOriginalCollection("id,workflowtype",
                new QFilter("id", QCP.in, defaultWorkFlowIdSet).toArray());
        // When two chosen flows share one workflow type, the one the query returns last is kept.
        return workFlows.stream().collect(Collectors.toMap(flow -> flow.getString("workflowtype"),
                flow -> flow.getLong("id"), (v1, v2) -> v2));
    }

    private boolean isDefaultFormulateOrEvalFlow(DynamicObject flowEntry) {
        // The pass node is compared as a long here, but it is read as a string for the dedupe in
        // getDefaultWorkFlowMap.
        long passNode = flowEntry.getLong("passnode");
        return flowEntry.getBoolean("isdefaultflow") && flowEntry.getBoolean("isenable")
                && (passNode == PassNodeConstants.SET_INDICATOR || passNode == PassNodeConstants.EVALUATE_PERF);
    }

    /**
     * 添加评估对象：由考核对象生成评估对象并保存，生成区域实例，返回预实例化制定流程的批量任务
     *
     * @param assessObjectArr 考核对象（epa_assessobject）
     * @param activity        评估活动
     */
    public List<BatchFlowTaskResultBo> addEvaluationObjects(DynamicObject[] assessObjectArr, DynamicObject activity) {
        List<BatchFlowTaskResultBo> resultList = new ArrayList<>(10);
        // The activity is reloaded by id, so the passed object only needs its id. The reload
        // supplies perfworkflow, period, scheme, executescheme and assessform.
        DynamicObject activityDy = new AssessActivityEntityService().loadSingle(activity.getLong("id"));
        // These are the performance files already in the activity. The set also grows inside the
        // loop, so the same file listed twice in assessObjectArr becomes only one object.
        Set<Long> joinedPerfFileIds = Arrays.stream(queryActivityEvaluationObjectActivityId("perffile", activityDy.getLong("id")))
                .map(obj -> obj.getLong("perffile.id")).collect(Collectors.toSet());
        Map<String, Long> defaultWorkFlow = getDefaultWorkFlowMap(getPerfWorkFlowEntryColl(activityDy));
        if (defaultWorkFlow == null) {
            defaultWorkFlow = new HashMap<>(0);
        }
        List<DynamicObject> evalObjList = new ArrayList<>(assessObjectArr.length);
        // Each assessment object whose performance file is not yet taken becomes one unsaved
        // evaluation object carrying the default flows.
        for (DynamicObject assessObject : assessObjectArr) {
            long perfFileId = assessObject.getLong("perfile.id");
            if (joinedPerfFileIds.contains(perfFileId)) {
                continue;
            }
            joinedPerfFileIds.add(perfFileId);
            evalObjList.add(genEvaluationObject(assessObject, activityDy, defaultWorkFlow));
        }
        // With nothing new to add, nothing is saved and no flow batch is built, so the caller gets
        // an empty list.
        if (evalObjList.isEmpty()) {
            return resultList;
        }
        DynamicObject[] evalObjs = evalObjList.toArray(new DynamicObject[0]);
        // The objects are saved first because each area instance built next records
        // evalObj.getLong("id") in areaactevalobj.
        saveEvaluationObject(evalObjs);
        initEvalObjAreaInsFromAssessForm(activityDy, evalObjs);
        // A second save stores the areaentry rows that initEvalObjAreaInsFromAssessForm added to
        // the objects after the first save.
        saveEvaluationObject(evalObjs);

        // The pre-instantiation batch is built only when the activity has a default formulate flow
        // (workflow type "1"). Otherwise the objects stay without a batch and the returned list is
        // empty.
        Long formulateFlowId = defaultWorkFlow.get("1");
        if (formulateFlowId != null) {
            List<FlowRuProcBo> flowRuProcBoList = new ArrayList<>(evalObjs.length);
            // Index 0 is the performance organization and index 1 is the administrative
            // organization, as queryPerfAndAdminOrg returns them.
            long[] orgIds = queryPerfAndAdminOrg(activityDy);
            // The handler setting mode is read from the execute scheme's workflow when there is
            // one, not always from the activity's workflow.
            String settingMode = new FlowDefProcDomainService().getHandlerSettingMode(queryPerfWorkFlowId(activityDy), "1");
            for (DynamicObject evalObj : evalObjs) {
                flowRuProcBoList.add(FlowRuProcBo.builder().flowId(formulateFlowId).employee(evalObj.getDynamicObject("employee"))
                        .perfOrgId(orgIds[0]).adminOrgId(orgIds[1]).assessYear(evalObj.getInt("assessyear"))
                        .assessPeriod(evalObj.getString("assessperiod")).actEvalObjId(evalObj.getLong("id"))
                        .activityId(activityDy.getLong("id")).settingMode(settingMode).workflowType("1").build());
            }
            // One FlowRuProcBo per new object goes into a single batch. The task type is passed in
            // and also set on the result, so the caller can tell this batch apart.
            BatchFlowTaskResultBo resultBo = new BatchStartEvalEntityService().generateBatchFlowTaskData(flowRuProcBoList,
                    TaskTypeEnum.PRE_INSTANTIATION.getValue());
            resultBo.setTaskType(TaskTypeEnum.PRE_INSTANTIATION.getValue());
            resultList.add(resultBo);
        }
        return resultList;
    }

    /**
     * 页面录入的考核对象加入活动. Objects whose performance file already takes part are left out and
     * named in a tip on the view.
     */
    public void addEvaluationObjectsWithInput(IFormView view, DynamicObjectCollection assessObjects, DynamicObject activity) {
        // The already-joined files are read before adding, because afterwards every file in the
        // input would count as joined.
        Set<Long> joinedPerfFileIds = Arrays.stream(queryActivityEvaluationObjectActivityId("perffile", activity.getLong("id")))
                .map(obj -> obj.getLong("perffile.id")).collect(Collectors.toSet());
        // The names come from the input rows whose performance file was already in the activity
        // before this call. Those are the rows addEvaluationObjects will skip.
        List<String> joinedNames = assessObjects.stream()
                .filter(obj -> joinedPerfFileIds.contains(obj.getLong("perfile.id")))
                .map(obj -> obj.getString("employee.name")).collect(Collectors.toList());
        addEvaluationObjects(assessObjects.toArray(new DynamicObject[0]), activity);
        // A missing view only suppresses the tip; the objects are still added. The names are
        // joined with "、", for example "A、B".
        if (!joinedNames.isEmpty() && view != null) {
            view.showTipNotification(ResManager.loadKDString("{0}：已在当前评估活动中，不再重复添加。",
                    "ActivityEvaluationObjectDomainService_0", "opmc-epa-business", String.join("、", joinedNames)));
        }
    }

    /**
     * 绩效组织与行政组织：取自评估方案，活动不属于方案时取自活动
     */
    private long[] queryPerfAndAdminOrg(DynamicObject activity) {
        // A scheme id of 0 means the activity belongs to no scheme, and then no query is made.
        long schemeId = activity.getLong("scheme.id");
        DynamicObject scheme = schemeId == 0L ? null : new AssessSchemeEntityService().queryOne(schemeId);
        if (scheme != null) {
            return new long[]{scheme.getLong("createorg.id"), scheme.getLong("adminorg.id")};
        }
        return new long[]{activity.getLong("org.id"), activity.getLong("adminorg.id")};
    }

    /**
     * 绩效流程：执行方案的流程，活动没有执行方案时取活动的流程
     */
    private long queryPerfWorkFlowId(DynamicObject activity) {
        // An execute scheme id of 0 skips the lookup and falls back to the activity's own
        // workflow. The same fallback applies when the scheme cannot be found.
        long executeSchemeId = activity.getLong("executescheme.id");
        DynamicObject executeScheme = executeSchemeId == 0L ? null : new ExecuteSchemeEntityService().queryOne(executeSchemeId);
        return executeScheme != null ? executeScheme.getLong("perfworkflow.id") : activity.getLong("perfworkflow.id");
    }

    private DynamicObject genEvaluationObject(DynamicObject assessObject, DynamicObject activity, Map<String, Long> defaultWorkFlow) {
        // Built in memory and not saved here. addEvaluationObjects saves the whole batch together.
        DynamicObject evalObj = new ActivityEvaluationObjectEntityService().generateEmptyDynamicObject();
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        DynamicObject perfFile = assessObject.getDynamicObject("perfile");
        long perfFileVid = assessObject.getLong("perfile.sourcevid");
        evalObj.set("activity", activity.getLong("id"));
        evalObj.set("perffile", perfFile);
        // perffilev takes the source version id of the performance file when it is non-zero.
        // Otherwise it takes the performance file reference itself.
        evalObj.set("perffilev", perfFileVid != 0L ? Long.valueOf(perfFileVid) : assessObject.get("perfile"));
        evalObj.set("employee", assessObject.get("employee"));
        evalObj.set("assgroup", assessObject.get("assgroup"));
        evalObj.set("affiliateadminorg", assessObject.get("perfile.affiliateadminorg"));
        evalObj.set("perforg", assessObject.get("perfile.pmdorg"));
        // A new object starts as JOINED, with startstatus and ressyncstatus both set to "10".
        evalObj.set("assessstaus", AssessStausEnum.JOINED.getStatus());
        evalObj.set("startstatus", "10");
        evalObj.set("ressyncstatus", "10");
        String period = activity.getString("period");
        evalObj.set("assessperiod", period);
        // assessyear is set only when the period starts with four digits. For example, a period
        // "1234-H1" gives 1234. A null or differently shaped period leaves assessyear unset.
        if (period != null && period.matches("\\d{4}.*")) {
            evalObj.set("assessyear", Integer.parseInt(period.substring(0, 4)));
        }
        // A missing key yields null, so an activity without a default formulate or evaluation flow
        // leaves that field empty.
        evalObj.set("formulateflow", defaultWorkFlow.get("1"));
        evalObj.set("evalflow", defaultWorkFlow.get("2"));
        evalObj.set("creator", userId);
        evalObj.set("createtime", now);
        evalObj.set("modifier", userId);
        evalObj.set("modifytime", now);
        return evalObj;
    }

    /**
     * 按活动考核表单的区域配置为评估对象生成空的区域实例
     */
    private void initEvalObjAreaInsFromAssessForm(DynamicObject activity, DynamicObject[] evalObjs) {
        // Without an assessment form the objects get no area rows and no instances. The second
        // save in addEvaluationObjects then stores them unchanged.
        DynamicObject assessForm = new AssessFormEntityService().loadSingle(activity.getLong("assessform.id"));
        if (assessForm == null) {
            return;
        }
        DynamicObjectCollection areaConfEntry = assessForm.getDynamicObjectCollection("areaconfentry");
        // Only normal-area configurations are loaded, once for all objects. Their weight, area
        // score and score system seed the new normal instances.
        Map<Long, DynamicObject> normalConfMap = loadNormalConfMap(areaConfEntry.stream()
                .filter(row -> AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(row.getLong("areareg.id")))
                .map(row -> row.getLong("areaconf")).collect(Collectors.toList()));
        for (DynamicObject evalObj : evalObjs) {
            DynamicObjectCollection areaEntry = evalObj.getDynamicObjectCollection(AREA_ENTRY);
            // Each object gets one instance per row of the form's areaconfentry, in the form's
            // order.
            for (DynamicObject areaConfRow : areaConfEntry) {
                Long areaRegId = areaConfRow.getLong("areareg.id");
                BaseOpmcEntityService insService = objAreaInsService(areaRegId);
                // Area registrations outside the four known areas get neither an instance nor an
                // area row.
                if (insService == null) {
                    continue;
                }
                long areaConfId = areaConfRow.getLong("areaconf");
                DynamicObject areaIns = insService.generateEmptyDynamicObject();
                areaIns.set("areaconf", areaConfId);
                areaIns.set("areaactevalobj", evalObj.getLong("id"));
                areaIns.set("areaactivity", activity.getLong("id"));
                // Instances of plus/minus, attachment and custom areas find no entry in
                // normalConfMap. They are saved without weight, score or score system.
                DynamicObject normalConf = normalConfMap.get(areaConfId);
                if (normalConf != null) {
                    areaIns.set("areaweight", normalConf.get("weight"));
                    areaIns.set("areascore", normalConf.get("areascore"));
                    areaIns.set("scoresystem", normalConf.get("scoresystem"));
                }
                // Each instance is saved on its own before its area row is added, so
                // areaIns.getLong("id") below holds the saved id.
                insService.saveOne(areaIns);
                DynamicObject areaRow = areaEntry.addNew();
                areaRow.set("areareg", areaRegId);
                areaRow.set("areaconf", areaConfId);
                areaRow.set("areains", areaIns.getLong("id"));
            }
        }
    }

    /**
     * 统一发布：按考核组统一设置的考核表为评估对象生成区域实例. For each started group entry, every
     * object of that group gets a copy of each of the group's area instances (asstableconfentry); an
     * object that already has an instance of the same area configuration has that instance filled
     * instead of a new one.
     */
    public void initEvalObjAssessTableInfoForActivity(List<DynamicObject> assGroupEntries, DynamicObject[] evalObjs) {
        // Objects are grouped by assessment group. Objects whose group appears in no entry of
        // assGroupEntries are left untouched.
        Map<Long, List<DynamicObject>> evalObjsOfGroup = Arrays.stream(evalObjs)
                .collect(Collectors.groupingBy(obj -> obj.getLong("assgroup.id")));
        for (DynamicObject assGroupEntry : assGroupEntries) {
            // An entry whose group has no objects in evalObjs is skipped without loading any
            // instance.
            List<DynamicObject> groupEvalObjs = evalObjsOfGroup.get(assGroupEntry.getLong("assgroup.id"));
            if (groupEvalObjs == null || groupEvalObjs.isEmpty()) {
                continue;
            }
            for (DynamicObject assTableConf : assGroupEntry.getDynamicObjectCollection("asstableconfentry")) {
                Long areaRegId = assTableConf.getLong("area.id");
                // Both services must exist for the area. Otherwise that table configuration is
                // skipped for every object of the group.
                BaseOpmcEntityService groupInsService = groupAreaInsService(areaRegId);
                BaseOpmcEntityService objInsService = objAreaInsService(areaRegId);
                if (groupInsService == null || objInsService == null) {
                    continue;
                }
                // One group instance is loaded per table configuration and copied to every object
                // of the group. If it cannot be loaded, nothing is copied for that area.
                DynamicObject groupIns = groupInsService.loadSingle(assTableConf.getLong("areainstance"));
                if (groupIns == null) {
                    continue;
                }
                // The area configuration comes from the group instance. It is used both to match
                // an object's existing area row and on the copied instance.
                long areaConfId = groupIns.getLong("areaconf.id");
                for (DynamicObject evalObj : groupEvalObjs) {
                    copyGroupAreaIns(evalObj, areaRegId, areaConfId, groupIns, objInsService);
                }
            }
        }
        saveEvaluationObject(evalObjs);
    }

    private void copyGroupAreaIns(DynamicObject evalObj, Long areaRegId, long areaConfId, DynamicObject groupIns,
                                  BaseOpmcEntityService objInsService) {
        DynamicObjectCollection areaEntry = evalObj.getDynamicObjectCollection(AREA_ENTRY);
        // An existing row must match both the area registration and the configuration. The same
        // area under another configuration gets a new row and instance.
        DynamicObject areaRow = areaEntry.stream()
                .filter(row -> areaRegId.equals(row.getLong("areareg.id")) && row.getLong("areaconf") == areaConfId)
                .findFirst().orElse(null);
        // When a row exists but its instance cannot be loaded, a fresh instance is created. The
        // existing row is then repointed to it below.
        DynamicObject objIns = areaRow == null ? null : objInsService.loadSingle(areaRow.getLong("areains"));
        if (objIns == null) {
            objIns = objInsService.generateEmptyDynamicObject();
        }
        // The object and activity links are left out of the copy, so the group instance's own
        // values never overwrite them. They are set right after.
        Set<String> ignoreKeys = new HashSet<>(Arrays.asList("areaactevalobj", "areaactivity"));
        HRDynamicObjectUtils.copy(groupIns, objIns, ignoreKeys);
        objIns.set("areaconf", areaConfId);
        objIns.set("areaactevalobj", evalObj.getLong("id"));
        objIns.set("areaactivity", evalObj.getLong("activity.id"));
        objInsService.saveOne(objIns);
        // A new area row is added only when no matching row existed. In both cases areains ends up
        // pointing at the instance just saved.
        if (areaRow == null) {
            areaRow = areaEntry.addNew();
            areaRow.set("areareg", areaRegId);
            areaRow.set("areaconf", areaConfId);
        }
        areaRow.set("areains", objIns.getLong("id"));
    }

    /**
     * 复制历史活动的指标区域. Each object's areas are paired by caption with the areas of its
     * historical counterpart (same performance file version) and get the counterpart's indicator
     * rows in place of their own. All areas copied: success; some: half success, with the missing
     * captions in a message; none, or no counterpart: failure.
     */
    public CopyHisIndicatorTaskVo copyIndicatorArea(CopyHisIndicatorTaskBo bo) {
        List<Long> successObjList = new ArrayList<>(10);
        List<Long> halfSuccessObjList = new ArrayList<>(10);
        List<String> msgList = new ArrayList<>(10);
        List<Map<String, Object>> errorReason = new ArrayList<>(10);
        // Maps an area configuration id of the target activity to the area caption. Captions are
        // how areas are paired with the historical activity.
        Map<Long, String> areaNameOfConf = bo.getCopyToAreaRegIdMap();
        for (DynamicObject copyToObj : bo.getCopyToDynamicObjects()) {
            String name = copyToObj.getString("employee.name");
            String number = copyToObj.getString("employee.empnumber");
            long perfFileVid = copyToObj.getLong("perffilev.id");
            Map<String, AreaNameMappingBo> fromAreaMap = bo.getCopyFromObjAreaMap().get(perfFileVid);
            // The historical counterpart is looked up by the object's performance file version.
            // Without it, the object fails as a whole and none of its areas are touched.
            if (bo.getCopyFromDycMaps().get(perfFileVid) == null || fromAreaMap == null) {
                addCopyError(msgList, errorReason, name, number, ResManager.loadKDString(
                        "当前制定对象不在所选历史考核活动中，无法复制历史指标。", "ActivityEvaluationObjectDomainService_1", "opmc-epa-business"));
                continue;
            }
            int areaCount = 0;
            List<String> missingAreas = new ArrayList<>(4);
            // The copy runs per area. Areas already copied stay copied even when others of the
            // same object are missing.
            for (DynamicObject toAreaRow : copyToObj.getDynamicObjectCollection(AREA_ENTRY)) {
                Long areaRegId = toAreaRow.getLong("areareg.id");
                BaseOpmcEntityService insService = objAreaInsService(areaRegId);
                if (insService == null) {
                    continue;
                }
                // Only areas of the four known kinds count toward areaCount, and therefore toward
                // the success, half-success or failure outcome.
                areaCount++;
                String areaName = areaNameOfConf.get(toAreaRow.getLong("areaconf"));
                AreaNameMappingBo fromArea = areaName == null ? null : fromAreaMap.get(areaName);
                // Matching captions are not enough: the historical area must have the same area
                // registration. A normal area is therefore never filled from a plus/minus area
                // that shares its caption.
                if (fromArea == null || !areaRegId.equals(fromArea.getAreaEntry().getLong("areareg.id"))) {
                    missingAreas.add(areaName);
                    continue;
                }
                copyIndicatorRows(insService, fromArea.getAreaEntry().getLong("areains"), toAreaRow.getLong("areains"));
            }
            // Worked cases: 3 areas with 0 missing is success; 3 with 1 missing is half success; 3
            // with 3 missing is failure. An object with no known areas has 0 missing and 0
            // counted, so it also fails.
            if (missingAreas.isEmpty() && areaCount > 0) {
                successObjList.add(copyToObj.getLong("id"));
            } else if (missingAreas.size() < areaCount) {
                halfSuccessObjList.add(copyToObj.getLong("id"));
                addCopyError(msgList, errorReason, name, number, ResManager.loadKDString(
                        "所选历史考核活动中没有同名的区域，这些区域未复制：{0}。", "ActivityEvaluationObjectDomainService_2",
                        "opmc-epa-business", String.join("、", missingAreas)));
            } else {
                addCopyError(msgList, errorReason, name, number, ResManager.loadKDString(
                        "所选历史考核活动中没有同名的区域，无法复制历史指标。", "ActivityEvaluationObjectDomainService_3", "opmc-epa-business"));
            }
        }
        return new CopyHisIndicatorTaskVo(successObjList, halfSuccessObjList, msgList, errorReason);
    }

    /**
     * Each error is recorded twice: as one formatted message line "name（number）：reason" and as a
     * map with name, number and reason.
     */
    private void addCopyError(List<String> msgList, List<Map<String, Object>> errorReason, String name, String number,
                              String reason) {
        msgList.add(ResManager.loadKDString("{0}（{1}）：{2}", "ActivityEvaluationObjectDomainService_4",
                "opmc-epa-business", name, number, reason));
        Map<String, Object> error = new HashMap<>(4);
        error.put("name", name);
        error.put("number", number);
        error.put("reason", reason);
        errorReason.add(error);
    }

    private void copyIndicatorRows(BaseOpmcEntityService insService, long fromInsId, long toInsId) {
        DynamicObject fromIns = insService.loadSingle(fromInsId);
        DynamicObject toIns = insService.loadSingle(toInsId);
        if (fromIns == null || toIns == null) {
            return;
        }
        // The target's rows are cleared before copying, so afterwards it holds exactly the
        // historical rows. A missing source or target instance leaves the target unchanged.
        DynamicObjectCollection toRows = toIns.getDynamicObjectCollection(ENTRY);
        toRows.clear();
        // flowrutask is not copied, so the copied rows keep no link to the historical activity's
        // flow tasks.
        Set<String> ignoreKeys = new HashSet<>(Collections.singletonList("flowrutask"));
        for (DynamicObject fromRow : fromIns.getDynamicObjectCollection(ENTRY)) {
            HRDynamicObjectUtils.copy(fromRow, toRows.addNew(), ignoreKeys);
        }
        insService.saveOne(toIns);
    }

    /**
     * 更新评估对象区域的权重与分值. Per normal area instance of the objects: under the per-area weight
     * rule each indicator's real weight becomes weight × area weight / 100; otherwise the real weight
     * is the weight and, unless the area is under forced control, the area weight and area score
     * become the sums of its indicators' weights and scores.
     */
    public void batchUpdateWeightAndIndctrScore(List<Long> evalObjIds) {
        if (evalObjIds == null || evalObjIds.isEmpty()) {
            return;
        }
        DynamicObject[] evalObjs = new ActivityEvaluationObjectEntityService().query("id, activity, areaentry.areareg,"
                + " areaentry.areaconf, areaentry.areains", new QFilter[]{new QFilter("id", QCP.in, evalObjIds)});
        // Caches one assessment form per activity, so objects of the same activity share a single
        // form query.
        Map<Long, DynamicObject> formOfActivity = new HashMap<>(4);
        List<Long> insIds = new ArrayList<>(16);
        List<Long> confIds = new ArrayList<>(16);
        Map<Long, Long> activityOfIns = new HashMap<>(16);
        for (DynamicObject evalObj : evalObjs) {
            long activityId = evalObj.getLong("activity.id");
            // The activity is taken from each object's row, so one call can cover objects of
            // several activities, each checked against its own form.
            formOfActivity.computeIfAbsent(activityId, this::queryAssessFormOfActivity);
            for (DynamicObject areaRow : evalObj.getDynamicObjectCollection(AREA_ENTRY)) {
                // Only normal-area instances are recalculated; the other areas' instances are not
                // loaded.
                if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRow.getLong("areareg.id"))) {
                    insIds.add(areaRow.getLong("areains"));
                    confIds.add(areaRow.getLong("areaconf"));
                    activityOfIns.put(areaRow.getLong("areains"), activityId);
                }
            }
        }
        // When no object has a normal area, nothing is loaded or saved.
        if (insIds.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> confMap = loadNormalConfMap(confIds);
        ObjGenAreaInsEntityService insService = new ObjGenAreaInsEntityService();
        DynamicObject[] areaInsArr = insService.loadDynamicObjectArray(insIds.toArray());
        for (DynamicObject areaIns : areaInsArr) {
            // activityOfIns ties each instance back to its object's activity, and through it to
            // that activity's form. A missing form gives null, which takes the summing branch.
            DynamicObject assessForm = formOfActivity.get(activityOfIns.get(areaIns.getLong("id")));
            DynamicObject conf = confMap.get(areaIns.getLong("areaconf.id"));
            // Without a loaded configuration, forced is false, so the area totals are overwritten
            // by the sums.
            boolean forced = conf != null && conf.getBoolean("isforcedcontrol");
            DynamicObjectCollection rows = areaIns.getDynamicObjectCollection(ENTRY);
            // scaleOf is reached only in this branch, where isAreaIndWeightCtrl has already
            // checked that the form is not null.
            if (isAreaIndWeightCtrl(assessForm)) {
                BigDecimal areaWeight = nvl(areaIns.getBigDecimal("areaweight"));
                for (DynamicObject row : rows) {
                    // Example: indicator weight 30 in an area of weight 40 at scale 2 gives 30 ×
                    // 40 / 100 = 12.00. A null weight or area weight counts as 0.
                    row.set("realweight", nvl(row.getBigDecimal("weight")).multiply(areaWeight)
                            .divide(new BigDecimal(100), scaleOf(assessForm), RoundingMode.HALF_UP));
                }
            } else {
                // Example: rows with weights 40 and 60 and scores 20 and 30 set the area weight to
                // 100 and the area score to 50. Null values add 0.
                BigDecimal weightSum = BigDecimal.ZERO;
                BigDecimal scoreSum = BigDecimal.ZERO;
                for (DynamicObject row : rows) {
                    row.set("realweight", row.get("weight"));
                    weightSum = weightSum.add(nvl(row.getBigDecimal("weight")));
                    scoreSum = scoreSum.add(nvl(row.getBigDecimal("indctrscore")));
                }
                // Under forced control the configured area weight and score stay as they are. Only
                // the real weights of the rows are updated.
                if (!forced) {
                    areaIns.set("areaweight", weightSum);
                    areaIns.set("areascore", scoreSum);
                }
            }
        }
        insService.save(areaInsArr);
    }

    private DynamicObject queryAssessFormOfActivity(Long activityId) {
        DynamicObject activity = new AssessActivityEntityService().queryAssessFormByActivity(activityId);
        return activity == null ? null : new AssessFormEntityService().queryAssessFormByPk(activity.getLong("assessform.id"));
    }

    /**
     * Both codes must match: areaweightctrl "10" and indweightctrl "20". A null form never
     * matches.
     */
    private static boolean isAreaIndWeightCtrl(DynamicObject assessForm) {
        return assessForm != null && HRStringUtils.equals(assessForm.getString("areaweightctrl"), "10")
                && HRStringUtils.equals(assessForm.getString("indweightctrl"), "20");
    }

    /**
     * numaccuracy "4" gives scale 4. A null value or one that is not all digits falls back to
     * scale 2.
     */
    private static int scaleOf(DynamicObject assessForm) {
        String numAccuracy = assessForm.getString("numaccuracy");
        return numAccuracy != null && numAccuracy.matches("\\d+") ? Integer.parseInt(numAccuracy) : 2;
    }

    /**
     * 重置制定流程后，节点上制定的指标转为评估对象自身的指标. Indicator rows of the normal and plus/minus
     * areas that a flow task added (and that are not preset) lose that task and become editable.
     */
    public void updateNodeIndiToUnify(DynamicObject[] evalObjs) {
        // Both area kinds are queried with the condition on ispreinstall. Instances without such
        // rows come back from neither query.
        List<Long> evalObjIds = Arrays.stream(evalObjs).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        ObjGenAreaInsEntityService genService = new ObjGenAreaInsEntityService();
        DynamicObject[] genAreaInsArr = genService.queryObjGenareaInsByActObjIds(evalObjIds);
        // Each kind is saved only when at least one of its rows changed.
        if (unifyNodeIndicators(genAreaInsArr)) {
            genService.save(genAreaInsArr);
        }
        ObjAddSubAreaInsEntityService addSubService = new ObjAddSubAreaInsEntityService();
        DynamicObject[] addSubAreaInsArr = addSubService.queryAddSubAreaInsByActObjIds(evalObjIds);
        if (unifyNodeIndicators(addSubAreaInsArr)) {
            addSubService.save(addSubAreaInsArr);
        }
    }

    private boolean unifyNodeIndicators(DynamicObject[] areaInsArr) {
        boolean changed = false;
        for (DynamicObject areaIns : areaInsArr) {
            for (DynamicObject row : areaIns.getDynamicObjectCollection(ENTRY)) {
                // Example: a row with a flow task and ispreinstall "0" loses the task and gets
                // iseditable "1". A preset row ("1"), or a row with no task (id 0), is left as it
                // is.
                if (row.getLong("flowrutask.id") != 0L && !"1".equals(row.getString("ispreinstall"))) {
                    row.set("flowrutask", null);
                    row.set("iseditable", "1");
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * 保存评估对象的交叉评价指标: one epa_actevalobjind row per indicator of the normal and plus/minus
     * areas whose configuration has iscrossscore set; earlier rows of the objects are replaced.
     */
    public void saveObjCrossIndicator(DynamicObject[] evalObjs) {
        if (evalObjs == null || evalObjs.length == 0) {
            return;
        }
        List<Long> evalObjIds = Arrays.stream(evalObjs).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        ObjCrossIndicatorEntityService crossService = new ObjCrossIndicatorEntityService();
        // The objects' earlier cross rows are deleted first. Running the save again therefore
        // replaces them instead of duplicating them.
        crossService.deleteByFilter(new QFilter[]{new QFilter("actevalobj", QCP.in, evalObjIds)});
        Set<Long> crossConfIds = new HashSet<>(16);
        // The two lists are empty when no object has that area. The matching configuration load is
        // then skipped.
        List<Long> normalConfIds = areaConfIds(evalObjs, AssessRuleConstants.NORM_INDCTR_AREA_PK);
        List<Long> plusMinusConfIds = areaConfIds(evalObjs, AssessRuleConstants.PLUS_MINUS_AREA_PK);
        if (!normalConfIds.isEmpty()) {
            Arrays.stream(new NormalConfigEntityService().loadDynamicObjectArray(normalConfIds.toArray()))
                    .filter(conf -> conf.getBoolean("iscrossscore")).forEach(conf -> crossConfIds.add(conf.getLong("id")));
        }
        if (!plusMinusConfIds.isEmpty()) {
            Arrays.stream(new PlusMinusConfigEntityService().loadDynamicObjectArray(plusMinusConfIds.toArray()))
                    .filter(conf -> conf.getBoolean("iscrossscore")).forEach(conf -> crossConfIds.add(conf.getLong("id")));
        }
        // The pick looks only at the area's configuration. Every indicator row of a cross-scored
        // area qualifies.
        List<DynamicObject> rows = genIndicatorRows(crossService, evalObjs,
                (areaRow, indRow) -> crossConfIds.contains(areaRow.getLong("areaconf")));
        for (DynamicObject row : rows) {
            // Each new cross row starts with issetted false.
            row.set("issetted", Boolean.FALSE);
        }
        crossService.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * 保存评估对象的导入评分指标: one epa_objimportscoreind row per indicator of the normal and
     * plus/minus areas whose evalmode is SYS_INPUT; earlier rows of the objects are replaced.
     */
    public void saveImportScoreInd(DynamicObject[] evalObjs) {
        if (evalObjs == null || evalObjs.length == 0) {
            return;
        }
        List<Long> evalObjIds = Arrays.stream(evalObjs).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        ObjImportScoreIndEntityService importService = new ObjImportScoreIndEntityService();
        importService.deleteByFilter(new QFilter[]{new QFilter("actevalobj", QCP.in, evalObjIds)});
        // The pick looks only at the indicator row's evalmode ("20"), so any normal or plus/minus
        // area can contribute rows.
        List<DynamicObject> rows = genIndicatorRows(importService, evalObjs,
                (areaRow, indRow) -> EvalModeEnum.SYS_INPUT.getCode().equals(indRow.getString("evalmode")));
        importService.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * A two-argument test lets one generator pick rows either by their area (cross indicators) or
     * by the indicator row itself (imported scores).
     */
    private interface IndicatorPick {
        boolean test(DynamicObject areaRow, DynamicObject indRow);
    }

    /**
     * Names are gathered once up front. Then every area row of every object is scanned and one
     * unsaved row of rowService's entity is built per picked indicator.
     */
    private List<DynamicObject> genIndicatorRows(BaseOpmcEntityService rowService, DynamicObject[] evalObjs, IndicatorPick pick) {
        List<DynamicObject> rows = new ArrayList<>(16);
        Map<Long, String> areaNames = areaNameMap(evalObjs);
        for (DynamicObject evalObj : evalObjs) {
            for (DynamicObject areaRow : evalObj.getDynamicObjectCollection(AREA_ENTRY)) {
                Long areaRegId = areaRow.getLong("areareg.id");
                // Only normal and plus/minus areas are scanned; attachment and custom areas are
                // skipped here.
                BaseOpmcEntityService insService;
                if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
                    insService = new ObjGenAreaInsEntityService();
                } else if (AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)) {
                    insService = new ObjAddSubAreaInsEntityService();
                } else {
                    continue;
                }
                // Instances are loaded one at a time per area row. An id that loads nothing is
                // skipped.
                DynamicObject areaIns = insService.loadSingle(areaRow.getLong("areains"));
                if (areaIns == null) {
                    continue;
                }
                for (DynamicObject indRow : areaIns.getDynamicObjectCollection(ENTRY)) {
                    if (!pick.test(areaRow, indRow)) {
                        continue;
                    }
                    DynamicObject row = rowService.generateEmptyDynamicObject();
                    row.set("actevalobj", evalObj.getLong("id"));
                    row.set("activity", evalObj.getLong("activity.id"));
                    row.set("employee", evalObj.get("employee"));
                    // indicator holds the id of the indicator row inside the instance, and area
                    // holds the instance id.
                    row.set("indicator", indRow.getLong("id"));
                    row.set("indctrname", indRow.get("indctrname"));
                    row.set("area", areaIns.getLong("id"));
                    row.set("areaname", areaNames.get(areaRow.getLong("areaconf")));
                    row.set("areareg", areaRegId);
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /**
     * The area caption is the configuration's areacustname, keyed by configuration id. Normal and
     * plus/minus configurations share this one map.
     */
    private Map<Long, String> areaNameMap(DynamicObject[] evalObjs) {
        Map<Long, String> names = new HashMap<>(16);
        List<Long> normalConfIds = areaConfIds(evalObjs, AssessRuleConstants.NORM_INDCTR_AREA_PK);
        List<Long> plusMinusConfIds = areaConfIds(evalObjs, AssessRuleConstants.PLUS_MINUS_AREA_PK);
        if (!normalConfIds.isEmpty()) {
            for (DynamicObject conf : new NormalConfigEntityService().loadDynamicObjectArray(normalConfIds.toArray())) {
                names.put(conf.getLong("id"), conf.getString("areacustname"));
            }
        }
        if (!plusMinusConfIds.isEmpty()) {
            for (DynamicObject conf : new PlusMinusConfigEntityService().loadDynamicObjectArray(plusMinusConfIds.toArray())) {
                names.put(conf.getLong("id"), conf.getString("areacustname"));
            }
        }
        return names;
    }

    /**
     * Returns the distinct configuration ids of one area kind across all objects. It is empty when
     * no object has that area.
     */
    private static List<Long> areaConfIds(DynamicObject[] evalObjs, Long areaRegId) {
        return Arrays.stream(evalObjs).flatMap(obj -> obj.getDynamicObjectCollection(AREA_ENTRY).stream())
                .filter(row -> areaRegId.equals(row.getLong("areareg.id")))
                .map(row -> row.getLong("areaconf")).distinct().collect(Collectors.toList());
    }

    /**
     * An empty id list returns an empty map without a query. Duplicate ids keep the later loaded
     * configuration.
     */
    private static Map<Long, DynamicObject> loadNormalConfMap(List<Long> confIds) {
        if (confIds.isEmpty()) {
            return new HashMap<>(0);
        }
        return Arrays.stream(new NormalConfigEntityService().loadDynamicObjectArray(confIds.toArray()))
                .collect(Collectors.toMap(conf -> conf.getLong("id"), Function.identity(), (v1, v2) -> v2));
    }

    /**
     * 评估对象层的区域实例服务，按区域注册id
     */
    public static BaseOpmcEntityService objAreaInsService(Long areaRegId) {
        // Returns a new service per call. Any other registration id gives null, which the callers
        // here treat as "skip this area".
        if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
            return new ObjGenAreaInsEntityService();
        } else if (AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)) {
            return new ObjAddSubAreaInsEntityService();
        } else if (AssessRuleConstants.ATTACH_AREA_PK.equals(areaRegId)) {
            return new ObjAttachAreaInsEntityService();
        } else if (AssessRuleConstants.CUSTOM_AREA_PK.equals(areaRegId)) {
            return new ObjCustomAreaEntityService();
        }
        return null;
    }

    /**
     * 考核组层的区域实例服务，按区域注册id
     */
    public static BaseOpmcEntityService groupAreaInsService(Long areaRegId) {
        // This is the group-level counterpart of objAreaInsService for the same four
        // registrations. Null means the area has no group instance service.
        if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
            return new GenAreaInstanceEntityService();
        } else if (AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)) {
            return new AddSubAreaInsEntityService();
        } else if (AssessRuleConstants.ATTACH_AREA_PK.equals(areaRegId)) {
            return new AttachAreaInsEntityService();
        } else if (AssessRuleConstants.CUSTOM_AREA_PK.equals(areaRegId)) {
            return new CustomAreaGroupEntityService();
        }
        return null;
    }

    /**
     * Treats a missing decimal as 0, so weight and score arithmetic never meets a null.
     */
    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
