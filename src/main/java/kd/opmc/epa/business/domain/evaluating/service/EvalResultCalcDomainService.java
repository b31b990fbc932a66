/*
 * Computes and writes back evaluation scores for an activity evaluation object as its workflow
 * runs, working from per-node results up to one overall score and level. A node result (SONT)
 * comes either from per-role summary records or from the node's normal-indicator and plus/minus
 * area scores, and is clamped to the form's limits. A process-level pass weights each node's
 * results by node weight to get indicator and area scores, then weights node SONTs into the
 * object's overall score (ATCS) and derives a level. The batch entry points flag objects as in
 * calculation and refresh each one on a shared thread pool, walking its finished nodes in order
 * and choosing node-only or full process recalculation for each.
 */
package kd.opmc.epa.business.domain.evaluating.service;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activitymanage.entityservice.AbstractAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.service.AssessRuleDomainService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjSumAreaRecordEntityService;
import kd.opmc.epa.business.utils.ActivityNoEvalCalUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.RuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.RuNodeTaskBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowAssistDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

public class EvalResultCalcDomainService {
    /**
     * Shared by the worker tasks so that failures inside pooled refreshes are logged instead of
     * being lost.
     */
    private static final Log LOG = LogFactory.getLog(EvalResultCalcDomainService.class);
    /**
     * One cached pool shared by both batch entry points. Tasks run asynchronously, so the public
     * batch methods return before scores are written.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("EvalResultCalcDomainService#&");

    /**
     * Obtains the instance through ServiceFactory rather than by direct construction.
     */
    public static EvalResultCalcDomainService getInstance() {
        return ServiceFactory.getService(EvalResultCalcDomainService.class);
    }

    /**
     * Public entry for one node: loads the runtime node, skips node types that carry no score,
     * then loads the evaluation object and its assessment form and delegates. The process-level
     * results are not touched here.
     */
    public void calcRuNodeResult(Long ruNodeId, Long actEvalObjId) {
        DynamicObject ruNode = new FlowRuNodeEntityService().queryRuNodeByPk(ruNodeId);
        Long nodeType = ruNode.getLong("flownodedef.nodetype.id");
        if (notNeedCalc(nodeType)) {
            return;
        }
        // Queried only after the type check, so nodes that need no calculation cost one lookup
        // only.
        DynamicObject actEvalObj = new ActivityEvaluationObjectEntityService().queryForCalcNodeResult(actEvalObjId);
        DynamicObject assessForm = new AssessFormEntityService().queryAssessFormByPk(
                actEvalObj.getLong("activity.assessform.id"));
        calcRuNodeResult(actEvalObj, assessForm, ruNode);
    }

    /**
     * True for every node type except EVALUATE_SCORE and BATCH_EVALUSUMSCORE, so only these two
     * types ever reach the calculation.
     */
    private boolean notNeedCalc(Long nodeType) {
        return !NodeTypeConstants.EVALUATE_SCORE.equals(nodeType) && !NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(
                nodeType);
    }

    /**
     * Picks how SONT is derived from the node type and the cross-score flag, then clamps the
     * result to the form limit and saves it for this node. Batch-summary nodes and non-cross
     * scoring nodes both take the summary-record route. A cross scoring node takes the area route.
     */
    private void calcRuNodeResult(DynamicObject actEvalObj, DynamicObject assessForm, DynamicObject ruNode) {
        Long ruNodeId = ruNode.getLong("id");
        long nodeType = ruNode.getLong("flownodedef.nodetype.id");
        boolean isCrossNode = ruNode.getBoolean("flownodedef.crossscore");
        BigDecimal sont;
        if(NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(nodeType)){
            // 批量汇总只调用汇总
            sont = calcSumNodeResult(ruNodeId);
        } else if (NodeTypeConstants.EVALUATE_SCORE.equals(nodeType) && !isCrossNode) {
            sont = calcSumNodeResult(ruNodeId);
        } else if (isCrossNode) {
            sont = calcCrossNodeResult(ruNodeId, assessForm, actEvalObj);
        } else {
            sont = calcNormNodeResult(ruNodeId, assessForm, actEvalObj);
        }
        // Clamping happens after every branch, so a stored node result always lies within the
        // form's limit (a null result stays null).
        sont = getFormScoreInLimit(sont, assessForm);
        new ObjNodeResEntityService().saveNodeRes(actEvalObj, sont, ruNodeId);
    }

    /**
     * Computes SON values for both area kinds first, because the two area sums below read the node
     * results those calls write. SONT is the normal-area sum plus the plus/minus-area sum.
     */
    private BigDecimal calcCrossNodeResult(Long ruNodeId, DynamicObject assessForm, DynamicObject actEvalObj) {
        new CalcSonService().calcSON(ruNodeId, AssessRuleConstants.NORM_INDCTR_AREA_PK);
        new CalcSonService().calcSON(ruNodeId, AssessRuleConstants.PLUS_MINUS_AREA_PK);
        BigDecimal sont = ActivityNoEvalCalUtils.add(null, calcNormAreaForSONT(ruNodeId, assessForm, actEvalObj));
        sont = ActivityNoEvalCalUtils.add(sont, calcPlusMinusAreaForSONT(ruNodeId));
        return sont;
    }

    /**
     * Same sequence as the cross-node route: refresh SON for both area kinds, then add the
     * normal-area and plus/minus-area totals.
     */
    private BigDecimal calcNormNodeResult(Long ruNodeId, DynamicObject assessForm, DynamicObject actEvalObj) {
        new CalcSonService().calcSON(ruNodeId, AssessRuleConstants.NORM_INDCTR_AREA_PK);
        new CalcSonService().calcSON(ruNodeId, AssessRuleConstants.PLUS_MINUS_AREA_PK);
        BigDecimal sont = ActivityNoEvalCalUtils.add(null, calcNormAreaForSONT(ruNodeId, assessForm, actEvalObj));
        sont = ActivityNoEvalCalUtils.add(sont, calcPlusMinusAreaForSONT(ruNodeId));
        return sont;
    }


    /**
     * Averages each flow role's summary scores (OSE), weights the average by that role's node
     * weight percentage, and sums over roles. Example: role A has OSE 80 and 90 with weight 60,
     * giving 85.000000 × 60 / 100 = 51.000000; role B has one OSE 70 with weight 40, giving
     * 28.000000; SONT = 79.000000. Returns null when the node has no summary records.
     */
    private BigDecimal calcSumNodeResult(Long ruNodeId) {
        // SON is refreshed here even though the summary route reads only OSE records, so
        // area-level node results stay current for later process calculation.
        new CalcSonService().calcSON(ruNodeId, AssessRuleConstants.NORM_INDCTR_AREA_PK);
        new CalcSonService().calcSON(ruNodeId, AssessRuleConstants.PLUS_MINUS_AREA_PK);
        BigDecimal sont = null;
        DynamicObject[] records = new ObjSumAreaRecordEntityService().queryRecordsByRuNodeId(ruNodeId);
        if (records.length > 0) {
            // Groups the records by the flow role of the task that produced them; repeated roles
            // append to the same list.
            Map<Long, List<BigDecimal>> calcMap = new HashMap<>(16);
            for (DynamicObject record : records) {
                Long ruRoleId = record.getLong("flowrutask.flowrurole");
                BigDecimal ose = record.getBigDecimal("ose");
                List<BigDecimal> oseList;
                if (calcMap.containsKey(ruRoleId)){
                    oseList = calcMap.get(ruRoleId);
                }
                else {
                    oseList = new ArrayList<>();
                    calcMap.put(ruRoleId, oseList);
                }
                oseList.add(ose);
            }
            Map<Long, BigDecimal> roleWeightMap = new FlowRunSupDomainService().queryRoleWeightByNodeId(ruNodeId);
            for (Map.Entry<Long, List<BigDecimal>> roleOseEntry : calcMap.entrySet()) {
                BigDecimal roleScoreSum = null;
                int scoredCount = 0;
                for (BigDecimal ose : roleOseEntry.getValue()) {
                    if (ose != null) {
                        scoredCount++;
                    }
                    roleScoreSum = ActivityNoEvalCalUtils.add(roleScoreSum, ose);
                }
                if (roleScoreSum != null) {
                    // The divisor is the count of the role's scored records. Each division is
                    // rounded half-up to 6 decimal places.
                    BigDecimal roleScore = roleScoreSum.divide(new BigDecimal(scoredCount), 6, BigDecimal.ROUND_HALF_UP)
                            .multiply(roleWeightMap.get(roleOseEntry.getKey())).divide(new BigDecimal(100), 6, BigDecimal.ROUND_HALF_UP);
                    sont = ActivityNoEvalCalUtils.add(sont, roleScore);
                }
            }
        }
        return sont;
    }
    /**
     * Sums the SON of each plus/minus area over its node results, clamps each area total to that
     * area's min/max, and adds up the participating areas only. Returns null when the node has no
     * plus/minus results.
     */
    private BigDecimal calcPlusMinusAreaForSONT (Long ruNodeId){
        DynamicObject[] nodeResults = new ObjAddSubNodeResEntityService().queryNodeResByRuNodeId(ruNodeId);
        if (nodeResults.length <= 0) {
            return null;
        }
        Map<Long, BigDecimal> soznMap = new HashMap<>(16);
        for (DynamicObject nodeResult : nodeResults) {
            Long areaId = nodeResult.getLong("area");
            BigDecimal son = nodeResult.getBigDecimal(AssessScoreAbbrEnum.SON.getCode());
            BigDecimal sozn = soznMap.get(areaId);
            soznMap.put(areaId, ActivityNoEvalCalUtils.add(sozn, son));
        }
        DynamicObject[] areas = new ObjAddSubAreaInsEntityService().queryAreaInfoByIds(soznMap.keySet());
        BigDecimal sontArea = null;
        for (DynamicObject area : areas) {
            // Areas whose configuration does not take part contribute nothing, though their SON
            // was still summed.
            if (area.getBoolean("areaconf.ispartin")) {
                Long areaId = area.getLong("id");
                // Clamping is per area, before summing. Example: area totals 25 and -15 with
                // bounds [-10, 20] each add 20 + (-10) = 10.
                sontArea = ActivityNoEvalCalUtils.add(sontArea, getAreaScoreInLimit(soznMap.get(areaId), area));
            }
        }
        return sontArea;
    }


    /**
     * Builds the normal-indicator contribution to SONT. Per area it sums generated-indicator SON
     * (weighted under WEIGHT), adds imported-indicator IECS, optionally applies area weight,
     * rescales to the form's score system when the systems differ, and sums the participating
     * areas.
     */
    private BigDecimal calcNormAreaForSONT(Long ruNodeId, DynamicObject assessForm, DynamicObject actEvalObj) {

        ScoreCalcWayEnum calcWayEnum = ScoreCalcWayEnum.getScoreCalcWay(assessForm.getString("scorecalcway"));
        // The calculation way is passed into the query as well, so which node results come back
        // depends on it.
        DynamicObject[] nodeResults = new ObjGenNodeResEntityService().queryNodeResByRuNodeId(ruNodeId, calcWayEnum);

        //区域状态值
        Map<Long, BigDecimal> soznMap = new HashMap<>(16);
        // Seeds every normal-indicator area of the object with null, so areas without node results
        // are still queried below and can receive imported-indicator scores.
        DynamicObjectCollection areaEntry = actEvalObj.getDynamicObjectCollection("areaentry");
        for (DynamicObject areaInfo : areaEntry) {
            if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaInfo.getLong("areareg.id"))) {
                soznMap.put(areaInfo.getLong("areains"), null);
            }
        }
        for (DynamicObject nodeResult : nodeResults) {
            Long areaId = nodeResult.getLong("area");
            BigDecimal son = nodeResult.getBigDecimal(AssessScoreAbbrEnum.SON.getCode());

            // Only WEIGHT scales SON by the indicator weight here; AVG_WEIGHT adds SON as is.
            // Example: SON 90 with realweight 30 becomes 90 × 30 / 100 = 27.000000.
            if(calcWayEnum == ScoreCalcWayEnum.WEIGHT  && (son != null) ) {
                son = son.multiply(nodeResult.getBigDecimal("indicator.realweight")).divide(new BigDecimal(100), 6, BigDecimal.ROUND_HALF_UP);
            }
            BigDecimal sozn = soznMap.get(areaId);
            soznMap.put(areaId, ActivityNoEvalCalUtils.add(sozn, son));
        }
        // Only the string "1" counts as a consistent score system. When it is, the per-area
        // rescaling below is skipped.
        Boolean isSameScoreSystem = "1".equals(assessForm.getString("consistentwitharea"));
        DynamicObject[] areas = new ObjGenAreaInsEntityService().queryAreaInfoByIds(soznMap.keySet(), isSameScoreSystem);
        BigDecimal sontArea = null;
        DynamicObject formScoreSystem = assessForm.getDynamicObject("scoresystem");

        // Imported indicators are grouped by their area instance id so each area can add its own
        // IECS values.
        DynamicObject[] inds = new ObjGenAreaIndicatorEntityService().queryImportIndByAreaIds(soznMap.keySet());
        Map<Long, List<DynamicObject>> areaImportIndMap = Maps.newHashMapWithExpectedSize(areas.length);
        for (DynamicObject ind : inds) {
            Long areaId = ind.getLong("instanceid");
            List<DynamicObject> areaInds = areaImportIndMap.computeIfAbsent(areaId, k -> new ArrayList<>());
            areaInds.add(ind);
        }
        //图例中的区域加权与指标加权控制 如果是加权计算，且区域与指标加权控制都是是加权要考虑加权
        boolean isIndWeightCtrl = (calcWayEnum == ScoreCalcWayEnum.WEIGHT || calcWayEnum == ScoreCalcWayEnum.AVG_WEIGHT) && HRStringUtils.equals(assessForm.getString("areaweightctrl"), "10") && HRStringUtils.equals(assessForm.getString("indweightctrl"), "20");
        for (DynamicObject area : areas) {
            //指标（导入）生成区域是导入指标计算指标得分等于所有指标得分加权求和
            //指标（生成）生成区域是所有指标所对应的实现量化值加权求和，指标得分后开始使用
            if (area.getBoolean("areaconf.ispartin")) {
                Long areaId = area.getLong("id");
                BigDecimal sozn = soznMap.get(areaId);
                List<DynamicObject> areaInds = areaImportIndMap.get(areaId);
                // Imported-indicator IECS is added onto the generated total; under WEIGHT each
                // IECS is first scaled by its realweight percentage.
                if (CollectionUtils.isNotEmpty(areaInds)) {
                    for (DynamicObject areaInd : areaInds) {
                        BigDecimal iecs = areaInd.getBigDecimal(AssessScoreAbbrEnum.IECS.getCode());
                        if (calcWayEnum == ScoreCalcWayEnum.WEIGHT && iecs != null) {
                            iecs = iecs.multiply(areaInd.getBigDecimal("realweight")).divide(new BigDecimal(100), 6,
                                    BigDecimal.ROUND_HALF_UP);
                        }
                        sozn = ActivityNoEvalCalUtils.add(sozn, iecs);
                    }
                }
                if(isIndWeightCtrl && sozn != null)
                    sozn=sozn.multiply(area.getBigDecimal("areaweight")).divide(new BigDecimal(100), 6, BigDecimal.ROUND_HALF_UP);

                if (!isSameScoreSystem) {
                    DynamicObject areaScoreSystem = area.getDynamicObject("scoresystem");
                    // Rescales from the area's score system to the form's by maximum score.
                    // Example: 4 on an area scale with max 5 and a form max of 100 gives 0.800000
                    // × 100 = 80.000000.
                    if (formScoreSystem.getLong("id") != areaScoreSystem.getLong("id") && (sozn != null)) {
                        sozn = sozn.divide(areaScoreSystem.getBigDecimal("maxscore"), 6, BigDecimal.ROUND_HALF_UP)
                                .multiply(formScoreSystem.getBigDecimal("maxscore"));
                    }
                }
                sontArea = ActivityNoEvalCalUtils.add(sontArea, sozn);
            }
        }

        return sontArea;
    }

    /**
     * Full process recalculation: refreshes this node's SONT, then recomputes indicator and area
     * scores across all nodes of the process using node weights, and finally the object's overall
     * score and level. The steps must run in this order because each one reads results the
     * previous one saved.
     */
    public void calcRuProcResult(Long ruNodeId, Long ruProcId, Long actEvalObjId) {
        DynamicObject ruNode = new FlowRuNodeEntityService().queryRuNodeByPk(ruNodeId);
        Long nodeType = ruNode.getLong("flownodedef.nodetype.id");
        if (notNeedCalc(nodeType)) {
            return;
        }
        // A different query from the node-only path, so the loaded object carries what the
        // form-result write-back needs.
        DynamicObject actEvalObj = new ActivityEvaluationObjectEntityService().queryForCalcProcResult(actEvalObjId);
        DynamicObject assessForm = new AssessFormEntityService().queryAssessFormByPk(
                actEvalObj.getLong("activity.assessform.id"));
        calcRuNodeResult(actEvalObj, assessForm, ruNode);

        // The key set of this map also defines which nodes' results are read by the area passes
        // below.
        Map<Long, BigDecimal> nodeWeightMap = new FlowRunSupDomainService().queryNodeWeightByProcId(ruProcId);

        calcNormAreaForProc(assessForm, nodeWeightMap, actEvalObj);
        calcPlusMinusAreaForProc(assessForm, nodeWeightMap);

        String evalFinishType = actEvalObj.getString("evalfinishtype");
        // The overall score is recalculated only when the finish type is empty or equals
        // FINISHED_UPDATE_EVAL. For any other value the area scores are saved but the overall
        // score and level are left as they are.
        if(HRStringUtils.isNotEmpty(evalFinishType) && !HRStringUtils.equals(EvalfinishtypeEnum.FINISHED_UPDATE_EVAL.getType(),evalFinishType)){
            return;
        }

        // 更新考核对象的综合评分和评估等级
        calcFormResult(ruProcId, actEvalObj, assessForm, nodeWeightMap);

    }

    /**
     * Rolls node results up per area and indicator. IECS of an indicator is the sum over nodes of
     * SON × node weight / 100. SOI is IECS × indicator realweight / 100 for normal areas under
     * WEIGHT or AVG_WEIGHT, otherwise equal to IECS. Area score is the sum of SOI. Saves IECS, IES
     * and SOI on the indicator records and returns area id → area score.
     */
    private Map<Long, BigDecimal> calcIecsAndSoz(DynamicObject[] nodeResults, Long areaTypeId,  DynamicObject assessForm, Map<Long, BigDecimal> nodeWeightMap) {
        AbstractAreaIndicatorEntityService areaIndicatorEntityService;
        if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaTypeId)) {
            areaIndicatorEntityService = new ObjGenAreaIndicatorEntityService();
        } else {
            areaIndicatorEntityService = new ObjAddSubAreaIndicatorEntityService();
        }

        Map<Long, Map<Long, List<DynamicObject>>> calcMap = new HashMap<>(16);
        buildAreaCalcMap(calcMap, nodeResults);
        Map<Long, BigDecimal> areaResMap = new HashMap<>(16);
        Map<Long, Tuple<BigDecimal, BigDecimal>> indicatorResMap = new HashMap<>(16);
        ScoreCalcWayEnum calcWayEnum = ScoreCalcWayEnum.getScoreCalcWay(assessForm.getString("scorecalcway"));
        //只有常规指标的区域才需要加权求和
        boolean isHaveWeight = AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaTypeId) && (calcWayEnum == ScoreCalcWayEnum.WEIGHT || calcWayEnum == ScoreCalcWayEnum.AVG_WEIGHT);
        for (Map.Entry<Long, Map<Long, List<DynamicObject>>> calcMapEntry : calcMap.entrySet()) {
            BigDecimal soz = null;
            for (Map.Entry<Long, List<DynamicObject>> indicatorNodeResEntry : calcMapEntry.getValue().entrySet()) {
                BigDecimal iecs = null;
                for (DynamicObject nodeRes : indicatorNodeResEntry.getValue()) {
                    BigDecimal sonVal = nodeRes.getBigDecimal(AssessScoreAbbrEnum.SON.getCode());
                    if (sonVal != null) {
                        // Example: one indicator scored SON 80 in a node weighted 40 and SON 90 in
                        // a node weighted 60 gives IECS 32.000000 + 54.000000 = 86.000000. Null
                        // SON values are skipped.
                        iecs = ActivityNoEvalCalUtils.add(iecs, sonVal.multiply(nodeWeightMap.get(nodeRes.getLong("flowrunode"))==null?new BigDecimal("0.0"):nodeWeightMap.get(nodeRes.getLong("flowrunode"))).divide(new BigDecimal(100), 6, BigDecimal.ROUND_HALF_UP));
                    }
                }
                //如果是加权的指标需要进行加权
                BigDecimal soi = (isHaveWeight && iecs != null)?iecs.multiply(indicatorNodeResEntry.getValue().get(0).getBigDecimal("indicator.realweight")).divide(new BigDecimal(100),6,BigDecimal.ROUND_HALF_UP):iecs;
                // The tuple keeps both values per indicator: item1 is IECS and item2 is SOI,
                // written back below.
                indicatorResMap.put(indicatorNodeResEntry.getKey(), new Tuple<>(iecs, soi));
                soz = ActivityNoEvalCalUtils.add(soz, soi);
            }
            areaResMap.put(calcMapEntry.getKey(), soz);
        }

        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        DynamicObject[] indicators = areaIndicatorEntityService.queryIndicatorByIds(indicatorResMap.keySet());
        for (DynamicObject indicator : indicators) {
            Tuple<BigDecimal, BigDecimal> tuple = indicatorResMap.get(indicator.getLong("id"));
            indicator.set(AssessScoreAbbrEnum.IECS.getCode(), tuple.item1);
            //IES与IECS一致
            indicator.set(AssessScoreAbbrEnum.IES.getCode(), tuple.item1);
            indicator.set(AssessScoreAbbrEnum.SOI.getCode(), tuple.item2);
            indicator.set("modifier", userId);
            indicator.set("modifytime", date);
        }
        // The indicator service chosen at the top decides whether generated normal indicators or
        // plus/minus indicators are saved.
        areaIndicatorEntityService.save(indicators);
        return areaResMap;
    }

    /**
     * Writes process-level scores for normal-indicator areas: CSOZ is the generated-indicator area
     * score from the node rollup plus the SOI of imported indicators. SOZ is CSOZ rescaled to the
     * form's score system when the systems differ. Both are saved on every area returned by the
     * query, together with the imported indicators' SOI.
     */
    private void calcNormAreaForProc(DynamicObject assessForm, Map<Long, BigDecimal> nodeWeightMap,
                                     DynamicObject actEvalObj) {
        DynamicObject[] nodeResults = new ObjGenNodeResEntityService().queryNodeResByRuNodeId(nodeWeightMap.keySet());
        Map<Long, BigDecimal> areaResMap = calcIecsAndSoz(nodeResults, AssessRuleConstants.NORM_INDCTR_AREA_PK, assessForm, nodeWeightMap);

        //没有节点结果的区域回写的结果为空,这里把所有区域加上,为空表示不计算
        DynamicObjectCollection areaEntry = actEvalObj.getDynamicObjectCollection("areaentry");
        for (DynamicObject areaInfo : areaEntry) {
            if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaInfo.getLong("areareg.id"))) {
                // putIfAbsent keeps scores already computed and only adds areas that had no node
                // results.
                areaResMap.putIfAbsent(areaInfo.getLong("areains"), null);
            }
        }

        DynamicObject formScoreSystem = assessForm.getDynamicObject("scoresystem");
        //区域与考核表单的评分系统是否一致
        Boolean isSameScoreSystem = "1".equals(assessForm.getString("consistentwitharea"));
        DynamicObject[] areas = new ObjGenAreaInsEntityService().queryAreaInfoByIds(areaResMap.keySet(),
                isSameScoreSystem);
        DynamicObject[] inds = new ObjGenAreaIndicatorEntityService().queryImportIndByAreaIds(areaResMap.keySet());
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        ScoreCalcWayEnum calcWayEnum = ScoreCalcWayEnum.getScoreCalcWay(assessForm.getString("scorecalcway"));
        Map<Long, List<DynamicObject>> areaImportIndMap = Maps.newHashMapWithExpectedSize(areas.length);
        for (DynamicObject indicator : inds) {
            Long areaId = indicator.getLong("instanceid");
            List<DynamicObject> areaInds = areaImportIndMap.computeIfAbsent(areaId, k -> new ArrayList<>());
            areaInds.add(indicator);

            BigDecimal soi = indicator.getBigDecimal(AssessScoreAbbrEnum.IECS.getCode());
            // Unlike the SONT route, AVG_WEIGHT also applies realweight to imported indicators
            // here. Example: IECS 70 with realweight 20 gives SOI 14.000000.
            if ((calcWayEnum == ScoreCalcWayEnum.WEIGHT || calcWayEnum == ScoreCalcWayEnum.AVG_WEIGHT) && soi != null) {
                soi = soi.multiply(indicator.getBigDecimal("realweight")).divide(new BigDecimal(100), 6, BigDecimal.ROUND_HALF_UP);
            }

            // SOI is set on the same objects grouped above, so the area loop below reads the
            // updated value.
            indicator.set(AssessScoreAbbrEnum.SOI.getCode(), soi);
        }
        //区域得分 = 生成指标得分 + 导入指标得分
        for (DynamicObject area : areas) {
            Long areaId = area.getLong("id");
            BigDecimal csoz = areaResMap.get(areaId);
            List<DynamicObject> areaInds = areaImportIndMap.get(areaId);
            if (CollectionUtils.isNotEmpty(areaInds)) {
                for (DynamicObject areaInd : areaInds) {
                    BigDecimal soiVal = areaInd.getBigDecimal(AssessScoreAbbrEnum.SOI.getCode());
                    csoz = ActivityNoEvalCalUtils.add(csoz, soiVal);
                }
            }
            BigDecimal soz = csoz;
            // A null CSOZ is never rescaled, so SOZ stays null for areas with nothing to score.
            if (!isSameScoreSystem && csoz != null) {
                DynamicObject areaScoreSystem = area.getDynamicObject("scoresystem");
                if (formScoreSystem.getLong("id") != areaScoreSystem.getLong("id")) {
                    soz = csoz.divide(areaScoreSystem.getBigDecimal("maxscore"), 6, BigDecimal.ROUND_HALF_UP)
                            .multiply(formScoreSystem.getBigDecimal("maxscore"));
                }
            }
            area.set(AssessScoreAbbrEnum.CSOZ.getCode(), csoz);
            area.set(AssessScoreAbbrEnum.SOZ.getCode(), soz);
            area.set("modifier", userId);
            area.set("modifytime", date);
        }
        // Indicators are saved before areas. Both saves use the modifier and time captured once
        // for this pass.
        new ObjGenAreaIndicatorEntityService().save(inds);
        new ObjGenAreaInsEntityService().save(areas);
    }

    /**
     * Writes process-level plus/minus area scores: each area score from the node rollup is clamped
     * to the area's min/max and stored as both CSOZ and SOZ. Does nothing when no plus/minus node
     * results exist.
     */
    private void calcPlusMinusAreaForProc(DynamicObject assessForm, Map<Long, BigDecimal> nodeWeightMap) {
        DynamicObject[] nodeResults = new ObjAddSubNodeResEntityService().queryNodeResByRuNodeId(nodeWeightMap.keySet());
        if (nodeResults.length <= 0) {
            return;
        }
        Map<Long, BigDecimal> areaResMap = calcIecsAndSoz(nodeResults, AssessRuleConstants.PLUS_MINUS_AREA_PK, assessForm, nodeWeightMap);
        // Only areas that had node results are queried, so other plus/minus areas keep their
        // stored scores.
        DynamicObject[] areas = new ObjAddSubAreaInsEntityService().queryAreaByIds(areaResMap.keySet());
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        for (DynamicObject area : areas) {
            Long areaId = area.getLong("id");
            BigDecimal soz = areaResMap.get(areaId);
            soz = getAreaScoreInLimit(soz, area);
            area.set(AssessScoreAbbrEnum.CSOZ.getCode(), soz);
            area.set(AssessScoreAbbrEnum.SOZ.getCode(), soz);
            area.set("modifier", userId);
            area.set("modifytime", date);
        }
        new ObjAddSubAreaInsEntityService().save(areas);
    }

    /**
     * Fills the caller's map in place as area id → indicator id → node results. Results with the
     * same area and indicator from different nodes land in one list, which calcIecsAndSoz then
     * weights by node.
     */
    private void buildAreaCalcMap(Map<Long, Map<Long, List<DynamicObject>>> calcMap, DynamicObject[] nodeResults) {
        for (DynamicObject nodeResult : nodeResults) {
            Long indicatorId = nodeResult.getLong("indicator.id");
            Long areaId = nodeResult.getLong("area");

            Map<Long, List<DynamicObject>> indicatorNodeResMap;
            List<DynamicObject> nodeResList;
            if (calcMap.containsKey(areaId)) {
                indicatorNodeResMap = calcMap.get(areaId);
            } else {
                indicatorNodeResMap = new HashMap<>(16);
                calcMap.put(areaId, indicatorNodeResMap);
            }
            if (indicatorNodeResMap.containsKey(indicatorId)) {
                nodeResList = indicatorNodeResMap.get(indicatorId);
            } else {
                nodeResList = new ArrayList<>();
                indicatorNodeResMap.put(indicatorId, nodeResList);
            }
            nodeResList.add(nodeResult);
        }
    }

    /**
     * Returns the maximum when the score reaches or passes it, else the minimum when the score
     * reaches or falls below it, else the score. Example: with max 20 and min -10, 25 gives 20 and
     * -15 gives -10. A null score or a null bound passes through unchanged.
     */
    private BigDecimal getAreaScoreInLimit(BigDecimal areaScore, DynamicObject area) {
        BigDecimal maxAreaScore = area.getBigDecimal("maxareascore");
        // 区域得分>=最大区域得分
        if (areaScore != null && maxAreaScore != null && areaScore.compareTo(maxAreaScore) >= 0) {
            return maxAreaScore;
        }
        BigDecimal minAreaScore = area.getBigDecimal("minareascore");
        // 区域得分<=最小区域得分
        if (areaScore != null && minAreaScore != null && minAreaScore.compareTo(areaScore) >= 0) {
            return minAreaScore;
        }
        return areaScore;
    }

    /**
     * Clamps a form-level score using the form's limit mode: NOT_LIMIT uses ±10000, SUM_LIMIT the
     * score system's max/min, APPOINT_SUM_LIMIT the form's own limit fields. Any other mode
     * returns the score unchanged. Example: under NOT_LIMIT, 12000 becomes 10000. The maximum is
     * checked first and both checks are inclusive; a null score is returned as null.
     */
    private BigDecimal getFormScoreInLimit(BigDecimal formScore, DynamicObject assessForm) {
        EvaSumLimit evaSumLimit = EvaSumLimit.getEvaSumLimit(assessForm.getString("evasumlimit"));
        BigDecimal maxScore;
        BigDecimal minScore;
        if (evaSumLimit == EvaSumLimit.NOT_LIMIT) {
            maxScore = new BigDecimal("10000");
            minScore = new BigDecimal("-10000");
        } else if (evaSumLimit == EvaSumLimit.SUM_LIMIT) {
            maxScore = assessForm.getBigDecimal("scoresystem.maxscore");
            minScore = assessForm.getBigDecimal("scoresystem.minscore");
        } else if (evaSumLimit == EvaSumLimit.APPOINT_SUM_LIMIT) {
            maxScore = assessForm.getBigDecimal("limitmaxscore");
            minScore = assessForm.getBigDecimal("limitminscore");
        } else {
            return formScore;
        }
        if (formScore != null && formScore.compareTo(maxScore) >= 0) {
            return maxScore;
        }
        if (formScore != null && minScore.compareTo(formScore) >= 0) {
            return minScore;
        }
        return formScore;
    }

    /**
     * Computes the object's overall score ATCS as the sum of node SONT × node weight / 100, clamps
     * it, picks a level, and writes the same score and level into every summary field chain before
     * saving the object.
     */
    private void calcFormResult(Long ruProcId, DynamicObject actEvalObj, DynamicObject assessForm,
                                Map<Long, BigDecimal> nodeWeightMap) {
        DynamicObject[] nodeResults = new ObjNodeResEntityService().queryNodeResByProcId(ruProcId);
        BigDecimal atcs = null;
        for (DynamicObject nodeResult : nodeResults) {
            BigDecimal sontVal = nodeResult.getBigDecimal(AssessScoreAbbrEnum.SONT.getCode());
            if (sontVal != null) {
                // 组件占比为空时按0计算
                atcs = ActivityNoEvalCalUtils.add(atcs, sontVal.multiply(nodeWeightMap.get(nodeResult.getLong("flowrunode"))==null?new BigDecimal("0.0"):nodeWeightMap.get(nodeResult.getLong("flowrunode"))).divide(new BigDecimal(100), 6, BigDecimal.ROUND_HALF_UP));
            }
        }

        Long scoreSystemIdByForm = assessForm.getLong("scoresystem.id");
        Long perfLevelIdForm = assessForm.getLong("sumperflevel.id");
        atcs = getFormScoreInLimit(atcs, assessForm);
        String level = "";
        //根据流程实例id查询有没有评估等级的审批任务
        List<Long> taskIdList = new FlowRunSupDomainService().queryLevelTask(ruProcId);
        //如果有将该任务的评估等级写入（默认取最后一次）
        if (taskIdList.size() > 0) {
            level = new ObjSumAreaRecordEntityService().queryLastRecordByTaskId(taskIdList);
        }
        //如果没有获取流程中最新的一次评估等级
        if (StringUtils.isEmpty(level)) {
            level = new ObjSumAreaRecordEntityService().queryLastRecordByProc(ruProcId);
        }
        //如果没有获取评估表单默认评估等级计算
        if (StringUtils.isEmpty(level)) {
            level = new AssessRuleDomainService().calculateLevel(assessForm, atcs);
        }

        // 组件回写汇总
        actEvalObj.set(AssessScoreAbbrEnum.ATCS.getCode(), atcs);
        actEvalObj.set(AssessScoreAbbrEnum.ATCL.getCode(), level);
        actEvalObj.set(AssessScoreAbbrEnum.SOAT.getCode(), atcs);
        actEvalObj.set(AssessScoreAbbrEnum.LEVELOAT.getCode(), level);
        actEvalObj.set("soatsource", AssessScoreAbbrEnum.ATCS.getCode());
        actEvalObj.set(AssessScoreAbbrEnum.SOAC.getCode(), atcs);
        actEvalObj.set(AssessScoreAbbrEnum.LOAC.getCode(), level);
        String numAccuracy = assessForm.getString("numaccuracy");
        String scaleType = assessForm.getString("scaletype");
        // SOP is the score rounded to the form's decimal places using the rounding mode mapped
        // from the scale type. Example: 83.456789 with numaccuracy "2" and half-up gives 83.46.
        // numaccuracy must parse as an integer whenever the score is not null.
        BigDecimal sop = (atcs == null) ? null :
                atcs.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType());
        actEvalObj.set(AssessScoreAbbrEnum.SOP.getCode(), sop);
        actEvalObj.set(AssessScoreAbbrEnum.LOP.getCode(), level);
        actEvalObj.set("sopsource", AssessScoreAbbrEnum.SOAC.getCode());
        actEvalObj.set(AssessScoreAbbrEnum.FSOP.getCode(), sop);
        actEvalObj.set(AssessScoreAbbrEnum.FLOP.getCode(), level);
        actEvalObj.set("fsopsource", AssessScoreAbbrEnum.SOP.getCode());
        actEvalObj.set("fsopscoresystem", scoreSystemIdByForm);
        actEvalObj.set("floplevel", perfLevelIdForm);
        actEvalObj.set("modifier", UserServiceHelper.getCurrentUserId());
        actEvalObj.set("modifytime", new Date());
        new ActivityEvaluationObjectEntityService().saveOne(actEvalObj);
    }

    /**
     * Marks the objects that have a runtime bundle as in calculation, then submits one pooled task per runtime
     * node/task bundle that refreshes its scores and clears the mark for its object. The method
     * returns once tasks are submitted, not when they finish.
     */
    public void refreshScoreOnImportInd(List<Long> actEvalObjIdList) {
        if (CollectionUtils.isEmpty(actEvalObjIdList)) {
            return;
        }
        List<RuNodeTaskBo> ruNodeTaskBoList = new FlowAssistDomainService().getRuNodeAndTask(actEvalObjIdList);
        if (CollectionUtils.isEmpty(ruNodeTaskBoList)) {
            return;
        }
        // Set before any task is submitted, so every object with a bundle shows as in calculation
        // while tasks are still queued.
        updateRefreshMark(bundleObjIds(ruNodeTaskBoList), true);
        try {
            for (RuNodeTaskBo ruNodeTaskBo : ruNodeTaskBoList) {
                // The request context is handed to the pool so the worker runs with the caller's
                // context, which the user lookups in the save steps depend on.
                THREAD_POOL.execute(() -> {
                    try {
                        refreshScore(ruNodeTaskBo);
                    } catch (Exception e) {
                        LOG.error("refreshScore error: evaObjId[{}], ruProcId[{}]", ruNodeTaskBo.getEvaObj(),
                                ruNodeTaskBo.getRuProc(), e);
                    }
                    Long evaObj = ruNodeTaskBo.getEvaObj();
                    // Runs after the try/catch, so the mark is cleared whether the refresh
                    // succeeded or failed.
                    updateRefreshMark(Collections.singletonList(evaObj), false);
                }, RequestContext.get());
            }
        } catch (Exception e) {
            LOG.error("Thread pool execute error", e);
            // Covers only failures while submitting tasks; errors inside a task are logged by the
            // task itself.
            throw new KDBizException(e, BosErrorCode.systemError);
        }
    }

    /**
     * Runs the same flow as the import-indicator refresh: flag objects as in calculation, then
     * refresh each runtime bundle asynchronously and clear its flag afterwards.
     */
    public void calcEvalResult(List<Long> actEvalObjIdList) {
        if (CollectionUtils.isEmpty(actEvalObjIdList)) {
            return;
        }
        List<RuNodeTaskBo> ruNodeTaskBoList = new FlowAssistDomainService().getRuNodeAndTask(actEvalObjIdList);
        if (CollectionUtils.isEmpty(ruNodeTaskBoList)) {
            return;
        }
        updateRefreshMark(bundleObjIds(ruNodeTaskBoList), true);
        try {
            for (RuNodeTaskBo ruNodeTaskBo : ruNodeTaskBoList) {
                THREAD_POOL.execute(() -> {
                    try {
                        refreshScore(ruNodeTaskBo);
                    } catch (Exception e) {
                        LOG.error("refreshScore error: evaObjId[{}], ruProcId[{}]", ruNodeTaskBo.getEvaObj(),
                                ruNodeTaskBo.getRuProc(), e);
                    }
                    Long evaObj = ruNodeTaskBo.getEvaObj();
                    updateRefreshMark(Collections.singletonList(evaObj), false);
                }, RequestContext.get());
            }
        } catch (Exception e) {
            LOG.error("Thread pool execute error", e);
            throw new KDBizException(e, BosErrorCode.systemError);
        }
    }

    private List<Long> bundleObjIds(List<RuNodeTaskBo> ruNodeTaskBoList) {
        List<Long> ids = new ArrayList<>();
        for (RuNodeTaskBo ruNodeTaskBo : ruNodeTaskBoList) {
            ids.add(ruNodeTaskBo.getEvaObj());
        }
        return ids;
    }

    /**
     * Loads the objects by id and saves the flag on them. The batch methods call it with the ids
     * of objects that have bundles and true before submitting, and with a single id and false
     * when each task ends.
     */
    private void updateRefreshMark(List<Long> actEvalObjIdList, boolean isInCalc) {
        DynamicObject[] objs = new ActivityEvaluationObjectEntityService().queryByObjIds(actEvalObjIdList);
        for (DynamicObject obj : objs) {
            obj.set("isincalc", isInCalc);
        }
        new ActivityEvaluationObjectEntityService().save(objs);
    }

    /**
     * Refreshes one evaluation object's scores from its runtime nodes. Task ids of scoring nodes
     * have their evaluation records updated first, then each finished scoring or batch-summary
     * node is recalculated in list order, and finally batch-adjust task records are updated.
     */
    private void refreshScore(RuNodeTaskBo ruNodeTaskBo) {
        List<RuNodeBo> ruNodeBoList = ruNodeTaskBo.getNodeBoList();
        List<Long> evalTaskIdList = new ArrayList<>();
        List<Long> adjustTaskIdList = new ArrayList<>();
        for (RuNodeBo ruNodeBo : ruNodeBoList) {
            Long nodeType = ruNodeBo.getNodeType();
            List<Long> ruTaskIdList = ruNodeBo.getRuTaskIdList();
            // Nodes with no runtime tasks add nothing to either list. Only scoring and
            // batch-adjust node types are collected.
            if (CollectionUtils.isNotEmpty(ruTaskIdList)){
                if(NodeTypeConstants.EVALUATE_SCORE.equals(nodeType)){
                    evalTaskIdList.addAll(ruTaskIdList);
                } else if (NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(nodeType)) {
                    adjustTaskIdList.addAll(ruTaskIdList);
                }
            }
        }
        // 先处理评分组件记录的评估过程
        if (evalTaskIdList.size() > 0) {
            LOG.info("evalTaskIdList id:{}", evalTaskIdList.toString());
            new ActEvalObjDetailDomainService().updateEvalRecordEvaluation(evalTaskIdList);
        }
        // 遍历所有组件
        for (int i = 0; i < ruNodeBoList.size(); i++) {
            RuNodeBo ruNodeBo = ruNodeBoList.get(i);
            Long nodeType = ruNodeBo.getNodeType();
            // Unfinished nodes are skipped entirely, including for the process-level
            // recalculation.
            if (FlowRuNodeStatusEnum.FINISHED != ruNodeBo.getNodeStatus()) {
                continue;
            }
            if (NodeTypeConstants.EVALUATE_SCORE.equals(nodeType) || NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(
                    nodeType)) {
                // A scoring node gets a full process recalculation when it is the last node in the
                // list or is directly followed by a batch-adjust node; otherwise only its own SONT
                // is refreshed. Example: for [score A, score B, adjust C], A is node-only and B
                // triggers the process calculation. The status of the following node is not
                // checked.
                if (i == ruNodeBoList.size() - 1 || NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(
                        ruNodeBoList.get(i + 1).getNodeType())) {
                    // 汇总组件结果回写，再计算结果
                    calcRuProcResult(ruNodeBo.getRuNodeId(), ruNodeTaskBo.getRuProc(), ruNodeTaskBo.getEvaObj());
                } else {
                    // 评分组件结果回写
                    calcRuNodeResult(ruNodeBo.getRuNodeId(), ruNodeTaskBo.getEvaObj());
                }
            }
        }
        // 处理完所有组件后，再处理调整分的评估过程
        if (adjustTaskIdList.size() > 0) {
            LOG.info("adjustTaskIdList id:{}", adjustTaskIdList.toString());
            // Runs after all node and process recalculation, so the adjustment records are updated
            // once the scores they follow have been written.
            new ActEvalObjDetailDomainService().updateEvalRecordBatchAdjust(adjustTaskIdList);
        }
    }
}
