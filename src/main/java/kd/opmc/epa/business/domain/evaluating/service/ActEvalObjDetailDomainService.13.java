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
package kd.opmc.epa.business.domain.evaluating.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenEvalRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjProcessPermSettingEntityService;
import kd.opmc.epa.business.utils.ActivityNoEvalCalUtils;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.domain.workflow.entityservice.BatchTaskmapEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.external.hrpi.impl.OPMCEmployeeServiceImpl;

public class ActEvalObjDetailDomainService {
    /**
     * Logger used by the adjustment path to record each task's delete filter and any failure
     * before rollback.
     */
    private static final Log LOG = LogFactory.getLog(ActEvalObjDetailDomainService.class);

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
        Set<Long> taskIds = (Set<Long>) evalRecords.stream()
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
}
