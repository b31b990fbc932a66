/*
 * Backs an evaluation-object detail screen by reading activities, process-permission settings,
 * assess forms and workflow task records, and by checking that the current user is the handler of
 * a task whose flow and task status still allow work. Its results decide whether the screen opens
 * in view or edit mode, let a task be submitted and release a node view lock held by its handler.
 * An instance comes from ServiceFactory, and its constructor fills three maps from area kind or
 * area key to entity services. The static query methods need no instance and touch none of that
 * state.
 */
package kd.opmc.epa.business.domain.evaluating.service;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.openapi.common.util.Pair;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.evaloverall.entity.ProcessPermsettingEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubEvalRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAttachAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAttachEvalRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenEvalRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjProcessPermSettingEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjSumAreaRecordEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.evaloverall.ProcPermContentEnum;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;

/**
 * 作业域-考核评估-评估对象界面-考核对象
 */
public class ActEvalObjDetailDomainService {

    private static final Log LOG = LogFactory.getLog(ActEvalObjDetailDomainService.class);
    /**
     * Maps each indicator area kind (general, plus/minus, attach) to the entity service for that
     * area's indicators. It is an instance field filled in the constructor, and as a
     * ConcurrentHashMap it rejects null keys and values.
     */
    private final Map<AreaRegEnum, BaseOpmcEntityService> AREA_INDICATOR_ENTITY_MAP = new ConcurrentHashMap<>(16);
    private DynamicObject[] indEvalAreaRecord;
    /**
     * Same three area kinds as the map above, but each maps to the service for that area's
     * evaluation records. It is final and is assigned only in the constructor.
     */
    private final Map<AreaRegEnum, BaseOpmcEntityService> IND_RECORD_ENTITY_MAP;
    /**
     * Comma-separated property list in the select format used by queryOne and queryDataSet, where
     * dotted names such as flowrutask.taskstatus reach into a referenced task record.
     */
    private static final String RECORD_SELECT_PROPERTIES = "modifytime, ole, ose, eval, actevalobj, flowrutask.taskstatus, flowrutask.handler, flowrunode, flowrurole";
    /**
     * Keyed by the Long area primary-key constants from AssessRuleConstants rather than by
     * AreaRegEnum. It also covers the custom and sum areas, so lookups here must pass the area's
     * key, not its enum.
     */
    private final Map<Long, BaseOpmcEntityService> AREA_RECORD_ENTITYSERVICE_MAP;
    private static String[] SYNC_FIELDS = {"initdatasource", "ole", "ose", "eval", "actevalobj", "activity", "creator",
            "modifier"};
    private static String[] CUSTOM_SYNC_FIELDS = {"initdatasource", "activity", "actevalobj", "areaconf", "creator",
            "modifier"};
    /**
     * Together with CUSTOM_ATTACH_FIELDS this splits customfield1 to customfield10 into two
     * disjoint groups: numbers 4, 9 and 10 form the attach group, and the other seven form this
     * group.
     */
    private static String[] CUSTOM_LANG_FIELDS = {"customfield1", "customfield2", "customfield3", "customfield5",
            "customfield6", "customfield7", "customfield8"};
    private static String[] CUSTOM_ATTACH_FIELDS = {"customfield4", "customfield9", "customfield10"};
    private static String[] ATTACH_FIELDS = {"initdatasource", "activity", "actevalobj", "area", "creator", "modifier"};
    private static String[] ATTACH_SYNC_ENTRYFIELDS = {"indicator", "indarea", "indactivity", "indactevalobj",
            "adjustval", "seq", "indcreator", "indmodifier"};
    private static String[] ADDSUB_FIELDS = {"initdatasource", "ssrec", "activity", "ssr", "actevalobj", "minareascore",
            "maxareascore", "area", "creator", "modifier"};
    private static String[] ADDSUB_SYNC_ENTRYFIELDS = {"indicator", "evaldesc", "indarea", "indactivity",
            "indactevalobj", "soe", "adjustval", "seq", "indcreator", "indmodifier"};
    private static String[] GEN_FIELDS = {"initdatasource", "ssrec", "activity", "ssr", "actevalobj", "flowruproc",
            "minareascore", "maxareascore", "area", "creator", "modifier"};
    private static String[] GEN_SYNC_ENTRYFIELDS = {"indicator", "evaldesc", "indarea", "indactivity", "indactevalobj",
            "soe", "adjustval", "seq", "iscanedit", "indcreator", "indmodifier"};
    /**
     * Holds the same seven names as CUSTOM_LANG_FIELDS, and the next constant holds the same three
     * as CUSTOM_ATTACH_FIELDS, but these two arrays are final.
     */
    private static final String[] CUSTOM_AREA_FIELDS = {"customfield1", "customfield2", "customfield3", "customfield5",
            "customfield6", "customfield7", "customfield8"};
    private static final String[] CUSTOM_AREA_ATTACHMENT_FIELDS = {"customfield4", "customfield9", "customfield10"};

    /**
     * Registers one entity service per area in the three maps. No entry depends on another, so the
     * order of the put calls does not matter.
     */
    public ActEvalObjDetailDomainService() {
        // 各区域对应的指标、评估记录及区域记录实体服务
        AREA_INDICATOR_ENTITY_MAP.put(AreaRegEnum.NORM_INDCTR_AREA, new ObjGenAreaIndicatorEntityService());
        AREA_INDICATOR_ENTITY_MAP.put(AreaRegEnum.PLUS_MINUS_AREA, new ObjAddSubAreaIndicatorEntityService());
        AREA_INDICATOR_ENTITY_MAP.put(AreaRegEnum.ATTACH_AREA, new ObjAttachAreaIndicatorEntityService());
        IND_RECORD_ENTITY_MAP = new ConcurrentHashMap<>(16);
        IND_RECORD_ENTITY_MAP.put(AreaRegEnum.NORM_INDCTR_AREA, new ObjGenEvalRecordEntityService());
        IND_RECORD_ENTITY_MAP.put(AreaRegEnum.PLUS_MINUS_AREA, new ObjAddSubEvalRecordEntityService());
        IND_RECORD_ENTITY_MAP.put(AreaRegEnum.ATTACH_AREA, new ObjAttachEvalRecordEntityService());
        AREA_RECORD_ENTITYSERVICE_MAP = new ConcurrentHashMap<>(16);
        AREA_RECORD_ENTITYSERVICE_MAP.put(AssessRuleConstants.NORM_INDCTR_AREA_PK, new ObjGenAreaRecordEntityService());
        AREA_RECORD_ENTITYSERVICE_MAP.put(AssessRuleConstants.PLUS_MINUS_AREA_PK,
                new ObjAddSubAreaRecordEntityService());
        AREA_RECORD_ENTITYSERVICE_MAP.put(AssessRuleConstants.ATTACH_AREA_PK, new ObjAttachAreaRecordEntityService());
        AREA_RECORD_ENTITYSERVICE_MAP.put(AssessRuleConstants.CUSTOM_AREA_PK, new ObjCustomAreaInsEntityService());
        AREA_RECORD_ENTITYSERVICE_MAP.put(AssessRuleConstants.SUM_AREA_PK, new ObjSumAreaRecordEntityService());
    }

    /**
     * 考核对象-考核指标领域服务单例
     */
    public static ActEvalObjDetailDomainService getInstance(){
        return ServiceFactory.getService(ActEvalObjDetailDomainService.class);
    }

    /**
     * 根据活动id查询活动(id,name,year,periodname,assessform,dynamicpermission)
     * @return activity
     */
    public static DynamicObject queryActivityById(Long activityId) {
        QFilter activityFilter = new QFilter("id", "=", activityId);
        // Matches on the primary key, so at most one activity is expected.
        DynamicObject activity = new AssessActivityEntityService().queryOne("id, name, year, periodname, assessform, dynamicpermission",new QFilter[]{activityFilter});
        return activity;
    }

    /**
     * Does nothing when the task id is null or 0 or the handler is null. Otherwise it resolves the
     * task's node and reads that node's lock under the default_netctrl group for epa_actevalobj.
     * It releases the nodeview lock only when the lock's userid is non-zero and equals the
     * handler, so one handler cannot drop a lock held by someone else. For example, lock userid
     * "1001" with handlerId 1001 releases, while handlerId 1002 leaves the lock in place.
     */
    public void releaseViewLock(Long taskId, Long handlerId){
        if (taskId == null || taskId == 0 || handlerId == null){
            return;
        }
        Long nodeId = new FlowRunSupDomainService().queryNodeId(taskId);
        DataMutex dataMutex = DataMutex.create();
        Map<String, String> lockInfoMap = dataMutex.getLockInfo(nodeId.toString(), "default_netctrl", "epa_actevalobj");
        if(null != lockInfoMap){
            // Long.parseLong needs the lock info to hold a numeric userid string. handlerId.equals
            // then compares against the boxed long by value.
            long userId = Long.parseLong(lockInfoMap.get("userid"));
            if(userId != 0 && handlerId.equals(userId)){
                MutexHelper.release("epa_actevalobj", "nodeview", nodeId.toString());
            }
        }
    }

    /**
     * 查询流程权限中设置为匿名的节点及其评分展示区域
     */
    public static Map<Long, String> queryAnonymity(Long procPermId) {
        // Each row is one permission-setting entry whose score content is ANONYMOUS. The map key
        // is that entry's flow definition node and the value is its score show area number. If two
        // entries share a node, the later row overwrites the earlier one. With no matching entry
        // the map is empty.
        Map<Long, String> anonymityMap = new HashMap<>(16);
        QFilter procPermFilter = new QFilter("id", "=", procPermId);
        procPermFilter.and(new QFilter("scopeareaentry.scorecontent.number", "=", ProcPermContentEnum.ANONYMOUS.getCode()));
        DataSet procPermDataSet = new ProcessPermsettingEntityService().queryDataSet("epa_processpermsetting", "scopeareaentry.aflowdefnode, scopeareaentry.scorecontent.number, scopeareaentry.scoreshowarea.number",new QFilter[]{procPermFilter});
        for (Row row : procPermDataSet) {
            Long aflowdefnode = row.getLong("scopeareaentry.aflowdefnode");
            String scoreContent = row.getString("scopeareaentry.scoreshowarea.number");
            anonymityMap.put(aflowdefnode,scoreContent);
        }
        // The DataSet is closed only after the loop has read every row, so the map is complete
        // before the resources are released.
        procPermDataSet.close();
        return anonymityMap;
    }

    /**
     * Chains three lookups. The task gives the activity and run node, the activity gives the
     * dynamic permission id, and the node gives its flow node definition. Those two ids select the
     * permission scope, and the current node and role details are then added to it. A missing task
     * or activity is not checked before its fields are read.
     */
    public static Map<String, Object> queryPermissionConfig(Long taskId) {
        QFilter taskFilter = new QFilter("id", "=", taskId);
        DynamicObject flowruTaskObj = new FlowRuTaskEntityService().queryOne("activity, flowruproc, flowrunode, flowrunode.index,flowrurole",
                new QFilter[]{taskFilter});
        QFilter activityFilter = new QFilter("id", "=", flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = new AssessActivityEntityService().queryOne("executescheme, processpermsetting,dynamicpermission",
                new QFilter[]{activityFilter});
        QFilter flowrunodeFilter = new QFilter("id", "=", flowruTaskObj.getLong("flowrunode.id"));
        DynamicObject flowrunodeObj = new FlowRuNodeEntityService().queryOne("name, flownodedef, index",
                new QFilter[]{flowrunodeFilter});
        // 调用业务域的服务获取考核流水线和节点权限配置
        Long procPermId = activityObj.getLong("dynamicpermission.id");
        // The returned map is written to just below, so the entity service must hand back a
        // mutable map. Any key already named flowrunodeId, flowrunodeIndex, flowruroleId or
        // turnoversort is overwritten.
        Map<String, Object> permissionConfig = new ObjProcessPermSettingEntityService().queryProcessPermSettingScopeNew(procPermId, flowrunodeObj.getLong("flownodedef.id"));
        //当前node和role
        permissionConfig.put("flowrunodeId",flowruTaskObj.getLong("flowrunode.id"));
        permissionConfig.put("flowrunodeIndex",flowrunodeObj.getInt("index"));
        permissionConfig.put("flowruroleId",flowruTaskObj.getLong("flowrurole.id"));
        permissionConfig.put("turnoversort",flowruTaskObj.getInt("flowrurole.turnoversort"));
        return permissionConfig;
    }

    /**
     * Checks run in a fixed order. First, the task must exist and its handler must be the current
     * user. Then the flow must be neither stopped nor deprecated. Then the task must be neither
     * rejected nor expired. Only after all of these does it return TRUE with an empty message. A
     * task handled by another user gets the same "task info does not exist" message as a missing
     * task, not a status message.
     */
    public Pair<Boolean, String> checkTaskInfo(Long taskId) {
        String taskInfoCheck =  ResManager.loadKDString("任务信息不存在","ActEvalObjDetailDomainService_0","opmc-epa-business",new Object[0]);
        if (StringUtils.isEmpty(String.valueOf(taskId))) {
            //任务信息不存在
            return new Pair<>(Boolean.FALSE, taskInfoCheck);
        }
        // 根据任务Id，查询出任务对象
        DynamicObject taskDy = new FlowRunSupDomainService().queryTaskByPk(taskId);
        // 判断当前任务的执行人是否为本人
        long userId = RequestContext.get().getCurrUserId();
        if (!ObjectUtils.isEmpty(taskDy) && userId == taskDy.getLong("handler.id")) {
            // 流程是否暂停/废弃
            String flowStatus = taskDy.getString("flowruproc.procstatus");
            // The stop message puts the status text for the process code into its {0} placeholder.
            if (StringUtils.equals(flowStatus, FlowRuProcStatusEnum.STOP.getCode())) {
                return new Pair<>(Boolean.FALSE, ResManager.loadKDString("评估流程的状态为“{0}”恢复正常后，评估任务将重新发送，之后您可再评估。","ActEvalObjDetailDomainService_1","opmc-epa-business",new Object[]{FlowRuProcStatusEnum.getFlowRuProcStatusByCode(flowStatus).getText()}));
            }
            if (StringUtils.equals(flowStatus, FlowRuProcStatusEnum.DEPRECATED.getCode())) {
                return new Pair<>(Boolean.FALSE, ResManager.loadKDString("该任务已失效。","ActEvalObjDetailDomainService_2","opmc-epa-business",new Object[]{FlowRuProcStatusEnum.getFlowRuProcStatusByCode(flowStatus).getText()}));
            }
            // Task status is checked only after the process status, so a stopped flow reports the
            // stop message even when the task itself is also expired.
            FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskDy.getString("taskstatus"));
            // 任务已驳回或已失效时返回失败并给出失效提示
            if(taskStatus ==FlowRuTaskStatusEnum.REJECTED || taskStatus == FlowRuTaskStatusEnum.EXPIRED)
                return new Pair<>(Boolean.FALSE, ResManager.loadKDString("该任务已失效。","ActEvalObjDetailDomainService_2","opmc-epa-business",new Object[]{taskStatus.getText()}));

            return new Pair<>(Boolean.TRUE, "");
        }
        return new Pair<>(Boolean.FALSE, taskInfoCheck);
    }

    /**
     * Runs the same checks in the same order as the one-argument overload, but each message names
     * the operation given by strType. For example, the stop message fills {0}, {2} and {3} with
     * strType and {1} with the process status text.
     */
    public Pair<Boolean, String> checkTaskInfo(Long taskId, String strType) {
        String taskInfoCheck =  ResManager.loadKDString("任务信息不存在","ActEvalObjDetailDomainService_0","opmc-epa-business",new Object[0]);
        if (StringUtils.isEmpty(String.valueOf(taskId))) {
            //任务信息不存在
            return new Pair<>(Boolean.FALSE, taskInfoCheck);
        }
        // 根据任务Id，查询出任务对象
        DynamicObject taskDy = new FlowRunSupDomainService().queryTaskByPk(taskId);
        // 判断当前任务的执行人是否为本人
        long userId = RequestContext.get().getCurrUserId();
        if (!ObjectUtils.isEmpty(taskDy)&& userId  == taskDy.getLong("handler.id")) {
            // 流程是否暂停/废弃
            String flowStatus = taskDy.getString("flowruproc.procstatus");
            if (StringUtils.equals(flowStatus, FlowRuProcStatusEnum.STOP.getCode())) {
                return new Pair<>(Boolean.FALSE, ResManager.loadKDString("{0}流程{1}，{2}流程恢复正常后将发送通知消息给您，之后您可再{3}。","ActEvalObjDetailDomainService_3","opmc-epa-business",new Object[]{strType,FlowRuProcStatusEnum.getFlowRuProcStatusByCode(flowStatus).getText(),strType,strType}));
            }
            if (StringUtils.equals(flowStatus, FlowRuProcStatusEnum.DEPRECATED.getCode())) {
                return new Pair<>(Boolean.FALSE, ResManager.loadKDString("{0}流程{1}，已无需{2}","ActEvalObjDetailDomainService_4","opmc-epa-business",new Object[]{strType,FlowRuProcStatusEnum.getFlowRuProcStatusByCode(flowStatus).getText(),strType}));
            }
            FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskDy.getString("taskstatus"));
            // 任务已驳回或已失效时返回失败并给出提示
            if(taskStatus ==FlowRuTaskStatusEnum.REJECTED || taskStatus == FlowRuTaskStatusEnum.EXPIRED)
                return new Pair<>(Boolean.FALSE, ResManager.loadKDString("“{0}”的任务的状态为“{1}”，不支持处理。","ActEvalObjDetailDomainService_5","opmc-epa-business",new Object[]{strType,taskStatus.getText()}));
            return new Pair<>(Boolean.TRUE, "");
        }
        return new Pair<>(Boolean.FALSE, taskInfoCheck);
    }

    /**
     * Runs the one-argument check on each id. If at least one passes, the result holds status TRUE
     * and only the passing ids under checkedTaskList, and the messages for the ids that failed are
     * dropped. An empty input list yields an empty map, and when every id fails the status key is
     * never set.
     */
    public Map<String, Object> checkTaskList(List<Long> taskIdList) {      // List中包含一个或多个任务id
        Map<String, Object> result = new HashMap<>(16);
        List<Long> checkedTaskList = new ArrayList<>(10);          // 通过校验，有权限查看评估对象列表的任务id
        List<String> errorMsgList = new ArrayList<>(10);           // 未通过校验，不能查看评估对象列表的错误提示文字
        for (Long taskId : taskIdList) {
            Pair<Boolean, String> checkResult = this.checkTaskInfo(taskId);
            if (checkResult.getKey()) {                 // 校验{任务是否存在，任务是否失效}通过的id
                result.put("status", Boolean.TRUE);
                checkedTaskList.add(taskId);
            } else {                          // 校验{任务是否存在，任务是否失效}失败的id
                errorMsgList.add(checkResult.getValue());
            }
        }

        if (checkedTaskList.size() > 0) {              // 校验通过的任务id列表
            result.put("checkedTaskList", checkedTaskList);
            return result;
        }

        // The three checks run in sequence and each one overwrites errorMsg. When several match,
        // the last matching one wins, so a not_exist entry reports the "任务不存在" message even when
        // stop was also present.
        if (errorMsgList.contains("not_exist")) {
            result.put("errorMsg", ResManager.loadKDString("任务已失效", "ActEvalObjDetailDomainService_6", "opmc-epa-business", new Object[0]));
        }
        if (errorMsgList.contains("stop")) { // 任务暂停
            result.put("errorMsg", ResManager.loadKDString("任务已暂停", "ActEvalObjDetailDomainService_7", "opmc-epa-business", new Object[0]));
        }
        if (errorMsgList.contains("not_exist")) {
            result.put("errorMsg", ResManager.loadKDString("任务不存在", "ActEvalObjDetailDomainService_8", "opmc-epa-business", new Object[0]));
        }
        return result;
    }

    public DynamicObject queryAssessForm(long assessFormId) {
        return new AssessFormDomainService().queryAssessForm(assessFormId);
    }

    /**
     * Returns EDIT only for PROCESSING or WAITING. Every other status, including a code that maps
     * to no enum, opens the task in VIEW.
     */
    public OperationStatus getViewStatusOfTask(Long taskId) {
        DynamicObject taskDy = new FlowRunSupDomainService().queryTaskByPk(taskId);
        FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskDy.getString("taskstatus"));
        if(taskStatus != FlowRuTaskStatusEnum.PROCESSING && taskStatus != FlowRuTaskStatusEnum.WAITING)
            return OperationStatus.VIEW;
        else
            return OperationStatus.EDIT;
    }

    /**
     * checkEvalTaskAndProcStatus runs before the submit. A non-numeric taskId makes Long.parseLong
     * throw NumberFormatException. The result is true only when the returned map has a TRUE entry
     * for this id, and a null map, a missing key or a FALSE entry all give false.
     */
    public boolean submitEvalTask(String taskId) {
        checkEvalTaskAndProcStatus(taskId);
        Map<Long, Boolean> resultMap = new FlowRuProcDomainService().submitTask(Collections.singletonList(Long.parseLong(taskId)));
        if (resultMap != null) {
            Boolean success = resultMap.get(Long.valueOf(taskId));
            return success != null ? success.booleanValue() : false;
        }
        return false;
    }

    public FlowRuTaskStatusEnum getTaskStatus(String taskId) {
        // A blank id is reported as EXPIRED without any query.
        if (HRStringUtils.isBlank(taskId)) {
            return FlowRuTaskStatusEnum.EXPIRED;
        }
        DynamicObject evalTask = new FlowRuProcDomainService().getEvalTask(Long.parseLong(taskId));
        FlowRuTaskStatusEnum taskStatusEnum = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(evalTask.getString("taskstatus"));
        return taskStatusEnum;
    }

    /**
     * A null or empty list gives EXPIRED. Otherwise it returns the status of the first task, in
     * array order, that is RETURNED, EXPIRED, PROCESSED or NOT_ACTIVE, skipping null tasks and
     * codes with no enum. For example, statuses PROCESSING, PROCESSED, EXPIRED give PROCESSED. It
     * returns null when no task matches or when the query returns no array.
     */
    public FlowRuTaskStatusEnum getTaskStatusForCheck(List<Long> taskIds) {
        if (taskIds == null || taskIds.isEmpty()) {
            return FlowRuTaskStatusEnum.EXPIRED;
        }
        DynamicObject[] evalTasks = new FlowRuProcDomainService().getEvalTasks(taskIds);
        if(evalTasks!=null){
            for (DynamicObject evalTask : evalTasks) {
                if (evalTask != null) {
                    FlowRuTaskStatusEnum taskStatusEnum = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(evalTask.getString("taskstatus"));
                    if (taskStatusEnum != null) {
                        String statusCode = taskStatusEnum.getCode();
                        if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(statusCode) ||
                                FlowRuTaskStatusEnum.EXPIRED.getCode().equals(statusCode) ||
                                FlowRuTaskStatusEnum.PROCESSED.getCode().equals(statusCode) ||
                                FlowRuTaskStatusEnum.NOT_ACTIVE.getCode().equals(statusCode)
                        ) {
                            return taskStatusEnum;
                        }
                    }
                }
            }
        }
        return null;
    }
}
