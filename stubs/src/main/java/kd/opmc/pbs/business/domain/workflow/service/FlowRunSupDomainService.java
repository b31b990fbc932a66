// Small working replacement of a sibling module (workflow engine, plain stand-in): answers about
// running flows from the rows of the store. A process ("pbs_flowruproc") has nodes
// ("pbs_flowrunode": flowruproc, index, iscrossnode, nodeweight, flownodedef, nodestatus), a node
// has roles ("pbs_flowrurole": flowrunode, flowdefrole, turnoversort, roleweight) and a role has
// tasks ("pbs_flowrutask": flowruproc, flowrunode, flowrurole, handler, taskstatus, modifytime,
// taskweight, entryentity.indicatorid). A role's configuration is the JSON in "confjson" of its
// definition role ("pbs_flowdefrole"). "Last task" means the processed task modified last.
package kd.opmc.pbs.business.domain.workflow.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.entity.FlowPreTaskResultBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowRuProcBo;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;

public class FlowRunSupDomainService {

    private static final HRBaseServiceHelper PROC = new HRBaseServiceHelper("pbs_flowruproc");
    private static final HRBaseServiceHelper NODE = new HRBaseServiceHelper("pbs_flowrunode");
    private static final HRBaseServiceHelper ROLE = new HRBaseServiceHelper("pbs_flowrurole");
    private static final HRBaseServiceHelper TASK = new HRBaseServiceHelper("pbs_flowrutask");
    private static final HRBaseServiceHelper DEF_ROLE = new HRBaseServiceHelper("pbs_flowdefrole");

    public DynamicObject queryTaskByPk(Long taskId) {
        return taskId == null ? null : TASK.loadSingle(taskId);
    }

    public DynamicObject[] queryTaskByPks(List<Long> taskIds) {
        return TASK.loadDynamicObjectArray(taskIds.toArray());
    }

    /** All tasks of each given process, keyed by process. */
    public Map<Long, List<DynamicObject>> queryAllTaskByProIds(List<Long> procIds) {
        Map<Long, List<DynamicObject>> result = new HashMap<>(16);
        for (DynamicObject task : TASK.query("", new QFilter[]{new QFilter("flowruproc", "in", procIds)})) {
            result.computeIfAbsent(task.getLong("flowruproc.id"), k -> new ArrayList<>()).add(task);
        }
        return result;
    }

    public WorkflowRuProcBo getRuProcInstance(Long procId) {
        DynamicObject proc = procId == null ? null : PROC.loadSingle(procId);
        return proc == null ? null : new WorkflowRuProcBo(proc);
    }

    /** The run node of the task. */
    public Long queryNodeId(Long taskId) {
        DynamicObject task = queryTaskByPk(taskId);
        return task == null ? null : task.getLong("flowrunode.id");
    }

    /** Whether the task's node has the lowest index of its process (a missing task counts as first). */
    public boolean queryIsFirstNode(Long taskId) {
        DynamicObject task = queryTaskByPk(taskId);
        if (task == null) {
            return true;
        }
        DynamicObject node = NODE.loadSingle(task.getLong("flowrunode.id"));
        if (node == null) {
            return true;
        }
        for (DynamicObject other : nodesOf(node.getLong("flowruproc.id"))) {
            if (other.getInt("index") < node.getInt("index")) {
                return false;
            }
        }
        return true;
    }

    /** Whether no role of the role's node comes before it. */
    public boolean isFirstRole(Long ruRoleId) {
        return queryLessThanRoleSortRoles(ruRoleId).length == 0;
    }

    /** The roles of the role's node with a lower turnover sort, highest sort first. */
    public DynamicObject[] queryLessThanRoleSortRoles(Long ruRoleId) {
        DynamicObject role = ruRoleId == null ? null : ROLE.loadSingle(ruRoleId);
        if (role == null) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("flowrunode", "=", role.getLong("flowrunode.id"))
                .and("turnoversort", "<", role.getInt("turnoversort"));
        return ROLE.query("", new QFilter[]{filter}, "turnoversort desc");
    }

    /** As queryLessThanRoleSortRoles, none when the role's node is a cross node. */
    public DynamicObject[] queryLessThanNotCrossRoleSortRoles(Long ruRoleId) {
        DynamicObject role = ruRoleId == null ? null : ROLE.loadSingle(ruRoleId);
        if (role == null || isCrossNode(NODE.loadSingle(role.getLong("flowrunode.id")))) {
            return new DynamicObject[0];
        }
        return queryLessThanRoleSortRoles(ruRoleId);
    }

    /** The roles with the highest turnover sort of the node before the task's node. */
    public List<Long> queryPreNodeLastRole(Long taskId) {
        return new ArrayList<>(queryPreNodeLastRoleMap(taskId).values());
    }

    /** As queryPreNodeLastRole, keyed by each role's definition role. */
    public Map<Long, Long> queryPreNodeLastRoleMap(Long taskId) {
        return lastRoles(previousNode(taskId, false));
    }

    /** As queryPreNodeLastRole, passing over cross nodes. */
    public List<Long> queryPreNotCrossNodeLastRole(Long taskId) {
        return new ArrayList<>(queryPreNotCrossNodeLastRoleMap(taskId).values());
    }

    public Map<Long, Long> queryPreNotCrossNodeLastRoleMap(Long taskId) {
        return lastRoles(previousNode(taskId, true));
    }

    /** The last processed task of the given roles, or null. */
    public DynamicObject queryLastTaskByRoleIds(List<Long> ruRoleIds) {
        if (ruRoleIds == null || ruRoleIds.isEmpty()) {
            return null;
        }
        QFilter filter = new QFilter("flowrurole", "in", ruRoleIds)
                .and("taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
        DynamicObject[] tasks = TASK.query("", new QFilter[]{filter}, "modifytime desc, id desc", 1);
        return tasks.length == 0 ? null : tasks[0];
    }

    /**
     * The last task of the node before the task's node whose role's configuration has the given
     * flag set, or null.
     */
    public Long queryLastNodeTaskByRoleProp(Long taskId, String confProp) {
        Map<Long, Long> roles = queryPreNodeLastRoleMap(taskId);
        List<Long> flagged = new ArrayList<>();
        for (Map.Entry<Long, Long> e : roles.entrySet()) {
            DynamicObject defRole = DEF_ROLE.loadSingle(e.getKey());
            String json = defRole == null ? null : defRole.getString("confjson");
            JSONObject conf = json == null ? null : JSON.parseObject(json);
            if (conf != null && Boolean.TRUE.equals(conf.getBoolean(confProp))) {
                flagged.add(e.getValue());
            }
        }
        DynamicObject task = queryLastTaskByRoleIds(flagged);
        return task == null ? null : task.getLong("id");
    }

    /** The configuration of each given definition role. */
    public Map<Long, NodeRoleConfigBo> queryNodeRoleConfigByTask(Collection<Long> defRoleIds) {
        Map<Long, NodeRoleConfigBo> result = new HashMap<>(16);
        for (DynamicObject defRole : DEF_ROLE.loadDynamicObjectArray(defRoleIds.toArray())) {
            result.put(defRole.getLong("id"), config(defRole));
        }
        return result;
    }

    /** The configuration of the definition role of the task's role. */
    public NodeRoleConfigBo queryNodeRoleConfigByTask(Long taskId) {
        DynamicObject defRole = queryNodeRoleByTask(taskId);
        return defRole == null ? null : config(defRole);
    }

    /** The definition role ("pbs_flowdefrole") of the task's role. */
    public DynamicObject queryNodeRoleByTask(Long taskId) {
        DynamicObject task = queryTaskByPk(taskId);
        DynamicObject role = task == null ? null : ROLE.loadSingle(task.getLong("flowrurole.id"));
        return role == null ? null : DEF_ROLE.loadSingle(role.getLong("flowdefrole.id"));
    }

    /** The task's own weight ("taskweight"). */
    public BigDecimal queryTaskWeight(Long taskId) {
        DynamicObject task = queryTaskByPk(taskId);
        return task == null ? null : task.getBigDecimal("taskweight");
    }

    /** The weight ("roleweight") of each role of the node. */
    public Map<Long, BigDecimal> queryRoleWeightByNodeId(Long ruNodeId) {
        Map<Long, BigDecimal> result = new HashMap<>(16);
        for (DynamicObject role : ROLE.query("", new QFilter[]{new QFilter("flowrunode", "=", ruNodeId)})) {
            result.put(role.getLong("id"), role.getBigDecimal("roleweight"));
        }
        return result;
    }

    /** The weight ("nodeweight") of each node of the process. */
    public Map<Long, BigDecimal> queryNodeWeightByProcId(Long procId) {
        Map<Long, BigDecimal> result = new LinkedHashMap<>(16);
        for (DynamicObject node : nodesOf(procId)) {
            result.put(node.getLong("id"), node.getBigDecimal("nodeweight"));
        }
        return result;
    }

    /** The processed tasks of the process whose role computes the grade, oldest first. */
    public List<Long> queryLevelTask(Long procId) {
        QFilter filter = new QFilter("flowruproc", "=", procId)
                .and("taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
        List<Long> result = new ArrayList<>();
        for (DynamicObject task : TASK.query("", new QFilter[]{filter}, "modifytime, id")) {
            NodeRoleConfigBo conf = queryNodeRoleConfigByTask(task.getLong("id"));
            if (conf != null && Boolean.TRUE.equals(conf.getIsgradecompute())) {
                result.add(task.getLong("id"));
            }
        }
        return result;
    }

    /**
     * Where the first task of the map takes its earlier results from. When the node before its
     * node is a cross node, each of its indicators maps to the last task of that node holding the
     * indicator; otherwise the earlier task is the last task of the roles before its role (or of
     * the last roles of the node before). With isScore only roles whose configuration passes the
     * score on count.
     */
    public FlowPreTaskResultBo getPreTask(Map<Long, List<Long>> taskMap, boolean isScore) {
        FlowPreTaskResultBo result = new FlowPreTaskResultBo();
        if (taskMap == null || taskMap.isEmpty()) {
            return result;
        }
        Map.Entry<Long, List<Long>> entry = taskMap.entrySet().iterator().next();
        DynamicObject task = queryTaskByPk(entry.getKey());
        if (task == null) {
            return result;
        }
        DynamicObject preNode = previousNode(entry.getKey(), false);
        DynamicObject[] lowerRoles = queryLessThanRoleSortRoles(task.getLong("flowrurole.id"));
        if (lowerRoles.length == 0 && isCrossNode(preNode)) {
            result.setCross(Boolean.TRUE);
            Map<Long, Long> indicatorTaskMap = new HashMap<>(16);
            QFilter filter = new QFilter("flowrunode", "=", preNode.getLong("id"))
                    .and("taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
            for (DynamicObject preTask : TASK.query("", new QFilter[]{filter}, "modifytime, id")) {
                if (isScore && !scoreNext(preTask.getLong("flowrurole.id"))) {
                    continue;
                }
                for (DynamicObject ind : preTask.getDynamicObjectCollection("entryentity")) {
                    long indicatorId = ind.getLong("indicatorid");
                    if (entry.getValue() == null || entry.getValue().contains(indicatorId)) {
                        indicatorTaskMap.put(indicatorId, preTask.getLong("id"));
                    }
                }
            }
            result.setIndicatorTaskMap(indicatorTaskMap);
            return result;
        }
        result.setCross(Boolean.FALSE);
        List<Long> roleIds;
        if (lowerRoles.length > 0) {
            int top = lowerRoles[0].getInt("turnoversort");
            roleIds = Arrays.stream(lowerRoles).filter(r -> r.getInt("turnoversort") == top)
                    .map(r -> r.getLong("id")).collect(Collectors.toList());
        } else {
            roleIds = queryPreNodeLastRole(entry.getKey());
        }
        if (isScore) {
            roleIds = roleIds.stream().filter(this::scoreNext).collect(Collectors.toList());
        }
        DynamicObject preTask = queryLastTaskByRoleIds(roleIds);
        result.setPreTask(preTask == null ? null : preTask.getLong("id"));
        return result;
    }

    /** Whether the configuration of the run role's definition role passes the score on. */
    private boolean scoreNext(Long ruRoleId) {
        DynamicObject role = ROLE.loadSingle(ruRoleId);
        DynamicObject defRole = role == null ? null : DEF_ROLE.loadSingle(role.getLong("flowdefrole.id"));
        return defRole != null && Boolean.TRUE.equals(config(defRole).getIsscorenext());
    }

    private static NodeRoleConfigBo config(DynamicObject defRole) {
        String json = defRole.getString("confjson");
        return json == null || json.isEmpty() ? new NodeRoleConfigBo()
                : SerializationUtils.fromJsonString(json, NodeRoleConfigBo.class);
    }

    private static boolean isCrossNode(DynamicObject node) {
        return node != null && node.getBoolean("iscrossnode");
    }

    private static List<DynamicObject> nodesOf(long procId) {
        return Arrays.asList(NODE.query("", new QFilter[]{new QFilter("flowruproc", "=", procId)}, "index"));
    }

    /** The node of the task's process with the next lower index (optionally not a cross node). */
    private DynamicObject previousNode(Long taskId, boolean notCross) {
        DynamicObject task = queryTaskByPk(taskId);
        DynamicObject node = task == null ? null : NODE.loadSingle(task.getLong("flowrunode.id"));
        if (node == null) {
            return null;
        }
        DynamicObject previous = null;
        for (DynamicObject other : nodesOf(node.getLong("flowruproc.id"))) {
            if (other.getInt("index") < node.getInt("index") && !(notCross && isCrossNode(other))) {
                previous = other;
            }
        }
        return previous;
    }

    /** Definition role to run role of the node's roles with the highest turnover sort. */
    private static Map<Long, Long> lastRoles(DynamicObject node) {
        Map<Long, Long> result = new LinkedHashMap<>(4);
        if (node == null) {
            return result;
        }
        DynamicObject[] roles = ROLE.query("", new QFilter[]{new QFilter("flowrunode", "=", node.getLong("id"))},
                "turnoversort desc");
        for (DynamicObject role : roles) {
            if (role.getInt("turnoversort") == roles[0].getInt("turnoversort")) {
                result.put(role.getLong("flowdefrole.id"), role.getLong("id"));
            }
        }
        return result;
    }
}
