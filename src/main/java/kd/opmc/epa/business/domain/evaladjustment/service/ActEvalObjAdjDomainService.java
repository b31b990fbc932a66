/*
 * Serves the evaluation-adjustment step of an assessment workflow, where a handler revises an
 * evaluated person's total score and level. Most public methods start from a flow task id and walk
 * the same chain: task, then assessment activity, then assess form, and from there the summary
 * rule, the process definition node or the dynamic permission config. From these it builds field
 * descriptors and permission maps for the adjustment page, and validates tasks before work starts.
 * It upserts adjustment records keyed by flow task, then copies their scores and levels onto the
 * evaluation object, and it traces earlier roles or nodes to find the last task whose summary
 * results carry forward. The service keeps no state of its own, so callers must order writes:
 * adjustment records are saved before updateActEvalObjInfo or the import recalculation reads them
 * back.
 */
package kd.opmc.epa.business.domain.evaladjustment.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.openapi.common.util.Pair;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaFieldEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.SumConfigEntityService;
import kd.opmc.epa.business.domain.evaladjustment.entity.EvalAdjustmentEntityService;
import kd.opmc.epa.business.domain.evaloverall.entity.ProcessPermsettingEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjProcessPermSettingEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjSumAreaRecordEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.business.utils.ActivityNoEvalCalUtils;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.EvalWayEnum;
import kd.opmc.epa.common.enums.evaloverall.ProcPermContentEnum;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.ScoreSystemEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.BatchTaskmapEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.business.external.hrpi.impl.OPMCEmployeeServiceImpl;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;
import kd.opmc.pbs.common.enums.FieldTypeEnum;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService;
import kd.sdk.opmc.pbs.business.workflow.model.FlowValidateResultBo;

/**
 * 评估调整domain service
 *
 */
public class ActEvalObjAdjDomainService {

    private static final Log LOG = LogFactory.getLog(ActEvalObjAdjDomainService.class);

    /**
     * Hands out the service through ServiceFactory. The class holds no fields apart from the
     * logger, so every instance behaves the same, and fresh entity and domain services are created
     * inside each call.
     */
    public static ActEvalObjAdjDomainService getInstance() {
        return ServiceFactory.getService(ActEvalObjAdjDomainService.class);
    }

    /**
     * 校验任务信息是否有效
     *
     * @param taskId 任务id
     * @return Pair<Boolean, String>
     */
    public Pair<Boolean, String> checkTaskInfo(Long taskId) {
        if (StringUtils.isEmpty(String.valueOf(taskId))) {
            return new Pair(false, ResManager.loadKDString("任务已失效。", "ActEvalObjAdjDomainService_0",
                    "opmc-epa-business"));
        }
        // The task counts as live only if it exists and its handler is the user of the current
        // request. A task later handed to someone else therefore reports as expired to its earlier
        // handler, with the same message as a missing task.
        DynamicObject taskDy = new FlowRunSupDomainService().queryTaskByPk(taskId);
        long userId = RequestContext.get().getCurrUserId();
        if (ObjectUtils.isEmpty(taskDy) || userId != taskDy.getLong("handler.id")) {
            return new Pair(false, ResManager.loadKDString("任务已失效。", "ActEvalObjAdjDomainService_0",
                    "opmc-epa-business"));
        }
        // Process-level status is checked before task-level status. A task whose process is
        // stopped gets the stop message, with the status text filled into the {0} placeholder,
        // even if the task itself is also rejected or expired.
        String flowStatus = taskDy.getString("flowruproc.procstatus");
        if (StringUtils.equals(flowStatus, FlowRuProcStatusEnum.STOP.getCode())) {

            return new Pair(false, ResManager.loadKDString("评估流程的状态为“{0}”恢复正常后，评估任务将重新发送，之后您可再评估。",
                    "ActEvalObjAdjDomainService_1", "opmc-epa-business",
                    FlowRuProcStatusEnum.getFlowRuProcStatusByCode(flowStatus).getText()));
        }
        // A deprecated process gives the generic failure message. The status text passed as a
        // format argument has no placeholder in this message to fill.
        if (StringUtils.equals(flowStatus, FlowRuProcStatusEnum.DEPRECATED.getCode())) {
            return new Pair(false, ResManager.loadKDString("操作失败，该任务已失效。", "ActEvalObjAdjDomainService_2",
                    "opmc-epa-business", FlowRuProcStatusEnum.getFlowRuProcStatusByCode(flowStatus).getText()));
        }
        // Among task statuses, only rejected and expired block the adjustment. Any other status
        // falls through to the success pair, whose message is the empty string.
        FlowRuTaskStatusEnum taskStatus =
                FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskDy.getString("taskstatus"));
        if (taskStatus == FlowRuTaskStatusEnum.REJECTED || taskStatus == FlowRuTaskStatusEnum.EXPIRED) {
            return new Pair(false, ResManager.loadKDString("操作失败，该任务已失效。", "ActEvalObjAdjDomainService_2",
                    "opmc-epa-business", taskStatus.getText()));
        }
        return new Pair(true, "");
    }

    /**
     * Each id goes to its own new FlowRuProcDomainService in list order. No batch call is made, so
     * an exception on one id stops the loop, and the ids before it have already been handed over.
     */
    public void processTask(List<Long> taskIdList) {
        for (Long taskId : taskIdList) {
            new FlowRuProcDomainService().processTask(taskId);
        }
    }

    /**
     * 汇总调整界面字段配置
     *
     * @param taskId 任务ID
     * @return 汇总调整界面字段配置
     */
    public List<Map<String, Object>> querySumAdjConf(Long taskId) {
        // Builds the ordered column list for the summary adjustment grid. Each entry is a map with
        // id, name, key, proptype and view flags. The order is current total (batcs), optional
        // adjustment (atv), adjusted score (atcs), optional note (ins), then the optional pair of
        // level columns (batcl hidden, atcl editable). Whether the optional columns appear, and
        // how they behave, comes from the node's dynamic permissions.
        List<Map<String, Object>> sumFieldsList = new ArrayList<>(10);

        // 获取任务信息
        QFilter taskFilter = new QFilter("id", QCP.equals, taskId);
        // The task must exist: its activity, process and node references feed every later lookup,
        // and the result is used without a null check.
        DynamicObject flowruTaskObj = new FlowRuTaskEntityService()
                .queryOne("activity, flowruproc, flowrunode", new QFilter[] {taskFilter});

        // 获取考核活动信息信息
        QFilter activityFilter = new QFilter("id", QCP.equals, flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = new AssessActivityEntityService()
                .queryOne("assessform, dynamicpermission", new QFilter[] {activityFilter});

        // 获取考核表单信息
        Long assessFormId = activityObj.getLong("assessform.id");
        QFilter assessFormFilter = new QFilter("id", QCP.equals, assessFormId);
        DynamicObject assessFormObj = new AssessFormEntityService().queryOne(
            "evalway, numaccuracy, sumconf, sumperflevel ", new QFilter[] {assessFormFilter});

        // numaccuracy becomes the scale of every decimal column, and precision is that scale plus
        // 13. With numaccuracy 2, for example, precision is 15 and scale 2, which leaves 13
        // integer digits.
        int numaccuracy = assessFormObj.getInt("numaccuracy");

        // 获取考核表单汇总规则
        Long sumConfIdId = assessFormObj.getLong("sumconf");
        DynamicObject sumConfObj = new SumConfigEntityService().queryOne(sumConfIdId);

        // areafield: Map(number, DynamicObject)
        DynamicObjectCollection filedEntry = sumConfObj.getDynamicObjectCollection("entryentity");
        // Indexes the summary rule's entry rows by the number of their area field. If two rows
        // share a number, the later row wins. Only the "ose" and "eval" entries are read further
        // down, to set input length limits.
        Map<String, DynamicObject> fieldMap = filedEntry.stream()
            .collect(Collectors.toMap(filedInfo -> filedInfo.getDynamicObject("areafield").getString("number"),
                Function.identity(), (v1, v2) -> v2));

        // 获取流程实例
        QFilter flowruprocFilter = new QFilter("id", QCP.equals, flowruTaskObj.getLong("flowruproc.id"));
        DynamicObject flowruprocObj = new FlowRuProcEntityService().queryOne("defproc", new QFilter[] {flowruprocFilter});

        // 获取流程节点实例
        QFilter flowrunodeFilter = new QFilter("id", QCP.equals, flowruTaskObj.getLong("flowrunode.id"));
        DynamicObject flowrunodeObj = new FlowRuNodeEntityService()
            .queryOne("flownodedef", new QFilter[] {flowrunodeFilter});

        // 获取流程定义实例
        QFilter defprocFilter = new QFilter("id", QCP.equals, flowruprocObj.getLong("defproc.id"));
        DynamicObject defprocObj = new FlowDefProcEntityService()
            .queryOne("name, index, nodeentry, nodeentry.adjusetscorelowerlimit, nodeentry.adjustscoreuplimit",
                new QFilter[] {defprocFilter});

        DynamicObjectCollection defNodeConfig = defprocObj.getDynamicObjectCollection("nodeentry");
        // Picks the process-definition node entry whose id equals the run node's flownodedef id.
        // Its lower and upper adjustment limits become the allowed range of the atv column.
        DynamicObject defnodeObj = defNodeConfig.stream()
            .filter(obj -> flowrunodeObj.getLong("flownodedef.id") == obj.getLong("id")).findFirst()
            .orElse(null);

        BigDecimal adjusetscorelowerlimit = defnodeObj.getBigDecimal("adjusetscorelowerlimit");
        BigDecimal adjustscoreuplimit = defnodeObj.getBigDecimal("adjustscoreuplimit");

        QFilter nodeFilter = new QFilter("id", QCP.equals, flowruTaskObj.getLong("flowrunode.id"));

        // Reloads the run node with flownodedef and index so that getProcPermMap can key the
        // dynamic permission lookup by node definition.
        DynamicObject nodeObj =
            new FlowRuNodeEntityService().queryOne("name, flownodedef, index", new QFilter[] {nodeFilter});
        // 评估调整权限
        Map<String, Object> procPermMap = getProcPermMap(activityObj, sumConfIdId, nodeObj);

        // The current-total column is added regardless of permissions. It is always visible and
        // locked, because it only shows the score before adjustment.
        Map<String, Object> batcsField = new HashMap<>(16);
        batcsField.put("id", "batcs");
        batcsField.put("name",
            ResManager.loadKDString("现总分", "ActEvalObjAdjDomainService_3", "opmc-epa-business"));
        batcsField.put("key", "batcs");
        batcsField.put("proptype", FieldTypeEnum.Decimal);
        batcsField.put("precision", numaccuracy + 13);
        batcsField.put("mustinput", false);
        batcsField.put("visible", true);
        batcsField.put("lock", true);
        batcsField.put("scale", numaccuracy);
        // When the summary rule has an "ose" area field, that field's max and min are copied as
        // maxlength and minlength. The same limits are reused for the atv and atcs columns.
        if (fieldMap.get("ose") != null) {
            batcsField.put("maxlength",
                fieldMap.get("ose").getDynamicObject("areafield").getInt("max"));
            batcsField.put("minlength",
                fieldMap.get("ose").getDynamicObject("areafield").getInt("min"));
        }
        sumFieldsList.add(batcsField);

        // 调整分
        if (!procPermMap.isEmpty()) {

            // The atv column depends entirely on the "adjustscore" permission entry. If the entry
            // is missing, or its display flag is false, the grid has no adjustment-score column at
            // all.
            @SuppressWarnings("unchecked")
            Map<String, Boolean> oseRowObj = (Map<String, Boolean>)procPermMap.get("adjustscore");
            if (oseRowObj != null) {
                Boolean fielddisplayitem = oseRowObj.get("fielddisplayitem");
                Boolean fieldmustinputitem = oseRowObj.get("fieldmustinputitem");
                Boolean fieldmodifyitem = oseRowObj.get("fieldmodifyitem");
                // The three flags are never null here, because getProcPermMap turns null settings
                // into false. lock is the inverse of modify: a field the handler may change is
                // unlocked.
                if (fielddisplayitem) {
                    Map<String, Object> atvField = new HashMap<>(16);
                    atvField.put("id", "atv");
                    atvField.put("name",
                        ResManager.loadKDString("调整分", "ActEvalObjAdjDomainService_4", "opmc-epa-business"));
                    atvField.put("key", "atv");
                    atvField.put("proptype", FieldTypeEnum.Decimal);
                    atvField.put("precision", numaccuracy + 13);
                    atvField.put("mustinput", fieldmustinputitem);
                    atvField.put("visible", fielddisplayitem);
                    atvField.put("lock", !fieldmodifyitem);
                    // datascope is rendered as an interval string from the node limits. For
                    // example, a lower limit of -5 and an upper limit of 10 give "[-5,10]", which
                    // bounds what can be entered in atv.
                    atvField.put("datascope",
                        String.format("[%s,%s]", adjusetscorelowerlimit, adjustscoreuplimit));
                    atvField.put("scale", numaccuracy);
                    if (fieldMap.get("ose") != null) {
                        atvField.put("maxlength",
                            fieldMap.get("ose").getDynamicObject("areafield").getInt("max"));
                        atvField.put("minlength",
                            fieldMap.get("ose").getDynamicObject("areafield").getInt("min"));
                    }
                    sumFieldsList.add(atvField);
                }
            }
        }
        // 调整后分数
        Map<String, Object> atcsField = new HashMap<>(16);
        // The adjusted-score column always follows batcs and the optional atv, and it is locked.
        // Its value is meant to be derived from the other two, not typed in.
        atcsField.put("id", "atcs");
        atcsField.put("name",
            ResManager.loadKDString("调整后分数", "ActEvalObjAdjDomainService_5", "opmc-epa-business"));
        atcsField.put("key", "atcs");
        atcsField.put("proptype", FieldTypeEnum.Decimal);
        atcsField.put("precision", numaccuracy + 13);
        atcsField.put("mustinput", false);
        atcsField.put("visible", true);
        atcsField.put("lock", true);
        atcsField.put("scale", numaccuracy);
        if (fieldMap.get("ose") != null) {
            atcsField.put("maxlength",
                fieldMap.get("ose").getDynamicObject("areafield").getInt("max"));
            atcsField.put("minlength",
                fieldMap.get("ose").getDynamicObject("areafield").getInt("min"));
        }
        sumFieldsList.add(atcsField);

        // 调整说明
        if (!procPermMap.isEmpty()) {

            // The note column is driven by the "adjustdesc" permission. Its length limits come
            // from the summary rule's "eval" area field rather than "ose", because it is free
            // text.
            @SuppressWarnings("unchecked")
            Map<String, Boolean> oseRowObj = (Map<String, Boolean>)procPermMap.get("adjustdesc");
            if (oseRowObj != null) {
                Boolean fielddisplayitem = oseRowObj.get("fielddisplayitem");
                Boolean fieldmustinputitem = oseRowObj.get("fieldmustinputitem");
                Boolean fieldmodifyitem = oseRowObj.get("fieldmodifyitem");
                if (fielddisplayitem) {
                    Map<String, Object> insField = new HashMap<>(16);
                    insField.put("id", "ins");
                    insField.put("name",
                        ResManager.loadKDString("调整说明", "ActEvalObjAdjDomainService_6", "opmc-epa-business"));
                    insField.put("key", "ins");
                    insField.put("proptype", FieldTypeEnum.Text);
                    insField.put("mustinput", fieldmustinputitem);
                    insField.put("visible", fielddisplayitem);
                    insField.put("lock", !fieldmodifyitem);
                    if (fieldMap.get("eval") != null) {
                        insField.put("maxlength",
                            fieldMap.get("eval").getDynamicObject("areafield").getInt("max"));
                        insField.put("minlength",
                            fieldMap.get("eval").getDynamicObject("areafield").getInt("min"));
                    }

                    sumFieldsList.add(insField);
                }
            }
        }

        if (!procPermMap.isEmpty()) {

            // One "adjustrank" permission produces two combo columns. batcl is always hidden and
            // locked and holds the level before adjustment, while atcl follows the permission
            // flags. Both share one option list.
            @SuppressWarnings("unchecked")
            Map<String, Boolean> oleRowObj = (Map<String, Boolean>)procPermMap.get("adjustrank");
            if (oleRowObj != null) {
                Boolean fielddisplayitem = oleRowObj.get("fielddisplayitem");
                Boolean fieldmustinputitem = oleRowObj.get("fieldmustinputitem");
                Boolean fieldmodifyitem = oleRowObj.get("fieldmodifyitem");
                if (fielddisplayitem) {
                    Map<String, Object> batclField = new HashMap<>(16);
                    batclField.put("id", "batcl");
                    batclField.put("name",
                        ResManager.loadKDString("调整前总等级", "ActEvalObjAdjDomainService_7", "opmc-epa-business"));
                    batclField.put("key", "batcl");
                    batclField.put("proptype", FieldTypeEnum.Combo);
                    // 考核表单 绩效等级信息
                    Long perfLevelId = assessFormObj.getLong("sumperflevel.id");
                    // Options come from the form's total-score performance level. An id of 0
                    // yields an empty list, so the combo then offers no levels.
                    List<ComboItem> levelComboItem = queryPerfLevelByAssessForm(perfLevelId);
                    batclField.put("comboitem", levelComboItem);
                    batclField.put("mustinput", false);
                    batclField.put("visible", false);
                    batclField.put("lock", true);

                    sumFieldsList.add(batclField);

                    Map<String, Object> actlField = new HashMap<>(16);
                    actlField.put("id", "atcl");
                    actlField.put("name",
                        ResManager.loadKDString("总等级", "ActEvalObjAdjDomainService_8", "opmc-epa-business"));
                    actlField.put("key", "atcl");
                    actlField.put("proptype", FieldTypeEnum.Combo);
                    actlField.put("comboitem", levelComboItem);
                    actlField.put("mustinput", fieldmustinputitem);
                    actlField.put("visible", fielddisplayitem);
                    actlField.put("lock", !fieldmodifyitem);

                    sumFieldsList.add(actlField);
                }
            }
        }

        // The list is returned in insertion order, and that order decides the column order on the
        // page.
        return sumFieldsList;
    }

    /**
     * Resolves the node's dynamic permission config into at most three entries: "adjustscore",
     * "adjustdesc" and "adjustrank". Each entry holds the flags fielddisplayitem,
     * fieldmustinputitem and fieldmodifyitem. Only area entries whose area-page instance id equals
     * the summary rule id are read, so permissions set on other areas have no effect here.
     */
    private Map<String, Object> getProcPermMap(DynamicObject activityObj, Long sumConfIdId, DynamicObject nodeObj) {
        // 获取节点权限配置实例
        Long newProcPermId = activityObj.getLong("dynamicpermission.id");

        // The config is requested for a single node definition, so the returned map is read back
        // with the same flownodedef id.
        DynPermissionConfigService dynamicObjectCollection = new DynPermissionConfigService();
        long flowNodeDefId = nodeObj.getLong("flownodedef.id");
        List<Long> flowNodeIdList = new ArrayList<>(10);
        flowNodeIdList.add(flowNodeDefId);
        DynamicPermissionConfigVO dynamicPermissions =
            dynamicObjectCollection.getDynamicPermissions(newProcPermId, flowNodeIdList);
        // 过程权限
        Map<Long, Map<String, Boolean>> areaFieldPermMap = new HashMap<>(16);
        // Each level of the permission VO may be absent. Any missing level leaves areaFieldPermMap
        // empty, and the method then returns an empty map.
        if (dynamicPermissions != null) {
            Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissions.getContentAreaEntriesMap();
            if (contentAreaEntriesMap != null) {
                List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(flowNodeDefId);
                if (contentAreaEntries != null) {
                    for (ContentAreaEntry contentAreaEntry : contentAreaEntries) {
                        if (contentAreaEntry == null) {
                            continue;
                        }

                        Long areaPageInsId = contentAreaEntry.getAreapageInsId();
                        // A null summary rule id matches no area entry, so the result is empty in
                        // that case.
                        if (sumConfIdId == null || !sumConfIdId.equals(areaPageInsId)) {
                            continue;
                        }

                        List<ContentFieldEntry> fieldEntries = contentAreaEntry.getFieldEntries();
                        // A null area display flag counts as hidden. The area must be shown
                        // explicitly before its field settings are read.
                        Boolean areaDisplay =
                            contentAreaEntry.getAreaDisplay() == null ? false : contentAreaEntry.getAreaDisplay();
                        if (areaDisplay != null && !areaDisplay) {
                            continue;
                        }

                        if (fieldEntries == null) {
                            continue;
                        }

                        for (ContentFieldEntry fieldEntry : fieldEntries) {
                            if (fieldEntry == null) {
                                continue;
                            }

                            Long areaFieldId = fieldEntry.getAreaFieldId();
                            Boolean fieldDisplay =
                                fieldEntry.getFieldDisplay() == null ? false : fieldEntry.getFieldDisplay();
                            Boolean fieldModify =
                                fieldEntry.getFieldModify() == null ? false : fieldEntry.getFieldModify();
                            Boolean fieldMustInput =
                                fieldEntry.getFieldMustInput() == null ? false : fieldEntry.getFieldMustInput();
                            // Null flags on a field become false. If the same area field id shows
                            // up in several matching entries, the later one overwrites the
                            // earlier.
                            Map<String, Boolean> procPermItemMap = new HashMap<>(16);
                            procPermItemMap.put("fielddisplayitem", fieldDisplay);
                            procPermItemMap.put("fieldmustinputitem", fieldMustInput);
                            procPermItemMap.put("fieldmodifyitem", fieldModify);

                            areaFieldPermMap.put(areaFieldId, procPermItemMap);
                        }

                    }
                }
            }

        }
        Map<String, Object> procPermMap = new HashMap<>(16);
        if (areaFieldPermMap != null) {
            Set<Long> areaFieldIdSet = areaFieldPermMap.keySet();
            // A single IN query turns the collected area field ids into their numbers. The
            // permission map is keyed by id, but callers address fields by number.
            QFilter filter = new QFilter("id", QCP.in, areaFieldIdSet);
            DynamicObject[] fieldArr =
                new AreaFieldEntityService().queryOriginalArray("id,number", new QFilter[] {filter});
            if (fieldArr != null) {
                for (DynamicObject fieldDy : fieldArr) {
                    if (fieldDy != null) {
                        String number = fieldDy.getString("number");
                        long areaFieldId = fieldDy.getLong("id");
                        Map<String, Boolean> permMap = areaFieldPermMap.get(areaFieldId);
                        // Two numbers lead to each logical key: "ose" or "adjustscore", "eval" or
                        // "adjustdesc", "ole" or "adjustrank". If both aliases exist, the one that
                        // comes later in the query result wins. All other numbers are ignored.
                        switch (number) {
                            case "ose":
                            case "adjustscore":
                                procPermMap.put("adjustscore", permMap);
                                break;
                            case "eval":
                            case "adjustdesc":
                                procPermMap.put("adjustdesc", permMap);
                                break;
                            case "ole":
                            case "adjustrank":
                                procPermMap.put("adjustrank", permMap);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

        }

        return procPermMap;
    }

    /**
     * Turns a performance level's entry rows into combo items, with the level name as caption and
     * the row's seq string as value. An id of 0 means no level is set and gives an empty list.
     */
    private List<ComboItem> queryPerfLevelByAssessForm(Long perfLevelId) {
        List<ComboItem> comboItems = new ArrayList<>(10);
        if (perfLevelId == 0) {
            return comboItems;
        }
        // The level must exist when the id is non-zero, because its entry collection is read
        // without a null check.
        DynamicObject perfLevelDy = new PerfLevelEntityService().queryOne(perfLevelId);
        DynamicObjectCollection levelConf = perfLevelDy.getDynamicObjectCollection("entryentity");
        for (DynamicObject level : levelConf) {
            ComboItem comboItem = new ComboItem();
            // 等级名称作为显示
            comboItem.setCaption(new LocaleString(level.getString("levelname")));
            // 等级编码作为值
            comboItem.setValue(level.getString("seq"));

            comboItems.add(comboItem);

        }
        return comboItems;
    }

    /**
     * 根据任务id查询考核活动
     *
     * @param taskId 任务id
     * @return 考核活动
     */
    public DynamicObject queryActivityByTaskId(Long taskId) {
        // Walks from task to activity and returns the activity with its name, period, scheme and
        // execution scheme scope. The task must exist.
        QFilter taskFilter = new QFilter("id", QCP.equals, taskId);
        DynamicObject taskObj = new FlowRuTaskEntityService().queryOne("activity", new QFilter[] {taskFilter});

        // 获取考核活动信息信息
        QFilter activityFilter = new QFilter("id", QCP.equals, taskObj.getLong("activity"));
        return new AssessActivityEntityService().queryOne(
            "name, period, scheme, executescheme, executescheme.assessscope", new QFilter[] {activityFilter});
    }

    /**
     * 查询节点配置信息
     *
     * @param taskId 任务
     * @return 节点配置信息
     */
    public NodeRoleConfigBo queryNodeRoleConfigByTask(Long taskId) {
        // A null or zero task id gives null rather than an empty config, so callers must handle
        // null.
        if (null != taskId && 0 != taskId) {
            DynamicObject taskDy = queryTaskInfoById(taskId);
            // The node role config is stored as JSON on the role definition, which is reached
            // through the task's run role. The JSON is turned back into NodeRoleConfigBo.
            long flowDefRoleId = taskDy.getLong("flowrurole.flowdefrole.id");
            DynamicObject flowDefRole = new FlowDefRoleEntityService().queryOne(flowDefRoleId);
            String confJson = flowDefRole.getString("confjson");
            return SerializationUtils.fromJsonString(confJson, NodeRoleConfigBo.class);
        }
        return null;
    }

    /**
     * 查询任务实例
     *
     * @param taskId 任务id
     * @return 任务实例
     */
    public DynamicObject queryTaskInfoById(Long taskId) {
        // Loads the task with status, handler, node (name and weight) and run role.
        // queryNodeRoleConfigByTask relies on this to reach the role definition.
        QFilter taskFilter = new QFilter("id", QCP.equals, taskId);
        return new FlowRuTaskEntityService().queryOne(
            "taskstatus, handler, flowrunode, flowrunode.name, flowrunode.nodeweight, flowrurole, flowrurole.name, "
                + "flowrurole.flowdefrole",
            new QFilter[] {taskFilter});
    }

    /**
     * 调整后的等级为现总分对照的等级
     *
     * @param assessFormId 考核表单
     * @param atcs         调整后的分数
     * @return 调整后的总分对应的等级
     */
    public String calculateLevel(Long assessFormId, BigDecimal atcs) {
        // Finds the level for an adjusted score from the form's total-score level and score
        // system. It returns "" when the score is null or the form lacks either setting, "" when
        // the score map opts out or no band matches, and null when the level has no row for this
        // score system.
        DynamicObject assessFormDy = new AssessFormEntityService().queryAssessForm(assessFormId);
        if (atcs == null || assessFormDy.getDynamicObject("scoresystem") == null
            || assessFormDy.getDynamicObject("sumperflevel") == null) {
            return "";
        }
        Long scoreSystemId = (Long)assessFormDy.getDynamicObject("scoresystem").getPkValue();
        Long sumPerfLevelId = (Long)assessFormDy.getDynamicObject("sumperflevel").getPkValue();
        DynamicObject sumPerfLevel = new PerfLevelEntityService().loadSingle(sumPerfLevelId);
        DynamicObjectCollection scoreMapEntry = sumPerfLevel.getDynamicObjectCollection("scoremapentryentity");
        // Takes the level's score-map row for the form's own score system. If none exists the
        // result is null, not "", so callers can tell a missing mapping apart from an unmatched
        // score.
        DynamicObject scoreMapDy = scoreMapEntry.stream()
            .filter(scoreMap -> scoreMap.getLong("scoresystem.id") == scoreSystemId).findFirst().orElse(null);
        if (scoreMapDy == null) {
            return null;
        }
        String levelScoreMap = scoreMapDy.getString("levelscoremap");
        // A score-map row whose levelscoremap is "20" derives no level from the score, and "" is
        // returned.
        if (HRStringUtils.equals(levelScoreMap, "20")) {
            return "";
        }
        DynamicObjectCollection scoreLevelMapEntry = scoreMapDy.getDynamicObjectCollection("scoresubentryentity");
        // Bands are tried in stored order and the first match wins. For example, a band with
        // maxscore 90 under "10" and minscore 80 under "20" matches 85 (90 > 85 and 85 >= 80). It
        // does not match 90, because under "10" the upper bound is strict, so 90 moves on to the
        // next band.
        for (DynamicObject scoreLevelMap : scoreLevelMapEntry) {
            BigDecimal maxScore = scoreLevelMap.getBigDecimal("maxscore");
            String scoreMaxOperation = scoreLevelMap.getString("scoremaxoperation");
            String scoreMinOperation = scoreLevelMap.getString("scoreminoperation");
            BigDecimal minScore = scoreLevelMap.getBigDecimal("minscore");
            // 为0 是没填写
            boolean maxCompare = true;
            // A bound of zero counts as not filled in and does not limit that side. For the same
            // reason, a band meant to start at exactly 0 has no lower limit. An operation code
            // other than "10" or "20" also leaves that side open.
            if (maxScore != null && maxScore.compareTo(BigDecimal.ZERO) != 0) {
                if (HRStringUtils.equals(scoreMaxOperation, "10")) {
                    maxCompare = maxScore.compareTo(atcs) > 0;
                } else if (HRStringUtils.equals(scoreMaxOperation, "20")) {
                    maxCompare = maxScore.compareTo(atcs) >= 0;
                }
            }
            boolean minCompare = true;
            if (minScore != null && minScore.compareTo(BigDecimal.ZERO) != 0) {
                if (HRStringUtils.equals(scoreMinOperation, "10")) {
                    minCompare = atcs.compareTo(minScore) > 0;
                } else if (HRStringUtils.equals(scoreMinOperation, "20")) {
                    minCompare = atcs.compareTo(minScore) >= 0;
                }
            }
            if (maxCompare && minCompare) {
                return scoreLevelMap.getString("seq");
            }

        }

        // A score that fits no band gets "".
        return "";
    }

    /**
     * 根据任务id查询关联考核活动
     *
     * @param taskId 任务
     * @return 考核表单
     */
    public DynamicObject queryAssessFormByTaskId(Long taskId) {
        // Returns the form for the task's activity, with score limits, score system, rounding
        // settings, summary rule, levels and area config rows. The task and activity must exist.
        QFilter taskFilter = new QFilter("id", QCP.equals, taskId);
        DynamicObject flowruTaskObj = new FlowRuTaskEntityService().queryOne("activity", new QFilter[] {taskFilter});

        // 获取考核活动信息信息
        QFilter activityFilter = new QFilter("id", QCP.equals, flowruTaskObj.getLong("activity"));
        DynamicObject activityObj =
            new AssessActivityEntityService().queryOne("assessform", new QFilter[] {activityFilter});

        // 获取考核表单信息
        Long assessFormId = activityObj.getLong("assessform.id");
        QFilter assessFormFilter = new QFilter("id", QCP.equals, assessFormId);
        return new AssessFormEntityService()
            .queryOne(
                "allowexceedupper, allowexceedlower, limitmaxscore, limitminscore, scoresystem, evalway, scorecalcway,"
                    + " numaccuracy, sumconf, sumperflevel, scaleType, areaconfentry, areaconfentry.areareg,"
                    + " areaconfentry.seq, areaconf ",
                new QFilter[] {assessFormFilter});
    }

    /**
     * @param scoresystemId 评分体系id
     * @return DynamicObject
     * @description 根据id查询评分体系
     */
    public DynamicObject queryScoreSystemById(long scoresystemId) {
        // Loads a score system by primary key.
        return new ScoreSystemEntityService().queryOne(scoresystemId);
    }

    /**
     * Loads evaluation objects with their scores, level and the personnel-file view (organisation,
     * position, job, employment relation) used for display.
     */
    public DynamicObject[] queryEvalObjById(List<Long> actEvalObjIdList) {
        QFilter actEvalObjFilter = new QFilter("id", QCP.in, actEvalObjIdList);

        return new ActivityEvaluationObjectEntityService().query(
            "atcs, atcl, perffilev, "
                + "employee.name, employee.empnumber, perffilev.adminorg, perffilev.position, affiliateadminorg, "
                + "employee.id, employee.empnumber,  perffilev.position, perffilev.job,perffilev.empposrel",
            new QFilter[] {actEvalObjFilter});
    }

    /**
     * 根据id查询人员档案
     * 
     * @param perffilesIdList 人员档案id
     * @return 人员档案
     */
    public DynamicObject[] queryPerffileById(List<Long> perffilesIdList) {
        // Loads personnel files with their organisation sort code and position index together with
        // the references.
        QFilter perffileFilter = new QFilter("id", QCP.in, perffilesIdList);

        return new PerffileEntityService().query("adminorg, adminorg.sortcode, position, position.index, employee",
            new QFilter[] {perffileFilter});
    }

    /**
     * Fetches the adjustment records of the given tasks. Records are linked to tasks through the
     * flowrutask field.
     */
    public DynamicObject[] queryEvalObjAdjRecordByTaskId(List<Long> taskIdList) {
        QFilter evalAdjFilter = new QFilter("flowrutask", QCP.in, taskIdList);

        return new EvalAdjustmentEntityService().query("batcs, atv, atcs, ins, batcl, atcl, flowrutask, actevalobj",
            new QFilter[] {evalAdjFilter});

    }

    /**
     * Returns plain (original) task rows with node, role, handler and rollback details for a set
     * of task ids.
     */
    public DynamicObject[] queryTaskById(List<Long> taskIdList) {
        QFilter taskFilter = new QFilter("id", QCP.in, taskIdList);

        return new FlowRuTaskEntityService()
            .queryOriginalArray(
                "id, flowruproc.id, flowrunode.id, flowrunode.index, flowrunode.iscrossnode, flowrunode.name, "
                    + "flowrunode.nodeweight, flowrunode.flownodedef.id, flowrurole.id, flowrurole.name, "
                    + "flowrurole.turnoversort,  taskstatus, handler.id, handler.picturefield, handler.name, activity, "
                    + "isrollbacked, modifytime",
                new QFilter[] {taskFilter});
    }

    /***
     * 描述: 检查是否是第1个节点 1个角色
     * 
     * @param taskId 任务id
     * @return boolean 是否是第1个节点 1个角色
     */
    public Boolean isFirstNodeAndRole(Long taskId) {
        // A missing task counts as the first node and role. Any run role with a smaller transfer
        // order means the task is not first. Without such roles the answer comes from the node
        // check in FlowRunSupDomainService.
        DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(taskId);
        if (taskObj == null) {
            return true;
        }
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
        // 角色不存在的话, 检查节点
        if (roles != null && roles.length > 0) {
            // 角色更小的时候
            return false;
        }
        // 获取节点
        return new FlowRunSupDomainService().queryIsFirstNode(taskId);
    }

    /***
     * 描述: 由当前角色获取小于当前流转顺序的角色的流程实例
     * 
     * @param flowRuRoleId 流程实例角色id
     * @return DynamicObject[] 流程实例的角色
     */
    public DynamicObject[] queryLessThanRoleSortRoles(Long flowRuRoleId) {
        return new FlowRunSupDomainService().queryLessThanRoleSortRoles(flowRuRoleId);
    }

    /***
     * 描述: 获取节点的类型
     * 
     * @param taskId 任务ID
     * @return boolean true: 交叉类型 false: 不是交叉类型
     */
    public Boolean isCrossNodeOfPreRole(Long taskId) {
        // Tells whether the role or node just before this task was a cross type. It returns false
        // when the task is missing or the earlier role or node cannot be loaded.
        DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(taskId);
        if (taskObj == null) {
            return false;
        }

        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
        // 角色不存在的话, 检查节点
        if (roles != null && roles.length > 0) {
            // When earlier roles exist, the first non-null one decides through its iscrossrole
            // flag, and the remaining roles are not looked at.
            for (DynamicObject role : roles) {
                if (role != null) {
                    return role.getBoolean("iscrossrole");
                }
            }
        } else {
            long procId = taskObj.getLong("flowruproc.id");

            int index = taskObj.getInt("flowrunode.index");

            // With no earlier role, node index 1 has no node before it, so its own iscrossnode
            // flag is returned. For any later index the node one position back is used; for
            // example, index 3 reads the node with index 2 in the same process.
            if (index == 1) {
                long ruNodeId = taskObj.getLong("flowrunode.id");
                DynamicObject ruNodeDy = new FlowRuNodeEntityService().queryRuNodeByPk(ruNodeId);
                if (ruNodeDy != null) {
                    return ruNodeDy.getBoolean("iscrossnode");
                }
            } else {
                // 查询上一个节点的实例
                DynamicObject ruNodeDy = new FlowRuNodeEntityService().queryRuNodeByIndex(procId, index - 1);
                if (ruNodeDy != null) {
                    return ruNodeDy.getBoolean("iscrossnode");
                }
            }

        }
        return false;
    }

    /**
     * 保存评估对象调整记录
     *
     * @param dyObjs 批量保存的对象
     */
    public void saveEvalAdjRecord(DynamicObjectCollection dyObjs) {
        // Upserts adjustment records for a batch of grid rows, one record per flow task. Records
        // that already exist are updated in place, and the rest are created with full references.
        List<DynamicObject> adjRecordList = new ArrayList<>(10);
        List<Long> taskIdList = dyObjs.stream().map(obj -> obj.getLong("flowrutask.id")).collect(Collectors.toList());
        // Rollback marks on the tasks are cleared before any record is written.
        resetRollBackedMark(taskIdList);

        // Rows are keyed by task id. If two rows carry the same task, the later row supplies the
        // values.
        Map<Long, DynamicObject> taskDyObjMap =
            dyObjs.stream().collect(Collectors.toMap(x -> x.getLong("flowrutask.id"), Function.identity(), (v1, v2) -> {
                return v2;
            }));

        QFilter adjRecordFilter = new QFilter("flowrutask", QCP.in, taskIdList);
        Long userId = UserServiceHelper.getCurrentUserId();

        // 已存在的任务
        DynamicObject[] adjRecordObjs = new EvalAdjustmentEntityService().query(
            "batcs, atcs, atv, ins, batcl, atcl, actevalobj, activity,  " + "flowrutask, flowruproc, flowrunode, "
                + "flowrurole, creator, createtime, modifier, modifytime",
            new QFilter[] {adjRecordFilter});

        // These task ids already have a record. The insert loop below skips them so that no second
        // record is created for the same task.
        List<Long> existObjTaskIdList =
            Arrays.asList(adjRecordObjs).stream().map(obj -> obj.getLong("flowrutask.id")).collect(Collectors.toList());

        // Each existing record takes scores, note and levels from the matching row and gets a new
        // modifier and time. The creator and creation time stay unchanged.
        for (DynamicObject adjRecordObj : adjRecordObjs) {

            Long taskId = adjRecordObj.getLong("flowrutask.id");
            DynamicObject adjObj = taskDyObjMap.get(taskId);

            adjRecordObj.set("batcs", adjObj.getBigDecimal("batcs", true));
            adjRecordObj.set("atv", adjObj.getBigDecimal("atv", true));
            adjRecordObj.set("atcs", adjObj.getBigDecimal("atcs", true));
            adjRecordObj.set("ins", adjObj.getString("ins"));
            adjRecordObj.set("batcl", adjObj.getString("batcl"));
            adjRecordObj.set("atcl", adjObj.getString("atcl"));
            adjRecordObj.set("modifier", userId);
            adjRecordObj.set("modifytime", new Date());

        }
        // Existing records are saved only when there are any, and as one batch.
        if (adjRecordObjs.length > 0) {
            new EvalAdjustmentEntityService().save(adjRecordObjs);
        }

        for (DynamicObject dyObj : dyObjs) {
            Long taskId = dyObj.getLong("flowrutask.id");
            if (existObjTaskIdList.contains(taskId)) { // 已存在的任务不需要保存, 修改即可
                continue;
            }
            // Each new record gets a fresh id for epa_objadjrecord before it is filled.
            Long rowareainsId = DBServiceHelper.genLongIds("epa_objadjrecord", 1)[0];
            DynamicObject adjRecordObj = new EvalAdjustmentEntityService().generateEmptyDynamicObject();
            adjRecordObj.set("id", rowareainsId);
            DynamicObject taskObj = dyObj.getDynamicObject("flowrutask");

            DynamicObject actEvalObj = dyObj.getDynamicObject("actevalobj");

            adjRecordObj.set("batcs", dyObj.getBigDecimal("batcs", true));
            adjRecordObj.set("atv", dyObj.getBigDecimal("atv", true));
            adjRecordObj.set("atcs", dyObj.getBigDecimal("atcs", true));
            adjRecordObj.set("ins", dyObj.getString("ins"));
            adjRecordObj.set("batcl", dyObj.getString("batcl"));
            adjRecordObj.set("atcl", dyObj.getString("atcl"));
            // 填写的业务上的信息
            adjRecordObj.set("actevalobj", actEvalObj.getLong("id"));
            // The activity is taken from the row's evaluation object, so that object must be
            // loaded with its activity reference.
            adjRecordObj.set("activity", actEvalObj.getLong("activity.id"));

            // The process, node and role references are read off the row's flowrutask object. The
            // row must therefore carry a loaded task, not just its id.
            adjRecordObj.set("flowrutask", taskObj.getLong("id"));
            adjRecordObj.set("flowruproc", taskObj.getLong("flowruproc.id"));
            adjRecordObj.set("flowrunode", taskObj.getLong("flowrunode.id"));
            adjRecordObj.set("flowrurole", taskObj.getLong("flowrurole.id"));

            adjRecordObj.set("creator", userId);
            adjRecordObj.set("createtime", new Date());
            adjRecordObj.set("modifier", userId);
            adjRecordObj.set("modifytime", new Date());

            adjRecordList.add(adjRecordObj);
        }

        // All newly built records are saved in one call after the loop.
        new EvalAdjustmentEntityService().save(adjRecordList.toArray(new DynamicObject[adjRecordList.size()]));
    }

    /**
     * Hands the task ids to FlowRuProcDomainService to clear their rolled-back flag, and returns
     * that call's result.
     */
    public boolean resetRollBackedMark(List<Long> taskIdList) {
        return new FlowRuProcDomainService().resetRollBackedMark(taskIdList);
    }

    /**
     * Reaches the run process through the task and returns it with all fields. The task must
     * exist.
     */
    public DynamicObject queryFlowRuProcByTaskId(Long taskId) {
        QFilter taskFilter = new QFilter("id", "=", taskId);
        DynamicObject taskObj = new FlowRuTaskEntityService().queryOne("flowruproc", new QFilter[] {taskFilter});

        QFilter flowruprocFilter = new QFilter("id", "=", taskObj.getLong("flowruproc.id"));
        return new FlowRuProcEntityService().queryOne(new QFilter[] {flowruprocFilter});
    }

    /**
     * Returns status codes keyed by task id. A null or empty input gives an empty map without
     * querying, and duplicate rows resolve to the last one.
     */
    public Map<Long, String> queryTaskStatusMap(List<Long> selectedTaskIdList) {
        Map<Long, String> taskStatusMap = new HashMap<>(16);
        if (selectedTaskIdList == null || selectedTaskIdList.isEmpty()) {
            return taskStatusMap;
        }
        QFilter filter = new QFilter("id", "in", selectedTaskIdList);
        DynamicObject[] taskObjs = new FlowRuTaskEntityService().query("taskstatus", new QFilter[] {filter});
        taskStatusMap = Arrays.asList(taskObjs).stream().collect(
            Collectors.toMap(x -> x.getLong("id"), y -> y.getString("taskstatus"), (v1, v2) -> v2));
        return taskStatusMap;
    }

    /**
     * Submits the tasks through FlowRuProcDomainService and returns its per-task result map.
     */
    public Map<Long, Boolean> submitTask(List<Long> taskIdList) {
        return new FlowRuProcDomainService().submitTask(taskIdList);
    }

    /**
     * Rolls the tasks back with the given reason as one batch and returns the validation result
     * from FlowRuSecondDomainService.
     */
    public FlowValidateResultBo rejectTask(List<Long> taskIdList, String reason) {
        return new FlowRuSecondDomainService().batchRollbackTasks(taskIdList, reason);
    }

    /**
     * 用调整记录更新被考核对象的分数和等级
     *
     * @param taskIdList 任务id
     */
    public void updateActEvalObjInfo(List<Long> taskIdList) {
        // Only the first task is used to find the form, so every task in the list is expected to
        // belong to the same activity. An empty list fails on this first access.
        Long taskId = taskIdList.get(0);

        QFilter taskFilter = new QFilter("id", "=", taskId);
        DynamicObject flowruTaskObj = new FlowRuTaskEntityService().queryOne("activity", new QFilter[] {taskFilter});

        // 获取考核活动信息信息
        QFilter activityFilter = new QFilter("id", "=", flowruTaskObj.getLong("activity"));
        DynamicObject activityObj =
            new AssessActivityEntityService().queryOne("assessform", new QFilter[] {activityFilter});

        // 获取考核表单信息
        Long assessFormId = activityObj.getLong("assessform.id");
        QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
        DynamicObject assessFormObj = new AssessFormEntityService()
            .queryOne("scoresystem, evalway, numaccuracy, scaletype, sumperflevel ", new QFilter[] {assessFormFilter});
        // numaccuracy and scaletype decide how the final score (sop) is rounded further down.
        int numaccuracy = assessFormObj.getInt("numaccuracy");
        String scaleType = assessFormObj.getString("scaletype");
        QFilter adjRecordFilter = new QFilter("flowrutask", QCP.in, taskIdList);
        DynamicObject[] adjRecordObjs = new EvalAdjustmentEntityService().query(
            "batcs, atcs, atv, ins, batcl, atcl, actevalobj, activity, " + "flowrutask, flowruproc, flowrunode, "
                + "flowrurole",
            new QFilter[] {adjRecordFilter});

        // Records are keyed by evaluation object. When several tasks adjust the same object,
        // whichever record the query returns later supplies the score.
        List<Long> actevalobjIdList = Arrays.asList(adjRecordObjs).stream()
            .map(obj -> obj.getLong("actevalobj.id")).collect(Collectors.toList());

        Map<Long, DynamicObject> adjRecordMap = Arrays.asList(adjRecordObjs).stream().collect(
            Collectors.toMap(x -> x.getLong("actevalobj.id"), Function.identity(), (v1, v2) -> v2));
        QFilter evalObjFilter = new QFilter("id", "in", actevalobjIdList);

        DynamicObject[] actEvalObjs =
            new ActivityEvaluationObjectEntityService().query(
                "atcs, atcl, soat, leveloat, soatsource, soac, loac, sop, lop, "
                    + "sopsource, fsop, flop, fsopsource, modifier, modifytime",
                new QFilter[] {evalObjFilter});

        // Every score field of the object receives the adjusted score, and the source markers show
        // that it came from atcs. The object must have a matching record in the map.
        for (DynamicObject actEvalObj : actEvalObjs) {
            Long actEvalObjId = actEvalObj.getLong("id");
            DynamicObject adjRecordObj = adjRecordMap.get(actEvalObjId);

            BigDecimal atcs = adjRecordObj.getBigDecimal("atcs", true);
            String atcl = adjRecordObj.getString("atcl");

            // sop and fsop get the score rounded to numaccuracy decimals with the rounding mode
            // ScalaTypeEnum gives for the form's scaletype. For example, numaccuracy 2 turns
            // 85.456 into a two-decimal value. A null score stays null.
            actEvalObj.set("atcs", atcs);
            actEvalObj.set("soat", atcs);
            actEvalObj.set("soatsource", "atcs");
            actEvalObj.set("soac", atcs);

            actEvalObj.set("sopsource", "soac");
            BigDecimal sop = atcs == null ? null
                : atcs.setScale(numaccuracy, ScalaTypeEnum.get(scaleType).getType());
            actEvalObj.set("sop", sop);
            actEvalObj.set("fsop", sop);
            // The level fields are overwritten only when the record has a non-empty atcl. An empty
            // adjusted level keeps the object's earlier levels.
            if (!HRStringUtils.isEmpty(atcl)) {
                actEvalObj.set("atcl", atcl);
                actEvalObj.set("lop", atcl);
                actEvalObj.set("loac", atcl);
                actEvalObj.set("leveloat", atcl);
                actEvalObj.set("flop", atcl);
            }
            actEvalObj.set("fsopsource", "sop");
            actEvalObj.set("modifier", UserServiceHelper.getCurrentUserId()); // 修改人
            actEvalObj.set("modifytime", new Date()); // 修改时间
        }
        // All updated objects are saved in one batch.
        new ActivityEvaluationObjectEntityService().save(actEvalObjs);
    }

    /**
     * 特殊指标不评估分数 导入用 批量计算分数
     *
     * @param taskIdList 任务id
     */
    public void adjActEvalObjScoreByImportInd(List<Long> taskIdList) {
        // Recalculates a chain of adjustments for one evaluation object after import. The tasks
        // are taken in node order, and each adjusted score becomes the next task's starting score.
        // The last task's result is written back to the object.
        if (taskIdList == null || taskIdList.isEmpty()) {
            return;
        }
        QFilter adjRecordFilter = new QFilter("flowrutask", QCP.in, taskIdList);

        EvalAdjustmentEntityService EVAL_ADJUSTMENT_ENTITY_SERVICE = new EvalAdjustmentEntityService();

        // 查询 调整记录
        DynamicObject[] adjRecordObjs = EVAL_ADJUSTMENT_ENTITY_SERVICE.query(
            "batcs, atcs, atv, ins, batcl, atcl, actevalobj, assessyear, assessperiod,"
                + " activity, perforg, flowrutask, flowruproc, flowrunode, flowrurole",
            new QFilter[] {adjRecordFilter});

        QFilter taskFilter = new QFilter("id", QCP.in, taskIdList);
        FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = new FlowRuTaskEntityService();
        // Tasks are read sorted by node index, and taskIdList is rebuilt from this result. The
        // chain therefore follows node order, and ids with no task row drop out.
        DynamicObject[] flowruTaskObjs = FLOW_RU_TASK_ENTITY_SERVICE.query("id, activity, flowrunode.index",
            new QFilter[] {taskFilter}, "flowrunode.index asc");
        if (flowruTaskObjs == null || flowruTaskObjs.length <= 0) {
            return;
        }

        taskIdList =
            Arrays.stream(flowruTaskObjs).map(obj -> obj.getLong("id")).collect(Collectors.toList());

        // 获取考核方案节点
        DynamicObject flowruTaskObj = flowruTaskObjs[0];
        // 获取考核活动信息信息
        QFilter activityFilter = new QFilter("id", QCP.equals, flowruTaskObj.getLong("activity"));
        AssessActivityEntityService ASSESS_ACTIVITY_ENTITY_SERVICE = new AssessActivityEntityService();
        DynamicObject activityObj =
            ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("assessform", new QFilter[] {activityFilter});

        // 获取考核表单信息
        Long assessFormId = activityObj.getLong("assessform.id");
        QFilter assessFormFilter = new QFilter("id", QCP.equals, assessFormId);
        // 考核方案的绩效等级
        AssessFormEntityService ASSESS_FORM_ENTITY_SERVICE = new AssessFormEntityService();
        // Form settings supply the score system, rounding and total-score level used below.
        DynamicObject assessFormObj = ASSESS_FORM_ENTITY_SERVICE.queryOne(
            "allowexceedupper, allowexceedlower,limitmaxscore, limitminscore, scoresystem, evalway, numaccuracy, scaletype, sumconf, sumperflevel ",
            new QFilter[] {assessFormFilter});

        // 评分体系
        Long scoreSystemId = assessFormObj.getLong("scoresystem.id");

        // Without adjustment records nothing is changed. This check comes after the form lookups,
        // so those still run.
        if (adjRecordObjs == null || adjRecordObjs.length <= 0) {
            return;
        }

        // The score range comes from the first record's evaluation object. All records are treated
        // as adjustments of that one object.
        Long actEvalObjId = adjRecordObjs[0].getLong("actevalobj.id");

        Map<String, BigDecimal> scoreRangeMap = getScoreRangeMap(actEvalObjId);
        BigDecimal minScore = scoreRangeMap.get("minscore");
        BigDecimal maxScore = scoreRangeMap.get("maxscore");

        // The score-map row is looked up only when the form has a total-score level. Without it,
        // or with no row for this score system, scoreMapDy stays null, every derived level is "",
        // and existing levels are kept.
        DynamicObject sumperflevelObj = assessFormObj.getDynamicObject("sumperflevel");
        // 等级关联的总分等级
        DynamicObject scoreMapDy = null;
        if (!HRObjectUtils.isEmpty(sumperflevelObj)) {
            Long sumPerfLevelId = assessFormObj.getLong("sumperflevel.id");
            PerfLevelEntityService PERF_LEVEL_ENTITY = new PerfLevelEntityService();
            DynamicObject sumPerfLevel = PERF_LEVEL_ENTITY.loadSingle(sumPerfLevelId);
            DynamicObjectCollection scoreMapEntry = sumPerfLevel.getDynamicObjectCollection("scoremapentryentity");
            scoreMapDy = scoreMapEntry.stream()
                .filter(scoreMap -> scoreMap.getLong("scoresystem.id") == scoreSystemId).findFirst().orElse(null);
        }

        Long actevalobjId = Arrays.asList(adjRecordObjs).stream()
            .map(obj -> obj.getLong("actevalobj.id")).collect(Collectors.toList()).stream().findFirst().orElse(null);
        // Records are keyed by task so the loop can visit them in node order. Every task in the
        // list is expected to have a record here.
        Map<Long, DynamicObject> adjRecordMap = Arrays.asList(adjRecordObjs).stream()
            .collect(Collectors.toMap(x -> x.getLong("flowrutask.id"), Function.identity(), (v1, v2) -> v2));
        QFilter evalObjFilter = new QFilter("id", QCP.equals, actevalobjId);

        ActivityEvaluationObjectEntityService EPA_ACTEVALOBJ_SERVICE = new ActivityEvaluationObjectEntityService();
        DynamicObject actEvalObj = EPA_ACTEVALOBJ_SERVICE.queryOne(
            "atcs, atcl, soat, leveloat, soatsource, soac, loac, sop, lop, "
                + "sopsource, fsop, flop, fsopsource, modifier, modifytime",
            new QFilter[] {evalObjFilter});

        if (HRObjectUtils.isEmpty(actEvalObj)) {
            return;
        }
        // The chain starts from the object's current adjusted score, not from any record's batcs.
        BigDecimal batcs = actEvalObj.getBigDecimal("atcs", true);
        BigDecimal finalAtcs = null;
        String finalAtcl = "";
        List<DynamicObject> newAdjRecordList = new ArrayList<>(10);
        // Worked chain: start 80, first task atv 5, second atv -3, range [0,100]. The first task
        // stores batcs 80 and atcs 85, the second batcs 85 and atcs 82, and 82 becomes the final
        // score. If maxscore were 84, the first would become 84 and the second 81.
        for (Long tId : taskIdList) { // 循环调整记录
            DynamicObject adjRecordObj = adjRecordMap.get(tId);
            BigDecimal atv = adjRecordObj.getBigDecimal("atv", true);
            // A null or zero atv leaves the score as it is.
            BigDecimal atcs = (atv == null || atv.compareTo(BigDecimal.ZERO) == 0) ? batcs
                : ActivityNoEvalCalUtils.add(batcs, atv);
            // The result is clamped into the range from getScoreRangeMap, first the lower bound
            // and then the upper. A null score skips both checks.
            if (atcs != null && minScore != null && atcs.compareTo(minScore) < 0) {
                atcs = minScore;
            }
            if (atcs != null && maxScore != null && atcs.compareTo(maxScore) > 0) {
                atcs = maxScore;
            }
            // The level before adjustment is derived from the incoming score and overwritten on
            // every record, even when it is empty.
            String batcl = calculatAdjImpScore(scoreMapDy, batcs);
            adjRecordObj.set("batcs", batcs);
            adjRecordObj.set("batcl", batcl);

            adjRecordObj.set("atcs", atcs);
            String atcl = calculatAdjImpScore(scoreMapDy, atcs);
            // The adjusted level is stored only when one was derived. finalAtcl still follows the
            // last task even if its level was empty.
            if (StringUtils.isNotEmpty(atcl)) {
                adjRecordObj.set("atcl", atcl);
            }
            finalAtcs = atcs;
            finalAtcl = atcl;
            newAdjRecordList.add(adjRecordObj);

            // This task's adjusted score becomes the next task's score before adjustment.
            batcs = atcs;

        }

        // 更新全部
        EVAL_ADJUSTMENT_ENTITY_SERVICE.save(newAdjRecordList.toArray(new DynamicObject[newAdjRecordList.size()]));

        // 更新被考核人表 以最后一个任务的分数为最终分
        actEvalObj.set("atcs", finalAtcs);
        // The object mirrors the last task's result into all its score fields, as
        // updateActEvalObjInfo does for a single record.
        actEvalObj.set("soat", finalAtcs);
        actEvalObj.set("soatsource", "atcs");
        actEvalObj.set("soac", finalAtcs);
        // numaccuracy is read as a string and parsed, so it must hold a whole number.
        String numAccuracy = assessFormObj.getString("numaccuracy");
        String scaleType = assessFormObj.getString("scaletype");
        BigDecimal sop = finalAtcs == null ? null
            : finalAtcs.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType());
        actEvalObj.set("sop", sop);
        actEvalObj.set("sopsource", "soac");
        actEvalObj.set("fsop", sop);
        // Levels on the object change only when the last task produced one.
        if (StringUtils.isNotEmpty(finalAtcl)) {
            actEvalObj.set("atcl", finalAtcl);
            actEvalObj.set("leveloat", finalAtcl);
            actEvalObj.set("loac", finalAtcl);
            actEvalObj.set("lop", finalAtcl);
            actEvalObj.set("flop", finalAtcl);
        }
        actEvalObj.set("fsopsource", "sop");
        actEvalObj.set("modifier", UserServiceHelper.getCurrentUserId()); // 修改人
        actEvalObj.set("modifytime", new Date()); // 修改时间

        // The adjustment records were saved before this point, so the object is written after its
        // records.
        EPA_ACTEVALOBJ_SERVICE.saveOne(actEvalObj);

    }

    /**
     * Uses the same band rules as calculateLevel, but takes an already resolved score-map row. It
     * returns "" (never null) when the row or score is missing, when levelscoremap is "20", or
     * when no band matches.
     */
    private String calculatAdjImpScore(DynamicObject scoreMapDy, BigDecimal atcs) {
        if (scoreMapDy == null || atcs == null) {
            return "";
        }

        String levelScoreMap = scoreMapDy.getString("levelscoremap");
        if (HRStringUtils.equals(levelScoreMap, "20")) {
            return "";
        }
        DynamicObjectCollection scoreLevelMapEntry = scoreMapDy.getDynamicObjectCollection("scoresubentryentity");
        for (DynamicObject scoreLevelMap : scoreLevelMapEntry) {
            BigDecimal maxScore = scoreLevelMap.getBigDecimal("maxscore");
            String scoreMaxOperation = scoreLevelMap.getString("scoremaxoperation");
            String scoreMinOperation = scoreLevelMap.getString("scoreminoperation");
            BigDecimal minScore = scoreLevelMap.getBigDecimal("minscore");
            // 为0 是没填写
            boolean maxCompare = true;
            // As in calculateLevel, a zero bound is left open, "10" makes a bound strict and "20"
            // makes it inclusive. For example, minscore 60 under "10" rejects 60 and accepts
            // 60.01.
            if (maxScore != null && maxScore.compareTo(BigDecimal.ZERO) != 0) {
                if (HRStringUtils.equals(scoreMaxOperation, "10")) {
                    maxCompare = maxScore.compareTo(atcs) > 0;
                } else if (HRStringUtils.equals(scoreMaxOperation, "20")) {
                    maxCompare = maxScore.compareTo(atcs) >= 0;
                }
            }
            boolean minCompare = true;
            if (minScore != null && minScore.compareTo(BigDecimal.ZERO) != 0) {
                if (HRStringUtils.equals(scoreMinOperation, "10")) {
                    minCompare = atcs.compareTo(minScore) > 0;
                } else if (HRStringUtils.equals(scoreMinOperation, "20")) {
                    minCompare = atcs.compareTo(minScore) >= 0;
                }
            }
            if (maxCompare && minCompare) {
                return scoreLevelMap.getString("seq");
            }

        }

        return "";
    }

    /**
     * Returns the process-definition node entry for the task's node, which carries the adjustment
     * score limits. Plain (original) rows keep the lookups light. It gives null if no entry
     * matches the node's definition.
     */
    public DynamicObject queryAdjustScoreByTaskId(Long taskId) {
        QFilter taskFilter = new QFilter("id", "=", taskId);
        DynamicObject flowruTaskObj =
            new FlowRuTaskEntityService().queryOriginalOne("id, flowruproc.id, flowrunode.id", new QFilter[] {
                taskFilter});

        // 获取流程实例
        QFilter flowruprocFilter = new QFilter("id", "=", flowruTaskObj.getLong("flowruproc.id"));
        DynamicObject flowruprocObj =
            new FlowRuProcEntityService().queryOriginalOne("id, defproc.id", new QFilter[] {flowruprocFilter});

        // 获取流程节点实例
        QFilter flowrunodeFilter = new QFilter("id", "=", flowruTaskObj.getLong("flowrunode.id"));
        DynamicObject flowrunodeObj =
            new FlowRuNodeEntityService().queryOriginalOne("id, flownodedef.id", new QFilter[] {flowrunodeFilter});

        // 获取流程定义实例
        QFilter defprocFilter = new QFilter("id", "=", flowruprocObj.getLong("defproc.id"));
        DynamicObject defprocObj = new FlowDefProcEntityService()
            .queryOne("name, index, nodeentry.id, nodeentry.adjusetscorelowerlimit, nodeentry.adjustscoreuplimit",
                new QFilter[] {defprocFilter});

        DynamicObjectCollection defNodeConfig = defprocObj.getDynamicObjectCollection("nodeentry");
        DynamicObject defnodeObj = defNodeConfig.stream()
            .filter(obj -> flowrunodeObj.getLong("flownodedef.id") == obj.getLong("id")).findFirst()
            .orElse(null);

        return defnodeObj;

    }

    /**
     * 调整界面人员信息字段配置
     *
     * @param taskId 任务ID
     * @return 人员信息字段配置
     */
    public List<Map<String, Object>> queryAdjPersonInfoFields(Long taskId) {
        // Builds the personnel-info columns of the adjustment page from the dynamic permissions on
        // the form's employee-info area. Visible fields come in area-field index order, and two
        // hidden sort columns are always appended.
        List<Map<String, Object>> personInfoFieldsList = new ArrayList<>(10);

        // 获取任务信息
        QFilter taskFilter = new QFilter("id", QCP.equals, taskId);
        DynamicObject flowruTaskObj = new FlowRuTaskEntityService()
            .queryOne("activity, flowruproc, flowrunode", new QFilter[] {taskFilter});

        // 获取考核活动信息信息
        QFilter activityFilter = new QFilter("id", QCP.equals, flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = new AssessActivityEntityService()
            .queryOne("assessform, dynamicpermission", new QFilter[] {activityFilter});

        // 获取考核表单信息
        Long assessFormId = activityObj.getLong("assessform.id");
        QFilter assessFormFilter = new QFilter("id", QCP.equals, assessFormId);
        DynamicObject assessFormObj =
            new AssessFormEntityService().queryOne("empinfoconf", new QFilter[] {assessFormFilter});
        // The form's employee-info config id is the area-page instance that permission entries
        // must match.
        long empInfoIdId = assessFormObj.getLong("empinfoconf");

        // 获取流程节点实例
        QFilter nodeFilter = new QFilter("id", QCP.equals, flowruTaskObj.getLong("flowrunode.id"));

        DynamicObject nodeObj =
            new FlowRuNodeEntityService().queryOne("name, flownodedef, index", new QFilter[] {nodeFilter});

        // 获取节点权限配置实例
        Map<Long, Map<String, Boolean>> areaFieldPermMap = new HashMap<>(16);
        Long newProcPermId = activityObj.getLong("dynamicpermission.id");// 动态权限的值
        DynPermissionConfigService dynamicObjectCollection = new DynPermissionConfigService();
        long flowNodeDefId = nodeObj.getLong("flownodedef.id");
        List<Long> flowNodeIdList = new ArrayList<>(10);
        flowNodeIdList.add(flowNodeDefId);
        DynamicPermissionConfigVO dynamicPermissions =
            dynamicObjectCollection.getDynamicPermissions(newProcPermId, flowNodeIdList);
        if (dynamicPermissions != null) {
            Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissions.getContentAreaEntriesMap();
            if (contentAreaEntriesMap != null) {
                List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(flowNodeDefId);
                if (contentAreaEntries != null) {
                    for (ContentAreaEntry contentAreaEntry : contentAreaEntries) {
                        if (contentAreaEntry == null) {
                            continue;
                        }
                        // A null area-page id becomes 0. It then matches only if the form's config
                        // id is also 0.
                        Long areaPageInsId = contentAreaEntry.getAreapageInsId() == null ? 0L
                            : contentAreaEntry.getAreapageInsId();
                        if (empInfoIdId != areaPageInsId) {
                            continue;
                        }

                        List<ContentFieldEntry> fieldEntries = contentAreaEntry.getFieldEntries();
                        Boolean areaDisplay =
                            contentAreaEntry.getAreaDisplay() == null ? false : contentAreaEntry.getAreaDisplay();
                        // Here a hidden matching area ends the scan with break, so later area
                        // entries are not read. The summary lookups use continue at this point.
                        if (areaDisplay != null && !areaDisplay) {
                            break;
                        }

                        if (fieldEntries == null) {
                            continue;
                        }

                        for (ContentFieldEntry fieldEntry : fieldEntries) {
                            if (fieldEntry == null) {
                                continue;
                            }

                            Long areaFieldId = fieldEntry.getAreaFieldId();
                            Boolean fieldDisplay =
                                fieldEntry.getFieldDisplay() == null ? false : fieldEntry.getFieldDisplay();
                            Boolean fieldModify =
                                fieldEntry.getFieldModify() == null ? false : fieldEntry.getFieldModify();
                            Boolean fieldMustInput =
                                fieldEntry.getFieldMustInput() == null ? false : fieldEntry.getFieldMustInput();
                            Map<String, Boolean> procPermItemMap = new HashMap<>(16);
                            procPermItemMap.put("fielddisplayitem", fieldDisplay);
                            procPermItemMap.put("fieldmustinputitem", fieldMustInput);
                            procPermItemMap.put("fieldmodifyitem", fieldModify);

                            areaFieldPermMap.put(areaFieldId, procPermItemMap);
                        }

                    }
                }
            }

        }

        // The insertion-ordered map keeps the index order of the query below, and that order
        // becomes the column order.
        Map<String, Object> procPermMap = new LinkedHashMap<>(16);// 有序

        if (areaFieldPermMap != null) {
            Set<Long> areaFieldIdSet = areaFieldPermMap.keySet();
            QFilter filter = new QFilter("id", "in", areaFieldIdSet);
            // Area fields are sorted by their index.
            DynamicObject[] fieldArr = new AreaFieldEntityService()
                .queryOriginalArray("id,number", new QFilter[] {filter}, "index");
            if (fieldArr != null) {
                for (DynamicObject fieldDy : fieldArr) {
                    if (fieldDy != null) {
                        String number = fieldDy.getString("number");
                        long areaFieldId = fieldDy.getLong("id");
                        Map<String, Boolean> permMap = areaFieldPermMap.get(areaFieldId);
                        // Numbers are used as keys directly, with no aliasing, so only the exact
                        // numbers handled in the switch below produce columns.
                        procPermMap.put(number, permMap);
                    }
                }

            }

        }

        // 整理
        Iterator<Map.Entry<String, Object>> iterator = procPermMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            if (next == null) {
                continue;
            }
            String key = next.getKey();
            @SuppressWarnings("unchecked")
            Map<String, Boolean> permObj = (Map<String, Boolean>)next.getValue();
            Boolean fielddisplayitem = permObj.get("fielddisplayitem");

            Boolean fieldmustinputitem = permObj.get("fieldmustinputitem");
            Boolean fieldmodifyitem = permObj.get("fieldmodifyitem");
            // Hidden fields add no column. Visible ones copy their must-input flag and get lock
            // set to the inverse of modify.
            if (!fielddisplayitem) {
                continue;
            }
            // Each known number gives a column with a fixed proptype (multi-language text, plain
            // text). Numbers not listed are skipped without error.
            switch (key) {
                case "name": {
                    Map<String, Object> nameField = new HashMap<>(16);
                    nameField.put("id", "name");
                    nameField.put("name",
                        ResManager.loadKDString("姓名", "ActEvalObjAdjDomainService_9", "opmc-epa-business"));
                    nameField.put("key", "name");
                    nameField.put("proptype", FieldTypeEnum.MuliLangText);
                    nameField.put("mustinput", fieldmustinputitem);
                    nameField.put("visible", fielddisplayitem);
                    nameField.put("lock", !fieldmodifyitem);

                    personInfoFieldsList.add(nameField);
                    break;
                }
                case "number": {
                    Map<String, Object> numberField = new HashMap<>(16);
                    numberField.put("id", "number");
                    numberField.put("name",
                        ResManager.loadKDString("工号", "ActEvalObjAdjDomainService_10", "opmc-epa-business"));
                    numberField.put("key", "number");
                    numberField.put("proptype", FieldTypeEnum.Text);
                    numberField.put("mustinput", fieldmustinputitem);
                    numberField.put("visible", fielddisplayitem);
                    numberField.put("lock", !fieldmodifyitem);

                    personInfoFieldsList.add(numberField);
                    break;
                }
                case "adminorg": {
                    Map<String, Object> adminOrgField = new HashMap<>(16);
                    adminOrgField.put("id", "adminorg");
                    adminOrgField.put("name",
                        ResManager.loadKDString("行政组织", "ActEvalObjAdjDomainService_11", "opmc-epa-business"));
                    adminOrgField.put("key", "adminorg");
                    adminOrgField.put("proptype", FieldTypeEnum.MuliLangText);
                    adminOrgField.put("mustinput", fieldmustinputitem);
                    adminOrgField.put("visible", fielddisplayitem);
                    adminOrgField.put("lock", !fieldmodifyitem);

                    personInfoFieldsList.add(adminOrgField);
                    break;
                }
                case "position": {
                    Map<String, Object> positionField = new HashMap<>(16);
                    positionField.put("id", "position");
                    positionField.put("name",
                        ResManager.loadKDString("岗位", "ActEvalObjAdjDomainService_12", "opmc-epa-business"));
                    positionField.put("key", "position");
                    positionField.put("proptype", FieldTypeEnum.MuliLangText);
                    positionField.put("mustinput", fieldmustinputitem);
                    positionField.put("visible", fielddisplayitem);
                    positionField.put("lock", !fieldmodifyitem);
                    personInfoFieldsList.add(positionField);
                    break;
                }
                case "job": {
                    Map<String, Object> jobField = new HashMap<>(16);
                    jobField.put("id", "job");
                    jobField.put("name",
                        ResManager.loadKDString("职位", "ActEvalObjAdjDomainService_13", "opmc-epa-business"));
                    jobField.put("key", "job");
                    jobField.put("proptype", FieldTypeEnum.MuliLangText);
                    jobField.put("mustinput", fieldmustinputitem);
                    jobField.put("visible", fielddisplayitem);
                    jobField.put("lock", !fieldmodifyitem);

                    personInfoFieldsList.add(jobField);
                    break;
                }
                case "joblevel": {
                    Map<String, Object> jobLevelField = new HashMap<>(16);
                    jobLevelField.put("id", "joblevel");
                    jobLevelField.put("name",
                        ResManager.loadKDString("职级", "ActEvalObjOverallDomainService_16", "opmc-epa-business"));
                    jobLevelField.put("key", "joblevel");
                    jobLevelField.put("proptype", FieldTypeEnum.MuliLangText);
                    jobLevelField.put("mustinput", fieldmustinputitem);
                    jobLevelField.put("visible", fielddisplayitem);
                    jobLevelField.put("lock", !fieldmodifyitem);

                    personInfoFieldsList.add(jobLevelField);
                    break;
                }
                case "jobseq": {
                    Map<String, Object> jobSeqField = new HashMap<>(16);
                    jobSeqField.put("id", "jobseq");
                    jobSeqField.put("name",
                        ResManager.loadKDString("职位序列", "ActEvalObjOverallDomainService_17", "opmc-epa-business"));
                    jobSeqField.put("key", "jobseq");
                    jobSeqField.put("proptype", FieldTypeEnum.MuliLangText);
                    jobSeqField.put("mustinput", fieldmustinputitem);
                    jobSeqField.put("visible", fielddisplayitem);
                    jobSeqField.put("lock", !fieldmodifyitem);

                    personInfoFieldsList.add(jobSeqField);
                    break;
                }
            }
        }

        // Both sort columns are added whatever the permissions say. They are hidden and locked, so
        // they can carry sort values without being shown.
        Map<String, Object> adminOrgIndexField = new HashMap<>(16); // 人员档案 行政组织 排序号
        adminOrgIndexField.put("id", "adminorgst");
        adminOrgIndexField.put("name",
            ResManager.loadKDString("行政组织排序码", "ActEvalObjAdjDomainService_14", "opmc-epa-business"));
        adminOrgIndexField.put("key", "adminorgst");
        adminOrgIndexField.put("proptype", FieldTypeEnum.Text);
        adminOrgIndexField.put("mustinput", false);
        adminOrgIndexField.put("visible", false);
        adminOrgIndexField.put("lock", true);
        personInfoFieldsList.add(adminOrgIndexField);

        Map<String, Object> positionIndexField = new HashMap<>(16); // 人员档案 岗位 排序号
        positionIndexField.put("id", "positionindex");
        positionIndexField.put("name",
            ResManager.loadKDString("岗位排序码", "ActEvalObjAdjDomainService_15", "opmc-epa-business"));
        positionIndexField.put("key", "positionindex");
        positionIndexField.put("proptype", FieldTypeEnum.Integer);
        positionIndexField.put("mustinput", false);
        positionIndexField.put("visible", false);
        positionIndexField.put("lock", true);
        personInfoFieldsList.add(positionIndexField);

        return personInfoFieldsList;
    }

    /**
     * Works out the allowed [minscore, maxscore] for an evaluation object from its form's
     * evasumlimit setting, using a chain from object to activity to form to score system.
     */
    public Map<String, BigDecimal> getScoreRangeMap(Long actEvalObjId) {
        Map<String, BigDecimal> scoreRangeMap = new HashMap<>(16);
        // Both bounds start at zero and stay zero when the form has no evasumlimit value.
        BigDecimal maxScore = BigDecimal.ZERO;
        BigDecimal minScore = BigDecimal.ZERO;

        QFilter actEvalObjFilter = new QFilter("id", QCP.equals, actEvalObjId);
        DynamicObject actEvalObj = new ActivityEvaluationObjectEntityService().queryOne(
            "activity, areaentry.areareg, areaentry.areains, areaentry.areaconf", new QFilter[] {actEvalObjFilter});
        // 评估活动
        Long activityId = actEvalObj.getLong("activity.id");

        // 考核活动
        QFilter activityFilter = new QFilter("id", QCP.equals, activityId);
        DynamicObject activityObj =
            new AssessActivityEntityService().queryOne("assessform", new QFilter[] {activityFilter});

        // 考核方案
        Long assessFormId = activityObj.getLong("assessform.id");

        QFilter assessFormFilter = new QFilter("id", QCP.equals, assessFormId);
        // 考核表单
        DynamicObject assessForm =
            new AssessFormEntityService().queryOne("scaletype, evasumlimit, limitmaxscore, limitminscore, "
                + "scoresystem, evalway, scorecalcway, numaccuracy, sumconf, sumperflevel", new QFilter[] {
                    assessFormFilter});

        Long scoreSystemId = assessForm.getLong("scoresystem.id"); // 评分体系

        // Null score-system bounds are read as zero. A missing score system leaves both at zero as
        // well.
        DynamicObject scoreSystemDy = new ScoreSystemEntityService().queryOne(scoreSystemId);
        BigDecimal maxSysScore = BigDecimal.ZERO;
        BigDecimal minSysScore = BigDecimal.ZERO;
        if (scoreSystemDy != null) {
            maxSysScore = scoreSystemDy.getBigDecimal("maxscore") == null ? BigDecimal.ZERO
                : scoreSystemDy.getBigDecimal("maxscore");
            minSysScore = scoreSystemDy.getBigDecimal("minscore") == null ? BigDecimal.ZERO
                : scoreSystemDy.getBigDecimal("minscore");
        }

        // NOT_LIMIT, and any value the switch does not list, give [-10000, 10000]. SUM_LIMIT uses
        // the score system's range, and APPOINT_SUM_LIMIT uses the form's limitminscore and
        // limitmaxscore, with null read as 0.
        String evasumlimitStr = assessForm.getString("evasumlimit");
        if (HRStringUtils.isNotEmpty(evasumlimitStr)) {
            EvaSumLimit evaSumLimit = EvaSumLimit.getEvaSumLimit(evasumlimitStr);
            switch (evaSumLimit) {
                case NOT_LIMIT:
                    minScore = new BigDecimal("-10000");
                    maxScore = new BigDecimal("10000");
                    break;
                case SUM_LIMIT:
                    minScore = minSysScore;
                    maxScore = maxSysScore;
                    break;
                case APPOINT_SUM_LIMIT:
                    maxScore = assessForm.getBigDecimal("limitmaxscore") == null ? BigDecimal.ZERO
                        : assessForm.getBigDecimal("limitmaxscore");
                    minScore = assessForm.getBigDecimal("limitminscore") == null ? BigDecimal.ZERO
                        : assessForm.getBigDecimal("limitminscore");
                    break;
                default:
                    minScore = new BigDecimal("-10000");
                    maxScore = new BigDecimal("10000");
            }
        }
        // The keys "maxscore" and "minscore" are what adjActEvalObjScoreByImportInd reads back.
        scoreRangeMap.put("maxscore", maxScore);
        scoreRangeMap.put("minscore", minScore);
        return scoreRangeMap;
    }

    /**
     * 根据id查询被考核对象
     *
     * @param actEvalObjId 被考核对象实例id
     * @return DynamicObject 被考核对象实例
     */
    public DynamicObject queryActEvalObjById(Long actEvalObjId) {
        // Loads one evaluation object with person, organisation, job, period, activity, area rows
        // and current adjusted score and level.
        QFilter actEvalObjFilter = new QFilter("id", QCP.equals, actEvalObjId);
        return new ActivityEvaluationObjectEntityService()
            .queryOne("id,  employee.name, employee.empnumber, employee.headsculpture, affiliateadminorg.id, "
                + "affiliateadminorg.name, perffilev.job.name,  perffilev.position.name, perforg.id,"
                + " assessyear, assessperiod, activity.id, activity.name, activity.period, activity.executescheme.name,"
                + " activity.executescheme.id, activityareaentry, areaentry.areareg, areaentry.areains,"
                + " areaentry.areaconf, atcs, atcl", new QFilter[] {actEvalObjFilter});

    }

    /**
     * 查询权限配置
     *
     * @param taskId 任务id
     * @return 权限配置
     */
    public Map<String, Object> queryAdjPermMap(Long taskId) {
        // Returns the permission flags for adjustscore, adjustrank and adjustdesc at the task's
        // node. Any missing entry is filled with all-false flags. If getProcPermMap returns
        // nothing at all, the result is an empty map, not three all-false entries.
        Map<String, Object> sumPermMap = new HashMap<>(16);
        // 获取任务信息
        QFilter taskFilter = new QFilter("id", QCP.equals, taskId);
        DynamicObject flowruTaskObj =
            new FlowRuTaskEntityService().queryOne("activity, flowrunode", new QFilter[] {taskFilter});

        // 获取考核活动信息信息
        QFilter activityFilter = new QFilter("id", QCP.equals, flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = new AssessActivityEntityService()
            .queryOne("assessform, dynamicpermission", new QFilter[] {activityFilter});

        // 获取考核表单信息
        Long assessFormId = activityObj.getLong("assessform.id");
        QFilter assessFormFilter = new QFilter("id", QCP.equals, assessFormId);
        DynamicObject assessFormObj = new AssessFormEntityService()
            .queryOne("evalway, numaccuracy, sumconf, sumperflevel ", new QFilter[] {assessFormFilter});

        // 获取考核表单汇总规则
        Long sumConfIdId = assessFormObj.getLong("sumconf");
        DynamicObject sumConfObj = new SumConfigEntityService().queryOne(sumConfIdId);

        // areafield: Map(number, DynamicObject)
        DynamicObjectCollection filedEntry = sumConfObj.getDynamicObjectCollection("entryentity");
        Map<String, DynamicObject> fieldMap = filedEntry.stream()
            .collect(Collectors.toMap(filedInfo -> filedInfo.getDynamicObject("areafield").getString("number"),
                Function.identity(), (v1, v2) -> v2));

        // 计算分数 评价方式
        EvalWayEnum.getEvalWay(assessFormObj.getString("evalway"));

        // 获取流程节点实例
        QFilter flowrunodeFilter = new QFilter("id", QCP.equals, flowruTaskObj.getLong("flowrunode.id"));
        DynamicObject flowrunodeObj =
            new FlowRuNodeEntityService().queryOne("name, flownodedef, index", new QFilter[] {flowrunodeFilter});

        // 评估调整权限
        Map<String, Object> procPermMap = getProcPermMap(activityObj, sumConfIdId, flowrunodeObj);
        // A null or empty entry is replaced by a new map with all three flags false, so callers
        // can read every flag without null checks once the map is non-empty.
        if (!procPermMap.isEmpty()) {
            Map<String, Boolean> atvMap = (Map<String, Boolean>)procPermMap.get("adjustscore");
            if (atvMap == null || atvMap.isEmpty()) {
                atvMap = new HashMap<>(16);
                atvMap.put("fielddisplayitem", false);
                atvMap.put("fieldmustinputitem", false);
                atvMap.put("fieldmodifyitem", false);
            }
            sumPermMap.put("adjustscore", atvMap);
            Map<String, Boolean> atclMap = (Map<String, Boolean>)procPermMap.get("adjustrank");
            if (atclMap == null || atclMap.isEmpty()) {
                atclMap = new HashMap<>(16);
                atclMap.put("fielddisplayitem", false);
                atclMap.put("fieldmustinputitem", false);
                atclMap.put("fieldmodifyitem", false);
            }
            sumPermMap.put("adjustrank", atclMap);
            Map<String, Boolean> insMap = (Map<String, Boolean>)procPermMap.get("adjustdesc");
            if (insMap == null || insMap.isEmpty()) {
                insMap = new HashMap<>(16);
                insMap.put("fielddisplayitem", false);
                insMap.put("fieldmustinputitem", false);
                insMap.put("fieldmodifyitem", false);
            }
            sumPermMap.put("adjustdesc", insMap);
        }

        return sumPermMap;
    }

    /**
     * @param perfLevelId 绩效等级id
     * @description 查询绩效等级组
     */
    public List<kd.bos.form.field.ComboItem> queryPerfLevelItemByRule(Long perfLevelId) {
        // Same conversion as queryPerfLevelByAssessForm, but it returns form-layer ComboItem
        // objects for callers that build form controls. An id of 0 gives an empty list.
        List<kd.bos.form.field.ComboItem> comboItems = new ArrayList<>(10);
        if (perfLevelId == 0) {
            return comboItems;
        }
        DynamicObject perfLevelDy = new PerfLevelEntityService().queryOne(perfLevelId);
        DynamicObjectCollection levelConf = perfLevelDy.getDynamicObjectCollection("entryentity");
        for (DynamicObject level : levelConf) {
            kd.bos.form.field.ComboItem comboItem = new kd.bos.form.field.ComboItem();
            // 等级名称作为显示
            comboItem.setCaption(new LocaleString(level.getString("levelname")));
            // 等级编码作为值
            comboItem.setValue(level.getString("seq"));

            comboItems.add(comboItem);
        }
        return comboItems;
    }

    /**
     * Loads the task by primary key through FlowRunSupDomainService. saveEvalAdjObj uses this to
     * fill references on new records.
     */
    public DynamicObject queryTaskInfo(Long taskId) {
        return new FlowRunSupDomainService().queryTaskByPk(taskId);
    }

    /**
     * Returns the single adjustment record of the task, or whatever queryOne yields when none
     * exists.
     */
    public DynamicObject queryAdjEvalRecord(Long taskId) {
        QFilter sumareaFilter = new QFilter("flowrutask", QCP.equals, taskId);
        return new EvalAdjustmentEntityService().queryOne("actevalobj, batcs, batcl, atv,"
            + " atcs, atcl, ins", sumareaFilter);
    }

    /**
     * 根据被考核对象查询汇总区结果
     *
     * @param actEvalObjId 被考核对象id
     * @param taskId 任务id
     * @return 汇总区记录
     */
    public DynamicObject[] querySumRecordByActEvalObjId(Long actEvalObjId, Long taskId) {
        // Returns processed summary-area records of the task's process, newest first. Which tasks
        // count depends on whether the current task is a co-evaluation task.
        FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = new FlowRuTaskEntityService();
        DynamicObject taskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(taskId);
        boolean iscotask = taskObj.getBoolean("iscotask"); // 是否是共评任务
        long flowRuProcId = taskObj.getLong("flowruproc.id"); // 流程id
        // Both branches keep only processed tasks from the same run process.
        QFilter taskStatus = new QFilter("flowrutask.taskstatus", QCP.equals, FlowRuTaskStatusEnum.PROCESSED.getCode());
        // 流程id相同的任务
        QFilter procFilter = new QFilter("flowrutask.flowruproc.id", QCP.equals, flowRuProcId);
        DynamicObject[] objSumAreaRecords;
        // For a co-evaluation task the filter keeps non-co-evaluation tasks other than the host
        // task, and also the current task. The host's own record is thereby replaced by this
        // task's.
        if (iscotask) { // 是共评人
            Long hostTaskId = taskObj.getLong("hosttask.id");

            // 非共评任务(排除主任务)或当前任务
            QFilter coTaskFilter = new QFilter("flowrutask.iscotask", QCP.equals, false);
            coTaskFilter.and(new QFilter("flowrutask.id", "!=", hostTaskId));
            coTaskFilter.or(new QFilter("flowrutask.id", "=", taskId));

            objSumAreaRecords = new ObjSumAreaRecordEntityService()
                .query("actevalobj, ose, ole, eval, flowrutask, flowrutask.taskstatus, flowrutask.handler, "
                    + "flowrunode.iscrossnode", new QFilter[] {taskStatus, procFilter, coTaskFilter},
                    "modifytime desc");
        } else {
            // 表示不是共评任务
            QFilter coTaskFilter = new QFilter("flowrutask.iscotask", QCP.equals, false);
            // For an ordinary task, co-evaluation tasks are left out completely.
            objSumAreaRecords = new ObjSumAreaRecordEntityService()
                .query("actevalobj, ose, ole, eval, flowrutask, flowrutask.taskstatus,"
                    + " flowrutask.handler, flowrunode.iscrossnode", new QFilter[] {taskStatus, procFilter, coTaskFilter},
                    "modifytime desc");
        }
        return objSumAreaRecords;
    }

    /**
     * 根据被考核对象查询调整记录
     *
     * @param actEvalObjId 被考核对象id
     * @param taskId 任务id
     * @return 调整记录
     */
    public DynamicObject[] queryAdjRecordByActEvalObjId(Long actEvalObjId, Long taskId) {
        // Same selection as the summary-record query, applied to adjustment records. Here the
        // process filter is on the record's own flowruproc field, not on the task's.
        FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = new FlowRuTaskEntityService();
        DynamicObject taskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(taskId);
        boolean iscotask = taskObj.getBoolean("iscotask"); // 是否是共评任务
        long flowRuProcId = taskObj.getLong("flowruproc.id"); // 流程id
        QFilter taskStatus = new QFilter("flowrutask.taskstatus", QCP.equals, FlowRuTaskStatusEnum.PROCESSED.getCode());
        // 流程id相同的任务
        QFilter procFilter = new QFilter("flowruproc", QCP.equals, flowRuProcId);

        DynamicObject[] adjRecords;
        if (iscotask) { // 是共评人
            Long hostTaskId = taskObj.getLong("hosttask.id");

            // 非共评任务(排除主任务)或当前任务
            QFilter coTaskFilter = new QFilter("flowrutask.iscotask", QCP.equals, false);
            coTaskFilter.and(new QFilter("flowrutask.id", QCP.not_equals, hostTaskId));
            coTaskFilter.or(new QFilter("flowrutask.id", QCP.equals, taskId));

            adjRecords = new EvalAdjustmentEntityService()
                .queryOriginalArray("atcs, ins, atcl, actevalobj, flowrutask.id, flowrutask.taskstatus",
                    new QFilter[] {taskStatus, procFilter, coTaskFilter}, "modifytime desc");
        } else {
            // 表示不是共评任务
            QFilter coTaskFilter = new QFilter("flowrutask.iscotask", QCP.equals, false);

            adjRecords = new EvalAdjustmentEntityService()
                .queryOriginalArray("atcs, ins, atcl, actevalobj, flowrutask.id, flowrutask.taskstatus",
                    new QFilter[] {taskStatus, procFilter, coTaskFilter}, "modifytime desc");
        }
        return adjRecords;
    }

    /**
     * Returns the node result rows of one evaluation object across processes and nodes.
     */
    public DynamicObject[] queryNdrRecordByActEvalObjId(Long actEvalObjId) {
        QFilter activityFilter = new QFilter("actevalobj", QCP.equals, actEvalObjId);
        return new ObjNodeResEntityService().queryOriginalArray(
            "flowruproc, flowrunode, sont, activity, actevalobj", new QFilter[] {activityFilter});
    }

    /**
     * 评估权限配置
     *
     * @param taskId 任务id
     * @return 评估权限配置
     */
    public Map<String, Object> queryPermissionConfig(Long taskId) {
        // 获取任务信息
        QFilter taskFilter = new QFilter("id", QCP.equals, taskId);
        // Collects the process permission settings of the task's node into one flat map: each
        // score-content number maps to its show-area number. The node id and index are stored
        // under the keys flowrunodeId and flowrunodeIndex in the same map.
        DynamicObject flowruTaskObj = new FlowRuTaskEntityService()
            .queryOne("activity, flowruproc, flowrunode, flowrunode.index", new QFilter[] {taskFilter});

        // 获取考核活动信息信息
        QFilter activityFilter = new QFilter("id", QCP.equals, flowruTaskObj.getLong("activity"));
        DynamicObject activityObj =
            new AssessActivityEntityService().queryOne("executescheme, processpermsetting", new QFilter[] {
                activityFilter});

        // 获取流程节点实例
        Map<String, Object> permissionConfig = new HashMap<>(16);
        QFilter flowrunodeFilter = new QFilter("id", QCP.equals, flowruTaskObj.getLong("flowrunode.id"));
        // 流程节点
        DynamicObject flowrunodeObj =
            new FlowRuNodeEntityService().queryOne("name, flownodedef, index", new QFilter[] {flowrunodeFilter});

        // 获取节点权限配置实例
        QFilter procPermFilter =
            new QFilter("scopeareaentry.aflowdefnode", QCP.equals, flowrunodeObj.getLong("flownodedef.id"));
        // Rows are limited to the activity's process permission setting, and within it to entries
        // for the task's node definition.
        Long procPermId = activityObj.getLong("processpermsetting.id");
        procPermFilter.and(new QFilter("id", QCP.equals, procPermId));
        // 节点
        permissionConfig.put("flowrunodeId", flowruTaskObj.getLong("flowrunode.id"));
        // The node keys share the map with content numbers, so a content number equal to either
        // key would overwrite it.
        permissionConfig.put("flowrunodeIndex", flowrunodeObj.getInt("index"));
        DataSet procPermObjs = new ProcessPermsettingEntityService()
            .queryDataSet("epa_processpermsetting",
                "scopeareaentry.aflowdefnode, scopeareaentry.scorecontent.number, "
                    + "scopeareaentry.scoreshowarea.number", new QFilter[] {procPermFilter});
        // When several rows share a content number, the last row read wins.
        for (Row procPermObj : procPermObjs) {
            String scoreContent = procPermObj.getString("scopeareaentry.scorecontent.number");
            String scoreshowarea = procPermObj.getString("scopeareaentry.scoreshowarea.number");
            permissionConfig.put(scoreContent, scoreshowarea);
        }
        // The DataSet is closed once it has been read, to free the query cursor.
        procPermObjs.close();
        return permissionConfig;

    }

    /**
     * Loads an activity with its name and dynamic permission reference.
     * queryBatchProcessPermSettingScope reads the permission id from it.
     */
    public DynamicObject queryActivityById(long activityId) {
        QFilter activityFilter = new QFilter("id", QCP.equals, activityId);
        return new AssessActivityEntityService().queryOne("name, dynamicpermission.id", new QFilter[] {
            activityFilter});
    }

    /**
     * 结果是否匿名
     * 
     * @param procPermId 过程权限id
     * @return key: 流程节点定义id value: 展示区域
     */
    public Map<Long, String> queryAnonymity(Long procPermId) {
        // Maps node definition id to show-area number for the anonymous content entries of one
        // process permission setting. Nodes without such an entry are absent from the map.
        Map<Long, String> anonymityMap = new HashMap<>(16);
        QFilter procPermFilter = new QFilter("id", QCP.equals, procPermId);
        procPermFilter.and(new QFilter("scopeareaentry.scorecontent.number", QCP.equals,
            ProcPermContentEnum.ANONYMOUS.getCode()));
        DataSet procPermDataSet = new ProcessPermsettingEntityService()
            .queryDataSet("epa_processpermsetting",
                "scopeareaentry.aflowdefnode, scopeareaentry.scorecontent.number, "
                    + "scopeareaentry.scoreshowarea.number", new QFilter[] {procPermFilter});
        for (Row row : procPermDataSet) {
            Long aflowdefnode = row.getLong("scopeareaentry.aflowdefnode");
            String scoreContent = row.getString("scopeareaentry.scoreshowarea.number");
            // If a node has several anonymous entries, the last row read wins.
            anonymityMap.put(aflowdefnode, scoreContent);
        }
        procPermDataSet.close();
        return anonymityMap;
    }

    /**
     * 根据id查询考核活动
     *
     * @param activityId 考核活动id
     * @return 考核活动
     */
    public DynamicObject queryExecuteSchemeByActivityID(Long activityId) {
        // Loads the whole activity by primary key. Callers read its execution scheme from it.
        return new AssessActivityEntityService().queryOne(activityId);
    }

    /**
     * 查询执行方案
     *
     * @param execSchemeId 执行方案id
     * @return 执行方案
     */
    public DynamicObject queryExecuteScheme(Long execSchemeId) {
        // A null or zero id gives null without a query.
        if (execSchemeId == null || execSchemeId == 0) {
            return null;
        }
        return new ExecuteSchemeEntityService().queryOne(execSchemeId);
    }

    /**
     * Loads the whole assess form by primary key.
     */
    public DynamicObject queryAssessForm(Long assessFormId) {
        return new AssessFormEntityService().queryOne(assessFormId);

    }

    /**
     * 批量任务详情
     *
     * @param batchTaskId 批量任务id
     * @return 批量任务详情
     */
    public List<Map<String, Object>> getBatchTaskDetails(Long batchTaskId) {
        // Details of a batch task are restricted to tasks of the current user in the waiting,
        // processing, processed or returned statuses.
        QFilter taskStatusFilter = new QFilter("taskstatus", QCP.in,
            Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(), FlowRuTaskStatusEnum.PROCESSING.getCode(),
                FlowRuTaskStatusEnum.PROCESSED.getCode(), FlowRuTaskStatusEnum.RETURNED.getCode()));
        taskStatusFilter.and("handler", QCP.equals, RequestContext.get().getCurrUserId());
        return new FlowRuSecondDomainService().getBatchTaskDetails(batchTaskId, taskStatusFilter);
    }

    /***
     * 描述: 保存评估对象调整记录
     *
     * @param dyObj 实例
     */
    public void saveEvalAdjObj(DynamicObject dyObj) {
        // Upserts the adjustment record of a single grid row, keyed by its flow task. The task's
        // rollback mark is cleared before writing.
        Long flowrutaskId = dyObj.getLong("flowrutask.id");
        resetRollBackedMark(Collections.singletonList(flowrutaskId));

        QFilter adjRecordFilter = new QFilter("flowrutask", QCP.equals, flowrutaskId);

        DynamicObject adjRecordObj = new EvalAdjustmentEntityService().queryOne(
            "batcs, atcs, atv, ins, batcl, atcl, actevalobj,"
                + " assessyear, assessperiod, activity, perforg, flowrutask, flowruproc,"
                + " flowrunode, flowrurole, creator, createtime, modifier, modifytime",
            new QFilter[] {adjRecordFilter});
        Long userId = UserServiceHelper.getCurrentUserId();
        // An existing record takes the row's scores, note and levels plus a new modifier and time,
        // and keeps its creator and creation time.
        if (!HRObjectUtils.isEmpty(adjRecordObj)) {
            // 保存 //
            adjRecordObj.set("batcs", dyObj.getBigDecimal("batcs", true));
            adjRecordObj.set("atv", dyObj.getBigDecimal("atv", true));
            adjRecordObj.set("atcs", dyObj.getBigDecimal("atcs", true));
            adjRecordObj.set("ins", dyObj.getString("ins"));
            adjRecordObj.set("batcl", dyObj.getString("batcl"));
            adjRecordObj.set("atcl", dyObj.getString("atcl"));

            adjRecordObj.set("modifier", userId);
            adjRecordObj.set("modifytime", new Date());
            new EvalAdjustmentEntityService().saveOne(adjRecordObj);
        } else {
            // A new record gets a fresh id, and its activity and flow references are loaded from
            // the database, not read off the row. The row therefore only needs the task and
            // evaluation-object ids.
            Long rowareainsId = DBServiceHelper.genLongIds("epa_objadjrecord", 1)[0];
            DynamicObject adjObj = new EvalAdjustmentEntityService().generateEmptyDynamicObject();
            Long taskId = dyObj.getLong("flowrutask.id");
            DynamicObject taskObj = queryTaskInfo(taskId);

            Long actEvalObjId = dyObj.getLong("actevalobj.id");

            DynamicObject actEvalObj = queryActEvalObjById(actEvalObjId);
            adjObj.set("id", rowareainsId);
            adjObj.set("batcs", dyObj.getBigDecimal("batcs", true));
            adjObj.set("atv", dyObj.getBigDecimal("atv", true));
            adjObj.set("atcs", dyObj.getBigDecimal("atcs", true));
            adjObj.set("ins", dyObj.getString("ins"));
            adjObj.set("batcl", dyObj.getString("batcl"));
            adjObj.set("atcl", dyObj.getString("atcl"));
            // 填写的业务上的信息
            adjObj.set("actevalobj", actEvalObjId);
            adjObj.set("activity", actEvalObj.getLong("activity.id"));

            adjObj.set("flowrutask", taskObj.getLong("id"));
            adjObj.set("flowruproc", taskObj.getLong("flowruproc.id"));
            adjObj.set("flowrunode", taskObj.getLong("flowrunode.id"));
            adjObj.set("flowrurole", taskObj.getLong("flowrurole.id"));

            adjObj.set("creator", userId);
            adjObj.set("createtime", new Date());
            adjObj.set("modifier", userId);
            adjObj.set("modifytime", new Date());
            new EvalAdjustmentEntityService().saveOne(adjObj);
        }
    }

    /**
     * 批量任务
     *
     * @param taskId     批量任务id
     * @param cusFilter  自定义过滤属性
     * @return 批量任务列表, Map<String, Object>里的内容: map.put("taskId", task.getLong("id"));
     *                 map.put("actEvaObjId", task.getLong("flowruproc.actevalobj"));
     *                 map.put("taskStatus", task.getString("taskstatus"));
     *                 map.put("indicatorColl", task.getDynamicObjectCollection("entryentity"));
     *                 map.put("iscrossevaluate", task.getBoolean("iscrossevaluate"));
     *                 map.put("activity", task.getLong("activity"));
     *                 map.put("flowrunode", task.getLong("flowrunode.id"));
     *                 map.put("flowrurole", task.getLong("flowrurole.id"));
     *                 map.put("handler", task.getLong("handler.id"));
     */
    public List<Map<String, Object>> getBatchTaskList(Long taskId, QFilter cusFilter) {
        // Lists every task of the same handler, activity and role definition as the given one,
        // narrowed by an optional extra filter. Each task is returned as a map with the keys
        // described above.
        List<Map<String, Object>> taskListMap = new ArrayList<>(10);

        DynamicObject[] batchTaskDyns = new BatchTaskmapEntityService().queryTaskByBatchTaskIds(Collections.singletonList(taskId));

        // The id may be a batch task id. If a batch mapping exists, the first mapped run task is
        // used in its place; otherwise the id is taken as a task id.
        if(batchTaskDyns.length > 0){
            taskId = batchTaskDyns[0].getLong("rutask.id");
        }

        DynamicObject taskDyo = new FlowRuTaskEntityService().queryTaskByPk(taskId);
        if (null == taskDyo) {
            return taskListMap;
        }
        // The handler is read as a reference object, so the task must have a handler set.
        QFilter taskFilter = new QFilter("handler", QCP.equals, taskDyo.getDynamicObject(
            "handler").getLong("id"));
        taskFilter.and("activity", QCP.equals, taskDyo.getLong("activity"));
        taskFilter.and("flowrurole.flowdefrole.id", QCP.equals, taskDyo.getLong(
            "flowrurole.flowdefrole.id"));
        if (null != cusFilter) {
            taskFilter.and(cusFilter);
        }
        // Extra conditions are joined with AND, and a null filter adds nothing.
        DynamicObject[] taskDyns = new FlowRuTaskEntityService().loadTasksByCusFilter(taskFilter);
        for (DynamicObject task : taskDyns) {
            Map<String, Object> taskMap = new HashMap<>(16);
            taskMap.put("taskId", task.getLong("id"));
            taskMap.put("actEvaObjId",
                task.getLong("flowruproc.actevalobj"));
            taskMap.put("taskStatus", task.getString("taskstatus"));
            taskMap.put("indicatorColl", task.getDynamicObjectCollection("entryentity"));
            taskMap.put("iscrossevaluate", task.getBoolean("iscrossevaluate"));
            taskMap.put("activity", task.getLong("activity"));
            taskMap.put("flowrunode", task.getLong("flowrunode.id"));
            taskMap.put("flowrurole", task.getLong("flowrurole.id"));
            taskMap.put("handler", task.getLong("handler.id"));
            taskListMap.add(taskMap);
        }

        return taskListMap;
    }

    /**
     * 查询总分必填取值
     *
     * @param taskId 任务
     * @return 总分必填取值, key: 汇总区必填, value 填写的字段必填
     */
    public Map<String, Boolean> querySumMustInputMap(Long taskId) {
        // Tells which summary adjustment inputs are required at the task's node, using the keys
        // atv, atcl and ins. Each is true only when its field is visible and marked must-input.
        // Missing entries default to false.
        Map<String, Boolean> sumMustInput = new HashMap<>(16);
        // 获取任务信息
        QFilter taskFilter = new QFilter("id", QCP.equals, taskId);
        DynamicObject flowruTaskObj =
            new FlowRuTaskEntityService().queryOne("activity, flowruproc, flowrunode",
                new QFilter[] {taskFilter});

        // 获取考核活动信息信息
        QFilter activityFilter = new QFilter("id", QCP.equals, flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = new AssessActivityEntityService()
            .queryOne("assessform, dynamicpermission", new QFilter[] {activityFilter});

        // 获取考核表单信息
        Long assessFormId = activityObj.getLong("assessform.id");
        QFilter assessFormFilter = new QFilter("id", QCP.equals, assessFormId);
        DynamicObject assessFormObj = new AssessFormEntityService()
            .queryOne("evalway, numaccuracy, sumconf, sumperflevel ", new QFilter[] {assessFormFilter});

        // 获取考核表单汇总规则
        assessFormObj.getInt("numaccuracy");
        Long sumConfIdId = assessFormObj.getLong("sumconf");
        DynamicObject sumConfObj = new SumConfigEntityService().queryOne(sumConfIdId);

        // areafield: Map(number, DynamicObject)
        DynamicObjectCollection filedEntry = sumConfObj.getDynamicObjectCollection("entryentity");
        Map<String, DynamicObject> fieldMap = filedEntry.stream()
            .collect(Collectors.toMap(filedInfo -> filedInfo.getDynamicObject("areafield").getString("number"),
                Function.identity(), (v1, v2) -> v2));

        // 获取流程实例
        QFilter flowruprocFilter = new QFilter("id", QCP.equals, flowruTaskObj.getLong("flowruproc.id"));
        DynamicObject flowruprocObj =
            new FlowRuProcEntityService().queryOne("defproc", new QFilter[] {flowruprocFilter});

        // 获取流程节点实例
        QFilter flowrunodeFilter = new QFilter("id", QCP.equals, flowruTaskObj.getLong("flowrunode.id"));
        DynamicObject flowrunodeObj =
            new FlowRuNodeEntityService().queryOne("name, flownodedef, index", new QFilter[] {
                flowrunodeFilter});

        // 获取流程定义实例
        QFilter defprocFilter = new QFilter("id", QCP.equals, flowruprocObj.getLong("defproc.id"));
        DynamicObject defprocObj = new FlowDefProcEntityService()
            .queryOne("name, index, nodeentry, nodeentry.adjusetscorelowerlimit, nodeentry.adjustscoreuplimit",
                new QFilter[] {defprocFilter});

        defprocObj.getDynamicObjectCollection("nodeentry");

        // 获取节点权限配置实例
        long newProcPermId = activityObj.getLong("dynamicpermission.id");
        long flowNodeDefId = flowrunodeObj.getLong("flownodedef.id");
        // Permissions come from the shared helper, matched against the summary rule's area page
        // just as in getProcPermMap.
        Map<Long, Map<String, Boolean>> areaFieldPermMap = getAreaFieldPermMap(sumConfIdId, newProcPermId, flowNodeDefId);

        if (areaFieldPermMap != null) {
            Set<Long> areaFieldIdSet = areaFieldPermMap.keySet();
            QFilter filter = new QFilter("id", "in", areaFieldIdSet);
            DynamicObject[] fieldArr =
                new AreaFieldEntityService().queryOriginalArray("id,number", new QFilter[] {filter});
            if (fieldArr != null) {
                for (DynamicObject fieldDy : fieldArr) {
                    if (fieldDy != null) {
                        String number = fieldDy.getString("number");
                        long areaFieldId = fieldDy.getLong("id");
                        Map<String, Boolean> procPermObj = areaFieldPermMap.get(areaFieldId);
                        Boolean fielddisplayitem = procPermObj.get("fielddisplayitem");
                        Boolean fieldmustinputitem = procPermObj.get("fieldmustinputitem");
                        Boolean fieldmodifyitem = procPermObj.get("fieldmodifyitem");
                        // Only the numbers "ose", "ole" and "eval" are recognised here. The alias
                        // numbers that getProcPermMap accepts are not handled.
                        switch (number) {
                            case "ose":
                                if (fielddisplayitem) {
                                    sumMustInput.put("atv", fieldmustinputitem);
                                } else {
                                    sumMustInput.put("atv", false);
                                }
                                break;
                            case "ole":
                                if (fielddisplayitem) {
                                    // atcl is required only when the level field is visible and
                                    // the summary rule itself has an "ole" area field. Without
                                    // that field the level cannot be filled in.
                                    DynamicObject oleObj = fieldMap.get("ole");
                                    if (oleObj != null) {
                                        if (fielddisplayitem) {
                                            sumMustInput.put("atcl", fieldmustinputitem);
                                        } else {
                                            sumMustInput.put("atcl", false);
                                        }
                                    } else {
                                        sumMustInput.put("atcl", false);
                                    }
                                } else {
                                    sumMustInput.put("atcl", false);
                                }
                                break;
                            case "eval":
                                if (fielddisplayitem) {
                                    sumMustInput.put("ins", fieldmustinputitem);
                                } else {
                                    sumMustInput.put("ins", false);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }

            }
        }

        // The defaults make sure all three keys are present, so callers can unbox each value
        // directly.
        if (!sumMustInput.containsKey("atv")) {
            sumMustInput.put("atv", false);
        }
        if (!sumMustInput.containsKey("atcl")) {
            sumMustInput.put("atcl", false);
        }
        if (!sumMustInput.containsKey("ins")) {
            sumMustInput.put("ins", false);
        }
        return sumMustInput;
    }

    /**
     * 获取权限配置
     * 
     * @param sumConfIdId   评估表 汇总规则配置
     * @param newProcPermId 权限id
     * @param flowNodeDefId 节点id
     * @return 权限配置
     */
    private Map<Long, Map<String, Boolean>> getAreaFieldPermMap(Long sumConfIdId, Long newProcPermId,
        Long flowNodeDefId) {
        // Reads the dynamic permission config for one node definition and keeps only the field
        // settings of visible area entries whose area-page id equals the summary rule id. The
        // result is keyed by area field id. Later entries for the same field overwrite earlier
        // ones.
        DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
        DynamicPermissionConfigVO dynamicPermissions =
            dynPermissionConfigService.getDynamicPermissions(newProcPermId, Collections.singletonList(flowNodeDefId));

        // 过程权限
        Map<Long, Map<String, Boolean>> areaFieldPermMap = new HashMap<>(16);

        if (dynamicPermissions != null) {
            Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissions.getContentAreaEntriesMap();
            if (contentAreaEntriesMap != null) {
                List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(flowNodeDefId);
                if (contentAreaEntries != null) {
                    for (ContentAreaEntry contentAreaEntry : contentAreaEntries) {
                        if (contentAreaEntry == null) {
                            continue;
                        }

                        Long areaPageInsId = contentAreaEntry.getAreapageInsId();
                        // A null rule id matches nothing and leaves the map empty.
                        if (sumConfIdId == null || !sumConfIdId.equals(areaPageInsId)) {
                            continue;
                        }

                        List<ContentFieldEntry> fieldEntries = contentAreaEntry.getFieldEntries();
                        Boolean areaDisplay =
                            contentAreaEntry.getAreaDisplay() == null ? false : contentAreaEntry.getAreaDisplay();
                        if (areaDisplay != null && !areaDisplay) {
                            continue;
                        }

                        if (fieldEntries == null) {
                            continue;
                        }

                        for (ContentFieldEntry fieldEntry : fieldEntries) {
                            if (fieldEntry == null) {
                                continue;
                            }

                            Long areaFieldId = fieldEntry.getAreaFieldId();
                            Map<String, Boolean> procPermItemMap = getProcPermItemMap(fieldEntry);
                            areaFieldPermMap.put(areaFieldId, procPermItemMap);
                        }

                    }
                }
            }

        }
        return areaFieldPermMap;
    }

    /**
     * 获取过程权限项
     * 
     * @param fieldEntry 字段权限
     * @return 过程权限项
     */
    private Map<String, Boolean> getProcPermItemMap(ContentFieldEntry fieldEntry) {
        // A null flag counts as false, so a field without explicit settings is hidden, read-only
        // and optional.
        Boolean fieldDisplay = fieldEntry.getFieldDisplay() == null ? false : fieldEntry.getFieldDisplay();
        Boolean fieldModify = fieldEntry.getFieldModify() == null ? false : fieldEntry.getFieldModify();
        Boolean fieldMustInput = fieldEntry.getFieldMustInput() == null ? false : fieldEntry.getFieldMustInput();
        Map<String, Boolean> procPermItemMap = new HashMap<>(16);
        procPermItemMap.put("fielddisplayitem", fieldDisplay);
        procPermItemMap.put("fieldmustinputitem", fieldMustInput);
        procPermItemMap.put("fieldmodifyitem", fieldModify);
        return procPermItemMap;
    }

    /**
     * 查询一般计分项配置
     *
     * @param areaConfId 汇总规则表中的一般计分项配置
     * @return 一般计分项配置
     */
    public DynamicObject queryGenAreaConf(Long areaConfId) {
        // Loads the general scoring-area config named in the summary rule.
        return new NormalConfigEntityService().queryOne(areaConfId);
    }

    /**
     * 查询加减分项配置
     *
     * @param areaConfId 汇总规则表中的加减分项配置
     * @return 加减分项配置
     */
    public DynamicObject queryAddSubAreaConf(Long areaConfId) {
        // Loads the plus/minus scoring-area config named in the summary rule.
        return new PlusMinusConfigEntityService().queryOne(areaConfId);
    }

    /**
     * 查询绩效等级
     *
     * @param sumperfLevelId 汇总规则表中的总分绩效等级
     * @return 绩效等级
     */
    public DynamicObject queryPerfLevelById(Long sumperfLevelId) {
        // Loads a performance level by primary key.
        return new PerfLevelEntityService().queryOne(sumperfLevelId);
    }

    /***
     * 描述: 根据任务集合获取 流程节点对象 权限范围配置
     * 
     * @param taskIdList 任务id
     * @return Map<Long, Object> key: 流程节点id value: 过程权限范围明细配置
     */
    public Map<Long, Object> queryBatchProcessPermSettingScope(List<Long> taskIdList) {
        // Returns the permission scope per node definition for a set of tasks. The activity, and
        // so the permission setting, comes from the first task, so every task is expected to
        // belong to that activity.
        Map<Long, Object> permCfgMap = new HashMap<>(16);
        if (taskIdList == null || taskIdList.isEmpty()) {
            return permCfgMap;
        }
        DynamicObject[] taskObjs = queryTaskById(taskIdList);
        if (taskObjs != null && taskObjs.length > 0) {
            Long activityId =
                taskObjs[0].getLong("activity");// 评估活动id
            DynamicObject activityObj = queryActivityById(activityId);
            Long procPermId = activityObj.getLong("dynamicpermission.id");
            // Node definitions are collected without duplicates, so tasks on the same node produce
            // one entry.
            Set<Long> nodeDefIdSet =
                Arrays.stream(taskObjs).map(obj -> obj.getLong("flowrunode.flownodedef.id"))
                    .collect(Collectors.toSet());
            List<Long> nodeDefIdList = new ArrayList<>(nodeDefIdSet);
            permCfgMap =
                new ObjProcessPermSettingEntityService().queryBatchProcessPermSettingScope(procPermId, nodeDefIdList);
        }
        return permCfgMap;
    }

    /***
     * 描述: 根据当前的任务获取前一个评估节点下个评估角色的final结果汇总区
     * 
     * @param taskId 任务id
     * @return Long 任务id
     */
    public Long queryPreRoleLastTaskOfEval(Long taskId) {
        // Finds the last task among the directly preceding roles whose config carries evaluation
        // forward. It returns null for a null id, for the first node and role, or when no such
        // task exists.
        if (taskId == null) {
            return null;
        }

        boolean isFirstNodeAndRole = queryIsFirstNodeAndRole(taskId);
        if (isFirstNodeAndRole) {
            return null;
        }

        DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(taskId);

        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
        // With no earlier role on this node, the candidate roles come from the previous node's
        // last roles, where co-evaluation may give several. Otherwise the earlier roles sharing
        // the leading transfer order are used.
        if (roles == null || roles.length == 0) {
            // 计算上上节点下next结果为Y最后一个角色 one or more有可能下一节点存在共评
            Map<Long, Long> roleMap = queryPreNodeLastRoleMap(taskId);

            return getNextEvalLastTaskId(roleMap);

        } else {
            // 计算上一个角色下next结果为Y最后一个结果
            Map<Long, Long> sortRoleDefMap = getMaxOverSortRoleMap(roles);

            return getNextEvalLastTaskId(sortRoleDefMap);
        }
    }

    /***
     * 描述: 检查是否是第1个节点 1个角色
     * 
     * @param taskId 任务id
     * @return boolean 是否是第1个节点 1个角色
     */
    public boolean queryIsFirstNodeAndRole(Long taskId) {
        // Same test as isFirstNodeAndRole but with a primitive result. A missing task counts as
        // first, and any earlier role means not first.
        DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(taskId);
        if (taskObj == null) {
            return true;
        }
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
        if (roles == null || roles.length == 0) {
            // 角色不存在的话, 检查节点
            return new FlowRunSupDomainService().queryIsFirstNode(taskId);
        }
        return false;
    }

    /**
     * 如果是共评 有可能多条最大一条
     * 
     * @param taskId 任务
     * @return Map<Long, Long> key: 角色定义 value: 流程节点实例角色
     */
    public Map<Long, Long> queryPreNodeLastRoleMap(Long taskId) {
        // Returns role definition id to run role id for the last roles of the previous node, taken
        // from FlowRunSupDomainService.
        Map<Long, Long> roleDefMap = new FlowRunSupDomainService().queryPreNodeLastRoleMap(taskId);

        return roleDefMap;
    }

    /***
     * 描述: 计算上下节点的
     * 
     * @param sortRoleDefMap 流程节点角色
     * @return Long
     */
    private Long getNextEvalLastTaskId(Map<Long, Long> sortRoleDefMap) {
        // Keeps the run roles whose definition config has isevaluatenext set to true, then asks
        // for the latest task among them. Roles without a config, or with the flag null or false,
        // are dropped.
        Set<Long> defRoleIdSet = sortRoleDefMap.keySet();
        List<Long> nextRuRoleIdList = new ArrayList<>(10);
        Map<Long, NodeRoleConfigBo> roleConfigBoMap =
            new FlowRunSupDomainService().queryNodeRoleConfigByTask(defRoleIdSet);

        if (roleConfigBoMap != null) {
            Iterator<Map.Entry<Long, NodeRoleConfigBo>> iterator = roleConfigBoMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, NodeRoleConfigBo> next = iterator.next();
                if (next == null) {
                    continue;
                }
                NodeRoleConfigBo roleConfigBo = next.getValue();
                if (roleConfigBo == null) {
                    continue;
                }
                Boolean isEvalNext = roleConfigBo.getIsevaluatenext();
                if (isEvalNext == null || !isEvalNext) {
                    continue;
                }

                // Config entries are keyed by role definition, and the map passed in turns each
                // one back into its run role id.
                Long ruRoleId = sortRoleDefMap.get(next.getKey());
                if (ruRoleId != null) {
                    nextRuRoleIdList.add(ruRoleId);
                }

            }
        }

        Long lastTaskIdOfFinish = queryLastTaskIdByRoleIds(nextRuRoleIdList);

        return lastTaskIdOfFinish;
    }

    /**
     * 批量根据最新修改的流程实例角色集合 获取一个正在处于处理中或是已处理的
     * 
     * @param ruRoleIds 流程实例角色id
     * @return Long
     */
    public Long queryLastTaskIdByRoleIds(List<Long> ruRoleIds) {
        // A null or empty role list, or no matching task, gives null.
        if (ruRoleIds == null || ruRoleIds.isEmpty()) {
            return null;
        }

        DynamicObject taskObj = new FlowRunSupDomainService().queryLastTaskByRoleIds(ruRoleIds);
        if (taskObj == null) {
            return null;
        }

        return taskObj.getLong("id");
    }

    /**
     * 查询最大排序号
     * 
     * @param roles 角色
     * @return Map<Long, Long> key: 流程定义角色id value: 流程实例角色
     */
    private Map<Long, Long> getMaxOverSortRoleMap(DynamicObject[] roles) {
        // Takes the turnoversort of the first non-null role as the reference and keeps every role
        // with that same value, keyed by role definition id. For example, roles with sorts 3, 3
        // and 2 in that order keep the two with sort 3.
        Map<Long, Long> ruRoleMap = new HashMap<>(16);
        DynamicObject maxSortRole = null;
        for (DynamicObject role : roles) {
            if (role == null) {
                continue;
            }
            if (maxSortRole == null) {
                maxSortRole = role;
            }
            int turnOverSort = role.getInt("turnoversort");
            int maxTurnOverSort = maxSortRole.getInt("turnoversort");
            if (maxTurnOverSort == turnOverSort) {
                ruRoleMap.put(role.getLong("flowdefrole.id"), role.getLong("id"));

            }
        }

        return ruRoleMap;
    }

    /**
     * 根据被考核对象id集合 查询已处理的汇总记录
     * 
     * @param actEvalObjIds 被考核对象id
     * @return DynamicObject[] 汇总记录信息
     */
    public DynamicObject[] querySumRecordByActEvalObjIds(List<Long> actEvalObjIds) {
        // Returns processed summary-area records of several evaluation objects, newest first. No
        // process or co-evaluation filter is applied here.
        QFilter sumRecordFilter = new QFilter("actevalobj", QCP.in, actEvalObjIds);
        QFilter taskStatus = new QFilter("flowrutask.taskstatus", QCP.equals, FlowRuTaskStatusEnum.PROCESSED.getCode());
        return new ObjSumAreaRecordEntityService()
            .query("actevalobj, ose, ole, eval, flowrutask, flowrutask.taskstatus, flowrutask.handler, "
                + "flowrunode.iscrossnode", new QFilter[] {sumRecordFilter, taskStatus}, "modifytime desc");
    }

    /**
     * 根据流程实例id获取实例
     * 
     * @param evalflowinsId 流程实例id
     * @return WorkflowRuProcBo 流程实例信息
     */
    public WorkflowRuProcBo getRuProcInstance(Long evalflowinsId) {
        // Loads a run process as a business object through FlowRunSupDomainService.
        return new FlowRunSupDomainService().getRuProcInstance(evalflowinsId);

    }

    /**
     * 根据流程实例id查询实例
     * 
     * @param evalflowinsId 流程实例id
     * @return DynamicObject 被考核对象实例
     */
    public DynamicObject queryActEvalObjByFlowInsId(Long evalflowinsId) {
        // Finds the evaluation object whose evaluation flow instance is the given process,
        // returning its id and employee id.
        QFilter filter = new QFilter("evalflowins", QCP.equals, evalflowinsId);
        return new ActivityEvaluationObjectEntityService().queryOne("id, employee.id", new QFilter[] {filter});
    }

    /***
     * 描述: 由人员id获取用户id
     * 
     * @param employeeIds 人员id
     * @return Map<Long, Long> 人员id对应的用户id
     */
    public Map<Long, Long> getUserIdsByPersonIds(List<Long> employeeIds) {
        // Maps employee ids to the ids of enabled users through OPMCEmployeeServiceImpl.
        return OPMCEmployeeServiceImpl.getInstance().queryEnableUserIdsByEmployeeIds(employeeIds);
    }

    /**
     * 获取上一个角色的最后一个汇总区的记录
     * 
     * @param taskId 任务id
     * @return DynamicObject 汇总区记录实例
     */
    public DynamicObject querySumAreaEvalRecordOfPreRoleLastTask(Long taskId) {
        // 计算上下节点的角色id
        DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(taskId);
        // Finds the summary-area record that the preceding role or node hands to this task. The
        // fields not carried forward are blanked. It returns null when the task or a suitable
        // earlier task is missing.
        if (taskObj == null) {
            return null;
        }

        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);

        if (roles == null || roles.length == 0) {
            // 计算上上节点下next结果为Y最后一个角色 one or more有可能下一节点存在共评
            Map<Long, Long> roleMap = queryPreNodeLastRoleMap(taskId);

            return queryLastTaskSumAreaEvalRecord(roleMap);

        } else {
            // 计算上一个角色下next结果为Y最后一个结果
            Map<Long, Long> sortRoleMap = new HashMap<>(16);
            DynamicObject maxSortRole = null;
            // Applies the same grouping as getMaxOverSortRoleMap: roles that share the first
            // non-null role's transfer order, keyed by role definition id.
            for (DynamicObject role : roles) {
                if (role == null) {
                    continue;
                }
                if (maxSortRole == null) {
                    maxSortRole = role;
                }
                int turnOverSort = role.getInt("turnoversort");
                int maxTurnOverSort = maxSortRole.getInt("turnoversort");
                if (maxTurnOverSort == turnOverSort) {
                    sortRoleMap.put(role.getLong("flowdefrole.id"), role.getLong("id"));

                }
            }

            return queryLastTaskSumAreaEvalRecord(sortRoleMap);

        }

    }

    /***
     * 描述: 计算上下节点的
     * 
     * @param sortRoleMap 流程节点实例角色
     * @return DynamicObject 汇总区信息
     */
    private DynamicObject queryLastTaskSumAreaEvalRecord(Map<Long, Long> sortRoleMap) {

        // Picks the latest task among the candidate roles that carry grade or evaluation forward.
        // It then loads that task's summary record and blanks the parts its role does not carry.
        Set<Long> defRoleIdSet = sortRoleMap.keySet();
        List<Long> scoreNextRoleIdList = new ArrayList<>(10);
        Map<Long, NodeRoleConfigBo> roleConfigBoMap =
            new FlowRunSupDomainService().queryNodeRoleConfigByTask(defRoleIdSet);
        Map<Long, Boolean> isCarryLevelMap = new HashMap<>(16);
        Map<Long, Boolean> isCarryEvaluMap = new HashMap<>(16);

        if (roleConfigBoMap != null) {
            Iterator<Map.Entry<Long, NodeRoleConfigBo>> iterator = roleConfigBoMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, NodeRoleConfigBo> next = iterator.next();
                if (next == null) {
                    continue;
                }
                NodeRoleConfigBo roleConfigBo = next.getValue();
                if (roleConfigBo == null) {
                    continue;
                }

                Long runRoleId = sortRoleMap.get(next.getKey());
                Boolean isgradenext = roleConfigBo.getIsgradenext();
                if (isgradenext != null && isgradenext) {
                    isCarryLevelMap.put(runRoleId, true);
                    scoreNextRoleIdList.add(runRoleId);
                }
                Boolean isevaluatenext = roleConfigBo.getIsevaluatenext();
                if (isevaluatenext != null && isevaluatenext) {
                    isCarryEvaluMap.put(runRoleId, true);
                    // A role that carries both grade and evaluation is added once.
                    if (!scoreNextRoleIdList.contains(runRoleId)) {
                        // 防止多次返回
                        scoreNextRoleIdList.add(runRoleId);
                    }
                }

            }
        }

        Long lastTaskIdOfFinish = queryLastTaskIdByRoleIds(scoreNextRoleIdList); // 最后一个角色的任务id
        if (lastTaskIdOfFinish != null) {
            DynamicObject dynamicObject = querySumAreaEvalRecord(lastTaskIdOfFinish);
            if (dynamicObject != null) {
                // 清空分数或是评价
                DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(lastTaskIdOfFinish);
                long flowRuRoleId = taskObj.getLong("flowrurole.id");
                // If the task's role carries evaluation but not grade, the level (ole) is cleared.
                // If it does not carry evaluation, the comment (eval) is cleared. The changes are
                // made on the returned object only, and nothing here saves them.
                if (isCarryEvaluMap.get(flowRuRoleId) != null && isCarryEvaluMap.get(flowRuRoleId)) {
                    // 结转主观
                    if (isCarryLevelMap.get(flowRuRoleId) == null || !isCarryLevelMap.get(flowRuRoleId)) {
                        dynamicObject.set("ole", null);
                    }
                } else {
                    dynamicObject.set("eval", null);
                }
                return dynamicObject;

            }
        }

        return null;
    }

    /**
     * 查询汇总区记录
     * 
     * @param taskId 任务id
     * @return DynamicObject 汇总区记录实例
     */
    public DynamicObject querySumAreaEvalRecord(Long taskId) {
        // Returns the summary-area record (score, level, comment) of one task.
        QFilter sumareaFilter = new QFilter("flowrutask", QCP.equals, taskId);
        return new ObjSumAreaRecordEntityService().queryOne("actevalobj, ose, ole, eval", sumareaFilter);
    }

    /**
     * 获取前一角色中结转评价的最后一个任务
     * 
     * @param taskId 任务id
     * @return Long taskId
     */
    public Long queryPreRoleLastTaskOfNextEval(Long taskId) {
        // Same steps as queryPreRoleLastTaskOfEval: the first node and role give null, earlier
        // roles are grouped by transfer order, and the previous node's last roles are used when
        // none exist.
        if (taskId == null) {
            return null;
        }

        boolean isFirstNodeAndRole = queryIsFirstNodeAndRole(taskId);
        if (isFirstNodeAndRole) {
            return null;
        }

        DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(taskId);
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
        if (roles == null || roles.length == 0) {
            // 计算上上节点下next结果为Y最后一个角色 one or more有可能下一节点存在共评
            Map<Long, Long> roleMap = queryPreNodeLastRoleMap(taskId);
            return getNextEvalLastTaskId(roleMap);
        } else {
            // 计算上一个角色下next结果为Y最后一个结果
            Map<Long, Long> sortRoleDefMap = getMaxOverSortRoleMap(roles);
            return getNextEvalLastTaskId(sortRoleDefMap);
        }
    }

    /**
     * 根据被考核对象查询已处理任务的生成区记录
     *
     * @param actEvalObjId 评估对象id
     * @param taskId       任务id
     * @return DynamicObject[] 生成区记录
     */
    public DynamicObject[] queryGenRecordByActEvalObjId(Long actEvalObjId, Long taskId) {
        // Returns the processed general-area records of an evaluation object that come from the
        // current task, or from non-co-evaluation tasks of other roles in the same process.
        FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = new FlowRuTaskEntityService();
        DynamicObject taskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(taskId);
        long flowRuRoleId = taskObj.getLong("flowrurole.id"); // 当前角色
        long flowRuProcId = taskObj.getLong("flowruproc.id"); // 当前流程id
        // An IN filter given a single id matches just that evaluation object.
        QFilter taskFilter = new QFilter("actevalobj", QCP.in, actEvalObjId);
        QFilter taskStatusFilter = new QFilter("taskstatus", QCP.equals,
            FlowRuTaskStatusEnum.PROCESSED.getCode());

        ObjGenAreaRecordEntityService GEN_AREA_RECORD_ENTITY = new ObjGenAreaRecordEntityService();
        // 生成区数据
        DynamicObject[] orginGenAreaRecord =
            GEN_AREA_RECORD_ENTITY.query("id, flowrutask, flowrurole", new QFilter[] {taskFilter}, "modifytime desc");

        List<Long> flowrutaskList =
            Arrays.stream(orginGenAreaRecord).map(obj -> obj.getLong("flowrutask.id")).collect(Collectors.toList());
        // 获取生成区任务
        QFilter taskIdFilter = new QFilter("id", QCP.in, flowrutaskList);
        // A second query narrows the record tasks to processed ones, and the records are then
        // filtered in memory to those tasks.
        DynamicObject[] flowrutaskObjs = FLOW_RU_TASK_ENTITY_SERVICE.queryOriginalArray("id", new QFilter[] {
            taskIdFilter, taskStatusFilter});
        List<Long> processedTaskList =
            Arrays.stream(flowrutaskObjs).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        // 只要处理的生成区任务
        DynamicObject[] genAreaRecord =
            Arrays.stream(orginGenAreaRecord)
                .filter(obj -> processedTaskList.contains(obj.getLong("flowrutask.id")))
                .toArray(DynamicObject[]::new);
        if (genAreaRecord == null || genAreaRecord.length <= 0) {
            return genAreaRecord;
        }

        // 当前任务，或同一流程中其他角色的非共评任务
        QFilter currentRoleFilter = new QFilter("flowrurole.id", QCP.equals, flowRuRoleId)
            .and(new QFilter("id", QCP.equals, taskId));
        // The combined filter keeps the current task itself, plus non-co-evaluation tasks of other
        // roles in this process. Other tasks of the current role, including its co-evaluation
        // tasks, are left out.
        QFilter notCurrRoleFilter = new QFilter("flowrurole.id", QCP.not_equals, flowRuRoleId)
            .and(new QFilter("iscotask", QCP.equals, false)).and(new QFilter("flowruproc", QCP.equals, flowRuProcId));
        QFilter tasksFilter = currentRoleFilter.or(notCurrRoleFilter);
        DynamicObject[] taskObjs =
            FLOW_RU_TASK_ENTITY_SERVICE.queryOriginalArray("id", new QFilter[] {tasksFilter});
        List<Long> taskIds =
            Arrays.stream(taskObjs).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        List<DynamicObject> coTaskGenRecord =
            Arrays.stream(genAreaRecord).filter(obj -> taskIds.contains(obj.getLong("flowrutask")))
                .collect(Collectors.toList());

        return coTaskGenRecord.toArray(new DynamicObject[coTaskGenRecord.size()]);
    }

    /***
     * 描述: 根据id获取任务
     * 
     * @param taskIds 任务id
     * @return DynamicObject[] 任务
     */
    public DynamicObject[] queryTaskByIds(List<Long> taskIds) {
        // Loads tasks with their modifier, process, node, role and handler references.
        QFilter taskFilter = new QFilter("id", QCP.in, taskIds);
        return new FlowRuTaskEntityService().query("id,modifier,flowruproc,flowrunode,flowrurole,handler",
            new QFilter[] {taskFilter});
    }
}
