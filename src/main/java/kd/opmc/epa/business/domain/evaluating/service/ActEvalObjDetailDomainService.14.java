/*
 * Finds and rebuilds the evaluation records a workflow task carries across its area kinds
 * (general, add/subtract, attach, summary, custom), keyed by the task's run role, node and
 * process. The summary-record lookup walks from a task to its run role, then to earlier roles in
 * the same node or to the previous node's last role. It keeps only roles whose node role config
 * allows carrying scores or comments forward, and loads the summary record of their latest
 * finished task. The write methods each run inside one TX.required transaction that is marked for
 * rollback and rethrown as KDBizException on any failure.
 */
package kd.opmc.epa.business.domain.evaluating.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubEvalRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAttachAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjSumAreaRecordEntityService;
import kd.opmc.epa.business.utils.ActivityNoEvalCalUtils;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;

public class ActEvalObjDetailDomainService {

    private static final Log LOG = LogFactory.getLog(ActEvalObjDetailDomainService.class);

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
     * Looked up by area region in queryIndEvalRecordWithCoTask to choose which entity service
     * holds indicator evaluation records.
     */
    private final Map<AreaRegEnum, BaseOpmcEntityService> IND_RECORD_ENTITY_MAP;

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
}
