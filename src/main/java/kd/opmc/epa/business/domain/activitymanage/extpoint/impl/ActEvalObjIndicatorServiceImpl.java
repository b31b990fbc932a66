/*
 * Spreads a total weight of 100 evenly over the indicators of participating basic-indicator areas.
 * It does this for one evaluation object, for an indicator group's area instances, or for every
 * evaluation object of an indicator group. Each path reads the assessment form's numaccuracy and
 * scaletype and divides 100 by the indicator count at that scale. It gives every indicator that
 * share and hands the rounding leftover to one final indicator, so the weights add up to exactly
 * 100. Each area's weight is then set to the sum of its indicators, and the instances are saved;
 * the two group paths share divideWeight and getSumOfTarget.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint.impl;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.GenAreaInstanceEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.indicator.entityservice.IndicatorGroupEntityService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.sdk.opmc.epa.business.extpoint.ActEvalObjIndicatorAvgWeightExtPlugin;
import kd.sdk.opmc.epa.business.extpoint.args.AvgWeightCommonEventArgs;

public class ActEvalObjIndicatorServiceImpl implements ActEvalObjIndicatorAvgWeightExtPlugin{
    /**
     * Loads the evaluation object, keeps its basic-indicator area entries and reloads those
     * instances whose area configuration participates. Only these loaded instances are weighted
     * and then updated, including any with no indicator rows.
     */
    @Override
    public void onAvgWeightForEvalObj(AvgWeightCommonEventArgs args) {
        ActivityEvaluationObjectEntityService objService=new ActivityEvaluationObjectEntityService();
        DynamicObject actEvalObj = objService.queryOne(args.getActEvalObjId());
        Long assessFormId = actEvalObj.getLong("activity.assessform.id");
        // 根据考核方案ID查询考核方案
        AssessFormEntityService assessFormEntityService = new AssessFormEntityService();
        DynamicObject assessForm = assessFormEntityService.queryOne(assessFormId);
        // 考核领域
        DynamicObjectCollection areaEntry = actEvalObj.getDynamicObjectCollection("areaentry");
        // 提取基础指标领域ID
        List<DynamicObject> genAreaInsEntry = areaEntry.stream()
                .filter((areaInfo) ->
                        AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaInfo.getLong("areareg.id")))
                .collect(Collectors.toList());
        // 获取基础指标领域实例ID
        List<Long> genAreaInsIds = genAreaInsEntry.stream().map(areaInfo -> areaInfo.getLong("areains"))
                .collect(Collectors.toList());
        if (!genAreaInsIds.isEmpty()) {
            ObjGenAreaInsEntityService objGenAreaInsService = new ObjGenAreaInsEntityService();
            QFilter genAreaInsFilter = new QFilter("id", QCP.in, genAreaInsIds);
            genAreaInsFilter.and(new QFilter("areaconf.ispartin", QCP.equals, true));
            // Instances whose area config has ispartin false are dropped here, so they are neither
            // counted nor weighted.
            DynamicObject[] objGenAreaInsArr = objGenAreaInsService.loadDynamicObjectArray(new QFilter[]{genAreaInsFilter});

            // Keyed by instance id so the loop below can follow the evaluation object's area
            // order; if an id repeats, the later object is kept.
            Map<Long, DynamicObject> objGenAreaInsMap
                    = Arrays.stream(objGenAreaInsArr).collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity(), (v1, v2) -> v2));
            // 获取基础指标领域指标ID
            ObjGenAreaIndicatorEntityService objGenAreaIndicatorService = new ObjGenAreaIndicatorEntityService();


            List<Long> ispartinInsIds = Arrays.stream(objGenAreaInsArr).map(obj -> obj.getLong("id"))
                    .collect(Collectors.toList());
            QFilter genIndfilter = new QFilter("instanceid", QCP.in, ispartinInsIds);
            // 取指标
            DynamicObject[] genAreaInds = objGenAreaIndicatorService.query(new QFilter[]{genIndfilter});
            // The count comes from a separate indicator query over the participating instance ids,
            // and the average share below divides 100 by it.
            int total = genAreaInds.length; // 指标总数

            // With no indicators there is nothing to share out, and nothing is updated.
            if (total == 0) {
                return;
            }
            // 获取平均权重
            String numAccuracy = assessForm.getString("numaccuracy"); // 权重精度
            String scaleType = assessForm.getString("scaletype"); // 舍入方式

            // Example: 3 indicators with numaccuracy 2 and code 30 give 100 / 3 rounded half up to
            // 33.33. numaccuracy must parse as an integer.
            BigDecimal base_weight = new BigDecimal(100)
                    .divide(new BigDecimal(total), Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType()); // 平均权重
            // Drops by each share as it is handed out, so after the loop it holds the rounding
            // leftover, e.g. 100 − 3 × 33.33 = 0.01.
            BigDecimal remainingWeight = new BigDecimal("100"); // 剩余权重
            // Ends up as the last instance, in the evaluation object's area entry order, that has
            // at least one indicator row; instances missing from the map are skipped.
            DynamicObject LastObjGenAreaIns = null;

            // 设置整体权重、实际权重
            for (Long objGenAreaInsId : genAreaInsIds) {
                DynamicObject objGenAreaIns = objGenAreaInsMap.get(objGenAreaInsId);
                if (ObjectUtils.isEmpty(objGenAreaIns)) {
                    continue;
                }
                // 指标集合
                DynamicObjectCollection objGenAreaIndCol = objGenAreaIns.getDynamicObjectCollection("entryentity");

                BigDecimal areaWeight = new BigDecimal(0);

                if (!objGenAreaIndCol.isEmpty()) {
                    LastObjGenAreaIns = objGenAreaIns;
                    for (DynamicObject objGenAreaInd : objGenAreaIndCol) {
                        objGenAreaInd.set("weight", base_weight);
                        areaWeight = areaWeight.add(base_weight);

                        objGenAreaInd.set("realweight", base_weight);
                        remainingWeight = remainingWeight.subtract(base_weight);
                    }
                    objGenAreaIns.set("areaweight", areaWeight);
                }
            }

            // 剩余权重分配给最后一个有指标的领域中序号最大的指标
            if (LastObjGenAreaIns != null) {
                DynamicObjectCollection objGenAreaIndCol = LastObjGenAreaIns.getDynamicObjectCollection("entryentity");

                // The leftover goes to the row with the highest seq, wherever that row sits in the
                // collection: 33.33 + 0.01 = 33.34, and the area weight rises by 0.01. A negative
                // leftover, from a share rounded upward, lowers that weight instead.
                Optional<DynamicObject> objGenAreaIndOptional = objGenAreaIndCol.stream().max(Comparator.comparingInt(obj -> obj.getInt("seq")));
                if (objGenAreaIndOptional.isPresent()) {
                    DynamicObject objGenAreaInd = objGenAreaIndOptional.get();
                    BigDecimal weight = base_weight.add(remainingWeight);
                    BigDecimal areaWeight = LastObjGenAreaIns.getBigDecimal("areaweight");
                    LastObjGenAreaIns.set("areaweight", areaWeight.add(remainingWeight));
                    objGenAreaInd.set("weight", weight);
                    objGenAreaInd.set("realweight", weight);
                }
            }

            // 更新数据
            objGenAreaInsService.update(objGenAreaInsArr);
        }
    }

    /**
     * Shares out weight over the indicator group's basic-indicator area instances, skipping those
     * whose original area configuration does not participate. It then saves those instances,
     * leaving realweight unchanged.
     */
    @Override
    public void onAvgWeghtForGroup(AvgWeightCommonEventArgs args) {

        IndicatorGroupEntityService indicatorGroupEntityService = new IndicatorGroupEntityService();
        DynamicObject indicGroup = indicatorGroupEntityService.queryOne(args.getIndicatorGroupId());
        /* 考核方案id */
        long assessFormId = indicGroup.getLong("activity.assessform.id");
        AssessFormEntityService assessFormEntityService = new AssessFormEntityService();
        DynamicObject assessForm = assessFormEntityService.queryOne(assessFormId);
        List<Long> areaConfIds = assessForm.getDynamicObjectCollection("areaconfentry").stream().
                filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id")))
                .map(area -> area.getLong("areaconf")).collect(Collectors.toList());
        NormalConfigEntityService normalConfigEntityService = new NormalConfigEntityService();
        // Reads the original configurations of the form's basic-indicator areas; those with
        // ispartin false are left out of the weighting below.
        DynamicObject[] dynamicObjects = normalConfigEntityService.queryOriginalConfByPks(areaConfIds);
        List<Long> notIspartinIds = Arrays.stream(dynamicObjects).filter(area -> !area.getBoolean("ispartin"))
                .map(area -> area.getLong("id")).collect(Collectors.toList());
        // Group entries are matched on area.id and dropped when their areaconf does not
        // participate; the set removes repeated instance ids.
        DynamicObjectCollection entryentity = indicGroup.getDynamicObjectCollection("indareaconfentry");
        // 获取指标组关联所有领域实例
        Set<Long> areaInstanceIds = entryentity.stream().filter(indareaconf -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(indareaconf.getLong("area.id")))
                        .filter(indareaconf -> !notIspartinIds.contains(indareaconf.getLong("areaconf")))
                .map(indareaconf -> indareaconf.getLong("areainstance")).collect(Collectors.toSet());

        // No participating instances means nothing is weighted or saved.
        if (CollectionUtils.isEmpty(areaInstanceIds)) {
            return;
        }

        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        DynamicObject[] genInstCollection = assessActivityApplicationService.queryGenInstance(areaInstanceIds);
        divideWeight(genInstCollection, assessForm, "epa_genareainstance");
        new GenAreaInstanceEntityService().save(genInstCollection);

    }

    /**
     * Returns the per-indicator share of 100 for total indicators, at the form's precision and
     * rounding code. total must be positive, or divide throws ArithmeticException.
     */
    private BigDecimal getSumOfTarget(int total, DynamicObject assessForm) {
        String numAccuracy = assessForm.getString("numaccuracy");
        String scaleType = assessForm.getString("scaletype");
        BigDecimal baseWeight = new BigDecimal(100)
                .divide(new BigDecimal(total), Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType()); // 平均权重
        return baseWeight;
    }

    /**
     * Shares out 100 over every indicator row of the given instances, taken in array order and
     * then row order. Each row gets the rounded average except the last row counted, which takes
     * whatever remains. realweight is also written only when from is epa_genareains_assign.
     */
    private void divideWeight(DynamicObject[] genInstCollection, DynamicObject assessForm, String from) {
        // 指标总数
        List<Integer> collect = Arrays.stream(genInstCollection).map(genInst -> genInst.getDynamicObjectCollection("entryentity").size())
                .collect(Collectors.toList());
        // An empty array gives an empty list, so nothing is changed.
        if (CollectionUtils.isEmpty(collect)) {
            return;
        }
        Integer indSum = collect.stream().reduce(0, (first, second) -> first + second
        );
        // Also guards the division in getSumOfTarget against zero rows.
        if (indSum == 0) {
            return;
        }
        BigDecimal indBaseWeight = getSumOfTarget(indSum, assessForm);
        BigDecimal indRemainWeight = new BigDecimal("100");
        // 1-based position of the current row among all rows of all instances, compared with
        // indSum to spot the last one.
        int count = 1;
        // 平均分配基础指标权重
        for (int i = 0; i < genInstCollection.length; i++) {
            DynamicObject genAreaIns = genInstCollection[i];
            DynamicObjectCollection genAreaIndCol = genAreaIns.getDynamicObjectCollection("entryentity");
            if (genAreaIndCol.isEmpty()) {
                continue;
            }
            for (int j = 0; j < genAreaIndCol.size(); j++) {
                DynamicObject genAreaInd = genAreaIndCol.get(j);
                // 设置最后一个指标的权重
                if (count == indSum) {
                    genAreaInd.set("weight", indRemainWeight);
                    // 接口入口里直接设置平均分配
                    if (from.equals("epa_genareains_assign")) {
                        genAreaInd.set("realweight", indRemainWeight);
                    }
                    break;
                }
                genAreaInd.set("weight", indBaseWeight);
                if (from.equals("epa_genareains_assign")) {
                    genAreaInd.set("realweight", indBaseWeight);
                }
                indRemainWeight = indRemainWeight.subtract(indBaseWeight);
                count++;
            }
        }

        // 设置指标权重和

        for (int i = 0; i < genInstCollection.length; i++) {
            // Area weight is recomputed as the sum of its rows' weights, so area weights across
            // the array add up to 100; an instance with no rows gets 0.
            DynamicObject genAreaIns = genInstCollection[i];
            BigDecimal v = genAreaIns.getDynamicObjectCollection("entryentity").
                    stream().map(genAreaInd -> genAreaInd.getBigDecimal("weight"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            genAreaIns.set("areaweight", v);
        }

    }

    /**
     * For every evaluation object using the indicator group, shares out 100 separately over that
     * object's own participating basic-indicator instances. It then saves all the loaded instances
     * in one call.
     */
    @Override
    public void onAvgWeightForEvalObjByGroup(AvgWeightCommonEventArgs args) {
        ActivityEvaluationObjectDomainService actEvalObjService = new ActivityEvaluationObjectDomainService();

        DynamicObject[] evalObjs = actEvalObjService.queryEvalObjsByIndicGroupId(args.getIndicatorGroupId());
        if (ObjectUtils.isEmpty(evalObjs)) {
            return;
        }

        // The activity, and so the assessment form, comes from the first evaluation object, and
        // its precision and rounding settings apply to every object.
        DynamicObject activityDy = evalObjs[0].getDynamicObject("activity");

        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        DynamicObject assessFormDy = assessActivityApplicationService.queryAssessFormByActId(activityDy.getLong("id"));


        AssessFormEntityService assessFormEntityService = new AssessFormEntityService();
        DynamicObject assessForm = assessFormEntityService.queryAssessFormByPk(assessFormDy.getLong("id"));

        List<Long> areaConfIds = assessForm.getDynamicObjectCollection("areaconfentry").stream().
                filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id")))
                .map(area -> area.getLong("areaconf")).collect(Collectors.toList());
        NormalConfigEntityService normalConfigEntityService = new NormalConfigEntityService();
        DynamicObject[] dynamicObjects = normalConfigEntityService.queryOriginalConfByPks(areaConfIds);
        // 不参与评估的领域配置
        List<Long> notIspartinIds = Arrays.stream(dynamicObjects).filter(area -> !area.getBoolean("ispartin"))
                .map(area -> area.getLong("id")).collect(Collectors.toList());
        // Maps each evaluation object id to its participating basic-indicator instance ids;
        // objects with none are left out.
        Map<Long, Set<Long>> evalObjSetMap = new HashMap<>(16);
        for (int i = 0; i < evalObjs.length; i++) {
            DynamicObjectCollection entryentity = evalObjs[i].getDynamicObjectCollection("areaentry");
            Set<Long> areaInstanceIds = entryentity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id")))
                    .filter(area -> !notIspartinIds.contains(area.getLong("areaconf")))
                    .map(area -> area.getLong("areains")).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(areaInstanceIds)) {
                continue;
            }
            evalObjSetMap.put(evalObjs[i].getLong("id"), areaInstanceIds);
        }

        // All instances are loaded in one query and then split per object below, so each object's
        // indicators add up to 100 on their own.
        Set<Long> allSetValues = evalObjSetMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        DynamicObject[] objGenInstances = assessActivityApplicationService.queryObjGenInstance(allSetValues);

        for (Map.Entry<Long, Set<Long>> entry : evalObjSetMap.entrySet()) {
            Set<Long> areaInstanceIds = entry.getValue();
            // Filters the shared array, so the very objects changed here are the ones saved after
            // the loop.
            DynamicObject[] objGenInstanceArr = Arrays.stream(objGenInstances)
                    .filter(obj -> areaInstanceIds.contains(obj.getLong("id")))
                    .toArray(DynamicObject[]::new);
            // Passing epa_genareains_assign makes divideWeight set realweight equal to weight.
            divideWeight(objGenInstanceArr, assessForm, "epa_genareains_assign");

        }
        new GenAreaInstanceEntityService().save(objGenInstances);

    }
}
