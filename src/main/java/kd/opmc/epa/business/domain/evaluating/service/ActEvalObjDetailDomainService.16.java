/*
 * Reads and adjusts the data behind evaluation of an object in a flow-driven assessment: runtime
 * flow tasks, roles and nodes, area configurations, and area record and instance rows. The task
 * queries filter runtime tasks by process, role and processed status. The status check compares
 * each task with the current user and the process state, and the grade-linkage check reads each
 * role's serialized node configuration. The map builders key loaded rows by id, or by a string
 * built from the task id plus an area id, so callers can look up one row per area. Only the
 * record-updating method writes, inside one required transaction; every other method is an
 * independent read with no state shared between calls.
 */
package kd.opmc.epa.business.domain.evaluating.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.Pair;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjCustomAreaEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjSumAreaInsEntityService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaRegEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubEvalRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAttachAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjProcessPermSettingEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.AreaConfEnum;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;

/**
 * Domain service for evaluation object details: querying task and role data,
 * checking task status, and reading area configuration and record maps.
 */
public class ActEvalObjDetailDomainService {

    /**
     * Logger used only to record the failure of the transactional update before it is rethrown.
     */
    private static final Log LOG = LogFactory.getLog(ActEvalObjDetailDomainService.class);
    /**
     * Loads the add/subtract area records and their evaluation records for the given tasks and
     * saves each array back only when at least one row in it had a null value in the inspected
     * field. An empty or null list returns before any transaction is opened.
     */
    public void updateObjEvalAddSubAreaIns2Zero(List<Long> taskIdList) {
        if(taskIdList == null || taskIdList.isEmpty()){
            return;
        }
        // Joins the surrounding transaction or starts a new one, so both saves below commit or
        // roll back together with the caller's work.
        TXHandle txHandle = TX.required();
        try {
            QFilter filter = new QFilter("flowrutask", QCP.in, taskIdList);
            ObjAddSubAreaRecordEntityService addSubAreaRecordEntityService = new ObjAddSubAreaRecordEntityService();
            DynamicObject[] recordAreaDys = addSubAreaRecordEntityService.query("id,ssr", new QFilter[]{filter});
            // Set when any record was touched, so the save below runs only when there is something
            // to write; the whole queried array is saved, not just the touched rows.
            boolean neeedSave = false;
            for(DynamicObject recordAreaDy : recordAreaDys){
                if(recordAreaDy != null){
                    BigDecimal ssr = recordAreaDy.getBigDecimal("ssr");
                    if(ssr == null){
                        recordAreaDy.set("ssr", null);
                        neeedSave = true;
                    }
                }
            }
            if(neeedSave){
                addSubAreaRecordEntityService.save(recordAreaDys);
            }

            boolean saveVal = false;
            QFilter valQFilter = new QFilter("flowrutask", QCP.in, taskIdList);
            ObjAddSubEvalRecordEntityService addSubEvalRecordEntityService = new ObjAddSubEvalRecordEntityService();
            DynamicObject[] valRecordDys = addSubEvalRecordEntityService.query("id,flowrutask,soe", new QFilter[]{valQFilter});
            for(DynamicObject valRecordDy : valRecordDys){
                if(valRecordDy != null){
                    BigDecimal soe = valRecordDy.getBigDecimal("soe");
                    if(soe == null){
                        valRecordDy.set("soe",null);
                        saveVal = true;
                    }
                }
            }
            if(saveVal){
                addSubEvalRecordEntityService.save(valRecordDys);
            }
        }catch (Exception ex){
            LOG.error("updateObjEvalAddSubAreaIns2Zero fail:", ex);
            txHandle.markRollback();
           throw new KDBizException(ex, BosErrorCode.systemError);
        }finally {
            // Closing in finally releases the handle on both the success and failure paths.
            txHandle.close();
        }
    }

    /**
     * 查询当前任务及其他角色已处理任务的ID
     */
    public List<Long> queryEvalTaskIdsByTaskId(Long taskId){
        // Stays an empty list when no task matches the combined filter.
        List<Long> taskIds = new ArrayList<>(10);
        FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = new FlowRuTaskEntityService();
        // The task is read by primary key to find its process and role, which scope the query
        // below.
        DynamicObject taskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(taskId);
        Long flowRuProcId = taskObj.getLong("flowruproc.id");
        Long flowRuRoleId = taskObj.getLong("flowrurole.id");
        // Matches the given task itself, but only once it has been processed; an unprocessed
        // current task contributes nothing.
        QFilter currentRoleFilter = new QFilter("flowrurole.id", "=", flowRuRoleId).and(new QFilter("id", "=", taskId))
                        .and(new QFilter("taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode()));
        //非当前角色、非协同任务、同一流程且已处理的任务
        QFilter notCurrRoleFilter = new QFilter("flowrurole.id", "!=", flowRuRoleId).and(new QFilter("iscotask", "=", false))
                .and(new QFilter("flowruproc.id", "=", flowRuProcId))
                .and(new QFilter("taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode()));
        // OR-ing the two filters gives one query: the processed current task plus every processed,
        // non-co-task of other roles in the same process.
        QFilter tasksFilter = currentRoleFilter.or(notCurrRoleFilter);
        DynamicObject[] taskObjs = FLOW_RU_TASK_ENTITY_SERVICE.queryOriginalArray("id", new QFilter[]{tasksFilter});
        if (taskObjs != null && taskObjs.length > 0) {
            taskIds = Arrays.stream(taskObjs)
                    .map(obj -> obj.getLong("id")).collect(Collectors.toList());
        }
        return taskIds;
    }

    /**
     * Returns all processed tasks of one process instance with the fields needed to tell handler,
     * node, role and cross-evaluation apart; tasks in any other status are excluded.
     */
    public DynamicObject[] queryEvalTaskByProcId(long evalFlowInstId) {
        FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = new FlowRuTaskEntityService();
        QFilter procFilter = new QFilter("flowruproc.id", QCP.equals, evalFlowInstId);
        QFilter taskStatusFilter = new QFilter("taskstatus", QCP.equals, FlowRuTaskStatusEnum.PROCESSED.getCode());
        DynamicObject[] taskObj = FLOW_RU_TASK_ENTITY_SERVICE.query("id, taskstatus, iscrossevaluate, handler, flowrunode, flowrurole",
                new QFilter[]{procFilter,taskStatusFilter});
        return taskObj;
    }

    /**
     * 返回校验结果结构
     * id:taskId
     * bool
     */
    public List<Pair<Long,Boolean>> checkTaskStatusList(List<Long> taskIdList){
        // One pair per requested id is returned in input order, so a duplicate id in the list
        // yields a duplicate pair.
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        DynamicObject[] taskObjs = flowRunSupDomainService.queryTaskByPks(taskIdList);
        long userId = RequestContext.get().getCurrUserId();
        List<Pair<Long,Boolean>> validateResult = new ArrayList<>(10);
        // Indexes the loaded tasks by id; if two rows share an id, the later one is kept.
        Map<Long,DynamicObject> taskMap = Arrays.stream(taskObjs).collect(Collectors.toMap(obj->obj.getLong("id"), Function.identity(),(v1,v2)->v2));
        for(Long taskId: taskIdList){
            DynamicObject task = taskMap.get(taskId);
            // An id with no loaded task, or a task handled by someone other than the current user,
            // is invalid without further checks.
            if(ObjectUtils.isEmpty(task) || userId !=task.getLong("handler.id")){
                validateResult.add(new Pair<>(taskId,false));
                continue;
            }
            // A stopped or deprecated process invalidates its task whatever the task's own status
            // is.
            String flowStatus = task.getString("flowruproc.procstatus");
            if(StringUtils.equals(flowStatus, FlowRuProcStatusEnum.STOP.getCode())){
                validateResult.add(new Pair<>(taskId, false));
                continue;
            }
            if(StringUtils.equals(flowStatus, FlowRuProcStatusEnum.DEPRECATED.getCode())){
                validateResult.add(new Pair<>(taskId, false));
                continue;
            }
            FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus"));
            // Rejected, expired and not-active tasks fail; every other status, including
            // processed, passes.
            if(taskStatus == FlowRuTaskStatusEnum.REJECTED || taskStatus ==FlowRuTaskStatusEnum.EXPIRED || taskStatus ==FlowRuTaskStatusEnum.NOT_ACTIVE){
                validateResult.add(new Pair<>(taskId, false));
                continue;
            }
            validateResult.add(new Pair<>(taskId, true));
        }
        return validateResult;
    }

    /**
     * 是否上一角色配置为触发等级联动的角色
     * @param taskId TaskId
     * @return result
     */
    public Boolean isPreRoleIsGradeNext(Long taskId){
        // A null id, a missing task, or a task at the first node and role all answer false, as
        // there is no earlier role to inspect.
        if(taskId == null){
            return false;
        }
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        DynamicObject taskObj = flowRunSupDomainService.queryTaskByPk(taskId);
        if(taskObj == null){
            return false;
        }
        boolean isFirstNodeAndRole = queryIsFirstNodeAndRole(taskId);
        if(isFirstNodeAndRole){
            return false;
        }
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        // Candidate earlier roles come from the role sort; when none exist, the roles of the last
        // non-cross node before this task are used instead.
        DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
        if(roles == null || roles.length ==0){
            //没有上一节点角色，需要判断是[流转到本角色前经过了非本角色的节点]
            FlowRunSupDomainService flowRunSupDomainService1 = new FlowRunSupDomainService();
            List<Long> preRoleIds =flowRunSupDomainService1.queryPreNotCrossNodeLastRole(taskId);
            FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
            // Loads the full role rows for those ids so their configuration can be read below.
            roles = flowRuRoleEntityService.loadDynamicObjectArray(preRoleIds.toArray());
        }else {
            //取排序值最大的角色
            Optional<DynamicObject> roleOptional = Arrays.stream(roles).max(Comparator.comparing(role -> role.getInt("turnoversort")));
            if (roleOptional.isPresent()) {
                DynamicObject maxRole = roleOptional.get();
                List<DynamicObject> maxRoles = Arrays.stream(roles).filter(role -> role.getInt("turnoversort") == maxRole.getInt("turnoversort"))
                        .collect(Collectors.toList());
                roles = maxRoles.toArray(new DynamicObject[0]);
            }
        }
        if(roles != null && roles.length > 0) {
            // The answer is true as soon as any remaining role's JSON node configuration has the
            // grade-next flag set.
            DynamicObject isGradeNextRole = Arrays.stream(roles).filter(role -> {
                String confJson = role.getString("flowdefrole.confjson");
                NodeRoleConfigBo nodeRoleConfigBo = SerializationUtils.fromJsonString(confJson, NodeRoleConfigBo.class);
                return nodeRoleConfigBo.getIsgradenext();
            }).findFirst().orElse(null);
            return isGradeNextRole != null;
        }
        return false;
    }

    /**
     *  查询节点匿名评估
     */
    public Map<Long,String> queryAnonymous(Long permId, Long flowRuProcId){
        // Keys are flow node definition ids and values are the anonymous setting as text; the map
        // stays empty when the process has no nodes or no permission settings match.
        Map<Long,String> anonymousMap = new HashMap<>(16);
        FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
        QFilter filter = new QFilter("flowruproc.id", QCP.equals, flowRuProcId);
        DynamicObject[] flowRuNodes = flowRuNodeEntityService.loadDynamicObjectArray(new QFilter[]{filter});
        if(flowRuNodes == null || flowRuNodes.length ==0){
            return anonymousMap;
        }
        // Runtime nodes are mapped to their definition ids because the permission settings are
        // looked up by node definition.
        List<Long> flowNodeDefList = Arrays.stream(flowRuNodes).
                map(obj -> obj.getLong("flownodedef.id")).collect(Collectors.toList());
        if(flowNodeDefList.isEmpty()){
            return anonymousMap;
        }

        ObjProcessPermSettingEntityService objProcessPermSettingEntityService = new ObjProcessPermSettingEntityService();
        // Fetches, in one call, the permission scope for the given permission setting across all
        // node definitions of the process.
        Map<Long, Object> permMap = objProcessPermSettingEntityService.queryBatchProcessPermSettingScope(permId, flowNodeDefList);
        if(permMap.isEmpty()){
            return anonymousMap;
        }else {
                for (Long flowRuNodeDefId : flowNodeDefList) {
                    // Each scope value is treated as a string-keyed map; a node definition without
                    // an entry is skipped, and a repeated definition id simply overwrites the same
                    // key.
                    Map<String, Object> contentMap = (Map<String, Object>) permMap.get(flowRuNodeDefId);
                    if(contentMap != null){
                        String anonymous = contentMap.get("anonymous").toString();
                        anonymousMap.put(flowRuNodeDefId,anonymous);
                    }
                }
            }
        return anonymousMap;
    }

    /**
     * Loads one area registration row by primary key.
     */
    public DynamicObject queryAreaRegById(Long id){
        AreaRegEntityService areaRegEntityService = new AreaRegEntityService();
        return areaRegEntityService.loadSingle(id);
    }

    /**Map<Long(配置Id), DynamicObject(配置)>
     */
    public Map<Long, DynamicObject> getAreaConfMap(Long assessFormId) {
        // Keys are configuration ids, and the values come from different entities depending on the
        // area kind.
        Map<Long, DynamicObject> areaConfMap = new HashMap<>(16);
        AssessFormEntityService assessFormEntityService = new AssessFormEntityService();
        DynamicObject assessForm = assessFormEntityService.loadSingle(assessFormId);
        DynamicObjectCollection areaConfEntry = assessForm.getDynamicObjectCollection("areaconfentry");
        // For each area entry of the form, the registered area type selects which configuration
        // entity to load from, then the configured row is loaded by its id.
        areaConfEntry.forEach(area -> {
            //获取配置实体
            long areaRegId = area.getLong("areareg.id");
            long areaconfId = area.getLong("areaconf");
            String areaConfEntity = AreaConfEnum.get(areaRegId).getAreaConfEntity();

            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(areaConfEntity);
            DynamicObject areaConf = serviceHelper.loadSingle(areaconfId);
            areaConfMap.put(areaconfId, areaConf);
        });
        // 表单面板-综合绩效部分获取相关配置
        Long sumConfId = assessForm.getLong("sumconf");
        if (sumConfId != null) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("epa_sumconf");
            DynamicObject sumConf = serviceHelper.loadSingle(sumConfId);
            // 以单据id为key
            areaConfMap.put(sumConfId, sumConf);
        }
        return areaConfMap;
    }

    /**
     * Builds one record lookup for a task across the requested area kinds; a null task or an empty
     * or null area list returns an empty map without querying.
     */
    public Map<String, DynamicObject> getEvalRecordMap(Long taskId,List<Long> areaRegIds){
        Map<String, DynamicObject> areaRecordMap = new HashMap<>(16);
        if(taskId == null || areaRegIds == null || areaRegIds.isEmpty()){
            return areaRecordMap;
        }
        // Each area kind present in the list adds its records; kinds not listed are never queried,
        // and a later putAll replaces an earlier entry with the same key.
        if(areaRegIds.contains(AssessRuleConstants.NORM_INDCTR_AREA_PK)){
            areaRecordMap.putAll(getEvalRecord(new ObjGenAreaRecordEntityService(), taskId));
        }
        if(areaRegIds.contains(AssessRuleConstants.PLUS_MINUS_AREA_PK)){
            areaRecordMap.putAll(getEvalRecord(new ObjAddSubAreaRecordEntityService(), taskId));
        }
        if(areaRegIds.contains(AssessRuleConstants.ATTACH_AREA_PK)){
            areaRecordMap.putAll(getEvalRecord(new ObjAttachAreaRecordEntityService(), taskId));
        }
        if(areaRegIds.contains(AssessRuleConstants.CUSTOM_AREA_PK)){
            areaRecordMap.putAll(queryCustAreaRecordMap(taskId));
        }
        if(areaRegIds.contains(AssessRuleConstants.SUM_AREA_PK)){
            areaRecordMap.putAll(querySumAreaRecordMap(taskId));
        }
        return areaRecordMap;
    }

    /**
     * Keys each record by the task id text followed by the area id, for example task 12 and area
     * 345 give "12345"; duplicate keys keep the last record.
     */
    private Map<String,DynamicObject> getEvalRecord(BaseOpmcEntityService entityService, Long taskId){
        QFilter taskFilter = new QFilter("flowrutask", QCP.equals, taskId);
        DynamicObject[] areaRecords = entityService.loadDynamicObjectArray(new QFilter[]{taskFilter});
        return  Arrays.stream(areaRecords). collect(Collectors.toMap(areaRecord->String.valueOf(taskId)+areaRecord.getLong("area.id"),Function.identity(),(v1, v2)->v2));
    }
    //自定义项
    private Map<String, DynamicObject> queryCustAreaRecordMap(Long taskId) {
        QFilter taskFilter = new QFilter("flowrutask", QCP.equals, taskId);
        ObjCustomAreaInsEntityService objCustomAreaInsEntityService = new ObjCustomAreaInsEntityService();
        DynamicObject[] areaRecords = objCustomAreaInsEntityService.loadDynamicObjectArray(new QFilter[]{taskFilter});
        return  Arrays.stream(areaRecords).collect(Collectors.toMap(areaRecord-> String.valueOf(taskId) + areaRecord.getLong("areaconf"), Function.identity(),(v1,v2)->v2));
    }

    /**
     * Summary instances are keyed by the task id alone, so only the last summary row loaded for
     * the task stays in the map.
     */
    private Map<String, DynamicObject> querySumAreaRecordMap(Long taskId) {
        QFilter taskFilter = new QFilter("flowrutask", QCP.equals, taskId);
        ObjSumAreaInsEntityService objSumAreaInsEntityService = new ObjSumAreaInsEntityService();
        DynamicObject[] areaRecords = objSumAreaInsEntityService.loadDynamicObjectArray(new QFilter[]{taskFilter});
        return  Arrays.stream(areaRecords).collect(Collectors.toMap(areaRecord-> String.valueOf(taskId), Function.identity(),(v1,v2)->v2));
    }

    /**Map<Long(实例Id), DynamicObject(实例)>
     */
    public Map<Long, DynamicObject> getIndAreaInsMap(List<DynamicObject> areaList) {
        // Keys are instance ids; a null or empty area list returns an empty map without loading
        // anything.
        Map<Long, DynamicObject> areaRecordMap = new HashMap<>(16);
        if(areaList == null || areaList.isEmpty()){
            return areaRecordMap;
        }
        // Groups the instance ids by area registration id, so each area kind is loaded with a
        // single batch call.
        Map<Long, Set<Long>> areaRegMap = areaList.stream()
                .collect(Collectors.groupingBy(obj -> obj.getLong("areareg.id"), Collectors.mapping(obj-> obj.getLong("areains"), Collectors.toSet())));
        List<Long> areaRegIds = areaList.stream().map(obj->obj.getLong("areareg.id")).collect(Collectors.toList());
        // Only the general, add/subtract, attachment and custom area kinds are loaded here;
        // entries of any other kind are ignored.
        if(areaRegIds.contains(AssessRuleConstants.NORM_INDCTR_AREA_PK)){
            areaRecordMap.putAll(getIndRecord(new ObjGenAreaInsEntityService(), areaRegMap.get(AssessRuleConstants.NORM_INDCTR_AREA_PK)));
        }

        if(areaRegIds.contains(AssessRuleConstants.PLUS_MINUS_AREA_PK)){
            areaRecordMap.putAll(getIndRecord(new ObjAddSubAreaInsEntityService(), areaRegMap.get(AssessRuleConstants.PLUS_MINUS_AREA_PK)));
        }

        if(areaRegIds.contains(AssessRuleConstants.ATTACH_AREA_PK)){
            areaRecordMap.putAll(getIndRecord(new ObjAttachAreaInsEntityService(), areaRegMap.get(AssessRuleConstants.ATTACH_AREA_PK)));
        }

        if(areaRegIds.contains(AssessRuleConstants.CUSTOM_AREA_PK)){
            areaRecordMap.putAll(getIndRecord(new ObjCustomAreaEntityService(), areaRegMap.get(AssessRuleConstants.CUSTOM_AREA_PK)));
        }
        return areaRecordMap;
    }

    /**
     * Loads instances by primary key and indexes them by id, keeping the last row if ids repeat.
     */
    private Map<Long,DynamicObject> getIndRecord(BaseOpmcEntityService entityService, Set<Long> areaInsIds){
        DynamicObject[] areaInsArr = entityService.loadDynamicObjectArray(areaInsIds.toArray(new Object[0]));
        return  Arrays.stream(areaInsArr). collect(Collectors.toMap(areaIns->areaIns.getLong("id"),Function.identity(),(v1, v2)->v2));
    }

    /**
     * Flattens the detail rows of every record for the given tasks in one area kind into a single
     * collection.
     */
    public DynamicObjectCollection getAreaEvalAllRecord(Long areaRegId, List<Long> taskIds){
        QFilter taskFilter = new QFilter("flowrutask.id", QCP.in, taskIds);
        AreaConfEnum areaConfEnum = AreaConfEnum.get(areaRegId);
        // The area registration id selects the record entity through the enum, so the same method
        // serves every area kind.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(areaConfEnum.getAreaRecordEntity());
        DynamicObject[] areaEvalRecords = serviceHelper.loadDynamicObjectArray(new QFilter[]{taskFilter});
        DynamicObjectCollection indEvalRecords = new DynamicObjectCollection();
        // Entry rows are appended record by record, so rows from different tasks end up mixed in
        // one collection in load order.
        for(DynamicObject areaEvalRecord: areaEvalRecords){
            indEvalRecords.addAll(areaEvalRecord.getDynamicObjectCollection("entryentity"));
        }
        return indEvalRecords;
    }

}
