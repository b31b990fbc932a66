/*
 * Computes a weighted score (son) per indicator for one flow node and saves it as node results.
 * Records for the node are loaded from either the normal or the plus-minus indicator services.
 * They are grouped by indicator and then by flow role, averaged per role over the records that
 * have a soe score, weighted by the node's role weights, and summed per indicator. One node result
 * per indicator is built from that indicator's first record, and all of them are saved together
 * with the node id.
 */
package kd.opmc.epa.business.domain.evaluating.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.evaluating.entityservice.AbstractEvalRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.AbstractNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubEvalRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenEvalRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenNodeResEntityService;
import kd.opmc.epa.business.utils.ActivityNoEvalCalUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;

public class CalcSonService {
    public static CalcSonService getInstance() {
        return ServiceFactory.getService(CalcSonService.class);
    }

    /**
     * 指标区域计算SON
     *
     * @param ruNodeId
     * @param areaTypeId
     */
    public void calcSON(Long ruNodeId, Long areaTypeId) {
        AbstractEvalRecordEntityService evalRecordEntityService;
        AbstractNodeResEntityService nodeResEntityService;

        DynamicObject[] records;
        // The area type picks the record service and the node result service together, so records
        // and results come from the same area family. Any type other than the normal indicator
        // area falls to the plus-minus branch.
        if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaTypeId)) {
            evalRecordEntityService = new ObjGenEvalRecordEntityService();
            nodeResEntityService = new ObjGenNodeResEntityService();
            records = evalRecordEntityService.queryRecordsByRuNodeId(ruNodeId, "epa_normalconf");
        } else {
            evalRecordEntityService = new ObjAddSubEvalRecordEntityService();
            nodeResEntityService = new ObjAddSubNodeResEntityService();
            records = evalRecordEntityService.queryRecordsByRuNodeId(ruNodeId, "epa_plusminusconf");
        }

        // With no records, saveNodeRes is never called.
        if (records == null || records.length <= 0) {
            return;
        }

        //指标作为key,value为按角色分组的记录
        Map<Long, Map<Long, List<DynamicObject>>> calcMap = new HashMap<>(16);
        // Keeps the first record met for each indicator; it is later the template from which that
        // indicator's node result is generated.
        Map<Long, DynamicObject> indicatorRecordMap = new HashMap<>(16);
        if (records != null) {
            for (DynamicObject record : records) {
                if (!ObjectUtils.isEmpty(record)) {
                    Long indicatorId = record.getLong("indicator");
                    Long ruRoleId = record.getLong("flowrurole");

                    //指标map
                    Map<Long, List<DynamicObject>> ruRoleRecordMap;
                    if (calcMap.containsKey(indicatorId)) {
                        ruRoleRecordMap = calcMap.get(indicatorId);
                    } else {
                        ruRoleRecordMap = new HashMap<>(16);
                        calcMap.put(indicatorId, ruRoleRecordMap);
                        indicatorRecordMap.put(indicatorId, record);
                    }

                    //角色record分组
                    List<DynamicObject> ruRoleRecordList;
                    if (ruRoleRecordMap.containsKey(ruRoleId)) {
                        ruRoleRecordList = ruRoleRecordMap.get(ruRoleId);
                    } else {
                        ruRoleRecordList = new ArrayList<>();
                        ruRoleRecordMap.put(ruRoleId, ruRoleRecordList);
                    }

                    ruRoleRecordList.add(record);
                }
            }
        }

        // Role weights are keyed by flow role id and treated as percentages, since the weighted
        // average is divided by 100 below.
        Map<Long, BigDecimal> roleWeightMap = new FlowRunSupDomainService().queryRoleWeightByNodeId(ruNodeId);
        List<DynamicObject> indNodeResList = new ArrayList<>(calcMap.size());
        for (Map.Entry<Long, Map<Long, List<DynamicObject>>> calcMapEntry : calcMap.entrySet()) {
            BigDecimal son = null;
            BigDecimal roleScoreSum;
            BigDecimal roleAvg;
            BigDecimal roleSon;
            for (Map.Entry<Long, List<DynamicObject>> roleRecordEntry : calcMapEntry.getValue().entrySet()) {
                // Reset for each role so one role's sum never carries into the next. scoredCount
                // counts only records with a non-null soe, so unscored records neither add to the
                // sum nor lower the average.
                roleScoreSum = null;
                int scoredCount = 0;
                for (DynamicObject record : roleRecordEntry.getValue()) {
                    if (record.getBigDecimal(AssessScoreAbbrEnum.SOE.getCode()) != null) {
                        scoredCount++;
                        roleScoreSum = ActivityNoEvalCalUtils.add(roleScoreSum, record.getBigDecimal(AssessScoreAbbrEnum.SOE.getCode()));
                    }
                }

                // A role with no scored record contributes nothing, and its weight is not passed
                // on to the other roles.
                if (roleScoreSum != null) {
                    // Rounds half up to 6 decimals (mode 4). Example: soe values 80, 90 and one
                    // null give sum 170, count 2 and average 85.000000. At weight 60 the role son
                    // is 85 × 60 / 100 = 51.000000. A second role averaging 70 at weight 40 adds
                    // 28, so son is 79.
                    roleAvg = roleScoreSum.divide(new BigDecimal(scoredCount), 6, 4);
                    roleSon = roleAvg.multiply(roleWeightMap.get(roleRecordEntry.getKey()));
                    roleSon = roleSon.divide(new BigDecimal(100), 6, 4);
                    son = ActivityNoEvalCalUtils.add(son, roleSon);
                }
            }

            // If no role had a scored record, son is still null here, and the node result is
            // generated with that null.
            indNodeResList.add(nodeResEntityService.generateNodeRes(indicatorRecordMap.get(calcMapEntry.getKey()), son));
        }

        // The results for all indicators are saved in one call with the node id.
        nodeResEntityService.saveNodeRes(indNodeResList.toArray(new DynamicObject[]{}), ruNodeId);
    }
}
