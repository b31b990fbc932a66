/*
 * Builds query filters and validation results for adding assessment objects to an assessment
 * activity. generatorFilter narrows the objects a caller may pick, and valid sorts the chosen
 * object ids into success and failure lists. Both switch to an independent path when the activity
 * has no scheme id (0); that path checks only groups, the start cycle and joins. For scheme
 * activities, the first letter of the scheme's start time tag decides the period test: 'M' uses
 * month-period sets from EvalObjectUtils, and any other letter compares cycle strings against a
 * tag from getTimeTag. Group ids come from getScopeGroupsByAct and already-joined archive ids from
 * getJoinedObjIdsByAct, and both are reloaded through application services on every call.
 */
package kd.opmc.epa.business.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessGroupApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.timetag.enums.TimeStampEnums;
import kd.opmc.epa.common.utils.activity.EvalObjectUtils;

/**
 * @description 考核活动管理工具类
 */
public class ActivityManageUtils {
    /**
     *
     * @param activity 考核活动
     * @param schemeId 考核方案ID
     * @param qFilters 过滤
     */
    public static void generatorFilter(DynamicObject activity,long schemeId,List<QFilter> qFilters) {
        // A scheme id of 0 skips the scheme, joined-object, archive-status and period filters
        // entirely; only the independent filters are added before returning.
        if(schemeId == 0){//独立考核活动 无考核方案和考核期间限制
            generatorFilterForIndependent(activity, qFilters);
            return;
        }
        // Filters are appended to the caller's list in place, so anything the caller put there
        // beforehand also constrains the assess object query below.
        QFilter schemeFilter = new QFilter("scheme", "=", schemeId);
        qFilters.add(schemeFilter);
        Set<Long> groupIds = getScopeGroupsByAct(activity);
        // 包含当前考核活动的考核方案下的考核组
        QFilter groupFilter = new QFilter("assgroup", "in", groupIds);
        qFilters.add(groupFilter);
        // When the scheme assesses by period, the activity period is rewritten to the start period
        // of the scheme's cycle type; for example, a quarterly cycle with period 2023M05 becomes
        // 2023Q2, and M1 cycles keep the period unchanged.
        String period = activity.getString("period");
        DynamicObject scheme = new AssessSchemeApplicationService().queryCycleInfoById(schemeId);
        //包含当前考核方案的周期
        if (scheme.getBoolean("isperiodassess")) {
            period = getPeriod(period, scheme);
        }
        //排除已添加到当前考核活动中的考核对象
        Set<Long> objIds = getJoinedObjIdsByAct(activity);
        // Objects whose archive id is already among this activity's evaluation objects are
        // excluded; the set is queried fresh here.
        qFilters.add(new QFilter("perfile","not in",objIds));
        //档案状态为启用的考核对象
        qFilters.add(new QFilter("perfile.archivesstatus","=", "1"));
        // The query sees all filters added so far, including any the caller supplied; the period
        // test below runs in memory on its results.
        DynamicObject[] datas = new AssessObjectApplicationService().queryByFilters(qFilters.toArray(new QFilter[]{}));
        Set<String> leftTag = new HashSet<>(16);
        Set<String> rightTag = new HashSet<>(16);
        // Only the first character of the scheme's start time tag name is used; an empty name
        // would make substring throw.
        String startTagYear = scheme.getDynamicObject("starttimetag").getString("name");
        String tag = startTagYear.substring(0,1);
        // For month tags, getSchemeMonthPeriodStr fills leftTag and rightTag, which hold the
        // accepted start and end cycles; for other tags both sets stay empty and are never read.
        if("M".equals(tag)){
            EvalObjectUtils.getSchemeMonthPeriodStr(scheme,period,leftTag,rightTag);
        }

        // This is computed even for month tags, where it may be null; the && in the filter stops
        // it from being dereferenced then.
        String topTimeTag = getTimeTag(scheme,period);
        //保留考核周期覆盖当前考核期间的考核对象
        List<DynamicObject> filterResults = Arrays.stream(datas).filter(data -> {
            String startCycle = data.getString("startcycle");
            String endCycle = data.getString("endcycle");
            boolean notContainsMonthPeriod = false;
            boolean notContainsOtherPeriod = false;
            if (StringUtils.isEmpty(startCycle)){
                return false;
            }
            else{
                if (StringUtils.isEmpty(endCycle)){
                    notContainsMonthPeriod = tag.charAt(0) == 'M' && !leftTag.contains(startCycle);
                    notContainsOtherPeriod = tag.charAt(0) != 'M' && topTimeTag.compareTo(startCycle) < 0;
                }
                else {
                    // An empty rightTag means the month helper gave no end-cycle set, so the end
                    // cycle is not checked.
                    if(rightTag.isEmpty()){
                        notContainsMonthPeriod = tag.charAt(0) == 'M' && !leftTag.contains(startCycle);
                    }else{
                        notContainsMonthPeriod = tag.charAt(0) == 'M' && (!leftTag.contains(startCycle) || !rightTag.contains(endCycle));
                    }
                    notContainsOtherPeriod = tag.charAt(0) != 'M' && 
                        (topTimeTag.compareTo(startCycle)<0 ||topTimeTag.compareTo(endCycle) > 0);
                }
            }
            return !(notContainsMonthPeriod) && !(notContainsOtherPeriod);
        }).collect(Collectors.toList());
        // The surviving ids become a final id filter, so the caller's list ends with every earlier
        // filter plus this in-memory period result.
        qFilters.add(new QFilter("id","in",
                filterResults.stream().map(data->data.getLong("id")).
                        collect(Collectors.toList())));
    }


    /**
     * Used when the activity has no scheme: only objects that do have a scheme and belong to the
     * activity's groups are allowed, with no period, joined or archive filter.
     */
    private static void generatorFilterForIndependent(DynamicObject activity, List<QFilter> qFilters) {
        qFilters.add(new QFilter("scheme","!=", 0L));//排除无考核方案的数据

        Set<Long> groupIds = getScopeGroupsByAct(activity);
        // 包含当前考核活动的考核组
        QFilter groupFilter = new QFilter("assgroup", "in", groupIds);
        qFilters.add(groupFilter);
    }
    
    /**
     * @param activity 考核活动
     * @return 已加入当前考核活动的绩效档案ID集合
     */
    public static Set<Long> getJoinedObjIdsByAct(DynamicObject activity) {
        // Each call issues a new query by the activity's primary key, cast to Long; the ids read
        // are the perffile.id values of its evaluation objects, and duplicates collapse in the
        // set.
        DynamicObject[] evaluationObject = new ActivityEvaluationObjectApplicationService().queryEvaluationObjectByActId((Long)activity.getPkValue());
        return Arrays.stream(evaluationObject).map(obj->obj.getLong("perffile.id")).collect(Collectors.toSet());
    }
    
    /**
     * @param activity 考核活动
     * @return 活动模板所定范围下的考核组集合
     */
    public static Set<Long> getScopeGroupsByAct(DynamicObject activity) {
        //获取该活动模板的考核组
        Set<Long> groupIds;
        DynamicObject executeScheme = activity.getDynamicObject("executescheme");
        // A missing execute scheme, or one with id 0, takes groups from the activity's own
        // assgroupentry rows; otherwise groups come from the execute scheme's assess scope, and
        // the activity's entry rows are ignored.
        if(executeScheme==null || executeScheme.getLong("id") == 0){//独立部分下经过了选择考核组
            groupIds = activity.getDynamicObjectCollection("assgroupentry").stream().
                    map(data -> data.getLong("assgroup.id")).collect(Collectors.toSet());
        }else{
            Long assessScopeId = executeScheme.getDynamicObject("assessscope").getLong("id");
            DynamicObject[] assessGroups = new AssessGroupApplicationService().queryListByScopeId(true, assessScopeId);
            groupIds = Arrays.stream(assessGroups).map(groups->groups.getLong("id")).collect(Collectors.toSet());
        }
        return groupIds;
    }

    /**
     * 设置需要检查的周期
     *
     * @param period 考核期间
     * @param scheme 考核方案
     * @return 需要检查的周期
     */
    private static String getPeriod(String period,DynamicObject scheme) {
        // Precondition: period starts with a four-digit year. Cycle types other than M1, Y, H1 and
        // Q1 return only the year.
        Long cycleTypeId = scheme.getLong("cycletype.id");
        if(cycleTypeId.equals(TimeStampEnums.M1.getTypeId())){
            return period;
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(period,0,4);
        if(cycleTypeId.equals(TimeStampEnums.Y.getTypeId())){
            stringBuilder.append(TimeStampEnums.Y.getTag());
        } else if (cycleTypeId.equals(TimeStampEnums.H1.getTypeId())) {
            stringBuilder.append(calculateHalfTag(period));
        }else if(cycleTypeId.equals(TimeStampEnums.Q1.getTypeId())){
            stringBuilder.append(calculateQuarterTag(period));
        }
        return stringBuilder.toString();
    }

    /**
     * 将当前考核期间换成半年度的开始考核期间
     *
     * @param period 考核周期
     * @return 半年度开始考核期间
     */
    private static String calculateHalfTag(String period) {
        // Quarter periods map 1-2 to H1 and 3-4 to H2, and month periods map 1-6 to H1 and 7-12 to
        // H2; for example, 2023M08 gives H2's tag. Out-of-range numbers or other letters fall
        // through and return the period's own suffix, such as H1 for 2023H1.
        if (period.charAt(4) == 'Q') {
            int value = getValueFromPeriod(period);
            if (value > 2 && value <= 4) {
                return TimeStampEnums.H2.getTag();
            } else if (value > 0 && value <= 2) {
                return TimeStampEnums.H1.getTag();
            }
        }
        if (period.charAt(4) == 'M') {
            int value = getValueFromPeriod(period);
            if (value > 6 && value <= 12) {
                return TimeStampEnums.H2.getTag();
            } else if (value > 0 && value <= 6) {
                return TimeStampEnums.H1.getTag();
            }
        }
        return period.substring(4);
    }

    /**
     * 将当前考核期间转换成季度的开始考核期间
     *
     * @param period 考核周期
     * @return 季度开始考核期间
     */
    private static String calculateQuarterTag(String period) {
        // Months 1-3, 4-6, 7-9 and 10-12 map to the four quarters; for example, 2023M11 yields
        // Q4's tag. Quarter periods and out-of-range months keep their own suffix.
        if (period.charAt(4) == 'M') {
            int value = getValueFromPeriod(period);
            if (value > 9 && value <= 12) {
                return TimeStampEnums.Q4.getTag();
            } else if (value > 6 && value <= 9) {
                return "Q3";
            } else if (value > 3 && value <= 6) {
                return "Q2";
            } else if (value > 0 && value <= 3) {
                return TimeStampEnums.Q1.getTag();
            }
        }
        return period.substring(4);
    }

    /**
     * 从考核期间截取其中的数值
     *
     * @param period 考核期间
     * @return 数字
     */
    private static int getValueFromPeriod(String period) {
        // Everything after the year and the one-letter type is parsed, so 2023M07 gives 7; a
        // non-numeric suffix throws NumberFormatException.
        String lastTwoDigits = period.substring(5);
        return Integer.parseInt(lastTwoDigits);
    }

    /**
     * An empty id and an id with no matching activity raise the same business exception; a
     * non-numeric id throws NumberFormatException from parseLong instead.
     */
    public static DynamicObject getActivityDy(String activityId) {
        if (HRStringUtils.isEmpty(activityId)) {
            throw new KDBizException(BosErrorCode.systemError, ResManager.loadKDString("考核活动不存在。","ActivityManageUtils_5","opmc-epa-business",new Object[0]));
        }
        DynamicObject curActivity = new AssessActivityApplicationService().queryOne(Long.parseLong(activityId));
        if (curActivity == null) {
            throw new KDBizException(BosErrorCode.systemError, ResManager.loadKDString("考核活动不存在。","ActivityManageUtils_5","opmc-epa-business",new Object[0]));
        }
        return curActivity;
    }

    /**
     * Each object id ends up in at most one of the two lists. Checks run in a fixed order and the
     * first failure wins. The group, period, scope, joined, part-in and stopped-archive checks
     * write text into message, with each entry on its own line.
     */
    public static void valid(List<Long> sucessList, List<Long> failedList, StringBuilder message, Object[] objIds, Long activityId) {
        // 多选考核对象数据,或单选组织的所有数据
        DynamicObject[] assessObj = new AssessObjectApplicationService().loadDynamicObjectArrayByIds(objIds);
        // When nothing loads, every Long id is marked failed, and ids of other types are dropped
        // from both lists.
        if (assessObj == null || assessObj.length == 0) {
            for (Object objId : objIds) {
                if (objId instanceof Long) {
                    failedList.add((Long) objId);
                }
            }
            return;
        }
        // The archive ids of all loaded objects feed the existing-evaluation lookup used for the
        // part-in message.
        List<Long> perffileIds = Arrays.stream(assessObj).filter(Objects::nonNull)
        .map(obj->obj.getDynamicObject("perfile").getLong("id")).collect(Collectors.toList());//获取所有绩效档案ID

        //获取当前考核活动对象
        DynamicObject curActivity = getCurActivity(activityId);

        DynamicObject schemeDy = curActivity.getDynamicObject("scheme");
        // An activity with no scheme, or with a scheme id of 0, takes the independent path, which
        // matches the start cycle against the period exactly instead of running the cycle-coverage
        // test.
        long schemeId = schemeDy == null ? 0 : schemeDy.getLong("id");
        if(schemeId == 0){//独立部分处理
            validForIndependent(sucessList, failedList, message, assessObj, curActivity,perffileIds);
            return;
        }
        // 考核组范围检查
        Set<Long> actGroupIdSet = curActivity.getDynamicObjectCollection("assgroupentry").stream()
                .map(group -> group.getDynamicObject("assgroup").getLong("id")).collect(Collectors.toSet());//当前考核组ID 集合

        Set<Long> scopeGroupsIds = getScopeGroupsByAct(curActivity);//获取所有当前范围下的考核组集合
        
        // 获取已加入在当前考核活动的评估对象
        Set<Long> joinedObjIds = getJoinedObjIdsByAct(curActivity);
        
        // 存在评估子对象
        Map<Long, DynamicObject> existedEvaMap = new ActivityEvaluationObjectApplicationService().queryExistEvalObjectByPerfIds(curActivity.getString("period"),perffileIds);

        // Unlike in generatorFilter, the period is used as stored and is not converted by
        // getPeriod, even when the scheme assesses by period.
        String period = curActivity.getString("period");
        Set<String> leftTag = new HashSet<>(16);
        Set<String> rightTag = new HashSet<>(16);
        DynamicObject scheme = new AssessSchemeApplicationService().queryCycleInfoById(schemeId);
        String startTagYear = scheme.getDynamicObject("starttimetag").getString("name");
        String tag = startTagYear.substring(0,1);
        if("M".equals(tag)){
            EvalObjectUtils.getSchemeMonthPeriodStr(scheme,period,leftTag,rightTag);
        }

        // The coverage test below mirrors the one in generatorFilter, but an empty start cycle
        // here records a failure instead of silently dropping the object.
        String topTimeTag = getTimeTag(scheme,period);
        for (DynamicObject dataEntity : assessObj) {
            // Objects whose group is not in the activity's entry rows fail first.
            long groupId = dataEntity.getDynamicObject("assgroup").getLong("id");//选择考核对象的所属考核组ID
            long perffileId = dataEntity.getLong("perfile.id");//选择的考核对象的绩效档案ID
            Long id = dataEntity.getLong("id");
            // 考核方案对应考核组范围的考核组
            if (!actGroupIdSet.contains(groupId)) {
                recordGroupValidateMessage(dataEntity, message);
                failedList.add(id);
                continue;
            }

            String startCycle = dataEntity.getString("startcycle");
            String endCycle = dataEntity.getString("endcycle");
            boolean notContainsMonthPeriod = false;
            boolean notContainsOtherPeriod = false;
            //判断考核对象的最小和最大的周期是否在在2个每月考核周期集合中，即当前考核期间是否在每月开始周期集合或者包括在结束周期集合中
            if (StringUtils.isEmpty(startCycle)){
                appendValidateMessage(message, recordNotExistValidateMessage(dataEntity));
                failedList.add(id);
                continue;
            }
            else{
                if (StringUtils.isEmpty(endCycle)){
                    notContainsMonthPeriod = tag.charAt(0) == 'M' && !leftTag.contains(startCycle);
                    notContainsOtherPeriod = tag.charAt(0) != 'M' && topTimeTag.compareTo(startCycle) < 0;
                }
                else {
                    if(rightTag.isEmpty()){
                        notContainsMonthPeriod = tag.charAt(0) == 'M' && !leftTag.contains(startCycle);
                    }else{
                        notContainsMonthPeriod = tag.charAt(0) == 'M' && (!leftTag.contains(startCycle) || !rightTag.contains(endCycle));
                    }
                    notContainsOtherPeriod = tag.charAt(0) != 'M' && (topTimeTag.compareTo(startCycle)<0 ||topTimeTag.compareTo(endCycle) > 0);
                }
            }
            // 考核对象适应范围不包含考核方案存在的考核组
            boolean notContainsScopeGroup =!scopeGroupsIds.contains(groupId);

            // 考核对象已加入
            boolean joinedObj = joinedObjIds.contains(perffileId);
            // Period, scope-group and already-joined failures are all handled alike, ahead of the
            // part-in and stopped-archive checks.
            if (notContainsMonthPeriod || notContainsOtherPeriod || notContainsScopeGroup || joinedObj) {
                appendValidateMessage(message, recordNotExistValidateMessage(dataEntity));
                failedList.add(id);
                continue;
            }

            //已经加入到考核活动
            Set<Long> joinobjIds = getJoinedObjIdsByAct(curActivity);//准备加入的考核对象的id集合不存在已经加入到考核活动的集合中
            if (joinobjIds.contains(perffileId)) {
                appendValidateMessage(message, recordPartInValidateMessage(dataEntity, existedEvaMap.get(perffileId)));
                failedList.add(id);
                continue;
            }
            // 检查考核对象的档案状态是否是停止使用
            if (HRStringUtils.equals(dataEntity.getString("perfile.archivesstatus"), "2")) {
                appendValidateMessage(message, recordPerfileStopMessage(dataEntity));
                failedList.add(id);
                continue;
            }
            //添加到成功考核对象列表中
            sucessList.add(id);
        }
    }
    

    /**
     * Fills the same outcome lists as valid, but the period test is an exact match between the
     * object's start cycle and the activity's period name; the end cycle is never read.
     */
    private static void validForIndependent(List<Long> sucessList, List<Long> failedList, StringBuilder message, DynamicObject[] assessObj, DynamicObject curActivity, List<Long> perffileIds) {
        // 考核组范围检查
        //获取当前考核活动的所有考核组ID集合
        DynamicObjectCollection assGroupsEntry = curActivity.getDynamicObjectCollection("assgroupentry");
        Set<Long> actGroupIdSet = assGroupsEntry.stream()
                .map(group -> group.getDynamicObject("assgroup").getLong("id")).collect(Collectors.toSet());
        Set<Long> scopeGroupsIds = getScopeGroupsByAct(curActivity);
        Set<Long> joinedObjIds = getJoinedObjIdsByAct(curActivity);
        String periodName = curActivity.getString("period");
        // 存在评估子对象
        Map<Long, DynamicObject> existedEvaMap = new ActivityEvaluationObjectApplicationService().queryExistEvalObjectByPerfIds(periodName,perffileIds);
        for (DynamicObject dataEntity : assessObj) {
            long groupId = dataEntity.getDynamicObject("assgroup").getLong("id");
            long perffileId = dataEntity.getLong("perfile.id");
            Long id = dataEntity.getLong("id");
            // 考核方案对应考核组范围的考核组
            if (!actGroupIdSet.contains(groupId)) {
                recordGroupValidateMessage(dataEntity, message);
                failedList.add(id);
                continue;
            }
            String startCycle = dataEntity.getString("startcycle");
            if (StringUtils.isEmpty(startCycle)){
                appendValidateMessage(message, recordNotExistValidateMessage(dataEntity));
                failedList.add(id);
                continue;
            }
            // For example, period 2023M05 accepts only objects whose start cycle is exactly
            // 2023M05, so a cycle starting at 2023M04 fails even if it spans May.
            if(!periodName.equals(startCycle)){//考核对象的开始周期须与当前考核期间一致
                appendValidateMessage(message, recordNotExistValidateMessage(dataEntity));
                failedList.add(id);
                continue;
            }
            // 考核对象适应范围不包含考核方案存在的考核组
            if (!scopeGroupsIds.contains(groupId)) {
                appendValidateMessage(message, recordNotExistValidateMessage(dataEntity));
                failedList.add(id);
                continue;
            }
            // 考核对象已加入
            if (joinedObjIds.contains(perffileId)) {
                appendValidateMessage(message, recordNotExistValidateMessage(dataEntity));
                failedList.add(id);
                continue;
            }
            //已经加入到考核活动
            Set<Long> joinobjIds = getJoinedObjIdsByAct(curActivity);//准备加入的考核对象的id集合不存在已经加入到考核活动的集合中
            if (joinobjIds.contains(perffileId)) {
                appendValidateMessage(message, recordPartInValidateMessage(dataEntity, existedEvaMap.get(perffileId)));
                failedList.add(id);
                continue;
            }
            // 检查考核对象的档案状态是否是停止使用
            if (HRStringUtils.equals(dataEntity.getString("perfile.archivesstatus"), "2")) {
                appendValidateMessage(message, recordPerfileStopMessage(dataEntity));
                failedList.add(id);
                continue;
            }
            sucessList.add(id);//添加到成功考核对象列表中
        }
    }

    /**
     * 根据考核周期及选择周期方式下，生成比较标签
     * */
    public static String getTimeTag(DynamicObject scheme, String period) {
        // Returns null when the tag letter is not Y, H or Q, for example for month-tag schemes;
        // callers compare it only when the tag is not M.
        String timeTag = null;
        String startTagYear = scheme.getDynamicObject("starttimetag").getString("name");
        String tag = startTagYear.substring(0,1);
        // Assumes period is a year, one type letter, then a number, such as 2023Q3.
        int periodYear = Integer.parseInt(period.substring(0,4));
        String periodTag = period.substring(4, 5);
        int periodNumber = 0;
        switch (tag){
            case "Y":
                // Yearly schemes yield a value like 2023Y regardless of the period's own type.
                timeTag = periodYear + tag;
                break;
            case "H":
                // Quarters divide as n/3+1, so Q1-Q2 give H1 and Q3-Q4 give H2 (2023Q3 becomes
                // 2023H2). Any other type is treated as a month with n/7+1, so M01-M06 give H1 and
                // M07-M12 give H2.
                periodNumber = Integer.parseInt(period.substring(5));
                if("H".equals(periodTag)){
                    timeTag = periodYear + tag + periodNumber;
                }else if("Q".equals(periodTag)){
                    timeTag = periodYear + tag + (periodNumber/3 + 1);
                }else{
                    timeTag = periodYear + tag + (periodNumber/7 + 1);
                }
                break;
            case "Q":
                periodNumber = Integer.parseInt(period.substring(5));
                if ("Q".equals(periodTag)){
                    timeTag = periodYear + tag + periodNumber;
                }else{
                    // Non-quarter periods are treated as months: (n-1)/3+1 maps M07 to 3, giving
                    // 2023Q3.
                    timeTag = periodYear + tag + ((periodNumber - 1)/3 + 1);
                }
                break;
            default:
                break;
        }
        return timeTag;
    }

    /**
     * 记录【该员工不属于目标考核组】错误信息
     *
     * @param object  考核对象
     * @param message 错误信息
     */
    private static void recordGroupValidateMessage(DynamicObject object, StringBuilder message) {
        // Reads the employee's number field, whereas the other message helpers read empnumber.
        appendValidateMessage(message,
                ResManager.loadKDString("{0}（{1}）：考核活动中无考核组“{2}”。",
                        "ActivityManageUtils_1","opmc-epa-business", new Object[] {object.getDynamicObject("employee").getString("name")
                                , object.getDynamicObject("employee").getString("number"),
                                object.getDynamicObject("assgroup").getString("name")}));
    }

    private static void appendValidateMessage(StringBuilder message, String text) {
        // A newline is added only when message already holds text, so entries are separated
        // without a leading blank line.
        if (StringUtils.isNotBlank(message)) {
            message.append("\n");
        }
        message.append(text);
    }

    /**
     * 记录【当前列表未找到该数据，或已加入考核活动】错误信息
     *
     * @param assObject 考核对象
     * @return 错误信息
     */
    public static String recordNotExistValidateMessage(DynamicObject assObject) {
        // Formats the employee name and empnumber into the localized text and returns it.
        return ResManager.loadKDString("{0}（{1}）：当前列表未找到该数据，或已加入考核活动。",
                "ActivityManageUtils_2","opmc-epa-business", new Object[] {assObject.getDynamicObject("employee").getString("name")
                        , assObject.getDynamicObject("employee").getString("empnumber")});
    }


    /**
     * 记录【已参与当前考核活动】错误信息
     *
     * @param object 考核对象
     * @param curActivity         当前考核活动
     * @return 错误信息
     */
    public static String recordPartInValidateMessage(DynamicObject object, DynamicObject curActivity) {
        // The second argument supplies the activity name; valid passes the existing evaluation
        // object found for the archive id.
        return ResManager.loadKDString("{0}（{1}）：已在考核活动“{2}”参与考核。",
                "ActivityManageUtils_3","opmc-epa-business", new Object[] {object.getDynamicObject("employee").getString("name")
                        , object.getDynamicObject("employee").getString("empnumber")
                        , curActivity.getString("name")});
    }

    /**
     * 记录【档案状态为停止使用】错误信息
     *
     * @param object 考核对象
     * @return 错误信息
     */
    public static String recordPerfileStopMessage(
            DynamicObject object) {
        return ResManager.loadKDString("{0}（{1}）：绩效档案已“停止使用”。",
                "ActivityManageUtils_4","opmc-epa-business", new Object[] {object.getDynamicObject("employee").getString("name")
                        , object.getDynamicObject("employee").getString("empnumber")});
    }


    /**
     * Unlike getActivityDy, this does no empty-id or null-result check.
     */
    private static DynamicObject getCurActivity(Long activityId) {
        return new AssessActivityApplicationService().queryOne(activityId);
    }
}
