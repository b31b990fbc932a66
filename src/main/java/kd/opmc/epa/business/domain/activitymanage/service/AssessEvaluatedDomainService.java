/*
 * Moves assessment evaluation objects into and out of the evaluating node. A batch start first
 * runs a formula check. It then marks the objects that sit in the target-formulation node as
 * starting and skips any that the batch-start service reports for the EVAL_START task. For each
 * remaining object it builds a FlowRuProcBo, publishes them all as one batch task, moves each
 * object to the evaluating node with a new activity record, saves, and resets the start status.
 * One result map is shared by the helpers: it gathers progress counters and a data block of counts
 * and per-object failure entries. Completing an evaluation either marks the object as evaluated
 * or, on the activity's last node, marks it completed and clears its node fields.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.vo.ResponseResult;
import kd.opmc.pbs.business.application.impl.mq.StartProcessPublisher;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.flowscan.service.BatchFlowTaskService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;

import org.apache.commons.collections.MapUtils;

public class AssessEvaluatedDomainService {
    private static final Log log = LogFactory.getLog(AssessEvaluatedDomainService.class);
    /**
     * Callers get the instance through ServiceFactory rather than by constructing it.
     */
    public static AssessEvaluatedDomainService getInstance() {
        return ServiceFactory.getService(AssessEvaluatedDomainService.class);
    }

    /**
     * 【评估中】-【完成】
     * @param evalObjectId
     */
    public void completeEvaluate(Long evalObjectId) {
        // A null or empty id fails with the same message as an object found in the wrong state, so
        // callers see one error for both cases.
        if(ObjectUtils.isEmpty(evalObjectId)) {
            throw new KDException(new ErrorCode("completeEvaluate",
                    ResManager.loadKDString("“绩效评估>评估中”列表中找不到该数据，请检查后重新执行。",
                            "AssessEvaluatedDomainService_0", "opmc-epa-business", new Object[] {})));
        }
        DynamicObject evalObj = new ActivityEvaluationObjectEntityService().queryObjForCompleteEval(evalObjectId);
        // Only an object in the evaluating node, with evaluating node status and an in-progress
        // assessment status, may be completed; any other combination falls to the else branch and
        // throws.
        if(evalObj.getLong("assessnode.id") == AssessNodeStatusEnum.EVALUATING.getNodeId()
                && HRStringUtils.equals(evalObj.getString("nodestatus"), AssessNodeStatusEnum.EVALUATING.getStatus())
                && HRStringUtils.equals(evalObj.getString("assessstaus"), AssessStausEnum.HAVE_IN_HAND.getStatus())) {
            //判断是否是最后一个节点
            boolean isLastNode = new AssessActivityEntityService()
                    .isLastNode(evalObj.getLong("activity.id"),evalObj.getInt("nodeindex"));
            // One timestamp and one user are captured once, so the object and its record get
            // identical modify and end times.
            Date date = new Date();
            long userId = UserServiceHelper.getCurrentUserId();
            evalObj.set("modifier", userId);
            evalObj.set("modifytime", date);
            evalObj.set("evalfinishtype", EvalfinishtypeEnum.FINISHED_UPDATE_EVAL.getType());
            // perffilev is taken from the linked perffile's sourcevid at the moment of completion.
            evalObj.set("perffilev",evalObj.get("perffile.sourcevid"));
            // On the last node, nodestatus becomes null together with assessnode and nodeindex
            // below, which leaves the object outside any node with a completed status; otherwise
            // it stays on its node as evaluated.
            evalObj.set("nodestatus", isLastNode ? null : AssessNodeStatusEnum.EVALUATED.getStatus());
            if(isLastNode) {
                evalObj.set("assessstaus", AssessStausEnum.COMPLETED.getStatus());
                evalObj.set("assessnode", null);
                evalObj.set("nodeindex", null);
                evalObj.set("completetime", date);
            }
            //save
            new ActivityEvaluationObjectEntityService().saveOne(evalObj);

            //save ActivityRecord
            DynamicObject evalRecord = new ActivityObjRecordEntityService().queryEvalRecord(evalObjectId);
            // The record is marked evaluated in both cases, even when the object itself becomes
            // completed, and endtime closes it.
            evalRecord.set("nodestatus", AssessNodeStatusEnum.EVALUATED.getStatus());
            evalRecord.set("endtime", date);
            evalRecord.set("modifier", userId);
            evalRecord.set("modifytime", date);
            new ActivityObjRecordEntityService().saveOne(evalRecord);
        }else{
            throw new KDException(new ErrorCode("completeEvaluate",
                    ResManager.loadKDString("“绩效评估>评估中”列表中找不到该数据，请检查后重新执行。",
                            "AssessEvaluatedDomainService_0", "opmc-epa-business", new Object[] {})));
        }
    }


    /**
     * 在评估中节点
     * @param activityId
     * @return
     */
    public List<Long> queryEvaluatedObjIdByActivityId(Long activityId){
        // Delegates straight to the record entity service; the three node queries below do the
        // same and differ only in which node they ask for.
        return new ActivityObjRecordEntityService().queryEvaluatedObjIdByActivityId(activityId);
    }

    /**
     * 在目标制定节点
     * @param activityId
     * @return
     */
    public List<Long> queryFormulatedObjIdByActivityId(Long activityId){
        return new ActivityObjRecordEntityService().queryFormulatedObjIdByActivityId(activityId);
    }

    /**
     * 在绩效汇总节点
     * @param activityId
     * @return
     */
    public List<Long> queryPerfSummaryedObjIdByActivityId(Long activityId){
        return new ActivityObjRecordEntityService().queryPerfSummaryedObjIdByActivityId(activityId);
    }

    /**
     * 在绩效校准节点
     * @param activityId
     * @return
     */
    public List<Long> queryPerfCalibratedObjIdByActivityId(Long activityId){
        return new ActivityObjRecordEntityService().queryPerfCalibratedObjIdByActivityId(activityId);
    }

    /**
     * 批量启动评估
     * @param evalObjectIds
     * @param nodeIndex
     * @return
     */
    public ResponseResult startEvaluate(List<Long> evalObjectIds, int nodeIndex){
        //查询评估对象
        DynamicObject[] evalObjs = new ActivityEvaluationObjectDomainService().queryEvaluationObjectById(evalObjectIds);
        // An empty lookup returns a failure with code 200 and only a message, before any counters
        // are built.
        if(ObjectUtils.isEmpty(evalObjs)){
            return ResponseResult.fail(200,
                    ResManager.loadKDString("要启动的评估对象ID[evalObjectIds]为必填项","AssessEvaluatedDomainService_1", "opmc-epa-business", new Object[] {}));
        }
        //校验
        int allSize  = evalObjs.length;
        // resultMap is the response payload: progress counters are written into it as the batch
        // advances, and buiderResult adds the final data block.
        HashMap<String,Object> resultMap = new HashMap<>(16);
        // Type 0 sets valTotalNum and startTotalNum to the batch size, e.g. 5 objects give 5 and
        // 5.
        builerProgressResult(resultMap,allSize,"0");
        // A formula check with any failure stops the whole batch before any status changes; the
        // returned map then holds only the two totals set just above, because the check's own map
        // is not merged into it.
        if(excuteValEval(evalObjs,allSize)){
            return ResponseResult.fail(200,resultMap);
        };

        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        List<Map<String, String>> failList = Lists.newArrayListWithCapacity(10);
        //更新【考核对象】-【更新EvaluationObject】-组装需要更新的Collection
        DynamicObjectCollection dyColl = updateEvalStatus2Starting(evalObjs, failList);
        // Type 1 with allSize adds the whole batch to valDealNum, marking validation as fully
        // processed.
        builerProgressResult(resultMap,allSize,"1");
        // successSize starts at the candidate count and drops by one for each candidate skipped
        // below; objects rejected earlier were never counted, so failcount = allSize - successSize
        // covers both stages. E.g. 5 objects, 1 rejected earlier and 1 with a pending task: 4 - 1
        // = 3 successes and 2 failures.
        int successSize = dyColl.size();
        // Nothing in this method changes suspendcount, so the response always reports 0 suspended.
        int suspendcount = 0;
        //PBS完成启动流程。
        String batchNo = new BatchFlowTaskService().requireBatchNoByBatchTask(TaskTypeEnum.EVAL_START);
        // Ids from the whole requested list that the batch-start service reports for the
        // EVAL_START task type; any candidate in this list is counted as failed below and gets no
        // process.
        List<Long> cannotStartEvaObjList = new BatchStartEvalEntityService().getActevaobjUnCompletedTask(evalObjectIds, TaskTypeEnum.EVAL_START.getValue());
        List<FlowRuProcBo> evalFlowRuProcBoList =new ArrayList<>(10);
        //更新【考核对象】-【更新EvaluationObject】-组装需要更新的EvaluationObject
        for(int i = 0; i < dyColl.size(); i ++){
            // Every entry in dyColl already passed this same node test in
            // updateEvalStatus2Starting.
            DynamicObject evalObj = dyColl.get(i);
            //只有处于【绩效评估】-【目标制定】节点的数据才能启动评估
            if(evalObj.getLong("assessnode.id") == NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId()
                    && HRStringUtils.equals(evalObj.getString("nodestatus"),AssessNodeStatusEnum.TARGET_FORMULATED.getStatus())
                    && evalObj.getLong("nodeindex") == AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId()){
                // A listed candidate is reported as failed; it stays in evalObjs with startstatus
                // 20 in memory, is still saved below, and is then reset by the final status
                // update.
                if(cannotStartEvaObjList.contains(evalObj.getLong("id"))){
                    successSize --;
                    buiderFailResult(failList, evalObj,
                            ResManager.loadKDString("绩效评估流程正在启动，请稍后再试 。",
                                    "AssessEvaluatedDomainService_3", "opmc-epa-business", new Object[] {}));
                    continue;
                }
                //PBS完成启动流程。
                FlowRuProcBo flowRuProcBo = buildEvaluationProcBo(evalObj, batchNo);
                evalFlowRuProcBoList.add(flowRuProcBo);
                // Type 2 adds 1 to startDealNum for each object handed to the flow, so after 3
                // accepted objects startDealNum is 3.
                builerProgressResult(resultMap,1,"2");
                //更新EvaluationObject
                updateEvalObj(nodeIndex, date, userId, evalObj);
                //保存ActivityRecord
                addActivityRecord(nodeIndex, evalObj, date, userId);
            }else{
                //组装失败信息
                buiderFailResult(failList, evalObj,
                        ResManager.loadKDString("“绩效评估>评估中”列表找不到该数据。",
                                "AssessEvaluatedDomainService_2", "opmc-epa-business", new Object[] {}));
                successSize --;
            }
        }

        //PBS完成启动流程。
        BatchFlowTaskResultBo startEvaResultBo = new BatchStartEvalEntityService().generateBatchFlowTaskData(evalFlowRuProcBoList, TaskTypeEnum.EVAL_START.getValue());
        // The batch task ids generated for all collected FlowRuProcBo are published in one message
        // after the loop, so processes start only for objects accepted above; an empty list still
        // goes through generation and publishing.
        StartProcessPublisher.publish(startEvaResultBo.getBatchTaskIdList(), startEvaResultBo.getTaskType());

        //save ActivityEvaluateObj
        List<Long> ids = Arrays.stream(evalObjs).map(coll -> (coll.getLong("id"))).collect(Collectors.toList());
        // This save persists the node moves made by updateEvalObj, because dyColl was filled with
        // these same objects.
        new ActivityEvaluationObjectDomainService().saveEvaluationObject(evalObjs);
        //更新当前评估对象的【启动状态】为“待启动”
        updateEvalObjStartStatus(ids,"10");
        //回调结果
        buiderResult(allSize, successSize, suspendcount, failList, resultMap);
        // Success is returned even when every object failed, so the caller must read failcount and
        // failList inside data.
        return ResponseResult.success(resultMap);
    }


    /**
     * 更新评估对象状态
     * @param evalObjectIds
     * @param status
     */
    protected void  updateEvalObjStartStatus(List<Long> evalObjectIds,String status){
        // Reloads the objects by id instead of using the callers' in-memory instances, so only
        // startstatus is changed and saved.
        DynamicObject[] startingObj = new ActivityEvaluationObjectDomainService().queryEvalObjStatusById(evalObjectIds);
        Arrays.stream(startingObj).forEach(evalObj ->{
            evalObj.set("startstatus",status);
        });
        new ActivityEvaluationObjectDomainService().saveEvaluationObject(startingObj);
    }

    /**
     * 执行公式校验
     * @param evalObjs
     * @param allSize
     * @return
     */
    private boolean  excuteValEval(DynamicObject[] evalObjs, int allSize) {
        // Returns true when the batch must stop, and false when validation lets it go on.
        HashMap<String, Object> validateDataMap;//公式校验数据，兼容返回异步公式的数据
        //公式校验
        validateDataMap = EvalObjUtils.startCheckTask(evalObjs);
        // Types 0 and then 1 fill the check's own map with totals and valDealNum, in the same way
        // as startEvaluate's map; these writes do not affect the decision, which reads only
        // data.failcount.
        builerProgressResult(validateDataMap,allSize,"0");
        builerProgressResult(validateDataMap,allSize,"1");
        // Round-tripping through JSON lets validateIsStartTask read the nested data block as JSON
        // maps, whatever concrete types startCheckTask put in.
        String data = JSONObject.toJSONString(validateDataMap);
        Boolean  isStartTask = validateIsStartTask(data);
        // Inverts the helper: an unstartable task means the caller stops.
        if(!isStartTask){
            return true;
        }
        return false;
    }

    /**
     * 判断是否可以建立异步任务-返回 true 为可以建立异步任务
     * @param data
     * @return
     */
    private Boolean validateIsStartTask(String data) {
        // A null result, or a missing or empty data block, counts as not startable; a data block
        // without failcount counts as startable. E.g. failcount 0 gives TRUE, while failcount 2
        // gives FALSE, which makes excuteValEval return true and startEvaluate stop.
        JSONObject resultDate = JSONObject.parseObject(data);
        if(Objects.isNull(resultDate)){
            return Boolean.FALSE;
        }
        Map<String, Object> dataMap = MapUtils.getMap(resultDate, "data");
        if(HRObjectUtils.isEmpty(dataMap)){
            return Boolean.FALSE;
        }
        Integer failcount = MapUtils.getInteger(dataMap, "failcount");
        if(Objects.isNull(failcount)){
            return Boolean.TRUE;
        }
        return failcount>0 ? Boolean.FALSE :Boolean.TRUE;
    }

    /**
     *
     * @param evalObjs
     * @param failList
     * @return
     */
    private DynamicObjectCollection updateEvalStatus2Starting(DynamicObject[] evalObjs, List<Map<String, String>> failList) {
        // Collects the objects eligible to start and sets each startstatus to 20 in memory;
        // objects already at 20, or outside the target-formulation node, go to failList instead.
        DynamicObjectCollection dyColl = new DynamicObjectCollection();
        //更新【考核对象】-【更新EvaluationObject】-组装需要更新的EvaluationObject
        for (DynamicObject evalObj : evalObjs) {
            //只有处于【绩效评估】-【目标制定】节点的数据才能启动评估
            if(evalObj.getLong("assessnode.id") == NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId()
                    && HRStringUtils.equals(evalObj.getString("nodestatus"),AssessNodeStatusEnum.TARGET_FORMULATED.getStatus())
                    && evalObj.getLong("nodeindex") == AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId()){
                String startStatus = evalObj.getString("startstatus");
                // An object whose startstatus is already 20 is rejected instead of collected.
                if(HRStringUtils.equals(startStatus,"20")){
                    buiderFailResult(failList, evalObj,
                            ResManager.loadKDString("“绩效评估-待启动”列表中找不到该数据，请检查后重新执行。",
                                    "AssessEvaluatedDomainService_4", "opmc-epa-business", new Object[] {}));
                }else{
                    //更新当前评估对象的【启动状态】为“启动中”
                    evalObj.set("startstatus","20");
                    dyColl.add(evalObj);
                }
            }else{
                //组装失败信息
                buiderFailResult(failList, evalObj,
                        ResManager.loadKDString("“绩效评估>评估中”列表找不到该数据。",
                                "AssessEvaluatedDomainService_2", "opmc-epa-business", new Object[] {}));
            }
        }
        //更新当前评估对象的【启动状态】为“启动中”
        List<Long> ids = dyColl.stream().map(coll -> coll.getLong("id")).collect(Collectors.toList());
        // Persists 20 for the collected ids through freshly loaded copies; the returned collection
        // also carries 20 in memory, and startEvaluate saves that before its own reset to 10.
        updateEvalObjStartStatus(ids,"20");
        return dyColl;
    }

    /**
     * 调整进度条
     * @param resultMap  返回map
     * @param val  主数量
     * @param type 类型
     */
    private void builerProgressResult(HashMap<String,Object> resultMap,int val,String type){
        // Type 0 sets both totals to val, type 1 adds val to valDealNum, and any other type (2 in
        // this class) adds val to startDealNum.
        if(HRStringUtils.equals(type, "0")){
            resultMap.put("valTotalNum", val);
            resultMap.put("startTotalNum", val);
        }else if(HRStringUtils.equals(type, "1")){
            resultMap.put("valDealNum",setDealNum(resultMap.get("valDealNum"),val));
        }else{
            resultMap.put("startDealNum",setDealNum(resultMap.get("startDealNum"),val));
        }
    }
    /**
     * An absent counter starts at val, an Integer counter is increased (e.g. 3 with val 1 gives
     * 4), and any other type is replaced by val.
     */
    private int setDealNum(Object obj,int val) {
        if(Objects.isNull(obj)){
            return val;
        }
        if(obj instanceof Integer){
            return ((Integer) obj).intValue() + val;
        }
        return val;
    }

    /**
     * 构建返回的数据结构
     * @param allSize
     * @param successSize
     * @param failList
     */
    private void buiderResult(int allSize,int successSize, int suspendcount,List<Map<String, String>> failList,HashMap<String,Object> resultMap) {
        // failcount is derived as allSize - successSize, so it counts every object not counted as
        // a success, whatever the length of failList.
        Map<String, Object> message = Maps.newHashMapWithExpectedSize(16);
        message.put("totalcount", allSize);
        message.put("sucesscount", successSize);
        message.put("failcount", allSize - successSize);
        message.put("suspendcount", suspendcount);
        message.put("failList", failList);
        resultMap.put("data", message);
    }

    /**
     * 构造失败信息
     * @param failList
     * @param evalObj
     * @param detail
     */
    private void buiderFailResult(List<Map<String, String>> failList, DynamicObject evalObj, String detail) {
        // Each entry identifies the object by employee name, employee number and performance file
        // number, all read from the object's linked fields.
        Map<String, String> failMessage = Maps.newHashMapWithExpectedSize(16);
        failMessage.put("dealername", evalObj.getString("employee.name"));
        failMessage.put("dealernum", evalObj.getString("employee.empnumber"));
        failMessage.put("preffileno", evalObj.getString("perffilev.number"));
        failMessage.put("detail", detail);
        failList.add(failMessage);
    }


    /**
     * 变更评估对象
     * @param nodeIndex
     * @param date
     * @param userId
     * @param evaluationObj
     */
    private void updateEvalObj(int nodeIndex, Date date, long userId, DynamicObject evaluationObj) {
        // Moves the object into the evaluating node with the caller's nodeIndex; only the
        // in-memory object changes here, and startEvaluate's batch save persists it later.
        log.info(" ----------【变更评估对象】ASSESSNODE:{},NODEINDEX:{},NODESTATUS:{}----------",
                AssessNodeStatusEnum.EVALUATING.getNodeId(), nodeIndex, AssessNodeStatusEnum.EVALUATING.getStatus());
        evaluationObj.set("modifier", userId);
        evaluationObj.set("modifytime", date);
        evaluationObj.set("assessnode", AssessNodeStatusEnum.EVALUATING.getNodeId());
        evaluationObj.set("nodeindex", nodeIndex);
        evaluationObj.set("nodestatus", AssessNodeStatusEnum.EVALUATING.getStatus());
    }

    /**
     * 保存ActivityRecord
     * @param nodeIndex
     * @param evaluationObj
     * @param date
     * @param userId
     */
    private void addActivityRecord(int nodeIndex, DynamicObject evaluationObj, Date date, long userId) {
        log.info(" ----------【添加评估对象的绩效活动记录】开始----------");
        //添加评估对象的绩效活动记录
        DynamicObject activityRecord = new ActivityObjRecordEntityService().generateEmptyDynamicObject();
        activityRecord.set("actevalobj", evaluationObj.getLong("id"));
        activityRecord.set("assessnode", AssessNodeStatusEnum.EVALUATING.getNodeId());
        activityRecord.set("nodestatus", AssessNodeStatusEnum.EVALUATING.getStatus());
        activityRecord.set("nodeindex", nodeIndex);
        activityRecord.set("endtime", date);
        activityRecord.set("starttype", "20");

        //数据取自【评估对象】
        activityRecord.set("assessperiod", evaluationObj.getString("assessperiod"));
        activityRecord.set("assessyear", evaluationObj.getInt("assessyear"));
        activityRecord.set("activity", evaluationObj.getLong("activity.id"));
        activityRecord.set("perforg", evaluationObj.getLong("perforg.id"));
        activityRecord.set("creator", userId);
        activityRecord.set("createtime", date);
        activityRecord.set("modifier", userId);
        activityRecord.set("modifytime", date);

        new ActivityObjRecordEntityService().saveOne(activityRecord);
        log.info(" ----------【添加评估对象的绩效活动记录】完成----------");
    }

    /**
     * Gathers the flow, employee, period and org data that one evaluation object needs to start
     * its process. Orgs come from the activity's scheme when it has one (createorg and adminorg);
     * otherwise they come from the fully loaded activity (org and adminorg). The workflow id
     * likewise comes from the execute scheme or from the activity. The handler setting mode is
     * looked up only for a non-zero workflow id and defaults to an empty string.
     */
    private FlowRuProcBo buildEvaluationProcBo(DynamicObject evaluationObj, String batchNo) {
        //评估流程
        long flowVid = evaluationObj.getLong("evalflow.id");

        //被评估人
        DynamicObject employee = evaluationObj.getDynamicObject("employee");

        //评估年度
        Integer assessYear = evaluationObj.getInt("assessyear");
        //评估期间
        String assessPeriod = evaluationObj.getString("assessperiod");

        //评估对象
        long actEvalObjId = evaluationObj.getLong("id");
        //评估活动
        DynamicObject activityDy = evaluationObj.getDynamicObject("activity");
        long activityId = evaluationObj.getLong("activity.id");
        //责任组织
        long perfOrgId;

        //行政组织
        long adminOrgId;

        //任职信息
        long empposrelId = evaluationObj.getLong("empposrel.id");

        //评估方案
        long schemeIdVal = activityDy.getLong("scheme.id");
        // A scheme id of 0 sends the lookup to the fully loaded activity instead.
        if (schemeIdVal != 0) {
            DynamicObject schemeDy = new AssessSchemeApplicationService().queryOneById(schemeIdVal);
            perfOrgId = schemeDy.getLong("createorg.id");
            adminOrgId = schemeDy.getLong("adminorg.id");
        }else{
            DynamicObject fullActivity = new AssessActivityApplicationService().queryOne(activityId);
            perfOrgId = fullActivity.getLong("org.id");
            adminOrgId = fullActivity.getLong("adminorg.id");
        }

        //绩效工作流
        long exeSchemeId = activityDy.getLong("executescheme.id");
        long perfWorkflowId;
        if (exeSchemeId != 0) {
            DynamicObject executeScheme = new ExecuteSchemeEntityService().queryOne(exeSchemeId);
            perfWorkflowId = executeScheme.getLong("perfworkflow.id");
        }else {
            // When both the scheme id and the execute scheme id are 0, the same activity is loaded
            // a second time here.
            DynamicObject fullActivity = new AssessActivityApplicationService().queryOne(activityId);
            perfWorkflowId = fullActivity.getLong("perfworkflow.id");
        }

        String settingmode = null;
        if(perfWorkflowId != 0) {
            settingmode = new FlowDefProcDomainService().getHandlerSettingMode(perfWorkflowId, "4");
        }

        FlowRuProcBo flowRuProcBo =
                FlowRuProcBo.builder()
                        .flowId(flowVid)
                        .employee(employee)
                        .perfOrgId(perfOrgId)
                        .adminOrgId(adminOrgId)
                        .assessYear(assessYear)
                        .assessPeriod(assessPeriod)
                        .actEvalObjId(actEvalObjId)
                        .activityId(activityId)
                        .settingMode(StringUtils.isEmpty(settingmode) ? "" : settingmode)
                        .workflowType("2")
                        .batchNo(batchNo)
                        .build();

        return flowRuProcBo;
    }
}
