/*
 * Starts an interview activity from its configuration record. It collects the evaluation objects
 * of the linked evaluation activities and copies them into new interview objects, each with
 * confirmation-area instances, and saves them. It then builds pre-instantiation workflow task
 * batches and publishes them. The default interview workflow comes from the configuration's
 * performance workflow template, keyed by workflow type; type "3" supplies both the flow stored on
 * each interview object and the only tasks published. Interview objects are saved before their
 * area instances. The remaining methods are single queries, a status update and a count.
 */
package kd.opmc.epa.business.domain.intactivity.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.interform.entityservice.InterFormEntityService;
import kd.opmc.epa.business.domain.interview.entityservice.ActInsEntityService;
import kd.opmc.epa.business.domain.interview.entityservice.InterInsEntityService;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewActivityConfEntityService;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewObjEntityService;
import kd.opmc.epa.business.domain.interview.entityservice.SignatureInsEntityService;
import kd.opmc.epa.business.domain.interview.enums.InterActStatusEnum;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.interview.IntAreaRegEnum;
import kd.opmc.pbs.business.application.impl.mq.StartProcessPublisher;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;

/**
 * @Description 面谈活动的领域服务类
 **/
public class IntActivityDomainService {

    /**
     * Maps an area registration pk id to the entity service that creates and saves that area's
     * instances; only the activity, interview and signature confirmation areas are registered, and
     * any other area gets no instance.
     */
    private final Map<Long, BaseOpmcEntityService> AREA_INS_ENTITY_MAP;
    {
        Map<Long, BaseOpmcEntityService> tempMap = new HashMap<>(16);
        //----------------------- 活动区域 -----------------------
        // 活动确认函
        tempMap.put(IntAreaRegEnum.ACTCONF.getAreaPkId(), new ActInsEntityService());
        //----------------------- 面谈区域 -----------------------
        // 面谈确认函
        tempMap.put(IntAreaRegEnum.INTERCONF.getAreaPkId(), new InterInsEntityService());
        //----------------------- 签批区域 -----------------------
        // 签批确认函
        tempMap.put(IntAreaRegEnum.SIGCONF.getAreaPkId(), new SignatureInsEntityService());
        // Filled in an instance initializer, so every service object builds its own read-only
        // copy.
        AREA_INS_ENTITY_MAP = Collections.unmodifiableMap(tempMap);
    }



    private static final Log LOGGER = LogFactory.getLog(IntActivityDomainService.class);
    /**
     * Callers should obtain the shared instance here rather than constructing one, so the service
     * is resolved through the factory.
     */
    public static IntActivityDomainService getInstance(){
        return ServiceFactory.getService(IntActivityDomainService.class);
    }

    /**
     * 查询面谈活动
     * **/
    public DynamicObject queryOne(Object pk){
        return new InterviewActivityConfEntityService().queryOne(pk);
    }

    /**
     * 根据面谈对象ID 查询面谈对象
     * **/
    public DynamicObject[] queryIntObjectArrayById(Long[] intObjIds){
        return new InterviewObjEntityService().loadDynamicObjectArray(intObjIds);
    }


    /**
     * 触发面谈活动后 通过面谈活动配置信息中的评估活动关联评估对象，生成面谈对象
     * @param interActConfId 面谈活动配置信息ID
     */
    public void genInterobjFromActi(Long interActConfId) {
        DynamicObject interActConfDy = new InterviewActivityConfEntityService().loadSingle(interActConfId);
        DynamicObjectCollection activityColl = interActConfDy.getDynamicObjectCollection("activityids");
        //活动ID集合
        List<Long> activityIdList = new ArrayList<>(10);
        //获取流程业务信息记录 生成后续申请流程
        Map<String ,Long> defaultWorkFlow = new HashMap<>(16);
        List<BatchFlowTaskResultBo> batchFlowTaskResultBoList = new ArrayList<>(10);

        if(activityColl != null){
            for(DynamicObject activityDy : activityColl){
                // Collects the ids of the multi-select basedata rows in "activityids"; if the
                // collection is missing or empty, nothing below runs.
                activityIdList.add(activityDy.getLong("fbasedataid_id"));
            }
        }
        // Each name is copied verbatim from the evaluation object to the interview object in
        // genIntObjs, so every field listed must exist on both entities.
        String selectFields = "employee,employee,perffilev,perffile,affiliateadminorg,perforg";
        if(activityIdList.size() > 0){
            DynamicObject[] evalObjs = new ActivityEvaluationObjectEntityService().queryByActivityIds(selectFields,activityIdList);
            DynamicObjectCollection flowEntryColl = getPerfWorkFlowEntryColl(interActConfDy);
            // 根据配置生成面谈对象
            defaultWorkFlow = getDefaultWorkFlowMap(flowEntryColl);
            // A null map means the template or its flow entries could not be loaded; the method
            // then stops before anything is saved or published.
            if(defaultWorkFlow == null){
                return;
            }
            // Interview objects must be saved first, because the workflow tasks below are built
            // from the saved objects.
            DynamicObject[] intObjs = genIntObjs(evalObjs, selectFields.split(","), interActConfDy, defaultWorkFlow);
            batchFlowTaskResultBoList = preCreateEvaluationObjectProcessInstance(intObjs, defaultWorkFlow, interActConfDy);
            for(BatchFlowTaskResultBo formulateResultBo:batchFlowTaskResultBoList){
                // Each batch result is published with its own task type, which starts the
                // processes asynchronously.
                StartProcessPublisher.publish(formulateResultBo.getBatchTaskIdList(), formulateResultBo.getTaskType());
            }
        }
    }

    /**
     * 创建面谈流程申请
     * @return List<BatchFlowTaskResultBo>
     */
    private List<BatchFlowTaskResultBo> preCreateEvaluationObjectProcessInstance(
            DynamicObject[] evaluationObjectArr, Map<String,Long> defaultWorkFlow
            ,DynamicObject interActConfDy) {
        List<BatchFlowTaskResultBo> batchFlowTaskResultBoList = new ArrayList<>(10);
        List<FlowRuProcBo> formulatFlowRuProcBoList = new ArrayList<>(10);
        // Iterates every default workflow type against every interview object, but only entries
        // whose type is "3" are kept for the pre-instantiation batch.
        for(Map.Entry<String ,Long> workFlow:defaultWorkFlow.entrySet()){
            long workFlowVid = workFlow.getValue();
            String workFlowType = workFlow.getKey();
            for(DynamicObject activityEvaluationObject : evaluationObjectArr) {
                FlowRuProcBo flowRuProcBo = EvalObjUtils.buildIntProcBo(activityEvaluationObject, workFlowVid, workFlowType,interActConfDy);
                if("3".equals(workFlowType)){
                    formulatFlowRuProcBoList.add(flowRuProcBo);
                }

            }
        }
        // One batch result is always produced and returned, even when no type "3" workflow exists
        // and the list is empty.
        BatchFlowTaskResultBo formulateResultBo = new BatchStartEvalEntityService().generateBatchFlowTaskData(formulatFlowRuProcBoList, TaskTypeEnum.INT_PRE_INSTANTIATION.getValue());
        formulateResultBo.setTaskType(TaskTypeEnum.INT_PRE_INSTANTIATION.getValue());
        batchFlowTaskResultBoList.add(formulateResultBo);

        return batchFlowTaskResultBoList;
    }


    /**
     * 获取默认面谈流程：流程类型 - 流程ID
     */
    private Map<String ,Long> getDefaultWorkFlowMap(DynamicObjectCollection flowEntryColl){
        // Propagates a missing template as null so the caller can abort.
        if(flowEntryColl == null){
            return null;
        }
        Set<Long> defaultWorkFlowIdSet = new HashSet<>(16);
        List<String> passNodeIdSet = new ArrayList<>(10);
        for(DynamicObject tempDynObj : flowEntryColl){
            String passNodeId = tempDynObj.getString("passnode");
            // Keeps only the first qualifying entry per pass node; for example, two enabled
            // default interview rows with flow ids 11 and 12 yield just {11}.
            if(checkDefaultEvalAndFormulateFlow(tempDynObj)
                    && !passNodeIdSet.contains(passNodeId)){
                defaultWorkFlowIdSet.add(tempDynObj.getLong("flowid"));
                passNodeIdSet.add(passNodeId);
            }
        }
        // Loads only id and workflowtype for the chosen flows so the result can be keyed by type.
        DynamicObjectCollection workFlowDynObjColl = new WorkFlowEntityService().queryOriginalCollection("id,workflowtype", new QFilter("id", "in",defaultWorkFlowIdSet).toArray());

        // If two flows share a type, the later one wins; for example, flows (5,"3") and (6,"3")
        // give {"3"=6}.
        return workFlowDynObjColl.stream().collect(Collectors.toMap(dynObj ->
                        dynObj.getString("workflowtype"),
                dynObj -> dynObj.getLong("id"), (v1,
                        v2) -> v2));
    }



    /**
     * 检查是否为面谈节点流程
     */
    private boolean checkDefaultEvalAndFormulateFlow(DynamicObject workFlowDynObjTemp) {
        // An entry qualifies only if it is the default flow, is enabled, and its pass node equals
        // the interview performance node.
        return workFlowDynObjTemp.getBoolean("isdefaultflow") && workFlowDynObjTemp.getBoolean("isenable") && workFlowDynObjTemp.getLong("passnode")
                == PassNodeConstants.INTERVIEW_PERFORMANCE;
    }


    /**
     * 获取流程业务模板的流程分录
     */
    private DynamicObjectCollection getPerfWorkFlowEntryColl(DynamicObject interActConfDy){
        // Reads the template id from the configuration's perfworkflow reference.
        long perfWorkFlowId = interActConfDy.getLong("perfworkflow.id");
        // 根据流程业务模板的ID查询流程业务模板
        DynamicObject workFlowDynObj = new PerfWorkFlowDomainService().loadSingleWorkFlow(perfWorkFlowId);
        // Returns null when the template cannot be loaded, which the caller treats as "no
        // workflow".
        if(workFlowDynObj != null){
            return workFlowDynObj.getDynamicObjectCollection("flowentry");
        }
        return null;
    }


    /**
     * 生成面谈对象
     */
    private DynamicObject[] genIntObjs(DynamicObject[] evalObjs, String[] selectFields, DynamicObject interActConfDy, Map<String, Long> defaultWorkFlow){


        // Creator is set as a bos_user object holding only the current user's id, enough for the
        // reference to resolve.
        DynamicObject userDy = BusinessDataServiceHelper.newDynamicObject("bos_user");
        userDy.set("id", RequestContext.get().getCurrUserId());
        //面谈对象
        List<DynamicObject> intObjList = new ArrayList<>(10);
        // 区域ID - 区域实例列表
        Map<Long, List<DynamicObject>> areaInstanceListOfAreaRegMap = new HashMap<>(16);
        //评估对象面谈工作流模板
        Long evaluatorWorkFlowId = defaultWorkFlow.get("3");
        //获取面谈表单
        Long intFormId = interActConfDy.getLong("interform.id");
        // The interview form is loaded once and its area configuration is reused for every
        // interview object.
        DynamicObject intFormDy = new InterFormEntityService().loadSingle(intFormId);
        for(DynamicObject evalObj : evalObjs){
            DynamicObject intObjNew = new InterviewObjEntityService().generateEmptyDynamicObject();
            for(String field : selectFields){
                intObjNew.set(field,evalObj.get(field));
            }
            // Links the new object back to the activity configuration and the source evaluation
            // object, and starts it in the to-be status.
            intObjNew.set("interact",interActConfDy.get("id"));
            intObjNew.set("evalobj",evalObj.get("id"));
            intObjNew.set("interstatus", InterActStatusEnum.TO_BE.getCode());
            intObjNew.set("creator",userDy);
            //记录流程
            intObjNew.set("interflow",evaluatorWorkFlowId);
            // Area instances are only collected here, grouped by area id across all objects, so
            // each area is saved in one batch below.
            setAreaInstance(intObjNew, intFormDy, areaInstanceListOfAreaRegMap);
            intObjList.add(intObjNew);
        }

        //保存面谈对象
        DynamicObject[] intObjs = (DynamicObject[]) new InterviewObjEntityService().save(
                intObjList.toArray(new DynamicObject[0]));

        // Saves each area's instances with its registered service after the interview objects,
        // which already reference their primary keys.
        for (Map.Entry<Long, List<DynamicObject>> areaInstance : areaInstanceListOfAreaRegMap.entrySet()) {
            long areaRegId = areaInstance.getKey();
            BaseOpmcEntityService entity = AREA_INS_ENTITY_MAP.get(areaRegId);
            if (ObjectUtils.isEmpty(entity)) {
                LOGGER.info("Excluded areaReg {}", areaRegId);
                continue;
            }
            entity.save(areaInstance.getValue().toArray(new DynamicObject[0]));
        }
        return intObjs;
    }

    /**
     * 设置区域实例
     */
    private void setAreaInstance(DynamicObject intObjNew, DynamicObject intFormDy, Map<Long, List<DynamicObject>> areaInstanceListOfAreaRegMap) {

        DynamicObjectCollection areaConfColl = intFormDy.getDynamicObjectCollection("areaconfentry");
        //设置区域实体
        DynamicObjectCollection areaEntry = intObjNew.getDynamicObjectCollection("areaentity");
        // One entry row is created per configured area, but it is added only when a registered
        // service produces an instance.
        for(DynamicObject assTableConf : areaConfColl){
            DynamicObject areaInstanceEntryRow = new DynamicObject(areaEntry.getDynamicObjectType());
            long areaId = assTableConf.getDynamicObject("area").getLong("id");
            areaInstanceEntryRow.set("area",areaId);
            // Null for unregistered areas; such areas are skipped with no row and no instance.
            DynamicObject areaInstance = initAreaInstance(areaId);
            if (areaInstance == null) {
                continue;
            }
            // Lazily creates the list for this area id so instances from all interview objects
            // accumulate together.
            List<DynamicObject> areaInstanceDys = areaInstanceListOfAreaRegMap.get(areaId);
            if (ObjectUtils.isEmpty(areaInstanceDys)) {
                areaInstanceDys = new ArrayList<>(10);
                areaInstanceListOfAreaRegMap.put(areaId, areaInstanceDys);
            }

            areaInstanceDys.add(areaInstance);
            // The primary key is already assigned in initAreaInstance, so the row can reference
            // the instance before either is saved.
            areaInstanceEntryRow.set("areains", areaInstance.getPkValue());
            areaEntry.add(areaInstanceEntryRow);
        }
    }

    /**
     * 根据区域注册信息生成区域实例
     */
    private DynamicObject initAreaInstance(long areaId) {
        // The area pk id doubles as the registration key into the service map.
        BaseOpmcEntityService entity = AREA_INS_ENTITY_MAP.get(areaId);
        if (!ObjectUtils.isEmpty(entity)) {
            DynamicObject areaInstance = entity.generateEmptyDynamicObject();
            areaInstance.set("creator", RequestContext.get().getCurrUserId());
            // Assigns a primary key now so interview objects can point to the instance before it
            // is persisted.
            ORM.create().setPrimaryKey(areaInstance);
            return areaInstance;
        }
        LOGGER.error("Excluded areaReg {0}", areaId);
        return null;
    }


    /**
     * 更新面谈活动状态
     */
    public void updateIntActivityStatus(Long interActConfId){
        DynamicObject intActivityDynObj = new InterviewActivityConfEntityService().queryOne(interActConfId);
        // Sets the activity status code to "20" and records the current time as the startup time,
        // then persists both with a single update.
        intActivityDynObj.set("activitystatus","20");
        intActivityDynObj.set("startuptime", new Date());
        new InterviewActivityConfEntityService().updateOne(intActivityDynObj);
    }


    /**
     * 统计面谈活动下的面谈对象数量
     * @param intActivityId 面谈活动ID
     */
    public int countIntActObjByIntActivityIds(Long intActivityId) {
        // Delegates to the entity service, which counts interview objects by activity id.
        return new InterviewObjEntityService().countByIntActivityId(intActivityId);
    }
}
