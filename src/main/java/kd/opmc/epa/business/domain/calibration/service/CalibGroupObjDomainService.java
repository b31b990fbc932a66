/*
 * Reads and updates calibration-group member rows, each linking an evaluation object to a
 * calibration group, and reshapes query results into maps keyed by group id or evaluation-object
 * id. Most methods forward to an entity service, sometimes adding a status filter or a name
 * lookup. The main computation is getNorDisColValue: it loads groups with their distribution
 * rules, counts members per group, uses getGroupTaskIdMap and getGroupIdCountClopMap to tally the
 * calibrated levels on each group's latest processed approval task, and then compares planned and
 * actual counts per level to build display strings and a conform flag. The class has no fields,
 * and every call creates fresh entity-service instances, so calls can come in any order.
 */
package kd.opmc.epa.business.domain.calibration.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.calibration.entity.CalibGroupObjOCResultBo;
import kd.opmc.epa.business.domain.calibration.entity.CalibNorDisRuleBO;
import kd.opmc.epa.business.domain.calibration.entity.CalibNorDisRuleColValBO;
import kd.opmc.epa.business.domain.calibration.entity.EvalObjCalibrateDataBO;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibGroupEntityService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibGroupObjEntityService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibRecordEntityService;
import kd.opmc.epa.business.domain.calibration.enums.CalibActObjStatusEnum;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupConformToEnum;
import kd.opmc.epa.business.domain.calibration.enums.ExpTypeEnum;
import kd.opmc.epa.business.domain.calibration.enums.OperatorEnum;
import kd.opmc.epa.business.domain.calibration.service.helper.CalibGroupNordisRuleHelper;
import kd.opmc.epa.business.utils.BizScoreAndLevelUtils;
import kd.opmc.epa.common.enums.calibration.CalibDivideTypeEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * <pre>
 * 校准对象人员
 * </pre>
 *
 */
public class CalibGroupObjDomainService {

    /**
     * Returns the instance held by ServiceFactory rather than building one; since the class has no
     * fields, any instance behaves the same.
     */
    public static CalibGroupObjDomainService getInstance() {
        return ServiceFactory.getService(CalibGroupObjDomainService.class);
    }

    /**
     * 获取绩效评估对象的校准小组名称
     *
     * @param calibObjIds
     * @return
     */
    public Map<Long, String> getCaliObjGroupNames(List<Long> calibObjIds, Long calibActivityId, Long calibGroupId) {

        // A null lookup map yields this empty result, and evaluation objects that the lookup does
        // not return never get a key.
        Map<Long, String> resultMap = new HashMap<>(16);
        // 获取发布的校准活动中的绩效评估对象及所在的校准小组id
        Map<Long, Set<Long>> actEvalGroupIdMap = new CalibGroupObjEntityService().getActEvalCaliObjGroupIds(calibObjIds, calibActivityId, calibGroupId);
        if (actEvalGroupIdMap != null) {
            Collection<Set<Long>> values = actEvalGroupIdMap.values();
            // Group ids from every object are pooled so that one query fetches all names; an id
            // shared by several objects simply repeats inside the "in" filter.
            List<Long> groupIdList = new ArrayList<>(10);
            for (Set<Long> value : values) {
                if (value != null) {
                    groupIdList.addAll(value);
                }
            }
            // 查询校准组名称及状态，返回值根据小组id拼接显示名称
            QFilter filter = new QFilter("id", "in", groupIdList);
            DynamicObject[] groupDys = new CalibGroupEntityService().query("id,name,datastatus", new QFilter[]{filter});
            // Maps each group id to its display text, so the per-object loop below only does
            // lookups and no further queries.
            Map<Long, String> groupIdStrMap = new HashMap<>(16);
            if (groupDys != null) {
                for (DynamicObject groupDy : groupDys) {
                    if (groupDy != null) {
                        long id = groupDy.getLong("id");
                        String name = groupDy.getString("name");
                        String dataStatus = getEnumName(groupDy, "datastatus");
                        // The display text is the group name followed by its data-status caption
                        // in full-width parentheses; getEnumName turns the stored combo value into
                        // that caption.
                        String showName = name + "（" + dataStatus + "）";
                        groupIdStrMap.put(id, showName);
                    }
                }
            }
            // 循环获取绩效评估对象-属于校准小组集合
            Iterator<Map.Entry<Long, Set<Long>>> iterator = actEvalGroupIdMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, Set<Long>> next = iterator.next();
                if (next == null) {
                    continue;
                }
                Long actEvalObjId = next.getKey();
                // A fresh builder per object; every group name is preceded by a semicolon, and the
                // leading one is removed after the loop.
                StringBuilder builder = new StringBuilder();
                Set<Long> groupIdSet = next.getValue();
                if (groupIdSet != null) {
                    for (Long groupId : groupIdSet) {
                        if (groupId == null) {
                            continue;
                        }
                        String showName = groupIdStrMap.get(groupId);
                        builder.append(";");
                        builder.append(showName);
                    }
                }
                String showStr = builder.toString();
                // Example: an object in groups A and B builds ";A（s1）;B（s2）", and dropping the
                // first character gives "A（s1）;B（s2）". An object with no groups keeps an empty
                // string, which is still stored.
                if (!HRStringUtils.isBlank(showStr)) {
                    showStr = showStr.substring(1);
                }
                resultMap.put(actEvalObjId, showStr);
            }
        }
        return resultMap;
    }

    /**
     * 获取绩效评估对象的校准小组id
     *
     * @param calibObjIds
     * @return
     */
    public Map<Long, List<Long>> getCaliObjGroupIds(List<Long> calibObjIds, Long calibActivityId, Long calibGroupId) {
        // Pure delegation; unlike getCaliObjGroupNames, ids come back as lists with no name
        // lookup.
        return new CalibGroupObjEntityService().getActObjCaliObjGroups(calibObjIds, calibActivityId, calibGroupId);
    }

    /**
     * Turns a combo field's stored value into its caption through the entity's ComboProp metadata,
     * so the field must be a combo. A comma-separated multi-value is split, each part is mapped,
     * blank captions are dropped and the rest are re-joined with commas: "a,b" becomes
     * "captionA,captionB".
     */
    private String getEnumName(DynamicObject dynamicObject, String fieldKey) {
        String labelValue = dynamicObject.getString(fieldKey);
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        ComboProp comboUnitProp = (ComboProp) properties.get(fieldKey);
        if (labelValue != null && labelValue.contains(",")) {
            String[] splitVal = labelValue.split(",");
            StringBuilder builder = new StringBuilder();
            for (String val : splitVal) {
                String labelName = comboUnitProp.getItemByName(val);
                if (!HRStringUtils.isBlank(labelName)) {
                    builder.append(",").append(labelName);
                }
            }
            String nameStr = builder.toString();
            // When no part has a caption the builder is empty and that empty text is returned
            // unchanged.
            String returnStr = nameStr;
            if (!HRStringUtils.isBlank(nameStr)) {
                returnStr = nameStr.substring(1, nameStr.length());
            }
            return returnStr;
        } else {
            // A single value, null included, goes straight to getItemByName.
            return comboUnitProp.getItemByName(labelValue);
        }
    }

    /**
     *
     * 获取分组下的人数，包含了撤回状态的数据。
     *
     * @param calibGroupId
     * @return
     */
    public int getObjCountByGroup(Long calibGroupId) {
        // Delegates; per the note above, this count also covers members in the withdrawn state.
        return new CalibGroupObjEntityService().getObjCountByGroup(calibGroupId);
    }

    public int getObjCountWithoutQuit(Long calibGroupId) {
        // Delegates to a separate entity-service count; the rows it leaves out are decided there,
        // not here.
        return new CalibGroupObjEntityService().getObjCountWithoutQuit(calibGroupId);
    }

    /**
     * 不再提供分组人数查询，始终返回null。
     *
     * @param groupids
     * @return
     */
    public Map<Long, DynamicObject[]> getObjCountMapByGroup(List<Long> groupids) {
        return null;
    }

    /**
     * 根据校准分组id查询校准人数集合
     *
     * @param groupids
     * @return
     */
    public Map<Long, List<DynamicObject>> queryEmployeeCountByGroupid(List<Long> groupids) {
        // Members whose activity-object status is RETURNED are excluded, so withdrawn members
        // never appear in the lists.
        QFilter groupFilter = new QFilter("calibgroup", "in", groupids);
        groupFilter = groupFilter.and(new QFilter("calibactobj.status", "!=", CalibActObjStatusEnum.RETURNED.getValue()));

        DynamicObject[] objgroups = new CalibGroupObjEntityService().query("id,calibgroup,actevalobj,actevalobj.id,actevalobj.calibstatus,employee.name,employee.empnumber", new QFilter[]{groupFilter});

        // Grouping by calibgroup.id gives each group its member rows; a group with no remaining
        // members has no key at all rather than an empty list.
        Map<Long, List<DynamicObject>> calibgroup = Stream.of(objgroups)
                .collect(Collectors.groupingBy(objgroup -> objgroup.getLong("calibgroup.id")));

        return calibgroup;
    }

    /**
     * 查询校准小组下的人员的校准情况
     *
     * @param selectProperties 获取的字段
     * @param filters          查询的过滤条件
     * @return
     */
    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        // Pass-through to the entity service, with no filter added.
        return new CalibGroupObjEntityService().query(selectProperties, filters);
    }

    /**
     * 查询小组下的所有人员
     *
     * @param calibGroupId
     * @return
     */
    public DynamicObject[] queryCalibGroupObjById(Long calibGroupId) {
        QFilter calibGroupObjFilter = new QFilter("calibgroup.id", "=", calibGroupId);
        calibGroupObjFilter.and(new QFilter("calibactobj.status", "!=", CalibActObjStatusEnum.RETURNED.getValue()));
        // Selects the evaluation object with its activity id, the group, employee and file
        // references, and both the oc-prefixed and c-prefixed score, level and score-system
        // fields.
        return new CalibGroupObjEntityService().query("actevalobj,actevalobj.activity.id, calibgroup, employee, employee, perffilev, affiliateadminorg, perffile, calibactobj, calibactivity, description, ocsop, oclop, ocsopscoresystem, ocsoplevel, csop, clop, csopscoresystem, csoplevel", new QFilter[]{calibGroupObjFilter});
    }

    /**
     * 查询小组下的所有人员
     *
     * @param calibGroupIds
     * @return
     */
    public DynamicObject[] queryCalibGroupObjById(List<Long> calibGroupIds) {
        QFilter calibGroupObjFilter = new QFilter("calibgroup.id", "in", calibGroupIds);
        // Unlike the single-id overload, no status condition is added, so members whose activity
        // object is RETURNED are included.
        return new CalibGroupObjEntityService().query("actevalobj,actevalobj.activity.id, calibgroup, employee, employee, perffilev, affiliateadminorg, perffile, calibactobj, calibactivity, description, ocsop, oclop, ocsopscoresystem, ocsoplevel, csop, clop, csopscoresystem, csoplevel", new QFilter[]{calibGroupObjFilter});
    }

    /**
     * 批量保存校准人员
     *
     * @param objs
     */
    public void saveCalibGroupObjs(DynamicObject[] objs) {
        // All rows are saved in a single entity-service call.
        new CalibGroupObjEntityService().save(objs);
    }

    public void saveCalibGroupObj(DynamicObject obj) {
        // obj is a wrapper whose calibgroupobj reference receives obj's own description; only that
        // referenced member row is saved, never obj itself, so the reference must be set.
        DynamicObject calibGroupObj = obj.getDynamicObject("calibgroupobj");
        String description = obj.getString("description");
        calibGroupObj.set("description", description);
        new CalibGroupObjEntityService().saveOne(calibGroupObj);

    }

    /**
     * 根据等级标准获取等级列表
     *
     * @param perfLevelId
     * @return
     */
    public List<ComboItem> queryPerfLevelItem(Long perfLevelId) {
        List<ComboItem> comboItems = new ArrayList<>(10);
        // An id of 0 means no level standard was chosen and returns an empty list without
        // querying.
        if (perfLevelId == 0) {
            return comboItems;
        }
        // Loads the whole standard by id and reads its level entries; the standard is expected to
        // exist.
        DynamicObject perfLevelDy = new PerfLevelEntityService().queryOne(perfLevelId);
        DynamicObjectCollection levelConf = perfLevelDy.getDynamicObjectCollection("entryentity");
        for (DynamicObject level : levelConf) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(level.getString("levelname")));
            // The item value is the entry's seq as text and the caption its level name, so a
            // selection stores the sequence number, not the entry id.
            comboItem.setValue(level.getString("seq"));
            comboItems.add(comboItem);
        }
        return comboItems;
    }

    /**
     * 根据绩效对象ids获取评估对象最近一次校准记录
     *
     * @param evalObjIdList
     * @return
     */
    public Map<Long, EvalObjCalibrateDataBO> getEvalObjCalibRecordData(List<Long> evalObjIdList) {
        // Null or empty input returns an empty map without querying.
        if (evalObjIdList == null || evalObjIdList.isEmpty()) {
            return new HashMap<>(16);
        }
        QFilter filter = new QFilter("actevalobj", "in", evalObjIdList);
        // Only members whose group's approval process is FINISHED, and whose activity object is
        // not RETURNED, count as calibration records.
        filter.and(new QFilter("calibgroup.ruproc.procstatus", "=", FlowRuProcStatusEnum.FINISHED.getCode()));
        filter.and(new QFilter("calibactobj.status", "!=", CalibActObjStatusEnum.RETURNED.getValue()));
        String queryFields = "actevalobj,csop,clop,csopscoresystem,csoplevel,calibactivity.id,calibactivity.name,calibgroup.id,calibgroup.name,calibgroup.calibway";
        // Sorting by the process's last status-change time, newest first, puts each object's
        // latest finished calibration ahead of older ones; the duplicate check below depends on
        // this order.
        DynamicObject[] groupObjs = new CalibGroupObjEntityService().query(queryFields, new QFilter[]{filter}, "calibgroup.ruproc.updatestatustime desc");
        Map<Long, EvalObjCalibrateDataBO> recordMap = new HashMap<>(16);
        if (groupObjs != null) {
            for (DynamicObject groupObj : groupObjs) {
                if (groupObj == null) {
                    continue;
                }
                long actEvalobjId = groupObj.getLong("actevalobj.id");
                // Later rows for the same object are older and skipped. Example: object 5 finished
                // in two groups at different times, so only the row from the more recently updated
                // process is kept.
                if (recordMap.containsKey(actEvalobjId)) {
                    continue;
                }
                EvalObjCalibrateDataBO dataBO = new EvalObjCalibrateDataBO();
                dataBO.setEvalObjId(actEvalobjId);
                dataBO.setCsop(groupObj.getBigDecimal("csop"));
                dataBO.setClop(groupObj.getString("clop"));
                dataBO.setCsopScoreSystemId(groupObj.getLong("csopscoresystem.id"));
                dataBO.setCsopLevel(groupObj.getLong("csoplevel.id"));
                dataBO.setCalibactivityId(groupObj.getLong("calibactivity.id"));
                dataBO.setCalibActivityName(groupObj.getString("calibactivity.name"));
                dataBO.setCalibGroupId(groupObj.getLong("calibgroup.id"));
                dataBO.setCalibGroupName(groupObj.getString("calibgroup.name"));
                // The full activity and group objects are stored too, for callers that need fields
                // beyond the ids and names.
                dataBO.setCalibactivityDy(groupObj.getDynamicObject("calibactivity"));
                dataBO.setCalibGroupDy(groupObj.getDynamicObject("calibgroup"));
                String calibWay = groupObj.getString("calibgroup.calibway");
                dataBO.setCalibWay(calibWay);
                recordMap.put(actEvalobjId, dataBO);
            }
        }
        return recordMap;
    }

    /**
     * 根据操作符返回对应的比较符号
     *
     * @param oper - 操作符
     * @return - 比较符号
     */
    private char getOperateSymbol(String oper) {
        // Operators other than the five handled below leave symbol as the char 0, and that value
        // is returned.
        OperatorEnum operatorEnum = OperatorEnum.getOperatorEnum(oper);
        char symbol = 0;
        switch (operatorEnum) {
            case LT: {
                symbol = '<';
                break;
            }
            case LTEQ: {
                // Less-or-equal and greater-or-equal display as the single signs ≤ and ≥ instead
                // of two-character forms.
                symbol = '≤';
                break;
            }
            case EQ: {
                symbol = '=';
                break;
            }
            case GT: {
                symbol = '>';
                break;
            }
            case GTEQ: {
                symbol = '≥';
                break;
            }
            default: {
                break;
            }
        }
        return symbol;
    }

    /**
     * 获取正态分布的列值
     *
     * @param calibGroupIdList
     * @return
     */
    public List<CalibNorDisRuleColValBO> getNorDisColValue(List<Long> calibGroupIdList) {
        // A null or empty group list returns an empty list without querying.
        if (calibGroupIdList != null && !calibGroupIdList.isEmpty()) {
            QFilter calibGroupFilter = new QFilter("id", "in", calibGroupIdList);
            // Pulls each group's rule entries (expression type, two numbers, two operators, score
            // levels) and its own rule entries with employee counts, all of which the helper below
            // reads.
            DynamicObject[] groupDys = new CalibGroupEntityService().query("id,name,ruproc,ruproc.id,dividetype,scaletype,"
                    + "dealway,calibway,perflevel,calibactivity.id,datastatus,"
                    + "nordisrule.orgperfentry.ratioruleentry,nordisrule.orgperfentry.ratioruleentry.mulscorelevels,"
                    + "nordisrule.orgperfentry.ratioruleentry.exptype,nordisrule.orgperfentry.ratioruleentry.numone,"
                    + "nordisrule.orgperfentry.ratioruleentry.opeone,nordisrule.orgperfentry.ratioruleentry.opetwo,"
                    + "nordisrule.orgperfentry.ratioruleentry.numtwo,nordisruleentry,nordisruleentry.nordisruleentryid,"
                    + "nordisruleentry.numone,nordisruleentry.numtwo,nordisruleentry.employeecountone,"
                    + "nordisruleentry.employeecounttwo", new QFilter[]{calibGroupFilter});
            // Member count per group is the base for percentage plans; a group missing from the
            // map is treated as 0 members below.
            Map<Long, Integer> groupObjCountMap = new CalibGroupObjEntityService().countGroupObjByGroup(calibGroupIdList) == null
                    ? new HashMap<>(16) : new CalibGroupObjEntityService().countGroupObjByGroup(calibGroupIdList);
            // Level maps are built once for all groups' performance-level standards and then
            // looked up per group by perflevel id.
            Map<Long, Map<String, String>> perfLevelIdSeqMap = getGroupPerfLevelMap(groupDys);
            // 查询分组真实人数
            Map<Long, Map<String, Long>> groupIdCountClopMap = getGroupIdCountClopMap(groupDys);
            List<CalibNorDisRuleColValBO> resultList = new ArrayList<>(10);
            for (DynamicObject calibGroupObj : groupDys) {
                if (calibGroupObj == null) {
                    continue;
                }
                long groupId = calibGroupObj.getLong("id");
                // 查询正态分布规则[组织绩效表]
                DynamicObject norDisRuleObj = calibGroupObj.getDynamicObject("nordisrule");
                // A group without a distribution rule still gets one row, with conform NONE and
                // empty plan and real strings.
                if (norDisRuleObj == null) {
                    CalibNorDisRuleColValBO calibNorDisRuleColValBO = new CalibNorDisRuleColValBO();
                    calibNorDisRuleColValBO.setCalibGroupId(groupId);
                    calibNorDisRuleColValBO.setGroupConformToEnum(CalibGroupConformToEnum.NONE);
                    calibNorDisRuleColValBO.setPlanPercent("");
                    calibNorDisRuleColValBO.setRealPercent("");
                    resultList.add(calibNorDisRuleColValBO);
                    continue;
                }
                // 设置默认情况，计划百分比和实际百分比
                CalibNorDisRuleColValBO calibNorDisRuleColValBO = new CalibNorDisRuleColValBO();
                calibNorDisRuleColValBO.setCalibGroupId(groupId);
                calibNorDisRuleColValBO.setGroupConformToEnum(CalibGroupConformToEnum.NONE);
                calibNorDisRuleColValBO.setPlanPercent("");
                calibNorDisRuleColValBO.setRealPercent("");
                long perfLevelId = calibGroupObj.getLong("perflevel.id");
                // 等级库中的等级
                Map<String, String> levelIdSeqMap = perfLevelIdSeqMap.get(perfLevelId);
                // A group with no processed task, or no records on it, maps to null and falls back
                // to an empty map, which later forces conform NONE.
                Map<String, Long> levelSeqCountMap = (groupIdCountClopMap.get(groupId) == null
                        ? new HashMap<>(16) : groupIdCountClopMap.get(groupId));
                // 通过组织绩效的规则生成校准小组规则
                List<CalibNorDisRuleBO> norDistRuleList = CalibGroupNordisRuleHelper.generateCalibNorDisRuleBosByNorDisRuleObj(
                        calibGroupObj, norDisRuleObj, levelIdSeqMap, levelSeqCountMap);
                // 循环，校验实际百分比是否符合规则[判定理论和实际是否符合]
                Integer totalEmployeeCount = groupObjCountMap.get(groupId) == null
                        ? 0 : groupObjCountMap.get(groupId);
                // One flag per group: any failing rule marks the whole group NO, and NO_LIMIT
                // rules never change it.
                boolean isConformTo = true;
                if (CollectionUtils.isNotEmpty(norDistRuleList)) {
                    // 拼接规则字符串
                    StringBuilder planStrBuilder = new StringBuilder();
                    StringBuilder realStrBuilder = new StringBuilder();
                    for (CalibNorDisRuleBO calibNorDisRuleBO : norDistRuleList) {
                        if (calibNorDisRuleBO == null) {
                            continue;
                        }
                        String levelName = calibNorDisRuleBO.getMulScoreLevelsName();
                        int realEmployeeCount = calibNorDisRuleBO.getRealEmployeeCount();
                        // 实际人数
                        realStrBuilder.append(levelName).append('=').append(realEmployeeCount);
                        String expType = calibNorDisRuleBO.getExpType();
                        int numOne = calibNorDisRuleBO.getNumOne();
                        String opeOne = calibNorDisRuleBO.getOpeOne();
                        int numTwo = calibNorDisRuleBO.getNumTwo();
                        String opeTwo = calibNorDisRuleBO.getOpeTwo();
                        // scaletype supplies the BigDecimal rounding mode used for planned counts;
                        // dividetype decides whether numOne and numTwo are percentages or whether
                        // the stored employee counts are used.
                        int scaleType = ScalaTypeEnum.get(calibGroupObj.getString("scaletype")).getType();
                        String divideType = calibGroupObj.getString("dividetype");
                        ExpTypeEnum expTypeEnum = ExpTypeEnum.getExtTypeEnum(expType);
                        switch (expTypeEnum) {
                            case DEFAULT_OPT: {
                                // 系统默认
                                // 计划百分比
                                planStrBuilder.append(levelName);
                                // 拼接符号
                                planStrBuilder.append(getOperateSymbol(opeTwo));
                                // 计划人数
                                int planValue = (calibNorDisRuleBO.getEmployeeCountTwo() != null ?
                                        calibNorDisRuleBO.getEmployeeCountTwo() : 0);
                                // 计划百分比
                                if (HRStringUtils.equals(divideType, CalibDivideTypeEnum.PERCENT.getValue())) {
                                    // Example: 23 members and numTwo 20: 20/100 is exactly 0.2
                                    // (any int over 100 gives a finite decimal, so divide cannot
                                    // throw), 23 × 0.2 = 4.6, and scaling to 0 decimals gives 5
                                    // under half-up or 4 under down, shown as "20%(5)".
                                    planValue = (new BigDecimal(totalEmployeeCount)).multiply((new BigDecimal(numTwo)).divide((new BigDecimal("100"))))
                                            .setScale(0, scaleType).intValue();
                                    planStrBuilder.append(numTwo).append('%').append('(').append(planValue).append(')');
                                } else {
                                    // In count mode the plan shows the stored employeeCountTwo
                                    // directly, and that value becomes the limit checked.
                                    planStrBuilder.append(planValue);
                                }
                                // 实际数量是否一致
                                if (!CalibGroupNordisRuleHelper.validateRealEmployeeCount((new BigDecimal
                                        ("" + realEmployeeCount)), (new BigDecimal("" + planValue)), opeTwo)) {
                                    isConformTo = false;
                                }
                                break;
                            }
                            case NO_LIMIT_OPT: {
                                // 不限制
                                planStrBuilder.append(levelName);
                                // The caption comes from the localized resource; no check is made,
                                // so this rule never affects conformity.
                                planStrBuilder.append(" ").append(ResManager.loadKDString("不限制",
                                        "CalibGroupObjDomainService_0",
                                        "opmc-epa-business", new Object[0]));
                                break;
                            }
                            case RANGE_OPT: {
                                // 自定义范围
                                int minPlanValue = (calibNorDisRuleBO.getEmployeeCountOne() != null
                                        ? calibNorDisRuleBO.getEmployeeCountOne() : 0);
                                int maxPlanValue = (calibNorDisRuleBO.getEmployeeCountTwo() != null
                                        ? calibNorDisRuleBO.getEmployeeCountTwo() : 0);
                                // 计划百分比
                                if (HRStringUtils.equals(divideType, CalibDivideTypeEnum.PERCENT.getValue())) {
                                    // 人数乘以百分比
                                    minPlanValue = (new BigDecimal(totalEmployeeCount)).multiply((new BigDecimal(numOne)).divide((new BigDecimal("100"))))
                                            .setScale(0, scaleType).intValue();
                                    maxPlanValue = (new BigDecimal(totalEmployeeCount)).multiply((new BigDecimal(numTwo)).divide((new BigDecimal("100"))))
                                            .setScale(0, scaleType).intValue();
                                    planStrBuilder.append(numOne).append('%').append('(').append(minPlanValue).append(')');
                                    planStrBuilder.append(getOperateSymbol(opeOne));
                                    planStrBuilder.append(levelName);
                                    planStrBuilder.append(getOperateSymbol(opeTwo));
                                    planStrBuilder.append(numTwo).append('%').
                                            append('(').append(maxPlanValue).append(')');
                                    // 不是百分比
                                } else {
                                    // Count mode shows "min op level op max" using the stored
                                    // employee counts.
                                    planStrBuilder.append(minPlanValue).append(getOperateSymbol(opeOne));
                                    planStrBuilder.append(levelName);
                                    planStrBuilder.append(getOperateSymbol(opeTwo)).append(maxPlanValue);
                                }
                                // Both sides must hold, min opeOne real and real opeTwo max;
                                // failing either marks the group NO. Example: bounds 4 and 12 with
                                // real 13 fail the second check.
                                if (!CalibGroupNordisRuleHelper.validateRealEmployeeCount(
                                        (new BigDecimal("" + minPlanValue)), (new BigDecimal("" + realEmployeeCount)), opeOne) ||
                                        !CalibGroupNordisRuleHelper.validateRealEmployeeCount(
                                                (new BigDecimal("" + realEmployeeCount)), (new BigDecimal("" + maxPlanValue)), opeTwo)) {
                                    // 设置校准不一致
                                    isConformTo = false;
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        // A separator follows every rule, the last one included; it is trimmed
                        // after the loop.
                        planStrBuilder.append(' ').append('|').append(' ');
                        realStrBuilder.append(' ').append('|').append(' ');
                    }
                    // 比较小组分等级人数和实际分等级人数，无实际人数时不判定
                    if (levelSeqCountMap == null || levelSeqCountMap.isEmpty()) {
                        realStrBuilder = new StringBuilder();
                        calibNorDisRuleColValBO.setGroupConformToEnum(CalibGroupConformToEnum.NONE);
                    } else {
                        if (isConformTo) {
                            calibNorDisRuleColValBO.setGroupConformToEnum(CalibGroupConformToEnum.YES);
                        } else {
                            calibNorDisRuleColValBO.setGroupConformToEnum(CalibGroupConformToEnum.NO);
                        }
                    }
                    String planStr = planStrBuilder.toString();
                    String realStr = realStrBuilder.toString();
                    if (!HRStringUtils.isBlank(planStr)) {
                        // Removes the last two characters, the pipe and the trailing space of the
                        // final separator.
                        planStr = planStr.substring(0, planStr.length() - 2);
                    }
                    calibNorDisRuleColValBO.setPlanPercent(planStr);
                    if (!HRStringUtils.isBlank(realStr)) {
                        realStr = realStr.substring(0, realStr.length() - 2);
                    }
                    calibNorDisRuleColValBO.setRealPercent(realStr);
                }
                // Every non-null group yields exactly one row, in the order the group query
                // returned them.
                resultList.add(calibNorDisRuleColValBO);
            }
            return resultList;
        } else {
            return new ArrayList<>(10);
        }
    }

    /**
     * 获取分组下的各个等级的人数
     *
     * @param groupDys
     */
    public Map<Long, Map<String, Long>> getGroupIdCountClopMap(DynamicObject[] groupDys) {
        // First resolves each group's latest processed task, so the counts reflect only the
        // records made on that task.
        Map<Long, Long> groupTaskIdMap = getGroupTaskIdMap(groupDys);
        Collection<Long> taskIds = groupTaskIdMap.values();
        Map<Long, Map<String, Long>> taskIdCountClopMap = new HashMap<>(16);
        QFilter taskIdFilter = new QFilter("flowrutask", "in", taskIds);
        // Records of members whose activity object is RETURNED are left out of the level counts.
        taskIdFilter.and(new QFilter("calibgroupobj.calibactobj.status", "!=", CalibActObjStatusEnum.RETURNED.getValue()));
        DynamicObject[] calibTaskRecordDys = new CalibRecordEntityService().queryOriginalArray("id,flowrutask.id,clop", new QFilter[]{taskIdFilter});
        if (calibTaskRecordDys != null) {
            for (DynamicObject taskRecordDy : calibTaskRecordDys) {
                if (taskRecordDy == null) {
                    continue;
                }
                long taskId = taskRecordDy.getLong("flowrutask.id");
                String clop = taskRecordDy.getString("clop");
                // Counts records per task and per calibrated level value. Example: task 9 with
                // clop values "1", "1" and "2" yields {9: {"1": 2, "2": 1}}.
                Map<String, Long> countClopMap = (taskIdCountClopMap.get(taskId) == null
                        ? new HashMap<>(16) : taskIdCountClopMap.get(taskId));
                Long count = countClopMap.get(clop) == null ? 0L : countClopMap.get(clop);
                count++;
                countClopMap.put(clop, count);
                taskIdCountClopMap.put(taskId, countClopMap);
            }
        }
        // 按小组归集对应任务的等级人数
        Map<Long, Map<String, Long>> groupLevelSeqCountMap = new HashMap<>(16);
        for (Map.Entry<Long, Long> entry : groupTaskIdMap.entrySet()) {
            if (entry == null) {
                continue;
            }
            Long groupId = entry.getKey();
            Long taskId = entry.getValue();
            // A group whose task id is null or has no records maps to null, not to an empty map.
            groupLevelSeqCountMap.put(groupId, taskIdCountClopMap.get(taskId));
        }
        return groupLevelSeqCountMap;
    }

    /**
     * 获取分组的等级-等级标准配置]列表
     *
     * @param groupDys
     */
    public Map<Long, Map<String, String>> getGroupPerfLevelMap(DynamicObject[] groupDys) {
        List<Long> perfLevelIdList = new ArrayList<>(10);
        for (DynamicObject groupDy : groupDys) {
            if (groupDy == null) {
                continue;
            }
            // Ids may repeat when groups share a standard; each standard's map is keyed once in
            // the result.
            long perfLevelId = groupDy.getLong("perflevel.id");
            perfLevelIdList.add(perfLevelId);
        }
        // Result is keyed by performance-level id, with each inner map built from the level
        // entries' id and seq fields.
        return BizScoreAndLevelUtils.getPerfLevelEntryMapByPerfLevelIds(perfLevelIdList, "id", "seq");
    }

    /**
     * 获取小组审批流程中最新的已处理任务实例
     *
     * @param groupDys
     */
    public Map<Long, Long> getGroupTaskIdMap(DynamicObject[] groupDys) {
        // 查询小组id和审批id映射
        Map<Long, Long> groupProcMap = new HashMap<>(16);
        for (DynamicObject groupDy : groupDys) {
            if (groupDy != null) {
                // Each group is mapped to its approval-process id so that tasks can be matched
                // back to groups.
                groupProcMap.put(groupDy.getLong("id"), groupDy.getLong("ruproc.id"));
            }
        }
        // 查询已完成节点中已处理的任务实例，按节点序号和更新时间倒序，每个流程取第一个
        Collection<Long> ruProcIds = groupProcMap.values();
        QFilter filter = new QFilter("flowruproc", "in", ruProcIds);
        // Only tasks in FINISHED nodes that are themselves PROCESSED are candidates.
        filter.and(new QFilter("flowrunode.nodestatus", "=", FlowRuNodeStatusEnum.FINISHED.getCode()));
        filter.and(new QFilter("taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode()));
        // Ordering by node index and then status-change time, both newest first, puts each
        // process's furthest and latest processed task ahead.
        DynamicObject[] taskDys = new FlowRuTaskEntityService().queryOriginalArray("id,flowruproc.id",
                new QFilter[]{filter}, "flowrunode.index desc,updatestatustime desc");
        Map<Long, Long> procIdTaskIdMap = new HashMap<>(16);
        if (taskDys != null) {
            for (DynamicObject taskDy : taskDys) {
                if (taskDy == null) {
                    continue;
                }
                long taskId = taskDy.getLong("id");
                long procId = taskDy.getLong("flowruproc.id");
                // The first task seen per process wins, so it is the one from the highest-index
                // finished node, and the most recently updated among ties.
                if (procIdTaskIdMap.containsKey(procId)) {
                    continue;
                }
                procIdTaskIdMap.put(procId, taskId);
            }
        }
        // 小组id与任务实例id映射
        Map<Long, Long> groupTaskIdMap = new HashMap<>(16);
        for (Map.Entry<Long, Long> entry : groupProcMap.entrySet()) {
            if (entry == null) {
                continue;
            }
            Long groupId = entry.getKey();
            Long procId = entry.getValue();
            // A process with no qualifying task leaves the group mapped to a null task id.
            groupTaskIdMap.put(groupId, procIdTaskIdMap.get(procId));
        }
        return groupTaskIdMap;
    }

    /**
     * 根据小组ID查询各个小组的小组成员实体数量[排除撤回]
     *
     * @param calibGroupIds - 校准小组id
     * @return - 各小组成员对应实体数量map
     */
    public Map<Long, Integer> countGroupObjExcludeDel(List<Long> calibGroupIds) {
        // 查询校准组校准对象
        QFilter groupFilter = new QFilter("calibgroup", "in", calibGroupIds);
        // The RETURNED exclusion is the only difference from countGroupObj.
        groupFilter.and(new QFilter("calibactobj.status", "!=", CalibActObjStatusEnum.RETURNED.getValue()));
        DynamicObject[] groupObjs = new CalibGroupObjEntityService().queryOriginalArray("id,calibgroup.id", new QFilter[]{groupFilter});
        // Groups with no matching members are absent rather than mapped to 0, so callers must
        // default missing keys.
        Map<Long, Integer> groupCountMap = new HashMap<>(16);
        if (groupObjs != null) {
            for (DynamicObject groupObj : groupObjs) {
                if (groupObj == null) {
                    continue;
                }
                long groupId = groupObj.getLong("calibgroup.id");
                // Counts members per group one row at a time. Example: three rows for group 4 give
                // {4: 3}.
                Integer count = (groupCountMap.get(groupId) == null ? 0 : groupCountMap.get(groupId));
                count++;
                groupCountMap.put(groupId, count);
            }
        }
        return groupCountMap;
    }

    /**
     * 根据小组ID查询各个小组的小组成员实体数量
     *
     * @param calibGroupIds
     * @return
     */
    public Map<Long, Integer> countGroupObj(List<Long> calibGroupIds) {
        //查询校准组校准对象
        QFilter groupFilter = new QFilter("calibgroup", "in", calibGroupIds);
        // No status condition, so members whose activity object is RETURNED are counted too.
        DynamicObject[] groupObjs = new CalibGroupObjEntityService().queryOriginalArray("id,calibgroup.id", new QFilter[]{groupFilter});
        Map<Long, Integer> groupCountMap = new HashMap<>(16);
        if (groupObjs != null) {
            for (DynamicObject groupObj : groupObjs) {
                if (groupObj == null) {
                    continue;
                }
                long groupId = groupObj.getLong("calibgroup.id");
                Integer count = (groupCountMap.get(groupId) == null ? 0 : groupCountMap.get(groupId));
                count++;
                groupCountMap.put(groupId, count);
            }
        }
        return groupCountMap;
    }

    /**
     * 根据绩效对象id查询已完成校准的对象
     *
     * @param actObjIds
     * @return
     */
    public DynamicObject[] queryFinishCalibObjByEvalObjIds(List<Long> actObjIds) {
        // Delegates to the activity-object record entity service, not to the group-member service.
        return new ActivityObjRecordEntityService().queryFinishCalibObjByEvalObjIds(actObjIds);
    }

    /**
     * 通过等级查询归属的评分体系[通过等级获取评分体系范围]
     *
     * @param levelId - 等级id
     * @return - 评分体系范围
     */
    public List<Long> getScoreSystemOfLevelMap(Long levelId) {
        List<Long> scoreSysIdList = new ArrayList<>(10);
        // 查询等级条目参数
        QFilter filter = new QFilter("id", "=", levelId);
        String selectFields = "id,scoremapentryentity.id,scoremapentryentity.scoresystem,scoremapentryentity.scoresystem.id";
        // Queries by a single level id; the score-map entries list the score systems the level
        // belongs to.
        DynamicObject[] levels = new PerfLevelEntityService().query(selectFields, new QFilter[]{filter});
        if (levels != null) {
            for (DynamicObject level : levels) {
                if (level == null) {
                    continue;
                }
                DynamicObjectCollection objectCollection = level.getDynamicObjectCollection("scoremapentryentity");
                if (objectCollection != null) {
                    // 循环获取分值与等级映射条目参数
                    for (DynamicObject scoreEntry : objectCollection) {
                        if (scoreEntry == null) {
                            continue;
                        }
                        // Ids are collected in entry order without removing duplicates; an unknown
                        // level id gives an empty list.
                        scoreSysIdList.add(scoreEntry.getLong("scoresystem.id"));
                    }
                }
            }
        }
        return scoreSysIdList;
    }

    /**
     * 根据审批实例的id获取所有节点实例
     *
     * @param ruProcIds
     */
    public DynamicObject[] queryAllNodeByProcIds(Long[] ruProcIds) {
        // Delegates to the node entity service, which fetches all nodes for the given process
        // instances.
        return new FlowRuNodeEntityService().queryAllNodeByProcIds(ruProcIds);
    }

    /**
     * 更新校准OC结果
     *
     * @param calibGroupObjOCResultBoList - CalibGroupObjOCResultBo对象集合
     */
    public void updateCalibOCResult(List<CalibGroupObjOCResultBo> calibGroupObjOCResultBoList) {
        // A null or empty list returns without querying or saving.
        if (CollectionUtils.isEmpty(calibGroupObjOCResultBoList)) {
            return;
        }
        List<Long> evaObjIdList = new ArrayList<>(10);
        Map<Long, CalibGroupObjOCResultBo> calibGroupObjOCResultBoMap = new HashMap<>(16);
        for (CalibGroupObjOCResultBo calibGroupObjOCResultBo : calibGroupObjOCResultBoList) {
            Long evaObjId = calibGroupObjOCResultBo.getEvaObjId();
            // Null or zero ids are skipped; when one id appears twice, the later result object
            // replaces the earlier one in the map.
            if (evaObjId == null || evaObjId.compareTo(0L) == 0) {
                continue;
            }
            evaObjIdList.add(evaObjId);
            calibGroupObjOCResultBoMap.put(evaObjId, calibGroupObjOCResultBo);
        }
        // Loads only the fields that are overwritten, matched by evaluation-object id.
        DynamicObject[] calibGroupObjList = new CalibGroupObjEntityService().query("actevalobj.id,ocsop,oclop,ocsopscoresystem.id,ocsoplevel.id",
                new QFilter[]{new QFilter("actevalobj.id", "in", evaObjIdList)});
        if (calibGroupObjList != null) {
            for (DynamicObject calibGroupObj : calibGroupObjList) {
                // Every member row of the same evaluation object, for example one in several
                // groups, receives the same values.
                long evaObjIdTmp = calibGroupObj.getLong("actevalobj.id");
                CalibGroupObjOCResultBo calibGroupObjOCResultBo = calibGroupObjOCResultBoMap.get(evaObjIdTmp);
                calibGroupObj.set("ocsop", calibGroupObjOCResultBo.getOcsop());
                calibGroupObj.set("oclop", calibGroupObjOCResultBo.getOclop());
                calibGroupObj.set("ocsopscoresystem", calibGroupObjOCResultBo.getOcsopScoreSystemId());
                calibGroupObj.set("ocsoplevel", calibGroupObjOCResultBo.getOcsopLevelId());
            }
            // All changed rows are saved together in one call after every value has been set.
            new CalibGroupObjEntityService().save(calibGroupObjList);
        }
    }
}
