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
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.google.common.collect.Maps;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.openapi.common.util.Pair;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjCustomAreaEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjSumAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaFieldEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaRegEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.CustomConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService;
import kd.opmc.epa.business.domain.evaladjustment.entity.EvalAdjustmentEntityService;
import kd.opmc.epa.business.domain.evaladjustment.service.ActEvalObjAdjDomainService;
import kd.opmc.epa.business.domain.evaloverall.entity.ProcessPermsettingEntityService;
import kd.opmc.epa.business.domain.evaloverall.service.ActEvalObjOverallDomainService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entity.IndicatorEvalRecordBo;
import kd.opmc.epa.business.domain.evaluating.entity.RuTaskEvalBo;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubEvalRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAttachAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAttachEvalRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenEvalRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjProcessPermSettingEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjSumAreaRecordEntityService;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.business.utils.ActivityNoEvalCalUtils;
import kd.opmc.epa.business.utils.ObjEvaluationUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.assessrule.AreaConfEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.IndWeightCtrlEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.common.enums.evaloverall.EvalTypeEnum;
import kd.opmc.epa.common.enums.evaloverall.ProcPermContentEnum;
import kd.opmc.epa.common.enums.per.NodeTypeEnum;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.ScoreSystemEntityService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowPreTaskResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.BatchTaskmapEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.business.external.hrpi.impl.OPMCEmployeeServiceImpl;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;
import kd.sdk.opmc.epa.business.extpoint.args.ChangeEvalScoreRangeEventArgs;
import kd.sdk.opmc.pbs.business.workflow.model.FlowValidateResultBo;
import kd.sdk.opmc.pbs.business.workflow.model.RollbackParamBo;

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

        // The messages are those checkTaskInfo gives for an expired task, a stopped flow and a
        // missing task. The three checks run in sequence and each one overwrites errorMsg. When
        // several match, the last matching one wins, so a missing task reports the "任务不存在"
        // message even when stop was also present.
        String expired = ResManager.loadKDString("该任务已失效。","ActEvalObjDetailDomainService_2","opmc-epa-business",new Object[0]);
        String stop = ResManager.loadKDString("评估流程的状态为“{0}”恢复正常后，评估任务将重新发送，之后您可再评估。","ActEvalObjDetailDomainService_1","opmc-epa-business",new Object[]{FlowRuProcStatusEnum.STOP.getText()});
        String notExist = ResManager.loadKDString("任务信息不存在","ActEvalObjDetailDomainService_0","opmc-epa-business",new Object[0]);
        if (errorMsgList.contains(expired)) {
            result.put("errorMsg", ResManager.loadKDString("任务已失效", "ActEvalObjDetailDomainService_6", "opmc-epa-business", new Object[0]));
        }
        if (errorMsgList.contains(stop)) { // 任务暂停
            result.put("errorMsg", ResManager.loadKDString("任务已暂停", "ActEvalObjDetailDomainService_7", "opmc-epa-business", new Object[0]));
        }
        if (errorMsgList.contains(notExist)) {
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

/*
 * Answers questions from an evaluation-object detail page: it checks whether the current user may
 * still submit a given evaluation task, and it reads the evaluation records stored per task and
 * area. The two submit checks reject a task on the same rules in the same order: handler ownership
 * first, then task status, then process status. Rollback, task, node-role, summary-config and
 * score-system lookups are passed straight to the workflow, assess-form and score-system services.
 * The indicator and indicator-record queries select their entity service from a map keyed by
 * AreaRegEnum. Every method builds its own service objects, so calls need no particular order.
 */
/*
 * Holds no per-request state; the two maps are the only fields, and each call creates fresh
 * service instances.
 */
    /**
     * 检查评估任务数据的流程状态
     * @param taskId 任务id
     */
    public void checkEvalTaskAndProcStatus(String taskId) {
        // A blank id and a task that cannot be found give the same "task does not exist" message,
        // so the caller cannot tell the two cases apart.
        if(HRStringUtils.isBlank(taskId)){
            throw new KDBizException(ResManager.loadKDString("任务信息不存在", "ActEvalObjDetailDomainService_0", "opmc-epa-business"));
        }
        FlowRuProcDomainService ruProcDomainService=new FlowRuProcDomainService();
        // A non-numeric id makes Long.parseLong throw NumberFormatException before any lookup
        // runs.
        DynamicObject evalTask = ruProcDomainService.getEvalTask(Long.parseLong(taskId));
        long userId = RequestContext.get().getCurrUserId();
        // Only the task's handler may submit it; another user gets the same "not found" error, so
        // the task's existence is not revealed.
        if (ObjectUtils.isEmpty(evalTask)||userId!=evalTask.getLong("handler.id")) {
            throw new KDBizException(ResManager.loadKDString("任务信息不存在", "ActEvalObjDetailDomainService_0", "opmc-epa-business"));
        }
        // A status code that maps to no enum value yields null and skips every task-status
        // rejection below.
        FlowRuTaskStatusEnum taskStatus=FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(evalTask.getString("taskstatus"));
        if(taskStatus!=null){
            String statusCode = taskStatus.getCode();
            // A processed task has already been evaluated, so a second submission is refused.
            if(FlowRuTaskStatusEnum.PROCESSED.getCode().equals(statusCode)){
                String res=ResManager.loadKDString("任务状态为已评估，不支持提交。", "ActEvalObjDetailDomainService_15", "opmc-epa-business", taskStatus.getText());
                throw new KDBizException(res);
            }
            // Returned, expired and not-active tasks are refused with the status text filled into
            // the message; any other known status passes through to the process check.
            if(FlowRuTaskStatusEnum.RETURNED.getCode().equals(statusCode)|| FlowRuTaskStatusEnum.EXPIRED.getCode().equals(statusCode)|| FlowRuTaskStatusEnum.NOT_ACTIVE.getCode().equals(statusCode)){
                String res=ResManager.loadKDString("任务状态为“{0}”，不支持提交。", "ActEvalObjDetailDomainService_9", "opmc-epa-business", taskStatus.getText());
                throw new KDBizException(res);
            }
        }
        // The process check runs only after the task-level checks pass, and only when the task is
        // linked to a run process.
        DynamicObject ruProc = evalTask.getDynamicObject("flowruproc");
        if(ruProc!=null){
            String procStatus = ruProc.getString("procstatus");
            // A stopped process gets a message saying the task will be re-sent once the process is
            // back to normal, unlike the plain refusal used for a deprecated process.
            if(FlowRuProcStatusEnum.STOP.getCode().equals(procStatus)){
                String tips=ResManager.loadKDString("评估流程的状态为“{0}”恢复正常后，评估任务将重新发送，之后您可再评估。",
                        "ActEvalObjDetailDomainService_1", "opmc-epa-business", FlowRuProcStatusEnum.getFlowRuProcStatusByCode(procStatus).getText());
                throw new KDBizException(tips);
            }else if(FlowRuProcStatusEnum.DEPRECATED.getCode().equals(procStatus)){
                String tips=ResManager.loadKDString("评估流程的状态为“{0}”，不支持提交。", "ActEvalObjDetailDomainService_10", "opmc-epa-business",
                        FlowRuProcStatusEnum.getFlowRuProcStatusByCode(procStatus).getText());
                throw new KDBizException(tips);
            }
        }
    }


    /**
     * 检查评估任务数据的流程状态
     * @param taskIdList 任务id集合
     */
    public void checkEvalTaskAndProcStatus(List<Long> taskIdList) {
        // A null or empty list is rejected outright. A non-empty list whose tasks are not found is
        // not rejected, because only returned tasks are checked.
        if(taskIdList==null|| taskIdList.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("任务信息不存在", "ActEvalObjDetailDomainService_0", "opmc-epa-business"));
        }
        FlowRuProcDomainService ruProcDomainService=new FlowRuProcDomainService();
        DynamicObject[] tasks = ruProcDomainService.getEvalTasks(taskIdList);
        long userId = RequestContext.get().getCurrUserId();
        // A null array, or null entries in it, are skipped, so ids with no matching task pass
        // silently.
        if (tasks!=null) {
            for (DynamicObject evalTask : tasks) {
                if(evalTask!=null) {
                    // Applies the single-task rules to each task in turn, and the first task that
                    // fails stops the loop with its error. For example, with tasks [A ok, B
                    // processed, C returned], the error is the one for B.
                    if (ObjectUtils.isEmpty(evalTask) || userId != evalTask.getLong("handler.id")) {
                        throw new KDBizException(ResManager.loadKDString("任务信息不存在", "ActEvalObjDetailDomainService_0", "opmc-epa-business"));
                    }
                    FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(evalTask.getString("taskstatus"));
                    if (taskStatus != null) {
                        String statusCode = taskStatus.getCode();
                        if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(statusCode)) {
                            String res = ResManager.loadKDString("任务状态为已评估，不支持提交。", "ActEvalObjDetailDomainService_15", "opmc-epa-business", taskStatus.getText());
                            throw new KDBizException(res);
                        }
                        if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(statusCode) || FlowRuTaskStatusEnum.EXPIRED.getCode().equals(statusCode) || FlowRuTaskStatusEnum.NOT_ACTIVE.getCode().equals(statusCode)) {
                            String res = ResManager.loadKDString("任务状态为“{0}”，不支持提交。", "ActEvalObjDetailDomainService_9", "opmc-epa-business", taskStatus.getText());
                            throw new KDBizException(res);
                        }
                    }
                    DynamicObject ruProc = evalTask.getDynamicObject("flowruproc");
                    if (ruProc != null) {
                        String procStatus = ruProc.getString("procstatus");
                        if (FlowRuProcStatusEnum.STOP.getCode().equals(procStatus)) {
                            String tips = ResManager.loadKDString("评估流程的状态为“{0}”恢复正常后，评估任务将重新发送，之后您可再评估。",
                                    "ActEvalObjDetailDomainService_1", "opmc-epa-business", FlowRuProcStatusEnum.getFlowRuProcStatusByCode(procStatus).getText());
                            throw new KDBizException(tips);
                        } else if (FlowRuProcStatusEnum.DEPRECATED.getCode().equals(procStatus)) {
                            String tips = ResManager.loadKDString("评估流程的状态为“{0}”，不支持提交。", "ActEvalObjDetailDomainService_10", "opmc-epa-business",
                                    FlowRuProcStatusEnum.getFlowRuProcStatusByCode(procStatus).getText());
                            throw new KDBizException(tips);
                        }
                    }
                }
            }
        }
    }




    /**
     * 流程运行回退任务
     * @param taskIds 评估任务id集合
     * @param reason 回退原因
     * @return FlowValidateResultBo 操作结果
     */
    public FlowValidateResultBo rollBackEvalTask(List<Long> taskIds, String reason) {
        FlowRuSecondDomainService flowRuSecondService = new FlowRuSecondDomainService();
       // The whole batch is handed to the workflow service with one shared reason, and the outcome
       // comes back in the returned result object rather than as an exception.
       return flowRuSecondService.batchRollbackTasks(taskIds, reason);
    }

    /**
     * 回退到指定任务
     * @param rollbackParamBos 回退参数
     * @return FlowValidateResultBo 操作结果
     */
    public FlowValidateResultBo rollBackTargetTask(List<RollbackParamBo> rollbackParamBos) {
        FlowRuSecondDomainService flowRunSupService = new FlowRuSecondDomainService();
        // Each RollbackParamBo names its own rollback target, and the workflow service reports the
        // outcome in the result object.
        return flowRunSupService.rollbackToSpecifiedTask(rollbackParamBos);
    }



    /**
     * 检查任务的流程运行状态是否是进行中
     * @param taskId 任务id
     * @return true/false
     */
    public boolean isEvalTaskProcStatusPending(Long taskId) {
        // A null id or a missing process gives a null status, which never equals the pending code,
        // so the method returns false.
        String procStatus = getTaskProcStatus(taskId);
        return FlowRuProcStatusEnum.PENDING.getCode().equals(procStatus);
    }
    /**
     * 检查任务的流程运行状态是否是已停用
     * @param taskId 任务id
     * @return true/false
     */
    public boolean isEvalTaskProcStatusStop(Long taskId) {
        // Returns false when the task id is null or the task has no run process.
        String procStatus = getTaskProcStatus(taskId);
        return FlowRuProcStatusEnum.STOP.getCode().equals(procStatus);
    }


    /**
     * 检查任务的流程运行状态是否是已废弃
     * @param taskId 任务id
     * @return true/false
     */
    public boolean isEvalTaskProcStatusDeprecated(Long taskId) {
        // Same null handling as the other status checks: no process found means false.
        String procStatus = getTaskProcStatus(taskId);
        return FlowRuProcStatusEnum.DEPRECATED.getCode().equals(procStatus);
    }


    /**
     * 查询任务所在流程的运行状态
     */
    private static String getTaskProcStatus(Long taskId) {
        // A null result stands for "no status", so the three public is* checks only need one
        // equals comparison each.
        if(taskId==null){
            return null;
        }
        FlowRuProcDomainService ruProcDomainService=new FlowRuProcDomainService();
        DynamicObject procDynamicObj = ruProcDomainService.getTaskProcDynamicObj(taskId);
        if (procDynamicObj == null) {
            return null;
        }
        return procDynamicObj.getString("procstatus");
    }


    /**
     * 综合评估结果区域（主任务中已评估的记录）
     * @param evalObjId 评估对象
     */
    public DynamicObject[] querySumAreaEvalRecord(long evalObjId) {
        // Only records written on main tasks count; co-evaluation tasks are excluded by the
        // iscotask flag.
        QFilter evalObjFilter = new QFilter("actevalobj", "=", evalObjId);
        QFilter mainTaskFilter = new QFilter("flowrutask.iscotask", "=", Boolean.FALSE);
        DynamicObject[] recordDys = new ObjSumAreaRecordEntityService().query(
                "modifytime, ole, ose, eval, actevalobj, flowrutask.taskstatus, flowrutask.handler, flowrunode, flowrurole",
                new QFilter[]{evalObjFilter, mainTaskFilter});
        // The database filter does not include task status, so this in-memory pass keeps only
        // records whose task is processed. For example, of three main-task records with statuses
        // processed, pending and processed, two are returned.
        return Arrays.stream(recordDys)
                .filter(recordDy -> HRStringUtils.equals(recordDy.getString("flowrutask.taskstatus"), FlowRuTaskStatusEnum.PROCESSED.getCode()))
                .toArray(DynamicObject[]::new);
    }

    /**
     * Unlike querySumAreaEvalRecord(long), this keeps co-task records and tasks in any status,
     * newest modification first.
     */
    public DynamicObject[] querySumAreaEvalRecordDesc(long evalObjId) {
        QFilter evalObjFilter = new QFilter("actevalobj", "=", evalObjId);
        return new ObjSumAreaRecordEntityService().query(
                "modifytime, ole, ose, eval, actevalobj, flowrutask.taskstatus, flowrutask.handler, flowrunode, flowrurole",
                new QFilter[]{evalObjFilter},"modifytime desc");
    }

    public DynamicObject[] querySumAreaEvalRecordBatch(List<Long> actEvaObjIds) {
        // Same fields and ordering as the single-object version, but across several evaluation
        // objects at once, so records from different objects are mixed in one
        // modifytime-descending array.
        QFilter evalObjFilter = new QFilter("actevalobj", "in", actEvaObjIds);
        return new ObjSumAreaRecordEntityService().query(
                "modifytime, ole, ose, eval, actevalobj, flowrutask.taskstatus, flowrutask.handler, flowrunode, flowrurole",
                new QFilter[]{evalObjFilter},"modifytime desc");
    }

    /**
     * 获取评估任务数据
     * @param taskId 任务id
     * @return 任务数据
     */
    public DynamicObject queryTaskInfo(Long taskId) {
        FlowRunSupDomainService flowRunSupService = new FlowRunSupDomainService();
        // Delegates to the workflow support service.
        return flowRunSupService.queryTaskByPk(taskId);
    }

    /**
     * 获取评估任务数据
     * @param taskIds 任务id集合
     * @return 任务集合
     */
    public DynamicObject[] queryTaskInfos(List<Long> taskIds) {
        FlowRunSupDomainService flowRunSupService = new FlowRunSupDomainService();
        // Batch version of queryTaskInfo, delegated to the same service.
        return flowRunSupService.queryTaskByPks(taskIds);
    }

    /**
     * 查询汇总配置
     */
    public DynamicObject querySumConfInfoById(long sumConfId) {
        AssessFormDomainService assessFormDomainService = new AssessFormDomainService();
        // Reads the summary configuration through the assess-form service by primary key.
        return assessFormDomainService.querySumConfigByPk(sumConfId);
    }

    /**
     * 按角色属性查询上一节点的任务
     * @param taskId 任务
     * @param confProp 角色配置属性
     * */
    public Long queryLastNodeTaskByRoleProp(Long taskId,String confProp) {
        FlowRunSupDomainService flowRunSupService = new FlowRunSupDomainService();
       // Returns only the id of the previous node's task chosen by the given role configuration
       // property; the lookup rule belongs to the workflow support service.
       return flowRunSupService.queryLastNodeTaskByRoleProp(taskId,confProp);
    }

    public DynamicObject querySumAreaEvalRecord(Long actEvalObjId, Long taskId) {
        QFilter evalObjFilter = new QFilter("actevalobj", "=", actEvalObjId);
        QFilter taskFilter = new QFilter("flowrutask", "=", taskId);
        // Narrows to the single summary record one task wrote for one evaluation object, with the
        // same field list as the array queries.
        return new ObjSumAreaRecordEntityService().queryOne(
                "modifytime, ole, ose, eval, actevalobj, flowrutask.taskstatus, flowrutask.handler, flowrunode, flowrurole",
                new QFilter[]{evalObjFilter, taskFilter});
    }

    /**
     * 查询业绩等级信息
     * @param assessFormId 评估表单id
     * @return 组合项
     */
    public List<ComboItem> queryPerfLevelByRule(Long assessFormId) {
        DynamicObject assessFormDy = queryAssessForm(assessFormId);
        // A zero id means the form links no summary performance level, and an empty list is
        // returned without loading any level data.
        long perfLevelId = assessFormDy.getLong("sumperflevel.id");
        List<ComboItem> comboItems = new ArrayList<>(10);
        if (perfLevelId == 0) {
            return comboItems;
        }
        DynamicObject perfLevelDy = new PerfLevelEntityService().queryOne(perfLevelId);
        // Each level entry becomes one combo item, in the entry collection's order.
        DynamicObjectCollection levelConf = perfLevelDy.getDynamicObjectCollection("entryentity");
        for (DynamicObject level : levelConf) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(level.getString("levelname")));
            // The entry sequence, as a string, is the selectable value and the level name is the
            // caption; for example, an entry with seq 2 named "Good" becomes the item "Good" with
            // value "2".
            comboItem.setValue(level.getString("seq"));
            comboItems.add(comboItem);
        }
        return comboItems;
    }

    /**
     * 运行中获取节点配置
     * @param taskId 任务id
     * @return 节点配置
     */
    public NodeRoleConfigBo queryNodeRoleConfigByTask(Long taskId) {
        FlowRunSupDomainService flowRunSupService = new FlowRunSupDomainService();
        // Resolves the node role configuration for a task while its process is running.
        return flowRunSupService.queryNodeRoleConfigByTask(taskId);
    }

    /**
     * 运行中获取评估角色
     * @param taskId 任务
     * @return 角色
     */
    public DynamicObject queryNodeRoleByTask(Long taskId) {
        FlowRunSupDomainService flowRunSupService = new FlowRunSupDomainService();
        // Resolves the evaluation role attached to the task's node.
        return flowRunSupService.queryNodeRoleByTask(taskId);
    }

    /**
     * 查询评估得分方案信息
     * @param scoreSystemId 评估得分方案id
     * @return 评估得分方案
     */
    public DynamicObject queryScoreSystemById(Long scoreSystemId) {
        // Loads the whole score system record by primary key.
        return new ScoreSystemEntityService().queryOne(scoreSystemId);
    }

    /**
     * 获取常规区域、加减分区域、附加奖励区域评估数据
     * @param taskId 评估任务id
     * @return 评估数据
     */
    public Map<String,Object> queryAreaEvalRecord(Long taskId) {
        // A null task id short-circuits to an empty map without querying the three area record
        // stores.
        if (taskId == null) {
            return new HashMap<>(0);
        }
        Map<String,Object> areaRecordMap = new HashMap<>(16);
        // Results from the general, plus/minus and attach area records are merged in that order. A
        // key present in more than one result keeps the value from the later putAll.
        areaRecordMap.putAll(queryAreaRecordMap(new ObjGenAreaRecordEntityService(), taskId));
        areaRecordMap.putAll(queryAreaRecordMap(new ObjAddSubAreaRecordEntityService(), taskId));
        areaRecordMap.putAll(queryAreaRecordMap(new ObjAttachAreaRecordEntityService(), taskId));
        return areaRecordMap;
    }

    public DynamicObject queryCustomAreaEvalRecord(Long taskId) {
        // The custom area holds at most one instance per task, read with its ten fixed custom
        // fields.
        QFilter taskFilter = new QFilter("flowrutask", "=", taskId);
        return new ObjCustomAreaInsEntityService().queryOne(
                "id, customfield1, customfield2, customfield3, customfield4, customfield5, customfield6, customfield7, customfield8, customfield9, customfield10",
                new QFilter[]{taskFilter});
    }

    /**
     * 获取对应区域实例查询结果map，key：任务id+区域实例id
     * @param entityService 区域实例计算结果实体
     * @param taskId 任务id
     * @return 查询结果
     */
    private Map<String, Object> queryAreaRecordMap(BaseOpmcEntityService entityService, Long taskId) {
        QFilter taskFilter = new QFilter("flowrutask", "=", taskId);
        DynamicObject[] genAreaRecords = entityService.query("id, area", new QFilter[]{taskFilter});
        // Key is the task id text followed directly by the area id, with no separator; task 100
        // and area 25 give "10025". Value is the record's primary key, and when two records share
        // an area the later one wins.
        return Arrays.stream(genAreaRecords).collect(Collectors.toMap(areaRecord -> String.valueOf(taskId) + areaRecord.getLong("area.id"), DataEntityBase::getPkValue, (v1, v2) -> v2));
    }

    /**
     * 查询区域实例指标
     * @param areaId 区域实例id
     * @param areaReg 区域注册类型
     * @param isCrossEvaluate 是否交叉评估
     * @param crossIndicatorIds 交叉评估指标id列表
     * @return 区域实例指标
     */
    public DynamicObject[] queryIndicator(Long areaId, AreaRegEnum areaReg, Boolean isCrossEvaluate, List<Long> crossIndicatorIds) {
        // The caller's area type selects which indicator store is queried.
        BaseOpmcEntityService indicatorEntity = AREA_INDICATOR_ENTITY_MAP.get(areaReg);
        QFilter filter = new QFilter("instanceid", "=", areaId);
        // In cross evaluation only the listed indicators of the area are returned. A null list
        // becomes an empty "in" filter rather than dropping the id restriction.
        if (isCrossEvaluate != null && isCrossEvaluate) {
            List<Long> indicatorIds = new ArrayList<>(10);
            if (crossIndicatorIds != null) {
                indicatorIds.addAll(crossIndicatorIds);
            }
            QFilter idFilter = new QFilter("id", "in", indicatorIds);
            filter.and(idFilter);
        }
        // Indicators come back in their entry sequence so the page shows them in configured order.
        String orderField = "entryseq asc";
        String selectProps;
        // Attach-area indicators need only finish date and one custom field.
        if (areaReg != null && AreaRegEnum.ATTACH_AREA.getAreaPkId().equals(areaReg.getAreaPkId())) {
            selectProps = "id,realfinishdate,customfield";
            return indicatorEntity.query(selectProps, new QFilter[]{filter}, orderField);
        } else if (areaReg != null &&
                (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg.getAreaPkId())
                        || AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId().equals(areaReg.getAreaPkId()))) {
            // Fields shared by normal and plus/minus areas; normal areas also fetch the score
            // range and five custom fields.
            StringBuilder selectPropBuild = new StringBuilder("id,realfinishdate,qualityres,finishdesc,indctrname,iecs,evalmode");
            if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg.getAreaPkId())) {
                selectPropBuild.append(",evalmode,minevalscore,maxevalscore,customfield1,customfield2,customfield3,customfield4,customfield5");
            }
            return indicatorEntity.query(selectPropBuild.toString(), new QFilter[]{filter}, orderField);
        }
        // Any other area type, including a null one, is queried without a field list.
        return indicatorEntity.query(new QFilter[]{filter}, orderField);
    }

    /**
     * 查询区域实例指标
     * @param areaIdList 区域实例id
     * @param areaReg 区域注册类型
     * @param isCrossEvaluate 是否交叉评估
     * @param crossIndicatorIds 交叉评估指标id列表
     * @return 区域实例指标
     */
    public DynamicObject[] queryIndicatorByAreaIds(List<Long> areaIdList, AreaRegEnum areaReg, Boolean isCrossEvaluate, List<Long> crossIndicatorIds) {
        BaseOpmcEntityService indicatorEntity = AREA_INDICATOR_ENTITY_MAP.get(areaReg);
        // Same rules as queryIndicator, applied to several area instances in one query.
        QFilter filter = new QFilter("instanceid", "in", areaIdList);
        if (isCrossEvaluate != null && isCrossEvaluate) {
            List<Long> indicatorIds = new ArrayList<>(10);
            if (crossIndicatorIds != null) {
                indicatorIds.addAll(crossIndicatorIds);
            }
            QFilter idFilter = new QFilter("id", "in", indicatorIds);
            filter.and(idFilter);
        }
        String orderField = "entryseq asc";
        String selectProps;
        if (areaReg != null && AreaRegEnum.ATTACH_AREA.getAreaPkId().equals(areaReg.getAreaPkId())) {
            selectProps = "id,realfinishdate,customfield";
            return indicatorEntity.query(selectProps, new QFilter[]{filter}, orderField);
        } else if (areaReg != null &&
                (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg.getAreaPkId())
                        || AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId().equals(areaReg.getAreaPkId()))) {
            // instanceid is added here, unlike the single-area version, so callers can tell which
            // area instance each indicator belongs to.
            StringBuilder selectPropBuild = new StringBuilder("id,instanceid,realfinishdate,qualityres,finishdesc,indctrname,iecs,evalmode");
            if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg.getAreaPkId())) {
                selectPropBuild.append(",evalmode,minevalscore,maxevalscore,customfield1,customfield2,customfield3,customfield4,customfield5");
            }
            return indicatorEntity.query(selectPropBuild.toString(), new QFilter[]{filter}, orderField);
        }
        return indicatorEntity.query(new QFilter[]{filter}, orderField);
    }

    /**
     * 获取当前任务指标评估结果
     * @param taskId 任务id
     * @param areaReg 区域实例的注册类型
     * @return 当前任务指标评估结果
     */
    public Map<Long, DynamicObject> queryIndicatorEvalRecord(Long taskId, AreaRegEnum areaReg) {
        // The area type selects the store of per-task indicator evaluation records.
        BaseOpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);
        QFilter taskFilter = new QFilter("flowrutask", "=", taskId);
        // Loads full record objects for the task rather than a chosen field list.
        DynamicObject[] indRecordDys = indRecordEntity.loadDynamicObjectArray(new QFilter[]{taskFilter});
        // Records are keyed by indicator id, and when one indicator has several records for the
        // task, the later one in the array is kept.
        return Arrays.stream(indRecordDys).collect(Collectors.toMap(indRecord -> indRecord.getLong("indicator"), Function.identity(), (v1, v2) -> v2));
    }

/*
 * Reads and writes the records an evaluation task keeps for its indicators, and syncs them into
 * the indicator entities. Each area type (normal indicator, plus/minus, attach) maps to its own
 * indicator service and evaluation-record service. Those services are picked from the two maps or
 * by comparing area-type IDs. Filters always pair the workflow task ("flowrutask") with an
 * indicator or area instance. Workflow questions such as the first node, earlier roles and earlier
 * tasks go to FlowRunSupDomainService. queryIndicatorEvalRecordOfPreRoleLastTask chains those
 * lookups to fetch the previous role's finished records for the current task.
 */
	/**
	 * Loads one task's evaluation records for the given indicators and keys them by indicator ID;
	 * if two records share an indicator, the later one loaded wins.
	 */
	public Map<Long, DynamicObject> queryIndicatorEvalRecord(Long taskId, List<Long> indicaterIds, AreaRegEnum areaReg) {
		// A null task or ID list gives an empty mutable map without querying; an empty list still
		// queries.
		if (taskId == null || indicaterIds == null) {
			return new HashMap<>(16);
		}
		BaseOpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);
		QFilter taskFilter = new QFilter("flowrutask", "=", taskId);
		QFilter indicatorFilter = new QFilter("indicator", "in", indicaterIds);
		
		// Only taskFilter is passed to the load, so the indicator condition has to be and-ed into
		// it first.
		taskFilter.and(indicatorFilter);
		DynamicObject[] indRecordDys = indRecordEntity.loadDynamicObjectArray(new QFilter[]{taskFilter});
		return Arrays.stream(indRecordDys).collect(Collectors.toMap(indRecord -> indRecord.getLong("indicator"),
				Function.identity(), (v1, v2) -> v2));
	}

	/**
	 * Loads every evaluation record of one task inside one area instance, unkeyed and in load
	 * order; there are no null guards here.
	 */
	public DynamicObject[] queryIndicatorEvalRecord(Long taskId, AreaRegEnum areaReg, Long areaInstanceId){
		BaseOpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);
		QFilter taskFilter = new QFilter("flowrutask", "=", taskId);
		QFilter areaInstanceFilter = new QFilter("area", "=", areaInstanceId);

		taskFilter.and(areaInstanceFilter);
		DynamicObject[] indRecordDys = indRecordEntity.loadDynamicObjectArray(new QFilter[]{taskFilter});
		return indRecordDys;

	}

	/**
	 * 查询活动考核对象考核指标
	 *
	 * @param areaId 领域实例ID
	 * @param areaReg 领域类型
	 * @param isCrossEvaluate 是否是跨角色评估
	 * @param crossIndicatorIds 跨角色指标ID
	 * @return
	 */
	public DynamicObject[] queryIndicatorForActEval(Long areaId, AreaRegEnum areaReg, Boolean isCrossEvaluate,
													List<Long> crossIndicatorIds) {
		// The area type chooses both the entity service and the fields that are read.
		BaseOpmcEntityService indicatorEntity = AREA_INDICATOR_ENTITY_MAP.get(areaReg);
		//指标所属领域实例id
		QFilter filter = new QFilter("instanceid", "=", areaId);
		// With cross-role evaluation, only the indicators named in crossIndicatorIds are read; a
		// null list becomes an empty ID list rather than dropping the ID condition.
		if (isCrossEvaluate != null && isCrossEvaluate) {
			List<Long> indicatorIds = new ArrayList<>(10);
			if (crossIndicatorIds != null) {
				indicatorIds.addAll(crossIndicatorIds);
			}
			QFilter idFilter = new QFilter("id", "in", indicatorIds);
			filter.and(idFilter);
		}
		String orderField = "entryseq asc";
		String selectedFields = "";
		// Area types are matched by their PK IDs. Attach reads the single customfield.
		// Normal-indicator reads scoring bounds and the five custom fields, and skips system-input
		// indicators. Plus/minus reads the basic result fields. Any other type falls through to a
		// full query. Every branch sorts by entryseq.
		if (areaReg != null && AreaRegEnum.ATTACH_AREA.getAreaPkId().equals(areaReg.getAreaPkId())) {
			selectedFields = "id,realfinishdate,customfield";
			//查询指标信息
			return indicatorEntity.query(selectedFields, new QFilter[]{filter}, orderField);
		} else if (areaReg != null && AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg.getAreaPkId())) {
			//已实达成, 完成情况说明, 考核评分依据,
			selectedFields = "id,realfinishdate,qualityres,finishdesc,indctrname,iecs,entryseq,evalmode,minevalscore,maxevalscore"
					+ ",customfield1,customfield2,customfield3,customfield4,customfield5";
			//排除系统自动生成类型
			filter.and("evalmode", "!=", EvalModeEnum.SYS_INPUT.getCode());
			//查询指标信息
			return indicatorEntity.query(selectedFields, new QFilter[]{filter}, orderField);
		} else if (areaReg != null && AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId().equals(areaReg.getAreaPkId())) {
			selectedFields = "id,realfinishdate,qualityres,finishdesc,indctrname,iecs,entryseq";
			//查询指标信息
			return indicatorEntity.query(selectedFields, new QFilter[]{filter}, orderField);
		}
		//查询指标信息
		return indicatorEntity.query(new QFilter[]{filter}, orderField);
	}

	/**
	 * 保存待办任务中的指标评估记录, 此时存在指标的扣分内容
	 *
	 * @param areaReg    领域定义
	 * @param collection 数据实体
	 */
	public void saveIndicatorEvalRecord(AreaRegEnum areaReg, DynamicObjectCollection collection) {
		// Saves the whole collection through the area's record service; a null collection is
		// skipped.
		BaseOpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);
		if (collection != null) {
			indRecordEntity.save(collection);
		}
	}
	
	/**
	 * Returns the normal-indicator area records of one task and area instance, reading only their
	 * id and the entry row ids.
	 */
	public DynamicObject[] queryAreaRecord(Long taskId, Long areaInstanceId) {
		QFilter taskFilter = new QFilter("flowrutask", "=", taskId);
		QFilter areaInsFilter = new QFilter("area", "=", areaInstanceId);
		
		taskFilter.and(areaInsFilter);
		new ObjGenAreaRecordEntityService().loadDynamicObject(taskFilter);
		
		DynamicObject[] genAreaRecords = new ObjGenAreaRecordEntityService()
				.query("id, entryentity.id", new QFilter[]{taskFilter});
		return genAreaRecords;
	}
	
	/**
	 * 根据主键ID, 删除普通指标汇总记录
	 *
	 * @param idList 主键ID集合
	 */
	public void deleteAreaRecordByPkID(List<Long> idList) {
		// A null or empty ID list returns before any delete is issued.
		if (idList == null || idList.isEmpty()) {
			return;
		}
		QFilter taskFilter = new QFilter("id", "in", idList);
		//删除任务汇总的领域记录
		new ObjGenAreaRecordEntityService().deleteByFilter(new QFilter[]{taskFilter});
	}

	/**
	 * 查询活动指标域指标
	 *
	 * @param areaId    领域实例
	 * @return
	 */
	public DynamicObject[] queryIndicatorForGen(Long areaId) {
		// The filter takes only system-input indicators, the opposite of the normal-indicator
		// branch in queryIndicatorForActEval. Together the two queries cover an area's indicators.
		// Unlike that method, this query sets no sort order.
		BaseOpmcEntityService indicatorEntity = new ObjGenAreaIndicatorEntityService();
		//指标所属领域实例id
		QFilter filter = new QFilter("instanceid", "=", areaId);
		//仅查询系统自动生成类型的指标
		filter.and("evalmode", "=", EvalModeEnum.SYS_INPUT.getCode());
		//已完成, 完成情况说明, 原因分析,
		StringBuilder selectPropBuild = new StringBuilder("id,realfinishdate,qualityres,finishdesc,indctrname,evalmode,iecs,minevalscore,maxevalscore");
		selectPropBuild.append(",customfield1,customfield2,customfield3,customfield4,customfield5");
		//查询指标信息
		return indicatorEntity.query(selectPropBuild.toString(), new QFilter[]{filter});
	}
	
	/**
	 * 判断任务和领域实例, 对应的汇总信息是否存在
	 *
	 * @param taskId
	 * @param areaId
	 * @param areaTypeId
	 * @return
	 */
	public boolean isExistsAreaRecordByTaskAndAreaId(Long taskId, Long areaId, Long areaTypeId) {
		// A null or zero task or area ID means nothing can exist, so no query is issued.
		if (taskId == null || taskId == 0 || areaId == null || areaId == 0) {
			return false;
		}
		BaseOpmcEntityService opmcEntityService = null;
		// Area-type PK selects the summary-record service. An unmatched type leaves it null, and
		// the method returns false.
		if (AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaTypeId)) {
			opmcEntityService = new ObjAddSubAreaRecordEntityService();
		} else if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaTypeId)) {
			opmcEntityService = new ObjGenAreaRecordEntityService();
		} else if (AssessRuleConstants.ATTACH_AREA_PK.equals(areaTypeId)) {
			opmcEntityService = new ObjAttachAreaRecordEntityService();
		}
		// Existence is checked on the same task and area pair that deleteAreaRecordByTaskAndAreaId
		// removes.
		if (opmcEntityService != null) {
			QFilter deleteFilter = new QFilter("flowrutask", "=", taskId);
			QFilter areaFilter = new QFilter("area", "=", areaId);
			deleteFilter.and(areaFilter);
			return opmcEntityService.isExists(new QFilter[]{deleteFilter});
		}
		return false;
	}
	
	/**
	 * 删除任务和领域实例, 对应的汇总记录
	 *
	 * @param taskId
	 * @param areaId
	 */
	public void deleteAreaRecordByTaskAndAreaId(Long taskId, Long areaId, Long areaTypeId) {
		// Null or zero IDs, or an unknown area type, leave the data untouched.
		if (taskId == null || taskId == 0 || areaId == null || areaId == 0) {
			return;
		}
		BaseOpmcEntityService opmcEntityService = null;
		if (AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaTypeId)) {
			opmcEntityService = new ObjAddSubAreaRecordEntityService();
		} else if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaTypeId)) {
			opmcEntityService = new ObjGenAreaRecordEntityService();
		} else if (AssessRuleConstants.ATTACH_AREA_PK.equals(areaTypeId)) {
			opmcEntityService = new ObjAttachAreaRecordEntityService();
		}
		if (opmcEntityService != null) {
			QFilter deleteFilter = new QFilter("flowrutask", "=", taskId);
			QFilter areaFilter = new QFilter("area", "=", areaId);
			deleteFilter.and(areaFilter);
			opmcEntityService.deleteByFilter(new QFilter[]{deleteFilter});
		}
	}
	
	/**
	 * 判断任务对应的总分汇总信息是否存在
	 *
	 * @param taskId
	 * @return
	 */
	public boolean isExistsSumAreaRecordByTaskId(Long taskId) {
		// The total-score summary is keyed only by task, since there is one per task rather than
		// one per area.
		if (taskId == null || taskId == 0) {
			return false;
		}
		QFilter deleteFilter = new QFilter("flowrutask", "=", taskId);
		return new ObjSumAreaRecordEntityService().isExists(new QFilter[]{deleteFilter});
	}
	
	/**
	 * 删除任务对应的总分汇总记录
	 *
	 * @param taskId
	 */
	public void deleteSumAreaRecordByTaskId(Long taskId) {
		// A null or zero task ID returns without deleting.
		if (taskId == null || taskId == 0) {
			return;
		}
		QFilter deleteFilter = new QFilter("flowrutask", "=", taskId);
		new ObjSumAreaRecordEntityService().deleteByFilter(new QFilter[]{deleteFilter});
	}
	
	/**
	 * 保存总分汇总结果数据
	 *
	 * @param sumRecordDy 数据实体
	 */
	public void saveSumAreaRecord(DynamicObject sumRecordDy) {
		// Null input is ignored rather than passed to saveOne.
		if (sumRecordDy == null) {
			return;
		}
		
		new ObjSumAreaRecordEntityService().saveOne(sumRecordDy);
	}


	/**
	 * 删除任务和领域实例, 对应的加减分汇总记录
	 *
	 * @param taskId
	 * @param areaId
	 */
	public void deleteAddSubAreaRecordByTaskAndAreaId(Long taskId, Long areaId) {
		// Plus/minus-only variant of deleteAreaRecordByTaskAndAreaId; it needs no area-type
		// argument.
		if (taskId == null || taskId == 0 || areaId == null || areaId == 0) {
			return;
		}
		QFilter deleteFilter = new QFilter("flowrutask", "=", taskId);
		QFilter areaFilter = new QFilter("area", "=", areaId);
		deleteFilter.and(areaFilter);
		new ObjAddSubAreaRecordEntityService().deleteByFilter(new QFilter[]{deleteFilter});
	}
	
	/**
	 * 保存领域汇总结果数据, 按照领域类型保存, 分别为：
	 * 加减分、普通指标、附加指标
	 *
	 * @param areaRecord 领域汇总记录
	 * @param areaTypeId 领域类型ID
	 */
	public void saveAreaRecord(DynamicObject areaRecord, Long areaTypeId) {
		// Same type dispatch as the exists and delete methods. Nothing is saved when the type is
		// unmatched or the record is null.
		BaseOpmcEntityService opmcEntityService = null;
		if (AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaTypeId)) {
			opmcEntityService = new ObjAddSubAreaRecordEntityService();
		} else if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaTypeId)) {
			opmcEntityService = new ObjGenAreaRecordEntityService();
		} else if (AssessRuleConstants.ATTACH_AREA_PK.equals(areaTypeId)) {
			opmcEntityService = new ObjAttachAreaRecordEntityService();
		}
		if (opmcEntityService != null && areaRecord != null) {
			opmcEntityService.saveOne(areaRecord);
		}
	}
	
	/**
	 * 查询历史评估记录
	 *
	 * @param areaReg    领域类型
	 * @return
	 */
	public Map<Long, List<DynamicObject>> queryIndicatorEvalRecordHis(List<Long> indicatorIds, AreaRegEnum areaReg) {
		// Builds the evaluation history, oldest first, of each indicator across tasks.
		BaseOpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);
		QFilter indicatorFilter = new QFilter("indicator", "in", indicatorIds);
		// Only records of tasks in PROCESSED status count as history, so records of still-open
		// tasks are left out.
		QFilter taskFilter = new QFilter("flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
		// Sorting by node index, then role ID, then modify time orders records by flow position.
		// groupingBy with toList keeps that order inside each indicator's list.
		DynamicObject[] indRecordDys = indRecordEntity
				.query("id,indicator,flowrunode,flowrunode.iscrossnode,flowrurole,evaldesc,soe,modifier,modifytime,realfinishdate",
						new QFilter[]{taskFilter, indicatorFilter}
						, "flowrunode.index asc, flowrurole.id asc, modifytime asc");
		//按照指标ID分组
		Map<Long, List<DynamicObject>> recordByIndicatorMap = Arrays.stream(indRecordDys)
				.collect(Collectors.groupingBy(indRecord -> indRecord.getLong("indicator"), Collectors.toList()));
		return recordByIndicatorMap;
	}
	
	/**
	 * 查询历史评估记录
	 *
	 * @param areaReg    领域类型
	 * @return
	 */
	public Map<Long, List<DynamicObject>> queryIndicatorEvalRecordHisDesc(List<Long> indicatorIds, AreaRegEnum areaReg) {
		// Newest-first variant that also reads the task ID and the modifier's name and picture.
		BaseOpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);
		QFilter indicatorFilter = new QFilter("indicator", "in", indicatorIds);
		QFilter taskFilter = new QFilter("flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
		DynamicObject[] indRecordDys = indRecordEntity
				.query("id,indicator,flowrutask.id,flowrunode,flowrunode.iscrossnode, flowrurole,evaldesc,soe,modifier,"
						+ "modifier.name,modifier.picturefield,modifytime,realfinishdate",
						new QFilter[]{taskFilter, indicatorFilter}
						, "modifytime desc");
		//按照指标ID分组
		Map<Long, List<DynamicObject>> recordByIndicatorMap = Arrays.stream(indRecordDys)
				.collect(Collectors.groupingBy(indRecord -> indRecord.getLong("indicator"), Collectors.toList()));
		return recordByIndicatorMap;
	}

	/**
	 * Each of these delegates creates a fresh service per call and keeps no state.
	 */
	public BigDecimal queryTaskWeight(Long taskId) {
		return new FlowRunSupDomainService().queryTaskWeight(taskId);
	}

	public DynamicObject queryExecuteScheme(long pkId) {
		// A zero key returns null at once instead of querying.
		if (pkId == 0) {
			return null;
		}
		return new ExecuteSchemeEntityService().queryOne(pkId);
	}

	/**
	 * Unlike queryExecuteScheme, a zero key is still passed on to the query.
	 */
	public DynamicObject queryExecuteAssessForm(long pkId) {
		return new AssessFormEntityService().queryOne(pkId);
	}

	/**
	 * Grades a score against an assess form's levels, using AssessFormDomainService.
	 */
	public String calculateLevel(Long assessFormId,BigDecimal ose){
		return new AssessFormDomainService().calculateLevel(assessFormId,ose);
	}

	public DynamicObject processTaskAndGetTask(Long taskId) {
		return new FlowRuProcDomainService().processTaskAndGetTask(taskId);
	}

	public boolean processTask(Long taskId) {
		return new FlowRuProcDomainService().processTask(taskId);
	}

	/**
	 * 指标信息数据同步, 指标已实达成、完成说明和指标自定义字段的同步
	 *
	 * @param recordEntry      评分记录
	 * @param areaReg          领域类型
	 * @param excludeIndicatorIds 不需要同步的指标id
	 */
	public void syncIndicatorInfo(DynamicObjectCollection recordEntry, AreaRegEnum areaReg, List<Long> excludeIndicatorIds) {
		// Copies the results entered in the evaluation records back onto the indicator entities,
		// then saves those entities.
		BaseOpmcEntityService indicatorEntity = AREA_INDICATOR_ENTITY_MAP.get(areaReg);
		//Key是指标id, Value是评估记录
		Map<Long, DynamicObject> recordMapOfIndicator = recordEntry.stream()
				.collect(Collectors.toMap(record -> record.getLong("indicator.id"), Function.identity(), (v1, v2) -> v2));
		// The fields read must match the fields set below, so each area type has its own list.
		String selectFields = "qualityres, realfinishdate, finishdesc";
		if (AreaRegEnum.NORM_INDCTR_AREA == areaReg) {
			selectFields = "qualityres, realfinishdate, finishdesc,customfield1,customfield2,customfield3,customfield4,customfield5";
		} else if (AreaRegEnum.ATTACH_AREA == areaReg) {
			selectFields = "realfinishdate,customfield";
		} else {
			selectFields = "qualityres, realfinishdate, finishdesc";
		}
		//查询指标信息
		Set<Long> indicatorIdSet = recordMapOfIndicator.keySet();
		// keySet() is a view of the map. removeAll therefore drops those entries from
		// recordMapOfIndicator, and the query leaves out excluded indicators.
		if (excludeIndicatorIds != null) {
			indicatorIdSet.removeAll(excludeIndicatorIds);
		}
		// Every queried indicator ID comes from the map's keys, so the record lookup below finds a
		// match for each row returned.
		QFilter idFilter = new QFilter("id", "in", indicatorIdSet);
		DynamicObject[] indicators = indicatorEntity.query(selectFields, new QFilter[]{idFilter});
		for (DynamicObject indicator : indicators) {
			// Normal-indicator areas copy the result, date, description and five custom fields.
			// Attach copies the date and one custom field. Other types copy the result, date and
			// description.
			DynamicObject record = recordMapOfIndicator.get(indicator.getLong("id"));
			//同步已实达成、完成情况说明和自定义字段
			if (AreaRegEnum.NORM_INDCTR_AREA == areaReg) {
				indicator.set("qualityres", record.get("qualityres"));
				indicator.set("realfinishdate", record.get("realfinishdate"));
				indicator.set("finishdesc", record.get("finishdesc"));
				indicator.set("customfield1", record.get("customfield1"));
				indicator.set("customfield2", record.get("customfield2"));
				indicator.set("customfield3", record.get("customfield3"));
				indicator.set("customfield4", record.get("customfield4"));
				indicator.set("customfield5", record.get("customfield5"));
			} else if (AreaRegEnum.ATTACH_AREA == areaReg) {
				//同步实际完成日期和自定义字段
				indicator.set("realfinishdate", record.get("realfinishdate"));
				indicator.set("customfield", record.get("customfield"));
			} else {
				indicator.set("qualityres", record.get("qualityres"));
				indicator.set("realfinishdate", record.get("realfinishdate"));
				indicator.set("finishdesc", record.get("finishdesc"));
			}
		}
		// All changed indicators are saved in one call.
		indicatorEntity.save(indicators);
	}

	/**
	 * 查询当前节点是否是第一个节点第一个角色(且根据节点顺序判断第一个节点, 而非根据节点流顺序),
	 * 注意：节点流转过程中可能会出现跨角色节点, 即第一个节点可能会有多个角色创建了任务
	 *
	 * @param taskId 当前任务ID
	 * @return
	 */
	public boolean queryIsFirstNodeAndRole(Long taskId) {
		// True only when the task sits on the first node and its role is that node's first role; a
		// task that cannot be found is treated as first.
		DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(taskId);
		if (taskObj == null) {
			return true;
		}
		// A task not on the first node returns false before the role is checked.
		if (new FlowRunSupDomainService().queryIsFirstNode(taskId)) {
			long flowRuRoleId = taskObj.getLong("flowrurole.id");
			return isFirstRole(flowRuRoleId);
		}
		return false;
	}

	/**
	 * 查询当前任务前面的节点的所有角色
	 *
	 * @param flowRuRoleId 流任务角色实体ID
	 * @return
	 */
	public DynamicObject[] queryLessThanRoleSortRoles(Long flowRuRoleId) {
		// Roles ranked before the given role, as ordered by FlowRunSupDomainService.
		return new FlowRunSupDomainService().queryLessThanRoleSortRoles(flowRuRoleId);
	}

	/**
	 * 返回传入的角色是否是该节点第一个角色
	 *
	 * @param flowRuRoleId 流任务角色实体ID
	 * @return
	 */
	public boolean isFirstRole(Long flowRuRoleId) {
		return new FlowRunSupDomainService().isFirstRole(flowRuRoleId);
	}

	/**
	 * 查询当前任务前面的非跨角色节点的所有角色
	 *
	 * @param flowRuRoleId 流任务角色实体ID
	 * @return
	 */
	public DynamicObject[] queryLessThanRoleSortNotCrossRoles(Long flowRuRoleId) {
		// Same as queryLessThanRoleSortRoles, minus cross-role nodes.
		return new FlowRunSupDomainService().queryLessThanNotCrossRoleSortRoles(flowRuRoleId);
	}

	public Long queryLastTaskIdByRoleIds(List<Long> ruRoleIds) {
		// A null or empty role list yields null without asking the workflow service.
		if (ruRoleIds == null || ruRoleIds.isEmpty()) {
			return null;
		}
		// Returns the ID of the last task created by any of the roles, or null if there is none.
		DynamicObject taskObj = new FlowRunSupDomainService().queryLastTaskByRoleIds(ruRoleIds);
		if (taskObj == null) {
			return null;
		}
		return taskObj.getLong("id");
	}


	public Long queryPreNodeLastTaskByTaskId(Long taskId) {
		// Resolves the previous node's last roles, then their last task; a null result means no
		// earlier task.
		List<Long> lastRoleIds = new FlowRunSupDomainService().queryPreNodeLastRole(taskId);
		DynamicObject taskObj = new FlowRunSupDomainService().queryLastTaskByRoleIds(lastRoleIds);
		if (taskObj == null) {
			return null;
		}
		return taskObj.getLong("id");
	}

	public Long queryPreNotCrossNodeLastTaskByTaskId(Long taskId) {
		// Like queryPreNodeLastTaskByTaskId, but cross-role nodes are skipped when the previous
		// node is resolved.
		List<Long> lastRoleIds = new FlowRunSupDomainService().queryPreNotCrossNodeLastRole(taskId);
		DynamicObject taskObj = new FlowRunSupDomainService().queryLastTaskByRoleIds(lastRoleIds);
		if (taskObj == null) {
			return null;
		}
		return taskObj.getLong("id");
	}


	/**
	 * The map comes straight from FlowRunSupDomainService; its keys and values are whatever
	 * queryPreNodeLastRoleMap defines.
	 */
	public Map<Long, Long> queryPreNodeLastRoleMap(Long taskId) {
		Map<Long,Long> roleDefMap = new FlowRunSupDomainService().queryPreNodeLastRoleMap(taskId);
		return roleDefMap;
	}


	public Map<Long, Long> queryPreNotCrossNodeLastRoleMap(Long taskId) {
		Map<Long,Long> roleDefMap = new FlowRunSupDomainService().queryPreNotCrossNodeLastRoleMap(taskId);
		return roleDefMap;
	}

	/**
	 * 查询前面流程中有效评估的指标评分记录, 如果查询不到, 说明是第一次评估或者评估流程出现错误
	 *
	 * @param taskId   当前任务ID
	 * @param areaReg  活动和活动指标领域定义实体
	 * @return
	 */
	public Map<Long, DynamicObject> queryIndicatorEvalRecordOfPreRoleLastTask(Long taskId, AreaRegEnum areaReg) {
		// Finds the most recent finished task from earlier in the flow and returns its records
		// keyed by indicator. An empty map means first evaluation or a broken flow.
		if (areaReg == null) {
			return new HashMap<>(16);
		}
		// A missing task returns an empty map rather than null.
		DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(taskId);
		Map<Long, DynamicObject> indEvalRecordMap = new HashMap<>(16);
		if (taskObj == null) {
			return indEvalRecordMap;
		}
		//1、查询排序号小于当前角色的所有角色
		//2、查询小于排序号角色所发出的已经完成的,且最新的
		long flowRuRoleId = taskObj.getLong("flowrurole.id");
		// First source: roles ranked before the current one, read from the task's flowrurole.id.
		DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
		// With no earlier roles, the method falls back to the previous node's last task.
		if (roles == null || roles.length == 0) {
			Long lastTaskIdOfFinish = queryPreNodeLastTaskByTaskId(taskId);
			if (lastTaskIdOfFinish != null) {
				//3.查询指标的有效评分记录, 并以指标ID分组存入Map集合
				indEvalRecordMap = queryIndicatorEvalRecord(lastTaskIdOfFinish, areaReg);
			}
			// Both paths turn a null result into an empty map, so callers never get null.
			return indEvalRecordMap == null ? new HashMap<>(16) : indEvalRecordMap;
		}
		// Narrows the earlier roles to those with the highest sort among them, then takes the last
		// task they created.
		List<Long> maxOverSortRoleList = getMaxOverSortRoleList(roles);
		//其次, 查询前面节点中, 排序号最大的角色
		Long lastTaskIdOfFinish = queryLastTaskIdByRoleIds(maxOverSortRoleList);
		// When those roles have no task yet, the empty map made above is returned.
		if (lastTaskIdOfFinish != null) {
			//3.查询指标的有效评分记录, 并以指标ID分组存入Map集合
			indEvalRecordMap = queryIndicatorEvalRecord(lastTaskIdOfFinish, areaReg);
		}
		return indEvalRecordMap == null ? new HashMap<>(16) : indEvalRecordMap;
	}

/*
 * Works out which earlier task an evaluation workflow task should take results from, and loads
 * indicator evaluation records, custom area instances, indicators and process permission settings
 * for evaluation objects. The previous-role lookups share one pattern. They read the task and take
 * its run role ("flowrurole.id"), then fetch the lower-sorted roles, in a cross or non-cross
 * variant. With no such roles they fall back to the previous node. Otherwise they keep the roles
 * that share the first role's turnoversort, may narrow these by a node role configuration flag
 * (score-next, grade-next or evaluate-next), and ask for the last finished task of the remaining
 * run roles. Indicator and record services are looked up per AreaRegEnum in the two maps, so each
 * area in use needs an entry in them. The remaining methods wrap entity service queries or
 * deletes, creating a new service on each call.
 */
/*
 * Apart from the two area-keyed service maps it holds no state; every collaborating service is
 * created inside the method that uses it.
 */
    ///////////////////////////////////////////////////////////////////////
    //                       查询领域                                    //
    ///////////////////////////////////////////////////////////////////////

    /**
     * 查询上一角色的上一节点最后一个完成的任务（不含交叉）的指标评估记录
     *
     * @param taskId      任务ID
     * @param areaRegEnum 领域区域
     * @return 指标评估记录
     */
    public Map<Long, DynamicObject> queryIndicatorEvalRecordOfPreRoleLastTaskNotCross(Long taskId,
        AreaRegEnum areaRegEnum)
    {
        // A null area gives a new empty map before any query runs, and an unknown task also gives
        // an empty map.
        if (areaRegEnum == null) return new HashMap<>(16);
        DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(taskId);
        Map<Long, DynamicObject> indEvalRecordMap = new HashMap<>(16);
        if (taskObj == null) return indEvalRecordMap;

        // The task's run role is the anchor: all lower-sorted roles are found relative to it,
        // using the non-cross role query.
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        // 找到流程角色中低于当前流程角色的角色
        DynamicObject[] roles = this.queryLessThanRoleSortNotCrossRoles(flowRuRoleId);
        Long lastTaskIdOfFinish = null;
        // With no lower roles, the previous non-cross node is used instead, and its last finished
        // task goes straight to the record lookup without any role filtering.
        if (roles == null || roles.length == 0)
        {
            // 如果上一角色为空，则查询上一节点最后一个完成任务
            lastTaskIdOfFinish = this.queryPreNotCrossNodeLastTaskByTaskId(taskId);
            if (lastTaskIdOfFinish != null)
            {
                indEvalRecordMap = this.queryIndicatorEvalRecord(lastTaskIdOfFinish, areaRegEnum);
            }
        } else
        {
            //TODO 这里需要确定一下低于当前人员序列的角色范围，因为是求前一角色的最后一个任务，
            List<Long> maxOverSortRoleList = getMaxOverSortRoleList(roles);
            // 查询一下这几个角色对应的最后完成的任务
            lastTaskIdOfFinish = this.queryLastTaskIdByRoleIds(maxOverSortRoleList);
            // If none of these roles has a finished task, the empty map set up above is returned.
            if (lastTaskIdOfFinish != null)
            {
                indEvalRecordMap = this.queryIndicatorEvalRecord(lastTaskIdOfFinish, areaRegEnum);
            }
        }
        // Callers never receive null, even if the record lookup itself returns null.
        return indEvalRecordMap == null ? new HashMap<>(16) : indEvalRecordMap;
    }

    /**
     * 查询上一角色的最后一个任务记录
     *
     * @param taskId      任务ID
     * @param areaRegEnum 领域区域
     * @return 指标评估记录
     */
    public Map<Long, DynamicObject> queryIndicatorEvalScoreRecordOfPreRoleLastTask(Long taskId,
        AreaRegEnum areaRegEnum)
    {

        // The null handling matches the non-cross variant, but lower roles come from
        // queryLessThanRoleSortRoles, which includes cross roles. Every candidate set is also
        // narrowed to score-next roles before a task is chosen.
        if (areaRegEnum == null) return new HashMap<>(16);
        DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(taskId);
        Map<Long, DynamicObject> indEvalRecordMap = new HashMap<>(16);
        if (taskObj == null) return indEvalRecordMap;
        long flowRuRoleId = taskObj.getLong("flowrurole.id");

        DynamicObject[] roles = this.queryLessThanRoleSortRoles(flowRuRoleId);
        if (roles == null || roles.length == 0)
        {
            // 如果上一角色为空，则查询上一节点最后一个完成任务对应的角色
            Map<Long, Long> roleMap = this.queryPreNodeLastRoleMap(taskId);
            // Previous-node roles arrive as a map from definition role id to run role id, the
            // shape that queryIndicatorEvalRecord(Map, AreaRegEnum) expects.
            indEvalRecordMap = this.queryIndicatorEvalRecord(roleMap, areaRegEnum);
        } else
        {
            //TODO 这里需要确定一下低于当前人员序列的角色范围，因为是求前一角色的最后一个任务，
            Map<Long, Long> sortRoleMap = new HashMap<>(16);
            DynamicObject maxSortRole = null;
            for (DynamicObject role : roles)
            {
                if (role == null)
                {
                    continue;
                }
                // The first non-null role becomes the reference and is never replaced, so the
                // result depends on the array order: sorts [2, 3, 3] keep only the first role.
                if (maxSortRole == null)
                {
                    maxSortRole = role;
                }

                int turnOverSort = role.getInt("turnoversort");
                int maxTurnOverSort = maxSortRole.getInt("turnoversort");
                if (maxTurnOverSort == turnOverSort)
                {
                    // If two roles share a definition role id, the later run role id overwrites
                    // the earlier one.
                    sortRoleMap.put(role.getLong("flowdefrole.id"), role.getLong("id"));
                }
            }
            // 查询一下这几个角色对应的最后完成的任务

            indEvalRecordMap = this.queryIndicatorEvalRecord(sortRoleMap, areaRegEnum);
        }
        return indEvalRecordMap == null ? new HashMap<>(16) : indEvalRecordMap;
    }

    /**
     * 查询上一角色的最后一个任务记录（不含交叉）
     *
     * @param taskId      任务ID
     * @param areaRegEnum 领域区域
     * @return 指标评估记录
     */
    public Map<Long, DynamicObject> queryIndEvalScoreRecordOfPreRoleLastTaskNotCross(Long taskId,
        AreaRegEnum areaRegEnum)
    {

        // Non-cross twin of queryIndicatorEvalScoreRecordOfPreRoleLastTask: both the lower-role
        // query and the previous-node fallback leave out cross roles.
        if (areaRegEnum == null) return new HashMap<>(16);
        DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(taskId);
        Map<Long, DynamicObject> indEvalRecordMap = new HashMap<>(16);
        if (taskObj == null) return indEvalRecordMap;
        long flowRuRoleId = taskObj.getLong("flowrurole.id");

        DynamicObject[] roles = this.queryLessThanRoleSortNotCrossRoles(flowRuRoleId);
        if (roles == null || roles.length == 0)
        {
            // 如果上一角色为空，则查询上一节点最后一个完成任务对应的角色
            Map<Long, Long> roleMap = this.queryPreNotCrossNodeLastRoleMap(taskId);
            indEvalRecordMap = this.queryIndicatorEvalRecord(roleMap, areaRegEnum);
        } else
        {
            //TODO 这里需要确定一下低于当前人员序列的角色范围，因为是求前一角色的最后一个任务，
            Map<Long, Long> sortRoleMap = new HashMap<>(16);
            DynamicObject maxSortRole = null;
            for (DynamicObject role : roles)
            {
                if (role == null)
                {
                    continue;
                }
                if (maxSortRole == null)
                {
                    maxSortRole = role;
                }
                int turnOverSort = role.getInt("turnoversort");
                int maxTurnOverSort = maxSortRole.getInt("turnoversort");
                if (maxTurnOverSort == turnOverSort)
                {
                    sortRoleMap.put(role.getLong("flowdefrole.id"), role.getLong("id"));
                }
            }
            // 查询一下这几个角色对应的最后完成的任务
            indEvalRecordMap = this.queryIndicatorEvalRecord(sortRoleMap, areaRegEnum);
        }
        return indEvalRecordMap == null ? new HashMap<>(16) : indEvalRecordMap;
    }

    /**
     * Keeps only the roles whose node role configuration has isscorenext set, then loads the
     * records of their last finished task. In the input map the keys are definition role ids and
     * the values are run role ids.
     */
    private Map<Long, DynamicObject> queryIndicatorEvalRecord(Map<Long, Long> sortRoleMap, AreaRegEnum areaRegEnum)
    {
        Map<Long, DynamicObject> indEvalRecordMap = new HashMap<>(16);
        Set<Long> defRoleIdSet = sortRoleMap.keySet();

        // 找到本节点中计分的角色
        List<Long> scoreNextRoleIdList = new ArrayList<>(10);
        // The configuration map is keyed by definition role id, which is why next.getKey() is used
        // to look up the run role in sortRoleMap.
        Map<Long, NodeRoleConfigBo> roleConfigBoMap = new FlowRunSupDomainService().queryNodeRoleConfigByTask(defRoleIdSet);
        if (roleConfigBoMap != null)
        {
            Iterator<Map.Entry<Long, NodeRoleConfigBo>> iterator = roleConfigBoMap.entrySet().iterator();
            while (iterator.hasNext())
            {
                Map.Entry<Long, NodeRoleConfigBo> next = iterator.next();
                if (next == null)
                {
                    continue;
                }
                NodeRoleConfigBo roleConfigBo = next.getValue();
                if (roleConfigBo == null)
                {
                    continue;
                }
                Boolean isScoreNext = roleConfigBo.getIsscorenext();
                // Only Boolean.TRUE selects a role; a null flag counts as false.
                if (isScoreNext != null && isScoreNext)
                {
                    scoreNextRoleIdList.add(sortRoleMap.get(next.getKey()));
                }
            }
        }

        // 查询一下这几个角色对应的最后完成的任务
        Long lastTaskIdOfFinish = this.queryLastTaskIdByRoleIds(scoreNextRoleIdList);
        if (lastTaskIdOfFinish != null)
        {
            indEvalRecordMap = this.queryIndicatorEvalRecord(lastTaskIdOfFinish, areaRegEnum);
        }
        // Returns an empty map, not null, when no finished task is found.
        return indEvalRecordMap;
    }

    /**
     * Collects the run role ids (field "id") of every role whose turnoversort equals that of the
     * first non-null role; null entries are skipped, but the array itself is iterated without a
     * null check.
     */
    private List<Long> getMaxOverSortRoleList(DynamicObject[] roles)
    {
        List<Long> maxRoleList = new ArrayList<>(10);
        //TODO 这里需要确定一下低于当前人员序列的角色范围，因为是求前一角色的最后一个任务，
        DynamicObject maxSortRole = null;
        for (DynamicObject role : roles)
        {
            if (role == null)
            {
                continue;
            }
            if (maxSortRole == null)
            {
                maxSortRole = role;
            }
            int turnOverSort = role.getInt("turnoversort");
            int maxTurnOverSort = maxSortRole.getInt("turnoversort");
            // Each role is compared for equality with the first role's sort; this is not a running
            // maximum. For example, sorts [3, 2, 3] give the first and third ids.
            if (maxTurnOverSort == turnOverSort)
            {
                maxRoleList.add(role.getLong("id"));
            }
        }
        return maxRoleList;
    }

    /**
     * Selects the same roles as getMaxOverSortRoleList, but returns a map from definition role id
     * to run role id so callers can check each definition's node role configuration.
     */
    private Map<Long, Long> getMaxOverSortRoleMap(DynamicObject[] roles)
    {
        Map<Long, Long> ruRoleMap = new HashMap<>(16);
        //TODO 这里需要确定一下低于当前人员序列的角色范围，因为是求前一角色的最后一个任务，
        DynamicObject maxSortRole = null;
        for (DynamicObject role : roles)
        {
            if (role == null)
            {
                continue;
            }
            if (maxSortRole == null)
            {
                maxSortRole = role;
            }
            int turnOverSort = role.getInt("turnoversort");
            int maxTurnOverSort = maxSortRole.getInt("turnoversort");
            if (maxTurnOverSort == turnOverSort)
            {
                // Two roles with the same definition role id collapse into one entry, and the
                // later run role wins.
                ruRoleMap.put(role.getLong("flowdefrole.id"), role.getLong("id"));
            }
        }
        return ruRoleMap;
    }


    ///////////////////////////////////////////////////////////////////////
    //           实例查询                                                //
    ///////////////////////////////////////////////////////////////////////

    /**
     * 查询评估对象的各评估载体的实例所有分数内容
     *
     * @param areaInstanceIds 领域实例ID集合
     */
    public DynamicObject[] queryGenInstance(Set<Long> areaInstanceIds)
    {

        // Loads only the area score, area weight, forced type and each entry's indicator score and
        // weight, for every instance id in the set.
        QFilter idFilter = new QFilter("id", "in", areaInstanceIds);
        return new ObjGenAreaInsEntityService().query(
            "areascore, areaweight, forcedtype, entryentity.indctrscore, entryentity.weight", new QFilter[]{idFilter});
    }

    /**
     * 查询评估对象最新的自定义领域实例
     *
     * @param objId 评估对象
     */
    public DynamicObject queryLastCustomAreaRecordByObj(Long objId)
    {

        // Rows are sorted newest first and read with queryOne, so the result is the object's
        // latest instance for any area configuration.
        QFilter objIdFilter = new QFilter("actevalobj", "=", objId);
        return new ObjCustomAreaInsEntityService().queryOne("id", new QFilter[]{objIdFilter}, "createtime desc");
    }

    /**
     * 查询评估对象最新的自定义领域实例
     *
     * @param objId       评估对象
     * @param areaConfId  自定义区域配置ID
     */
    public DynamicObject queryLastCustomAreaRecordByObj(Long objId, Long areaConfId)
    {

        QFilter objIdFilter = new QFilter("actevalobj", "=", objId);
        QFilter confFilter = new QFilter("areaconf", "=", areaConfId);
        DynamicObject dynamicObject =
            new ObjCustomAreaInsEntityService().queryOne("id", new QFilter[]{objIdFilter, confFilter}, "createtime desc");
        // A config with no instance does not give null while the object has any custom area
        // instance; the newest instance of any config is returned instead.
        if (dynamicObject == null) // 按区域配置查不到时，只按评估对象查
        {
            dynamicObject = this.queryLastCustomAreaRecordByObj(objId);
        }
        return dynamicObject;
    }

    /**
     * 查询评估对象的自定义领域实例集合，每个区域配置取最新一条
     *
     * @param evalObjId 评估对象ID
     */
    public Map<Long, DynamicObject> queryLastestCustomAreaRecordByEvalObjId(Long evalObjId)
    {
        // Keyed by area configuration id; each value is the newest instance for that
        // configuration.
        Map<Long, DynamicObject> areaConfRecordMap = new HashMap<>(16);
        QFilter objIdFilter = new QFilter("actevalobj", "=", evalObjId);
        DynamicObject[] customAreaRecords =
            new ObjCustomAreaInsEntityService().query("id, areaconf", new QFilter[]{objIdFilter},
                "createtime desc");
        // Rows arrive newest first, so the first row seen for each configuration wins; for
        // example, rows (A, t3), (B, t2), (A, t1) give A→t3 and B→t2.
        for (DynamicObject customAreaRecord : customAreaRecords)
        {
            long areaconfId = customAreaRecord.getLong("areaconf");
            if (!areaConfRecordMap.containsKey(areaconfId))
            {
                areaConfRecordMap.put(areaconfId, customAreaRecord);
            }
        }
        return areaConfRecordMap;
    }


    /**
     * 查询领域专用指标
     *
     * @param areaRegId        区域设置
     * @param areaInsId        区域设置实例
     * @param isCrossEvaluate  是否交叉评估
     * @param areaRegIndicaMap 区域设置实例对应的交叉指标ID
     * @return 是否存在指标
     */
    public boolean queryObjIndicatorAreaEntry(Long areaRegId, Long areaInsId, Boolean isCrossEvaluate,
        Map<Long, List<Long>> areaRegIndicaMap)
    {
        // The area id selects the indicator entity service, so an area with no entry in
        // AREA_INDICATOR_ENTITY_MAP cannot be queried here.
        AreaRegEnum areaReg = AreaRegEnum.get(areaRegId);
        BaseOpmcEntityService indicatorEntity = this.AREA_INDICATOR_ENTITY_MAP.get(areaReg);
        QFilter filter = new QFilter("instanceid", "=", areaInsId);
        // Only Boolean.TRUE switches to cross indicators; null or false queries every indicator of
        // the instance.
        if (isCrossEvaluate != null && isCrossEvaluate)   // 交叉评估的查询，取交叉指标
        {
            List<Long> indicaIds = new ArrayList<>(10);
            if (areaRegIndicaMap != null)
            {
                // The map is keyed by area instance id, not by area reg id; a null map or a
                // missing entry leaves the id list empty.
                indicaIds = areaRegIndicaMap.get(areaInsId) == null ?
                    new ArrayList<>(10) : areaRegIndicaMap.get(areaInsId);
            }
            QFilter idFilter = new QFilter("id", "in", indicaIds);
            filter.and(idFilter);
        }
        // Only ids are loaded, because the result depends only on whether any row matches.
        DynamicObject[] cols = indicatorEntity.query("id", new QFilter[]{filter});
        return cols.length > 0;
    }



    /**
     * 查询上一个角色序列的最后一个任务
     *
     * @param taskId 任务ID
     * @return 任务ID
     */
    public Long queryPreRoleLastTask(Long taskId)
    {
        // Returns null for an unknown task. Otherwise it chooses a task as
        // queryIndicatorEvalRecordOfPreRoleLastTaskNotCross does, but uses the role query that
        // includes cross roles and returns only the task id.
        DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(taskId);
        if (taskObj == null) return null;
        long flowRuRoleId = taskObj.getLong("flowrurole.id");

        // 找到流程角色中低于当前流程角色的角色
        DynamicObject[] roles = this.queryLessThanRoleSortRoles(flowRuRoleId);
        Long lastTaskIdOfFinish = null;
        // With no lower roles, the previous node's last finished task is returned directly.
        if (roles == null || roles.length == 0)
        {
            // 如果上一角色为空，则查询上一节点最后一个完成任务
            lastTaskIdOfFinish = this.queryPreNodeLastTaskByTaskId(taskId);
            return lastTaskIdOfFinish;
        } else  // 取当前角色序列大的，查找对应的最后一个任务记录
        {

            //TODO 这里需要确定一下低于当前人员序列的角色范围，因为是求前一角色的最后一个任务，
            List<Long> maxOverSortRoleList = this.getMaxOverSortRoleList(roles);
            // 查询一下这几个角色对应的最后完成的任务
            lastTaskIdOfFinish = this.queryLastTaskIdByRoleIds(maxOverSortRoleList);
            return lastTaskIdOfFinish;
        }

    }

    /**
     * 查询上一个角色序列的最后一个任务-不含交叉
     *
     * @param taskId 任务ID
     * @return 任务ID
     */
    public Long queryPreRoleOfNoCrossLastTask(Long taskId)
    {
        // Non-cross twin of queryPreRoleLastTask: both the lower-role query and the previous-node
        // fallback leave out cross roles.
        DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(taskId);
        if (taskObj == null) return null;
        long flowRuRoleId = taskObj.getLong("flowrurole.id");

        // 找到流程角色中低于当前流程角色的角色
        DynamicObject[] roles = this.queryLessThanRoleSortNotCrossRoles(flowRuRoleId);
        Long lastTaskIdOfFinish = null;
        if (roles == null || roles.length == 0)
        {
            // 如果上一角色为空，则查询上一节点最后一个完成任务
            lastTaskIdOfFinish = this.queryPreNotCrossNodeLastTaskByTaskId(taskId);
            return lastTaskIdOfFinish;
        } else  // 取当前角色序列大的，查找对应的最后一个任务记录
        {

            List<Long> maxOverSortRoleList = this.getMaxOverSortRoleList(roles);
            // 查询一下这几个角色对应的最后完成的任务
            lastTaskIdOfFinish = this.queryLastTaskIdByRoleIds(maxOverSortRoleList);
            return lastTaskIdOfFinish;
        }

    }

    /**
     * 通过评估活动获取执行方案ID
     *
     * @param activityId 评估活动ID
     * @return 执行方案ID
     */
    public Long queryExecuteSchemeByActivityID(Long activityId)
    {
        // Loads only the execution scheme reference of the activity with the given id.
        DynamicObject executeSchemeDy = new AssessActivityEntityService().queryOne("executescheme.id", new QFilter[]{new QFilter("id","=",activityId)});
        return executeSchemeDy.getLong("executescheme.id");
    }

    /**
     * 查询上一个角色序列的最后一个任务 且该角色的多人设置中设置 相同级别 等级递交为是
     *
     * @param taskId 任务ID
     * @return 任务ID
     */
    public Long queryPreRoleLastTaskOfNextGrade(Long taskId)
    {
        // A null task id returns null at once; the first role of the first node also returns null,
        // so such tasks never reach the role lookup.
        if (taskId == null) return null;

        boolean isFirstNodeAndRole = this.queryIsFirstNodeAndRole(taskId);
        if (isFirstNodeAndRole) return null;

        DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(taskId);
        long flowRuRoleId = taskObj.getLong("flowrurole.id");

        // 当前节点的【流程角色，定义节点，定义流程】
        // 找到 结点中低于当前流程角色的角色[1条]表中的上一任务
        DynamicObject[] roles = this.queryLessThanRoleSortRoles(flowRuRoleId);
        // With no lower role in this node, the last roles of the previous node are filtered
        // instead.
        if (roles == null || roles.length == 0)
        {
            // 上一角色，即上一节点的最后一个任务所对应的角色，最后对这一泛型节点任务进行判断
            Map<Long, Long> roleMap = this.queryPreNodeLastRoleMap(taskId);
            return this.getNextGradleLastTaskId(roleMap);
        } else
        {
            // Keeps the roles that share the first role's sort, keyed by definition role, so that
            // their grade-next flag can be checked.
            Map<Long, Long> sortRoleDefMap = this.getMaxOverSortRoleMap(roles);
            return this.getNextGradleLastTaskId(sortRoleDefMap);
        }
    }

    /**
     * Keeps the run roles whose node role configuration has isgradenext set to TRUE, then returns
     * the last finished task among them.
     */
    private Long getNextGradleLastTaskId(Map<Long, Long> sortRoleDefMap)
    {
        Set<Long> defRoleIdSet = sortRoleDefMap.keySet();

        // 找到本节点中等级递交的角色
        List<Long> nextRuRoleIdList = new ArrayList<>(10);
        Map<Long, NodeRoleConfigBo> roleConfigBoMap = new FlowRunSupDomainService().queryNodeRoleConfigByTask(defRoleIdSet);
        if (roleConfigBoMap != null)
        {
            Iterator<Map.Entry<Long, NodeRoleConfigBo>> iterator = roleConfigBoMap.entrySet().iterator();
            while (iterator.hasNext())
            {
                Map.Entry<Long, NodeRoleConfigBo> next = iterator.next();
                if (next == null)
                {
                    continue;
                }
                NodeRoleConfigBo roleConfigBo = next.getValue();
                if (roleConfigBo == null)
                {
                    continue;
                }
                Boolean isScoreNext = roleConfigBo.getIsgradenext();
                if (isScoreNext != null && isScoreNext)
                {
                    // Definition ids that have no run role in the input map are skipped, so null
                    // never enters the list.
                    Long ruRoleId = sortRoleDefMap.get(next.getKey());
                    if (ruRoleId != null)
                    {
                        nextRuRoleIdList.add(ruRoleId);
                    }
                }
            }
        }

        // 查询一下这几个角色对应的最后完成的任务
        Long lastTaskIdOfFinish = this.queryLastTaskIdByRoleIds(nextRuRoleIdList);
        return lastTaskIdOfFinish;
    }

    /**
     * 查询上一个角色序列的最后一个任务 且该角色的多人设置中设置 相同级别 参与评议为是
     *
     * @param taskId 任务ID
     * @return 任务ID
     */
    public Long queryPreRoleLastTaskOfNextEval(Long taskId)
    {
        // Follows the same steps as queryPreRoleLastTaskOfNextGrade; the only difference is that
        // the role filter checks the evaluate-next flag.
        if (taskId == null) return null;

        boolean isFirstNodeAndRole = this.queryIsFirstNodeAndRole(taskId);
        if (isFirstNodeAndRole) return null;

        DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(taskId);
        long flowRuRoleId = taskObj.getLong("flowrurole.id");

        // 当前节点的【流程角色，定义节点，定义流程】
        // 找到 结点中低于当前流程角色的角色[1条]表中的上一任务
        DynamicObject[] roles = this.queryLessThanRoleSortRoles(flowRuRoleId);
        if (roles == null || roles.length == 0)
        {
            // 上一角色，即上一节点的最后一个任务所对应的角色，最后对这一泛型节点任务进行判断
            Map<Long, Long> roleMap = this.queryPreNodeLastRoleMap(taskId);
            return this.getNextEvalLastTaskId(roleMap);
        } else
        {
            Map<Long, Long> sortRoleDefMap = this.getMaxOverSortRoleMap(roles);
            return this.getNextEvalLastTaskId(sortRoleDefMap);
        }
    }

    /**
     * Works like getNextGradleLastTaskId, but keeps the roles whose configuration has
     * isevaluatenext set to TRUE.
     */
    private Long getNextEvalLastTaskId(Map<Long, Long> sortRoleDefMap) {
        Set<Long> defRoleIdSet = sortRoleDefMap.keySet();

        // 找到本节点中参与评议的角色
        List<Long> nextRuRoleIdList = new ArrayList<>(10);
        Map<Long, NodeRoleConfigBo> roleConfigBoMap = new FlowRunSupDomainService().queryNodeRoleConfigByTask(defRoleIdSet);
        if (roleConfigBoMap != null)
        {
            Iterator<Map.Entry<Long, NodeRoleConfigBo>> iterator = roleConfigBoMap.entrySet().iterator();
            while (iterator.hasNext())
            {
                Map.Entry<Long, NodeRoleConfigBo> next = iterator.next();
                if (next == null)
                {
                    continue;
                }
                NodeRoleConfigBo roleConfigBo = next.getValue();
                if (roleConfigBo == null)
                {
                    continue;
                }
                Boolean isNext = roleConfigBo.getIsevaluatenext();
                if (isNext != null && isNext)
                {
                    Long ruRoleId = sortRoleDefMap.get(next.getKey());
                    if (ruRoleId != null)
                    {
                        nextRuRoleIdList.add(ruRoleId);
                    }
                }
            }
        }

        // 查询一下这几个角色对应的最后完成的任务
        Long lastTaskIdOfFinish = this.queryLastTaskIdByRoleIds(nextRuRoleIdList);
        return lastTaskIdOfFinish;
    }

    ///////////////////////////////////////////////////////////////////////
    //                         查询领域 end                              //
    ///////////////////////////////////////////////////////////////////////


    ///////////////////////////////////////////////////////////////////////
    //                         维护领域                                  //
    ///////////////////////////////////////////////////////////////////////

    /**
     * 查询指标
     *
     * @param indicatorId 指标Id
     * @param areaReg     领域区域
     * @return 指标实体DY
     */
    public DynamicObject queryIndicatorById(Long indicatorId, AreaRegEnum areaReg)
    {
        // Throws a NullPointerException when the area has no service in the map; a null areaReg
        // also throws, because ConcurrentHashMap rejects null keys.
        final BaseOpmcEntityService indicatorEntity = this.AREA_INDICATOR_ENTITY_MAP.get(areaReg);
        return indicatorEntity.queryOne(indicatorId);
    }

    /**
     * 查询指标承载着的评估记录
     *
     * @param indicatorId 指标Id
     * @param areaReg     领域区域
     * @return 评估记录实体数组
     */
    public DynamicObject[] queryEvalRecordByIndicator(Long indicatorId, AreaRegEnum areaReg)
    {
        // Sorted by node index and then by role turnoversort, so the records follow flow order.
        BaseOpmcEntityService recordEntity = this.IND_RECORD_ENTITY_MAP.get(areaReg);
        QFilter indicatorFilter = new QFilter("indicator", "=", indicatorId);
        DynamicObject[] recordDys = recordEntity.query("flowrutask.handler, flowrutask.taskstatus, flowrunode,"
                + " flowrurole,flowrutask.iscotask", new QFilter[]{indicatorFilter},
            "flowrunode.index asc, flowrurole.turnoversort asc");
        // Keeps only the records whose task status equals the PROCESSED code and which are not
        // co-tasks; the stream preserves the query's sort order.
        return Arrays.stream(recordDys).filter(
            recordDy -> HRStringUtils.equals(recordDy.getString("flowrutask.taskstatus"),
                FlowRuTaskStatusEnum.PROCESSED.getCode()) && !recordDy.getBoolean("flowrutask.iscotask"))
            .toArray(DynamicObject[]::new);
    }

    /**
     * 删除区域指标信息
     *
     * @param areaEntry 评估对象领域信息
     */
    public void deleteAreaIndicator(List<DynamicObject> areaEntry)
    {
        // Drops entries that belong to the custom area; the enum's key is compared with the
        // entry's boxed area id.
        List<DynamicObject> areaList = areaEntry.stream().filter(areaInfo -> !AreaRegEnum.CUSTOM_AREA.getAreaPkId()
            .equals(areaInfo.getLong("areareg.id"))).collect(Collectors.toList());
        // Nothing is deleted when the list is empty or every entry is a custom area entry.
        if (ObjectUtils.isEmpty(areaList))
        {
            return;
        }

        for (DynamicObject areaInfo : areaList)
        {
            Long areaRegId = areaInfo.getLong("areareg.id");   // 领域区域
            long areaInstId = areaInfo.getLong("areains");     // 领域设置实例
            AreaRegEnum areaRegEnum = AreaRegEnum.get(areaRegId);
            final BaseOpmcEntityService indicatorEntity = this.AREA_INDICATOR_ENTITY_MAP.get(areaRegEnum);
            // Deletes every indicator row of this area instance; an instance that appears twice is
            // simply deleted again.
            indicatorEntity.deleteByFilter(new QFilter[]{new QFilter("instanceid", "=", areaInstId)});
        }
    }

    ///////////////////////////////////////////////////////////////////////
    //                    维护领域  end                                  //
    ///////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////
    //              查询实体内容的配置                                   //
    ///////////////////////////////////////////////////////////////////////

    /**
     * 查询当前内容区域
     *
     * @param permSettingId 过程权限设置id
     * @param defNodeId     流程记录节点定义
     * @param areaConfigIds 内容区id
     * @return 内容区域
     */
    public List<ContentAreaEntryEvaDto> queryProcessPermSettingByKeyField(Long permSettingId, Long defNodeId,
        List<Long> areaConfigIds)
    {
        // Delegates to a new permission setting service; any filtering by area configuration
        // happens in that service.
        return new ObjProcessPermSettingEntityService().queryProcessPermSettingByKeyField(permSettingId, defNodeId,
            areaConfigIds);
    }

    /**
     * 查询当前流程定义节点ID当前内容权限
     *
     * @param permSettingIds 过程权限设置Id
     * @param nodeDefIdList  流程定义节点ID
     * @return 内容权限
     */
    public Map<Long, List<ContentAreaEntryEvaDto>> queryProcessPermSettingByKeyFieldNew(List<Long> permSettingIds,
        List<Long> nodeDefIdList)
    {
        // Batch form that covers several permission settings and definition nodes in one call; the
        // service decides the map's keys.
        return new ObjProcessPermSettingEntityService().queryProcessPermSettingByKeyFieldNew(permSettingIds,
            nodeDefIdList);
    }

    /**
     * 查询当前流程定义节点ID当前内容权限
     *
     * @param permSettingId 过程权限设置Id
     * @param nodeDefId     流程定义节点ID
     * @return 内容权限
     */
    public List<ContentAreaEntryEvaDto> queryProcessPermSettingByKeyFieldNew(Long permSettingId, Long nodeDefId)
    {
        // Single-setting, single-node form of the batch query above.
        return new ObjProcessPermSettingEntityService().queryProcessPermSettingByKeyFieldNew(permSettingId, nodeDefId);
    }


    /**
     * 查询当前节点权限范围
     *
     * @param permSettingId 过程权限设置id
     * @param defNodeId     流程记录节点定义
     * @return 权限范围
     */
    public Map<String, Object> queryProcessPermSettingScope(Long permSettingId, Long defNodeId)
    {
        // Returns the permission scope as a map of named values built by the permission setting
        // service.
        return new ObjProcessPermSettingEntityService().queryProcessPermSettingScope(permSettingId, defNodeId);
    }

    /**
     * 查询当前节点权限范围
     *
     * @param permSettingId 过程权限设置id
     * @param defNodeId     流程记录节点定义
     * @return 权限范围
     */
    public Map<String, Object> queryProcessPermSettingScopeNew(Long permSettingId, Long defNodeId)
    {
        // Same inputs as queryProcessPermSettingScope, served by that service's newer scope query.
        return new ObjProcessPermSettingEntityService().queryProcessPermSettingScopeNew(permSettingId, defNodeId);
    }


    /**
     * 查询当前内容区域
     *
     * @param permSettingId 过程权限设置id
     * @param defNodeId     流程记录节点定义
     * @return 内容区域
     */
    public List<ContentAreaEntryEvaDto> queryProcessPermSettingByKeyField(Long permSettingId, Long defNodeId)
    {
        // Same as the three-argument form, but without restricting the result by area
        // configuration ids.
        return new ObjProcessPermSettingEntityService().queryProcessPermSettingByKeyField(permSettingId, defNodeId);
    }


    ///////////////////////////////////////////////////////////////////////
    //              查询实体内容的配置 end                                //
    ///////////////////////////////////////////////////////////////////////

    public DynamicObject queryFlowDefNodeIdByruNodeId(Long FlowRuNodeId){
        // Returns the run node row with only id and flownodedef.id loaded, or whatever queryOne
        // gives when nothing matches; callers read the definition node id from "flownodedef.id".
        QFilter filter = new QFilter("id","=",FlowRuNodeId);
        DynamicObject flowRuNodeEntity = new FlowRuNodeEntityService().queryOne("id,flownodedef.id",filter);
        return flowRuNodeEntity;
    }

/*
 * Works out dynamic permissions and required-field checks for the custom areas of an evaluation
 * task. The three permission queries share one lookup chain. They resolve a task id to its
 * activity and runtime node, then load the activity's dynamic permission config limited to that
 * node's definition id. Then they pick the content area entries whose area page instance id
 * matches the requested config ids, turning area field ids into field numbers through one
 * area-field query. checkCustomMustInput uses the multi-config query to find required custom
 * fields left blank on a bill and builds warning entries from them. isCrossNodeOfPreRole
 * separately reads a cross flag from role or node data, and no state is kept between calls.
 */
/*
 * Holds no instance state; every service it calls is created fresh inside each method, so an
 * instance can be reused freely.
 */
    /**
     * @Description 判断节点是否是前角色的跨节点
     * @param taskId 任务id
     * @return Boolean
     */
    public boolean isCrossNodeOfPreRole(Long taskId){
        // Flow the result takes: a missing task gives false, any non-null role decides, and only
        // when no roles come back is the node data read.
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        //查询任务
        DynamicObject taskObj = flowRunSupDomainService.queryTaskByPk(taskId);
        if(taskObj == null){
            return false;
        }
        //任务的角色id
        long flowRuRoleId = taskObj.getLong("flowrurole.id");

        //设置顺序小于当前角色的角色
        DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
        // Only the first non-null role is consulted and its iscrossrole flag is returned; if every
        // element is null the loop ends and the method falls to the final false.
        if(roles != null && roles.length > 0) {
            for(DynamicObject role : roles){
                if(role != null) {
                    return role.getBoolean("iscrossrole");
                }
            }
        }else {//如果是发起人角色
            // No roles came back, so the flag is read from runtime node data of the same process
            // instead.
            long procId = taskObj.getLong("flowruproc.id");
            int index = taskObj.getInt("flowrunode.index");
            //发起人节点只需要查询节点的iscrossnode
            if(index == 1){
                long ruNodeId = taskObj.getLong("flowrunode.id");
                DynamicObject ruNodeDy = new FlowRuNodeEntityService().queryRuNodeByPk(ruNodeId);
                if(ruNodeDy != null){
                    return ruNodeDy.getBoolean("iscrossnode");
                }
            }else{
                //否则取上一个节点的iscrossnode
                DynamicObject ruNodeDy = new FlowRuNodeEntityService().queryRuNodeByIndex(procId, index-1);
                if(ruNodeDy != null){
                    return ruNodeDy.getBoolean("iscrossnode");
                }
            }

        }
        // Reached when every role was null or the needed runtime node was not found.
        return false;
    }

    /**
     * Returns a map keyed by area field number, each value a map of the display, must-input and
     * modify flags. If the matching area is hidden, the map holds only "areadisplayitem" set to
     * false. It is empty when no config, node entry list or matching area exists.
     */
    public Map<String, Object> queryCustomAreaPerm(Long taskId, Long confId) {
        QFilter taskFilter = new QFilter("id", "=", taskId);
        DynamicObject flowruTaskObj = new FlowRuTaskEntityService().queryOne("activity, flowrunode", new QFilter[]{taskFilter});

        QFilter activityFilter =  new QFilter("id", "=", flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = new AssessActivityEntityService().queryOne("executescheme, dynamicpermission", new QFilter[]{activityFilter});

        QFilter flowrunodeFilter =  new QFilter("id", "=", flowruTaskObj.getLong("flowrunode.id"));
        DynamicObject flowrunodeObj = new FlowRuNodeEntityService().queryOne("name, flownodedef, index", new QFilter[]{flowrunodeFilter});

        Map<String, Object>  custPermMapNew = new HashMap<>(16);
        List<Long> defNodeIdList = new ArrayList<>(10);

        DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
        // The definition id is both the only element of the filter list and the key later used to
        // read this node's area entries, so the two must stay the same value.
        long defNodeId = flowrunodeObj.getLong("flownodedef.id");
        defNodeIdList.add(defNodeId);

        Long procPermIdNew = activityObj.getLong("dynamicpermission.id");

        DynamicPermissionConfigVO dynamicPermissions = dynPermissionConfigService.getDynamicPermissions(procPermIdNew, defNodeIdList);
        // Field ids are gathered before the null checks below, so extrectAreaFieldIds is called
        // even when dynamicPermissions is null.
        List<Long> areaFileIdList = extrectAreaFieldIds(confId, defNodeId, dynamicPermissions);

        Map<Long, String> fieldNumMap = new HashMap<>(16);
        // One query resolves every field id to its number, for example id 1001 with number
        // customfield1 becomes the entry 1001 to customfield1.
        QFilter filter = new QFilter("id","in",areaFileIdList);
        DynamicObject[] fieldArr= new AreaFieldEntityService().queryOriginalArray("id,number",new QFilter[]{filter});
        if(fieldArr != null){
            for(DynamicObject fieldDy : fieldArr){
                if(fieldDy != null){
                    fieldNumMap.put(fieldDy.getLong("id"), fieldDy.getString("number"));
                }
            }
        }

        // Each missing level of the config (the VO, its area map, or this node's list) ends the
        // method with the empty map.
        if (dynamicPermissions == null) {
            return custPermMapNew;
        }
        Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissions.getContentAreaEntriesMap();
        if (contentAreaEntriesMap == null) {
            return custPermMapNew;
        }
        List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(defNodeId);
        if (contentAreaEntries == null) {
            return custPermMapNew;
        }
        for (ContentAreaEntry areaEntry : contentAreaEntries) {
            if (areaEntry == null) {
                continue;
            }
            Long areaPageInsId = areaEntry.getAreapageInsId();
            // Entries for other area page instances are skipped; a null confId therefore matches
            // nothing and yields an empty map.
            if (confId != null && confId.equals(areaPageInsId)) {
                // A null display setting is treated as hidden. A hidden area returns at once, so
                // its field flags are never added.
                Boolean areadisplayitem = areaEntry.getAreaDisplay() == null ? false : areaEntry.getAreaDisplay();
                if(!areadisplayitem){
                    custPermMapNew.put("areadisplayitem", areadisplayitem);
                    return custPermMapNew;
                }
                List<ContentFieldEntry> fieldEntries = areaEntry.getFieldEntries();
                if (fieldEntries == null) {
                    // An entry without field rows adds nothing and the loop moves on to the next
                    // area entry.
                    continue;
                }
                for (ContentFieldEntry fieldEntry : fieldEntries) {
                    if(fieldEntry == null){
                        continue;
                    }
                    Boolean display = fieldEntry.getFieldDisplay();
                    Boolean mustInput = fieldEntry.getFieldMustInput();
                    Boolean fieldModify = fieldEntry.getFieldModify();

                    // A field id missing from fieldNumMap yields a null number, and HashMap
                    // accepts that as a key.
                    String areaFieldNumber = fieldNumMap.get(fieldEntry.getAreaFieldId());

                    Map<String, Boolean> fieldMap = new HashMap<>(16);
                    fieldMap.put("fielddisplayitem", display);
                    fieldMap.put("fieldmustinputitem", mustInput);
                    fieldMap.put("fieldmodifyitem", fieldModify);
                    // Field entries sharing one number overwrite each other, so the last one read
                    // wins.
                    custPermMapNew.put(areaFieldNumber, fieldMap);
                }
            }

        }
        return custPermMapNew;

    }

    /**
     * Follows the same task, activity, node and config chain as queryCustomAreaPerm but returns
     * the raw ContentAreaEntry without resolving field numbers. It returns null when any level is
     * missing or no entry matches confId.
     */
    public ContentAreaEntry queryAreaPerm(Long taskId, Long confId) {
        QFilter taskFilter = new QFilter("id", "=", taskId);
        DynamicObject flowruTaskObj = new FlowRuTaskEntityService().queryOne("activity, flowrunode", new QFilter[]{taskFilter});

        QFilter activityFilter =  new QFilter("id", "=", flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = new AssessActivityEntityService().queryOne("executescheme, dynamicpermission", new QFilter[]{activityFilter});

        QFilter flowrunodeFilter =  new QFilter("id", "=", flowruTaskObj.getLong("flowrunode.id"));
        DynamicObject flowrunodeObj = new FlowRuNodeEntityService().queryOne("name, flownodedef, index", new QFilter[]{flowrunodeFilter});

        List<Long> defNodeIdList = new ArrayList<>(10);

        DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
        long defNodeId = flowrunodeObj.getLong("flownodedef.id");
        defNodeIdList.add(defNodeId);

        Long procPermIdNew = activityObj.getLong("dynamicpermission.id");

        DynamicPermissionConfigVO dynamicPermissions = dynPermissionConfigService.getDynamicPermissions(procPermIdNew, defNodeIdList);

        if (dynamicPermissions == null) {
            return null;
        }
        Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissions.getContentAreaEntriesMap();
        if (contentAreaEntriesMap == null) {
            return null;
        }
        List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(defNodeId);
        if (contentAreaEntries == null) {
            return null;
        }
        for (ContentAreaEntry areaEntry : contentAreaEntries) {
            if (areaEntry == null) {
                continue;
            }
            Long areaPageInsId = areaEntry.getAreapageInsId();
            // The first matching entry wins; later entries with the same page instance id are
            // never looked at.
            if (confId != null && confId.equals(areaPageInsId)) {
                return areaEntry;
            }

        }
        return null;

    }

    /**
     * Batch form of queryCustomAreaPerm, returning one permission map per matching area page
     * instance id in the same shape. It loads the task, activity, node and config once for all
     * requested configs.
     */
    public Map<Long, Map<String, Object>> queryCustomAreaPermByTaskIdAndConfIds(Long taskId, List<Long> confIds) {
        QFilter taskFilter = new QFilter("id", "=", taskId);
        DynamicObject flowruTaskObj = new FlowRuTaskEntityService().queryOne("activity, flowrunode", new QFilter[]{taskFilter});

        QFilter activityFilter =  new QFilter("id", "=", flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = new AssessActivityEntityService().queryOne("executescheme, dynamicpermission", new QFilter[]{activityFilter});

        QFilter flowrunodeFilter =  new QFilter("id", "=", flowruTaskObj.getLong("flowrunode.id"));
        DynamicObject flowrunodeObj = new FlowRuNodeEntityService().queryOne("name, flownodedef, index", new QFilter[]{flowrunodeFilter});

        List<Long> defNodeIdList = new ArrayList<>(10);

        DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
        long defNodeId = flowrunodeObj.getLong("flownodedef.id");
        defNodeIdList.add(defNodeId);

        Long procPermIdNew = activityObj.getLong("dynamicpermission.id");

        DynamicPermissionConfigVO dynamicPermissions = dynPermissionConfigService.getDynamicPermissions(procPermIdNew, defNodeIdList);

        Map<Long, List<Long>> confIdAreaFieldListMap = new HashMap<>(16);
        // Field ids are collected per config and then merged, so a single "in" query resolves the
        // numbers for every requested area.
        for(Long confId : confIds){
            List<Long> areaFileIdList = extrectAreaFieldIds(confId, defNodeId, dynamicPermissions);
            confIdAreaFieldListMap.put(confId, areaFileIdList);
        }

        List<Long> areaFieldListSum = new ArrayList<>(16);
        confIdAreaFieldListMap.forEach((confIdKey, areaFieldList) ->{
            // Duplicate ids across configs are kept in the merged list; the map built from the
            // query still holds one number per id.
            areaFieldListSum.addAll(areaFieldList);
        });

        Map<Long, String> fieldNumMap = new HashMap<>(16);
        QFilter filter = new QFilter("id","in",areaFieldListSum);
        DynamicObject[] fieldArr= new AreaFieldEntityService().queryOriginalArray("id,number",new QFilter[]{filter});
        if(fieldArr != null){
            for(DynamicObject fieldDy : fieldArr){
                if(fieldDy != null){
                    fieldNumMap.put(fieldDy.getLong("id"), fieldDy.getString("number"));
                }
            }
        }

        Map<Long, Map<String, Object>> confPermMap = new HashMap<>(16);
        if (dynamicPermissions == null) {
            return confPermMap;
        }
        Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissions.getContentAreaEntriesMap();
        if (contentAreaEntriesMap == null) {
            return confPermMap;
        }
        List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(defNodeId);
        if (contentAreaEntries == null) {
            return confPermMap;
        }
        for (ContentAreaEntry areaEntry : contentAreaEntries) {
            if (areaEntry == null) {
                continue;
            }
            Long areaPageInsId = areaEntry.getAreapageInsId();
            // A fresh map per entry keeps each area's field flags separate in the result.
            Map<String, Object>  custPermMapNew = new HashMap<>(16);
            if (confIds.contains(areaPageInsId)) {
                Boolean areadisplayitem = areaEntry.getAreaDisplay() == null ? false : areaEntry.getAreaDisplay();
                // A hidden area is recorded with areadisplayitem false only; later areas go on.
                if(!areadisplayitem){
                    custPermMapNew.put("areadisplayitem", areadisplayitem);
                    confPermMap.put(areaPageInsId, custPermMapNew);
                    continue;
                }
                List<ContentFieldEntry> fieldEntries = areaEntry.getFieldEntries();
                if (fieldEntries != null) {
                    for (ContentFieldEntry fieldEntry : fieldEntries) {
                        if(fieldEntry == null){
                            continue;
                        }
                        Boolean display = fieldEntry.getFieldDisplay();
                        Boolean mustInput = fieldEntry.getFieldMustInput();
                        Boolean fieldModify = fieldEntry.getFieldModify();

                        String areaFieldNumber = fieldNumMap.get(fieldEntry.getAreaFieldId());

                        Map<String, Boolean> fieldMap = new HashMap<>(16);
                        fieldMap.put("fielddisplayitem", display);
                        fieldMap.put("fieldmustinputitem", mustInput);
                        fieldMap.put("fieldmodifyitem", fieldModify);
                        custPermMapNew.put(areaFieldNumber, fieldMap);
                    }
                }
                // Visible areas are stored even without field rows, as an empty map; a later entry
                // with the same page instance id replaces the earlier one.
                confPermMap.put(areaPageInsId, custPermMapNew);
            }
        }
        return confPermMap;
    }

    /**
     * @Description    校验动态权限中的自定义区域必填
     * @param taskId 任务ID
     * @param billObj 单据对象
     */
    public List<Map<String, Object>> checkCustomMustInput(Long taskId, DynamicObject billObj){
        // Stays empty when no area has a required field or none is left blank; otherwise it holds
        // one warning entry per area that has a blank required field.
        List<Map<String, Object>> customValidateList = new ArrayList<>(16);
        List<Long> confIdList = new ArrayList<>(16);
        DynamicObjectCollection areaEntry = billObj.getDynamicObjectCollection("areaentry");
        Map<Long, Integer> confIdSeqMap = new HashMap<>(16);
        for(int i = 0; i < areaEntry.size(); i++){
            Long confId = areaEntry.get(i).getLong("areaconf");
            DynamicObject areaReg = areaEntry.get(i).getDynamicObject("areareg");
            long areaRegId = areaReg.getLong("id");
            // Only rows whose areareg id equals 6 take part. For these, confIdSeqMap stores the
            // row index, and a repeated confId keeps its last index.
            if(areaRegId == 6L){
                confIdList.add(confId);
                confIdSeqMap.put(confId, i);
            }
        }

        DynamicObject[] customConfigs = new CustomConfigEntityService().loadDynamicObjectArray(confIdList.toArray(new Long[]{}));
        // Keyed by config id so area names can be read when messages are built; a repeated id
        // keeps the later object.
        Map<Long, DynamicObject> idConfDyMap = Arrays.stream(customConfigs).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (v1, v2) -> v2));

        // The per-config permissions are then turned into the required field names per area
        // instance id, read from the same entry rows.
        Map<Long, Map<String, Object>> confPermMapMap = queryCustomAreaPermByTaskIdAndConfIds(taskId,confIdList);
        Map<Long, List<String>> areaInsIdFieldMustIn = getAreaInsIdFieldMustIn(areaEntry, confPermMapMap);

        //没填值的区域对应的区域配置ID
        List<Long> hasEmptyAreaList = new ArrayList<>(16);
        //先查出实例ID对应的区域配置ID
        Map<Long,Long> areaInsConfIdMap = areaEntry.stream().collect(Collectors.toMap(dy -> dy.getLong("areains"), dy -> dy.getLong("areaconf"), (v1,v2) -> v2));

        Set<Long> areaInsIds = areaInsIdFieldMustIn.keySet();
        // Returning here avoids loading custom area objects when no field is required.
        if(areaInsIds.size() == 0){
            return customValidateList;
        }
        DynamicObject[] objCustomAreaArr = new ObjCustomAreaEntityService().loadDynamicObjectArray(areaInsIds.toArray(new Long[]{}));
        for(DynamicObject objCustomAreaDy : objCustomAreaArr){
            List<String> fieldList = areaInsIdFieldMustIn.get(objCustomAreaDy.getLong("id"));
            // The first blank required field marks the area and breaks out of the loop, so each
            // area is reported at most once. With fields [customfield4, customfield1] and no
            // attachments, the area is marked and customfield1 is never read. Names found in
            // neither constant array are ignored.
            for(String field : fieldList){
                if(!Arrays.asList(CUSTOM_AREA_FIELDS).contains(field)){
                    if(Arrays.asList(CUSTOM_AREA_ATTACHMENT_FIELDS).contains(field)){
                        DynamicObjectCollection attachColl = objCustomAreaDy.getDynamicObjectCollection(field);
                        if(attachColl == null || attachColl.size() == 0){
                            hasEmptyAreaList.add(areaInsConfIdMap.get(objCustomAreaDy.getLong("id")));
                            break;
                        }
                    }
                    continue;
                }

                if(HRStringUtils.isEmpty(objCustomAreaDy.getString(field))){
                    hasEmptyAreaList.add(areaInsConfIdMap.get(objCustomAreaDy.getLong("id")));
                    //如果有空的字段,则直接进入下一个区域的遍历
                    break;
                }
            }
        }

        //生成错误消息
        for(Long confIdEmp : hasEmptyAreaList){
            // Each blank area becomes one warning carrying its name and row index; the message
            // text is loaded through ResManager with the area name filled in.
            Map<String, Object> validateInfo = new HashMap<>(16);
            DynamicObject confDy = idConfDyMap.get(confIdEmp);
            String areaName = confDy.getString("areacustname");
            String msg = ResManager.loadKDString("区域“{0}”中有必填项没有填写，不能提交。", "ActEvalObjDetailDomainService_14", "opmc-epa-business", areaName);
            validateInfo.put("areaname", areaName);
            validateInfo.put("success", false);
            validateInfo.put("seq", confIdSeqMap.get(confIdEmp));
            List<Map<String, Object>> errorInfoList = new ArrayList<>();
            Map<String, Object> errInfoMap = new HashMap<>();
            // The same row index fills dataEntityIndex, rowIndex and subRowIndex, pointing the
            // warning at the entry row recorded in the first loop.
            errInfoMap.put("dataEntityIndex", confIdSeqMap.get(confIdEmp));
            errInfoMap.put("rowIndex", confIdSeqMap.get(confIdEmp));
            errInfoMap.put("subRowIndex", confIdSeqMap.get(confIdEmp));
            errInfoMap.put("message", msg);
            errInfoMap.put("level", "Warning");
            errInfoMap.put("errorLevel", "Warning");
            errorInfoList.add(errInfoMap);
            validateInfo.put("errorInfo", errorInfoList);
            customValidateList.add(validateInfo);
        }

        return customValidateList;
    }

/*
 * Checks, for each workflow task, that the required fields in an evaluation object's custom detail
 * areas are filled, and recalculates general-area record scores and summary-area instances for a
 * set of tasks. The check starts in queryTaskIdMustInMsgMap. It calls queryTaskIdCustomAreaPermMap
 * to build each task's node-level field permissions, with extrectAreaFieldIds collecting field
 * ids. It then uses getAreaInsIdFieldMustIn to pick the required fields per area instance, and
 * finally loads those instances to test their values. The scoring path in
 * updateEvalRecordEvaluation loads records by task, derives scores through other methods of the
 * class, and saves the records and summary instances. No state is kept between calls, and every
 * method creates its own entity services.
 */
/*
 *  说明：考核参与对象评价明细领域服务类
 */
    /**
     * 用于校验节点的自定义明细区域的必录项，是否填写
     * @param taskDys 查询的任务
     * @param objDys 考核参与对象
     * @param taskIdObjIdMap 任务id和考核参与对象id的映射
     */
    public Map<Long,String> queryTaskIdMustInMsgMap(DynamicObject[] taskDys, DynamicObject[] objDys,
                                                    Map<Long, Long> taskIdObjIdMap) {
        // With no evaluation objects there is nothing to check, so an empty map is returned and no
        // query runs; the objDys[0] read below also depends on this guard.
        if (objDys.length == 0) {
            return new HashMap<>();
        }
        //获取考核参与对象的【公共/自定义明细区】,提取出自定义明细区域，考核参与对象明细公共区域的区域配置信息id都是一样的
        List<Long> confIdList = new ArrayList<>(16);
        // Conf ids are read from the first object only, on the rule that every object carries the
        // same area configurations. A conf found only on other objects gets no permission map, so
        // its fields are never treated as required.
        DynamicObjectCollection areaEntry0 = objDys[0].getDynamicObjectCollection("areaentry");
        for (int i = 0; i < areaEntry0.size(); i++) {
            Long confId = areaEntry0.get(i).getLong("areaconf");
            DynamicObject areaReg = areaEntry0.get(i).getDynamicObject("areareg");
            long areaRegId = areaReg.getLong("id");
            //类型是自定义明细区
            if(areaRegId == 6L){
                confIdList.add(confId);
            }
        }
        List<Long> taskIdList = Arrays.stream(taskDys).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        //查询出当前节点任务的明细区域权限
        Map<Long, Object> taskIdPermMap = queryTaskIdCustomAreaPermMap(taskIdList,confIdList);
        // Configs are loaded once for all conf ids and indexed by id just below; their
        // areacustname gives the area name in each error message. When ids repeat, the last row
        // wins.
        DynamicObject[] customConfigs = new CustomConfigEntityService().loadDynamicObjectArray(confIdList.toArray(new Long[0]));
        //提交校验自定义明细区域可见项是否填写有必填项没有填写
        Map<Long, DynamicObject> idConfDyMap = Arrays.stream(customConfigs).collect(Collectors.toMap(dy->dy.getLong("id"),
                Function.identity(), (v1, v2) -> v2));
        //每个节点实例中的考核参与对象
        Map<Long, DynamicObject> idObjMap = Arrays.stream(objDys).collect(Collectors.toMap(dy->dy.getLong("id"),
                Function.identity(), (v1, v2) -> v2));
        //每个考核参与对象下必录的自定义明细区域
        Map<Long, Map<Long, List<String>>> taskIdAreaInsIdFieldMustInMap = new HashMap<>(16);
        // For each task, maps every area instance id (areains) to its conf id, so a failing
        // instance can be reported under its configured area name.
        Map<Long, Map<Long, Long>> taskIdAreaInsConfIdMap = new HashMap<>(16);
        //任务节点下考核参与对象关联的必录的自定义明细区域
        Map<Long, Set<Long>> taskIdAreaInsIdsMap = new HashMap<>(16);
        for (Long taskId : taskIdList) {
            // A task whose mapped object id is absent, or not among objDys, is skipped and so
            // never gets an error message.
            DynamicObject objDy = idObjMap.get(taskIdObjIdMap.get(taskId));
            if(objDy == null) {
                continue;
            }
            DynamicObjectCollection areaEntry = objDy.getDynamicObjectCollection("areaentry");
            //获取出自定明细区域中必填的字段
            Map<Long, List<String>> areaInsIdFieldMustIn = getAreaInsIdFieldMustIn(areaEntry,
                    (Map<Long, Map<String, Object>>) taskIdPermMap.get(taskId));
            taskIdAreaInsIdFieldMustInMap.put(taskId,areaInsIdFieldMustIn);
            //记录考核参与对象分录中明细区域业务id和明细区域配置id的映射关系
            Map<Long, Long> areaInsConfIdMap = areaEntry.stream().collect(Collectors.toMap(dy -> dy.getLong("areains"),dy->dy.getLong("areaconf"), (v1, v2) -> v2));
            // Only instances with at least one required field appear as keys, so only those
            // instances are loaded and checked later.
            Set<Long> areaInsIds = areaInsIdFieldMustIn.keySet();
            taskIdAreaInsConfIdMap.put(taskId,areaInsConfIdMap);
            taskIdAreaInsIdsMap.put(taskId,areaInsIds);
        }
        // Instance ids from all tasks are merged so the custom-area instances are fetched in a
        // single load.
        Set<Long> areaInsIdAll = new HashSet<>(16);
        taskIdAreaInsIdsMap.forEach((taskId, areaInsIds)->areaInsIdAll.addAll(areaInsIds));
        //查询出出所需的明细区域实例
        DynamicObject[] objCustomAreaArr = new ObjCustomAreaEntityService().loadDynamicObjectArray(areaInsIdAll.toArray(new Long[0]));
        Map<Long, DynamicObject> idObjCustomAreaMap = Arrays.stream(objCustomAreaArr).collect(Collectors.toMap(dy->dy.getLong("id"), Function.identity(), (v1, v2) -> v2));
        Map<Long, List<DynamicObject>> taskIdObjCustomAreaList = new HashMap<>(16);
        // Builds, per task, the list of loaded instance objects for that task's area ids, in the
        // iteration order of its key set.
        taskIdAreaInsIdsMap.forEach((taskId,areaInsIds)->{
           List<DynamicObject> objCustomAreaList = taskIdObjCustomAreaList.get(taskId);
           if (objCustomAreaList != null) {
               for (Long areaInsId : areaInsIds) {
                   objCustomAreaList.add(idObjCustomAreaMap.get(areaInsId));
               }
           } else {
               List<DynamicObject> objCustomAreaListNew = new ArrayList<>(16);
               for (Long areaInsId : areaInsIds) {
                   objCustomAreaListNew.add(idObjCustomAreaMap.get(areaInsId));
               }
               taskIdObjCustomAreaList.put(taskId,objCustomAreaListNew);
           }
        });
        Map<Long, String> taskIdErrorMsgMap = new HashMap<>(16);
        for (Long taskId : taskIdList) {
            // Collects the conf ids of areas with an empty required field. A conf id is added once
            // per failing instance, so two failing instances of the same conf give two identical
            // message lines.
            List<Long> hasEmptyAreaList = new ArrayList<>();
            List<DynamicObject> objCustomAreaDyList = taskIdObjCustomAreaList.get(taskId);
            // A task skipped in the first loop has no list and produces no message.
            if (objCustomAreaDyList == null) {
                continue;
            }
            for (DynamicObject objCustomAreaDy : objCustomAreaDyList) {
                // Required field numbers for this instance, taken from the map built by
                // getAreaInsIdFieldMustIn.
                List<String> fieldList = taskIdAreaInsIdFieldMustInMap.get(taskId).get(objCustomAreaDy.getLong("id"));
                for (String field : fieldList) {
                    if (Arrays.asList(CUSTOM_AREA_FIELDS).contains(field)) {
                        if (HRStringUtils.isEmpty(objCustomAreaDy.getString(field))) {
                            hasEmptyAreaList.add(taskIdAreaInsConfIdMap.get(taskId).get(objCustomAreaDy.getLong("id")));
                            // Stops at the first empty required field, so an area instance is
                            // reported at most once.
                            break;
                        }
                    } else if (Arrays.asList(CUSTOM_AREA_ATTACHMENT_FIELDS).contains(field)) {
                        DynamicObjectCollection attachColl = objCustomAreaDy.getDynamicObjectCollection(field);
                        if (attachColl == null || attachColl.size() == 0) {
                            hasEmptyAreaList.add(taskIdAreaInsConfIdMap.get(taskId).get(objCustomAreaDy.getLong("id")));
                            break;
                        }
                    }
                }
            }
            StringBuilder strB = new StringBuilder();
            for (Long confIdEmp : hasEmptyAreaList) {
                DynamicObject confDy = idConfDyMap.get(confIdEmp);
                String areaName = confDy.getString("areacustname");
                // The area name fills the {0} placeholder of the localized text.
                String msg = ResManager.loadKDString("区域“{0}”中有必填项没有填写，不能提交。",
                        "ActEvalObjDetailDomainService_14", "opmc-epa-business", areaName);
                strB.append(msg);
                strB.append("\n");
            }
            // Each message is followed by a newline, so a non-empty builder is always longer than
            // one character, and the trailing newline is cut off. Example: if areas A and B fail,
            // the result is "msgA\nmsgB". Tasks with nothing missing get no entry in the result.
            if (strB.length() > 1) {
                String errMsg = strB.substring(0, strB.length() - 1);
                taskIdErrorMsgMap.put(taskId, errMsg);
            }
        }
        return taskIdErrorMsgMap;
    }

    /**
     * 通过自定义明细数据给获取 areaInsId，FieldMustIn映射
     */
    private Map<Long, List<String>> getAreaInsIdFieldMustIn(DynamicObjectCollection areaEntry , Map<Long, Map<String, Object>> confPermMapMap) {
        // Walks the object's area entries. For each entry with areareg id 6 whose conf has a
        // permission map for this task, every field whose flags mark fieldmustinputitem as true is
        // added under that entry's areains id.
        Map<Long, List<String>> areaInsIdFieldMustIn = new HashMap<>(16);
        for (int i = 0; i < areaEntry.size(); i++) {
            Long confId = areaEntry.get(i).getLong("areaconf");
            Long areaInsId = areaEntry.get(i).getLong("areains");
            DynamicObject areaReg = areaEntry.get(i).getDynamicObject("areareg");
            long areaRegId = areaReg.getLong("id");
            //类型是自定义明细区
            if (areaRegId == 6L) {
                Map<String, Object> confPermMap = confPermMapMap.get(confId);
                if (confPermMap != null) {
                    confPermMap.forEach((field,permMap)->{
                        // A hidden area stores only an areadisplayitem Boolean instead of a field
                        // map, so this check skips it and a hidden area never adds required
                        // fields.
                        if (permMap instanceof Map) {
                            Map<String, Boolean> fieldPermMap = (Map) permMap;
                            Boolean mustBool = fieldPermMap.get("fieldmustinputitem");
                            if (mustBool) {
                                List<String> fieldList = areaInsIdFieldMustIn.get(areaInsId);
                                // Lists are created on first use, so an instance id becomes a key
                                // only when it has at least one required field.
                                if (fieldList != null) {
                                    fieldList.add(field);
                                } else {
                                    List<String> fieldListNew = new ArrayList<>(16);
                                    fieldListNew.add(field);
                                    areaInsIdFieldMustIn.put(areaInsId,fieldListNew);
                                }
                            }
                        }
                    });
                }
            }
        }
        return areaInsIdFieldMustIn;
    }

    /**
     * 获取任务节点下自定义明细区域对应的显示控制信息
     *
     * @return 格式 Map<taskId, Map<confId, areaPerm>> , 其中areaPerm结构为 Map<fileldnumber, fieldPerm>
     */
    private Map<Long, Object> queryTaskIdCustomAreaPermMap(List<Long> taskIds, List<Long> confIds) {
        // Resolves each task to its activity and run node, each run node to its node definition,
        // and each activity to its dynamic permission id. The loop below needs these lookups to
        // fetch the permissions of the task's own node.
        QFilter taskFilter = new QFilter("id", "in", taskIds);
        DynamicObject[] flowruTaskObj = new FlowRuTaskEntityService().query("activity, flowrunode", new QFilter[]{taskFilter});
        //任务id和考核活动对应关系
        Map<Long, Long> taskIdActivityIdMap = Arrays.stream(flowruTaskObj).collect(Collectors.toMap(dy -> dy.getLong("id"),dy->dy.getLong("activity"), (v1, v2) -> v2));
        // Activity ids repeat when tasks share an activity; the in filter still matches each
        // activity once.
        List<Long> activityIds = Arrays.stream(flowruTaskObj).map(item -> item.getLong("activity")).collect(Collectors.toList());


        QFilter activityFilter = new QFilter("id", "in", activityIds);
        DynamicObject[] activityObj = new AssessActivityEntityService().query("executescheme, dynamicpermission", new QFilter[]{activityFilter});

        //任务节点实例
        List<Long> ruNodeIds = Arrays.stream(flowruTaskObj).map(item -> item.getLong("flowrunode.id")).collect(Collectors.toList());
        Map<Long, Long> taskIdRuNodeIdMap = Arrays.stream(flowruTaskObj).collect(Collectors.toMap(dy -> dy.getLong("id"),dy->dy.getLong("flowrunode.id"), (v1, v2) -> v2));
        //流程节点
        QFilter flowrunodeFilter = new QFilter("id", "in", ruNodeIds);
        DynamicObject[] flowrunodeObj = new FlowRuNodeEntityService().query("name, flownodedef, index", new QFilter[]{flowrunodeFilter});
        Map<Long, Long> ruNodeIdDefIdMap = Arrays.stream(flowrunodeObj).collect(Collectors.toMap(dy -> dy.getLong("id"),dy->dy.getLong("flownodedef.id"), (v1, v2) -> v2));

        Map<Long, Long> actIdPermissionIdMap = Arrays.stream(activityObj).collect(Collectors.toMap(dy -> dy.getLong("id"),dy->dy.getLong("dynamicpermission.id"), (v1, v2) -> v2));
        DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
        Map<Long, Object> taskIdPermMapMap = new HashMap<>(16);
        // Permissions are fetched per task for one node definition, so tasks on the same node
        // still cause separate permission lookups and field queries.
        for (Long taskId : taskIds) {
            Long actId = taskIdActivityIdMap.get(taskId);
            Long permissionId = actIdPermissionIdMap.get(actId);
            Long ruNodeId = taskIdRuNodeIdMap.get(taskId);
            Long defNodeId = ruNodeIdDefIdMap.get(ruNodeId);
            //当前节点的动态权限
            List<Long> defNodeIdList = new ArrayList<>(10);
            defNodeIdList.add(defNodeId);
            DynamicPermissionConfigVO dynamicPermissions = dynPermissionConfigService.getDynamicPermissions(permissionId, defNodeIdList);
            Map<Long, List<Long>> confIdAreaFieldListMap = new HashMap<>(16);
            for (Long confId : confIds) {
                // Gathers the area field ids that the node's permissions list for each conf, so
                // all their numbers can be resolved in one query.
                List<Long> areaFileIdList = extrectAreaFieldIds(confId, defNodeId, dynamicPermissions);
                confIdAreaFieldListMap.put(confId, areaFileIdList);
            }
            List<Long> areaFieldListSum = new ArrayList<>(16);
            confIdAreaFieldListMap.forEach((confIdKey,areaFieldList) -> areaFieldListSum.addAll(areaFieldList));
            Map<Long, String> fieldNumMap = new HashMap<>(16);

            QFilter filter = new QFilter("id", "in", areaFieldListSum);
            // Field ids are turned into field numbers, and these numbers are the keys that the
            // required-field check later reads from the custom area instances.
            DynamicObject[] fieldArr = new AreaFieldEntityService().queryOriginalArray("id,number", new QFilter[]{filter});
            if (fieldArr != null) {
                for (DynamicObject fieldDy : fieldArr) {
                    if (fieldDy != null) {
                        fieldNumMap.put(fieldDy.getLong("id"), fieldDy.getString("number"));
                    }
                }
            }
            //custom
            Map<Long, Map<String, Object>> confPermMap = new HashMap<>(16);
            if (dynamicPermissions != null) {
                Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissions.getContentAreaEntriesMap();
                if (contentAreaEntriesMap != null) {
                    List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(defNodeId);
                    if (contentAreaEntries != null) {
                        for (ContentAreaEntry areaEntry : contentAreaEntries) {
                            if (areaEntry == null) {
                                continue;
                            }
                            Long areaPageInsId = areaEntry.getAreapageInsId();
                            //自定义区域的权限信息
                            Map<String, Object> custPermMapNew = new HashMap<>(16);
                            // Permission entries are matched to confs by areapageInsId, so the map
                            // is keyed by conf id, not by area instance id.
                            if (confIds.contains(areaPageInsId)) {
                                // A null area display flag is treated as hidden.
                                Boolean areadisplayitem = areaEntry.getAreaDisplay() == null ? false : areaEntry.getAreaDisplay();
                                if (!areadisplayitem) {
                                    custPermMapNew.put("areadisplayitem", areadisplayitem);
                                    confPermMap.put(areaPageInsId, custPermMapNew);
                                    // For a hidden area only {areadisplayitem=false} is stored,
                                    // and the loop over the node's remaining area entries ends
                                    // here, so entries after it get no permission map for this
                                    // task.
                                    break;
                                }
                                List<ContentFieldEntry> fieldEntries = areaEntry.getFieldEntries();
                                if (fieldEntries != null) {
                                    for (ContentFieldEntry fieldEntry : fieldEntries) {
                                        if (fieldEntry == null) {
                                            continue;
                                        }
                                        Boolean display = fieldEntry.getFieldDisplay();
                                        Boolean mustInput = fieldEntry.getFieldMustInput();
                                        Boolean fieldModify = fieldEntry.getFieldModify();

                                        String areaFieldNumber = fieldNumMap.get(fieldEntry.getAreaFieldId());
                                        Map<String, Boolean> fieldMap = new HashMap<>(16);
                                        // Each field keeps its display, must-input and modify
                                        // flags as given, which may be null;
                                        // getAreaInsIdFieldMustIn reads only fieldmustinputitem.
                                        fieldMap.put("fielddisplayitem", display);
                                        fieldMap.put("fieldmustinputitem", mustInput);
                                        fieldMap.put("fieldmodifyitem", fieldModify);
                                        custPermMapNew.put(areaFieldNumber, fieldMap);
                                    }
                                }
                                confPermMap.put(areaPageInsId, custPermMapNew);
                            }
                        }
                    }
                }
            }
            // Every requested task gets an entry, empty when no permissions apply.
            taskIdPermMapMap.put(taskId,confPermMap);
        }
        return taskIdPermMapMap;
    }

    /**
     * 提取节点自定义明细对应的areaFieldIds
     */
    private List<Long> extrectAreaFieldIds(Long confId, long defNodeId, DynamicPermissionConfigVO dynamicPermissions) {
        //存储满足条件defNodeId的字段Id
        List<Long> areaFileIdList = new ArrayList<>(10);
        // Returns an empty list when there are no permissions, no area map, or no entries for the
        // node. Otherwise it returns the field ids of all entries whose areapageInsId equals
        // confId, skipping null field entries and keeping duplicates.
        if (dynamicPermissions != null) {
            Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissions.getContentAreaEntriesMap();
            if (contentAreaEntriesMap != null) {
                List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(defNodeId);
                if (contentAreaEntries != null) {
                    for (ContentAreaEntry areaEntry : contentAreaEntries) {
                        if (areaEntry == null) {
                            continue;
                        }
                        Long areapageInsId = areaEntry.getAreapageInsId();
                        if (confId != null && confId.equals(areapageInsId)) {//如果是区域自定义区域
                            List<ContentFieldEntry> fieldEntries = areaEntry.getFieldEntries();
                            if (fieldEntries != null) {
                                for (ContentFieldEntry fieldEntry : fieldEntries) {
                                    if (fieldEntry == null) {
                                        continue;
                                    }
                                    areaFileIdList.add(fieldEntry.getAreaFieldId());
                                }
                            }
                        }
                    }
                }
            }
        }
        return areaFileIdList;
    }



    /**
     * 更新考核参与对象的汇总明细区域评价记录
     */
    public void updateSumAreaRecord(DynamicObject customAreaObj) {
       // Persists the given object as it is through the summary-area record service, so the caller
       // must pass a complete object.
       new ObjSumAreaRecordEntityService().saveOne(customAreaObj);
    }

    /**
     * 按系统录入的指标重新计算公共评价明细记录的得分，并更新汇总区域实例
     */
    public void updateEvalRecordEvaluation(List<Long> taskIds) {
        // General-area records are selected by their task, and the same filter later selects the
        // summary-area instances.
        QFilter taskFilter = new QFilter("flowrutask", "in", taskIds);
        DynamicObject[] updateEvalRecord = new ObjGenAreaRecordEntityService().query("flowrutask ,area, ssr, ssrec, actevalobj.id, entryentity.soe, entryentity.adjustval, entryentity.indicator",
                new QFilter[]{taskFilter});
        // With no records, nothing is computed or saved.
        if (updateEvalRecord.length != 0) {
            // The first record's evaluation object decides the assessment form, so all the tasks
            // passed in are expected to belong to one evaluation object's activity.
            Long actEvalObjId = updateEvalRecord[0].getLong("actevalobj.id");
            DynamicObject actEvalObj = new ActivityEvaluationObjectEntityService().loadSingle(actEvalObjId);
            Long assessFormId = actEvalObj.getLong("activity.assessform.id");
            DynamicObject assessForm = new AssessFormEntityService().loadSingle(assessFormId);
            List<Long> areaInsIds = Arrays.stream(updateEvalRecord).map(item -> item.getLong("area.id")).collect(Collectors.toList());
            //只取系统录入的指标
            QFilter instanceId = new QFilter("id", "in", areaInsIds);
            // Only general area instances that have an entry in system-input mode are loaded; if
            // there are none, the method returns before saving anything.
            QFilter evalModeFilter = instanceId.and(new QFilter("entryentity.evalmode", "=", EvalModeEnum.SYS_INPUT.getCode()));
            DynamicObject[] genAreaIndicator = new ObjGenAreaInsEntityService().query("areaconf, areaactivity,scoresystem, areaweight, entryentity.iecs,entryentity.weight, entryentity.evalmode",
                    new QFilter[]{evalModeFilter});
            if (genAreaIndicator.length == 0) {
                return;
            }
            Map<Long, DynamicObject> areaAssessFormMap = new HashMap<>(16);
            // Every loaded area instance is paired with the same assessment form.
            for (DynamicObject genAreaIns : genAreaIndicator) {
                areaAssessFormMap.put(genAreaIns.getLong("id"), assessForm);
            }
            Map<Long, BigDecimal> importAreaSsr = calculateGenSsr(updateEvalRecord, genAreaIndicator, areaAssessFormMap);
            // Same id as actEvalObjId above, read again from the first record.
            Long objId = updateEvalRecord[0].getLong("actevalobj.id");
            Map<Long, BigDecimal> taskOseMap = queryGenNAddSubSsr(importAreaSsr, objId);
            DynamicObject[] updateSumAreaIn = new ObjSumAreaInsEntityService().query("ole,ose,actevalobj,activity, flowrutask", taskFilter.toArray());
            // Records are saved in both branches; summary instances are recalculated and saved
            // only when the tasks have any.
            if (updateSumAreaIn.length != 0) {
                calculateSumArea(updateSumAreaIn, taskOseMap, taskIds);
                new ObjGenAreaRecordEntityService().save(updateEvalRecord);
                new ObjSumAreaInsEntityService().save(updateSumAreaIn);
            } else {
                new ObjGenAreaRecordEntityService().save(updateEvalRecord);
            }
        }
    }

    /**
     * 通过评价明细记录批量调分之后的数据
     */
    public void updateEvalRecordBatchAdjust(List<Long> taskIds) {
        // Hands score adjustment for these tasks to the adjustment domain service.
        new ActEvalObjAdjDomainService().adjActEvalObjScoreByImportInd(taskIds);
    }

/*
 * Computes an evaluated object's scores per flow task. queryGenNAddSubSsr totals, per task, the
 * fixed-area and add/sub-area record scores, preferring imported values. calculateSumArea clamps
 * those totals to a score range, maps them to performance levels and writes ose and ole onto
 * summary area instances. calculateGenSsr builds each fixed area's ssr from indicator scores using
 * the form's calculation way, and writes it back onto records of non-cross-evaluation tasks. No
 * state is shared between calls; each query creates its own entity service.
 */
	/**
	 * 查询获取固定与附加区域成绩值
	 *
	 * @param importAreaSsr
	 * @param evalObjId
	 * @return
	 */
	private Map<Long, BigDecimal> queryGenNAddSubSsr(Map<Long, BigDecimal> importAreaSsr, Long evalObjId) {
		// Keyed by flowrutask id; each value is the running total of counted area scores for that
		// task.
		Map<Long, BigDecimal> ret = Maps.newHashMapWithExpectedSize(16);

		// 查询固定区域
		QFilter actEvalObjFilter = new QFilter("actevalobj", "=", evalObjId);
		// Both record queries use the same evaluated-object filter; each record's own id is the
		// key that importAreaSsr is checked against.
		DynamicObject[] genRecord = new ObjGenAreaRecordEntityService().query("flowrutask, area, ssr, ssrec",
				actEvalObjFilter.toArray());
		if (genRecord.length != 0) {
			// Only records that were not imported need their area's ispartin flag, because an
			// imported value is counted whatever that flag says.
			Set<Long> areaIds = Arrays.stream(genRecord)
					// 过滤掉导入的 area
					.filter(item -> !importAreaSsr.containsKey(item.getLong("id")))
					.map(item -> item.getLong("area.id")).collect(Collectors.toSet());

			QFilter qFilter = new QFilter("id", "in", areaIds);
			DynamicObject[] genAreaInsConf = new ObjGenAreaInsEntityService().query("areaconf.ispartin",
					qFilter.toArray());
			// Maps area instance id to its configuration's ispartin flag; a repeated id keeps the
			// later value.
			Map<Long, Boolean> genAreaIsPartIn = Arrays.stream(genAreaInsConf).collect(
					Collectors.toMap(item -> item.getLong("id"), item -> item.getBoolean("areaconf.ispartin"), (v1, v2) -> v2));
			for (DynamicObject record : genRecord) {
				long area = record.getLong("area.id");
				long task = record.getLong("flowrutask.id");
				long areaRecordEntryId = record.getLong("id");
				// Imported values replace the stored ssr. Example: an imported record worth 80 and
				// a participating record with ssr 10 on the same task both go through
				// ActivityNoEvalCalUtils.add into that task's entry.
				if (importAreaSsr.containsKey(areaRecordEntryId)) {
					ret.put(task, ActivityNoEvalCalUtils.add(ret.get(task), importAreaSsr.get(areaRecordEntryId)));
				} else if (genAreaIsPartIn.get(area)) {
					// Reached only for non-imported records of participating areas; other areas
					// add nothing.
					BigDecimal ssr = record.getBigDecimal("ssr");
					ret.put(task, ActivityNoEvalCalUtils.add(ret.get(task), ssr));
				}
			}
		}

		// 查询附加区域
		DynamicObject[] addSubRecord = new ObjAddSubAreaRecordEntityService().query("flowrutask, area, ssr, ssrec",
				actEvalObjFilter.toArray());
		// Add/sub records never read importAreaSsr values; the map only narrows which area
		// instances are queried.
		if (addSubRecord.length != 0) {
			Set<Long> areaIds = Arrays.stream(addSubRecord)
					// 过滤掉导入的 area
					.filter(item -> !importAreaSsr.containsKey(item.getLong("id")))
					.map(item -> item.getLong("area.id")).collect(Collectors.toSet());

			QFilter qFilter = new QFilter("id", "in", areaIds);
			DynamicObject[] addSubAreaInsConf = new ObjAddSubAreaInsEntityService().query("areaconf.ispartin",
					qFilter.toArray());
			Map<Long, Boolean> addSubAreaIsPartIn = Arrays.stream(addSubAreaInsConf).collect(
					Collectors.toMap(item -> item.getLong("id"), item -> item.getBoolean("areaconf.ispartin"), (v1, v2) -> v2));
			for (DynamicObject record : addSubRecord) {
				long area = record.getLong("area.id");
				long task = record.getLong("flowrutask.id");
				long areaRecordEntryId = record.getLong("id");
				// The add/sub ssr is added only when the task already has an entry from the
				// fixed-area pass, so a task with no counted fixed area gets no add/sub score
				// either.
				BigDecimal res = ret.get(task);
				if (res != null && addSubAreaIsPartIn.get(area)) {
					BigDecimal ssr = record.getBigDecimal("ssr");
					ret.put(task, ActivityNoEvalCalUtils.add(ret.get(task), ssr));
				}
			}
		}
		// Tasks with no counted record are absent from the map.
		return ret;
	}
	/**
	 * @param sumAreaIns
	 */
	private void calculateSumArea(DynamicObject[] sumAreaIns, Map<Long, BigDecimal> taskOseMap, List<Long> taskIds) {

		// Activity and evaluated object are read from the first instance, so the array must be
		// non-empty and all instances are assumed to share them.
		long activityId = sumAreaIns[0].getLong("activity.id");
		long actEvalObjId = sumAreaIns[0].getLong("actevalobj.id");
		// The form id comes from the activity; the form fields loaded here feed both the range
		// clamping and the level mapping.
		DynamicObject assessActivity = new AssessActivityEntityService().queryOne("assessform",
				new QFilter("id", "=", activityId).toArray());
		DynamicObject assessForm = new AssessFormEntityService().queryOne(
				"scorecalcway, scoresystem, evalway, numaccuracy, scaletype, allowexceedupper, limitmaxscore, allowexceedlower, limitminscore,sumperflevel ",
				new QFilter("id", "=", assessActivity.getLong("assessform.id")).toArray());
		// Clamping runs first, so levels are computed from the clamped scores.
		Map<Long, BigDecimal> oseMap = getFormScoreInLimit(taskOseMap, assessForm, actEvalObjId);
		// 等级
		Map<Long, String> oleMap = calculateLevel(assessForm, oseMap);

		for (DynamicObject sumAreaIn : sumAreaIns) {
			long taskId = sumAreaIn.getLong("flowrutask.id");
			//是否计算等级
			boolean isgradecompute = new ActEvalObjOverallDomainService().queryNodeRoleConfigByTask(taskId).getIsgradecompute();
			if (isgradecompute) {
				String ole = oleMap.get(taskId);
				// An empty level leaves any existing ole unchanged, while ose is always
				// overwritten and becomes null for a task with no score.
				if(StringUtils.isNotEmpty(ole)){
					sumAreaIn.set("ole", ole);
				}
			}
			sumAreaIn.set("ose", oseMap.get(taskId));
		}
	}


	/**
	 * Returns, per key of oseMap, the seq of the matching level row in the summary level's score
	 * mapping; keys without a score or a match are left out.
	 */
	public  Map<Long, String>  calculateLevel(DynamicObject assessFormDy, Map<Long, BigDecimal> oseMap ) {

		Map<Long, String> ret = Maps.newHashMapWithExpectedSize(oseMap.size());
		// Levels need both a score system and a summary performance level on the form; otherwise
		// the result is empty.
		if (null == assessFormDy.getDynamicObject("scoresystem")
				|| null == assessFormDy.getDynamicObject("sumperflevel")) {
			return ret;
		}

		// 只有在考核方案上配置了等级,才会计算
		// 通过考核方案 配置的成绩体系,在绩效等级里面找到对应的配置

		Long scoreSystemId = (Long) assessFormDy.getDynamicObject("scoresystem").getPkValue();
		Long sumPerfLevelId = (Long) assessFormDy.getDynamicObject("sumperflevel").getPkValue();

		// 绩效等级和分数映射表
		DynamicObject sumPerfLevel = new PerfLevelEntityService().loadSingle(sumPerfLevelId);
		DynamicObjectCollection scoreMapEntry = sumPerfLevel.getDynamicObjectCollection("scoremapentryentity");
		// Takes the first mapping entry whose score system equals the form's.
		DynamicObject scoreMapDy = scoreMapEntry.stream()
				.filter(scoreMap -> scoreMap.getLong("scoresystem.id") == scoreSystemId).findFirst().orElse(null);

		if (scoreMapDy == null) {
			LOG.error("Unable to find score system mapping for performance level, scoreSystemId[{}], sumPerfLevelId[{}]",
					scoreSystemId, sumPerfLevelId);
			return ret;
		}

		String levelScoreMap = scoreMapDy.getString("levelscoremap");
		// Mapping mode "20" is not handled here; it is logged and yields no levels.
		if (HRStringUtils.equals(levelScoreMap, "20")) {
			LOG.error("Mapping by default is not supported");
			return ret;
		}

		// Null scores are skipped, so their keys get no level.
		for (Map.Entry<Long, BigDecimal> soeEntry : oseMap.entrySet()) {
			BigDecimal ose = soeEntry.getValue();
			if (ose == null) {
				continue;
			}
			DynamicObjectCollection scoreLevelMapEntry = scoreMapDy.getDynamicObjectCollection("scoresubentryentity");

			for (DynamicObject scoreLevelMap : scoreLevelMapEntry) {
				BigDecimal maxScore = scoreLevelMap.getBigDecimal("maxscore");
				String scoreMaxOperation = scoreLevelMap.getString("scoremaxoperation");
				String scoreMinOperation = scoreLevelMap.getString("scoreminoperation");

				BigDecimal minScore = scoreLevelMap.getBigDecimal("minscore");

				// A bound that is null or zero is open. Operation "10" is strict and "20"
				// inclusive; any other value also leaves the bound open. Example: max 90 with "10"
				// and min 80 with "20" matches 80 but not 90.
				boolean maxCompare = true;
				if (maxScore != null && maxScore.compareTo(BigDecimal.ZERO) != 0) {
					if (HRStringUtils.equals(scoreMaxOperation, "10")) {
						maxCompare = maxScore.compareTo(ose) > 0;
					} else if (HRStringUtils.equals(scoreMaxOperation, "20")) {
						maxCompare = maxScore.compareTo(ose) >= 0;
					}
				}

				boolean minCompare = true;
				if (minScore != null && minScore.compareTo(BigDecimal.ZERO) != 0) {
					if (HRStringUtils.equals(scoreMinOperation, "10")) {
						minCompare = ose.compareTo(minScore) > 0;
					} else if (HRStringUtils.equals(scoreMinOperation, "20")) {
						minCompare = ose.compareTo(minScore) >= 0;
					}
				}
				// Every row is tested; when several match, the last one in collection order wins.
				if (maxCompare && minCompare) {
					ret.put(soeEntry.getKey(), scoreLevelMap.getString("seq"));
				}
			}
		}

		return ret;
	}

	/**
	 *  处理考核的得分限制范围
	 *
	 * @param formScore
	 * @param assessForm
	 * @param actEvalObjId
	 * @return
	 */
	private Map<Long, BigDecimal> getFormScoreInLimit(Map<Long, BigDecimal> formScore, DynamicObject assessForm,
													  Long actEvalObjId) {

		Map<Long, BigDecimal> ret = Maps.newHashMapWithExpectedSize(formScore.size());

		// 考核对象成绩取值范围
		Map<String, BigDecimal> scoreRangeMap = getScoreRangeMap(actEvalObjId);

		// 扩展设置最大最小值
		ChangeEvalScoreRangeEventArgs changeEvalScoreRangeEventArgs = ObjEvaluationUtils.extPointSetScope(assessForm,
				null);

		// Extension-point bounds take priority, and each missing bound falls back separately to
		// the evaluated object's range.
		BigDecimal maxScore = changeEvalScoreRangeEventArgs.getMaxScore();
		BigDecimal minScore = changeEvalScoreRangeEventArgs.getMinScore();
		if (maxScore == null) {
			maxScore = scoreRangeMap.get("maxscore");
		}
		if (minScore == null) {
			minScore = scoreRangeMap.get("minscore");
		}

		for (Map.Entry<Long, BigDecimal> formScoreEntry : formScore.entrySet()) {
			BigDecimal ose = formScoreEntry.getValue();
			if (ose != null) {
				// 取值范围
				ose = ose.compareTo(minScore) > 0 ? ose : minScore;
				ose = ose.compareTo(maxScore) < 0 ? ose : maxScore;
				ret.put(formScoreEntry.getKey(), ose);
			}
		}
		return ret;
	}

	/**
	 *  计算固定区域成绩
	 *
	 * @param updateEvalRecord
	 * @param genAreaIndicator
	 * @param areaAssessFormMap
	 */
	private Map<Long, BigDecimal> calculateGenSsr(DynamicObject[] updateEvalRecord, DynamicObject[] genAreaIndicator,
												  Map<Long, DynamicObject> areaAssessFormMap) {
		// The result is keyed by area record id and holds only participating areas; the value may
		// be null when no indicator had a score.
		Map<Long, BigDecimal> ret = Maps.newHashMapWithExpectedSize(genAreaIndicator.length);
		// Records whose area is not among the given instances are skipped entirely.
		Map<Long, DynamicObject> idAreaIndMap = Arrays.stream(genAreaIndicator)
				.collect(Collectors.toMap(item -> item.getLong("id"), item -> item, (v1, v2) -> v2));
		List<Long> taskIds = Arrays.stream(updateEvalRecord).map(obj -> obj.getLong("flowrutask.id"))
				.collect(Collectors.toList());
		// Task data is loaded once so each record can read its task's iscrossevaluate flag.
		DynamicObject[] taskObjs = queryTaskInfos(taskIds);
		Map<Long, DynamicObject> taskMap = Arrays.stream(taskObjs)
				.collect(Collectors.toMap(x -> x.getLong("id"), Function.identity(), (v1, v2) -> v2));
		for (DynamicObject areaRecord : updateEvalRecord) {
			long areaId = areaRecord.getLong("area.id");
			if (idAreaIndMap.containsKey(areaId)) {
				BigDecimal ssr = null;
				DynamicObject assessForm = areaAssessFormMap.get(areaId);
				DynamicObject areaIns = idAreaIndMap.get(areaId);
				DynamicObjectCollection areaInd = areaIns.getDynamicObjectCollection("entryentity");
				BigDecimal areaweight = areaIns.getBigDecimal("areaweight");
				DynamicObjectCollection indEvalRecordEntry = areaRecord.getDynamicObjectCollection("entryentity");
				String scoreCalcWay = assessForm.getString("scorecalcway");
				// Example: indicator weight 40, SOE 90, area weight 50 under
				// AREA_IND_WEIGHT_EQ_100PER gives 90 × 0.4 × 0.5 = 18; under any other control the
				// area factor stays 1, giving 36. Weight divisions keep 10 decimals, HALF_UP.
				if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)
						|| ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
					/**
					 * 规则：参与区域总评：SSR = sum[∑（区域所有指标权重 * 指标评价成绩）] × 区域权重
					 */
					String indWeightCtrl = assessForm.getString("indweightctrl");
					for (DynamicObject indEvalRecord : indEvalRecordEntry) {
						BigDecimal hundred = new BigDecimal("100");
						BigDecimal areaPercent = new BigDecimal("1");
						if (IndWeightCtrlEnum.AREA_IND_WEIGHT_EQ_100PER == IndWeightCtrlEnum.getEnum(indWeightCtrl)) {
							areaPercent = areaweight.divide(hundred, 10, RoundingMode.HALF_UP);
						}
						DynamicObject indicator = indEvalRecord.getDynamicObject("indicator");
						BigDecimal weight = indicator.getBigDecimal("weight");
						BigDecimal percent = weight.divide(hundred, 10, RoundingMode.HALF_UP);
						BigDecimal soe = indEvalRecord.getBigDecimal(AssessScoreAbbrEnum.SOE.getCode());
						// Indicators without an evaluated score contribute nothing.
						if(soe != null) {
							BigDecimal soeRes = soe.multiply(percent).multiply(areaPercent);
							ssr = ActivityNoEvalCalUtils.add(ssr, soeRes);
						}
					}
					// System-input indicators take their score from the area instance's IECS value
					// rather than from the evaluation record, weighted the same way.
					for (DynamicObject ind : areaInd) {
						if (EvalModeEnum.SYS_INPUT.getCode().equals(ind.get("evalmode"))) {
							BigDecimal hundred = new BigDecimal("100");
							BigDecimal areaPercent = new BigDecimal("1");
							if (IndWeightCtrlEnum.AREA_IND_WEIGHT_EQ_100PER == IndWeightCtrlEnum.getEnum(indWeightCtrl)) {
								areaPercent = areaweight.divide(hundred, 10, RoundingMode.HALF_UP);
							}
							BigDecimal weight = ind.getBigDecimal("weight");
							BigDecimal percent = weight.divide(hundred, 10, RoundingMode.HALF_UP);
							BigDecimal ies = ind.getBigDecimal(AssessScoreAbbrEnum.IECS.getCode());
							if (ies != null) {
								BigDecimal iesRes = ies.multiply(percent).multiply(areaPercent);
								ssr = ActivityNoEvalCalUtils.add(ssr, iesRes);
							}
						}
					}
					// Only the weighted ways convert the result through the area's score system;
					// the SUM way does not.
					ssr = scoreSystemExchangeScale(ssr, assessForm,areaIns.getDynamicObject("scoresystem"));
				} else if (ScoreCalcWayEnum.SUM.getValue().equals(assessForm.getString("scorecalcway"))) {
					/**
					 * 规则：参与区域总评：SSR = sum[∑区域所有指标评价成绩]
					 */
					for (DynamicObject indEvalRecord : indEvalRecordEntry) {
						// The SUM way adds raw scores with no indicator or area weights.
						BigDecimal ies = indEvalRecord.getBigDecimal(AssessScoreAbbrEnum.SOE.getCode());
						ssr = ActivityNoEvalCalUtils.add(ssr, ies);
					}

					for (DynamicObject ind : areaInd) {
						if (EvalModeEnum.SYS_INPUT.getCode().equals(ind.get("evalmode"))) {
							BigDecimal ies = ind.getBigDecimal(AssessScoreAbbrEnum.IECS.getCode());
							ssr = ActivityNoEvalCalUtils.add(ssr, ies);
						}
					}
				}
				long areaRecordId = areaRecord.getLong("id");
				// Non-participating areas are left out of the result but still get their ssr
				// written below.
				if (areaIns.getBoolean("areaconf.ispartin")) {
					ret.put(areaRecordId, ssr);
				}
				Long taskId = areaRecord.getLong("flowrutask.id");
				DynamicObject task = taskMap.get(taskId);
				// 是否交叉考核
				Boolean isCrossEvaluate = task.getBoolean("iscrossevaluate");
				// Records of cross-evaluation tasks keep their stored ssr.
				if(!isCrossEvaluate) {
					areaRecord.set("ssr", ssr);
				}
			}
		}
		return ret;
	}

/*
 * Recomputes the area-level score (ssr) of evaluation area records from their indicator rows, and
 * offers read-only queries for adjustment records, area sum records, custom-area records, flow
 * tasks, assess forms and performance levels. The score path runs through several helpers:
 * calculateGenSsrForAdjust sums the rows, isExculudeCalSsr drops indicators excluded per task,
 * scoreSystemExchangeScale rescales weighted totals between score systems, and getScale rounds the
 * result. Every query builds QFilter conditions and hands them to a freshly created entity
 * service, so the class keeps no state between calls.
 */
/*
 * @description 评估对象评估结果
 */
    /**
     * 考核行计算评分
     */
    private List<DynamicObject> calculateGenSsrForAdjust(DynamicObject[] updateEvalRecord, Map<Long, DynamicObject> areaAssessFormMap, Map<Long, List<Long>> excludeTaskIndicatorMap) {
        // Only area records whose computed ssr differs from the stored value end up here, already
        // stamped with the modify time and user, so the caller persists just the changed rows.
        List<DynamicObject> updateSSREvalRecordList = new ArrayList<>(10);

        // One timestamp and one user id are taken up front so that every record changed in this
        // call carries the same modification values.
        Date date = new Date();
        long currUserId = RequestContext.get().getCurrUserId();

        // First pass: collect the evaluation-object ids of areas whose assess form uses weighted
        // scoring, since only those need a score-system lookup; areas with no form in
        // areaAssessFormMap are skipped.
        List<Long> areaObjIDList = new ArrayList<>(10);
        //维度名称对应评估表-评分系统
        for (DynamicObject areaRecord : updateEvalRecord) {
            if (areaRecord != null ) {
                //区域名称
                long areaId = areaRecord.getLong("area.id");
                //区域评估表
                DynamicObject assessForm = areaAssessFormMap.get(areaId);
                if (assessForm != null) {
                    //计分方式
                    if (ScoreCalcWayEnum.WEIGHT.getValue().equals(assessForm.getString("scorecalcway"))) {
                        long actevalobjID=areaRecord.getLong("actevalobj.id");
                        areaObjIDList.add(actevalobjID);
                    }
                }
            }
        }

        QFilter qFilter=new QFilter("id","in",areaObjIDList);
        // Each returned row is one area entry of an evaluation object, giving its area instance,
        // its general config and the area registration it was built from.
        DynamicObject[] actEvalObjs = new ActivityEvaluationObjectEntityService().queryOriginalArray("id,areaentry.areains,areaentry.areaconf,areaentry.areareg.id",new QFilter[]{qFilter});

        // Evaluation-object id mapped to (area instance id mapped to general config id), filled
        // only for entries of the normal indicator area.
        Map<Long,Map<Long,Long>> actEvalObjAreaMap=new HashMap<>(16);
        List<Long> genConfigIdList=new ArrayList<>(10);

        if(actEvalObjs!=null && actEvalObjs.length>0){
            //活动评估对象
            for(DynamicObject actEvalObj:actEvalObjs){
                if(actEvalObj!=null){
                    //id
                    long id=actEvalObj.getLong("id");
                    //评估维度
                    long regId=actEvalObj.getLong("areaentry.areareg.id");
                    //通用评估配置
                    long confId=actEvalObj.getLong("areaentry.areaconf");
                    //维度实例
                    long insId=actEvalObj.getLong("areaentry.areains");

                    // Entries from any other area registration are ignored, so their areas never
                    // get an area-specific score system.
                    if(AssessRuleConstants.NORM_INDCTR_AREA_PK.longValue()==regId){
                        //评估维度-区域配置
                        Map<Long,Long> insConfMap=actEvalObjAreaMap.get(id)==null?new HashMap<>(16):actEvalObjAreaMap.get(id);
                        insConfMap.put(insId,confId);
                        actEvalObjAreaMap.put(id,insConfMap);
                        genConfigIdList.add(confId);
                    }

                }
            }

        }


        //通用评估配置评分系统
        Map<Long,DynamicObject> configScoreSystemMap=new HashMap<>(16);
        // The normal-config query is skipped when no weighted normal-indicator area was found,
        // leaving configScoreSystemMap empty.
        if(genConfigIdList!=null && !genConfigIdList.isEmpty()){
            QFilter filter=new QFilter("id","in",genConfigIdList);
            DynamicObject[] normalConfigs=new NormalConfigEntityService().query("id,scoresystem.id,scoresystem.maxscore",new QFilter[]{filter});
            if(normalConfigs!=null) {
                for (DynamicObject normalConfig : normalConfigs) {
                    if(normalConfig!=null){
                        long id=normalConfig.getLong("id");
                        DynamicObject scoreSystem=normalConfig.getDynamicObject("scoresystem");
                        // Config id mapped to its score system row, which carries the id and
                        // maxscore read later during rescaling.
                        configScoreSystemMap.put(id,scoreSystem);
                    }

                }
            }
        }

        // Second pass: compute the new ssr for each record that has an assess form, using the
        // form's scorecalcway; any other calc way leaves ssr null.
        for (DynamicObject areaRecord : updateEvalRecord) {
            if (areaRecord != null) {
                BigDecimal oldSSR = areaRecord.getBigDecimal("ssr");
                // ssr starts as null and stays null when no row contributes, so an area with no
                // scored rows gets a null score rather than zero.
                BigDecimal ssr = null;
                //维度名称
                long areaId = areaRecord.getLong("area.id");
                //区域评估表
                DynamicObject assessForm = areaAssessFormMap.get(areaId);
                if (assessForm != null) {
                    //区域下的考核项
                    DynamicObjectCollection indEvalRecordEntry = areaRecord.getDynamicObjectCollection("entryentity");

                    if (ScoreCalcWayEnum.WEIGHT.getValue().equals(assessForm.getString("scorecalcway"))) {
                        // Weighted mode: each non-excluded row adds soe multiplied by weight/100,
                        // e.g. weight 30 with soe 80 gives 24 and weight 70 with soe 90 gives 63,
                        // so ssr = 87.
                        for (DynamicObject indEvalRecord : indEvalRecordEntry) {
                            //指标
                            DynamicObject indicator = indEvalRecord.getDynamicObject("indicator");
                            //指标权重
                            BigDecimal weight = indicator.getBigDecimal("weight");
                            BigDecimal hundred = new BigDecimal("100");
                            //不参与计算 跳过
                            boolean exculudeCalSsr = isExculudeCalSsr(excludeTaskIndicatorMap, indEvalRecord);
                            if (exculudeCalSsr) {
                                continue;
                            }

                            // The percentage is kept to 10 decimals with HALF_UP rounding, so that
                            // precision is lost only in the final rounding and not per row.
                            BigDecimal percent = weight.divide(hundred, 10, RoundingMode.HALF_UP);

                            BigDecimal soe = indEvalRecord.getBigDecimal(AssessScoreAbbrEnum.SOE.getCode());
                            // Rows without a soe value are skipped rather than counted as zero.
                            if (soe != null) {
                                // soe乘上权重比例，得到加权soe
                                BigDecimal soeRes = soe.multiply(percent);
                                ssr = ActivityNoEvalCalUtils.add(ssr, soeRes);
                            }
                        }
                        //计算区域评分
                        //获取评估对象维度选择的评分系统
                        DynamicObject areaScoreSys=null;
                        //区域评估表-评分系统
                        long actevalobjID=areaRecord.getLong("actevalobj.id");
                        // The area's score system is found through the evaluation object and the
                        // record's area.id, used as the area-instance key; if either is missing,
                        // areaScoreSys stays null and the form's own score system is used.
                        Map<Long,Long> insConfMap=actEvalObjAreaMap.get(actevalobjID);
                        if(insConfMap!=null){
                            Long configID=insConfMap.get(areaId);
                           areaScoreSys=configScoreSystemMap.get(configID);
                        }

                        // The weighted total is expressed on the area's scale here and converted
                        // to the form's score system when the two differ.
                        ssr = scoreSystemExchangeScale(ssr, assessForm,areaScoreSys);

                    } else if (ScoreCalcWayEnum.SUM.getValue().equals(assessForm.getString("scorecalcway"))) {
                        // Sum mode adds the raw soe of every non-excluded row, with no weighting
                        // and no score-system conversion.
                        for (DynamicObject indEvalRecord : indEvalRecordEntry) {

                            BigDecimal ies = indEvalRecord.getBigDecimal(AssessScoreAbbrEnum.SOE.getCode());
                            boolean exculudeCalSsr = isExculudeCalSsr(excludeTaskIndicatorMap, indEvalRecord);
                            if (exculudeCalSsr) {
                                continue;
                            }
                            ssr = ActivityNoEvalCalUtils.add(ssr, ies);
                        }
                    }
                    //格式化(保留小数位数,方式)
                    Tuple<Integer, Integer> scale = getScale(assessForm);

                    if (ssr != null) {
                        // Rounds to the form's decimal places with the form's rounding type, in
                        // both modes.
                        ssr = ssr.setScale(scale.item1, scale.item2);
                    }

                    // The comparison goes through ActivityNoEvalCalUtils.equals, so a record is
                    // marked changed only when that helper judges old and new ssr unequal.
                    if (!ActivityNoEvalCalUtils.equals(oldSSR, ssr)) {
                        areaRecord.set("modifytime", date);
                        areaRecord.set("modifier", currUserId);
                        areaRecord.set("ssr", ssr);
                        updateSSREvalRecordList.add(areaRecord);
                    }
                }
            }
        }
        return updateSSREvalRecordList;
    }

    /**
     * True only when the map is non-null, the row has an indicator, and the exclusion list stored
     * under the row's indflowrutask id contains that indicator's id; in every other case the row
     * is counted.
     */
    private boolean isExculudeCalSsr(Map<Long, List<Long>> excludeTaskIndicatorMap, DynamicObject indEvalRecord) {
        //考核任务
        long indFlowruTaskID=indEvalRecord.getLong("indflowrutask.id");
        //指标
        DynamicObject indicator = indEvalRecord.getDynamicObject("indicator");
        //协同任务的指标是不是有不参与最终结果计算的
        if(excludeTaskIndicatorMap!=null) {
            List<Long> exculudeInds = excludeTaskIndicatorMap.get(indFlowruTaskID);
            if (indicator != null) {
                long indId = indicator.getLong("id");
                if (exculudeInds != null && exculudeInds.contains(indId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 评估表未设置与维度一致且维度评分系统与评估表评分系统不同时，返回false
     */
    private boolean isConsistentWithArea(DynamicObject assessForm, long areaScoreSystemId) {
        //评估表评分系统
        DynamicObject scoreSystem = assessForm.getDynamicObject("scoresystem");
        // Needs the form's scoresystem to be present, since its id is read directly.
        long formScoreSystemId = scoreSystem.getLong("id");
        String consistentWithArea = assessForm.getString("consistentwitharea");
        // Reports a mismatch only when the form's consistentwitharea flag is "0" and the ids
        // differ; with any other flag value the scores are treated as consistent.
        if ("0".equals(consistentWithArea) && areaScoreSystemId != formScoreSystemId) {
            return false;
        }
        return true;
    }

    /**
     * 评分系统不一致时进行转换，输出Ssr
     */
    private BigDecimal scoreSystemExchangeScale(BigDecimal ssr, DynamicObject assessForm,DynamicObject areaScoreSystem) {
        // A null total (no contributing rows) is passed through unchanged.
        if (ssr == null) {
            return null;
        }

        //区域评分系统
        DynamicObject scoreSystem = assessForm.getDynamicObject("scoresystem");

        //格式化参数
        Tuple<Integer, Integer> scale = getScale(assessForm);
        // With no area score system the id stays 0, so a form flagged "0" is reported
        // inconsistent, but the area max then falls back to the form max, making the conversion
        // factor 1.
        long areaScoreSysId=0;
        if(areaScoreSystem!=null){
            areaScoreSysId=areaScoreSystem.getLong("id");
        }
        if (!isConsistentWithArea(assessForm,areaScoreSysId)) {
            //评分系统最大分数
            BigDecimal areaMaxScore=scoreSystem.getBigDecimal("maxscore");
            if(areaScoreSystem!=null){
                areaMaxScore=areaScoreSystem.getBigDecimal("maxscore");
            }

            BigDecimal formMaxScore=scoreSystem.getBigDecimal("maxscore");
            // Rescales proportionally and rounds in one step, e.g. 87 on an area system with max
            // 100 into a form system with max 5 gives 87 × 5 / 100 = 4.35.
            ssr = ssr.multiply(formMaxScore).divide(areaMaxScore, scale.item1, scale.item2);
        } else {
            // When consistent no conversion happens; only the form's rounding is applied.
            ssr = ssr.setScale(scale.item1, scale.item2);
        }
        return ssr;
    }

    /**
     * 评估表格式化参数(保留小数位数,舍入方式)，未设置小数位数时默认2位
     */
    private Tuple<Integer, Integer> getScale(DynamicObject assessForm) {
        String scaleTypeStr = assessForm.getString("scaletype");
        String numAccuracy = assessForm.getString("numaccuracy");
        // The enum's type is later passed as the int rounding mode of BigDecimal.setScale(int,
        // int), so it has to be one of BigDecimal's legacy rounding constants.
        int scaleType = ScalaTypeEnum.get(scaleTypeStr).getType();
        // A blank numaccuracy defaults to 2 decimals; a non-numeric value makes Integer.parseInt
        // throw NumberFormatException.
        if (HRStringUtils.isBlank(numAccuracy)) {
            numAccuracy = "2";
        }
        int scale = Integer.parseInt(numAccuracy);
        // item1 is the number of decimal places and item2 the rounding mode.
        return Tuple.create(scale, scaleType);
    }

    /**
     * 根据维度实例查询其所属考核活动的评估表
     * @return 维度实例id-评估表
     */
    private Map<Long, DynamicObject> queryAreaAssessFormMap(DynamicObject[] areaIns) {
        // Maps each area instance id to the assess form of its activity by resolving instance →
        // activity → form id → form row in three lookups.
        Map<Long, DynamicObject> ret = Maps.newHashMapWithExpectedSize(areaIns.length);
        //维度实例-考核活动
        Map<Long, Long> insActivityMap = Arrays.stream(areaIns)
                .collect(Collectors.toMap(ins -> ins.getLong("id"), ins -> ins.getLong("areaactivity"), (oldValue, newValue) -> newValue));
        Set<Long> activityIds = Arrays.stream(areaIns).map(ins -> ins.getLong("areaactivity")).collect(Collectors.toSet());
        // One batch query covers all distinct activities instead of one query per instance.
        DynamicObject[] activity = new AssessActivityEntityService().query("assessform", new QFilter("id", "in", activityIds).toArray());
        //考核活动-评估表
        Map<Long, Long> actFormMap = Arrays.stream(activity)
                .collect(Collectors.toMap(act -> act.getLong("id"), act -> act.getLong("assessform.id"), (oldValue, newValue) -> newValue));
        Set<Long> assessFormIds = Arrays.stream(activity).map(act -> act.getLong("assessform.id")).collect(Collectors.toSet());
        DynamicObject[] assessForm = new AssessFormEntityService().query("scorecalcway, scoresystem, evalway, numaccuracy, scaletype, indweightctrl, allowexceedupper, limitmaxscore, allowexceedlower, limitminscore, consistentwitharea",
                new QFilter("id", "in", assessFormIds).toArray());
        // Duplicate ids keep the last row, through the merge function, instead of throwing
        // IllegalStateException.
        Map<Long, DynamicObject> idAssessFormMap = Arrays.stream(assessForm)
                .collect(Collectors.toMap(form -> form.getLong("id"), form -> form, (oldValue, newValue) -> newValue));
        for (Map.Entry<Long, Long> entry : insActivityMap.entrySet()) {
            // An instance whose activity or form was not returned maps to null rather than being
            // left out.
            ret.put(entry.getKey(), idAssessFormMap.get(actFormMap.get(entry.getValue())));
        }
        return ret;
    }


    /**
     * (area.customfield1 ~ area.customfield10 )为ObjCustomAreaIns 对象根据 sum.areaconf 查询自定义维度评估表内容
     * @return 自定义维度评估表内容
     */
    public DynamicObject queryCustomAreaEvalRecordByConfId(Long taskId,Long confId) {

        // Matches the custom-area instance by flow task and area config together, and queryOne
        // returns a single row.
        QFilter objCustFilter = new QFilter("flowrutask","=",taskId);
        objCustFilter.and(new QFilter("areaconf","=",confId));

            return new ObjCustomAreaInsEntityService().queryOne("id, customfield1, customfield2, customfield3, customfield4, customfield5, customfield6, customfield7, customfield8, customfield9, customfield10,iscanedit,modifytime",
                    new QFilter[]{objCustFilter});

    }

    /**
     * 批量调整明细人员维度下考核项的调整评分
     */
    public DynamicObject[] queryBatchAdjScoreRecord(long objId) {
        QFilter objFilter=new QFilter("actevalobj","=",objId);

        // Only adjustment records tied to main tasks (iscotask false) are returned; co-task
        // adjustments are left out.
        QFilter mainTaskFilter=new QFilter("flowrutask.iscotask","=",false);

        return new EvalAdjustmentEntityService().query("flowrunode, flowrurole, flowrutask.hadder, flowrutask.taskstatus, batcs, atcs, batcl, batcl, atcl, ins",
                new QFilter[]{objFilter,mainTaskFilter});

    }

    /**
     * 获取已处理或当前审批节点评分调整
     */
    public DynamicObject[] queryAdjRecordByActEvalObjId(Long actEvalObjId,Long taskId) {

        FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE  = new FlowRuTaskEntityService();
        // The task is loaded first because its co-task flag, host task and process instance decide
        // the filters.
        DynamicObject taskObj= FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(taskId);
        boolean iscotask=taskObj.getBoolean("iscotask");
        long flowRuProcId=taskObj.getLong("flowruproc.id");//流程实例
        //已处理的任务
        QFilter taskStatus = new QFilter("flowrutask.taskstatus","=", FlowRuTaskStatusEnum.PROCESSED.getCode());
        //本流程实例
        QFilter procFilter = new QFilter("flowruproc", "=", flowRuProcId);

        DynamicObject[] adjRecords;
        // For a co-task, the filter takes main tasks other than the host task and also ORs in the
        // current co-task itself; for a main task only main-task records are taken.
        if(iscotask){
            Long hostTaskId=taskObj.getLong("hosttask.id");
            QFilter coTaskFilter=new QFilter("flowrutask.iscotask","=",false);
            coTaskFilter.and(new QFilter("flowrutask.id","!=",hostTaskId));
            coTaskFilter.or(new QFilter("flowrutask.id","=",taskId));
            // Sorted by modifytime descending, so the most recent adjustment comes first.
            adjRecords = new EvalAdjustmentEntityService().queryOriginalArray("atcs, ins, atcl, actevalobj, flowrutask.id, flowrutask.taskstatus", new QFilter[]{taskStatus,procFilter,coTaskFilter}, "modifytime desc");
        } else {
            QFilter coTaskFilter=new QFilter("flowrutask.iscotask","=",false);
            adjRecords = new EvalAdjustmentEntityService().queryOriginalArray("atcs, ins, atcl, actevalobj, flowrutask.id, flowrutask.taskstatus", new QFilter[]{taskStatus,procFilter,coTaskFilter}, "modifytime desc");
        }

        // The actEvalObjId argument plays no part in the filters used here.
        return adjRecords;
    }

    /**
     * 获取已处理或当前审批节点维度合计分数
     */
    public DynamicObject[] querySumRecordByActEvalObjId(Long actEvalObjId,Long taskId) {

        FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE  = new FlowRuTaskEntityService();
        // Same task-based filtering as queryAdjRecordByActEvalObjId, applied to area sum records.
        DynamicObject taskObj= FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(taskId);
        boolean iscotask=taskObj.getBoolean("iscotask");
        long flowRuProcId=taskObj.getLong("flowruproc.id");

        //已处理的任务
        QFilter taskStatus = new QFilter("flowrutask.taskstatus","=", FlowRuTaskStatusEnum.PROCESSED.getCode());
        //本流程实例
        QFilter procFilter = new QFilter("flowrutask.flowruproc.id", "=", flowRuProcId);

        DynamicObject[] objSumAreaRecords;

        if(iscotask){
            Long hostTaskId=taskObj.getLong("hosttask.id");
            QFilter coTaskFilter=new QFilter("flowrutask.iscotask","=",false);
            coTaskFilter.and(new QFilter("flowrutask.id","!=",hostTaskId));
            coTaskFilter.or(new QFilter("flowrutask.id","=",taskId));
            objSumAreaRecords = new ObjSumAreaRecordEntityService().query("actevalobj, ose, ole, eval, flowrutask, flowrutask.taskstatus, flowrutask.handler, flowrunode.iscrossnode", new QFilter[] {  taskStatus,procFilter,coTaskFilter}, "modifytime desc");
        } else {
            QFilter coTaskFilter=new QFilter("flowrutask.iscotask","=",false);
            // Results come newest first by modifytime.
            objSumAreaRecords = new ObjSumAreaRecordEntityService().query("actevalobj, ose, ole, eval, flowrutask, flowrutask.taskstatus, flowrutask.handler, flowrunode.iscrossnode", new QFilter[] {  taskStatus,procFilter,coTaskFilter}, "modifytime desc");
        }

        return objSumAreaRecords;
    }


    /**
     * 根据流程任务id查询其所属考核活动的考核表
     */
    public DynamicObject queryAssessFormByTaskId(Long taskId) {
        // Resolves task → activity → assess form with three single-row queries, each depending on
        // the previous result.
        QFilter taskFilter = new QFilter("id","=",taskId);
        DynamicObject flowruTaskObj = new FlowRuTaskEntityService().queryOne("activity",new QFilter[]{taskFilter});
        QFilter activityFilter = new QFilter("id","=",flowruTaskObj.getLong("activity"));
        DynamicObject activityObj =  new AssessActivityEntityService().queryOne("assessform", new QFilter[]{activityFilter});
        Long assessFormId = activityObj.getLong("assessform.id");
        QFilter assessFormFilter = new QFilter("id","=",assessFormId);

        // The returned form includes the exceed limits, score system, rounding settings and sum
        // config.
        return new AssessFormEntityService().queryOne("allowexceedupper, allowexceedlower, limitmaxscore, limitminscore, scoresystem, evalway, scaletype, numaccuracy, sumconf, sumperflevel ", new QFilter[]{assessFormFilter});

    }

    /**
     * Loads the given flow tasks with node, role and handler details, ordered by node index
     * descending so the highest node index comes first.
     */
    public DynamicObject[] queryTaskById(List<Long> taskIdList)
    {
        QFilter taskFilter=new QFilter("id", "in",taskIdList);
        return new FlowRuTaskEntityService().queryOriginalArray("id, activity,flowruproc.id, flowrunode.id, flowrunode.index, flowrunode.iscrossnode, flowrunode.name, flowrunode.nodeweight, flowrunode.flownodedef.id, flowrurole.name,flowrurole.id,  taskstatus, handler.id, handler.picturefield, handler.name,flowrurole.turnoversort, modifytime",new QFilter[]{taskFilter},"flowrunode.index desc");

    }

    /**
     * 根据绩效职级id查询下属所有
     */
    public List<ComboItem> queryPerfLevelItemByLevel(Long perfLevelId) {
        List<ComboItem> comboItems=new ArrayList<>(10);
        // An id of 0 yields an empty list; the argument must not be null, since it is unboxed for
        // the comparison with 0L.
        if(perfLevelId==0L){
            return comboItems;
        }
        DynamicObject perfLevelDy = new PerfLevelEntityService().queryOne(perfLevelId);
        // Each level row becomes one combo item whose caption is levelname and whose value is the
        // row's seq as a string.
        DynamicObjectCollection levelConf = perfLevelDy.getDynamicObjectCollection("entryentity");
        for (DynamicObject level:levelConf) {
            ComboItem comboItem=new ComboItem();
            comboItem.setCaption(new LocaleString(level.getString("levelname")));
            comboItem.setValue(level.getString("seq"));
            comboItems.add(comboItem);
        }

        return comboItems;
    }

    /**
     * 根据评估工作流实例id查询评估工作流实例
     */
    public WorkflowRuProcBo getRuProcInstance(Long evalflowinsId) {
        // Delegates directly to FlowRunSupDomainService.
        return new FlowRunSupDomainService().getRuProcInstance(evalflowinsId);
    }

    /**
     * 获取评估对象节点结果记录
     */
    public DynamicObject[] queryNdrRecordByActEvalObjId(Long actEvalObjId) {
        // Despite its name, this filter matches on the evaluation object, not the activity.
        QFilter activityFilter = new QFilter("actevalobj","=",actEvalObjId);
        return new ObjNodeResEntityService().queryOriginalArray("flowruproc, flowrunode, sont, activity, actevalobj", new QFilter[] { activityFilter });
    }

    /**
     * 根据任务id获取评估调整记录
     */
    public DynamicObject queryAdjRecordByTask(Long taskId) {

        // Returns a single adjustment record for the task through queryOne.
        QFilter adjFilter = new QFilter("flowrutask.id","=",taskId);

        return new EvalAdjustmentEntityService().queryOne("atcs, ins, atcl, actevalobj, flowrutask.id, flowrutask.taskstatus", new QFilter[] { adjFilter });
    }

/*
 * Collects indicator evaluation records from the predecessor flow tasks of given tasks, replaces a
 * custom area record, and reads summary-area evaluation records by task.
 * queryPreTaskCrossEvalRecord resolves each task's predecessor through
 * FlowRunSupDomainService.getPreTask. getIndicatorEvalRecordMap then chooses between a cross path
 * and a single-predecessor path, and both paths end in queryIndicatorEvalRecord. The results are
 * narrowed to each task's own indicator ids and merged into one IndicatorEvalRecordBo.
 * saveUpdateCustomArea deletes and then inserts inside one transaction, so a failed save leaves
 * the earlier record in place.
 */
    /**
     * 查询业务节点同步相关任务任务关联指标评分信息
     *
     * @param taskMap 同步业务节点Map
     *
     * @return 同步业务节点关联指标评价信息Map
     */
    public IndicatorEvalRecordBo queryPreTaskCrossEvalRecord(Map<Long, List<Long>> taskMap, AreaRegEnum areaRegEnum) {
        // Both maps on the result are null-checked before merging. The first task's filtered map
        // is stored as is, and later tasks are added to it with putAll, so a later task's record
        // for the same indicator id replaces the earlier one.
        IndicatorEvalRecordBo indicatorEvalRecordBo = new IndicatorEvalRecordBo();
        Map<Long, List<Long>> taskMapTmp = null;
        for (Map.Entry<Long, List<Long>> taskEntry : taskMap.entrySet()) {
            // A new single-entry map is built for each task, so getPreTask resolves the
            // predecessor for one task and its indicator list at a time.
            taskMapTmp = new HashMap<>(16);
            Long taskId = taskEntry.getKey();
            List<Long> indIdList = taskEntry.getValue();
            taskMapTmp.put(taskId, indIdList);
            // The same one-task map is resolved twice: with false for the finish records and with
            // true for the score records.
            FlowPreTaskResultBo flowPreTaskResultBo = new FlowRunSupDomainService().getPreTask(taskMapTmp, false);
            FlowPreTaskResultBo flowPreTaskScoreResultBo = new FlowRunSupDomainService().getPreTask(taskMapTmp, true);
            Map<Long, DynamicObject> finishIndicatorMap = getIndicatorEvalRecordMap(flowPreTaskResultBo, areaRegEnum);
            // Only records whose indicator id is in this task's list are kept. For example, a list
            // of [1, 2] with records for indicators 1 and 3 leaves only indicator 1.
            finishIndicatorMap = finishIndicatorMap.entrySet().stream()
                    .filter(entry -> indIdList.contains(entry.getKey()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (v1, v2) -> v2));
            Map<Long, DynamicObject> scoreIndicatorMap = getIndicatorEvalRecordMap(flowPreTaskScoreResultBo, areaRegEnum);
            scoreIndicatorMap = scoreIndicatorMap.entrySet().stream()
                    .filter(entry -> indIdList.contains(entry.getKey()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (v1, v2) -> v2));
            Map<Long, DynamicObject> finishEvalRecordMap = indicatorEvalRecordBo.getFinishEvalRecordMap();
            // Taking the first filtered map directly avoids a copy; after that it is the map that
            // receives the other tasks' entries.
            if (finishEvalRecordMap == null) {
                finishEvalRecordMap = finishIndicatorMap;
            } else {
                finishEvalRecordMap.putAll(finishIndicatorMap);
            }
            indicatorEvalRecordBo.setFinishEvalRecordMap(finishEvalRecordMap);

            Map<Long, DynamicObject> scoreEvalRecordMap = indicatorEvalRecordBo.getScoreEvalRecordMap();
            if (scoreEvalRecordMap == null) {
                scoreEvalRecordMap = scoreIndicatorMap;
            } else {
                scoreEvalRecordMap.putAll(scoreIndicatorMap);
            }
            indicatorEvalRecordBo.setScoreEvalRecordMap(scoreEvalRecordMap);
        }
        return indicatorEvalRecordBo;
    }

    /**
     * Returns an empty map when the result object is null, when cross is null, or when the path is
     * not cross and there is no predecessor task. Otherwise it queries per indicator task (cross)
     * or the single predecessor task.
     */
    private Map<Long, DynamicObject> getIndicatorEvalRecordMap(FlowPreTaskResultBo flowPreTaskResultBo, AreaRegEnum areaRegEnum) {
        if (flowPreTaskResultBo != null) {
            Boolean cross = flowPreTaskResultBo.getCross();
            // The Boolean is unboxed by the if below, so a null value would throw
            // NullPointerException there.
            if (cross == null) {
                return new HashMap<>(16);
            }

            if (cross) {
                Map<Long, DynamicObject> finishIndicatorEvalRecord = getIndEvalRecordMap(flowPreTaskResultBo, areaRegEnum);
                return finishIndicatorEvalRecord;

            } else {
                Long preTaskId = flowPreTaskResultBo.getPreTask();
                if (preTaskId != null) {
                    Map<Long, DynamicObject> finishIndicatorEvalRecord = queryIndicatorEvalRecord(preTaskId, areaRegEnum);
                    return finishIndicatorEvalRecord;
                }
            }
        }
        return new HashMap<>(16);
    }

    /**
     * 查询指标任务Map所有指标最终评分
     *
     * @param flowPreTaskResultBo 返回跨业务节点同步指标任务Map
     * @param areaRegEnum         区域登记枚举
     *
     * @return 指标最终评分任务MAp
     */
    private Map<Long, DynamicObject> getIndEvalRecordMap(FlowPreTaskResultBo flowPreTaskResultBo, AreaRegEnum areaRegEnum) {
        // The map keyed by indicator id with task id values is inverted into task id to indicator
        // ids, so each task is queried once for all of its indicators. For example, {10→5, 11→5,
        // 12→6} becomes {5→[10, 11], 6→[12]}, which gives two queries.
        Map<Long, Long> indicatorTaskMap = flowPreTaskResultBo.getIndicatorTaskMap();
        Map<Long, List<Long>> taskIndicatorMap = new HashMap<>(16);
        Map<Long, DynamicObject> finishIndicatorEvalRecord = new HashMap<>(16);
        if (indicatorTaskMap != null) {
            Iterator<Map.Entry<Long, Long>> iterator = indicatorTaskMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, Long> entry = iterator.next();
                if (entry == null) {
                    continue;
                }
                Long indicatorId = entry.getKey();
                Long taskId = entry.getValue();
                // Indicators with no task id are dropped, so they never appear in the returned
                // map.
                if (taskId != null) {
                    List<Long> indicatorIds = taskIndicatorMap.get(taskId) == null ? new ArrayList<>(10)
                            : taskIndicatorMap.get(taskId);
                    indicatorIds.add(indicatorId);
                    taskIndicatorMap.put(taskId, indicatorIds);
                }
            }
            if (taskIndicatorMap != null) {
                Iterator<Map.Entry<Long, List<Long>>> entryIterator = taskIndicatorMap.entrySet().iterator();
                while (entryIterator.hasNext()) {
                    Map.Entry<Long, List<Long>> next = entryIterator.next();
                    if (next == null) {
                        continue;
                    }
                    Long taskId = next.getKey();
                    List<Long> indicatorIDs = next.getValue();
                    if (taskId != null && indicatorIDs != null) {
                        Map<Long, DynamicObject> indicatorEvalRecord = queryIndicatorEvalRecord(taskId, indicatorIDs, areaRegEnum);
                        // The records from every task are merged into one map keyed by indicator
                        // id.
                        finishIndicatorEvalRecord.putAll(indicatorEvalRecord);
                    }
                }
            }
        }
        return finishIndicatorEvalRecord;
    }

    /**
     * 保存-更新自定义区域
     *
     * @param custObj 自定义区域动态对象
     */
    public void saveUpdateCustomArea(DynamicObject custObj) {
        Long flowrutaskId = custObj.getLong("flowrutask");
        Long confId = custObj.getLong("areaconf");
        QFilter custFilter = new QFilter("flowrutask", "=", flowrutaskId);
        custFilter.and(new QFilter("areaconf", "=", confId));
        Long userId = UserServiceHelper.getCurrentUserId();
        Date now = new Date();
        ObjCustomAreaInsEntityService OBJ_CUSTOM_AREA_INS_ENTITY_SERVICE = new ObjCustomAreaInsEntityService();
        // The delete and the save run in the same transaction. If either step throws, the
        // transaction is marked for rollback, the error is rethrown as a KDBizException with
        // systemError, and the handle is always closed in finally.
        TXHandle txHandle = TX.required();
        try {
            CloneUtils cloneUtils = new CloneUtils(false, true);
            QFilter customAreaRecordFilter = new QFilter("flowrutask", "=", flowrutaskId);
            customAreaRecordFilter.and(new QFilter("areaconf", "=", confId));
            // Every existing record with the same flowrutask and areaconf is removed before
            // saving, so the saved clone is the only one left for that pair.
            OBJ_CUSTOM_AREA_INS_ENTITY_SERVICE.deleteByFilter(new QFilter[]{customAreaRecordFilter});
            // The modifier and modify time are set on a clone, so the caller's custObj is saved
            // without being changed by this method.
            DynamicObject customAreaObj = (DynamicObject) cloneUtils.clone(custObj);
            customAreaObj.set("modifier", userId);
            customAreaObj.set("modifytime", now);
            OBJ_CUSTOM_AREA_INS_ENTITY_SERVICE.saveOne(customAreaObj);
        } catch (Exception ex) {
            txHandle.markRollback();
            throw new KDBizException(ex, BosErrorCode.systemError, new Object[0]);
        } finally {
            txHandle.close();
        }
    }

    /**
     * 根据任务ids查询汇总区域评价记录
     *
     * @param taskIds 任务ids
     *
     * @return 汇总区域评价记录动态对象
     */
    public DynamicObject[] querySumAreaEvalRecordByTaskIds(final List<Long> taskIds) {
        // Selects task id, task status, ose, ole and activity for every summary-area record whose
        // flowrutask is in the given list.
        final QFilter taskIdsFilter = new QFilter("flowrutask", "in", taskIds);
        return new ObjSumAreaRecordEntityService()
                .queryOriginalArray("flowrutask.id,flowrutask.taskstatus,ose,ole,activity", new QFilter[]{taskIdsFilter});
    }

/*
 * Works out score bounds for one activity evaluation object by walking from the object to its
 * activity, the activity's assessment form and the form's score system, then to the area rules and
 * area instances listed in the object's area entries. Area entries are split by registration id
 * into general indicator areas and plus/minus areas; other area types are ignored by the score
 * math. getInputScoreMap totals manually input indicator scores, their benchmarks, an adjustment
 * cap and the area-based min/max. getScoreRangeMap derives the total range from the form's
 * sum-limit setting alone. isOnlySelfDefineArea depends on isHasTargetFormulate reading the
 * object's performance workflow. No state is shared between calls: every method re-queries by id
 * and creates its entity services per call.
 */
/*
 * Stateless: it holds no fields, so one instance can serve any number of evaluation objects and
 * calls in any order.
 */
    /**
     * 获取规则计算考核含分区域的上限、下限 及 手动录入指标的实得、基准
     * @param actEvalObjId
     * @return Map<String,BigDecimal>
     * maxScoreWithArea-上限得分 ： minScoreWithArea-下限得分 ： inputIndicatorScore-手动录入指标实得分和 ：inputIndSumScore-手动录入指标基准分和 ：adjustScoreMax-指标调整上限
     */
    public Map<String,BigDecimal> getInputScoreMap(Long actEvalObjId){
        // Accumulators for the result; maxScore grows from zero, while minScore is replaced below
        // by the score system minimum before plus/minus areas are added to it.
        BigDecimal inputIndicatorScore = BigDecimal.ZERO;
        BigDecimal inputIndSumScore = BigDecimal.ZERO;
        BigDecimal maxScore = BigDecimal.ZERO;
        BigDecimal minScore = BigDecimal.ZERO;
        // Insertion order is kept so the five keys come out in the order they are put; both early
        // returns hand back this map still empty.
        Map<String,BigDecimal> inputScoreMap = Maps.newLinkedHashMapWithExpectedSize(16);
        QFilter actEvalObjFilter = new QFilter("id", "=", actEvalObjId);
        DynamicObject actEvalObj = new ActivityEvaluationObjectEntityService()
                .queryOne("activity, areaentry.areareg, areaentry.areains, areaentry.areaconf", new QFilter[]{actEvalObjFilter});
        // The activity is read through the "activity.id" path so only its id is needed to query
        // the activity's assessment form.
        Long activityId = actEvalObj.getLong("activity.id");
        QFilter activityFilter =new QFilter("id", "=", activityId);
        DynamicObject activityObj = new AssessActivityEntityService().queryOne("assessform",new QFilter[]{activityFilter});
        Long assessFormId=activityObj.getLong("assessform.id");

        QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
        // indweightctrl is fetched here because the WEIGHT branches below switch on it;
        // scorecalcway decides between summing and weighting.
        DynamicObject assessForm = new AssessFormEntityService().queryOne("scaletype, evasumlimit, limitmaxscore, limitminscore, scoresystem, evalway," +
                " scorecalcway, numaccuracy, sumconf, sumperflevel,indweightctrl", new QFilter[]{assessFormFilter});
        String indWeightCtrl = assessForm.getString("indweightctrl");
        String scoreCalcWayStr = assessForm.getString("scorecalcway");
        Long scoreSystemId = assessForm.getLong("scoresystem.id");
        // When there is no score system, or its max/min is null, both fall back to zero; with a
        // zero maxSysScore every WEIGHT contribution below becomes zero.
        DynamicObject scoreSystemDy = new ScoreSystemEntityService().queryOne(scoreSystemId);
        BigDecimal maxSysScore = BigDecimal.ZERO;
        if(scoreSystemDy != null){
            maxSysScore = scoreSystemDy.getBigDecimal("maxscore") == null ?
                    BigDecimal.ZERO : scoreSystemDy.getBigDecimal("maxscore") ;
            minScore = scoreSystemDy.getBigDecimal("minscore") == null ?
                    BigDecimal.ZERO : scoreSystemDy.getBigDecimal("minscore") ;
        }
        // Only SUM and WEIGHT add anything below; any other mode leaves both input totals at zero,
        // which triggers the empty-map return further down.
        ScoreCalcWayEnum scoreCalcWay = ScoreCalcWayEnum.getScoreCalcWay(scoreCalcWayStr);
        /**
         * 获取评价对象下所有分区类型
         */
        DynamicObjectCollection areaEntry = actEvalObj.getDynamicObjectCollection("areaentry");

        // The conf id lists feed the rule queries; addSubAreaInsIdList is reassigned later only
        // when some plus/minus rule takes part.
        List<Long> genAreaConfIdList = new ArrayList<>(10);
        List<Long> addSubAreaConfIdList = new ArrayList<>(10);

        List<Long> addSubAreaInsIdList = new ArrayList<>(10);
        // Each entry's registration id decides its kind: the general indicator area id or the
        // plus/minus area id; entries with any other registration id land in neither list.
        for (DynamicObject area : areaEntry) {
            Long areaRegId = area.getLong("areareg.id");
            Long areaConfId = area.getLong("areaconf");

            if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
                genAreaConfIdList.add(areaConfId);
            } else if (AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)) {
                addSubAreaConfIdList.add(areaConfId);
            }
        }
        /*
        判断启用、参与设置
        */
        QFilter genAreaConfFilter = new QFilter("id", "in", genAreaConfIdList);
        //获取一般评价分区规则
        DynamicObject[] genAreaConfObjs = new NormalConfigEntityService().queryOriginalArray("id, isalloweval, ispartin, areascore, weight",
                new QFilter[]{genAreaConfFilter});
        //获取一般评价规则 -参与设置 列表
        List<Long> partinGenAreaConfIdList = Arrays.asList(genAreaConfObjs)
                .stream()
                .filter(o -> o.getBoolean("isalloweval") && o.getBoolean("ispartin"))
                .map(o -> o.getLong("id"))
                .collect(Collectors.toList());

        // If no general area rule both allows evaluation and takes part, nothing is computed and
        // the empty map is returned, even when plus/minus areas exist.
        if(CollectionUtils.isEmpty(partinGenAreaConfIdList)){
            return inputScoreMap;
        }
        /*
        获取评价对象中参与评价的一般评价分区实例
        */
        List<Long> genAreaInsIdList = areaEntry.stream().filter(obj -> partinGenAreaConfIdList.contains(obj.getLong("areaconf")))
                .map(obj -> obj.getLong("areains")).collect(Collectors.toList());
        // Filters the area instances whose entry conf id is among the participating general rules,
        // using the instance ids from the same entries.
        QFilter genAreaFilter = new QFilter("id", "in", genAreaInsIdList);
        DynamicObject[] genAreaInsObjs = new ObjGenAreaInsEntityService().queryOriginalArray("areaweight, areascore,id " +
                ", entryentity,scoresystem.maxscore", new QFilter[]{genAreaFilter});
        // Keyed by the instance's entryentity so an indicator row, whose id is that entryentity,
        // finds its area instance; on duplicate keys the first instance wins.
        Map<Long,DynamicObject> indMap = Arrays.stream(genAreaInsObjs).collect(Collectors.toMap(key -> key.getLong("entryentity"),value -> value,(key1, key2) -> key1));
        /*
        获取一般评价分区下的指标
        */
        List<Long> entryIdList =  Arrays.stream(genAreaInsObjs).map(row -> row.getLong("entryentity")).collect(Collectors.toList());
        // Indicator rows are looked up by the entryentity ids collected from the instances, which
        // is what makes the indMap lookups below line up.
        QFilter genAreaFilter1 = new QFilter("id", "in", entryIdList);
        /*查询一般评价分区 指标规则表*/
        DynamicObject[] genAreaIndObjs = new ObjGenAreaIndicatorEntityService().query("indctrscore,weight,evalscore,evalmode,ies,maxevalscore", new QFilter[]{genAreaFilter1});

        // First pass: only indicators whose evaluation mode is manual input (SYS_INPUT) add to the
        // input score and the input benchmark.
        for (DynamicObject genAreaIndObj : genAreaIndObjs) {
            String evalMode = genAreaIndObj.getString("evalmode");
            /*
              评价方式为手动录入
             */
            if (HRStringUtils.equals(evalMode, EvalModeEnum.SYS_INPUT.getCode())) {
                // SUM mode adds the raw indicator score and its benchmark (ies) unscaled.
                if(scoreCalcWay == ScoreCalcWayEnum.SUM ){
                    inputIndicatorScore = ActivityNoEvalCalUtils.add(inputIndicatorScore,genAreaIndObj.getBigDecimal("indctrscore"));
                    inputIndSumScore = ActivityNoEvalCalUtils.add(inputIndSumScore,genAreaIndObj.getBigDecimal("ies"));
                }else if(scoreCalcWay == ScoreCalcWayEnum.WEIGHT ){
                    // WEIGHT mode needs the owning area instance for its area weight and its own
                    // score system maximum.
                    DynamicObject genAreaInsObj = indMap.get(genAreaIndObj.getLong("id"));
                    BigDecimal areaWeight = genAreaInsObj.getBigDecimal("areaweight");
                    // Weights are stored as percentages; dividing by 100 at scale 10, HALF_UP,
                    // turns 40 into 0.4000000000.
                    BigDecimal areaWeightPercent = areaWeight.divide(new BigDecimal("100"),10,BigDecimal.ROUND_HALF_UP);
                    // With area and indicator weights both applied, the slot is maxSysScore ×
                    // areaweight% × weight%; e.g. 100 × 0.4 × 0.5 = 20 added to the input score.
                    if( HRStringUtils.equals(IndWeightCtrlEnum.AREA_IND_WEIGHT_EQ_100PER.getValue(),indWeightCtrl  )  ){
                        BigDecimal weight = genAreaIndObj.getBigDecimal("weight");
                        BigDecimal weightPercent = weight.divide(new BigDecimal("100"),10,BigDecimal.ROUND_HALF_UP);
                        inputIndicatorScore = ActivityNoEvalCalUtils.add(inputIndicatorScore,maxSysScore.multiply(areaWeightPercent).multiply(weightPercent));
                        if(genAreaIndObj.getBigDecimal("ies") != null){
                            // The benchmark is rescaled from the instance's score system into the
                            // slot: ies 80 with an instance max of 100 gives 80 / 100 × 20 = 16.
                            inputIndSumScore = inputIndSumScore.add(genAreaIndObj.getBigDecimal("ies").divide(genAreaInsObj.getBigDecimal("scoresystem.maxscore"),10,BigDecimal.ROUND_HALF_UP).multiply(maxSysScore.multiply(areaWeightPercent).multiply(weightPercent)));
                        }
                    }else{
                        // Otherwise only the indicator weight applies: maxSysScore 100 and weight
                        // 30 give a slot of 30.
                        BigDecimal weight = genAreaIndObj.getBigDecimal("weight");
                        BigDecimal weightPercent = weight.divide(new BigDecimal("100"),10,BigDecimal.ROUND_HALF_UP);
                        inputIndicatorScore = ActivityNoEvalCalUtils.add(inputIndicatorScore,maxSysScore.multiply(weightPercent));
                        if(genAreaIndObj.getBigDecimal("ies") != null){
                            // Same rescaling against the weight-only slot: ies 90 over an instance
                            // max of 100 gives 0.9 × 30 = 27.
                            inputIndSumScore = inputIndSumScore.add(genAreaIndObj.getBigDecimal("ies").divide(genAreaInsObj.getBigDecimal("scoresystem.maxscore"),10,BigDecimal.ROUND_HALF_UP).multiply(maxSysScore.multiply(weightPercent)));
                        }
                    }
                }
            }
        }
        //无手动录入指标分值时 不做数据统计
        if((inputIndicatorScore.compareTo(BigDecimal.ZERO) == 0) && (inputIndSumScore.compareTo(BigDecimal.ZERO) == 0)){
            // When no manual input indicator produced a score or benchmark, the caller gets an
            // empty map and none of the five keys.
            return inputScoreMap;
        }


        /*
         * 指标调整上限：累计非手动录入指标中为正数的调整上限
         */
        BigDecimal adjustScoreMax = null;
        // Second pass: only non-manual indicators with a positive maxevalscore build the
        // adjustment cap; adjustScoreMax starts null and stays null when none qualify, and is
        // stored as null.
        for (DynamicObject genAreaIndObj : genAreaIndObjs) {
            String evalMode = genAreaIndObj.getString("evalmode");
            /*
              非手动录入
             */
            if (!HRStringUtils.equals(evalMode, EvalModeEnum.SYS_INPUT.getCode())) {
                BigDecimal maxEvalScore = genAreaIndObj.getBigDecimal("maxevalscore");
                // Null, zero and negative caps are skipped, so only upward adjustment room is
                // counted.
                if(null != maxEvalScore && BigDecimal.ZERO.compareTo(maxEvalScore) < 0){
                    if(scoreCalcWay == ScoreCalcWayEnum.SUM){
                        // SUM mode adds the raw cap, e.g. caps of 5 and 10 give 15.
                        adjustScoreMax = ActivityNoEvalCalUtils.add(adjustScoreMax,maxEvalScore);
                    }else if(scoreCalcWay == ScoreCalcWayEnum.WEIGHT){
                        DynamicObject genAreaInsObj = indMap.get(genAreaIndObj.getLong("id"));
                        BigDecimal areaWeight = genAreaInsObj.getBigDecimal("areaweight");
                        BigDecimal areaWeightPercent = areaWeight.divide(new BigDecimal("100"),10,BigDecimal.ROUND_HALF_UP);
                        if( HRStringUtils.equals(IndWeightCtrlEnum.AREA_IND_WEIGHT_EQ_100PER.getValue(),indWeightCtrl  )  ){
                            BigDecimal weight = genAreaIndObj.getBigDecimal("weight");
                            BigDecimal weightPercent = weight.divide(new BigDecimal("100"),10,BigDecimal.ROUND_HALF_UP);
                            // WEIGHT mode scales the cap into the slot like the benchmark: cap 10
                            // over instance max 100 in a slot of 20 gives 10 / 100 × 20 = 2.
                            adjustScoreMax = ActivityNoEvalCalUtils.add(adjustScoreMax,maxEvalScore.divide(genAreaInsObj.getBigDecimal("scoresystem.maxscore"),10,BigDecimal.ROUND_HALF_UP).multiply(maxSysScore.multiply(areaWeightPercent).multiply(weightPercent)));
                        }else{
                            BigDecimal weight = genAreaIndObj.getBigDecimal("weight");
                            BigDecimal weightPercent = weight.divide(new BigDecimal("100"),10,BigDecimal.ROUND_HALF_UP);
                            adjustScoreMax = ActivityNoEvalCalUtils.add(adjustScoreMax,maxEvalScore.divide(genAreaInsObj.getBigDecimal("scoresystem.maxscore"),10,BigDecimal.ROUND_HALF_UP).multiply(maxSysScore.multiply(weightPercent)));
                        }
                    }
                }
            }
        }

        // The same instance filter is queried again, this time for area-level values used by the
        // maximum.
        DynamicObject[] genAreaInsObjs1 = new ObjGenAreaInsEntityService().queryOriginalArray("areaweight, areascore,id " +
                ",scoresystem.maxscore", new QFilter[]{genAreaFilter});
        for (DynamicObject genAreaInsObj : genAreaInsObjs1) {
            // SUM mode adds each area's configured areascore to the maximum.
            if (   scoreCalcWay == ScoreCalcWayEnum.SUM  ){
                BigDecimal areaScore = genAreaInsObj.getBigDecimal("areascore");
                maxScore = maxScore.add(areaScore);

            }  else if (scoreCalcWay == ScoreCalcWayEnum.WEIGHT) {
                // WEIGHT mode adds the area's share of the system maximum: areaweight 40 with
                // maxSysScore 100 adds 40.
                BigDecimal weight =  genAreaInsObj.getBigDecimal("areaweight");
                BigDecimal weightPercent = weight.divide(new BigDecimal("100"),10,BigDecimal.ROUND_HALF_UP);
                BigDecimal areaScore = maxSysScore.multiply(weightPercent);
                maxScore = maxScore.add(areaScore);

            }
        }

        /**
         * 加减分分区
         */
        QFilter addSubAreaConfFilter = new QFilter("id", "in", addSubAreaConfIdList);
        // Plus/minus rules are filtered on ispartin alone; unlike general areas there is no
        // isalloweval check.
        DynamicObject[] addSubAreaConfObjs = new PlusMinusConfigEntityService().queryOriginalArray("id, ispartin", new QFilter[]{addSubAreaConfFilter});
        if (addSubAreaConfObjs != null && addSubAreaConfObjs.length > 0) {
            List<Long> partinASAreaConfIdList = Arrays.asList(addSubAreaConfObjs).stream()
                    .filter(o -> (o.getBoolean("ispartin")))
                    .map(o -> o.getLong("id"))
                    .collect(Collectors.toList());
            if (partinASAreaConfIdList != null && !partinASAreaConfIdList.isEmpty()) {
                // Picks the plus/minus instance ids from the entries whose conf id is a
                // participating rule.
                addSubAreaInsIdList = areaEntry.stream().filter(obj -> partinASAreaConfIdList.contains(obj.getLong("areaconf")))
                        .map(obj -> obj.getLong("areains")).collect(Collectors.toList());
                QFilter addSubAreaFilter = new QFilter("id", "in", addSubAreaInsIdList);
                // Each participating plus/minus instance widens both bounds: max 10 and min -5 on
                // a system range of 0..100 (SUM, one areascore of 100) give 110 and -5.
                DynamicObject[] addSubAreaInsObjs = new ObjAddSubAreaInsEntityService().queryOriginalArray("minareascore, maxareascore, ispartin", new QFilter[]{addSubAreaFilter});
                for (DynamicObject addSubAreaIns : addSubAreaInsObjs){
                    BigDecimal maxAreaScore = addSubAreaIns.getBigDecimal("maxareascore");
                    maxScore = maxScore.add(maxAreaScore);
                    BigDecimal minAreaScore = addSubAreaIns.getBigDecimal("minareascore");
                    minScore = minScore.add(minAreaScore);
                }
            }
        }

        // Keys read by callers: inputIndicatorScore, inputIndSumScore, minScoreWithArea,
        // maxScoreWithArea and adjustScoreMax.
        inputScoreMap.put("inputIndicatorScore",inputIndicatorScore);
        inputScoreMap.put("inputIndSumScore",inputIndSumScore);
        inputScoreMap.put("minScoreWithArea",minScore);
        inputScoreMap.put("maxScoreWithArea",maxScore);
        inputScoreMap.put("adjustScoreMax",adjustScoreMax);

        return inputScoreMap;
    }

    /**
     *  查询考核表单的总分限制方式
     * @param assessFormId
     * @return EvaSumLimit枚举 APPOINT_SUM_LIMIT-指定总分上限 ： NOT_LIMIT-总分不设上限 ： SUM_LIMIT-设置为总分上限；未配置时为null
     */
    public EvaSumLimit requireEvaSumLimit(Long assessFormId){
        // Only the sum-limit code is needed; the id is fetched alongside it.
        QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
        DynamicObject assessForm = new AssessFormEntityService().queryOne( " evasumlimit , id ", new QFilter[]{assessFormFilter});
        String evasumlimitStr = assessForm.getString("evasumlimit");
        // An empty or missing code returns null instead of an enum, so callers must handle null.
        if(HRStringUtils.isEmpty(evasumlimitStr)) {
            return null;
        }
        EvaSumLimit evaSumLimit = EvaSumLimit.getEvaSumLimit(evasumlimitStr);

        return evaSumLimit;
    }
    /**
     * 判断评价对象是否仅含自定义分区（工作流无目标制定环节或该环节不展示时也视为是）
     * @param actEvalObjId
     * @return
     */
    public boolean isOnlySelfDefineArea(Long actEvalObjId){
        // Loads the object's area entries up front; they are only examined when the workflow shows
        // a target-formulation node.
        QFilter actEvalObjFilter = new QFilter("id", "=", actEvalObjId);
        DynamicObject actEvalObj = new ActivityEvaluationObjectEntityService()
                .queryOne("activity, areaentry.areareg, areaentry.areains, areaentry.areaconf", new QFilter[]{actEvalObjFilter});
        DynamicObject activityDy = new AssessActivityApplicationService().queryOne(actEvalObj.getLong("activity.id"));
        // The workflow id is read as a primitive long and handed to isHasTargetFormulate.
        long perfWorkFlowId = activityDy.getLong("perfworkflow.id");
        boolean isHasTargetFormulate = isHasTargetFormulate(perfWorkFlowId);
        // Without a shown target-formulation node the object counts as custom-area-only, whatever
        // areas it has.
        if(!isHasTargetFormulate){
            return Boolean.TRUE;
        }
        DynamicObjectCollection areaEntry = actEvalObj.getDynamicObjectCollection("areaentry");
        // The first general indicator or plus/minus area found means the object is not
        // custom-area-only; an object with no entries, or only other registration ids, returns
        // true.
        for (DynamicObject area : areaEntry) {
            Long areaRegId = area.getLong("areareg.id");
            if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
                return Boolean.FALSE;
            } else if (AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * 典型工作流中是否有目标制定环节 如果有则返回该环节是否展示
     * @param perfworkflowId
     * @return
     */
    public boolean isHasTargetFormulate(Long perfworkflowId){
        // Loads the full workflow so its node entries can be scanned.
        DynamicObject perfWorkflow = new PerfWorkFlowEntityService().loadDynamicObject(new QFilter("id", "=", perfworkflowId));
        DynamicObjectCollection nodeCols = perfWorkflow.getDynamicObjectCollection("entryentity");
        // Returns the isshow flag of the first target-formulation node in entry order; later
        // matches are never read.
        for(DynamicObject dy:nodeCols){
            long node = dy.getDynamicObject("node").getLong("id");
            if(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId() ==node){
                return dy.getBoolean("isshow");
            }
        }
        // A workflow without that node returns false.
        return Boolean.FALSE;
    }

    /**
     * 获取评价对象的总分上下限范围
     * @param actEvalObjId
     * @return
     */
    public Map<String,BigDecimal> getScoreRangeMap(Long actEvalObjId){
        // Both bounds start at zero and stay zero when the form has no sum-limit code set.
        Map<String,BigDecimal> scoreRangeMap = new HashMap<>(16);
        BigDecimal maxScore = BigDecimal.ZERO;
        BigDecimal minScore = BigDecimal.ZERO;
        QFilter actEvalObjFilter = new QFilter("id", "=", actEvalObjId);
        DynamicObject actEvalObj = new ActivityEvaluationObjectEntityService()
                .queryOne("activity, areaentry.areareg, areaentry.areains, areaentry.areaconf", new QFilter[]{actEvalObjFilter});
        Long activityId = actEvalObj.getLong("activity.id");
        QFilter activityFilter =new QFilter("id", "=", activityId);
        DynamicObject activityObj = new AssessActivityEntityService().queryOne("assessform",new QFilter[]{activityFilter});
        Long assessFormId=activityObj.getLong("assessform.id");
        QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
        DynamicObject assessForm = new AssessFormEntityService().queryOne("scaletype, evasumlimit, limitmaxscore, limitminscore, scoresystem, evalway," +
                " scorecalcway, numaccuracy, sumconf, sumperflevel", new QFilter[]{assessFormFilter});
        Long scoreSystemId = assessForm.getLong("scoresystem.id");
        // The score system supplies the SUM_LIMIT range, with null values or a missing system read
        // as zero.
        DynamicObject scoreSystemDy = new ScoreSystemEntityService().queryOne(scoreSystemId);
        BigDecimal maxSysScore = BigDecimal.ZERO;
        BigDecimal minSysScore = BigDecimal.ZERO;
        if(scoreSystemDy != null){
            maxSysScore = scoreSystemDy.getBigDecimal("maxscore") == null ?
                    BigDecimal.ZERO : scoreSystemDy.getBigDecimal("maxscore") ;
            minSysScore = scoreSystemDy.getBigDecimal("minscore") == null ?
                    BigDecimal.ZERO : scoreSystemDy.getBigDecimal("minscore") ;
        }
        String evasumlimitStr = assessForm.getString("evasumlimit");
        if(HRStringUtils.isNotEmpty(evasumlimitStr)) {
            EvaSumLimit evaSumLimit = EvaSumLimit.getEvaSumLimit(evasumlimitStr);
            // NOT_LIMIT and any other code use a fixed -10000..10000 range; SUM_LIMIT uses the
            // score system range; APPOINT_SUM_LIMIT uses the form's own limits.
            switch (evaSumLimit){
                case NOT_LIMIT:
                    minScore = new BigDecimal("-10000");
                    maxScore = new BigDecimal("10000");  //不设上限
                    break;
                case SUM_LIMIT:
                    minScore = minSysScore;
                    maxScore = maxSysScore;
                    break;
                case APPOINT_SUM_LIMIT:
                    // A null form limit becomes zero, so an appointed limit with only a maximum of
                    // 120 yields the range 0..120.
                    maxScore = assessForm.getBigDecimal("limitmaxscore") == null ?
                            BigDecimal.ZERO : assessForm.getBigDecimal("limitmaxscore") ;
                    minScore = assessForm.getBigDecimal("limitminscore") == null ?
                            BigDecimal.ZERO : assessForm.getBigDecimal("limitminscore") ;
                    break;
                default:
                    minScore = new BigDecimal("-10000");
                    maxScore = new BigDecimal("10000");
                    break;
            }
        }

        // Keys are the lowercase "maxscore" and "minscore", unlike the keys used by
        // getInputScoreMap.
        scoreRangeMap.put("maxscore",maxScore);
        scoreRangeMap.put("minscore",minScore);
        return scoreRangeMap;
    }

    /**
     * 根据考核对象ID 查询考核对象的分区实例ids，按分区注册ID分组
     * @param actEvalObjId
     * @return  Map<Long , List<Long>>
     */
    private Map<Long , List<Long>>  queryEvalObjAreaEntry2Map(Long actEvalObjId){

        // Reads each returned row's area registration id and area instance id through the entry
        // paths.
        QFilter filter = new QFilter("id","=",actEvalObjId);
        DynamicObject[] actObjAreaEntryArr = new ActivityEvaluationObjectEntityService().queryOriginalArray("id,areaentry.areareg.id,areaentry.areains", new QFilter[]{filter});
        // Maps a registration id to the area instance ids found for it.
        Map<Long,List<Long>> listMap = new HashMap<>(16);
        if(actObjAreaEntryArr != null){
            for(DynamicObject actObjAreaEntry:actObjAreaEntryArr){
                if(actObjAreaEntry != null){
                    long areaRegId = actObjAreaEntry.getLong("areaentry.areareg.id");
                    long areaIns = actObjAreaEntry.getLong("areaentry.areains");
                    // Get-or-create: a registration id seen again appends to its existing list
                    // rather than replacing it.
                    List<Long> areaInsList = listMap.get(areaRegId) == null ? new ArrayList<>(10):listMap.get(areaRegId);
                    areaInsList.add(areaIns);
                    listMap.put(areaRegId,areaInsList);
                }
            }
        }


        return listMap;
    }



    /**
     * 判断参数是否为空，若为空，则抛出业务异常
     *
     * @param obj
     * @param paramName
     */
    private void judgeObjNotNull(Object obj, String paramName) {
        // Throws a business exception whose message is the given parameter name followed by "param
        // can not be null"; non-null values pass silently.
        if (null == obj) {
            String msg = String.format("%s param can not be null", paramName);
            throw new KDBizException(msg);
        }
    }

/*
 * Builds fresh per-task evaluation records for five kinds of area (sum, custom, attachment,
 * plus-minus and general indicator) from source records, and carries values over from a
 * predecessor role's task where one is found. Each private method reads the array stored under its
 * area key in the given map and takes the entity service stored under the same key in the shared
 * service map. It creates empty objects through that service, stamps them with task data and the
 * current time, and copies a fixed list of field names from the static arrays. Only after all
 * objects are built does it delete the task's old records and save the new ones.
 */
/*
 * Holds no per-call state beyond the service map and the field-name arrays, so each generator
 * method depends only on its arguments and on the rows the entity services read and write.
 */
    /**
     * 生成固有属性领域对象
     */
    private void genNewSumAreaRecord(Map<Long, DynamicObject[]> taskAreaRecordMap, RuTaskEvalBo taskEvalBo) {

        // A null map ends the call with nothing deleted or saved.
        if (taskAreaRecordMap == null) {
            return;
        }
        // The same key selects both the service and the source array, so the two always refer to
        // the same area type.
        BaseOpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.SUM_AREA_PK);
        List<DynamicObject> saveDyList = new ArrayList<DynamicObject>(10);
        DynamicObject[] dynamicObjectArray = taskAreaRecordMap.get(AssessRuleConstants.SUM_AREA_PK);
        // An empty array leaves saveDyList empty, which skips both the delete and the save below.
        if (dynamicObjectArray != null && dynamicObjectArray.length > 0) {
            for (DynamicObject dynamicObject : dynamicObjectArray) {

                // Null slots in the source array are skipped and yield no new record, so two
                // inputs with one null produce one saved record.
                if (dynamicObject == null) {
                    continue;
                }
                // Builds the new object from the service's own entity type instead of reusing the
                // source object, so the source keeps its identity and the saved record is a new
                // row.
                DynamicObject newDynamicObj = entityService.generateEmptyDynamicObject();
                newDynamicObj.set("flowrutask", taskEvalBo.getTaskId());
                // One Date per record keeps createtime and modifytime identical for that record.
                Date date = new Date();
                newDynamicObj.set("createtime", date);
                newDynamicObj.set("modifytime", date);

                for (String field : SYNC_FIELDS) {
                    newDynamicObj.set(field, dynamicObject.get(field));
                }

                saveDyList.add(newDynamicObj);
            }
        }
        // Delete and save only run when at least one record was built, so a call with only null
        // entries leaves the existing stored data untouched.
        if (!saveDyList.isEmpty()) {
            DynamicObject[] saveArr = new DynamicObject[saveDyList.size()];
            DynamicObject[] saveDyListArray = saveDyList.toArray(saveArr);
            // For the sum area the delete is keyed on the task alone, so every stored sum record
            // of this task is removed before the new set is saved, making the save a full
            // replacement.
            QFilter filter = new QFilter("flowrutask.id", "=", taskEvalBo.getTaskId());
            entityService.deleteByFilter(new QFilter[]{filter});
            // Save runs after the delete; swapping the two would remove the rows just saved.
            entityService.save(saveDyListArray);
        }
    }

    /**
     * 生成自定义领域对象
     */
    private void genNewCustomAreaRecord(Map<Long, DynamicObject[]> taskAreaRecordMap, RuTaskEvalBo taskEvalBo) {

        // Same null-map guard as the sum-area method.
        if (taskAreaRecordMap == null) {
            return;
        }
        // Service and source array come from the custom-area key.
        BaseOpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.CUSTOM_AREA_PK);
        List<DynamicObject> saveDyList = new ArrayList<DynamicObject>(10);
        DynamicObject[] dynamicObjectArray = taskAreaRecordMap.get(AssessRuleConstants.CUSTOM_AREA_PK);
        if (dynamicObjectArray != null && dynamicObjectArray.length > 0) {
            for (DynamicObject dynamicObject : dynamicObjectArray) {

                if (dynamicObject == null) {
                    continue;
                }
                DynamicObject newDynamicObj = entityService.generateEmptyDynamicObject();
                // Only the task id is stamped from the task object; proc, node and role ids are
                // not set on custom records.
                newDynamicObj.set("flowrutask", taskEvalBo.getTaskId());
                Date date = new Date();
                newDynamicObj.set("createtime", date);
                newDynamicObj.set("modifytime", date);

                for (String field : CUSTOM_SYNC_FIELDS) {
                    newDynamicObj.set(field, dynamicObject.get(field));
                }
                // 设置前驱自定义领域数据
                Long preRoleTaskId = queryPreRoleOfNoCrossLastTask(taskEvalBo.getTaskId());
                // A null predecessor task id means no earlier role's values are carried over, and
                // the record keeps only the copied header fields.
                if (preRoleTaskId != null) {
                    // The record's areaconf selects which of the predecessor task's custom records
                    // to read, so values are matched per area configuration.
                    long confId = dynamicObject.getLong("areaconf");
                    DynamicObject indicatorDy = queryCustomAreaEvalRecordByConfId(preRoleTaskId, confId);
                    // An empty or missing predecessor record leaves all custom fields at their
                    // defaults.
                    if (!ObjectUtils.isEmpty(indicatorDy)) {
                        // Plain custom values are copied one by one by name from the predecessor
                        // record.
                        for (int i = 0; i < CUSTOM_LANG_FIELDS.length; i++) {
                            String fieldKey = CUSTOM_LANG_FIELDS[i];
                            newDynamicObj.set(fieldKey, indicatorDy.get(fieldKey));
                        }
                        for (int i = 0; i < CUSTOM_ATTACH_FIELDS.length; i++) {
                            String fieldKey = CUSTOM_ATTACH_FIELDS[i];
                            // Collection-valued custom fields are rebuilt element by element
                            // rather than assigned by reference.
                            DynamicObjectCollection attachColl = indicatorDy.getDynamicObjectCollection(fieldKey);
                            // A field with no collection on the predecessor is skipped, leaving
                            // the new record's default in place.
                            if (attachColl == null) {
                                continue;
                            }
                            DynamicObjectType objectType = attachColl.getDynamicObjectType();
                            // The new collection is created with the same element type as the
                            // source and bound to newDynamicObj as its parent.
                            MulBasedataDynamicObjectCollection collection = new MulBasedataDynamicObjectCollection(objectType, newDynamicObj);
                            if (attachColl != null) {
                                for (DynamicObject attach : attachColl) {
                                    if (attach == null) {
                                        continue;
                                    }
                                    // Each attachment is copied into a new object of the same
                                    // type, so the new record never holds the predecessor's own
                                    // element instances.
                                    DynamicObject copedDy = new DynamicObject(attach.getDynamicObjectType());
                                    DynamicObjectUtils.copy(attach, copedDy);
                                    collection.add(copedDy);
                                }
                            }
                            // The field is only replaced when at least one element was copied; an
                            // all-null source collection leaves the default value.
                            if (collection.size() > 0) {
                                newDynamicObj.set(fieldKey, collection);
                            }
                        }
                    }
                }

                // The record is kept whether or not predecessor data was found.
                saveDyList.add(newDynamicObj);
            }
        }
        if (!saveDyList.isEmpty()) {
            DynamicObject[] saveArr = new DynamicObject[saveDyList.size()];
            DynamicObject[] saveDyListArray = saveDyList.toArray(saveArr);
            // Collects the areaconf of every new record; for example records with areaconf 11 and
            // 12 produce the list [11, 12].
            List<Long> areaInsIdList = new ArrayList<>(10);
            for (DynamicObject dynamicObject : saveDyListArray) {
                long areaId = dynamicObject.getLong("areaconf");
                areaInsIdList.add(areaId);
            }
            // The list is never empty here because saveDyList is non-empty, so the delete always
            // runs.
            if (areaInsIdList.size() > 0) {
                QFilter filter = new QFilter("flowrutask.id", "=", taskEvalBo.getTaskId());
                // Deletion is limited to this task and the listed area configurations; custom
                // records of the task for other configurations stay in place.
                filter.and(new QFilter("areaconf", "in", areaInsIdList));
                entityService.deleteByFilter(new QFilter[]{filter});
            }
            // Save follows the delete so that the new records replace the old ones for the same
            // areaconf values.
            entityService.save(saveDyListArray);
        }
    }

    /**
     * 生成附件领域对象
     */
    private void genNewAttachAreaRecord(Map<Long, DynamicObject[]> taskAreaRecordMap, RuTaskEvalBo taskEvalBo) {

        // Same null-map guard; here an empty array is allowed and simply yields nothing to save.
        if (taskAreaRecordMap == null) {
            return;
        }
        BaseOpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.ATTACH_AREA_PK);
        List<DynamicObject> saveDyList = new ArrayList<DynamicObject>(10);
        DynamicObject[] dynamicObjectArray = taskAreaRecordMap.get(AssessRuleConstants.ATTACH_AREA_PK);
        if (dynamicObjectArray != null) {
            for (DynamicObject dynamicObject : dynamicObjectArray) {

                if (dynamicObject == null) {
                    continue;
                }
                DynamicObject newDynamicObj = entityService.generateEmptyDynamicObject();
                newDynamicObj.set("flowrutask", taskEvalBo.getTaskId());
                // Attachment records carry proc, node and role ids taken from the task object in
                // addition to the task id.
                newDynamicObj.set("flowruproc", taskEvalBo.getFlowruProcId());
                newDynamicObj.set("flowrunode", taskEvalBo.getFlowruNodeId());
                newDynamicObj.set("flowrurole", taskEvalBo.getFlowruroleId());

                Date date = new Date();
                newDynamicObj.set("createtime", date);
                newDynamicObj.set("modifytime", date);
                for (String field : ATTACH_FIELDS) {
                    newDynamicObj.set(field, dynamicObject.get(field));
                }
                // Entry rows are rebuilt only when the source has some; otherwise the new record
                // keeps an empty entry collection.
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                if (entryentity != null && entryentity.size() > 0) {
                    // The entry collection is created by the service against newDynamicObj, so it
                    // belongs to the new record.
                    DynamicObjectCollection newEntryColl = entityService.generateEmptyEntryCollection(newDynamicObj, "entryentity");
                    for (DynamicObject entry : entryentity) {
                        DynamicObject newEntryDy = entityService.generateEmptyEntryDynamicObject("entryentity");
                        // Each new entry row gets the same task, proc, node and role ids and the
                        // same timestamp as its header.
                        newEntryDy.set("indflowrutask", taskEvalBo.getTaskId());
                        newEntryDy.set("indflowruproc", taskEvalBo.getFlowruProcId());
                        newEntryDy.set("indflowrunode", taskEvalBo.getFlowruNodeId());
                        newEntryDy.set("indflowrurole", taskEvalBo.getFlowruroleId());
                        newEntryDy.set("indcreatetime", date);
                        newEntryDy.set("indmodifytime", date);

                        // The remaining entry values, including indicator and seq, are copied from
                        // the source row by name.
                        for (String syncEntryField : ATTACH_SYNC_ENTRYFIELDS) {
                            newEntryDy.set(syncEntryField, entry.get(syncEntryField));
                        }
                        newEntryDy.getLong("indicator.id");
                        newEntryColl.add(newEntryDy);
                    }
                    //查询前驱角色的指标评价对象
                    Map<Long, DynamicObject> indEvalRecordMap = queryIndicatorEvalRecordOfPreRoleLastTaskNotCross(taskEvalBo.getTaskId(),
                            AreaRegEnum.ATTACH_AREA);
                    // A null map skips the overlay. Otherwise each new row looks up the
                    // predecessor record by its indicator id; for example, a row for indicator 7
                    // takes realfinishdate and customfield from the entry stored under 7, and rows
                    // with no match keep their copied values.
                    if (indEvalRecordMap != null) {
                        for (DynamicObject newEntryObj : newEntryColl) {
                            long indicatorId = newEntryObj.getLong("indicator.id");
                            DynamicObject finishRecord = indEvalRecordMap.get(indicatorId);
                            if (finishRecord != null) {
                                newEntryObj.set("realfinishdate", finishRecord.get("realfinishdate"));
                                newEntryObj.set("customfield", finishRecord.get("customfield"));
                            }
                        }
                    }

                    // The rebuilt collection is set on the header only if it holds at least one
                    // row.
                    if (newEntryColl != null && !newEntryColl.isEmpty()) {
                        newDynamicObj.set("entryentity", newEntryColl);
                    }
                }

                saveDyList.add(newDynamicObj);
            }
        }
        if (!saveDyList.isEmpty()) {
            DynamicObject[] saveArr = new DynamicObject[saveDyList.size()];
            DynamicObject[] saveDyListArray = saveDyList.toArray(saveArr);
            List<Long> areaInsIdList = new ArrayList<>(10);
            for (DynamicObject dynamicObject : saveDyListArray) {
                // Attachment records are grouped for deletion by the id of their area reference.
                long areaId = dynamicObject.getLong("area.id");
                areaInsIdList.add(areaId);
            }
            if (areaInsIdList.size() > 0) {
                QFilter filter = new QFilter("flowrutask.id", "=", taskEvalBo.getTaskId());
                // Only this task's attachment records whose area matches one being saved are
                // removed.
                filter.and(new QFilter("area.id", "in", areaInsIdList));
                entityService.deleteByFilter(new QFilter[]{filter});
            }
            // Saving after the delete replaces, for each area, the task's old attachment records
            // with the new ones.
            entityService.save(saveDyListArray);
        }
    }

    /**
     * 生成加减分领域对象
     */
    private void genNewAddSubAreaRecord(Map<Long, DynamicObject[]> taskAreaRecordMap, RuTaskEvalBo taskEvalBo) {

        // Same null-map guard as the other generators.
        if (taskAreaRecordMap == null) {
            return;
        }
        BaseOpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.PLUS_MINUS_AREA_PK);
        List<DynamicObject> saveDyList = new ArrayList<DynamicObject>(10);
        DynamicObject[] dynamicObjectArray = taskAreaRecordMap.get(AssessRuleConstants.PLUS_MINUS_AREA_PK);
        if (dynamicObjectArray != null) {
            for (DynamicObject dynamicObject : dynamicObjectArray) {

                if (dynamicObject == null) {
                    continue;
                }
                DynamicObject newDynamicObj = entityService.generateEmptyDynamicObject();
                newDynamicObj.set("flowrutask", taskEvalBo.getTaskId());
                newDynamicObj.set("flowruproc", taskEvalBo.getFlowruProcId());
                newDynamicObj.set("flowrunode", taskEvalBo.getFlowruNodeId());
                newDynamicObj.set("flowrurole", taskEvalBo.getFlowruroleId());
                // Plus-minus records also take the node and role weights from the task object.
                newDynamicObj.set("nodeweight", taskEvalBo.getNodeWeight());
                newDynamicObj.set("roleweight", taskEvalBo.getRoleWeight());

                Date date = new Date();
                newDynamicObj.set("createtime", date);
                newDynamicObj.set("modifytime", date);


                for (String field : ADDSUB_FIELDS) {
                    newDynamicObj.set(field, dynamicObject.get(field));
                }
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                // Entry rows are rebuilt the same way as for attachments, but with the plus-minus
                // field list.
                if (entryentity != null && entryentity.size() > 0) {
                    DynamicObjectCollection newEntryColl = entityService.generateEmptyEntryCollection(newDynamicObj, "entryentity");
                    for (DynamicObject entry : entryentity) {
                        DynamicObject newEntryDy = entityService.generateEmptyEntryDynamicObject("entryentity");
                        newEntryDy.set("indflowrutask", taskEvalBo.getTaskId());
                        newEntryDy.set("indflowruproc", taskEvalBo.getFlowruProcId());
                        newEntryDy.set("indflowrunode", taskEvalBo.getFlowruNodeId());
                        newEntryDy.set("indflowrurole", taskEvalBo.getFlowruroleId());
                        newEntryDy.set("indcreatetime", date);
                        newEntryDy.set("indmodifytime", date);

                        for (String syncEntryField : ADDSUB_SYNC_ENTRYFIELDS) {
                            newEntryDy.set(syncEntryField, entry.get(syncEntryField));
                        }
                        newEntryDy.getLong("indicator.id");
                        newEntryColl.add(newEntryDy);
                    }
                    //查询前驱角色的指标评价对象
                    Map<Long, DynamicObject> indEvalRecordMap = queryIndicatorEvalRecordOfPreRoleLastTaskNotCross(taskEvalBo.getTaskId(),
                            AreaRegEnum.PLUS_MINUS_AREA);
                    // The overlay for plus-minus rows is matched by indicator id and copies
                    // realfinishdate, qualityres and finishdesc from the predecessor record.
                    if (indEvalRecordMap != null) {
                        for (DynamicObject newEntryObj : newEntryColl) {
                            long indicatorId = newEntryObj.getLong("indicator.id");
                            DynamicObject finishRecord = indEvalRecordMap.get(indicatorId);
                            if (finishRecord != null) {
                                newEntryObj.set("realfinishdate", finishRecord.get("realfinishdate"));
                                newEntryObj.set("qualityres", finishRecord.get("qualityres"));
                                newEntryObj.set("finishdesc", finishRecord.get("finishdesc"));
                            }
                        }
                    }
                    // Same guard: the header only takes the collection when it has rows.
                    if (newEntryColl != null && !newEntryColl.isEmpty()) {
                        newDynamicObj.set("entryentity", newEntryColl);
                    }
                }

                saveDyList.add(newDynamicObj);
            }
        }
        if (!saveDyList.isEmpty()) {
            DynamicObject[] saveArr = new DynamicObject[saveDyList.size()];
            DynamicObject[] saveDyListArray = saveDyList.toArray(saveArr);
            // Area ids are gathered so the delete below touches only the areas being regenerated.
            List<Long> areaInsIdList = new ArrayList<>(10);
            for (DynamicObject dynamicObject : saveDyListArray) {
                long areaId = dynamicObject.getLong("area.id");
                areaInsIdList.add(areaId);
            }
            if (areaInsIdList.size() > 0) {
                QFilter filter = new QFilter("flowrutask.id", "=", taskEvalBo.getTaskId());
                filter.and(new QFilter("area.id", "in", areaInsIdList));
                entityService.deleteByFilter(new QFilter[]{filter});
            }
            // The save follows the delete so that the new plus-minus records replace the old ones.
            entityService.save(saveDyListArray);
        }
    }

    /**
     * 生成通用领域对象
     */
    private void genNewGenAreaRecordObject(Map<Long, DynamicObject[]> taskAreaRecordMap, RuTaskEvalBo taskEvalBo) {

        // Same null-map guard for the general indicator area.
        if (taskAreaRecordMap == null) {
            return;
        }
        BaseOpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.NORM_INDCTR_AREA_PK);
        List<DynamicObject> saveDyList = new ArrayList<DynamicObject>(10);
        DynamicObject[] dynamicObjectArray = taskAreaRecordMap.get(AssessRuleConstants.NORM_INDCTR_AREA_PK);
        if (dynamicObjectArray != null) {
            for (DynamicObject dynamicObject : dynamicObjectArray) {

                if (dynamicObject == null) {
                    continue;
                }
                DynamicObject newDynamicObj = entityService.generateEmptyDynamicObject();
                newDynamicObj.set("flowrutask", taskEvalBo.getTaskId());
                // flowruproc is not set here; it arrives through GEN_FIELDS from the source
                // record.
                newDynamicObj.set("flowrunode", taskEvalBo.getFlowruNodeId());
                newDynamicObj.set("flowrurole", taskEvalBo.getFlowruroleId());
                newDynamicObj.set("nodeweight", taskEvalBo.getNodeWeight());
                newDynamicObj.set("roleweight", taskEvalBo.getRoleWeight());

                Date date = new Date();
                newDynamicObj.set("createtime", date);
                newDynamicObj.set("modifytime", date);

                for (String field : GEN_FIELDS) {
                    newDynamicObj.set(field, dynamicObject.get(field));
                }
                // Indicator ids of the new rows are collected for each record, in row order, for
                // the cross-node lookup below.
                List<Long> indicatorIdList = new ArrayList<>(10);
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                if (entryentity != null && entryentity.size() > 0) {
                    DynamicObjectCollection newEntryColl = entityService.generateEmptyEntryCollection(newDynamicObj, "entryentity");
                    for (DynamicObject entry : entryentity) {
                        DynamicObject newEntryDy = entityService.generateEmptyEntryDynamicObject("entryentity");
                        newEntryDy.set("indflowrutask", taskEvalBo.getTaskId());
                        newEntryDy.set("indflowruproc", taskEvalBo.getFlowruProcId());
                        newEntryDy.set("indflowrunode", taskEvalBo.getFlowruNodeId());
                        newEntryDy.set("indflowrurole", taskEvalBo.getFlowruroleId());
                        newEntryDy.set("indcreatetime", date);
                        newEntryDy.set("indmodifytime", date);

                        for (String syncEntryField : GEN_SYNC_ENTRYFIELDS) {
                            newEntryDy.set(syncEntryField, entry.get(syncEntryField));
                        }
                        // The id is read back from the new row after the copy, so the list matches
                        // what the row actually holds.
                        long aLong = newEntryDy.getLong("indicator.id");
                        indicatorIdList.add(aLong);
                        newEntryColl.add(newEntryDy);
                    }
                    // The predecessor source is chosen by whether the predecessor role lies across
                    // a node boundary.
                    boolean crossNodeOfPreRule = isCrossNodeOfPreRole(taskEvalBo.getTaskId());
                    // Starts as an empty map, so if the cross-node lookup returns null there is
                    // simply nothing to overlay.
                    Map<Long, DynamicObject> indEvalRecordMap = new HashMap<>(16);
                    //查询前驱角色的指标评价对象
                    if (!crossNodeOfPreRule) {
                        // When the predecessor role is in the same node, its last task's records
                        // for the general area are used, keyed by indicator id.
                        indEvalRecordMap = queryIndicatorEvalRecordOfPreRoleLastTask(taskEvalBo.getTaskId(), AreaRegEnum.NORM_INDCTR_AREA);
                    } else {
                        // When it crosses nodes, the lookup receives the task id mapped to this
                        // record's indicator ids; for example task 100 with rows for indicators 7
                        // and 9 sends {100: [7, 9]}.
                        Map<Long, List<Long>> taskMap = new HashMap<>(16);
                        taskMap.put(taskEvalBo.getTaskId(), indicatorIdList);
                        IndicatorEvalRecordBo evalRecordBo = queryPreTaskCrossEvalRecord(taskMap, AreaRegEnum.NORM_INDCTR_AREA);
                        if (evalRecordBo != null) {
                            indEvalRecordMap = evalRecordBo.getFinishEvalRecordMap();
                        }
                    }
                    // The map can still be null if the cross-node result returned no finish map,
                    // so it is checked before use.
                    if (indEvalRecordMap != null) {
                        for (DynamicObject newEntryObj : newEntryColl) {
                            long indicatorId = newEntryObj.getLong("indicator.id");
                            DynamicObject finishRecord = indEvalRecordMap.get(indicatorId);
                            // A matched predecessor record overwrites completion data and custom
                            // fields 1 to 5 on the row; unmatched rows keep their copied values.
                            if (finishRecord != null) {
                                newEntryObj.set("realfinishdate", finishRecord.get("realfinishdate"));
                                newEntryObj.set("qualityres", finishRecord.get("qualityres"));
                                newEntryObj.set("finishdesc", finishRecord.get("finishdesc"));
                                newEntryObj.set("customfield1", finishRecord.get("customfield1"));
                                newEntryObj.set("customfield2", finishRecord.get("customfield2"));
                                newEntryObj.set("customfield3", finishRecord.get("customfield3"));
                                newEntryObj.set("customfield4", finishRecord.get("customfield4"));
                                newEntryObj.set("customfield5", finishRecord.get("customfield5"));
                            }
                        }
                    }
                    // The collection is set only when it has at least one row.
                    if (newEntryColl != null && !newEntryColl.isEmpty()) {
                        newDynamicObj.set("entryentity", newEntryColl);
                    }
                }

                saveDyList.add(newDynamicObj);
            }
        }
        if (!saveDyList.isEmpty()) {
            DynamicObject[] saveArr = new DynamicObject[saveDyList.size()];
            DynamicObject[] saveDyListArray = saveDyList.toArray(saveArr);
            // Delete keys are the area ids of the records about to be saved.
            List<Long> areaInsIdList = new ArrayList<>(10);
            for (DynamicObject dynamicObject : saveDyListArray) {
                long areaId = dynamicObject.getLong("area.id");
                areaInsIdList.add(areaId);
            }
            if (areaInsIdList.size() > 0) {
                QFilter filter = new QFilter("flowrutask.id", "=", taskEvalBo.getTaskId());
                // The delete is limited to this task and these areas, so general records for other
                // areas survive.
                filter.and(new QFilter("area.id", "in", areaInsIdList));
                entityService.deleteByFilter(new QFilter[]{filter});
            }
            // Save runs last so that the new general indicator records replace the deleted ones.
            entityService.save(saveDyListArray);
        }
    }

/*
 * Keeps the per-area evaluation records of an assessment object in step with its workflow tasks.
 * Tasks are read as RuTaskEvalBo values keyed by task id, and each task's records are loaded per
 * area, keyed by area registration id. When a task jumps, new records are built for each target
 * task from those of the current task. Other methods look up which indicators already have
 * records, set the iscanedit flag on records by task or by task and indicator, and submit
 * evaluation tasks to the workflow and report which ones succeeded. All entity access goes through
 * the two service maps, so an area with no mapped service has no records read or changed.
 */
    /**
     * 跳转任务，记录生成
     * @param taskId 当前任务（已提交任务，新发生一笔任务的情况）
     * @param actEvalObjId 考核对象
     * @param jumpTaskIds 跳转产生的记录对应的任务
     */
    public boolean genEvalRecordForJump(Long taskId, Long actEvalObjId, List<Long> jumpTaskIds){

        // The result stays true unless an exception is caught below or the current task cannot be
        // resolved, in which case false is returned.
        boolean isSuccess = true;

        judgeObjNotNull(taskId,"taskId");

        judgeObjNotNull(actEvalObjId,"actEvalObjId");

        judgeObjNotNull(jumpTaskIds,"jumpTaskIds");

        // Every record built for the jump targets joins this one transaction, so a failure for any
        // target rolls back the records already built for earlier targets.
        final TXHandle txHandle = TX.required();

        // One query loads both the current task and all jump targets, so each id is looked up in
        // memory inside the loop.
        Map<Long, RuTaskEvalBo> taskEvalBoMap = getLongRuTaskEvalBoMap(taskId, jumpTaskIds);

        try{

            RuTaskEvalBo ruTaskEvalBo = taskEvalBoMap.get(taskId);

            // If the query found no row for the current task, nothing is generated and false is
            // returned; the finally block still closes the transaction.
            if(ruTaskEvalBo==null){
                LOG.error("taskId:{}, ruTaskEvalBo is null", taskId);
                return false;
            }

            // The current task's node type decides which areas are loaded here and which areas are
            // copied below.
            Long nodeTypeId = ruTaskEvalBo.getFlowNodedefNodeTypeId();

            //当前任务各区域的评价记录 key：区域
            Map<Long, DynamicObject[]> taskAreaRecordMap = getAreaEvalRecord(taskId, actEvalObjId, nodeTypeId);

            // Null ids, and ids the task query did not return, are skipped without failing the
            // whole jump.
            for (Long jumpTaskId : jumpTaskIds){
                if(jumpTaskId==null){
                    continue;
                }
                RuTaskEvalBo taskEvalBo = taskEvalBoMap.get(jumpTaskId);
                if(taskEvalBo==null){
                    continue;
                }
                Long nodeDefNodeTypeId = taskEvalBo.getFlowNodedefNodeTypeId();

                // Choice of areas: from an evaluation task to an evaluation task, all five areas
                // are generated. From an evaluation task to a batch-evaluation task, only the
                // summary area is generated. From a batch-evaluation task, only the summary area
                // is generated, whatever the target's type. From any other node type, nothing is
                // generated.
                if(NodeTypeEnum.EVALUATION.getValue().equals(nodeTypeId)){
                    if(NodeTypeEnum.EVALUATION.getValue().equals(nodeDefNodeTypeId)){
                        // 3、综合直接考核普通指标区域，评价记录对象
                        genNewGenAreaRecordObject(taskAreaRecordMap,taskEvalBo);

                        // 4、综合直接增减期望值百分区域，评价记录对象
                        genNewAddSubAreaRecord(taskAreaRecordMap,taskEvalBo);

                        // 5、综合直接追加考核指标区域，评价记录对象
                        genNewAttachAreaRecord(taskAreaRecordMap,taskEvalBo);

                        // 6、自定义区域，评价记录对象
                        // 根据配置来
                        genNewCustomAreaRecord(taskAreaRecordMap,taskEvalBo);

                        // 7、综合绩效指标区域，评价记录对象
                        genNewSumAreaRecord(taskAreaRecordMap,taskEvalBo);
                    }else if(NodeTypeEnum.BATCH_EVALUATION.getValue().equals(nodeDefNodeTypeId)){
                        // 7、综合绩效指标区域，评价记录对象
                        genNewSumAreaRecord(taskAreaRecordMap,taskEvalBo);
                    }

                }else if(NodeTypeEnum.BATCH_EVALUATION.getValue().equals(nodeTypeId)){
                    // 7、综合绩效指标区域，评价记录对象
                    genNewSumAreaRecord(taskAreaRecordMap,taskEvalBo);
                }
            }

        }catch (Exception ee){
            // Any exception thrown while generating records marks the whole transaction for
            // rollback, so either every jump target gets its records or none do.
            LOG.error("jump eval task fail:",ee);
            txHandle.markRollback();
            isSuccess = false;
        }finally {
            txHandle.close();
        }

        return isSuccess;
    }

    /**
     * 获取现有的评价记录，处理数据时候，填充数据
     * @param taskId
     * @param actEvalObjId
     * @param nodeTypeId
     * @return
     */
    public Map<Long, DynamicObject[]> getAreaEvalRecord(Long taskId, Long actEvalObjId, Long nodeTypeId) {
        //当前任务各区域的评价记录 key：区域
        Map<Long, DynamicObject[]> taskAreaRecordMap = new HashMap<>(16);

        // An evaluation node loads the three indicator areas, the summary area and the configured
        // custom areas. A batch-evaluation node loads only the summary area. Any other node type
        // returns an empty map.
        if(NodeTypeEnum.EVALUATION.getValue().equals(nodeTypeId)){

            // Maps each area registration id to the area instance ids of this assessment object;
            // the instance ids narrow the record query for each indicator area.
            Map<Long, List<Long>> areaEntryMap = queryEvalObjAreaEntry2Map(actEvalObjId);
            // 3、4、5：普通指标、增减期望、追加指标区域的评价记录对象
            if(areaEntryMap!=null){
                Iterator<Map.Entry<Long, List<Long>>> entryIterator = areaEntryMap.entrySet().iterator();
                while(entryIterator.hasNext()){
                    Map.Entry<Long, List<Long>> next = entryIterator.next();
                    if(next==null){
                        continue;
                    }

                    // Only the ordinary-indicator, plus/minus-expectation and attached-indicator
                    // areas are handled in this loop; the summary and custom areas are loaded
                    // separately below.
                    Long areaReg = next.getKey();

                    //普通指标、增减期望、追加指标
                    if(!AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaReg)&&
                            !AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaReg)&&
                            !AssessRuleConstants.ATTACH_AREA_PK.equals(areaReg)){
                        continue;
                    }

                    List<Long> areaInsList = next.getValue();
                    // An area with no instances gets no key in the result, so callers must handle
                    // a missing key as well as an empty array.
                    if(areaInsList==null||areaInsList.isEmpty()){
                        continue;
                    }
                    BaseOpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(areaReg);

                    // Records must belong to this task and to one of this object's instances of
                    // the area, because the same task can hold records for other instances.
                    QFilter filter = new QFilter("flowrutask","=",taskId);
                    filter.and(new QFilter("area","in",areaInsList));
                    DynamicObject[] dynamicObjectArray = entityService.loadDynamicObjectArray(new QFilter[]{filter});
                    taskAreaRecordMap.put(areaReg, dynamicObjectArray);
                }
            }

            // 7、综合绩效指标区域，评价记录对象
            BaseOpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.SUM_AREA_PK);
            // Summary-area records are filtered by task only, with no area-instance condition.
            QFilter filter = new QFilter("flowrutask", "=", taskId);
            DynamicObject[] dynamicObjectArray = entityService.loadDynamicObjectArray(new QFilter[]{filter});
            taskAreaRecordMap.put(AssessRuleConstants.SUM_AREA_PK, dynamicObjectArray);

            // 6、自定义区域，评价记录对象
            // 根据考核表的区域配置来
            DynamicObject actEvalObj = new ActivityEvaluationObjectEntityService().queryOriginalOne("id,activity.id", actEvalObjId);
            // Custom areas come from the assessment form that is set on the object's activity, so
            // two reads resolve object to activity, then activity to assessform id, before the
            // form itself is loaded.
            long activityId = actEvalObj.getLong("activity.id");
            QFilter activityFilter = new QFilter("id","=",activityId);

            DynamicObject activityObj = new AssessActivityEntityService().queryOne("assessform",new QFilter[]{activityFilter});
            long assessFormId = activityObj.getLong("assessform.id");
            final DynamicObject assessFormDy = queryExecuteAssessForm(assessFormId);
            final DynamicObjectCollection areaConfEntry = assessFormDy.getDynamicObjectCollection("areaconfentry");
            List<Long> configIdList = new ArrayList<>(10);
            // Only form area entries registered as the custom area add their areaconf id; the
            // custom records are then matched on areaconf and not on area instance.
            for(DynamicObject areaDy:areaConfEntry){
                Long areaRegId = areaDy.getLong("areareg.id");
                if(AssessRuleConstants.CUSTOM_AREA_PK.equals(areaRegId)){
                    configIdList.add(areaDy.getLong("areaconf"));
                }
            }

            // When the form has no custom area configured, the custom key is left out of the
            // result and no query is made.
            if(!configIdList.isEmpty()){
                entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.CUSTOM_AREA_PK);
                QFilter customFilter = new QFilter("flowrutask", "=", taskId);
                customFilter.and(new QFilter("areaconf","in",configIdList));
                DynamicObject[] customDyArr = entityService.loadDynamicObjectArray(new QFilter[]{customFilter});
                taskAreaRecordMap.put(AssessRuleConstants.CUSTOM_AREA_PK, customDyArr);
            }
        }else if(NodeTypeEnum.BATCH_EVALUATION.getValue().equals(nodeTypeId)){
            // 7、综合绩效指标区域，评价记录对象
            BaseOpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.SUM_AREA_PK);
            // A batch-evaluation node has only summary-area records, loaded by task id alone.
            QFilter filter = new QFilter("flowrutask", "=", taskId);
            DynamicObject[] dynamicObjectArray = entityService.loadDynamicObjectArray(new QFilter[]{filter});
            taskAreaRecordMap.put(AssessRuleConstants.SUM_AREA_PK, dynamicObjectArray);
        }
        return taskAreaRecordMap;
    }





    /**
     * 查询任务相关的信息
     * @param taskId
     * @param jumpTaskIds
     * @return
     */
    private Map<Long, RuTaskEvalBo> getLongRuTaskEvalBoMap(Long taskId, List<Long> jumpTaskIds){
        // The current task id comes first, followed by the jump ids. A duplicate id is harmless
        // because the result is keyed by task id.
        List<Long> taskIdList =new ArrayList<>(10);
        taskIdList.add(taskId);
        taskIdList.addAll(jumpTaskIds);
        // Loads the process, node, role, node type and node/role weights, which are everything
        // RuTaskEvalBo holds for choosing areas and building records.
        String selectFields ="id,flowruproc.id,flowrunode.id,flowrurole.id,flowrunode.flownodedef.nodetype,flowrunode.nodeweight,flowrurole.roleweight";

        QFilter filter = new QFilter("id","in",taskIdList);
        DynamicObject[] taskDynamicArr = new FlowRuTaskEntityService().queryOriginalArray(selectFields, new QFilter[]{filter});
        Map<Long, RuTaskEvalBo> taskEvalBoMap = new HashMap<>(16);
        // Ids with no matching row, and null rows, get no entry, so callers treat a missing key as
        // an unknown task.
        if(taskDynamicArr!=null){
            for (DynamicObject taskDy : taskDynamicArr){
                if(taskDy==null){
                    continue;
                }
                long taskID = taskDy.getLong("id");

                RuTaskEvalBo ruTaskEvalBo = new RuTaskEvalBo();
                ruTaskEvalBo.setTaskId(taskID);
                ruTaskEvalBo.setFlowruProcId(taskDy.getLong("flowruproc.id"));
                ruTaskEvalBo.setFlowruNodeId(taskDy.getLong("flowrunode.id"));
                ruTaskEvalBo.setFlowruroleId(taskDy.getLong("flowrurole.id"));
                ruTaskEvalBo.setFlowNodedefNodeTypeId(taskDy.getLong("flowrunode.flownodedef.nodetype"));
                ruTaskEvalBo.setNodeWeight(taskDy.getBigDecimal("flowrunode.nodeweight"));
                ruTaskEvalBo.setRoleWeight(taskDy.getBigDecimal("flowrurole.roleweight"));
                taskEvalBoMap.put(taskID, ruTaskEvalBo);

            }
        }

        return taskEvalBoMap;
    }

    /**
     * 查询任务下的指标记录详情
     * @param areaReg
     * @param taskId
     * @param indIdList
     * @return
     */
    public Map<Long, DynamicObject> queryIndEvalRecordByTaskIds(AreaRegEnum areaReg, List<Long> taskId, List<Long> indIdList){
        // The area enum picks the record entity; the filter matches any of the given tasks
        // together with any of the given indicators.
        BaseOpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);

        QFilter taskFilter = new QFilter("flowrutask", "in", taskId);
        taskFilter.and(new QFilter("indicator","in",indIdList));
        DynamicObject[] indRecordDys = indRecordEntity.loadDynamicObjectArray(new QFilter[]{taskFilter});

        // The result is keyed by indicator only. If several tasks hold a record for the same
        // indicator, the one later in the array wins. For example, tasks 1 and 2 both recording
        // indicator 7 leave a single entry for 7.
        return Arrays.stream(indRecordDys).collect(Collectors.toMap(indRecord ->indRecord.getLong("indicator"),
                Function.identity(), (v1, v2) -> v2));
    }

    /**
     * 查询任务下已有评价记录的指标
     * @param areaReg
     * @param areaId
     * @param taskIndicatorMap
     * @return
     */
    public Map<Long, List<Long>> queryEvalRecord(AreaRegEnum areaReg, Long areaId, Map<Long, List<Long>> taskIndicatorMap){
        //key：taskId
        Map<Long, List<Long>> taskIndRecordMap = new HashMap<>(16);
        // A null map returns an empty result. Tasks with a null id, or with null or empty
        // indicator lists, are skipped with no query.
        if(taskIndicatorMap==null){
            return taskIndRecordMap;
        }
        // Issues one query per task, limited to the given area instance. The result lists only
        // indicators that already have a record. For example, {10:[1,2,3]} with records for
        // indicators 1 and 3 gives {10:[1,3]}. Tasks with no matching records get no key.
        BaseOpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);

        Iterator<Map.Entry<Long, List<Long>>> entryIterator = taskIndicatorMap.entrySet().iterator();

        while (entryIterator.hasNext()){
            Map.Entry<Long, List<Long>> next = entryIterator.next();
            if(next==null){
                continue;
            }

            Long taskId = next.getKey();
            List<Long> indicators = next.getValue();
            if(taskId==null || indicators==null || indicators.isEmpty()){
                continue;
            }

            QFilter taskFilter = new QFilter("flowrutask", "in", taskId);
            taskFilter.and(new QFilter("indicator","in",indicators));
            taskFilter.and(new QFilter("area","=",areaId));
            DynamicObject[] valRecords = indRecordEntity.queryOriginalArray("id,flowrutask.id,indicator", new QFilter[]{taskFilter});

            if(valRecords!=null){
                for(DynamicObject record : valRecords){
                    if(record==null){
                        continue;
                    }
                    long taskIdTmp = record.getLong("flowrutask.id");
                    long indicatorIdTmp  = record.getLong("indicator");
                    // Builds the per-task list on first sight, then reuses it; an indicator with
                    // two records in the same area is listed twice.
                    List<Long> indList = taskIndRecordMap.get(taskIdTmp)==null?new ArrayList<>(10): taskIndRecordMap.get(taskIdTmp);
                    indList.add(indicatorIdTmp);
                    taskIndRecordMap.put(taskIdTmp,indList);
                }
            }
        }
        return taskIndRecordMap;
    }

    /**
     * 查询任务下的指标记录详情，必要的字段
     * @param areaReg
     * @param taskId
     * @param indIdList
     * @return
     */
    public Map<Long, DynamicObject> queryIndEvalRecordByTaskId(AreaRegEnum areaReg, Long taskId, List<Long> indIdList){
        // Same lookup as queryIndEvalRecordByTaskIds, but for one task, and it reads only the
        // result, date, quality, description and custom fields, plus indicator, which is the key.
        BaseOpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);

        QFilter taskFilter = new QFilter("flowrutask", "=", taskId);
        taskFilter.and(new QFilter("indicator","in",indIdList));

        DynamicObject[] indRecordDys = indRecordEntity.query("soe,realfinishdate,qualityres,finishdesc,"+
                "customfield1,customfield2,customfield3," +
                "customfield4,customfield5,evaldesc,indicator", new QFilter[]{taskFilter});

        // On a duplicate indicator within the task, the later record replaces the earlier one.
        return Arrays.stream(indRecordDys).collect(Collectors.toMap(indRecord ->indRecord.getLong("indicator"),
                Function.identity(), (v1, v2) -> v2));
    }

    /**
     * 提交任务
     * @param taskId 自己点击，主动提交的待办
     * @param mergeTaskIds 页签所有待办，重新评价的任务
     * @return (submitSuccess:true|false, successTaskIds: List<Long>)
     */
    public Map<String,Object> submitEvalTask(String taskId, List<Long> mergeTaskIds){

        // Stays true unless the workflow reports at least one failed task; a null result map
        // leaves it true with an empty success list.
        boolean submitSuccess = true;
        List<Long> successTaskIds = new ArrayList<>(10);

        List<Long> taskIds = new ArrayList<>(10);
        // A blank taskId is left out. A non-blank value must be numeric, or Long.parseLong throws
        // before anything is checked.
        if(!HRStringUtils.isBlank(taskId)){
            taskIds.add(Long.parseLong(taskId));
        }
        if(mergeTaskIds != null){
            // The status check runs over the clicked task together with the merged tasks. Only
            // mergeTaskIds are handed to the workflow submission, so the clicked task is submitted
            // only when it is also in that list.
            taskIds.addAll(mergeTaskIds);
        }
        /**
         * 校验提交任务列表的状态
         */
        this.checkEvalTaskAndProcStatus(taskIds);
        /**
         * 提交工作流
         */
        Map<Long, Boolean> resultMap = new FlowRuProcDomainService().submitTask(mergeTaskIds);
        if(resultMap!=null){

            Iterator<Map.Entry<Long, Boolean>> iterator = resultMap.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry<Long, Boolean> next = iterator.next();
                if(next==null){
                    continue;
                }
                Long taskIdTemp = next.getKey();
                // A null result counts as a failure: it turns submitSuccess false and is not added
                // to the success list.
                Boolean success = next.getValue()==null?Boolean.FALSE:next.getValue();
                if(success!=null&&success){
                    successTaskIds.add(taskIdTemp);
                }
                if(success!=null&&!success){
                    submitSuccess = false;
                }
            }
        }
        // The caller reads the two results under the keys submitSuccess (Boolean) and
        // successTaskIds (List<Long>).
        Map<String, Object> map = new HashMap<>(16);
        //绩效待办提交结果
        map.put("submitSuccess",submitSuccess);
        //成功提交任务列表
        map.put("successTaskIds",successTaskIds);

        return map;
    }

    /**
     * 按任务更新普通指标区域评价记录的可编辑标识
     * @param taskIds
     * @param isCanEdit
     */
    public void updateGenIndRecordCanEditByTask(List<Long> taskIds, boolean isCanEdit){
        // Delegates to the generic updater with the ordinary-indicator area enum; the same is done
        // for the plus/minus and attached areas below.
        updateIndRecordCanEditByTask(AreaRegEnum.NORM_INDCTR_AREA, taskIds, isCanEdit);
    }

    /**
     * 按任务更新增减期望值区域评价记录的可编辑标识
     * @param taskIds
     * @param isCanEdit
     */
    public void updateAddSubIndRecordCanEditByTask(List<Long> taskIds, boolean isCanEdit){
        updateIndRecordCanEditByTask(AreaRegEnum.PLUS_MINUS_AREA, taskIds, isCanEdit);
    }

    /**
     * 按任务更新追加指标区域评价记录的可编辑标识
     * @param taskIds
     * @param isCanEdit
     */
    public void updateAttachIndRecordCanEditByTask(List<Long> taskIds, boolean isCanEdit){
        updateIndRecordCanEditByTask(AreaRegEnum.ATTACH_AREA, taskIds, isCanEdit);
    }

    /**
     * 按任务更新自定义区域记录的可编辑标识
     * @param taskIds
     * @param isCanEdit
     */
    public void updateCustomRecordCanEditByTask(List<Long> taskIds, boolean isCanEdit){
        // A null or empty list returns without any query.
        if(taskIds==null||taskIds.isEmpty()){
            return;
        }

        // Custom-area records are matched on flowrutask, while the indicator-area updater matches
        // on flowrutask.id.
        QFilter filter = new QFilter("flowrutask", "in", taskIds);
        DynamicObject[] dynamicObjects = new ObjCustomAreaInsEntityService().query("id,iscanedit",new QFilter[]{filter});

        if(dynamicObjects!=null&&dynamicObjects.length>0){
            for(DynamicObject dynamicObject : dynamicObjects){
                if(dynamicObject==null){
                    continue;
                }
                dynamicObject.set("iscanedit", isCanEdit);
            }

            // Writes back only the id and iscanedit fields that were loaded, in a single batch
            // update.
            new ObjCustomAreaInsEntityService().update(dynamicObjects);
        }
    }

    /**
     * 按任务更新指定区域指标评价记录的可编辑标识
     * @param areaReg
     * @param taskIds
     * @param isCanEdit
     */
    public void updateIndRecordCanEditByTask(AreaRegEnum areaReg, List<Long> taskIds, boolean isCanEdit){
        // Does nothing for an empty task list or for an area with no mapped service, so callers
        // get no signal that nothing changed.
        if(taskIds==null||taskIds.isEmpty()){
            return;
        }
        BaseOpmcEntityService opmcEntityService = IND_RECORD_ENTITY_MAP.get(areaReg);
        if(opmcEntityService==null){
            return;
        }

        // Covers every record of the tasks in this area, whatever the indicator.
        QFilter filter = new QFilter("flowrutask.id", "in", taskIds);

        DynamicObject[] dynamicObjects = opmcEntityService.query("id,iscanedit", new QFilter[]{filter});

        if(dynamicObjects!=null&&dynamicObjects.length>0){
            for(DynamicObject dynamicObject : dynamicObjects){
                if(dynamicObject==null){
                    continue;
                }
                dynamicObject.set("iscanedit", isCanEdit);
            }

            // All changed records are saved in one update call.
            opmcEntityService.update(dynamicObjects);
        }
    }

    /**
     * 按评价类型将任务的评价记录置为可编辑：全部指标按任务更新，指定指标按任务和指标更新
     * @param paramList
     */
    public void updateGenIndRecordCanEditByTask(List<Map<String, Object>> paramList){

        // Each entry carries taskId (a Long), type (an EvalTypeEnum code) and an optional
        // indicatorIds list. Entries with no taskId, or with an unknown type, are ignored.
        if(paramList==null||paramList.isEmpty()){
            return;
        }

        // Tasks whose records are made editable in all four areas.
        List<Long> wholeTaskIdList = new ArrayList<>(10);
        //部分指标更新
        Map<Long, List<Long>> updateTaskIndicatorMap = new HashMap<>(16);

        for(Map<String, Object> map: paramList){
            if(map==null){
                continue;
            }

            // The cast requires a Long value; another boxed number type throws ClassCastException.
            Long taskId = (Long)map.get("taskId");

            if(taskId==null){
                continue;
            }

            //whole 全部指标 cross 部分指标
            String type = (String)map.get("type");
            // A whole-type entry with no indicators opens the whole task. With indicators, it
            // opens only those indicators, just like a cross entry.
            if(EvalTypeEnum.WHOLE.getCode().equals(type)){
                //全部
                List<Long> indicatorIds = (List<Long>)map.get("indicatorIds");
                if(indicatorIds==null||indicatorIds.isEmpty()){
                    wholeTaskIdList.add(taskId);
                }else {
                    //只更新指定的指标
                    List<Long> oldIndList = updateTaskIndicatorMap.get(taskId)==null?new ArrayList<>(10):updateTaskIndicatorMap.get(taskId);
                    // Indicator lists for the same task are merged. For example, a cross entry
                    // {2,[5]} and a whole entry {2,[6]} give {2:[5,6]}.
                    oldIndList.addAll(indicatorIds);
                    updateTaskIndicatorMap.put(taskId, oldIndList);
                }

            }else if(EvalTypeEnum.CROSS.getCode().equals(type)){
                //部分
                List<Long> indicatorIds = (List<Long>)map.get("indicatorIds");
                // A cross entry with no indicators changes nothing.
                if(indicatorIds!=null&&!indicatorIds.isEmpty()){
                    //只更新指定的指标
                    List<Long> oldIndList = updateTaskIndicatorMap.get(taskId)==null?new ArrayList<>(10):updateTaskIndicatorMap.get(taskId);
                    oldIndList.addAll(indicatorIds);
                    updateTaskIndicatorMap.put(taskId, oldIndList);
                }
            }
        }

        // Whole tasks are opened in the ordinary-indicator, plus/minus, attached and custom areas.
        // A task can also appear in the per-indicator map and be processed twice.
        if(wholeTaskIdList!=null&&!wholeTaskIdList.isEmpty()){
            //普通指标值评价
            updateGenIndRecordCanEditByTask(wholeTaskIdList,true);
            //加减期望值区域
            updateAddSubIndRecordCanEditByTask(wholeTaskIdList,true);
            //追加指标区域
            updateAttachIndRecordCanEditByTask(wholeTaskIdList,true);
            //自定义区域
            updateCustomRecordCanEditByTask(wholeTaskIdList,true);
        }

        //普通指标区域中指定指标对应的记录
        updateGenIndRecordCanEditOfCross(updateTaskIndicatorMap);
        //增减期望值区域中指定指标对应的记录置为可编辑
        updateAddSubIndRecordCanEditOfCross(updateTaskIndicatorMap);

    }

    /**
     * 将增减期望值区域中指定任务、指定指标的评价记录置为可编辑
     * @param crossIndMap
     */
    private void updateAddSubIndRecordCanEditOfCross(Map<Long, List<Long>> crossIndMap){

        // Called with the map built above, which is never null. Each task costs one query and at
        // most one update.
        Iterator<Map.Entry<Long, List<Long>>> entryIterator = crossIndMap.entrySet().iterator();

        while(entryIterator.hasNext()){
            Map.Entry<Long, List<Long>> next = entryIterator.next();
            if(next==null){
                continue;
            }

            Long taskId = next.getKey();
            List<Long> indicatorIds = next.getValue();

            // Entries with a null task id or no indicators are skipped without a query.
            if(taskId ==null || indicatorIds==null || indicatorIds.isEmpty()){
                continue;
            }

            // Only this task's records whose indicator is in the list are touched, so the task's
            // other plus/minus records keep their current flag.
            QFilter filter = new QFilter("flowrutask.id", "=", taskId);
            filter.and(new QFilter("indicator", "in", indicatorIds));
            ObjAddSubEvalRecordEntityService objAddSubEvalRecordEntityService = new ObjAddSubEvalRecordEntityService();
            DynamicObject[] dynamicObjects = objAddSubEvalRecordEntityService.query("id,iscanedit",new QFilter[]{filter});

            if(dynamicObjects!=null&&dynamicObjects.length>0){
                for(DynamicObject dynamicObject : dynamicObjects){
                    if(dynamicObject==null){
                        continue;
                    }
                    // The flag is always set to true here; no path through this method makes
                    // records read-only.
                    dynamicObject.set("iscanedit", true);
                }
                objAddSubEvalRecordEntityService.update(dynamicObjects);
            }
        }
    }

/*
 * Reads workflow tasks, their indicators and their permission settings for the evaluation objects
 * of an assessment activity, and rewrites the area score records and indicator evaluation records
 * tied to those tasks. The read methods wrap entity-service queries and reshape the rows into maps
 * keyed by task id, area id or node definition id. The two write paths,
 * updateEvalRecordForAdjustEvalPer and saveMergeGenAreaRecord, each open a required transaction,
 * delete the records matched by task and by area or indicator, and save rebuilt area records. On
 * any error they mark rollback and rethrow as KDBizException. No instance state is shared, and
 * every method creates the entity services it needs on each call.
 */
    /*
     * Mark the area indicator scores of cross appraisal tasks as editable
     */
    private void updateGenIndRecordCanEditOfCross(Map<Long, List<Long>> crossIndMap) {
        // Each task id maps to the indicator ids whose records should become editable. Entries
        // with a null key, a null list or an empty list are skipped, so no query is issued with an
        // empty in-list.
        Iterator<Entry<Long, List<Long>>> entryIterator = crossIndMap.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Entry<Long, List<Long>> next = entryIterator.next();
            if (next == null) {
                continue;
            }
            Long taskId = next.getKey();
            List<Long> indicatorIds = next.getValue();
            if (taskId == null || indicatorIds == null || indicatorIds.isEmpty()) {
                continue;
            }
            // Records are matched by task and by indicator, so other indicators of the same task
            // keep their current iscanedit value. A new entity service is created for each task,
            // and that task's changed rows are written back in one update call.
            QFilter filter = new QFilter("flowrutask.id", "=", taskId);
            filter.and(new QFilter("indicator", "in", indicatorIds));
            ObjGenEvalRecordEntityService objGenEvalRecordEntityService = new ObjGenEvalRecordEntityService();
            DynamicObject[] dynamicObjects = objGenEvalRecordEntityService.query("id,iscanedit",
                new QFilter[] {filter});
            if (dynamicObjects != null && dynamicObjects.length > 0) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    if (dynamicObject == null) {
                        continue;
                    }
                    dynamicObject.set("iscanedit", true);
                }
                objGenEvalRecordEntityService.update(dynamicObjects);
            }
        }
    }

    /*
     * Query the rating indicators of multiple evaluation tasks
     */
    public Map<Long, List<Long>> queryTaskIndicators(List<Long> taskIdList, Long areaInsId) {
        // Turns one row per task-indicator pair into a map of task id to indicator ids. For rows
        // (t1,i1), (t1,i2), (t2,i3) the result is {t1:[i1,i2], t2:[i3]}. Duplicate pairs stay as
        // repeated list entries, and a null query result gives an empty map.
        Map<Long, List<Long>> taskIndMap = new HashMap<>(16);
        DynamicObject[] taskIndicators =
            new FlowRuSecondDomainService().queryTaskIndicators(taskIdList, areaInsId);
        if (taskIndicators != null) {
            for (DynamicObject taskIndicator : taskIndicators) {
                if (taskIndicator == null) {
                    continue;
                }
                long taskID = taskIndicator.getLong("id");
                List<Long> indList = taskIndMap.get(taskID) == null ? new ArrayList<>(10)
                    : taskIndMap.get(taskID);
                long indicatorId = taskIndicator.getLong("entryentity.indicatorid");
                indList.add(indicatorId);
                taskIndMap.put(taskID, indList);
            }
        }
        return taskIndMap;
    }

    /*
     * Query the evaluation indicators of multiple tasks
     */
    public Map<Long, List<Long>> queryTaskIndicators(List<Long> taskIdList) {
        // Groups the rows the same way as the overload above, but the query is not restricted by
        // an area instance id.
        Map<Long, List<Long>> taskIndMap = new HashMap<>(16);
        DynamicObject[] taskIndicators =
            new FlowRuSecondDomainService().queryTaskIndicators(taskIdList);
        if (taskIndicators != null) {
            for (DynamicObject taskIndicator : taskIndicators) {
                if (taskIndicator == null) {
                    continue;
                }
                long taskID = taskIndicator.getLong("id");
                List<Long> indList = taskIndMap.get(taskID) == null ? new ArrayList<>(10)
                    : taskIndMap.get(taskID);
                long indicatorId = taskIndicator.getLong("entryentity.indicatorid");
                indList.add(indicatorId);
                taskIndMap.put(taskID, indList);
            }
        }
        return taskIndMap;
    }

    /*
     * Query batches of evaluation tasks
     */
    public List<Map<String, Object>> getBatchTaskList(Long taskId, QFilter cusFilter) {
        // The given id may be a batch task id. When the batch mapping finds rows, the running task
        // id of the first row replaces it; otherwise the id is used as a running task id directly.
        List<Map<String, Object>> taskListMap = new ArrayList<>(10);
        DynamicObject[] batchTaskDyns = new BatchTaskmapEntityService()
            .queryTaskByBatchTaskIds(Collections.singletonList(taskId));
        if (batchTaskDyns.length > 0) {
            taskId = batchTaskDyns[0].getLong("rutask.id");
        }
        DynamicObject taskDyo = new FlowRuTaskEntityService().queryTaskByPk(taskId);
        // An unknown task gives an empty list rather than null.
        if (null == taskDyo) {
            return taskListMap;
        }
        // Sibling tasks share the handler, the activity and the flow definition role of the
        // resolved task, and the caller's filter can narrow them further. The resolved task
        // matches its own conditions, so it is included unless the custom filter excludes it.
        QFilter taskFilter =
            new QFilter("handler", "=", taskDyo.getDynamicObject("handler").getLong("id"));
        taskFilter.and("activity", "=", taskDyo.getLong("activity"));
        taskFilter.and("flowrurole.flowdefrole.id", "=",
            taskDyo.getLong("flowrurole.flowdefrole.id"));
        if (null != cusFilter) {
            taskFilter.and(cusFilter);
        }
        DynamicObject[] taskDyns =
            new FlowRuTaskEntityService().loadTasksByCusFilter(taskFilter);
        // Each task becomes a flat map with fixed keys. indicatorColl carries the task's entry
        // collection as it is, while references are reduced to their ids.
        for (DynamicObject task : taskDyns) {
            Map<String, Object> taskMap = new HashMap<>(16);
            taskMap.put("taskId", task.getLong("id"));
            taskMap.put("actEvaObjId", task.getLong("flowruproc.actevalobj"));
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

    /*
     * Query evaluation object
     */
    public DynamicObject queryActEvalObjByFlowInsId(Long evalflowinsId) {
        // Matches an evaluation object whose evaluation flow instance or formulation flow instance
        // equals the given id, so one lookup serves both flows. Only one object is returned, with
        // its area entries loaded along with their area registration, instance and configuration
        // references.
        QFilter filter = new QFilter("evalflowins", "=", evalflowinsId);
        filter.or(new QFilter("formulateflowins", "=", evalflowinsId));
        return new ActivityEvaluationObjectEntityService().queryOne(
            "id, employee.id, areaentry, areaentry.areareg, areaentry.areains, areaentry.areaconf",
            new QFilter[] {filter});
    }

    /*
     * Query the user id through the personnel information id
     */
    public Map<Long, Long> getUserIdsByPersonIds(List<Long> employeeIds) {
        // Passes the employee ids to the shared employee service instance and returns its map
        // without change.
        return OPMCEmployeeServiceImpl.getInstance()
            .queryEnableUserIdsByEmployeeIds(employeeIds);
    }

    /*
     * Delete indicator evaluation records by id
     */
    public void delGenIndEvaRecordByIds(List<Long> idList) {
        // Deletes the indicator evaluation records with exactly these primary keys. No transaction
        // is opened here.
        new ObjGenEvalRecordEntityService().delete(idList.toArray());
    }

    /*
     * Adjust personnel evaluation Update score sheet/indicator score sheet
     */
    public void updateEvalRecordForAdjustEvalPer(Map<Long, List<Long>> taskIndicatorMap) {
        // Keys are running task ids and values are the indicator ids being adjusted for that task.
        // A null or empty map leaves nothing to do.
        if (taskIndicatorMap == null || taskIndicatorMap.isEmpty()) {
            return;
        }
        Set<Long> taskIdSet = taskIndicatorMap.keySet();
        // All area score records of the adjusted tasks are loaded with their entry rows, so the
        // recalculation sees every indicator score of those tasks, not only the adjusted ones.
        QFilter taskFilter = new QFilter("flowrutask", "in", taskIdSet);
        DynamicObject[] updateEvalRecord =
            new ObjGenAreaRecordEntityService().query(
                "id,activity,flowrutask ,area, ssr, ssrec, modifytime, actevalobj, modifier, entryentity.soe, entryentity.adjustval, entryentity.indicator,entryentity.indflowrutask",
                new QFilter[] {taskFilter});
        if (updateEvalRecord == null || updateEvalRecord.length <= 0) {
            return;
        }
        // Area ids are resolved to their activity's assessment form, and that map is passed with
        // the task-indicator map into the recalculation. This work runs before the transaction
        // opens, so a failure here writes nothing.
        Map<Long, DynamicObject> instanceIdFormMap = getInstanceIdFormMap(updateEvalRecord);
        List<DynamicObject> genAreaRecordList =
            calculateGenSsrForAdjust(updateEvalRecord, instanceIdFormMap, taskIndicatorMap);
        // Saving the recalculated area records and deleting the adjusted indicators' evaluation
        // records share one transaction. Either both happen or, after markRollback, neither does.
        TXHandle txHandle = TX.required();
        try {
            if (genAreaRecordList != null && !genAreaRecordList.isEmpty()) {
                DynamicObject[] updates = new DynamicObject[genAreaRecordList.size()];
                updates = genAreaRecordList.toArray(updates);
                new ObjGenAreaRecordEntityService().save(updates);
            }
            Set<java.util.Map.Entry<Long, List<Long>>> entrySet = taskIndicatorMap.entrySet();
            for (java.util.Map.Entry<Long, List<Long>> entry : entrySet) {
                if (entry == null) {
                    continue;
                }
                Long taskID = entry.getKey();
                List<Long> inds = entry.getValue();
                if (taskID == null || inds == null || inds.isEmpty()) {
                    continue;
                }
                // Only records of each task's listed indicators are deleted; evaluation records of
                // the task's other indicators stay.
                QFilter filter = new QFilter("flowrutask", "=", taskID);
                filter.and(new QFilter("indicator", "in", inds));
                LOG.info("adjust employee indicator delete filter：{}", filter.toString());
                new ObjGenEvalRecordEntityService().deleteByFilter(new QFilter[] {filter});
            }
        } catch (Exception ex) {
            LOG.error("adjust employee indicator error ", ex);
            // Rollback is marked before rethrowing, and close in finally ends the handle on both
            // paths. The original exception is kept as the cause of the KDBizException.
            txHandle.markRollback();
            throw new KDBizException(ex, BosErrorCode.systemError);
        } finally {
            txHandle.close();
        }
    }

    private Map<Long, DynamicObject> getInstanceIdFormMap(DynamicObject[] updateEvalRecord) {
        // Builds a map from area id to assessment form in three steps: area to activity from the
        // records, activity to form id from the activities, and form id to form row. When two
        // records of one area carry different activities, the last record read wins.
        Map<Long, Long> areaActivityMap = new HashMap<>(16);
        for (DynamicObject genAreaRecord : updateEvalRecord) {
            if (genAreaRecord == null) {
                continue;
            }
            long areaID = genAreaRecord.getLong("area.id");
            long activityID = genAreaRecord.getLong("activity.id");
            areaActivityMap.put(areaID, activityID);
        }
        Set<Long> activityIdSet = getActivityIdSet(updateEvalRecord);
        // All activities are fetched in one query over the distinct activity ids, not one query
        // per record.
        DynamicObject[] activitys =
            new AssessActivityEntityService().queryOriginalArray(
                "id,assessform.id",
                new QFilter[] {new QFilter("id", "in", activityIdSet)});
        Map<Long, Long> actvityFormMap = getActvityFormMap(activitys);
        DynamicObject[] accessForms = getAccessForm(activitys);
        Map<Long, DynamicObject> formMap = getFormMap(accessForms);
        Map<Long, DynamicObject> instanceIdFormMap = new HashMap<>(16);
        for (Entry<Long, Long> entry : areaActivityMap.entrySet()) {
            if (entry == null) {
                continue;
            }
            Long activityID = entry.getValue();
            // An area whose activity or form was not found still gets a key, mapped to null,
            // because HashMap.get returns null for an unknown key.
            if (actvityFormMap != null) {
                Long formId = actvityFormMap.get(activityID);
                if (formMap != null) {
                    instanceIdFormMap.put(entry.getKey(), formMap.get(formId));
                }
            }
        }
        return instanceIdFormMap;
    }

    private Map<Long, DynamicObject> getFormMap(DynamicObject[] accessForms) {
        // Indexes the form rows by id. Null rows are skipped, and a duplicate id keeps the later
        // row.
        Map<Long, DynamicObject> accessFormMap = new HashMap<>(16);
        for (DynamicObject accessForm : accessForms) {
            if (accessForm != null) {
                accessFormMap.put(accessForm.getLong("id"), accessForm);
            }
        }
        return accessFormMap;
    }

    private static Map<Long, Long> getActvityFormMap(DynamicObject[] activitys) {
        // Maps each activity id to its assessment form id; a null array gives an empty map.
        Map<Long, Long> actvityFormMap = new HashMap<>(16);
        if (activitys != null) {
            for (DynamicObject activity : activitys) {
                if (activity != null) {
                    long actvityId = activity.getLong("id");
                    long assessFormId = activity.getLong("assessform.id");
                    actvityFormMap.put(actvityId, assessFormId);
                }
            }
        }
        return actvityFormMap;
    }

    private DynamicObject[] getAccessForm(DynamicObject[] activitys) {
        // Collects the distinct form ids so each form is read once. It then loads only the scoring
        // settings named in the select string, such as the calculation way, the accuracy and the
        // upper and lower score limits.
        Set<Long> assessFormIds = new HashSet<>(16);
        if (activitys != null) {
            for (DynamicObject activity : activitys) {
                if (activity != null) {
                    assessFormIds.add(activity.getLong("assessform.id"));
                }
            }
        }
        DynamicObject[] assessForms =
            new AssessFormEntityService().query(
                "scorecalcway, scoresystem, evalway, numaccuracy, scaletype, allowexceedupper, limitmaxscore, allowexceedlower, limitminscore, consistentwitharea",
                new QFilter("id", "in", assessFormIds).toArray());
        return assessForms;
    }

    private Set<Long> getActivityIdSet(DynamicObject[] updateEvalRecord) {
        // Distinct activity ids of the non-null records, used as the in-list of the activity
        // query.
        Set<Long> actitviIds = new HashSet<>(16);
        for (DynamicObject evalRecord : updateEvalRecord) {
            if (evalRecord != null) {
                actitviIds.add(evalRecord.getLong("activity.id"));
            }
        }
        return actitviIds;
    }

    /*
     * Query task information - returns map
     */
    public Map<Long, Map<String, Object>> queryTaskMap(List<Long> taskIdList) {
        // Keyed by task id. Each value holds the task's own id and the ids of its run node,
        // process and role, under the keys flowrutask, flowrunode, flowruproc and flowrurole.
        Map<Long, Map<String, Object>> taskMap = new HashMap<>(16);
        DynamicObject[] taskObjs = new FlowRuTaskEntityService().queryTaskByPks(taskIdList);
        for (DynamicObject taskItem : taskObjs) {
            Map<String, Object> taskItemMap = new HashMap<>(16);
            Long taskId = taskItem.getLong("id");
            taskItemMap.put("flowrutask", taskId);
            Long flowrunodeId = taskItem.getLong("flowrunode.id");
            taskItemMap.put("flowrunode", flowrunodeId);
            Long flowruprocId = taskItem.getLong("flowruproc.id");
            taskItemMap.put("flowruproc", flowruprocId);
            Long flowruroleId = taskItem.getLong("flowrurole.id");
            taskItemMap.put("flowrurole", flowruroleId);
            taskMap.put(taskId, taskItemMap);
        }
        return taskMap;
    }

    /**
     * Save the consolidated record
     */
    @SuppressWarnings("unchecked")
    public void saveMergeGenAreaRecord(DynamicObject genAreaRecordObj, String scoreCalcWay) {
        // A null record is ignored. Otherwise the task in each entry row's indflowrutask decides
        // which rebuilt record the row goes into.
        if (genAreaRecordObj == null) {
            return;
        }
        DynamicObjectCollection genAreaObjColls = new DynamicObjectCollection();

        BigDecimal ssr = genAreaRecordObj.getBigDecimal("ssr");
        Long areaInsId = genAreaRecordObj.getLong("area.id");
        CloneUtils cloneUtils = new CloneUtils(false, true);
        DynamicObjectCollection evalRecords = genAreaRecordObj.getDynamicObjectCollection("entryentity");
        // The distinct task ids of the entry rows drive both the task query and the deletion
        // filters below.
        Set<Long> taskIds = evalRecords.stream()
            .map(obj -> obj.getLong("indflowrutask.id")).collect(Collectors.toSet());
        List<Long> taskIdList = taskIds.stream().collect(Collectors.toList());
        DynamicObject[] taskObjs = queryTaskInfos(taskIdList);
        // Indexes the tasks by id. If the query returns one task twice, the later row wins instead
        // of toMap throwing.
        Map<Long, DynamicObject> taskMap = Arrays.stream(taskObjs)
            .collect(Collectors.toMap(x -> x.getLong("id"), Function.identity(), (v1, v2) -> v2));
        // The current user is set as creator and modifier on every new area and indicator record.
        Long userId = RequestContext.get().getCurrUserId();
        TXHandle txHandle = TX.required();
        ObjGenEvalRecordEntityService OBJ_GEN_EVAL_RECORD_ENTITY_SERVICE =
            new ObjGenEvalRecordEntityService();
        ObjGenAreaRecordEntityService OBJ_GEN_AREA_RECORD_ENTITY_SERVICE =
            new ObjGenAreaRecordEntityService();
        try {
            // Delete the original area record
            QFilter genAreaRecordFilter = new QFilter("flowrutask.id", "in", taskIds);
            genAreaRecordFilter.and(new QFilter("area", "=", areaInsId));
            OBJ_GEN_AREA_RECORD_ENTITY_SERVICE.deleteByFilter(new QFilter[] {genAreaRecordFilter});

            // Delete the original indicator record
            QFilter genEvalRecordFilter = new QFilter("flowrutask.id", "in", taskIds);
            genEvalRecordFilter.and(new QFilter("area", "=", areaInsId));
            OBJ_GEN_EVAL_RECORD_ENTITY_SERVICE.deleteByFilter(new QFilter[] {genEvalRecordFilter});

            // Group the evaluation records by task
            Map<Long, List<DynamicObject>> genEvalGroupRecords =
                evalRecords.stream().collect(
                    Collectors.groupingBy(obj -> obj.getLong("indflowrutask.id")));

            // Query information about indicators
            List<Long> indicatorIdList =
                evalRecords.stream().map(obj -> obj.getLong("indicator.id"))
                    .collect(Collectors.toList());
            // Indicator weights are read once for all entry rows and indexed by indicator id.
            QFilter indicatorFilter =
                new QFilter("id", "in", indicatorIdList);
            DynamicObject[] indicatorObjs =
                new ObjGenAreaIndicatorEntityService()
                    .queryOriginalArray("id, weight",
                        new QFilter[] {indicatorFilter});
            Map<Long, DynamicObject> indicatorMap = Arrays.stream(indicatorObjs)
                .collect(Collectors.toMap(x -> x.getLong("id"), Function.identity(), (v1, v2) -> v2));
            for (Entry<Long, List<DynamicObject>> genEvalGroupRecord : genEvalGroupRecords
                .entrySet()) {
                Long taskId = genEvalGroupRecord.getKey();
                List<DynamicObject> evalRecordList = genEvalGroupRecord.getValue();
                // item_ssr starts as null and adds up entry scores through
                // ActivityNoEvalCalUtils.add. item_weight starts at zero and adds up the task's
                // indicator weights, with a null weight counting as zero.
                BigDecimal item_ssr = null;
                BigDecimal item_weight = BigDecimal.ZERO;
                DynamicObjectCollection entrys = new DynamicObjectCollection();
                for (DynamicObject evalObj : evalRecordList) {
                    // In WEIGHT mode only the weights are summed and item_ssr stays null. In any
                    // other mode only the soe scores are summed.
                    if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
                        Long indicatorId = evalObj.getLong("indicator.id");
                        DynamicObject indObj = indicatorMap.get(indicatorId);
                        BigDecimal weight = indObj.getBigDecimal("weight");
                        item_weight =
                            item_weight.add(weight == null ? BigDecimal.ZERO : weight);
                    } else {
                        item_ssr = ActivityNoEvalCalUtils.add(item_ssr, evalObj.getBigDecimal("soe"));
                    }
                    // Entry rows are cloned rather than moved, and the clones get new audit
                    // fields, so the collection of the source record stays as it was.
                    DynamicObject newEvalObj = (DynamicObject) cloneUtils.clone(evalObj);
                    newEvalObj.set("indcreator", userId);
                    newEvalObj.set("indcreatetime", new Date());
                    newEvalObj.set("indmodifier", userId);
                    newEvalObj.set("indmodifytime", new Date());
                    entrys.add(newEvalObj);
                }
                // The area record is cloned once per task and pointed at that task's run node,
                // role and process.
                DynamicObject newAreaRecordObj = (DynamicObject) cloneUtils.clone(genAreaRecordObj);
                DynamicObject taskObj = taskMap.get(taskId);
                newAreaRecordObj.set("flowrutask", taskObj);
                newAreaRecordObj.set("flowrunode", taskObj.getDynamicObject("flowrunode"));
                newAreaRecordObj.set("flowrurole", taskObj.getDynamicObject("flowrurole"));
                newAreaRecordObj.set("flowruproc", taskObj.getDynamicObject("flowruproc"));
                // Share of the total score weighted by this task's indicators
                BigDecimal weightedSsr = ssr;
                // For example, an ssr of 80 with task weights summing to 30 gives 80 × 30 / 100 =
                // 24.0000000000, at scale 10 with rounding mode 4 (half up). A null ssr stays
                // null.
                if (ssr != null) {
                    weightedSsr = ssr.multiply(item_weight).divide(new BigDecimal("100"), 10, 4);
                }
                // WEIGHT mode stores this task's weighted share of the merged total. Other modes
                // store the task's own summed score.
                newAreaRecordObj
                    .set("ssr",
                        ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay) ? weightedSsr : item_ssr);
                // ssrec always gets the summed entry scores, which stay null in WEIGHT mode
                // because nothing is summed there.
                newAreaRecordObj.set("ssrec", item_ssr);
                newAreaRecordObj.set("creator", userId);
                newAreaRecordObj.set("createtime", new Date());
                newAreaRecordObj.set("modifier", userId);
                newAreaRecordObj.set("modifytime", new Date());
                newAreaRecordObj.set("entryentity", entrys);
                genAreaObjColls.add(newAreaRecordObj);
            }
            // All rebuilt records are saved in one call, each with its entry rows.
            OBJ_GEN_AREA_RECORD_ENTITY_SERVICE.save(genAreaObjColls);
        } catch (Exception ex) {
            txHandle.markRollback();
            throw new KDBizException(ex, BosErrorCode.systemError);
        } finally {
            txHandle.close();
        }
    }

    /*
     * Query the process permission settings of the task nodes
     * Return map
     */
    public Map<Long, Object> queryBatchProcessPermSettingScope(List<Long> taskIdList) {
        Map<Long, Object> permCfgMap = new HashMap<>(16);
        // Returns an empty map for a null or empty id list, and also when no tasks are found.
        if (taskIdList == null || taskIdList.isEmpty()) {
            return permCfgMap;
        }
        DynamicObject[] taskObjs = queryTaskById(taskIdList);
        if (taskObjs == null || taskObjs.length <= 0) {
            return permCfgMap;
        }
        // The activity, and with it the dynamic permission setting, comes from the first task
        // only, so the list is expected to hold tasks of one activity.
        Long activityId = taskObjs[0].getLong("activity");
        DynamicObject activityObj = queryActivityById(activityId);
        Long procPermId = activityObj.getLong("dynamicpermission.id");
        // The distinct node definition ids of the tasks form the query, and the result is keyed by
        // node definition id.
        Set<Long> nodeDefIdSet =
            Arrays.stream(taskObjs).map(obj -> obj.getLong("flowrunode.flownodedef.id"))
                .collect(Collectors.toSet());
        List<Long> nodeDefIdList = new ArrayList<>(nodeDefIdSet);
        permCfgMap = new ObjProcessPermSettingEntityService()
            .queryBatchProcessPermSettingScope(procPermId, nodeDefIdList);
        // Each node's setting map gets the run node id, node index, run role id and role
        // turnoversort of a task at that node. Tasks that share a node definition overwrite each
        // other, so the last such task's values remain. Nodes without settings are skipped.
        for (int i = 0; i < taskObjs.length; i++) {
            DynamicObject flowruTaskObj = taskObjs[i];
            Long flowNodeDefId = flowruTaskObj.getLong("flowrunode.flownodedef.id");
            @SuppressWarnings("unchecked")
            Map<String, Object> permItemMap = (Map<String, Object>) permCfgMap.get(flowNodeDefId);
            if (permItemMap == null) {
                continue;
            }
            permItemMap.put("flowrunodeId", flowruTaskObj.getLong("flowrunode.id"));
            permItemMap.put("flowrunodeIndex", flowruTaskObj.getInt("flowrunode.index"));
            permItemMap.put("flowruroleId", flowruTaskObj.getLong("flowrurole.id"));
            permItemMap.put("turnoversort", flowruTaskObj.getInt("flowrurole.turnoversort"));
        }
        return permCfgMap;
    }

    /*
     * Query the anonymous attribute of the node
     */
    public Map<Long, Object> queryNodeAnonymity(Long procPermId, List<Long> flowDefNodeList) {
        // Runs the same permission-setting query as above, but with a permission setting id and
        // node definition ids given by the caller, and without adding task details.
        return new ObjProcessPermSettingEntityService()
            .queryBatchProcessPermSettingScope(procPermId, flowDefNodeList);
    }

/*
 * Finds and rebuilds the evaluation records a workflow task carries across its area kinds
 * (general, add/subtract, attach, summary, custom), keyed by the task's run role, node and
 * process. The summary-record lookup walks from a task to its run role, then to earlier roles in
 * the same node or to the previous node's last role. It keeps only roles whose node role config
 * allows carrying scores or comments forward, and loads the summary record of their latest
 * finished task. The write methods each run inside one TX.required transaction that is marked for
 * rollback and rethrown as KDBizException on any failure.
 */
    /**
     * Returns null when the task does not exist or no qualifying earlier role or finished task is
     * found; otherwise returns the summary area record of the chosen role's latest task, possibly
     * with "ole" or "eval" overwritten by the not-carry marker.
     */
    public DynamicObject querySumAreaEvalRecordOfPreRoleLastTask(Long taskId) {
        //根据任务id查询任务所在角色id
        DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(taskId);
        if (taskObj == null) {
            return null;
        }
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        //查询比当前角色顺序号小的同层级的角色(同节点下的角色)
        DynamicObject[] roles = this.queryLessThanRoleSortRoles(flowRuRoleId);
        // With no earlier roles in this node, the candidates come from the previous node's map of
        // definition role id to run role id.
        if ((roles == null || roles.length == 0)) {
            //没有排在前面的角色，则获取上一节点同层级最新的(排在最后一个顺序号)角色
            Map<Long, Long> roleMap = this.queryPreNodeLastRoleMap(taskId);
            return queryLastTaskSumAreaEvalRecord(roleMap);
        } else {
            Map<Long, Long> sortRoleMap = new HashMap<>(16);
            // maxSortRole is set once to the first non-null role and never replaced, so only roles
            // sharing that first role's turnoversort are kept; for sorts 3, 3, 2 the first two
            // enter the map.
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
                    // The key is the definition role id and the value the run role id, the shape
                    // queryLastTaskSumAreaEvalRecord expects.
                    sortRoleMap.put(role.getLong("flowdefrole.id"), role
                            .getLong("id"));
                }
            }
            return queryLastTaskSumAreaEvalRecord(sortRoleMap);
        }
    }

    /**
     * Takes a map of definition role id to run role id. It reads each definition role's config and
     * collects run roles that may carry scores (isgradenext) or comments (isevaluatenext), with no
     * duplicates. It then loads the summary record of the latest finished task among them and
     * masks the parts that role may not carry.
     */
    private DynamicObject queryLastTaskSumAreaEvalRecord(Map<Long, Long> sortRoleMap) {
        //查询流程定义的节点角色
        Set<Long> defRoleIdSet = sortRoleMap.keySet();
        List<Long> scoreNextRoleIdList = new ArrayList<>(10);
        Map<Long, NodeRoleConfigBo> roleConfigBoMap = new FlowRunSupDomainService().queryNodeRoleConfigByTask(defRoleIdSet);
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
                // Flags are stored by run role id, not definition role id, because the task found
                // later is matched through its flowrurole.id.
                Long runRoleId = sortRoleMap.get(next.getKey());
                //判断角色是否允许带出评分
                Boolean isgradenext = roleConfigBo.getIsgradenext();
                if (isgradenext != null && isgradenext) {
                    isCarryLevelMap.put(runRoleId, true);
                    scoreNextRoleIdList.add(runRoleId);
                }
                Boolean isevaluatenext = roleConfigBo.getIsevaluatenext();
                if (isevaluatenext != null && isevaluatenext) {
                    isCarryEvaluMap.put(runRoleId, true);
                    // A role allowing both flags is added once, by the score branch, so the
                    // contains check skips the second add.
                    if (!scoreNextRoleIdList.contains(runRoleId)) {
                        scoreNextRoleIdList.add(runRoleId);
                    }
                }
            }
        }
        //查询角色最近一次处理的任务
        Long lastTaskIdOfFinish = queryLastTaskIdByRoleIds(scoreNextRoleIdList);
        // A null task id means none of the carrying roles has a finished task, and the method
        // returns null.
        if (lastTaskIdOfFinish != null) {
            DynamicObject dynamicObject = new ActEvalObjOverallApplicationService().querySumAreaEvalRecord(lastTaskIdOfFinish);
            if (dynamicObject != null) {
                //判断查询出来的任务所在的角色
                DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(lastTaskIdOfFinish);
                // The flags are checked for the role of the task actually found, since several
                // candidate roles may have been searched.
                long flowRuRoleId = taskObj.getLong("flowrurole.id");
                //是否带出评价
                if (isCarryEvaluMap.get(flowRuRoleId) != null && isCarryEvaluMap.get(flowRuRoleId)) {
                    //是否带出等级,不带出则设置等级为 不需带出
                    if (isCarryLevelMap.get(flowRuRoleId) == null || !isCarryLevelMap.get(flowRuRoleId)) {
                        dynamicObject.set("ole", "$$NOTNEEDCARRY$$");
                    }
                } else {
                    //评语设置为 不需带出
                    dynamicObject.set("eval", "$$NOTNEEDCARRY$$");
                }
                return dynamicObject;
            }
        }
        return null;
    }

    /**
     * Delegates to FlowRuProcDomainService and returns its result unchanged.
     */
    public boolean resetRollBackedMark(List<Long> taskIdList) {
        FlowRuProcDomainService flowRuProcDomainService = new FlowRuProcDomainService();
        return flowRuProcDomainService.resetRollBackedMark(taskIdList);
    }

    /**
     * Splits one add/subtract area record whose entry rows span several tasks into one record per
     * task. It first deletes that area's existing add/subtract area and eval records for those
     * tasks, then saves the rebuilt records. A null argument does nothing.
     */
    public void saveMergeAddSubAreaRecord(DynamicObject addSubAreaRecordObj) {
        if (addSubAreaRecordObj != null) {
            DynamicObjectCollection addSubAreaObjColls = new DynamicObjectCollection();
            CloneUtils cloneUtils = new CloneUtils(false, true);
            Long areaInsId = addSubAreaRecordObj.getLong("area.id");
            //该评价单位的评价记录
            DynamicObjectCollection evalRecords = addSubAreaRecordObj.getDynamicObjectCollection("entryentity");
            //查询根据该批次评价的任务id集合
            Set<Long> taskIds = evalRecords.stream().map(obj -> obj.getLong("indflowrutask.id"))
                    .collect(Collectors.toSet());
            // Task ids are deduplicated through the set before the task rows are loaded; if the
            // same id comes back twice, toMap keeps the later row.
            List<Long> taskIdList = taskIds.stream().collect(Collectors.toList());
            DynamicObject[] taskObjs = this.queryTaskInfos(taskIdList);
            Map<Long, DynamicObject> taskMap = Arrays.stream(taskObjs).collect(Collectors
                    .toMap(x -> x.getLong("id"), Function.identity(), (v1, v2) -> v2));

            Long userId = RequestContext.get().getCurrUserId();
            Date now = new Date();
            //写库
            TXHandle txHandle = TX.required();
            ObjAddSubAreaRecordEntityService OBJ_ADDSUB_AREA_RECORD_ENTITY_SERVICE = new ObjAddSubAreaRecordEntityService();
            ObjAddSubEvalRecordEntityService OBJ_ADDSUB_EVAL_RECORD_ENTITY_SERVICE = new ObjAddSubEvalRecordEntityService();
            try {
                //删除旧的记录
                QFilter genAreaRecordFilter = new QFilter("flowrutask.id", QCP.in, taskIds);
                genAreaRecordFilter.and(new QFilter("area", QCP.equals, areaInsId));
                // Old records are removed first, so saving again for the same tasks and area
                // replaces them instead of adding duplicates.
                OBJ_ADDSUB_AREA_RECORD_ENTITY_SERVICE.deleteByFilter(new QFilter[]{genAreaRecordFilter});
                QFilter genEvalRecordFilter = new QFilter("flowrutask.id", QCP.in, taskIds);
                genEvalRecordFilter.and(new QFilter("area", QCP.equals, areaInsId));
                OBJ_ADDSUB_EVAL_RECORD_ENTITY_SERVICE.deleteByFilter(new QFilter[]{genEvalRecordFilter});

                //加减分评价记录按任务分组
                Map<Long, List<DynamicObject>> addSubEvalGroupRecords = evalRecords.stream()
                        .collect(Collectors.groupingBy(obj -> obj.getLong("indflowrutask.id")));
                for (Map.Entry<Long, List<DynamicObject>> addSubEvalGroupRecord : addSubEvalGroupRecords.entrySet()) {
                    Long taskId = addSubEvalGroupRecord.getKey();
                    List<DynamicObject> evalRecordList = addSubEvalGroupRecord.getValue();
                    DynamicObject taskObj = taskMap.get(taskId);
                    //计算该任务评分汇总
                    BigDecimal item_ssr = null;
                    DynamicObjectCollection entrys = new DynamicObjectCollection();
                    for (DynamicObject evalObj : evalRecordList) {
                        // The total starts at null and is built through
                        // ActivityNoEvalCalUtils.add; for two entries of one task it is
                        // add(add(null, soe1), soe2).
                        item_ssr = ActivityNoEvalCalUtils.add(item_ssr, evalObj.getBigDecimal("soe"));
                        //重新构建评价记录实体
                        DynamicObject newEvalObj = (DynamicObject) cloneUtils.clone(evalObj);
                        newEvalObj.set("indcreator", userId);
                        newEvalObj.set("indcreatetime", now);
                        newEvalObj.set("indmodifier", userId);
                        newEvalObj.set("indmodifytime", now);
                        entrys.add(newEvalObj);
                    }

                    //重新构建新单据
                    DynamicObject newAreaRecordObj = (DynamicObject) cloneUtils.clone(addSubAreaRecordObj);
                    newAreaRecordObj.set("flowrutask", taskObj);
                    newAreaRecordObj.set("flowrunode", taskObj.getDynamicObject("flowrunode"));
                    newAreaRecordObj.set("flowrurole", taskObj.getDynamicObject("flowrurole"));
                    newAreaRecordObj.set("flowruproc", taskObj.getDynamicObject("flowruproc"));
                    newAreaRecordObj.set("ssr", item_ssr);
                    // ssr and ssrec both get the same per-task total.
                    newAreaRecordObj.set("ssrec", item_ssr);
                    newAreaRecordObj.set("creator", userId);
                    newAreaRecordObj.set("createtime", now);
                    newAreaRecordObj.set("modifier", userId);
                    newAreaRecordObj.set("modifytime", now);
                    newAreaRecordObj.set("entryentity", entrys);
                    addSubAreaObjColls.add(newAreaRecordObj);
                }
                //写入评价单位记录
                OBJ_ADDSUB_AREA_RECORD_ENTITY_SERVICE.save(addSubAreaObjColls);
            } catch (Exception ex) {
                txHandle.markRollback();
                // Any failure, including one from the deletes, rolls back the whole batch and
                // surfaces as a system-error KDBizException.
                throw new KDBizException(ex, BosErrorCode.systemError);
            } finally {
                txHandle.close();
            }
        }
    }

    /**
     * Returns general area records of processed tasks for the object, newest modification first.
     */
    public DynamicObject[] queryGenRecordByActEvalObjId(Long actEvalObjId) {
        QFilter taskFilter = new QFilter("actevalobj", QCP.in, actEvalObjId);
        QFilter taskStatus = new QFilter("flowrutask.taskstatus", QCP.equals, FlowRuTaskStatusEnum.PROCESSED.getCode());
        return new ObjGenAreaRecordEntityService().query("id, flowrutask, flowrutask.taskstatus, flowrutask.handler, flowrunode, flowrurole",
                new QFilter[]{taskFilter, taskStatus}, "modifytime desc");
    }

    /**
     * Same as the one-argument overload, further limited to one process and to records of
     * non-co-tasks.
     */
    public DynamicObject[] queryGenRecordByActEvalObjId(Long actEvalObjId, Long flowRuProcId) {
        QFilter taskFilter = new QFilter("actevalobj", QCP.in, actEvalObjId);
        QFilter taskStatus = new QFilter("flowrutask.taskstatus", QCP.equals, FlowRuTaskStatusEnum.PROCESSED.getCode());
        QFilter flowRuProc = new QFilter("flowruproc", QCP.equals, flowRuProcId);
        QFilter mainTaskFilter = new QFilter("flowrutask.iscotask", QCP.equals, false);
        return new ObjGenAreaRecordEntityService().query("id, flowrutask, flowrutask.taskstatus, flowrutask.handler, flowrunode, flowrurole",
                new QFilter[]{taskFilter, taskStatus, flowRuProc, mainTaskFilter}, "modifytime desc");
    }

    /**
     * Maps a key to each record id for one task. For "SUM_AREA_" every record shares the bare key,
     * so only one id survives. For "CUSTOM_AREA_" the areaconf id is appended. Otherwise area.id
     * is appended, so area 42 under "GEN_AREA_" gives "GEN_AREA_42". On duplicate keys the later
     * record wins.
     */
    private Map<String, Object> queryAreaRecordIdMap(BaseOpmcEntityService entityService, Long taskId, String areaKey) {
        QFilter taskFilter = new QFilter("flowrutask", QCP.equals, taskId);
        if (HRStringUtils.equals("SUM_AREA_", areaKey)) {
            DynamicObject[] areaRecords = entityService.query("id", new QFilter[]{taskFilter});
            return Arrays.stream(areaRecords).collect(Collectors.toMap(areaRecord -> areaKey, DataEntityBase::getPkValue, (v1, v2) -> v2));
        } else if (HRStringUtils.equals("CUSTOM_AREA_", areaKey)) {
            DynamicObject[] areaRecords = entityService.query("id,areaconf", new QFilter[]{taskFilter});
            return Arrays.stream(areaRecords).collect(Collectors.toMap(areaRecord -> areaKey + areaRecord.getLong("areaconf"), DataEntityBase::getPkValue, (v1, v2) -> v2));
        } else {
            DynamicObject[] areaRecords = entityService.query("id, area", new QFilter[]{taskFilter});
            return Arrays.stream(areaRecords).collect(Collectors.toMap(areaRecord -> areaKey + areaRecord.getLong("area.id"), DataEntityBase::getPkValue, (v1, v2) -> v2));
        }
    }

    /**
     * Merges the record ids of all five area kinds for one task into one map; a null task id gives
     * an empty map. The prefixes differ per kind, so entries of one kind never overwrite
     * another's.
     */
    public Map<String, Object> queryAreaEvalRecordId(Long taskId) {
        if (taskId == null) {
            return new HashMap<>(0);
        }
        Map<String, Object> areaRecordMap = new HashMap<>(16);

        areaRecordMap.putAll(queryAreaRecordIdMap(new ObjGenAreaRecordEntityService(), taskId, "GEN_AREA_"));
        areaRecordMap.putAll(queryAreaRecordIdMap(new ObjAddSubAreaRecordEntityService(), taskId, "ADD_SUBAREA_"));
        areaRecordMap.putAll(queryAreaRecordIdMap(new ObjAttachAreaRecordEntityService(), taskId, "ATTACH_AREA_"));
        areaRecordMap.putAll(queryAreaRecordIdMap(new ObjSumAreaRecordEntityService(), taskId, "SUM_AREA_"));
        areaRecordMap.putAll(queryAreaRecordIdMap(new ObjCustomAreaInsEntityService(), taskId, "CUSTOM_AREA_"));

        return areaRecordMap;
    }

    public DynamicObject queryTaskById(Long taskId) {
        QFilter taskFilter = new QFilter("id", QCP.equals, taskId);
        // Loads only the fields listed here; callers reading other fields get nothing from this
        // object.
        return new FlowRuTaskEntityService().queryOne("id,modifier,flowruproc,flowrunode,flowrurole,handler", new QFilter[]{taskFilter});
    }

    /**
     * Returns processed indicator evaluation records of the task's process, grouped by indicator
     * id. Each list stays in modification time order, newest first, because groupingBy keeps the
     * query's order.
     */
    public Map<Long, List<DynamicObject>> queryIndEvalRecordWithCoTask(List<Long> indicatorIds, AreaRegEnum areaReg, long taskId) {
        FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = new FlowRuTaskEntityService();
        DynamicObject taskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(taskId);
        boolean iscotask = taskObj.getBoolean("iscotask");
        long flowRuProcId = taskObj.getLong("flowruproc.id");
        //按区域类型取指标评价记录的实体服务
        BaseOpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);

        QFilter indicatorFilter = new QFilter("indicator", QCP.in, indicatorIds);
        QFilter taskStatus = new QFilter("flowrutask.taskstatus", QCP.equals, FlowRuTaskStatusEnum.PROCESSED.getCode());
        QFilter procFilter = new QFilter("flowruproc", QCP.equals, flowRuProcId);
        DynamicObject[] indRecords;
        // A co-task sees processed records of main tasks other than its host task, plus its own
        // records; the status filter still applies, so its own records appear only once processed.
        // A main task sees only main-task records.
        if (iscotask) {
            Long hostTaskId = taskObj.getLong("hosttask.id");
            QFilter coTaskFilter = new QFilter("flowrutask.iscotask", QCP.equals, false);
            coTaskFilter.and(new QFilter("flowrutask.id", QCP.not_equals, hostTaskId));
            coTaskFilter.or(new QFilter("flowrutask.id", QCP.equals, taskId));
            indRecords = indRecordEntity.query("id,indicator,flowrutask.id,flowrunode,flowrunode.iscrossnode, flowrurole,evaldesc,soe,modifier,modifier.name,modifier.picturefield,modifytime,realfinishdate",
                    new QFilter[]{indicatorFilter, taskStatus, procFilter, coTaskFilter}, "modifytime desc");
        } else {
            QFilter coTaskFilter = new QFilter("flowrutask.iscotask", QCP.equals, false);
            indRecords = indRecordEntity.query("id,indicator,flowrutask.id,flowrunode,flowrunode.iscrossnode, flowrurole,evaldesc,soe,modifier,modifier.name,modifier.picturefield,modifytime,realfinishdate",
                    new QFilter[]{indicatorFilter, taskStatus, procFilter, coTaskFilter}, "modifytime desc");
        }

        return Arrays.stream(indRecords).collect(Collectors.groupingBy(indRecord -> indRecord.getLong("indicator"), Collectors.toList()));
    }

    /**
     * Deletes all five kinds of area records linked to the given host tasks in one transaction. An
     * error is logged, rolled back and rethrown as KDBizException.
     */
    public void rollBackHostTaskRecord(List<Long> hostTaskIds) {
        //写库
        TXHandle txHandle = TX.required();
        QFilter taskFilter = new QFilter("flowrutask", QCP.in, hostTaskIds);
        try {
            ObjGenAreaRecordEntityService GEN_AREA_RECORD_ENTITY = new ObjGenAreaRecordEntityService();
            GEN_AREA_RECORD_ENTITY.deleteByFilter(new QFilter[]{taskFilter});
            ObjAddSubAreaRecordEntityService ADD_SUBAREA_RECORD_ENTITY = new ObjAddSubAreaRecordEntityService();
            ADD_SUBAREA_RECORD_ENTITY.deleteByFilter(new QFilter[]{taskFilter});
            ObjAttachAreaRecordEntityService ATTACH_AREA_RECORD_ENTITY = new ObjAttachAreaRecordEntityService();
            ATTACH_AREA_RECORD_ENTITY.deleteByFilter(new QFilter[]{taskFilter});
            ObjCustomAreaInsEntityService CUSTOM_AREA_RECORD_ENTITY = new ObjCustomAreaInsEntityService();
            CUSTOM_AREA_RECORD_ENTITY.deleteByFilter(new QFilter[]{taskFilter});
            ObjSumAreaRecordEntityService SUM_AREA_RECORD_ENTITY = new ObjSumAreaRecordEntityService();
            // Summary records are matched on flowrutask.id, not flowrutask as in the other
            // deletes.
            SUM_AREA_RECORD_ENTITY.deleteByFilter(new QFilter[]{new QFilter("flowrutask.id", QCP.in, hostTaskIds)});
        } catch (Exception ex) {
            LOG.error("error ", ex);
            txHandle.markRollback();
            throw new KDBizException(ex, BosErrorCode.systemError);
        } finally {
            txHandle.close();
        }

    }

/*
 * Keeps evaluation data for assessment tasks consistent and checks it before results are produced.
 * The sync method finds the host tasks and walks the assessment form's areas in seq order. For
 * each area it copies evaluation-record fields onto the matching indicator rows, using two
 * per-area maps of entity services. The batch check methods expand each task into its merged task
 * ids, call a per-object check, and collect each non-empty message as a taskId/errorMsg map. The
 * other methods are short queries that create a new entity service on each call, plus helpers for
 * score-interval entries and subtotal-area records.
 */
/*
 * <p>评估对象详情领域服务</p>
 */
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
            List<DynamicObject> areaList = assessForm.getDynamicObjectCollection("areaconfentry")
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
     * Loads the subtotal-area records of the given tasks and, when any of them has a null ose,
     * sets it to zero and saves them back. A null or empty list does nothing.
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
                sumAreaRecordDy.set("ose",BigDecimal.ZERO);
                neeedSave = true;
            }
        }
        // The whole queried array is saved, including records whose ose was not null, and only
        // when at least one record was flagged.
        if(neeedSave) {
            objSumAreaInsEntityService.save(objSumAreaRecordDys);
        }
    }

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
/*
 * Domain service for evaluation object details: querying task and role data,
 * checking task status, and reading area configuration and record maps.
 */
    /**
     * Loads the add/subtract area records and their evaluation records for the given tasks, sets a
     * null value in the inspected field to zero, and saves each array back only when at least one
     * row in it was set. An empty or null list returns before any transaction is opened.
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
                        recordAreaDy.set("ssr", BigDecimal.ZERO);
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
                        valRecordDy.set("soe",BigDecimal.ZERO);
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
                return Boolean.TRUE.equals(nodeRoleConfigBo.getIsgradenext());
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
