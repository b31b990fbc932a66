/*
 * Works out score bounds for one activity evaluation object by walking from the object to its
 * activity, the activity's assessment form and the form's score system, then to the area rules and
 * area instances listed in the object's area entries. Area entries are split by registration id
 * into general indicator areas and plus/minus areas; other area types are ignored by the score
 * math. getInputScoreMap totals manually input indicator scores, their benchmarks, an adjustment
 * cap and the area-based min/max. getScoreRangeMap derives the total range from the form's
 * sum-limit setting alone. isOnlySelfDefineArea depends on isHasTargetFormulate reading the
 * object's performance workflow. No state is shared between calls: every method re-queries by id
 * and creates its entity services per call.
 */
package kd.opmc.epa.business.domain.evaluating.service;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.business.utils.ActivityNoEvalCalUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.IndWeightCtrlEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.ScoreSystemEntityService;

/**
 * Stateless: it holds no fields, so one instance can serve any number of evaluation objects and
 * calls in any order.
 */
public class ActEvalObjDetailDomainService {

    /**
     * 获取规则计算考核含分区域的上限、下限 及 手动录入指标的实得、基准
     * @param actEvalObjId
     * @return Map<String,BigDecimal>
     * maxScoreWithArea-上限得分 ： minScoreWithArea-下限得分 ： inputIndicatorScore-手动录入指标实得分和 ：inputIndSumScore-手动录入指标基准分和 ：adjustScoreMax-指标调整上限
     */
    public Map<String,BigDecimal> getInputScoreMap(Long actEvalObjId){
        // Accumulators for the result; maxScore grows from zero, while minScore is replaced below
        // by the score system minimum before plus/minus areas are added to it.
        BigDecimal inputIndicatorScore = BigDecimal.ZERO;
        BigDecimal inputIndSumScore = BigDecimal.ZERO;
        BigDecimal maxScore = BigDecimal.ZERO;
        BigDecimal minScore = BigDecimal.ZERO;
        // Insertion order is kept so the five keys come out in the order they are put; both early
        // returns hand back this map still empty.
        Map<String,BigDecimal> inputScoreMap = Maps.newLinkedHashMapWithExpectedSize(16);
        QFilter actEvalObjFilter = new QFilter("id", "=", actEvalObjId);
        DynamicObject actEvalObj = new ActivityEvaluationObjectEntityService()
                .queryOne("activity, areaentry.areareg, areaentry.areains, areaentry.areaconf", new QFilter[]{actEvalObjFilter});
        // The activity is read through the "activity.id" path so only its id is needed to query
        // the activity's assessment form.
        Long activityId = actEvalObj.getLong("activity.id");
        QFilter activityFilter =new QFilter("id", "=", activityId);
        DynamicObject activityObj = new AssessActivityEntityService().queryOne("assessform",new QFilter[]{activityFilter});
        Long assessFormId=activityObj.getLong("assessform.id");

        QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
        // indweightctrl is fetched here because the WEIGHT branches below switch on it;
        // scorecalcway decides between summing and weighting.
        DynamicObject assessForm = new AssessFormEntityService().queryOne("scaletype, evasumlimit, limitmaxscore, limitminscore, scoresystem, evalway," +
                " scorecalcway, numaccuracy, sumconf, sumperflevel,indweightctrl", new QFilter[]{assessFormFilter});
        String indWeightCtrl = assessForm.getString("indweightctrl");
        String scoreCalcWayStr = assessForm.getString("scorecalcway");
        Long scoreSystemId = assessForm.getLong("scoresystem.id");
        // When there is no score system, or its max/min is null, both fall back to zero; with a
        // zero maxSysScore every WEIGHT contribution below becomes zero.
        DynamicObject scoreSystemDy = new ScoreSystemEntityService().queryOne(scoreSystemId);
        BigDecimal maxSysScore = BigDecimal.ZERO;
        if(scoreSystemDy != null){
            maxSysScore = scoreSystemDy.getBigDecimal("maxscore") == null ?
                    BigDecimal.ZERO : scoreSystemDy.getBigDecimal("maxscore") ;
            minScore = scoreSystemDy.getBigDecimal("minscore") == null ?
                    BigDecimal.ZERO : scoreSystemDy.getBigDecimal("minscore") ;
        }
        // Only SUM and WEIGHT add anything below; any other mode leaves both input totals at zero,
        // which triggers the empty-map return further down.
        ScoreCalcWayEnum scoreCalcWay = ScoreCalcWayEnum.getScoreCalcWay(scoreCalcWayStr);
        /**
         * 获取评价对象下所有分区类型
         */
        DynamicObjectCollection areaEntry = actEvalObj.getDynamicObjectCollection("areaentry");

        // The conf id lists feed the rule queries; addSubAreaInsIdList is reassigned later only
        // when some plus/minus rule takes part.
        List<Long> genAreaConfIdList = new ArrayList<>(10);
        List<Long> addSubAreaConfIdList = new ArrayList<>(10);

        List<Long> addSubAreaInsIdList = new ArrayList<>(10);
        // Each entry's registration id decides its kind: the general indicator area id or the
        // plus/minus area id; entries with any other registration id land in neither list.
        for (DynamicObject area : areaEntry) {
            Long areaRegId = area.getLong("areareg.id");
            Long areaConfId = area.getLong("areaconf");

            if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
                genAreaConfIdList.add(areaConfId);
            } else if (AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)) {
                addSubAreaConfIdList.add(areaConfId);
            }
        }
        /*
        判断启用、参与设置
        */
        QFilter genAreaConfFilter = new QFilter("id", "in", genAreaConfIdList);
        //获取一般评价分区规则
        DynamicObject[] genAreaConfObjs = new NormalConfigEntityService().queryOriginalArray("id, isalloweval, ispartin, areascore, weight",
                new QFilter[]{genAreaConfFilter});
        //获取一般评价规则 -参与设置 列表
        List<Long> partinGenAreaConfIdList = Arrays.asList(genAreaConfObjs)
                .stream()
                .filter(o -> o.getBoolean("isalloweval") && o.getBoolean("ispartin"))
                .map(o -> o.getLong("id"))
                .collect(Collectors.toList());

        // If no general area rule both allows evaluation and takes part, nothing is computed and
        // the empty map is returned, even when plus/minus areas exist.
        if(CollectionUtils.isEmpty(partinGenAreaConfIdList)){
            return inputScoreMap;
        }
        /*
        获取评价对象中参与评价的一般评价分区实例
        */
        List<Long> genAreaInsIdList = (List<Long>) areaEntry.stream().filter(obj -> partinGenAreaConfIdList.contains(obj.getLong("areaconf")))
                .map(obj -> obj.getLong("areains")).collect(Collectors.toList());
        // Filters the area instances whose entry conf id is among the participating general rules,
        // using the instance ids from the same entries.
        QFilter genAreaFilter = new QFilter("id", "in", genAreaInsIdList);
        DynamicObject[] genAreaInsObjs = new ObjGenAreaInsEntityService().queryOriginalArray("areaweight, areascore,id " +
                ", entryentity,scoresystem.maxscore", new QFilter[]{genAreaFilter});
        // Keyed by the instance's entryentity so an indicator row, whose id is that entryentity,
        // finds its area instance; on duplicate keys the first instance wins.
        Map<Long,DynamicObject> indMap = Arrays.stream(genAreaInsObjs).collect(Collectors.toMap(key -> key.getLong("entryentity"),value -> value,(key1, key2) -> key1));
        /*
        获取一般评价分区下的指标
        */
        List<Long> entryIdList =  Arrays.stream(genAreaInsObjs).map(row -> row.getLong("entryentity")).collect(Collectors.toList());
        // Indicator rows are looked up by the entryentity ids collected from the instances, which
        // is what makes the indMap lookups below line up.
        QFilter genAreaFilter1 = new QFilter("id", "in", entryIdList);
        /*查询一般评价分区 指标规则表*/
        DynamicObject[] genAreaIndObjs = new ObjGenAreaIndicatorEntityService().query("indctrscore,weight,evalscore,evalmode,ies,maxevalscore", new QFilter[]{genAreaFilter1});

        // First pass: only indicators whose evaluation mode is manual input (SYS_INPUT) add to the
        // input score and the input benchmark.
        for (DynamicObject genAreaIndObj : genAreaIndObjs) {
            String evalMode = genAreaIndObj.getString("evalmode");
            /*
              评价方式为手动录入
             */
            if (HRStringUtils.equals(evalMode, EvalModeEnum.SYS_INPUT.getCode())) {
                // SUM mode adds the raw indicator score and its benchmark (ies) unscaled.
                if(scoreCalcWay == ScoreCalcWayEnum.SUM ){
                    inputIndicatorScore = ActivityNoEvalCalUtils.add(inputIndicatorScore,genAreaIndObj.getBigDecimal("indctrscore"));
                    inputIndSumScore = ActivityNoEvalCalUtils.add(inputIndSumScore,genAreaIndObj.getBigDecimal("ies"));
                }else if(scoreCalcWay == ScoreCalcWayEnum.WEIGHT ){
                    // WEIGHT mode needs the owning area instance for its area weight and its own
                    // score system maximum.
                    DynamicObject genAreaInsObj = indMap.get(genAreaIndObj.getLong("id"));
                    BigDecimal areaWeight = genAreaInsObj.getBigDecimal("areaweight");
                    // Weights are stored as percentages; dividing by 100 at scale 10, HALF_UP,
                    // turns 40 into 0.4000000000.
                    BigDecimal areaWeightPercent = areaWeight.divide(new BigDecimal("100"),10,BigDecimal.ROUND_HALF_UP);
                    // With area and indicator weights both applied, the slot is maxSysScore ×
                    // areaweight% × weight%; e.g. 100 × 0.4 × 0.5 = 20 added to the input score.
                    if( HRStringUtils.equals(IndWeightCtrlEnum.AREA_IND_WEIGHT_EQ_100PER.getValue(),indWeightCtrl  )  ){
                        BigDecimal weight = genAreaIndObj.getBigDecimal("weight");
                        BigDecimal weightPercent = weight.divide(new BigDecimal("100"),10,BigDecimal.ROUND_HALF_UP);
                        inputIndicatorScore = ActivityNoEvalCalUtils.add(inputIndicatorScore,maxSysScore.multiply(areaWeightPercent).multiply(weightPercent));
                        if(genAreaIndObj.getBigDecimal("ies") != null){
                            // The benchmark is rescaled from the instance's score system into the
                            // slot: ies 80 with an instance max of 100 gives 80 / 100 × 20 = 16.
                            inputIndSumScore = inputIndSumScore.add(genAreaIndObj.getBigDecimal("ies").divide(genAreaInsObj.getBigDecimal("scoresystem.maxscore"),10,BigDecimal.ROUND_HALF_UP).multiply(maxSysScore.multiply(areaWeightPercent).multiply(weightPercent)));
                        }
                    }else{
                        // Otherwise only the indicator weight applies: maxSysScore 100 and weight
                        // 30 give a slot of 30.
                        BigDecimal weight = genAreaIndObj.getBigDecimal("weight");
                        BigDecimal weightPercent = weight.divide(new BigDecimal("100"),10,BigDecimal.ROUND_HALF_UP);
                        inputIndicatorScore = ActivityNoEvalCalUtils.add(inputIndicatorScore,maxSysScore.multiply(weightPercent));
                        if(genAreaIndObj.getBigDecimal("ies") != null){
                            // Same rescaling against the weight-only slot: ies 90 over an instance
                            // max of 100 gives 0.9 × 30 = 27.
                            inputIndSumScore = inputIndSumScore.add(genAreaIndObj.getBigDecimal("ies").divide(genAreaInsObj.getBigDecimal("scoresystem.maxscore"),10,BigDecimal.ROUND_HALF_UP).multiply(maxSysScore.multiply(weightPercent)));
                        }
                    }
                }
            }
        }
        //无手动录入指标分值时 不做数据统计
        if((inputIndicatorScore.compareTo(BigDecimal.ZERO) == 0) && (inputIndSumScore.compareTo(BigDecimal.ZERO) == 0)){
            // When no manual input indicator produced a score or benchmark, the caller gets an
            // empty map and none of the five keys.
            return inputScoreMap;
        }


        /*
         * 指标调整上限：累计非手动录入指标中为正数的调整上限
         */
        BigDecimal adjustScoreMax = null;
        // Second pass: only non-manual indicators with a positive maxevalscore build the
        // adjustment cap; adjustScoreMax starts null and stays null when none qualify, and is
        // stored as null.
        for (DynamicObject genAreaIndObj : genAreaIndObjs) {
            String evalMode = genAreaIndObj.getString("evalmode");
            /*
              非手动录入
             */
            if (!HRStringUtils.equals(evalMode, EvalModeEnum.SYS_INPUT.getCode())) {
                BigDecimal maxEvalScore = genAreaIndObj.getBigDecimal("maxevalscore");
                // Null, zero and negative caps are skipped, so only upward adjustment room is
                // counted.
                if(null != maxEvalScore && BigDecimal.ZERO.compareTo(maxEvalScore) < 0){
                    if(scoreCalcWay == ScoreCalcWayEnum.SUM){
                        // SUM mode adds the raw cap, e.g. caps of 5 and 10 give 15.
                        adjustScoreMax = ActivityNoEvalCalUtils.add(adjustScoreMax,maxEvalScore);
                    }else if(scoreCalcWay == ScoreCalcWayEnum.WEIGHT){
                        DynamicObject genAreaInsObj = indMap.get(genAreaIndObj.getLong("id"));
                        BigDecimal areaWeight = genAreaInsObj.getBigDecimal("areaweight");
                        BigDecimal areaWeightPercent = areaWeight.divide(new BigDecimal("100"),10,BigDecimal.ROUND_HALF_UP);
                        if( HRStringUtils.equals(IndWeightCtrlEnum.AREA_IND_WEIGHT_EQ_100PER.getValue(),indWeightCtrl  )  ){
                            BigDecimal weight = genAreaIndObj.getBigDecimal("weight");
                            BigDecimal weightPercent = weight.divide(new BigDecimal("100"),10,BigDecimal.ROUND_HALF_UP);
                            // WEIGHT mode scales the cap into the slot like the benchmark: cap 10
                            // over instance max 100 in a slot of 20 gives 10 / 100 × 20 = 2.
                            adjustScoreMax = ActivityNoEvalCalUtils.add(adjustScoreMax,maxEvalScore.divide(genAreaInsObj.getBigDecimal("scoresystem.maxscore"),10,BigDecimal.ROUND_HALF_UP).multiply(maxSysScore.multiply(areaWeightPercent).multiply(weightPercent)));
                        }else{
                            BigDecimal weight = genAreaIndObj.getBigDecimal("weight");
                            BigDecimal weightPercent = weight.divide(new BigDecimal("100"),10,BigDecimal.ROUND_HALF_UP);
                            adjustScoreMax = ActivityNoEvalCalUtils.add(adjustScoreMax,maxEvalScore.divide(genAreaInsObj.getBigDecimal("scoresystem.maxscore"),10,BigDecimal.ROUND_HALF_UP).multiply(maxSysScore.multiply(weightPercent)));
                        }
                    }
                }
            }
        }

        // The same instance filter is queried again, this time for area-level values used by the
        // maximum.
        DynamicObject[] genAreaInsObjs1 = new ObjGenAreaInsEntityService().queryOriginalArray("areaweight, areascore,id " +
                ",scoresystem.maxscore", new QFilter[]{genAreaFilter});
        for (DynamicObject genAreaInsObj : genAreaInsObjs1) {
            // SUM mode adds each area's configured areascore to the maximum.
            if (   scoreCalcWay == ScoreCalcWayEnum.SUM  ){
                BigDecimal areaScore = genAreaInsObj.getBigDecimal("areascore");
                maxScore = maxScore.add(areaScore);

            }  else if (scoreCalcWay == ScoreCalcWayEnum.WEIGHT) {
                // WEIGHT mode adds the area's share of the system maximum: areaweight 40 with
                // maxSysScore 100 adds 40.
                BigDecimal weight =  genAreaInsObj.getBigDecimal("areaweight");
                BigDecimal weightPercent = weight.divide(new BigDecimal("100"),10,BigDecimal.ROUND_HALF_UP);
                BigDecimal areaScore = maxSysScore.multiply(weightPercent);
                maxScore = maxScore.add(areaScore);

            }
        }

        /**
         * 加减分分区
         */
        QFilter addSubAreaConfFilter = new QFilter("id", "in", addSubAreaConfIdList);
        // Plus/minus rules are filtered on ispartin alone; unlike general areas there is no
        // isalloweval check.
        DynamicObject[] addSubAreaConfObjs = new PlusMinusConfigEntityService().queryOriginalArray("id, ispartin", new QFilter[]{addSubAreaConfFilter});
        if (addSubAreaConfObjs != null && addSubAreaConfObjs.length > 0) {
            List<Long> partinASAreaConfIdList = Arrays.asList(addSubAreaConfObjs).stream()
                    .filter(o -> (o.getBoolean("ispartin")))
                    .map(o -> o.getLong("id"))
                    .collect(Collectors.toList());
            if (partinASAreaConfIdList != null && !partinASAreaConfIdList.isEmpty()) {
                // Picks the plus/minus instance ids from the entries whose conf id is a
                // participating rule.
                addSubAreaInsIdList = (List<Long>) areaEntry.stream().filter(obj -> partinASAreaConfIdList.contains(obj.getLong("areaconf")))
                        .map(obj -> obj.getLong("areains")).collect(Collectors.toList());
                QFilter addSubAreaFilter = new QFilter("id", "in", addSubAreaInsIdList);
                // Each participating plus/minus instance widens both bounds: max 10 and min -5 on
                // a system range of 0..100 (SUM, one areascore of 100) give 110 and -5.
                DynamicObject[] addSubAreaInsObjs = new ObjAddSubAreaInsEntityService().queryOriginalArray("minareascore, maxareascore, ispartin", new QFilter[]{addSubAreaFilter});
                for (DynamicObject addSubAreaIns : addSubAreaInsObjs){
                    BigDecimal maxAreaScore = addSubAreaIns.getBigDecimal("maxareascore");
                    maxScore = maxScore.add(maxAreaScore);
                    BigDecimal minAreaScore = addSubAreaIns.getBigDecimal("minareascore");
                    minScore = minScore.add(minAreaScore);
                }
            }
        }

        // Keys read by callers: inputIndicatorScore, inputIndSumScore, minScoreWithArea,
        // maxScoreWithArea and adjustScoreMax.
        inputScoreMap.put("inputIndicatorScore",inputIndicatorScore);
        inputScoreMap.put("inputIndSumScore",inputIndSumScore);
        inputScoreMap.put("minScoreWithArea",minScore);
        inputScoreMap.put("maxScoreWithArea",maxScore);
        inputScoreMap.put("adjustScoreMax",adjustScoreMax);

        return inputScoreMap;
    }

    /**
     *  查询考核表单的总分限制方式
     * @param assessFormId
     * @return EvaSumLimit枚举 APPOINT_SUM_LIMIT-指定总分上限 ： NOT_LIMIT-总分不设上限 ： SUM_LIMIT-设置为总分上限；未配置时为null
     */
    public EvaSumLimit requireEvaSumLimit(Long assessFormId){
        // Only the sum-limit code is needed; the id is fetched alongside it.
        QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
        DynamicObject assessForm = new AssessFormEntityService().queryOne( " evasumlimit , id ", new QFilter[]{assessFormFilter});
        String evasumlimitStr = assessForm.getString("evasumlimit");
        // An empty or missing code returns null instead of an enum, so callers must handle null.
        if(HRStringUtils.isEmpty(evasumlimitStr)) {
            return null;
        }
        EvaSumLimit evaSumLimit = EvaSumLimit.getEvaSumLimit(evasumlimitStr);

        return evaSumLimit;
    }
    /**
     * 判断评价对象是否仅含自定义分区（工作流无目标制定环节或该环节不展示时也视为是）
     * @param actEvalObjId
     * @return
     */
    public boolean isOnlySelfDefineArea(Long actEvalObjId){
        // Loads the object's area entries up front; they are only examined when the workflow shows
        // a target-formulation node.
        QFilter actEvalObjFilter = new QFilter("id", "=", actEvalObjId);
        DynamicObject actEvalObj = new ActivityEvaluationObjectEntityService()
                .queryOne("activity, areaentry.areareg, areaentry.areains, areaentry.areaconf", new QFilter[]{actEvalObjFilter});
        DynamicObject activityDy = new AssessActivityApplicationService().queryOne(actEvalObj.getLong("activity.id"));
        // The workflow id is read as a primitive long and handed to isHasTargetFormulate.
        long perfWorkFlowId = activityDy.getLong("perfworkflow.id");
        boolean isHasTargetFormulate = isHasTargetFormulate(perfWorkFlowId);
        // Without a shown target-formulation node the object counts as custom-area-only, whatever
        // areas it has.
        if(!isHasTargetFormulate){
            return Boolean.TRUE;
        }
        DynamicObjectCollection areaEntry = actEvalObj.getDynamicObjectCollection("areaentry");
        // The first general indicator or plus/minus area found means the object is not
        // custom-area-only; an object with no entries, or only other registration ids, returns
        // true.
        for (DynamicObject area : areaEntry) {
            Long areaRegId = area.getLong("areareg.id");
            if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
                return Boolean.FALSE;
            } else if (AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * 典型工作流中是否有目标制定环节 如果有则返回该环节是否展示
     * @param perfworkflowId
     * @return
     */
    public boolean isHasTargetFormulate(Long perfworkflowId){
        // Loads the full workflow so its node entries can be scanned.
        DynamicObject perfWorkflow = new PerfWorkFlowEntityService().loadDynamicObject(new QFilter("id", "=", perfworkflowId));
        DynamicObjectCollection nodeCols = perfWorkflow.getDynamicObjectCollection("entryentity");
        // Returns the isshow flag of the first target-formulation node in entry order; later
        // matches are never read.
        for(DynamicObject dy:nodeCols){
            long node = dy.getDynamicObject("node").getLong("id");
            if(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId() ==node){
                return dy.getBoolean("isshow");
            }
        }
        // A workflow without that node returns false.
        return Boolean.FALSE;
    }

    /**
     * 获取评价对象的总分上下限范围
     * @param actEvalObjId
     * @return
     */
    public Map<String,BigDecimal> getScoreRangeMap(Long actEvalObjId){
        // Both bounds start at zero and stay zero when the form has no sum-limit code set.
        Map<String,BigDecimal> scoreRangeMap = new HashMap<>(16);
        BigDecimal maxScore = BigDecimal.ZERO;
        BigDecimal minScore = BigDecimal.ZERO;
        QFilter actEvalObjFilter = new QFilter("id", "=", actEvalObjId);
        DynamicObject actEvalObj = new ActivityEvaluationObjectEntityService()
                .queryOne("activity, areaentry.areareg, areaentry.areains, areaentry.areaconf", new QFilter[]{actEvalObjFilter});
        Long activityId = actEvalObj.getLong("activity.id");
        QFilter activityFilter =new QFilter("id", "=", activityId);
        DynamicObject activityObj = new AssessActivityEntityService().queryOne("assessform",new QFilter[]{activityFilter});
        Long assessFormId=activityObj.getLong("assessform.id");
        QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
        DynamicObject assessForm = new AssessFormEntityService().queryOne("scaletype, evasumlimit, limitmaxscore, limitminscore, scoresystem, evalway," +
                " scorecalcway, numaccuracy, sumconf, sumperflevel", new QFilter[]{assessFormFilter});
        Long scoreSystemId = assessForm.getLong("scoresystem.id");
        // The score system supplies the SUM_LIMIT range, with null values or a missing system read
        // as zero.
        DynamicObject scoreSystemDy = new ScoreSystemEntityService().queryOne(scoreSystemId);
        BigDecimal maxSysScore = BigDecimal.ZERO;
        BigDecimal minSysScore = BigDecimal.ZERO;
        if(scoreSystemDy != null){
            maxSysScore = scoreSystemDy.getBigDecimal("maxscore") == null ?
                    BigDecimal.ZERO : scoreSystemDy.getBigDecimal("maxscore") ;
            minSysScore = scoreSystemDy.getBigDecimal("minscore") == null ?
                    BigDecimal.ZERO : scoreSystemDy.getBigDecimal("minscore") ;
        }
        String evasumlimitStr = assessForm.getString("evasumlimit");
        if(HRStringUtils.isNotEmpty(evasumlimitStr)) {
            EvaSumLimit evaSumLimit = EvaSumLimit.getEvaSumLimit(evasumlimitStr);
            // NOT_LIMIT and any other code use a fixed -10000..10000 range; SUM_LIMIT uses the
            // score system range; APPOINT_SUM_LIMIT uses the form's own limits.
            switch (evaSumLimit){
                case NOT_LIMIT:
                    minScore = new BigDecimal("-10000");
                    maxScore = new BigDecimal("10000");  //不设上限
                    break;
                case SUM_LIMIT:
                    minScore = minSysScore;
                    maxScore = maxSysScore;
                    break;
                case APPOINT_SUM_LIMIT:
                    // A null form limit becomes zero, so an appointed limit with only a maximum of
                    // 120 yields the range 0..120.
                    maxScore = assessForm.getBigDecimal("limitmaxscore") == null ?
                            BigDecimal.ZERO : assessForm.getBigDecimal("limitmaxscore") ;
                    minScore = assessForm.getBigDecimal("limitminscore") == null ?
                            BigDecimal.ZERO : assessForm.getBigDecimal("limitminscore") ;
                    break;
                default:
                    minScore = new BigDecimal("-10000");
                    maxScore = new BigDecimal("10000");
                    break;
            }
        }

        // Keys are the lowercase "maxscore" and "minscore", unlike the keys used by
        // getInputScoreMap.
        scoreRangeMap.put("maxscore",maxScore);
        scoreRangeMap.put("minscore",minScore);
        return scoreRangeMap;
    }

    /**
     * 根据考核对象ID 查询考核对象的分区实例ids，按分区注册ID分组
     * @param actEvalObjId
     * @return  Map<Long , List<Long>>
     */
    private Map<Long , List<Long>>  queryEvalObjAreaEntry2Map(Long actEvalObjId){

        // Reads each returned row's area registration id and area instance id through the entry
        // paths.
        QFilter filter = new QFilter("id","=",actEvalObjId);
        DynamicObject[] actObjAreaEntryArr = new ActivityEvaluationObjectEntityService().queryOriginalArray("id,areaentry.areareg.id,areaentry.areains", new QFilter[]{filter});
        // Maps a registration id to the area instance ids found for it.
        Map<Long,List<Long>> listMap = new HashMap<>(16);
        if(actObjAreaEntryArr != null){
            for(DynamicObject actObjAreaEntry:actObjAreaEntryArr){
                if(actObjAreaEntry != null){
                    long areaRegId = actObjAreaEntry.getLong("areaentry.areareg.id");
                    long areaIns = actObjAreaEntry.getLong("areaentry.areains");
                    // Get-or-create: a registration id seen again appends to its existing list
                    // rather than replacing it.
                    List<Long> areaInsList = listMap.get(areaRegId) == null ? new ArrayList<>(10):listMap.get(areaRegId);
                    areaInsList.add(areaIns);
                    listMap.put(areaRegId,areaInsList);
                }
            }
        }


        return listMap;
    }



    /**
     * 判断参数是否为空，若为空，则抛出业务异常
     *
     * @param obj
     * @param paramName
     */
    private void judgeObjNotNull(Object obj, String paramName) {
        // Throws a business exception whose message is the given parameter name followed by "param
        // can not be null"; non-null values pass silently.
        if (null == obj) {
            String msg = String.format("%s param can not be null", paramName);
            throw new KDBizException(msg);
        }
    }
}
