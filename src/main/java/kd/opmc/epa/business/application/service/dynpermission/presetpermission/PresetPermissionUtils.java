/*
 * Builds a DynamicPermissionConfigVO of preset data permissions for a performance workflow and an
 * optional assess form. PresetContext loads the workflow, the form, the form's score-system area
 * entries and its employee and sum settings once. From these it derives the area field id set, the
 * result-confirmation count and the visible-node flag that the builders read. The public entry
 * points create or accept a context and pass it to one shared builder. That builder fills the
 * scope-area and content-area maps, keyed by node id, in one of two ways: per flow entry when a
 * visible target-formulation or evaluation-process node exists, or otherwise only for the
 * result-confirmation and complete-check summary nodes. The last method recomputes one node's
 * content areas from fresh form queries and fills that node's scope entry when it has none.
 */
package kd.opmc.epa.business.application.service.dynpermission.presetpermission;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.common.enums.per.PassessNodeEnum;
import kd.opmc.epa.common.vo.AreaCollBO;
import kd.opmc.epa.common.vo.EmpSumBO;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.common.vo.dynpermission.ScopeAreaEntry;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public class PresetPermissionUtils {
    private PresetPermissionUtils() {
    }

    /** 预设权限上下文：封装设置预设权限方法中涉及到的数据库查询 */
    public static final class PresetContext {
        /**
         * Never null: a null id is stored as 0L, and every method here treats 0L as "no assess
         * form".
         */
        private final Long                            assessFormId;
        private final DynamicObject                   perfWorkflow;
        private final DynamicObject                   assessForm;
        private final DynamicObject                   areaForm;
        private final DynamicObject                   empAndSumForm;
        private final DynamicObjectCollection         areColls;
        private final AreaCollBO                      areaCollBO;
        private final EmpSumBO                        empSumBO;
        private final Set<Long>                       areaFieldNameSet;
        private final DynamicObjectCollection         flowEntries;
        /**
         * Number of workflow "entryentity" rows whose node is the result-confirmation node;
         * callers only compare it with zero.
         */
        private final long                            resultConfirmationCount;
        /**
         * True only when a target-formulation or evaluation-process row also has isshow set, so a
         * hidden row of either kind does not count; it chooses between the per-node path and the
         * summary-only path.
         */
        private final boolean                         haveTarOrEval;
        /**
         * Keyed by flow id, so flow entries that share a workflow reuse one node-definition query
         * for the life of this context.
         */
        private final Map<Long, DynamicObjectCollection> nodeDefCache = new ConcurrentHashMap<>();

        private PresetContext(Long perfWorkFlowId, Long assessFormId) {
            this.assessFormId = (assessFormId == null) ? 0L : assessFormId;
            // The workflow is loaded even without an assess form and is dereferenced below without
            // a null check, so perfWorkFlowId must resolve to a record.
            this.perfWorkflow = BusinessDataServiceHelper.loadSingle(perfWorkFlowId, "epa_perfworkflow");
            // assessForm 相关：仅在非空时加载
            if (this.assessFormId != 0L) {
                this.assessForm = BusinessDataServiceHelper.loadSingle(this.assessFormId, "epa_assessform");
                AssessFormDomainService domainService = new AssessFormDomainService();
                this.areaForm = domainService.queryScoreSystemByAssessForm(this.assessFormId);
                this.empAndSumForm = domainService.queryAssessForm(this.assessFormId);
                // Each derived value is null when its source is null, so a form without a score
                // system leaves areColls, areaCollBO and areaFieldNameSet null; the builders test
                // these and skip their work.
                this.areColls = (this.areaForm == null) ? null : this.areaForm.getDynamicObjectCollection("areaconfentry");
                this.areaCollBO = (this.areColls == null) ? null : PresetUtils.getAreaCollBo(this.areColls);
                this.empSumBO = (this.empAndSumForm == null) ? null : PresetUtils.setEmpAndSum(this.empAndSumForm);
                // Computed only when all four inputs exist; a null here makes
                // setScopeAreaEntriesMap return early.
                this.areaFieldNameSet = (this.areColls != null && this.empSumBO != null && this.areaCollBO != null && this.areaForm != null)
                        ? PresetUtils.getAreaFieldNameSet(this.areColls, this.empSumBO, this.areaCollBO, this.areaForm) : null;
            } else {
                // Final fields must be assigned in both branches, so the no-form case sets them
                // all to null explicitly.
                this.assessForm = null;
                this.areaForm = null;
                this.empAndSumForm = null;
                this.areColls = null;
                this.areaCollBO = null;
                this.empSumBO = null;
                this.areaFieldNameSet = null;
            }

            this.flowEntries = this.perfWorkflow.getDynamicObjectCollection("flowentry");
            DynamicObjectCollection entryEntity = this.perfWorkflow.getDynamicObjectCollection("entryentity");
            // Example: rows with nodes result confirmation, complete check, result confirmation
            // give 2.
            this.resultConfirmationCount = entryEntity.stream()
                    .filter(dy -> PassessNodeEnum.RESULT_CONFIRMATION.getValue().equals(dy.getLong("node.id")))
                    .count();
            // 是否存在显示的目标制定/评估过程节点
            this.haveTarOrEval = entryEntity.stream().anyMatch(dy ->
                    (dy.getDynamicObject("node").getLong("id") == NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId()
                     || dy.getDynamicObject("node").getLong("id") == NodeTabMapEnum.EVAL_PROCESS.getNodeId())
                    && dy.getBoolean("isshow"));
        }

        public DynamicObject getPerfWorkflow() {
            return perfWorkflow;
        }

        public DynamicObject getAssessForm() {
            return assessForm;
        }

        /** 获取流程下所有节点定义的集合（带缓存） */
        DynamicObjectCollection getOrLoadNodeDef(Long workflowId) {
            // On a miss the node definitions are queried and stored; later flow entries with the
            // same workflow id read the stored collection.
            DynamicObjectCollection nodeDefs = nodeDefCache.get(workflowId);
            if (nodeDefs == null) {
                nodeDefs = new FlowDefProcDomainService().getAllNodeDefByWorkflowId(workflowId);
                nodeDefCache.put(workflowId, nodeDefs);
            }
            return nodeDefs;
        }

        /**
         * Every call runs all the constructor queries; pass the built context to the ctx overload
         * to avoid loading again.
         */
        public static PresetContext of(Long perfWorkFlowId, Long assessFormId) {
            return new PresetContext(perfWorkFlowId, assessFormId);
        }
    }

    /**
     * 设置预设权限
     *
     * @param executeScheme 执行方案
     * @param perfWorkFlowId 绩效流程ID
     * @param assessFormId 考核表ID
     */
    public static DynamicPermissionConfigVO setDynamicPermissionConfigVO(DynamicObject executeScheme,Long perfWorkFlowId,Long assessFormId) {
        PresetContext ctx = PresetContext.of(perfWorkFlowId, assessFormId);
        return getDynamicPermissionConfigVO(executeScheme, ctx);
    }

    /**
     * 设置预设权限
     *
     * @param executeScheme 执行方案
     */
    public static DynamicPermissionConfigVO setDynamicPermissionConfigVO(DynamicObject executeScheme) {
        // The perfworkflow field may hold a plain Long id or a referenced object; instanceof picks
        // reading the field itself or its ".id" path, and assessform is read the same way.
        Long perfWorkFlowId = executeScheme.get("perfworkflow") instanceof Long ? executeScheme.getLong("perfworkflow") : executeScheme.getLong("perfworkflow.id");
        Long assessFormId = executeScheme.get("assessform") instanceof Long ? executeScheme.getLong("assessform") : executeScheme.getLong("assessform.id");
        PresetContext ctx = PresetContext.of(perfWorkFlowId, assessFormId);
        return getDynamicPermissionConfigVO(executeScheme, ctx);
    }

    /**
     * 设置预设权限（重载：接受已构建的 PresetContext，避免调用方重复查库）
     *
     * @param executeScheme 执行方案
     * @param ctx 预构建上下文
     */
    public static DynamicPermissionConfigVO setDynamicPermissionConfigVO(DynamicObject executeScheme, PresetContext ctx) {
        // Reuses a context the caller already built, so no queries run here beyond those the
        // builders make.
        return getDynamicPermissionConfigVO(executeScheme, ctx);
    }

    private static DynamicPermissionConfigVO getDynamicPermissionConfigVO(DynamicObject executeScheme, PresetContext ctx) {
        DynamicPermissionConfigVO dynamicPermissionConfigVO = new DynamicPermissionConfigVO();
        dynamicPermissionConfigVO.setPerfWorkflow(ctx.perfWorkflow);
        // Both maps are attached to the VO before any helper runs, because the helpers write
        // through getScopeAreaEntriesMap and getContentAreaEntriesMap rather than taking the maps
        // as arguments.
        Map<Long,List<ScopeAreaEntry>> scopeAreaEntriesMap = new HashMap<Long,List<ScopeAreaEntry>>(16);
        Map<Long,List<ContentAreaEntry>> contentAreaEntriesMap = new HashMap<Long,List<ContentAreaEntry>>(16);
        dynamicPermissionConfigVO.setExcuteScheme(executeScheme);
        dynamicPermissionConfigVO.setPermissionName(executeScheme.getString("name"));
        // Number is scheme id, literal 1 and six random alphanumerics, e.g. id 1001 gives
        // "1001-1-a8Kq2Z"; building twice for the same scheme yields different numbers.
        dynamicPermissionConfigVO.setPermissionNumber(executeScheme.getString("id") + "-" + "1" + "-" + RandomStringUtils.randomAlphanumeric(6));
        // The assess form stays unset on the VO when no form id was given.
        if (ctx.assessFormId != 0L) {
            dynamicPermissionConfigVO.setAssessForm(ctx.assessForm);
        }
        dynamicPermissionConfigVO.setScopeAreaEntriesMap(scopeAreaEntriesMap);
        dynamicPermissionConfigVO.setContentAreaEntriesMap(contentAreaEntriesMap);

        // With a visible target or evaluation node, permissions are built per flow entry from the
        // form's areas; otherwise only the summary nodes are filled from the workflow alone.
        if (ctx.haveTarOrEval) {
            setScopeAreaEntriesMap(dynamicPermissionConfigVO, ctx);
            setFieldAreaEntriesMap(dynamicPermissionConfigVO, ctx);
        }else {
            setSummaryFieldAreaEntriesMap(dynamicPermissionConfigVO, ctx.resultConfirmationCount);
        }

        return dynamicPermissionConfigVO;
    }

    /**
     * The result-confirmation list is built only when such a node exists, while complete-check is
     * always attempted; empty lists are not stored, so a missing key means no content for that
     * node.
     */
    private static void setSummaryFieldAreaEntriesMap(DynamicPermissionConfigVO dynamicPermissionConfigVO,Long resultConfirmationCount) {
        if (resultConfirmationCount > 0) {
            List<ContentAreaEntry> contentAreaEntryList =  ContentAreaUtils.processSummaryResultAndCompleteContentArea(PassessNodeEnum.RESULT_CONFIRMATION.getValue(), dynamicPermissionConfigVO.getPerfWorkflow());
            if (!contentAreaEntryList.isEmpty()) {
                dynamicPermissionConfigVO.getContentAreaEntriesMap().put(PassessNodeEnum.RESULT_CONFIRMATION.getValue(), contentAreaEntryList);
            }
        }
        List<ContentAreaEntry> contentAreaEntryList =  ContentAreaUtils.processSummaryResultAndCompleteContentArea(PassessNodeEnum.COMPLETE_CHECK.getValue(), dynamicPermissionConfigVO.getPerfWorkflow());
        if (!contentAreaEntryList.isEmpty()) {
            dynamicPermissionConfigVO.getContentAreaEntriesMap().put(PassessNodeEnum.COMPLETE_CHECK.getValue(),contentAreaEntryList);
        }
    }

    /**
     * Fills the scope map for every flow entry, then for the summary nodes; it needs
     * areaFieldNameSet, so without an assess form or score system nothing is added.
     */
    private static void setScopeAreaEntriesMap(DynamicPermissionConfigVO dynamicPermissionConfigVO, PresetContext ctx) {
        // 当assessFormId无效时，areaFieldNameSet为null，跳过处理
        if (ctx.areaFieldNameSet == null) {
            return;
        }
        // 遍历每个环节节点处理数据权限
        for (DynamicObject entry : ctx.flowEntries) {
            // passnode gives the node id the entry is stored under, and flowid selects the cached
            // node definitions.
            Long assessNodeId = entry.getLong("passnode");
            Long workflowId = entry.getLong("flowid");
            DynamicObjectCollection allNodeDefByWorkflowIds = ctx.getOrLoadNodeDef(workflowId);
            ScopeAreaUtils.processScopeAreaEntry(ctx.areaFieldNameSet, assessNodeId, allNodeDefByWorkflowIds, dynamicPermissionConfigVO);
        }
        // Map.put replaces any list the loop stored under the result-confirmation id.
        if (ctx.resultConfirmationCount >0L) {
            List<ScopeAreaEntry> list = ScopeAreaUtils.processResultAndCompleteAreaEntry(ctx.areaFieldNameSet, PassessNodeEnum.RESULT_CONFIRMATION.getValue());
            if (!list.isEmpty()) {
                dynamicPermissionConfigVO.getScopeAreaEntriesMap().put(PassessNodeEnum.RESULT_CONFIRMATION.getValue(), list);
            }
        }
        // Complete-check is added whenever its list is non-empty, whatever the result-confirmation
        // count.
        List<ScopeAreaEntry> list = ScopeAreaUtils.processResultAndCompleteAreaEntry(ctx.areaFieldNameSet, PassessNodeEnum.COMPLETE_CHECK.getValue());
        if (!list.isEmpty()) {
            dynamicPermissionConfigVO.getScopeAreaEntriesMap().put(PassessNodeEnum.COMPLETE_CHECK.getValue(), list);
        }
    }

    private static void setFieldAreaEntriesMap(DynamicPermissionConfigVO dynamicPermissionConfigVO, PresetContext ctx) {
        // Content areas need the area entries, the employee/sum settings and the loaded area
        // configs, so any of them missing skips the whole content map.
        if(ctx.areColls == null || ctx.empSumBO == null || ctx.areaCollBO == null) {
            return;
        }
        for (DynamicObject entry : ctx.flowEntries) {
            Long assessNodeId = entry.getLong("passnode");
            Long workflowId = entry.getLong("flowid");
            DynamicObjectCollection allNodeDefByWorkflowIds = ctx.getOrLoadNodeDef(workflowId);
            // processContentArea receives the VO and writes its results there; nothing is returned
            // to merge.
            ContentAreaUtils.processContentArea(dynamicPermissionConfigVO, ctx.areColls, ctx.empSumBO, assessNodeId, allNodeDefByWorkflowIds, ctx.areaCollBO);
        }
        if (ctx.resultConfirmationCount>0L) {
            // As in the scope map, this put replaces anything the per-entry loop stored under the
            // result-confirmation id.
            List<ContentAreaEntry> contentAreaEntryList = ContentAreaUtils.processResultAndCompleteContentArea(ctx.areColls, ctx.empSumBO, PassessNodeEnum.RESULT_CONFIRMATION.getValue(), ctx.areaCollBO, dynamicPermissionConfigVO.getPerfWorkflow());
            if (!contentAreaEntryList.isEmpty()) {
                dynamicPermissionConfigVO.getContentAreaEntriesMap().put(PassessNodeEnum.RESULT_CONFIRMATION.getValue(), contentAreaEntryList);
            }
        }
        List<ContentAreaEntry> contentAreaEntryList = ContentAreaUtils.processResultAndCompleteContentArea(ctx.areColls, ctx.empSumBO, PassessNodeEnum.COMPLETE_CHECK.getValue(), ctx.areaCollBO, dynamicPermissionConfigVO.getPerfWorkflow());
        if (!contentAreaEntryList.isEmpty()) {
            dynamicPermissionConfigVO.getContentAreaEntriesMap().put(PassessNodeEnum.COMPLETE_CHECK.getValue(), contentAreaEntryList);
        }
    }

    /** 独立配置模式：不从 Scheme 读取名称和编号，由外部传入 */
    public static DynamicPermissionConfigVO setDynamicPermissionConfigVOForIndependent(
            Long perfWorkFlowId,
            Long assessFormId,
            String permissionName,
            String permissionNumber) {
        // 使用 PresetContext 获取基本数据
        PresetContext ctx = PresetContext.of(perfWorkFlowId, assessFormId);

        // Unlike the scheme-based builder, no execute scheme is set, name and number come from the
        // caller, and the per-node maps are filled only when an assess form id is present.
        DynamicPermissionConfigVO vo = new DynamicPermissionConfigVO();
        vo.setPerfWorkflow(ctx.perfWorkflow);
        vo.setPermissionName(permissionName);
        vo.setPermissionNumber(permissionNumber);
        Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap = new HashMap<Long,List<ScopeAreaEntry>>(16);
        Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = new HashMap<Long,List<ContentAreaEntry>>(16);
        if (ctx.assessFormId != 0L) {
            vo.setAssessForm(ctx.assessForm);
        }
        vo.setScopeAreaEntriesMap(scopeAreaEntriesMap);
        vo.setContentAreaEntriesMap(contentAreaEntriesMap);

        if (ctx.haveTarOrEval) {
            // With a visible target or evaluation node but no form, both maps stay empty; there is
            // no fallback to the summary path.
            if (ctx.assessFormId != 0L) {
                setScopeAreaEntriesMap(vo, ctx);
                setFieldAreaEntriesMap(vo, ctx);
            }
        }else {
            // Same summary-only path as the scheme-based builder; it needs only the workflow.
            setSummaryFieldAreaEntriesMap(vo, ctx.resultConfirmationCount);
        }

        return vo;
    }

    /**
     * 处理节点的内容区域（不含汇总），并在节点未配置范围区域时补充结果确认/完成校验的范围区域
     */
    public static List<ContentAreaEntry> processResultAndCompleteContentAreaExcludeSummary(
            DynamicPermissionConfigVO dynamicPermissionConfigVO, Long assessFormId, Long assessNodeId) {
        // Builds no context: the score system and assess form are queried again on every call, and
        // areaForm is dereferenced directly, so assessFormId must have a score system.
        List<ContentAreaEntry> contentAreaEntryList = new ArrayList<ContentAreaEntry>();
        // 获取配置数据
        DynamicObject areaForm = new AssessFormDomainService().queryScoreSystemByAssessForm(assessFormId);
        DynamicObjectCollection areColls = areaForm.getDynamicObjectCollection("areaconfentry");
        AreaCollBO areaCollBO = PresetUtils.getAreaCollBo(areColls);
        DynamicObject empAndSumForm = new AssessFormDomainService().queryAssessForm(assessFormId);
        EmpSumBO empSumBO = PresetUtils.setEmpAndSum(empAndSumForm);
        // 处理人员与合计区域
        ContentAreaUtils.processEmpAndSumAreaExcludeSummary(contentAreaEntryList, empSumBO, assessNodeId, 0L, 0L);
        // 处理其他区域
        ContentAreaUtils.processOthersAreaExcludeSummary(contentAreaEntryList, areColls, assessNodeId, areaCollBO, 0L, 0L, Maps.newHashMap(),Maps.newHashMap());
        // 防御性检查：如果主流程中未处理该节点，则调用结果合成和完成校验
        if(!dynamicPermissionConfigVO.getScopeAreaEntriesMap().containsKey(assessNodeId) ||
           dynamicPermissionConfigVO.getScopeAreaEntriesMap().get(assessNodeId) == null ||
           dynamicPermissionConfigVO.getScopeAreaEntriesMap().get(assessNodeId).size() < 1) {
            // Reached when this node has no key, a null list or an empty list in the scope map; an
            // existing non-empty list is left unchanged.
            Set<Long> areaFieldNameSet = PresetUtils.getAreaFieldNameSet(areColls, empSumBO, areaCollBO, areaForm);
            List<ScopeAreaEntry> list = ScopeAreaUtils.processResultAndCompleteAreaEntry(areaFieldNameSet, assessNodeId);
            if (!list.isEmpty()) {
                dynamicPermissionConfigVO.getScopeAreaEntriesMap().put(assessNodeId, list);
            }
        }
        // The content list is returned, while any scope entry was written into the passed VO as a
        // side effect.
        return contentAreaEntryList;
    }
}
