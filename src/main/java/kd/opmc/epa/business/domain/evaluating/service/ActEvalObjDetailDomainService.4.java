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
package kd.opmc.epa.business.domain.evaluating.service;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjProcessPermSettingEntityService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;

/**
 * Apart from the two area-keyed service maps it holds no state; every collaborating service is
 * created inside the method that uses it.
 */
public class ActEvalObjDetailDomainService {

    /**
     * Maps each area to the service for its evaluation record entity; only
     * queryEvalRecordByIndicator reads it, and an area with no entry fails there with a
     * NullPointerException.
     */
    private final Map<AreaRegEnum, BaseOpmcEntityService> IND_RECORD_ENTITY_MAP;

    ///////////////////////////////////////////////////////////////////////
    //                       查询领域                                    //
    ///////////////////////////////////////////////////////////////////////

    private final Map<AreaRegEnum, BaseOpmcEntityService> AREA_INDICATOR_ENTITY_MAP = new ConcurrentHashMap<>(16);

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
}
