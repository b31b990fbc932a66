/*
 * Application-layer entry point for the evaluation objects of an activity (epa_actevalobj). It
 * reads objects, their assessment form and the names of their people, and it computes the weight
 * and score sums and the checks that the formulation start, the unified distribution and the batch
 * submit of indicators run before they start or submit an object. Updating weights and scores,
 * reading objects by activity and spreading indicator weights are passed on.
 *
 * The sums are taken over an object's normal indicator areas: the areaentry rows whose areareg is
 * NORM_INDCTR_AREA_PK, each pointing at an instance of epa_objgenareains (areaweight, areascore and
 * the indicator rows of entryentity with weight and indctrscore), as the domain service keeps them.
 * The area caption in messages is the areacustname of the area configuration (epa_normalconf), and
 * an area is under forced control when that configuration has isforcedcontrol set. An area weight
 * or score counts as 0 when empty.
 *
 * Values: the code leaves the keys of the must-input map of an indicator submit open; they are
 * taken as area configuration ids (as text), each with the indicator fields that must be filled in
 * that area, since the map is shared by every object of the batch and all objects of an activity
 * share their area configurations.
 */
package kd.opmc.epa.business.application.service.activitymanage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.extpoint.impl.ActEvalObjIndicatorServiceImpl;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AssFormatEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.pbs.common.constants.NodeTypeConstants;
import kd.sdk.opmc.epa.business.extpoint.ActEvalObjIndicatorAvgWeightExtPlugin;
import kd.sdk.opmc.epa.business.extpoint.args.AvgWeightCommonEventArgs;

/**
 * Most checks work in two steps: a caller loads the normal area instances of its objects once
 * through queryEvaluationGenAreaInstance, then passes that id-to-instance map to the sum and check
 * methods. Those methods walk each object's normal areaentry rows, look up each row's instance and
 * add up area or indicator values. The check methods return maps that hold only the failing
 * objects, keyed by evaluation object id, so an object absent from a map has passed.
 * checkSubmitIndicator chains these checks for one object and turns each failure into a localized
 * message. The forced-control, must-input and area-name checks load what they need themselves, and
 * the class keeps no state beyond its constants.
 */
public class ActivityEvaluationObjectApplicationService {

    /**
     * Percentage base: weight totals are compared against 100, and it is the lower bound of every
     * weight-ratio range checked in this class.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * Collection of indicator rows inside an area instance; indicatorSum and checkMustInput both
     * iterate it.
     */
    private static final String ENTRY = "entryentity";

    /**
     * Area-level weight field, paired with the indicator field weight for weighting forms.
     */
    private static final String AREA_WEIGHT = "areaweight";

    /**
     * Area-level score field, paired with the indicator field indctrscore for adding forms.
     */
    private static final String AREA_SCORE = "areascore";

    // ---------------------------------------------------------------- reads

    public DynamicObject[] queryEvaluationObjectByActId(Long activityId) {
        // Fixed field list for callers that only need the file, file version, employee, group and
        // status of each object.
        return new ActivityEvaluationObjectDomainService().queryActivityEvaluationObjectActivityId(
                "id, perffile, perffilev, employee, assgroup, assessstaus", activityId);
    }

    /**
     * Same query with a field list chosen by the caller.
     */
    public DynamicObject[] queryActivityEvaluationObjectActivityId(String selectFields, Long activityId) {
        return new ActivityEvaluationObjectDomainService().queryActivityEvaluationObjectActivityId(selectFields, activityId);
    }

    public DynamicObject[] loadDynamicObjectArray(List<Long> evalObjIds) {
        // The list is copied into a Long array for the domain service; a null list throws
        // NullPointerException here.
        return new ActivityEvaluationObjectDomainService().loadDynamicObjectArray(evalObjIds.toArray(new Long[0]));
    }

    public DynamicObject[] queryById(String selectFields, List<Long> evalObjIds) {
        // Only the named fields are read, so callers must name every field they later get,
        // including nested ones such as employee.name.
        QFilter idFilter = new QFilter("id", QCP.in, evalObjIds);
        return new ActivityEvaluationObjectEntityService().query(selectFields, new QFilter[]{idFilter});
    }

    /**
     * 评估对象的制定流程及其实例
     */
    public DynamicObject queryEvaluatedObj(long evalObjId) {
        // queryOne reads the object by primary key with only its id, its formulation flow and its
        // flow instance.
        return new ActivityEvaluationObjectEntityService().queryOne("id, formulateflow, formulateflowins", evalObjId);
    }

    public DynamicObject queryAssessForm(long assessFormId) {
        return new AssessFormEntityService().queryAssessFormByPk(assessFormId);
    }

    /**
     * 一般指标区域实例
     */
    public DynamicObject getObjGenAreaIns(Long areaInsId) {
        // Loads the whole instance, including its indicator rows, by primary key.
        return new ObjGenAreaInsEntityService().loadSingle(areaInsId);
    }

    /**
     * 评估对象id - “姓名 工号”
     */
    public Map<Long, String> getPersonNameAndNumberByIds(List<Long> evalObjIds) {
        // Only the employee's name and number are read through the reference. Each value is name,
        // one space, then number: name A with number 1001 gives "A 1001". String concatenation
        // prints a null part as the text null.
        DynamicObject[] evalObjs = queryById("id, employee.name, employee.empnumber", evalObjIds);
        Map<Long, String> nameAndNumberMap = new HashMap<>(evalObjs.length);
        for (DynamicObject evalObj : evalObjs) {
            nameAndNumberMap.put(evalObj.getLong("id"),
                    evalObj.getString("employee.name") + " " + evalObj.getString("employee.empnumber"));
        }
        return nameAndNumberMap;
    }

    /**
     * 绩效档案id - 该档案在同一期间已参与的评估活动
     */
    public Map<Long, DynamicObject> queryExistEvalObjectByPerfIds(String period, List<Long> perfFileIds) {
        Map<Long, DynamicObject> existMap = new HashMap<>(16);
        // A null or empty list returns an empty mutable map without any query.
        if (perfFileIds == null || perfFileIds.isEmpty()) {
            return existMap;
        }
        // Every evaluation object of these files is read regardless of period; the period filter
        // is applied afterwards to their activities.
        DynamicObject[] evalObjs = new ActivityEvaluationObjectEntityService().query("id, perffile, activity",
                new QFilter[]{new QFilter("perffile", QCP.in, perfFileIds)});
        // distinct keeps each activity id once, since many files can share an activity.
        List<Long> activityIds = Arrays.stream(evalObjs).map(obj -> obj.getLong("activity.id")).distinct()
                .collect(Collectors.toList());
        DynamicObject[] activities = new AssessActivityEntityService().query("id, name, period",
                new QFilter[]{new QFilter("id", QCP.in, activityIds)});
        // Only activities whose period equals the given period are kept. The toMap merge keeps the
        // later of two equal ids instead of throwing IllegalStateException.
        Map<Long, DynamicObject> activityMap = Arrays.stream(activities)
                .filter(activity -> HRStringUtils.equals(period, activity.getString("period")))
                .collect(Collectors.toMap(activity -> activity.getLong("id"), Function.identity(), (v1, v2) -> v2));
        // When a file took part in several activities of the same period, the object read last
        // overwrites the earlier ones, so each file maps to one activity.
        for (DynamicObject evalObj : evalObjs) {
            DynamicObject activity = activityMap.get(evalObj.getLong("activity.id"));
            if (activity != null) {
                existMap.put(evalObj.getLong("perffile.id"), activity);
            }
        }
        return existMap;
    }

    // ---------------------------------------------------------------- updates

    public void batchUpdateWeightAndIndctrScore(List<Long> evalObjIds) {
        new ActivityEvaluationObjectDomainService().batchUpdateWeightAndIndctrScore(evalObjIds);
    }

    public void updateWeightAndIndctrScore(Long evalObjId) {
        // The single-object update goes through the batch method with a one-element immutable
        // list.
        new ActivityEvaluationObjectDomainService().batchUpdateWeightAndIndctrScore(Collections.singletonList(evalObjId));
    }

    /**
     * 评估对象普通指标区的指标平均分配权重，经由平均权重扩展点（默认实现 ActEvalObjIndicatorServiceImpl）
     */
    public void averageIndicatorWeight(Long evalObjId) {
        AvgWeightCommonEventArgs args = new AvgWeightCommonEventArgs();
        args.setActEvalObjId(evalObjId);
        // The proxy is built with ActEvalObjIndicatorServiceImpl as the default implementation,
        // the extension interface and the key of its averaging method.
        HRPluginProxy<ActEvalObjIndicatorAvgWeightExtPlugin> proxy = HRPlugInProxyFactory.create(
                new ActEvalObjIndicatorServiceImpl(), ActEvalObjIndicatorAvgWeightExtPlugin.class,
                "kd.sdk.opmc.epa.business.extpoint.ActEvalObjIndicatorAvgWeightExtPlugin#onAvgWeightForEvalObj", null);
        // The lambda returns null because no result of the call is used here; the object id
        // travels only in args.
        proxy.callReplaceIfPresent(plugin -> {
            plugin.onAvgWeightForEvalObj(args);
            return null;
        });
    }

    // ---------------------------------------------------------------- sums and checks

    /**
     * 一般指标区域实例：实例id - 实例
     */
    public Map<Long, DynamicObject> queryEvaluationGenAreaInstance(List<DynamicObject> evalObjs) {
        // Instance ids come only from normal indicator area rows and are deduplicated across all
        // objects, so one query serves the whole batch.
        List<Long> areaInsIds = evalObjs.stream()
                .flatMap(evalObj -> normalAreaRows(evalObj).stream())
                .map(areaRow -> areaRow.getLong("areains")).distinct().collect(Collectors.toList());
        // No normal areas at all: an empty map is returned and nothing is queried.
        if (areaInsIds.isEmpty()) {
            return new HashMap<>(0);
        }
        // Only the fields the sum and check methods read are loaded: area score and weight, plus
        // indicator score, weight and realweight. Other indicator fields are absent, which is why
        // checkMustInput loads full instances instead.
        DynamicObject[] areaInsArr = new ObjGenAreaInsEntityService().query(
                "id, areaconf, areascore, areaweight, forcedtype, entryentity.indctrscore, entryentity.weight, entryentity.realweight",
                new QFilter[]{new QFilter("id", QCP.in, areaInsIds)});
        // If an id repeats, the toMap merge keeps the later instance.
        return Arrays.stream(areaInsArr).collect(Collectors.toMap(ins -> ins.getLong("id"), Function.identity(), (v1, v2) -> v2));
    }

    /**
     * 评估对象所有一般指标的权重（weight）或分值（indctrscore）之和
     */
    public Map<Long, BigDecimal> getNormalAreaSumMap(DynamicObject[] evalObjs, Map<Long, DynamicObject> areaInstanceMap, String target) {
        // Every object gets an entry, with sum 0 when it has no normal areas. target names the
        // indicator field, weight or indctrscore. Example: one area with indicator weights 30 and
        // 20 plus another with 50 gives 100.
        Map<Long, BigDecimal> sumMap = new HashMap<>(evalObjs.length);
        for (DynamicObject evalObj : evalObjs) {
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject areaIns : normalAreaInstances(evalObj, areaInstanceMap)) {
                sum = sum.add(indicatorSum(areaIns, target));
            }
            sumMap.put(evalObj.getLong("id"), sum);
        }
        return sumMap;
    }

    /**
     * 评估对象一般指标区域的区域权重之和
     */
    public Map<Long, BigDecimal> getNormalAreaWeightSumMap(DynamicObject[] evalObjs, Map<Long, DynamicObject> areaInstanceMap) {
        Map<Long, BigDecimal> sumMap = new HashMap<>(evalObjs.length);
        for (DynamicObject evalObj : evalObjs) {
            // Adds areaweight over the object's normal area instances; rows whose instance is
            // missing from the map are left out by normalAreaInstances.
            sumMap.put(evalObj.getLong("id"), areaValueSum(normalAreaInstances(evalObj, areaInstanceMap), AREA_WEIGHT));
        }
        return sumMap;
    }

    /**
     * 区域中指标权重（分值）之和大于区域权重（分值）的评估对象：评估对象id - 第一个这样的区域实例id
     */
    public Map<Long, Long> getNormalAreaSumGtMap(DynamicObject[] evalObjs, Map<Long, DynamicObject> areaInstanceMap, String assFormat) {
        return areaAgainstIndicatorsMap(evalObjs, areaInstanceMap, assFormat, true);
    }

    /**
     * 区域中指标权重（分值）之和不等于区域权重（分值）的评估对象：评估对象id - 第一个这样的区域实例id
     */
    public Map<Long, Long> getAreaSumNotEqMap(DynamicObject[] evalObjs, Map<Long, DynamicObject> areaInstanceMap, String assFormat) {
        return areaAgainstIndicatorsMap(evalObjs, areaInstanceMap, assFormat, false);
    }

    private Map<Long, Long> areaAgainstIndicatorsMap(DynamicObject[] evalObjs, Map<Long, DynamicObject> areaInstanceMap,
                                                     String assFormat, boolean onlyGreater) {
        Map<Long, Long> failMap = new HashMap<>(16);
        // fields[0] is the area field and fields[1] the indicator field; a scoring way other than
        // weighting or adding yields no failures at all.
        String[] fields = areaAndIndicatorField(assFormat);
        if (fields == null) {
            return failMap;
        }
        for (DynamicObject evalObj : evalObjs) {
            for (DynamicObject areaIns : normalAreaInstances(evalObj, areaInstanceMap)) {
                // Example: indicator weights 40 and 30 sum to 70, against area weight 60 that
                // gives cmp 1, a failure in both modes. 60 against 60 passes both modes, and 50
                // against 60 fails only the not-equal mode.
                int cmp = indicatorSum(areaIns, fields[1]).compareTo(nvl(areaIns.getBigDecimal(fields[0])));
                if (onlyGreater ? cmp > 0 : cmp != 0) {
                    // Only the first failing area of an object is recorded; break ends the scan so
                    // later areas cannot overwrite it.
                    failMap.put(evalObj.getLong("id"), areaIns.getLong("id"));
                    break;
                }
            }
        }
        return failMap;
    }

    /**
     * 区域权重（分值）都大于0时，区域权重（分值）之和须等于compareVal：不等的评估对象id - 区域之和
     */
    public Map<Long, BigDecimal> getAreaScoreNotEqMap(DynamicObject[] evalObjs, BigDecimal compareVal,
                                                      Map<Long, DynamicObject> areaInstanceMap, String assFormat) {
        Map<Long, BigDecimal> failMap = new HashMap<>(16);
        // A scoring way other than weighting or adding yields an empty map.
        String[] fields = areaAndIndicatorField(assFormat);
        if (fields == null) {
            return failMap;
        }
        for (DynamicObject evalObj : evalObjs) {
            List<DynamicObject> areaInsList = normalAreaInstances(evalObj, areaInstanceMap);
            // Objects with no normal areas, or with any area value empty or 0, are skipped and
            // never fail. Example: area weights 60 and 50 sum to 110, a failure when compareVal is
            // 100.
            if (allAboveZero(areaInsList, fields[0])) {
                BigDecimal sum = areaValueSum(areaInsList, fields[0]);
                // compareTo ignores scale, so a sum of 100.00 equals a compareVal of 100.
                if (sum.compareTo(compareVal) != 0) {
                    failMap.put(evalObj.getLong("id"), sum);
                }
            }
        }
        return failMap;
    }

    /**
     * 区域权重全部大于0时，区域累计权重须在100与最高比例之间：不在的评估对象id - 区域之和
     */
    public Map<Long, BigDecimal> getAreaValLargeMap(DynamicObject[] evalObjs, String field, BigDecimal limitMax,
                                                    Map<Long, DynamicObject> areaInstanceMap) {
        Map<Long, BigDecimal> failMap = new HashMap<>(16);
        for (DynamicObject evalObj : evalObjs) {
            List<DynamicObject> areaInsList = normalAreaInstances(evalObj, areaInstanceMap);
            if (allAboveZero(areaInsList, field)) {
                BigDecimal sum = areaValueSum(areaInsList, field);
                // The range includes both ends: with limitMax 120, sums of 100 and 120 pass, while
                // 99 and 121 fail.
                if (sum.compareTo(HUNDRED) < 0 || sum.compareTo(limitMax) > 0) {
                    failMap.put(evalObj.getLong("id"), sum);
                }
            }
        }
        return failMap;
    }

    /**
     * 存在强控且值为0的区域时，区域之和须等于limit：评估对象id - 是否不满足
     */
    public Map<Long, Boolean> checkForcedControlZeroMap(DynamicObject[] evalObjs, String field, BigDecimal limit) {
        // True when the object has a forced-control area at 0 and its area sum differs from limit.
        return forcedControlZeroMap(evalObjs, field, sum -> sum.compareTo(limit) != 0);
    }

    /**
     * 存在强控且区域权重为0的区域时，区域累计权重须在100与最高比例之间：评估对象id - 是否不满足
     */
    public Map<Long, Boolean> checkOutWeightForcedControlZeroMap(DynamicObject[] evalObjs, String field, BigDecimal limitMax) {
        // Same inclusive range as getAreaValLargeMap, applied only when a forced-control area is
        // at 0.
        return forcedControlZeroMap(evalObjs, field, sum -> sum.compareTo(HUNDRED) < 0 || sum.compareTo(limitMax) > 0);
    }

    private Map<Long, Boolean> forcedControlZeroMap(DynamicObject[] evalObjs, String field, Function<BigDecimal, Boolean> isOut) {
        // Unlike the other checks, this one loads area instances and configurations itself on each
        // call. It reads field from instances loaded by queryEvaluationGenAreaInstance, which hold
        // only areaweight and areascore at area level.
        Map<Long, DynamicObject> areaInstanceMap = queryEvaluationGenAreaInstance(Arrays.asList(evalObjs));
        Map<Long, DynamicObject> confMap = normalConfMap(evalObjs);
        Map<Long, Boolean> resultMap = new HashMap<>(evalObjs.length);
        for (DynamicObject evalObj : evalObjs) {
            boolean hasForcedZero = false;
            List<DynamicObject> areaInsList = new ArrayList<>(4);
            for (DynamicObject areaRow : normalAreaRows(evalObj)) {
                DynamicObject areaIns = areaInstanceMap.get(areaRow.getLong("areains"));
                if (areaIns == null) {
                    // Rows without a loaded instance are left out of both the trigger and the sum.
                    continue;
                }
                areaInsList.add(areaIns);
                DynamicObject conf = confMap.get(areaRow.getLong("areaconf"));
                // An area without a loaded configuration counts as not forced, and an empty value
                // counts as 0.
                if (conf != null && conf.getBoolean("isforcedcontrol") && nvl(areaIns.getBigDecimal(field)).signum() == 0) {
                    hasForcedZero = true;
                }
            }
            // The sum covers every normal area, not only the forced ones. Example: a forced area
            // at 0 plus areas at 70 and 20 sums to 90, so the entry is true for limit 100. False
            // means either no forced area at 0 or a sum in range.
            resultMap.put(evalObj.getLong("id"), hasForcedZero && isOut.apply(areaValueSum(areaInsList, field)));
        }
        return resultMap;
    }

    /**
     * 区域中指标权重之和超过100%的区域名称，以“、”分隔
     */
    public StringBuilder validateAreaIndWeightLeq(Map<Long, DynamicObject> areaInstanceMap, DynamicObject evalObj) {
        return areaNamesOfIndicatorWeight(areaInstanceMap, evalObj, true);
    }

    /**
     * 区域中指标权重之和不等于100%的区域名称，以“、”分隔
     */
    public StringBuilder validateAreaIndWeightEq(Map<Long, DynamicObject> areaInstanceMap, DynamicObject evalObj) {
        return areaNamesOfIndicatorWeight(areaInstanceMap, evalObj, false);
    }

    private StringBuilder areaNamesOfIndicatorWeight(Map<Long, DynamicObject> areaInstanceMap, DynamicObject evalObj,
                                                     boolean onlyGreater) {
        // Configurations are loaded only for this one object, to name its failing areas.
        Map<Long, DynamicObject> confMap = normalConfMap(new DynamicObject[]{evalObj});
        StringBuilder failArea = new StringBuilder();
        for (DynamicObject areaRow : normalAreaRows(evalObj)) {
            DynamicObject areaIns = areaInstanceMap.get(areaRow.getLong("areains"));
            if (areaIns == null) {
                continue;
            }
            // Indicator weights are always compared with 100, whatever the form's scoring way; the
            // area's own weight plays no part here.
            int cmp = indicatorSum(areaIns, "weight").compareTo(HUNDRED);
            if (onlyGreater ? cmp > 0 : cmp != 0) {
                // The separator goes only between names, never before the first.
                if (failArea.length() > 0) {
                    failArea.append("、");
                }
                DynamicObject conf = confMap.get(areaRow.getLong("areaconf"));
                // An area without a loaded configuration contributes an empty caption.
                failArea.append(conf == null ? "" : conf.getString("areacustname"));
            }
        }
        return failArea;
    }

    /**
     * 必填项是否有未填：true when an indicator of the object misses a field that indicatorMustInputMap
     * requires for its area. An indicator audit node whose reviewer may not edit fills nothing, so it
     * misses nothing.
     */
    public boolean checkMustInput(long evalObjId, DynamicObject[] evalObjs, Map<String, List<String>> indicatorMustInputMap,
                                  long currentNode, Long typeId, boolean canEdit) {
        // With no required fields configured, nothing can be missing.
        if (indicatorMustInputMap == null || indicatorMustInputMap.isEmpty()) {
            return false;
        }
        // The exemption needs a non-zero currentNode, a node type equal to indicator audit and
        // canEdit false; in every other case the fields are checked.
        if (currentNode != 0L && NodeTypeConstants.INDICATOR_AUDIT.equals(typeId) && !canEdit) {
            return false;
        }
        // An id that matches no object in evalObjs counts as nothing missing.
        DynamicObject evalObj = findEvalObj(evalObjId, evalObjs);
        if (evalObj == null) {
            return false;
        }
        // Full instances are loaded so that any field named in the must-input lists can be read
        // from the indicator rows.
        Map<Long, DynamicObject> areaInstanceMap = queryEvaluationGenAreaInstanceFull(evalObj);
        for (DynamicObject areaRow : normalAreaRows(evalObj)) {
            // The key is the area configuration id as decimal text: configuration 123 looks up
            // "123". Areas with no list are not checked.
            List<String> mustFields = indicatorMustInputMap.get(String.valueOf(areaRow.getLong("areaconf")));
            DynamicObject areaIns = areaInstanceMap.get(areaRow.getLong("areains"));
            if (mustFields == null || areaIns == null) {
                continue;
            }
            for (DynamicObject indicator : areaIns.getDynamicObjectCollection(ENTRY)) {
                for (String field : mustFields) {
                    Object value = indicator.get(field);
                    // A missing value or one whose text is blank counts as unfilled, so a number 0
                    // counts as filled. The first unfilled field returns true at once.
                    if (value == null || HRStringUtils.isBlank(value.toString())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private Map<Long, DynamicObject> queryEvaluationGenAreaInstanceFull(DynamicObject evalObj) {
        // Ids are not deduplicated here; repeated ids collapse in the toMap merge.
        List<Long> areaInsIds = normalAreaRows(evalObj).stream().map(row -> row.getLong("areains")).collect(Collectors.toList());
        if (areaInsIds.isEmpty()) {
            return new HashMap<>(0);
        }
        return Arrays.stream(new ObjGenAreaInsEntityService().loadDynamicObjectArray(areaInsIds.toArray()))
                .collect(Collectors.toMap(ins -> ins.getLong("id"), Function.identity(), (v1, v2) -> v2));
    }

    /**
     * 提交前的指标规则校验，每条不满足的规则一条提示. Weighting forms: under the weight-ratio limit the
     * area weights must add up to between 100 and the form's highest ratio; under the per-area rule
     * each area's indicator weights must add up to 100; otherwise all indicator weights must add up to
     * 100 and no area's indicators may outweigh the area. Adding forms: the indicator scores must add
     * up to at least the score system's highest score and at most the form's upper limit (that score
     * when the form may not exceed it), and no area's indicators may outscore the area.
     */
    public List<String> checkSubmitIndicator(long evalObjId, DynamicObject[] evalObjs, DynamicObject assessForm) {
        List<String> msgList = new ArrayList<>(4);
        DynamicObject evalObj = findEvalObj(evalObjId, evalObjs);
        // No matching object or no form: no messages.
        if (evalObj == null || assessForm == null) {
            return msgList;
        }
        String name = evalObj.getString("employee.name");
        String number = evalObj.getString("employee.empnumber");
        // scorecalcway selects the weighting rules or the adding rules; any other value gives no
        // messages.
        String assFormat = assessForm.getString("scorecalcway");
        DynamicObject[] objArr = new DynamicObject[]{evalObj};
        Map<Long, DynamicObject> areaInstanceMap = queryEvaluationGenAreaInstance(Arrays.asList(objArr));
        // An object without any loaded normal area instance skips every rule.
        if (normalAreaInstances(evalObj, areaInstanceMap).isEmpty()) {
            return msgList;
        }
        if (HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode())) {
            // Per-area control needs areaweightctrl "10" and indweightctrl "20". It chooses the
            // per-area rule over the overall rule, and it also switches off the
            // indicator-over-area check below.
            boolean isIndWeightCtrl = HRStringUtils.equals(assessForm.getString("areaweightctrl"), "10")
                    && HRStringUtils.equals(assessForm.getString("indweightctrl"), "20");
            // The three sum rules exclude one another, with the weight-ratio limit first, so at
            // most one of these three messages is added.
            if (EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(assessForm.getString("evasumlimit"))) {
                // An empty highest ratio falls back to 100, which narrows the range to exactly
                // 100.
                BigDecimal limitMax = assessForm.getBigDecimal("limitmaxratio") == null ? HUNDRED : assessForm.getBigDecimal("limitmaxratio");
                // The map always holds this id, because evalObj was found by it and is the only
                // object in objArr.
                BigDecimal areaWeightSum = getNormalAreaWeightSumMap(objArr, areaInstanceMap).get(evalObjId);
                if (areaWeightSum.compareTo(HUNDRED) < 0 || areaWeightSum.compareTo(limitMax) > 0) {
                    msgList.add(ResManager.loadKDString("{0}（{1}）：“区域累计权重”需小于等于“评估表单指定权重限制最高比例”：{2}%，大于等于100%。",
                            "ActivityEvaluationObjectApplicationService_0", "opmc-epa-business", name, number, limitMax));
                }
            } else if (isIndWeightCtrl) {
                StringBuilder failArea = validateAreaIndWeightEq(areaInstanceMap, evalObj);
                if (failArea.length() > 0) {
                    msgList.add(ResManager.loadKDString("{0}（{1}）：区域“{2}”的指标权重之和须等于100%。",
                            "ActivityEvaluationObjectApplicationService_1", "opmc-epa-business", name, number, failArea.toString()));
                }
            } else if (getNormalAreaSumMap(objArr, areaInstanceMap, "weight").get(evalObjId).compareTo(HUNDRED) != 0) {
                msgList.add(ResManager.loadKDString("{0}（{1}）：表单中所有指标“权重”之和须等于100%。",
                        "ActivityEvaluationObjectApplicationService_2", "opmc-epa-business", name, number));
            }
            // This runs after whichever sum rule applied, so one object can get two messages.
            if (!isIndWeightCtrl && getNormalAreaSumGtMap(objArr, areaInstanceMap, assFormat).containsKey(evalObjId)) {
                msgList.add(ResManager.loadKDString("{0}（{1}）：区域中指标“权重”之和须小于或等于区域“权重”。",
                        "ActivityEvaluationObjectApplicationService_3", "opmc-epa-business", name, number));
            }
        } else if (HRStringUtils.equals(assFormat, AssFormatEnum.ADD_NEWER.getCode())) {
            // An empty highest score counts as 0.
            BigDecimal maxScore = nvl(assessForm.getBigDecimal("scoresystem.maxscore"));
            // When exceeding is allowed the upper bound is limitmaxscore, 0 when empty; otherwise
            // the range is exactly maxScore. Example: maxScore 100 with limitmaxscore 120 allowed
            // lets sums from 100 to 120 pass.
            BigDecimal upperScore = assessForm.getBoolean("allowexceedupper") ? nvl(assessForm.getBigDecimal("limitmaxscore")) : maxScore;
            BigDecimal scoreSum = getNormalAreaSumMap(objArr, areaInstanceMap, "indctrscore").get(evalObjId);
            if (scoreSum.compareTo(maxScore) < 0 || scoreSum.compareTo(upperScore) > 0) {
                msgList.add(ResManager.loadKDString("{0}（{1}）：表单中所有指标“分值”之和应等于分制的“基准最高分”。",
                        "ActivityEvaluationObjectApplicationService_4", "opmc-epa-business", name, number));
            }
            if (getNormalAreaSumGtMap(objArr, areaInstanceMap, assFormat).containsKey(evalObjId)) {
                msgList.add(ResManager.loadKDString("{0}（{1}）：区域中指标“分值”之和应小于或等于区域“分值”。",
                        "ActivityEvaluationObjectApplicationService_5", "opmc-epa-business", name, number));
            }
        }
        return msgList;
    }

    // ---------------------------------------------------------------- helpers

    private static DynamicObject findEvalObj(long evalObjId, DynamicObject[] evalObjs) {
        // A null array gives null, and the first object with a matching id wins.
        return evalObjs == null ? null : Arrays.stream(evalObjs).filter(obj -> obj.getLong("id") == evalObjId)
                .findFirst().orElse(null);
    }

    private static List<DynamicObject> normalAreaRows(DynamicObject evalObj) {
        DynamicObjectCollection areaEntry = evalObj.getDynamicObjectCollection("areaentry");
        // Normal areas are the rows whose area register id equals NORM_INDCTR_AREA_PK; every sum
        // and check in this class ignores other area types.
        return areaEntry.stream().filter(row -> AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(row.getLong("areareg.id")))
                .collect(Collectors.toList());
    }

    private static List<DynamicObject> normalAreaInstances(DynamicObject evalObj, Map<Long, DynamicObject> areaInstanceMap) {
        // Row order is kept and rows whose instance is absent from the map are dropped, so a
        // partly loaded map shrinks the sums.
        return normalAreaRows(evalObj).stream().map(row -> areaInstanceMap.get(row.getLong("areains")))
                .filter(ins -> ins != null).collect(Collectors.toList());
    }

    private static Map<Long, DynamicObject> normalConfMap(DynamicObject[] evalObjs) {
        // Configuration ids are deduplicated across all objects and loaded in full in one call.
        List<Long> confIds = Arrays.stream(evalObjs).flatMap(obj -> normalAreaRows(obj).stream())
                .map(row -> row.getLong("areaconf")).distinct().collect(Collectors.toList());
        if (confIds.isEmpty()) {
            return new HashMap<>(0);
        }
        return Arrays.stream(new NormalConfigEntityService().loadDynamicObjectArray(confIds.toArray()))
                .collect(Collectors.toMap(conf -> conf.getLong("id"), Function.identity(), (v1, v2) -> v2));
    }

    /**
     * 区域字段与指标字段：权重制为 areaweight / weight，累分制为 areascore / indctrscore
     */
    private static String[] areaAndIndicatorField(String assFormat) {
        // Other scoring ways return null, which callers treat as nothing to check.
        if (HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode())) {
            return new String[]{AREA_WEIGHT, "weight"};
        } else if (HRStringUtils.equals(assFormat, AssFormatEnum.ADD_NEWER.getCode())) {
            return new String[]{AREA_SCORE, "indctrscore"};
        }
        return null;
    }

    /**
     * Empty indicator values count as 0, so an area with no indicator rows sums to 0.
     */
    private static BigDecimal indicatorSum(DynamicObject areaIns, String field) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject indicator : areaIns.getDynamicObjectCollection(ENTRY)) {
            sum = sum.add(nvl(indicator.getBigDecimal(field)));
        }
        return sum;
    }

    private static BigDecimal areaValueSum(List<DynamicObject> areaInsList, String field) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject areaIns : areaInsList) {
            sum = sum.add(nvl(areaIns.getBigDecimal(field)));
        }
        return sum;
    }

    private static boolean allAboveZero(List<DynamicObject> areaInsList, String field) {
        // An empty list gives false, so objects without areas skip the checks that rely on it.
        return !areaInsList.isEmpty() && areaInsList.stream().allMatch(ins -> nvl(ins.getBigDecimal(field)).signum() > 0);
    }

    private static BigDecimal nvl(BigDecimal value) {
        // Maps an empty value to 0 so sums and comparisons never meet null.
        return value == null ? BigDecimal.ZERO : value;
    }
}
