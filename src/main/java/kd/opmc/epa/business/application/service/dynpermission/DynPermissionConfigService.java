/*
 * Stores and reads dynamic permission configurations (epa_dynamicpermission). A record carries its
 * name, number, performance workflow, assessment form, execute scheme, bind type ("1" execute
 * scheme, "2" activity, as ExecuteSchemeApplicationService and AssessActivityDomainService use
 * them) and creation time, and one "perconfigentry" row per scope or content entry of a node:
 * passnodeid (the assessment node), flowvid (the workflow, pbs_workflow, of that node) and
 * flowdefnodeid (the flow node definition), with the entry itself as JSON in "mainconfiguration".
 * Nodes without a flow of their own (result confirmation, complete check) have only passnodeid.
 * That is the shape AssessActivityDomainService.copyDynamicpermission rewrites: it remaps flowvid
 * and flowdefnodeid of the target and evaluation rows and the areapageId / areapageInsId of the
 * content rows.
 *
 * getDynamicPermissions reads a record back into a DynamicPermissionConfigVO keyed, like the VO
 * PresetPermissionUtils builds, by flow node definition id, or by assessment node id for rows
 * without one.
 *
 * Values: the code leaves open how a scope row is told from a content row; a row whose JSON holds
 * "scoreContentId" (a serialised ScopeAreaEntry) is a scope row, any other a content row.
 */
package kd.opmc.epa.business.application.service.dynpermission;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.common.vo.dynpermission.ScopeAreaEntry;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;

public class DynPermissionConfigService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_dynamicpermission");

    /** JSON 中有此键的行为范围区域行 */
    private static final String SCOPE_KEY = "scoreContentId";

    /**
     * 查询动态权限配置中指定节点的范围区域与内容区域
     *
     * @param dynPermId 动态权限配置 id
     * @param nodeIds 流程节点定义 id（无流程的环节为考核环节 id）
     * @return 配置不存在时为 null
     */
    public DynamicPermissionConfigVO getDynamicPermissions(long dynPermId, List<Long> nodeIds) {
        DynamicObject permission = HELPER.loadSingle(dynPermId);
        if (permission == null) {
            return null;
        }
        DynamicPermissionConfigVO vo = new DynamicPermissionConfigVO();
        vo.setPerfWorkflow(permission.getDynamicObject("perfworkflow"));
        vo.setAssessForm(permission.getDynamicObject("assessform"));
        vo.setExcuteScheme(permission.getDynamicObject("excutescheme"));
        vo.setPermissionName(permission.getString("name"));
        vo.setPermissionNumber(permission.getString("number"));
        Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap = new HashMap<>(16);
        Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = new HashMap<>(16);
        vo.setScopeAreaEntriesMap(scopeAreaEntriesMap);
        vo.setContentAreaEntriesMap(contentAreaEntriesMap);
        for (DynamicObject row : permission.getDynamicObjectCollection("perconfigentry")) {
            long nodeDefId = row.getLong("flowdefnodeid");
            long nodeId = nodeDefId != 0L ? nodeDefId : row.getLong("passnodeid");
            if (!nodeIds.contains(nodeId)) {
                continue;
            }
            JSONObject configuration = JSON.parseObject(row.getString("mainconfiguration"));
            if (configuration.containsKey(SCOPE_KEY)) {
                scopeAreaEntriesMap.computeIfAbsent(nodeId, k -> new ArrayList<>(10))
                        .add(configuration.toJavaObject(ScopeAreaEntry.class));
            } else {
                contentAreaEntriesMap.computeIfAbsent(nodeId, k -> new ArrayList<>(10))
                        .add(configuration.toJavaObject(ContentAreaEntry.class));
            }
        }
        return vo;
    }

    /**
     * 保存动态权限配置
     *
     * @param configVOs 动态权限配置（如 PresetPermissionUtils 所建）
     * @param bindType 绑定类型："1" 执行计划，"2" 考核活动
     * @return 保存后的动态权限配置（DynamicObject），与入参顺序一致
     */
    public Object[] insertDynamicPermission(DynamicPermissionConfigVO[] configVOs, String bindType) {
        DynamicObject[] permissions = new DynamicObject[configVOs.length];
        for (int i = 0; i < configVOs.length; i++) {
            DynamicPermissionConfigVO vo = configVOs[i];
            DynamicObject permission = HELPER.generateEmptyDynamicObject();
            permission.set("name", vo.getPermissionName());
            permission.set("number", vo.getPermissionNumber());
            permission.set("perfworkflow", pkOf(vo.getPerfWorkflow()));
            permission.set("assessform", pkOf(vo.getAssessForm()));
            permission.set("excutescheme", pkOf(vo.getExcuteScheme()));
            permission.set("bindtype", bindType);
            permission.set("createtime", new Date());
            Map<Long, DynamicObject> nodeDefFlowEntryMap = getNodeDefFlowEntryMap(vo.getPerfWorkflow());
            DynamicObjectCollection rows = permission.getDynamicObjectCollection("perconfigentry");
            for (Map.Entry<Long, List<ScopeAreaEntry>> entry : vo.getScopeAreaEntriesMap().entrySet()) {
                for (ScopeAreaEntry scopeAreaEntry : entry.getValue()) {
                    addRow(rows, entry.getKey(), nodeDefFlowEntryMap, JSON.toJSONString(scopeAreaEntry));
                }
            }
            for (Map.Entry<Long, List<ContentAreaEntry>> entry : vo.getContentAreaEntriesMap().entrySet()) {
                for (ContentAreaEntry contentAreaEntry : entry.getValue()) {
                    addRow(rows, entry.getKey(), nodeDefFlowEntryMap, JSON.toJSONString(contentAreaEntry));
                }
            }
            permissions[i] = permission;
        }
        return HELPER.save(permissions);
    }

    private static Object pkOf(DynamicObject dynamicObject) {
        return dynamicObject == null ? null : dynamicObject.getPkValue();
    }

    /**
     * 流程节点定义 id 到其所在的绩效流程分录（passnode 考核环节，flowid 流程）
     */
    private static Map<Long, DynamicObject> getNodeDefFlowEntryMap(DynamicObject perfWorkflow) {
        Map<Long, DynamicObject> nodeDefFlowEntryMap = new HashMap<>(16);
        FlowDefProcDomainService flowDefProcDomainService = new FlowDefProcDomainService();
        for (DynamicObject flowEntry : perfWorkflow.getDynamicObjectCollection("flowentry")) {
            for (DynamicObject nodeDef : flowDefProcDomainService.getAllNodeDefByWorkflowId(flowEntry.getLong("flowid"))) {
                nodeDefFlowEntryMap.put(nodeDef.getLong("id"), flowEntry);
            }
        }
        return nodeDefFlowEntryMap;
    }

    private static void addRow(DynamicObjectCollection rows, Long nodeId, Map<Long, DynamicObject> nodeDefFlowEntryMap,
            String mainConfiguration) {
        DynamicObject row = rows.addNew();
        DynamicObject flowEntry = nodeDefFlowEntryMap.get(nodeId);
        if (flowEntry != null) {
            row.set("passnodeid", flowEntry.getLong("passnode"));
            row.set("flowvid", flowEntry.getLong("flowid"));
            row.set("flowdefnodeid", nodeId);
        } else {
            row.set("passnodeid", nodeId);
        }
        row.set("mainconfiguration", mainConfiguration);
    }
}
