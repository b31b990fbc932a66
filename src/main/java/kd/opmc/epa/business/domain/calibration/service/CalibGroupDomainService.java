/*
 * Manages calibration groups: it reads and writes the group records, their member rows ("group
 * objects"), and the per-task calibration records. It checks a group's distribution-rule ratios
 * when the configuration is saved and again when a workflow task is submitted. It creates groups
 * by copying an existing group or by building one group per admin org. Both creation paths follow
 * the same order: validate names, build the group objects in memory, then, inside one transaction,
 * save the calibration flows first and write each returned flow id into the group whose number
 * matches, and only then save the groups. The member-moving methods keep each calibration-activity
 * object's "incalibgroup" flag in line with whether any group row still refers to it. Entity
 * services are created per call; the calibration-record helper is the only shared static state.
 */
package kd.opmc.epa.business.domain.calibration.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.Pair;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.calibration.entity.AddFromAnotherGroupResBO;
import kd.opmc.epa.business.domain.calibration.entity.CalibGroupCopyBo;
import kd.opmc.epa.business.domain.calibration.entity.CalibGroupCopyEntryBO;
import kd.opmc.epa.business.domain.calibration.entity.CalibGroupDeleteResBO;
import kd.opmc.epa.business.domain.calibration.entity.CalibGroupNewByAdminOrgBO;
import kd.opmc.epa.business.domain.calibration.entity.CalibNorDisRuleBO;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibActObjEntityService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibActivityEntityService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibGroupEntityService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibGroupObjEntityService;
import kd.opmc.epa.business.domain.calibration.enums.CalibActObjStatusEnum;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;
import kd.opmc.epa.business.domain.calibration.enums.OperatorEnum;
import kd.opmc.epa.business.domain.calibration.service.helper.CalibGroupNordisRuleHelper;
import kd.opmc.epa.business.utils.BizScoreAndLevelUtils;
import kd.opmc.epa.business.utils.CalibrationBusinessUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.calibration.CalibAdminOrgRadioGroupEnum;
import kd.opmc.epa.common.enums.calibration.CalibDealWayEnum;
import kd.opmc.epa.common.enums.calibration.CalibDivideTypeEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.nordisrule.entityservice.NordisRuleEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.CalibrationFlowDomainService;
import kd.opmc.pbs.business.model.CalibrationFlowBo;
import kd.opmc.pbs.business.model.CalibrationFlowNodeBo;
import kd.opmc.pbs.common.constants.NodeTypeConstants;
import kd.opmc.pbs.common.enums.ExpTypeEnum;
import kd.opmc.pbs.common.utils.ILocaleStringConverterUtils;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService;

/**
 * 校准组service
 *
 */
public class CalibGroupDomainService {

    /**
     * LOG and LOGGER are built by the same factory call for this class, so they write to the same
     * logger; methods use one or the other without any difference in behaviour.
     */
    private static final Log LOG = LogFactory.getLog(CalibGroupDomainService.class);
    /**
     * One helper for the "epa_calibrecord" entity (the calibration records stored per workflow
     * task), shared by every method that queries, saves or deletes those records.
     */
    private static final HRBaseServiceHelper CALIB_RECORD_SERVICE = HRBaseServiceHelper.create("epa_calibrecord");
    /**
     * Separator used by genUniqueNum between the source group number and a newly generated id,
     * e.g. "CG01" + "_" + id.
     */
    public static final String SPLIT_FALG = "_";
    private static final Log LOGGER = LogFactory.getLog(CalibGroupDomainService.class);
    /**
     * Separator for the composite "calibActivityId##actEvalObjId" keys in deleteCalibGroup; it
     * keeps the two ids apart, so activity 1 with person 234 ("1##234") never collides with
     * activity 12 with person 34 ("12##34").
     */
    public static final String SPLIT_FLAG = "##";
    /**
     * Fields read from calibration records: the original (oc*), current (c*) and bc* score, level
     * and score-system sets, plus the remark. queryLastTaskProcessedCalibRecord keys its result on
     * calibgroupobj.id or actevalobj.id, so both must stay in this list.
     */
    private static final String CALIB_RECORD_SELECTOR = "calibgroupobj.id,actevalobj.id,actevalobj.employee,"
            + "ocsop,oclop,ocsoplevel,ocsopscoresystem,"
            + "csop,clop,csoplevel,csopscoresystem,"
            + "bcsop,bclop,bcsopscoresystem,bcsoplevel,"
            + "remark";

    /**
     * Returns the instance registered with ServiceFactory; the class has no instance fields, so
     * this instance and any new one behave the same.
     */
    public static CalibGroupDomainService getInstance() {
        return ServiceFactory.getService(CalibGroupDomainService.class);
    }

    /**
     * 获取校准活动下的校准组信息
     *
     * @param calibActivityId 校准活动id
     * @return 校准组信息
     */
    public DynamicObject[] queryGroupByCalibActivityId(Long calibActivityId) {
        CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
        return CALIB_GROUP_ENTITY_SERVICE.queryGroupByCalibActivityId(calibActivityId);
    }

    /**
     * 更新校准组的流程实例
     *
     * @param calibGroupObjInsMap 校准组与流程实例的映射，key-校准组id，value-流程实例id
     */
    public boolean updateGroupObjFlowInstance(Map<Long, Long> calibGroupObjInsMap) {
        // Loads the groups named by the map keys, writes each group's instance id into "ruproc",
        // and saves them all in one call. Any exception, whether from the query, the map or the
        // save, is swallowed and reported only as false, so callers must check the returned flag.
        try {
            Long[] groupids = calibGroupObjInsMap.keySet().toArray(new Long[0]);
            CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
            DynamicObject[] groupObjs = CALIB_GROUP_ENTITY_SERVICE.queryByGroupids(groupids);
            // When ids are duplicated the last object is kept. Ids with no stored group are simply
            // missing from this map, so nothing is written for them and no error is raised.
            Map<Long, DynamicObject> longDynamicObjectMap = Stream.of(groupObjs)
                    .collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"), dynamicObject -> dynamicObject, (v1, v2) -> v2));
            for (Map.Entry<Long, DynamicObject> entry : longDynamicObjectMap.entrySet()) {
                Long pkid = entry.getKey();
                DynamicObject valueObj = entry.getValue();
                valueObj.set("ruproc", calibGroupObjInsMap.get(pkid));
            }
            CALIB_GROUP_ENTITY_SERVICE.save(longDynamicObjectMap.values().toArray(new DynamicObject[0]));
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Loads the group together with the rule's ratio-rule entries (operators, expression type,
     * levels) and the group's own nordisruleentry overrides. validateRatioConfigOnSubmit reads
     * only these fields, so any new check on another field needs this selector extended as well.
     */
    public DynamicObject queryRatioConfigInfoByCalibGroupId(Long calibGroupId) {
        CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
        return CALIB_GROUP_ENTITY_SERVICE.queryOne(
                "name,"
                        + "dividetype,scaletype,dealway,calibway,perflevel,calibactivity.id,datastatus,"
                        + "nordisrule.orgperfentry.ratioruleentry,"
                        + "nordisrule.orgperfentry.ratioruleentry.mulscorelevels,"
                        + "nordisrule.orgperfentry.ratioruleentry.exptype,"
                        + "nordisrule.orgperfentry.ratioruleentry.numone,"
                        + "nordisrule.orgperfentry.ratioruleentry.opeone,"
                        + "nordisrule.orgperfentry.ratioruleentry.opetwo,"
                        + "nordisrule.orgperfentry.ratioruleentry.numtwo,"
                        + "nordisruleentry,"
                        + "nordisruleentry.nordisruleentryid,"
                        + "nordisruleentry.numone,"
                        + "nordisruleentry.numtwo,"
                        + "nordisruleentry.employeecountone,"
                        + "nordisruleentry.employeecounttwo",
                calibGroupId);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] qFilters) {
        CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
        return CALIB_GROUP_ENTITY_SERVICE.queryOriginalArray(selectFields, qFilters);
    }

    /**
     * Builds one inclusive [lower, upper] bound per rule level from the rule operators and the
     * group's numbers. It drops single-level rules that are covered by a multi-level combination,
     * sums the bounds, and throws KDBizException when the sums cannot cover the group.
     * isProcessStarted switches the percent values to headcounts converted from the group size.
     */
    public void validateRatioConfigOnSave(DynamicObject calibGroupObj, Boolean isProcessStarted) {

        // A null group, or a group without a nordisrule (checked below), passes without any
        // validation.
        if (calibGroupObj == null) {
            return;
        }
        LOG.info("validateRatioConifgOnSave:{}", calibGroupObj.getLong("id"));
        DynamicObject nordisRuleObj = calibGroupObj.getDynamicObject("nordisrule");
        CalibGroupObjDomainService CALIB_GROUP_OBJ_DOMAIN_SERVICE = new CalibGroupObjDomainService();

        // The group's current member count is the base for every percent-to-headcount conversion
        // and for the headcount checks.
        int totalEmployeeCount = CALIB_GROUP_OBJ_DOMAIN_SERVICE.getObjCountByGroup(calibGroupObj.getLong("id"));
        // Integer rounding mode passed to setScale, so the group's scaletype decides whether a
        // fractional 2.5 people becomes 2 or 3.
        int scaleType = ScalaTypeEnum.get(calibGroupObj.getString("scaletype")).getType();
        // 分布规则为空，不做校验
        if (nordisRuleObj != null) {
            // Running totals over the surviving rule objects. The percent totals hold headcounts
            // instead when the process has started.
            int minEmployeeCount = 0;
            int maxEmployeeCount = 0;
            int minPercent = 0;
            int maxPercent = 0;
            // 获取组中的比率规则子表
            Map<Long, DynamicObject> calibGroupRatioRuleEntryMap = CalibGroupNordisRuleHelper
                    .getCalibGroupRatioRuleEntryMap(calibGroupObj);
            // key-分布规则id,value-比率明细
            Map<Long, DynamicObject> ratioRuleEntryMap = CalibGroupNordisRuleHelper
                    .getRatioRuleEntryIdObjMapByNordisrule(nordisRuleObj);
            // Holds one object per ratio-rule entry that also has a matching row in the group's
            // own entries; rule entries with no group row are skipped and add nothing to any sum.
            List<CalibNorDisRuleBO> calibNorDisRuleList = new ArrayList<>(ratioRuleEntryMap.size());
            for (Map.Entry<Long, DynamicObject> entry : ratioRuleEntryMap.entrySet()) {
                Long nodisRuleEntryId = entry.getKey();
                DynamicObject ratioRuleEntry = entry.getValue();
                CalibNorDisRuleBO calibNorDisRuleBo = new CalibNorDisRuleBO();
                DynamicObject calibRatioRuleEntry = calibGroupRatioRuleEntryMap.get(nodisRuleEntryId);
                if (calibRatioRuleEntry != null) {
                    String expType = ratioRuleEntry.getString("exptype");
                    int numOne = calibRatioRuleEntry.getInt("numone");
                    int employeeCountOne = calibRatioRuleEntry.getInt("employeecountone");
                    String opeOne = ratioRuleEntry.getString("opeone");
                    // Converts the lower percent into people: total × numOne / 100, rounded by
                    // scaleType. Dividing an integer by 100 always terminates, so the BigDecimal
                    // divide cannot throw. Example: 23 people × 15 % = 3.45, which gives 3 or 4
                    // depending on the mode.
                    int realEmployeeCountOne = new BigDecimal(totalEmployeeCount).multiply(
                            new BigDecimal(numOne).divide(new BigDecimal("100"))).setScale(0, scaleType).intValue();
                    int numTwo = calibRatioRuleEntry.getInt("numtwo");
                    int employeeCountTwo = calibRatioRuleEntry.getInt("employeecounttwo");
                    String opeTwo = ratioRuleEntry.getString("opetwo");
                    int realEmployeeCountTwo = new BigDecimal(totalEmployeeCount).multiply(
                            new BigDecimal(numTwo).divide(new BigDecimal("100"))).setScale(0, scaleType).intValue();
                    // 根据操作符调整比率1和比率2
                    // 若无限制默认小于等于以分布规则为准
                    if (HRStringUtils.equals(ExpTypeEnum.DEFAULT.getValue(), expType)) {
                        // For the DEFAULT type only the second operator matters, and each branch
                        // rewrites it as an inclusive range. LTEQ gives [0, two]. LT gives [0,
                        // two−1] in headcounts, so "< 5 people" becomes at most 4; percents are
                        // not reduced. EQ pins both ends to the second value. GT and GTEQ move the
                        // second value into the lower bound and open the upper bound to 100 % and
                        // the whole group.
                        if (HRStringUtils.equals(OperatorEnum.LTEQ.getValue(), opeTwo)) {
                            numOne = 0;
                            employeeCountOne = 0;
                            realEmployeeCountOne = 0;
                        } else if (HRStringUtils.equals(OperatorEnum.LT.getValue(), opeTwo)) {
                            numOne = 0;
                            employeeCountOne = 0;
                            realEmployeeCountOne = 0;
                            realEmployeeCountTwo = realEmployeeCountTwo - 1;
                            employeeCountTwo = employeeCountTwo - 1;
                        } else if (HRStringUtils.equals(OperatorEnum.EQ.getValue(), opeTwo)) {
                            numOne = numTwo;
                            employeeCountOne = employeeCountTwo;
                            realEmployeeCountOne = realEmployeeCountTwo;
                        } else if (HRStringUtils.equals(OperatorEnum.GT.getValue(), opeTwo)) {
                            numOne = numTwo;
                            numTwo = 100;
                            employeeCountOne = employeeCountTwo + 1;
                            realEmployeeCountOne = realEmployeeCountTwo + 1;
                            realEmployeeCountTwo = totalEmployeeCount;
                            employeeCountTwo = totalEmployeeCount;
                        } else if (HRStringUtils.equals(OperatorEnum.GTEQ.getValue(), opeTwo)) {
                            numOne = numTwo;
                            numTwo = 100;
                            employeeCountOne = employeeCountTwo;
                            realEmployeeCountOne = realEmployeeCountTwo;
                            realEmployeeCountTwo = totalEmployeeCount;
                            employeeCountTwo = totalEmployeeCount;
                        }
                    } else if (HRStringUtils.equals(ExpTypeEnum.BETWEEN.getValue(), expType)) {// 限制范围
                        // For BETWEEN both operators apply, and a strict LT is tightened by one
                        // person on its side. For example, 2 < n < 6 becomes the inclusive range
                        // [3, 5] in headcounts, while the percents stay as configured.
                        if (HRStringUtils.equals(OperatorEnum.LT.getValue(), opeOne)) {
                            employeeCountOne = employeeCountOne + 1;
                            realEmployeeCountOne = realEmployeeCountOne + 1;
                        }
                        if (HRStringUtils.equals(OperatorEnum.LT.getValue(), opeTwo)) {
                            employeeCountTwo = employeeCountTwo - 1;
                            realEmployeeCountTwo = realEmployeeCountTwo - 1;
                        }
                    } else if (HRStringUtils.equals(ExpTypeEnum.NOT_LIMIT.getValue(), expType)) {// 无限制
                        // For NOT_LIMIT the range is opened to 1–100 in percent and 0–total in
                        // people, so the entry never restricts the sums toward infeasibility.
                        numOne = 1;
                        numTwo = 100;
                        realEmployeeCountOne = 0;
                        realEmployeeCountTwo = totalEmployeeCount;
                        employeeCountOne = 0;
                        employeeCountTwo = totalEmployeeCount;
                    }
                    // 获取多组合得分等级
                    DynamicObjectCollection mulScoreLevels = ratioRuleEntry.getDynamicObjectCollection("mulscorelevels");
                    // Level ids are turned into strings so the containment check below can compare
                    // sets; the names are joined with "+" for display, e.g. "A+B".
                    List<String> mulScoreLevelIdList = mulScoreLevels.stream().map(item -> String.valueOf(item.getLong("fbasedataid.id"))).collect(Collectors.toList());
                    calibNorDisRuleBo.setMulScoreLevels(mulScoreLevelIdList);
                    String mulScoreLevelName = mulScoreLevels.stream().map(item -> item.getString("fbasedataid.name")).collect(Collectors.joining("+"));
                    calibNorDisRuleBo.setMulScoreLevelsName(mulScoreLevelName);
                    calibNorDisRuleBo.setExpType(expType);
                    calibNorDisRuleBo.setOpeOne(opeOne);
                    calibNorDisRuleBo.setOpeTwo(opeTwo);
                    // Once the process has started, numOne and numTwo carry the converted
                    // headcounts. The "percent" sums are then people counts, which is why the
                    // strict-control check compares them with totalEmployeeCount.
                    if (isProcessStarted) {
                        calibNorDisRuleBo.setNumOne(realEmployeeCountOne);
                        calibNorDisRuleBo.setNumTwo(realEmployeeCountTwo);
                    } else {
                        calibNorDisRuleBo.setNumOne(numOne);
                        calibNorDisRuleBo.setNumTwo(numTwo);
                    }
                    // Employee counts always come from the configured quota fields (as adjusted
                    // above), whatever the value of isProcessStarted.
                    calibNorDisRuleBo.setEmployeeCountOne(employeeCountOne);
                    calibNorDisRuleBo.setEmployeeCountTwo(employeeCountTwo);
                    calibNorDisRuleList.add(calibNorDisRuleBo);
                }
            }
            // The iterator removes entries from the working list, while the inner loop scans
            // copiedList, a separate snapshot. A rule that is removed therefore still counts as a
            // containing combination for the rules that follow.
            Iterator<CalibNorDisRuleBO> iterator = calibNorDisRuleList.iterator();
            List<CalibNorDisRuleBO> copiedList = calibNorDisRuleList.stream().collect(Collectors.toList());

            // 等级被其他多等级组合规则包含时，移除该规则，必要时把下限并入组合规则
            while (iterator.hasNext()) {
                // Drops a rule whose level set is a strict subset of another rule's multi-level
                // set, so that no level is counted twice in the sums; for example {A} is dropped
                // when {A,B} exists. If the combination has only an upper bound (LT/LTEQ) and the
                // single level has a lower bound (GT/GTEQ), the single level's numOne is first
                // moved into the combination so its minimum is kept.
                CalibNorDisRuleBO current = iterator.next();
                List<String> currentLevels = current.getMulScoreLevels();
                Set<String> currentLevelSet = new HashSet<>(currentLevels);

                for (CalibNorDisRuleBO other : copiedList) {
                    List<String> otherLevels = other.getMulScoreLevels();
                    if (otherLevels != null && otherLevels.size() > 1) {
                        Set<String> otherLevelSet = new HashSet<>(otherLevels);
                        // Equal sets are excluded, so a rule never removes itself or another rule
                        // with exactly the same levels.
                        if (!currentLevelSet.equals(otherLevelSet) && otherLevelSet.containsAll(currentLevelSet)) {
                            String otherOpeTwo = other.getOpeTwo();
                            String opeTwo = current.getOpeTwo();
                            if ((OperatorEnum.LT.getValue().equals(otherOpeTwo) || OperatorEnum.LTEQ.getValue().equals(otherOpeTwo)) && (OperatorEnum.GT.getValue().equals(opeTwo) || OperatorEnum.GTEQ.getValue().equals(opeTwo))) {
                                other.setNumOne(current.getNumOne());
                            }
                            iterator.remove();
                            break;
                        }
                    }
                }
            }


            // Sums the lower and upper bounds of the surviving rules, both as percent (or
            // converted headcount) and as configured quota counts.
            for (CalibNorDisRuleBO calibNorDisRuleBO : calibNorDisRuleList) {
                int numOne = calibNorDisRuleBO.getNumOne();
                int numTwo = calibNorDisRuleBO.getNumTwo();
                minPercent += numOne;
                maxPercent += numTwo;
                int employeeCountOne = calibNorDisRuleBO.getEmployeeCountOne();
                int employeeCountTwo = calibNorDisRuleBO.getEmployeeCountTwo();
                minEmployeeCount += employeeCountOne;
                maxEmployeeCount += employeeCountTwo;
            }
            // 存在未配置分布规则的绩效等级时，不做上限校验
            boolean isNeedCheckMax = !isExistNotConfigLevelInNorDisRule(calibGroupObj, ratioRuleEntryMap);
            String divideType = calibGroupObj.getString("dividetype");
            String dealway = calibGroupObj.getString("dealway");
            if (HRStringUtils.equals(divideType, CalibDivideTypeEnum.PERCENT.getValue())) {

                // After the process has started, only STRICT_CONTROL groups are checked, and the
                // converted headcount sums are compared with the group size. Non-strict groups
                // pass.
                if (isProcessStarted) {
                    if (CalibDealWayEnum.STRICT_CONTROL.getValue().equals(dealway)) {
                        if (minPercent > totalEmployeeCount) {
                            throw new KDBizException(ResManager.loadKDString("按比例严格控制时，应保证“各等级的人数下限总和≤组内总人数”，请重新调整分布规则。",
                                    "CalibGroupDomainService_11",
                                    "opmc-epa-business",
                                    new Object[0]));
                        }
                        if (maxPercent < totalEmployeeCount) {
                            throw new KDBizException(ResManager.loadKDString("按比例严格控制时，应保证“各等级的上限人数总和≥组内总人数”，请重新调整分布规则。",
                                    "CalibGroupDomainService_12",
                                    "opmc-epa-business",
                                    new Object[0]));
                        }
                    }
                } else {

                    // Before the start, equal lower and upper sums mean every bound is fixed (e.g.
                    // all EQ), so they must total exactly 100. For example 20+50+30 passes and
                    // 20+50+20 fails. The remaining checks then require lower ≤ 100, upper ≥ 100
                    // and lower ≤ upper.
                    if (isNeedCheckMax && maxPercent == minPercent && maxPercent != 100) {
                        throw new KDBizException(ResManager.loadKDString("各等级比例之和应=100%。",
                                "CalibGroupDomainService_14",
                                "opmc-epa-business",
                                new Object[0]));
                    }
                    if (minPercent > 100) {
                        throw new KDBizException(ResManager.loadKDString("各等级设置的下限比例之和应≤100%。",
                                "CalibGroupDomainService_7",
                                "opmc-epa-business",
                                new Object[0]));
                    }
                    if (isNeedCheckMax && maxPercent < 100) {
                        throw new KDBizException(ResManager.loadKDString("各等级设置的上限比例之和应≥100%。",
                                "CalibGroupDomainService_13",
                                "opmc-epa-business",
                                new Object[0]));
                    }

                    if (isNeedCheckMax && minPercent > maxPercent) {
                        throw new KDBizException(ResManager.loadKDString("各等级设置的下限比例之和应≤上限比例之和。",
                                "CalibGroupDomainService_15",
                                "opmc-epa-business",
                                new Object[0]));
                    }
                }
            } else if (HRStringUtils.equals(divideType, CalibDivideTypeEnum.EMPLOYEECOUNT.getValue())) {
                // The same four checks in headcounts, with the group size as the target. For
                // example, with 10 people fixed quotas 2+5+3 pass, and lower quotas summing to 11
                // fail. A divide type that is neither PERCENT nor EMPLOYEECOUNT skips all checks.
                if (isNeedCheckMax && maxEmployeeCount == minEmployeeCount
                        && maxEmployeeCount != totalEmployeeCount) {
                    throw new KDBizException(ResManager.loadKDString("所有等级的总名额数应=校准组实际总人数。",
                            "CalibGroupDomainService_18",
                            "opmc-epa-business",
                            new Object[0]));
                }

                if (minEmployeeCount > totalEmployeeCount) {
                    throw new KDBizException(ResManager.loadKDString("各等级设置的总名额下限应≤校准组内总人数。",
                            "CalibGroupDomainService_16",
                            "opmc-epa-business",
                            new Object[0]));
                }
                if (isNeedCheckMax && maxEmployeeCount < totalEmployeeCount) {
                    throw new KDBizException(ResManager.loadKDString("各等级设置的总名额上限应≥校准组内总人数。",
                            "CalibGroupDomainService_17",
                            "opmc-epa-business",
                            new Object[0]));
                }
                if (isNeedCheckMax && minEmployeeCount > maxEmployeeCount) {
                    throw new KDBizException(ResManager.loadKDString("各等级设置的总名额下限应≤总名额上限。",
                            "CalibGroupDomainService_19",
                            "opmc-epa-business",
                            new Object[0]));
                }
            }
        }

    }

    /**
     * 是否存在没有设置分布规则的绩效等级，存在则不做最大值校验
     *
     * @param calibGroupObj
     * @param ratioRuleEntryMap
     * @return
     */
    private boolean isExistNotConfigLevelInNorDisRule(DynamicObject calibGroupObj,
                                                      Map<Long, DynamicObject> ratioRuleEntryMap) {
        // levelMap starts with every level of the group's performance scale, keyed by id as a
        // string. Every level named in any rule's mulscorelevels is removed from it, so whatever
        // is left is unconfigured. The key format must match String.valueOf(getLong(...)) for the
        // removals to hit.
        Map<String, String> levelMap = BizScoreAndLevelUtils.getLevelMapByPerfLevelDyn(
                calibGroupObj.getDynamicObject("perflevel"), "id", "seq");
        ratioRuleEntryMap.forEach((ratioRuleEntryId, ratioRuleEntry) -> {
            DynamicObjectCollection mulScoreLevels = ratioRuleEntry.getDynamicObjectCollection("mulscorelevels");
            for (DynamicObject mulScoreLevel : mulScoreLevels) {
                levelMap.remove(String.valueOf(mulScoreLevel.getLong("fbasedataid.id")));
            }
        });
        // Example: the scale has A, B and C, and the rules cover A and the combination B+C, so the
        // map ends empty and the upper checks run; without a C rule they would be skipped.
        if (levelMap.size() > 0) {// 存在没有设置分布规则的绩效等级，则不做最大值校验
            return true;
        }
        return false;
    }

    /**
     * Returns a group's members with their original (oc*) and current (c*) score, level and
     * score-system fields.
     */
    public DynamicObject[] queryCalibGroupObjsByCalibGroupId(Long calibGroupId) {
        QFilter calibGroupIdFilter = new QFilter("calibgroup", "=", calibGroupId);
        CalibGroupObjDomainService CALIB_GROUP_OBJ_DOMAIN_SERVICE = new CalibGroupObjDomainService();
        return CALIB_GROUP_OBJ_DOMAIN_SERVICE
                .query("id,actevalobj.id,employee.id,perffilev.id,"
                                + "ocsop,oclop,ocsoplevel,ocsopscoresystem,"
                                + "csop,clop,csoplevel,csopscoresystem",
                        new QFilter[] {calibGroupIdFilter});
    }

    /**
     * Returns the calibration records written under one workflow task, with the
     * CALIB_RECORD_SELECTOR fields.
     */
    public DynamicObject[] queryCalibRecordsByTaskId(Long taskId) {
        QFilter taskIdFilter = new QFilter("flowrutask", "=", taskId);
        return CALIB_RECORD_SERVICE
                .query(CALIB_RECORD_SELECTOR,
                        new QFilter[] {taskIdFilter});
    }

    /**
     * 查询最近一次待办任务且是已处理状态且校准状态=校准中的校准记录
     *
     * @param propertyIds 查询属性id值，比如actobj,calibgroupobj
     * @param propertyKey 查询属性，比如actobj,calibgroupobj
     * @param resultKey   映射key值，比如actobj.id,calibgroupobj.id
     * @return actobj,calibgroupobj的校准记录映射(Map<actobj.id/calibgroupobj.id,校准记录DYN>)
     */
    public Map<Long, DynamicObject> queryLastTaskProcessedCalibRecord(List<Long> propertyIds, String propertyKey,
                                                                      String resultKey) {

        // Returns an empty map when any argument is empty. resultKey must name a field that
        // CALIB_RECORD_SELECTOR loads, such as "calibgroupobj.id", because it is read from each
        // record.
        Map<Long, DynamicObject> resultMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(propertyIds) && HRStringUtils.isNotEmpty(propertyKey) && HRStringUtils
        .isNotEmpty(resultKey)) {

            QFilter propertyIdsFilter = new QFilter(propertyKey, "in", propertyIds);
            // Only records of processed tasks whose calibration-activity object is still in
            // CALIBING status are considered.
            QFilter taskStatusFilter = new QFilter("flowrutask.taskstatus", "=",
                    FlowRuTaskStatusEnum.PROCESSED.getCode());
            QFilter calibStatusFilter = new QFilter("calibgroupobj.calibactobj.status", "=",
                    CalibActObjStatusEnum.CALIBING.getValue());
            // 查询校准中的已处理状态的校准记录，按照创建时间倒序，最上面为最新的
            DynamicObject[] calibRecordObjs = CALIB_RECORD_SERVICE
                    .query(CALIB_RECORD_SELECTOR,
                            new QFilter[] {propertyIdsFilter, taskStatusFilter, calibStatusFilter}, "createtime "
                            + "desc");
            // Records arrive newest first, so putIfAbsent keeps the latest processed record per
            // key. For example, two records for one member created at t1 < t2 leave the t2 record.
            for (DynamicObject calibRecordObj : calibRecordObjs) {
                long resultKeyId = calibRecordObj.getLong(resultKey);
                resultMap.putIfAbsent(resultKeyId, calibRecordObj);
            }
        }
        return resultMap;
    }

    /**
     * 保存校准人员结果，包括调整后得分、等级、备注等
     *
     * @param calibObjRecords 校准结果
     * @param taskId          必填
     * @param calibGroupId    必填
     */
    public void saveCalibRecordByTaskId(List<DynamicObject> calibObjRecords, Long taskId, Long calibGroupId) {
        // A null task or group, or no records, makes this a silent no-op.
        if (taskId == null || CollectionUtils.isEmpty(calibObjRecords) || calibGroupId == null) {
            return;
        }
        // Works on a copy so that the iterator removals below never change the caller's list.
        List<DynamicObject> calibRecords = new ArrayList<>(calibObjRecords);
        CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
        DynamicObject calibGroup = CALIB_GROUP_ENTITY_SERVICE.queryOne("datastatus", calibGroupId);
        // Recording is allowed only while the group is CALIBING. A missing group or any other
        // status raises the "already handled in the background" error before any transaction is
        // opened.
        if (calibGroup == null || !HRStringUtils
                .equals(calibGroup.getString("datastatus"), CalibGroupDataStatusEnum.CALIBING.getValue())) {
            throw new KDBizException(ResManager.loadKDString("校准任务已在后台操作，无需再处理。如有疑问请联系管理员。",
                    "CalibGroupDomainService_6",
                    "opmc-epa-business",
                    new Object[0]));
        }
        // Every incoming record must carry a calibgroupobj reference, because its id is read here
        // without a null check.
        List<Long> calibGroupObjIds = calibRecords.stream().map(calibRecord1 -> calibRecord1.getDynamicObject("calibgroupobj")
                .getLong("id")).collect(Collectors.toList());
        QFilter calibGroupObjIdsQFilter = new QFilter("calibgroupobj.id", "in", calibGroupObjIds);
        QFilter taskIdQFilter = new QFilter("flowrutask.id", "=", taskId);
        // 查询该待办下已存在的校准记录
        TXHandle txHandle = TX.required();
        // The lookup, the updates and the inserts run in one required transaction. Any failure is
        // logged, marked for rollback and rethrown as the generic save error.
        try {

            DynamicObject[] existRecords = CALIB_RECORD_SERVICE
                    .query("calibgroupobj,clop,csop,remark", new QFilter[] {calibGroupObjIdsQFilter,
                            taskIdQFilter});

            List<Long> existCalibObjIds = new ArrayList<>(10);
            Map<Long, DynamicObject> existRecordMap = new HashMap<>(16);
            // Merges into records that already exist for this task. Only a non-null csop and a
            // non-empty clop or remark overwrite the stored values, so blank input keeps the
            // earlier value and cannot clear it. Merged inputs are removed so they are not
            // inserted again.
            if (existRecords != null && existRecords.length > 0) {
                existCalibObjIds = Arrays.stream(existRecords)
                        .map(obj -> obj.getLong("calibgroupobj.id")).collect(Collectors.toList());
                // If one member has several stored records under the task, the last one returned
                // is the one updated.
                existRecordMap = Arrays.stream(existRecords)
                        .collect(Collectors.toMap(obj -> obj.getLong("calibgroupobj.id"),
                                Function.identity(),
                                (v1, v2) -> v2));
                List<DynamicObject> updateCalibRecords = new ArrayList<>(10);
                Iterator<DynamicObject> it = calibRecords.iterator();
                while (it.hasNext()) {
                    DynamicObject calibRecord = it.next();
                    Long calibGroupObjId = calibRecord.getLong("calibgroupobj.id");
                    if (existCalibObjIds.contains(calibGroupObjId)) {
                        DynamicObject existRecord = existRecordMap.get(calibGroupObjId);
                        BigDecimal csop = calibRecord.getBigDecimal("csop");
                        if (csop != null) {
                            existRecord.set("csop", csop);
                        }
                        String clop = calibRecord.getString("clop");
                        if (HRStringUtils.isNotEmpty(clop)) {
                            existRecord.set("clop", clop);
                        }
                        String remark = calibRecord.getString("remark");
                        if (HRStringUtils.isNotEmpty(remark)) {
                            existRecord.set("remark", remark);
                        }
                        updateCalibRecords.add(existRecord);
                        it.remove();
                    }
                }
                if (!updateCalibRecords.isEmpty()) {
                    CALIB_RECORD_SERVICE.save(updateCalibRecords.toArray(new DynamicObject[0]));
                }
            }
            // What is left in the list are members with no record for this task yet, and they are
            // inserted as new records.
            if (!calibRecords.isEmpty()) {
                // 把剩下的不存在的独立保存
                CALIB_RECORD_SERVICE.save(calibRecords.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            LOG.error(e);
            txHandle.markRollback();
            throw new KDBizException(ResManager.loadKDString("校准记录保存失败，请联系管理员。",
                    "CalibGroupDomainService_1",
                    "opmc-epa-business",
                    new Object[0]));
        } finally {
            txHandle.close();
        }

    }

    /**
     * Returns dealWay → ids of the rule entries whose actual headcount for the task breaks its
     * bound; it never throws, and the caller decides what to do based on dealWay. The map is empty
     * when the group, rule or performance scale is missing. Otherwise it always contains the
     * dealWay key, with an empty inner map when every entry passes.
     */
    public Map<String, Map<Long, String>> validateRatioConfigOnSubmit(Long calibGroupId, Long taskId) {

        // key-校准处理方式dealWay；value-未通过校验的分布规则明细id映射
        Map<String, Map<Long, String>> validateMap = new HashMap<>(16);
        DynamicObject calibGroupObj = queryRatioConfigInfoByCalibGroupId(calibGroupId);
        if (calibGroupObj != null) {
            DynamicObject nordisruleObj = calibGroupObj.getDynamicObject("nordisrule");
            DynamicObject perfLevelObj = calibGroupObj.getDynamicObject("perflevel");
            if (nordisruleObj == null || perfLevelObj == null) {
                return validateMap;
            }
            Map<Long, DynamicObject> ratioRuleEntryMap = CalibGroupNordisRuleHelper
                    .getRatioRuleEntryIdObjMapByNordisrule(nordisruleObj);
            Map<Long, DynamicObject> calibGroupRatioRuleEntryMap = CalibGroupNordisRuleHelper
                    .getCalibGroupRatioRuleEntryMap(calibGroupObj);
            // Actual people per ratio-rule entry for this task. Entries missing from this map or
            // from the group's rows are skipped; the return inside forEach only moves on to the
            // next entry.
            Map<Long, Long> ratioEntryIdCountMap = CalibGroupNordisRuleHelper
                    .getRatioEntryIdCountMap(
                            perfLevelObj, ratioRuleEntryMap, calibGroupId, taskId);
            CalibGroupObjDomainService CALIB_GROUP_OBJ_DOMAIN_SERVICE = new CalibGroupObjDomainService();
            BigDecimal totalEmployeeCount = new BigDecimal(CALIB_GROUP_OBJ_DOMAIN_SERVICE.getObjCountByGroup(
                    calibGroupId));
            String dealWay = calibGroupObj.getString("dealway");
            Map<Long, String> noPassMap = new HashMap<>(16);
            validateMap.put(dealWay, noPassMap);
            String divideType = calibGroupObj.getString("dividetype");
            String scaleType = calibGroupObj.getString("scaletype");

            int roundingMode = ScalaTypeEnum.get(scaleType).getType();
            // For PERCENT, each limit is total × percent / 100, rounded by the group's scale mode.
            // For example, 40 people × 12.5 % = 5. Only DEFAULT and BETWEEN entries are checked,
            // so NOT_LIMIT entries always pass.
            if (HRStringUtils.equals(divideType, CalibDivideTypeEnum.PERCENT.getValue())) {
                // 按照比例为单位
                ratioRuleEntryMap.forEach((ratioEntryId, ratioEntry) -> {
                    String expType = ratioEntry.getString("exptype");
                    Long realEmployeeCount = ratioEntryIdCountMap.get(ratioEntryId);
                    DynamicObject calibGroupRatioRuleEntry = calibGroupRatioRuleEntryMap.get(ratioEntryId);
                    if (realEmployeeCount == null || calibGroupRatioRuleEntry == null) {
                        return;
                    }
                    // DEFAULT compares the actual count with the upper limit using opeTwo. In
                    // BETWEEN the argument order changes: the limit comes first for the lower
                    // bound (limitOne opeOne actual) and second for the upper bound (actual opeTwo
                    // limitTwo).
                    if (HRStringUtils.equals(expType, ExpTypeEnum.DEFAULT.getValue())) {
                        // 默认小于等于，只关注比率2
                        BigDecimal numTwo = calibGroupRatioRuleEntry.getBigDecimal("numtwo");
                        String opeTwo = ratioEntry.getString("opetwo");
                        BigDecimal limitEmployeeCountTwo = totalEmployeeCount.multiply(numTwo)
                                .divide(new BigDecimal(100)).setScale(0, roundingMode);
                        if (!CalibGroupNordisRuleHelper.validateRealEmployeeCount(new BigDecimal(realEmployeeCount), limitEmployeeCountTwo,
                                opeTwo)) {
                            noPassMap.put(ratioEntryId, "");
                        }
                    } else if (HRStringUtils.equals(expType, ExpTypeEnum.BETWEEN.getValue())) {
                        // 范围,只关注比率1&比率2
                        BigDecimal numOne = calibGroupRatioRuleEntry.getBigDecimal("numone");
                        String opeOne = ratioEntry.getString("opeone");
                        BigDecimal limitEmployeeCountOne = totalEmployeeCount.multiply(numOne)
                                .divide(new BigDecimal(100)).setScale(0, roundingMode);
                        BigDecimal numTwo = calibGroupRatioRuleEntry.getBigDecimal("numtwo");
                        String opeTwo = ratioEntry.getString("opetwo");
                        BigDecimal limitEmployeeCountTwo = totalEmployeeCount.multiply(numTwo)
                                .divide(new BigDecimal(100)).setScale(0, roundingMode);
                        if (!CalibGroupNordisRuleHelper.validateRealEmployeeCount(
                                limitEmployeeCountOne, new BigDecimal(realEmployeeCount), opeOne)
                                || !CalibGroupNordisRuleHelper.validateRealEmployeeCount(
                                new BigDecimal(realEmployeeCount), limitEmployeeCountTwo, opeTwo)) {
                            noPassMap.put(ratioEntryId, "");
                        }
                    }
                });
            } else if (HRStringUtils.equals(divideType, CalibDivideTypeEnum.EMPLOYEECOUNT.getValue())) {
                // 按名额为单位
                ratioRuleEntryMap.forEach((ratioEntryId, ratioEntry) -> {
                    String expType = ratioEntry.getString("exptype");
                    Long realEmployeeCount = ratioEntryIdCountMap.get(ratioEntryId);
                    DynamicObject calibGroupRatioRuleEntry = calibGroupRatioRuleEntryMap.get(ratioEntryId);
                    if (realEmployeeCount == null || calibGroupRatioRuleEntry == null) {
                        return;
                    }

                    if (HRStringUtils.equals(expType, ExpTypeEnum.DEFAULT.getValue())) {
                        // 默认小于等于，只关注名额2
                        String opeTwo = ratioEntry.getString("opetwo");
                        BigDecimal limitEmployeeCountTwo = new BigDecimal(calibGroupRatioRuleEntry.getInt("employeecounttwo"));
                        if (!CalibGroupNordisRuleHelper.validateRealEmployeeCount(new BigDecimal(realEmployeeCount), limitEmployeeCountTwo,
                                opeTwo)) {
                            noPassMap.put(ratioEntryId, "");
                        }
                    } else if (HRStringUtils.equals(expType, ExpTypeEnum.BETWEEN.getValue())) {
                        // 范围,关注名额1&名额2
                        String opeOne = ratioEntry.getString("opeone");
                        BigDecimal limitEmployeeCountOne = new BigDecimal(calibGroupRatioRuleEntry.getInt("employeecountone"));
                        String opeTwo = ratioEntry.getString("opetwo");
                        BigDecimal limitEmployeeCountTwo = new BigDecimal(calibGroupRatioRuleEntry.getInt("employeecounttwo"));
                        if (!CalibGroupNordisRuleHelper.validateRealEmployeeCount(limitEmployeeCountOne,
                                new BigDecimal(realEmployeeCount), opeOne)
                                || !CalibGroupNordisRuleHelper.validateRealEmployeeCount(
                                new BigDecimal(realEmployeeCount), limitEmployeeCountTwo, opeTwo)) {
                            noPassMap.put(ratioEntryId, "");
                        }
                    }
                });
            }
        }
        return validateMap;
    }

    /**
     * @param taskId 删除某个待办所对应的所有校准记录
     */
    public int removeCalibRecordByTaskId(Long taskId) {
        // Deletes every record of the task and returns the count that deleteByFilter reports.
        QFilter taskIdFilter = new QFilter("flowrutask", "=", taskId);
        return CALIB_RECORD_SERVICE.deleteByFilter(new QFilter[] {taskIdFilter});
    }


    /**
     * Marks the groups COMPLETED in memory, copies each member's latest processed record onto it,
     * and writes both in one transaction. Nothing is written unless both queries returned arrays.
     * Members with no processed CALIBING record get their c* fields cleared.
     */
    public void finishCalibGroup(List<Long> calibGroupIds) {

        QFilter idsFilter = new QFilter("id", "in", calibGroupIds);
        CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
        DynamicObject[] calibGroupDyns = CALIB_GROUP_ENTITY_SERVICE.query("id,datastatus", new QFilter[] {idsFilter});
        if (calibGroupDyns != null && calibGroupDyns.length > 0) {
            for (DynamicObject calibGroupObj : calibGroupDyns) {
                calibGroupObj.set("datastatus", CalibGroupDataStatusEnum.COMPLETED.getValue());
            }
        }
        DynamicObject[] calibGroupObjs = updateCalibGroupObjsFromCalibTaskScoreAndLevel(calibGroupIds);
        if (calibGroupDyns != null && calibGroupObjs != null) {
            TXHandle txHandle = TX.required();
            try {
                CALIB_GROUP_ENTITY_SERVICE.update(calibGroupDyns);
                CalibGroupObjEntityService CALIB_GROUP_OBJ_ENTITY_SERVICE = new CalibGroupObjEntityService();
                CALIB_GROUP_OBJ_ENTITY_SERVICE.update(calibGroupObjs);
            } catch (Exception e) {
                LOG.error(e);
                txHandle.markRollback();
                throw new KDBizException(ResManager.loadKDString("校准组确认完成失败，请联系管理员。",
                        "CalibGroupDomainService_20",
                        "opmc-epa-business",
                        new Object[0]));
            } finally {
                txHandle.close();
            }
        }
    }

    /**
     * 把最新一次已处理校准任务的得分与等级同步到校准组人员
     *
     * @param calibGroupIds
     */
    public void synCalibTaskScoreAndLevel(List<Long> calibGroupIds) {
        // The same member sync as finishCalibGroup, without the status change and without opening
        // a transaction of its own.
        DynamicObject[] calibGroupObjs = updateCalibGroupObjsFromCalibTaskScoreAndLevel(calibGroupIds);
        if (calibGroupObjs != null) {
            CalibGroupObjEntityService CALIB_GROUP_OBJ_ENTITY_SERVICE = new CalibGroupObjEntityService();
            CALIB_GROUP_OBJ_ENTITY_SERVICE.update(calibGroupObjs);
        }
    }

    /**
     * For each member of the groups it copies csop, clop, csopscoresystem and csoplevel from the
     * latest processed record, or sets them to null when there is none, so a sync always
     * overwrites. It returns the changed but unsaved members; the callers save them.
     */
    private DynamicObject[] updateCalibGroupObjsFromCalibTaskScoreAndLevel(List<Long> calibGroupIds) {
        QFilter calibGroupIdsFilter = new QFilter("calibgroup.id", "in", calibGroupIds);
        CalibGroupObjEntityService CALIB_GROUP_OBJ_ENTITY_SERVICE = new CalibGroupObjEntityService();
        DynamicObject[] calibGroupObjs = CALIB_GROUP_OBJ_ENTITY_SERVICE
                .query("csop,clop,csopscoresystem,csoplevel", new QFilter[] {calibGroupIdsFilter});
        if (calibGroupObjs != null && calibGroupObjs.length > 0) {
            List<Long> calibGroupObjIds = Arrays.stream(calibGroupObjs)
                    .map(calibGroupObj1 -> calibGroupObj1.getLong("id"))
                    .collect(Collectors.toList());
            //最新一次已处理的校准任务的校准记录
            Map<Long, DynamicObject> calibGroupObjIdRecordMap =
                    queryLastTaskProcessedCalibRecord(calibGroupObjIds, "calibgroupobj.id", "calibgroupobj.id");
            for (DynamicObject calibGroupObj : calibGroupObjs) {
                long calibGroupObjId = calibGroupObj.getLong("id");
                DynamicObject calibRecordDyn = calibGroupObjIdRecordMap.get(calibGroupObjId);
                if (calibRecordDyn != null) {
                    calibGroupObj.set("csop", calibRecordDyn.get("csop"));
                    calibGroupObj.set("clop", calibRecordDyn.get("clop"));
                    calibGroupObj.set("csopscoresystem", calibRecordDyn.get("csopscoresystem"));
                    calibGroupObj.set("csoplevel", calibRecordDyn.get("csoplevel"));
                } else {
                    calibGroupObj.set("csop",null);
                    calibGroupObj.set("clop",null);
                    calibGroupObj.set("csopscoresystem",null);
                    calibGroupObj.set("csoplevel",null);
                }
            }
        }
        return calibGroupObjs;
    }

    /**
     * 加载校准组
     **/
    public DynamicObject loadCalibGroup(Long calibGroupId) {
        QFilter filter = new QFilter("id", "=", calibGroupId);
        CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
        return CALIB_GROUP_ENTITY_SERVICE.loadDynamicObject(filter);
    }

    /**
     * 根据编号查询校准组
     **/
    public DynamicObject[] queryCalibGroupByNumber(List<String> numberList) {
        // Finds existing groups by number; genUniqueNum uses it to detect collisions.
        QFilter filter = new QFilter("number", "in", numberList);
        CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
        return CALIB_GROUP_ENTITY_SERVICE.query("id,number", new QFilter[] {filter});
    }

    /**
     * 根据原始编号生成不重复的编号
     **/
    public List<String> genUniqueNum(String originalNum, int size) {
        // Builds originalNum + "_" + a fresh id, and falls back to the bare id when the result is
        // longer than 60 characters. size 0 returns an empty list.
        List<String> numberList = new ArrayList<>(10);
        if (size == 0) {
            return numberList;
        }
        long[] ids = ID.genLongIds(size);
        for (int i = 0; i < size; i++) {
            String newNum = originalNum + SPLIT_FALG + ids[i];
            if (newNum.length() > 60) {
                newNum = "" + ids[i];
            }
            numberList.add(newNum);
        }
        // Each number that already exists is removed and replaced at the end of the list by a new
        // bare id, which is not checked again, so the returned order can differ from the generated
        // order.
        DynamicObject[] dynamicObjects = queryCalibGroupByNumber(numberList);
        if (dynamicObjects != null) {
            for (int i = 0; i < dynamicObjects.length; i++) {
                DynamicObject dynamicObject = dynamicObjects[i];
                if (dynamicObject != null) {
                    numberList.remove(dynamicObject.getString("number"));
                    numberList.add("" + ID.genLongId());
                }
            }
        }
        return numberList;
    }

    /**
     * 复制校准组
     **/
    public void copyGroup(CalibGroupCopyBo calibGroupCopyBo) {
        // Returns without doing anything when the BO, source id, source group or entry list is
        // missing. Otherwise it checks the names, makes sure a prefix number exists, gets one
        // number per entry, clones the source group once per entry, builds a flow copy with
        // per-entry users, then saves the flows and the groups in one transaction and touches the
        // activity's modify info.
        if (calibGroupCopyBo == null || calibGroupCopyBo.getSourceGroupId() == null) {
            return;
        }
        Long sourceGroupId = calibGroupCopyBo.getSourceGroupId();
        DynamicObject calibGroup = loadCalibGroup(sourceGroupId);
        if (calibGroup == null) {
            return;
        }
        List<CalibGroupCopyEntryBO> groupEntrys = calibGroupCopyBo.getGroupEntrys();
        if (groupEntrys == null || groupEntrys.isEmpty()) {
            return;
        }
        //检查组名称的有效性
        checkNameValid(calibGroup.getLong("calibactivity.id"), groupEntrys);
        // A source without prefixnum gets one built from the activity number plus its org number.
        // It is set on the source object before cloning, so every clone carries it.
        String prefixNum = calibGroup.getString("prefixnum");
        if (HRStringUtils.isBlank(prefixNum)) {
            long calibActivityId = calibGroup.getLong("calibactivity.id");
            CalibActivityEntityService CALIB_ACTIVITY_ENTITY_SERVICE = new CalibActivityEntityService();
            DynamicObject activityDy = CALIB_ACTIVITY_ENTITY_SERVICE.queryCalibActivityByPkValue(calibActivityId);
            if (activityDy != null) {
                prefixNum = activityDy.getString("number") + activityDy.getString("org.number");
                calibGroup.set("prefixnum", prefixNum);
            }
        }
        //1、获取编号
        List<String> numberList = getNumberList(calibGroup, groupEntrys);
        long workflowId = calibGroup.getLong("workflow");
        List<Long> flowIds = new ArrayList<>(10);
        flowIds.add(workflowId);
        CalibrationFlowDomainService CALIBRATION_FLOW_DOMAIN_SERVICE = new CalibrationFlowDomainService();
        // 获取流程映射,key-流程编号；value-流程详情
        Map<String, CalibrationFlowBo> calibrationFlowMap = CALIBRATION_FLOW_DOMAIN_SERVICE.getCalibrationFlows(flowIds);
        CalibrationFlowBo sourceFlowBo = calibrationFlowMap.get(calibGroup.getString("number"));

        // 2、组装group对象
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        long currentUserId = UserServiceHelper.getCurrentUserId();
        Date currentDate = new Date();
        List<CalibrationFlowBo> newCalibrationFlows = new ArrayList<>(10);
        int numIndex = 0;
        for (int i = 0; i < groupEntrys.size(); i++) {
            CalibGroupCopyEntryBO copyEntryBO = groupEntrys.get(i);
            if (copyEntryBO == null) {
                continue;
            }
            // 复制后重置流程实例、状态、名称、编号及创建修改信息
            CloneUtils cloneUtils = new CloneUtils(false, true);
            DynamicObject clonedGroup = (DynamicObject) cloneUtils.clone(calibGroup);
            clonedGroup.set("ruproc", null);
            clonedGroup.set("datastatus", CalibGroupDataStatusEnum.TO_BE_CAILB.getValue());
            clonedGroup.set("name", copyEntryBO.getGroupName());
            clonedGroup.set("number", numberList.get(numIndex++));
            clonedGroup.set("creator", currentUserId);
            clonedGroup.set("createtime", currentDate);
            clonedGroup.set("modifier", currentUserId);
            clonedGroup.set("modifytime", currentDate);
            if (sourceFlowBo != null) {
                CalibrationFlowBo newCalibFlowBo = new CalibrationFlowBo();
                newCalibFlowBo.setFlowName(ILocaleStringConverterUtils.ormLocaleStringToLocaleString(clonedGroup.getLocaleString("name")));
                // 流程编号即为校准组编号
                newCalibFlowBo.setNumber(clonedGroup.getString("number"));
                List<CalibrationFlowNodeBo> nodeList = sourceFlowBo.getNodeList();
                if (nodeList != null && !nodeList.isEmpty()) {
                    List<CalibrationFlowNodeBo> newNodeList = new ArrayList<>(10);
                    for (CalibrationFlowNodeBo oldNode : nodeList) {
                        if (oldNode == null) {
                            continue;
                        }
                        CalibrationFlowNodeBo newNodeBo = new CalibrationFlowNodeBo();
                        newNodeBo.setNodeName(oldNode.getNodeName());
                        newNodeBo.setNodeTypeId(oldNode.getNodeTypeId());
                        newNodeBo.setNodeSeq(oldNode.getNodeSeq());
                        List<Long> newUserIdList = new ArrayList<>(10);
                        newNodeBo.setUserIdList(newUserIdList);
                        // Each copied node keeps the source node's name, type and sequence, and
                        // gets at most one user, taken from the entry's map keyed by the source
                        // node id. A missing or 0 user leaves the node with an empty user list.
                        Map<Long, Long> nodeUserIdMap = copyEntryBO.getNodeUserIdMap();
                        if (nodeUserIdMap != null) {
                            Long userId = nodeUserIdMap.get(oldNode.getId());
                            if (userId != null && userId != 0) {
                                newUserIdList.add(userId);
                                newNodeBo.setUserIdList(newUserIdList);
                            }
                        }
                        newNodeList.add(newNodeBo);
                    }
                    // A flow is added only when the source flow has nodes, and its node count is
                    // the number of non-null nodes copied.
                    newCalibFlowBo.setNodeNum(newNodeList.size());
                    newCalibFlowBo.setNodeList(newNodeList);
                    newCalibrationFlows.add(newCalibFlowBo);
                }
            }
            dynamicObjectCollection.add(clonedGroup);
        }

        // 3 保存数据
        TXHandle txhandle = TX.required();
        // Flows are saved first; the returned number → workflow id map is then written into the
        // clone with the matching number. When the map is not empty, a clone with no matching flow
        // gets a null workflow. Any failure rolls back everything and is rethrown as KDException.
        try {

            LOGGER.info("copy group..");
            //1 先保存流程
            Map<String, Long> resultMap = new HashMap<>(16);
            if (!newCalibrationFlows.isEmpty()) {
                LOGGER.info("newCalibrationFlows json:{}", newCalibrationFlows);
                CalibrationFlowDomainService calibrationFlowDomainService = new CalibrationFlowDomainService();
                resultMap = calibrationFlowDomainService.saveCalibrationFlow(newCalibrationFlows);
                LOGGER.info("newCalibrationFlows resultMap:{}", resultMap);
            }
            //2 保存校准组
            if (!dynamicObjectCollection.isEmpty()) {
                if (resultMap != null && !resultMap.isEmpty()) {
                    for (DynamicObject groupDy : dynamicObjectCollection) {
                        if (groupDy == null) {
                            continue;
                        }
                        String number = groupDy.getString("number");
                        groupDy.set("workflow", resultMap.get(number));
                    }
                }

                CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
                CALIB_GROUP_ENTITY_SERVICE.save(dynamicObjectCollection);
                long calibActivityId = calibGroup.getLong("calibactivity.id");
                List<Long> activityIdList = new ArrayList<>(10);
                activityIdList.add(calibActivityId);
                CalibActivityEntityService CALIB_ACTIVITY_ENTITY_SERVICE = new CalibActivityEntityService();
                CALIB_ACTIVITY_ENTITY_SERVICE.updateCalibActModifyInfo(activityIdList);
            }

        } catch (Exception e) {
            LOGGER.error("copy group fail ", e);
            txhandle.markRollback();
            throw new KDException(e, new ErrorCode(this.getClass().getName(), e.getMessage()));
        } finally {
            txhandle.close();
        }
    }

    /**
     * Counts the non-null entries. If a code rule exists for "epa_calibgroup", it asks for that
     * many numbers and replaces each blank one through genUniqueNum; a null batch leaves the list
     * empty. Without a code rule, every number comes from genUniqueNum.
     */
    private List<String> getNumberList(DynamicObject calibGroup, List<CalibGroupCopyEntryBO> groupEntrys) {
        // 1、获取编号：
        String sourceNum = calibGroup.getString("number");
        int numSize = 0;
        for (CalibGroupCopyEntryBO groupEntry : groupEntrys) {
            if (groupEntry == null) {
                continue;
            }
            numSize++;
        }
        //    1、1 判断编码规则是否存在
        boolean isEnableCodeRule = CodeRuleServiceHelper.isExist("epa_calibgroup", calibGroup, null);
        List<String> numberList = new ArrayList<>(10);
        if (isEnableCodeRule) {
            // 调用编码规则批量生成编号
            String[] batchNumber = CodeRuleServiceHelper.getBatchNumber("epa_calibgroup", calibGroup, null, numSize);
            if (batchNumber != null) {
                for (String num : batchNumber) {
                    String relNum = num;
                    if (HRStringUtils.isBlank(relNum)) {
                        //    1、2 生成编码
                        numberList.addAll(genUniqueNum(sourceNum, 1));
                    } else {
                        numberList.add(relNum);
                    }
                }
            }
        } else {
            //    1、2 生成编码
            numberList = genUniqueNum(sourceNum, numSize);
        }
        return numberList;
    }

    /**
     * 校验组名是否有重复
     *
     * @param calibActivityId
     * @param groupEntrys
     */
    private void checkNameValid(long calibActivityId, List<CalibGroupCopyEntryBO> groupEntrys) {

        // 待校验的组名
        Set<String> nameSet = new HashSet<>(16);
        // 待展示的，name重复的
        Set<String> repeatNameSet = new HashSet<>(16);
        // Blank names throw at once. Names repeated within the request are collected and reported
        // in one error, joined by "、". Only then is the database checked for names that already
        // exist in the same activity.
        for (CalibGroupCopyEntryBO groupEntry : groupEntrys) {
            if (groupEntry == null) {
                continue;
            }
            String groupName = groupEntry.getGroupName();
            if (HRStringUtils.isBlank(groupName)) {
                throw new KDBizException(ResManager.loadKDString("名称不能为空", "CalibGroupDomainService_21",
                        "opmc-epa-business", new Object[0]));
            }
            if (nameSet.contains(groupName)) {
                repeatNameSet.add(groupName);
            }
            nameSet.add(groupName);
        }
        if (!repeatNameSet.isEmpty()) {
            StringBuilder nameBuilder = new StringBuilder();
            for (String name : repeatNameSet) {
                nameBuilder.append(name);
                nameBuilder.append("、");
            }
            String nameString = nameBuilder.toString();
            // Cuts off the trailing "、" left by the loop.
            String nameStr = nameBuilder.substring(0, nameString.length() - 1);
            String msg = ResManager.loadKDString("校准组名称“{0}”已存在，请检查。",
                    "CalibGroupDomainService_2",
                    "opmc-epa-business",
                    new Object[]{nameStr});
            throw new KDBizException(msg);
        }
        // 查询数据库,key-校准活动id,value-校准组名称set
        Map<Long, Set<String>> activityGroupNameSetMap = new HashMap<>(16);
        activityGroupNameSetMap.put(calibActivityId, nameSet);

        checkNameInDB(activityGroupNameSetMap);
    }

    /**
     * For each activity it queries groups that already use any of the requested names, collects
     * every match across all activities into one message, and throws when there is at least one.
     * Null activity ids are skipped.
     */
    private void checkNameInDB(Map<Long, Set<String>> activityGroupNameSetMap) {
        if (activityGroupNameSetMap != null) {
            StringBuilder dbNameBuilder = new StringBuilder();
            for (Map.Entry<Long, Set<String>> entry : activityGroupNameSetMap.entrySet()) {
                if (entry == null) {
                    continue;
                }
                Long activityId = entry.getKey();
                if (activityId == null) {
                    continue;
                }
                Set<String> nameSet = entry.getValue();
                QFilter nameFilter = new QFilter("name", "in", nameSet);
                nameFilter.and(new QFilter("calibactivity.id", "=", activityId));
                CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
                DynamicObject[] groupDys = CALIB_GROUP_ENTITY_SERVICE
                        .queryOriginalArray("id,name", new QFilter[] {nameFilter});
                if (groupDys == null || groupDys.length <= 0) {
                    continue;
                }
                for (DynamicObject groupDy : groupDys) {
                    if (groupDy == null) {
                        continue;
                    }
                    dbNameBuilder.append(groupDy.getString("name"));
                    dbNameBuilder.append("、");
                }
            }
            String nameString = dbNameBuilder.toString();
            if (HRStringUtils.isBlank(nameString)) {
                return;
            }
            String nameStr = dbNameBuilder.substring(0, nameString.length() - 1);
            String msg = ResManager.loadKDString("校准组名称“{0}”已存在，请检查。",
                    "CalibGroupDomainService_2",
                    "opmc-epa-business",
                    new Object[]{nameStr});
            throw new KDBizException(msg);
        }
    }

    /**
     * 删除原则： 仅：“待校准”状态可支持删除 否则不允许删除
     *
     * @param calibGroupIds 校准组id
     */
    public List<CalibGroupDeleteResBO> deleteCalibGroup(List<Long> calibGroupIds) {

        // Only TO_BE_CAILB groups are deleted. Ids with no stored group count as deleted, and
        // CALIBING or COMPLETED groups get a failure with a message. The results follow the input
        // order, with null ids skipped.
        if (calibGroupIds == null || calibGroupIds.isEmpty()) {
            return new ArrayList<>(10);
        }
        CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
        Map<Long, DynamicObject> groupMap = CALIB_GROUP_ENTITY_SERVICE.queryCalibGroupMapById(calibGroupIds);
        List<CalibGroupDeleteResBO> calibGroupDeleteResBOList = new ArrayList<>(10);
        List<Long> deleteGroupIds = new ArrayList<>(10);
        String calibIngMsg = ResManager.loadKDString("校准组正在校准，不支持删除。", "CalibGroupDomainService_3",
                "opmc-epa-business", new Object[0]);
        String finishMsg = ResManager.loadKDString("校准组已校准完成，不支持删除。", "CalibGroupDomainService_4",
                "opmc-epa-business", new Object[0]);
        for (Long calibGroupId : calibGroupIds) {
            if (calibGroupId == null) {
                continue;
            }
            DynamicObject group = groupMap.get(calibGroupId);
            CalibGroupDeleteResBO calibGroupDeleteResBO = new CalibGroupDeleteResBO();
            if (group == null) {
                // 可能已删除，按照删除成功处理
                calibGroupDeleteResBO.setId(calibGroupId);
                calibGroupDeleteResBO.setDeleteSuccess(true);
            } else {
                String name = group.getString("name");
                calibGroupDeleteResBO = new CalibGroupDeleteResBO(calibGroupId, name);
                String dataStatus = group.getString("datastatus");
                if (CalibGroupDataStatusEnum.TO_BE_CAILB.getValue().equals(dataStatus)) {
                    deleteGroupIds.add(calibGroupId);
                    calibGroupDeleteResBO.setDeleteSuccess(true);
                    group.getLong("calibactivity");

                } else if (CalibGroupDataStatusEnum.CALIBING.getValue().equals(dataStatus)) {
                    calibGroupDeleteResBO.setDeleteSuccess(false);
                    calibGroupDeleteResBO.setMessage(calibIngMsg);
                } else if (CalibGroupDataStatusEnum.COMPLETED.getValue().equals(dataStatus)) {
                    calibGroupDeleteResBO.setDeleteSuccess(false);
                    calibGroupDeleteResBO.setMessage(finishMsg);
                }
            }
            calibGroupDeleteResBOList.add(calibGroupDeleteResBO);
        }
        TXHandle tx = TX.required();
        // All cleanup runs in one transaction, even when no group qualifies for deletion.
        try {
            // 获取中间表的信息
            QFilter calibGroupFilter = new QFilter("calibgroup", "in", deleteGroupIds);
            CalibGroupObjEntityService CALIB_GROUP_OBJ_ENTITY_SERVICE = new CalibGroupObjEntityService();
            DynamicObject[] groupObjs = CALIB_GROUP_OBJ_ENTITY_SERVICE
                    .queryOriginalArray("id,actevalobj.id,calibactivity,calibgroup", new QFilter[] {
                            calibGroupFilter});
            // 记录要删除组所包含的actObjId以及对应的calibGroupId
            List<Long> actEvalObjIds = new ArrayList<>(10);
            List<Long> calibActivityIds = new ArrayList<>(10);
            // key-calibActivityId##actEvalObjId,value-calibGroupId,与allDataMap结合使用取差集，差集为空
            // 则把校准方案进组状态置为false
            Map<String, List<Long>> delDataMap = new HashMap<>(16);
            // delDataMap maps activity##person to the groups being deleted that contain the
            // person; allDataMap holds the same key across all groups of those activities. If
            // nothing remains after removing the deleted groups, the person's calibration-activity
            // object is reset to not in a group. For example, person 34 is in groups 5 and 7:
            // deleting 5 leaves [7] and the flag stays, while deleting both resets it.
            if (groupObjs != null) {
                for (DynamicObject groupObj : groupObjs) {
                    if (groupObj == null) {
                        continue;
                    }
                    long calibActivityId = groupObj.getLong("calibactivity");
                    long actEvalObjId = groupObj.getLong("actevalobj.id");
                    long groupId = groupObj.getLong("calibgroup");
                    actEvalObjIds.add(actEvalObjId);
                    calibActivityIds.add(calibActivityId);
                    String key = calibActivityId + SPLIT_FLAG + actEvalObjId;
                    List<Long> groupIds = delDataMap.get(key) == null ? new ArrayList<>(10) : delDataMap.get(key);
                    groupIds.add(groupId);
                    delDataMap.put(key, groupIds);
                }
            }
            // 获取剩余的中间表信息
            QFilter actObjFilter = new QFilter("calibactivity", "in", calibActivityIds);
            actObjFilter.and("actevalobj", "in", actEvalObjIds);
            DynamicObject[] groupObjsInAct = CALIB_GROUP_OBJ_ENTITY_SERVICE
                    .queryOriginalArray("id,actevalobj,calibgroup,calibactivity,calibactobj", new QFilter[] {actObjFilter});
            Map<String, List<Long>> allDataMap = new HashMap<>(16);

            // 校准方案id
            Map<String, Long> calibActObjMap = new HashMap<>(16);
            if (groupObjsInAct != null) {
                for (DynamicObject groupObj : groupObjsInAct) {
                    if (groupObj == null) {
                        continue;
                    }
                    long calibActivityId = groupObj.getLong("calibactivity");
                    long actEvalObjId = groupObj.getLong("actevalobj");
                    long groupId = groupObj.getLong("calibgroup");
                    String key = calibActivityId + SPLIT_FLAG + actEvalObjId;
                    List<Long> groupIds = allDataMap.get(key) == null ? new ArrayList<>(10) : allDataMap.get(key);
                    groupIds.add(groupId);
                    allDataMap.put(key, groupIds);
                    // Holds, for each key, the calibration-activity object id of the last row
                    // seen.
                    calibActObjMap.put(key, groupObj.getLong("calibactobj"));
                }
            }
            // 待把incalibgroup置为false的校准方案
            List<Long> updateInGroupIds = new ArrayList<>(10);
            for (Map.Entry<String, List<Long>> entry : delDataMap.entrySet()) {
                String key = entry.getKey();
                List<Long> delGroupIds = entry.getValue() == null ? new ArrayList<>(10) : entry.getValue();
                List<Long> allGroupIds = allDataMap.get(key) == null ? new ArrayList<>(10) : allDataMap.get(key);
                allGroupIds.removeAll(delGroupIds);
                if (allGroupIds.isEmpty()) {
                    updateInGroupIds.add(calibActObjMap.get(key));
                }
            }
            // 更新活动修改时间
            updateCalibActModifyInfo(deleteGroupIds);
            // 直接删除
            CALIB_GROUP_ENTITY_SERVICE.deleteGroupByIds(deleteGroupIds);
            // 删除校准组中间表
            QFilter delGroupObjFilter = new QFilter("calibgroup", "in", deleteGroupIds);
            CALIB_GROUP_OBJ_ENTITY_SERVICE.deleteByFilter(new QFilter[] {delGroupObjFilter});
            // 更新校准方案进组状态
            if (!updateInGroupIds.isEmpty()) {
                QFilter actObjUpFilter = new QFilter("id", "in", updateInGroupIds);
                CalibActObjEntityService CALIB_ACT_OBJ_ENTITY_SERVICE = new CalibActObjEntityService();
                DynamicObject[] actObjDys = CALIB_ACT_OBJ_ENTITY_SERVICE
                        .query("id,incalibgroup", new QFilter[] {actObjUpFilter});
                if (actObjDys != null && actObjDys.length > 0) {
                    for (DynamicObject calibActDy : actObjDys) {
                        if (calibActDy == null) {
                            continue;
                        }
                        calibActDy.set("incalibgroup", false);
                    }
                    CALIB_ACT_OBJ_ENTITY_SERVICE.save(actObjDys);
                }
            }
        } catch (Exception exception) {
            LOG.error("delete calibgrou fail:", exception);
            tx.markRollback();
            throw new KDException(exception, new ErrorCode(this.getClass().getName(), exception.getMessage()));
        } finally {
            tx.close();
        }
        return calibGroupDeleteResBOList;
    }

    /**
     * Looks up the activity of each given group and updates those activities' last-modified info;
     * an activity can appear more than once in the list.
     */
    private void updateCalibActModifyInfo(List<Long> deleteGroupIds) {
        // 获取对应的校准活动，并更新校准活动的最后修改时间
        QFilter groupIdFilter = new QFilter("id", "in", deleteGroupIds);
        CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
        DynamicObject[] calibGroupDys = CALIB_GROUP_ENTITY_SERVICE
                .query("id,calibactivity.id", new QFilter[] {groupIdFilter});
        List<Long> updateActIdList = new ArrayList<>(10);
        if (calibGroupDys != null) {
            for (DynamicObject groupDy : calibGroupDys) {
                if (groupDy == null) {
                    continue;
                }
                updateActIdList.add(groupDy.getLong("calibactivity.id"));
            }
        }
        CalibActivityEntityService CALIB_ACTIVITY_ENTITY_SERVICE = new CalibActivityEntityService();
        CALIB_ACTIVITY_ENTITY_SERVICE.updateCalibActModifyInfo(updateActIdList);
    }

    /**
     * 根据校准组id获取校准组信息
     **/
    public DynamicObject[] queryGroupById(List<Long> groupIds) {
        CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
        return CALIB_GROUP_ENTITY_SERVICE.queryCalibGroupById(groupIds);
    }

    /**
     * 校准组查询接口
     *
     * @param groupIdSet 校准组id set
     * @return
     */
    public DynamicObject[] queryCalibGroupByIdSet(Set<Long> groupIdSet) {
        QFilter filter = new QFilter("id", "in", groupIdSet);
        String selectFields = "id,name,number,launcher.id";
        return new CalibGroupEntityService().query(selectFields, new QFilter[] {filter});
    }

    /**
     * 根据管理组织分组新增校准组
     *
     * @param copyBOList 复制组信息
     */
    public void newGroup(List<CalibGroupNewByAdminOrgBO> copyBOList, CalibAdminOrgRadioGroupEnum radioGroupEnum) {

        // Validates names per activity, unique non-null admin orgs, and non-null, non-zero
        // activity ids. It then loads the activities and builds one group per BO from its
        // activity's fields, with dealway NOT_STRICT_CONTROL and dividetype PERCENT. A one-node
        // flow is added when a deal user is given. Inside one transaction it saves flows and
        // groups, auto-fills members by admin org when requested, and touches each activity's
        // modify info.
        if (copyBOList == null || copyBOList.isEmpty()) {
            return;
        }
        checkGroupNameValid(copyBOList);
        checkAdminOrgId(copyBOList);
        List<Long> calibActivityIdList = new ArrayList<>(10);
        for (CalibGroupNewByAdminOrgBO copyAdminOrgBO : copyBOList) {
            if (copyAdminOrgBO == null) {
                continue;
            }
            Long calibActivityId = copyAdminOrgBO.getCalibActivityId();
            if (calibActivityId == null || calibActivityId == 0) {
                throw new KDBizException("param calibActivityId cannot be null");
            }
            calibActivityIdList.add(copyAdminOrgBO.getCalibActivityId());
        }
        QFilter filter = new QFilter("id", "in", calibActivityIdList);
        CalibActivityEntityService CALIB_ACTIVITY_ENTITY_SERVICE = new CalibActivityEntityService();
        DynamicObject[] calibActivitys = CALIB_ACTIVITY_ENTITY_SERVICE.loadDynamicObjectArray(new QFilter[] {filter});
        // A count mismatch is only logged; BOs whose activity did not load are skipped later.
        if (calibActivitys.length != calibActivityIdList.size()) {
            LOG.info("calibActivitys id has error...");
        }
        Map<Long, DynamicObject> calibActivityMap = new HashMap<>(16);
        List<Long> nordisRuleIdList = new ArrayList<>(10);
        List<Long> updateActivityIdList = new ArrayList<>(10);
        for (DynamicObject calibActivity : calibActivitys) {
            if (calibActivity == null) {
                continue;
            }
            updateActivityIdList.add(calibActivity.getLong("id"));
            calibActivityMap.put(calibActivity.getLong("id"), calibActivity);
            nordisRuleIdList.add(calibActivity.getLong("nordisrule.id"));
        }
        Map<Long, DynamicObject> norDisRuleDyObjMap = getNorDisRuleDyObjMap(nordisRuleIdList);
        // One fallback number is generated per BO; it is used only when the code rule returns a
        // blank number.
        long[] ids = ID.genLongIds(copyBOList.size());
        int idIndex = 0;
        long currentUserId = UserServiceHelper.getCurrentUserId();
        Date currentDate = new Date();
        // Localized name of the single calibration node given to each flow built for a deal user.
        LocaleString nodeName = ResManager.getLocaleString("负责人校准",
                "CalibGroupDomainService_5",
                "opmc-epa-business");
        List<CalibrationFlowBo> newCalibrationFlows = new ArrayList<>(10);
        DynamicObjectCollection groupCollection = new DynamicObjectCollection();
        for (CalibGroupNewByAdminOrgBO copyAdminOrgBO : copyBOList) {
            if (copyAdminOrgBO == null) {
                continue;
            }
            Long calibActivityId = copyAdminOrgBO.getCalibActivityId();
            DynamicObject calibActivityDy = calibActivityMap.get(calibActivityId);
            if (calibActivityDy == null) {
                continue;
            }
            CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
            DynamicObject emptyGroupObject = CALIB_GROUP_ENTITY_SERVICE.generateEmptyDynamicObject();
            String groupNum = "" + ids[idIndex++];
            ILocaleString groupName = copyAdminOrgBO.getGroupName();
            String preFixNumOfGroup = CalibrationBusinessUtils.getPreFixNumOfGroup(calibActivityDy);
            emptyGroupObject.set("prefixnum", preFixNumOfGroup);
            emptyGroupObject.set("name", groupName);
            emptyGroupObject.set("createtime", currentDate);
            emptyGroupObject.set("creator", currentUserId);
            emptyGroupObject.set("modifytime", currentDate);
            emptyGroupObject.set("modifier", currentUserId);
            emptyGroupObject.set("startdate", calibActivityDy.get("startdate"));
            emptyGroupObject.set("enddate", calibActivityDy.get("enddate"));
            emptyGroupObject.set("calibitem", calibActivityDy.get("calibitem"));
            emptyGroupObject.set("calibway", calibActivityDy.get("calibway"));
            emptyGroupObject.set("perflevel", calibActivityDy.get("perflevel"));
            emptyGroupObject.set("year", calibActivityDy.get("year"));
            emptyGroupObject.set("scoresystem", calibActivityDy.get("scoresystem"));
            DynamicObject nordisRuleDy = (DynamicObject) calibActivityDy.get("nordisrule");
            emptyGroupObject.set("nordisrule", nordisRuleDy);
            emptyGroupObject.set("dealway", CalibDealWayEnum.NOT_STRICT_CONTROL.getValue());
            emptyGroupObject.set("batchadminorg", copyAdminOrgBO.getAdminOrgId());
            emptyGroupObject.set("dividetype", CalibDivideTypeEnum.PERCENT.getValue());
            // The code-rule number wins when it is not blank. The final number is also used as the
            // flow number, which is how the saved flow id finds its way back to this group.
            String number = CodeRuleServiceHelper.getNumber("epa_calibgroup", emptyGroupObject, null);
            if (!HRStringUtils.isBlank(number)) {
                groupNum = number;
            }
            emptyGroupObject.set("number", groupNum);
            // The group's rule entries are copied from the fully loaded rule, not from the
            // activity's rule reference.
            setNordisRuleEntry(norDisRuleDyObjMap, emptyGroupObject, nordisRuleDy);
            // 有办理人时生成流程
            Long dealUserId = copyAdminOrgBO.getDealUserId();
            if (dealUserId != null && dealUserId != 0) {
                CalibrationFlowBo calibrationFlowBo = new CalibrationFlowBo();
                calibrationFlowBo.setNumber(groupNum);
                calibrationFlowBo.setFlowName(ILocaleStringConverterUtils.ormLocaleStringToLocaleString(groupName));
                List<CalibrationFlowNodeBo> nodeList = new ArrayList<>(10);
                CalibrationFlowNodeBo calibrationFlowNodeBo = new CalibrationFlowNodeBo();
                List<Long> userIdList = new ArrayList<>(10);
                userIdList.add(dealUserId);
                calibrationFlowNodeBo.setUserIdList(userIdList);
                calibrationFlowNodeBo.setNodeSeq(1);
                calibrationFlowNodeBo.setNodeName(nodeName);
                calibrationFlowNodeBo.setNodeTypeId(NodeTypeConstants.CALIBRATION_CALIBRATE);

                nodeList.add(calibrationFlowNodeBo);
                calibrationFlowBo.setNodeList(nodeList);
                calibrationFlowBo.setNodeNum(nodeList.size());
                newCalibrationFlows.add(calibrationFlowBo);
            }

            emptyGroupObject.set("datastatus", CalibGroupDataStatusEnum.TO_BE_CAILB.getValue());
            emptyGroupObject.set("calibactivity", calibActivityId);
            emptyGroupObject.set("org", calibActivityDy.get("org"));
            // 管理组织
            emptyGroupObject.set("adminorg", calibActivityDy.get("adminorg"));
            emptyGroupObject.set("scaletype", calibActivityDy.get("scaletype"));
            groupCollection.add(emptyGroupObject);
        }

        TXHandle txhandle = TX.required();
        try {
            LOGGER.info("new group..");
            //1 先保存流程
            Map<String, Long> resultMap = new HashMap<>(16);
            if (!newCalibrationFlows.isEmpty()) {
                LOGGER.info("new group newCalibrationFlows json:{}", newCalibrationFlows);
                CalibrationFlowDomainService calibrationFlowDomainService = new CalibrationFlowDomainService();
                resultMap = calibrationFlowDomainService.saveCalibrationFlow(newCalibrationFlows);
                LOGGER.info("new group newCalibrationFlows resultMap:{}", resultMap);
            }
            //2 保存校准组
            if (!groupCollection.isEmpty()) {
                if (resultMap != null && !resultMap.isEmpty()) {
                    for (DynamicObject groupDy : groupCollection) {
                        if (groupDy == null) {
                            continue;
                        }
                        String number = groupDy.getString("number");
                        groupDy.set("workflow", resultMap.get(number));
                    }
                }
                CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
                // The returned saved groups are passed on, so auto-assignment can read their ids
                // and admin orgs.
                DynamicObject[] savedGroups = (DynamicObject[]) CALIB_GROUP_ENTITY_SERVICE.save(groupCollection);
                calibActObjAutoInGroup(radioGroupEnum, savedGroups);
            }
            // 更新活动最近修改信息
            CALIB_ACTIVITY_ENTITY_SERVICE.updateCalibActModifyInfo(updateActivityIdList);
        } catch (Exception e) {
            LOGGER.error("newGroup group adminorg fail ", e);
            txhandle.markRollback();
            throw new KDException(e, new ErrorCode(this.getClass().getName(), e.getMessage()));
        } finally {
            txhandle.close();
        }

    }

    /**
     * Acts only for BY_ADMINORG. It maps each new group's batchadminorg to the group and loads the
     * non-returned calibration-activity objects of those activities. It keeps those whose
     * evaluation object is calibrating or waiting at the last node before calibration, resolves
     * their performance file's admin org among the groups' orgs, and routes them through
     * genGroupObjInGroup.
     */
    private void calibActObjAutoInGroup(CalibAdminOrgRadioGroupEnum radioGroupEnum, DynamicObject[] savedGroups) {
        // 按管理组织分组时，校准人员自动按照管理组织进组
        if (radioGroupEnum != null && CalibAdminOrgRadioGroupEnum.BY_ADMINORG == radioGroupEnum) {
            List<Long> calibActivityIds = new ArrayList<>(10);
            List<Long> adminOrgIds = new ArrayList<>(10);
            // 校准组中设置的管理组织
            Map<Long, DynamicObject> adminOrgGroupMap = new HashMap<>(16);
            for (DynamicObject savedGroup : savedGroups) {
                if (savedGroup == null) {
                    continue;
                }
                calibActivityIds.add(savedGroup.getLong("calibactivity"));
                long adminOrgId = savedGroup.getLong("batchadminorg");
                adminOrgIds.add(adminOrgId);
                adminOrgGroupMap.put(adminOrgId, savedGroup);
            }
            QFilter activityFilter = new QFilter("calibactivity", "in", calibActivityIds);
            activityFilter.and(new QFilter("status", "!=", CalibActObjStatusEnum.RETURNED.getValue()));
            CalibActObjEntityService CALIB_ACT_OBJ_ENTITY_SERVICE = new CalibActObjEntityService();
            DynamicObject[] calibActivityObjDys = CALIB_ACT_OBJ_ENTITY_SERVICE.query(
                    "id,actevalobj.id,"
                            + "calibactivity,"
                            + "incalibgroup,"
                            + "actevalobj.ocsop,actevalobj.oclop,"
                            + "actevalobj.ocsoplevel.id,actevalobj.ocsopscoresystem.id,"
                            + "actevalobj.iscalibadd,"
                            + "actevalobj.incalib,"
                            + "actevalobj.fsop,actevalobj.flop,"
                            + "actevalobj.floplevel,actevalobj.fsopscoresystem,"
                            + "actevalobj.nodeindex,"
                            + "actevalobj.activity.id,"// 考核活动id，为了获取校准前的节点信息
                            + "actevalobj.assessnode.id,"// 评估节点为校准环节才能自动进组
                            + "actevalobj.nodestatus,"
                            + "employee,"
                            + "perffilev,"
                            + "affiliateadminorg,employee,"
                            + "status",
                    new QFilter[]{
                            activityFilter});
            Set<Long> activityIdSet = new HashSet<>(16);
            for (DynamicObject activityObjDy : calibActivityObjDys) {
                if (activityObjDy == null) {
                    continue;
                }
                activityIdSet.add(activityObjDy.getLong("actevalobj.activity.id"));
            }
            CalibActObjDomainService CALIB_ACT_OBJ_DOMAIN_SERVICE = new CalibActObjDomainService();
            Pair<Map<Long, Long>, Map<Long, Integer>> lastNodeIdAndIndexMap =
                    CALIB_ACT_OBJ_DOMAIN_SERVICE.getLastNodeIdAndIndexMap(activityIdSet, NodeTabMapEnum.PERF_CALIBRATION.getNodeId());
            Map<Long, Long> lastNodeIdMap = new HashMap<>(16);
            Map<Long, Integer> lastNodeIndexMap = new HashMap<>(16);
            if (lastNodeIdAndIndexMap != null) {
                lastNodeIdMap = lastNodeIdAndIndexMap.getKey() == null ? new HashMap<>(16)
                        : lastNodeIdAndIndexMap.getKey();
                lastNodeIndexMap = lastNodeIdAndIndexMap.getValue() == null ? new HashMap<>(16)
                        : lastNodeIdAndIndexMap.getValue();
            }
            List<DynamicObject> passValidCalibActObjList = new ArrayList<>(10);
            for (DynamicObject activityObjDy : calibActivityObjDys) {
                if (activityObjDy == null) {
                    continue;
                }
                boolean isCalibAdd = activityObjDy.getBoolean("actevalobj.iscalibadd");
                long nodeId = activityObjDy.getLong("actevalobj.assessnode.id");
                String nodeStatus = activityObjDy.getString("actevalobj.nodestatus");
                // Calibrating means the evaluation object sits on the PERF_CALIBRATION node with
                // CALIBRATING status. Objects not added by calibration also qualify when they sit
                // at their activity's last pre-calibration node, with the same node index and that
                // node's last status.
                boolean cailbing = nodeId == NodeTabMapEnum.PERF_CALIBRATION.getNodeId() && AssessNodeStatusEnum.CALIBRATING.getStatus()
                        .equals(nodeStatus);
                if (!isCalibAdd) {
                    // 判断是否处于校准前的最后一个节点
                    int nodeIndex = activityObjDy.getInt("actevalobj.nodeindex");
                    long activityId = activityObjDy.getLong("actevalobj.activity.id");
                    Long lastNodeId = lastNodeIdMap.get(activityId);
                    Integer lastNodeIndex = lastNodeIndexMap.get(activityId);
                    String lastNodeStatus = AssessNodeStatusEnum.getLastNodeStatus(lastNodeId).getStatus();
                    boolean toBeCailb = nodeId == lastNodeId && nodeIndex == lastNodeIndex && HRStringUtils.equals(nodeStatus,
                            lastNodeStatus);
                    cailbing = toBeCailb || cailbing;
                }
                if (!cailbing) {
                    continue;
                }

                passValidCalibActObjList.add(activityObjDy);
            }
            DynamicObject[] passaCalibActObjs = passValidCalibActObjList.toArray(new DynamicObject[0]);
            // 绩效档案id list
            List<Long> perffilevIds = new ArrayList<>(10);
            if (passaCalibActObjs != null) {
                for (DynamicObject activityObjDy : passaCalibActObjs) {
                    if (activityObjDy == null) {
                        continue;
                    }
                    perffilevIds.add(activityObjDy.getLong("perffilev.id"));
                }
            }
            // Only performance files whose admin org belongs to one of the new groups are mapped,
            // so people filed under other orgs find no group and are skipped.
            QFilter perfFilter = new QFilter("id", "in", perffilevIds);
            perfFilter.and(new QFilter("adminorg", "in", adminOrgIds));
            DynamicObject[] perfDys = new PerffileEntityService().queryOriginalArray("id,adminorg", new QFilter[] {perfFilter});
            Map<Long, Long> perfAdminOgrMap = new HashMap<>(16);
            if (perfDys != null) {
                for (DynamicObject perfDy : perfDys) {
                    if (perfDy == null) {
                        continue;
                    }
                    perfAdminOgrMap.put(perfDy.getLong("id"), perfDy.getLong("adminorg"));
                }
            }
            // false and null select admin-org routing instead of a fixed target group.
            genGroupObjInGroup(adminOrgGroupMap, passaCalibActObjs, perfAdminOgrMap,false,null);
        }
    }

    /**
     * 将校准人员保存到中间表中，并更新考核方案的校准相关字段
     *
     * @param isAnotherGroup 是否是组间复制，由addGroupObjFromAnotherGroup方法调用
     * @param adminOrgGroupMap 每个管理组织对应的校准组
     * @param calibActivityObjDys 校准方案
     * @param perfAdminOgrMap 绩效档案map,key-绩效档案id；value-管理组织
     */
    private void genGroupObjInGroup(Map<Long, DynamicObject> adminOrgGroupMap,
                                    DynamicObject[] calibActivityObjDys, Map<Long, Long> perfAdminOgrMap, boolean isAnotherGroup,Long toGroupId) {
        // key-组id,value-该组已有考核方案id
        Map<Long, Set<Long>> groupEvalObjIdMap = new HashMap<>(16);
        // setActEvalObjFields runs, and the evaluation object is queued for saving, for every
        // input object before routing. A person later skipped for lacking a group, a level
        // mismatch or a duplicate still has the evaluation object updated and saved. No
        // transaction is opened here; both callers run it inside theirs.
        long curUserId = UserServiceHelper.getCurrentUserId();
        Date curDate = new Date();
        List<Long> actObjIdList = new ArrayList<>(10);
        // 校准组中间表
        DynamicObjectCollection groupObjColl = new DynamicObjectCollection();
        // 待统一保存的考核方案
        List<DynamicObject> evalObjList = new ArrayList<>(10);
        CalibGroupObjEntityService CALIB_GROUP_OBJ_ENTITY_SERVICE = new CalibGroupObjEntityService();
        if (calibActivityObjDys != null) {
            for (DynamicObject activityObjDy : calibActivityObjDys) {
                if (activityObjDy == null) {
                    continue;
                }
                DynamicObject grouObjEmptyObj = CALIB_GROUP_OBJ_ENTITY_SERVICE.generateEmptyDynamicObject();
                grouObjEmptyObj.set("creator", curUserId);
                grouObjEmptyObj.set("modifier", curUserId);
                grouObjEmptyObj.set("createtime", curDate);
                grouObjEmptyObj.set("modifytime", curDate);
                grouObjEmptyObj.set("actevalobj", activityObjDy.get("actevalobj"));
                DynamicObject actEvalObj = activityObjDy.getDynamicObject("actevalobj");
                // 更新考核方案数据
                setActEvalObjFields(actEvalObj);
                evalObjList.add(actEvalObj);
                long perffilevId = activityObjDy.getLong("perffilev.id");
                // 按照管理组织分组
                Long groupId = 0L;
                // When copying between groups, every object goes to toGroupId with no level or
                // duplicate check here, because addGroupObjFromAnotherGroup has already filtered
                // them.
                if (isAnotherGroup) {
                    // 如果是组间复制，则不需要判断
                    groupId = toGroupId;
                } else {
                    Long adminOrgId = perfAdminOgrMap.get(perffilevId);
                    DynamicObject groupDy = adminOrgGroupMap.get(adminOrgId);
                    if (groupDy == null || groupDy.getLong("id") == 0) {
                        // 不存在管理组织对应的校准组
                        continue;
                    }
                    long ocsopLevelId = activityObjDy.getLong("actevalobj.ocsoplevel.id");
                    long groupPerfLevelId = groupDy.getLong("perflevel.id");
                    // A non-zero ocsoplevel id must equal the group's perflevel id, otherwise the
                    // person is skipped; a zero id always passes.
                    if (ocsopLevelId != 0 && ocsopLevelId != groupPerfLevelId) {
                        continue;
                    }
                    long readInGroupId = groupDy.getLong("id");
                    // Tracks evaluation objects already placed in each group during this call, so
                    // the same person is added to one group only once.
                    Set<Long> evalObjIdSet = groupEvalObjIdMap.get(readInGroupId) == null ? new HashSet<>(16)
                            : groupEvalObjIdMap.get(readInGroupId);
                    long evalObjId = activityObjDy.getLong("actevalobj.id");
                    if (evalObjIdSet.contains(evalObjId)) {
                        // 如果该组已存在，则跳过
                        continue;
                    }
                    groupId = readInGroupId;
                    if (groupId != 0) {
                        evalObjIdSet.add(evalObjId);
                        groupEvalObjIdMap.put(readInGroupId, evalObjIdSet);
                    }
                }

                if (groupId != 0) {
                    grouObjEmptyObj.set("calibgroup", groupId);
                    grouObjEmptyObj.set("employee", activityObjDy.get("employee"));
                    grouObjEmptyObj.set("affiliateadminorg", activityObjDy.get("affiliateadminorg"));
                    grouObjEmptyObj.set("perffilev", activityObjDy.get("perffilev"));
                    grouObjEmptyObj.set("calibactobj", activityObjDy.getLong("id"));
                    grouObjEmptyObj.set("calibactivity", activityObjDy.get("calibactivity"));
                    grouObjEmptyObj.set("ocsop", activityObjDy.get("actevalobj.ocsop"));
                    grouObjEmptyObj.set("oclop", activityObjDy.get("actevalobj.oclop"));
                    grouObjEmptyObj.set("ocsoplevel", activityObjDy.get("actevalobj.ocsoplevel.id"));
                    grouObjEmptyObj.set("ocsopscoresystem", activityObjDy.get("actevalobj.ocsopscoresystem.id"));
                    // Ids collected here have incalibgroup set to true once the rows are saved.
                    actObjIdList.add(activityObjDy.getLong("id"));
                    groupObjColl.add(grouObjEmptyObj);
                }
            }
        }
        // 保存 考核方案
        if (!evalObjList.isEmpty()) {
            ActivityEvaluationObjectEntityService ACT_EVAL_OBJ_ENTITY_SERVICE = new ActivityEvaluationObjectEntityService();
            ACT_EVAL_OBJ_ENTITY_SERVICE.save(evalObjList.toArray(new DynamicObject[0]));
        }
        // 保存校准组中间表
        if (!groupObjColl.isEmpty()) {
            CALIB_GROUP_OBJ_ENTITY_SERVICE.save(groupObjColl);
        }
        // 更新incalibgroup
        if (!actObjIdList.isEmpty()) {
            updateActObjInGroup(actObjIdList);
        }
    }

    /**
     * 从另一个组中添加人员到目标组中
     *
     * @param toCalibGroupId
     * @param fromGroupIds
     * @return
     */
    public AddFromAnotherGroupResBO addGroupObjFromAnotherGroup(Long toCalibGroupId, List<Long> fromGroupIds) {
        // Returns an empty result when the arguments are missing. Each non-returned member of the
        // source groups is rejected with a message when its level differs from the target, it is
        // not calibrating, it is already an active member of the target, or it appeared in an
        // earlier source group. The accepted calibration-activity objects are reloaded; then, in
        // one transaction, the target's returned rows for the same people are deleted with their
        // records before the new rows are inserted.
        if (fromGroupIds == null || fromGroupIds.isEmpty() || toCalibGroupId == null) {
            return new AddFromAnotherGroupResBO();
        }
        long toGroupPerfLevelId = getToGroupPerfLevelId(toCalibGroupId);
        Map<String, Object> originalGroupObjMap = getOriginalGroupObjMap(toCalibGroupId);
        // 需要从中加入人员的组，排除已退回的人员
        QFilter filter = new QFilter("calibgroup", "in", fromGroupIds);
        filter.and(new QFilter("calibactobj.status", "!=", CalibActObjStatusEnum.RETURNED.getValue()));
        String selectFields = "id,calibactobj.id,ocsoplevel.id,"
                + "calibgroup.id,calibgroup.name,"
                + "calibactobj.status,"
                + "employee.empnumber,"
                + "employee.name,"
                + "actevalobj.iscalibadd,"
                + "actevalobj.assessnode.id,actevalobj.nodestatus,"
                + "actevalobj.nodeindex,"
                + "actevalobj.activity.id,"// 考核活动id，为了获取校准前的节点信息
                + "actevalobj.id";
        CalibGroupObjEntityService CALIB_GROUP_OBJ_ENTITY_SERVICE = new CalibGroupObjEntityService();
        DynamicObject[] calibGroupObjs = CALIB_GROUP_OBJ_ENTITY_SERVICE
                .queryOriginalArray(selectFields, new QFilter[] {filter});
        // 待加入组中的校准方案id
        Set<Long> inGroupActObjIdSet = new HashSet<>(16);
        // 待加入组中的考核方案id，同一个人可能存在于来源的多个组中，用于去重
        Set<Long> inGroupEvalObjIdSet = new HashSet<>(16);
        List<String> failMsgList = new ArrayList<>(10);
        if (calibGroupObjs != null) {
            Set<Long> activityIdSet = new HashSet<>(16);
            for (DynamicObject calibGroupObj : calibGroupObjs) {
                if (calibGroupObj == null) {
                    continue;
                }
                activityIdSet.add(calibGroupObj.getLong("actevalobj.activity.id"));
            }
            CalibActObjDomainService CALIB_ACT_OBJ_DOMAIN_SERVICE = new CalibActObjDomainService();
            Pair<Map<Long, Long>, Map<Long, Integer>> lastNodeIdAndIndexMap =
                    CALIB_ACT_OBJ_DOMAIN_SERVICE.getLastNodeIdAndIndexMap(activityIdSet, NodeTabMapEnum.PERF_CALIBRATION.getNodeId());
            Map<Long, Long> lastNodeIdMap = new HashMap<>(16);
            Map<Long, Integer> lastNodeIndexMap = new HashMap<>(16);
            if (lastNodeIdAndIndexMap != null) {
                lastNodeIdMap = lastNodeIdAndIndexMap.getKey() == null ? new HashMap<>(16)
                        : lastNodeIdAndIndexMap.getKey();
                lastNodeIndexMap = lastNodeIdAndIndexMap.getValue() == null ? new HashMap<>(16)
                        : lastNodeIdAndIndexMap.getValue();
            }
            for (DynamicObject calibGroupObj : calibGroupObjs) {
                if (calibGroupObj == null) {
                    continue;
                }
                long ocsopLevelId = calibGroupObj.getLong("ocsoplevel.id");
                String groupName = calibGroupObj.getString("calibgroup.name");
                String employeeNum = calibGroupObj.getString("employee.empnumber");
                String employeeName = calibGroupObj.getString("employee.name");
                // toGroupPerfLevelId is 0 when the target group was not found.
                if (ocsopLevelId != 0 && toGroupPerfLevelId != ocsopLevelId) {
                    String failMsg = ResManager.loadKDString(
                            "校准组“{0}”中的{1}（工号：{2}）：最新校准等级/原始等级的“绩效等级规则”与校准组的“统一绩效等级规则”不一致，无法加入校准组。",
                            "CalibGroupDomainService_8",
                            "opmc-epa-business",
                            new Object[]{groupName, employeeName, employeeNum});
                    failMsgList.add(failMsg);
                    continue;
                }
                // 如果当前状态不在校准中，则跳过
                boolean isCalibAdd = calibGroupObj.getBoolean("actevalobj.iscalibadd");
                long nodeId = calibGroupObj.getLong("actevalobj.assessnode.id");
                String nodeStatus = calibGroupObj.getString("actevalobj.nodestatus");
                boolean cailbing = nodeId == NodeTabMapEnum.PERF_CALIBRATION.getNodeId()
                    && AssessNodeStatusEnum.CALIBRATING.getStatus()
                            .equals(nodeStatus);
                if (!isCalibAdd) {
                    // 判断是否处于校准前的最后一个节点
                    int nodeIndex = calibGroupObj.getInt("actevalobj.nodeindex");
                    long activityId = calibGroupObj.getLong("actevalobj.activity.id");
                    Long lastNodeId = lastNodeIdMap.get(activityId);
                    Integer lastNodeIndex = lastNodeIndexMap.get(activityId);
                    String lastNodeStatus = AssessNodeStatusEnum.getLastNodeStatus(lastNodeId).getStatus();
                    boolean toBeCailb = nodeId == lastNodeId.longValue() && nodeIndex == lastNodeIndex &&
                            HRStringUtils.equals(nodeStatus, lastNodeStatus);
                    cailbing = toBeCailb || cailbing;
                }
                if (!cailbing) {
                    // 不在校准状态，跳过
                    String failMsg = ResManager.loadKDString("校准组“{0}”中的{1}（工号：{2}）：已不在校准中，无法加入校准组。",
                            "CalibGroupDomainService_9",
                            "opmc-epa-business",
                            new Object[]{groupName, employeeName, employeeNum});
                    failMsgList.add(failMsg);
                    continue;
                }
                long actEvalObjId = calibGroupObj.getLong("actevalobj.id");
                // The map is empty if the target query returned null, so the list is null and this
                // check is skipped.
                List<Long> notDelEvalObjIdList = (List<Long>) originalGroupObjMap.get("notDelEvalObjIdList");
                if (notDelEvalObjIdList != null && notDelEvalObjIdList.contains(actEvalObjId)) {
                    // 如果目标组中已存在该人员，则提示不能加入
                    String failMsg = ResManager.loadKDString("校准组“{0}”中的{1}（工号：{2}）：校准组中已存在，无需重复加入。",
                            "CalibGroupDomainService_10",
                            "opmc-epa-business",
                            new Object[]{groupName, employeeName, employeeNum});
                    failMsgList.add(failMsg);
                    continue;
                }
                // A person found in several source groups is accepted from the first and reported
                // as a duplicate for the others.
                if (inGroupEvalObjIdSet.contains(actEvalObjId)) {

                    // 如果已待加入，则跳过
                    String failMsg = ResManager.loadKDString("校准组“{0}”中的{1}（工号：{2}）：校准组中已存在，无需重复加入。",
                            "CalibGroupDomainService_10",
                            "opmc-epa-business",
                            new Object[]{groupName, employeeName, employeeNum});
                    failMsgList.add(failMsg);
                    continue;
                }
                inGroupEvalObjIdSet.add(actEvalObjId);
                long calibActObjId = calibGroupObj.getLong("calibactobj.id");
                inGroupActObjIdSet.add(calibActObjId);
            }
        }

        // The reload excludes returned objects again, and the rows inserted later come from this
        // result.
        QFilter actObjFilter = new QFilter("id", "in", inGroupActObjIdSet);
        actObjFilter.and(new QFilter("status", "!=", CalibActObjStatusEnum.RETURNED.getValue()));
        CalibActObjEntityService CALIB_ACT_OBJ_ENTITY_SERVICE = new CalibActObjEntityService();
        DynamicObject[] calibActivityObjDys = CALIB_ACT_OBJ_ENTITY_SERVICE.query(
                "id,calibactivity,"
                        + "incalibgroup,"
                        + "actevalobj.id,"
                        + "actevalobj.ocsop,actevalobj.oclop,"
                        + "actevalobj.ocsoplevel.id,actevalobj.ocsopscoresystem.id,"
                        + "actevalobj.iscalibadd,"
                        + "actevalobj.incalib,"
                        + "actevalobj.fsop,actevalobj.flop,"
                        + "actevalobj.floplevel,actevalobj.fsopscoresystem,"
                        + "actevalobj.nodeindex,"
                        + "employee,"
                        + "perffilev,"
                        + "affiliateadminorg,employee,"
                        + "status",
                new QFilter[]{actObjFilter});
        TXHandle txhandle = TX.required();
        try {
            // 目标组中存在相同人员的已退回记录时，先删除
            QFilter queryCalibGroupObjFilter = new QFilter("calibgroup.id", "=", toCalibGroupId);
            queryCalibGroupObjFilter.and(new QFilter("actevalobj.id", "in", inGroupEvalObjIdSet));
            queryCalibGroupObjFilter.and(new QFilter("calibactobj.status", "=", CalibActObjStatusEnum.RETURNED.getValue()));
            DynamicObject[] groupObjs = CALIB_GROUP_OBJ_ENTITY_SERVICE.query(
                    "id",
                    new QFilter[]{queryCalibGroupObjFilter});
            Set<Long> needDelGroupObjIdSet = new HashSet<>(16);
            if (groupObjs != null) {
                for (DynamicObject groupObj : groupObjs) {
                    if (groupObj == null) {
                        continue;
                    }
                    needDelGroupObjIdSet.add(groupObj.getLong("id"));
                }
            }
            if (needDelGroupObjIdSet.size() > 0) {
                // 删除校准记录
                QFilter delRecordFilter = new QFilter("calibgroupobj.id", "in", needDelGroupObjIdSet);
                CALIB_RECORD_SERVICE.deleteByFilter(new QFilter[] {delRecordFilter});
                // 删除目标组已退回状态的人员
                QFilter delGroupObjFilter = new QFilter("id", "in", needDelGroupObjIdSet);
                CALIB_GROUP_OBJ_ENTITY_SERVICE.deleteByFilter(new QFilter[] {delGroupObjFilter});
            }
            genGroupObjInGroup(null, calibActivityObjDys, null,true,toCalibGroupId);
        } catch (Exception exec) {
            LOGGER.error("genGroupObjInGroup fail:", exec);
            txhandle.markRollback();
            throw new KDException(exec, new ErrorCode(this.getClass().getName(), exec.getMessage()));
        } finally {
            txhandle.close();
        }
        // groupCount is the number of distinct source ids. successCount is the number of reloaded
        // calibration-activity objects, and failCount is source rows minus successes; for example,
        // 10 source rows with 7 accepted give 3 failures.
        AddFromAnotherGroupResBO anotherGroupResBO = new AddFromAnotherGroupResBO();
        // in参数的组数（去重）
        Set<Long> totalGroupIdSet = new HashSet<>(16);
        totalGroupIdSet.addAll(fromGroupIds);
        anotherGroupResBO.setGroupCount(totalGroupIdSet.size());
        int successCount = calibActivityObjDys == null ? 0 : calibActivityObjDys.length;
        anotherGroupResBO.setSuccessCount(successCount);
        int totalCount = 0;
        if (calibGroupObjs != null) {
            totalCount = calibGroupObjs.length;
        }
        anotherGroupResBO.setFailCount(totalCount - successCount);
        anotherGroupResBO.setFailMsg(failMsgList);
        return anotherGroupResBO;
    }

    /**
     * Splits the target's members by whether their calibration-activity object is RETURNED,
     * storing the evaluation-object ids under "delEvalObjIdList" and "notDelEvalObjIdList". The
     * map is empty when the query returns null.
     */
    private Map<String, Object> getOriginalGroupObjMap(Long toCalibGroupId) {
        QFilter toGroupFilter = new QFilter("calibgroup", "in", toCalibGroupId);
        CalibGroupObjEntityService CALIB_GROUP_OBJ_ENTITY_SERVICE = new CalibGroupObjEntityService();
        DynamicObject[] toGroupActObjList = CALIB_GROUP_OBJ_ENTITY_SERVICE.queryOriginalArray("id,calibactobj.id,"
                        + "calibactobj.status,actevalobj.id",
                new QFilter[]{toGroupFilter});
        Map<String, Object> originalGroupObjMap = new HashMap<>(16);
        if (toGroupActObjList != null) {
            // 按目标组中人员是否已退回，分别记录考核方案id
            List<Long> notDelEvalObjIdList = new ArrayList<>(10);
            List<Long> delEvalObjIdList = new ArrayList<>(10);
            for (DynamicObject calibGroupObj : toGroupActObjList) {
                if (calibGroupObj == null) {
                    continue;
                }
                String actObjStatus = calibGroupObj.getString("calibactobj.status");
                if (CalibActObjStatusEnum.RETURNED.getValue()
                        .equals(actObjStatus)) {
                    delEvalObjIdList.add(calibGroupObj.getLong("actevalobj.id"));
                } else {
                    notDelEvalObjIdList.add(calibGroupObj.getLong("actevalobj.id"));
                }
            }
            originalGroupObjMap.put("notDelEvalObjIdList", notDelEvalObjIdList);
            originalGroupObjMap.put("delEvalObjIdList", delEvalObjIdList);
        }
        return originalGroupObjMap;
    }

    /**
     * Returns the target group's perflevel id, or 0 when the group is not found.
     */
    private long getToGroupPerfLevelId(Long toCalibGroupId) {
        long toGroupPerfLevelId = 0L;
        List<Long> toCalibGroupIdList = new ArrayList<>(10);
        toCalibGroupIdList.add(toCalibGroupId);
        CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
        DynamicObject[] toCalibGroups = CALIB_GROUP_ENTITY_SERVICE
                .queryCalibGroupById(toCalibGroupIdList);
        if (toCalibGroups != null && toCalibGroups.length > 0) {
            toGroupPerfLevelId = toCalibGroups[0].getLong("perflevel");
        }
        return toGroupPerfLevelId;
    }

    /**
     * Reloads the given calibration-activity objects, sets incalibgroup to true on each, and saves
     * them together.
     */
    private void updateActObjInGroup(List<Long> actObjIdList) {
        QFilter inActObjFilter = new QFilter("id", "in", actObjIdList);
        CalibActObjEntityService CALIB_ACT_OBJ_ENTITY_SERVICE = new CalibActObjEntityService();
        DynamicObject[] updateActObjs = CALIB_ACT_OBJ_ENTITY_SERVICE.query("id,incalibgroup",
                new QFilter[]{inActObjFilter});
        if (updateActObjs != null && updateActObjs.length > 0) {
            for (DynamicObject actObj : updateActObjs) {
                if (actObj == null) {
                    continue;
                }
                actObj.set("incalibgroup", true);
            }
            CALIB_ACT_OBJ_ENTITY_SERVICE.save(updateActObjs);
        }
    }


    /**
     * A null or repeated admin-org id throws; for example, [5, 7, 5] fails on the third entry.
     */
    private void checkAdminOrgId(List<CalibGroupNewByAdminOrgBO> copyBOList) {
        if (copyBOList == null) {
            return;
        }
        Set<Long> adminOgrIdSet = new HashSet<>(16);
        for (CalibGroupNewByAdminOrgBO adminOrgBO : copyBOList) {
            if (adminOrgBO == null) {
                continue;
            }
            Long adminOrgId = adminOrgBO.getAdminOrgId();
            if (adminOrgId == null) {
                throw new KDBizException("param adminOrgId can not be null");
            }
            if (adminOgrIdSet.contains(adminOrgId)) {
                String tips = ("param adminOrgId repeated:") + adminOrgId;
                throw new KDBizException(tips);
            }
            adminOgrIdSet.add(adminOrgId);
        }

    }

    /**
     * Duplicates are counted per activity, so the same localized name may be used in two different
     * activities. Names are collected per activity and then checked against the database. A null
     * activity id becomes a key that checkNameInDB skips.
     */
    private void checkGroupNameValid(List<CalibGroupNewByAdminOrgBO> copyBOList) {
        // 待展示的，name重复的
        Set<String> repeatNameSet = new HashSet<>(16);
        // 查询用，key-校准活动id,value-用来查询的检验组名
        Map<Long, Set<String>> activityGroupNameSetMap = new HashMap<>(16);
        for (CalibGroupNewByAdminOrgBO copyGroupBo : copyBOList) {
            if (copyGroupBo == null) {
                continue;
            }
            String groupName = copyGroupBo.getGroupName().getLocaleValue();
            Long calibActivityId = copyGroupBo.getCalibActivityId();
            if (HRStringUtils.isBlank(groupName)) {
                throw new KDBizException(ResManager.loadKDString("名称不能为空", "CalibGroupDomainService_23",
                        "opmc-epa-business", new Object[0]));
            }
            Set<String> groupNameSet = activityGroupNameSetMap.get(calibActivityId) == null ? new HashSet<>(16)
                    : activityGroupNameSetMap.get(calibActivityId);
            if (groupNameSet.contains(groupName)) {
                repeatNameSet.add(groupName);
            }
            groupNameSet.add(groupName);
            activityGroupNameSetMap.put(calibActivityId, groupNameSet);
        }
        if (!repeatNameSet.isEmpty()) {
            StringBuilder nameBuilder = new StringBuilder();
            for (String name : repeatNameSet) {
                nameBuilder.append(name);
                nameBuilder.append("、");
            }
            String nameString = nameBuilder.toString();
            String nameStr = nameBuilder.substring(0, nameString.length() - 1);
            String msg = ResManager.loadKDString("校准组名称“{0}”已存在，请检查。",
                    "CalibGroupDomainService_2",
                    "opmc-epa-business",
                    new Object[]{nameStr});
            throw new KDBizException(msg);
        }
        // 查询数据库,key-校准活动id,value-校准组名称set
        checkNameInDB(activityGroupNameSetMap);
    }


    /**
     * Fills the new group's nordisruleentry collection with one row per ratio-rule entry from
     * every orgperfentry of the loaded rule: the entry id goes into nordisruleentryid, and numone
     * and numtwo are copied as BigDecimal when not blank. If the rule is not in the map, an empty
     * collection is set.
     */
    private void setNordisRuleEntry(Map<Long, DynamicObject> norDisRuleDyObjMap,
                                    DynamicObject emptyGroupObject, DynamicObject nordisRuleDy) {
        if (nordisRuleDy != null) {
            CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
            DynamicObjectCollection nordisRuleEntry =
                    CALIB_GROUP_ENTITY_SERVICE.generateEmptyEntryCollection(emptyGroupObject,"nordisruleentry");
            DynamicObject nordisDyObj = norDisRuleDyObjMap.get(nordisRuleDy.getLong("id"));
            if (nordisDyObj != null) {
                DynamicObjectCollection orgPerfEntry = nordisDyObj.getDynamicObjectCollection("orgperfentry");
                if (orgPerfEntry != null) {
                    for (DynamicObject orgPerf : orgPerfEntry) {
                        if (orgPerf == null) {
                            continue;
                        }
                        DynamicObjectCollection radioRuleEntry = orgPerf.getDynamicObjectCollection("ratioruleentry");
                        if (radioRuleEntry != null) {
                            for (DynamicObject radio : radioRuleEntry) {
                                if (radio == null) {
                                    continue;
                                }
                                long id = radio.getLong("id");
                                DynamicObject nordisruleentry = nordisRuleEntry.addNew();
                                nordisruleentry.set("nordisruleentryid", id);
                                String numOneStr = radio.getString("numone");
                                if (!HRStringUtils.isBlank(numOneStr)) {
                                    nordisruleentry.set("numone", new BigDecimal(numOneStr));
                                }
                                String numTwoStr = radio.getString("numtwo");
                                if (!HRStringUtils.isBlank(numTwoStr)) {
                                    nordisruleentry.set("numtwo", new BigDecimal(numTwoStr));
                                }
                            }
                        }
                    }
                }
            }
            emptyGroupObject.set("nordisruleentry", nordisRuleEntry);
        }
    }

    /**
     * A null list returns an empty map. Otherwise the full rule objects, including their entries,
     * are loaded and keyed by id.
     */
    public Map<Long, DynamicObject> getNorDisRuleDyObjMap(List<Long> nordisRuleIdList) {
        Map<Long, DynamicObject> nordisMap = new HashMap<>(16);
        if (nordisRuleIdList == null) {
            return nordisMap;
        }
        QFilter qFilter = new QFilter("id", "in", nordisRuleIdList);
        NordisRuleEntityService NORDIS_RULE_ENTITY_SERVICE = new NordisRuleEntityService();
        DynamicObject[] dynamicObjects = NORDIS_RULE_ENTITY_SERVICE.loadDynamicObjectArray(new QFilter[] {qFilter});
        if (dynamicObjects != null) {
            for (DynamicObject nordisRuleDy : dynamicObjects) {
                if (nordisRuleDy == null) {
                    continue;
                }
                nordisMap.put(nordisRuleDy.getLong("id"), nordisRuleDy);
            }
        }
        return nordisMap;
    }

    /**
     * Acts only on an existing TO_BE_CAILB group. Every node of a non-empty list is checked for a
     * name, a type and users before anything is written; then the flow is saved and its id written
     * to the group in one transaction. A null or empty list just sets the workflow to 0 without a
     * transaction.
     */
    public void saveCalibGropProc(Long calibGroupId, List<CalibrationFlowNodeBo> nodeList) {
        if (calibGroupId == null) {
            return;
        }
        List<Long> calibGroupIds = new ArrayList<>(10);
        calibGroupIds.add(calibGroupId);
        DynamicObject[] calibGroups = queryGroupById(calibGroupIds);
        if (calibGroups == null || calibGroups.length == 0) {
            return;
        }
        DynamicObject calibGroup = calibGroups[0];
        String datastatus = calibGroup.getString("datastatus");
        if (!CalibGroupDataStatusEnum.TO_BE_CAILB.getValue().equals(datastatus)) {
            return;
        }
        if (nodeList != null && !nodeList.isEmpty()) {
            for (CalibrationFlowNodeBo flowNodeBo : nodeList) {
                if (flowNodeBo == null) {
                    continue;
                }
                ILocaleString nodeName = flowNodeBo.getNodeName();
                Long nodeTypeId = flowNodeBo.getNodeTypeId();
                List<Long> userIdList = flowNodeBo.getUserIdList();
                if (HRStringUtils.isBlank(nodeName.getLocaleValue())) {
                    throw new KDBizException("nodeName cannot be null");
                }
                if (nodeTypeId == null) {
                    throw new KDBizException("nodeTypeId cannot be null");
                }
                if (userIdList == null || userIdList.isEmpty()) {
                    throw new KDBizException("userIdList cannot be empty");
                }
            }
            List<CalibrationFlowBo> flowBoList = new ArrayList<>(10);
            CalibrationFlowBo calibrationFlowBo = new CalibrationFlowBo();
            calibrationFlowBo.setNumber(calibGroup.getString("number"));
            String procName = calibGroup.getString("name");
            // The flow name is built from the group's single name string, so it carries only that
            // value.
            calibrationFlowBo.setFlowName(ILocaleStringConverterUtils
                    .ormLocaleStringToLocaleString(new LocaleString(procName)));
            calibrationFlowBo.setNodeList(nodeList);
            calibrationFlowBo.setNodeNum(nodeList.size());
            flowBoList.add(calibrationFlowBo);
            TXHandle txHandle = TX.required();
            try {
                LOGGER.info("saveCalibrationFlow1 param:{}", flowBoList);
                CalibrationFlowDomainService calibrationFlowDomainService = new CalibrationFlowDomainService();
                Map<String, Long> resultMap = calibrationFlowDomainService.saveCalibrationFlow(flowBoList);
                LOGGER.info("saveCalibrationFlow1 result:{}", resultMap);
                QFilter qFilter = new QFilter("id", "=", calibGroupId);
                CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
                DynamicObject group =
                        CALIB_GROUP_ENTITY_SERVICE.queryOne("id,workflow", new QFilter[] {qFilter});
                if (group != null) {
                    // The save result is keyed by flow number, which is the group number.
                    Long workflowId = resultMap.get(calibGroup.getString("number"));
                    group.set("workflow", workflowId);
                    CALIB_GROUP_ENTITY_SERVICE.saveOne(group);
                }
            } catch (Exception ex) {
                LOG.error("save calib proc error ", ex);
                txHandle.markRollback();
                throw new KDException(ex, new ErrorCode(this.getClass().getName(), ex.getMessage()));
            } finally {
                txHandle.close();
            }
        } else {
            QFilter qFilter = new QFilter("id", "=", calibGroupId);
            CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
            DynamicObject group = CALIB_GROUP_ENTITY_SERVICE.queryOne("id,workflow",
                    new QFilter[]{qFilter});
            if (group != null) {
                group.set("workflow", 0L);
                CALIB_GROUP_ENTITY_SERVICE.saveOne(group);
            }
        }
    }

    /**
     * 将校准方案加入到校准组中
     * @param calibGroupId
     * @param calibObjs
     */
    public void joinedGroup(String calibGroupId,List<DynamicObject> calibObjs) {
        // For each calibration-activity object it sets incalibgroup, updates the evaluation object
        // and builds a member row. calibGroupId is parsed as a Long, so a non-numeric id throws
        // before any write.
        List<DynamicObject> groupObjList = new ArrayList<>(10);
        List<DynamicObject> evalObjList = new ArrayList<>(10);
        CalibGroupObjEntityService CALIB_GROUP_OBJ_ENTITY_SERVICE = new CalibGroupObjEntityService();
        for (DynamicObject dy : calibObjs) {
            //更新校准方案进组标识
            dy.set("incalibgroup", 1);
            //更新考核方案的相关字段
            DynamicObject actEvalObj = dy.getDynamicObject("actevalobj");
            setActEvalObjFields(actEvalObj);
            evalObjList.add(actEvalObj);
            //生成校准组中间表并设置字段
            DynamicObject groupObj = CALIB_GROUP_OBJ_ENTITY_SERVICE.generateEmptyDynamicObject();
            groupObj.set("actevalobj",actEvalObj);
            groupObj.set("calibgroup",Long.parseLong(calibGroupId));
            groupObj.set("employee",dy.get("employee"));
            groupObj.set("affiliateadminorg",dy.get("affiliateadminorg"));
            groupObj.set("perffilev",dy.get("perffilev"));
            groupObj.set("calibactivity",dy.get("calibactivity"));
            groupObj.set("calibactobj",dy.getPkValue());
            groupObjList.add(groupObj);
        }
		// Must follow setActEvalObjFields, because it copies the oc* values that call has just
		// overwritten from the final results.
		setGroupFields(groupObjList);
        //已退回的校准人员再次进入校准组时，先删除已存在的数据
        TXHandle txHandle = TX.required();
        try {
            // Returned rows of the same people in this group are removed, their calibration
            // records first and the rows themselves with the same filter, before the new data is
            // saved.
            List<Long> idList = calibObjs.stream().map(dy -> dy.getLong("actevalobj.id")).collect(Collectors.toList());
            QFilter filter = new QFilter("calibgroup", "=", Long.parseLong(calibGroupId))
                    .and(new QFilter("actevalobj", "in", idList))
                    .and(new QFilter("calibactobj.status", "=", CalibActObjStatusEnum.RETURNED.getValue()));
            DynamicObject[] delGroupObjs = CALIB_GROUP_OBJ_ENTITY_SERVICE.queryOriginalArray("id", new QFilter[]{filter});
            List<Object> delGroupObjIds = Arrays.stream(delGroupObjs).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            QFilter groupObjFilter = new QFilter("calibgroupobj", "in", delGroupObjIds);
            CALIB_RECORD_SERVICE.deleteByFilter(new QFilter[]{groupObjFilter});
            CALIB_GROUP_OBJ_ENTITY_SERVICE.deleteByFilter(new QFilter[]{filter});
            ActivityEvaluationObjectEntityService ACT_EVAL_OBJ_ENTITY_SERVICE = new ActivityEvaluationObjectEntityService();
            ACT_EVAL_OBJ_ENTITY_SERVICE.save(evalObjList.toArray(new DynamicObject[0]));
            CalibActObjEntityService CALIB_ACT_OBJ_ENTITY_SERVICE = new CalibActObjEntityService();
            CALIB_ACT_OBJ_ENTITY_SERVICE.save(calibObjs.toArray(new DynamicObject[0]));
            CALIB_GROUP_OBJ_ENTITY_SERVICE.save(groupObjList.toArray(new DynamicObject[0]));
        } catch (Exception exec) {
            LOG.error("joinedGroup error:",exec);
            txHandle.markRollback();
            throw new KDException(exec,new ErrorCode(this.getClass().getName(),exec.getMessage()));
        }finally {
            txHandle.close();
        }
    }

    /**
     * 设置考核方案字段
     * @param actEvalObj
     */
    public void setActEvalObjFields(DynamicObject actEvalObj){
        // The two flags are read before incalib is overwritten. The final score, level and score
        // system become the original calibration values, and the node, node status, incalib and
        // calibstatus are set.
        boolean  iscalibadd = actEvalObj.getBoolean("iscalibadd");
        boolean  isincalib = actEvalObj.getBoolean("incalib");
        //原始校准得分、等级取最终结果
        actEvalObj.set("ocsop",actEvalObj.get("fsop"));
        actEvalObj.set("oclop",actEvalObj.get("flop"));
        actEvalObj.set("ocsoplevel",actEvalObj.get("floplevel"));
        actEvalObj.set("ocsopscoresystem",actEvalObj.get("fsopscoresystem"));
        //考核节点状态
        actEvalObj.set("nodestatus","20");
        //考核节点
        actEvalObj.set("assessnode",NodeTabMapEnum.PERF_CALIBRATION.getNodeId());
        //是否进入校准
        actEvalObj.set("incalib","1");
        //校准状态
        actEvalObj.set("calibstatus","20");
        //如果当前考核方案不是校准追加的且未进入校准，校准环节+1
        if(!iscalibadd && !isincalib){
            // nodeindex rises only when the object was neither calibration-added nor already in
            // calibration, so joining twice does not add twice. For example, 3 becomes 4 on the
            // first call and stays 4 on the next.
            int nodeIndex = actEvalObj.getInt("nodeindex");
            actEvalObj.set("nodeindex",nodeIndex + 1);
        }
    }

    /**
     * 根据校准组和校准方案批量查询组成员
     * @param calibGroupId
     * @param pkValues
     * @return
     */
    public DynamicObject [] queryByGroupAndactObJ(String calibGroupId,List<Object> pkValues) {
        CalibGroupObjEntityService CALIB_GROUP_OBJ_ENTITY_SERVICE = new CalibGroupObjEntityService();
        return CALIB_GROUP_OBJ_ENTITY_SERVICE.queryByGroupAndactObJ(calibGroupId,pkValues);
    }

    /**
     * 设置校准组人员的原始校准相关字段
     * @param groupObjList
     */
    public void setGroupFields(List<DynamicObject> groupObjList) {
        // Copies the evaluation object's oc* score, level and score system onto each member row;
        // rows without an evaluation object are left unchanged.
        for(DynamicObject group : groupObjList) {
            DynamicObject actEvalObj = group.getDynamicObject("actevalobj");
            if(actEvalObj != null){
                BigDecimal ocsop = actEvalObj.getBigDecimal("ocsop");
                String oclop = actEvalObj.getString("oclop");
                Long ocsoplevelId = actEvalObj.getLong("ocsoplevel.id");
                Long ocsopscoresystemId = actEvalObj.getLong("ocsopscoresystem.id");
                group.set("ocsop",ocsop);
                group.set("oclop",oclop);
                group.set("ocsoplevel",ocsoplevelId);
                group.set("ocsopscoresystem",ocsopscoresystemId);
            }

        }
    }

    /**
     * 根据对象更新
     * @param calibGroup
     */
    public void saveCalibGroup(DynamicObject calibGroup) {
        CalibGroupEntityService CALIB_GROUP_ENTITY_SERVICE = new CalibGroupEntityService();
        CALIB_GROUP_ENTITY_SERVICE.updateOne(calibGroup);
    }
    /**
     * 根据校准方案id退出校准组
     * @param pkValues      校准方案id
     * @param groupId       校准组id
     * @param calibActivityId 校准活动id
     */
    public void exitGroup(Object[] pkValues, Long groupId,Long calibActivityId) {
        // Deletes this group's rows for the given objects within the activity, then looks for rows
        // of the same objects in any group of the activity. Objects found in none are set back to
        // not in a group. The delete must come first, otherwise the rows of this group would keep
        // everyone marked as in a group.
        QFilter groupFilter = new QFilter("calibgroup","=",groupId);
        QFilter activityFilter = new QFilter("calibactivity","=",calibActivityId);
        QFilter objFilter = new QFilter("calibactobj","in",pkValues);
        CalibGroupObjEntityService CALIB_GROUP_OBJ_ENTITY_SERVICE = new CalibGroupObjEntityService();
        CALIB_GROUP_OBJ_ENTITY_SERVICE.deleteByFilter(new QFilter[]{groupFilter,activityFilter,objFilter});//删除中间表数据
        DynamicObject [] groupObjs = CALIB_GROUP_OBJ_ENTITY_SERVICE.query("calibactobj",new QFilter[]{objFilter,activityFilter});
        List<Long> objIdList = Arrays.stream(groupObjs).map(dy -> dy.getLong("calibactobj.id")).collect(Collectors.toList());
        List<Object> exitList = Arrays.stream(pkValues).filter(dy -> !objIdList.contains(dy)).collect(Collectors.toList());//不在其他校准组中的人员
        QFilter exitFilter = new QFilter("id","in",exitList);
        CalibActObjEntityService CALIB_ACT_OBJ_ENTITY_SERVICE = new CalibActObjEntityService();
        DynamicObject [] exitObjs = CALIB_ACT_OBJ_ENTITY_SERVICE.query("incalibgroup",new QFilter[]{exitFilter});
        if(!ObjectUtils.isEmpty(exitObjs)){
            for(DynamicObject obj : exitObjs){
                obj.set("incalibgroup",0);
            }
            CALIB_ACT_OBJ_ENTITY_SERVICE.save(exitObjs);//更新为未进组状态
        }
    }
}
