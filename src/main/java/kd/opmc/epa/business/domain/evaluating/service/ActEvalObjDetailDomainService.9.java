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
package kd.opmc.epa.business.domain.evaluating.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.opmc.epa.business.domain.evaluating.entity.IndicatorEvalRecordBo;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjSumAreaRecordEntityService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.pbs.business.domain.workflow.entity.FlowPreTaskResultBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;

public class ActEvalObjDetailDomainService {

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
}
