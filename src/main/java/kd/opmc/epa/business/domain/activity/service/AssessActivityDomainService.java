/*
 * Manages performance assessment activities: reading and saving them, generating one from an
 * execute scheme, starting its evaluation objects in a single release, ending activities and
 * filing their results, and copying a workflow, assessment form and dynamic permission set so that
 * an activity owns its own copies. A release runs startActivityUnifiedRelease and then
 * changeStartUpActivityUnifiedRelease, which update the evaluation objects, write node records,
 * save the activity and link assess tables. A copy saves flow definitions before the workflows
 * that use them, and those workflows before the perf workflow that points at them, remapping ids
 * at each step. The only shared state is the static epa_dynamicpermission helper and the fixed
 * area page ids.
 */
package kd.opmc.epa.business.domain.activity.service;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.domain.activity.entityservice.AddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessSchemeEntityService;
import kd.opmc.epa.business.domain.activity.entityservice.AttachAreaInsEntityService;
import kd.opmc.epa.business.domain.activity.entityservice.CustomAreaGroupEntityService;
import kd.opmc.epa.business.domain.activity.entityservice.GenAreaIndicatorReqEntityService;
import kd.opmc.epa.business.domain.activity.entityservice.GenAreaInstanceEntityService;
import kd.opmc.epa.business.domain.activity.entityservice.ObjGenAreaInstanceEntityService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activity.enums.AssGroupStatus;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.perfresult.service.PerfResultDomainService;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessGroupEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.business.domain.scheme.service.AssessGroupDomainService;
import kd.opmc.epa.business.domain.scheme.service.SchemeBaseInfoDomainService;
import kd.opmc.epa.business.task.StartActivityUnifiedReleaseTask;
import kd.opmc.epa.business.utils.ActivityPermissionUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.ScoreSystemEntityService;
import kd.opmc.pbs.business.domain.timetag.entityservice.TimeTagEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.external.hrcs.impl.HRCSTipServiceImpl;
import kd.opmc.pmd.business.domain.perffile.service.PerffileDomainService;

public class AssessActivityDomainService {

    /**
     * Static helper bound to epa_dynamicpermission, shared by every call; copyDynamicpermission
     * uses it to load the source permission set and to create the empty object that becomes the
     * copy.
     */
    private static final HRBaseServiceHelper dynamixcPermitService = new HRBaseServiceHelper(
            "epa_dynamicpermission");
    private static final Log LOGGER = LogFactory.getLog(AssessActivityDomainService.class);
    /**
     * Area page id that copyDynamicpermission writes back unchanged as both areapageId and
     * areapageInsId, instead of looking it up among the copied form's area relations.
     */
    private static final long MP_CONFAREA = 1960097310314606592L;
    /**
     * copyDynamicpermission points rows with this area page id at the copied form's empinfoconf.
     */
    private static final long EMP_CONFAREA = 1L; // 员工信息区域id
    /**
     * querySumFieldByActivity reads fields only from content areas with this page id, and
     * copyDynamicpermission points such rows at the copied form's sumconf.
     */
    private static final long SUM_CONFAREA = 5L; // 结果区域id

    public DynamicObject queryOne(Object pk) {
        return new AssessActivityEntityService().queryOne(pk);
    }

    public DynamicObject loadSingle(Object pk) {
        return new AssessActivityEntityService().loadSingle(pk);
    }

    public Object updateActivityDynObj(DynamicObject activityDynObj) {
        return new AssessActivityEntityService().updateOne(activityDynObj);
    }

    public DynamicObject[] queryByIds(List<Long> ids) {
        return new AssessActivityEntityService().queryByIds(ids);
    }

    public static AssessActivityDomainService getInstance() {
        return ServiceFactory.getService(AssessActivityDomainService.class);
    }

    public DynamicObject queryScoreSystemById(Long scoreSystemId) {
        return new ScoreSystemEntityService().queryOne(scoreSystemId);
    }

    public DynamicObject queryPerfLevelById(Long perfLevelById) {
        return new PerfLevelEntityService().queryOne(perfLevelById);
    }

    /**
     * Returns a localized message when the region instance already has an indicator requirement
     * with the same indicator type id, and null when the type is not yet used there.
     */
    public String validateAssessTableIndicatorReq(Long instanceId, DynamicObject indicatorType) {

        // The name only fills the {0} placeholder of the message, so an empty type gives an empty
        // string there.
        String indicatorTypeName = ObjectUtils.isEmpty(indicatorType) ? "" : indicatorType.getString("name");

        DynamicObject[] indicatorReqs = new GenAreaIndicatorReqEntityService().queryByInstanceId(instanceId);
        // One match is enough: anyMatch stops at the first requirement row whose indicatortype.id
        // equals the given type's id.
        boolean indicatorTypeRepeat = !ObjectUtils.isEmpty(indicatorType) &&
                Arrays.stream(indicatorReqs).anyMatch(
                        indicatorReq -> indicatorReq.getLong("indicatortype.id") == indicatorType.getLong("id"));

        if (indicatorTypeRepeat) {
            return ResManager.loadKDString("区域中已设置了{0}的要求，无需重复设置",
                    "AssessActivityDomainService_0", "opmc-epa-business", new Object[]{indicatorTypeName});
        }
        return null;
    }

    /**
     * 获取编码
     */
    public String[] getBatchNumber(int size) {
        // Takes size numbers from the epa_activity code rule in one call, with an empty activity
        // object passed as the rule's data object; genAssessActivity asks for one.
        return CodeRuleServiceHelper.getBatchNumber("epa_activity",
                new AssessActivityEntityService().generateEmptyDynamicObject(), null,
                size);
    }

    /**
     * 保存考核活动
     */
    public void saveActivity(DynamicObject[] dys) {
        new AssessActivityEntityService().save(dys);
    }

    /**
     * 根据考核范围获取考核组ID
     */
    public List<Long> queryAssessGroupId(long scopeId) {
        // Passes false straight through to queryListByScopeId and keeps only each group's id, in
        // the order the groups come back.
        DynamicObject[] scopeDys = new AssessGroupDomainService().queryListByScopeId(false, scopeId);
        return Arrays.stream(scopeDys).map(scopeDy -> scopeDy.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 获取提示语
     */
    public String getTips(String formId, String key, DynamicObject dy) {
        // Only the first tip is used; an empty result gives an empty string rather than null, so
        // callers can show the value directly.
        List<String> tips = new HRCSTipServiceImpl().getTips(formId, key, dy);
        if (!ObjectUtils.isEmpty(tips)) {
            return tips.get(0);
        }
        return "";
    }

    /**
     * 删除考核活动
     */
    public void deleteActivity(List<Object> pkIds) {
        new AssessActivityEntityService().delete(pkIds.toArray(new Object[0]));
    }

    /**
     * 获取考核表实例对象
     */
    public DynamicObject[] queryAreaAssessTable(Long areaRegId, List<Long> instanceIds) {
        // A null or zero area registration id means no area was chosen, so an empty array comes
        // back without any query.
        if (areaRegId == null || areaRegId == 0) {
            return new DynamicObject[0];
        }
        Long[] instanceId = instanceIds.toArray(new Long[0]);
        // Each area kind keeps its instances in its own entity, so the registration id picks the
        // entity service that loads the ids. An id matching none of the four constants falls
        // through to an empty array.
        if (areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
            return new GenAreaInstanceEntityService().loadDynamicObjectArray(instanceId);
        } else if (areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
            return new AddSubAreaInsEntityService().loadDynamicObjectArray(instanceId);
        } else if (areaRegId.equals(AssessRuleConstants.ATTACH_AREA_PK)) {
            return new AttachAreaInsEntityService().loadDynamicObjectArray(instanceId);
        } else if (areaRegId.equals(AssessRuleConstants.CUSTOM_AREA_PK)) {
            return new CustomAreaGroupEntityService().loadDynamicObjectArray(instanceId);
        }
        return new DynamicObject[0];

    }

    /**
     * 根据考核活动Id 获取考核活动
     *
     */
    public DynamicObject queryActivity(long pkId) {
        return new AssessActivityEntityService().loadSingle(pkId);
    }

    /**
     * 根据Id获取周期标记
     */
    public DynamicObject queryTimmTag(long pkId) {
        return new TimeTagEntityService().loadSingle(pkId);
    }

    public DynamicObject[] queryTimeTagArr(List<Long> timeTagIdList) {
        // Loads only number, name and cycletype of the given time tags; getTimeTagIdDynObjMap keys
        // the result by id.
        return new TimeTagEntityService()
                .query("number,name,cycletype", new QFilter("id", "in", timeTagIdList).toArray());

    }

    /**
     * 根据考核计划ID 获取考核活动
     */
    public DynamicObject[] queryActivityBySchemeId(Long schemeId) {
        QFilter[] filters = {new QFilter("scheme", "=", schemeId)};
        // Only id and executescheme are selected, so other fields of the returned activities are
        // not filled.
        return new AssessActivityEntityService().query("id,executescheme", filters);
    }

    /**
     * 拿到活动列表
     * @param schemeId ：计划id
     * @param assessScopeId ：考核范围id
     */
    public DynamicObject[] queryActivityArrBySchemeId(long schemeId, long assessScopeId) {
        // Matches activities of this scheme whose execute scheme belongs to the given assessment
        // scope; only the period fields are selected.
        QFilter schemeFilter = new QFilter("scheme", "=", schemeId);
        schemeFilter.and("executescheme.assessscope.id","=",assessScopeId);
        return new AssessActivityEntityService()
                .query("period,periodstartdate,periodenddate", schemeFilter.toArray());
    }

    /**
     * 查询一般指标区域对象
     */
    public DynamicObject[] queryGenInstance(Set<Long> areaInstanceIds) {
        QFilter idFilter = new QFilter("id", "in", areaInstanceIds);
        // Selects the area-level score, weight and forced type plus each indicator row's score and
        // weight for the given general indicator area instances.
        return new GenAreaInstanceEntityService()
                .query("areascore, areaweight, forcedtype, entryentity.indctrscore, entryentity.weight",
                        new QFilter[]{idFilter});
    }

    /**
     * 查询对象评估表指标区域对象
     */
    public DynamicObject[] queryObjGenInstance(Set<Long> areaInstanceIds) {
        QFilter idFilter = new QFilter("id", "in", areaInstanceIds);
        // Same selection as queryGenInstance plus each indicator row's realweight, read from the
        // object evaluation area instance entity instead.
        return new ObjGenAreaInstanceEntityService().query(
                "areascore, areaweight, forcedtype, entryentity.indctrscore, entryentity.weight, entryentity.realweight",
                new QFilter[]{idFilter});
    }

    /**
     * 根据id拿档案数据
     */
    public DynamicObject[] getPerffileListByIds(List<Long> ids) {

        // Fixed field list handed to PerffileDomainService; callers can read only these fields
        // from the result.
        String selectFields =
                "id,boid,sourcevid,employee,pmdorg,affiliateadminorg,adminorg,company,position,job,laborrelstatus";
        return new PerffileDomainService().getPerffileListByIds(selectFields, ids);
    }

    /**
     * 查询活动摘要信息
     *
     * @param activityId 活动id
     */
    public DynamicObject queryActivityAbstractInfo(Long activityId) {
        // Pulls summary fields through references: assessment type from the scheme, group rows
        // from assgroupentry and target model from the rule.
        return new AssessActivityEntityService().queryOne(
                "name, scheme.assesstype, periodname, assgroupentry.assgroup, rule.targetmodel", activityId);
    }

    public Map<Long, String> queryActivityNameByIds(List<Long> activityIds) {
        QFilter idFilter = new QFilter("id", "in", activityIds);
        DynamicObject[] activity = new AssessActivityEntityService().query("id,name", new QFilter[]{idFilter});
        // A repeated activity id keeps the later name, so toMap never throws on duplicates.
        return Arrays.stream(activity)
                .collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getString("name"), (v1, v2) -> v2));
    }


    /**
     * 活动统一发布
     */
    public Tuple<String, String> startActivityUnifiedRelease(Long activityId, List<DynamicObject> joinActivityEvaluation, StartActivityUnifiedReleaseTask task) {
        //返回给用户的错误信息
        List<String> failMessage = new ArrayList<>(16);

        // The release runs in stages reported as progress 50, 55, 60 and 80: check the activity's
        // groups, drop the evaluation objects of failing groups, then start the rest. The tuple
        // returns a summary title and the failure messages joined by newlines.
        DynamicObject activityDy = queryActivity(activityId);

        String desc = ResManager.loadKDString("正在初始化，请勿退出页面或执行保存等操作。", "AssessActivityDomainService_15",
                "opmc-epa-business");
        task.feedbackProgress(50, desc);

        // Groups are split by isasstablerequire; only groups that require an assess table take
        // part in the score check below.
        DynamicObjectCollection assGroupDys = activityDy.getDynamicObjectCollection("assgroupentry");

        //过滤，考核组不需要设置考核表
        List<DynamicObject> assGroupsOfTableRequire =
                assGroupDys.stream().filter(assGroup -> assGroup.getBoolean("isasstablerequire")).collect(Collectors.toList());
        // Groups without the assess table requirement have no unified indicator setup, so every
        // participating object in them fails.
        List<DynamicObject> assGroupsOfTableClose =
                assGroupDys.stream().filter(assGroup -> !assGroup.getBoolean("isasstablerequire")).collect(Collectors.toList());


        //获取评分分制的最高分，并与考核组的指标分值之和进行校验
        DynamicObject dynamicObject = queryScoreSystemById(activityDy.getLong("rule.scoresystem.id"));
        // The maxscore of the activity rule's score system is the exact total that each required
        // group's indicator scores must reach.
        BigDecimal maxScore = dynamicObject.getBigDecimal("maxscore");
        List<DynamicObject> checkIndctrScoreSumFail = checkIndctrScoreSum(maxScore, assGroupsOfTableRequire);

        // Groups that have at least one participating object; failing groups with no participants
        // produce no message.
        Set<Long> longSet = joinActivityEvaluation.stream().map(joinActivity -> joinActivity.getLong("assgroup.id")).collect(Collectors.toSet());

        task.feedbackProgress(55, desc);
        // The message loops must run before the close list is extended below, otherwise groups
        // that only failed the score check would also get the no-unified-indicator message.
        for (DynamicObject closeObj : assGroupsOfTableClose) {
            if (longSet.contains(closeObj.getLong("assgroup.id"))) {
                failMessage.add(MessageFormat.format(ResManager.loadKDString("{0}: 考核组没有统一设置指标", "AssessActivityDomainService_5",
                        "opmc-epa-business"), closeObj.getString("assgroup.name")));
            }
        }

        // Score failures get their own message, again only for groups that have participants.
        for (DynamicObject indctrScoreSum : checkIndctrScoreSumFail) {
            if (longSet.contains(indctrScoreSum.getLong("assgroup.id"))) {
                failMessage.add(MessageFormat.format(ResManager.loadKDString("{0}: 考核组评估表要求设置中指标分值之和没有达到评分分制的基准最高分",
                        "AssessActivityDomainService_6", "opmc-epa-business"), indctrScoreSum.getString("assgroup.name")));
            }
        }

        //合并一下考核组的列表
        assGroupsOfTableClose.addAll(checkIndctrScoreSumFail);

        // The close list now holds both failure kinds, so this set covers every group whose
        // objects must not start.
        Set<Long> failGroupIds = assGroupsOfTableClose.stream().map(assGroupDy -> assGroupDy.getLong("assgroup.id")).collect(Collectors.toSet());

        List<DynamicObject> successActivityEvaluation = new ArrayList<>(16);

        // An object passes when its group is not in failGroupIds, including a group that appears
        // in neither failure list.
        for (DynamicObject joinActivity : joinActivityEvaluation) {
            if (!failGroupIds.contains(joinActivity.getLong("assgroup.id"))) {
                successActivityEvaluation.add(joinActivity);
            }
        }

        task.feedbackProgress(60, desc);
        // When every object fails, nothing is saved and the activity status is left as it was.
        if (successActivityEvaluation.size() > 0) {
            changeStartUpActivityUnifiedRelease(activityDy, successActivityEvaluation);
        }
        task.feedbackProgress(80, desc);

        // Example: 10 joined objects, 3 of them in failing groups, give a title with total 10,
        // started 7 and failed 3.
        String title = MessageFormat.format(ResManager.loadKDString("总数：{0}，启动成功：{1}，失败：{2}。", "AssessActivityDomainService_7",
                        "opmc-epa-business")
                , joinActivityEvaluation.size(), successActivityEvaluation.size(), joinActivityEvaluation.size() - successActivityEvaluation.size());

        // The second part is an empty string when no group failed.
        return Tuple.create(title, String.join("\n", failMessage));
    }

    /**
     * 改变状态并保存
     */
    private void changeStartUpActivityUnifiedRelease(DynamicObject activityDy, List<DynamicObject> successActivityEvaluation) {
        //1.考核对象状态变成制定目标
        changeActivityEvaluation(successActivityEvaluation);

        //2.生成活动记录对象
        activityRecordObjects(activityDy, successActivityEvaluation, true);

        // changeActivityEvaluation has already set node index 1 in memory and
        // activityRecordObjects copied it into each record; the objects themselves are stored only
        // by this save.
        new ActivityEvaluationObjectDomainService().saveEvaluationObject(successActivityEvaluation.toArray(new DynamicObject[0]));

        //设置活动状态变成执行中
        activityDy.set("activitystatus", ActivityStatusEnum.EXECUTING.getValue());

        //将考核组统一设置“已启动”

        Set<Long> startGroupIds = successActivityEvaluation.stream().map(
                assGroupDy -> assGroupDy.getLong("assgroup.id")).collect(Collectors.toSet());

        // Only group entries with at least one started object switch to STARTED, and these same
        // entries later drive the assess table setup.
        List<DynamicObject> successAssGroupDys = new ArrayList<>(16);

        for (DynamicObject assGroupDy : activityDy.getDynamicObjectCollection("assgroupentry")) {
            if (startGroupIds.contains(assGroupDy.getLong("assgroup.id"))) {
                assGroupDy.set("assgroupstatus", AssGroupStatus.STARTED.getStatus());
                successAssGroupDys.add(assGroupDy);
            }
        }

        // One save stores both the EXECUTING status and the changed group entry statuses.
        saveActivity(new DynamicObject[]{activityDy});

        // The objects are loaded again by id after their save, so the assess table setup and the
        // perffile step use stored objects rather than the instances passed in.
        Long[] evalObjIds = successActivityEvaluation.stream().map(joinActivity -> joinActivity.getLong("id")).toArray(Long[]::new);
        DynamicObject[] evalObjDys =
                new ActivityEvaluationObjectDomainService().loadDynamicObjectArray(evalObjIds);

        //关联生成考核表对象
        new ActivityEvaluationObjectDomainService().initEvalObjAssessTableInfoForActivity(successAssGroupDys, evalObjDys);

        //关联生成档案的“考核活动”
        recordPerfActive(activityDy, evalObjDys);
    }

    /**
     * 将考核对象的考核状态变成进行中，考核节点设为制定目标，节点顺序设为1。
     */
    private void changeActivityEvaluation(List<DynamicObject> assGroupsOfTable) {
        // Changes happen in memory only; the caller saves. assessnode takes the TARGET_FORMULATING
        // node id while nodestatus takes the TARGET_FORMULATED status, and nodeindex 1 marks the
        // first node.
        assGroupsOfTable.forEach(activityEvaluation -> {
            activityEvaluation.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
            activityEvaluation.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
            activityEvaluation.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATED.getStatus());
            activityEvaluation.set("nodeindex", 1);
        });
    }

    /**
     * 生成活动记录对象并且保存-活动人员记录
     *
     * @param isUnified true  统一发布
     *                  false 不使用统一设置
     */
    private void activityRecordObjects(DynamicObject activityDy, List<DynamicObject> assGroupsOfTable, boolean isUnified) {
        // One record per evaluation object, all saved in a single batch at the end.
        List<DynamicObject> activityRecordList = new ArrayList<>(16);
        assGroupsOfTable.forEach(activityEvaluation -> {
            DynamicObject activityRecord = new ActivityObjRecordEntityService().generateEmptyDynamicObject();
            activityRecord.set("actevalobj", activityEvaluation.getLong("id"));
            // The node index is copied from the object, so changeActivityEvaluation must run first
            // for the record to show 1.
            activityRecord.set("nodeindex", activityEvaluation.get("nodeindex"));
            //如果使用统一设置启动：记录考核节点、节点状态是设置目标完成之后的状态；反之，将记录考核节点、节点状态保留在设置目标的状态。
            if (isUnified) {
                activityRecord.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId());
                activityRecord.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATED.getStatus());
                // Only the unified path stamps endtime, with the current time; the other path
                // leaves it empty.
                activityRecord.set("endtime", new Date());
            } else {
                activityRecord.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
                activityRecord.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATING.getStatus());
            }


            // Every record written here gets starttype "20".
            activityRecord.set("starttype", "20");

            activityRecord.set("assessperiod", activityDy.get("period"));

            activityRecord.set("assessyear", activityEvaluation.get("assessyear"));
            activityRecord.set("activity", activityDy.get("id"));
            // perforg receives the evaluation object's assessment group id.
            activityRecord.set("perforg", activityEvaluation.get("assgroup.id"));

            // All records of one call get the same creator, the current request's user.
            long currUserId = RequestContext.get().getCurrUserId();
            activityRecord.set("creator", currUserId);
            activityRecordList.add(activityRecord);
        });
        new ActivityObjRecordEntityService().save(activityRecordList.toArray(new DynamicObject[0]));
    }

    private void recordPerfActive(DynamicObject activityDy, DynamicObject[] evalObjDys) {
        // Each object's perffile id is used both to load the perffiles and as the key of the map
        // below.
        List<Long> perFileSourceVIds =
                Arrays.stream(evalObjDys).map(evalObjDy -> evalObjDy.getLong("perffile.id"))
                        .collect(Collectors.toList());
        // Maps perffile id to evaluation object id; when two objects share a perffile, the later
        // object wins.
        Map<Long, Long> objectMap = Arrays.stream(evalObjDys).collect(
                Collectors.toMap(evalObjDy -> evalObjDy.getLong("perffile.id"),
                        evalObjDy -> evalObjDy.getLong("id"), (key1, key2) -> key2));
        List<DynamicObject> batchDyc = new ArrayList<>(16);
        DynamicObject[] dynamicObjects =
                new PerffileDomainService().loadDynamicObjectArray(perFileSourceVIds);
        // Each loaded perffile is copied into a fresh object that gets one new activityentryentity
        // row linking the activity and the matching evaluation object.
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObject generatePerf = new PerffileDomainService().generateEmpty();
            HRDynamicObjectUtils.copy(dynamicObject, generatePerf);

            DynamicObjectCollection resultentryentity =
                    generatePerf.getDynamicObjectCollection("activityentryentity");
            DynamicObject addNew = resultentryentity.addNew();
            addNew.set("activity", activityDy.getLong("id"));
            addNew.set("actevalobj", objectMap.get(dynamicObject.getLong("id")));
            batchDyc.add(generatePerf);
        }
        DynamicObject[] dycs = batchDyc.toArray(new DynamicObject[0]);
        if (!HRObjectUtils.isEmpty(dycs) && dycs.length != 0) {
            return;
        }
    }

    /**
     * 检查考核组的指标分值之和是否满足评分分制最高分
     *
     * @param maxScore 评分分制中的最高分
     *
     * @param assGroupsOfTableRequire 在考核组中并且考核组评估表要求标识为true的数据
     */
    public List<DynamicObject> checkIndctrScoreSum(BigDecimal maxScore,
                                                   List<DynamicObject> assGroupsOfTableRequire) {
        // A group fails when the sum of indctrscore over all indicator rows of its general
        // indicator area instances differs from maxScore either way. Example: maxScore 100 with
        // rows 40 and 50 sums to 90 and fails; rows 40 and 60.00 sum to 100.00, which compareTo
        // treats as equal, so it passes.
        List<DynamicObject> failAssGroups = new ArrayList<>(16);

        //遍历考核组数据
        for (DynamicObject assGroupsOfTable : assGroupsOfTableRequire) {

            //查询一般指标区域实例中的指标
            BigDecimal scoreSum = BigDecimal.ZERO;
            // A group with no general indicator area gets an empty array, its sum stays zero, and
            // it fails unless maxScore is zero.
            DynamicObject[] normIndctrArea = querySingleGroupNormIndctrArea(assGroupsOfTable);
            for (DynamicObject dynamicObject : normIndctrArea) {
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");

                // 遍历指标列表
                for (DynamicObject entry : entryentity) {
                    // 获取指标分值
                    BigDecimal entryBigDecimal = entry.getBigDecimal("indctrscore");

                    // BigDecimal add keeps exact decimals, so no rounding can push a near total
                    // into a match.
                    scoreSum = scoreSum.add(entryBigDecimal);
                }
            }
            // 比较指标总分值是否与maxScore相等
            if (maxScore.compareTo(scoreSum) != 0) {
                // 如果不相等，将该考核组添加到失败列表中
                failAssGroups.add(assGroupsOfTable);
            }
        }

        return failAssGroups;
    }

    /**
     * 拿一般指标区域
     *
     * @param assGroupsOfTable 考核组
     */
    public DynamicObject[] querySingleGroupNormIndctrArea(DynamicObject assGroupsOfTable) {
        List<Long> areaInsIds = new ArrayList<>(16);
        // Keeps the areainstance id of each assess table config row whose area is the general
        // indicator area.
        for (DynamicObject assTableConf : assGroupsOfTable.getDynamicObjectCollection("asstableconfentry")) {
            Long areaRegId = assTableConf.getDynamicObject("area").getLong("id");
            boolean isNormIndecrArea = AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaRegId);
            if (isNormIndecrArea) {
                areaInsIds.add(assTableConf.getLong("areainstance"));
            }
        }
        // queryAreaAssessTable compares against AssessRuleConstants, so instances come back only
        // when this enum's pk equals AssessRuleConstants.NORM_INDCTR_AREA_PK; otherwise the result
        // is empty.
        return queryAreaAssessTable(AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId(), areaInsIds);
    }

    /**
     * 结束考核活动的校验
     */
    public boolean checkEndAssessStatus(Long activityId) {
        // Returns isExistsInProgress from the evaluation object service for this activity
        // unchanged.
        return new ActivityEvaluationObjectDomainService().isExistsInProgress(activityId);
    }

    /**
     * 结束考核活动
     */
    public void endActivity(Long activityId) {
        // Loads the whole activity, marks it COMPLETED with the current time as enddate, and saves
        // it.
        DynamicObject activityDy = queryActivity(activityId);
        activityDy.set("activitystatus", ActivityStatusEnum.COMPLETED.getValue());
        activityDy.set("enddate", new Date());
        saveActivity(new DynamicObject[]{activityDy});
    }

    /**
     * 归档考核对象结果
     */
    public void fileActivity(DynamicObject[] dynamicObjects, Long activityId) {

        // The primary keys are collected only for the log line.
        List<Object> objIds = Arrays.stream(dynamicObjects).map(dy -> dy.getPkValue()).collect(Collectors.toList());
        LOGGER.info("AssessActivityDomainService.fileActivity,activityId:{},objIds:{}", activityId, objIds);
        // TX.required joins a running transaction or opens one; any exception marks it for
        // rollback and is rethrown, and finally always closes the handle, so the result save and
        // the status update commit or roll back together.
        TXHandle txHandle = TX.required();
        try {
            // 检查
            if (new ActivityEvaluationObjectDomainService().isExistsEvalObj(activityId)) {
                // 归档
                PerfResultDomainService PERF_RESULT_DOMAIN_SERVICE = new PerfResultDomainService();
                // Results are saved only when isExistsEvalObj holds for the activity; the status
                // update below runs either way.
                PERF_RESULT_DOMAIN_SERVICE.savePerfResult(dynamicObjects, activityId);
            }

            for (DynamicObject dynamicObject : dynamicObjects) {
                // "20" is the ressyncstatus value that the list-based fileActivity rejects as
                // already filed, so these objects cannot be filed twice.
                dynamicObject.set("ressyncstatus", "20");
            }
            // 保存
            new ActivityEvaluationObjectDomainService().saveEvaluationObject(dynamicObjects);
        } catch (Exception exp) {
            txHandle.markRollback();
            throw exp;
        } finally {
            txHandle.close();
        }
    }

    /**
     * Builds one activity for an execute scheme and year. Every exit returns a map with data,
     * success and errorCode; on failure data holds a message string in place of the initial empty
     * list, success is false and errorCode is "failed". Checks run in order: missing argument,
     * start after end, stopped scheme, and an existing activity for the same execute scheme and
     * year.
     */
    public Map<String, Object> genAssessActivity(Date year, Date start, Date end, Long executeSchemeId) {
        // 返回结果
        Map<String, Object> resultMap = new HashMap<>(16);
        List<Map<Object, Object>> data = new ArrayList<>(16);
        resultMap.put("data", data); // 错误信息由data承载；
        resultMap.put("success", true);
        resultMap.put("errorCode", "success");
        // 参数有效性检查
        if (year == null || start == null || end == null || executeSchemeId == null) {
            String errorMsg = ResManager.loadKDString("参数错误，生成考核活动失败。",
                    "AssessActivityDomainService_8", "opmc-epa-business");
            resultMap.put("data", errorMsg);
            resultMap.put("success", false);
            resultMap.put("errorCode", "failed");
            return resultMap;
        }
        // 开始时间不能晚于结束时间
        if (start.compareTo(end) > 0) {
            // Example: a start one day after the end makes compareTo positive and gives the same
            // parameter error as a missing argument.
            String errorMsg = ResManager.loadKDString("参数错误，生成考核活动失败。",
                    "AssessActivityDomainService_8", "opmc-epa-business");
            resultMap.put("data", errorMsg);
            resultMap.put("success", false);
            resultMap.put("errorCode", "failed");
            return resultMap;
        }

        // 有效性检查结束 ---------------

        int yearInt = HRDateTimeUtils.getYear(year); // 获取年份
        // The current user becomes the creator of the new activity.
        long currUserId = RequestContext.get().getCurrUserId();

        // 获取考核执行计划及其考核计划，已禁用的考核计划不允许生成活动
        DynamicObject executeSchemeDynObj = new ExecuteSchemeEntityService().loadSingle(executeSchemeId);
        // Loads the scheme that the execute scheme refers to, so its status can be checked before
        // anything is built.
        DynamicObject[] schemeDynObjArr =
                new SchemeBaseInfoDomainService().getSchemeArrBySchemeIdList(Collections.singletonList(executeSchemeDynObj.getLong("scheme.id")));
        // Schemes with schstatus "20" are gathered by name and block generation with the
        // disabled-scheme message.
        List<String> schemeStoppedNameList = Arrays.stream(schemeDynObjArr)
                .filter(schemeDynObj -> HRStringUtils.equals(schemeDynObj.getString("schstatus"), "20"))
                .map(schemeDynObj -> schemeDynObj.getString("name"))
                .collect(Collectors.toList());
        if (!schemeStoppedNameList.isEmpty()) {
            String schemeStoppedName = String.join(",", schemeStoppedNameList);
            String errorMsg = String.format(
                    ResManager.loadKDString("考核计划“%1$s”已禁用，不支持使用此考核计划生成考核活动。", "AssessActivityDomainService_9",
                            "opmc-epa-business"), schemeStoppedName);
            resultMap.put("data", errorMsg);
            resultMap.put("success", false);
            resultMap.put("errorCode", "failed");
            return resultMap;
        }
        // 根据执行计划ID查询考核活动（逻辑：当前选中的"考核执行计划"是否存在考核活动？）
        DynamicObject[] activityDynObjArr =
                queryActivityByExecuteSchemeIdList(Collections.singletonList(executeSchemeId),
                        year);
        // Activities already generated for this execute scheme in this year, keyed by execute
        // scheme id; later duplicates replace earlier ones.
        Map<Long, DynamicObject> executeSchemeActivityMap = Arrays.stream(activityDynObjArr).collect(
                Collectors.toMap(activityDynObj -> activityDynObj.getLong("executescheme.id"),
                        activityDynObj -> activityDynObj, (v1, v2) -> v2));
        // With a single execute scheme id this list can hold at most one name.
        List<String> existActivityExecuteSchemeList = new ArrayList<>(executeSchemeActivityMap.size());

        // 如果存在
        long executeId = executeSchemeDynObj.getLong("id");
        DynamicObject activityDynObj = executeSchemeActivityMap.get(executeId);
        if (activityDynObj != null) {
            existActivityExecuteSchemeList.add(executeSchemeDynObj.getString("name"));
        }

        // A match stops generation, so each execute scheme gets at most one activity per year
        // through this method.
        if (!existActivityExecuteSchemeList.isEmpty()) {
            String joinStr = String.join("、", existActivityExecuteSchemeList);
            String errorMsg = String.format(ResManager.loadKDString(
                            "考核执行计划“%s”已生成当前“考核周期”的考核活动，请检查后重试。", "AssessActivityDomainService_10",
                            "opmc-epa-business"),
                    joinStr);
            resultMap.put("data", errorMsg);
            resultMap.put("success", false);
            resultMap.put("errorCode", "failed");
            return resultMap;
        }

        // 获取一个编码用于生成活动
        String[] batchNumber = this.getBatchNumber(1);

        // 需要保存的活动数据
        DynamicObject[] needSaveActivityDynObjArr = new DynamicObject[1];
        // 结构：key周期标记id、value周期标记数据
        Map<Long, DynamicObject> timeTagIdDynObjMap =
                this.getTimeTagIdDynObjMap(Collections.singletonList(executeSchemeDynObj.getLong("timetag.id")));
        this.getWorkFlowDynObjMap(Collections.singletonList(executeSchemeDynObj.getLong("perfworkflow.id")));
        // 结构：key考核范围id、value考核组数据
        Map<Long, List<DynamicObject>> assessGroupIdMap =
                this.getAssessGroupIdDynObjMap(Collections.singletonList(executeSchemeDynObj.getLong("assessscope.id")));
        // 流程权限设置关联
        Map<Long, Long> passNodeMap = getPassNodeSettingValue(Collections.singletonList(executeSchemeDynObj.getLong("id")));
        // 结构：活动实体
        DynamicObject emptyAssessActivityDynObj =
                this.setEmptyAssessActivityByExecuteScheme(year, start, end, yearInt, batchNumber[0],
                        currUserId, timeTagIdDynObjMap, executeSchemeDynObj);
        // Adds one assgroupentry row for each assessment group of the execute scheme's scope.
        this.setAssessGroupEntry(assessGroupIdMap, executeSchemeDynObj, emptyAssessActivityDynObj);
        // 填入权限设置
        emptyAssessActivityDynObj.set("processpermsetting", passNodeMap.get(executeSchemeDynObj.getLong("id")));
        // Only one activity is built; the array form is what setActivityAndCopyFlow and
        // saveActivity take.
        needSaveActivityDynObjArr[0] = emptyAssessActivityDynObj;

        // 设置活动并复制流程
        ActivityPermissionUtils.setActivityAndCopyFlow(needSaveActivityDynObjArr);

        // 保存
        saveActivity(needSaveActivityDynObjArr);

        // On success the map keeps its initial values: an empty data list, true and "success".
        return resultMap;
    }

    // 获取执行计划对应的流程权限设置
    private Map<Long, Long> getPassNodeSettingValue(List<Long> excuteSchemeIds) {
        QFilter filter = new QFilter("excutescheme", "in", excuteSchemeIds);
        // Rows come newest first by createtime and the merge keeps the first value, so each
        // execute scheme maps to its newest setting. With no rows the map is empty and
        // genAssessActivity then sets processpermsetting to null.
        DynamicObject[] datas = BusinessDataServiceHelper.load("epa_processpermsetting", "id,excutescheme.id",
                new QFilter[]{filter}, "createtime desc");
        if (datas.length > 0) {
            return Arrays.stream(datas).collect(Collectors.toMap(setting -> setting.getLong("excutescheme.id"),
                    setting -> setting.getLong("id"), (key1, key2) -> key1, HashMap::new));
        }
        return new HashMap<>();
    }

    public DynamicObject[] queryWorkFlowArr(List<Long> workFlowIdList) {
        // Loads each workflow's entry rows with their node and isshow flag.
        return new PerfWorkFlowEntityService()
                .query("entryentity,entryentity.node,entryentity.isshow",
                        new QFilter("id", "in", workFlowIdList).toArray());
    }

    /**
     * 获取绩效流程数据
     */
    private Map<Long, DynamicObject> getWorkFlowDynObjMap(List<Long> workFlowIdList) {
        DynamicObject[] workFlowArr = this.queryWorkFlowArr(workFlowIdList);
        // Keyed by workflow id; a repeated id keeps the later object.
        return Arrays.stream(workFlowArr).collect(Collectors.toMap(
                workFlowDynObj -> workFlowDynObj.getLong("id"),
                workFlowDynObj -> workFlowDynObj, (v1, v2) -> v2));
    }

    /**
     * 获取周期标记数据
     */
    private Map<Long, DynamicObject> getTimeTagIdDynObjMap(List<Long> timeTagIdList) {
        DynamicObject[] timeTagArr = this.queryTimeTagArr(timeTagIdList);
        // Keyed by time tag id; setEmptyAssessActivityByExecuteScheme looks up the execute
        // scheme's tag here.
        return Arrays.stream(timeTagArr).collect(Collectors.toMap(
                timeTagDynObj -> timeTagDynObj.getLong("id"),
                timeTagDynObj -> timeTagDynObj, (v1, v2) -> v2));
    }

    /**
     * 设置空的活动实体
     */
    private DynamicObject setEmptyAssessActivityByExecuteScheme(Date year, Date start, Date end, int yearInt, String number,
                                                                long currUserId,
                                                                Map<Long, DynamicObject> timeTagIdDynObjMap,
                                                                DynamicObject executeSchemeDynObj) {
        // Fills a new, unsaved activity from the execute scheme; genAssessActivity saves it.
        DynamicObject emptyAssessActivityDynObj = genEmptyAssessActivityDynObj();
        emptyAssessActivityDynObj.set("year", year);
        emptyAssessActivityDynObj.set("executescheme", executeSchemeDynObj);
        emptyAssessActivityDynObj.set("scheme", executeSchemeDynObj.getLong("scheme.id"));
        // 周期：年份+周期标记名称
        long timeTagId = executeSchemeDynObj.getLong("timetag.id");
        DynamicObject timeTag = timeTagIdDynObjMap.get(timeTagId);
        // The period is yearInt followed directly by the loaded tag's name with no separator, and
        // the same text becomes periodname.
        String period = yearInt + timeTag.getString("name");
        // The name formats the year Date as four digits and takes the tag and scope names through
        // the execute scheme's references, not from the loaded tag map.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        // 活动名称：年份（yyyy）+周期标记名称+考核范围名称+考核活动
        String activityName = MessageFormat.format(
                ResManager.loadKDString("{0}{1}{2}考核活动", "AssessActivityDomainService_14",
                        "opmc-epa-business"),
                sdf.format(year), executeSchemeDynObj.getString("timetag.name"),
                executeSchemeDynObj.getString("assessscope.name"));

        emptyAssessActivityDynObj.set("period", period);
        emptyAssessActivityDynObj.set("periodname", period);
        emptyAssessActivityDynObj.set("name", activityName);
        emptyAssessActivityDynObj.set("number", number);
        // New activities start as TO_BE_EXECUTE with status "C" and enable "1".
        emptyAssessActivityDynObj.set("activitystatus",
                ActivityStatusEnum.TO_BE_EXECUTE.getValue());
        emptyAssessActivityDynObj.set("status", "C");
        emptyAssessActivityDynObj.set("enable", "1");
        emptyAssessActivityDynObj.set("creator", currUserId);
        emptyAssessActivityDynObj.set("periodstartdate", start);
        emptyAssessActivityDynObj.set("periodenddate", end);
        return emptyAssessActivityDynObj;
    }

    /**
     * 设置考核组数据
     */
    private void setAssessGroupEntry(Map<Long, List<DynamicObject>> assessGroupIdMap,
                                     DynamicObject executeSchemeDynObj, DynamicObject emptyAssessActivityDynObj) {
        DynamicObjectCollection assessGroupEntry =
                emptyAssessActivityDynObj.getDynamicObjectCollection("assgroupentry");
        long assessScopeId = executeSchemeDynObj.getLong("assessscope.id");
        // Groups are looked up by the execute scheme's scope id, matching the objectscope key of
        // getAssessGroupIdDynObjMap.
        List<DynamicObject> assessGroupList = assessGroupIdMap.get(assessScopeId);
        for (int j = 0; j < assessGroupList.size(); j++) {
            DynamicObject assessGroup = assessGroupList.get(j);
            DynamicObject newAssessGroup = assessGroupEntry.addNew();
            newAssessGroup.set("assgroup", assessGroup.getLong("id"));
            // seq starts at 0 and follows the order of the group query.
            newAssessGroup.set("seq", j);
        }
    }

    /**
     * 获取考核组数据
     */
    private Map<Long, List<DynamicObject>> getAssessGroupIdDynObjMap(List<Long> executeSchemeAssessGroupIdList) {
        DynamicObject[] assessGroupArr =
                new AssessGroupEntityService().queryListByScopeIdList(executeSchemeAssessGroupIdList);
        // Groups are bucketed by objectscope.id so setAssessGroupEntry can find them by assessment
        // scope id.
        return Arrays.stream(assessGroupArr).collect(Collectors.groupingBy(
                assessGroupDynObj -> assessGroupDynObj.getLong("objectscope.id")));
    }

    /**
     * 获取考核活动的考核计划创建人，无考核计划时取活动创建人
     */
    public Long queryActivitySchemeCreator(Long activityId) {
        // Only the id and the two creator fields are loaded.
        DynamicObject activity = new AssessActivityEntityService().queryOne("id, scheme.creator, creator", activityId);
        DynamicObject schemeDy = activity.getDynamicObject("scheme");
        // The scheme's creator takes precedence; the activity's own creator is used only when no
        // scheme is linked.
        if (schemeDy != null) {
            return schemeDy.getLong("creator.id");
        } else {
            return activity.getLong("creator");
        }
    }

    /**
     * 通过周期名称获取考核活动
     */
    public DynamicObject[] queryActivityByPeriod(String activityPeriod) {
        // Exact string match on period, such as the yearInt plus tag name text set by
        // setEmptyAssessActivityByExecuteScheme.
        return new AssessActivityEntityService()
                .query("id", new QFilter[]{new QFilter("period", "=", activityPeriod)});
    }

    /**
     * 获取活动对象的各个节点状态
     */
    public Map<Long, List<DynamicObject>> queryActRecordByActId(List<Long> actObjIds) {
        String selectProperties =
                "actevalobj, assessnode, nodestatus, nodeindex, endtime, activity, createtime";
        // Records of all given objects come from one query and are grouped by object id; an object
        // with no records is absent from the map.
        DynamicObject[] actRecords = new ActivityObjRecordEntityService().query(selectProperties,
                new QFilter[]{new QFilter("actevalobj", "in", actObjIds)});
        return Arrays.stream(actRecords)
                .collect(Collectors.groupingBy(actRecord -> actRecord.getLong("actevalobj")));
    }

    /**
     * 根据考核周期获取考核执行计划
     */
    public DynamicObjectCollection queryExecuteSchemeByPeriod(String assessYear) {
        return new AssessActivityEntityService().queryExecuteSchemeByPeriod(assessYear);
    }

    /**
     * 根据活动ID 拿到考核执行计划
     */
    public DynamicObject getExecuteSchemeById(Long id) {
        // Loads the full activity to read its execute scheme id, then loads that scheme by an id
        // filter.
        DynamicObject dynamicObject = new AssessActivityEntityService().loadSingle(id);
        QFilter schemeFilter = new QFilter("id", "=", dynamicObject.getLong("executescheme.id"));
        return new ExecuteSchemeEntityService().loadDynamicObject(new QFilter[]{schemeFilter});
    }

    /**
     * 根据考核计划id 拿数据
     */
    public DynamicObject getSchemeById(long schemeId) {
        return new AssessSchemeEntityService().loadSingle(schemeId);
    }

    /**
     * 生成空 考核活动对象
     */
    public DynamicObject genEmptyAssessActivityDynObj() {
        return new AssessActivityEntityService().generateEmptyDynamicObject();
    }

    /**
     * 获取活动的绩效流程
     */
    public DynamicObject queryPerfWorkFlow(Long activityId) {

        // Selects both the activity's own workflow and the one on its execute scheme, so the
        // fallback needs no second query.
        DynamicObject activity =
                new AssessActivityEntityService().queryOne("perfworkflow, executescheme.perfworkflow",
                        new QFilter[]{new QFilter("id", "=", activityId)});

        if (activity == null) {
            return null;
        }

        // 如果活动没有绩效流程，从考核执行计划获取；如果有，查询绩效流程实体；
        DynamicObject perfWorkFlow = activity.getDynamicObject("perfworkflow");
        // The activity's own workflow wins; the execute scheme's workflow is used only when the
        // activity has none.
        if (perfWorkFlow == null) {
            perfWorkFlow = activity.getDynamicObject("executescheme.perfworkflow");
        }

        if (perfWorkFlow == null) {
            return null;
        }
        // The result comes from a fresh query by primary key rather than the reference object read
        // above.
        return new PerfWorkFlowEntityService().queryOne(perfWorkFlow.getPkValue());
    }
    // 检查给定的执行计划是否已存在对应的活动
    public boolean isExistActivityByExecuteSchemeId(long executeSchemeId, Date year, long activityId) {
        return new AssessActivityEntityService().isExistActivityByExecuteSchemeId(executeSchemeId, year, activityId);
    }

    // 拿到相同考核执行计划的考核活动
    public DynamicObject[] queryActivityByExecuteSchemeIdList(List<Long> executeSchemeIdList, Date year) {
        return new AssessActivityEntityService().queryActivityByExecuteSchemeIdList(executeSchemeIdList, year);
    }

    public DynamicObject queryAssessFormByActId(Long activityId) {
        QFilter[] qFilters = {new QFilter("id", "=", activityId)};
        DynamicObject activityDy = new AssessActivityEntityService().queryOne("id, assessform", qFilters);
        // Null when no activity matches; otherwise the assessform reference as stored on the
        // activity.
        return ObjectUtils.isEmpty(activityDy) ? null : activityDy.getDynamicObject("assessform");
    }

    /**
     * 根据activityId 判断是否存在考核记录
     */
    public boolean checkSumRecord(Long activityId) {
        // Two-step check: first gather evaluation objects that have a record at the PERF_SUM node
        // of this activity, then ask whether any of them is not in Exited status.
        QFilter activityFilter = new QFilter("activity", "=", activityId);
        QFilter nodeFilter =
                new QFilter("assessnode", "=", NodeTabMapEnum.PERF_SUM.getNodeId());
        DynamicObject[] record = new ActivityObjRecordEntityService()
                .query("actevalobj", new QFilter[]{activityFilter, nodeFilter});
        List<Long> actObjIds =
                Arrays.stream(record).map(dy -> dy.getLong("actevalobj")).collect(Collectors.toList());
        // 判断是否存在考核记录
        QFilter idFilter = new QFilter("id", "in", actObjIds);
        // Exited objects are ignored, so the answer is true only when a record belongs to an
        // object still in another status.
        QFilter statusFilter = new QFilter("assessstaus", "!=", AssessStausEnum.Exited.getStatus());
        return new ActivityEvaluationObjectEntityService().isExists(new QFilter[]{idFilter, statusFilter});
    }

    public DynamicObject queryAssessFormByActivityId(Long activityId) {
        QFilter[] qFilters = { new QFilter("id", "=", activityId)};
        DynamicObject activityDy = new AssessActivityEntityService().queryOne("id, assessform.id", qFilters);
        // Loads only the form's score and weight control fields, using the form id read from the
        // activity.
        return new AssessFormEntityService().queryOne("id,evasumlimit,limitminratio,limitmaxratio,scorecalcway,numaccuracy,areaweightctrl,indweightctrl",
                activityDy.getLong("assessform.id"));
    }

    /**
     * 根据活动获取最大的节点Id
     */
    public Long getMaxNodeIdByActivity(long activityId) {
        // Stays 0 when the activity, its workflow or any visible entry is missing.
        Long maxNodeId = 0L;
        DynamicObject activityObj = new AssessActivityEntityService().queryOne("perfworkflow", activityId);

        if (activityObj != null) {
            long perfWorkflowId = activityObj.getLong("perfworkflow.id");
            DynamicObject perfWorkFlowDyn = new PerfWorkFlowEntityService().queryOne("entryentity,entryentity.node,entryentity.isshow", perfWorkflowId);
            if (perfWorkFlowDyn != null) {
                DynamicObjectCollection entryEntity = perfWorkFlowDyn.getDynamicObjectCollection("entryentity");
                // Takes the largest node.id among entries with isshow set. Example: visible nodes
                // 3 and 7 and a hidden node 9 give 7.
                maxNodeId = entryEntity.stream()
                        .filter(obj -> obj.getBoolean("isshow"))
                        .max(Comparator.comparing(obj -> obj.getLong("node.id")))
                        .map(obj -> obj.getLong("node.id"))
                        .orElse(0L);
            }
        }
        return maxNodeId;
    }

    /**
     * 拷贝绩效流程
     * @param perfWorkFlowDyn        原绩效流程数据
     * @param activityId         活动单据id
     */
    public DynamicObject copyWorkFlow(DynamicObject perfWorkFlowDyn, Long activityId) {
        // The new id is generated up front so the copy carries its final id before anything is
        // saved.
        Long id = ORM.create().genLongId("epa_perfworkflow");

        DynamicObject newPerfWorkFlow = new PerfWorkFlowEntityService().generateEmptyDynamicObject();

        // id and masterid are skipped so the copy does not reuse the source's keys; bsled is
        // skipped as well.
        final Set<String> ignoreKeys = new HashSet<String>(Arrays.asList(new String[] { "id", "masterid"}));

        ignoreKeys.add("bsled");

        HRDynamicObjectUtils.copy(perfWorkFlowDyn, newPerfWorkFlow, ignoreKeys);

        newPerfWorkFlow.set("id", id);

        LocalDateTime currentTime = LocalDateTime.now();
        // Seventeen-digit timestamp down to milliseconds, appended to make the copy's number
        // differ from the source's.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
        String currentTimeString = currentTime.format(formatter);

        String number = newPerfWorkFlow.getString("number") + currentTimeString;

        // Keeps the number within 50 characters. Example: a 40-character number plus the 17-digit
        // stamp makes 57, so the first 30 characters plus the stamp give 47.
        if (number.length() > 50) {
            number = number.substring(0, 30) + currentTimeString;
        }
        newPerfWorkFlow.set("number", number);

        // activityid ties the copy to the activity it was made for.
        newPerfWorkFlow.set("activityid", activityId);

        DynamicObjectCollection flowEntrys = newPerfWorkFlow.
                getDynamicObjectCollection("flowentry");

        DynamicObjectCollection showNodes = perfWorkFlowDyn.getDynamicObjectCollection("entryentity");
        // Node ids of visible source entries; flow entries pointing at other nodes are dropped
        // next.
        List<Long> nodes = showNodes.stream().filter(data -> data.getBoolean("isshow")).map(data -> data.getLong("node.id")).collect(Collectors.toList());

        //如果流程节点做了调整,去除不可用节点的流程
        flowEntrys.removeIf(e -> !e.getBoolean("isenable") || !nodes.contains(e.getLong("passnode")));

        // Disabled entries and entries on hidden nodes are gone by now. The remaining flow ids are
        // loaded only with publishstatus "20", and entries whose flow did not load are removed
        // next, so only those flows are copied.
        Set<Long> workflowIds = flowEntrys.stream().
                map(p -> p.getLong("flowid")).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", "in", workflowIds).and(new QFilter("publishstatus", "=", "20"));
        DynamicObject[] oldWorkflows = new WorkFlowEntityService().loadDynamicObjectArray(new QFilter[]{qFilter});
        Set<Long> copyFlowIds = Arrays.stream(oldWorkflows).map(e -> e.getLong("id")).collect(Collectors.toSet());
        //如果流程已作废,去除不可用流程
        flowEntrys.removeIf(e -> !copyFlowIds.contains(e.getLong("flowid")));

        // Passes the copy with its filtered entries and the loaded workflows on to be duplicated
        // and saved.
        savePerfWorkFlow(newPerfWorkFlow, flowEntrys, oldWorkflows);
        return newPerfWorkFlow;
    }

    /**
     * Same copy as copyWorkFlow with two differences: the stamp has no milliseconds, so a
     * 40-character number plus 14 digits makes 54 and becomes 30 plus 14, or 44; and entries whose
     * flow was not loaded by the publishstatus filter are not removed.
     */
    public DynamicObject copyActivityWorkFlow(DynamicObject perfWorkFlowDyn, Long activityId) {
        Long id = ORM.create().genLongId("epa_perfworkflow");

        DynamicObject newPerfWorkFlow = new PerfWorkFlowEntityService().generateEmptyDynamicObject();

        final Set<String> ignoreKeys = new HashSet<String>(Arrays.asList(new String[] { "id", "masterid"}));

        ignoreKeys.add("bsled");

        HRDynamicObjectUtils.copy(perfWorkFlowDyn, newPerfWorkFlow, ignoreKeys);

        newPerfWorkFlow.set("id", id);

        LocalDateTime currentTime = LocalDateTime.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        String currentTimeString = currentTime.format(formatter);

        String number = newPerfWorkFlow.getString("number") + currentTimeString;

        if (number.length() > 50) {
            number = number.substring(0, 30) + currentTimeString;
        }

        newPerfWorkFlow.set("number", number);

        newPerfWorkFlow.set("activityid", activityId);

        DynamicObjectCollection flowEntrys = newPerfWorkFlow
                .getDynamicObjectCollection("flowentry");

        DynamicObjectCollection showNodes = perfWorkFlowDyn.getDynamicObjectCollection("entryentity");
        List<Long> nodes = showNodes.stream().filter(data -> data.getBoolean("isshow")).map(data -> data.getLong("node.id")).collect(Collectors.toList());

        //如果流程节点做了调整,去除不可用节点的流程
        flowEntrys.removeIf(e -> !e.getBoolean("isenable") || !nodes.contains(e.getLong("passnode")));

        Set<Long> workflowIds = flowEntrys.stream().
                map(p -> p.getLong("flowid")).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", "in", workflowIds).and(new QFilter("publishstatus", "=", "20"));
        DynamicObject[] oldWorkflows = new WorkFlowEntityService().loadDynamicObjectArray(new QFilter[]{qFilter});

        savePerfWorkFlow(newPerfWorkFlow, flowEntrys, oldWorkflows);
        return newPerfWorkFlow;
    }

    private void savePerfWorkFlow(DynamicObject newPerfWorkFlow, DynamicObjectCollection flowEntrys, DynamicObject[] oldWorkflows) {
        // Stays empty when no workflow was loaded; then only the perf workflow itself is saved.
        List<Long> procIds = new ArrayList<>(10);
        if (oldWorkflows.length > 0) {
            //copy流程定义
            procIds = Arrays.stream(oldWorkflows).map(p -> p.getDynamicObjectCollection("entryentity").stream().
                    map(q -> q.getLong("flowdefproc")).collect(Collectors.toList()))
                    .reduce((a, b) -> {
                        // reduce concatenates by adding each list into the first, and get() is
                        // safe because the length check ensures at least one workflow.
                        a.addAll(b);
                        return a;
                    }).get();
            DynamicObject[] oldFlowDefs = new FlowDefProcDomainService().getFlowDefProc(procIds);
            // One new definition id is reserved per loaded definition, and copyFlowDefs hands them
            // out by position.
            long[] oldDefIds = ORM.create().genLongIds("pbs_flowdefproc", oldFlowDefs.length);
            // Definitions are saved before the workflows that point at them through flowdefproc.
            new FlowDefProcEntityService().save(copyFlowDefs(oldFlowDefs, oldDefIds));
            // Pairs old and new definition ids by position, the same order in which copyFlowDefs
            // assigned them.
            Map<Long, Long> oldNewDefIdMap = new HashMap<Long, Long>(oldFlowDefs.length);
            int k = 0;
            for (DynamicObject oldFlowDef : oldFlowDefs) {
                oldNewDefIdMap.put(oldFlowDef.getLong("id"), oldDefIds[k++]);
            }

            //copy流程
            long[] newFlowIds = ORM.create().genLongIds("pbs_workflow", oldWorkflows.length);

            // Each copied workflow entry gets its new definition id through the map built above.
            DynamicObject[] pbsWorkflowDyns = copyWorkFlows(oldWorkflows, newFlowIds, oldNewDefIdMap);

            new WorkFlowEntityService().save(pbsWorkflowDyns);

            // Old flow id to new flow id by position, matching the order in which copyWorkFlows
            // assigned the ids.
            Map<Long, Long> oldNewFlowIdMap = new HashMap<Long, Long>(oldWorkflows.length);
            int i = 0;

            for (DynamicObject oldWorkFlow : oldWorkflows) {
                oldNewFlowIdMap.put(oldWorkFlow.getLong("id"), newFlowIds[i++]);
            }
            //更新计划单绩效流程分录缓存和流程ID
            updateWorkFlowEntryCache(flowEntrys, oldNewFlowIdMap);
        }
        //保存绩效流程计划单
        new PerfWorkFlowEntityService().save(new DynamicObject[]{newPerfWorkFlow});
    }

    /**
     * The i-th definition gets defIds[i]; every other field is copied from the source definition.
     */
    protected static DynamicObject[] copyFlowDefs(DynamicObject[] flowDefProc, long[] defIds) {
        DynamicObject[] newFlowDefs = new DynamicObject[flowDefProc.length];

        FlowDefProcEntityService flowDefProcEntityService = new FlowDefProcEntityService();
        int i = 0;
        for (DynamicObject oldFlowDef : flowDefProc) {
            DynamicObject newFlowDef = flowDefProcEntityService.generateEmptyDynamicObject();
            // 不参与拷贝的字段
            Set<String> ignoreKeys = new HashSet<String>(Collections.singletonList("id"));
            HRDynamicObjectUtils.copy(oldFlowDef, newFlowDef, ignoreKeys);
            long id = defIds[i];
            newFlowDef.set("id", id);
            newFlowDefs[i] = newFlowDef;
            i++;
        }
        return newFlowDefs;
    }

    /**
     * 复制绩效流程
     */
    public DynamicObject[] copyWorkFlows(DynamicObject[] workflows, long[] flowIds, Map<Long, Long> oldNewDefIdMap) {
        // One entry id is reserved for every entry across all workflows, and the counter walks
        // down. Example: workflows with 2 and 3 entries reserve 5 ids; the first takes ids[4] and
        // ids[3], the second ids[2], ids[1] and ids[0], so no two entries share an id.
        int flowEntrySize = Arrays.stream(workflows).mapToInt(p -> p.getDynamicObjectCollection("entryentity").size()).sum();
        long[] flowEntryIds = DBServiceHelper.genLongIds("t_pbs_workflowentry", flowEntrySize);
        DynamicObject[] newWorkflows = new DynamicObject[workflows.length];
        WorkFlowEntityService workFlowEntityService = new WorkFlowEntityService();
        int i = 0;
        for (DynamicObject oldWorkFlow : workflows) {
            DynamicObject newWorkflow = workFlowEntityService.generateEmptyDynamicObject();
            // 不参与拷贝的字段
            final Set<String> ignoreKeys = new HashSet<String>(Arrays.asList(new String[]{"id", "masterid", "sourcevid"}));
            HRDynamicObjectUtils.copy(oldWorkFlow, newWorkflow, ignoreKeys);
            newWorkflows[i] = newWorkflow;
            long id = flowIds[i];
            newWorkflow.set("id", id);
            newWorkflow.set("sourceflowid", oldWorkFlow.getLong("id"));
            for (DynamicObject aFlowEntry : newWorkflow.getDynamicObjectCollection("entryentity")) {
                flowEntrySize--;
                aFlowEntry.set("id", flowEntryIds[flowEntrySize]);
                // The definition reference is replaced by the copied definition's id; a definition
                // missing from the map becomes null.
                aFlowEntry.set("flowdefproc", oldNewDefIdMap.get(aFlowEntry.getLong("flowdefproc")));
            }
            i++;
        }
        return newWorkflows;
    }

    /**
     * 使用新旧流程ID映射，更新流程分录的流程ID、来源ID，并重设分录ID
     */
    protected static void updateWorkFlowEntryCache(DynamicObjectCollection flowEntrys, Map<Long, Long> oldNewFlowIdMap) {
        int i = 0;
        // Fresh ids for every remaining perf workflow entry, one per entry in collection order.
        long[] newPerfFlowEntryIds = DBServiceHelper.genLongIds("t_epa_perfworklowentry",
                flowEntrys.size());
        for (DynamicObject entry : flowEntrys) {
            Long newFlowId = oldNewFlowIdMap.get(entry.getLong("flowid"));
            // sourceentryid keeps the old flow id before flowid is switched to the copied
            // workflow's id.
            entry.set("sourceentryid", entry.getLong("flowid"));
            entry.set("flowid", newFlowId);
            long newPerfFlowEntryId = newPerfFlowEntryIds[i++];
            entry.set("id", newPerfFlowEntryId);
        }
    }

    /**
     * 删除对应的考核表实例
     *
     * @param areaReg    考核表区域
     * @param instanceId 实例id
     */
    public void deleteAssessTable(DynamicObject areaReg, long instanceId) {
        // An empty area registration means there is nothing to delete.
        if (ObjectUtils.isEmpty(areaReg)) {
            return;
        }
        Long areaRegId = areaReg.getLong("id");
        // Only the general, plus/minus and attachment kinds are matched; any other area id, the
        // custom one included, deletes nothing.
        if (areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
            new GenAreaInstanceEntityService().deleteOne(instanceId);
        } else if (areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
            new AddSubAreaInsEntityService().deleteOne(instanceId);
        } else if (areaRegId.equals(AssessRuleConstants.ATTACH_AREA_PK)) {
            new AttachAreaInsEntityService().deleteOne(instanceId);
        }
    }

    /**
     * Copies the permission set processpermsetting for an activity, binds it to the copied
     * workflow and form, and rewires each per-node row to the copied flows, flow node definitions
     * and area configs. The new id is generated before the copy is saved and returned.
     */
    public Long copyDynamicpermission(Long processpermsetting, DynamicObject copyWorkFlow,
                                      DynamicObject copyAssessForm, Long assessFormId) {
        DynamicObject permDyn = dynamixcPermitService.queryOne(processpermsetting);
        Long id = ORM.create().genLongId("epa_dynamicpermission");
        DynamicObject activityPermDyn = dynamixcPermitService.generateEmptyDynamicObject();
        // The assessform and perfworkflow references are excluded from the copy because they are
        // set to the copies below.
        final Set<String> ignoreKeys = new HashSet<String>(Arrays.asList(new String[] {
                "id", "masterid"}));
        ignoreKeys.add("assessform");
        ignoreKeys.add("perfworkflow");
        HRDynamicObjectUtils.copy(permDyn, activityPermDyn, ignoreKeys);
        DynamicObjectCollection flowentries = copyWorkFlow.getDynamicObjectCollection("flowentry");
        // 构建映射：key sourceentryid 对应 flowEntry
        Map<Long, DynamicObject> flowEntryMap = flowentries.stream()
                .collect(Collectors.toMap(k -> k.getLong("sourceentryid"), v -> v, (v1, v2) -> v2));
        DynamicObjectCollection perconfigentries =
                activityPermDyn.getDynamicObjectCollection("perconfigentry");
        activityPermDyn.set("assessform", copyAssessForm);
        activityPermDyn.set("perfworkflow", copyWorkFlow);
        // Every copy made here gets bindtype "2".
        activityPermDyn.set("bindtype", "2");

        Map<Long, Long> assessFormRelation = new HashMap<>(); // 考核表关系 key：原 value：新
        // The relation map is filled only when a copied form exists and assessFormId is non-zero;
        // rows with source 0 are skipped.
        if (!(copyAssessForm == null || assessFormId == 0L)) {
            DynamicObjectCollection areaConfEntries =
                    copyAssessForm.getDynamicObjectCollection("areaconfentry");
            for (DynamicObject areaConfEntry : areaConfEntries) {
                long sourceId = areaConfEntry.getLong("source");
                if (sourceId != 0L) {
                    assessFormRelation.put(sourceId, areaConfEntry.getLong("areaconf"));
                }
            }
        }

        FlowDefNodeEntityService flowDefNodeEntityService = new FlowDefNodeEntityService();
        Set<Long> allFlowVIds = new HashSet<>();
        // First pass: for rows at SET_INDICATOR or EVALUATE_PERF, collect the old flow id and,
        // when known, the new one, so all node definitions load in one batch.
        for (int i = 0; i < perconfigentries.size(); i++) {
            DynamicObject entry = perconfigentries.get(i);
            long passNodeId = entry.getLong("passnodeid");
            if (passNodeId == PassNodeConstants.SET_INDICATOR.longValue()
                    || passNodeId == PassNodeConstants.EVALUATE_PERF.longValue()) {
                // 获取老数据的工作流Id
                Long flowVId = entry.getLong("flowvid");
                allFlowVIds.add(flowVId);
                // 拿到老数据、新数据的工作流Id，节点对比
                if (flowEntryMap.containsKey(flowVId)) {
                    Long newFlowVid = flowEntryMap.get(flowVId).getLong("flowid");
                    allFlowVIds.add(newFlowVid);
                }
            }
        }
        // 拿到所有的相关流程节点
        Map<Long, DynamicObjectCollection> nodeDefCache =
                flowDefNodeEntityService.batchGetAllNodeDefByWorkflowIds(allFlowVIds);
        // 构建老数据节点、新数据节点映射。key 老 Id，value 新 Id
        Map<Long, Long> nodeDefRelation = new HashMap<>();
        // Nodes are matched by nodename between each old and new flow. If a new flow has two nodes
        // with the same name the later id wins, and old nodes without a match get no entry.
        for (Map.Entry<Long, DynamicObject> flowEntry : flowEntryMap.entrySet()) {
            Long oldFlowVid = flowEntry.getKey();
            Long newFlowVid = flowEntry.getValue().getLong("flowid");
            DynamicObjectCollection oldNodes = nodeDefCache.get(oldFlowVid);
            DynamicObjectCollection newNodes = nodeDefCache.get(newFlowVid);
            // A flow pair missing from the node cache contributes no mappings.
            if (oldNodes == null || newNodes == null) {
                continue;
            }
            Map<String, Long> nameToNewId = new HashMap<>(newNodes.size());
            for (DynamicObject n : newNodes) {
                nameToNewId.put(n.getString("nodename"), n.getLong("id"));
            }
            for (DynamicObject n : oldNodes) {
                Long matched = nameToNewId.get(n.getString("nodename"));
                if (matched != null) {
                    nodeDefRelation.put(n.getLong("id"), matched);
                }
            }
        }

        // Jackson parses mainconfiguration into a map; fastjson writes it back below.
        ObjectMapper mapper = new ObjectMapper();

        try {
            List<DynamicObject> toRemove = new ArrayList<>(); // 需要删除的孤儿数据
            // Second pass over the rows; removals are collected and applied after the loop so the
            // index-based iteration is not shifted.
            for (int i = 0; i < perconfigentries.size(); i++) {
                DynamicObject perconfigentry = perconfigentries.get(i);
                String mainconfiguration = perconfigentry.getString("mainconfiguration");
                Map<String, Object> mainconfigurationMap =
                        mapper.readValue(mainconfiguration, Map.class);
                if (perconfigentry.getLong("passnodeid") == PassNodeConstants.SET_INDICATOR.longValue()
                        || perconfigentry.getLong("passnodeid") == PassNodeConstants.EVALUATE_PERF.longValue()) {
                    DynamicObject newFlowEntry = flowEntryMap.get(perconfigentry.getLong("flowvid"));
                    // A node row whose old flow has no copied entry is dropped from the copy.
                    if (newFlowEntry == null) {
                        // 找不到对应的新流程，删除这条数据，跳过后续处理
                        toRemove.add(perconfigentry);
                        continue;
                    }
                    // 有效数据
                    Long newFlowVid = newFlowEntry.getLong("flowid");
                    perconfigentry.set("flowvid", newFlowVid);
                    // The node definition id becomes the one matched by name, or null when no name
                    // matched.
                    perconfigentry.set("flowdefnodeid", nodeDefRelation.get(perconfigentry.getLong("flowdefnodeid")));
                }
                // 分配控制区域与考核表的实例关系
                if (!(mainconfigurationMap.get("areapageInsId") == null)) {
                    // 区域id
                    Object value = mainconfigurationMap.get("areapageId");
                    // Jackson returns Integer for numbers that fit and Long otherwise, so both
                    // cases are converted to long.
                    long areapageId = (value instanceof Integer) ? ((Integer) value).longValue() : (Long) value;
                    // Employee info and result areas always point at the copied form's own config
                    // ids, whether or not area relations exist.
                    if (areapageId == EMP_CONFAREA) { // 员工信息区域
                        mainconfigurationMap.put("areapageInsId", copyAssessForm.getLong("empinfoconf"));
                    } else if (areapageId == SUM_CONFAREA) { // 结果区域
                        mainconfigurationMap.put("areapageInsId", copyAssessForm.getLong("sumconf"));
                    } else { // 其他区域
                        // Other areas are remapped only when relations exist; otherwise
                        // areapageInsId keeps its old value.
                        if (!assessFormRelation.isEmpty()) { // 存在复制的区域配置
                            if (areapageId == MP_CONFAREA) {
                                mainconfigurationMap.put("areapageInsId", MP_CONFAREA);
                                mainconfigurationMap.put("areapageId", MP_CONFAREA);
                            } else {
                                // Looks up the copied config id for the old instance id in the
                                // source-to-new relation built from areaconfentry.
                                mainconfigurationMap.put("areapageInsId", assessFormRelation.get(mainconfigurationMap.get("areapageInsId")));
                            }
                        }
                    }

                    // JSON is rewritten only for rows that carry an areapageInsId; other rows keep
                    // their original text.
                    perconfigentry.set("mainconfiguration", JSON.toJSONString(mainconfigurationMap));
                }
            }
            // 清理孤儿数据
            if (!toRemove.isEmpty()) {
                perconfigentries.removeAll(toRemove);
            }
        } catch (JsonProcessingException e) {
            // A parse failure is logged and turned into a KDBizException, so no copy is saved.
            LOGGER.error("update dynamicpermission failed " + e);
            throw new KDBizException(ResManager.loadKDString("更新动态权限失败", "AssessActivityDomainService_1",
                    "opmc-epa-formplugin"));
        }
        // The pre-generated id is set just before the save and is the value returned.
        activityPermDyn.set("id", id);
        SaveServiceHelper.save(new DynamicObject[] {activityPermDyn});
        return id;
    }

    /**
     * 拷贝考核表模板
     */
    public DynamicObject copyAssessForm(Long assessFormId, Long activityId) {
        // A null or zero form id returns null without loading anything.
        if (assessFormId == null || assessFormId == 0) {
            return null;
        }
        // 先生成空的实体
        DynamicObject newAessessForm = new AssessFormEntityService().generateEmptyDynamicObject();
        // 生成主键Id
        Long id = ORM.create().genLongId("epa_assessform");
        // 获取老数据
        DynamicObject oldassessForm = new AssessFormEntityService().loadSingle(assessFormId);
        // 拷贝忽略属性
        final Set<String> ignoreKeys =
                new HashSet<String>(Arrays.asList(new String[] {"id", "masterid"}));

        // bsled is skipped along with the keys, as in the workflow copies.
        ignoreKeys.add("bsled");
        HRDynamicObjectUtils.copy(oldassessForm, newAessessForm, ignoreKeys);
        newAessessForm.set("id", id);

        LocalDateTime currentTime = LocalDateTime.now();
        // Fourteen-digit timestamp appended to keep the copy's number apart from the source's.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        String currentTimeString = currentTime.format(formatter);

        String number = newAessessForm.getString("number") + currentTimeString;

        // Same truncation as the workflow copy: a 40-character number plus 14 digits makes 54 and
        // becomes 30 plus 14, or 44.
        if (number.length() > 50) {
            number = number.substring(0, 30) + currentTimeString;
        }

        newAessessForm.set("number", number);

        // Ties the copied form to the activity.
        newAessessForm.set("activity", activityId);

        // 对区域配置重新分配区域的ID 生成复制新的区域配置集合
        DynamicObjectCollection areaConfEntryColl = new DynamicObjectCollection();
        DynamicObjectCollection oldareaConfEntryColl =
                oldassessForm.getDynamicObjectCollection("areaconfentry");

        // 获取四种类型的区域配置ID，根据区域注册的类的不同，分别拷贝
        Map<Long, Integer> normalAreaIdAndSeqMap = new HashMap<>(16); // 一般区域在区域配置中的id：序号
        Map<Long, Integer> plusAreaIdAndSeqMap = new HashMap<>(16); // 加减区域在区域配置中的id：序号
        Map<Long, Integer> customAreaIdAndSeqMap = new HashMap<>(16); // 自定义区域在区域配置中的id：序号
        Map<Long, Integer> attchAreaIdAndSeqMap = new HashMap<>(16); // 附件区域在区域配置中的id：序号
        // 区域配置：区域注册
        Map<Long, DynamicObject> arearegMap = new HashMap<>(16);
        // Each row goes by areareg.number into one of four maps from areaconf id to original row
        // index, and every row goes into arearegMap. Rows with any other number are not copied
        // into the new collection.
        for (int seq = 0; seq < oldareaConfEntryColl.size(); seq++) {
            DynamicObject areaConfDynObj = oldareaConfEntryColl.get(seq);
            String areaRegNumber = areaConfDynObj.getString("areareg.number");
            if ("epa_normindctrarea".equals(areaRegNumber)) {
                normalAreaIdAndSeqMap.put(areaConfDynObj.getLong("areaconf"), seq);
            } else if ("epa_plusminusarea".equals(areaRegNumber)) {
                plusAreaIdAndSeqMap.put(areaConfDynObj.getLong("areaconf"), seq);
            } else if ("epa_customarea".equals(areaRegNumber)) {
                customAreaIdAndSeqMap.put(areaConfDynObj.getLong("areaconf"), seq);
            } else if ("epa_attacharea".equals(areaRegNumber)) {
                attchAreaIdAndSeqMap.put(areaConfDynObj.getLong("areaconf"), seq);
            }
            arearegMap.put(areaConfDynObj.getLong("areaconf"),
                    areaConfDynObj.getDynamicObject("areareg"));
        }

        // 拷贝一般、加减、自建、附件区域
        copyNormalArea(areaConfEntryColl, normalAreaIdAndSeqMap, arearegMap, "epa_normalconf"); // 一般
        // Copies are added kind by kind; each new row's seq is its original index plus 1, whatever
        // position it takes in the collection.
        copyPlusArea(areaConfEntryColl, plusAreaIdAndSeqMap, arearegMap, "epa_plusminusconf"); // 加减
        copyCustomArea(areaConfEntryColl, customAreaIdAndSeqMap, arearegMap, "epa_customareaconf"); // 自建
        copyAttchArea(areaConfEntryColl, attchAreaIdAndSeqMap, arearegMap, "epa_attachconf"); // 附件
        // The copied rows replace the areaconfentry collection that HRDynamicObjectUtils.copy
        // brought over.
        newAessessForm.set("areaconfentry", areaConfEntryColl);

        // Result and employee info configs are duplicated after the areas; each rewrites the
        // form's reference to its copy before the form is saved.
        copySumConfArea(newAessessForm);

        // 复制员工信息区域的配置
        copyEmpConfArea(newAessessForm);
        new AssessFormEntityService().saveOne(newAessessForm);

        return newAessessForm;

    }

    /**
     * 拷贝区域配置：加减区域
     */
    private void copyPlusArea(DynamicObjectCollection areaConfEntryColl, Map<Long, Integer> normalAreaIdAndSeqMap,
                              Map<Long, DynamicObject> normalArearegMap, String entryNumber) {
        // The four area copy helpers differ only in the config entity they pass to saveEntryData.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entryNumber);
        saveEntryData(areaConfEntryColl, normalAreaIdAndSeqMap, normalArearegMap, serviceHelper);
    }

    /**
     * 拷贝区域配置：附件区域
     */
    private void copyAttchArea(DynamicObjectCollection areaConfEntryColl, Map<Long, Integer> normalAreaIdAndSeqMap,
                               Map<Long, DynamicObject> normalArearegMap, String entryNumber) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entryNumber);
        saveEntryData(areaConfEntryColl, normalAreaIdAndSeqMap, normalArearegMap, serviceHelper);
    }

    /**
     * 拷贝区域配置：自定义区域
     */
    private void copyCustomArea(DynamicObjectCollection areaConfEntryColl, Map<Long, Integer> normalAreaIdAndSeqMap,
                                Map<Long, DynamicObject> normalArearegMap, String entryNumber) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entryNumber);
        saveEntryData(areaConfEntryColl, normalAreaIdAndSeqMap, normalArearegMap, serviceHelper);
    }

    /**
     * 拷贝区域配置：一般区域
     */
    private void copyNormalArea(DynamicObjectCollection areaConfEntryColl, Map<Long, Integer> normalAreaIdAndSeqMap,
                                Map<Long, DynamicObject> normalArearegMap, String entryNumber) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entryNumber);
        saveEntryData(areaConfEntryColl, normalAreaIdAndSeqMap, normalArearegMap, serviceHelper);
    }

    /**
     * Duplicates every config listed in the id map into the same entity with new ids, saves them
     * in one batch, and adds one areaconfentry row per saved copy that records the old id as
     * source, the new id as areaconf, the original order and the area registration.
     */
    private void saveEntryData(DynamicObjectCollection areaConfEntryColl, Map<Long, Integer> normalAreaIdAndSeqMap,
                               Map<Long, DynamicObject> normalArearegMap, HRBaseServiceHelper serviceHelper) {
        // 获取原始的区域配置数据
        DynamicObject[] areaFieldDynObjArr = serviceHelper.loadDynamicObjectArray(
                new QFilter[] {new QFilter("id", "in", normalAreaIdAndSeqMap.keySet())});
        // 新ID与老数据ID的映射、老ID与新区域配置实体的映射
        Map<Long, Long> areaConfIdMap = new HashMap<>(16);
        Map<Long, DynamicObject> areaConfIdAndDynObjMap = new HashMap<>(16);
        // 统一生成ID
        long[] normalAreaIdArr = DB.genGlobalLongIds(areaFieldDynObjArr.length);
        for (int i = 0; i < areaFieldDynObjArr.length; i++) {
            DynamicObject areaFieldDynObj = areaFieldDynObjArr[i];
            DynamicObject emptyDynamicObject = serviceHelper.generateEmptyDynamicObject();
            Set<String> ignoreCopyFieldSet = new HashSet<>(4);
            ignoreCopyFieldSet.add("id");
            HRDynamicObjectUtils.copy(areaFieldDynObj, emptyDynamicObject, ignoreCopyFieldSet);
            // 重置id
            emptyDynamicObject.set("id", normalAreaIdArr[i]);
            // 维护一个新id与老数据id的映射关系，方便记录新的分录数据的id
            areaConfIdMap.put(emptyDynamicObject.getLong("id"), areaFieldDynObj.getLong("id"));
            // Old id to new object; the map's values are what gets saved.
            areaConfIdAndDynObjMap.put(areaFieldDynObj.getLong("id"), emptyDynamicObject);
        }
        // 批量保存新的区域配置
        Object[] saveIdArr =
                serviceHelper.save(areaConfIdAndDynObjMap.values().toArray(new DynamicObject[0]));
        // Each saved object is cast back to DynamicObject, and its id finds the old config id
        // through areaConfIdMap.
        for (Object savedAreaConfDynObj : saveIdArr) { // 拼凑区域配置的分录数据
            DynamicObject entrydyn =
                    new AssessFormEntityService().generateEmptyEntryDynamicObject("areaconfentry");
            DynamicObject dynObj = (DynamicObject) savedAreaConfDynObj;
            Long oldAreaConfId = areaConfIdMap.get((dynObj.getLong("id"))); // 获取对应老的配置id
            Integer seq = normalAreaIdAndSeqMap.get(oldAreaConfId);
            entrydyn.set("source", oldAreaConfId);
            entrydyn.set("areaconf", dynObj.getLong("id")); // 记录新的配置ID
            // seq is the original row index plus 1; a config found at index 2 of the source form
            // gets seq 3.
            entrydyn.set("seq", seq + 1);
            entrydyn.set("areareg", normalArearegMap.get(oldAreaConfId));
            areaConfEntryColl.add(entrydyn);
        }
    }

    /**
     * 拷贝结果区域的配置
     */
    private void copySumConfArea(DynamicObject newAessessForm) {
        // 复制结果区域的配置
        HRBaseServiceHelper sumServiceHelper = new HRBaseServiceHelper("epa_sumconf");
        // The copied form still carries the source's sumconf id at this point, so the source
        // result config is what gets loaded.
        long sumConfId = newAessessForm.getLong("sumconf");
        // 获取数据
        DynamicObject sumConfDynObj = sumServiceHelper.loadSingle(sumConfId);
        DynamicObject emptySumConfDynObj = sumServiceHelper.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(sumConfDynObj, emptySumConfDynObj);
        Object sumPerfLevelObj = newAessessForm.get("sumperflevel");

        // 如果绩效等级为空,删除配置中的对应字段
        if (sumPerfLevelObj == null) {
            DynamicObjectCollection entryColl = emptySumConfDynObj.getDynamicObjectCollection("entryentity");
            // With no sumperflevel on the form, entries whose areafield.id equals the fixed id in
            // the code are dropped from the copy.
            entryColl.removeIf(next -> next.getLong("areafield.id") == 1539882034862772224L);
        }

        Object savedSumConfDynObj = sumServiceHelper.saveOne(emptySumConfDynObj);
        // The form's sumconf now points at the saved copy instead of the source config.
        newAessessForm.set("sumconf", ((DynamicObject) savedSumConfDynObj).getLong("id"));
    }

    /**
     * 拷贝员工信息区域的配置
     */
    private void copyEmpConfArea(DynamicObject newAessessForm) {
        // 复制员工信息区域的配置
        HRBaseServiceHelper sumServiceHelper = new HRBaseServiceHelper("epa_empinfoconf");
        long empConfId = newAessessForm.getLong("empinfoconf");
        // 获取数据
        DynamicObject empConfDynObj = sumServiceHelper.loadSingle(empConfId);
        DynamicObject emptyEmpConfDynObj = sumServiceHelper.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(empConfDynObj, emptyEmpConfDynObj);
        Object savedSumConfDynObj = sumServiceHelper.saveOne(emptyEmpConfDynObj);
        // The form's empinfoconf now points at the saved copy of the employee info config.
        newAessessForm.set("empinfoconf", ((DynamicObject) savedSumConfDynObj).getLong("id"));
    }

    /**
     * 根据模板id找到对应模板数据
     */
    public DynamicObject loadAssessFrom(Object pk) {
        return new AssessFormEntityService().loadSingle(pk);
    }

    public Map<Long, DynamicObject> getAssessFromByActivityIds(List<Long> ids) {
        DynamicObject[] dynamicObjects =
                new AssessActivityEntityService().queryAssessFormByActivity(ids);
        // Maps activity id to its assessform reference; a repeated id keeps the later one.
        return Arrays.stream(dynamicObjects)
                .collect(Collectors.toMap(dyx -> dyx.getLong("id"),
                        dyx -> dyx.getDynamicObject("assessform"), (v1, v2) -> v2));
    }

    /**
     * 拿到考核活动绑定的考核模板中的区域配置
     */
    public Map<Long, Map<Long, Long>> queryAssessFormByActIds(List<Long> activitySubDynGroupIds) {
        // For each activity, maps source area config id to copied area config id using the form
        // rows with a non-zero source, which are rows saveEntryData wrote during copyAssessForm.
        QFilter[] qFilters = {new QFilter("id", "in", activitySubDynGroupIds)};
        // 活动对应的模板
        DynamicObject[] activities = new AssessActivityEntityService().queryOriginalArray("id,assessform", qFilters);
        List<Long> assessformIds = Arrays.stream(activities).map(dyx -> dyx.getLong("assessform")).collect(Collectors.toList());
        // 活动ID 模板ID
        Map<Long, Long> actFormMap = Arrays.stream(activities).collect(Collectors.toMap(act1 -> act1.getLong("id"),
                act2 -> act2.getLong("assessform"), (act1, act2) -> act1));
        // Rows with source 0 are filtered out, so forms that were never copied contribute no
        // mappings.
        QFilter qFilter = new QFilter("areaconfentry.source", "!=", 0).and(new QFilter("id", "in", assessformIds));
        DynamicObject[] assessForm = new AssessFormEntityService().queryOriginalArray("id, areaconfentry.areaconf, areaconfentry.source", new QFilter[]{qFilter});
        Map<Long, List<DynamicObject>> formAreaMap =
                Arrays.stream(assessForm).collect(Collectors.groupingBy(form -> form.getLong("id"), Collectors.toList()));

        // One inner map per activity, keyed by activity id; a repeated activity id keeps the first
        // form.
        Map<Long, Map<Long, Long>> ret = Maps.newHashMapWithExpectedSize(actFormMap.size());
        for (Map.Entry<Long, Long> entry : actFormMap.entrySet()) {
            List<DynamicObject> areaConfList = formAreaMap.getOrDefault(entry.getValue(), Collections.emptyList());

            Map<Long, Long> areaMap = Maps.newHashMapWithExpectedSize(areaConfList.size());
            for (DynamicObject area : areaConfList) {
                areaMap.put(area.getLong("areaconfentry.source"), area.getLong("areaconfentry.areaconf"));
            }

            ret.put(entry.getKey(), areaMap);
        }

        return ret;
    }

    /**
     * Files a chosen set of evaluation objects. Objects not COMPLETED or already filed each add
     * one map of id to message to data and set the overall flags to failed; the rest are still
     * filed in one call.
     */
    public Map<String, Object> fileActivity(List<Long> evalObjIds, Long activityId) {
        // 返回结果
        Map<String, Object> resultMap = new HashMap<>(16);
        List<Map<Object, Object>> data = new ArrayList<>(16);
        resultMap.put("data", data); // 错误信息由data承载；
        resultMap.put("success", true);
        resultMap.put("errorCode", "success");
        // 拿到所有考核对象
        DynamicObject[] dynamicObjects =
                new ActivityEvaluationObjectDomainService().loadDynamicObjectArray(
                        evalObjIds.toArray(new Long[0]));
        List<DynamicObject> toFileList = new ArrayList<>(16);
        for (DynamicObject dynObj : dynamicObjects) {
            String assessStatus = dynObj.getString("assessstaus");
            String ressyncStatus = dynObj.getString("ressyncstatus");
            Map<Object, Object> errorMap = new HashMap<>(16);
            // The status check comes first, so an object that is both unfinished and filed reports
            // only the not-completed message.
            if (!AssessStausEnum.COMPLETED.getStatus().equals(assessStatus)) {
                errorMap.put(dynObj.getLong("id"),
                        ResManager.loadKDString(
                                "{0}（{1}）： “考核完成”列表中找不到该数据。",
                                "AssessActivityDomainService_12", "opmc-epa-business",
                                new Object[] {dynObj.getString("employee.name"),
                                        dynObj.getString("employee.empnumber")}));
                data.add(errorMap);
                resultMap.put("success", false);
                resultMap.put("errorCode", "failed");
            } else if ("20".equals(ressyncStatus)) {
                // ressyncstatus "20" is the value the array-based fileActivity writes, so this
                // blocks filing the same object twice.
                errorMap.put(dynObj.getLong("id"),
                        ResManager.loadKDString(
                                "{0}（{1}）：结果已归档，不支持重复归档。",
                                "AssessActivityDomainService_13", "opmc-epa-business",
                                new Object[] {dynObj.getString("employee.name"),
                                        dynObj.getString("employee.empnumber")}));
                data.add(errorMap);
                resultMap.put("success", false);
                resultMap.put("errorCode", "failed");
            } else {
                toFileList.add(dynObj);
            }
        }

        // Valid objects are filed even when others failed, so the result can be failed while some
        // results were saved.
        if (!toFileList.isEmpty()) {
            this.fileActivity(toFileList.toArray(new DynamicObject[0]), activityId);
        }

        return resultMap;
    }

    /**
     * 批量结束考核活动
     */
    public void finishActivity(List<Long> activityIds) {
        DynamicObject[] dynamicObjects =
                new AssessActivityEntityService().loadDynamicObjectArray(activityIds.toArray(new Long[0]));
        // An empty load returns before any save.
        if (HRArrayUtils.isEmpty(dynamicObjects)) {
            return;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Every loaded activity becomes COMPLETED with the same call's current time as enddate
            // and is saved in one batch.
            dynamicObject.set("activitystatus", ActivityStatusEnum.COMPLETED.getValue());
            dynamicObject.set("enddate", new Date());
        }
        new AssessActivityEntityService().save(dynamicObjects);
    }

    public void fileActivity(Long activityId) {
        // Files every eligible object of the activity: completed ones not yet marked "20".
        DynamicObject[] allObjs =  new ActivityEvaluationObjectDomainService().queryActivityEvaluationObjectActivityId(
                "id" , activityId);
        Long[] orbIds =  Arrays.stream(allObjs).map(data -> data.getLong("id")).collect(Collectors.toList()).toArray(new Long[0]);
        DynamicObject[] dynamicObjects =
                new ActivityEvaluationObjectDomainService().loadDynamicObjectArray(
                        orbIds);
        // Keeps COMPLETED objects whose ressyncstatus is not "20", compared ignoring case.
        dynamicObjects = Arrays.stream(dynamicObjects).filter(dynamicObject -> AssessStausEnum.COMPLETED.getStatus().
                equals(dynamicObject.getString("assessstaus")) &&
                !HRStringUtils.equalsIgnoreCase(dynamicObject.getString("ressyncstatus"),"20")
                ).collect(Collectors.toList()).toArray(new DynamicObject[0]);

        // TX.requiresNew opens a transaction of its own, so this filing commits or rolls back
        // apart from any caller's transaction.
        TXHandle txHandle = TX.requiresNew();
        try {
            // 检查
            if (new ActivityEvaluationObjectDomainService().isExistsEvalObj(activityId)) {
                // 归档
                PerfResultDomainService PERF_RESULT_DOMAIN_SERVICE = new PerfResultDomainService();
                PERF_RESULT_DOMAIN_SERVICE.savePerfResult(dynamicObjects, activityId);
            }

            for (DynamicObject dynamicObject : dynamicObjects) {
                dynamicObject.set("ressyncstatus", "20");
            }
            // 保存
            new ActivityEvaluationObjectDomainService().saveEvaluationObject(dynamicObjects);
        } catch (Exception exp) {
            txHandle.markRollback();
            throw exp;
        } finally {
            txHandle.close();
        }

    }

    // 获取考核活动的总结填写字段
    public Map<Long, List<String>> querySumFieldByActivity(List<Long> activityIds, Long nodeId) {
        // For each activity, returns the numbers of fields shown in the result area at the given
        // node, according to the activity's dynamic permission; activities without settings map to
        // an empty list.
        QFilter idFilter = new QFilter("id", "in", activityIds);
        DynamicObject[] activitys = new AssessActivityEntityService().queryOriginalArray("id,dynamicpermission", new QFilter[] {idFilter});

        Map<Long, List<String>> result = new HashMap<>(16);

        // 区域字段和编码对应关系
        Map<Long, String> fieldIdNumberMap = queryFieldIdNumberMap();

        // The field id to number map is loaded once and shared by all activities.
        for (DynamicObject activity : activitys) {
            List<String> fields = new ArrayList<>(10);
            long dynamicPermissionId = activity.getLong("dynamicpermission");

            DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
            // Only the given node is requested, so the content area map is read by the same node
            // id.
            DynamicPermissionConfigVO dynamicPermissionConfigVO= dynPermissionConfigService.getDynamicPermissions(dynamicPermissionId, Collections.singletonList(nodeId));

            if (!ObjectUtils.isEmpty(dynamicPermissionConfigVO)) {
                Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissionConfigVO.getContentAreaEntriesMap();
                List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(nodeId);
                if (CollectionUtils.isNotEmpty(contentAreaEntries)) {
                    for (ContentAreaEntry contentAreaEntry : contentAreaEntries) {
                        Long areaPageId = contentAreaEntry.getAreapageId();
                        // Only the result area's fields count; other areas are skipped.
                        if (areaPageId == SUM_CONFAREA) {
                            List<ContentFieldEntry> fieldEntries = contentAreaEntry.getFieldEntries();
                            for (ContentFieldEntry fieldEntry : fieldEntries) {
                                Boolean fieldDisplay = fieldEntry.getFieldDisplay();
                                // A field is listed only when its display flag is true and its id
                                // is registered; a null flag counts as hidden.
                                if (fieldDisplay != null && fieldDisplay && fieldIdNumberMap.get(fieldEntry.getAreaFieldId()) != null) {
                                   fields.add(fieldIdNumberMap.get(fieldEntry.getAreaFieldId()));
                                }
                            }
                        }
                    }
                }
            }
            result.put(activity.getLong("id"), fields);
        }
        return result;
    }

    private static Map<Long, String> queryFieldIdNumberMap() {
        Map<Long, String> idNumberMap = new HashMap<>(16);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("epa_areafieldreg");
        // Loads every registered area field with no filter, to map id to number.
        DynamicObjectCollection dyCollection = serviceHelper.queryOriginalCollection("id, number", new QFilter[0]);
        for (DynamicObject dy : dyCollection) {
            idNumberMap.put(dy.getLong("id"), dy.getString("number"));
        }
        return idNumberMap;
    }

    // 校验绩效考核表中维护的分值区间是否有效
    public boolean isInterValValidOfSUM(BigDecimal indCtrScore, Long interValScoreId) {
        // An interval is invalid when it is missing, when its maximum is above the indicator
        // total, or when its minimum is below zero; a null value skips its check. Example: total
        // 100 with maximum 120 fails, while maximum 100 passes since only greater fails.
        DynamicObject interValScore = new HRBaseServiceHelper("hbss_scoreinterval").queryOne("maxvalue,minvalue", interValScoreId);
        if (interValScore == null) {
            return false;
        }

        BigDecimal interValMaxValue = interValScore.getBigDecimal("maxvalue");
        BigDecimal interValMinValue = interValScore.getBigDecimal("minvalue");

        // 分值区间 最大值>考核指标的总得分
        if (indCtrScore != null && interValMaxValue != null && interValMaxValue.compareTo(indCtrScore) > 0) {
            return false;
        }

        // 分值最小值小于0
        if (interValMinValue != null && interValMinValue.compareTo(BigDecimal.ZERO) < 0) {
            return false;
        }
        return true;
    }

    // 校验绩效考核表中维护的分值区间是否有效
    public boolean isInterValValidOfWeight(Long interValScoreId, long scoreSystemId) {
        // The interval must lie within the score system's range. Example: a system of 0 to 100
        // rejects an interval of 0 to 120 and one of -5 to 100; a missing interval or system also
        // returns false.
        DynamicObject interValScore = new HRBaseServiceHelper("hbss_scoreinterval").queryOne("id,maxvalue,minvalue", interValScoreId);
        if (interValScore == null) {
            return false;
        }

        BigDecimal maxValue = interValScore.getBigDecimal("maxvalue");
        BigDecimal minValue = interValScore.getBigDecimal("minvalue");
        DynamicObject scoreSystem = queryScoreSystemById(scoreSystemId);
        if (scoreSystem == null) {
            return false;
        }

        BigDecimal maxScore = scoreSystem.getBigDecimal("maxscore");
        BigDecimal minScore = scoreSystem.getBigDecimal("minscore");
        if (maxValue != null && maxScore != null && maxValue.compareTo(maxScore) > 0) {
            return false;
        }
        if (minValue != null && minScore != null && minValue.compareTo(minScore) < 0) {
            return false;
        }
        return true;
    }
}
