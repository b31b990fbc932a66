/*
 * Counts how many employees fall into each rating level and into each ratio rule of a normal
 * distribution rule, and turns the results into rule business objects for a calibration group.
 * Ratio rule entries are collected from the rule and keyed by entry id. Level counts are keyed by
 * level seq and come either from the calibration records of a flow task or from the calibration
 * group objects. Those counts are summed per ratio entry through its mulscorelevels, then combined
 * with the thresholds saved on the group. The class also converts a score to a level through level
 * conversion entries and compares counts by operator codes, all through stateless static methods.
 */
package kd.opmc.epa.business.domain.calibration.service.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.calibration.entity.CalibNorDisRuleBO;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupObjDomainService;
import kd.opmc.epa.business.utils.BizScoreAndLevelUtils;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 校准组正态分布规则的 Helper 类
 */
@SdkDeprecated
public class CalibGroupNordisRuleHelper {

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private CalibGroupNordisRuleHelper(){

    }

    /**
     * 获取正态分布规则主体的比例规则分录 dyn
     */
    public static Map<Long, DynamicObject> getRatioRuleEntryIdObjMapByNordisrule(DynamicObject nordisruleObj) {
        // A LinkedHashMap keeps ratio entries in the order they appear across the orgperfentry
        // rows; generateCalibNorDisRuleBosByNorDisRuleObj later uses this order for its list. If
        // an id repeats, the later entry replaces the value but keeps the first position.
        Map<Long, DynamicObject> ratioRuleEntryMap = new LinkedHashMap<>(16);
        // A null rule gives an empty map, never null.
        if (nordisruleObj != null) {
            // 组织绩效分录
            DynamicObjectCollection orgperfentry = nordisruleObj.getDynamicObjectCollection("orgperfentry");
            // Entries from every org performance row are merged into one map, with no filtering by
            // row.
            for (DynamicObject entry : orgperfentry) {
                // 比例规则分录
                DynamicObjectCollection ratioruleentry = entry.getDynamicObjectCollection("ratioruleentry");
                for (DynamicObject ratioEntry : ratioruleentry) {
                    //比例规则id和数据
                    ratioRuleEntryMap.put(ratioEntry.getLong("id"), ratioEntry);
                }
            }
        }
        return ratioRuleEntryMap;
    }

    /**
     * 校准组中正态分布规则分录关联比例规则分录的map
     */
    public static Map<Long, DynamicObject> getCalibGroupRatioRuleEntryMap(DynamicObject calibGroupObj) {
        // Keyed by nordisruleentryid, which holds the rule's ratio entry id, so keys from
        // getRatioRuleEntryIdObjMapByNordisrule can look up the group's own saved row directly.
        Map<Long, DynamicObject> calibGroupRatioRuleEntryMap = new LinkedHashMap<Long, DynamicObject>(16);
        if (calibGroupObj != null) {
            DynamicObjectCollection nordisruleEntry = calibGroupObj.getDynamicObjectCollection("nordisruleentry");
            // A group without this collection gives an empty map.
            if (nordisruleEntry != null) {
                for (DynamicObject entry : nordisruleEntry) {
                    // If two group rows point at the same rule entry, the last one wins.
                    calibGroupRatioRuleEntryMap.put(entry.getLong("nordisruleentryid"), entry);
                }
            }
        }
        return calibGroupRatioRuleEntryMap;
    }

    /**
     * 获取正态分布规则中比例完成情况
     * 规则: 多评分等级匹配 校准组对象 / 校准记录中相同评分等级的员工数
     * @param perfLevelObj 绩效等级
     * @param ratioRuleEntryMap 正态分布规则-比例规则
     * @param calibGroupId 校准组id
     * @param taskId 流程任务id
     * @return 比例分布规则id 对应的 员工数Map
     */
    public static Map<Long, Long> getRatioEntryIdCountMap(DynamicObject perfLevelObj,
                                                          Map<Long, DynamicObject> ratioRuleEntryMap,
                                                          Long calibGroupId,
                                                          Long taskId) {
        Map<Long, Long> result = new LinkedHashMap<>(16);
        // With no performance level, nothing is queried and an empty map is returned.
        if (perfLevelObj != null) {

            // The level id to seq map is built from the level object; the seq string is the common
            // key used for every count below.
            Map<String, String> levelIdSeqMap = BizScoreAndLevelUtils.getLevelMapByPerfLevelDyn(perfLevelObj, "id", "seq");
            // This call may read from the database, depending on which ids are present.
            Map<String, Long> levelSeqCountMap = getLevelSeqCountMapByPerfLevel(levelIdSeqMap, calibGroupId, taskId);
            result.putAll(getRatioEntryIdCountMap(ratioRuleEntryMap, levelIdSeqMap, levelSeqCountMap));
        }
        return result;
    }

    /**
     * Sums counts per ratio entry and does no query. Example: an entry with levels A (seq "1") and
     * B (seq "2") and counts {"1":3,"2":5} gives 8. A level with no seq or no count adds 0, and an
     * entry with no levels still appears with 0.
     */
    public static Map<Long, Long> getRatioEntryIdCountMap(Map<Long, DynamicObject> ratioRuleEntryMap,
                                                          Map<String, String> levelIdSeqMap,
                                                          Map<String, Long> levelSeqCountMap) {
        Map<Long, Long> result = new LinkedHashMap<>(16);
        // If any of the three maps is null, the result is an empty map.
        if (ratioRuleEntryMap != null && levelIdSeqMap != null && levelSeqCountMap != null) {
            // 遍历正态分布规则中设置的比例规则
            // 获取员工数量 ( 比例规则中的 多评分等级 对应的实际员工数量)
            ratioRuleEntryMap.forEach((ratioEntryId, ratioEntry) -> {
                // 多评分等级/指标关联等级
                DynamicObjectCollection mulScoreLevels = ratioEntry.getDynamicObjectCollection("mulscorelevels");
                long count = 0L;
                for (DynamicObject mulScoreLevel : mulScoreLevels) {
                    // The level id is turned into a String because levelIdSeqMap has String keys.
                    String levelSeq = levelIdSeqMap.get(String.valueOf(mulScoreLevel.getLong("fbasedataid.id")));
                    if (levelSeq != null && levelSeqCountMap.get(levelSeq) != null) {
                        count += levelSeqCountMap.get(levelSeq);
                    }
                }
                //比例规则id和员工数量Map
                result.put(ratioEntryId, count);
            });
        }
        return result;
    }

    /**
     * 根据评分等级统计校准组下的校准记录中相同评分等级的员工数量的 map
     * @param levelIdSeqMap 评分等级 id 和 seq 的 Map
     * @param calibGroupId 校准组id
     * @param taskId 流程任务id
     * @return 评分等级 seq 和其员工数量的 Map
     */
    public static Map<String, Long> getLevelSeqCountMapByPerfLevel(Map<String, String> levelIdSeqMap, Long calibGroupId, Long taskId) {
        // If calibGroupId is null, the method returns this empty map even when a taskId is given.
        Map<String, Long> levelSeqCountMap = new LinkedHashMap<>(16);

        // When both ids are set, the task wins: records are filtered only by flowrutask, and
        // calibGroupId serves only as a presence check.
        if (calibGroupId != null && taskId != null) {
            // 用于查询校准记录 epa_calibrecord.clop(校准后评分等级)
            HRBaseServiceHelper calibRecordService = HRBaseServiceHelper.create("epa_calibrecord");
            QFilter taskIdFilter = new QFilter("flowrutask", "=", taskId);
            // Only clop is loaded, so records from a task are always counted by their calibrated
            // level.
            DynamicObject[] calibRecords = calibRecordService.query("clop", new QFilter[]{taskIdFilter});

            // 统计每个评分等级员工数量
            levelSeqCountMap = getLevelSeqCountMapByPerfLevel(levelIdSeqMap, calibRecords, false);

        } else if (calibGroupId != null) {
            // 用于查询校准组对象 (oclop 原评分等级, clop 校准后等级)
            DynamicObject[] calibGroupObjs = new CalibGroupObjDomainService().queryCalibGroupObjById(calibGroupId);
            // 统计每个评分等级员工数量
            levelSeqCountMap = getLevelSeqCountMapByPerfLevel(levelIdSeqMap, calibGroupObjs, true);

        }
        return levelSeqCountMap;
    }

    /**
     * The result has exactly one key per seq in levelIdSeqMap, in that map's order, with 0 where
     * no row matches. Seqs found in rows but not in levelIdSeqMap are dropped. A null
     * levelIdSeqMap gives an empty map.
     */
    private static Map<String, Long> getLevelSeqCountMapByPerfLevel(Map<String, String> levelIdSeqMap, DynamicObject[] calibRecordsOrCalibGroupObjs, boolean isCalibGroupObjs) {
        Map<String, Long> result = new LinkedHashMap<>(16);
        // An empty or null array falls through to the zero-filled branch below.
        if (levelIdSeqMap != null && calibRecordsOrCalibGroupObjs != null && calibRecordsOrCalibGroupObjs.length > 0) {
            // 第一个元素用于获取校准组的流程实例id
            DynamicObject calibGroupObj = calibRecordsOrCalibGroupObjs[0];
            // If the first element is null, the result stays empty and is not zero-filled.
            if (calibGroupObj != null) {
                Map<String, Long> levelSeqCountMap;
                // 如果是从 校准组 进行查询校准记录, 则使用 校准组对象
                if (isCalibGroupObjs) {
                    // 校准组对象
                    long ruProcId = calibGroupObj.getLong("calibgroup.ruproc.id");
                    // All nodes of that process are fetched to find its first node.
                    DynamicObject[] flowNodes = new FlowRuNodeEntityService().queryAllNodeByProcIds(new Long[]{ruProcId});
                    // The node with the lowest index counts as the first; only its status picks
                    // which level field is counted.
                    DynamicObject firstNode = Arrays.stream(flowNodes)
                            .min(Comparator.comparingInt(calibrationObj -> calibrationObj.getInt("index")))
                            .orElse(null);

                    // 已结束 默认使用校准后的评分等级
                    if (firstNode != null && FlowRuNodeStatusEnum.FINISHED.getCode().equals(firstNode.getString("nodestatus"))) {
                        // When the first node is finished, objects are counted by clop, the
                        // calibrated level. groupingBy rejects null keys, so clop is expected to
                        // be set on every object here. Otherwise objects are counted by oclop, the
                        // original level, and those without it are skipped.
                        levelSeqCountMap = Arrays.stream(calibRecordsOrCalibGroupObjs)
                                .collect(Collectors.groupingBy(calibRecord -> calibRecord.getString("clop")
                                        , Collectors.counting()));
                    } else {

                        // 判断是否设定 原评分等级
                        levelSeqCountMap = Arrays.stream(calibRecordsOrCalibGroupObjs)
                                .filter(calibRecord -> calibRecord.getString("oclop") != null)
                                .collect(Collectors.groupingBy(calibRecord -> calibRecord.getString("oclop")
                                        , Collectors.counting()));
                    }

                } else {
                    // 如果是从 校准任务 进行查询校准记录
                    levelSeqCountMap = Arrays.stream(calibRecordsOrCalibGroupObjs)
                            .collect(Collectors.groupingBy(calibRecord -> calibRecord.getString("clop")
                                    , Collectors.counting()));
                }
                // 构建结果集map
                levelIdSeqMap.forEach((id, seq) -> {
                    // Example: levelIdSeqMap {A:"1",B:"2"} and rows with clop "1","1","3" group to
                    // {"1":2,"3":1}, and the result is {"1":2,"2":0}.
                    Long count = levelSeqCountMap.get(seq);
                    if (count == null) {
                        count = 0L;
                    }
                    result.put(seq, count);
                });
            }
        } else if (levelIdSeqMap != null) {
            // No rows to count, so every known seq is reported with 0.
            levelIdSeqMap.forEach((id, seq) -> result.put(seq, 0L));
        }
        return result;
    }

    /**
     * 校验员工数量
     *
     * @param b1  员工数量1
     * @param b2  员工数量2
     * @param ope 操作符
     * @return 员工数量校验结果
     */
    public static boolean validateRealEmployeeCount(BigDecimal b1, BigDecimal b2, String ope) {
        // The default is true, so null operands, an empty operator or an unknown code all pass.
        boolean result = true;
        if (b1 != null && b2 != null && HRStringUtils.isNotEmpty(ope)) {
            // compareTo ignores scale, so 5 and 5.0 are equal. Example: b1=5, b2=5 fails with "0"
            // and "3" and passes with "1", "2" and "4".
            switch (ope) {
                // <
                case "0":
                    if (b1.compareTo(b2) >= 0) {
                        result = false;
                    }
                    break;
                // <=
                case "1":
                    if (b1.compareTo(b2) > 0) {
                        result = false;
                    }
                    break;
                // ==
                case "2":
                    if (b1.compareTo(b2) != 0) {
                        result = false;
                    }
                    break;
                // >
                case "3":
                    if (b1.compareTo(b2) <= 0) {
                        result = false;
                    }
                    break;
                // >=
                case "4":
                    if (b1.compareTo(b2) < 0) {
                        result = false;
                    }
                    break;
                default:
                    break;
            }
        }
        return result;
    }


    /**
     * 根据分数计算评分等级
     *
     * @param score        分数
     * @param norDisruleId 正态分布规则id
     * @return 评分等级名称
     */
    public static String calculateLevelStringByScore(final BigDecimal score, final Long norDisruleId) {
        // A null rule id returns null without querying.
        if (norDisruleId != null) {
            // 正态分布规则获取对应区间的评分等级
            HRBaseServiceHelper norDisRuleService = HRBaseServiceHelper.create("pbs_nordisrule");
            DynamicObject norDisruleObj = norDisRuleService.queryOne("indperflevel," +
                            "levelconvertentry.scoreminoperation," +
                            "levelconvertentry.scoremaxoperation," +
                            "levelconvertentry.minscore," +
                            "levelconvertentry.maxscore," +
                            "levelconvertentry.scorelevelid",
                    norDisruleId);
            if (norDisruleObj != null) {
                // 组织绩效分录
                DynamicObjectCollection orgPerfEntrys = norDisruleObj.getDynamicObjectCollection("orgperfentry");
                // Rows and their entries are scanned in order, and the name of the first matching
                // entry is returned at once.
                for (DynamicObject orgPerfEntry : orgPerfEntrys) {
                    // 等级转换分录
                    DynamicObjectCollection levelConvertEntry = orgPerfEntry.getDynamicObjectCollection("levelconvertentry");
                    if (levelConvertEntry != null) {
                        String levelName = null;
                        // A score matches when minScore compares true against the score and the
                        // score compares true against maxScore; an empty operator leaves that side
                        // unbounded. Example: min "20" 60 and max "10" 80 match 60 (60<=60, 60<80)
                        // but not 80.
                        for (DynamicObject entry : levelConvertEntry) {
                            String scoreMinOperation = entry.getString("scoreminoperation");
                            String scoreMaxOperation = entry.getString("scoremaxoperation");
                            BigDecimal minScore = entry.getBigDecimal("minscore");
                            BigDecimal maxScore = entry.getBigDecimal("maxscore");
                            // 分数需同时满足最小分和最大分的比较条件
                            if ((levelConvertCompare(scoreMinOperation, minScore, score))
                                    && levelConvertCompare(scoreMaxOperation, score, maxScore)) {
                                // 评分等级名称
                                levelName = entry.getString("scorelevelid.name");
                                // 直接取第一个匹配的等级
                                return levelName;
                            }
                        }
                    }
                }
            }
        }
        // Null when no entry matches or the rule is not found.
        return null;
    }


    /**
     * 根据分数计算评分等级
     *
     * @param score        分数
     * @param norDisruleId 正态分布规则id
     * @return 评分等级编码
     */
    @SdkDeprecated
    public static String calculateLevelSeqByScore(final BigDecimal score, final Long norDisruleId) {
        // Matching works as in calculateLevelStringByScore, but the matched name is then mapped to
        // a seq through the indperflevel level map.
        String result = null;
        if (norDisruleId != null) {
            // 正态分布规则获取对应区间的评分等级
            HRBaseServiceHelper norDisRuleService = HRBaseServiceHelper.create("pbs_nordisrule");
            DynamicObject norDisruleObj = norDisRuleService.queryOne("indperflevel," +
                            "levelconvertentry.scoreminoperation," +
                            "levelconvertentry.scoremaxoperation," +
                            "levelconvertentry.minscore," +
                            "levelconvertentry.maxscore," +
                            "levelconvertentry.scorelevelid",
                    norDisruleId);
            if (norDisruleObj != null) {
                // 组织绩效分录
                DynamicObjectCollection orgPerfEntrys = norDisruleObj.getDynamicObjectCollection("orgperfentry");
                for (DynamicObject orgPerfEntry : orgPerfEntrys) {
                    // 等级转换分录
                    DynamicObjectCollection levelConvertEntry = orgPerfEntry.getDynamicObjectCollection("levelconvertentry");
                    if (levelConvertEntry != null) {
                        String levelName = null;
                        for (DynamicObject entry : levelConvertEntry) {
                            String scoreMinOperation = entry.getString("scoreminoperation");
                            String scoreMaxOperation = entry.getString("scoremaxoperation");
                            BigDecimal minScore = entry.getBigDecimal("minscore");
                            BigDecimal maxScore = entry.getBigDecimal("maxscore");
                            // 分数需同时满足最小分和最大分的比较条件
                            if ((levelConvertCompare(scoreMinOperation, minScore, score))
                                    && levelConvertCompare(scoreMaxOperation, score, maxScore)) {
                                // 评分等级名称
                                levelName = entry.getString("scorelevelid.name");
                                // The break ends only this row's scan. Later org performance rows
                                // are still checked, and a match there replaces the result.
                                break;
                            }

                        }
                        // A row without a match leaves any result found in an earlier row
                        // unchanged.
                        if(HRStringUtils.isNotEmpty(levelName)){
                            DynamicObject indPerfLevelDyn = norDisruleObj.getDynamicObject("indperflevel");
                            Map<String, String> levelMapByPerfLevelDyn = BizScoreAndLevelUtils.getLevelMapByPerfLevelDyn(indPerfLevelDyn, "levelname", "seq");
                            // The lookup is by level name, so a name missing from indperflevel
                            // gives null.
                            result = levelMapByPerfLevelDyn.get(levelName);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * 按比较符号比较两个分数
     *
     * @param compareSymbol 比较符号
     * @param leftScore     左边分数
     * @param rightScore    右边分数
     * @return 比较结果, 比较符号为空时为 true
     */
    private static boolean levelConvertCompare(String compareSymbol, BigDecimal leftScore, BigDecimal rightScore) {
        // 比较结果
        boolean result = false;
        // 判断比较符号
        if (HRStringUtils.isNotEmpty(compareSymbol) && leftScore != null && rightScore != null) {
            // Only "10" (strictly less) and "20" (less or equal) are recognised; any other code
            // returns false.
            switch (compareSymbol) {
                // <
                case "10":
                    if (leftScore.compareTo(rightScore) < 0) {
                        result = true;
                    }
                    break;
                // <=
                case "20":
                    if (leftScore.compareTo(rightScore) <= 0) {
                        result = true;
                    }
                    break;
                default:
                    break;
            }
        }
        // An empty symbol always returns true, even when a score is null; a set symbol with a null
        // score returns false.
        if (!HRStringUtils.isNotEmpty(compareSymbol)) {
            result = true;
        }
        return result;
    }

    /**
     * 生成校准组正太分布规则的business object
     */
    @SdkDeprecated
    public static List<CalibNorDisRuleBO> generateCalibNorDisRuleBosByNorDisRuleObj(DynamicObject calibGroupObj,
                                                                                    DynamicObject norDisRuleObj,
                                                                                    Map<String, String> levelIdSeqMap,
                                                                                    Map<String, Long> levelSeqCountMap
    ) {
        // Builds one BO per rule ratio entry, in rule order. levelIdSeqMap must be non-null
        // whenever an entry has levels, because it is read directly in the loop below.
        Map<Long, DynamicObject> ratioRuleEntryMap = CalibGroupNordisRuleHelper.getRatioRuleEntryIdObjMapByNordisrule(norDisRuleObj);
        Map<Long, DynamicObject> calibGroupRatioRuleEntryMap = CalibGroupNordisRuleHelper.getCalibGroupRatioRuleEntryMap(calibGroupObj);
        Map<Long, Long> ratioEntryIdCountMap = CalibGroupNordisRuleHelper.getRatioEntryIdCountMap(ratioRuleEntryMap, levelIdSeqMap, levelSeqCountMap);

        List<CalibNorDisRuleBO> result = new ArrayList<>(ratioRuleEntryMap.size());
        AtomicInteger index = new AtomicInteger();
        ratioRuleEntryMap.forEach((ratioRuleEntryId, ratioRuleEntry) -> {
            CalibNorDisRuleBO calibNorDisRuleBo = new CalibNorDisRuleBO();

            // Keyed by level id, not by seq; levels without a seq or without a count are left out.
            Map<String, Integer> levelIdCountMap = new LinkedHashMap<>(16);
            // 多评分等级/指标关联等级
            DynamicObjectCollection mulScoreLevels = ratioRuleEntry.getDynamicObjectCollection("mulscorelevels");
            // Seqs are parsed with Integer.valueOf, so a non-numeric seq throws
            // NumberFormatException.
            List<Integer> perfLevelSeqList = new ArrayList<>(10);
            for (DynamicObject mulScoreLevel : mulScoreLevels) {
                String levelId = String.valueOf(mulScoreLevel.getLong("fbasedataid.id"));
                // 评分等级对应编码
                String seq = levelIdSeqMap.get(levelId);
                // A level with no seq is skipped here but still appears in the id list and the
                // joined name set below.
                if (HRStringUtils.isNotEmpty(seq)) {
                    perfLevelSeqList.add(Integer.valueOf(seq));
                    // 当前评分等级对应的实际人数
                    Long levelSeqCount = levelSeqCountMap.get(seq);
                    if (levelSeqCount != null) {
                        // 多评分等级id与实际人数的map
                        levelIdCountMap.put(levelId, levelSeqCount.intValue());
                    }
                }
            }

            // 多评分等级
            List<String> mulScoreLevelsIds = mulScoreLevels.stream().map(mulScoreLevel -> String.valueOf(mulScoreLevel.getLong("fbasedataid.id")))
                    .collect(Collectors.toList());
            // All level ids of the entry are stored, including ones missing from levelIdSeqMap.
            calibNorDisRuleBo.setMulScoreLevels(mulScoreLevelsIds);
            // 多评分等级名称
            String mulScoreLevelName = mulScoreLevels.stream().map(item -> item.getString("fbasedataid.name")).collect(Collectors.joining("+"));
            calibNorDisRuleBo.setMulScoreLevelsName(mulScoreLevelName);

            // 评分等级编码
            calibNorDisRuleBo.setPerfLevelSeqList(perfLevelSeqList);
            // 多等级对应的等级及人数
            calibNorDisRuleBo.setLevelIdCountMap(levelIdCountMap);
            // 统计类型
            calibNorDisRuleBo.setExpType(ratioRuleEntry.getString("exptype"));
            // 比较符1
            calibNorDisRuleBo.setOpeOne(ratioRuleEntry.getString("opeone"));
            // 比较符2
            calibNorDisRuleBo.setOpeTwo(ratioRuleEntry.getString("opetwo"));

            // Thresholds and expected counts come from the group's saved row for this rule entry;
            // with no such row they keep the BO defaults.
            DynamicObject calibRatioRuleEntry = calibGroupRatioRuleEntryMap.get(ratioRuleEntryId);
            if (calibRatioRuleEntry != null) {
                // 第一操作符的值
                BigDecimal numOne = calibRatioRuleEntry.getBigDecimal("numone");
                // 第二操作符的值
                BigDecimal numTwo = calibRatioRuleEntry.getBigDecimal("numtwo");
                if (numOne != null) {
                    // intValue drops any fraction, so 2.7 becomes 2.
                    calibNorDisRuleBo.setNumOne(numOne.intValue());
                }
                if (numTwo != null) {
                    calibNorDisRuleBo.setNumTwo(numTwo.intValue());
                }
                // 员工数量1
                calibNorDisRuleBo.setEmployeeCountOne(calibRatioRuleEntry.getInt("employeecountone"));
                // 员工数量2
                calibNorDisRuleBo.setEmployeeCountTwo(calibRatioRuleEntry.getInt("employeecounttwo"));
            }

            // 实际员工数量
            Long realEmployeeCount = ratioEntryIdCountMap.get(ratioRuleEntryId);
            // This is the sum from getRatioEntryIdCountMap, so an entry whose levels have no
            // counts gets 0, not null.
            if (realEmployeeCount != null) {
                calibNorDisRuleBo.setRealEmployeeCount(realEmployeeCount.intValue());
            }

            index.getAndIncrement();
            // Results are added in the iteration order of ratioRuleEntryMap, matching the rule's
            // entry order.
            result.add(calibNorDisRuleBo);
        });
        return result;
    }

}
