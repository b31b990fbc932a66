/*
 * Builds the preset scope permissions (ScopeAreaEntry) of a dynamic permission: for each score
 * content the form configures (the set PresetUtils.getAreaFieldNameSet gives), the show area
 * (epa_scoreshowarea) that says whose results of that content a node sees. The show area comes
 * from the preset settings cached by PermissionShowAreaMap, under the same key as the content
 * permissions ("assess node id - node type id - node parameter - score content id", see
 * ContentAreaUtils); a content without a preset show area gets no entry. Entries are ordered by
 * PermissionShowAreaMap's sort position of the content.
 */
package kd.opmc.epa.business.application.service.dynpermission.presetpermission;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.opmc.epa.business.domain.permission.utils.PermissionShowAreaMap;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.common.vo.dynpermission.ScopeAreaEntry;

public class ScopeAreaUtils {

    private ScopeAreaUtils() {
    }

    /**
     * 按流程节点定义生成范围区域权限，非空时以节点定义 id 为键写入 VO。
     */
    public static void processScopeAreaEntry(Set<Long> areaFieldNameSet, Long assessNodeId,
            DynamicObjectCollection allNodeDefByWorkflowIds, DynamicPermissionConfigVO dynamicPermissionConfigVO) {
        for (DynamicObject nodeDef : allNodeDefByWorkflowIds) {
            List<ScopeAreaEntry> list = getScopeAreaEntries(areaFieldNameSet, ContentAreaUtils.presetKeyPrefix(
                    assessNodeId, nodeDef.getLong("nodetype.id"), nodeDef.getLong("nodeparameter")));
            if (!list.isEmpty()) {
                dynamicPermissionConfigVO.getScopeAreaEntriesMap().put(nodeDef.getLong("id"), list);
            }
        }
    }

    /**
     * 结果确认/完成校验等无流程节点的环节：节点类型与参数取 0。
     */
    public static List<ScopeAreaEntry> processResultAndCompleteAreaEntry(Set<Long> areaFieldNameSet, Long assessNodeId) {
        return getScopeAreaEntries(areaFieldNameSet, ContentAreaUtils.presetKeyPrefix(assessNodeId, 0L, 0L));
    }

    private static List<ScopeAreaEntry> getScopeAreaEntries(Set<Long> scoreContentIds, String keyPrefix) {
        List<Long> sortedIds = scoreContentIds.stream()
                .sorted(Comparator.comparing(PermissionShowAreaMap::getAreaSeqMapValue,
                        Comparator.nullsLast(Comparator.naturalOrder())))
                .collect(Collectors.toList());
        List<ScopeAreaEntry> list = new ArrayList<>(sortedIds.size());
        for (Long scoreContentId : sortedIds) {
            Long scoreShowAreaId = PermissionShowAreaMap.getAreaDisplayMapValue(keyPrefix + scoreContentId);
            if (scoreShowAreaId == null) {
                continue;
            }
            ScopeAreaEntry scopeAreaEntry = new ScopeAreaEntry();
            scopeAreaEntry.setScoreContentId(scoreContentId);
            scopeAreaEntry.setScoreShowAreaId(scoreShowAreaId);
            list.add(scopeAreaEntry);
        }
        return list;
    }
}
