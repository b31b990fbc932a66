/*
 * Answers what a flow node may see and edit during evaluation, from either of the two permission
 * records an activity can point at. Both are the one process permission entity: this service
 * extends ProcessPermsettingEntityService (epa_processpermsetting and its DataSet read) and is the
 * fuller of the two, so callers of either reach the same records.
 *
 * - By process permission setting id (activity.processpermsetting): the setting's scopeareaentry
 *   rows give, per flow node definition (aflowdefnode), the show area (scoreshowarea) of each score
 *   content (scorecontent); its contentareaentry rows give, per node (cflowdefnode), the area page
 *   (areapage), the area configuration (areapageins), whether the area is shown (areadisplayitem)
 *   and, in contentfieldentry, each field's display, modify and must-input flags.
 * - By dynamic permission id (activity.dynamicpermission, the "New" and batch methods): the same
 *   two kinds of entries are read through DynPermissionConfigService, whose scope entries carry
 *   ids that are turned into the score content and show area numbers here.
 *
 * A scope is a mutable map from score content number to show area number (e.g. "anonymous" to
 * the anonymity show area), which callers extend with the task's node and role. Content areas come
 * back as ContentAreaEntryEvaDto.
 *
 * Values: the code reads the scope entry fields (scopeareaentry.aflowdefnode, .scorecontent.number,
 * .scoreshowarea.number); it leaves the content entry of the process permission setting open, and
 * the names above are chosen after the field names of ContentAreaEntryEvaDto. The batch-content map
 * is keyed by flow node definition id, like DynamicPermissionConfigVO.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.domain.evaloverall.entity.ProcessPermsettingEntityService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.common.vo.dynpermission.ScopeAreaEntry;

public class ObjProcessPermSettingEntityService extends ProcessPermsettingEntityService {

    private static final HRBaseServiceHelper SCORE_CONTENT_HELPER = new HRBaseServiceHelper("epa_scorecontent");

    private static final HRBaseServiceHelper SCORE_SHOW_AREA_HELPER = new HRBaseServiceHelper("epa_scoreshowarea");

    // ---- by process permission setting id ----

    /**
     * 查询当前节点权限范围（过程权限设置）
     *
     * @param permSettingId 过程权限设置id
     * @param defNodeId     流程节点定义id
     * @return 评分内容编码 -> 展示区域编码
     */
    public Map<String, Object> queryProcessPermSettingScope(Long permSettingId, Long defNodeId) {
        QFilter filter = new QFilter("id", QCP.equals, permSettingId)
                .and("scopeareaentry.aflowdefnode", QCP.equals, defNodeId);
        DataSet scopeDataSet = queryDataSet(getEntityName(), "scopeareaentry.aflowdefnode, "
                + "scopeareaentry.scorecontent.number, scopeareaentry.scoreshowarea.number", new QFilter[]{filter});
        Map<String, Object> scopeMap = new HashMap<>(16);
        // When a content appears in several entries of the node, the last row read wins.
        for (Row row : scopeDataSet) {
            scopeMap.put(row.getString("scopeareaentry.scorecontent.number"), row.getString("scopeareaentry.scoreshowarea.number"));
        }
        scopeDataSet.close();
        return scopeMap;
    }

    /**
     * 查询当前节点的内容区域（过程权限设置）
     */
    public List<ContentAreaEntryEvaDto> queryProcessPermSettingByKeyField(Long permSettingId, Long defNodeId) {
        return queryContentAreas(permSettingId, defNodeId, null);
    }

    /**
     * 查询当前节点在所给区域配置中的内容区域（过程权限设置）
     */
    public List<ContentAreaEntryEvaDto> queryProcessPermSettingByKeyField(Long permSettingId, Long defNodeId,
            List<Long> areaConfigIds) {
        return queryContentAreas(permSettingId, defNodeId, areaConfigIds);
    }

    // ---- by dynamic permission id ----

    /**
     * 查询当前节点权限范围（动态权限）
     *
     * @return 评分内容编码 -> 展示区域编码；没有配置时为空
     */
    public Map<String, Object> queryProcessPermSettingScopeNew(Long permId, Long nodeDefId) {
        Map<Long, Map<String, Object>> nodeScopeMap = queryScopeByNode(permId, Collections.singletonList(nodeDefId));
        Map<String, Object> scopeMap = nodeScopeMap.get(nodeDefId);
        return scopeMap == null ? new HashMap<>(16) : scopeMap;
    }

    /**
     * 批量查询流程节点定义的权限范围（动态权限）
     *
     * @return 流程节点定义id -> 该节点的权限范围（评分内容编码 -> 展示区域编码）；没有范围配置的节点不在其中
     */
    public Map<Long, Object> queryBatchProcessPermSettingScope(Long permId, List<Long> nodeDefIds) {
        return new HashMap<>(queryScopeByNode(permId, nodeDefIds));
    }

    /**
     * 查询当前节点的内容区域（动态权限）
     */
    public List<ContentAreaEntryEvaDto> queryProcessPermSettingByKeyFieldNew(Long permId, Long nodeDefId) {
        List<ContentAreaEntryEvaDto> contentAreas = queryContentAreasByNode(permId,
                Collections.singletonList(nodeDefId)).get(nodeDefId);
        return contentAreas == null ? new ArrayList<>(10) : contentAreas;
    }

    /**
     * 批量查询多个动态权限中流程节点定义的内容区域，同一节点的内容区域合并在一起
     *
     * @return 流程节点定义id -> 内容区域
     */
    public Map<Long, List<ContentAreaEntryEvaDto>> queryProcessPermSettingByKeyFieldNew(List<Long> permIds,
            List<Long> nodeDefIds) {
        Map<Long, List<ContentAreaEntryEvaDto>> nodeContentMap = new HashMap<>(16);
        for (Long permId : permIds) {
            queryContentAreasByNode(permId, nodeDefIds).forEach((nodeDefId, contentAreas) ->
                    nodeContentMap.computeIfAbsent(nodeDefId, k -> new ArrayList<>(10)).addAll(contentAreas));
        }
        return nodeContentMap;
    }

    // ---- helpers ----

    /**
     * Content areas of one node of a process permission setting, optionally only those of the
     * given area configurations.
     */
    private List<ContentAreaEntryEvaDto> queryContentAreas(Long permSettingId, Long defNodeId, List<Long> areaConfigIds) {
        List<ContentAreaEntryEvaDto> contentAreas = new ArrayList<>(10);
        DynamicObject permSetting = queryOne("contentareaentry", permSettingId);
        if (permSetting == null) {
            return contentAreas;
        }
        for (DynamicObject areaEntry : permSetting.getDynamicObjectCollection("contentareaentry")) {
            if (areaEntry.getLong("cflowdefnode") != defNodeId
                    || (areaConfigIds != null && !areaConfigIds.contains(areaEntry.getLong("areapageins")))) {
                continue;
            }
            ContentAreaEntryEvaDto areaDto = new ContentAreaEntryEvaDto();
            areaDto.setAreaPageId(areaEntry.getLong("areapage"));
            areaDto.setAreaPageInsId(areaEntry.getLong("areapageins"));
            areaDto.setAreaDisplayItem(areaEntry.getBoolean("areadisplayitem"));
            List<ContentFieldEntryEvaDto> fieldDtos = new ArrayList<>(10);
            for (DynamicObject fieldEntry : areaEntry.getDynamicObjectCollection("contentfieldentry")) {
                ContentFieldEntryEvaDto fieldDto = new ContentFieldEntryEvaDto();
                fieldDto.setAreaFieldId(fieldEntry.getLong("areafield"));
                fieldDto.setFieldDisplayItem(fieldEntry.getBoolean("fielddisplayitem"));
                fieldDto.setFieldModifyItem(fieldEntry.getBoolean("fieldmodifyitem"));
                fieldDto.setFieldMustInputItem(fieldEntry.getBoolean("fieldmustinputitem"));
                fieldDtos.add(fieldDto);
            }
            areaDto.setContentfieldentry(fieldDtos);
            contentAreas.add(areaDto);
        }
        return contentAreas;
    }

    /**
     * Content areas of the given nodes of a dynamic permission, per node; nodes without content
     * entries are absent.
     */
    private Map<Long, List<ContentAreaEntryEvaDto>> queryContentAreasByNode(Long permId, List<Long> nodeDefIds) {
        Map<Long, List<ContentAreaEntryEvaDto>> nodeContentMap = new HashMap<>(16);
        DynamicPermissionConfigVO permissions = new DynPermissionConfigService().getDynamicPermissions(permId, nodeDefIds);
        if (permissions == null || permissions.getContentAreaEntriesMap() == null) {
            return nodeContentMap;
        }
        permissions.getContentAreaEntriesMap().forEach((nodeDefId, contentAreaEntries) -> {
            List<ContentAreaEntryEvaDto> areaDtos = new ArrayList<>(contentAreaEntries.size());
            for (ContentAreaEntry contentAreaEntry : contentAreaEntries) {
                areaDtos.add(toEvaDto(contentAreaEntry));
            }
            nodeContentMap.put(nodeDefId, areaDtos);
        });
        return nodeContentMap;
    }

    private static ContentAreaEntryEvaDto toEvaDto(ContentAreaEntry contentAreaEntry) {
        ContentAreaEntryEvaDto areaDto = new ContentAreaEntryEvaDto();
        areaDto.setAreaPageId(contentAreaEntry.getAreapageId());
        areaDto.setAreaPageInsId(contentAreaEntry.getAreapageInsId());
        areaDto.setAreaDisplayItem(contentAreaEntry.getAreaDisplay());
        List<ContentFieldEntryEvaDto> fieldDtos = new ArrayList<>(10);
        if (contentAreaEntry.getFieldEntries() != null) {
            for (ContentFieldEntry fieldEntry : contentAreaEntry.getFieldEntries()) {
                ContentFieldEntryEvaDto fieldDto = new ContentFieldEntryEvaDto();
                fieldDto.setAreaFieldId(fieldEntry.getAreaFieldId());
                fieldDto.setFieldDisplayItem(fieldEntry.getFieldDisplay());
                fieldDto.setFieldModifyItem(fieldEntry.getFieldModify());
                fieldDto.setFieldMustInputItem(fieldEntry.getFieldMustInput());
                fieldDtos.add(fieldDto);
            }
        }
        areaDto.setContentfieldentry(fieldDtos);
        return areaDto;
    }

    /**
     * Scope maps (score content number to show area number) of the given nodes of a dynamic
     * permission; nodes without scope entries are absent.
     */
    private Map<Long, Map<String, Object>> queryScopeByNode(Long permId, List<Long> nodeDefIds) {
        Map<Long, Map<String, Object>> nodeScopeMap = new HashMap<>(16);
        DynamicPermissionConfigVO permissions = new DynPermissionConfigService().getDynamicPermissions(permId, nodeDefIds);
        if (permissions == null || permissions.getScopeAreaEntriesMap() == null
                || permissions.getScopeAreaEntriesMap().isEmpty()) {
            return nodeScopeMap;
        }
        Set<Long> contentIds = new HashSet<>(16);
        Set<Long> showAreaIds = new HashSet<>(16);
        for (List<ScopeAreaEntry> scopeAreaEntries : permissions.getScopeAreaEntriesMap().values()) {
            for (ScopeAreaEntry scopeAreaEntry : scopeAreaEntries) {
                contentIds.add(scopeAreaEntry.getScoreContentId());
                showAreaIds.add(scopeAreaEntry.getScoreShowAreaId());
            }
        }
        Map<Long, String> contentNumberMap = queryNumberMap(SCORE_CONTENT_HELPER, contentIds);
        Map<Long, String> showAreaNumberMap = queryNumberMap(SCORE_SHOW_AREA_HELPER, showAreaIds);
        permissions.getScopeAreaEntriesMap().forEach((nodeDefId, scopeAreaEntries) -> {
            Map<String, Object> scopeMap = new HashMap<>(16);
            for (ScopeAreaEntry scopeAreaEntry : scopeAreaEntries) {
                scopeMap.put(contentNumberMap.get(scopeAreaEntry.getScoreContentId()),
                        showAreaNumberMap.get(scopeAreaEntry.getScoreShowAreaId()));
            }
            nodeScopeMap.put(nodeDefId, scopeMap);
        });
        return nodeScopeMap;
    }

    private static Map<Long, String> queryNumberMap(HRBaseServiceHelper helper, Set<Long> ids) {
        Map<Long, String> numberMap = new HashMap<>(16);
        DynamicObject[] rows = helper.query("id, number", new QFilter[]{new QFilter("id", QCP.in, ids)});
        for (DynamicObject row : rows) {
            numberMap.put(row.getLong("id"), row.getString("number"));
        }
        return numberMap;
    }
}
