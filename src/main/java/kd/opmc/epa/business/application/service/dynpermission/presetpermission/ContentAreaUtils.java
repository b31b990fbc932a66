/*
 * Builds the preset content permissions (ContentAreaEntry) of a dynamic permission: per node, one
 * entry per area of the assessment form, with the area page (registration) id, the id of the
 * form's configuration of that area, whether the area is shown, and per field of that
 * configuration ("entryentity.areafield") whether it is shown, may be changed and must be filled.
 * The flags come from the preset settings cached by PermissionAreaMap and PermissionFieldMap,
 * looked up by "assess node id - node type id - node parameter - area or field id". A flow node
 * definition gives its own node type ("nodetype") and parameter ("nodeparameter"); the result
 * confirmation and complete check nodes, which have no flow node, use 0 for both.
 *
 * The employee-info area is page AreaEnum.EMPINFO with the form's empinfoconf, the sum area is page
 * AreaEnum.SUM with the form's sumconf, and every other area comes from the score system's
 * "areaconfentry" rows whose configuration AreaCollBO loaded (normal, plus/minus, attachment,
 * custom). The performance summary area has no configuration of its own: it is page
 * SUMMARY_AREA_ID with the same id as its instance (as AssessActivityDomainService copies it) and
 * is added only for the result confirmation and complete check nodes of a workflow that shows the
 * summary node.
 *
 * Values: the code leaves open which setting keys and node fields are used; the assessment node id
 * as the first key part and the node definition's "nodeparameter" (0 when absent) are chosen.
 */
package kd.opmc.epa.business.application.service.dynpermission.presetpermission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.opmc.epa.business.domain.permission.utils.PermissionAreaMap;
import kd.opmc.epa.business.domain.permission.utils.PermissionFieldMap;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.per.AreaEnum;
import kd.opmc.epa.common.vo.AreaCollBO;
import kd.opmc.epa.common.vo.EmpSumBO;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;

public class ContentAreaUtils {

    /** 绩效总结区域 id（AssessActivityDomainService.MP_CONFAREA），区域实例 id 与之相同 */
    static final long SUMMARY_AREA_ID = 1960097310314606592L;

    private ContentAreaUtils() {
    }

    /**
     * 预置数据权限的查找键前缀：考核环节-节点类型-节点参数-
     */
    static String presetKeyPrefix(Long assessNodeId, long nodeTypeId, long nodeParameter) {
        return assessNodeId + "-" + nodeTypeId + "-" + nodeParameter + "-";
    }

    /**
     * 按流程节点定义生成内容区域权限，以节点定义 id 为键写入 VO；同一流程的节点共用配置缓存。
     */
    public static void processContentArea(DynamicPermissionConfigVO dynamicPermissionConfigVO,
            DynamicObjectCollection areColls, EmpSumBO empSumBO, Long assessNodeId,
            DynamicObjectCollection allNodeDefByWorkflowIds, AreaCollBO areaCollBO) {
        Map<Long, DynamicObject> confMap = new HashMap<>(16);
        Map<Long, List<Long>> confFieldMap = new HashMap<>(16);
        for (DynamicObject nodeDef : allNodeDefByWorkflowIds) {
            long nodeTypeId = nodeDef.getLong("nodetype.id");
            long nodeParameter = nodeDef.getLong("nodeparameter");
            List<ContentAreaEntry> contentAreaEntryList = new ArrayList<>(10);
            processEmpAndSumAreaExcludeSummary(contentAreaEntryList, empSumBO, assessNodeId, nodeTypeId, nodeParameter);
            processOthersAreaExcludeSummary(contentAreaEntryList, areColls, assessNodeId, areaCollBO, nodeTypeId,
                    nodeParameter, confMap, confFieldMap);
            dynamicPermissionConfigVO.getContentAreaEntriesMap().put(nodeDef.getLong("id"), contentAreaEntryList);
        }
    }

    /**
     * 结果确认/完成校验节点的内容区域：人员、汇总、其他区域，再加绩效总结区域。
     */
    public static List<ContentAreaEntry> processResultAndCompleteContentArea(DynamicObjectCollection areColls,
            EmpSumBO empSumBO, Long assessNodeId, AreaCollBO areaCollBO, DynamicObject perfWorkflow) {
        List<ContentAreaEntry> contentAreaEntryList = new ArrayList<>(10);
        processEmpAndSumAreaExcludeSummary(contentAreaEntryList, empSumBO, assessNodeId, 0L, 0L);
        processOthersAreaExcludeSummary(contentAreaEntryList, areColls, assessNodeId, areaCollBO, 0L, 0L,
                new HashMap<>(16), new HashMap<>(16));
        contentAreaEntryList.addAll(processSummaryResultAndCompleteContentArea(assessNodeId, perfWorkflow));
        return contentAreaEntryList;
    }

    /**
     * 结果确认/完成校验节点的绩效总结区域：流程计划显示绩效总结节点时才有，否则返回空列表。
     */
    public static List<ContentAreaEntry> processSummaryResultAndCompleteContentArea(Long assessNodeId,
            DynamicObject perfWorkflow) {
        List<ContentAreaEntry> contentAreaEntryList = new ArrayList<>(1);
        boolean haveSummary = perfWorkflow.getDynamicObjectCollection("entryentity").stream()
                .anyMatch(dy -> PassNodeConstants.SUMMARY_PERFORMANCE.equals(dy.getLong("node.id"))
                        && dy.getBoolean("isshow"));
        if (haveSummary) {
            ContentAreaEntry summaryArea = new ContentAreaEntry();
            summaryArea.setAreapageId(SUMMARY_AREA_ID);
            summaryArea.setAreapageInsId(SUMMARY_AREA_ID);
            summaryArea.setAreaDisplay(PermissionAreaMap.getAreaDisplay(
                    presetKeyPrefix(assessNodeId, 0L, 0L) + SUMMARY_AREA_ID));
            summaryArea.setFieldEntries(new ArrayList<>(0));
            contentAreaEntryList.add(summaryArea);
        }
        return contentAreaEntryList;
    }

    /**
     * 人员信息区域（empinfoconf）与汇总区域（sumconf），不含绩效总结区域。
     */
    public static void processEmpAndSumAreaExcludeSummary(List<ContentAreaEntry> contentAreaEntryList,
            EmpSumBO empSumBO, Long assessNodeId, long nodeTypeId, long nodeParameter) {
        String keyPrefix = presetKeyPrefix(assessNodeId, nodeTypeId, nodeParameter);
        DynamicObject empInfoConf = empSumBO.getEmpInfoDynamicObject();
        contentAreaEntryList.add(createContentAreaEntry(keyPrefix, AreaEnum.EMPINFO.getValue(),
                empInfoConf.getLong("id"), getFieldIds(empInfoConf)));
        DynamicObject sumConf = empSumBO.getSumConfDynamicObject();
        contentAreaEntryList.add(createContentAreaEntry(keyPrefix, AreaEnum.SUM.getValue(),
                sumConf.getLong("id"), getFieldIds(sumConf)));
    }

    /**
     * 评分体系区域配置分录中的其他区域（普通指标、加减分、附件、自定义），按分录顺序；配置未加载的
     * 分录跳过。confMap（配置 id 到配置）与 confFieldMap（配置 id 到字段 id）为调用方传入的缓存，
     * 为空时按需填充，可在同一流程的多个节点间复用。
     */
    public static void processOthersAreaExcludeSummary(List<ContentAreaEntry> contentAreaEntryList,
            DynamicObjectCollection areColls, Long assessNodeId, AreaCollBO areaCollBO, long nodeTypeId,
            long nodeParameter, Map<Long, DynamicObject> confMap, Map<Long, List<Long>> confFieldMap) {
        if (confMap.isEmpty()) {
            putConfs(confMap, areaCollBO.getNormalCollection());
            putConfs(confMap, areaCollBO.getPlusCollection());
            putConfs(confMap, areaCollBO.getAttachCollection());
            putConfs(confMap, areaCollBO.getCustomCollection());
        }
        String keyPrefix = presetKeyPrefix(assessNodeId, nodeTypeId, nodeParameter);
        for (DynamicObject areaConfEntry : areColls) {
            long confId = areaConfEntry.getLong("areaconf");
            DynamicObject conf = confMap.get(confId);
            if (conf == null) {
                continue;
            }
            List<Long> fieldIds = confFieldMap.computeIfAbsent(confId, k -> getFieldIds(conf));
            contentAreaEntryList.add(createContentAreaEntry(keyPrefix, areaConfEntry.getLong("areareg.id"),
                    confId, fieldIds));
        }
    }

    private static void putConfs(Map<Long, DynamicObject> confMap, DynamicObject[] confs) {
        for (DynamicObject conf : confs) {
            confMap.put(conf.getLong("id"), conf);
        }
    }

    private static List<Long> getFieldIds(DynamicObject conf) {
        List<Long> fieldIds = new ArrayList<>(10);
        for (DynamicObject field : conf.getDynamicObjectCollection("entryentity")) {
            fieldIds.add(field.getLong("areafield.id"));
        }
        return fieldIds;
    }

    private static ContentAreaEntry createContentAreaEntry(String keyPrefix, Long areaPageId, Long areaPageInsId,
            List<Long> fieldIds) {
        ContentAreaEntry contentAreaEntry = new ContentAreaEntry();
        contentAreaEntry.setAreapageId(areaPageId);
        contentAreaEntry.setAreapageInsId(areaPageInsId);
        contentAreaEntry.setAreaDisplay(PermissionAreaMap.getAreaDisplay(keyPrefix + areaPageId));
        List<ContentFieldEntry> fieldEntries = new ArrayList<>(fieldIds.size());
        for (Long fieldId : fieldIds) {
            String fieldKey = keyPrefix + fieldId;
            ContentFieldEntry fieldEntry = new ContentFieldEntry();
            fieldEntry.setAreaFieldId(fieldId);
            fieldEntry.setFieldDisplay(PermissionFieldMap.getAreaDisplay(fieldKey));
            fieldEntry.setFieldModify(PermissionFieldMap.getAreaUpdate(fieldKey));
            fieldEntry.setFieldMustInput(PermissionFieldMap.getAreaRequired(fieldKey));
            fieldEntries.add(fieldEntry);
        }
        contentAreaEntry.setFieldEntries(fieldEntries);
        return contentAreaEntry;
    }
}
