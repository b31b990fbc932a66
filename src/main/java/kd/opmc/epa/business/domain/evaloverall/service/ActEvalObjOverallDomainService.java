/*
 * Serves the overall-evaluation step of an assessment flow. From run-time flow tasks it derives
 * summary field descriptors, visible node-score columns and values, per-field permission maps,
 * carry-over records from earlier roles, and saved summary records. Most public methods follow the
 * same chain: task, then its activity, then the activity's assessment form, then the form's
 * summary config, then the dynamic permissions that DynPermissionConfigService returns for the
 * task's node definition. Score visibility is a column count built from the nodes that hold
 * results and narrowed by the first SUM scope rule. No state is kept between calls.
 */
package kd.opmc.epa.business.domain.evaloverall.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaFieldEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.SumConfigEntityService;
import kd.opmc.epa.business.domain.evaladjustment.entity.EvalAdjustmentEntityService;
import kd.opmc.epa.business.domain.evaloverall.entity.EvalRecordwithPrevTaskDto;
import kd.opmc.epa.business.domain.evaloverall.entity.RolePositionBo;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjProcessPermSettingEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjSumAreaRecordEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.EvalWayEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.common.enums.evaloverall.ProcPermContentEnum;
import kd.opmc.epa.common.enums.evaloverall.ProcPermScopeEnum;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.common.vo.dynpermission.ScopeAreaEntry;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.ScoreSystemEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.BatchTaskmapEntityService;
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
 * Holds no state besides the logger; each method creates the entity or domain services it needs,
 * so results depend only on arguments and stored data. getInstance returns the instance registered
 * with ServiceFactory.
 */
public class ActEvalObjOverallDomainService {
    private static final Log LOG = LogFactory.getLog(ActEvalObjOverallDomainService.class);

    public static ActEvalObjOverallDomainService getInstance() {
        return ServiceFactory.getService(ActEvalObjOverallDomainService.class);
    }

    /**
     * 查询总评配置
     *
     * @return
     */
    public List<Map<String, Object>> querySumConf(Long taskId) {
        // Builds up to three summary field descriptors, always in the order ose, ole, eval, for
        // the task's node. A field appears only when the node's dynamic permission grants display.
        // Precondition: the task, its activity, the activity's assessment form and the form's
        // summary config must all exist, because each lookup result is used directly.
        List<Map<String, Object>> sumFieldsList = new ArrayList<>(10);
        QFilter taskFilter = new QFilter("id", "=", taskId);
        DynamicObject flowruTaskObj = new FlowRuTaskEntityService().queryOne("activity, flowrunode", new QFilter[]{taskFilter});

        // 获取考核方案Id
        QFilter activityFilter = new QFilter("id", "=", flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = new AssessActivityEntityService().queryOne("assessform, processpermsetting, dynamicpermission", new QFilter[]{activityFilter});
        // The form id is read through the activity's assessform reference; the form query then
        // pulls evalway, numaccuracy, sumconf and sumperflevel in one call.
        Long assessFormId = activityObj.getLong("assessform.id");

        QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
        DynamicObject assessFormObj = new AssessFormEntityService().queryOne("evalway, numaccuracy, sumconf, sumperflevel ", new QFilter[]{assessFormFilter});
        Long sumConfIdId = assessFormObj.getLong("sumconf");
        DynamicObject sumConfObj = new SumConfigEntityService().queryOne(sumConfIdId);
        DynamicObjectCollection filedEntry = sumConfObj.getDynamicObjectCollection("entryentity");
        // Keys the summary config rows by their area field number, such as "ose". When two rows
        // share a number, the merge function keeps the later row, so one summary field can only
        // ever have one name and one set of limits.
        Map<String, DynamicObject> fieldMap = filedEntry.stream().collect(Collectors.toMap(filedInfo -> filedInfo.getDynamicObject("areafield").getString("number"), Function.identity(), (v1, v2) -> v2));
        Map<String, Object> oseField = new HashMap<>(16);

        // 精度
        int numaccuracy = assessFormObj.getInt("numaccuracy");
        EvalWayEnum.getEvalWay(assessFormObj.getString("evalway"));

        // 获取流程定义的节点下的权限配置
        QFilter flowrunodeFilter = new QFilter("id", "=", flowruTaskObj.getLong("flowrunode.id"));
        DynamicObject flowrunodeObj = new FlowRuNodeEntityService().queryOne("name, flownodedef, index", new QFilter[]{flowrunodeFilter});
        // Permissions are keyed by the activity's dynamic permission id and the node's definition
        // id, not the run-time node id. Every run-time node created from one definition therefore
        // gets the same field permissions.
        long newProcPermId = activityObj.getLong("dynamicpermission.id");
        long flowNodeDefId = flowrunodeObj.getLong("flownodedef.id");
        Map<Long, Map<String, Boolean>> areaFieldPermMap = getAreaFieldPermMap(sumConfIdId, newProcPermId, flowNodeDefId);
        Map<String, Object> procPermMap = new HashMap<>(16);
        // getAreaFieldPermMap never returns null, so this check always passes; with an empty map
        // no field is granted and procPermMap stays empty.
        if (areaFieldPermMap != null) {
            Set<Long> areaFieldIdSet = areaFieldPermMap.keySet();
            QFilter filter = new QFilter("id", "in", areaFieldIdSet);
            // Resolves the granted area field ids back to their numbers. Only ose, ole and eval
            // survive the switch; any other field of the summary area is ignored here.
            DynamicObject[] fieldArr = new AreaFieldEntityService().queryOriginalArray("id,number", new QFilter[]{filter});
            if (fieldArr != null) {
                for (DynamicObject fieldDy : fieldArr) {
                    if (fieldDy != null) {
                        String number = fieldDy.getString("number");
                        long areaFieldId = fieldDy.getLong("id");
                        Map<String, Boolean> permMap = areaFieldPermMap.get(areaFieldId);
                        switch (number) {
                            case "ose":
                                procPermMap.put("ose", permMap);
                                break;
                            case "ole":
                                procPermMap.put("ole", permMap);
                                break;
                            case "eval":
                                procPermMap.put("eval", permMap);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

        // 总评用评分系统的配置
        if (!procPermMap.isEmpty()) {
            // 总评分
            Map<String, Boolean> oseRowObj = (Map<String, Boolean>) procPermMap.get("ose");
            if (oseRowObj != null) {
                // These flags come from getProcPermItemMap, which replaces null with FALSE, so the
                // unboxing in the if statements below always sees a real value.
                Boolean fielddisplayitem = oseRowObj.get("fielddisplayitem");
                Boolean fieldmustinputitem = oseRowObj.get("fieldmustinputitem");
                Boolean fieldmodifyitem = oseRowObj.get("fieldmodifyitem");
                if (fielddisplayitem) {
                    oseField.put("id", "ose");
                    oseField.put("key", "ose");
                    oseField.put("proptype", FieldTypeEnum.Decimal);
                    // 精度
                    oseField.put("precision", numaccuracy + 13);
                    oseField.put("mustinput", fieldmustinputitem);
                    // 是否显示字段
                    oseField.put("visible", fielddisplayitem);
                    // 是否只读
                    oseField.put("lock", !fieldmodifyitem);
                    // 小数位数
                    oseField.put("scale", numaccuracy);
                    // ose is still emitted when the summary config has no ose row; the descriptor
                    // then lacks name, maxlength and minlength. ole behaves differently and is
                    // dropped entirely without its config row.
                    if (fieldMap.get("ose") != null) {
                        oseField.put("name", fieldMap.get("ose").getString("fieldcustname"));
                        oseField.put("maxlength", fieldMap.get("ose").getDynamicObject("areafield").getInt("max"));
                        oseField.put("minlength", fieldMap.get("ose").getDynamicObject("areafield").getInt("min"));
                    }
                    sumFieldsList.add(oseField);
                }
            }

            // 评分等级
            Map<String, Boolean> oleRowObj = (Map<String, Boolean>) procPermMap.get("ole");
            if (oleRowObj != null) {
                Boolean fielddisplayitem = oleRowObj.get("fielddisplayitem");
                Boolean fieldmustinputitem = oleRowObj.get("fieldmustinputitem");
                Boolean fieldmodifyitem = oleRowObj.get("fieldmodifyitem");
                // Display permission alone is not enough for ole: the summary config must also
                // contain an ole row, because the caption and the level list both come from
                // configuration.
                if (fielddisplayitem) {
                    DynamicObject oleObj = fieldMap.get("ole");
                    //总评维度配置
                    if (oleObj != null) {
                        Map<String, Object> oleField = new HashMap<>(16);
                        oleField.put("id", "ole");
                        oleField.put("name", fieldMap.get("ole").getString("fieldcustname"));
                        oleField.put("key", "ole");
                        oleField.put("proptype", FieldTypeEnum.Combo);
                        // A form with no summary performance level yields id 0 and an empty combo
                        // list. Each item's value is the level row's seq as a string, the same
                        // kind of value calculateLevel returns.
                        Long perfLevelId = assessFormObj.getLong("sumperflevel.id");
                        List<ComboItem> levelComboItem = this.queryPerfLevelByAssessForm(perfLevelId);
                        oleField.put("comboitem", levelComboItem);
                        oleField.put("mustinput", fieldmustinputitem);
                        // 是否显示字段
                        oleField.put("visible", fielddisplayitem);
                        // 是否只读
                        oleField.put("lock", !fieldmodifyitem);
                        sumFieldsList.add(oleField);
                    }
                }
            }

            // 总评定性
            Map<String, Boolean> evalRowObj = (Map<String, Boolean>) procPermMap.get("eval");
            if (evalRowObj != null) {
                Boolean fielddisplayitem = evalRowObj.get("fielddisplayitem");
                Boolean fieldmustinputitem = evalRowObj.get("fieldmustinputitem");
                Boolean fieldmodifyitem = evalRowObj.get("fieldmodifyitem");
                if (fielddisplayitem) {
                    // eval is a large-text field, so it gets no precision or scale; its caption
                    // and length limits are copied from the config row only when one exists, as
                    // for ose.
                    Map<String, Object> evalField = new HashMap<>(16);
                    evalField.put("id", "eval");
                    evalField.put("key", "eval");
                    evalField.put("proptype", FieldTypeEnum.LargeTextProp);
                    evalField.put("mustinput", fieldmustinputitem);
                    // 是否显示字段
                    evalField.put("visible", fielddisplayitem);
                    // 是否只读
                    evalField.put("lock", !fieldmodifyitem);
                    if (fieldMap.get("eval") != null) {
                        evalField.put("name", fieldMap.get("eval").getString("fieldcustname"));
                        evalField.put("maxlength", fieldMap.get("eval").getDynamicObject("areafield").getInt("max"));
                        evalField.put("minlength", fieldMap.get("eval").getDynamicObject("areafield").getInt("min"));
                    }
                    sumFieldsList.add(evalField);
                }
            }
        }

        return sumFieldsList;
    }

    /**
     * Converts the performance level configuration's entry rows into combo items in stored row
     * order, with levelname as caption and seq as value. Precondition: a non-null id; 0 means no
     * configuration and returns an empty list without querying.
     */
    private List<ComboItem> queryPerfLevelByAssessForm(Long perfLevelId) {
        List<ComboItem> comboItems = new ArrayList<>(10);
        if (perfLevelId == 0) {
            return comboItems;
        }
        DynamicObject perfLevelDy = new PerfLevelEntityService().queryOne(perfLevelId);
        DynamicObjectCollection levelConf = perfLevelDy.getDynamicObjectCollection("entryentity");
        for (DynamicObject level : levelConf) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(level.getString("levelname")));
            comboItem.setValue(level.getString("seq"));
            comboItems.add(comboItem);
        }
        return comboItems;
    }

    /**
     * 查询总评环节
     *
     * @return
     */
    public List<Map<String, Object>> queryEvalObjNodes(List<Map<String, Object>> taskList) {
        // Produces read-only decimal columns node1..nodeN, one for each flow node whose score the
        // handler may see. Precondition: taskList is non-empty and every map carries a taskId. The
        // first task in the query result decides activity, form, node index and permission rule,
        // so the tasks are expected to share one activity and node definition.
        List<Map<String, Object>> nodeFieldsList = new ArrayList<>(10);

        List<Object> taskIdList = taskList.stream().map(obj -> {
            return obj.get("taskId");
        }).collect(Collectors.toList());

        // 当前流程定义的环节
        QFilter taskFilter = new QFilter("id", "in", taskIdList);
        DynamicObject[] flowruTaskObjs = new FlowRuTaskEntityService().query("activity, flowruproc, flowrunode, flowrunode.index, flowrunode.flownodedef.id", new QFilter[]{taskFilter});
        // Run-time node ids of the selected tasks; used later to locate the handler's own node
        // when only that node may be shown.
        List<Long> nodeList = Arrays.stream(flowruTaskObjs).map(obj -> {
            return obj.getLong("flowrunode.id");
        }).collect(Collectors.toList());
        // The set of processes the selected tasks run in; node results and run nodes are read for
        // all of them.
        Set<Long> flowruprocIds = Arrays.asList(flowruTaskObjs).stream().map(obj -> obj.getLong("flowruproc.id")).collect(Collectors.toSet());
        // 获取考核方案Id
        DynamicObject flowruTaskObj = flowruTaskObjs[0];
        // flowrunodeIndex is the position of the first task's node in its process and is compared
        // below against the column count to apply the scope rules.
        int flowrunodeIndex = flowruTaskObj.getInt("flowrunode.index");
        QFilter activityFilter = new QFilter("id", "=", flowruTaskObj.getLong("activity"));

        DynamicObject activityObj = new AssessActivityEntityService().queryOne("assessform, processpermsetting ,dynamicpermission", new QFilter[]{activityFilter});
        Long assessFormId = activityObj.getLong("assessform.id");
        QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
        DynamicObject assessFormObj = new AssessFormEntityService().queryOne("evalway, numaccuracy, sumconf, sumperflevel ", new QFilter[]{assessFormFilter});
        Long sumConfIdId = assessFormObj.getLong("sumconf");
        DynamicObject sumConfObj = new SumConfigEntityService().queryOne(sumConfIdId);
        DynamicObjectCollection filedEntry = sumConfObj.getDynamicObjectCollection("entryentity");
        Map<String, DynamicObject> fieldMap = filedEntry.stream().collect(Collectors.toMap(filedInfo -> filedInfo.getDynamicObject("areafield").getString("number"), Function.identity(), (v1, v2) -> v2));

        // 精度
        int numaccuracy = assessFormObj.getInt("numaccuracy");

        // 环节节点分值 ->  环节节点得分的范围是当前环节，当前环节之前环节的范围，如果之后的环节有评分，不显示
        QFilter ndrFilter = new QFilter("flowruproc", "in", flowruprocIds);
        // Node result rows decide which nodes count: a run node can become a column only if at
        // least one node result exists for it in one of these processes.
        DynamicObject[] ndrRes = new ObjNodeResEntityService().query("flowruproc, flowrunode", new QFilter[]{ndrFilter});
        // 考核方案中的可评估环节
        Set<Long> flowrunodes = Arrays.stream(ndrRes).map(obj -> obj.getLong("flowrunode")).collect(Collectors.toSet());

        QFilter ruNodeFilter = new QFilter("flowruproc", "in", flowruprocIds);
        ruNodeFilter.and(new QFilter("id", "in", flowrunodes));

        // 获取总评人提交成功时已经流转过的节点， 与总评人已经提交的人不一样，注意区分
        DynamicObject[] flowrunodeArr = new FlowRuNodeEntityService().query("name, flowruproc, flownodedef, index, iscrossnode", new QFilter[]{ruNodeFilter}, "index asc");
        // Nodes are read in index order, so each per-process list is in flow order and list
        // position i is the i-th scored node of that process.
        Map<Long, List<DynamicObject>> groupByProcSumObjs = Arrays.stream(flowrunodeArr).collect(Collectors.groupingBy(obj -> obj.getLong("flowruproc.id")));

        // 获取最小的环节， 中间存在跨环节的情况，所以使用最小节点
        int maxIndex = Integer.MAX_VALUE;
        // Ends as a column count, not an index. Per process it takes the smaller of that process's
        // highest scored node index and its number of scored nodes, then keeps the minimum over
        // all processes. Example: process A scored at indexes 1, 2 and 4 gives min(4, 3) = 3;
        // process B scored at 1 and 2 gives 2; the result is 2.
        for (Map.Entry<Long, List<DynamicObject>> groupByProcSumObj : groupByProcSumObjs.entrySet()) {
            List<DynamicObject> sumObjList = groupByProcSumObj.getValue();
            if (sumObjList != null && !sumObjList.isEmpty()) {
                List<Integer> indexList = sumObjList.stream().map(obj -> obj.getInt("index")).collect(Collectors.toList());
                Optional<Integer> maxIndexOptional = indexList.stream().max(Integer::compareTo);
                if (maxIndexOptional.isPresent()) {
                    maxIndex = Math.min(maxIndex, maxIndexOptional.get());
                }
                maxIndex = Math.min(maxIndex, indexList.size());
            }
        }

        // 根据流程规则中 可获取的分数范围， 更新最大的环节限制
        //流程规则节点维权范围
        long newProcPermId = activityObj.getLong("dynamicpermission.id");
        long flowNodeDefId = flowruTaskObj.getLong("flowrunode.flownodedef.id");
        //总评人可见分数的范围
        boolean onlySelfNode = false;
        // The scope rule is read for the same node definition as the field permissions above, so
        // both come from one configuration of the activity.
        DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
        DynamicPermissionConfigVO dynamicPermissions = dynPermissionConfigService.getDynamicPermissions(newProcPermId, Collections.singletonList(flowNodeDefId));
        if (dynamicPermissions != null) {
            Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap = dynamicPermissions.getScopeAreaEntriesMap();
            if (scopeAreaEntriesMap != null) {
                List<ScopeAreaEntry> scopeAreaEntries = scopeAreaEntriesMap.get(flowNodeDefId);
                if (CollectionUtils.isNotEmpty(scopeAreaEntries)) {
                    // Scope entries hold ids; these two lookups read every row of the content and
                    // show-area entities so the ids can be compared with enum codes.
                    Map<Long, String> scoreContentIdNumberMap = queryIdNumberMap("epa_scorecontent");
                    Map<Long, String> scoreShowAreaIdNumberMap = queryIdNumberMap("epa_scoreshowarea");
                    // Only the first scope entry whose content number equals the SUM code applies;
                    // the break after the switch ends the loop, so later SUM entries are ignored
                    // and entries for other contents leave the count untouched.
                    for (ScopeAreaEntry scopeAreaEntry : scopeAreaEntries) {
                        Long scoreContentId = scopeAreaEntry.getScoreContentId();
                        Long scoreShowAreaId = scopeAreaEntry.getScoreShowAreaId();
                        String contentNumber = scoreContentIdNumberMap.get(scoreContentId);
                        if (HRStringUtils.equals(contentNumber, ProcPermContentEnum.SUM.getCode())) {
                            String showareaNumber = scoreShowAreaIdNumberMap.get(scoreShowAreaId);
                            ProcPermScopeEnum procPermScope = ProcPermScopeEnum.get(showareaNumber);
                            switch (procPermScope) {
                                // With SHOW_SELF the count becomes 0 and no node column is
                                // produced at all.
                                case SHOW_SELF:
                                    // 仅可看自己提交的分数
                                    maxIndex = 0;
                                    break;
                                // Example: task on node index 3 with a count of 2 fails 2 >= 3 and
                                // ends with 0 columns; with a count of 3 or more it becomes 1, and
                                // the loop below swaps in the handler's own node for that single
                                // column.
                                case SHOW_SELFNODE:
                                    // 仅可看到流程总评节点的分数
                                    onlySelfNode = true;
                                    maxIndex = maxIndex >= flowrunodeIndex ? 1 : 0; //目的是循环中i+1=1
                                    break;
                                // Example: task on node index 3 with a count of 5 becomes min(5,
                                // 3) = 3; a count of 2 stays 2.
                                case SHOW_SELFANDPRE:
                                    // 可以看前面和自己提交分数
                                    maxIndex = Math.min(maxIndex, flowrunodeIndex); //目的是循环中i+1=flowrunodeIndex
                                    break;
                                // Example: task on node index 3 with a count of 5 becomes 2,
                                // showing the first two scored nodes; a count already below 3, say
                                // 2, is kept as it is.
                                case SHOW_PRE:
                                    // 仅可看前面节点的分数
                                    maxIndex = maxIndex >= flowrunodeIndex ? (flowrunodeIndex - 1) : maxIndex; //目的是循环中i+1<flowrunodeIndex
                                    break;
                                default:
                                    break;
                            }
                            //仅ScopeAreaEntry中scoreContent为总评分时，才会使用到配置
                            break;
                        }
                    }
                }
            }
        }

        //maxIndex只会在可评估的流程节点范围内
        Set<Map.Entry<Long, List<DynamicObject>>> groupEntrySet = groupByProcSumObjs.entrySet();
        // Columns come from only the first process group the iterator returns, so with several
        // processes only one group's nodes name the columns.
        if (!groupEntrySet.isEmpty()) {
            Iterator<Map.Entry<Long, List<DynamicObject>>> iterator = groupEntrySet.iterator();
            if (iterator.hasNext()) {
                Map.Entry<Long, List<DynamicObject>> firstEntry = iterator.next();
                if (firstEntry != null) {
                    List<DynamicObject> flowrunodeList = firstEntry.getValue();
                    // Clipping to the group's size keeps get(i) below within range even when the
                    // scope rules left a larger count.
                    maxIndex = Math.min(maxIndex, flowrunodeList.size());
                    for (int i = 0; i < maxIndex; i++) {
                        DynamicObject flowrunode = flowrunodeList.get(i);
                        // When only the own node is visible, every position is replaced by the
                        // first scored node of this process that belongs to one of the selected
                        // tasks; if none does, the position is skipped. The count is at most 1 in
                        // this mode, so at most one column is made.
                        if (onlySelfNode) {
                            // 跳过非总评节点
                            // 停留在总评节点的节点，是需要显示自己环节的得分
                            Optional<DynamicObject> selfNodeOptional = flowrunodeList.stream().filter(obj -> nodeList.contains(obj.getLong("id"))).findFirst();
                            if (!selfNodeOptional.isPresent()) {
                                continue;
                            }
                            flowrunode = selfNodeOptional.get();
                        }
                        Map<String, Object> nodeField = new HashMap<>(16);
                        // 维度名称
                        int nodeKey = i + 1;
                        // Keys are positional: node1 is the first scored node in index order, not
                        // the node whose index is 1. With scored nodes at indexes 2 and 5, node1
                        // is index 2 and node2 is index 5; queryObjNodeResRecordByTaskIdList
                        // returns values in the same positional order.
                        String fieldKey = "node" + nodeKey;
                        nodeField.put("id", fieldKey);
                        // The caption inserts the run node's name into the localized "{0}得分"
                        // pattern, so two nodes with equal names produce equal captions but
                        // different keys.
                        nodeField.put("name", ResManager.loadKDString("{0}得分", "ActEvalObjOverallDomainService_0", "opmc-epa-business", flowrunode.getString("name")));
                        nodeField.put("key", fieldKey);
                        nodeField.put("proptype", FieldTypeEnum.Decimal);
                        // 是否必填字段
                        nodeField.put("mustinput", false);
                        // 是否显示字段
                        nodeField.put("visible", true);
                        // 小数位数
                        nodeField.put("scale", numaccuracy);
                        // 是否只读
                        nodeField.put("lock", true);
                        nodeFieldsList.add(nodeField);
                    }
                }
            }
        }

        return nodeFieldsList;
    }

    /**
     * Reads id and number of every row of the named entity, using an empty filter array, so the
     * map covers the whole entity; if an id appears twice the last number read is kept.
     */
    private Map<Long, String> queryIdNumberMap(String entityNumber) {
        Map<Long, String> idNumberMap = new HashMap<>(16);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        DynamicObjectCollection dyCollection = serviceHelper.queryOriginalCollection("id, number", new QFilter[0]);
        for (DynamicObject dy : dyCollection) {
            idNumberMap.put(dy.getLong("id"), dy.getString("number"));
        }
        return idNumberMap;
    }

    /**
     * Two lookups: the task gives its process id, and the process is then loaded in full.
     * Precondition: the task exists.
     */
    public DynamicObject queryFlowRuProcByTaskId(Object taskId) {
        QFilter taskFilter = new QFilter("id", "=", taskId);
        DynamicObject taskObj = new FlowRuTaskEntityService().queryOne("flowruproc", new QFilter[]{taskFilter});
        QFilter flowruprocFilter = new QFilter("id", "=", taskObj.getLong("flowruproc.id"));
        return new FlowRuProcEntityService().queryOne(new QFilter[]{flowruprocFilter});
    }

    /**
     * Loads evaluated objects with performance-file version, admin org, affiliate org, position,
     * job and employee fields in one query; ids that match no row are absent from the array.
     */
    public DynamicObject[] queryEvalObjById(List<Long> actEvalObjIdList) {
        QFilter actEvalObjFilter = new QFilter("id", "in", actEvalObjIdList);
        return new ActivityEvaluationObjectEntityService().query("perffilev, perffilev.adminorg, perffilev.position, affiliateadminorg, employee.id, employee.name, employee.empnumber, perffilev.position, perffilev.job,perffilev.empposrel", new QFilter[]{actEvalObjFilter});
    }

    public DynamicObject[] queryEvalObjSumRecordByTaskId(List<Long> taskIdList) {
        // Summary records for the given tasks, sorted by their task's status code in ascending
        // order.
        QFilter sumRecordFilter = new QFilter("flowrutask", "in", taskIdList);
        return new ObjSumAreaRecordEntityService().query("actevalobj, ose, ole, eval, flowrutask, modifytime", new QFilter[]{sumRecordFilter}, "flowrutask.taskstatus asc");
    }

    /**
     * 通过参评对象ID查询总评
     *
     * @param actEvalObjId
     * @return
     */
    public DynamicObject[] querySumRecordByActEvalObjId(Long actEvalObjId,Long taskId) {
        // Visibility is taken from the task: only records whose task is PROCESSED and belongs to
        // the same process as taskId are read, newest modification first. Precondition: the task
        // exists.
        FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = new FlowRuTaskEntityService();
        DynamicObject taskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(taskId);
        boolean iscotask = taskObj.getBoolean("iscotask");
        long flowRuProcId = taskObj.getLong("flowruproc.id");

        QFilter atcActEvalObjFilter = new QFilter("flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
        QFilter procFilter = new QFilter("flowrutask.flowruproc.id", "=", flowRuProcId);

        DynamicObject[] objSumAreaRecords;
        // A co-task and a regular task see different record sets; the two queries differ only in
        // the co-task filter, with the same fields and ordering.
        if (iscotask) {
            //协同任务可看到非协同任务（主任务除外）及自己的总评记录
            Long hostTaskId = taskObj.getLong("hosttask.id");
            QFilter notCoTaskFilter = new QFilter("flowrutask.iscotask", "=", false);
            notCoTaskFilter.and(new QFilter("flowrutask.id", "!=", hostTaskId));
            notCoTaskFilter.or(new QFilter("flowrutask.id", "=", taskId));
             objSumAreaRecords = new ObjSumAreaRecordEntityService().query("actevalobj, ose, ole, eval, flowrutask, flowrutask.taskstatus, flowrutask.handler, flowrunode.iscrossnode", new QFilter[]{atcActEvalObjFilter, procFilter,notCoTaskFilter}, "modifytime desc");
        } else {
            //其他任务可看到所有非协同任务的总评记录
            QFilter notCoTaskFilter = new QFilter("flowrutask.iscotask", "=", false);
             objSumAreaRecords = new ObjSumAreaRecordEntityService().query("actevalobj, ose, ole, eval, flowrutask, flowrutask.taskstatus, flowrutask.handler, flowrunode.iscrossnode", new QFilter[]{atcActEvalObjFilter, procFilter,notCoTaskFilter}, "modifytime desc");
        }
        return objSumAreaRecords;
    }
    /**
     * 通过参评对象ID查询总评
     *
     * @param actEvalObjId
     * @return
     */
    public DynamicObject[] querySumRecordByActEvalObjId(Long actEvalObjId) {
        // Reads every processed-task summary record of one evaluated object across all processes,
        // newest first; unlike the two-argument form there is no process or co-task restriction.
        QFilter sumRecordFilter = new QFilter("actevalobj", "=", actEvalObjId);

        QFilter atcActEvalObjFilter = new QFilter("flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());

        return new ObjSumAreaRecordEntityService().query("actevalobj, ose, ole, eval, flowrutask, flowrutask.taskstatus, flowrutask.handler, flowrunode.iscrossnode", new QFilter[]{sumRecordFilter, atcActEvalObjFilter}, "modifytime desc");
    }


    public DynamicObject[] queryTaskById(List<Long> taskIdList) {
        // Returns plain rows with the listed dotted fields, ordered by node index descending, so
        // the task on the latest node comes first; queryBatchProcessPermSettingScope relies on
        // element 0 for the activity.
        QFilter taskFilter = new QFilter("id", "in", taskIdList);
        return new FlowRuTaskEntityService().queryOriginalArray("id, flowruproc.id, flowrunode.id, flowrunode.index, flowrunode.iscrossnode, flowrunode.name, flowrunode.nodeweight, flowrunode.flownodedef.id, flowrurole.id, flowrurole.name, flowrurole.turnoversort, taskstatus, handler.id, handler.picturefield, handler.name, activity, isrollbacked, modifytime", new QFilter[]{taskFilter}, "flowrunode.index desc");
    }

    /**
     * 查询任务对应的考核活动
     *
     * @param taskId
     * @return
     */
    public DynamicObject queryActivityByTaskId(Long taskId) {
        // Follows task to activity and returns the activity's name, period, scheme and execute
        // scheme with its assessment scope. Precondition: the task exists.
        QFilter taskFilter = new QFilter("id", "=", taskId);
        DynamicObject taskObj = new FlowRuTaskEntityService().queryOne("activity", new QFilter[]{taskFilter});
        QFilter activityFilter = new QFilter("id", "=", taskObj.getLong("activity"));
        return new AssessActivityEntityService().queryOne("name, period, scheme, executescheme, executescheme.assessscope", new QFilter[]{activityFilter});
    }

    /**
     * 保存评估记录
     *
     * @param dyObjs
     */
    public void saveSumRecord(DynamicObjectCollection dyObjs) {
        // Upserts summary records for a batch of rows keyed by flowrutask.id. First the rollback
        // mark of all tasks is reset; then rows whose task already has a record update ose, ole
        // and eval on it, and the remaining rows create new records. Each row must carry a
        // flowrutask reference and an actevalobj reference with activity.id.
        List<DynamicObject> sumareainsList = new ArrayList<>(10);
        // 判断数据库是否已经存在了评估数据
        List<Long> taskIdList = dyObjs.stream().map(obj -> obj.getLong("flowrutask.id")).collect(Collectors.toList());
        // 处理退回任务
        this.resetRollBackedMark(taskIdList);

        // When two input rows name the same task, the later row's values are the ones written to
        // an existing record.
        Map<Long, DynamicObject> taskDyObjMap = dyObjs.stream().collect(Collectors.toMap(x -> x.getLong("flowrutask.id"), Function.identity(), (v1, v2) -> v2));

        QFilter sumareaFilter = new QFilter("flowrutask", "in", taskIdList);
        DynamicObject[] sumareainsObjs = new ObjSumAreaRecordEntityService().query("ose, ole, eval, actevalobj, assessyear, assessperiod, activity, perforg, flowrutask, flowruproc, flowrunode, flowrurole, creator, createtime, modifier, modifytime", new QFilter[]{sumareaFilter});

        // Tasks that already own a record; the creation loop below skips them so a task never
        // receives a second record from this call.
        List<Long> existObjTaskIdList = Arrays.asList(sumareainsObjs).stream().map(obj -> obj.getLong("flowrutask.id")).collect(Collectors.toList());
        Long userId = UserServiceHelper.getCurrentUserId();
        // Updates touch only the three summary values and the modifier and modify time; creator
        // and create time of the existing record are left as stored.
        for (DynamicObject sumareainsObj : sumareainsObjs) {
            Long taskId = sumareainsObj.getLong("flowrutask.id");
            DynamicObject sumObj = taskDyObjMap.get(taskId);

            sumareainsObj.set("ose", sumObj.getBigDecimal("ose"));
            sumareainsObj.set("ole", sumObj.getString("ole"));
            sumareainsObj.set("eval", sumObj.getString("eval"));

            sumareainsObj.set("modifier", userId);
            sumareainsObj.set("modifytime", new Date());
        }
        // Existing records are saved in one batch before any new record is built.
        if (sumareainsObjs.length > 0) {
            new ObjSumAreaRecordEntityService().save(sumareainsObjs);
        }

        for (DynamicObject dyObj : dyObjs) {
            Long taskId = dyObj.getLong("flowrutask.id");
            if (existObjTaskIdList.contains(taskId)) {
                continue;
            }

            // A new id is generated per new record, one generator call per row.
            Long rowareainsId = DBServiceHelper.genLongIds("epa_evalsumareains", 1)[0];
            DynamicObject sumareainsObj = new ObjSumAreaRecordEntityService().generateEmptyDynamicObject();
            sumareainsObj.set("id", rowareainsId);
            DynamicObject taskObj = dyObj.getDynamicObject("flowrutask");
            DynamicObject actEvalObj = dyObj.getDynamicObject("actevalobj");
            sumareainsObj.set("ose", dyObj.getBigDecimal("ose"));
            sumareainsObj.set("ole", dyObj.getString("ole"));
            sumareainsObj.set("eval", dyObj.getString("eval"));

            // New records get only the evaluated object, activity and task links; the other
            // columns selected for existing records, such as year, period, org, process, node and
            // role, keep the defaults of the empty object.
            sumareainsObj.set("actevalobj", actEvalObj.getLong("id"));
            sumareainsObj.set("activity", actEvalObj.getLong("activity.id"));
            sumareainsObj.set("flowrutask", taskObj.getLong("id"));

            sumareainsObj.set("creator", userId);
            sumareainsObj.set("createtime", new Date());

            sumareainsObj.set("modifier", userId);
            sumareainsObj.set("modifytime", new Date());

            sumareainsList.add(sumareainsObj);
        }

        // All new records are saved in one batch; the array is empty when every task already had a
        // record.
        new ObjSumAreaRecordEntityService().save(sumareainsList.toArray(new DynamicObject[sumareainsList.size()]));
    }

    /**
     * Delegates to FlowRuProcDomainService; saveSumRecord and saveSumObj call it before writing
     * any summary data.
     */
    public boolean resetRollBackedMark(List<Long> taskIdList) {
        FlowRuProcDomainService flowRuProcDomainService = new FlowRuProcDomainService();
        return flowRuProcDomainService.resetRollBackedMark(taskIdList);
    }

    /**
     * 提交任务流程
     *
     * @param taskIdList
     */
    public Map<Long, Boolean> submitTask(List<Long> taskIdList) {
        // Submits every listed task through FlowRuProcDomainService and returns the per-id result
        // map it produces.
        FlowRuProcDomainService flowRuProcDomainService = new FlowRuProcDomainService();
        return flowRuProcDomainService.submitTask(taskIdList);
    }

    /**
     * Rolls back the listed tasks in one batch with the given reason through
     * FlowRuSecondDomainService and returns its validation result.
     */
    public FlowValidateResultBo rejectTask(List<Long> taskIdList, String reason) {
        FlowRuSecondDomainService flowRuSecondDomainService = new FlowRuSecondDomainService();
        return flowRuSecondDomainService.batchRollbackTasks(taskIdList, reason);
    }

    /**
     * 查询环节得分
     *
     * @param taskIdList
     * @return 流程实例ID -> 环节得分
     */
    public Map<Long, List<BigDecimal>> queryObjNodeResRecordByTaskIdList(List<Long> taskIdList) {
        // Returns, per process id, the node scores (sont) the handler may see, in node index order
        // and rounded to the form's accuracy. Precondition: non-empty taskIdList; the first id
        // decides the form, and the first queried task decides activity, node index and scope
        // rule, so all tasks should share one activity and node definition.
        DynamicObject assessForm = this.queryAssessFormByTaskId(taskIdList.get(0));
        // 精度
        int numaccuracy = assessForm.getInt("numaccuracy");
        // ScaleTypeEnum.ROUND, 小数算法
        String scaleType = assessForm.getString("scaletype");
        QFilter taskInfoFilter = new QFilter("id", "in", taskIdList);
        DynamicObject[] taskInfoObjs = new FlowRuTaskEntityService().query("activity, flowruproc, flowrunode, flowrunode.index, flowrunode.flownodedef.id", new QFilter[]{taskInfoFilter});
        // Node ids of the selected tasks; when only the own node is visible, scores from other
        // nodes are dropped.
        List<Long> currFlowrunodeIdList = Arrays.stream(taskInfoObjs).map(obj -> obj.getLong("flowrunode.id")).collect(Collectors.toList());
        Set<Long> flowruprocIds = Arrays.asList(taskInfoObjs).stream().map(obj -> obj.getLong("flowruproc.id")).collect(Collectors.toSet());

        // 查询环节节点得分记录
        // 环节节点分值 ->  环节节点得分的范围是当前环节，当前环节之前环节的范围，如果之后的环节有评分，不显示
        QFilter ndrFilter = new QFilter("flowruproc", "in", flowruprocIds);
        // Node results of all these processes, with the evaluated object and score, read once and
        // reused for both the column count and the values.
        DynamicObject[] ndrRes = new ObjNodeResEntityService().query("actevalobj, flowruproc, flowrunode, sont", new QFilter[]{ndrFilter});
        // 考核方案中的可评估环节
        Set<Long> flowrunodes = Arrays.stream(ndrRes).map(obj -> obj.getLong("flowrunode")).collect(Collectors.toSet());

        // 获取流程中流转的节点信息
        QFilter ruNodeFilter = new QFilter("flowruproc", "in", flowruprocIds);
        ruNodeFilter.and(new QFilter("id", "in", flowrunodes));
        DynamicObject[] flowrunodeArr = new FlowRuNodeEntityService().query("name, flowruproc, flownodedef, index", new QFilter[]{ruNodeFilter}, "index asc");
        // Groups the scored run nodes by process, in index order; the group count is compared with
        // the task count below.
        Map<Long, List<DynamicObject>> groupByProcSumObjs = Arrays.stream(flowrunodeArr).collect(Collectors.groupingBy(obj -> obj.getLong("flowruproc.id")));
        // 获取最小的环节， 中间存在跨环节的情况，所以使用最小节点
        int maxIndex = Integer.MAX_VALUE;
        // 查询的环节不属于一个流程，不允许查询数据，待用户选择保持一致
        if (taskIdList.size() > groupByProcSumObjs.size()) {
            // Each task must sit in its own process with scored nodes. Example: 3 tasks whose
            // results cover 2 processes give 3 > 2, so the count is 0 and every returned list is
            // empty; two tasks of one process form one group and trip the same check.
            maxIndex = 0;
        } else {
            // Same column count as queryEvalObjNodes: per process the smaller of highest scored
            // index and number of scored nodes, minimum over processes.
            for (Map.Entry<Long, List<DynamicObject>> groupByProcSumObj : groupByProcSumObjs.entrySet()) {
                List<DynamicObject> sumObjList = groupByProcSumObj.getValue();
                if (sumObjList != null && !sumObjList.isEmpty()) {
                    List<Integer> indexList = sumObjList.stream().map(obj -> obj.getInt("index")).collect(Collectors.toList());
                    Optional<Integer> maxIndexOptional = indexList.stream().max(Integer::compareTo);
                    if (maxIndexOptional.isPresent()) {
                        maxIndex = Math.min(maxIndex, maxIndexOptional.get());
                    }
                    maxIndex = Math.min(maxIndex, indexList.size());
                }
            }
        }

        // 根据流程规则中 可获取的分数范围， 更新最大的环节限制
        DynamicObject taskInfoObj = taskInfoObjs[0];
        // Node index of the first queried task; the scope rules below compare it with the column
        // count exactly as queryEvalObjNodes does.
        int flowrunodeIndex = taskInfoObj.getInt("flowrunode.index");

        QFilter activityFilter = new QFilter("id", "=", taskInfoObj.getLong("activity"));
        DynamicObject activityObj = new AssessActivityEntityService().queryOne("assessform, processpermsetting ,dynamicpermission", new QFilter[]{activityFilter});

        //流程规则节点维权范围
        long newProcPermId = activityObj.getLong("dynamicpermission.id");
        long flowNodeDefId = taskInfoObj.getLong("flowrunode.flownodedef.id");
        //总评人可见分数的范围
        boolean onlySelfNode = false;
        DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
        DynamicPermissionConfigVO dynamicPermissions = dynPermissionConfigService.getDynamicPermissions(newProcPermId, Collections.singletonList(flowNodeDefId));
        if (dynamicPermissions != null) {
            Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap = dynamicPermissions.getScopeAreaEntriesMap();
            if (scopeAreaEntriesMap != null) {
                List<ScopeAreaEntry> scopeAreaEntries = scopeAreaEntriesMap.get(flowNodeDefId);
                if (CollectionUtils.isNotEmpty(scopeAreaEntries)) {
                    Map<Long, String> scoreContentIdNumberMap = queryIdNumberMap("epa_scorecontent");
                    Map<Long, String> scoreShowAreaIdNumberMap = queryIdNumberMap("epa_scoreshowarea");
                    for (ScopeAreaEntry scopeAreaEntry : scopeAreaEntries) {
                        Long scoreContentId = scopeAreaEntry.getScoreContentId();
                        Long scoreShowAreaId = scopeAreaEntry.getScoreShowAreaId();

                        String contentNumber = scoreContentIdNumberMap.get(scoreContentId);
                        if (HRStringUtils.equals(contentNumber, ProcPermContentEnum.SUM.getCode())) {
                            String showareaNumber = scoreShowAreaIdNumberMap.get(scoreShowAreaId);
                            ProcPermScopeEnum procPermScope = ProcPermScopeEnum.get(showareaNumber);
                            // Same scope handling as queryEvalObjNodes, including the break after
                            // the first SUM entry, so column captions and values stay aligned in
                            // count.
                            switch (procPermScope) {
                                case SHOW_SELF:
                                    // 仅可看自己提交的分数
                                    maxIndex = 0;
                                    break;
                                case SHOW_SELFNODE:
                                    // 仅可看到流程总评节点的分数
                                    onlySelfNode = true;
                                    maxIndex = maxIndex >= flowrunodeIndex ? 1 : 0; //目的是循环中i+1=1
                                    break;
                                case SHOW_SELFANDPRE:
                                    // 可以看前面和自己提交分数
                                    maxIndex = Math.min(maxIndex, flowrunodeIndex); //目的是循环中i+1=flowrunodeIndex
                                    break;
                                case SHOW_PRE:
                                    // 仅可看前面节点的分数
                                    maxIndex = maxIndex >= flowrunodeIndex ? (flowrunodeIndex - 1) : maxIndex; //目的是循环中i+1<flowrunodeIndex
                                    break;
                                default:
                                    break;
                            }
                            //仅ScopeAreaEntry中scoreContent为总评分时，才会使用到配置
                            break;
                        }
                    }
                }
            }
        }

        // 查询流程节点
        List<Long> flowruprocIdList = Arrays.asList(taskInfoObjs).stream().map(task -> task.getLong("flowruproc.id")).collect(Collectors.toList());
        QFilter flowruprocFilter = new QFilter("flowruproc", "in", flowruprocIdList);
        // Lists every run node of each process, scored or not, in index order; this order decides
        // the position of each score in the returned lists.
        DataSet nodeInfoSet = new FlowRuNodeEntityService().queryDataSet("pbs_flowrunode", "id, flowruproc, index", new QFilter[]{flowruprocFilter}, "index asc");
        Map<Long, List<Long>> flowruprocMap = new HashMap<>(10);
        // Builds process id → run node ids while iterating the DataSet once; the DataSet is closed
        // right after and cannot be read again.
        for (Row row : nodeInfoSet) {
            Long flowruprocId = row.getLong("flowruproc");
            Long flowrunodeId = row.getLong("id");

            List<Long> flowrunodeList = flowruprocMap.get(flowruprocId);
            if (flowrunodeList == null) {
                flowrunodeList = new ArrayList<>(10);
            }
            flowrunodeList.add(flowrunodeId);
            flowruprocMap.put(flowruprocId, flowrunodeList);
        }
        nodeInfoSet.close();

        // 转换成环节得分记录
        Map<Long, Map<Long, BigDecimal>> ndrMap = new HashMap<>(16);
        // 重新调整环节的范围信息
        maxIndex = Math.min(ndrRes.length, maxIndex);
        // Before this, the count is also capped by the number of node result rows over all
        // processes: 2 result rows allow at most 2 scores per process even if the rule allows 3.
        if (ndrRes != null && ndrRes.length > 0) {
            for (int i = 0; i < ndrRes.length; i++) {
                DynamicObject ndrObj = ndrRes[i];
                Long actevalobjId = ndrObj.getLong("actevalobj");
                Long flowruprocId = ndrObj.getLong("flowruproc");
                Long flowrunodeId = ndrObj.getLong("flowrunode");
                BigDecimal sont = ndrObj.getBigDecimal("sont");

                // Builds process id → (run node id → score); a later result row for the same
                // process and node replaces the earlier score.
                Map<Long, BigDecimal> flowrunodeMap = ndrMap.get(flowruprocId);
                if (flowrunodeMap == null) {
                    flowrunodeMap = new HashMap<>(16);
                }
                // With own-node visibility only scores on the selected tasks' nodes are kept, so
                // other processes' entries may stay missing.
                if (onlySelfNode) {
                    // 只能看到流程总评节点的分数，不做其他处理
                    if (currFlowrunodeIdList.contains(flowrunodeId)) {
                        flowrunodeMap.put(flowrunodeId, sont);
                        ndrMap.put(flowruprocId, flowrunodeMap);
                    }
                } else {
                    flowrunodeMap.put(flowrunodeId, sont);
                    ndrMap.put(flowruprocId, flowrunodeMap);
                }
            }
        }

        Map<Long, List<BigDecimal>> newNdrMap = new HashMap<>(16);
        // Every process from the node list gets an entry, possibly an empty list, so callers can
        // look up any selected task's process.
        for (Map.Entry<Long, List<Long>> flowruprocInfo : flowruprocMap.entrySet()) {
            Long flowruprocId = flowruprocInfo.getKey();
            // 流程中的节点按index排序 flowrunodeIdList
            List<Long> flowrunodeList = flowruprocInfo.getValue();

            List<BigDecimal> flowrunodeNdrList = new ArrayList<>(10);
            // 流程中每个环节的得分(若存在)
            Map<Long, BigDecimal> ndrFlowRunodeMap = ndrMap.get(flowruprocId);
            for (Long flowrunodeId : flowrunodeList) {
                if (ndrFlowRunodeMap != null) {
                    BigDecimal sont = ndrFlowRunodeMap.get(flowrunodeId);
                    // Walks the process's nodes in index order, skips nodes without a score and
                    // stops once the count is reached. Example: nodes 1 to 4 with scores on 1, 3
                    // and 4 and a count of 2 give [s1, s3].
                    if (sont == null ||
                            flowrunodeNdrList.size() >=  maxIndex) {
                        continue;
                    }

                    // Rounds to the form's numaccuracy with the rounding type ScalaTypeEnum maps
                    // from scaletype; for example 87.456 at accuracy 2 becomes 87.46 under half-up
                    // rounding.
                    sont = sont.setScale(numaccuracy, ScalaTypeEnum.get(scaleType).getType());
                    flowrunodeNdrList.add(sont);
                }
            }
            newNdrMap.put(flowruprocId, flowrunodeNdrList);
        }
        return newNdrMap;
    }

    public DynamicObject[] queryPerffileById(List<Long> perffilesIdList) {
        // Loads performance files with admin org and its sort code, position and its index, and
        // employee in one query.
        QFilter perfFileFilter = new QFilter("id", "in", perffilesIdList);
        return new PerffileEntityService().query("adminorg, adminorg.sortcode, position, position.index, employee", new QFilter[]{perfFileFilter});
    }

    /**
     * 查询考核表单
     *
     * @param taskId
     * @return
     */
    public DynamicObject queryAssessFormByTaskId(Long taskId) {
        // 获取考核活动
        QFilter taskFilter = new QFilter("id", "=", taskId);
        // Follows task to activity to assessment form and returns the form's scale type, exceed
        // and limit settings, score system, evaluation way, accuracy, summary config and summary
        // level. Precondition: task and activity exist.
        DynamicObject flowruTaskObj = new FlowRuTaskEntityService().queryOne("activity", new QFilter[]{taskFilter});
        QFilter activityFilter = new QFilter("id", "=", flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = new AssessActivityEntityService().queryOne("assessform", new QFilter[]{activityFilter});
        Long assessFormId = activityObj.getLong("assessform.id");

        QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
        return new AssessFormEntityService().queryOne("scaletype, allowexceedupper, allowexceedlower, limitmaxscore, limitminscore, scoresystem, evalway, numaccuracy, sumconf, sumperflevel ", new QFilter[]{assessFormFilter});
    }

    /**
     * 查找绩效等级配置列表
     *
     * @param perfLevelId
     * @return
     */
    public List<kd.bos.form.field.ComboItem> queryPerfLevelItemByRule(Long perfLevelId) {
        // Same conversion as queryPerfLevelByAssessForm, but returns the form-layer ComboItem
        // type: levelname as caption, seq as value, 0 giving an empty list.
        List<kd.bos.form.field.ComboItem> comboItems = new ArrayList<>(10);
        if (perfLevelId == 0) {
            return comboItems;
        }
        DynamicObject perfLevelDy = new PerfLevelEntityService().queryOne(perfLevelId);
        DynamicObjectCollection levelConf = perfLevelDy.getDynamicObjectCollection("entryentity");
        for (DynamicObject level : levelConf) {
            kd.bos.form.field.ComboItem comboItem = new kd.bos.form.field.ComboItem();
            comboItem.setCaption(new LocaleString(level.getString("levelname")));
            comboItem.setValue(level.getString("seq"));
            comboItems.add(comboItem);
        }
        return comboItems;
    }


    /**
     * 通过任务id查询任务信息
     *
     * @param taskId
     * @return
     */
    public DynamicObject queryTaskInfoById(Long taskId) {
        // Loads the task's status, handler, node with name, weight and cross-node flag, and role
        // with name.
        QFilter taskFilter = new QFilter("id", "=", taskId);
        return new FlowRuTaskEntityService().queryOne(
                "taskstatus, handler, flowrunode, flowrunode.name, flowrunode.nodeweight, flowrunode.iscrossnode," +
                        "flowrurole, flowrurole.name, flowrurole.flowdefrole",
                new QFilter[]{taskFilter});
    }

    /**
     * 通过任务周期ID 跟任务角色获取角色分管配置
     *
     * @param taskId
     * @return
     */
    public NodeRoleConfigBo queryNodeRoleConfigByTask(Long taskId) {
        // A null or 0 task id returns null without querying.
        if (null == taskId || taskId == 0) {
            return null;
        }
        DynamicObject taskDy = this.queryTaskInfoById(taskId);
        long flowDefRoleId = taskDy.getLong("flowrurole.flowdefrole.id");
        DynamicObject flowDefRole = new FlowDefRoleEntityService().queryOne(flowDefRoleId);
        // The definition role is reached through the task's run role; its confjson text is
        // deserialized into NodeRoleConfigBo.
        String confJson = flowDefRole.getString("confjson");
        // 转换信息
        return SerializationUtils.fromJsonString(confJson, NodeRoleConfigBo.class);
    }

    /**
     * 查询评分系统
     *
     * @param scoresystemId
     * @return
     */
    public DynamicObject queryScoreSystemById(Long scoresystemId) {
        return new ScoreSystemEntityService().queryOne(scoresystemId);
    }

    /**
     * 计算评估等级
     *
     * @param assessFormId 考核方案
     * @param ose          总评分
     * @return
     */
    public String calculateLevel(Long assessFormId, BigDecimal ose) {

        // Maps a summary score to the seq of a performance level, using the form's summary level
        // config and the mapping row for the form's score system. Returns "" when ose is null,
        // either config is missing, the mapping is the default one, or no range matches, but null
        // when the level config has no row for the score system; callers must treat both as no
        // level.
        DynamicObject assessFormDy = new AssessFormEntityService().queryAssessForm(assessFormId);
        if (ose == null || assessFormDy.getDynamicObject("scoresystem") == null || assessFormDy.getDynamicObject("sumperflevel") == null) {
            return "";
        }
        //获取评分系统
        Long scoreSystemId = (Long) assessFormDy.getDynamicObject("scoresystem").getPkValue();
        //获取总评绩效等级配置
        Long sumPerfLevelId = (Long) assessFormDy.getDynamicObject("sumperflevel").getPkValue();
        // The level config is loaded in full because its score-map entries and their range
        // sub-entries are read below.
        DynamicObject sumPerfLevel = new PerfLevelEntityService().loadSingle(sumPerfLevelId);
        DynamicObjectCollection scoreMapEntry = sumPerfLevel.getDynamicObjectCollection("scoremapentryentity");
        // Only the first mapping row for the form's score system is used; others for the same
        // system are ignored.
        DynamicObject scoreMapDy = scoreMapEntry.stream().filter(scoreMap -> scoreMap.getLong("scoresystem.id") == scoreSystemId.longValue()).findFirst().orElse(null);
        if (scoreMapDy == null) {
            LOG.error("Unable to find score system mapping for performance level, scoreSystemId[{}], sumPerfLevelId[{}]", scoreSystemId, sumPerfLevelId);
            return null;
        }
        String levelScoreMap = scoreMapDy.getString("levelscoremap");
        // 默认映射
        if (HRStringUtils.equals(levelScoreMap, "20")) {
            LOG.error("Mapping by default is not supported");
            return "";
        }
        DynamicObjectCollection scoreLevelMapEntry = scoreMapDy.getDynamicObjectCollection("scoresubentryentity");
        // Ranges are checked in stored row order and the first match wins, so overlapping ranges
        // resolve to the earlier row.
        for (DynamicObject scoreLevelMap : scoreLevelMapEntry) {
            BigDecimal maxScore = scoreLevelMap.getBigDecimal("maxscore");
            String scoreMaxOperation = scoreLevelMap.getString("scoremaxoperation");
            String scoreMinOperation = scoreLevelMap.getString("scoreminoperation");
            BigDecimal minScore = scoreLevelMap.getBigDecimal("minscore");
            boolean maxCompare = true;
            // A null or zero bound counts as absent, leaving that side true. Code "10" compares
            // strictly and "20" inclusively; any other code also leaves the side unchecked.
            // Example: max 90 with "20" and min 80 with "10": ose 85 passes (90 >= 85, 85 > 80);
            // ose 80 fails on the min side.
            if (maxScore != null && maxScore.compareTo(BigDecimal.ZERO) != 0) {
                if (HRStringUtils.equals(scoreMaxOperation, "10")) {
                    maxCompare = maxScore.compareTo(ose) > 0;
                } else if (HRStringUtils.equals(scoreMaxOperation, "20")) {
                    maxCompare = maxScore.compareTo(ose) >= 0;
                }
            }
            boolean minCompare = true;
            // Because a zero minimum is skipped, a row whose min is 0 accepts any score up to its
            // max, negative scores included.
            if (minScore != null && minScore.compareTo(BigDecimal.ZERO) != 0) {
                if (HRStringUtils.equals(scoreMinOperation, "10")) {
                    minCompare = ose.compareTo(minScore) > 0;
                } else if (HRStringUtils.equals(scoreMinOperation, "20")) {
                    minCompare = ose.compareTo(minScore) >= 0;
                }
            }
            if (maxCompare && minCompare) {
                return scoreLevelMap.getString("seq");
            }
        }
        return "";
    }


    /**
     * 查询前序跟当前序的下一级的评分任务
     *
     * @param taskId
     * @return
     */
    public Long queryPreRoleLastTaskOfNextGrade(Long taskId) {
        // Finds the latest task of the nearest earlier role set whose role config has isgradenext.
        // Returns null for a null id, for a task on the first node's first role, when no candidate
        // role has the flag, or when those roles have no task.
        if (taskId == null) {
            return null;
        }

        // 第一个节点的第一个角色没有前序任务
        boolean isFirstNodeAndRole = queryIsFirstNodeAndRole(taskId);
        // The first node's first role has nothing before it, so no role lookup is attempted.
        if (isFirstNodeAndRole){
            return null;
        }

        // 分管角色，评分，评估下一级可见可改
        FlowRunSupDomainService flowRunModelDomainService = new FlowRunSupDomainService();
        // 查询当前环节的角色顺序，查询前序的没有任务的环节
        DynamicObject taskObj = flowRunModelDomainService.queryTaskByPk(taskId);
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        // Earlier roles are the roles of the same node that come before this task's role.
        DynamicObject[] roles = this.queryLessThanRoleSortRoles(flowRuRoleId);

        // 流转的角色为空的情况，取上一个节点的角色
        if (roles == null || roles.length == 0){
            // No earlier role in this node: the previous node's last roles are used instead, as
            // definition role id → run role id.
            Map<Long, Long> roleMap = this.queryPreNodeLastRoleMap(taskId);
            return this.getNextGradleLastTaskId(roleMap);
        } else {
            // Earlier roles exist: only the roles sharing the turnover sort of the first returned
            // role are candidates.
            Map<Long, Long> sortRoleDefMap = getMaxOverSortRoleMap(roles);
            // 通过最大的角色顺序， 查询获取最近的角色配置
            return getNextGradleLastTaskId(sortRoleDefMap);
        }

    }

    /**
     * A missing task counts as first. Any earlier role in the node means not first; otherwise
     * FlowRunSupDomainService decides whether the task's node is the first node.
     */
    public boolean queryIsFirstNodeAndRole(Long taskId){
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        // 查询当前环节的角色顺序，查询前序的没有任务的环节
        DynamicObject taskObj = flowRunSupDomainService.queryTaskByPk(taskId);
        if (taskObj == null){
            return true;
        }
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        DynamicObject[] roles = this.queryLessThanRoleSortRoles(flowRuRoleId);
        // 存在前序角色时不是第一个角色
        if (roles != null && roles.length > 0){
            return false;
        } else {
            return flowRunSupDomainService.queryIsFirstNode(taskId);
        }
    }

    public DynamicObject[] queryLessThanRoleSortRoles(Long flowRuRoleId){
        FlowRunSupDomainService flowRunModelDomainService = new FlowRunSupDomainService();
        // 查询当前环节中顺序在前的角色
        return flowRunModelDomainService.queryLessThanRoleSortRoles(flowRuRoleId);
    }

    public Map<Long, Long>  queryPreNodeLastRoleMap(Long taskId){
        FlowRunSupDomainService flowRunModelDomainService = new FlowRunSupDomainService();
        // 查询前一个节点最后一个环节的流程定义角色id 跟 流程角色id
        Map<Long, Long> roleDefMap = flowRunModelDomainService.queryPreNodeLastRoleMap(taskId);
        return roleDefMap;
    }

    /**
     * 查询前序的下一级节点最后环节任务
     *
     * @param sortRoleDefMap
     * @return
     */
    private Long getNextGradleLastTaskId(Map<Long, Long> sortRoleDefMap) {
        // Keys are definition role ids and values run role ids: configs are looked up by
        // definition id, and for each config with isgradenext TRUE the matching run role id is
        // kept. A null flag or null config counts as not carrying.
        Set<Long> defRoleIdSet = sortRoleDefMap.keySet();
        List<Long> nextRuRoleIdList = new ArrayList<>(10);
        FlowRunSupDomainService flowRunModelDomainService = new FlowRunSupDomainService();
        Map<Long, NodeRoleConfigBo> roleConfigBoMap = flowRunModelDomainService.queryNodeRoleConfigByTask(defRoleIdSet);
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
                Boolean isScoreNext = roleConfigBo.getIsgradenext();
                if (isScoreNext != null && isScoreNext) {
                    Long ruRoleId = sortRoleDefMap.get(next.getKey());
                    if (ruRoleId != null) {
                        nextRuRoleIdList.add(ruRoleId);
                    }
                }
            }
        }

        //  查询角色任务最新的角色
        Long lastTaskIdOfFinish = this.queryLastTaskIdByRoleIds(nextRuRoleIdList);
        // With no carrying role the list is empty and queryLastTaskIdByRoleIds returns null.
        return lastTaskIdOfFinish;
    }

    /**
     * Takes the first non-null role as the reference and keeps every role with the same
     * turnoversort, as definition role id → run role id. Example: sorts [4, 4, 2] keep both roles
     * at 4; [2, 4, 4] keeps only the first. The result depends on the order
     * queryLessThanRoleSortRoles returns, and roles sharing a definition role keep the last run
     * role id.
     */
    private Map<Long, Long> getMaxOverSortRoleMap(DynamicObject[] roles) {
        // 以首个角色的流转顺序为准，收集同顺序的角色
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
     * 通过ru角色id查询最后的任务id
     *
     * @param ruRoleIds
     * @return
     */
    public Long queryLastTaskIdByRoleIds(List<Long> ruRoleIds) {
        // Null or empty input returns null without querying; which task counts as last is decided
        // by FlowRunSupDomainService.
        if (ruRoleIds == null || ruRoleIds.isEmpty()) {
            return null;
        }
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        DynamicObject taskObj = flowRunSupDomainService.queryLastTaskByRoleIds(ruRoleIds);
        if (taskObj == null) {
            return null;
        }

        return taskObj.getLong("id");
    }

    /**
     * 查询总评分记录
     *
     * @param taskId
     * @return
     */
    public DynamicObject querySumAreaEvalRecord(Long taskId) {
        QFilter sumareaFilter = new QFilter("flowrutask", "=", taskId);
        // Reads the task's summary record with one queryOne call, so each task is expected to own
        // at most one record; saveSumRecord and saveSumObj keep it that way.
        return new ObjSumAreaRecordEntityService().queryOne("actevalobj, ose, ole, eval, modifytime", sumareaFilter);
    }

    /**
     * 查询前序的评估任务
     *
     * @param taskId 任务ID
     * @return
     */
    public Long queryPreRoleLastTaskOfNextEval(Long taskId) {
        // Same role selection as queryPreRoleLastTaskOfNextGrade, but candidate roles must carry
        // evaluation (isevaluatenext) instead of scores. Null id or a first-node, first-role task
        // gives null.
        if (taskId == null){
            return null;
        }

        boolean isFirstNodeAndRole = queryIsFirstNodeAndRole(taskId);
        if (isFirstNodeAndRole){
            return null;
        }

        // 分管角色，评分，评估下一级可见可改
        FlowRunSupDomainService flowRunModelDomainService = new FlowRunSupDomainService();
        // 查询当前环节的角色顺序，查询前序的没有任务的环节
        DynamicObject taskObj = flowRunModelDomainService.queryTaskByPk(taskId);
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        DynamicObject[] roles = this.queryLessThanRoleSortRoles(flowRuRoleId);
        // 流转的角色为空的情况，取上一个节点的角色
        if (roles == null || roles.length == 0){
            // No earlier role in this node: the previous node's last roles become the candidates.
            Map<Long, Long> roleMap = this.queryPreNodeLastRoleMap(taskId);
            return this.getNextEvalLastTaskId(roleMap);
        } else {

            Map<Long, Long> sortRoleDefMap = this.getMaxOverSortRoleMap(roles);
            // 通过最大的角色顺序， 查询获取最近的角色配置
            return this.getNextEvalLastTaskId(sortRoleDefMap);
        }
    }

    /**
     * Mirror of getNextGradleLastTaskId that filters on isevaluatenext; keys are definition role
     * ids, values run role ids, and a null flag counts as false.
     */
    private Long getNextEvalLastTaskId(Map<Long, Long> sortRoleDefMap) {
        Set<Long> defRoleIdSet = sortRoleDefMap.keySet();
        List<Long> nextRuRoleIdList = new ArrayList<>(10);
        FlowRunSupDomainService flowRunModelDomainService = new FlowRunSupDomainService();
        Map<Long, NodeRoleConfigBo> roleConfigBoMap = flowRunModelDomainService.queryNodeRoleConfigByTask(defRoleIdSet);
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
                Boolean isNext = roleConfigBo.getIsevaluatenext();
                if (isNext != null && isNext) {
                    Long ruRoleId = sortRoleDefMap.get(next.getKey());
                    if (ruRoleId != null) {
                        nextRuRoleIdList.add(ruRoleId);
                    }
                }
            }
        }

        //  查询角色任务最新的角色
        Long lastTaskIdOfFinish = this.queryLastTaskIdByRoleIds(nextRuRoleIdList);
        return lastTaskIdOfFinish;
    }

    /**
     * 任务处理状态
     *
     * @param taskList 任务ID
     */
    public void processTask(List<Long> taskList) {
        // Tasks are processed one at a time in list order, each through a fresh
        // FlowRuProcDomainService.
        for (Long taskId : taskList) {
            FlowRuProcDomainService flowRuProcDomainService = new FlowRuProcDomainService();
            flowRuProcDomainService.processTask(taskId);
        }
    }

    /**
     * Returns the summary config rows keyed by area field number, built as in querySumConf, with
     * duplicates resolved to the later row. Precondition: task, activity, form and summary config
     * exist.
     */
    public Map<String, DynamicObject> querySumConfigByTaskId(Long taskId) {
        // 获取考核表单
        DynamicObject assessFormObj = this.queryAssessFormByTaskId(taskId);
        Long sumConfIdId = assessFormObj.getLong("sumconf");
        DynamicObject sumConfObj = new SumConfigEntityService().queryOne(sumConfIdId);
        DynamicObjectCollection filedEntry = sumConfObj.getDynamicObjectCollection("entryentity");
        Map<String, DynamicObject> fieldMap = filedEntry.stream().collect(Collectors.toMap(filedInfo -> filedInfo.getDynamicObject("areafield").getString("number"), Function.identity(), (v1, v2) -> v2));
        return fieldMap;
    }

    /**
     * The result always holds ose, ole and eval. A value is TRUE only when the node's permission
     * displays the field and marks it must-input, and for ole only when the summary config also
     * has an ole row; every other case, including fields absent from the permission, is FALSE.
     */
    public Map<String, Boolean> querySumMustInputMap(Long taskId) {
        Map<String, Boolean> sumMustInput = new HashMap<>(16);
        // 准备流程权限
        QFilter taskFilter = new QFilter("id", "=", taskId);
        DynamicObject flowruTaskObj = new FlowRuTaskEntityService().queryOne("activity, flowrunode", new QFilter[]{taskFilter});

        // 获取考核方案Id
        QFilter activityFilter = new QFilter("id", "=", flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = new AssessActivityEntityService().queryOne("assessform, dynamicpermission", new QFilter[]{activityFilter});
        Long assessFormId = activityObj.getLong("assessform.id");

        QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
        DynamicObject assessFormObj = new AssessFormEntityService().queryOne("evalway, numaccuracy, sumconf, sumperflevel ", new QFilter[]{assessFormFilter});

        // 准备维度配置
        Long sumConfIdId = assessFormObj.getLong("sumconf");
        DynamicObject sumConfObj = new SumConfigEntityService().queryOne(sumConfIdId);
        DynamicObjectCollection filedEntry = sumConfObj.getDynamicObjectCollection("entryentity");
        Map<String, DynamicObject> fieldMap = filedEntry.stream().collect(Collectors.toMap(filedInfo -> filedInfo.getDynamicObject("areafield").getString("number"), Function.identity(), (v1, v2) -> v2));

        // 获取考核算法
        EvalWayEnum.getEvalWay(assessFormObj.getString("evalway"));

        // 获取流程定义的节点下的权限配置
        QFilter flowrunodeFilter = new QFilter("id", "=", flowruTaskObj.getLong("flowrunode.id"));
        DynamicObject flowrunodeObj = new FlowRuNodeEntityService().queryOne("name, flownodedef, index", new QFilter[]{flowrunodeFilter});
        new FlowRunSupDomainService().queryNodeRoleConfigByTask(taskId);
        long newProcPermId = activityObj.getLong("dynamicpermission.id");
        long flowNodeDefId = flowrunodeObj.getLong("flownodedef.id");
        Map<Long, Map<String, Boolean>> areaFieldPermMap = getAreaFieldPermMap(sumConfIdId, newProcPermId, flowNodeDefId);
        // getAreaFieldPermMap never returns null, so this branch always runs.
        if (areaFieldPermMap != null) {
            Set<Long> areaFieldIdSet = areaFieldPermMap.keySet();
            QFilter filter = new QFilter("id", "in", areaFieldIdSet);
            DynamicObject[] fieldArr = new AreaFieldEntityService().queryOriginalArray("id,number", new QFilter[]{filter});
            if (fieldArr != null) {
                for (DynamicObject fieldDy : fieldArr) {
                    if (fieldDy != null) {
                        String number = fieldDy.getString("number");
                        long areaFieldId = fieldDy.getLong("id");
                        // Each queried id came from the permission map's keys, so this lookup
                        // finds a map, and its flags are never null.
                        Map<String, Boolean> procPermObj = areaFieldPermMap.get(areaFieldId);

                        Boolean fielddisplayitem = procPermObj.get("fielddisplayitem");
                        Boolean fieldmustinputitem = procPermObj.get("fieldmustinputitem");
                        Boolean fieldmodifyitem = procPermObj.get("fieldmodifyitem");

                        switch (number) {
                            case "ose":
                                if (fielddisplayitem) {
                                    sumMustInput.put("ose", fieldmustinputitem);
                                } else {
                                    sumMustInput.put("ose", false);
                                }
                                break;
                            // ole needs both display permission and a config row before its
                            // must-input flag is copied; otherwise it is FALSE.
                            case "ole":
                                if (fielddisplayitem) {
                                    DynamicObject oleObj = fieldMap.get("ole");
                                    //总评维度配置
                                    if (oleObj != null) {
                                        if (fielddisplayitem) {
                                            sumMustInput.put("ole", fieldmustinputitem);
                                        } else {
                                            sumMustInput.put("ole", false);
                                        }
                                    } else {
                                        sumMustInput.put("ole", false);
                                    }
                                } else {
                                    sumMustInput.put("ole", false);
                                }
                                break;
                            case "eval":
                                if (fielddisplayitem) {
                                    sumMustInput.put("eval", fieldmustinputitem);
                                } else {
                                    sumMustInput.put("eval", false);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        // 总评分
        if (!sumMustInput.containsKey("ose")) {
            // Fields the permission does not mention are filled with FALSE so all three keys are
            // always present.
            sumMustInput.put("ose", false);
        }
        // 评分等级
        if (!sumMustInput.containsKey("ole")) {
            sumMustInput.put("ole", false);
        }
        // 总评定性
        if (!sumMustInput.containsKey("eval")) {
            sumMustInput.put("eval", false);
        }

        return sumMustInput;
    }

    /**
     * 查询总评权限设置
     *
     * @param taskId 任务id
     * @return key -> 项， value -> 布尔值，{fielddisplayitem, fieldmustinputitem, fieldmodifyitem}
     */
    public Map<String, Object> querySumPermMap(Long taskId) {
        // Returns ose, ole and eval each mapped to its three permission flags, all keys always
        // present; the work is done by genSumPermMap with the task's node and activity.
        Map<String, Object> sumPermMap = new HashMap<>(16);

        // 准备流程权限
        QFilter taskFilter = new QFilter("id", "=", taskId);
        DynamicObject flowruTaskObj = new FlowRuTaskEntityService().queryOne("activity, flowrunode", new QFilter[]{taskFilter});

        Long flowrunodeId = flowruTaskObj.getLong("flowrunode.id");
        Long activityId = flowruTaskObj.getLong("activity");
        this.genSumPermMap(sumPermMap, flowrunodeId, activityId);
        return sumPermMap;
    }

    /**
     * 生成总评权限字段
     *
     * @param sumPermMap
     * @param flowrunodeId
     */
    private void genSumPermMap(Map<String, Object> sumPermMap, Long flowrunodeId, Long activityId) {
        // 获取流程定义的节点下的权限配置
        QFilter flowrunodeFilter = new QFilter("id", "=", flowrunodeId);
        // Fills sumPermMap with ose, ole and eval, each a map of fielddisplayitem,
        // fieldmustinputitem and fieldmodifyitem. Must-input is forced FALSE for hidden fields
        // and, for ole, also when the summary config lacks an ole row; fields the node's
        // permission does not grant get all three flags FALSE.
        DynamicObject flowrunodeObj = new FlowRuNodeEntityService().queryOne("name,activity.id, flownodedef, index", new QFilter[]{flowrunodeFilter});

        // An activity id of 0 means the caller only knows the run node, so the activity is taken
        // from the node record; querySumMapByRunnode(Long) passes 0 for this.
        if (activityId == 0) {
            activityId = flowrunodeObj.getLong("activity");
        }
        // 获取考核方案Id
        QFilter activityFilter = new QFilter("id", "=", activityId);
        DynamicObject activityObj = new AssessActivityEntityService().queryOne("assessform, processpermsetting, dynamicpermission", new QFilter[]{activityFilter});
        Long assessFormId = activityObj.getLong("assessform.id");

        QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
        DynamicObject assessFormObj = new AssessFormEntityService().queryOne("evalway, numaccuracy, sumconf, sumperflevel ", new QFilter[]{assessFormFilter});

        // 准备维度配置
        Long sumConfIdId = assessFormObj.getLong("sumconf");
        DynamicObject sumConfObj = new SumConfigEntityService().queryOne(sumConfIdId);
        DynamicObjectCollection filedEntry = sumConfObj.getDynamicObjectCollection("entryentity");
        Map<String, DynamicObject> fieldMap = filedEntry.stream().collect(Collectors.toMap(filedInfo -> filedInfo.getDynamicObject("areafield").getString("number"), Function.identity(), (v1, v2) -> v2));

        // 获取考核算法
        EvalWayEnum.getEvalWay(assessFormObj.getString("evalway"));

        long newProcPermId = activityObj.getLong("dynamicpermission.id");
        long flowNodeDefId = flowrunodeObj.getLong("flownodedef.id");
        // Permissions come from the node definition of the given run node, so any run node of that
        // definition gets the same map.
        Map<Long, Map<String, Boolean>> areaFieldPermMap = getAreaFieldPermMap(sumConfIdId, newProcPermId, flowNodeDefId);
        if (areaFieldPermMap != null) {
            Set<Long> areaFieldIdSet = areaFieldPermMap.keySet();
            QFilter filter = new QFilter("id", "in", areaFieldIdSet);
            DynamicObject[] fieldArr = new AreaFieldEntityService().queryOriginalArray("id,number", new QFilter[]{filter});
            if (fieldArr != null) {
                for (DynamicObject fieldDy : fieldArr) {
                    if (fieldDy != null) {
                        String number = fieldDy.getString("number");
                        long areaFieldId = fieldDy.getLong("id");
                        Map<String, Boolean> procPermObj = areaFieldPermMap.get(areaFieldId);

                        Boolean fielddisplayitem = procPermObj.get("fielddisplayitem");
                        Boolean fieldmustinputitem = procPermObj.get("fieldmustinputitem");
                        Boolean fieldmodifyitem = procPermObj.get("fieldmodifyitem");

                        switch (number) {
                            case "ose":
                                Map<String, Boolean> oseMap = new HashMap<>(16);
                                oseMap.put("fielddisplayitem", fielddisplayitem);
                                // Example: display FALSE with must-input TRUE stores must-input
                                // FALSE; the modify flag is copied unchanged even for a hidden
                                // field.
                                oseMap.put("fieldmustinputitem", Boolean.TRUE.equals(fielddisplayitem) ? fieldmustinputitem : Boolean.FALSE);
                                oseMap.put("fieldmodifyitem", fieldmodifyitem);
                                sumPermMap.put("ose", oseMap);
                                break;
                            case "ole":
                                Map<String, Boolean> oleMap = new HashMap<>(16);
                                oleMap.put("fielddisplayitem", fielddisplayitem);
                                // ole must-input also needs an ole row in the summary config: with
                                // display TRUE, must-input TRUE and no row, FALSE is stored.
                                oleMap.put("fieldmustinputitem", Boolean.TRUE.equals(fielddisplayitem) && fieldMap.get("ole") != null ? fieldmustinputitem : Boolean.FALSE);
                                oleMap.put("fieldmodifyitem", fieldmodifyitem);
                                sumPermMap.put("ole", oleMap);
                                break;
                            case "eval":
                                Map<String, Boolean> evalMap = new HashMap<>(16);
                                evalMap.put("fielddisplayitem", fielddisplayitem);
                                evalMap.put("fieldmustinputitem", Boolean.TRUE.equals(fielddisplayitem) ? fieldmustinputitem : Boolean.FALSE);
                                evalMap.put("fieldmodifyitem", fieldmodifyitem);
                                sumPermMap.put("eval", evalMap);
                                break;
                            default:
                                break;
                        }

                    }
                }
            }
        }

        // 总评分
        if (!sumPermMap.containsKey("ose")) {
            // Default entries use the same three-flag shape as granted ones, so readers find every
            // key with a non-null map.
            Map<String, Boolean> oseMap = new HashMap<>(16);
            oseMap.put("fielddisplayitem", Boolean.FALSE);
            oseMap.put("fieldmustinputitem", Boolean.FALSE);
            oseMap.put("fieldmodifyitem", Boolean.FALSE);
            sumPermMap.put("ose", oseMap);
        }
        // 评分等级
        if (!sumPermMap.containsKey("ole")) {
            Map<String, Boolean> oleMap = new HashMap<>(16);
            oleMap.put("fielddisplayitem", Boolean.FALSE);
            oleMap.put("fieldmustinputitem", Boolean.FALSE);
            oleMap.put("fieldmodifyitem", Boolean.FALSE);
            sumPermMap.put("ole", oleMap);
        }

        // 总评定性
        if (!sumPermMap.containsKey("eval")) {
            Map<String, Boolean> evalMap = new HashMap<>(16);
            evalMap.put("fielddisplayitem", Boolean.FALSE);
            evalMap.put("fieldmustinputitem", Boolean.FALSE);
            evalMap.put("fieldmodifyitem", Boolean.FALSE);
            sumPermMap.put("eval", evalMap);
        }
    }

    /**
     * Passes activity id 0, so genSumPermMap reads the activity from the run node.
     */
    public Map<String, Object> querySumMapByRunnode(Long flowrunodeId) {
        Map<String, Object> sumPermMap = new HashMap<>(16);
        genSumPermMap(sumPermMap, flowrunodeId, 0L);
        return sumPermMap;
    }

    /**
     * Uses the caller's activity; passing 0 still falls back to the run node's activity.
     */
    public Map<String, Object> querySumMapByRunnode(Long flowrunodeId, Long activityId) {
        Map<String, Object> sumPermMap = new HashMap<>(16);
        genSumPermMap(sumPermMap, flowrunodeId, activityId);
        return sumPermMap;
    }


    /**
     * Returns the custom captions of ose, ole and eval from the summary config, always with all
     * three keys; a missing or empty config row gives "".
     */
    public Map<String, String> querySumCustNameMap(Long taskId) {
        Map<String, String> sumCustNameMap = new HashMap<>(16);
        // 准备流程权限
        QFilter taskFilter = new QFilter("id", "=", taskId);
        DynamicObject flowruTaskObj = new FlowRuTaskEntityService().queryOne("activity, flowrunode", new QFilter[]{taskFilter});

        // 获取考核方案Id
        QFilter activityFilter = new QFilter("id", "=", flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = new AssessActivityEntityService().queryOne("assessform, processpermsetting, dynamicpermission", new QFilter[]{activityFilter});
        Long assessFormId = activityObj.getLong("assessform.id");

        QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
        DynamicObject assessFormObj = new AssessFormEntityService().queryOne("evalway, numaccuracy, sumconf, sumperflevel ", new QFilter[]{assessFormFilter});

        // 准备维度配置
        Long sumConfIdId = assessFormObj.getLong("sumconf");
        DynamicObject sumConfObj = new SumConfigEntityService().queryOne(sumConfIdId);
        DynamicObjectCollection filedEntry = sumConfObj.getDynamicObjectCollection("entryentity");
        Map<String, DynamicObject> fieldMap = filedEntry.stream().collect(Collectors.toMap(filedInfo -> filedInfo.getDynamicObject("areafield").getString("number"), Function.identity(), (v1, v2) -> v2));

        DynamicObject ose = fieldMap.get("ose");
        if (HRObjectUtils.isEmpty(ose)) {
            sumCustNameMap.put("ose", "");
        } else {
            sumCustNameMap.put("ose", ose.getString("fieldcustname"));
        }
        DynamicObject ole = fieldMap.get("ole");
        if (HRObjectUtils.isEmpty(ole)) {
            sumCustNameMap.put("ole", "");
        } else {
            sumCustNameMap.put("ole", ole.getString("fieldcustname"));
        }
        DynamicObject eval = fieldMap.get("eval");
        if (HRObjectUtils.isEmpty(eval)) {
            sumCustNameMap.put("eval", "");
        } else {
            sumCustNameMap.put("eval", eval.getString("fieldcustname"));
        }
        return sumCustNameMap;
    }


    /**
     * Reports whether the step before this task is cross-node. With earlier roles in the node, it
     * returns iscrossrole of the first non-null one. Otherwise it reads iscrossnode of the task's
     * own node on index 1, or of the node at index n - 1 of the same process. Example: a task on
     * node 3 with no earlier role reads node 2. Missing task or node gives false.
     */
    public Boolean isCrossNodeOfPreRole(Long taskId) {
        FlowRunSupDomainService flowRunModelDomainService = new FlowRunSupDomainService();
        // 查询当前环节的角色顺序，查询前序的没有任务的环节
        DynamicObject taskObj = flowRunModelDomainService.queryTaskByPk(taskId);
        if (taskObj == null){
            return false;
        }
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        DynamicObject[] roles = this.queryLessThanRoleSortRoles(flowRuRoleId);
        if (roles != null && roles.length > 0) {
            for (DynamicObject role : roles) {
                if (role != null) {
                    return role.getBoolean("iscrossrole");
                }
            }
        } else {
            long procId = taskObj.getLong("flowruproc.id");
            int index = taskObj.getInt("flowrunode.index");
            DynamicObject ruNodeDy;
            if (index == 1) {
                long ruNodeId = taskObj.getLong("flowrunode.id");
                ruNodeDy = new FlowRuNodeEntityService().queryRuNodeByPk(ruNodeId);
                if (ruNodeDy != null) {
                    return ruNodeDy.getBoolean("iscrossnode");
                }
            } else {
                // 查询上一个节点的跨环节
                ruNodeDy = new FlowRuNodeEntityService().queryRuNodeByIndex(procId, index - 1);
                if (ruNodeDy != null) {
                    return ruNodeDy.getBoolean("iscrossnode");
                }
            }
        }
        return false;
    }


    /**
     * Same decision as queryIsFirstNodeAndRole, returned as a boxed Boolean: a missing task counts
     * as first, and an earlier role in the node means not first.
     */
    public Boolean isFirstNodeAndRole(Long taskId){
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        // 查询当前环节的角色顺序，查询前序的没有任务的环节
        DynamicObject taskObj = flowRunSupDomainService.queryTaskByPk(taskId);
        if (taskObj == null){
            return true;
        }
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        DynamicObject[] roles = this.queryLessThanRoleSortRoles(flowRuRoleId);
        // 存在前序角色时不是第一个角色
        if (roles != null && roles.length > 0){
            return false;
        } else {
            return flowRunSupDomainService.queryIsFirstNode(taskId);
        }
    }

    public Map<Long, String> queryTaskStatusMap(List<Long> selectedTaskIdList) {
        Map<Long, String> taskStatusMap = new HashMap<>(16);
        // Null or empty input returns an empty map without querying; ids not found are absent, and
        // duplicate ids keep the later status.
        if (selectedTaskIdList != null && !selectedTaskIdList.isEmpty()) {
            QFilter filter = new QFilter("id", "in", selectedTaskIdList);
            DynamicObject[] taskObjs = new FlowRuTaskEntityService().query("taskstatus", new QFilter[]{filter});
            taskStatusMap = Arrays.asList(taskObjs).stream().collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getString("taskstatus"), (v1, v2) -> v2));
        }
        return taskStatusMap;
    }


    /**
     * Checks whether the current user may work on the task now and returns (TRUE, "") or (FALSE,
     * message). Checks run in order: the task exists and its handler is the current user; the
     * process is not STOP, with the status text in the message; the process is not DEPRECATED; the
     * task is not REJECTED or EXPIRED. Every other status, PROCESSED included, passes.
     */
    public Pair<Boolean, String> checkTaskInfo(Long taskId) {
        if (StringUtils.isEmpty(String.valueOf(taskId))) {
            return new Pair<>(Boolean.FALSE, ResManager.loadKDString("任务信息不存在", "ActEvalObjOverallDomainService_1", "opmc-epa-business"));
        }
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        DynamicObject taskDy = flowRunSupDomainService.queryTaskByPk(taskId);
        long userId = RequestContext.get().getCurrUserId();
        // A task handled by another user gets the same "does not exist" message as a missing task.
        if (ObjectUtils.isEmpty(taskDy) || userId != taskDy.getLong("handler.id")) {
            return new Pair<>(Boolean.FALSE, ResManager.loadKDString("任务信息不存在", "ActEvalObjOverallDomainService_1", "opmc-epa-business"));
        }
        String flowStatus = taskDy.getString("flowruproc.procstatus");
        if (StringUtils.equals(flowStatus, FlowRuProcStatusEnum.STOP.getCode())) {
            return new Pair<>(Boolean.FALSE, ResManager.loadKDString("评估流程的状态为“{0}”，评估流程恢复正常后将发送通知消息给您，之后您可再评估。",
                    "ActEvalObjOverallDomainService_2", "opmc-epa-business",
                    FlowRuProcStatusEnum.getFlowRuProcStatusByCode(flowStatus).getText()));
        }
        if (StringUtils.equals(flowStatus, FlowRuProcStatusEnum.DEPRECATED.getCode())) {
            return new Pair<>(Boolean.FALSE, ResManager.loadKDString("该任务已失效。",
                    "ActEvalObjOverallDomainService_3", "opmc-epa-business",
                    FlowRuProcStatusEnum.getFlowRuProcStatusByCode(flowStatus).getText()));
        }
        FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskDy.getString("taskstatus"));
        // Rejected and expired tasks share the "no longer valid" message used for a deprecated
        // process.
        if (taskStatus == FlowRuTaskStatusEnum.REJECTED || taskStatus == FlowRuTaskStatusEnum.EXPIRED) {
            return new Pair<>(Boolean.FALSE, ResManager.loadKDString("该任务已失效。",
                    "ActEvalObjOverallDomainService_3", "opmc-epa-business", taskStatus.getText()));
        }
        return new Pair<>(Boolean.TRUE, "");
    }

    /**
     * 查询调整单记录
     *
     * @param actEvalObjId
     * @return
     */
    public DynamicObject[] queryAdjRecordByActEvalObjId(Long actEvalObjId, Long taskId) {
        // Adjustment records of processed tasks in the task's process, newest first, with the same
        // co-task visibility as querySumRecordByActEvalObjId. Here the process is matched on the
        // record's own flowruproc rather than through its task. Precondition: the task exists.
        FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = new FlowRuTaskEntityService();
        DynamicObject taskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(taskId);
        boolean iscotask = taskObj.getBoolean("iscotask");
        long flowRuProcId = taskObj.getLong("flowruproc.id");

        QFilter atcActEvalObjFilter = new QFilter("flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
        QFilter procFilter = new QFilter("flowruproc", "=", flowRuProcId);

        DynamicObject[] adjRecords;
        if (iscotask) {
            //协同任务可看到非协同任务（主任务除外）及自己的调整单记录
            Long hostTaskId = taskObj.getLong("hosttask.id");
            QFilter notCoTaskFilter = new QFilter("flowrutask.iscotask", "=", false);
            notCoTaskFilter.and(new QFilter("flowrutask.id", "!=", hostTaskId));
            notCoTaskFilter.or(new QFilter("flowrutask.id", "=", taskId));
            adjRecords = new EvalAdjustmentEntityService().queryOriginalArray("atcs, ins, atcl, actevalobj, flowrutask.id, flowrutask.taskstatus", new QFilter[]{atcActEvalObjFilter, procFilter, notCoTaskFilter}, "modifytime desc");
        } else {
            //其他任务可看到所有非协同任务的调整单记录
            QFilter notCoTaskFilter = new QFilter("flowrutask.iscotask", "=", false);
            adjRecords = new EvalAdjustmentEntityService().queryOriginalArray("atcs, ins, atcl, actevalobj, flowrutask.id, flowrutask.taskstatus", new QFilter[]{atcActEvalObjFilter, procFilter, notCoTaskFilter}, "modifytime desc");
        }
        return adjRecords;
    }

    /**
     * 通过参评对象ID查询调整单
     *
     * @param actEvalObjId
     * @return
     */
    public DynamicObject[] queryAdjRecordByActEvalObjId(Long actEvalObjId) {
        // Every processed-task adjustment record of one evaluated object across processes, newest
        // first, with no co-task restriction.
        QFilter adjFilter = new QFilter("actevalobj", "=", actEvalObjId);
        adjFilter.and(new QFilter("flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode()));
        return new EvalAdjustmentEntityService().queryOriginalArray("atcs, ins, atcl, actevalobj, flowrutask.id, flowrutask.taskstatus", new QFilter[]{adjFilter}, "modifytime desc");
    }

    /**
     * @param taskId 任务ID
     * @return
     */
    public DynamicObject queryTaskInfo(Long taskId) {
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        return  flowRunSupDomainService.queryTaskByPk(taskId);
    }

    /**
     * 保存更新任务
     *
     * @param task
     */
    public void saveRuTaskDy(DynamicObject task) {
        new FlowRuTaskEntityService().saveOne(task);
    }

    /**
     * 查询考核活动
     *
     * @param activityId
     * @return
     */
    public DynamicObject queryActivityById(long activityId) {
        // Returns the activity's name and its permission references;
        // queryBatchProcessPermSettingScope reads dynamicpermission.id from it.
        QFilter activityFilter = new QFilter("id", "=", activityId);
        return new AssessActivityEntityService().queryOne("name, processpermsetting, dynamicpermission", new QFilter[]{activityFilter});
    }

    /**
     * 匿名信息
     *
     * @param procPermId 流程规则Id
     * @return
     */
    public Map<Long, String> queryAnonymity(Long procPermId, List<Long> nodeDefIdList) {
        Map<Long, String> anonymityMap = new HashMap<>(16);
        DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
        dynPermissionConfigService.getDynamicPermissions(procPermId, nodeDefIdList);
        return anonymityMap;
    }

    /**
     * 查询权限配置
     *
     * @param taskId
     * @return
     */
    public Map<String, Object> queryPermissionConfig(Long taskId) {
        // 准备流程权限
        QFilter taskFilter = new QFilter("id", "=", taskId);
        // Collects the task's run node id, node index, run role id and role turnover sort. It also
        // adds one entry per scope rule of the node definition, keyed by score content number with
        // the show-area number as value. A later scope entry with the same content number replaces
        // the earlier one.
        DynamicObject flowruTaskObj = new FlowRuTaskEntityService().queryOne("activity, flowruproc, flowrunode, flowrunode.index,flowrurole", new QFilter[]{taskFilter});

        // 获取考核方案Id
        QFilter activityFilter = new QFilter("id", "=", flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = new AssessActivityEntityService().queryOne("executescheme, processpermsetting, dynamicpermission", new QFilter[]{activityFilter});

        Map<String, Object> permissionConfig = new HashMap<>(16);

        // 获取流程定义的节点下的权限配置
        QFilter flowrunodeFilter = new QFilter("id", "=", flowruTaskObj.getLong("flowrunode.id"));
        DynamicObject flowrunodeObj = new FlowRuNodeEntityService().queryOne("name, flownodedef, index", new QFilter[]{flowrunodeFilter});
        // 执行方案中的执行环节id
        permissionConfig.put("flowrunodeId", flowruTaskObj.getLong("flowrunode.id"));
        // 执行方案中的执行环节index
        permissionConfig.put("flowrunodeIndex", flowrunodeObj.getInt("index"));
        permissionConfig.put("flowruroleId", flowruTaskObj.getLong("flowrurole.id"));

        // The scope rules are read for the node definition, so every run node built from it shares
        // them.
        Long procPermId = activityObj.getLong("dynamicpermission.id");
        long flowNodeDefId = flowrunodeObj.getLong("flownodedef.id");
        DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
        DynamicPermissionConfigVO dynamicPermissions = dynPermissionConfigService.getDynamicPermissions(procPermId, Collections.singletonList(flowNodeDefId));
        if (dynamicPermissions != null) {
            Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap = dynamicPermissions.getScopeAreaEntriesMap();
            if (scopeAreaEntriesMap != null) {
                List<ScopeAreaEntry> scopeAreaEntries = scopeAreaEntriesMap.get(flowNodeDefId);
                if (CollectionUtils.isNotEmpty(scopeAreaEntries)) {
                    Map<Long, String> scoreContentIdNumberMap = queryIdNumberMap("epa_scorecontent");
                    Map<Long, String> scoreShowAreaIdNumberMap = queryIdNumberMap("epa_scoreshowarea");
                    for (ScopeAreaEntry scopeAreaEntry : scopeAreaEntries) {
                        Long scoreContentId = scopeAreaEntry.getScoreContentId();
                        Long scoreShowAreaId = scopeAreaEntry.getScoreShowAreaId();
                        String scoreContent = scoreContentIdNumberMap.get(scoreContentId);
                        String scoreShowArea = scoreShowAreaIdNumberMap.get(scoreShowAreaId);
                        permissionConfig.put(scoreContent, scoreShowArea);
                    }
                }
            }
        }

        // 执行方案中的当前执行环节角色
        permissionConfig.put("turnoversort", flowruTaskObj.getInt("flowrurole.turnoversort"));

        return permissionConfig;
    }

    /**
     * 查询环节记录
     *
     * @param actEvalObjId
     * @return
     */
    public DynamicObject[] queryNdrRecordByActEvalObjId(Long actEvalObjId) {
        // Returns every node result of the evaluated object, from any process and in no set order.
        QFilter activityFilter = new QFilter("actevalobj", "=", actEvalObjId);
        return new ObjNodeResEntityService().queryOriginalArray("flowruproc, flowrunode, sont, activity, actevalobj", new QFilter[]{activityFilter});
    }

    /**
     * 获取分数范围。 key -> maxscore / minscore
     *
     * @param actEvalObjId 参评对象ID
     * @return
     */
    public Map<String, BigDecimal> getScoreRangeMap(Long actEvalObjId) {
        // Returns maxscore and minscore for an evaluated object from the form's evasumlimit:
        // NOT_LIMIT and unknown values give -10000 to 10000, SUM_LIMIT the score system's range,
        // and APPOINT_SUM_LIMIT the form's own limits. An empty evasumlimit leaves both at 0, and
        // each missing bound also becomes 0.
        Map<String, BigDecimal> scoreRangeMap = new HashMap<>(16);
        BigDecimal maxScore = BigDecimal.ZERO;
        BigDecimal minScore = BigDecimal.ZERO;

        QFilter actEvalObjFilter = new QFilter("id", "=", actEvalObjId);
        DynamicObject actEvalObj = new ActivityEvaluationObjectEntityService().queryOne("activity, areaentry.areareg, areaentry.areains, areaentry.areaconf", new QFilter[]{actEvalObjFilter});
        Long activityId = actEvalObj.getLong("activity.id");

        QFilter activityFilter = new QFilter("id", "=", activityId);
        DynamicObject activityObj = new AssessActivityEntityService().queryOne("assessform", new QFilter[]{activityFilter});
        Long assessFormId = activityObj.getLong("assessform.id");

        QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
        DynamicObject assessForm = new AssessFormEntityService().queryOne("scaletype, evasumlimit, limitmaxscore, limitminscore, scoresystem, evalway, scorecalcway, numaccuracy, sumconf, sumperflevel", new QFilter[]{assessFormFilter});

        // 评分系统上下限
        Long scoreSystemId = assessForm.getLong("scoresystem.id");
        // A missing score system keeps both system bounds at 0, which SUM_LIMIT then returns as
        // the range.
        DynamicObject scoreSystemDy = new ScoreSystemEntityService().queryOne(scoreSystemId);
        BigDecimal maxSysScore = BigDecimal.ZERO;
        BigDecimal minSysScore = BigDecimal.ZERO;
        if (scoreSystemDy != null) {
            maxSysScore = scoreSystemDy.getBigDecimal("maxscore") == null ? BigDecimal.ZERO : scoreSystemDy.getBigDecimal("maxscore");
            minSysScore = scoreSystemDy.getBigDecimal("minscore") == null ? BigDecimal.ZERO : scoreSystemDy.getBigDecimal("minscore");
        }

        // 评分上下限
        String evasumlimitStr = assessForm.getString("evasumlimit");
        if (HRStringUtils.isNotEmpty(evasumlimitStr)) {
            EvaSumLimit evaSumLimit = EvaSumLimit.getEvaSumLimit(evasumlimitStr);
            switch (evaSumLimit) {
                case NOT_LIMIT:
                    minScore = new BigDecimal("-10000");
                    maxScore = new BigDecimal("10000");
                    break;
                case SUM_LIMIT:
                    // 评分系统上下限
                    minScore = minSysScore;
                    maxScore = maxSysScore;
                    break;
                case APPOINT_SUM_LIMIT:
                    maxScore = assessForm.getBigDecimal("limitmaxscore") == null ? BigDecimal.ZERO : assessForm.getBigDecimal("limitmaxscore");
                    minScore = assessForm.getBigDecimal("limitminscore") == null ? BigDecimal.ZERO : assessForm.getBigDecimal("limitminscore");
                    break;
                default:
                    minScore = new BigDecimal("-10000");
                    maxScore = new BigDecimal("10000");
                    break;
            }
        }

        scoreRangeMap.put("maxscore", maxScore);
        scoreRangeMap.put("minscore", minScore);
        return scoreRangeMap;
    }

    /**
     * 查询批量评分任务明细
     *
     * @param batchTaskId 评分任务ID
     */
    public List<Map<String, Object>> getBatchTaskDetails(Long batchTaskId) {
        // Only waiting, processing, processed and returned tasks handled by the current user are
        // included in the batch details.
        QFilter taskStatusFilter = new QFilter("taskstatus", "in", Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(), FlowRuTaskStatusEnum.PROCESSING.getCode(), FlowRuTaskStatusEnum.PROCESSED.getCode(), FlowRuTaskStatusEnum.RETURNED.getCode()));
        taskStatusFilter.and("handler", "=", RequestContext.get().getCurrUserId());
        FlowRuSecondDomainService flowRuSecondDomainService = new FlowRuSecondDomainService();
        return flowRuSecondDomainService.getBatchTaskDetails(batchTaskId, taskStatusFilter);
    }

    /**
     * 通过参评对象ID查询参评对象
     *
     * @param actEvalObjId
     * @return
     */
    public DynamicObject queryActEvalObjById(Long actEvalObjId) {
        QFilter actEvalObjFilter = new QFilter("id", "=", actEvalObjId);
        // Loads the evaluated object with employee, org, job, position, period, activity, execute
        // scheme and area entries; saveSumObj reads activity.id from it.
        return new ActivityEvaluationObjectEntityService().queryOne("id, employee.name, employee.empnumber, employee.headsculpture, affiliateadminorg.id, affiliateadminorg.name, perffilev.job.name,  perffilev.position.name, perforg.id, assessyear, assessperiod, activity.id, activity.name, activity.period, activity.executescheme.name, activity.executescheme.id, activityareaentry, areaentry.areareg, areaentry.areains, areaentry.areaconf", new QFilter[]{actEvalObjFilter});
    }

    /**
     * Loads the assessment activity itself by id, not an execute scheme; the scheme is reachable
     * from it through its executescheme reference.
     */
    public DynamicObject queryExecuteSchemeByActivityID(Long activityId) {
        AssessActivityEntityService ASSESS_ACTIVITY_ENTITY_SERVICE = new AssessActivityEntityService();
        return ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne(activityId);
    }

    /**
     * A null or 0 scheme id returns null without querying.
     */
    public DynamicObject queryExecuteScheme(Long execSchemeId) {
        if (execSchemeId == null || execSchemeId == 0) {
            return null;
        }
        ExecuteSchemeEntityService executeSchemeEntityService = new ExecuteSchemeEntityService();
        return executeSchemeEntityService.queryOne(execSchemeId);
    }


    public DynamicObject queryAssessForm(Long assessFormId) {
        return new AssessFormEntityService().queryOne(assessFormId);
    }

    /**
     * 通过配置ID查询常规标准配置
     *
     * @param confId
     */
    public DynamicObject queryGenAreaConf(Long confId) {
        return new NormalConfigEntityService().queryOne(confId);
    }

    /**
     * 查询常规标准环节下的维度明细
     *
     * @param actEvalObjId
     * @param taskId
     * @param areaInsId
     * @return
     */
    public Map<String, Object> getGenEvalNodeSon(Long actEvalObjId, Long taskId, Long areaInsId, Long confId, String scoreCalcWay) {
        // Builds a grid for one regular area instance. Columns are id and indicator name, then
        // indctrscore for the SUM score way or weight for the WEIGHT way, then son1..sonN, one per
        // node holding results for this object in the task's process. Rows follow the instance's
        // indicators in seq order, skipping evalmode SYS_INPUT; each sonK holds the indicator's
        // score on the K-th node, or null.
        Map<String, Object> entryData = new HashMap<>(16);
        List<LinkedHashMap<String, Object>> dataSource = new ArrayList<>(10);
        // 常规指标
        QFilter genInsFilter = new QFilter("id", "=", areaInsId);
        DynamicObject genInsObj = new ObjGenAreaInsEntityService().queryOne("entryentity, entryentity.id, entryentity.evalmode, entryentity.indctrname, entryentity.weight, entryentity.indctrscore, entryentity.seq", new QFilter[]{genInsFilter}, "entryentity.seq asc");
        // 流程规则
        DynamicObject flowrutaskObj = new FlowRuTaskEntityService().queryOne(taskId);
        Long flowruprocId = flowrutaskObj.getLong("flowruproc.id");
        // 环节结果
        QFilter genNodeResFilter = new QFilter("area", "=", areaInsId);
        genNodeResFilter.and(new QFilter("flowruproc", "=", flowruprocId));
        genNodeResFilter.and(new QFilter("actevalobj", "=", actEvalObjId));
        DynamicObject[] genNodeResObjs = new ObjGenNodeResEntityService().queryOriginalArray("id, indicator, indicator.id, indicator.indctrname, flowrunode, son", new QFilter[]{genNodeResFilter}, "indicator.id asc");
        // Results are keyed by indicator.id and later looked up with each indicator entry row's
        // id.
        Map<Long, List<DynamicObject>> genNodeResMap = Arrays.stream(genNodeResObjs).collect(Collectors.groupingBy(obj -> obj.getLong("indicator.id")));
        // 选取本流程中的节点数量
        QFilter allNodeResFilter = new QFilter("flowruproc", "=", flowruprocId);
        allNodeResFilter.and(new QFilter("actevalobj", "=", actEvalObjId));
        DynamicObject[] allNodeResObjs = new ObjGenNodeResEntityService().queryOriginalArray("id, flowrunode", new QFilter[]{allNodeResFilter});
        // The node set comes from results of every regular area of this object in the process, so
        // a node scored only in another area still gets a column, filled with null here.
        Set<Long> flowrunodeIdSet = Arrays.stream(allNodeResObjs).map(obj -> obj.getLong("flowrunode")).collect(Collectors.toSet());

        //流程节点实例信息，只取存在环节结果的节点，剔除所有人都未填的节点
        QFilter flowrunodeFilter = new QFilter("id", "in", flowrunodeIdSet);
        DynamicObject[] flowrunodeObjs = new FlowRuNodeEntityService().queryOriginalArray("id, name, nodeweight, iscrossnode, index, flownodedef, flownodedef.nodename", new QFilter[]{flowrunodeFilter}, "index asc");
        List<Long> flowrunodeIdList = Arrays.stream(flowrunodeObjs).map(obj -> obj.getLong("id")).collect(Collectors.toList());

        // 常规标准配置
        int minIndex = flowrunodeObjs.length;
        // Captions come from the normal config's field rows, keyed by area field number with later
        // rows winning.
        DynamicObject confObj = new NormalConfigEntityService().queryOne(confId);
        DynamicObjectCollection confFieldColl = confObj.getDynamicObjectCollection("entryentity");
        Map<String, String> fieldCustNameMap = confFieldColl.stream().collect(Collectors.toMap(x -> x.getString("areafield.number"), y -> y.getString("fieldcustname"), (v1, v2) -> v2));

        Map<String, String> columns = new LinkedHashMap<>(16);
        // Columns are emitted only when the config has field rows; otherwise columns is empty
        // while dataSource may still be filled.
        if (!fieldCustNameMap.isEmpty() && flowrunodeObjs != null) {
            columns.put("id", "id");
            columns.put("indctrname", fieldCustNameMap.get("indctrname"));
            if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
                columns.put("indctrscore", fieldCustNameMap.get("indctrscore"));
            } else if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
                columns.put("weight", fieldCustNameMap.get("weight"));
            }
            // 前端获取的列就是流程环节的实例，同环节名称不能重复，所以先命名不一样的
            for (int i = 0; i < Math.min(minIndex, flowrunodeObjs.length); i++) {
                DynamicObject flowrunodeObj = flowrunodeObjs[i];
                // Keys are positional: with result nodes at indexes 2 and 4, son1 is the index-2
                // node and son2 the index-4 node. Captions use the node definition name, so two
                // run nodes of one definition share a caption but keep distinct keys.
                columns.put("son" + (i + 1), ResManager.loadKDString("{0}得分", "ActEvalObjOverallDomainService_0", "opmc-epa-business", flowrunodeObj.getString("flownodedef.nodename")));
            }

        }
        entryData.put("columns", columns);

        // 转换信息
        if (!HRObjectUtils.isEmpty(genInsObj)) {
            DynamicObjectCollection genIndColl = genInsObj.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < genIndColl.size(); i++) {
                DynamicObject genIndObj = genIndColl.get(i);
                Long indctrId = genIndObj.getLong("id");
                String indctrname = genIndObj.getString("indctrname");
                BigDecimal weight = genIndObj.getBigDecimal("weight");
                BigDecimal indctrscore = genIndObj.getBigDecimal("indctrscore");
                String evalmode = genIndObj.getString("evalmode");
                // Indicators whose evalmode is SYS_INPUT produce no row.
                if (!EvalModeEnum.SYS_INPUT.getCode().equals(evalmode)) {
                    LinkedHashMap<String, Object> sonMap = new LinkedHashMap<>(16);
                    sonMap.put("id", indctrId);
                    sonMap.put("indctrname", indctrname);
                    sonMap.put("weight", weight);
                    sonMap.put("indctrscore", indctrscore);
                    // 环节结果
                    List<DynamicObject> genNodeResList = genNodeResMap.get(indctrId);
                    for (int j = 0; j < minIndex; j++) {
                        Object sonVal = null;
                        if (genNodeResList != null && j < flowrunodeIdList.size()) {
                            Long flowrunodeId = flowrunodeIdList.get(j);
                            // If an indicator has several results on one node, the first in
                            // indicator-id order is used.
                            DynamicObject genNodeResObj = genNodeResList.stream().filter(obj -> flowrunodeId.equals(obj.getLong("flowrunode"))).findFirst().orElse(null);
                            if (!HRObjectUtils.isEmpty(genNodeResObj)) {
                                sonVal = genNodeResObj.getBigDecimal("son");
                            }
                        }
                        sonMap.put("son" + (j + 1), sonVal);
                    }
                    dataSource.add(sonMap);
                }
            }
        }
        entryData.put("dataSource", dataSource);
        return entryData;
    }

    /**
     * 通过配置ID查询加减分标准配置
     *
     * @param confId
     */
    public DynamicObject queryAddSubAreaConf(Long confId) {
        return new PlusMinusConfigEntityService().queryOne(confId);
    }

    /**
     * 查询加减分标准环节下的维度明细
     *
     * @param actEvalObjId
     * @param taskId
     * @param areaInsId
     * @return
     */
    public Map<String, Object> getAddSubEvalNodeSon(Long actEvalObjId, Long taskId, Long areaInsId, Long confId) {
        // Same grid as getGenEvalNodeSon for a plus/minus area instance, but the columns are only
        // id, indicator name and son1..sonN, and no indicator is skipped by evaluation mode.
        Map<String, Object> entryData = new HashMap<>(16);
        List<LinkedHashMap<String, Object>> dataSource = new ArrayList<>(10);
        // 加减分指标
        QFilter addSubInsFilter = new QFilter("id", "=", areaInsId);
        DynamicObject addSubInsObj = new ObjAddSubAreaInsEntityService().queryOne("entryentity, entryentity.id, entryentity.indctrname, entryentity.seq", new QFilter[]{addSubInsFilter}, "entryentity.seq asc");
        // 流程规则
        DynamicObject flowrutaskObj = new FlowRuTaskEntityService().queryOne(taskId);
        Long flowruprocId = flowrutaskObj.getLong("flowruproc.id");
        // 环节结果
        QFilter genNodeResFilter = new QFilter("area", "=", areaInsId);
        genNodeResFilter.and(new QFilter("flowruproc", "=", flowruprocId));
        genNodeResFilter.and(new QFilter("actevalobj", "=", actEvalObjId));
        DynamicObject[] genNodeResObjs = new ObjAddSubNodeResEntityService().queryOriginalArray("id, indicator, indicator.id, indicator.indctrname, flowrunode, son", new QFilter[]{genNodeResFilter}, "indicator.id asc");
        Map<Long, List<DynamicObject>> genNodeResMap = Arrays.stream(genNodeResObjs).collect(Collectors.groupingBy(obj -> obj.getLong("indicator.id")));
        // 选取本流程中的节点数量
        QFilter allNodeResFilter = new QFilter("flowruproc", "=", flowruprocId);
        allNodeResFilter.and(new QFilter("actevalobj", "=", actEvalObjId));
        DynamicObject[] allNodeResObjs = new ObjAddSubNodeResEntityService().queryOriginalArray("id, flowrunode", new QFilter[]{allNodeResFilter});
        // As for regular areas, the node columns come from this object's plus/minus results in all
        // areas of the process.
        Set<Long> flowrunodeIdSet = Arrays.stream(allNodeResObjs).map(obj -> obj.getLong("flowrunode")).collect(Collectors.toSet());

        //流程节点实例信息，只取存在环节结果的节点，剔除所有人都未填的节点
        QFilter flowrunodeFilter = new QFilter("id", "in", flowrunodeIdSet);
        DynamicObject[] flowrunodeObjs = new FlowRuNodeEntityService().queryOriginalArray("id, name, nodeweight, iscrossnode, index, flownodedef, flownodedef.nodename", new QFilter[]{flowrunodeFilter}, "index asc");
        List<Long> flowrunodeIdList = Arrays.stream(flowrunodeObjs).map(obj -> obj.getLong("id")).collect(Collectors.toList());

        // 加减分标准配置
        int minIndex = flowrunodeObjs.length;
        DynamicObject confObj = new PlusMinusConfigEntityService().queryOne(confId);
        DynamicObjectCollection confFieldColl = confObj.getDynamicObjectCollection("entryentity");
        Map<String, String> fieldCustNameMap = confFieldColl.stream().collect(Collectors.toMap(x -> x.getString("areafield.number"), y -> y.getString("fieldcustname"), (v1, v2) -> v2));

        Map<String, String> columns = new LinkedHashMap<>(16);
        if (!fieldCustNameMap.isEmpty()) {
            columns.put("id", "id");
            columns.put("indctrname", fieldCustNameMap.get("indctrname"));
            for (int i = 0; i < Math.min(minIndex, flowrunodeObjs.length); i++) {
                DynamicObject flowrunodeObj = flowrunodeObjs[i];
                columns.put("son" + (i + 1), ResManager.loadKDString("{0}得分", "ActEvalObjOverallDomainService_0", "opmc-epa-business", flowrunodeObj.getString("flownodedef.nodename")));
            }
        }
        entryData.put("columns", columns);

        // 转换信息
        if (!HRObjectUtils.isEmpty(addSubInsObj)) {
            DynamicObjectCollection addSubIndColl = addSubInsObj.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < addSubIndColl.size(); i++) {
                DynamicObject addSubIndObj = addSubIndColl.get(i);
                Long indctrId = addSubIndObj.getLong("id");
                String indctrname = addSubIndObj.getString("indctrname");
                LinkedHashMap<String, Object> sonMap = new LinkedHashMap<>(16);
                sonMap.put("id", indctrId);
                sonMap.put("indctrname", indctrname);
                // 环节结果
                List<DynamicObject> genNodeResList = genNodeResMap.get(indctrId);
                // Every row gets the same number of son keys; a node without a result for this
                // indicator yields null.
                for (int j = 0; j < minIndex; j++) {
                    Object sonVal = null;
                    if (genNodeResList != null && j < flowrunodeIdList.size()) {
                        Long flowrunodeId = flowrunodeIdList.get(j);
                        DynamicObject genNodeResObj = genNodeResList.stream().filter(obj -> flowrunodeId.equals(obj.getLong("flowrunode"))).findFirst().orElse(null);
                        if (!HRObjectUtils.isEmpty(genNodeResObj)) {
                            sonVal = genNodeResObj.getBigDecimal("son");
                        }
                    }
                    sonMap.put("son" + (j + 1), sonVal);
                }
                dataSource.add(sonMap);
            }
        }
        entryData.put("dataSource", dataSource);
        return entryData;
    }

    /**
     * Single-row upsert: resets the task's rollback mark, then either updates ose, ole, eval and
     * the modifier on the task's existing summary record or creates a new one linked to object,
     * activity and task. dyObj must carry flowrutask.id, actevalobj.id, ose, ole and eval.
     */
    public void saveSumObj(DynamicObject dyObj) {
        // 判断数据库是否已经存在了评估数据
        Long flowrutaskId = dyObj.getLong("flowrutask.id");
        this.resetRollBackedMark(Collections.singletonList(flowrutaskId));

        QFilter sumareaFilter = new QFilter("flowrutask", "=", flowrutaskId);
        DynamicObject sumareainsObj = new ObjSumAreaRecordEntityService().queryOne("ose, ole, eval, actevalobj, assessyear, assessperiod, activity, perforg, flowrutask, flowruproc, flowrunode, flowrurole, creator, createtime, modifier, modifytime", new QFilter[]{sumareaFilter});

        Long userId = UserServiceHelper.getCurrentUserId();
        if (HRObjectUtils.isEmpty(sumareainsObj)) {
            Long rowareainsId = DBServiceHelper.genLongIds("epa_evalsumareains", 1)[0];
            DynamicObject sumObj = new ObjSumAreaRecordEntityService().generateEmptyDynamicObject();

            Long taskId = dyObj.getLong("flowrutask.id");
            // For a new record the task and the evaluated object are reloaded; the task supplies
            // its id and the evaluated object supplies activity.id.
            DynamicObject taskObj = this.queryTaskInfo(taskId);
            Long actEvalObjId = dyObj.getLong("actevalobj.id");
            DynamicObject actEvalObj = this.queryActEvalObjById(actEvalObjId);

            sumObj.set("id", rowareainsId);
            sumObj.set("ose", dyObj.getBigDecimal("ose"));
            sumObj.set("ole", dyObj.getString("ole"));
            sumObj.set("eval", dyObj.getString("eval"));

            sumObj.set("actevalobj", actEvalObjId);
            sumObj.set("activity", actEvalObj.getLong("activity.id"));
            sumObj.set("flowrutask", taskObj.getLong("id"));

            sumObj.set("creator", userId);
            sumObj.set("createtime", new Date());

            sumObj.set("modifier", userId);
            sumObj.set("modifytime", new Date());
            new ObjSumAreaRecordEntityService().saveOne(sumObj);
        } else {
            // Updates leave creator, create time and all link columns as stored.
            sumareainsObj.set("ose", dyObj.getBigDecimal("ose"));
            sumareainsObj.set("ole", dyObj.getString("ole"));
            sumareainsObj.set("eval", dyObj.getString("eval"));

            sumareainsObj.set("modifier", userId);
            sumareainsObj.set("modifytime", new Date());
            new ObjSumAreaRecordEntityService().saveOne(sumareainsObj);
        }
    }

    public List<Map<String, Object>> getBatchTaskList(Long taskId, QFilter cusFilter) {
        List<Map<String, Object>> taskListMap = new ArrayList<>(10);
        // taskId may be a batch task id: when a batch mapping exists, the first mapped run task
        // replaces it; otherwise the id is used as a run task id.
        DynamicObject[] batchTaskDyns = new BatchTaskmapEntityService().queryTaskByBatchTaskIds(Collections.singletonList(taskId));
        if (batchTaskDyns.length > 0) {
            taskId = batchTaskDyns[0].getLong("rutask.id");
        }
        // A missing run task gives an empty list.
        DynamicObject taskDyo = new FlowRuTaskEntityService().queryTaskByPk(taskId);
        if (null == taskDyo) {
            return taskListMap;
        }

        // Lists the tasks with the same handler, activity and definition role as the resolved
        // task, further narrowed by cusFilter when it is given.
        QFilter taskFilter = new QFilter("handler", "=", taskDyo.getDynamicObject("handler").getLong("id"));
        taskFilter.and("activity", "=", taskDyo.getLong("activity"));
        taskFilter.and("flowrurole.flowdefrole.id", "=", taskDyo.getLong("flowrurole.flowdefrole.id"));
        if (null != cusFilter) {
            taskFilter.and(cusFilter);
        }
        DynamicObject[] taskDyns = new FlowRuTaskEntityService().loadTasksByCusFilter(taskFilter);
        for (DynamicObject task : taskDyns) {
            Map<String, Object> taskMap = new HashMap<>(16);
            taskMap.put("taskId", task.getLong("id"));
            taskMap.put("actEvaObjId", task.getLong("flowruproc.actevalobj"));
            taskMap.put("taskStatus", task.getString("taskstatus"));
            // indicatorColl is the task's entry collection exactly as loaded, not a copy made
            // here.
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

    public DynamicObject queryGenIndObj(Long indId) {
        ObjGenAreaIndicatorEntityService objService = new ObjGenAreaIndicatorEntityService();
        return objService.queryOne(indId);
    }

    public DynamicObject queryAddSubIndObj(Long indId) {
        ObjAddSubAreaIndicatorEntityService objService = new ObjAddSubAreaIndicatorEntityService();
        return objService.queryOne(indId);
    }

    /**
     * 获取领域权限
     *
     * @param sumConfIdId
     * @param newProcPermId
     * @param flowNodeDefId
     * @return
     */
    private Map<Long, Map<String, Boolean>> getAreaFieldPermMap(Long sumConfIdId, Long newProcPermId, Long flowNodeDefId) {
        // Returns area field id → its three permission flags, never null but possibly empty. Only
        // content areas whose page instance id equals sumConfIdId count; areas with display FALSE
        // or unset are skipped, and a null sumConfIdId matches nothing. When two areas list the
        // same field, the later one wins.
        DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
        DynamicPermissionConfigVO dynamicPermissions = dynPermissionConfigService.getDynamicPermissions(newProcPermId, Collections.singletonList(flowNodeDefId));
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
                        if (sumConfIdId == null || !sumConfIdId.equals(areaPageInsId)){
                            continue;
                        }
                        List<ContentFieldEntry> fieldEntries = contentAreaEntry.getFieldEntries();
                        // An unset area display flag is read as FALSE, so such an area is treated
                        // as hidden and contributes no field.
                        Boolean areaDisplay = contentAreaEntry.getAreaDisplay() == null ? Boolean.FALSE : contentAreaEntry.getAreaDisplay();
                        if (areaDisplay != null && !areaDisplay){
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
                            Map<String, Boolean> procPermItemMap = this.getProcPermItemMap(fieldEntry);
                            // Fields of a visible area are stored even when their own display flag
                            // is FALSE; callers check fielddisplayitem themselves.
                            areaFieldPermMap.put(areaFieldId, procPermItemMap);
                        }
                    }
                }
            }
        }
        return areaFieldPermMap;
    }

    /**
     * 获取领域字段权限
     *
     * @param fieldEntry
     * @return
     */
    private Map<String, Boolean> getProcPermItemMap(ContentFieldEntry fieldEntry) {
        // Each unset flag becomes FALSE, so callers can unbox all three values directly.
        Boolean fieldDisplay = fieldEntry.getFieldDisplay() == null ? Boolean.FALSE : fieldEntry.getFieldDisplay();
        Boolean fieldModify = fieldEntry.getFieldModify() == null ? Boolean.FALSE : fieldEntry.getFieldModify();
        Boolean fieldMustInput = fieldEntry.getFieldMustInput() == null ? Boolean.FALSE : fieldEntry.getFieldMustInput();

        Map<String, Boolean> procPermItemMap = new HashMap<>(16);
        procPermItemMap.put("fielddisplayitem", fieldDisplay);
        procPermItemMap.put("fieldmustinputitem", fieldMustInput);
        procPermItemMap.put("fieldmodifyitem", fieldModify);
        return procPermItemMap;
    }

    public Map<Long, Object> queryBatchProcessPermSettingScope(List<Long> taskIdList) {
        // Null or empty ids, or ids that match no task, give an empty map.
        Map<Long, Object> permCfgMap = new HashMap<>(16);
        if (taskIdList == null || taskIdList.isEmpty()) {
            return permCfgMap;
        }
        DynamicObject[] taskObjs = queryTaskById(taskIdList);
        if (taskObjs == null || taskObjs.length <= 0) {
            return permCfgMap;
        }
        // The activity comes from element 0, the task on the highest node index; the node
        // definitions of all tasks are passed together in one call.
        Long activityId = taskObjs[0].getLong("activity");
        DynamicObject activityObj = queryActivityById(activityId);
        Long procPermId = activityObj.getLong("dynamicpermission.id");
        Set<Long> nodeDefIdSet = Arrays.stream(taskObjs).map(obj -> obj.getLong("flowrunode.flownodedef.id")).collect(Collectors.toSet());
        List<Long> nodeDefIdList = new ArrayList<>(nodeDefIdSet);
        ObjProcessPermSettingEntityService permSettingEntityService = new ObjProcessPermSettingEntityService();
        return permSettingEntityService.queryBatchProcessPermSettingScope(procPermId, nodeDefIdList);
    }

    public List<Map<String, Object>> queryOverallPersonInfoFields(Long taskId) {
        // Builds descriptors for the visible personal-info fields name, number, adminorg,
        // position, job, joblevel and jobseq from the node's permissions on the form's empinfoconf
        // area, in area field index order. Two hidden, locked sort keys, adminorgst and
        // positionindex, are always appended at the end.
        List<Map<String, Object>> personInfoFieldsList = new ArrayList<>(10);
        // 准备流程权限
        QFilter taskFilter = new QFilter("id", "=", taskId);
        DynamicObject flowruTaskObj = new FlowRuTaskEntityService().queryOne("activity, flowruproc, flowrunode", new QFilter[]{taskFilter});

        // 获取考核方案Id
        QFilter activityFilter = new QFilter("id", "=", flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = new AssessActivityEntityService().queryOne("assessform, dynamicpermission", new QFilter[]{activityFilter});
        Long assessFormId = activityObj.getLong("assessform.id");

        // 准备考核方案信息
        QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
        DynamicObject assessFormObj = new AssessFormEntityService().queryOne("empinfoconf", new QFilter[]{assessFormFilter});

        // 准备人员信息配置
        long empInfoIdId = assessFormObj.getLong("empinfoconf");

        // 获取流程定义的节点下的权限配置
        QFilter nodeFilter = new QFilter("id", "=", flowruTaskObj.getLong("flowrunode.id"));
        DynamicObject nodeObj = new FlowRuNodeEntityService().queryOne("name, flownodedef, index", new QFilter[]{nodeFilter});

        // 获取权限配置
        Map<Long, Map<String, Boolean>> areaFieldPermMap = new HashMap<>(16);
        Long newProcPermId = activityObj.getLong("dynamicpermission.id");
        DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
        long flowNodeDefId = nodeObj.getLong("flownodedef.id");
        List<Long> flowNodeIdList = new ArrayList<>(10);
        flowNodeIdList.add(flowNodeDefId);
        DynamicPermissionConfigVO dynamicPermissions = dynPermissionConfigService.getDynamicPermissions(newProcPermId, flowNodeIdList);
        if (dynamicPermissions != null) {
            Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissions.getContentAreaEntriesMap();
            if (contentAreaEntriesMap != null) {
                List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(flowNodeDefId);
                if (contentAreaEntries != null) {
                    for (ContentAreaEntry contentAreaEntry : contentAreaEntries) {
                        if (contentAreaEntry == null) {
                            continue;
                        }
                        // A null page instance id is read as 0 and then matches only an
                        // empinfoconf id of 0.
                        Long areaPageInsId = contentAreaEntry.getAreapageInsId() == null ? Long.valueOf("0") : contentAreaEntry.getAreapageInsId();
                        if (empInfoIdId != areaPageInsId.longValue()) {
                            continue;
                        }
                        List<ContentFieldEntry> fieldEntries = contentAreaEntry.getFieldEntries();
                        Boolean areaDisplay = contentAreaEntry.getAreaDisplay() == null ? Boolean.FALSE : contentAreaEntry.getAreaDisplay();
                        // Unlike getAreaFieldPermMap, a hidden matching area ends the scan at
                        // once, so later areas for the same config are not read.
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

                            Boolean fieldDisplay = fieldEntry.getFieldDisplay() == null ? Boolean.FALSE : fieldEntry.getFieldDisplay();
                            Boolean fieldModify = fieldEntry.getFieldModify() == null ? Boolean.FALSE : fieldEntry.getFieldModify();
                            Boolean fieldMustInput = fieldEntry.getFieldMustInput() == null ? Boolean.FALSE : fieldEntry.getFieldMustInput();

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
        Map<String, Object> procPermMap = new LinkedHashMap<>(16);
        if (areaFieldPermMap != null) {
            Set<Long> areaFieldIdSet = areaFieldPermMap.keySet();
            QFilter filter = new QFilter("id", "in", areaFieldIdSet);
            // Fields are read sorted by area field index and kept in a LinkedHashMap, so the
            // descriptors follow that index.
            DynamicObject[] fieldArr = new AreaFieldEntityService().queryOriginalArray("id,number", new QFilter[]{filter}, "index");
            if (fieldArr != null) {
                for (DynamicObject fieldDy : fieldArr) {
                    if (fieldDy == null){
                        continue;
                    }
                    String number = fieldDy.getString("number");
                    long areaFieldId = fieldDy.getLong("id");
                    Map<String, Boolean> permMap = areaFieldPermMap.get(areaFieldId);
                    procPermMap.put(number, permMap);
                }
            }
        }

        for (Iterator<Map.Entry<String, Object>> iterator = procPermMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, Object> next = iterator.next();
            if (next == null) {
                continue;
            }
            String key = next.getKey();
            Map<String, Boolean> permObj = (Map<String, Boolean>) next.getValue();
            Boolean fielddisplayitem = permObj.get("fielddisplayitem");
            Boolean fieldmustinputitem = permObj.get("fieldmustinputitem");
            Boolean fieldmodifyitem = permObj.get("fieldmodifyitem");
            // Hidden fields produce no descriptor; unknown numbers fall through the switch without
            // a descriptor.
            if (!fielddisplayitem) {
                continue;
            }
            switch (key) {
                case "name":
                    Map<String, Object> nameField = new HashMap<>(16);
                    nameField.put("id", "name");
                    nameField.put("name", ResManager.loadKDString("姓名", "ActEvalObjOverallDomainService_4", "opmc-epa-business", new Object[0]));
                    nameField.put("key", "name");
                    nameField.put("proptype", FieldTypeEnum.MuliLangText);
                    nameField.put("mustinput", fieldmustinputitem);
                    nameField.put("visible", fielddisplayitem);
                    nameField.put("lock", !fieldmodifyitem);
                    personInfoFieldsList.add(nameField);
                    break;
                case "number":
                    Map<String, Object> numberField = new HashMap<>(16);
                    numberField.put("id", "number");
                    numberField.put("name", ResManager.loadKDString("工号", "ActEvalObjOverallDomainService_5", "opmc-epa-business", new Object[0]));
                    numberField.put("key", "number");
                    numberField.put("proptype", FieldTypeEnum.Text);
                    numberField.put("mustinput", fieldmustinputitem);
                    numberField.put("visible", fielddisplayitem);
                    numberField.put("lock", !fieldmodifyitem);
                    personInfoFieldsList.add(numberField);
                    break;
                case "adminorg":
                    Map<String, Object> adminOrgField = new HashMap<>(16);
                    adminOrgField.put("id", "adminorg");
                    adminOrgField.put("name", ResManager.loadKDString("行政组织", "ActEvalObjOverallDomainService_6", "opmc-epa-business", new Object[0]));
                    adminOrgField.put("key", "adminorg");
                    adminOrgField.put("proptype", FieldTypeEnum.MuliLangText);
                    adminOrgField.put("mustinput", fieldmustinputitem);
                    adminOrgField.put("visible", fielddisplayitem);
                    adminOrgField.put("lock", !fieldmodifyitem);
                    personInfoFieldsList.add(adminOrgField);
                    break;
                case "position":
                    Map<String, Object> positionField = new HashMap<>(16);
                    positionField.put("id", "position");
                    positionField.put("name", ResManager.loadKDString("岗位", "ActEvalObjOverallDomainService_7", "opmc-epa-business", new Object[0]));
                    positionField.put("key", "position");
                    positionField.put("proptype", FieldTypeEnum.MuliLangText);
                    positionField.put("mustinput", fieldmustinputitem);
                    positionField.put("visible", fielddisplayitem);
                    positionField.put("lock", !fieldmodifyitem);
                    personInfoFieldsList.add(positionField);
                    break;
                case "job":
                    Map<String, Object> jobField = new HashMap<>(16);
                    jobField.put("id", "job");
                    jobField.put("name", ResManager.loadKDString("职位", "ActEvalObjOverallDomainService_8", "opmc-epa-business", new Object[0]));
                    jobField.put("key", "job");
                    jobField.put("proptype", FieldTypeEnum.MuliLangText);
                    jobField.put("mustinput", fieldmustinputitem);
                    jobField.put("visible", fielddisplayitem);
                    jobField.put("lock", !fieldmodifyitem);
                    personInfoFieldsList.add(jobField);
                    break;
                case "joblevel":
                    Map<String, Object> jobLevelField = new HashMap<>(16);
                    jobLevelField.put("id", "joblevel");
                    jobLevelField.put("name", ResManager.loadKDString("职级", "ActEvalObjOverallDomainService_11", "opmc-epa-business", new Object[0]));
                    jobLevelField.put("key", "joblevel");
                    jobLevelField.put("proptype", FieldTypeEnum.MuliLangText);
                    jobLevelField.put("mustinput", fieldmustinputitem);
                    jobLevelField.put("visible", fielddisplayitem);
                    jobLevelField.put("lock", !fieldmodifyitem);
                    personInfoFieldsList.add(jobLevelField);
                    break;
                case "jobseq":
                    Map<String, Object> jobSeqField = new HashMap<>(16);
                    jobSeqField.put("id", "jobseq");
                    jobSeqField.put("name", ResManager.loadKDString("职位序列", "ActEvalObjOverallDomainService_12", "opmc-epa-business", new Object[0]));
                    jobSeqField.put("key", "jobseq");
                    jobSeqField.put("proptype", FieldTypeEnum.MuliLangText);
                    jobSeqField.put("mustinput", fieldmustinputitem);
                    jobSeqField.put("visible", fielddisplayitem);
                    jobSeqField.put("lock", !fieldmodifyitem);
                    personInfoFieldsList.add(jobSeqField);
                    break;
                default:
                    break;
            }
        }
        // 行政组织排序码，只用于排序
        Map<String, Object> adminOrgIndexField = new HashMap<>(16);
        // The sort keys are appended whatever the permissions say, so callers can always sort rows
        // by org sort code and position index.
        adminOrgIndexField.put("id", "adminorgst");
        adminOrgIndexField.put("name", ResManager.loadKDString("行政组织排序码", "ActEvalObjOverallDomainService_9", "opmc-epa-business", new Object[0]));
        adminOrgIndexField.put("key", "adminorgst");
        adminOrgIndexField.put("proptype", FieldTypeEnum.Text);
        adminOrgIndexField.put("mustinput", Boolean.FALSE);
        adminOrgIndexField.put("visible", Boolean.FALSE);
        adminOrgIndexField.put("lock", Boolean.TRUE);
        personInfoFieldsList.add(adminOrgIndexField);

        // 岗位排序码，只用于排序
        Map<String, Object> positionIndexField = new HashMap<>(16);
        positionIndexField.put("id", "positionindex");
        positionIndexField.put("name", ResManager.loadKDString("岗位排序码", "ActEvalObjOverallDomainService_10", "opmc-epa-business", new Object[0]));
        positionIndexField.put("key", "positionindex");
        positionIndexField.put("proptype", FieldTypeEnum.Integer);
        positionIndexField.put("mustinput", Boolean.FALSE);
        positionIndexField.put("visible", Boolean.FALSE);
        positionIndexField.put("lock", Boolean.TRUE);
        personInfoFieldsList.add(positionIndexField);

        return personInfoFieldsList;
    }

    public WorkflowRuProcBo getRuProcInstance(Long evalflowinsId) {
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        return flowRunSupDomainService.getRuProcInstance(evalflowinsId);
    }

    public DynamicObject queryActEvalObjByFlowInsId(Long evalflowinsId) {
        // Returns the evaluated object of the given flow instance with only its id and employee
        // id.
        QFilter filter = new QFilter("evalflowins", "=", evalflowinsId);
        return new ActivityEvaluationObjectEntityService().queryOne("id, employee.id", new QFilter[]{filter});
    }

    /**
     * 获取人员的用户id
     *
     * @param employeeIds 人员ID集合
     * @return key是人员id，value是用户id
     */
    public Map<Long, Long> getUserIdsByPersonIds(List<Long> employeeIds) {
        return OPMCEmployeeServiceImpl.getInstance().queryEnableUserIdsByEmployeeIds(employeeIds);
    }

    /**
     * 查询绩效等级配置单
     *
     * @param sumperfLevelId
     * @return
     */
    public DynamicObject queryPerfLevelById(Long sumperfLevelId) {
        return new PerfLevelEntityService().queryOne(sumperfLevelId);
    }

    /**
     * 查询前序的最后一个任务
     *
     * @param taskId 任务ID
     * @return
     */
    public DynamicObject querySumAreaEvalRecordOfPreRoleLastTask(Long taskId) {
        // Same role selection as queryPreRoleLastTaskOfNextGrade, without the first-node check,
        // but returns the summary record of the chosen task with the carry-over rules applied. A
        // missing task gives null.
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        DynamicObject taskObj = flowRunSupDomainService.queryTaskByPk(taskId);
        if (taskObj == null){
            return null;
        }
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        DynamicObject[] roles = this.queryLessThanRoleSortRoles(flowRuRoleId);
        // 流转的角色为空的情况，取上一个节点的角色
        if (roles == null || roles.length == 0){
            // No earlier role in this node: the previous node's last roles are the candidates.
            Map<Long, Long> roleMap = this.queryPreNodeLastRoleMap(taskId);
            return this.queryLastTaskSumAreaEvalRecord(roleMap);
        } else {
            // Repeats getMaxOverSortRoleMap: the first non-null earlier role sets the turnover
            // sort, and only roles with that sort are kept.
            Map<Long, Long> sortRoleMap = new HashMap<>(16);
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
                    sortRoleMap.put(role.getLong("flowdefrole.id"), role.getLong("id"));
                }
            }
           return this.queryLastTaskSumAreaEvalRecord(sortRoleMap);
        }
    }

    /**
     * 通过序号以及角色定义确定查询截至前面的最后一个总评分记录
     *
     * @param sortRoleMap
     * @return
     */
    private DynamicObject queryLastTaskSumAreaEvalRecord(Map<Long, Long> sortRoleMap) {
        // Candidate roles are those whose config has isgradenext or isevaluatenext TRUE, each
        // listed once. The latest task among them supplies the record, and null is returned when
        // there is no such task or record.
        Set<Long> defRoleIdSet = sortRoleMap.keySet();
        List<Long> scoreNextRoleIdList = new ArrayList<>(10);
        FlowRunSupDomainService flowRunModelDomainService = new FlowRunSupDomainService();
        Map<Long, NodeRoleConfigBo> roleConfigBoMap = flowRunModelDomainService.queryNodeRoleConfigByTask(defRoleIdSet);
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
                // Flags are recorded by run role id so they can be checked against the role of the
                // task finally chosen.
                Long runRoleId = sortRoleMap.get(next.getKey());
                Boolean isgradenext = roleConfigBo.getIsgradenext();
                if (isgradenext != null && isgradenext) {
                    isCarryLevelMap.put(runRoleId, true);
                    scoreNextRoleIdList.add(runRoleId);
                }

                Boolean isevaluatenext = roleConfigBo.getIsevaluatenext();
                if (isevaluatenext != null && isevaluatenext) {
                    isCarryEvaluMap.put(runRoleId, true);
                    if (!scoreNextRoleIdList.contains(runRoleId)) {
                        scoreNextRoleIdList.add(runRoleId);
                    }
                }
            }
        }

        //  查询角色任务最新的角色
        Long lastTaskIdOfFinish = this.queryLastTaskIdByRoleIds(scoreNextRoleIdList);
        // The record is only changed in memory and nothing is saved here.
        if (lastTaskIdOfFinish != null) {
            DynamicObject dynamicObject = this.querySumAreaEvalRecord(lastTaskIdOfFinish);
            if (dynamicObject != null) {
                FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
                DynamicObject taskObj = flowRunSupDomainService.queryTaskByPk(lastTaskIdOfFinish);
                long flowRuRoleId = taskObj.getLong("flowrurole.id");
                // If the chosen task's role lacks the evaluate flag, eval is cleared and ole is
                // kept as stored; otherwise, if it lacks the grade flag, ole is cleared. Example:
                // a role with only isgradenext returns the record without eval; a role with only
                // isevaluatenext returns it without ole.
                if (isCarryEvaluMap.get(flowRuRoleId) == null || !isCarryEvaluMap.get(flowRuRoleId)) {
                    dynamicObject.set("eval", null);
                    return dynamicObject;
                } else if (isCarryLevelMap.get(flowRuRoleId) == null || !isCarryLevelMap.get(flowRuRoleId)) {
                    dynamicObject.set("ole", null);
                    return dynamicObject;
                } else {
                    return dynamicObject;
                }
            }
        }
        return null;
    }


    /**
     * 查询常规环节
     *
     * @param actEvalObjId
     * @param taskId
     * @return
     */
    public DynamicObject[] queryGenRecordByActEvalObjId(Long actEvalObjId, Long taskId) {
        // Returns regular-area records of the evaluated object whose task is PROCESSED, newest
        // first, then narrows them to what this task may see: for its own role only its own task,
        // for other roles only non-co tasks of the same process. Precondition: the task exists.
        FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = new FlowRuTaskEntityService();
        DynamicObject taskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(taskId);
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        long flowRuProcId = taskObj.getLong("flowruproc.id");

        QFilter taskFilter = new QFilter("actevalobj", "in", actEvalObjId);
        QFilter taskStatusFilter = new QFilter("taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());

        ObjGenAreaRecordEntityService GEN_AREA_RECORD_ENTITY = new ObjGenAreaRecordEntityService();

        // Records are read first and their tasks checked afterwards, so the status filter runs as
        // a second query over the collected task ids.
        DynamicObject[] orginGenAreaRecord = GEN_AREA_RECORD_ENTITY.query("id, flowrutask, flowrurole", new QFilter[]{taskFilter}, "modifytime desc");
        List<Long> flowrutaskList = Arrays.stream(orginGenAreaRecord).map(obj -> obj.getLong("flowrutask.id")).collect(Collectors.toList());
        QFilter taskIdFilter = new QFilter("id", "in", flowrutaskList);
        DynamicObject[] flowrutaskObjs = FLOW_RU_TASK_ENTITY_SERVICE.queryOriginalArray("id", new QFilter[]{taskIdFilter, taskStatusFilter});
        List<Long> processedTaskList = Arrays.stream(flowrutaskObjs).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        // Filtering keeps the newest-first order of the first query.
        DynamicObject[] genAreaRecord = Arrays.stream(orginGenAreaRecord).filter(obj -> processedTaskList.contains(obj.getLong("flowrutask.id"))).toArray(DynamicObject[]::new);
        // With no processed record, the empty array is returned without the role-based narrowing.
        if (genAreaRecord != null && genAreaRecord.length > 0) {
            // 当前角色只保留本任务，其他角色保留本流程中的非协同任务
            QFilter currentRoleFilter = new QFilter("flowrurole.id", "=", flowRuRoleId).and(new QFilter("id", "=", taskId));
            // Both role cases are combined into one OR filter, so a single task query gives every
            // task id this task may see.
            QFilter notCurrRoleFilter = new QFilter("flowrurole.id", "!=", flowRuRoleId).and(new QFilter("iscotask", "=", false)).and(new QFilter("flowruproc", "=", flowRuProcId));
            QFilter tasksFilter = currentRoleFilter.or(notCurrRoleFilter);
            DynamicObject[] taskObjs = FLOW_RU_TASK_ENTITY_SERVICE.queryOriginalArray("id", new QFilter[]{tasksFilter});
            List<Long> taskIds = Arrays.stream(taskObjs).map(obj -> obj.getLong("id")).collect(Collectors.toList());
            List<DynamicObject> coTaskGenRecord = Arrays.stream(genAreaRecord).filter(obj -> taskIds.contains(obj.getLong("flowrutask"))).collect(Collectors.toList());
            return coTaskGenRecord.toArray(new DynamicObject[coTaskGenRecord.size()]);
        } else {
            return genAreaRecord;
        }
    }

    /**
     * 查询任务信息
     *
     * @param taskIds
     * @return
     */
    public DynamicObject[] queryTaskByIds(List<Long> taskIds) {
        // Loads tasks with modifier, process, node, role and handler references for the given ids.
        QFilter taskFilter = new QFilter("id", "in", taskIds);
        return new FlowRuTaskEntityService().query("id,modifier,flowruproc,flowrunode,flowrurole,handler", new QFilter[]{taskFilter});
    }

    /**
     * 根据任务判断是否第一个环节
     * @param taskId
     * @return
     */
    public Boolean isFirstNode(Long taskId) {
        return new FlowRunSupDomainService().queryIsFirstNode(taskId);
    }

    /**
     * For each task, finds the tasks of the role position right before it and, if that role
     * carries scores or evaluation to the next level, attaches those tasks' summary records to an
     * EvalRecordwithPrevTaskDto. An empty list returns an empty map.
     */
    public Map<Long,EvalRecordwithPrevTaskDto> queryPrevEvalTasks(List<Long> taskIdList) {
        Map<Long, EvalRecordwithPrevTaskDto> prevTaskRecordMap = new HashMap<>(16);

        if (!taskIdList.isEmpty()) {
            //查询任务信息
            FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
            DynamicObject[] taskObjs = flowRunSupDomainService.queryTaskByPks(taskIdList);

            //取任务所在的流程实例
            ArrayList<Long> flowRuProcIds = (ArrayList<Long>) Arrays.stream(taskObjs).map(task -> task.getLong("flowruproc.id")).collect(Collectors.toList());

            // All tasks of the involved processes are read once and grouped by process, so earlier
            // positions are found without a query per task.
            Map<Long, List<DynamicObject>> groupTasksByProcMap = flowRunSupDomainService.queryAllTaskByProIds(flowRuProcIds);

            List<DynamicObject> allTasks = groupTasksByProcMap.values().stream()
                    .flatMap(Collection::stream).collect(Collectors.toList());

            // Role configs are loaded for every definition role that appears in those processes.
            Set<Long> flowDefRoleIds = allTasks.stream().map(task -> task.getLong("flowrurole.flowdefrole.id")).collect(Collectors.toSet());

            Map<Long, NodeRoleConfigBo> roleConfigBoMap =
                    new FlowRunSupDomainService().queryNodeRoleConfigByTask(flowDefRoleIds);

            List<Long> prevGradeTaskList = new ArrayList<>(10);
            List<Long> prevEvalTaskList = new ArrayList<>(10);

            Map<Long, DynamicObject> prevGradeTaskMap = new HashMap<>(16);
            Map<Long, DynamicObject> prevEvalTaskMap = new HashMap<>(16);

            //处理当前任务所在流程
            for (DynamicObject taskObj : taskObjs) {
                // A role position is the pair (node index, role turnover sort); distinct, sorted
                // and indexOf all rely on RolePositionBo's equality. Example: positions (1,1),
                // (1,2), (2,1) with the current task at (2,1) give index 2, so the previous
                // position is (1,2).
                Long currTaskId = taskObj.getLong("id");
                Long currProcId = taskObj.getLong("flowruproc.id");
                int currNodeIndex = taskObj.getInt("flowrunode.index");
                int currRoleIndex = taskObj.getInt("flowrurole.turnoversort");
                List<DynamicObject> tasks = groupTasksByProcMap.get(currProcId);
                RolePositionBo currentRolePosition = new RolePositionBo(currNodeIndex, currRoleIndex);

                //获得所有流转过的环节和角色对
                List<RolePositionBo> sortRolePositions = tasks.stream().map(
                        task -> new RolePositionBo(task.getInt("flowrunode.index"),
                                task.getInt("flowrurole.turnoversort")))
                        .distinct().sorted(Comparator.comparing(
                                (RolePositionBo rolePositionBo) -> rolePositionBo.getNodeIndex()).thenComparing(
                                rolePositionBo -> rolePositionBo.getRoleIndex()
                        )).collect(Collectors.toList());

                //当前环节角色在所有角色集合所在的位置
                int index = sortRolePositions.indexOf(currentRolePosition);
                // Index 0 is the first position and -1 means not found; both leave the task
                // without a previous record.
                if (index <= 0) {
                    continue;
                }

                //上一角色位置
                RolePositionBo prevRolePosition = sortRolePositions.get(index - 1);

                // Every task at the previous position is collected, whichever node or role
                // instance it belongs to.
                List<DynamicObject> prevRoleTasks = tasks.stream().filter(
                        task -> {
                            int nodeIndex = task.getInt("flowrunode.index");
                            int roleIndex = task.getInt("flowrurole.turnoversort");
                            return nodeIndex == prevRolePosition.getNodeIndex()
                                    && roleIndex == prevRolePosition.getRoleIndex();
                        }
                ).collect(Collectors.toList());

                if (!prevRoleTasks.isEmpty()) {
                    //group by 流程定义角色
                    Map<Long, List<DynamicObject>> prevRoleTaskMap = prevRoleTasks.stream().collect(Collectors.groupingBy(
                            obj -> obj.getLong("flowrurole.flowdefrole.id")
                    ));


                    //上一角色任务集合
                    for (Map.Entry<Long, List<DynamicObject>> prevRoleTaskObj : prevRoleTaskMap.entrySet()) {
                        Long flowDefRoleId = prevRoleTaskObj.getKey();
                        List<DynamicObject> prevRoleTaskList = prevRoleTaskObj.getValue();

                        if (!prevRoleTaskList.isEmpty()) {
                            //上一角色任务集合中最晚修改的那一条
                            DynamicObject prevRoleTask = prevRoleTaskList.stream().max(
                                    Comparator.comparing(task -> task.getDate("modifytime"))
                            ).orElse(null);

                            // Among the tasks of one definition role, the one with the latest
                            // modify time is chosen before the flags are checked.
                            NodeRoleConfigBo nodeRoleConfigBo = roleConfigBoMap.get(flowDefRoleId);
                            //上一角色配置了评分带入下一级
                            if (null != nodeRoleConfigBo && Boolean.TRUE.equals(nodeRoleConfigBo.getIsgradenext())
                                    && !HRObjectUtils.isEmpty(prevRoleTask)
                            ) {
                                // If several definition roles at the previous position carry
                                // values, the last group processed overwrites the earlier one for
                                // this task.
                                prevGradeTaskList.add(prevRoleTask.getLong("id"));
                                prevGradeTaskMap.put(currTaskId, prevRoleTask);
                            }

                            //上一角色配置了评估带入下一级
                            if (null != nodeRoleConfigBo && Boolean.TRUE.equals(nodeRoleConfigBo.getIsevaluatenext())
                                    && !HRObjectUtils.isEmpty(prevRoleTask)
                            ) {
                                prevEvalTaskList.add(prevRoleTask.getLong("id"));
                                prevEvalTaskMap.put(currTaskId, prevRoleTask);
                            }
                        }
                    }
                }
            }


            List<Long> allPrevTaskList = Stream.of(prevGradeTaskList, prevEvalTaskList)
                    .flatMap(Collection::stream).collect(Collectors.toList());

            //上一级角色的评分或者评估记录
            if (!allPrevTaskList.isEmpty()) {
                // Summary records of all previous tasks, for grading and for evaluation, are
                // loaded with one query.
                ObjSumAreaRecordEntityService objSumAreaRecordEntityService = new ObjSumAreaRecordEntityService();
                DynamicObject[] prevSumAreaRecords =
                        objSumAreaRecordEntityService.loadDynamicObjectArray(
                                new QFilter[]{new QFilter("flowrutask.id", "in", allPrevTaskList)});

                //上一级任务与总评记录的映射
                Map<Long, DynamicObject> prevSumAreaRecordMap = new HashMap<>(16);
                // Maps previous task id → its summary record; a second record for the same task
                // replaces the first.
                if (null != prevSumAreaRecords && prevSumAreaRecords.length > 0) {
                    prevSumAreaRecordMap = Arrays.stream(prevSumAreaRecords)
                            .collect(Collectors.toMap(x -> x.getLong("flowrutask.id"), Function.identity(), (v1, v2) -> v2));
                }

                // Every requested id gets a DTO here, with null records where nothing carries or
                // no record exists. When no task has a carrying previous role at all, this loop is
                // skipped and the map stays empty.
                for (Long taskId : taskIdList) {
                    EvalRecordwithPrevTaskDto evalRecordwithPrevTaskDto = new EvalRecordwithPrevTaskDto(taskId);
                    //评分
                    DynamicObject prevGradeTask = prevGradeTaskMap.get(taskId);
                    if (!HRObjectUtils.isEmpty(prevGradeTask)) {
                        Long prevGradeTaskId = prevGradeTask.getLong("id");
                        DynamicObject prevGradeRecord = prevSumAreaRecordMap.get(prevGradeTaskId);
                        evalRecordwithPrevTaskDto.setPrevGradeRecord(prevGradeRecord);
                    }
                    //评估
                    DynamicObject prevEvalTask = prevEvalTaskMap.get(taskId);
                    if (!HRObjectUtils.isEmpty(prevEvalTask)) {
                        Long prevEvalTaskId = prevEvalTask.getLong("id");
                        DynamicObject prevEvalRecord = prevSumAreaRecordMap.get(prevEvalTaskId);
                        evalRecordwithPrevTaskDto.setPrevEvalRecord(prevEvalRecord);
                    }

                    prevTaskRecordMap.put(taskId, evalRecordwithPrevTaskDto);
                }
            }

            return prevTaskRecordMap;

        }
        return prevTaskRecordMap;
    }

}
