/*
 * Keeps the per-area evaluation records of an assessment object in step with its workflow tasks.
 * Tasks are read as RuTaskEvalBo values keyed by task id, and each task's records are loaded per
 * area, keyed by area registration id. When a task jumps, new records are built for each target
 * task from those of the current task. Other methods look up which indicators already have
 * records, set the iscanedit flag on records by task or by task and indicator, and submit
 * evaluation tasks to the workflow and report which ones succeeded. All entity access goes through
 * the two service maps, so an area with no mapped service has no records read or changed.
 */
package kd.opmc.epa.business.domain.evaluating.service;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.evaluating.entity.RuTaskEvalBo;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubEvalRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.evaloverall.EvalTypeEnum;
import kd.opmc.epa.common.enums.per.NodeTypeEnum;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;

public class ActEvalObjDetailDomainService {


    private static final Log LOG = LogFactory.getLog(ActEvalObjDetailDomainService.class);
    /**
     * Picks the indicator-record entity service for an area by its AreaRegEnum value; the query
     * and update methods below use it, and updateIndRecordCanEditByTask quietly does nothing when
     * an area has no entry.
     */
    private final Map<AreaRegEnum, BaseOpmcEntityService> IND_RECORD_ENTITY_MAP;
    /**
     * Maps an area registration id (the AssessRuleConstants area PKs) to the entity service that
     * holds that area's records; getAreaEvalRecord uses it to load one record array per area.
     */
    private final Map<Long, BaseOpmcEntityService> AREA_RECORD_ENTITYSERVICE_MAP;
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

}
