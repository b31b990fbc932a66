/*
 * Handles indicator work for evaluation objects: rolling back formulated indicators through the
 * workflow service, checking that rollback requests came from a flow node, remapping area
 * configuration ids after assessment forms change, finding area instances that still hold rows,
 * and creating area indicator rows from selected library indicators. batchRollBack splits requests
 * with handleRollBackParam into node and task lists, then passes each list to
 * invokeRollBackService, and all three write into one shared EvalBatchBackResult. Area remapping
 * is handed to a static cached thread pool, so upgradeObjAreaConfFormAssForm returns before any
 * row is saved. The class keeps no per-instance state.
 */
package kd.opmc.epa.business.domain.indicator.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.BaseAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.evalback.entity.EvalBackTaskDto;
import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackDto;
import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackResult;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService;
import kd.opmc.epa.business.domain.indicator.entityservice.IndicatorGroupEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.EevalModeEnum;
import kd.opmc.pbs.business.domain.indicatorlib.entityservice.IndicatorEntityService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.common.utils.ILocaleStringConverterUtils;
import kd.sdk.opmc.pbs.business.workflow.model.FlowValidateResultBo;
import kd.sdk.opmc.pbs.business.workflow.model.RollbackParamBo;

/**
 * @description 指标域服务
 */
public class IndicatorObjDomainService {

    private static final Log LOG = LogFactory.getLog(IndicatorObjDomainService.class);

    /**
     * Shared by every instance and used only by batchUpdateObjAreaConf, so area remapping runs off
     * the caller's thread; the name and the two numeric arguments are passed to ThreadPools as
     * given.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("IndicatorObjDomainService#&", 3, 5);

    /**
     * Map key written by handleRollBackParam and read back by batchRollBack; both sides must use
     * this constant.
     */
    private static final String NODE_ROLLBACK = "nodeRollback";

    private static final String HANDLER_ROLLBACK = "handlerRollback";

    /**
     * Property names that saveIndicators never copies from a library indicator to a new area row:
     * identity and audit fields, status, the library and owner references, and the period,
     * dimension and limit fields. The new row therefore gets its own id and audit data, and keeps
     * these values unset.
     */
    private static final String[] EXCLUDE_FIELDS = {"id", "creator", "createtime", "modifier", "modifytime", "initdatasource",
            "creator_id", "modifier_id", "status", "period", "dimension", "upperlimit", "lowerlimit",
            "deptbo", "ownerbo", "indicatorlib",
            "deptbo_id", "ownerbo_id", "indicatorlib_id"};

    /**
     * Instances are obtained through ServiceFactory rather than built directly.
     */
    public static IndicatorObjDomainService getInstance() {
        return ServiceFactory.getService(IndicatorObjDomainService.class);
    }

    /**
     * @description 指标退回接口
     * @Param [evalBatchBackDtoList] 退回参数
     * @return kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackResult 结果
     **/
    public EvalBatchBackResult batchRollBack(List<EvalBatchBackDto> evalBatchBackDtoList) {
        // The total is the number of requests. handleRollBackParam and both invokeRollBackService
        // passes all add failures to this same object.
        EvalBatchBackResult ret = EvalBatchBackResult.createResultWithTotalCount(evalBatchBackDtoList.size());

        // 数据处理成退回参数
        Map<String,List<RollbackParamBo>> requestParam = handleRollBackParam(evalBatchBackDtoList,ret);
        // Both keys are always present, though either list may be empty. Node rollbacks are sent
        // before task rollbacks.
        List<RollbackParamBo> nodeList = requestParam.get(NODE_ROLLBACK);
        List<RollbackParamBo> handlerList = requestParam.get(HANDLER_ROLLBACK);

        // 节点退回
        invokeRollBackService(nodeList,ret,false);

        // 任务退回
        invokeRollBackService(handlerList,ret,true);
        return ret;
    }

    /**
     * Sends one list of parameters to FlowRuSecondDomainService, rolling back to a task when
     * isTask is true and to a node otherwise. Every id in the returned validate map counts as a
     * failure with its message. All other evaluation object ids count as successes and go through
     * dealWithAfterBaskFormulate. An empty list still calls the service.
     */
    private void invokeRollBackService(List<RollbackParamBo> nodeList, EvalBatchBackResult ret,boolean isTask){
        // Ids are collected before the call so that successes can be found by removing the failed
        // keys. An id repeats when one request produced several task parameters.
        List<Long> nodeIds = nodeList.stream().map(RollbackParamBo::getActevalobjId).collect(Collectors.toList());
        // 校验结果
        FlowValidateResultBo flowValidaRetNode = new FlowValidateResultBo();
        // The empty result built above is replaced in both branches.
        if(isTask){
            flowValidaRetNode = new FlowRuSecondDomainService().rollbackToSpecifiedTask(nodeList);
        }else {
            flowValidaRetNode = new FlowRuSecondDomainService().rollbackToSpecifiedNode(nodeList);
        }
        LOG.info("=======invokeRollbackService:{0}======",flowValidaRetNode);
        // Keys are the evaluation object ids that failed validation; values are the messages shown
        // to the user.
        Map<Long, String> nodeValidateMap = flowValidaRetNode.getValidateMap();
        Set<Long> nodeFailObjs = nodeValidateMap.keySet();

        // 校验成功的数据
        List<Long> nodeSuccessIds = nodeIds.stream().filter(id->!nodeFailObjs.contains(id)).distinct().collect(Collectors.toList());

        // 校验失败
        for(Map.Entry<Long,String> entry : nodeValidateMap.entrySet()){
            // One failure entry is recorded per failed evaluation object id.
            ret.addFailureBackInfoList(entry.getKey(),entry.getValue());
        }
        // Failures and successes both count distinct ids. Example: parameters for
        // objects 10, 10 and 11 (object 10 has two tasks) with a validate map {11: msg} give a
        // failure count of 1 and a success list [10], so the success count is 1.
        ret.addFailureCount(nodeFailObjs.size());

        // 对成功的指标执行退回后操作
        new ActEvalObjManageApplicationService().dealWithAfterBaskFormulate(nodeSuccessIds);

        // 返回结果塞进去
        ret.addSuccessCount(nodeSuccessIds.size());
    }

    /**
     * 指标稽核退回合法性校验 统一派发的制定对象不支持退回
     */
    public EvalBatchBackResult validateIndicatorRollBack(List<EvalBatchBackDto> evalBatchBackDtoList){
        // Only checks, and sends nothing to the workflow service. A request passes when its
        // ruNodeId is non-empty according to HRObjectUtils and is not zero. Example: three
        // requests, one with ruNodeId 0, give failure 1 and success 2.
        int totalSize = evalBatchBackDtoList.size();
        EvalBatchBackResult rollBackRet = EvalBatchBackResult.createResultWithTotalCount(totalSize);
        int failSize = 0;
        for(EvalBatchBackDto batchBackDto : evalBatchBackDtoList){
            Long ruNodeId = batchBackDto.getRuNodeId();
            // Uses the same rule that handleRollBackParam applies to skip requests.
            if(!HRObjectUtils.isEmpty(ruNodeId) && ruNodeId!=0){
                continue;
            }else {
                String msg = ResManager.loadKDString("该制定对象的指标由“统一派发”产生，不支持退回，建议使用“重置”功能。",
                        "IndicatorObjDomainService_0", "opmc-epa-business");
                rollBackRet.addFailureBackInfoList(batchBackDto.getEvalObjId(),msg);
                failSize++;
            }
        }
        // Counts are set, not added, so the result reflects only this list.
        rollBackRet.setFailureCount(failSize);
        rollBackRet.setSuccessCount(totalSize - failSize);
        return rollBackRet;
    }

    /**
     * 处理成指标退回参数
     * @param evalBatchBackDtoList 退回参数
     * @param rollBackRet 退回结果，记录不支持退回的制定对象
     * @return 按节点退回、任务退回分组的指标退回参数
     */
    private Map<String,List<RollbackParamBo>> handleRollBackParam(List<EvalBatchBackDto> evalBatchBackDtoList, EvalBatchBackResult rollBackRet) {
        // Groups parameters under NODE_ROLLBACK and HANDLER_ROLLBACK. A request goes to the
        // handler list when it carries tasks, and to the node list otherwise.
        Map<String,List<RollbackParamBo>> ret = Maps.newHashMap();
        //制定对象通过节点回退
        List<RollbackParamBo> nodeList = Lists.newArrayList();
        //制定对象通过经办人任务回退
        List<RollbackParamBo> handlerList = Lists.newArrayList();
        for (EvalBatchBackDto batchBackDto : evalBatchBackDtoList){
            Long ruNodeId = batchBackDto.getRuNodeId();
            // 该制定对象的指标由“统一派发”产生，不支持退回
            if(HRObjectUtils.isEmpty(ruNodeId)||ruNodeId == 0){
                String msg = ResManager.loadKDString("该制定对象的指标由“统一派发”产生，不支持退回，建议使用“重置”功能。",
                        "IndicatorObjDomainService_0", "opmc-epa-business");
                rollBackRet.addFailureBackInfoList(batchBackDto.getEvalObjId(),msg);
                continue;
            }

            // 退回任务
            if(HRCollUtil.isNotEmpty(batchBackDto.getTaskList())){
                List<EvalBackTaskDto> list = batchBackDto.getTaskList();
                for(EvalBackTaskDto dto : list){
                    RollbackParamBo paramBo = new RollbackParamBo();
                    paramBo.setActevalobjId(batchBackDto.getEvalObjId());
                    paramBo.setActivityId(batchBackDto.getActivityId());
                    paramBo.setReason(batchBackDto.getBackReason());
                    paramBo.setRuProcId(batchBackDto.getRuProcId());
                    paramBo.setRuNodeId(batchBackDto.getRuNodeId());
                    paramBo.setRuTaskId(dto.getTaskId());
                    // A null indicator id list is replaced by an empty list before it reaches the
                    // workflow service.
                    paramBo.setIndicatorIds(dto.getIndicatorIdList()==null?Lists.newArrayList():dto.getIndicatorIdList());
                    // Both branches set the same rollback type string.
                    paramBo.setRollbackType("1");
                    handlerList.add(paramBo);

                }
                continue;
            }else {
                // 退回节点
                RollbackParamBo paramBo = new RollbackParamBo();
                paramBo.setActevalobjId(batchBackDto.getEvalObjId());
                paramBo.setActivityId(batchBackDto.getActivityId());
                paramBo.setReason(batchBackDto.getBackReason());
                paramBo.setRuNodeId(batchBackDto.getRuNodeId());
                paramBo.setRuProcId(batchBackDto.getRuProcId());
                paramBo.setRollbackType("1");
                nodeList.add(paramBo);

            }
        }
        // Both lists are put even when empty, which lets batchRollBack read them without null
        // checks.
        ret.put(NODE_ROLLBACK,nodeList);
        ret.put(HANDLER_ROLLBACK,handlerList);
        return ret;
    }

    /**
     * 根据复制的评估方案同步更新指标区间的关联评估方案信息
     *
     * @param activitySubDynGroupIds          需要刷新指标区间的子活动集合
     */
    public void upgradeObjAreaConfFormAssForm(List<Long> activitySubDynGroupIds) {
        // As read by updateObjAreaInsConf, the map is keyed by activity id, and each inner map
        // takes a current areaconf id to its replacement.
        Map<Long, Map<Long, Long>> areaIdMap = new AssessActivityDomainService().queryAssessFormByActIds(activitySubDynGroupIds);
        batchUpdateObjAreaConf(activitySubDynGroupIds, areaIdMap);
    }

    /**
     * 当前除了子活动的评估方案变更，需要更新指标区间关联的评估方案
     *
     * @param activitySubDynGroupIds          需要刷新指标区间的子活动集合
     */
    private void batchUpdateObjAreaConf(List<Long> activitySubDynGroupIds, Map<Long, Map<Long, Long>> areaIdMap) {
        // The start and end logs wrap only the submission of the task, not the update itself.
        LOG.info("==================batchUpdateObjAreaConf start ========================= ");
        try {
            // The task is submitted together with the caller's RequestContext. Exceptions thrown
            // inside the task are only logged, so the caller never sees update failures. Only a
            // failure to submit becomes a KDBizException with systemError.
            THREAD_POOL.execute(() -> {
                try {
                    updateObjAreaInsConf(activitySubDynGroupIds, areaIdMap);
                } catch (Exception e1) {
                    LOG.error("batchUpdateObjAreaConf-Exception:", e1);
                }
            }, RequestContext.get());
        } catch (Exception e) {
            throw new KDBizException(e, BosErrorCode.systemError);
        }
        LOG.info("==================batchUpdateObjAreaConf end =========================");
    }

    /**
     * Applies the activity-keyed areaconf mapping to five kinds of data: evaluation object area
     * entries, indicator group area entries, and built-in, plus/minus and custom area instances.
     * All changes are made in memory first and saved together at the end.
     */
    private void updateObjAreaInsConf(List<Long> activitySubDynGroupIds, Map<Long, Map<Long, Long>> formAreaMap) {
        List<DynamicObject> saveEvalObj = new LinkedList<>();
        // 修改评估对象指标区间关联的评估方案
        QFilter qFilter = new QFilter("activity", "in", activitySubDynGroupIds);
        // Loads the evaluation objects of the given activities together with each area entry's
        // areaconf.
        DynamicObject[] evalObjMap = new ActivityEvaluationObjectEntityService().query("id, indigroup, activity, areaentry.areaconf", new QFilter[] { qFilter });
        for (DynamicObject evalObj : evalObjMap) {
            DynamicObjectCollection areaentry = evalObj.getDynamicObjectCollection("areaentry");
            // Each queried object belongs to one of the requested activities, so the inner map is
            // taken from formAreaMap by its activity id.
            Map<Long, Long> areaIdMap = formAreaMap.get(evalObj.getLong("activity.id"));
            for (DynamicObject area : areaentry) {
                long areaconf = area.getLong("areaconf");
                // Only mapped ids change. Example: with the map {100→200}, entries with areaconf
                // 100 and 300 become 200 and 300.
                if (areaIdMap.containsKey(areaconf)) {
                    area.set("areaconf", areaIdMap.get(areaconf));
                }
            }
            // Every evaluation object is saved, even one whose entries did not change.
            saveEvalObj.add(evalObj);
        }



        //修改评估对象指标组指标归属指标区间
        QFilter groupIdsQFilter = new QFilter("activity", "in", activitySubDynGroupIds);
        // Indicator groups are remapped the same way, through their indareaconfentry rows.
        DynamicObject[] indGroup = new IndicatorGroupEntityService().query("activity, indareaconfentry.areaconf", new QFilter[] { groupIdsQFilter });
        List<DynamicObject> groupEvalObj = new LinkedList<>();
        for (DynamicObject group : indGroup) {
            DynamicObjectCollection areaentry = group.getDynamicObjectCollection("indareaconfentry");
            Map<Long, Long> areaIdMap = formAreaMap.get(group.getLong("activity.id"));
            for (DynamicObject area : areaentry) {
                long areaconf = area.getLong("areaconf");
                if (areaIdMap.containsKey(areaconf)) {
                    area.set("areaconf", areaIdMap.get(areaconf));
                }
            }
            // As with evaluation objects, every group is saved whether or not it changed.
            groupEvalObj.add(group);
        }



        //修改评估对象内建指标区间实例
        //内建指标区间
        List<DynamicObject> saveObjGenIns = new LinkedList<>();
        // Built-in and plus/minus instances are filtered by "areaactivity"; this one filter serves
        // both queries.
        QFilter areaConfQFilter = new QFilter("areaactivity", "in", activitySubDynGroupIds);
        DynamicObject[] genObjIns = new ObjGenAreaInsEntityService().query("id, areaactivity, areaconf", new QFilter[] { areaConfQFilter });
        for (DynamicObject genIns : genObjIns) {
            Map<Long, Long> areaIdMap = formAreaMap.get(genIns.getLong("areaactivity"));
            // Here areaconf is read as a reference id ("areaconf.id"); the custom instances below
            // read "areaconf" directly.
            long areaConf = genIns.getLong("areaconf.id");
            if (areaIdMap.containsKey(areaConf)) {
                genIns.set("areaconf", areaIdMap.get(areaConf));
                // Only instances whose areaconf was replaced are saved.
                saveObjGenIns.add(genIns);
            }
        }
        //加减分指标区间
        List<DynamicObject> saveObjSubIns = new LinkedList<>();
        DynamicObject[] addSubObjIns = new ObjAddSubAreaInsEntityService().query("id, areaactivity, areaconf", new QFilter[] { areaConfQFilter });
        for (DynamicObject genIns : addSubObjIns) {
            Map<Long, Long> areaIdMap = formAreaMap.get(genIns.getLong("areaactivity"));
            long areaConf = genIns.getLong("areaconf.id");
            if (areaIdMap.containsKey(areaConf)) {
                genIns.set("areaconf", areaIdMap.get(areaConf));
                saveObjSubIns.add(genIns);
            }
        }
        //自定义指标区间
        List<DynamicObject> saveObjCustomIns = new LinkedList<>();
        // Custom instances are filtered by "activity" instead of "areaactivity".
        QFilter customAreaConfQFilter = new QFilter("activity", "in", activitySubDynGroupIds);
        DynamicObject[] attachIns = new ObjCustomAreaInsEntityService().query("id, activity, areaconf", new QFilter[] { customAreaConfQFilter });
        for (DynamicObject genIns : attachIns) {
            Map<Long, Long> areaIdMap = formAreaMap.get(genIns.getLong("activity"));
            long areaConf = genIns.getLong("areaconf");
            if (areaIdMap.containsKey(areaConf)) {
                genIns.set("areaconf", areaIdMap.get(areaConf));
                saveObjCustomIns.add(genIns);
            }
        }

        // Saves run only after all five updates are built, in a fixed order: groups, the three
        // instance kinds, then evaluation objects.
        new IndicatorGroupEntityService().save(groupEvalObj.toArray(new DynamicObject[0]));
        new ObjGenAreaInsEntityService().save(saveObjGenIns.toArray(new DynamicObject[0]));
        new ObjAddSubAreaInsEntityService().save(saveObjSubIns.toArray(new DynamicObject[0]));
        new ObjCustomAreaInsEntityService().save(saveObjCustomIns.toArray(new DynamicObject[0]));
        new ActivityEvaluationObjectEntityService().save(saveEvalObj.toArray(new DynamicObject[0]));
    }

    /**
     * 批量调整制定对象，校验区间是否有指标存在，需要前置删除
     *
     * @param objIds          评估对象集合
     */
    public Set<Long> checkHaveIndicatorArea(List<Long> objIds){
        // Collects the ids of evaluation objects that have at least one built-in, plus/minus or
        // attach area instance whose entryentity still has rows.
        Set<Long> resultSet = new HashSet<>(16);

        List<Long> genAreaIns = new ArrayList<>(16);
        List<Long> genAddSubIns = new ArrayList<>(16);
        List<Long> genAttIns = new ArrayList<>(16);

        // Each map takes an area instance id to the evaluation object that referenced it. If two
        // objects reference the same instance, the later one overwrites the earlier.
        Map<Long, Long> genAreaMap = new HashMap<>(16);
        Map<Long, Long> genAddSubMap = new HashMap<>(16);
        Map<Long, Long> genAttMap = new HashMap<>(16);

        // Loads each object's area entries with their area register, instance and config.
        QFilter qFilter = new QFilter("id", "in", objIds);
        DynamicObject[] evalObjs = new ActivityEvaluationObjectEntityService()
                .query("id, areaentry.areareg, areaentry.areains, areaentry.areaconf", new QFilter[]{qFilter});
        for(DynamicObject evalObj: evalObjs){
            DynamicObjectCollection areaEntry = evalObj.getDynamicObjectCollection("areaentry");
            for (DynamicObject dynamicObject : areaEntry) {
                // The area register decides which of the three instance services is checked.
                // Entries with any other register are ignored.
                DynamicObject areaReg = dynamicObject.getDynamicObject("areareg");
                Long areaRegId = areaReg.getLong("id");
                Long areaIns = dynamicObject.getLong("areains");
                if(areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)){
                    genAreaIns.add(areaIns);
                    genAreaMap.put(areaIns, evalObj.getLong("id"));
                }else if(areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)){
                    genAddSubIns.add(areaIns);
                    genAddSubMap.put(areaIns, evalObj.getLong("id"));
                }else if(areaRegId.equals(AssessRuleConstants.ATTACH_AREA_PK)){
                    genAttIns.add(areaIns);
                    genAttMap.put(areaIns, evalObj.getLong("id"));
                }
            }
        }
        // 内建指标区间
        if(!genAreaIns.isEmpty()){
            // Loading is skipped when no entry of this kind was found.
            DynamicObject[] genAreaInsObjs = new ObjGenAreaInsEntityService()
                    .loadDynamicObjectArray(genAreaIns.toArray());
            for(DynamicObject genAreaInsObj: genAreaInsObjs){
                DynamicObjectCollection entryEntity = genAreaInsObj.getDynamicObjectCollection("entryentity");
                // A non-empty entryentity means the instance still holds indicators, so its
                // evaluation object is reported.
                if(!entryEntity.isEmpty()){
                    Long insId = genAreaInsObj.getLong("id");
                    Long objId = genAreaMap.get(insId);
                    // The null check covers loaded instances whose id is not in the map.
                    if(objId != null){
                        resultSet.add(objId);
                    }
                }
            }
        }
        // 加减分指标区间
        if(!genAddSubIns.isEmpty()){
            // Plus/minus instances are checked the same way through ObjAddSubAreaInsEntityService.
            DynamicObject[] genAddSubInsObjs = new ObjAddSubAreaInsEntityService()
                    .loadDynamicObjectArray(genAddSubIns.toArray());
            for(DynamicObject genAddSubInsObj: genAddSubInsObjs){
                DynamicObjectCollection entryEntity = genAddSubInsObj.getDynamicObjectCollection("entryentity");
                if(!entryEntity.isEmpty()){
                    Long insId = genAddSubInsObj.getLong("id");
                    Long objId = genAddSubMap.get(insId);
                    if(objId != null){
                        resultSet.add(objId);
                    }
                }
            }
        }
        // 附加指标区间
        if(!genAttIns.isEmpty()){
            // Attach area instances are loaded through ObjAttachAreaInsEntityService.
            DynamicObject[] attchAreaInsObjs = new ObjAttachAreaInsEntityService()
                    .loadDynamicObjectArray(genAttIns.toArray());
            for(DynamicObject attchAreaInsObj: attchAreaInsObjs){
                DynamicObjectCollection entryEntity = attchAreaInsObj.getDynamicObjectCollection("entryentity");
                if(!entryEntity.isEmpty()){
                    Long insId = attchAreaInsObj.getLong("id");
                    Long objId = genAttMap.get(insId);
                    if(objId != null){
                        resultSet.add(objId);
                    }
                }
            }
        }
        // Returns an empty set when no object has area rows left.
        return resultSet;
    }

    /**
     * @description 内建指标区间实例、自定义指标区间实例、加减分分指标区间实例、附加指标区间实例，从指标库保存指标
     * @Param [instanceId] 指标区间实例id
     * @Param [conf] 指标区间配置
     * @Param [doOkSelectIds] 选中指标的ids
     * @return java.util.List<kd.bos.dataentity.entity.DynamicObject> 保存成功的对象
     **/
    public List<DynamicObject> saveIndicators(Long instanceId, DynamicObject conf, Object[] doOkSelectIds) {
        // Selected ids are parsed through String.valueOf, so both Long and numeric String inputs
        // work. A non-numeric value throws NumberFormatException.
        List<Long> idList = Arrays.stream(doOkSelectIds)
                .map(k -> Long.parseLong(String.valueOf(k)))
                .collect(Collectors.toList());
        IndicatorEntityService indicatorService = new IndicatorEntityService();
        // Returns the library indicators keyed by id. Ids that are not found are skipped in the
        // loop below.
        Map<Long, DynamicObject> indicatorMap = indicatorService.queryByIds(idList);

        // The conf's entity name sets the attach-area behaviour and is stored on every new row.
        String confEntityName = conf.getDataEntityType().getName();
        BaseAreaIndicatorEntityService indService = new BaseAreaIndicatorEntityService();

        // 统计实例下指标数量
        QFilter countFilter = new QFilter("instanceid", "=", instanceId);
        // Counts the rows already under the instance so that the new rows are numbered after them.
        DynamicObject[] indicators = indService.queryOriginalArray("indctrref", new QFilter[]{countFilter});
        // A null result counts as zero existing rows.
        int existCount = indicators == null ? 0 : indicators.length;


        // Zero means no default interval score is written.
        long defaultIntervalScoreId = 0L;
        // Attach configs never get a default. Other configs get one only when their evalmode
        // equals the INTERVAL code.
        if (!"epa_attachconf".equals(confEntityName)) {
            // 如果评估方式为“区间评价”，则默认设置为配置的评估选项
            if (EevalModeEnum.INTERVAL.getCode().equals(conf.getString("evalmode"))) {
                defaultIntervalScoreId = conf.getLong("evaloption.id");
            }
        }

        // Sized to the whole selection. Positions of skipped indicators stay null and are filtered
        // out before saving.
        DynamicObject[] newInds = new DynamicObject[doOkSelectIds.length];
        for (int i = 0; i < doOkSelectIds.length; i++) {
            Long indicatorId = Long.parseLong(String.valueOf(doOkSelectIds[i]));
            DynamicObject indicatorDyn = indicatorMap.get(indicatorId);
            // A missing library indicator is logged and skipped. Its entryseq number is not
            // reused.
            if (indicatorDyn == null) {
                LOG.warn("doOk: pbs_indicator not found, id={}", indicatorId);
                continue;
            }
            DynamicObject newInd = indService.generateEmptyDynamicObject();
            IDataEntityType dataEntityType = indicatorDyn.getDataEntityType();
            Set<String> excludeSet = new HashSet<>(Arrays.asList(EXCLUDE_FIELDS));
            // Copies every library property, except those in EXCLUDE_FIELDS, by the same name onto
            // the new area row.
            dataEntityType.getProperties().forEach(property -> {
                if (excludeSet.contains(property.getName())) {
                    return;
                }
                newInd.set(property.getName(), indicatorDyn.get(property.getName()));
            });
            // 附加指标区间对应的指标库指标使用指标名称取填充关键成果字段
            if ("epa_attachconf".equals(confEntityName)) {
                // Attach rows carry the library name in keyactname and leave indctrname empty.
                newInd.set("keyactname", indicatorDyn.get("indctrname"));
                newInd.set("indctrname", null);
            }
            newInd.set("instanceid", instanceId);
            // The library id is stored so that getIndctrRefs can list which library indicators an
            // instance already uses.
            newInd.set("indctrref", indicatorDyn.getLong("id"));
            newInd.set("indctrrefsource", "1");
            // Example: with 4 existing rows and a selection of 3 where the second is missing, the
            // saved rows get entryseq 5 and 7.
            newInd.set("entryseq", existCount + i + 1);
            if (defaultIntervalScoreId != 0) {
                newInd.set("intervalscore", defaultIntervalScoreId);
            }
            newInd.set("areaconfentity", confEntityName);
            newInd.set("areaconfid", conf.getLong("id"));
            newInd.set("datacreatetime", new Date());
            // The conf's localized custom name is converted with ILocaleStringConverterUtils
            // before it is stored.
            newInd.set("areaconfcustname", ILocaleStringConverterUtils.getLocaleString((OrmLocaleValue) conf.get("areacustname")));
            newInds[i] = newInd;
        }
        // Removes the nulls left by skipped indicators.
        List<DynamicObject> toSave = Arrays.stream(newInds)
                .filter(obj -> obj != null)
                .collect(Collectors.toList());
        // Nothing is saved when every selected indicator was missing.
        if (!toSave.isEmpty()) {
            indService.save(toSave.toArray(new DynamicObject[0]));
        }
        // Returns the built rows. The list is empty when none were found.
        return toSave;
    }



    /**
     * Returns the library indicator ids referenced by rows under the instance, using the same
     * instanceid filter that saveIndicators uses for counting.
     */
    public Long[] getIndctrRefs(Object instanceId) {
        BaseAreaIndicatorEntityService indService = new BaseAreaIndicatorEntityService();
        QFilter countFilter = new QFilter("instanceid", "=", instanceId);
        DynamicObject[] indicators = indService.queryOriginalArray("indctrref", new QFilter[]{countFilter});
        // Rows whose indctrref reads as 0 are dropped, so only rows that point to a library
        // indicator are returned.
        return Arrays.stream(indicators)
                .map(indicator -> indicator.getLong("indctrref"))
                .filter(id -> id != 0L)
                .collect(Collectors.toList())
                .toArray(new Long[0]);
    }
}
