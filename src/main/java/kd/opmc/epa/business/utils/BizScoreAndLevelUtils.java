/*
 * Finds which performance-level records apply to an assessment activity, turns them into lookup
 * maps, and maps a score to a level. The batch path loads the activity and reloads its workflow
 * with the node entries. It then calls the per-node lookup for each shown node of three kinds, and
 * passes all collected level IDs to a single batch load that builds a key-to-value map from each
 * level's entries. getPerfLevelByNodeIdAndActivityId runs the same per-node lookup for one node.
 * calculateLevel walks one level's score bands for a scoring system and returns the seq of the
 * first band that matches, or an empty string.
 */
package kd.opmc.epa.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.evaladjustment.service.ActEvalObjAdjDomainService;
import kd.opmc.epa.business.domain.mp.enums.MpLevelSetEnum;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 业务设置类，获取各节点配置等级用
 */
@SdkDeprecated
public class BizScoreAndLevelUtils {
    /**
     * Only static members, so instances are blocked.
     */
    private BizScoreAndLevelUtils() {}

    /**
     * 日志
     */
    private static final Log log = LogFactory.getLog(BizScoreAndLevelUtils.class);
    /**
     * Helper for the "epa_actevalobj" entity, used by the calibration branch to read each
     * evaluated object's calibrated levels.
     */
    private static final HRBaseServiceHelper EPA_ACT_EVAL_OBJ_HELPER = new HRBaseServiceHelper("epa_actevalobj");

    /**
     * 获取对应考核活动的绩效等级 以及 map本身：K-绩效等级ID,Map.K-等级分级,Map.V-等级名称
     *
     * @param activityId 考核活动ID
     * @param keyStr 键字段
     * @param valueStr 值字段
     * @return 当前的活动节点的绩效等级,Map:K-绩效等级ID,Map.K-等级分级,Map.V-等级名称
     */
    public static Map<Long, Map<String, String>> getPerfLevelIdLevelSeqLevelNameMap(long activityId, String keyStr,
            String valueStr) {
        // 查出该考核活动所有相关的绩效等级
        List<DynamicObject> allPerfLevelByActivityId = getAllPerfLevelByActivityId(activityId);
        // The same level ID can come from more than one node and is passed on as it is; the result
        // map is keyed by ID, so a repeat lands on the same key.
        List<Long> perfLevelIds = allPerfLevelByActivityId.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        return getPerfLevelEntryMapByPerfLevelIds(perfLevelIds, keyStr, valueStr);
    }

    /**
     * 根据活动ID 获取该活动所有的绩效等级 （仅校准节点，评估过程，绩效总结）
     *
     * @param activityId 考核活动ID
     * @return 绩效等级DynamicObj集合
     */
    private static List<DynamicObject> getAllPerfLevelByActivityId(long activityId) {
        // An empty list is returned when the activity is not found.
        List<DynamicObject> resultList = new ArrayList<>(10);
        // 查出活动对象
        DynamicObject activityDy =
            new AssessActivityEntityService().queryScoreAndLevelConfigByActivity(activityId);
        if (activityDy != null) {
            // 重新查询考核流程的等级配置及节点分录
            DynamicObject perfWorkflow = new PerfWorkFlowEntityService().queryOne(
                "ismplevelexchange,mplevelset,mpnumaccuracy,mpscaletype,sumperflevel,scoresystem,"
                    + "entryentity,entryentity.node,entryentity.isshow",
                activityDy.getLong("perfworkflow.id"));
            // Replacing the reference makes every later "perfworkflow.xxx" read on activityDy use
            // the freshly loaded fields.
            activityDy.set("perfworkflow", perfWorkflow);
            DynamicObjectCollection entryEntity = perfWorkflow.getDynamicObjectCollection("entryentity");
            // Walks entries from last to first, so levels are appended in reverse entry order.
            // Hidden nodes and nodes of other kinds add nothing, and a node listed twice adds its
            // levels twice.
            for (int i = entryEntity.size() - 1; i >= 0; i--) {
                DynamicObject entry = entryEntity.get(i);
                long nodeId = entry.getLong("node.id");
                boolean isShow = entry.getBoolean("isshow");
                if (nodeId == NodeTabMapEnum.EVAL_PROCESS.getNodeId() && isShow) {
                    resultList.addAll(getPerfLevelByNodeIdAndActivityDyn(NodeTabMapEnum.EVAL_PROCESS.getNodeId(),
                        activityDy));
                } else if (nodeId == NodeTabMapEnum.PERF_SUM.getNodeId() && isShow) {
                    resultList.addAll(getPerfLevelByNodeIdAndActivityDyn(NodeTabMapEnum.PERF_SUM.getNodeId(),
                        activityDy));
                } else if (nodeId == NodeTabMapEnum.PERF_CALIBRATION.getNodeId() && isShow) {
                    resultList.addAll(getPerfLevelByNodeIdAndActivityDyn(NodeTabMapEnum.PERF_CALIBRATION.getNodeId(),
                        activityDy));
                }
            }
        }
        return resultList;
    }

    /**
     * Description: 根据【考核节点、考核流程、考核表单】获取对应的绩效等级对象，目前存在3种情况：
     * <p>
     * 1、评估过程-取考核表单的 联级的绩效等级
     * <p>
     * 2、绩效总结：仅考核流程启用了即时绩效等级替换时取值，等级设置为自定义（或为空）且考核流程设置了绩效等级时取考核流程的绩效等级，否则取考核表单的 联级的绩效等级
     * <p>
     * 3、校准节点：取考核下的所有被评对象 获取校准后-组织 和 校准后-个人的绩效等级（若被评对象未填写，则不放值）.
     *
     * @param assessNodeId 考核节点ID
     * @param activityDy 考核活动DyObj
     * @return 绩效等级集合
     */
    private static List<DynamicObject> getPerfLevelByNodeIdAndActivityDyn(long assessNodeId, DynamicObject activityDy) {
        List<DynamicObject> result = new ArrayList<>();
        if (activityDy != null) {
            // 考核表单对象
            DynamicObject assessForm =
                new AssessFormEntityService().queryAssessFormByPk(activityDy.getLong("assessform.id"));
            // Evaluation process: only the form's summary level counts, and nothing is added if it
            // is unset.
            if (assessNodeId == NodeTabMapEnum.EVAL_PROCESS.getNodeId()) {
                // 取考核表单设置的 考核总结的绩效等级
                if (assessForm != null && assessForm.getDynamicObject("sumperflevel") != null) {
                    result.add(assessForm.getDynamicObject("sumperflevel"));
                }
            } else if (assessNodeId == NodeTabMapEnum.PERF_SUM.getNodeId()) {
                // 绩效总结
                boolean isMpLevelExchange = activityDy.getBoolean("perfworkflow.ismplevelexchange");
                // With the exchange flag off, the summary node contributes no level at all.
                if (isMpLevelExchange) {
                    // 仅考核流程 参数设置了 启用 即时绩效等级替换
                    String mpLevelSet = activityDy.getString("perfworkflow.mplevelset");
                    // && binds tighter than ||, so the form's level is used when the setting is
                    // non-empty and not CUSTOM, or when the workflow has no level of its own.
                    // Example: an empty setting with a workflow level present fails both sides, so
                    // the workflow's level is taken.
                    if (!HRStringUtils.isEmpty(mpLevelSet)
                        && !HRStringUtils.equals(MpLevelSetEnum.CUSTOM.getCode(), mpLevelSet)
                        || activityDy.getDynamicObject("perfworkflow.sumperflevel") == null) {
                        if (assessForm != null && assessForm.getDynamicObject("sumperflevel") != null) {
                            // 所取的参数的绩效等集合 为过程评估中设置的联级的
                            result.add(assessForm.getDynamicObject("sumperflevel"));// 直接放入即可
                        }
                    } else {
                        // 所取的参数的绩效等集合 为 自定义联级的
                        result.add(activityDy.getDynamicObject("perfworkflow.sumperflevel"));// 直接放入即可
                    }
                }
            } else if (assessNodeId == NodeTabMapEnum.PERF_CALIBRATION.getNodeId()) {
                // 校准节点
                Set<Long> perfLevelIdSet = new HashSet<>();
                // Calibration ignores the form and workflow and reads only the evaluated objects
                // of this activity.
                QFilter activityIdFilter = new QFilter("activity.id", "=", activityDy.getLong("id"));
                // 查询该考核活动下所有被评主体的 校准后-组织等级 和 校准后-个人等级 的 绩效等级
                DynamicObject[] actEvalObjs = EPA_ACT_EVAL_OBJ_HELPER.query("csoplevel,ocsoplevel",
                    new QFilter[] {activityIdFilter});
                // The set removes duplicates across both fields, and ID 0 means the field is
                // unset. Example: three objects that all have organisation level 7 and personal
                // level 9 yield just two entries.
                for (DynamicObject actEvalObj : actEvalObjs) {
                    if (actEvalObj.getLong("csoplevel.id") != 0
                        && !perfLevelIdSet.contains(actEvalObj.getLong("csoplevel.id"))) {
                        perfLevelIdSet.add(actEvalObj.getLong("csoplevel.id"));
                        // The ID is recorded before the null check, so a level whose object is
                        // null is skipped for the rest of the loop.
                        if (actEvalObj.getDynamicObject("csoplevel") != null) {
                            result.add(actEvalObj.getDynamicObject("csoplevel"));
                        }
                    }
                    if (actEvalObj.getLong("ocsoplevel.id") != 0
                        && !perfLevelIdSet.contains(actEvalObj.getLong("ocsoplevel.id"))) {
                        perfLevelIdSet.add(actEvalObj.getLong("ocsoplevel.id"));
                        if (actEvalObj.getDynamicObject("ocsoplevel") != null) {
                            result.add(actEvalObj.getDynamicObject("ocsoplevel"));
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * 根据绩效等级IDs 获取 等级对应map(绩效等级ID,Map.K-等级分级,Map.V-等级名称)
     *
     * @param perfLevelIds 绩效等级IDs
     * @param keyStr 值
     * @param valueStr 取值
     * @return 绩效等级对应map(绩效等级ID,Map.K-等级分级,Map.V-等级名称)
     */
    public static Map<Long, Map<String, String>> getPerfLevelEntryMapByPerfLevelIds(List<Long> perfLevelIds,
            String keyStr, String valueStr) {
        Map<Long, Map<String, String>> resultMap = new HashMap<>(16);
        // 一次拿出所有的绩效等级对象
        DynamicObject[] perfLevelDyns =
            new PerfLevelEntityService().loadDynamicObjectArray(perfLevelIds.toArray(new Object[0]));
        // When nothing is loaded, the result is an empty map, not null.
        if (perfLevelDyns != null && perfLevelDyns.length > 0) {
            for (DynamicObject perfLevelDyn : perfLevelDyns) {
                // 获取等级的明细
                DynamicObjectCollection perfLevelEntry = perfLevelDyn.getDynamicObjectCollection("entryentity");
                // LinkedHashMap keeps the entry order; when two entries share a key, the later one
                // overwrites the earlier.
                Map<String, String> levelEntryMap = new LinkedHashMap<>(perfLevelEntry.size());
                perfLevelEntry.forEach(dy -> {
                    // The cast makes the call resolve to valueOf(Object), so a null field becomes
                    // the text "null" instead of failing.
                    levelEntryMap.put(String.valueOf(dy.get(keyStr)), String.valueOf(dy.get(valueStr)));
                });
                resultMap.put(perfLevelDyn.getLong("id"), levelEntryMap);
            }
        }
        return resultMap;
    }

    /**
     * 获取当前考核活动(流程、表单）、节点对应的 绩效等级实体对象集合
     *
     * @param assessNodeId 考核节点ID
     * @param activityId 考核活动ID
     * @return 绩效等级实体对象,
     */
    public static List<DynamicObject> getPerfLevelByNodeIdAndActivityId(long assessNodeId, long activityId) {
        List<DynamicObject> result = new ArrayList<>();
        // 查出活动对象
        DynamicObject activityDy =
            new AssessActivityEntityService().queryScoreAndLevelConfigByActivity(activityId);
        // Same as the batch path, but the workflow is reloaded without node entries, since only
        // the given node is looked up.
        if (activityDy != null) {
            // 重新查询考核流程的等级配置
            DynamicObject perfWorkflow = new PerfWorkFlowEntityService().queryOne(
                "ismplevelexchange,mplevelset,mpnumaccuracy,mpscaletype,sumperflevel,scoresystem",
                activityDy.getLong("perfworkflow.id"));
            // Replaces the activity's workflow reference so the per-node lookup reads the freshly
            // loaded level settings.
            activityDy.set("perfworkflow", perfWorkflow);
            result.addAll(getPerfLevelByNodeIdAndActivityDyn(assessNodeId, activityDy));
        }
        return result;
    }

    /**
     * 根据绩效等级对象DyObj 获取 等级对应map(等级分级,等级名称)
     *
     * @param perfLevelDyn 绩效等级对象DyObj
     * @param keyStr 键字段
     * @param valueStr 值字段
     * @return 绩效等级对应map(等级分级,等级名称)
     */
    @SdkDeprecated
    public static Map<String, String> getLevelMapByPerfLevelDyn(DynamicObject perfLevelDyn, String keyStr,
            String valueStr) {
        // 返回的Map
        Map<String, String> resultMap = new HashMap<>(16);
        // Reloads the level by its ID, not from perfLevelDyn's own entries, and returns an empty
        // map for null input or an ID that does not load.
        if (perfLevelDyn != null) {
            long perfLevelId = perfLevelDyn.getLong("id");
            Map<Long, Map<String, String>> perfLevelEntryMapByPerfLevelIds =
                getPerfLevelEntryMapByPerfLevelIds(Collections.singletonList(perfLevelId), keyStr, valueStr);
            if (perfLevelEntryMapByPerfLevelIds.containsKey(perfLevelId)) {
                resultMap = perfLevelEntryMapByPerfLevelIds.get(perfLevelId);
            }
        }
        return resultMap;
    }

    /**
     * 根据绩效等级、计分方式、分数计算分数对应的绩效等级
     *
     * @param scoreSystemId 计分方式ID
     * @param sumPerfLevelId 绩效等级ID
     * @param score 分数
     * @return java.lang.String
     */
    public static String calculateLevel(Long scoreSystemId, Long sumPerfLevelId, BigDecimal score) {
        // Takes the first score mapping whose scoring system ID equals the argument; the Long
        // argument is unboxed for the comparison.
        DynamicObject sumPerfLevel = new PerfLevelEntityService().loadSingle(sumPerfLevelId);
        DynamicObjectCollection scoreMapEntry = sumPerfLevel.getDynamicObjectCollection("scoremapentryentity");
        DynamicObject scoreMapDy = scoreMapEntry.stream()
                .filter(p -> p.getLong("scoresystem.id") == scoreSystemId).findFirst().orElse(null);
        if (scoreMapDy == null) {
            log.error("Unable to find score system mapping for performance level, scoreSystemId[{}], sumPerfLevelId[{}]",
                    scoreSystemId, sumPerfLevelId);
            return "";
        }
        String levelScoreMap = scoreMapDy.getString("levelscoremap");
        // 默认映射
        if (HRStringUtils.equals(levelScoreMap, "20")) {
            log.error("Mapping by default is not supported");
            return "";
        }
        // Bands are checked in stored order, and the first one whose bounds both pass decides the
        // result.
        DynamicObjectCollection scoreLevelMapEntry = scoreMapDy.getDynamicObjectCollection("scoresubentryentity");
        for (DynamicObject scoreLevelMap : scoreLevelMapEntry) {
            BigDecimal maxScore = scoreLevelMap.getBigDecimal("maxscore");
            String scoreMaxOperation = scoreLevelMap.getString("scoremaxoperation");
            String scoreMinOperation = scoreLevelMap.getString("scoreminoperation");
            BigDecimal minScore = scoreLevelMap.getBigDecimal("minscore");
            boolean maxCompare = true;
            // A null or zero bound counts as absent, so that side passes, and an operation code
            // other than "10" or "20" also leaves it passing. Example: a band with min 60 on "20"
            // and max 80 on "10" matches a score of 60 but not a score of 80.
            if (maxScore != null && maxScore.compareTo(BigDecimal.ZERO) != 0) {
                if (HRStringUtils.equals(scoreMaxOperation, "10")) {
                    // 小于
                    maxCompare = maxScore.compareTo(score) > 0;
                } else if (HRStringUtils.equals(scoreMaxOperation, "20")) {
                    // 小于等于
                    maxCompare = maxScore.compareTo(score) >= 0;
                }
            }
            boolean minCompare = true;
            if (minScore != null && minScore.compareTo(BigDecimal.ZERO) != 0) {
                if (HRStringUtils.equals(scoreMinOperation, "10")) {
                    // 大于
                    minCompare = score.compareTo(minScore) > 0;
                } else if (HRStringUtils.equals(scoreMinOperation, "20")) {
                    // 大于等于
                    minCompare = score.compareTo(minScore) >= 0;
                }
            }
            if (maxCompare && minCompare) {
                return scoreLevelMap.getString("seq");
            }
        }

        // No band matched, so no level is returned.
        return "";
    }

    /**
     * 根据考核表单、分数计算对应的绩效等级
     *
     * @param assessFormId 考核表单ID
     * @param score 分数
     * @return java.lang.String
     */
    public static String calculateLevel(Long assessFormId, BigDecimal score) {
        // The form-based overload hands the whole calculation to ActEvalObjAdjDomainService.
        return new ActEvalObjAdjDomainService().calculateLevel(assessFormId, score);
    }

}
