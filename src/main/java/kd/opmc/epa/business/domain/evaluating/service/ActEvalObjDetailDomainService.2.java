/*
 * Answers questions from an evaluation-object detail page: it checks whether the current user may
 * still submit a given evaluation task, and it reads the evaluation records stored per task and
 * area. The two submit checks reject a task on the same rules in the same order: handler ownership
 * first, then task status, then process status. Rollback, task, node-role, summary-config and
 * score-system lookups are passed straight to the workflow, assess-form and score-system services.
 * The indicator and indicator-record queries select their entity service from a map keyed by
 * AreaRegEnum. Every method builds its own service objects, so calls need no particular order.
 */
package kd.opmc.epa.business.domain.evaluating.service;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAttachAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjSumAreaRecordEntityService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.ScoreSystemEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;
import kd.sdk.opmc.pbs.business.workflow.model.FlowValidateResultBo;
import kd.sdk.opmc.pbs.business.workflow.model.RollbackParamBo;

/**
 * Holds no per-request state; the two maps are the only fields, and each call creates fresh
 * service instances.
 */
public class ActEvalObjDetailDomainService {
    /**
     * Lookup from area registration type to the entity service that stores that area's indicators;
     * queryIndicator and queryIndicatorByAreaIds read it with the caller's AreaRegEnum.
     */
    private final Map<AreaRegEnum, BaseOpmcEntityService> AREA_INDICATOR_ENTITY_MAP = new ConcurrentHashMap<>(16);
    /**
     * Lookup from area registration type to the entity service that stores per-task indicator
     * evaluation records, read by queryIndicatorEvalRecord.
     */
    private final Map<AreaRegEnum, BaseOpmcEntityService> IND_RECORD_ENTITY_MAP;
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
}
