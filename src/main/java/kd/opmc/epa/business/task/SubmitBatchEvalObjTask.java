/*
 * Runs as a background schedule task that submits a batch of evaluation tasks and reports, per
 * person, why any were not submitted. execute decodes its Base64 parameters and loads the
 * permission setting and the required-field numbers once. It then bulk-loads task states,
 * base-area records and the area-config-to-instance maps, and checks each task for non-operable
 * status, empty required fields and unfinished areas. Tasks that pass also go through the
 * indicator and area-record batch checks, are expanded with their merged tasks, get hidden blank
 * custom-area rows, and are submitted. Submitted tasks have their records locked, and the counts
 * and failure lists are returned through feedbackCustomdata.
 */
package kd.opmc.epa.business.task;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjSumAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * Extends the scheduler's AbstractTask, so the platform calls execute with the request context and
 * a parameter map. Apart from the static logger and the key constants, the class holds no fields:
 * every helper creates the services it needs, so the helpers do not depend on being called in any
 * order.
 */
public class SubmitBatchEvalObjTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(SubmitBatchEvalObjTask.class);

    /**
     * These are the keys of the per-status failure lists inside failMap, which execute returns as
     * custom data. Changing a key changes the shape of that result.
     */
    private static final String FAIL_PROCESSED_KEY = "processed";
    private static final String FAIL_RETURNED_KEY = "returned";
    private static final String FAIL_EXPIRED_KEY = "expired";
    private static final String FAIL_NOTACTIVE_KEY = "notactive";
    private static final String FAIL_MUTEXED_KEY = "mutexed";

    /**
     * Returns the cross-node flag of the first non-null task row the query yields, without
     * comparing it to the other rows. If the tasks sit on different nodes, the answer depends on
     * row order. A null or empty list returns false without any query.
     */
    public boolean getIsCrossNode(List<Long> taskIdlist){
        if (taskIdlist==null || taskIdlist.isEmpty()){
            return false;
        }
        QFilter taskFilter = new QFilter("id","in",taskIdlist);

        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject[] taskDys = flowRuTaskEntityService.query("id,flowrunode.iscrossnode", new QFilter[]{taskFilter});

        for (DynamicObject taskDy:taskDys){
            if (taskDy==null){continue;}
            return taskDy.getBoolean("flowrunode.iscrossnode");
        }

        return false;
    }

    /**
     * Loads the task rows with every field the ...FromTask extractors read: activity, node
     * definition, both cross flags, entry indicator and area registration, and the evaluated
     * object of the process. The list goes straight into the in-filter, so callers check for
     * emptiness first; getPermInfoMap does.
     */
    public DynamicObject[] getTaskDys(List<Long> taskIdlist) {
        QFilter taskFilter = new QFilter("id", "in", taskIdlist);

        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        // 增加跨节点评估字段
        DynamicObject[] taskDys = flowRuTaskEntityService.query("id,activity,flowrunode.flownodedef.id,flowrunode.iscrossnode,iscrossevaluate,entryentity.indicatorid,entryentity.arearegid,flowruproc.actevalobj", new QFilter[]{taskFilter});
        return taskDys;
    }

    /**
     * Adds one entry per non-null task in array order and keeps duplicates. Five tasks of the same
     * activity therefore give a list of five equal IDs, not one.
     */
    public List<Long> getActivityIdListFromTask(DynamicObject[] taskDys){
        List<Long> activityIdList = new ArrayList<>(10);

        for (DynamicObject taskDy:taskDys){
            if (taskDy==null){continue;}
            long activityId = taskDy.getLong("activity");

            activityIdList.add(activityId);
        }

        return activityIdList;
    }

    /**
     * Like the activity list, this keeps order and duplicates. getPermInfoMap reads only index 0,
     * so the first task's node definition stands for the whole batch.
     */
    public List<Long> getDefNodeIdListFromTask(DynamicObject[] taskDys){
        List<Long> nodeDefIdList = new ArrayList<>(10);

        for (DynamicObject taskDy:taskDys){
            if (taskDy==null){continue;}
            long nodeDefId = taskDy.getLong("flowrunode.flownodedef.id");

            nodeDefIdList.add(nodeDefId);
        }

        return nodeDefIdList;
    }

    /**
     * Maps each task ID to the evaluated object on its process row; for a repeated task ID, the
     * last row wins. The single-argument getActEvalObjAreaConInsMap reads only the values of such
     * a map.
     */
    public Map<Long, Long> getTaskActObjMapFromTask(DynamicObject[] taskDys){
        Map<Long, Long> taskActObjMap = new HashMap<>(16);

        for (DynamicObject taskDy:taskDys){
            if (taskDy==null){continue;}
            long taskId = taskDy.getLong("id");
            long actEvalObjId = taskDy.getLong("flowruproc.actevalobj");

            taskActObjMap.put(taskId,actEvalObjId);
        }

        return taskActObjMap;
    }

    /**
     * Collects area registration IDs that carry at least one indicator, looking only at tasks
     * flagged iscrossevaluate. Entry rows whose indicatorid is 0 are skipped. Only true is ever
     * stored, so a missing key means no indicator; readers should test for presence, not for
     * false.
     */
    public Map<Long, Boolean> getAreaInsHasIndicatorMapFromTask(DynamicObject[] taskDys){
        Map<Long, Boolean> areaInsHasIndicatorMap = new HashMap<>(16);

        for (DynamicObject taskDy:taskDys){
            if (taskDy==null){continue;}
            boolean isCross = taskDy.getBoolean("iscrossevaluate");

            if (isCross){
                DynamicObjectCollection entryEntity = taskDy.getDynamicObjectCollection("entryentity");
                if (entryEntity==null){continue;}
                for (DynamicObject entry:entryEntity) {
                    if (entry==null){
                        continue;
                    }

                    long areaRegId = entry.getLong("arearegid");
                    long indicatorId = entry.getLong("indicatorid");
                    if (indicatorId==0){
                        continue;
                    }

                    areaInsHasIndicatorMap.put(areaRegId,true);
                }
            }
        }

        return areaInsHasIndicatorMap;
    }

    /**
     * Builds taskId → {"activityId", "nodeDefId"}. The values go in as boxed Longs under Object,
     * so readers must cast them back. A task repeated in the array keeps its last row.
     */
    public Map<Long, Map<String, Object>> getTaskInfoMapFromTask(DynamicObject[] taskDys){
        Map<Long, Map<String, Object>> taskInfoMap = new HashMap<>(16);

        for (DynamicObject taskDy:taskDys){
            if (taskDy==null){continue;}
            long taskId = taskDy.getLong("id");
            long activityId = taskDy.getLong("activity");
            long nodeDefId = taskDy.getLong("flowrunode.flownodedef.id");

            Map<String, Object> dataMap = new HashMap<>(16);
            dataMap.put("activityId",activityId);
            dataMap.put("nodeDefId",nodeDefId);

            taskInfoMap.put(taskId,dataMap);
        }

        return taskInfoMap;
    }

    /**
     * 查询被评估对象下的方案评估配置ID 和 其 所选的 方案评估区域 之间的 映射关系
     */
    public Map<Long,Map<Long,Long>> getActEvalObjAreaConInsMap(Map<Long, Long> taskActObjMap){
        // Turns a taskId → object map into objectId → {areaConfId → areaInsId}. It reads each
        // object's area entries and loads the instances they point to from the three instance
        // entities. An entry is recorded only when its instance has at least one row whose
        // evalmode equals the MARK code. Every queried object gets an inner map, which may be
        // empty.
        Collection<Long> actEvalObjColl = taskActObjMap.values();

        QFilter actEvalObjFilter = new QFilter("id", "in", actEvalObjColl);
        ActivityEvaluationObjectEntityService actEvalObjEntityService = new ActivityEvaluationObjectEntityService();
        DynamicObject[] actEvalObjDys = actEvalObjEntityService.query("id, areaentry.areareg, areaentry.areaconf,areaentry.areains", new QFilter[]{actEvalObjFilter});
        // All area entries of all objects are flattened first, so each instance entity is loaded
        // in one batch rather than once per object.
        List<DynamicObject> areaentry = Arrays.stream(actEvalObjDys).filter(obj -> obj != null)
                .map(obj -> obj.getDynamicObjectCollection("areaentry")).filter(coll -> coll != null)
                .flatMap(coll -> coll.stream()).collect(Collectors.toList());

        // {actEvalObjId： {areaConfId: areaInsId} }
        Map<Long, Map<Long, Long>> evalObjAreaConfInsMap = new HashMap<>(16);

        // 正常区域实例ID
        List<Long> genAreaInsIdList = areaentry.stream().filter(obj -> AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(obj.getLong("areareg.id")))
                .map(obj -> obj.getLong("areains")).collect(Collectors.toList());
        HRBaseServiceHelper genAreaService = new HRBaseServiceHelper("epa_genareains_assign");
        DynamicObject[] genAreaIns = genAreaService.loadDynamicObjectArray(genAreaInsIdList.toArray(new Long[0]));

        // 加减项区域实例ID
        List<Long> addSubAreaInsIdList = areaentry.stream().filter(obj -> AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(obj.getLong("areareg.id")))
                .map(obj -> obj.getLong("areains")).collect(Collectors.toList());
        HRBaseServiceHelper addSubAreaService = new HRBaseServiceHelper("epa_addsubareains_assign");
        DynamicObject[] addSubAreaIns = addSubAreaService.loadDynamicObjectArray(addSubAreaInsIdList.toArray(new Long[0]));

        // 附加项区域
        List<Long> attachAreaInsIdList = areaentry.stream().filter(obj -> AssessRuleConstants.ATTACH_AREA_PK.equals(obj.getLong("areareg.id")))
                .map(obj -> obj.getLong("areains")).collect(Collectors.toList());
        HRBaseServiceHelper attachAreaService = new HRBaseServiceHelper("epa_attachareains_assign");
        DynamicObject[] attachAreaIns = attachAreaService.loadDynamicObjectArray(attachAreaInsIdList.toArray(new Long[0]));


        // The three result arrays are merged with nulls dropped, then indexed by instance ID using
        // putIfAbsent. If one ID came back from several entities, the first array in the order
        // normal, plus-minus, attach wins.
        List<DynamicObject> areaInsList = Stream.of(genAreaIns, addSubAreaIns, attachAreaIns).filter(Objects::nonNull)
                .flatMap(Arrays::stream).filter(Objects::nonNull).collect(Collectors.toList());
        Map<Long, DynamicObject> areaInsMap = new HashMap<>(16);
        for (DynamicObject areaInsObj : areaInsList) {
            if (areaInsObj == null) {
                continue;
            }
            areaInsMap.putIfAbsent(areaInsObj.getLong("id"), areaInsObj);
        }

        for (DynamicObject actEvalObjDy : actEvalObjDys) {
            if (actEvalObjDy ==null){continue;}
            long actEvalObjId = actEvalObjDy.getLong("id");
            DynamicObjectCollection areaEntryColl = actEvalObjDy.getDynamicObjectCollection("areaentry");
            // Get-or-create means a repeated object ID in the query result adds to the same inner
            // map instead of replacing it; the same map object is put back below.
            Map<Long, Long> confInsAreaMap = evalObjAreaConfInsMap.get(actEvalObjId) == null ? new HashMap<>(16) : evalObjAreaConfInsMap.get(actEvalObjId) ;
            if (areaEntryColl != null) {
                for (DynamicObject areaEntry : areaEntryColl) {
                    if (areaEntry == null) {
                        continue;
                    }
                    long areaConfId = areaEntry.getLong("areaconf");
                    long areaInsId = areaEntry.getLong("areains");
                    DynamicObject areaInsObj = areaInsMap.get(areaInsId);
                    if (areaInsObj != null) {
                        // 获取实例分录
                        DynamicObjectCollection entryEntity = areaInsObj.getDynamicObjectCollection("entryentity");
                        // The evalmode test is a string match on MARK's code. For example, an
                        // instance whose rows carry codes [SYS_INPUT, MARK] is recorded, while one
                        // whose rows are all non-MARK is left out of the inner map.
                        List<DynamicObject> markEntryList = entryEntity.stream().filter(obj -> HRStringUtils.equals(obj.getString("evalmode"), EvalModeEnum.MARK.getCode()))
                                .collect(Collectors.toList());
                        // 实例分录中存在“打分”行时才记录
                        if (entryEntity!=null && !entryEntity.isEmpty() && markEntryList !=null && !markEntryList.isEmpty()) {
                            confInsAreaMap.put(areaConfId, areaInsId);
                        }
                    }
                }
            }
            evalObjAreaConfInsMap.put(actEvalObjId, confInsAreaMap);
        }
        return evalObjAreaConfInsMap;
    }

    /**
     * Maps activity ID → dynamic permission setting ID. Duplicate activity IDs in the input
     * collapse to one key, and activities the query does not return are simply absent.
     */
    public Map<Long, Long> getActivityPermissionMap(List<Long> activityIdList){
        AssessActivityEntityService activityEntityService = new AssessActivityEntityService();
        QFilter activityFilter = new QFilter("id","in",activityIdList);

        // 需要查询到活动的方案
        DynamicObject[] activityDys = activityEntityService.query("id,assessform.id,dynamicpermission.id", new QFilter[]{activityFilter});
        Map<Long, Long> activityPermIdMap = new HashMap<>(16);

        for (DynamicObject activityDy:activityDys){
            if (activityDy==null){continue;}
            long permissionId = activityDy.getLong("dynamicpermission.id");
            activityPermIdMap.put(activityDy.getLong("id"),permissionId);
        }

        return activityPermIdMap;
    }


    /**
     * 获取权限内容
     */
    public Map<Long, ContentAreaEntryEvaDto> getPermInfoMap(List<Long> taskIdlist) {
        // With a null or empty task list no query runs, and the caller gets a fresh empty map that
        // it may modify.
        if (taskIdlist == null || taskIdlist.isEmpty()) {
            return new HashMap<>(16);
        }

        Map<Long, ContentAreaEntryEvaDto> areaEntryEvaDtoMap = new HashMap<>(16);
        DynamicObject[] taskDys = getTaskDys(taskIdlist);
        List<Long> activityIdList = getActivityIdListFromTask(taskDys);
        List<Long> defNodeIdList = getDefNodeIdListFromTask(taskDys);

        // {activityId:activityPermId}
        Map<Long, Long> activityPermIdMap = getActivityPermissionMap(activityIdList);

        // With no activity permission or no node definition there is nothing to look up. The empty
        // result then makes isValidateMust return at once, so execute skips every required-field
        // and completion check.
        if (activityPermIdMap.isEmpty() || defNodeIdList.isEmpty()) {
            return areaEntryEvaDtoMap;
        }

        // 查询权限列表匹配"流程执行节点" 和"活动方案"权限
        Long permId = activityPermIdMap.values().iterator().next();
        Long flowNodeDefId = defNodeIdList.get(0);
        // 权限控制
        ActEvalObjDetailApplicationService service = new ActEvalObjDetailApplicationService();
        // 查询当前用户有权限的明细行
        List<ContentAreaEntryEvaDto> areaEntryEvaDtos = service
                .queryProcessPermSettingByKeyFieldNew(permId, flowNodeDefId);
        //areaConfId 和 areaEntryEvaDto,用于索引特定的方案评估配置ID的权限
        areaEntryEvaDtoMap = convert2MapByAreaConf(areaEntryEvaDtos);

        return areaEntryEvaDtoMap;
    }


    /**
     * Keys each DTO by getAreaPageInsId, which the rest of the class uses as the area
     * configuration ID. If two DTOs share a configuration, the later one in the list overwrites
     * the earlier. A null list gives an empty map, and null elements are skipped.
     */
    private Map<Long,ContentAreaEntryEvaDto> convert2MapByAreaConf(List<ContentAreaEntryEvaDto> contentAreaEntryEvaDtos){
        Map<Long, ContentAreaEntryEvaDto> returnMap = new HashMap<>(16);
        if (contentAreaEntryEvaDtos == null){
            return returnMap;
        }

        for (ContentAreaEntryEvaDto areaEntryEvaDto:contentAreaEntryEvaDtos){
            if (areaEntryEvaDto ==null){continue;}
            // 方案评估区域配置ID
            Long areaPageInsId = areaEntryEvaDto.getAreaPageInsId();
            // key=areaConfId,value=areaEntryEvaDto
            returnMap.put(areaPageInsId,areaEntryEvaDto);
        }

        return returnMap;
    }

    /**
     * 获取区域字段配置对应的字段编码Set
     */
    private Set<String> getFieldNumSet(Map<Long, String> fieldNumMap, List<ContentFieldEntryEvaDto> contentFieldEntry) {
        // Returns the field numbers of required fields only. A null must-input flag counts as
        // false, and a field ID with no non-blank number in fieldNumMap is dropped. Example: A
        // required → "score", B optional → "remark", C required → "evalscore" yields {"score",
        // "soe"}.
        Set<String> fieldNumSet = new HashSet<>(16);
        for (ContentFieldEntryEvaDto fieldEntryEvaDto : contentFieldEntry) {
            if (fieldEntryEvaDto == null) {
                continue;
            }

            // 对应字段配置id
            Long areaFieldId = fieldEntryEvaDto.getAreaFieldId();
            Boolean fieldMustInputItem = fieldEntryEvaDto.getFieldMustInputItem() == null ? Boolean.FALSE : fieldEntryEvaDto.getFieldMustInputItem();
            // 根据字段配置id去获取对应区域字段
            String fieldNum = fieldNumMap.get(areaFieldId);
            // The evalscore → soe substitution inside this branch matches
            // buildMustInputFieldNumMap, so both produce the same column names for one
            // configuration.
            if (fieldMustInputItem && !HRStringUtils.isBlank(fieldNum)) {
                // evalscore字段不是正常区域的区域字段，而是要取标准分字段
                if ("evalscore".equals(fieldNum)){fieldNum = HRStringUtils.equals(fieldNum,"evalscore") ? "soe" : fieldNum;}

                fieldNumSet.add(fieldNum);
            }
        }

        return fieldNumSet;
    }

    // 权限内容编号对应的number字段映射
    private Map<Long, String> getFieldNumMap(
            Map<Long, List<ContentAreaEntryEvaDto>> permissionMap){
        // Collects area field config IDs from DTOs of the five known area kinds (normal,
        // plus-minus, attach, sum, custom) and resolves them to registry numbers in one query. A
        // null area page ID becomes 0, so compareTo cannot throw and that DTO matches no kind.
        // Unlike buildMustInputFieldNumMap, optional fields are included and evalscore keeps its
        // name.
        if (permissionMap==null){
            // key=fieldPermId,value=fieldNum
            return new HashMap<>(16);
        }

        Set<Long> fieldIdSet = new HashSet<>(16);

        Iterator<Map.Entry<Long, List<ContentAreaEntryEvaDto>>> iterator =
                permissionMap.entrySet().iterator();

        while (iterator.hasNext()){
            Map.Entry<Long, List<ContentAreaEntryEvaDto>> next = iterator.next();
            List<ContentAreaEntryEvaDto> areaEntryEvaDtos = next.getValue();
            if (areaEntryEvaDtos==null){continue;}

            for (ContentAreaEntryEvaDto entryEvaDto:areaEntryEvaDtos){
                if (entryEvaDto == null){continue;}
                // 区域页面
                Long areaPageId = entryEvaDto.getAreaPageId();
                if (areaPageId==null) {areaPageId = 0L;}
                if (areaPageId.compareTo(AssessRuleConstants.NORM_INDCTR_AREA_PK) == 0
                        || areaPageId.compareTo(AssessRuleConstants.PLUS_MINUS_AREA_PK) == 0
                        || areaPageId.compareTo(AssessRuleConstants.ATTACH_AREA_PK) == 0
                        || areaPageId.compareTo(AssessRuleConstants.SUM_AREA_PK) == 0
                        || areaPageId.compareTo(AssessRuleConstants.CUSTOM_AREA_PK) == 0){
                    // 区域字段明细 集合数据
                    List<ContentFieldEntryEvaDto> contentFieldEntry = entryEvaDto.getContentfieldentry();
                    if (contentFieldEntry == null) {
                        continue;
                    }
                    for (ContentFieldEntryEvaDto fieldEntryEvaDto : contentFieldEntry) {
                        if (fieldEntryEvaDto == null){continue;}

                        // 对应字段配置id
                        Long areaFieldId = fieldEntryEvaDto.getAreaFieldId();
                        if (areaFieldId!=null){
                            fieldIdSet.add(areaFieldId);
                        }
                    }
                }
            }
        }

        // One in-filter spans the field IDs gathered from all permission lists, so a single query
        // serves every area. IDs missing from epa_areafieldreg simply have no entry in the result.
        QFilter fieldFilter = new QFilter("id","in",fieldIdSet);
        HRBaseServiceHelper epaAreaFieldRegService = new HRBaseServiceHelper("epa_areafieldreg");
        DynamicObject[] fieldRegDys = epaAreaFieldRegService.query("id,number", new QFilter[]{fieldFilter});
        Map<Long, String> fieldNumMap = new HashMap<>(16);

        for (DynamicObject fieldRegDy:fieldRegDys){
            if (fieldRegDy==null){continue;}

            long id = fieldRegDy.getLong("id");
            String number = fieldRegDy.getString("number");

            fieldNumMap.put(id,number);
        }

        return fieldNumMap;
    }

    // 正常区域配置ID对应的反算分标记映射
    private Map<Long, Boolean> getNormalReverseMap(
            Map<Long, List<ContentAreaEntryEvaDto>> permissionMap){
        // 将反算分正常区域置入此Map中
        Map<Long, Boolean> normalReverseMap = new HashMap<>(16);
        if (permissionMap==null){
            // key=areaConfId,value=reverseFlag
            return normalReverseMap;
        }

        // Gathers the configuration IDs (getAreaPageInsId) of normal-area DTOs across all lists
        // and reads their reversepoints flag from epa_normalconf in one query. Configurations not
        // returned have no entry, so a lookup yields null, not false.
        Set<Long> normalConfIdSet = new HashSet<>(16);

        Iterator<Map.Entry<Long, List<ContentAreaEntryEvaDto>>> iterator =
                permissionMap.entrySet().iterator();

        // 筛选出所有“类型为”正常区域“的”reversepoints“字段

        while (iterator.hasNext()){
            Map.Entry<Long, List<ContentAreaEntryEvaDto>> next = iterator.next();
            List<ContentAreaEntryEvaDto> areaEntryEvaDtos = next.getValue();
            if (areaEntryEvaDtos==null){continue;}

            for (ContentAreaEntryEvaDto areaEntryEvaDto:areaEntryEvaDtos){
                if (areaEntryEvaDto == null){continue;}
                // 区域页面
                Long areaPageId = areaEntryEvaDto.getAreaPageId();
                if (areaPageId==null) {areaPageId = 0L;}
                if (areaPageId.compareTo(AssessRuleConstants.NORM_INDCTR_AREA_PK) == 0){
                    // 方案评估区域配置ID
                    Long areaConfId = areaEntryEvaDto.getAreaPageInsId();

                    normalConfIdSet.add(areaConfId);
                }
            }
        }

        QFilter normalFilter = new QFilter("id","in",normalConfIdSet);
        HRBaseServiceHelper epaNormalService = new HRBaseServiceHelper("epa_normalconf");
        DynamicObject[] normalConfDys = epaNormalService.query("id,reversepoints", new QFilter[]{normalFilter});

        for (DynamicObject normalConfDy:normalConfDys){
            if (normalConfDy==null){continue;}

            normalReverseMap.put(normalConfDy.getLong("id"),normalConfDy.getBoolean("reversepoints"));
        }

        return normalReverseMap;
    }

    // 加减项区域配置ID对应的跨业务评分标记映射
    private Map<Long, Boolean> getAddSubAreaCrossMap(
            Map<Long, List<ContentAreaEntryEvaDto>> permissionMap){
        // Mirrors getNormalReverseMap for plus-minus configurations: their IDs are queried through
        // PlusMinusConfigEntityService and mapped to iscrossscore. Only configurations the query
        // returns get an entry.
        Map<Long, Boolean> addSubCrossMap = new HashMap<>(16);

        if (permissionMap==null){
            // key=areaConfId,value=crossFlag
            return addSubCrossMap;
        }

        Set<Long> addSubAreaConfIdSet = new HashSet<>(16);

        Iterator<Map.Entry<Long, List<ContentAreaEntryEvaDto>>> iterator =
                permissionMap.entrySet().iterator();

        // 筛选出所有加减区域“是否跨业务评分”字段

        while (iterator.hasNext()){
            Map.Entry<Long, List<ContentAreaEntryEvaDto>> next = iterator.next();
            List<ContentAreaEntryEvaDto> areaEntryEvaDtos = next.getValue();
            if (areaEntryEvaDtos==null){continue;}

            for (ContentAreaEntryEvaDto areaEntryEvaDto:areaEntryEvaDtos){
                if (areaEntryEvaDto == null){continue;}
                // 区域页面
                Long areaPageId = areaEntryEvaDto.getAreaPageId();
                if (areaPageId==null) {areaPageId = 0L;}
                if (areaPageId.compareTo(AssessRuleConstants.PLUS_MINUS_AREA_PK) == 0){
                    // 方案评估区域配置ID
                    Long areaConfId = areaEntryEvaDto.getAreaPageInsId();

                    addSubAreaConfIdSet.add(areaConfId);
                }
            }
        }

        QFilter addSubFilter = new QFilter("id","in",addSubAreaConfIdSet);
        PlusMinusConfigEntityService plusMinusConfigEntityService = new PlusMinusConfigEntityService();
        DynamicObject[] addSubConfDys = plusMinusConfigEntityService.query("id,iscrossscore", new QFilter[]{addSubFilter});

        for (DynamicObject addSubConfDy:addSubConfDys){
            if (addSubConfDy==null){continue;}

            addSubCrossMap.put(addSubConfDy.getLong("id"),addSubConfDy.getBoolean("iscrossscore"));
        }

        return addSubCrossMap;
    }



	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Each parameter is a Base64 string holding a Java-serialized object and is read through
        // toString, so the map must contain every key used here. taskMap maps task ID → evaluated
        // object ID and drives the whole run; evaluationObjectIds only decides the early exit and
        // the name lookup.
        List<Long> objIds = (List)SerializationUtils.deSerializeFromBase64(map.get("evaluationObjectIds").toString()); //评估对象ID列表
        Map<Long, Long> taskMap = (Map)SerializationUtils.deSerializeFromBase64(map.get("taskMap").toString()); //任务Map
        if (taskMap == null) {
            taskMap = new HashMap<>(16);
        }
        Map<Long, List<Long>> taskIndsMap;
        // taskIndsList is decoded in two steps: Base64 to a JSON string, then fastjson parses that
        // into a map. The cast to Map<Long, List<Long>> is unchecked, so entries keep whatever
        // types fastjson produced. An empty string leaves the empty map.
        String taskIndsCache = map.get("taskIndsList").toString();
        taskIndsMap = new HashMap<>(10);
        if (HRStringUtils.isNotEmpty(taskIndsCache)){
            String mergeTaskListStr = (String) SerializationUtils.deSerializeFromBase64(taskIndsCache);
            taskIndsMap = (Map) JSON.parse(mergeTaskListStr);
        }
        // mergeTaskMap maps a task ID to a comma-separated list of the task IDs merged with it. A
        // value without a comma means the task stands alone, and only its own ID is used.
        Map<Long, String> mergeTaskMap = (Map)SerializationUtils.deSerializeFromBase64(map.get("mergeTaskMap").toString());

        // tasklist follows taskMap's key order. Its size is also the total, and the base for the
        // fail count, in the result sent back at the end.
        List<Long> tasklist = taskMap.keySet().stream().collect(Collectors.toList()); // 任务IDList
        // The permission lookup runs before the empty-object check below, so its queries happen
        // even when the run then stops early.
        Map<Long, ContentAreaEntryEvaDto> permInfoMap = getPermInfoMap(tasklist);

        // currentShowTaskId is compared as a string with each task ID. The task equal to it is
        // spared the "not evaluated" message in isValidateMust. isAllImportIndicators supplies the
        // per-area flags that isValidateNotEval reads.
        String currentShowTaskId = (String)SerializationUtils.deSerializeFromBase64(map.get("currentShowTaskId").toString());
        HashMap<String,Object> isAllImportIndicators = (HashMap<String,Object>) SerializationUtils.deSerializeFromBase64(map.get("isAllImportIndicators").toString());
        String desc = ResManager.loadKDString("提交过程中请勿退出页面，或执行保存等操作。", "SubmitBatchEvalObjTask_0", "opmc-epa-business", new Object[0]);
        this.feedbackProgress(20, desc, null);
        // With no evaluated objects, the run ends after the 20% progress report and sends no
        // custom data at all.
        if (ObjectUtils.isEmpty(objIds)) {
            return;
        }

        // 具体失败原因
        Map<String,Object> failMap = new HashMap<>(16);
        List<String> processedList = new ArrayList<>(10);
        List<String> returnedList = new ArrayList<>(10);
        List<String> expiredList = new ArrayList<>(10);
        List<String> notActiveList = new ArrayList<>(10);
        List<String> mutexedList = new ArrayList<>(10);
        // 新的提交检查项
        List<String> validateMustList = new ArrayList<>(10); // 必填字段
        List<String> notEvalList = new ArrayList<>(10); // 未评估完成
        List<String> errorList = new ArrayList<>(16); // 后台错误

        // 可提交的任务
        List<Long> canSubmitTask = new ArrayList<>(16);
		// One application service instance is reused for the task lookup and for both batch checks
		// further down.
		ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();

        // The cross-evaluation mode is taken from the first task only and applied to the whole
        // batch. tasklist.get(0) therefore needs taskMap to hold at least one task.
        DynamicObject taskObj = APP_SERVICE
                .queryTaskInfo(tasklist.get(0));
        boolean isCrossEvaluate = taskObj.getBoolean("iscrossevaluate");
        // 批量查询所有任务状态，减少数据库查询
        DynamicObject[] taskDys = new FlowRuProcApplicationService().queryNoOperateTasksById(tasklist);

        // 批量查询所有评估对象姓名和编号
        Map<Long, String> personNameAndNumberMap = new ActivityEvaluationObjectApplicationService().getPersonNameAndNumberByIds(objIds);
        // 预处理权限必填字段信息（每个方案配置只需要计算一次）
        Map<Long, Map<Long, String>> mustInputFieldNumMap = buildMustInputFieldNumMap(permInfoMap);
        // 构建查询所需字段
        Set<String> allFieldNums = new LinkedHashSet<>();
        // The base columns are always selected: area is the grouping key for records,
        // indicator.evalmode lets system-input rows be skipped, and adjustval is checked under
        // reverse scoring. mustInputFieldNumMap is keyed by configuration ID like permInfoMap. The
        // LinkedHashSet merges field numbers shared by several configurations into one select list
        // with a stable order.
        allFieldNums.add("area");
        allFieldNums.add("indicator");
        allFieldNums.add("indicator.evalmode");
        allFieldNums.add("adjustval");
        for (Map<Long, String> fieldNums : mustInputFieldNumMap.values()) {
            for (String fieldNum : fieldNums.values()) {
                allFieldNums.add(fieldNum);
            }
        }
        String selectFields = String.join(",", allFieldNums);
        // 收集所有需要查询的任务ID（包括合并任务）
        Set<Long> allMergeTaskIds = new LinkedHashSet<>();
        // Expands each task into its merged tasks. For example, taskMap keys {10, 20} with
        // mergeTaskMap {10: "10,11"} give {10, 11, 20}, and the set drops repeats. The expanded
        // IDs feed the base-record query and, in cross mode, the indicator-based instance lookup.
        for (Map.Entry<Long, Long> taskEntry : taskMap.entrySet()) {
            Long taskId = taskEntry.getKey();
            String mergeTaskStr = mergeTaskMap.get(taskId);
            if (HRStringUtils.isNotEmpty(mergeTaskStr) && mergeTaskStr.contains(",")) {
                for (String mergeTaskId : mergeTaskStr.split(",")) {
                    allMergeTaskIds.add(Long.valueOf(mergeTaskId));
                }
            } else {
                allMergeTaskIds.add(taskId);
            }
        }
        // 批量查询所有任务的基础区域评估记录（包含evalmode字段用于跳过系统带入的指标）
        Map<Long, List<DynamicObject>> baseAreaRecordMap = queryBaseAreaEvalRecords(new ArrayList<>(allMergeTaskIds), selectFields);
        // 批量查询所有被评估对象的区域配置-实例映射关系
        Map<Long, Map<Long, Long>> actEvalObjAreaConfInsMap = getActEvalObjAreaConInsMap(taskMap, new ArrayList<>(allMergeTaskIds), isCrossEvaluate);
        // 批量查询正常区域reversepoints属性（避免重复查询）
        Map<Long, Boolean> normAreaReversePointsMap = new HashMap<>(16);
        // Only normal-area configurations in the permission set are looked up for reversepoints.
        // isValidateMust reads that flag only for normal areas whose required fields include soe.
        List<Long> normAreaConfIds = new ArrayList<>(10);
        for (Map.Entry<Long, ContentAreaEntryEvaDto> permEntry : permInfoMap.entrySet()) {
            ContentAreaEntryEvaDto dto = permEntry.getValue();
            if (dto != null && AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(dto.getAreaPageId())) {
                normAreaConfIds.add(permEntry.getKey());
            }
        }
        if (!normAreaConfIds.isEmpty()) {
            HRBaseServiceHelper normalConfService = new HRBaseServiceHelper("epa_normalconf");
            QFilter normConfFilter = new QFilter("id", "in", normAreaConfIds);
            DynamicObject[] normConfRecords = normalConfService.query("id,reversepoints", new QFilter[]{normConfFilter});
            if (!HRObjectUtils.isEmpty(normConfRecords)) {
                for (DynamicObject normConfRecord : normConfRecords) {
                    if (normConfRecord != null) {
                        normAreaReversePointsMap.put(normConfRecord.getLong("id"), normConfRecord.getBoolean("reversepoints"));
                    }
                }
            }
        }
        // Each task is looked up in the batch of non-operable tasks through
        // getInNoOperateTaskStatus; a hit sorts it into a per-status failure list. Otherwise
        // isValidateMust decides whether it joins canSubmitTask. A failure never stops the loop,
        // so every task gets its own verdict.
        for (Map.Entry<Long, Long> taskEntry : taskMap.entrySet()) {
            // 数据准备
            Long taskId = taskEntry.getKey(); // 任务ID
            Long id = taskEntry.getValue(); // 评估对象ID
            LOG.info("obj:{} ,submitTask taskId:{}", id, (Object)taskId);
            // 使用批量查询结果，避免循环内单独查询
            String taskStatus = getInNoOperateTaskStatus(taskId, taskDys);
            String personNameAndNumber = personNameAndNumberMap.get(id);
            boolean flag;

            // Only the four statuses with a list produce a message. Any other non-operable status
            // leaves no message, but the task is still not submitted.
            if(taskStatus != null) { // 任务不可操作，按状态记录失败原因
                setFailList(taskStatus, personNameAndNumber, FlowRuTaskStatusEnum.PROCESSED.getCode(), processedList);
                setFailList(taskStatus, personNameAndNumber, FlowRuTaskStatusEnum.RETURNED.getCode(), returnedList);
                setFailList(taskStatus, personNameAndNumber, FlowRuTaskStatusEnum.EXPIRED.getCode(), expiredList);
                setFailList(taskStatus, personNameAndNumber, FlowRuTaskStatusEnum.NOT_ACTIVE.getCode(), notActiveList);
            } else { // 任务可操作
                // flag is passed in as false, so isValidateMust returns true only after it has
                // added a required-field or not-evaluated message for this task.
                flag = false;

                // 检查必填
                flag = isValidateMust(permInfoMap, mustInputFieldNumMap, baseAreaRecordMap,
                        actEvalObjAreaConfInsMap, normAreaReversePointsMap,
                        validateMustList, taskId, personNameAndNumber, flag, notEvalList,
                        currentShowTaskId, isAllImportIndicators, mergeTaskMap, id);
                if(flag){
                    // 未通过必填项检查
                    continue;
                }

                // 都通过了就添加到canSubmitTask
                canSubmitTask.add(taskId);
            }
        }

        // The cross-evaluation check runs over the whole taskMap, including tasks that already
        // failed above. Its messages are kept only for tasks still in canSubmitTask, so a person
        // is not reported twice, but every task it flags is removed.
        if (isCrossEvaluate){
            // 跨业务评估时校验指标
            List<Map<String, Object>> errorCheckIndMsgList =
                    APP_SERVICE.batchCheckIndicatorOfCross(taskMap, mergeTaskMap, taskIndsMap);
            if (!errorCheckIndMsgList.isEmpty()){

                List<String> errorMsgList = errorCheckIndMsgList.stream().filter(obj -> canSubmitTask.contains((Long) obj.get("taskId")))
                        .map(obj -> (String) obj.get("errorMsg"))
                        .collect(Collectors.toList());
                if (!errorMsgList.isEmpty()) {
                    errorList.addAll(errorMsgList);
                }

                List<Long> errorTaskIdList = errorCheckIndMsgList.stream().map(obj -> (Long) obj.get("taskId"))
                        .collect(Collectors.toList());
                if (!errorTaskIdList.isEmpty()) {
                    canSubmitTask.removeAll(errorTaskIdList);
                }
            }
        }
        // 校验区域评估记录
        List<Map<String, Object>> errorCheckRecordList =
                APP_SERVICE.batchCheckAreaRecord(taskMap, mergeTaskMap);
        // The area-record check also covers all tasks. Here every message is kept, even for tasks
        // rejected earlier, and every flagged task is removed from canSubmitTask.
        if(!errorCheckRecordList.isEmpty()){
            // 自身检验不通过的 不能提交
            List<Long> errorTaskIdList = errorCheckRecordList.stream().map(obj -> (Long) obj.get("taskId"))
                    .collect(Collectors.toList());
            if (!errorTaskIdList.isEmpty()) {
                canSubmitTask.removeAll(errorTaskIdList);
            }

            List<String> errorMsgList = errorCheckRecordList.stream().map(obj -> (String) obj.get("errorMsg"))
                    .collect(Collectors.toList());
            if (!errorMsgList.isEmpty()) {
                errorList.addAll(errorMsgList);
            }
        }

        this.feedbackProgress(60, desc, null);

        // 批量提交任务
        List<Long> submitTaskSuccessList = new LinkedList<>(); //提交成功的评估对象ID列表

        // 提交过程中，如果出现合并任务，需要将合并任务也加入提交中，同时参与自定义区域的隐藏空行生成
        List<Long> canSubmitTaskWithMergeTask = new ArrayList<>(10);
        // A task whose mergeTaskMap entry lists several IDs is replaced by those IDs, so the
        // hidden rows and the submit call cover every merged task. For example, [10, 20] with 10 →
        // "10,11" becomes [10, 11, 20]. The list is not de-duplicated.
        for (Long taskIdTmp : canSubmitTask){
            String mergeTaskStr = mergeTaskMap.get(taskIdTmp);
            if (HRStringUtils.isNotEmpty(mergeTaskStr) && mergeTaskStr.contains(",")){
                for (String mergeTaskId : mergeTaskStr.split(",")){
                    canSubmitTaskWithMergeTask.add(Long.valueOf(mergeTaskId));
                }
            } else {
                canSubmitTaskWithMergeTask.add(taskIdTmp);
            }
        }
        // 批量生成本次提交的自定义区域隐藏空行
        this.batchGenHiddenCustomAreaRecord(canSubmitTaskWithMergeTask);
        // The hidden custom-area rows were written just before this call, so they exist even for
        // tasks whose submission then fails. submitTask returns a success flag per task, and the
        // next loop reads it by the original, unexpanded task IDs.
        Map<Long, Boolean> taskIdResultMap = new FlowRuProcApplicationService().submitTask(canSubmitTaskWithMergeTask);

        // Results are counted per original task, that is per evaluated object. A failed submit
        // adds a message with the person's name and number to errorList.
        for (Long taskId : canSubmitTask) {
            Long id = taskMap.get(taskId);
            LOG.info("obj:{} ,submitTask taskId:{}", id, (Object)taskId);
            boolean submitTask = taskIdResultMap.get(taskId);
            if (submitTask) {
                submitTaskSuccessList.add(id);
            } else {
                String msg = ResManager.loadKDString("“{0}”的任务提交失败，请联系管理员或稍后再试。", "SubmitBatchEvalObjTask_1", "opmc-epa-business", new Object[] { personNameAndNumberMap.get(id) });
                errorList.add(msg);
            }
        }

        // Unlike the count above, this list takes every successful ID in the result map, merged
        // task IDs included, so the records of merged tasks get locked as well.
        List<Long> realSuccessTaskIdList = new ArrayList<>(10);
        if (taskIdResultMap != null) {
            for (java.util.Map.Entry<Long, Boolean> entry : taskIdResultMap.entrySet())
            {
                if (entry == null) {
                    continue;
                }
                Long taskId = entry.getKey();
                Boolean success = entry.getValue();
                if ((taskId == null) || (success == null) || !success.booleanValue()) {
                    continue;
                }
                realSuccessTaskIdList.add(taskId);
            }
        }

        ActEvalObjDetailApplicationService ACTEVAL_APP_SERVICE = new ActEvalObjDetailApplicationService();

        // Each call sets the editable flag to false for one record kind: normal indicator,
        // plus-minus, attach and custom area. Tasks whose submission failed stay editable.
        if (!realSuccessTaskIdList.isEmpty()) {
            // 只更新提交成功的任务记录
            ACTEVAL_APP_SERVICE.updateGenIndRecordCanEditByTask(realSuccessTaskIdList, false);
            ACTEVAL_APP_SERVICE.updateAddSubIndRecordCanEditByTask(realSuccessTaskIdList, false);
            ACTEVAL_APP_SERVICE.updateAttachIndRecordCanEditByTask(realSuccessTaskIdList, false);
            ACTEVAL_APP_SERVICE.updateCustomRecordCanEditByTask(realSuccessTaskIdList, false);
        }

        this.feedbackProgress(80, desc, null);
        // failMap carries one message list per reason. Lists with no entries are sent empty rather
        // than left out, so every key is always present.
        HashMap<String,Object> resultMap = new HashMap<>(16);
        failMap.put(FAIL_PROCESSED_KEY,processedList);
        failMap.put(FAIL_RETURNED_KEY,returnedList);
        failMap.put(FAIL_EXPIRED_KEY,expiredList);
        failMap.put(FAIL_NOTACTIVE_KEY,notActiveList);
        failMap.put(FAIL_MUTEXED_KEY,mutexedList);

        // 新提交检查项
        failMap.put("validateMustList", validateMustList);
        failMap.put("notEvalList", notEvalList);
        failMap.put("errorList", errorList);

        resultMap.put("failMap",failMap);
        // fail is not counted directly; it is total minus successes, so it covers status,
        // required-field, check and submit failures alike. For example, 10 tasks with 7 submitted
        // give success 7, fail 3, total 10.
        resultMap.put("success",submitTaskSuccessList.size());
        resultMap.put("fail",tasklist.size() - submitTaskSuccessList.size());
        resultMap.put("total",tasklist.size());
        this.feedbackCustomdata(resultMap);
	}


    /**
     * @param taskMap 任务和被评估对象的映射
     * @param mergeTaskIdList 合并任务ID
     * @param isCrossEvaluate 是否跨业务评估
     * @return Key:评估对象id,value:map:key:区域配置id,value:区域实例id
     */
    public Map<Long,Map<Long,Long>> getActEvalObjAreaConInsMap(Map<Long, Long> taskMap,
                                                                      List<Long> mergeTaskIdList,
                                                                      boolean isCrossEvaluate){
        // Returns objectId → {areaConfId → areaInsId}, like the single-argument version, but how
        // an instance qualifies depends on the mode. In cross-evaluation mode, an area entry
        // qualifies when an epa_actevalobjind row for one of the merged tasks' indicators names
        // that instance as its area. Otherwise it qualifies when its normal, plus-minus or attach
        // instance has a MARK row.
        Collection<Long> actEvalObjColl = taskMap.values();

        QFilter actEvalObjFilter = new QFilter("id", "in", actEvalObjColl);
        ActivityEvaluationObjectEntityService actEvalObjEntityService = new ActivityEvaluationObjectEntityService();
        DynamicObject[] actEvalObjDys = actEvalObjEntityService.query("id, areaentry.areareg, areaentry.areaconf,areaentry.areains", new QFilter[]{actEvalObjFilter});
        List<DynamicObject> areaentry = Arrays.stream(actEvalObjDys).filter(obj -> obj != null)
                .map(obj -> obj.getDynamicObjectCollection("areaentry")).filter(coll -> coll != null)
                .flatMap(coll -> coll.stream()).collect(Collectors.toList());

        // {actEvalObjId： {areaConfId: areaInsId}}
        Map<Long, Map<Long, Long>> evalObjAreaConfInsMap = new HashMap<>(16);
        Map<Long, DynamicObject> areaInsMap = new HashMap<>(16);

        // In cross mode the index is keyed by the indicator row's area field, so the
        // areaInsMap.get below finds only instances that hold one of these tasks' indicators.
        if (isCrossEvaluate) {
            FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
            // Full task rows of all merged tasks are loaded, so the indicator IDs come from every
            // merged task, not only from the tasks in taskMap.
            DynamicObject[] flowRuTasks = flowRuTaskEntityService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", mergeTaskIdList)});
            List<Long> indicatorids = Arrays.stream(flowRuTasks).map(obj -> obj.getDynamicObjectCollection("entryentity"))
                    .filter(coll -> coll != null)
                    .flatMap(coll -> coll.stream())
                    .map(obj -> obj.getLong("indicatorid"))
                    .collect(Collectors.toList());
            HRBaseServiceHelper actEvalObjIndService = new HRBaseServiceHelper("epa_actevalobjind");
            DynamicObject[] areaInds = actEvalObjIndService.loadDynamicObjectArray(new QFilter[]{new QFilter("indicator", "in", indicatorids)});
            for (DynamicObject areaInd : areaInds) {
                if (areaInd != null) {
                    areaInsMap.putIfAbsent(areaInd.getLong("area"), areaInd);
                }
            }
        } else {
            // 正常区域实例ID
            List<Long> genAreaInsIdList = areaentry.stream().filter(obj -> AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(obj.getLong("areareg.id")))
                    .map(obj -> obj.getLong("areains")).collect(Collectors.toList());
            HRBaseServiceHelper genAreaService = new HRBaseServiceHelper("epa_genareains_assign");
            DynamicObject[] genAreaIns = genAreaService.loadDynamicObjectArray(genAreaInsIdList.toArray(new Long[0]));

            // 加减项区域实例ID
            List<Long> addSubAreaInsIdList = areaentry.stream().filter(obj -> AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(obj.getLong("areareg.id")))
                    .map(obj -> obj.getLong("areains")).collect(Collectors.toList());
            HRBaseServiceHelper addSubAreaService = new HRBaseServiceHelper("epa_addsubareains_assign");
            DynamicObject[] addSubAreaIns = addSubAreaService.loadDynamicObjectArray(addSubAreaInsIdList.toArray(new Long[0]));

            // 附加项区域
            List<Long> attachAreaInsIdList = areaentry.stream().filter(obj -> AssessRuleConstants.ATTACH_AREA_PK.equals(obj.getLong("areareg.id")))
                    .map(obj -> obj.getLong("areains")).collect(Collectors.toList());
            HRBaseServiceHelper attachAreaService = new HRBaseServiceHelper("epa_attachareains_assign");
            DynamicObject[] attachAreaIns = attachAreaService.loadDynamicObjectArray(attachAreaInsIdList.toArray(new Long[0]));


            List<DynamicObject> areaInsList = Stream.of(genAreaIns, addSubAreaIns, attachAreaIns).filter(Objects::nonNull)
                    .flatMap(Arrays::stream).filter(Objects::nonNull).collect(Collectors.toList());
            for (DynamicObject areaInsObj : areaInsList) {
                if (areaInsObj == null) {
                    continue;
                }
                areaInsMap.putIfAbsent(areaInsObj.getLong("id"), areaInsObj);
            }
        }

        for (DynamicObject actEvalObjDy : actEvalObjDys) {
            if (actEvalObjDy ==null){continue;}
            long actEvalObjId = actEvalObjDy.getLong("id");
            DynamicObjectCollection areaEntryColl = actEvalObjDy.getDynamicObjectCollection("areaentry");
            Map<Long, Long> confInsAreaMap = evalObjAreaConfInsMap.get(actEvalObjId) == null ? new HashMap<>(16) : evalObjAreaConfInsMap.get(actEvalObjId) ;
            if (areaEntryColl != null) {
                for (DynamicObject areaEntry : areaEntryColl) {
                    if (areaEntry == null) {
                        continue;
                    }
                    long areaConfId = areaEntry.getLong("areaconf");
                    long areaInsId = areaEntry.getLong("areains");
                    DynamicObject areaInsObj = areaInsMap.get(areaInsId);
                    if (areaInsObj != null) {
                        // In cross mode, having a matching indicator is enough; the MARK-row test
                        // applies only to instances loaded from the instance entities in the other
                        // branch.
                        if (isCrossEvaluate) {
                            confInsAreaMap.put(areaConfId, areaInsId);
                        } else {
                            // 获取实例分录
                            DynamicObjectCollection entryEntity = areaInsObj.getDynamicObjectCollection("entryentity");
                            List<DynamicObject> markEntryList = entryEntity.stream().filter(obj -> HRStringUtils.equals(obj.getString("evalmode"), EvalModeEnum.MARK.getCode()))
                                    .collect(Collectors.toList());
                            // 实例分录中存在“打分”行时才记录
                            if (entryEntity != null && !entryEntity.isEmpty() && markEntryList != null && !markEntryList.isEmpty()) {
                                confInsAreaMap.put(areaConfId, areaInsId);
                            }
                        }
                    }
                }
            }
            evalObjAreaConfInsMap.put(actEvalObjId, confInsAreaMap);
        }
        return evalObjAreaConfInsMap;
    }


    /**
     * 批量生成自定义区域隐藏空行
     */
    private void batchGenHiddenCustomAreaRecord(List<Long> mergeTaskList){
        if (mergeTaskList==null | mergeTaskList.isEmpty()){  return ;}

        // For every task and every custom area configured on the assessment form, this replaces
        // the task's rows for that configuration with one blank, non-editable row. It does so only
        // where a permission DTO exists for the configuration and is not an area display item.
        // Permission, form and node come from the first activity and the first task, as in
        // getPermInfoMap.
        ActEvalObjDetailApplicationService ACTEVAL_APP_SERVICE = new ActEvalObjDetailApplicationService();

        DynamicObject[] taskObjs = ACTEVAL_APP_SERVICE.queryTaskInfos(mergeTaskList);
        // toMap is given (v1, v2) -> v2, so a repeated ID keeps the last row instead of throwing
        // IllegalStateException.
        Map<Long, DynamicObject> taskMap = Arrays.stream(taskObjs).collect(Collectors.toMap(x -> x.getLong("id"), Function.identity(), (v1, v2) -> v2));
        // 获取活动主键列表
        List<Long> activityIds = Arrays.stream(taskObjs).map(obj -> obj.getLong("activity")).collect(Collectors.toList());
        // 查询活动信息
        DynamicObject[] activityObjs = ACTEVAL_APP_SERVICE.queryActivityInfos(activityIds);
        Map<Long, DynamicObject> activityMap = Arrays.stream(activityObjs).collect(Collectors.toMap(x -> x.getLong("id"), Function.identity(), (v1, v2) -> v2));
        // 获取业务轨迹主键列表
        List<Long> flowruprocIds = Arrays.stream(taskObjs).map(obj -> obj.getLong("flowruproc.id")).collect(Collectors.toList());
        // 查询业务轨迹
        DynamicObject[] flowruprocObjs = ACTEVAL_APP_SERVICE.queryFlowRuProcInfos(flowruprocIds);
        Map<Long, DynamicObject> flowruprocMap = Arrays.stream(flowruprocObjs).collect(Collectors.toMap(x -> x.getLong("id"), Function.identity(), (v1, v2) -> v2));
        // 获取被评估对象主键列表
        List<Long> actEvalObjIds = Arrays.stream(flowruprocObjs).map(obj -> obj.getLong("actevalobj")).collect(Collectors.toList());
        // 查询被评估对象
        DynamicObject[] actEvalObjs = ACTEVAL_APP_SERVICE.queryActEvalObjInfos(actEvalObjIds);
        Map<Long, DynamicObject> actEvalObjsMap = Arrays.stream(actEvalObjs).collect(Collectors.toMap(x -> x.getLong("id"), Function.identity(), (v1, v2) -> v2));
        // 获取权限主键
        long processPermSettingId = activityObjs[0].getLong("dynamicpermission.id");
        long flowNodeDefId = taskObjs[0].getLong("flowrunode.flownodedef.id");
        List<ContentAreaEntryEvaDto> contentAreaEntryEvaDtoList = ACTEVAL_APP_SERVICE.queryProcessPermSettingByKeyFieldNew(processPermSettingId, flowNodeDefId);
        Map<Long, ContentAreaEntryEvaDto> contentAreaEntryEvaDtoMap = new HashMap<>(16);
        if (contentAreaEntryEvaDtoList != null && !contentAreaEntryEvaDtoList.isEmpty()){
            // Keyed by area page instance ID, the same configuration key convert2MapByAreaConf
            // uses, so the loop below can look up by the form's areaconf.
            contentAreaEntryEvaDtoMap = contentAreaEntryEvaDtoList.stream().collect(Collectors.toMap(x -> x.getAreaPageInsId(), Function.identity(), (v1, v2) -> v2));
        }
        // 获取方案主键
        long assessFormId = activityObjs[0].getLong("assessform.id");
        // 查询方案信息
        DynamicObject assessForm = ACTEVAL_APP_SERVICE.queryExecuteAssessForm(assessFormId);
        // 方案中的自定义区域配置
        List<DynamicObject> customAreaConfEntry = assessForm.getDynamicObjectCollection("areaconfentry").stream()
                .filter(obj -> AssessRuleConstants.CUSTOM_AREA_PK.equals(obj.getLong("areareg.id"))).collect(Collectors.toList());
        // 封装自定义区域
        if (customAreaConfEntry.isEmpty()){return;}
        // Reached only when the form has at least one custom area; with none, the method returns
        // before deleting or saving anything.
        ObjCustomAreaInsEntityService objCustomAreaInsEntityService = new ObjCustomAreaInsEntityService();
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        DynamicObjectCollection customAreaDynamicCollection = new DynamicObjectCollection();
        // The work is tasks × custom configurations. For example, 3 tasks and 2 configurations
        // that pass the permission test give 6 deletes and 6 new rows. taskMap inside this loop is
        // the local ID → task row map, not execute's parameter.
        for (int i=0,len=taskObjs.length;i<len;i++){
            // 任务id
            long taskId = taskObjs[i].getLong("id");
            for (DynamicObject customAreaConf : customAreaConfEntry){
                // 自定义区域配置Id
                long areaConfId = customAreaConf.getLong("areaconf");
                ContentAreaEntryEvaDto contentAreaEntryEvaDto = contentAreaEntryEvaDtoMap.get(areaConfId);
                if (contentAreaEntryEvaDto != null)
                {
                    // 是否为区域展示项
                    boolean areaDisplayItem = contentAreaEntryEvaDto.getAreaDisplayItem();
                    // 非区域展示项
                    if (!areaDisplayItem)
                    {
                        // 先删除掉自定义区域分录
                        QFilter filter = new QFilter("flowrutask", "=", taskId).and(new QFilter("areaconf", "=", areaConfId));
                        // Delete-then-insert leaves exactly one generated row per task and
                        // configuration once the save succeeds, whatever rows were stored for that
                        // pair before.
                        objCustomAreaInsEntityService.deleteByFilter(new QFilter[]{filter});

                        // 新增自定义区域分录
                        DynamicObject customAreaObj = objCustomAreaInsEntityService.generateEmptyDynamicObject();
                        // 业务任务
                        customAreaObj.set("flowrutask", taskId);
                        // 获取评估任务
                        DynamicObject task = taskMap.get(taskId);
                        // 获取业务轨迹id
                        long flowruprocId = task.getLong("flowruproc.id");
                        // 获取活动id
                        long activityId = task.getLong("activity");

                        // 活动
                        customAreaObj.set("activity", activityId);
                        // 获取业务轨迹
                        DynamicObject flowruprocObj = flowruprocMap.get(flowruprocId);
                        // 获取被评估对象id
                        long actEvalObjId = flowruprocObj.getLong("actevalobj");
                        // 被评估对象
                        customAreaObj.set("actevalobj", actEvalObjId);
                        // 自定义区域配置Id
                        customAreaObj.set("areaconf", areaConfId);
                        // 新增的空行标记为不可编辑
                        customAreaObj.set("iscanedit", false);
                        // 创建人
                        customAreaObj.set("creator", userId);
                        // 创建时间
                        customAreaObj.set("createtime", now);
                        // 修改人
                        customAreaObj.set("modifier", userId);
                        // 修改时间
                        customAreaObj.set("modifytime", now);

                        customAreaDynamicCollection.add(customAreaObj);
                    }
                }
            }
        }

        if (!customAreaDynamicCollection.isEmpty()){
            // Deletes run one pair at a time inside the loop, while all new rows are saved
            // together in this one call.
            objCustomAreaInsEntityService.save(customAreaDynamicCollection);
        }
    }



    /**
     * 获取自定义区域中必填字段的值
     * 只返回areaconf为指定ID的对象
     */
    private DynamicObject[] getCustomAreaObjects(List<String> mustInputFieldList, List<Long> mergeTaskIdList,String confId){
        // areaconf is added to the selected columns because the filter below needs it. The query
        // covers all merged tasks, then keeps only rows whose areaconf, read as a string, equals
        // confId. Returns null rather than an empty array when nothing matches, and isValidateMust
        // treats that as "no rows".
        String mustInputFieldStr = String.join(",", mustInputFieldList) + "," + "areaconf";
        QFilter qFilter = new QFilter("flowrutask","in",mergeTaskIdList);
        QFilter[] flowRunTasksFilter = {qFilter};

        DynamicObject[] custAreaObjects = new ObjCustomAreaInsEntityService().query(mustInputFieldStr,flowRunTasksFilter);
        // 在custAreaObjects中进一步筛选出areaconf等于指定confId的对象
        if (!HRObjectUtils.isEmpty(custAreaObjects)){
            List<DynamicObject> custAreaList = Arrays.stream(custAreaObjects).filter(
                    areaObject -> {
                        String areaconfId = areaObject.getString("areaconf");
                        return HRStringUtils.equals(confId, areaconfId);
                    }
            ).collect(Collectors.toList());
            if (!HRObjectUtils.isEmpty(custAreaList)){
                return custAreaList.toArray(new DynamicObject[0]);
            }
        }
        return null;
    }

    private DynamicObject[] getSumAreaObjects(List<String> mustInputFieldList, List<Long> mergeTaskIdList){
        // No configuration filter is applied here: every sum-area row of the merged tasks is
        // checked against the given fields. The query result is returned as is.
        String mustInputFieldStr = String.join(",", mustInputFieldList);
        QFilter qFilter = new QFilter("flowrutask", "in", mergeTaskIdList);
        QFilter[] flowRunTasksFilter = {qFilter};
        DynamicObject[] sumAreaObjects = new ObjSumAreaInsEntityService().query(mustInputFieldStr,flowRunTasksFilter);
        return sumAreaObjects;
    }


    /**
     * 是否排除未评完校验
     *
     * @param areaKey
     *            区域Key
     * @param isAllImportIndicators
     *            各区域是否已全部导入指标的标记
     */
    private boolean isValidateNotEval(String areaKey, HashMap<String, Object> isAllImportIndicators)
    {
        // Returns true when the "not evaluated" check should be skipped because all of the area's
        // indicators were imported. For "NORMAREAMUST_55" the split leaves ["", "55"], so the flag
        // is read under "isAllImportIndicators_55". Any "PLUS_MINUS_AREA_…" key reads the single
        // "isAllImportIndicators_PLUS_MINUS" flag. A flag counts only when its toString is exactly
        // "true"; any other prefix, such as "CUSTAREAMUST_", returns false.
        boolean isValidateNotEval = false;
        if (areaKey.startsWith("NORMAREAMUST_"))
        {
            String[] areaKeyArr = areaKey.split("NORMAREAMUST_");
            String confId = areaKeyArr[1];
            String isAllImportIndicatorsKey = "isAllImportIndicators_" + confId;
            Object isAllImport = isAllImportIndicators.get(isAllImportIndicatorsKey);
            if (isAllImport != null && HRStringUtils.equals(isAllImport.toString(), "true"))
            {
                isValidateNotEval = true;
            }
        }
        else if (areaKey.startsWith("PLUS_MINUS_AREA_"))
        {
            Object isAllImport = isAllImportIndicators.get("isAllImportIndicators_PLUS_MINUS");
            if (isAllImport != null && HRStringUtils.equals(isAllImport.toString(), "true"))
            {
                isValidateNotEval = true;
            }
        }
        return isValidateNotEval;
    }

    /**
     * 批量查询所有任务的基础区域评估记录（按区域实例ID分组）
     *
     * @param mergeTaskIdList
     *            合并任务ID列表
     * @param selectFields
     *            查询字段（逗号分隔）
     *
     * @return Map<区域实例ID, List<DynamicObject>>
     */
    private Map<Long, List<DynamicObject>> queryBaseAreaEvalRecords(List<Long> mergeTaskIdList, String selectFields)
    {
        Map<Long, List<DynamicObject>> resultMap = new HashMap<>(16);
        // With a null or empty task list, no query runs and the result is empty, so every
        // base-area lookup in isValidateMust finds no records.
        if (mergeTaskIdList == null || mergeTaskIdList.isEmpty())
        {
            return resultMap;
        }

        // 查询基础区域评估记录
        QFilter taskFilter = new QFilter("flowrutask", "in", mergeTaskIdList);
        // One query over all tasks. selectFields must include area, because that column is the
        // grouping key, and must include every field number isValidateMust reads from the rows.
        HRBaseServiceHelper baseAreaService = new HRBaseServiceHelper("epa_evalbaseareainedit");
        DynamicObject[] baseAreaRecords = baseAreaService.query(selectFields,
                new QFilter[] {taskFilter});

        // 按区域实例ID分组
        if (!HRObjectUtils.isEmpty(baseAreaRecords))
        {
            for (DynamicObject record : baseAreaRecords)
            {
                if (record == null)
                {
                    continue;
                }
                long areaInsId = record.getLong("area");
                // computeIfAbsent creates a list the first time an instance appears, so every key
                // in the result holds at least one record.
                resultMap.computeIfAbsent(areaInsId, k -> new ArrayList<>()).add(record);
            }
        }

        return resultMap;
    }

    /**
     * 预处理权限必填字段信息（按areaPageInsId分组）
     * <p>
     * 将每个方案配置的必填字段编码预先构建，避免在循环中重复查询
     *
     * @param permInfoMap
     *            权限信息Map
     *
     * @return Map<areaPageInsId, Map<fieldId, fieldNumber>>
     */
    private Map<Long, Map<Long, String>> buildMustInputFieldNumMap(Map<Long, ContentAreaEntryEvaDto> permInfoMap)
    {
        // Works in two passes. First it collects the required field IDs per configuration; only an
        // explicit TRUE flag counts, and null means optional. Then it resolves all of them in one
        // epa_areafieldreg query and assembles a map per configuration. Every configuration with a
        // field list gets an entry, possibly empty, which isValidateMust reads as "nothing
        // required".
        Map<Long, Map<Long, String>> result = new HashMap<>(16);
        if (HRObjectUtils.isEmpty(permInfoMap))
        {
            return result;
        }

        // 收集所有必填字段ID
        Set<Long> allMustInputFieldIds = new HashSet<>(16);
        Map<Long, List<Long>> areaConfToFieldIds = new HashMap<>(16);

        for (Map.Entry<Long, ContentAreaEntryEvaDto> entry : permInfoMap.entrySet())
        {
            Long areaConfId = entry.getKey();
            ContentAreaEntryEvaDto dto = entry.getValue();
            if (dto == null || dto.getContentfieldentry() == null)
            {
                continue;
            }

            List<Long> mustInputFieldIds = new ArrayList<>(10);
            for (ContentFieldEntryEvaDto fieldDto : dto.getContentfieldentry())
            {
                if (fieldDto == null || !Boolean.TRUE.equals(fieldDto.getFieldMustInputItem()))
                {
                    continue;
                }
                Long areaFieldId = fieldDto.getAreaFieldId();
                if (areaFieldId != null)
                {
                    mustInputFieldIds.add(areaFieldId);
                    allMustInputFieldIds.add(areaFieldId);
                }
            }
            areaConfToFieldIds.put(areaConfId, mustInputFieldIds);
        }

        // 批量查询字段编码
        Map<Long, String> fieldIdToNumMap = new HashMap<>(16);
        if (!allMustInputFieldIds.isEmpty())
        {
            QFilter fieldFilter = new QFilter("id", "in", allMustInputFieldIds);
            HRBaseServiceHelper areaFieldRegService = new HRBaseServiceHelper("epa_areafieldreg");
            DynamicObject[] fieldRegDys = areaFieldRegService.query("id,number",
                    new QFilter[] {fieldFilter});
            if (!HRObjectUtils.isEmpty(fieldRegDys))
            {
                for (DynamicObject fieldRegDy : fieldRegDys)
                {
                    if (fieldRegDy != null)
                    {
                        String number = fieldRegDy.getString("number");
                        if ("evalscore".equals(number))
                        {
                            // evalscore is stored as soe, so the selected column and the
                            // reverse-scoring test in isValidateMust both use soe. For example,
                            // field IDs 7 → "evalscore" and 8 → "remark" give {7: "soe", 8:
                            // "remark"}.
                            number = "soe";
                        }
                        fieldIdToNumMap.put(fieldRegDy.getLong("id"), number);
                    }
                }
            }
        }

        // 构建每个方案配置的必填字段编码Map
        for (Map.Entry<Long, List<Long>> entry : areaConfToFieldIds.entrySet())
        {
            Long areaConfId = entry.getKey();
            List<Long> fieldIds = entry.getValue();
            Map<Long, String> fieldNumMap = new HashMap<>(16);
            for (Long fieldId : fieldIds)
            {
                String fieldNum = fieldIdToNumMap.get(fieldId);
                // A field ID with no registry number, or an empty one, is dropped, so that
                // required field is never checked.
                if (HRStringUtils.isNotEmpty(fieldNum))
                {
                    fieldNumMap.put(fieldId, fieldNum);
                }
            }
            result.put(areaConfId, fieldNumMap);
        }

        return result;
    }

    /**
     * 校验权限内区域的必填项和评估完成情况，未通过时返回true
     */
    private boolean isValidateMust(Map<Long, ContentAreaEntryEvaDto> permInfoMap,
            Map<Long, Map<Long, String>> mustInputFieldNumMap,
            Map<Long, List<DynamicObject>> baseAreaRecordMap,
            Map<Long, Map<Long, Long>> actEvalObjAreaConfInsMap,
            Map<Long, Boolean> normAreaReversePointsMap,
            List<String> validateMustList,
            Long taskId,
            String personNameAndNumber,
            boolean flag,
            List<String> notEvalList, String currentShowTaskId, HashMap<String, Object> isAllImportIndicators, Map<Long, String> mergeTaskMap, Long actEvalObjId)
    {
        // Without permission info, the incoming flag (false) comes back unchanged and every
        // operable task passes. Otherwise the method walks the permission configurations and stops
        // at the first failure, so each task gets at most one message.
        if(HRObjectUtils.isEmpty(permInfoMap)){
            return flag;
        }
        // 构建合并任务ID列表
        String mergeTaskStr = mergeTaskMap.get(taskId);
        List<Long> mergeTaskIdList = new ArrayList<>(10);
        if (HRStringUtils.isNotEmpty(mergeTaskStr) && mergeTaskStr.contains(","))
        {
            for (String mergeTaskId : mergeTaskStr.split(","))
            {
                mergeTaskIdList.add(Long.valueOf(mergeTaskId));
            }
        }
        else
        {
            mergeTaskIdList.add(taskId);
        }
        // 获取当前被评估对象的区域配置-实例映射
        Map<Long, Long> areaConfToInsMap = actEvalObjAreaConfInsMap.getOrDefault(actEvalObjId, Collections.emptyMap());
        for (Map.Entry<Long, ContentAreaEntryEvaDto> permEntry : permInfoMap.entrySet())
        {
            // 已经不通过了，就没必要继续判断下一个权限内区域了
            if(flag) return flag;
            Long areaConfId = permEntry.getKey();
            ContentAreaEntryEvaDto areaEntryEvaDto = permEntry.getValue();
            if (areaEntryEvaDto == null)
            {
                continue;
            }
            Long areaPageId = areaEntryEvaDto.getAreaPageId();
            // 获取预处理的必填字段编码Map
            Map<Long, String> fieldNumMap = mustInputFieldNumMap.get(areaConfId);
            // Configurations outside the three base areas are handled in this block: custom and
            // sum areas read their own entities, and any other kind is skipped. Base areas fall
            // through to the instance lookup below.
            if (!AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaPageId)
                    && !AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaPageId)
                    && !AssessRuleConstants.ATTACH_AREA_PK.equals(areaPageId))
            {
                // 自定义区域
                if (AssessRuleConstants.CUSTOM_AREA_PK.equals(areaPageId))
                {
                    // For a custom area with required fields, each existing row must have every
                    // required field filled. If there are no rows and this is not the task
                    // currently shown, the task counts as not evaluated. A custom area without
                    // required fields never fails.
                    if (fieldNumMap != null && !fieldNumMap.isEmpty())
                    {
                        List<String> mustInputFieldList = new ArrayList<>(fieldNumMap.values());
                        DynamicObject[] custAreaObjects = getCustomAreaObjects(mustInputFieldList,
                                mergeTaskIdList, String.valueOf(areaConfId));
                        if (custAreaObjects != null && custAreaObjects.length != 0)
                        {
                            for (DynamicObject areaObject : custAreaObjects)
                            {
                                // 已经不通过了，就没必要继续判断下一个区域实例了
                                if(flag) return flag;
                                // 判断所有必填字段是否为空
                                for (String fieldNum : mustInputFieldList)
                                {
                                    // The row is read by field number, which is why
                                    // getCustomAreaObjects selected exactly these fields.
                                    Object fieldValue = areaObject.get(fieldNum);
                                    if (HRObjectUtils.isEmpty(fieldValue))
                                    {
                                        LOG.info("areaConfId:{}, fieldNum:{}, fieldValue:{}",
                                                areaConfId, fieldNum, fieldValue);
                                        validateMustList.add(ResManager.loadKDString(
                                                "{0}：请填写必填项。",
                                                "SubmitBatchEvalObjTask_3",
                                                "opmc-epa-business",
                                                new Object[] {personNameAndNumber}));
                                        flag = true;
                                        // break leaves only the field loop; the flag test at the
                                        // top of the row loop then returns from the method.
                                        break;
                                    }
                                }
                            }
                            continue;
                        }
                        // 根据 任务是否为权限内任务 进行控制 任务是否未完成提示
                        if (!HRStringUtils.equals(taskId.toString(), currentShowTaskId))
                        {
                            // isValidateNotEval recognizes no CUSTAREAMUST_ prefix, so a custom
                            // area with no rows always fails for any task other than the one
                            // currently shown.
                            String areaKey = "CUSTAREAMUST_" + areaConfId;
                            if (!isValidateNotEval(areaKey, isAllImportIndicators))
                            {
                                notEvalList
                                        .add(ResManager.loadKDString("{0}：任务未评估完成。",
                                                "SubmitBatchEvalObjTask_2",
                                                "opmc-epa-business",
                                                new Object[] {personNameAndNumber}));
                                flag = true;
                            }
                        }
                    }
                    continue;
                }
                // 汇总区域
                if (AssessRuleConstants.SUM_AREA_PK.equals(areaPageId)
                        && (fieldNumMap != null && !fieldNumMap.isEmpty()))
                {
                    // The sum area works like the custom area, but its rows are not filtered by
                    // configuration, and a missing row has no import-flag exemption.
                    List<String> mustInputFieldList = new ArrayList<>(fieldNumMap.values());
                    DynamicObject[] sumAreaObjects = getSumAreaObjects(
                            mustInputFieldList, mergeTaskIdList);
                    if (sumAreaObjects != null && sumAreaObjects.length != 0)
                    {
                        for (DynamicObject areaObject : sumAreaObjects)
                        {
                            // 已经不通过了，就没必要继续判断下一个区域实例了
                            if(flag) return flag;
                            // 判断所有必填字段是否为空
                            for (String fieldNum : mustInputFieldList)
                            {
                                Object fieldValue = areaObject.get(fieldNum);
                                if (HRObjectUtils.isEmpty(fieldValue))
                                {
                                    LOG.info("areaConfId:{}, fieldNum:{}, fieldValue:{}",
                                            areaConfId, fieldNum, fieldValue);
                                    validateMustList.add(ResManager.loadKDString(
                                            "{0}：请填写必填项。",
                                            "SubmitBatchEvalObjTask_3",
                                            "opmc-epa-business",
                                            new Object[] {personNameAndNumber}));
                                    flag = true;
                                    break;
                                }
                            }
                        }
                        continue;
                    }
                    // 根据 任务是否为权限内任务 进行控制 任务是否未完成提示
                    if (!HRStringUtils.equals(taskId.toString(), currentShowTaskId))
                    {
                        notEvalList
                                .add(ResManager.loadKDString("{0}：任务未评估完成。",
                                        "SubmitBatchEvalObjTask_2",
                                        "opmc-epa-business",
                                        new Object[] {personNameAndNumber}));
                        flag = true;
                    }
                }
                continue;
            }
            // -------------------区域相关数据都在一个实例中，先根据AreaConfId获取AreaInsId--------------------------
            Long areaInsId = areaConfToInsMap.get(areaConfId);
            // A base-area configuration with no qualifying instance for this object is skipped. In
            // normal mode this covers instances that have no MARK row.
            if (areaInsId == null)
            {
                continue;
            }
            // 从预加载的Map中快速获取数据，避免循环内查库
            List<DynamicObject> entryRows = baseAreaRecordMap.get(areaInsId);
            // When records exist, each row is checked against the required fields. With no
            // required fields, the configuration passes whatever the rows contain.
            if (entryRows != null && !entryRows.isEmpty())
            {
                if (fieldNumMap != null && !fieldNumMap.isEmpty())
                {
                    for (DynamicObject entryRow : entryRows)
                    {
                        // 已经不通过了，就没必要继续判断下一个区域实例了
                        if(flag) return flag;
                        // 正常区域中“系统带入”的指标不用判断评分字段
                        if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaPageId)
                                && EvalModeEnum.SYS_INPUT.getCode()
                                        .equals(entryRow.getString("indicator.evalmode")))
                        {
                            // A row whose indicator evalmode equals the SYS_INPUT code is skipped
                            // as a whole, so none of its required fields are checked.
                            continue;
                        }
                        // 从预处理的fieldNumMap获取字段编码列表
                        List<String> checkFieldNums = new ArrayList<>(fieldNumMap.values());
                        // checkFieldNums is rebuilt for each row, so adding adjustval never
                        // changes fieldNumMap. adjustval is added only for a normal area that
                        // requires soe and whose configuration has reversepoints true. For
                        // example, required {soe} with reversepoints true checks both soe and
                        // adjustval on each row.
                        if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaPageId)
                                && normAreaReversePointsMap.get(areaConfId)
                                && fieldNumMap.containsValue("soe"))
                        {
                            // 如果开启反算分，需要考虑调整分值，批量检查时已经在查询字段中包含了adjustval
                            checkFieldNums.add("adjustval");
                        }
                        // 判断所有必填字段是否为空
                        for (String fieldNum : checkFieldNums)
                        {
                            Object fieldValue = entryRow.get(fieldNum);
                            if (HRObjectUtils.isEmpty(fieldValue))
                            {
                                LOG.info("areaConfId:{}, fieldNum:{}, fieldValue:{}",
                                        areaConfId, fieldNum, fieldValue);
                                validateMustList.add(ResManager.loadKDString(
                                        "{0}：请填写必填项。",
                                        "SubmitBatchEvalObjTask_3", "opmc-epa-business",
                                        new Object[] {personNameAndNumber}));
                                flag = true;
                                break;
                            }
                        }
                    }
                }
                continue;
            }
            // 根据（区域类型 并且 当前任务 != 权限内任务） 控制 任务是否未完成提示
            if (!AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaPageId)
                    && !AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaPageId)
                    || HRStringUtils.equals(taskId.toString(), currentShowTaskId))
            {
                // && binds tighter than ||, so this skips when the area is neither normal nor
                // plus-minus (that is, attach), or when this is the task currently shown. Only
                // normal and plus-minus areas of other tasks go on to the not-evaluated test.
                continue;
            }
            // For example, normal configuration 55 gives "NORMAREAMUST_55". For plus-minus, the ID
            // in the key does not matter, because isValidateNotEval reads one shared flag for
            // every such key.
            String areaKey = AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(
                    areaPageId)
                            ? "NORMAREAMUST_" + areaConfId
                            : "PLUS_MINUS_AREA_" + areaConfId;
            if (!isValidateNotEval(areaKey, isAllImportIndicators))
            {
                // 任务未完成
                notEvalList.add(ResManager.loadKDString("{0}：任务未评估完成。",
                        "SubmitBatchEvalObjTask_2",
                        "opmc-epa-business",
                        new Object[] {personNameAndNumber}));
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Called once per known status code; only the call whose code equals taskStatus adds a
     * message, so each task lands in at most one list. The message pairs the person with the
     * status text from getStatusText.
     */
    private void setFailList(String taskStatus, String personNameAndNumber, String code, List<String> failList) {
        // 每种状态对应到提示模板和提示列表
        if (HRStringUtils.equals(taskStatus, code)) {
            failList.add(ResManager.loadKDString("{0}：任务{1}", "SubmitBatchEvalObjTask_4", "opmc-epa-business", new Object[]{personNameAndNumber, getStatusText(taskStatus)}));
        }
    }

    // 获取状态文本
    private String getStatusText(String taskStatus) {
        // An unknown code, or a status without a case, returns an empty string, which gives a
        // message with no status text.
        FlowRuTaskStatusEnum statusEnum = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatus);
        if (statusEnum == null) {
            return "";
        }
        switch (statusEnum) {
            case NOT_ACTIVE:
                return ResManager.loadKDString("未激活", "SubmitBatchEvalObjTask_10", "opmc-epa-business", new Object[0]);
            case WAITING:
                return ResManager.loadKDString("待评估", "SubmitBatchEvalObjTask_5", "opmc-epa-business", new Object[0]);
            case PROCESSING:
                return ResManager.loadKDString("评估中", "SubmitBatchEvalObjTask_6", "opmc-epa-business", new Object[0]);
            case PROCESSED:
                return ResManager.loadKDString("已评估", "SubmitBatchEvalObjTask_7", "opmc-epa-business", new Object[0]);
            case EXPIRED:
                return ResManager.loadKDString("已失效", "SubmitBatchEvalObjTask_8", "opmc-epa-business", new Object[0]);
            case RETURNED:
                return ResManager.loadKDString("已退回", "SubmitBatchEvalObjTask_9", "opmc-epa-business", new Object[0]);
            default:
                return "";
        }
    }

    private String getInNoOperateTaskStatus(Long taskId, DynamicObject[] taskDys) {
        // Linear scan per task, so the cost grows with tasks × non-operable tasks. taskId is
        // unboxed to compare with the long ID, so the match is numeric. A null result means the
        // task was not in the non-operable batch and may be processed.
        for (DynamicObject dy : taskDys) {
            if (dy != null && taskId == dy.getLong("id")) {
                return dy.getString("taskstatus");
            }
        }
        return null;
    }
}
