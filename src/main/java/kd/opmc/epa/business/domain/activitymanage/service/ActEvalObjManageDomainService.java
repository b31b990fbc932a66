/*
 * Summarizes assessment-activity evaluation objects into counts for display: overall status
 * tallies per activity, per-node to-do and finished counts, and per-node status label counts.
 * Every method loads rows through ActivityEvaluationObjectEntityService or
 * AssessActivityEntityService and aggregates them in memory. Where that is not enough, it runs
 * count queries with QFilter conditions. A recurring pattern keys a count by node index, such as
 * "1", "2", and then adds the previous node's node-status "30" count onto each node's to-do count.
 * The class keeps no mutable state, so its methods can be called in any order.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.evaladjustment.ActEvalObjAdjApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.activitymanage.entity.AcrossEvaluatorListDataBO;
import kd.opmc.epa.business.domain.activitymanage.entity.ActObjStatBo;
import kd.opmc.epa.business.domain.activitymanage.entity.EvaluatorListDataBO;
import kd.opmc.epa.business.domain.activitymanage.entity.FormulatorRoleListDataBO;
import kd.opmc.epa.business.domain.activitymanage.entity.PushResultBo;
import kd.opmc.epa.business.domain.activitymanage.entity.TaskCrossBo;
import kd.opmc.epa.business.domain.activitymanage.entity.ToBeFormulateActRecordBO;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.CoorganizerEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjCrossIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjImportScoreIndEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.RutaskIndRelationEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjNodeResEntityService;
import kd.opmc.epa.business.domain.indicator.service.IndicatorGroupDomainService;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewObjEntityService;
import kd.opmc.epa.business.domain.interview.enums.InterStatusEnum;
import kd.opmc.epa.business.domain.mp.entityservice.MpCalcItemEntityService;
import kd.opmc.epa.business.domain.mp.entityservice.MpRuleEntityService;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalResultBo;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumCalDomainService;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.activitymanage.PerfSumTaskTypeEnum;
import kd.opmc.pbs.business.application.service.PerfParamConfigApplicationService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRollbackResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskIndEntryService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.UserTypeEnum;
import kd.opmc.pbs.business.domain.workflow.model.CrossScoreParamsBo;
import kd.opmc.pbs.business.domain.workflow.service.CrossScoreDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowAssistDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.utils.TodoMsgUtils;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.business.domain.workflow.vo.QueryHandlerVO;
import kd.opmc.pbs.business.domain.workflow.vo.ReminderVO;
import kd.opmc.pbs.business.external.hrcs.IHRCSTipService;
import kd.opmc.pbs.business.external.hrcs.impl.HRCSTipServiceImpl;
import kd.opmc.pbs.business.external.hrpi.IOPMCEmployeeService;
import kd.opmc.pbs.business.external.hrpi.impl.OPMCEmployeeServiceImpl;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;
import kd.opmc.pbs.common.utils.ListUtils;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService;
import kd.sdk.opmc.pbs.business.workflow.model.FlowCommonResultBo;
import kd.sdk.opmc.pbs.business.workflow.model.FlowValidateResultBo;
import kd.sdk.opmc.pbs.business.workflow.model.RollbackParamBo;

public class ActEvalObjManageDomainService {

    private static final Log LOG = LogFactory.getLog(ActEvalObjManageDomainService.class);
    /**
     * Ten custom field names, listed in the order 1, 2, 3, 5, 6, 7, 8, 4, 9, 10 rather than
     * numerically. Keep that order in mind if anything iterates this array positionally.
     */
    private static final String[] CUSTOM_AREA_ALL_FIELDS = {"customfield1", "customfield2", "customfield3",
        "customfield5", "customfield6", "customfield7", "customfield8", "customfield4", "customfield9",
        "customfield10"};

    /**
     * Resolves the instance through ServiceFactory rather than a constructor, so callers share
     * whatever instance that factory manages.
     */
    public static ActEvalObjManageDomainService getInstance() {
return ServiceFactory.getService(ActEvalObjManageDomainService.class);
    }

    /**
     * Builds one ActObjStatBo per activity id that has at least one evaluation object row.
     * Activities in the input list with no rows are absent from the result rather than mapped to
     * an empty tally. The list size is only used to presize the map.
     */
    public Map<Long, ActObjStatBo> countActObjStatusByActivityIds(List<Long> activityIds) {
        //评估对象状态统计
        Map<Long, ActObjStatBo> countMap = Maps.newHashMapWithExpectedSize(activityIds.size());

        DynamicObject[] dynamicObjects = new ActivityEvaluationObjectEntityService().listActObjStatusByActivityIds(activityIds);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long activityId = dynamicObject.getLong("activity.id");
            String assessStatus = dynamicObject.getString("assessstaus");
            // The first row for an activity creates the tally, and later rows add to it. Creating
            // the tally and counting in one expression relies on countActObj returning the same
            // ActObjStatBo.
            if (countMap.containsKey(activityId)) {
                countMap.get(activityId).countActObj(assessStatus);
            } else {
                countMap.put(activityId, new ActObjStatBo().countActObj(assessStatus));
            }
        }
        return countMap;
    }

    /**
     * Returns only the user ids, which are the values of the employee-to-user map. The employee
     * association is lost, nothing is de-duplicated, and the order follows the map's iteration
     * order.
     */
    public List<Long> getUserIdsByEmployeeIds(List<Long> employeeIdList) {
        IOPMCEmployeeService empService = new OPMCEmployeeServiceImpl();
        Map<Long, Long> userIdsByEmployeeIds = empService.queryUserIdsByEmployeeIds(employeeIdList);
        LOG.info("queryUserIdsByEmployeeIds result :{}", userIdsByEmployeeIds);
        // The whole lookup map is logged at info level before its values are copied into a new
        // list.
        return new ArrayList<>(userIdsByEmployeeIds.values());
    }

    /**
     * Counts per node for one activity, using the rows from queryListByActIdExceptExit. Numeric
     * keys "1".."n" hold to-do counts, where n is the number of entryEntity rows. Three fixed keys
     * are also returned: "completed", "joined" and "joinflexparticipated", the last being the
     * total row count.
     */
    public Map<String, Integer> queryCountByActId(Long activityId, DynamicObjectCollection entryEntity) {
        Map<String, Integer> map = new HashMap<>(16);
        Map<String, Integer> completeMap = new HashMap<>(16);
        DynamicObject[] objects = new ActivityEvaluationObjectEntityService().queryListByActIdExceptExit(activityId);

        int seq = 1;
        int completedCount = 0;
        int joined = 0;
        // entryEntity rows are used only for how many there are. Each row seeds a to-do slot and a
        // node-status "30" slot with zero, so any nodeindex outside 1..n is later ignored because
        // map.get returns null.
        for (DynamicObject obj : entryEntity) {
            map.put(String.valueOf(seq), 0);
            completeMap.put(String.valueOf(seq), 0);
            seq++;
        }
        // Only in-hand rows are split by node. A row whose nodestatus is "30" goes to completeMap
        // for its own node, and every other in-hand row goes to map. Completed and joined rows
        // only bump their totals. Rows with other statuses are counted only in
        // joinflexparticipated.
        for (DynamicObject object : objects) {
            if (AssessStausEnum.HAVE_IN_HAND.getStatus().equals(object.getString("assessstaus"))) {
                int nodeIndex = object.getInt("nodeindex");
                Integer count = map.get(String.valueOf(nodeIndex));
                Integer complteCount = completeMap.get(String.valueOf(nodeIndex));
                //计算待办数 非流程(两类)已办完成数
                if (count != null && !("30".equals(object.getString("nodestatus")))) {
                    map.put(String.valueOf(nodeIndex), count = count + 1);
                }
                //计算已办完成数 流程节点下该节点已办完成数
                if (complteCount != null && ("30".equals(object.getString("nodestatus")))) {
                    completeMap.put(String.valueOf(nodeIndex), complteCount = complteCount + 1);
                }

            } else if (AssessStausEnum.COMPLETED.getStatus().equals(object.getString("assessstaus"))) {
                completedCount++;
            } else if (AssessStausEnum.JOINED.getStatus().equals(object.getString("assessstaus"))) {
                joined++;
            }
        }
        //计算待办数 该节点待办数 + 已完成数
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            // Adds the previous node's "30" count to each node's to-do count. For example, with
            // "1" at 0, "2" at 1 and completeMap "1" at 1, key "2" becomes 2, and key "1" is
            // unchanged because key "0" is absent. Reading from completeMap rather than map keeps
            // the additions from cascading. This loop runs before the non-numeric keys are added,
            // which is why it can parse every key.
            String key = entry.getKey();
            String preKey = Integer.toString(Integer.parseInt(key) - 1);
            if (completeMap.get(preKey) != null) {
                Integer count = entry.getValue() + completeMap.get(preKey);
                entry.setValue(count);
            }

        }
        //添加活动已完成总数
        map.put("completed", completedCount);
        //计算已参加考评总数
        map.put("joinflexparticipated", objects.length);
        //添加已参与数量
        map.put("joined", joined);
        // The numeric node keys and the keys "completed", "joinflexparticipated" and "joined"
        // share one map. A caller must not take a node-index key for a total or the reverse.
        return map;
    }


    //返回活动所有参加考评子类的各个状态的对象
    public Map<String, Integer> queryJoinInCountByActId(Long activityId, DynamicObjectCollection entryEntity) {
        // Same per-node logic as queryCountByActId, but over queryListByActId. It also returns
        // "all", "joined", "haveInHand", "completed", "exited" and "coorCount". "all" is the sum
        // of joined, in-hand and completed, so exited rows are never included in it.
        Map<String, Integer> map = new HashMap<>(16);
        DynamicObject[] objects = new ActivityEvaluationObjectEntityService().queryListByActId(activityId);
        Map<String, Integer> completeMap = new HashMap<>(16);

        // As in queryCountByActId, the number of entryEntity rows fixes the node slots "1".."n",
        // and only in-hand rows whose nodeindex falls in that range are placed in a node slot.
        int seq = 1;
        //填装各个节点的待办数map
        for (DynamicObject obj : entryEntity) {
            map.put(String.valueOf(seq), 0);
            completeMap.put(String.valueOf(seq), 0);
            seq++;
        }

        int joinedCount = 0;
        int inHandCount = 0;    //待办数
        int completedCount = 0;
        //退出数
        int exited = 0;
        // Rows whose status matches none of the four compared statuses are skipped entirely and
        // appear in no count.
        for (DynamicObject object : objects) {
            String status = object.getString("assessstaus");
            if (AssessStausEnum.JOINED.getStatus().equals(status)) {
                joinedCount++;
            } else if (AssessStausEnum.HAVE_IN_HAND.getStatus().equals(status)) {

                int nodeIndex = object.getInt("nodeindex");
                Integer count = map.get(String.valueOf(nodeIndex));
                Integer complteCount = completeMap.get(String.valueOf(nodeIndex));
                //计算待办数 非流程(两类)已办完成数
                if (count != null && !("30".equals(object.getString("nodestatus")))) {
                    map.put(String.valueOf(nodeIndex), count = count + 1);
                }
                //计算已办完成数 流程节点下该节点已办完成数
                if (complteCount != null && ("30".equals(object.getString("nodestatus")))) {
                    completeMap.put(String.valueOf(nodeIndex), complteCount = complteCount + 1);
                }

                // haveInHand counts every in-hand row, including those whose nodeindex had no slot
                // and those with nodestatus "30". It can therefore exceed the sum of the numeric
                // node keys.
                inHandCount++;
            } else if (AssessStausEnum.COMPLETED.getStatus().equals(status)) {
                completedCount++;
            } else if (AssessStausEnum.Exited.getStatus().equals(status)) {
                exited++;
            }
        }
        //填装全部大小
        map.put("all", joinedCount + inHandCount + completedCount);

        //填装已参与数
        map.put("joined", joinedCount);
        //填装待办数
        map.put("haveInHand", inHandCount);
        //填装已完成数
        map.put("completed", completedCount);
        //计算退出数
        map.put("exited", exited);
        // Here the fixed keys are inserted before this loop, so the isNumeric guard is what stops
        // Integer.parseInt from failing on keys such as "all" or "exited". Moving the puts below
        // the loop would make the guard unnecessary but not harmful.
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            String key = entry.getKey();
            // Numeric keys get the previous node's "30" count added, exactly as in
            // queryCountByActId. Key "1" never changes because key "0" is never seeded.
            if (HRStringUtils.isNumeric(key)) {
                String preKey = Integer.toString(Integer.parseInt(key) - 1);
                if (completeMap.get(preKey) != null) {
                    Integer count = entry.getValue() + completeMap.get(preKey);
                    entry.setValue(count);
                }
            }


        }

        //填装协评的数量
        int coorCount = new CoorganizerEntityService().countByActivityId(activityId);
        // The coorganizer count comes from a separate entity service and is only keyed into the
        // same map, so it is not part of "all".
        map.put("coorCount", coorCount);

        return map;

    }

    /**
     * Plain status tally for one activity with no node breakdown. It uses the same row source and
     * status comparisons as the two-argument overload, without the "all" and "coorCount" keys.
     */
    public Map<String, Integer> queryJoinInCountByActId(Long activityId) {
        Map<String, Integer> map = new HashMap<>(16);
        DynamicObject[] objects = new ActivityEvaluationObjectEntityService().queryListByActId(activityId);

        int joinedCount = 0;
        int inHandCount = 0;
        int completedCount = 0;
        int exited = 0;
        // Each row adds to at most one counter, and unrecognized statuses are dropped. An activity
        // with no rows returns all four keys set to 0.
        for (DynamicObject object : objects) {
            String status = object.getString("assessstaus");
            if (AssessStausEnum.JOINED.getStatus().equals(status)) {
                joinedCount++;
            } else if (AssessStausEnum.HAVE_IN_HAND.getStatus().equals(status)) {
                inHandCount++;
            } else if (AssessStausEnum.COMPLETED.getStatus().equals(status)) {
                completedCount++;
            } else if (AssessStausEnum.Exited.getStatus().equals(status)) {
                exited++;
            }
        }
        //填装已参与数
        map.put("joined", joinedCount);
        //填装待办数
        map.put("haveInHand", inHandCount);
        //填装已完成数
        map.put("completed", completedCount);
        //计算退出数
        map.put("exited", exited);
        return map;

    }

    /**
     * @Description 按照环节状态分类返回查询返回所有参评活动对象
     */
    public Map<String, Integer> queryNodeCountByActId(Long activityId, Integer nodeIndex, Long nodeId) {
        // Returns a map from status label to count for one node. nodeIndex must be non-null,
        // because it is unboxed in the comparisons below. The starting count for each label is the
        // number of rows for the activity and nodeIndex, grouped by nodeindex plus nodestatus.
        // Several later steps may then overwrite a label, and the last write wins.
        Map<String, Integer> resultMap = new HashMap<>(16);
        DynamicObject[] objects = new ActivityEvaluationObjectEntityService().queryNodeStatusByActId(activityId, nodeIndex);
        //当前节点前待办数据，包含当亲节点
        List<AssessNodeStatusEnum> nodeStatusList = AssessNodeStatusEnum.getNodeStatusList(nodeId);
        //当前节点之前或者已结束数据，查询每个节点已完成数
        QFilter completed = new QFilter("assessnode", ">", nodeId);
        // Combines assessnode greater than nodeId, status completed, and assessnode equal to
        // nodeId with nodestatus "30" as alternatives in the chain, then ands the activity
        // condition onto it. The result is counted into completeCount.
        completed.or(new QFilter("assessstaus", "=", AssessStausEnum.COMPLETED.getStatus()));
        QFilter currentNodeCompleted = new QFilter("assessnode", "=", nodeId);
        currentNodeCompleted.and(new QFilter("nodestatus", "=", "30"));
        completed.or(currentNodeCompleted);
        completed.and(new QFilter("activity", "=", activityId));

        //指标制定节点查询出已制定的数据
        List<Long> objIds = new ActEvalObjAdjApplicationService().queryFormulatedObjIdByActivityId(activityId);
        // Both counts go through an "in" filter on epa_actevalobj ids. Repeated ids in the lists
        // therefore count once, and ids with no matching row add nothing.
        int farmolateCount = new ActivityEvaluationObjectEntityService().count("epa_actevalobj", new QFilter[]{new QFilter("id", "in", objIds)});
        //绩效考评节点查询出已考评的数据
        List<Long> evaobjIds = new ActEvalObjAdjApplicationService().queryEvaluatedObjIdByActivityId(activityId);
        int evalCount = new ActivityEvaluationObjectEntityService().count("epa_actevalobj", new QFilter[]{new QFilter("id", "in", evaobjIds)});
        //该节点完成数据
        int completeCount = new ActivityEvaluationObjectEntityService().count("epa_actevalobj", new QFilter[]{completed});

        Map<String, Integer> countMap = new HashMap<>(16);

        // activitystatus from this row later decides whether the last-node override applies.
        // queryMaxNodeIndexByActivity reads the same activity object.
        DynamicObject activity = new AssessActivityEntityService().queryActivityPAssessNode(activityId);
        String status = activity.getString("activitystatus");
        //查询考评活动最大环节，用于展示最后节点考评完成数量
        int maxNodeIndex = new AssessActivityEntityService().queryMaxNodeIndexByActivity(activity);

        AssessActivityEntityService activityEntityService = new AssessActivityEntityService();

        // Whether the activity has the CARLIBRATE_PERFORMANCE node changes which rows are grouped
        // in the loop below.
        boolean isExistCalibration = activityEntityService.judgeIsExistSpecifiedActivity(activityId, PassNodeConstants.CARLIBRATE_PERFORMANCE);

        // A row is skipped only when all of these hold: nodeId is non-null, nodeId is not
        // EVALUATE_PERF, the activity has the calibration node, and the row's assessnode equals
        // EVALUATE_PERF. In every other case the row is counted.
        for (DynamicObject object : objects) {
            if (null == nodeId || nodeId.compareTo(PassNodeConstants.EVALUATE_PERF) == 0 || !isExistCalibration ||
                    object.getInt("assessnode") != PassNodeConstants.EVALUATE_PERF) {
                //考评中使用
                String key = object.getInt("nodeindex") + object.getString("nodestatus");
                // The key is the int nodeindex concatenated with the status string, so nodeindex 2
                // with nodestatus "30" gives "230". The lookups below build the same shape.
                Integer count = countMap.get(key);
                if (count == null) {
                    countMap.put(key, 1);
                } else {
                    countMap.put(key, ++count);
                }
            }
        }

        // Each label first receives its grouped count, or 0 when no row matched.
        for (AssessNodeStatusEnum assessNodeStatusEnum : nodeStatusList) {
            String nodeStatus = assessNodeStatusEnum.getStatus();
            String key;
            // 如果为流程且环节非第一个【待办】状态时，对应相对环节上一个环节的【已完成】数据
            if (nodeIndex > 1 && assessNodeStatusEnum.isFirstStatus()) {
                // For nodeIndex greater than 1, the first status is read from the previous node's
                // "30" bucket. For example, nodeIndex 3 reads "230" instead of "3" plus its own
                // status.
                key = (nodeIndex - 1) + "30";
            } else {
                key = nodeIndex + assessNodeStatusEnum.getStatus();
            }

            if (countMap.get(key) != null) {
                resultMap.put(assessNodeStatusEnum.getLabelName(), countMap.get(key));
            } else {
                resultMap.put(assessNodeStatusEnum.getLabelName(), 0);
            }
            // Any label whose status is "30" is overwritten. Formulated and evaluated labels take
            // the id-list counts, and every other such label takes completeCount from the combined
            // filter, so the grouped count is discarded for these.
            if (HRStringUtils.equals("30", nodeStatus)) {

                if (HRStringUtils.equals(assessNodeStatusEnum.getLabelName(), AssessNodeStatusEnum.TARGET_FORMULATED.getLabelName())) {
                    resultMap.put(assessNodeStatusEnum.getLabelName(), farmolateCount);
                } else if (HRStringUtils.equals(assessNodeStatusEnum.getLabelName(), AssessNodeStatusEnum.EVALUATED.getLabelName())) {
                    resultMap.put(assessNodeStatusEnum.getLabelName(), evalCount);
                } else {
                    resultMap.put(assessNodeStatusEnum.getLabelName(), completeCount);
                }

            }
            //特殊处理最后一个节点的完成数
            if (ActivityStatusEnum.EXECUTING.getValue().equals(status) && maxNodeIndex == nodeIndex && assessNodeStatusEnum.isLastStatus()) {
                //查询已完成的考评数量
                int count = new ActivityEvaluationObjectEntityService().queryAssessCompleteCountByActId(activityId);
                // Applies only while the activity is executing, at the maximum node index, and for
                // the last status of the list. Because it runs after the "30" override, it
                // replaces whatever value that override wrote for the same label.
                resultMap.put(assessNodeStatusEnum.getLabelName(), count);

            }
        }
        AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
        //判断是否存在指标设定节点
        boolean isExistIndicatorNode = assessActivityEntityService.judgeIsExistSpecifiedActivity(activityId, PassNodeConstants.SET_INDICATOR);
        // Without a SET_INDICATOR node, the to-be-evaluated label is set from a separate count.
        // The put adds the label even when nodeStatusList did not contain it.
        if (!isExistIndicatorNode) {
            //本期次应考人数
            int tobeEvaluateCount = new ActivityEvaluationObjectEntityService().queryToBeEvaluateActevaObjCount(activityId);
            //如果不存在指标设定节点说明本期时应考人数，各期次对应，各期次应考人数为该期次中已参加、待办、已完成的人员
            resultMap.put(AssessNodeStatusEnum.TO_BE_EVALUATED.getLabelName(), tobeEvaluateCount);
        }

        //判断是否存在绩效考评和绩效确认，当存在这两个节点且不存在绩效结果汇总和绩效校准时，待办数量为应考评人数即抛给下一期时的待办人数都是应评人数
        List<Long> nodeIdList = Arrays.asList(PassNodeConstants.EVALUATE_PERF, PassNodeConstants.CONFIRM_PERFRESULT, PassNodeConstants.SUMMARY_PERFORMANCE, PassNodeConstants.CARLIBRATE_PERFORMANCE);
        List<Long> existNodeIdList = assessActivityEntityService.judgeIsExistSpecifiedActivitys(activityId, nodeIdList);
        // The to-be-confirmed label is replaced only when both EVALUATE_PERF and
        // CONFIRM_PERFRESULT exist and neither SUMMARY_PERFORMANCE nor CARLIBRATE_PERFORMANCE
        // does. Like the previous override, it can add a label not produced by the loop.
        if (existNodeIdList.contains(PassNodeConstants.EVALUATE_PERF) &&
                existNodeIdList.contains(PassNodeConstants.CONFIRM_PERFRESULT) && !existNodeIdList.contains(PassNodeConstants.SUMMARY_PERFORMANCE) && !existNodeIdList.contains(PassNodeConstants.CARLIBRATE_PERFORMANCE)) {
            //待确认人数,应确认人数
            int tobeconfirmedCount = new ActivityEvaluationObjectEntityService().queryTobeconfirmedActevaObjCount(activityId);
            resultMap.put(AssessNodeStatusEnum.TO_BE_CONFIRMED.getLabelName(), tobeconfirmedCount);

        }
        // Keys are label names from AssessNodeStatusEnum, not status codes, so callers must look
        // values up by getLabelName.
        return resultMap;

    }

    /**
     * @Description 批量按照环节状态分类返回查询返回所有参评活动对象
     */
    public Map<Long, Map<String, Integer>> batchQueryNodeCountByActId(Long activityId, List<Long> nodeIndexes, List<Long> nodeIds) {
        // Batch variant of queryNodeCountByActId, keyed by node id. nodeIndexes and nodeIds are
        // parallel lists read by position, and nodeIndexes drives the loop, so nodeIds must be at
        // least as long. A repeated node id keeps only the result of its last position.
        Map<Long, Map<String, Integer>> retureMap = new HashMap<>(16);
        DynamicObject[] allobjects = new ActivityEvaluationObjectEntityService().queryListByActIdExceptExit(activityId);

        Map<String, Integer> countMap = new HashMap<>(16);

        // The grouping counts are built once from queryListByActIdExceptExit and shared by all
        // nodes. Unlike the single-node method there is no calibration-based row skipping, and no
        // to-be-confirmed override follows later.
        for (DynamicObject object : allobjects) {
            //考评中使用
            String key = object.getInt("nodeindex") + object.getString("nodestatus");
            Integer count = countMap.get(key);
            if (count == null) {
                countMap.put(key, 1);
            } else {
                countMap.put(key, ++count);
            }

        }

        // Inside the loop only nodeStatusList, the completed filter and the nodeIndex keys vary
        // with position. The id-list counts, activity row and maxNodeIndex depend only on
        // activityId and come out the same on every pass.
        for (int i = 0; i < nodeIndexes.size(); i++) {
            Long nodeId = nodeIds.get(i);
            Long nodeIndex = nodeIndexes.get(i);
            Map<String, Integer> resultMap = new HashMap<>(16);

            //当前节点前待办数据，包含当亲节点
            List<AssessNodeStatusEnum> nodeStatusList = AssessNodeStatusEnum.getNodeStatusList(nodeId);
            //当前节点之前或者已结束数据，查询每个节点已完成数
            QFilter completed = new QFilter("assessnode", ">", nodeId);
            // Same filter shape as in queryNodeCountByActId: the three alternatives chained with
            // or, then the activity condition anded on. It is rebuilt for each node id.
            completed.or(new QFilter("assessstaus", "=", AssessStausEnum.COMPLETED.getStatus()));
            QFilter currentNodeCompleted = new QFilter("assessnode", "=", nodeId);
            currentNodeCompleted.and(new QFilter("nodestatus", "=", "30"));
            completed.or(currentNodeCompleted);
            completed.and(new QFilter("activity", "=", activityId));

            //指标制定节点查询出已制定的数据
            List<Long> objIds = new ActEvalObjAdjApplicationService().queryFormulatedObjIdByActivityId(activityId);
            // Repeated "in"-filter counts over epa_actevalobj, as in the single-node method.
            // Duplicate ids count once.
            int farmolateCount = new ActivityEvaluationObjectEntityService().count("epa_actevalobj", new QFilter[]{new QFilter("id", "in", objIds)});
            //绩效考评节点查询出已考评的数据
            List<Long> evaobjIds = new ActEvalObjAdjApplicationService().queryEvaluatedObjIdByActivityId(activityId);
            int evalCount = new ActivityEvaluationObjectEntityService().count("epa_actevalobj", new QFilter[]{new QFilter("id", "in", evaobjIds)});
            //该节点完成数据
            int completeCount = new ActivityEvaluationObjectEntityService().count("epa_actevalobj", new QFilter[]{completed});


            // maxNodeIndex is an int compared with the Long nodeIndex, which is unboxed, so a null
            // entry in nodeIndexes fails at the first comparison.
            DynamicObject activity = new AssessActivityEntityService().queryActivityPAssessNode(activityId);
            String status = activity.getString("activitystatus");
            //查询考评活动最大环节，用于展示最后节点考评完成数量
            int maxNodeIndex = new AssessActivityEntityService().queryMaxNodeIndexByActivity(activity);

            for (AssessNodeStatusEnum assessNodeStatusEnum : nodeStatusList) {
                String nodeStatus = assessNodeStatusEnum.getStatus();
                String key;
                // 如果为流程且环节非第一个【待办】状态时，对应相对环节上一个环节的【已完成】数据
                if (nodeIndex > 1 && assessNodeStatusEnum.isFirstStatus()) {
                    key = (nodeIndex - 1) + "30";
                } else {
                    key = nodeIndex + assessNodeStatusEnum.getStatus();
                }

                if (countMap.get(key) != null) {
                    resultMap.put(assessNodeStatusEnum.getLabelName(), countMap.get(key));
                } else {
                    resultMap.put(assessNodeStatusEnum.getLabelName(), 0);
                }
                if (HRStringUtils.equals("30", nodeStatus)) {

                    if (HRStringUtils.equals(assessNodeStatusEnum.getLabelName(), AssessNodeStatusEnum.TARGET_FORMULATED.getLabelName())) {
                        resultMap.put(assessNodeStatusEnum.getLabelName(), farmolateCount);
                    } else if (HRStringUtils.equals(assessNodeStatusEnum.getLabelName(), AssessNodeStatusEnum.EVALUATED.getLabelName())) {
                        resultMap.put(assessNodeStatusEnum.getLabelName(), evalCount);
                    } else {
                        resultMap.put(assessNodeStatusEnum.getLabelName(), completeCount);
                    }

                }
                //特殊处理最后一个节点的完成数
                if (ActivityStatusEnum.EXECUTING.getValue().equals(status) && maxNodeIndex == nodeIndex && assessNodeStatusEnum.isLastStatus()) {
                    //查询已完成的考评数量
                    int count = new ActivityEvaluationObjectEntityService().queryAssessCompleteCountByActId(activityId);
                    resultMap.put(assessNodeStatusEnum.getLabelName(), count);

                }
            }
            AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
            //判断是否存在指标设定节点
            boolean isExistIndicatorNode = assessActivityEntityService.judgeIsExistSpecifiedActivity(activityId, PassNodeConstants.SET_INDICATOR);
            if (!isExistIndicatorNode) {
                //本期次应考人数
                int tobeEvaluateCount = new ActivityEvaluationObjectEntityService().queryToBeEvaluateActevaObjCount(activityId);
                //如果不存在指标设定节点说明本期时应考人数，各期次对应，各期次应考人数为该期次中已参加、待办、已完成的人员
                resultMap.put(AssessNodeStatusEnum.TO_BE_EVALUATED.getLabelName(), tobeEvaluateCount);
            }

            // Each node id maps to its own result map, which holds the same label keys and
            // override rules as queryNodeCountByActId, minus the to-be-confirmed step.
            retureMap.put(nodeId, resultMap);
        }

        return retureMap;


    }

    /**
     * @Description 是否当前环节为最后一个环节，是否当前考评展示为考评结果展示则为考评完成
     */
    public Tuple<Boolean, Boolean> queryIsLastNodeNActEnd(Long actId, AssessNodeStatusEnum assessNodeStatusEnum) {

        // Returns a Tuple whose first value says whether the enum's node id equals the activity's
        // last node id. The second value says whether activitystatus equals the completed value.
        AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
        DynamicObject activity = assessActivityEntityService.queryActivityPAssessNode(actId);
        Long lastNodeId = assessActivityEntityService.queryLastNodeIdByActivity(activity);
        // The comparison calls equals on lastNodeId, so the activity must have a last node id. A
        // null from queryLastNodeIdByActivity would throw here.
        boolean isLastNode = lastNodeId.equals(assessNodeStatusEnum.getNodeId());
        // Comparing the constant's value against the field means a null activitystatus just yields
        // false.
        boolean activityEnd = ActivityStatusEnum.COMPLETED.getValue().equals(activity.getString("activitystatus"));

        return new Tuple<>(isLastNode, activityEnd);
    }

    /**
     * 获取活动下所有评估对象中最大的环节序号
     *
     * @param activityId
     * @return 最大环节序号，没有评估对象时为0
     */
    public int getNowNodeIndex(Long activityId) {
        // Reads nodeindex from every row of the activity and returns the largest one. For example,
        // rows with nodeindex 1, 3 and 2 give 3.
        DynamicObject[] objects = new ActivityEvaluationObjectEntityService().queryListByActId(activityId);

        // max returns the row holding the largest nodeindex, and map then reads that index again.
        // An empty row array falls through to orElse and yields 0.
        int index = Arrays.stream(objects)
                .max(Comparator.comparing(obj -> obj.getInt("nodeindex")))
                .map(obj -> obj.getInt("nodeindex")).orElse(0);

        return index;
    }

    /**
     * 查询当前参评节点、上一参评节点未完成数量、当前节点已完成数量
     *
     * @param activityId 活动id
     * @param preNodeId  上一参评节点id
     * @param currNodeId 当前参评节点id
     * @return key -> completedCount : 当前节点已完成数量
     * notcompletedCount : 当前节点和上一参评节点未完成数量
     */
    public Map<String, Integer> queryPerformSummaryLabCount(Long activityId, Long preNodeId, Long currNodeId) {

        //查询出未完成考评数据，下一环节待办（待评价），上一环节不是已完成
        int notcompletedCount = new ActivityEvaluationObjectEntityService().queryCurrNodeAndPreNodeCompletedCount(activityId, preNodeId, currNodeId);
        //查询出评估对象记录表中已完成结果汇总的评估对象ID集合
        List<Long> compeleteObj = new ActivityObjRecordEntityService().queryPerfSummaryedObjIdByActivityId(activityId);
        QFilter completed = new QFilter("id", "in", compeleteObj);
        // Counts epa_actevalobj rows whose id is in the list of object ids from the record
        // service. Ids repeated in that list count once, and ids with no evaluation object row are
        // not counted. Both values are returned under the two fixed keys.
        int completeCount = new ActivityEvaluationObjectEntityService().count("epa_actevalobj", new QFilter[]{completed});
        HashMap<String, Integer> result = new HashMap<>();
        result.put("notcompletedCount", notcompletedCount);
        result.put("completedCount", completeCount);
        return result;

    }

    /*
     * Gathers and reshapes the evaluation objects of an assessment activity and forwards workflow task
     * actions on them. Most methods build a QFilter, run one or two queries through entity services,
     * and regroup the DynamicObject rows into maps keyed by flow, node definition, role or object id.
     * The rest hand task rollback, reminders, pending-task sending and handler assignment straight to
     * workflow domain services. The class keeps no fields and creates fresh service instances on every
     * call, so methods share no state. getEvalFlowsMap builds on queryToBeEvalObjs, and
     * getEvaluatingFlowsMap builds on queryNormalEvaluated.
     */
    /**
     * 根据活动id，查询总体评价校准，当前节点，前一个节点完成数量
     *
     * @param activityId 活动id
     * @param preNodeId  前一个节点id
     * @param currNodeId 当前节点id
     * @return k：数量类型，v：数量
     */
    public Map<String, Integer> queryPerfCalibrationLabCount(Long activityId, Long preNodeId, Long currNodeId) {
        //当前节点，前一个节点完成数量
        int notcompletedCount = new ActivityEvaluationObjectEntityService().queryCurrNodeAndPreNodeCompletedCount(activityId, preNodeId, currNodeId);
        //总体评价校准，已校准数量
        List<Long> idList = new ActivityObjRecordEntityService().queryPerfCalibratedObjIdByActivityId(activityId);
        // Stays 0 when no object has a calibration record, so an "in" filter is never built from
        // an empty id list; the count then keeps only ids that still match an evaluation object
        // row.
        int completedCount = 0;
        if (CollectionUtils.isNotEmpty(idList)) {
            QFilter evalObjIdFilter = new QFilter("id", "in", idList);
            completedCount = new ActivityEvaluationObjectEntityService().count(new QFilter[]{evalObjIdFilter});
        }
        // The count from queryCurrNodeAndPreNodeCompletedCount is stored under
        // "notcompletedCount", and the calibrated count under "completedCount"; callers must read
        // these exact keys.
        HashMap<String, Integer> result = new HashMap();
        result.put("notcompletedCount", notcompletedCount);
        result.put("completedCount", completedCount);
        return result;
    }

    /**
     * 考核对象列表
     *
     * @param activityId 考核活动id
     * @return dy[]
     */
    public DynamicObject[] queryListByActId(Long activityId) {
        return new ActivityEvaluationObjectEntityService().queryListByActId(activityId);
    }

    /**
     * 查询考核活动中指定分组和流程的考核对象是否存在
     *
     * @param activityId 考核活动id
     * @return 是否存在
     */
    public boolean queryAssFlowExistsByActivityId(Long activityId, Long groupId, Long flowId) {
        return new ActivityEvaluationObjectEntityService().queryAssFlowExistsByActivityId(activityId, groupId, flowId);
    }

    /**
     * 查询错误码对应的提醒
     */
    public String getTips(String key, DynamicObject dy) {
        // Only the first tip of the "epa_activity" scene for the key is returned, and an empty
        // string when there are none, so callers can test the result for emptiness instead of
        // null.
        IHRCSTipService tipService = new HRCSTipServiceImpl();
        List<String> tips = tipService.getTips("epa_activity", key, dy);
        if (!ObjectUtils.isEmpty(tips)) {
            return tips.get(0);
        }
        return "";
    }

    public DynamicObject[] queryEvaObjByActivityId(Long activityId) {
        return new ActivityEvaluationObjectEntityService().queryEvaObjByActivityId(activityId);
    }

    /**
     *  根据业务主键ID获取数据
     * @param actevalobjId 评价对象ID
     * @return  动态对象
     */
    public DynamicObject queryActivityEvaluationObjectById(Long actevalobjId) {
        return new ActivityEvaluationObjectEntityService().queryActivityEvaluationObjectById(actevalobjId);
    }

    public List<BatchFlowTaskResultBo> saveAssessObject(DynamicObject activity, DynamicObject[] assessObjectArr) {
        return new ActivityEvaluationObjectDomainService().addEvaluationObjects(assessObjectArr, activity);
    }

    public DynamicObject[] queryByPkValues(Object[] primaryKeyValues) {
        return new ActivityEvaluationObjectEntityService().queryByPkValues(primaryKeyValues);
    }
    public void endProcess(long flowId) {
        new FlowRuProcDomainService().endProcess(flowId);
    }

    public void exitObject(DynamicObject[] dataEntities) {
        // Saving comes first and the pending messages of the same objects are expired afterwards
        // with the "2" argument, so the messages are expired only if the save call returns without
        // throwing.
        new ActivityEvaluationObjectEntityService().save(dataEntities);
        TodoMsgUtils.expiredTodoMsgToPSS(dataEntities,"2");
    }

    public void updateAssessObjGroup(Long activityId, Long groupId, Object[] pkIds) {
        // Objects whose primary keys match no row are simply absent from evalObj, so they are
        // skipped without error.
        DynamicObject[] evalObj = new ActivityEvaluationObjectEntityService().queryByPkValues(pkIds);
        // One user id and one timestamp are taken before the loop, so every object in the batch
        // gets the same modifier and modify time.
        long currUserId = RequestContext.get().getCurrUserId();
        Date modifyTime = new Date();
        for (DynamicObject assessObjectDatum : evalObj) {
            assessObjectDatum.set("assgroup", groupId);
            assessObjectDatum.set("modifytime", modifyTime);
            assessObjectDatum.set("modifier", currUserId);
        }
        // All changed objects are written in one save call after the loop, not one save per
        // object.
        new ActivityEvaluationObjectEntityService().save(evalObj);
    }

    /**
     * 获得将要进行节点评价的评价对象
     *
     * @param activityId 特定考核活动
     * @param nodeIndex  活动节点顺序
     * @return 将要进行节点评价的评价对象
     */
    public DynamicObject[] queryToBeEvalObjs(Long activityId, Object nodeIndex) {
        //待进行的评价节点索引值
        int lastIndex = Integer.parseInt(nodeIndex.toString()) - 1;
        //待进行的评价节点id
        Long nodeId = getNodeIdByActIdAndIndex(activityId, lastIndex);
        //待进行的评价对象节点评价状态
        AssessNodeStatusEnum nodeStatusEnum = AssessNodeStatusEnum.getLastNodeStatus(nodeId);
        //以下逻辑是兼容：活动不存在制定方案节点，但是存在评价节点
        AssessActivityEntityService activityDomainDao = new AssessActivityEntityService();
        // Node type 1 is looked up as the formulation node and type 4 as the evaluation node; the
        // lastIndex, nodeId and status computed above are ignored when only the second exists.
        boolean isExistFomulateNode = activityDomainDao.judgeIsExistSpecifiedActivity(activityId, 1L);
        boolean isExistEvaluateNode = activityDomainDao.judgeIsExistSpecifiedActivity(activityId, 4L);
        if (!isExistFomulateNode && isExistEvaluateNode) {
            // Here the entity service gets index 0, node id 0L and a null status instead of the
            // node resolved from nodeIndex. Otherwise, for nodeIndex "3", lastIndex is 2 and the
            // node at index 2 with its last status is passed on.
            return new ActivityEvaluationObjectEntityService().queryToBeEvalObjs(activityId, 0, 0L, null);
        }
        // nodeStatusEnum comes from getLastNodeStatus with the resolved node id and is
        // dereferenced only on this path.
        return new ActivityEvaluationObjectEntityService().queryToBeEvalObjs(activityId, lastIndex, nodeId, nodeStatusEnum.getStatus());
    }

    /**
     * Loads the activity with its assessment nodes first, then resolves the node id at the given
     * position from that loaded activity.
     */
    public Long getNodeIdByActIdAndIndex(Long activityId, int nodeIndex) {
        AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
        DynamicObject activity = assessActivityEntityService.queryActivityPAssessNode(activityId);
        return assessActivityEntityService.queryNodeIdByActivityNodeIndex(activity, nodeIndex);
    }

    /**
     * 分流待评估对象
     *
     * @param activityId 活动ID
     * @param nodexIndex 活动节点顺序
     * @return k:评价流程id,v:评价对象人数
     */
    public Map<Object, Long> getEvalFlowsMap(Long activityId, Object nodexIndex) {
        // The nodexIndex argument is passed unchanged to queryToBeEvalObjs, which subtracts one
        // before resolving the node.
        DynamicObject[] objs = queryToBeEvalObjs(activityId, nodexIndex);
        if (null != objs && objs.length > 0) {
            // Counts objects per evaluation flow primary key; for objects on flows A, A and B the
            // result is {A=2, B=1}.
            return Arrays.stream(objs).collect(Collectors.groupingBy(obj -> obj.getDynamicObject("evalflow").getPkValue(), Collectors.counting()));
        }
        // A null or empty query result gives an empty mutable map instead of null.
        return new HashMap<>(16);
    }

    public DynamicObject[] queryFlowByPkValue(Set<Object> pkValues) {
        return new WorkFlowEntityService().getWorkflowById(pkValues);
    }

    public DynamicObject queryFlowProcPkValue(Long pkValue) {
        return new FlowDefProcEntityService().getFlowDefProcByPkValue(pkValue);
    }

    /**
     * 分流处于评估节点的对象
     *
     * @param activityId 活动ID
     * @return k: 评估流程ID，v：处于评估节点对象数量
     */
    public Map<Object, Long> getEvaluatingFlowsMap(Long activityId) {
        // The objects come already limited to those with an evaluated record that are neither
        // finished nor exited.
        DynamicObject[] objs = queryNormalEvaluated(activityId);
        // Keys are evaluation flow primary keys and values are object counts, the same shape as
        // getEvalFlowsMap.
        return Arrays.stream(objs).collect(Collectors.groupingBy(obj -> obj.getDynamicObject("evalflow").getPkValue(), Collectors.counting()));
    }

    public DynamicObject[] queryNormalEvaluated(Long activityId) {
        // Ids come from the object record service first; the filter below then drops objects whose
        // finish type or assessment status shows they left evaluation.
        List<Long> objIds = new ActivityObjRecordEntityService().queryEvaluatedObj(activityId);
        // Objects finished by normal evaluation, by manual input or by the no-participation type
        // are all treated as no longer evaluating.
        List<String> finishEval = Arrays.stream(new String[]{EvalfinishtypeEnum.FINISH_EVAL.getType(), EvalfinishtypeEnum.HANDWORK_INPUT.getType(), EvalfinishtypeEnum.NOPART_EVAL.getType()}).collect(Collectors.toList());
        // Exited objects are removed even when their finish type is still open.
        QFilter qFilter = new QFilter("id", "in", objIds).and("evalfinishtype", "not in", finishEval).and("assessstaus", "!=", AssessStausEnum.Exited.getStatus());
        return new ActivityEvaluationObjectEntityService().query("id, evalflow, evalflowins", new QFilter[]{qFilter});
    }

    /**
     * 分流待评估对象
     *
     * @param flowId     评估流程id
     * @param activityId 活动ID
     * @return k: 评估节点定义ID，v：待评估对象集合
     */
    public Map<Long, List<DynamicObject>> queryEvaObjByFlow(Long flowId, Long activityId) {
        // Both the to-be-evaluated and evaluating node statuses are accepted, while the assessment
        // node is fixed to the one declared by TO_BE_EVALUATED.
        List<String> nodeStatus = Arrays.stream(new String[]{AssessNodeStatusEnum.TO_BE_EVALUATED.getStatus(), AssessNodeStatusEnum.EVALUATING.getStatus()}).collect(Collectors.toList());
        QFilter qFilter = new QFilter("activity", "=", activityId)
                .and("nodestatus", "in", nodeStatus).and("assessnode", "=", AssessNodeStatusEnum.TO_BE_EVALUATED.getNodeId())
                .and("evalflow", "=", flowId);
        // Only the id and the current runtime node of each object's flow instance are loaded,
        // which is all the grouping below needs.
        DynamicObject[] objDys = new ActivityEvaluationObjectEntityService().query("id, evalflowins.currentnode", new QFilter[]{qFilter});
        List<Long> nodeIds = Arrays.stream(objDys).map(dy -> dy.getLong("evalflowins.currentnode.id")).collect(Collectors.toList());
        // Loads the runtime nodes of those objects to learn which flow node definition each
        // runtime node belongs to.
        DynamicObject[] nodeDys = new FlowRuNodeEntityService().query("flownodedef", new QFilter[]{new QFilter("id", "in", nodeIds)});
        // Objects are grouped by runtime node id first and then merged into groups by node
        // definition in the loop.
        Map<Long, List<DynamicObject>> objGroupByNodeMap = Arrays.stream(objDys).collect(Collectors.groupingBy(obj -> obj.getLong("evalflowins.currentnode.id")));
        Map<Long, List<DynamicObject>> resultMap = new HashMap<>(16);
        // Several runtime nodes can share one definition. With runtime nodes 11 holding [a] and 12
        // holding [b, c], both under definition 5, the result is {5=[a, b, c]}.
        for (DynamicObject nodeDy : nodeDys) {
            Long nodeDefId = (Long) nodeDy.getDynamicObject("flownodedef").getPkValue();
            Long nodeId = (Long) nodeDy.getPkValue();
            List<DynamicObject> objListByNode = objGroupByNodeMap.get(nodeId);
            if (ObjectUtils.isEmpty(resultMap.get(nodeDefId))) {
                // The first runtime node for a definition stores its list from objGroupByNodeMap
                // itself, not a copy.
                resultMap.put(nodeDefId, objListByNode);
            } else {
                List<DynamicObject> objListByNodeDef = resultMap.get(nodeDefId);
                // Later runtime nodes of the same definition are appended to that stored list, so
                // the list inside objGroupByNodeMap grows too.
                objListByNodeDef.addAll(objListByNode);
                resultMap.put(nodeDefId, objListByNodeDef);
            }
        }
        return resultMap;
    }

    /**
     * 查询主键ID集合对应的绩效档案行政组织id集合
     *
     * @param actevalobjIdList 评价对象主键集合
     * @return k：评价对象id，v：行政组织id集合
     */
    public Map<Long, List<Long>> getPerffilevOrgIdById(List<Long> actevalobjIdList) {
        DynamicObject[] objs = new ActivityEvaluationObjectEntityService().queryPerffilevOrgIdById(actevalobjIdList);
        // Each object id maps to a one-element list holding the administrative organization id of
        // its performance file; if an id appears twice, the later row wins.
        return Arrays.stream(objs).collect(Collectors.toMap(x -> x.getLong("id"), y -> {
            List<Long> adminorgIdList = new ArrayList<>(1);
            adminorgIdList.add(y.getLong("perffilev.adminorg.id"));
            return adminorgIdList;
        }, (key1, key2) -> key2));
    }

    /**
     * 根据活动评价对象Id集合获取员工id集合
     *
     * @param actevalobjIdList 评价对象主键集合
     * @return 返回map
     */
    public Map<Long, List<Long>> queryActivityRespersonIdByIds(List<Long> actevalobjIdList) {
        // Only id and the multi-valued resperson field are loaded, so each row carries a
        // collection of base data links.
        DynamicObject[] objs = new ActivityEvaluationObjectEntityService().queryActivityEvaluationObjectById("id,resperson", actevalobjIdList);
        Map<Long, List<Long>> map = new HashMap<>(16);
        for (int i = 0; i < objs.length; i++) {
            // Each entry of the resperson collection contributes its fbasedataid_id, so an object
            // with two responsible persons yields a two-element list.
            List<Long> fbasedataidIdList = objs[i].getDynamicObjectCollection("resperson").stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toList());
            Long actevalobjId = objs[i].getLong("id");
            List<Long> longList = map.get(actevalobjId);
            // A missing or empty list for the id is replaced by the new list; otherwise the new
            // ids are appended, so repeated rows for one object accumulate instead of overwrite.
            if (longList == null || longList.size() == 0) {
                map.put(actevalobjId, fbasedataidIdList);
            } else {
                longList.addAll(fbasedataidIdList);
                map.put(actevalobjId, longList);
            }
        }
        return map;
    }

    /**
     * 获取考核方案创建人id
     * @param actevalobjIdList 评价对象主键集合
     * @return k：评价对象id，v：方案创建人id
     */
    public Map<Long, List<Long>> queryActivityCreateSchemeIdByIds(List<Long> actevalobjIdList) {
        // 获取活动id集合
        DynamicObject[] objs = new ActivityEvaluationObjectEntityService().queryActivityEvaluationObjectById("id,activity.id", actevalobjIdList);
        // The activity id list may hold duplicates when several objects belong to one activity,
        // which the "in" filter tolerates.
        List<Long> activityIdList = Arrays.stream(objs).map(x -> x.getLong("activity.id")).collect(Collectors.toList());
        // Maps each evaluation object id to its activity id, keeping the later row when an object
        // id repeats.
        Map<Long, Long> temMap = Arrays.stream(objs).collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getLong("activity.id"), (key1, key2) -> key2));

        Map<Long, List<Long>> map = new HashMap<>(16);
        QFilter idFilter = new QFilter("id", "in", activityIdList);
        // Only id and the scheme creator id are loaded for each activity; the creator is read
        // through the scheme, not the activity.
        DynamicObject[] activity = new AssessActivityEntityService().query("id,scheme.creator.id", new QFilter[]{idFilter});
        // Pairs every requested object id with every loaded activity, so the work grows with the
        // product of both sizes; for objects 1 and 2 under activity 10, both map to 10's scheme
        // creator.
        for (int i = 0; i < actevalobjIdList.size(); i++) {
            for (int j = 0; j < activity.length; j++) {
                Long actevalobjId = actevalobjIdList.get(i);
                if (temMap.get(actevalobjId).equals(activity[j].getLong("id"))) {
                    // Values are immutable single-element lists, unlike the mutable lists built by
                    // the other lookup methods.
                    map.put(actevalobjId, Collections.singletonList(activity[j].getLong("scheme.creator.id")));
                }
            }
        }

        return map;
    }



    /**
     * 根据评价对象主键集合获取活动创建人id
     *
     * @param actevalobjIdList 评价对象主键集合
     * @return k：评价对象id，v：活动创建人id
     */
    public Map<Long, List<Long>> queryActivityCreateIdByIds(List<Long> actevalobjIdList) {
        // Reads the creator of the activity itself, as opposed to the scheme creator used by
        // queryActivityCreateSchemeIdByIds.
        DynamicObject[] objs = new ActivityEvaluationObjectEntityService().queryActivityEvaluationObjectById("id,activity.creator.id", actevalobjIdList);
        return Arrays.stream(objs).collect(Collectors.toMap(x -> x.getLong("id"), y -> {
            List<Long> creatorIdList = new ArrayList<>(1);
            creatorIdList.add(y.getLong("activity.creator.id"));
            return creatorIdList;
        }, (key1, key2) -> key2));
    }

    /**
     * 分流处于制定节点的对象
     *
     * @param activityId 活动ID
     * @return k：制定流程ID，v：处于制定节点对象数量
     */
    public Map<Object, Long> queryFormulatingFlowsMap(Long activityId) {
        DynamicObject[] objs = new ActivityEvaluationObjectEntityService().queryFormulatingObjs(activityId);
        // Counts objects currently in formulation per formulation flow primary key.
        return Arrays.stream(objs).collect(Collectors.groupingBy(obj -> obj.getDynamicObject("formulateflow").getPkValue(), Collectors.counting()));
    }

    public Map<Object, Long> queryTobeFormulateFlowsMap(Long activityId) {
        DynamicObject[] objs = new ActivityEvaluationObjectEntityService().queryTobeFormulateObjs(activityId);
        // Objects without a formulation flow are filtered out before grouping, so they are not
        // counted under any key.
        return Arrays.stream(objs).filter(obj -> !ObjectUtils.isEmpty(obj.getDynamicObject("formulateflow"))).collect(Collectors.groupingBy(obj -> obj.getDynamicObject("formulateflow").getPkValue(), Collectors.counting()));
    }

    public boolean isExistsFormulateMonitorEvaObjByActivityId(Long activityId) {
        return new ActivityEvaluationObjectEntityService().isExistsFormulateMonitorEvaObjByActivityId(activityId);
    }

    /**
     *  退回评价的批量校验操作
     * @param taskIdList  待退回评价的任务ID集合
     * @return  消息
     */
    public List<String> validateTaskOfReturnEval(List<Object> taskIdList) {
        QFilter idFilter = new QFilter("id", "in", taskIdList);
        // isskipexpired is loaded only here because the status check below needs it for expired
        // tasks.
        DynamicObject[] taskDys = new FlowRuTaskEntityService().query("flowruproc.actevalobj, flowrurole.flowdefrole, taskstatus, isskipexpired", new QFilter[]{idFilter});
        // Groups by evaluation object and by role definition, where only the number of groups
        // matters: more than one in either means a mixed selection.
        Map<Long, List<DynamicObject>> groupByObjMap = Arrays.stream(taskDys).collect(Collectors.groupingBy(task -> task.getLong("flowruproc.actevalobj")));
        Map<Long, List<DynamicObject>> groupByRoleMap = Arrays.stream(taskDys).collect(Collectors.groupingBy(task -> task.getLong("flowrurole.flowdefrole.id")));
        List<String> validateResult = new ArrayList<>(10);
        // With tasks from two objects, or from one object under two roles, this message is added;
        // the status check still runs, so both messages can be returned.
        if (groupByObjMap.size() > 1 || groupByRoleMap.size() > 1) {
            validateResult.add(ResManager.loadKDString("仅支持对单个评估对象中“角色”一致的评估任务批量操作。", "ActEvalObjManageDomainService_0", "opmc-epa-business"));
        }
        // A task passes only when it is processed, or when it is expired and marked to skip
        // expiry; any other task fails the whole batch.
        boolean failStatus = Arrays.stream(taskDys).anyMatch(task -> !HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.PROCESSED.getCode()) && !(HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.EXPIRED.getCode()) && task.getBoolean("isskipexpired")));
        if (failStatus) {
            validateResult.add(ResManager.loadKDString("状态为“已评估”的评估任务才能重新评估，请重新选择。", "ActEvalObjManageDomainService_1", "opmc-epa-business"));
        }
        // An empty list means the selection may be returned for evaluation.
        return validateResult;
    }

    /**
     *  重新制定校验
     * @param taskIdList  待退回制定的任务ID集合
     * @return  消息
     */
    public List<String> validateTaskOfReturnFormulate(List<Object> taskIdList) {
        QFilter idFilter = new QFilter("id", "in", taskIdList);
        // Task status is loaded but not checked here; this check only looks at the object and role
        // grouping.
        DynamicObject[] taskDys = new FlowRuTaskEntityService().query("flowruproc.actevalobj, flowrurole.flowdefrole, taskstatus", new QFilter[]{idFilter});
        Map<Long, List<DynamicObject>> groupByObjMap = Arrays.stream(taskDys).collect(Collectors.groupingBy(task -> task.getLong("flowruproc.actevalobj")));
        Map<Long, List<DynamicObject>> groupByRoleMap = Arrays.stream(taskDys).collect(Collectors.groupingBy(task -> task.getLong("flowrurole.flowdefrole.id")));
        List<String> validateResult = new ArrayList<>(10);
        if (groupByObjMap.size() > 1 || groupByRoleMap.size() > 1) {
            // The message text is passed through the custom terminology service before being
            // returned, unlike the evaluation check.
            validateResult.add(new CustomTerminologyDomainService().getCusTerminology(ResManager.loadKDString("仅支持对单个制定对象中“角色”一致的制定任务操作重新制定。", "ActEvalObjManageDomainService_2", "opmc-epa-business")));
        }
        return validateResult;
    }

    /**
     *  退回操作
     * @param taskIds  选择任务id
     * @param reason  退回理由
     * @return  消息
     */
    public FlowRollbackResultBo rollbackTask(List<Long> taskIds, String reason) {
        return new FlowRuSecondDomainService().rollbackTask(taskIds, reason);
    }

    public FlowValidateResultBo batchRollbackTasks(List<Long> taskIds, String reason) {
        return new FlowRuSecondDomainService().batchRollbackTasks(taskIds, reason);
    }

    /**
     *  催办操作
     * @param taskIds  任务id
     * @return  消息
     */
    public Map<Long, ReminderVO> pushTask(List<Long> taskIds) {
        return new FlowHandlerDomainService().reminderProcess(taskIds);
    }

    /**
     *  待办催办
     * @param ObjIds  评估对象id
     * @return  消息
     */
    public Map<Long,Boolean> pushObjTask(List<Long> ObjIds) {
        return new FlowHandlerDomainService().reminderProcessByActevalObj(ObjIds);
    }

    /**
     *  发送待办
     * @param taskIds  待发送待办的评估任务id
     * @return  消息
     */
    public Map<Long,Boolean> sendTask(List<Long> taskIds) {
        return new FlowHandlerDomainService().startProcessAfterWaiting(taskIds);
    }

    /**
     * 根据主键集合获取评价对象
     *
     * @param objIds 主键集合
     * @return 评价对象map
     */
    public Map<Long, DynamicObject> queryEvalObjById(List<Long> objIds) {
        QFilter idFilter = new QFilter("id", "in", objIds);
        DynamicObject[] objDys = new ActivityEvaluationObjectEntityService().query("employee, assessnode, nodestatus, nodeindex, formulateflowins, formulateflow", new QFilter[]{idFilter});
        // Rows are keyed by object id, and a repeated id keeps the later row.
        return Arrays.stream(objDys).collect(Collectors.toMap(object -> object.getLong("id"), Function.identity(), (key1, key2) -> key2));
    }

    public DynamicObject[] queryTaskByIds(List<Long> taskIds) {
        return new FlowRuTaskEntityService().queryTaskByPks(taskIds);
    }

    /**
     *  获取评估人
     * @param roleIds  评估任务的role id
     * @return  k：role id ； v：评估人名称(工号)
     */
    public Map<Long, String> queryEvaluator(List<Long> roleIds) {
        Map<Long, String> evaluatorMap = new HashMap<>(16);
        // Only roles present in the handler map get an entry; a role id the service does not
        // return is absent from the result, not mapped to "".
        Map<Long, List<DynamicObject>> handerMap = new FlowHandlerDomainService().queryHandlerByRuleIds(roleIds);
        for (Map.Entry<Long, List<DynamicObject>> set : handerMap.entrySet()) {
            List<DynamicObject> handerList = set.getValue();
            if (ObjectUtils.isEmpty(handerList)) {
                // A role with no handlers maps to an empty string, which callers can show as-is.
                evaluatorMap.put(set.getKey(), "");
                continue;
            }
            StringBuilder builder = new StringBuilder();
            // index counts only handlers actually written, so skipped null handlers never cause a
            // leading or doubled comma.
            int index = 0;
            for (DynamicObject hander : handerList) {
                if (hander == null) {
                    continue;
                }
                if (index != 0) {
                    builder.append(",");
                }
                builder.append(hander.getString("name"));
                // Each handler is written as name followed by its number in brackets; handlers
                // A/001 and B/002 give "A(001),B(002)".
                String number = String.format("(%s)", hander.getString("number"));
                builder.append(number);
                index++;
            }
            evaluatorMap.put(set.getKey(), builder.toString());
        }
        return evaluatorMap;
    }

    /**
     * 设置评估人
     *
     * @param roleRuIds 评估任务的role id
     * @param evals     评估人集合
     */
    public List<AssignHandlerVO> setEvaluatorByRoleRuId(List<Long> roleRuIds, List<Long> evals) {
        // The handlers are set before the process starts; the returned objects carry the
        // assignment outcome from the handler service.
        return new FlowHandlerDomainService().assignHandlerBeforeStartProcess(roleRuIds, evals);
    }

    /*
     * Manages who handles evaluation-object tasks in the target-formulation flow and gathers read-only
     * views of those objects. Task, role, node and evaluation-object rows are loaded as DynamicObjects
     * through entity services. The modify and delete methods turn each row into an
     * AssignHandlerParamDTO and hand the whole batch to FlowHandlerBatchDomainService. They then
     * re-key the returned AssignHandlerVO list by task id, or by cross-indicator row id. The query
     * methods join tasks, roles, nodes and records in memory, using maps keyed by primary key. No
     * state is kept between calls.
     */
    /*
     * Has no fields: every method creates the entity or domain services it needs, so calls don't
     * depend on each other or on an order.
     */
    /**
     * 查询任务实例数据
     * @param taskIdList    任务实例id集合
     * @return  查询到的数据
     */
    public DynamicObject[] queryTaskById(List<Object> taskIdList){
        // An empty or null id list goes straight into the "in" filter, so the outcome for no ids
        // is whatever QFilter and the entity service do with it.
        QFilter idFilter = new QFilter("id", "in", taskIdList);
        return new FlowRuTaskEntityService().query("flowrurole.flowdefrole, taskstatus, flowruproc.actevalobj, handler.name", new QFilter[]{idFilter});
    }

    /**
     * 修改待制定目标考核对象实例
     * @param taskDys   待修改考核对象实例
     */
    public Map<Long, AssignHandlerVO> modifyEvalPerson(List<DynamicObject> taskDys, String evaluator) {
        // Builds one DTO per task. Every task gets the same single handler, parsed from evaluator;
        // a non-numeric evaluator throws NumberFormatException before anything is sent.
        List<AssignHandlerParamDTO> collect = taskDys.stream().map(taskDy -> {
            AssignHandlerParamDTO assignHandlerDTO = new AssignHandlerParamDTO();
            // Expects the primary key to be a Long; any other key type fails this cast.
            assignHandlerDTO.setTaskId((Long) taskDy.getPkValue());
            assignHandlerDTO.setHandlerIds(Collections.singletonList(Long.parseLong(evaluator)));
            assignHandlerDTO.setRoleId(taskDy.getLong("flowrurole.id"));
            assignHandlerDTO.setActevaObj(taskDy.getLong("flowruproc.actevalobj"));
            assignHandlerDTO.setWorkFlowType("2");
            // Hand type 1 goes with modify calls here and in modifyEvalPersonCross; the delete
            // builders use 2.
            assignHandlerDTO.setHandType((short) 1);
            return assignHandlerDTO;
        }).collect(Collectors.toList());


        List<AssignHandlerVO> assignHandlerVOs = new FlowHandlerBatchDomainService().modifyHandlerAfterStartProcess(collect);

        // The merge function keeps the last VO when two share a task id, so a duplicate never
        // throws IllegalStateException.
        return assignHandlerVOs.stream().collect(Collectors.toMap(AssignHandlerVO::getTaskId, Function.identity(), (v1, v2) -> v2));
    }

    /**
     * 删除待制定目标考核对象实例
     * @param taskDys   待删除考核对象实例
     */
    public Map<Long, AssignHandlerVO> deleteEvalPerson(List<DynamicObject> taskDys){

        // Unlike modifyEvalPerson, each DTO names the task's current handler ("handler.id")
        // instead of a new evaluator, so the rows must carry that reference.
        List<AssignHandlerParamDTO> collect = taskDys.stream().map(taskDy -> {
            AssignHandlerParamDTO assignHandlerDTO = new AssignHandlerParamDTO();
            assignHandlerDTO.setTaskId((Long) taskDy.getPkValue());
            assignHandlerDTO.setHandlerIds(Collections.singletonList(taskDy.getLong("handler.id")));
            assignHandlerDTO.setRoleId(taskDy.getLong("flowrurole.id"));
            assignHandlerDTO.setWorkFlowType("2");
            assignHandlerDTO.setHandType((short) 2);
            assignHandlerDTO.setActevaObj(taskDy.getLong("flowruproc.actevalobj"));
            return assignHandlerDTO;
        }).collect(Collectors.toList());

        List<AssignHandlerVO> assignHandlerVOs = new FlowHandlerBatchDomainService().deleteHandlerAfterStartProcess(collect);
        // As in modifyEvalPerson, a duplicate task id keeps the last VO returned.
        return assignHandlerVOs.stream().collect(Collectors.toMap(AssignHandlerVO::getTaskId, Function.identity(), (v1, v2) -> v2));
    }

    /**
     * 根据节点定义id查询流程角色实例
     * @param nodeDefId 节点定义id
     * @return 流程角色实例
     */
    public DynamicObject[] queryRoleByNodeDefId(Long nodeDefId) {
        // Matches roles on every node instance made from this node definition, so one definition
        // id can return roles from many flow instances.
        QFilter qFilter= new QFilter("flowrunode.flownodedef", "=", nodeDefId);
        return new FlowRuRoleEntityService().query("id, name, flowdefrole", new QFilter[]{qFilter});
    }

    /**
     * 修改跨界指标考核对象的办理人
     * @param modifyList   待修改的跨界指标任务
     */
    public Map<Long, AssignHandlerVO> modifyEvalPersonCross(List<DynamicObject> modifyList, String evaluator) {
        // Collects the role instance of each task so that the evaluation object can be found
        // through the role's process.
        List<Long> ruRoleIds = modifyList.stream().map(dy -> dy.getLong("rutask.flowrurole.id")).collect(Collectors.toList());
        // The map is keyed by the raw primary key (Object), and it is looked up with a boxed Long
        // from getLong. Lookups hit only when role keys are Longs; a miss leaves actevaObj null.
        Map<Object, Long> roleToObjMap =getEvalObjMap(ruRoleIds);
        // 构建参数列表
        List<AssignHandlerParamDTO> collect = modifyList.stream().map(dy -> {
            AssignHandlerParamDTO assignHandlerDTO = new AssignHandlerParamDTO();
            // Id is the cross-indicator row's own key. The result map is keyed by it too, so one
            // task with several indicators gets several entries.
            assignHandlerDTO.setId((Long) dy.getPkValue());
            assignHandlerDTO.setHandlerIds(Collections.singletonList(Long.parseLong(evaluator)));
            assignHandlerDTO.setTaskId(dy.getLong("rutask.id"));
            assignHandlerDTO.setIndicatorId(dy.getLong("indicator"));
            assignHandlerDTO.setActevaObj(roleToObjMap.get(dy.getLong("rutask.flowrurole.id")));
            assignHandlerDTO.setHandType((short) 1);
            assignHandlerDTO.setWorkFlowType("2");
            return assignHandlerDTO;
        }).collect(Collectors.toList());

        List<AssignHandlerVO> assignHandlerVOs = new FlowHandlerBatchDomainService().modifyHandlerCrossAfterStartProcess(collect);

        // Keyed by AssignHandlerVO::getId, which matches the DTO id set above rather than the task
        // id.
        return assignHandlerVOs.stream().collect(Collectors.toMap(AssignHandlerVO::getId, Function.identity(), (v1, v2) -> v2));
    }

    /**
     * 获取考核对象
     * @param ruRoleIds   角色实例id
     * @return  考核对象
     */
    public Map<Object, Long> getEvalObjMap(List<Long> ruRoleIds){
        // Roles not found by queryByPkValue are simply absent. Duplicate role ids in the input
        // keep the last row.
        DynamicObject[] ruRoles = new FlowRuRoleEntityService().queryByPkValue(ruRoleIds);
        // getLong returns a primitive, so a role with no evaluation object maps to 0 rather than
        // null. That keeps toMap from throwing on a null value.
        return Arrays.stream(ruRoles).collect(Collectors.toMap(DataEntityBase::getPkValue
                , dy -> dy.getLong("flowruproc.actevalobj"), (v1, v2) -> v2));
    }

    /**
     * 获取流程角色实例
     * @param ruRoleIds   角色实例id
     * @return  角色实例id与角色实例的映射
     */
    public Map<Object, DynamicObject> getRoleMap(List<Long> ruRoleIds){
        // Same lookup as getEvalObjMap, but it keeps the whole role row, with the last one winning
        // on duplicate keys.
        DynamicObject[] ruRoles = new FlowRuRoleEntityService().queryByPkValue(ruRoleIds);
        return Arrays.stream(ruRoles).collect(Collectors.toMap(DataEntityBase::getPkValue
                , Function.identity(), (v1, v2) -> v2));
    }
    /**
     * 删除待制定目标考核对象实例
     * @param delList   待删除考核对象实例
     * @param roleToObjMap   角色和考核对象map
     */
    public Map<Long, AssignHandlerVO> deleteEvalPersonCross(List<DynamicObject> delList, Map<Object, Long> roleToObjMap) {
        // 转换参数
        List<AssignHandlerParamDTO> collect = delList.stream().map(taskDy -> {
            // Mirrors modifyEvalPersonCross except for the hand type. The caller supplies
            // roleToObjMap, typically built by getEvalObjMap, so the same Object-key/Long lookup
            // rule applies.
            AssignHandlerParamDTO assignHandlerDTO = new AssignHandlerParamDTO();
            assignHandlerDTO.setId((Long) taskDy.getPkValue());
            assignHandlerDTO.setTaskId(taskDy.getLong("rutask.id"));
            assignHandlerDTO.setIndicatorId(taskDy.getLong("indicator"));
            assignHandlerDTO.setHandType((short) 2);
            assignHandlerDTO.setWorkFlowType("2");
            long ruRoleId = taskDy.getLong("rutask.flowrurole.id");
            // The primitive ruRoleId is boxed to Long for the lookup. A role missing from the map
            // yields a null evaluation object on the DTO.
            Long objId = roleToObjMap.get(ruRoleId);
            assignHandlerDTO.setActevaObj(objId);
            assignHandlerDTO.setRoleId(ruRoleId);
            return assignHandlerDTO;
        }).collect(Collectors.toList());
        //调用接口
        List<AssignHandlerVO> assignHandlerVOs = new FlowHandlerBatchDomainService().deleteHandlerCrossAfterStartProcess(collect);

        // Keyed by cross-indicator row id, with duplicates keeping the last VO.
        return assignHandlerVOs.stream().collect(Collectors.toMap(AssignHandlerVO::getId, Function.identity(), (v1, v2) -> v2));
    }
    /**
     * 保存
     * @param view  页面视图
     * @param activity  活动
     * @param assessObject  输入目标考核对象
     */
    public void saveAssessObjectWithInput(IFormView view, DynamicObject activity, DynamicObjectCollection assessObject){
        // Passes the arguments on in a different order: assessObject comes before activity.
        ActivityEvaluationObjectDomainService activityEvaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
        activityEvaluationObjectDomainService.addEvaluationObjectsWithInput(view, assessObject, activity);
    }

    /**
     * 通过流程角色id获取办理人
     * @param ruRoleIds    流程角色id集合
     * @return  办理人信息
     */
    public Map<Long, List<DynamicObject>> queryHandlerByRoleIds(List<Long> ruRoleIds){
        // Delegates unchanged; the shape of the returned map is decided by
        // FlowHandlerDomainService.queryHandlerByRuleIds.
        return new FlowHandlerDomainService().queryHandlerByRuleIds(ruRoleIds);
    }

    /**
     * 通过任务id获取办理人
     * @param ruTaskIds  流程任务id集合
     * @return  办理人信息
     */
    public Map<Long, List<DynamicObject>> queryHandlerByTaskIds(List<Long> ruTaskIds){
        QFilter idFilter = new QFilter("id", "in", ruTaskIds);
        // Resolves each task to its role instance first, because handlers are looked up by role
        // and not by task.
        DynamicObject[] taskDys = new FlowRuTaskEntityService().query("flowrurole.id", new QFilter[]{idFilter});
        List<Long> roleIds = Arrays.stream(taskDys).map(task -> task.getLong("flowrurole.id")).collect(Collectors.toList());
        // The returned map comes from the role lookup, so its keys follow what
        // queryHandlerByRuleIds produces for these role ids, not the task ids passed in.
        return new FlowHandlerDomainService().queryHandlerByRuleIds(roleIds);
    }

    /**
     * 通过流程角色实例id设置目标制定人
     * @param roleRuIds    流程角色id集合
     * @param evals 设置人
     * @return 指定办理人结果
     */
    public List<AssignHandlerVO> setFormulatorByRoleRuId(List<Long> roleRuIds, List<Long> evals){
        // Assigns the whole evals list to every role instance in roleRuIds in one delegated call.
        return new FlowHandlerDomainService().assignHandlerAfterStartProcess(roleRuIds, evals);
    }

    /**
     * 按节点定义分组获取目标制定中的考核对象
     * @param flowId   考核制定流程id
     * @param activityId 活动id
     */
    public Map<Long, List<DynamicObject>> queryFormulateEvaObjByFlow(Long flowId, Long activityId) {
        // 定义考核对象节点状态
        List<String> nodeStatus = Arrays.stream(new String[]{
                AssessNodeStatusEnum.TO_BE_FORMULATED.getStatus(),
                AssessNodeStatusEnum.TARGET_FORMULATING.getStatus()
        }).collect(Collectors.toList());

        // 查询考核对象
        QFilter qFilter = new QFilter("activity", "=", activityId)
                .and("nodestatus", "in", nodeStatus)
                .and("assessnode", "=", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId())
                .and("formulateflow", "=", flowId);
        // Selects only objects of this activity and flow that sit at the target-formulating node,
        // in either the to-be-formulated or formulating status.
        DynamicObject[] objDys = new ActivityEvaluationObjectEntityService().query("id, formulateflowins.currentnode", new QFilter[]{qFilter});

        // 查询节点id
        List<Long> nodeIds = Arrays.stream(objDys).map(dy -> dy.getLong("formulateflowins.currentnode.id"))
                .collect(Collectors.toList());
        // 根据节点id获取节点定义id
        DynamicObject[] nodeDys = new FlowRuNodeEntityService().query("flownodedef", new QFilter[]{new QFilter("id", "in", nodeIds)});

        // Groups objects by current node instance. The loop below then folds node instances into
        // their node definition, since several flow instances share one definition.
        Map<Long, List<DynamicObject>> objGroupByNodeMap = Arrays.stream(objDys).collect(
                Collectors.groupingBy(obj -> obj.getLong("formulateflowins.currentnode.id"))
        );
        // 根据节点定义id将考核对象形成组
        Map<Long, List<DynamicObject>> resultMap = new HashMap<>(16);
        // Only node instances returned by the node query are visited, so an object whose current
        // node isn't found is left out of the result.
        for(DynamicObject nodeDy : nodeDys){
            //节点定义id
            Long nodeDefId = (Long) nodeDy.getDynamicObject("flownodedef").getPkValue();
            // 节点实例id
            Long nodeId = (Long) nodeDy.getPkValue();
            // 该节点实例下的考核对象
            List<DynamicObject> objListByNode = objGroupByNodeMap.get(nodeId);

            // 首次查询节点定义
            if(ObjectUtils.isEmpty(resultMap.get(nodeDefId))){
                // Stores the grouping list itself. Later instances of the same definition append
                // to it, so the list in objGroupByNodeMap grows too.
                resultMap.put(nodeDefId, objListByNode);
            }else {
                List<DynamicObject> objListByNodeDef = resultMap.get(nodeDefId);
                // Example: node instances N1 with [a] and N2 with [b, c], both from definition D,
                // give D -> [a, b, c]. The order follows the node query result.
                objListByNodeDef.addAll(objListByNode);
                resultMap.put(nodeDefId, objListByNodeDef);
            }
        }

        return resultMap;
    }

    /**
     * 获取考核对象当前角色制定信息
     * @param idList   考核对象id
     */
    public Map<Long, String> queryEvalObjRoleInfo(List<Long> idList) {
        QFilter idFilter = new QFilter("id", "in", idList);
        DynamicObject[] objList = new ActivityEvaluationObjectEntityService().query("id, evalflowins.currentnode", new QFilter[]{idFilter});

        List<Long> nodeIds = Arrays.stream(objList)
                .map(obj -> obj.getLong("evalflowins.currentnode.id"))
                .filter(nodeId -> nodeId != 0)
                .collect(Collectors.toList());
        if(ObjectUtils.isEmpty(nodeIds)){
            // When no object has a current evaluation node, every requested id maps to an empty
            // string. Duplicate ids keep the first entry.
            return idList.stream().collect(Collectors.toMap(id -> id, id -> "", (v1, v2) -> v1));
        }
        QFilter nodeIdFilter = new QFilter("flowrunode", "in", nodeIds);
        DynamicObject[] roleDys = new FlowRuRoleEntityService().query("id, rolestatus, flowrunode, flowdefrole.rolename", new QFilter[]{nodeIdFilter});

        // Groups role instances by node instance so that each object can list all roles on its
        // current node.
        Map<Long, List<DynamicObject>> nodeDyMap = Arrays.stream(roleDys).collect(Collectors.groupingBy(nodeDy -> nodeDy.getLong("flowrunode.id")));
        // Unlike the early return above, this map holds only ids the object query found, so a
        // requested id with no row is absent rather than mapped to "".
        return Arrays.stream(objList).collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> {
            long nodeId = obj.getLong("evalflowins.currentnode.id");
            if(nodeId == 0){
                return "";
            }
            List<DynamicObject> nodeDys = nodeDyMap.get(nodeId);
            if(ObjectUtils.isEmpty(nodeDys)){
                return "";
            }
            StringBuilder roleInfo = new StringBuilder();
            for (int i = 0; i < nodeDys.size(); i++) {
                // Builds "role（status）" for each role with full-width parentheses, separated by
                // ASCII commas with none after the last. Example: roles A, status text X, and B,
                // status text Y, give "A（X）,B（Y）".
                roleInfo.append(nodeDys.get(i).getString("flowdefrole.rolename"))
                        .append('（')
                        .append(FlowRuRoleStatusEnum.getFlowRuRoleStatusByCode(nodeDys.get(i).getString("rolestatus")).getText())
                        .append('）')
                        .append(i == nodeDys.size() - 1 ? "" : ',');
            }

            return roleInfo.toString();
        }, (v1, v2) -> v2));
    }

    /**
     * 查询活动下待制定目标考核对象信息
     * @param activityId    活动id
     * @return  待制定目标考核对象信息
     */
    public DynamicObject[] queryToBeFormulateObjs(Long activityId) {
        return new ActivityEvaluationObjectEntityService().queryTobeFormulateObjs(activityId);
    }

    /**
     * 查询考核对象记录
     * @param objIds 考核对象id集合
     * @return  考核对象id与记录信息的映射
     */
    public Map<Long, ToBeFormulateActRecordBO> queryActRecordByObjIds(List<Long> objIds) {
        DynamicObject[] records = new ActivityObjRecordEntityService().queryActRecordByObjIds(objIds);

        // One BO per record, keyed by evaluation object. Records of the same object are merged by
        // the function at the end of the collector.
        return Arrays.stream(records).collect(Collectors.toMap(records1 -> records1.getLong("actevalobj"), records2 -> {
            ToBeFormulateActRecordBO actRecordBO = new ToBeFormulateActRecordBO();
            // 考核对象目标制定
            if(AssessNodeStatusEnum.TARGET_FORMULATING.getStatus().equals(records2.getString("nodestatus"))
                    && Long.parseLong(ProcessManageApEnum.TARGET_FORMULATING.getLabId()) == records2.getLong("assessnode")
                    && AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId() == records2.getLong("nodeindex")){
                // Process is set only when all three hold: status is target formulating, the
                // assessnode matches the target-formulating label id, and the node index matches
                // the target-formulating node id.
                actRecordBO.setProcess(true);
            }else if(AssessNodeStatusEnum.TARGET_FORMULATED.getStatus().equals(records2.getString("nodestatus"))
                    && Long.parseLong(ProcessManageApEnum.TARGET_FORMULATING.getLabId()) == records2.getLong("assessnode")
                    && AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId() == records2.getLong("nodeindex")){
                // 考核对象目标下达
                actRecordBO.setDist(true);
            }

            // A record matching neither branch yields a BO with neither flag set by this code.
            return actRecordBO;
        }, (records1, records2) -> records1.isProcess() ? records1 : (records2.isDist() ? records2 : records1)));
    }

    /**
     * 根据考核对象id查询考核对象
     * @param actevalobjIds 考核对象id
     * @return  考核对象
     */
    public DynamicObject[] queryActivityEvaluationObjectArrayById(Long[] actevalobjIds) {
        return new ActivityEvaluationObjectEntityService().queryActivityEvaluationObjectsByIds(actevalobjIds);
    }

    /**
     * 获取目标制定角色列表数据
     * @return FormulatorRoleListDataBO
     */
    public List<FormulatorRoleListDataBO> getFormulatorRoleListData (Long activityId) {
        // The result list gets one entry per role instance, not per evaluation object.
        List<FormulatorRoleListDataBO> roleListDatas = new ArrayList<>(10);

        // 获取考核对象
        DynamicObject[] objs =  new ActivityEvaluationObjectEntityService().queryTobeFormulateObjs(activityId);
        // 获取考核对象的流程实例id
        Map<Object, DynamicObject> formulateFlowInstIdMap = Arrays.stream(objs).filter(obj -> obj.getLong("formulateflowins.id") != 0).collect(Collectors.toMap(obj -> obj.getLong(
                "formulateflowins.id"), Function.identity() , (v1, v2) -> v2));

        // Restricts roles to this activity and to the formulation process instances of the objects
        // kept above. Objects with no formulation instance id (0) were filtered out, so they
        // contribute no roles.
        QFilter filter = new QFilter("activity", "=", activityId).and("flowruproc", "in", formulateFlowInstIdMap.keySet());
        // 查询流程角色实例
        String selectPro = "flowruproc, flowrunode, issethandler";
        DynamicObject[] roleArr = new FlowRuRoleEntityService().query(selectPro, new QFilter[]{filter});
        // Handlers are fetched for all roles at once. The loop below then reads them from the map
        // instead of querying per role.
        List<Long> roleIds = Arrays.stream(roleArr).map(role1 -> role1.getLong("id")).collect(Collectors.toList());

        // Handler lookup goes through the application service.
        ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();

        Map<Long, List<DynamicObject>> roleHandlerMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryHandlerByRoleIds(roleIds);

        for(DynamicObject role: roleArr){
            FormulatorRoleListDataBO dataBO = new FormulatorRoleListDataBO();
            // The role's process was filtered to the map's keys, so this lookup is expected to
            // find an object. When two objects share an instance id, the last one kept by toMap is
            // used.
            DynamicObject evalObj = formulateFlowInstIdMap.get(role.getLong("flowruproc.id"));
            String personName = evalObj.getString("employee.name");
            dataBO.setPerfFileNumber(evalObj.getString("perffile.number"));
            dataBO.setName(personName);
            dataBO.setNumber(evalObj.getString("employee.empnumber"));
            // Removes every occurrence of the employee name from the process name. A null employee
            // name would throw in String.replace.
            String processName = role.getString("flowruproc.name").replace(personName, "");
            dataBO.setProcessName(processName);
            dataBO.setNodeName(role.getString("flowrunode.name"));
            if(!ObjectUtils.isEmpty(roleHandlerMap)) {
                List<DynamicObject> roleHandleList = roleHandlerMap.get(role.getLong("id"));
                if (!ObjectUtils.isEmpty(roleHandleList)) {
                    // Renders handlers as "name(number)" joined by commas, skipping null entries.
                    // The handle field stays unset when the role has no handlers.
                    String handler = roleHandleList.stream().filter(Objects::nonNull).map(roleHandler -> roleHandler.getString("name") + "(" + roleHandler.getString("number") + ")").collect(Collectors.joining(","));
                    dataBO.setHandle(handler);
                }
            }
            // Converts the boolean flag into a localized yes or no string via ResManager resource
            // keys.
            dataBO.setIsSetHandler(role.getBoolean("issethandler") ? ResManager.loadKDString("是", "ActEvalObjManageDomainService_3", "opmc-epa-business") : ResManager.loadKDString("否", "ActEvalObjManageDomainService_4", "opmc-epa-business"));
            dataBO.setRole(role.getString("name"));
            // 岗位
            dataBO.setJob(evalObj.getString("perffilev.position.name"));
            // 所属行政组织
            dataBO.setAdminorg(evalObj.getString("affiliateadminorg.name"));
            // 所属单位
            dataBO.setBelongCom(evalObj.getString("perffilev.company.name"));
            // Each role row mixes role fields with fields of its evaluation object, such as
            // position, admin org and company.
            roleListDatas.add(dataBO);
        }

        return roleListDatas;
    }

    /**
     * 通过考核对象id获取考核对象
     *
     * @param evalObjIds 考核对象实例id
     * @return 考核对象
     */
    public DynamicObject[] queryActEvalObjByIds(List<Long> evalObjIds) {
        return new ActivityEvaluationObjectEntityService().queryActEvalObjByIds(evalObjIds);
    }
    /**
     * 通过考核对象id获取关联指标
     *
     * @param evalObjIds 考核对象实例id
     * @return 考核对象id与（指标id, 区域id）映射
     */
    public Map<Long,Map<Long,Long>> queryIndicatorByObjIds(List<Long> evalObjIds){
        // 查询考核对象和关联指标
        DynamicObject[] dys = new ObjCrossIndicatorEntityService().queryIndicatorByObjIds(evalObjIds);
        // Sized for the number of requested objects. Objects with no indicator rows don't appear
        // in the map.
        Map<Long, Map<Long, Long>> retMap = Maps.newHashMapWithExpectedSize(evalObjIds.size());
        // 构建返回值
        for(DynamicObject dy : dys){
            Long evalObjId = dy.getLong("actevalobj");
            Long indicatorId = dy.getLong("indicator");
            Long areaId = dy.getLong("area");
            // Creates the inner map the first time an object is seen. A repeated indicator for the
            // same object overwrites its area with the later row's.
            Map<Long, Long> indicatorMap = retMap.computeIfAbsent(evalObjId, k -> new HashMap<>(16));
            indicatorMap.put(indicatorId, areaId);
        }

        return retMap;
    }

    /**
     * 修改流程办理人
     *
     * @return 修改结果
     */
    public List<AssignHandlerVO> modifyHandlerAfterStartProcess(List<ExtendedDataEntity> dataEntities, Map<String, List<Long>> handlerInfo){
        // 流程参数列表
        List<AssignHandlerParamDTO> handlerParamDTOs = new ArrayList<>(10);
        // 任务和考核对象映射map
        Map<Long, Long> taskObjMap = dataEntities.stream().collect(Collectors.toMap(task -> task.getDataEntity().getLong("id"), task -> task.getDataEntity().getLong("flowruproc.actevalobj"), (v1, v2) -> v2));
        // 任务和角色映射map
        Map<Long, Long> taskRoleMap = dataEntities.stream().collect(Collectors.toMap(task -> task.getDataEntity().getLong("id"), task -> task.getDataEntity().getLong("flowrurole.id"), (v1, v2) -> v2));

        // 组装参数
        for(ExtendedDataEntity task : dataEntities){
            // Both lookup maps are keyed by this same id. If ids repeat, each entity still gets a
            // DTO, but its role and evaluation object come from the last entity with that id.
            long taskId = task.getDataEntity().getLong("id");
            AssignHandlerParamDTO dto = new AssignHandlerParamDTO();
            dto.setRoleId(taskRoleMap.get(taskId));
            dto.setTaskId(taskId);
            // Every task gets the same handler list, taken from the "handlers" key. If the key is
            // missing, the DTO gets null.
            dto.setHandlerIds(handlerInfo.get("handlers"));
            dto.setActevaObj(taskObjMap.get(taskId));
            // Unlike the other builders, no workflow type is set on these DTOs.
            dto.setHandType((short)1);
            handlerParamDTOs.add(dto);
        }
        // 返回指定办理人
        return new FlowHandlerBatchDomainService().modifyHandlerAfterStartProcess(handlerParamDTOs);
    }

    /*
     * Resets, returns and re-opens the evaluation objects of an assessment activity, and manages the
     * to-do handlers of their running flows. Handler changes become AssignHandlerParamDTO lists that
     * are passed to FlowHandlerBatchDomainService. Flow resets go through
     * FlowRuSecondDomainService.resetProcs with a mode string. After a reset or return, the private
     * helpers rewind each evaluation object's node fields and clear its scores. They then blank the
     * area and indicator scores, custom-area fields, scoring records or later node results that belong
     * to it. The helpers load rows, change them in memory and then save or delete them, so each query
     * must run before the save that depends on its ids.
     */
    /*
     * <p>Description: 评估对象管理领域服务</p>
     */
    /**
     * 启动流程之后增加待办处理人
     *
     * @param dataEntities  待办数据集合
     * @param handlerInfo 待办处理人
     * @return List
     */
    public List<AssignHandlerVO> addHandlerAfterStartProcess(List<ExtendedDataEntity> dataEntities, Map<String, List<Long>> handlerInfo) {
        // 1.收集待办所属角色
        List<AssignHandlerParamDTO> handlerParamDTOs = new ArrayList<>(10);

        // One handler DTO is built per distinct role, so tasks that share a role collapse into one
        // request; for example, tasks with roles A, A and B give two DTOs.
        Set<Long> roleIds = dataEntities.stream()
                .map(task -> task.getDataEntity().getLong("flowrurole.id"))
                .collect(Collectors.toSet());

        // 添加待办处理人角色对应的评估对象
        Map<Long, Long> roleObjMap = new HashMap<>(16);
        // The stream is sequential, so the first task seen for each role decides that role's
        // evaluation object; later tasks with the same role are ignored, even if their flow
        // belongs to another object.
        dataEntities.stream().forEach(task -> {
            long roleId = task.getDataEntity().getLong("flowrurole.id");
            if (roleIds.contains(roleId) && !roleObjMap.containsKey(roleId)) {
                roleObjMap.put(roleId, task.getDataEntity().getLong("flowruproc.actevalobj"));
            }
        });

        // 2.遍历角色增加待办
        List<Long> handlers = handlerInfo.get("handlers");
        // Every DTO gets the same handler list from the "handlers" key; if that key is absent,
        // null is passed on for every role.
        for (Long roleId : roleIds) {
            AssignHandlerParamDTO dto = new AssignHandlerParamDTO();
            dto.setRoleId(roleId);
            dto.setHandlerIds(handlers);
            dto.setActevaObj(roleObjMap.get(roleId));
            // This method sends handle type 0, while deleteHandlerAfterStartProcess sends 2 to the
            // same batch service.
            dto.setHandType((short) 0);
            handlerParamDTOs.add(dto);
        }

        // The batch service does the actual assignment, and its result list is returned unchanged.
        return new FlowHandlerBatchDomainService().addHandlerAfterStartProcess(handlerParamDTOs);
    }

    /**
     * 根据节点id获取对应的流程任务的节点顺序
     *
     * @param nodeId 流程任务的节点id
     * @return Integer
     */
    public Integer getIndexByNodeId(Long nodeId) {
        // Pure delegation: the node order comes from FlowRuProcDomainService for the given running
        // node id.
        return new FlowRuProcDomainService().getIndexByRUNodeId(nodeId);
    }

    /**
     * 删除待办操作
     *
     * @param dataEntities 待办数据集合
     * @param workFlowType 流程类型
     * @return List
     */
    public List<AssignHandlerVO> deleteHandlerAfterStartProcess(List<ExtendedDataEntity> dataEntities, String workFlowType) {
        // 1.按待办构建删除参数
        List<AssignHandlerParamDTO> handlerParamDTOs = new ArrayList<>(10);

        // 待办ID与流程所属评估对象、待办所属角色的关系Map
        Map<Long, Long> taskObjMap = dataEntities.stream().collect(Collectors
                .toMap(task -> task.getDataEntity().getLong("id"),
                        task -> task.getDataEntity().getLong("flowruproc.actevalobj"), (v1, v2) -> v2));
        Map<Long, Long> taskRoleMap = dataEntities.stream().collect(Collectors
                .toMap(task -> task.getDataEntity().getLong("id"),
                        task -> task.getDataEntity().getLong("flowrurole.id"), (v1, v2) -> v2));

        // Unlike the add path, one DTO is built per task rather than per role. Each DTO carries
        // its own task id plus the flow type the caller passed; both lookup maps keep the last
        // value when a task id repeats.
        for (ExtendedDataEntity task : dataEntities) {
            AssignHandlerParamDTO dto = new AssignHandlerParamDTO();
            long taskId = task.getDataEntity().getLong("id");
            dto.setRoleId(taskRoleMap.get(taskId));
            dto.setTaskId(taskId);
            dto.setActevaObj(taskObjMap.get(taskId));
            dto.setHandType((short) 2);
            dto.setWorkFlowType(workFlowType);
            handlerParamDTOs.add(dto);
        }
        return new FlowHandlerBatchDomainService().deleteHandlerAfterStartProcess(handlerParamDTOs);
    }

    /**
     * 增加评估人
     *
     * @param addList 增加评估人参数
     */
    public List<AssignHandlerVO> addEvalPerson(List<AssignHandlerParamDTO> addList) {
        // Caller-built DTOs are forwarded as they are, so the caller must set role, handlers,
        // object and handle type itself.
        return new FlowHandlerBatchDomainService().addHandlerAfterStartProcess(addList);
    }

    /**
     * 重置评估
     *
     * @param objIds 重置的对象id集合
     */
    public Map<Long, String> resetEval(List<Long> objIds) {
        LOG.info("resetProcs start : {}", objIds.size());
        // The flow reset decides which objects are actually reset. Its ruProcIdMap maps each reset
        // evaluation object id to the flow instance id that resetActObjs stores in evalflowins.
        FlowValidateResultBo flowValidateResultBo = new FlowRuSecondDomainService().resetProcs(objIds, "2");
        // 重置/退回评估保存的评估对象信息
        Map<Long, Long> ruProcIdMap = flowValidateResultBo.getRuProcIdMap();
        LOG.info("resetProcs end : {}", ruProcIdMap.size());
        // Only objects whose flow was reset get their fields rewound and their scores, custom
        // areas and records cleared; if none were reset, nothing is touched and only the
        // validation map is returned.
        if (!ruProcIdMap.isEmpty()) {
            resetActObjs(ruProcIdMap.keySet().toArray(), ruProcIdMap);
            // 删除评估结果数据
            deleteIndicatorScore(new ArrayList<>(ruProcIdMap.keySet()));
            // Unlike returnEval, a reset clears custom areas and scoring records but leaves node
            // results in place.
            deleteCustomAreaAndRecord(new ArrayList<>(ruProcIdMap.keySet()));
        }
        // The validation map from the same flow call is handed back to the caller as it is.
        return flowValidateResultBo.getValidateMap();

    }

    /**
     * 退回评估
     *
     * @param objIds 退回的对象id集合
     */
    public void returnEval(List<Long> objIds) {
        // An empty map sends every object down the return branch of resetActObjs, which puts it on
        // the evaluating node instead of the previous node. After the score clean-up, node results
        // are deleted rather than custom areas.
        resetActObjs(objIds.toArray(), new HashMap<>(16));
        // 删除评估结果数据
        deleteIndicatorScore(objIds);
        // 删除节点结果
        deleteSont(objIds);
    }

    /**
     * Precondition: objIds is non-empty and all objects share one activity and node index, because
     * both are read from objects[0] only. With a non-empty ruProcIdMap (reset), each object moves
     * back to the node before its index. With an empty map (return), it is set to the evaluating
     * node at the current index. In both cases status and every score field are cleared and the
     * modifier is stamped.
     */
    private void resetActObjs(Object[] objIds, Map<Long, Long> ruProcIdMap) {
        DynamicObject[] objects = new ActivityEvaluationObjectEntityService().queryAllFieldsByPkValues(objIds);
        long activityId = objects[0].getLong("activity.id");
        int nodeindex = objects[0].getInt("nodeindex");
        // An index of 0 is replaced by the index of the activity's EVAL_PROCESS node, and the
        // previous-node lookup below works from that index.
        if (nodeindex == 0) {
            nodeindex = this.getNodeIndexByActId(activityId, NodeTabMapEnum.EVAL_PROCESS);
        }
        // 上个节点的id
        long lastNodeId = this.getNodeIdByActIdAndIndex(activityId, nodeindex - 1);
        // The status is taken from the previous node before the override below, so it still
        // reflects that node even when lastNodeId is later forced to 0.
        AssessNodeStatusEnum nodeStatusEnum = AssessNodeStatusEnum.getLastNodeStatus(lastNodeId);
        AssessActivityEntityService activityEntityService = new AssessActivityEntityService();
        boolean hasIndicatorNode = activityEntityService.judgeIsExistSpecifiedActivity(activityId, PassNodeConstants.SET_INDICATOR);
        boolean hasEvalNode = activityEntityService.judgeIsExistSpecifiedActivity(activityId, PassNodeConstants.EVALUATE_PERF);
        // 有评估节点 无设置指标节点 退回到评估环节 评估对象状态为已加入
        if (!hasIndicatorNode && hasEvalNode) {
            // Example: with no set-indicator node but an evaluate node, lastNodeId becomes 0 and
            // nodeindex becomes 1. A reset then writes assessnode 0 and nodeindex 0, and a return
            // writes nodeindex 1.
            lastNodeId = 0;
            nodeindex = 1;
        }
        for (DynamicObject obj : objects) {
            if (!ruProcIdMap.isEmpty()) {
                // getPkValue is cast to Long to match the map keys; an object that is missing from
                // the map gets a null flow instance.
                Long flowInsId = ruProcIdMap.get((Long) obj.getPkValue());
                obj.set("evalflowins", flowInsId);
                obj.set("assessnode", lastNodeId);
                obj.set("nodestatus", nodeStatusEnum.getStatus());
                // Example: a stored nodeindex of 3 takes lastNodeId from index 2 and saves
                // nodeindex 2, one step back.
                obj.set("nodeindex", nodeindex - 1);
            } else {
                obj.set("assessnode", AssessNodeStatusEnum.EVALUATING.getNodeId());
                obj.set("nodestatus", AssessNodeStatusEnum.EVALUATING.getStatus());
                obj.set("nodeindex", nodeindex);
            }
            // This in-progress status is written first and then overwritten below for the joined
            // case, so the two statements must keep this order.
            obj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
            // 退回到已加入评估对象状态为已加入
            if (!ruProcIdMap.isEmpty() && !hasIndicatorNode && hasEvalNode) {
                // Only resets fall back to joined. A return keeps the in-progress status even in
                // an activity without a set-indicator node.
                obj.set("assessstaus", AssessStausEnum.JOINED.getStatus());
                obj.set("nodestatus", ""); // 当为已加入的时候， nodestatus 状态为空即可
            }
            // Completion type and completion time are cleared, so the object no longer carries a
            // finish state.
            obj.set("evalfinishtype", null);
            obj.set("completetime", null);
            // 清空分数相关字段
            obj.set(AssessScoreAbbrEnum.ATCS.getCode(), null);
            obj.set(AssessScoreAbbrEnum.ATCL.getCode(), null);
            obj.set(AssessScoreAbbrEnum.SOAT.getCode(), null);
            obj.set(AssessScoreAbbrEnum.LEVELOAT.getCode(), null);
            obj.set("soatsource", null);
            obj.set(AssessScoreAbbrEnum.SOAC.getCode(), null);
            obj.set(AssessScoreAbbrEnum.LOAC.getCode(), null);
            obj.set(AssessScoreAbbrEnum.SOP.getCode(), null);
            obj.set(AssessScoreAbbrEnum.LOP.getCode(), null);
            obj.set("sopsource", null);
            obj.set(AssessScoreAbbrEnum.FSOP.getCode(), null);
            obj.set(AssessScoreAbbrEnum.FLOP.getCode(), null);
            obj.set("fsopsource", null);
            // modifier and modifytime record the current user and time for every object in the
            // batch.
            obj.set("modifier", UserServiceHelper.getCurrentUserId());
            obj.set("modifytime", new Date());
        }
        // All objects, whichever branch they took, are written back in a single save after the
        // loop.
        new ActivityEvaluationObjectEntityService().save(objects);
    }


    /**
     * 重置/退回  删除 指标评估结果
     *
     * @param actObjIds 评估对象ID列表
     */
    private void deleteIndicatorScore(List<Long> actObjIds) {
        // 附加子域评估要素 SOZ 设为null
        DynamicObject[] addSubAreas = new ObjAddSubAreaInsEntityService().querySozByActObjId(actObjIds);
        // Additional sub-area instances lose both SOZ and CSOZ. These same rows supply the ids for
        // the indicator query further down, so this query has to stay ahead of it.
        Arrays.stream(addSubAreas).forEach(dy -> {
            dy.set(AssessScoreAbbrEnum.SOZ.getCode(), null);
            // CSOZ 同样设为null
            dy.set(AssessScoreAbbrEnum.CSOZ.getCode(), null);
        });
        new ObjAddSubAreaInsEntityService().save(addSubAreas);

        // 公共领域 SOZ=null 加权属性SOI=null  IECS=null   IES=null
        DynamicObject[] genAreas = new ObjGenAreaInsEntityService().querySozByActObjId(actObjIds);
        // 公共领域 SOZ=null
        Arrays.stream(genAreas).forEach(dy -> {
            dy.set(AssessScoreAbbrEnum.SOZ.getCode(), null);
            // CSOZ 同样设为null
            dy.set(AssessScoreAbbrEnum.CSOZ.getCode(), null);
        });
        // General area instances are cleared the same way and saved before their indicator rows
        // are touched.
        new ObjGenAreaInsEntityService().save(genAreas);

        // 加权属  SOI=null   IECS=null  IES=null
        List<Long> areaInsId = Arrays.stream(genAreas).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // The indicator query is driven by the area-instance ids collected just above, not by
        // evaluation object ids; an empty genAreas array yields an empty id list.
        DynamicObject[] genInds = new ObjGenAreaIndicatorEntityService().queryScoreByActObjId(areaInsId);
        Arrays.stream(genInds).forEach(dy -> {
            // Each general indicator row loses SOI, IECS and IES.
            dy.set(AssessScoreAbbrEnum.SOI.getCode(), null);
            dy.set(AssessScoreAbbrEnum.IECS.getCode(), null);
            dy.set(AssessScoreAbbrEnum.IES.getCode(), null);
        });

        new ObjGenAreaIndicatorEntityService().save(genInds);

        // 附加子域 加权属性  SOI=null   IECS=null  IES=null
        List<Long> addSubAreaInsId = Arrays.stream(addSubAreas).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // Reuses the sub-area rows loaded at the start of the method to find their indicator rows,
        // which get the same three score fields cleared.
        DynamicObject[] addSubInd = new ObjAddSubAreaIndicatorEntityService().queryScoreByActObjId(addSubAreaInsId);
        Arrays.stream(addSubInd).forEach(dy -> {
            dy.set(AssessScoreAbbrEnum.SOI.getCode(), null);
            dy.set(AssessScoreAbbrEnum.IECS.getCode(), null);
            dy.set(AssessScoreAbbrEnum.IES.getCode(), null);
        });
        new ObjAddSubAreaIndicatorEntityService().save(addSubInd);


    }

    /**
     * 删除自定义域及评估记录
     *
     * @param actObjIds 评估对象ID列表
     */
    private void deleteCustomAreaAndRecord(List<Long> actObjIds) {
        // 查询系统配置的重置流程是否删除非预置实例
        PerfParamConfigApplicationService perfParamConfAppService = new PerfParamConfigApplicationService();
        // The parameter controls only the custom-area step. A value of "1" skips it, and any other
        // value, including null, clears all custom fields. Scoring records are deleted either way.
        String resetParam = perfParamConfAppService.getPerfCustomerParamConfig("RESET_WORKFLOW_NOTREPREINS");
        //  删除自定义域
        if (!"1".equals(resetParam)) {
            // Each custom-area instance of the objects has all ten CUSTOM_AREA_ALL_FIELDS set to
            // null and is then saved, so the rows remain but their values are gone.
            DynamicObject[] customInds = new ObjCustomAreaInsEntityService().queryByActObjId(actObjIds);
            Arrays.stream(customInds).forEach(
                    custom -> Arrays.stream(CUSTOM_AREA_ALL_FIELDS).forEach(field -> custom.set(field, null))
            );
            new ObjCustomAreaInsEntityService().save(customInds);
        }
        // 删除评估对象打分记录
        QFilter objFilter = new QFilter("actevalobj", "in", actObjIds);
        // The two filters limit deletion to the given objects' rows on the EVAL_PROCESS node, so
        // records from other nodes survive.
        QFilter nodeFilter = new QFilter("assessnode", "in", NodeTabMapEnum.EVAL_PROCESS.getNodeId());
        new ActivityObjRecordEntityService().deleteByFilter(new QFilter[]{objFilter, nodeFilter});
        // The same filter pair is applied to a second record entity, so both record tables are
        // cleared for the same objects and node.
        new ObjsetscorerecordEntityService().deleteByFilter(new QFilter[]{objFilter, nodeFilter});
    }

    /**
     * 删除节点结果
     */
    private void deleteSont(List<Long> objIds) {
        //1.根据指标评估对象ID查询评估对象
        DynamicObject[] actEvalobjs = new ActivityEvaluationObjectEntityService().queryActEvalObjByIds(objIds);
        //2.得到评估对象中流程任务对应的当前节点
        Map<Long, Long> flowRuNodeMap = Arrays.stream(actEvalobjs).
                collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getLong("evalflowins.currentnode.id"), (v1, v2) -> v2));

        // Node results are deleted when their node order is not before the object's current node
        // order. The current node ids collected here are loaded below to read each node's order.
        List<Long> currentNodeIds = Arrays.stream(actEvalobjs).map(obj -> obj.getLong("evalflowins.currentnode.id")).collect(Collectors.toList());
        //3.根据当前节点数据，查询节点实例获取节点顺序
        DynamicObject[] currentNodes = new FlowRuNodeEntityService().loadRuNodeByIds(currentNodeIds);
        Map<Long, DynamicObject> currentNodeMap = Arrays.stream(currentNodes).
                collect(Collectors.toMap(x -> x.getLong("id"), Function.identity(), (v1, v2) -> v2));

        //评估对象ID与当前节点顺序的Map
        Map<Long, Integer> currentNodeIndexMap = new HashMap<>(16);
        // currentNodeIndexMap maps evaluation object id to the order of its current node, and an
        // object whose current node was not loaded gets no entry. Example: object 10 at node 77
        // with order 2 gives 10 → 2.
        for (Map.Entry<Long, Long> entry : flowRuNodeMap.entrySet()) {
            DynamicObject currentNode = currentNodeMap.get(entry.getValue());
            if (!ObjectUtils.isEmpty(currentNode)) {
                currentNodeIndexMap.put(entry.getKey(), currentNode.getInt("index"));
            }
        }

        //4.根据指标评估对象查询附加子节点结果表
        DynamicObject[] addSubSon = new ObjAddSubNodeResEntityService().querySonByActObjId(objIds);
        List<Long> addSubSonIds = new ArrayList<>(10);
        // A result is deleted when its node order is at or after the object's current order; with
        // current order 2, results at orders 1, 2 and 3 leave only order 1. Results of an object
        // with no entry in the map are kept.
        Arrays.stream(addSubSon).forEach(dy -> {
            Long dyId = dy.getLong("actevalobj.id");
            int dyNodeIndex = dy.getInt("flowrunode.index");
            Integer nodeIndex = currentNodeIndexMap.get(dyId);
            //5.节点结果对应的节点顺序不小于评估对象当前节点的节点顺序则删除
            if (nodeIndex != null && dyNodeIndex >= nodeIndex) {
                Long id = dy.getLong("id");
                addSubSonIds.add(id);
            }
        });
        Long[] addDelIds = new Long[addSubSonIds.size()];
        // Deletion is by primary key, so only the rows chosen above are removed.
        new ObjAddSubNodeResEntityService().delete(addSubSonIds.toArray(addDelIds));


        //6.根据指标评估对象查询被评单位节点结果表
        DynamicObject[] genSon = new ObjGenNodeResEntityService().querySonByActObjId(objIds);
        List<Long> genSonIds = new ArrayList<>(10);
        // General-area node results follow the same rule and use the same current-order map as the
        // sub-area results.
        Arrays.stream(genSon).forEach(dy -> {
            Long dyId = dy.getLong("actevalobj.id");
            int dyNodeIndex = dy.getInt("flowrunode.index");
            Integer nodeIndex = currentNodeIndexMap.get(dyId);
            //7.节点结果对应的节点顺序不小于评估对象当前节点的节点顺序则删除
            if (nodeIndex != null && dyNodeIndex >= nodeIndex) {
                Long id = dy.getLong("id");
                genSonIds.add(id);
            }
        });
        Long[] genDelIds = new Long[genSonIds.size()];
        new ObjGenNodeResEntityService().delete(genSonIds.toArray(genDelIds));


        //8.根据指标评估对象查询节点结果表
        DynamicObject[] sontObj = new ObjNodeResEntityService().querySontByActObjId(objIds);
        // Plain node results hold only a node id, so their nodes are loaded separately to read
        // each node's order.
        List<Long> flowruNodeIds = Arrays.stream(sontObj).map(obj -> obj.getLong("flowrunode")).collect(Collectors.toList());
        DynamicObject[] sontFlowRuNodes = new FlowRuNodeEntityService().queryByRuNodeIds(flowruNodeIds);
        Map<Long, DynamicObject> sontFlowRunodeMap = Arrays.stream(sontFlowRuNodes).
                collect(Collectors.toMap(x -> x.getLong("id"), Function.identity(), (v1, v2) -> v2));
        List<Long> sontObjIds = new ArrayList<>(10);
        Arrays.stream(sontObj).forEach(dy -> {
            Long dyId = dy.getLong("actevalobj");
            Long dyNodeId = dy.getLong("flowrunode");
            // Results whose node cannot be loaded are skipped, so they are kept rather than
            // deleted.
            DynamicObject flowRuNode = sontFlowRunodeMap.get(dyNodeId);
            //9.节点结果对应的节点顺序不小于评估对象当前节点的节点顺序则删除
            if (!ObjectUtils.isEmpty(flowRuNode)) {
                // Same comparison as above, but the order comes from the separately loaded node.
                Integer nodeIndex = currentNodeIndexMap.get(dyId);
                int dyNodeIndex = flowRuNode.getInt("index");
                if (nodeIndex != null && dyNodeIndex >= nodeIndex) {
                    Long id = dy.getLong("id");
                    sontObjIds.add(id);
                }
            }
        });
        Long[] sontDelIds = new Long[sontObjIds.size()];
        new ObjNodeResEntityService().delete(sontObjIds.toArray(sontDelIds));
        //10.将评估对象的评估节点的节点状态置为评估中
        DynamicObject[] records = new ActivityObjRecordEntityService().queryActRecordByObjIdsAndNodeId(objIds, NodeTabMapEnum.EVAL_PROCESS.getNodeId());
        // Only records on the EVAL_PROCESS node are reopened, which matches the evaluating node
        // that resetActObjs assigns on a return.
        Arrays.stream(records).forEach(dy -> dy.set("nodestatus", AssessNodeStatusEnum.EVALUATING.getStatus()));
        new ActivityObjRecordEntityService().save(records);
    }


    /**
     * 清空部分数据
     *
     * @param actEvalObjIdMap 评估对象ID分组
     */
    public FlowValidateResultBo resetFormulate(Map<Boolean, List<Long>> actEvalObjIdMap) {
        // The flow reset with mode "1" receives the grouped map, while the editable update below
        // runs on every id of both groups, regardless of what the reset reports.
        FlowValidateResultBo resultBo = new FlowRuSecondDomainService().resetProcs(actEvalObjIdMap, "1");
        List<Long> actEvalObjIdList = new ArrayList<>(10);
        // Groups are flattened in the map's iteration order. Null or empty lists are skipped, and
        // an id present in both groups is added twice.
        for (Map.Entry<Boolean, List<Long>> entry : actEvalObjIdMap.entrySet()) {
            if (!CollectionUtils.isEmpty(entry.getValue())) {
                actEvalObjIdList.addAll(entry.getValue());
            }
        }
        // 重置引导流程后，处理评估对象下所属指标编辑属性为是
        dealIndicatorEditprop(actEvalObjIdList);
        // Only the flow result is returned; the editable update has no effect on it.
        return resultBo;
    }

    /**
     * 重置引导流程后，处理评估对象下所属指标编辑属性为是
     *
     * @param actEvalObjIdList 评估对象ID列表
     */
    protected void dealIndicatorEditprop(List<Long> actEvalObjIdList) {
        //公共领域实例实体
        ObjGenAreaInsEntityService objGenAreaInsEntityService = new ObjGenAreaInsEntityService();
        //公共指标领域实例源数据
        DynamicObject[] genAreaInsDyns = objGenAreaInsEntityService.queryObjGenareaInsByActObjIds(actEvalObjIdList);

        // An indicator row of a general area instance becomes editable when it is linked to a flow
        // node (id not 0) and its ispreinstall value is not "1"; other rows keep their current
        // flag. Instances are saved only when at least one was found.
        if(null != genAreaInsDyns && genAreaInsDyns.length >0){
            for(DynamicObject genAreaIns : genAreaInsDyns){
                //公共领域实例:指标集合
                DynamicObjectCollection objGenAreaIndColl = genAreaIns.getDynamicObjectCollection("entryentity");

                if(null != objGenAreaIndColl && objGenAreaIndColl.size() > 0){

                    for(DynamicObject objGenAreaInd : objGenAreaIndColl){
                        Long flowrunode = objGenAreaInd.getLong("flowrutask.flowrunode.id");

                        //指标流程与实际指标有关联信息,并且不是库中指标
                        if(0 != flowrunode && !objGenAreaInd.getString("ispreinstall").equals("1")){
                            objGenAreaInd.set("iseditable","1");
                        }
                    }
                }
            }
            // The whole instance array is saved at once, including instances whose entries were
            // not changed.
            objGenAreaInsEntityService.save(genAreaInsDyns);
        }




        //附加领域实例实体
        ObjAddSubAreaInsEntityService objAddSubAreaInsEntityService = new ObjAddSubAreaInsEntityService();
        //附加指标领域实例源数据
        DynamicObject[] addSubAreaInsDyns = objAddSubAreaInsEntityService.queryAddSubAreaInsByActObjIds(actEvalObjIdList);

        // The same rule is applied to additional sub-area instances and their entryentity rows,
        // with a separate query and save.
        if(null != addSubAreaInsDyns && addSubAreaInsDyns.length >0){
            for(DynamicObject addSubAreaIns : addSubAreaInsDyns){
                //附加领域实例:指标集合
                DynamicObjectCollection objAddSubAreaIndColl = addSubAreaIns.getDynamicObjectCollection("entryentity");

                if(null != objAddSubAreaIndColl && objAddSubAreaIndColl.size() > 0){

                    for(DynamicObject objAddSubAareaInd : objAddSubAreaIndColl){
                        Long flowrunode = objAddSubAareaInd.getLong("flowrutask.flowrunode.id");

                        //指标流程与实际指标有关联信息,并且不是库中指标
                        if(0 != flowrunode && !objAddSubAareaInd.getString("ispreinstall").equals("1")){
                            objAddSubAareaInd.set("iseditable","1");
                        }
                    }
                }
            }
            objAddSubAreaInsEntityService.save(addSubAreaInsDyns);
        }




    }


    /**
     * 清空部分数据结果 面谈
     *
     * @param actEvalObjIdMap 评估对象ID分组
     */
    public FlowValidateResultBo resetInterviewPro(Map<Boolean, List<Long>> actEvalObjIdMap) {
        // Only the flow reset with mode "3" is done here; this method clears no object fields or
        // scores.
        return new FlowRuSecondDomainService().resetProcs(actEvalObjIdMap, "3");
    }

    /**
     * 部分完成清空数据，处理
     *
     * @param objIds 评估对象ID列表
     */
    public void dealWithAfterResetFormulate(List<Long> objIds) {
        // The loaded objects only decide whether to continue.
        DynamicObject[] evalObjArr = new ActivityEvaluationObjectDomainService().queryEvaluationObjectById(objIds);
        // With no evaluation objects found, the method returns without deleting anything;
        // otherwise the deletion is keyed by the ids passed in.
        if (ObjectUtils.isEmpty(evalObjArr)) {
            return;
        }
        //删除交叉考核数据
        this.deleteCrossConfNImportScoreByFilter(objIds);

    }

    /*
     * Handles the evaluation objects of an assessment activity and their link rows to cross-evaluation
     * indicators, imported-score indicators, object records and flow instances. After a workflow reset
     * or a return to target formulating, the reset methods load the affected objects, delete or move
     * their intermediate rows, then rewrite the node, status and flow-instance fields and persist
     * them. Around this sit read helpers that resolve cross evaluators, runtime nodes, assessment
     * forms and object ids for a node. No state is shared between calls: every method builds the
     * entity services it needs each time it runs.
     */
    /*
     * Has no fields, so one instance can serve any number of calls; collaborators are created inside
     * each method.
     */
	/**
     * 删除评估对象的交叉评价指标和导入评分指标数据
     * @param objIds 评估对象id
     */
    private void deleteCrossConfNImportScoreByFilter(List<Long> objIds) {
    	// One filter serves both deletes, so both tables lose exactly the rows whose actevalobj is
    	// in objIds.
    	QFilter qFilter =  new QFilter("actevalobj", "in", objIds);
    	new ObjCrossIndicatorEntityService().deleteByFilter(new QFilter[] { qFilter });
    	new ObjImportScoreIndEntityService().deleteByFilter(new QFilter[] { qFilter });
    }
    
    /**
     * 重置流程后处理评估对象
     * @param objRefProInstMap map<key-评估对象id,value流程实例Id>   
     * @param targetFormulatingForm 为true时保留交叉评价和导入评分指标数据
     */
    public void dealWithAfterResetFormulate(Map<Long, Long> objRefProInstMap, boolean targetFormulatingForm) {
    	// The map keys are evaluation object ids; the values are read again per object in
    	// updateEvalObjFlowInfo.
    	List<Long> actEvalObjIds = new ArrayList<>(objRefProInstMap.keySet());
    	ActivityEvaluationObjectDomainService objectDomainService = new ActivityEvaluationObjectDomainService();
    	DynamicObject[] actEvalObjItAry = objectDomainService.queryEvaluationObjectById(actEvalObjIds);
    	// Returns before any delete, so intermediate rows of ids with no evaluation object are
    	// left untouched.
    	if(ObjectUtils.isEmpty(actEvalObjItAry)) {
    		return;
    	}
    	
    	QFilter qFilter =  new QFilter("actevalobj", "in", actEvalObjIds);
    	QFilter[] qFilters = new QFilter[] { qFilter };
    	
    	// Runs on the loaded objects before the intermediate rows are deleted and before the flow
    	// fields are reset.
    	objectDomainService.updateNodeIndiToUnify(actEvalObjItAry);
    	// 更新评估对象相关中间表数据：清空交叉评价数据
    	if (!targetFormulatingForm) {
    		// With targetFormulatingForm true, the cross-evaluation and import-score rows survive;
    		// only the object records below are removed.
    		new ObjCrossIndicatorEntityService().deleteByFilter(qFilters);
    		new ObjImportScoreIndEntityService().deleteByFilter(qFilters);
    	}
    	// Object records are deleted on both branches of the flag.
    	new ActivityObjRecordEntityService().deleteByFilter(qFilters);
    	
    	// 更新评估对象基本信息
    	updateEvalObjFlowInfo(actEvalObjItAry, objRefProInstMap);
    }
    
    /**
     * 面谈驳回流程后处理：面谈对象更新相关信息
     * @param objRefProInstMap
     */
    public void dealWithAfterResetInterview(Map<Long, Long> objRefProInstMap) {
    	List<Long> interviewObjIds = new ArrayList<>(objRefProInstMap.keySet());
    	InterviewObjEntityService interviewObjEntityService = new InterviewObjEntityService();
    	// Loads only the fields written below, plus the id used for the map lookup.
    	DynamicObject[] interviewObjs = interviewObjEntityService.queryInterviewobjsById("id, modifier, modifytime, interstatus, interflowins", interviewObjIds);
    	if (ObjectUtils.isEmpty(interviewObjs)) {
    		return;
    	}
    	for (DynamicObject interviewObj : interviewObjs) {
    		interviewObj.set("modifier", UserServiceHelper.getCurrentUserId());
    		interviewObj.set("modifytime", new Date());
    		interviewObj.set("interstatus", InterStatusEnum.JOINED.getStatus());
    		// An object whose id is missing from the map gets a null flow instance.
    		interviewObj.set("interflowins", objRefProInstMap.get(interviewObj.getLong("id")));
    	}
    	// All interview objects are persisted in one batch after the loop.
    	interviewObjEntityService.save(interviewObjs);
    }
    
    /**
     * 更新评估对象相关流程信息
     * @param evalObjArr
     * @param objRefProInstMap map<key-评估对象id,value流程实例Id>    
     */
    private void updateEvalObjFlowInfo(DynamicObject[] evalObjArr, Map<Long, Long> objRefProInstMap) {
        // Each object leaves its node: node index, node status and assessment node become null and
        // the status returns to JOINED.
        for (DynamicObject evalObj : evalObjArr) {
            evalObj.set("modifier", UserServiceHelper.getCurrentUserId());
            evalObj.set("modifytime", new Date());
            evalObj.set("nodeindex", null);
            evalObj.set("nodestatus", null);
            evalObj.set("assessstaus", AssessStausEnum.JOINED.getStatus());
            evalObj.set("assessnode", null);
            // Looked up by the object's id, so an object absent from the map gets a null formulate
            // flow instance.
            evalObj.set("formulateflowins", objRefProInstMap.get(evalObj.getLong("id")));
        }
        // No separate save happens here; the changed fields reach storage through updateEvalScore.
        new IndicatorGroupDomainService().updateEvalScore(evalObjArr);
    }

    /**
     * 退回目标制定后处理：清空交叉评价和导入评分指标数据，更新评估对象记录及评估对象状态
     * @param objIds 评估对象id
     */
    public void dealWithAfterBaskFormulate(List<Long> objIds) {
    	
    	// Unlike dealWithAfterResetFormulate, the deletes below run before the objects are loaded,
    	// so they happen even when no evaluation object is found.
    	QFilter evalObjFilter =  new QFilter("actevalobj", "in", objIds);
    	QFilter[] qFilters = new QFilter[] { evalObjFilter };
    	
    	// 更新评估对象相关中间表数据：评价对象记录、指标评价
    	new ObjCrossIndicatorEntityService().deleteByFilter(qFilters);
    	new ObjImportScoreIndEntityService().deleteByFilter(qFilters);
    	// Moves formulated records to target-changing before the objects themselves are reset.
    	updateEvalObjRecord(objIds);
    	
    	// 更新评估对应基本信息
    	DynamicObject[] actEvalObjItAry = new ActivityEvaluationObjectDomainService().queryEvaluationObjectById(objIds);
    	// Nothing else remains to update when no object exists for the ids.
    	if(ObjectUtils.isEmpty(actEvalObjItAry)) {
    		return;
    	}
    	updateEvalObjTargetFormulating(actEvalObjItAry);
    }
    
    /**
     * 更新评估对象记录(目标制定->目标变更中)
     * @param objIds
     */
    private void updateEvalObjRecord(List<Long> objIds) {
    	// Selects only records whose node status, assessment node and node index all match
    	// TARGET_FORMULATED; note that nodeindex is compared with the node id, not with a separate
    	// index value.
    	DynamicObject[] selectorEvalObjRecArr = new ActivityObjRecordEntityService()
    			.query("nodestatus,assessnode", 
			    		new QFilter[] {
			    				new QFilter("actevalobj", "in", objIds)
			    				.and("nodestatus", "=", AssessNodeStatusEnum.TARGET_FORMULATED.getStatus())
			    				.and("assessnode", "=", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId())
			    				.and("nodeindex", "=", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId())
			    		});
    	
    	// Only the node status changes; the node and index of the record stay as they were.
    	for (DynamicObject obj : selectorEvalObjRecArr) {
    		obj.set("nodestatus", AssessNodeStatusEnum.TARGET_CHANGING.getStatus());
    	}
    	// A second entity-service instance performs the update of the changed records.
    	new ActivityObjRecordEntityService().update(selectorEvalObjRecArr);
    }
    
    /**
     * 更新评估对象信息(状态改为目标制定中)
     * @param evalObjArr
     */
    private void updateEvalObjTargetFormulating(DynamicObject[] evalObjArr) {
    	// Puts every object back at the target-formulating node with status HAVE_IN_HAND.
    	for (DynamicObject evalObj : evalObjArr) {
            evalObj.set("modifier", UserServiceHelper.getCurrentUserId());
            evalObj.set("modifytime", new Date());
            evalObj.set("nodeindex", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
            evalObj.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATING.getStatus());
            evalObj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
            // The assessment node comes from the label id of ProcessManageApEnum, converted to
            // Long, not from AssessNodeStatusEnum.
            evalObj.set("assessnode", Long.valueOf(ProcessManageApEnum.TARGET_FORMULATING.getLabId()));
        }
        // Persisted through the domain service instead of an entity service.
        new ActivityEvaluationObjectDomainService().saveEvaluationObject(evalObjArr);
    }

	/**
	 * 通过交叉评价Id查询活动评价表记录
	 * @param pkValues 交叉评价Id
	 * @return
	 */
	public DynamicObject[] queryActObjByCrossId(Object[] pkValues) {
		// Pure delegation; the lookup by cross-evaluation ids lives in the entity service.
		return new ObjCrossIndicatorEntityService().queryActObjByCrossId(pkValues);
	}

	/**
	 * 通过指标Id列表查询该节点所有交叉评价人
	 * @param nodeId 流程节点Id
	 * @param indicatorIds 指标Id列表
	 * @return
	 */
	public List<DynamicObject> getEvaluatiesByIndicatorId(Long nodeId, List<Long> indicatorIds) {
		// Delegates to the workflow cross-score service for the given node and indicators.
		return new CrossScoreDomainService().queryCrossRoleSetByIndicatorList(nodeId, indicatorIds);
	}

	/**
	 * 通过流程节点ID获取角色列表
	 * @param nodeId 流程节点ID
	 * @return 查询到的流程定义角色动态对象数组
	 */
	public DynamicObject[] getDefRoleByDefNodeId(Long nodeId) {
		// Returns the role definitions of the flow node through the definition-role entity
		// service.
		return new FlowDefRoleEntityService().getDefRoleByDefNodeId(nodeId);
	}

	/**
	 * 设置评价人参数
	 * @param crossScoreBo 评价人参数
	 * @return
	 */
	public boolean setCrossEvaluaties(CrossScoreParamsBo crossScoreBo) {
		// The boolean result comes straight from setCrossScore.
		return new CrossScoreDomainService().setCrossScore(crossScoreBo);
	}

	/**
	 * 获取评价人信息
	 * @param nodeDefId 流程定义节点Id
	 * @param ids 交叉评价id
	 * @return
	 */
	public Map<Long, String> getEvaluatorMap(Long nodeDefId, Object[] ids) {
		//指标Id和拼接好的评价人信息
		Map<Long, String> indicatorToInfoMap = new HashMap<>(16);
		//指标Id和交叉评价Id
		DynamicObject[] crossData = new ObjCrossIndicatorEntityService().queryActObjByCrossId(ids);
		// Maps each cross-evaluation id to its indicator; several cross ids may share one
		// indicator, and a repeated cross id keeps the later indicator.
		Map<Long, Long> idMap = Arrays.stream(crossData).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("indicator"), (v1, v2) -> v2));
		// Handler settings are fetched per indicator, so the evaluator text is built once and
		// reused by every cross id of that indicator.
		Map<Long, QueryHandlerVO> handerMap = new CrossScoreDomainService().queryHandlerByCross(nodeDefId, new ArrayList<>(idMap.values()));
		// 排序分组
		for(Map.Entry<Long, QueryHandlerVO> set : handerMap.entrySet()) {
			List<DynamicObject> crossRoleSets = set.getValue().getCrossRoleSets();
			// An indicator with no role sets gets no entry, and its cross ids end up with a null
			// value in the result.
			if (ObjectUtils.isEmpty(crossRoleSets)) {
				continue;
			}
			// Groups role sets by turnover sort; the groups are then visited in ascending sort
			// order.
			Map<Integer, List<DynamicObject>> turnMap = crossRoleSets.stream().collect(Collectors.groupingBy(dy -> dy.getInt("turnoversort")));
			List<Integer> keyList = turnMap.keySet().stream().sorted().distinct().collect(Collectors.toList());
			// Separators: "->" between sort groups, "&" between roles in one group, "," between
			// handlers of one role. Example: sort 1 has role A with handlers X(001) and Y(002),
			// sort 2 has role B with Z(003), giving "A:X(001),Y(002)->B:Z(003)".
			StringBuilder info = new StringBuilder();
			for (Integer sort : keyList) {
				// A separator is added only once the builder already holds text, so the string
				// never starts with one.
				if(StringUtils.isNotBlank(info)) {
					info.append("->");
				}
				List<DynamicObject> list = turnMap.get(sort);
				StringBuilder evalBuilder = new StringBuilder();
				for (DynamicObject dy : list) {
					if(StringUtils.isNotBlank(evalBuilder)) {
						evalBuilder.append("&");					}
					DynamicObjectCollection cols = dy.getDynamicObjectCollection("entryentity");
					StringBuilder nameBuilder = new StringBuilder();
					for(DynamicObject obj : cols) {
						if(StringUtils.isNotBlank(nameBuilder)) {
							nameBuilder.append(",");
						}
						// Each handler is written as name followed by number in parentheses.
						nameBuilder.append(obj.getDynamicObject("handlerid").getString("name"))
							.append(String.format("(%s)", obj.getDynamicObject("handlerid").getString("number")));
					}
					evalBuilder.append(dy.getString("defroleid.rolename")).append(":").append(nameBuilder);
				}
				info.append(evalBuilder);
			}
			// Keyed by indicator id here; the next loop turns the key into the cross-evaluation
			// id.
			indicatorToInfoMap.put(set.getKey(), info.toString());
		}
		//把indicatorToInfoMap转化为交叉评价id->评价人信息
		Map<Long, String> crossIdToInfoMap = new HashMap<>(16);
		for(Map.Entry<Long, Long> set : idMap.entrySet()) {
			long crossId = set.getKey();
			long indicatorId = set.getValue();
			// Indicators with no entry in indicatorToInfoMap put a null value for their cross ids.
			crossIdToInfoMap.put(crossId, indicatorToInfoMap.get(indicatorId));
		}
		return crossIdToInfoMap;
	}

	/**
	 * 根据主键获取数据
	 * @param pkIds
	 * @return
	 */
	public DynamicObject[] queryRelationById(List<Object> pkIds) {
		// Direct lookup of relation rows by primary key.
		return new RutaskIndRelationEntityService().queryById(pkIds);
	}

	/**
	 * 根据交叉评价任务Id查询关联
	 * @param taskIdList 交叉评价任务id
	 * @return
	 */
	public Collection<DynamicObject> getIndicatorTask(Object[] taskIdList) {
		//查询出交叉评价任务
		DynamicObject[] indicatorTasks = new RutaskIndRelationEntityService().queryById(Arrays.asList((taskIdList)));
		//排除掉不需要的流程角色状态
		Set<String> taskStatus = Arrays.stream(new String[]{FlowRuRoleStatusEnum.RUNNING.getCode(), FlowRuRoleStatusEnum.NOT_ACTIVE.getCode(), FlowRuRoleStatusEnum.PENDING.getCode()}).collect(Collectors.toSet());
		// Each task reaches its runtime flow role through the rutask.flowrurole path.
		List<Long> ruRoleIds = Arrays.stream(indicatorTasks).map(indicatorTask -> indicatorTask.getLong("rutask.flowrurole.id")).collect(Collectors.toList());
		//查询到所有任务的流程角色状态
		DynamicObject[] ruRoleDys = new FlowRuRoleEntityService().queryByRuRoleIds(ruRoleIds);
		// A repeated role id keeps the later row.
		Map<Long, DynamicObject> ruRoleMap = Arrays.stream(ruRoleDys).collect(Collectors.toMap((ruRole -> ruRole.getLong("id")), Function.identity(), (v1, v2) -> v2));
		// Keeps tasks whose role status is in taskStatus, then keeps one task per role and
		// indicator pair, the first one met; the key is the role id text followed directly by the
		// indicator id text.
		Map<String, DynamicObject> indicatorTaskMap = Arrays.stream(indicatorTasks)
				.filter(indicatorTask -> taskStatus.contains(ruRoleMap.get(indicatorTask.getLong("rutask.flowrurole.id")).getString("rolestatus")))
				.collect(Collectors.toMap(indicatorTask-> indicatorTask.getString("rutask.flowrurole.id") + indicatorTask.getString("indicator"), Function.identity(),(val1, val2)-> val1));
		// Returns the values view of a HashMap, so the order of the tasks is not fixed.
		return indicatorTaskMap.values();
	}

	/**
	 * 根据指标Ids查询相关的交叉评价记录
	 * @param indicatorIds
	 * @return key:指标id；value：指标对应的交叉评价记录(员工、评估对象、指标)
	 */
	public Map<Long, DynamicObject> queryActObjByIndicatorId(Collection<Long> indicatorIds) {
		QFilter indicatorFilter = new QFilter("indicator", "in", indicatorIds);
		// Loads only the employee, evaluation object and indicator fields.
		DynamicObject[] indicatorDys = new ObjCrossIndicatorEntityService().query("employee, actevalobj, indicator",new QFilter[]{indicatorFilter});
		// When several records share an indicator, the first one wins, so each indicator maps to a
		// single representative record.
		return Arrays.stream(indicatorDys).collect(Collectors.toMap(indicatorDy -> indicatorDy.getLong("indicator"), Function.identity(),
				(val1, val2) -> val1));
	}

	/**
	 * 流程启动后添加交叉评价人
	 * @param addList 流程实例id, 指标id, 评价人角色, 评价人id
	 */
	public List<AssignHandlerVO> addEvalPersonCross(List<AssignHandlerParamDTO> addList) {
		// Delegates adding cross handlers to a flow that is already running to the batch handler
		// service.
		return new FlowHandlerBatchDomainService().addHandlerCrossAfterStartProcess(addList);
	}

	/**
	 * 检查评估对象的评估结束方式是否为结束评估或结束后更新评估
	 *
	 * @param pkId
	 * @return
	 */
	public boolean checkEvalFinishType(Object pkId) {
		// Both filters must hold: the object with this id exists and its finish type is one of the
		// two listed.
		QFilter idFilter = new QFilter("id", "=", pkId);
		List<String> finishTypes = Arrays.stream(new String[]{EvalfinishtypeEnum.FINISHED_UPDATE_EVAL.getType(), EvalfinishtypeEnum.FINISH_EVAL.getType()}).collect(Collectors.toList());
		QFilter finishTypeFilter = new QFilter("evalfinishtype", "in", finishTypes);
		return new ActivityEvaluationObjectEntityService().isExists(new QFilter[]{idFilter, finishTypeFilter});
	}

	/**
	 * 通过指标id获取指标名称
	 * @param indicators
	 * @return
	 */
	public Map<Object, String> getIndicatorIdNameMap(List<Long> indicators) {
		// A repeated indicator keeps the later name.
		DynamicObject[] objects = new ObjCrossIndicatorEntityService().queryNameByIndicatorId(indicators);
		return Arrays.stream(objects).collect(Collectors.toMap(dy -> dy.getLong("indicator"), dy -> dy.getString("indctrname"), (v1, v2) -> v2));
	}

	/**
	 * 通过活动编码获取评估表数据
	 * @param number
	 * @return
	 */
	public DynamicObject queryAssessFormByActivityNumber(String number) {
		// Loads the activity matching the number.
		DynamicObject atcivityDy = new AssessActivityEntityService().queryAssessFormByActivityNumber(number);
		// A null scheme id is treated like 0, the value for an activity without an execution
		// scheme.
		Object exeSchemeIdObj = atcivityDy.get("executescheme_id");
		//未关联执行方案时为0
		long exeSchemeId = exeSchemeIdObj == null ? 0L: Long.parseLong(exeSchemeIdObj.toString());
		// With a scheme, the form comes from the scheme's assessform_id; otherwise it is resolved
		// from the activity id.
		if (exeSchemeId != 0L) {
			DynamicObject executeSchemeDy = new ExecuteSchemeEntityService().queryOne(exeSchemeId);
			Long assessFormId = executeSchemeDy.getLong("assessform_id");
			return new AssessFormEntityService().queryAssessFormByPk(assessFormId);
		}
		long actId = atcivityDy.getLong("id");
		// Falls back to the application service when no execution scheme is linked.
		return new AssessActivityApplicationService().queryAssessFormByActId(actId);
	}

	/**
	 * 获取评估对象id
	 * @return
	 */
	public DynamicObject[] getActObjIds(Long activityId, Integer nodeIndex, Long nodeId, String nodeStatus, boolean isComplete) {
		// Filled by the branches below and used in the single query at the end.
		QFilter qFilter = null;
		//isComplete 表示是否是完成时节点的查询条件
		if (isComplete) {
			//评估活动表
			AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
			DynamicObject activity = assessActivityEntityService.queryActivityPAssessNode(activityId);
			//查看评估活动状态
			String assessStatus = activity.getString("activitystatus");
			int maxNodeIndex = assessActivityEntityService.queryMaxNodeIndexByActivity(activity);
			// A completed activity returns an empty array without querying objects.
			if(ActivityStatusEnum.COMPLETED.getValue().equals(assessStatus)) {
				return new DynamicObject[] {};
			}else if(ActivityStatusEnum.EXECUTING.getValue().equals(assessStatus)) {
				// At the last node index, completion means the whole assessment is done, so all
				// completed objects of the activity match; earlier nodes match on exact index,
				// node and status.
				if(maxNodeIndex == nodeIndex) {
					qFilter = new QFilter("activity", "=", activityId).and("assessstaus", "=",AssessStausEnum.COMPLETED.getStatus());
				}else if(maxNodeIndex > nodeIndex){
					qFilter = new QFilter("activity", "=", activityId).and("nodeindex", "=", nodeIndex)
							.and("assessnode", "=", nodeId).and("nodestatus", "=", nodeStatus);
				}
			}else {
				//活动既未完成也未执行时，使用查不到数据的条件
				qFilter = new QFilter("activity", "=", 0L);
			}
		}else {
			// Outside completion queries, objects are matched on the exact node position and
			// status given.
			qFilter = new QFilter("activity", "=", activityId).and("nodeindex", "=", nodeIndex)
					.and("assessnode", "=", nodeId).and("nodestatus", "=", nodeStatus);
		}
		// Only ids are loaded, matching the purpose of the method.
		return new ActivityEvaluationObjectEntityService().query("id", new QFilter[] {qFilter});
	}

	public List<Long> queryNodeByDef(Object nodeDefId) {
		// Runtime nodes are found by their node definition.
		QFilter nodeDefFilter = new QFilter("flownodedef", "=", nodeDefId);
		DynamicObject[] dys = new FlowRuNodeEntityService().queryOriginalArray("id", new QFilter[]{nodeDefFilter});
		// Returns the runtime node ids in query order.
		return Arrays.stream(dys).map(dy -> dy.getLong("id")).collect(Collectors.toList());
	}

	public Map<Long, Long> queryNodeDefById(Set<Long> nodeRuIds) {
		// Loads each runtime node's definition node type so that the type id can be read by path.
		DynamicObject[] ruNodes = new FlowRuNodeEntityService().query("flownodedef.nodetype", new QFilter[]{new QFilter("id", "in", nodeRuIds)});
		// Maps runtime node id to the node type id of its definition; a repeated id keeps the
		// later value.
		return Arrays.stream(ruNodes).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("flownodedef.nodetype.id"), (v1, v2) -> v2));
	}

	/**
	 * Counts import-score indicator rows of the given evaluation objects; the entity name is
	 * passed explicitly.
	 */
	public int queryIndicatorCount(List<Long> actIds) {
		QFilter filter = new QFilter("actevalobj", "in", actIds);
		return new ObjImportScoreIndEntityService().count("epa_objimportscoreind", new QFilter[]{filter});
	}

	/**
	 * 更新评估对象对应的目标制定和评价流程实例
	 * @return
	 */
	public boolean updateActEvaObjFlowInstance(Map<Long, Long> fomulateInsMap, Map<Long, Long> evalInsMap) {
		// The union of both key sets, so one query covers objects changed in either map.
		Set<Long> actEvaObjIdSet = new HashSet<>(16);
		actEvaObjIdSet.addAll(fomulateInsMap.keySet());
		actEvaObjIdSet.addAll(evalInsMap.keySet());
		QFilter qFilter = new QFilter("id", "in", actEvaObjIdSet);
		DynamicObject[] actEvaObjDyns = new ActivityEvaluationObjectEntityService().query("id,formulateflowins,evalflowins,startstatus", new QFilter[]{qFilter});
		for(DynamicObject actEvaObjDyn : actEvaObjDyns) {
			// A field is overwritten only when its map holds a non-null value, so an object in one
			// map keeps its other instance.
			if(null != fomulateInsMap.get(actEvaObjDyn.getLong("id"))) {
				actEvaObjDyn.set("formulateflowins", fomulateInsMap.get(actEvaObjDyn.getLong("id")));
			}
			if(null != evalInsMap.get(actEvaObjDyn.getLong("id"))) {
				actEvaObjDyn.set("evalflowins", evalInsMap.get(actEvaObjDyn.getLong("id")));
			}
		}
		// startstatus is loaded but not changed; all loaded objects are saved in one call.
		new ActivityEvaluationObjectEntityService().save(actEvaObjDyns);
		// The result is true whenever save returns normally.
		return Boolean.TRUE;
	}

	/**
	 * 查询已设定交叉评价人的指标id
	 * @param activityId
	 * @param flowId 流程id
	 */
	public List<Long> getIdsByIsSetted(Long activityId, Object flowId, String lastNodeStatus, Long lastNodeId, int lastIndex, Long nodeDefId) {
		//查询评估对象的交叉评价记录表
		DynamicObject[] objects = new ObjCrossIndicatorEntityService().queryIndicator(activityId, flowId, lastNodeStatus, lastNodeId, lastIndex);
		List<Long> indicatorIds = Arrays.stream(objects).map(dy -> dy.getLong("indicator")).collect(Collectors.toList());
		//根据节点id和指标列表查询指标的交叉评价人设置
		Map<Long, QueryHandlerVO> handerMap = new CrossScoreDomainService().queryHandlerByCross(nodeDefId, indicatorIds);
		List<Long> list = new ArrayList<>(10);
		for (Map.Entry<Long, QueryHandlerVO> set : handerMap.entrySet()) {
			List<DynamicObject> crossRoleSets = set.getValue().getCrossRoleSets();
			// Only indicators whose settings hold at least one role set count as set; the ids come
			// from the map keys.
			if (!ObjectUtils.isEmpty(crossRoleSets)) {
				list.add(set.getKey());
			}
		}
		return list;
	}

    /*
     * Provides activity-level operations on evaluation and interview objects. It reminds the open
     * workflow tasks on each object's current node and summarises failures per object. It also looks
     * up role handlers, indicators and role ids, and rolls cross-scoring tasks back. Two methods build
     * reverse indexes from handler name or number to role ids or cross-record ids. The class keeps no
     * state: each method creates the entity or domain services it needs on every call. Both index
     * builders use getEmptyStrSet, so a role or record with no usable handler still appears, filed
     * under the empty-string key.
     */
    public PushResultBo pushByObjIds(List<Long> objIds, Long activityId, String workFlowType) {
        // A workFlowType of "2" reads activity evaluation objects through evalflowins; any other
        // value reads interview objects through interflowins. The selected fields include the
        // employee name and number, which the failure messages below need.
        DynamicObject[] objs = ("2".equals(workFlowType))?

                new ActivityEvaluationObjectEntityService().queryActivityEvaluationObjectById("id,employee.name,employee.empnumber,evalflowins,evalflowins.currentnode", objIds):
                new InterviewObjEntityService().queryInterviewobjsById("id,employee.name,employee.empnumber,interflowins,interflowins.currentnode", objIds);
        // On a duplicate id the later row wins, so each object id maps to exactly one row.
        Map<Long, DynamicObject> objIdDyMap = Arrays.stream(objs).collect(Collectors.toMap(t -> t.getLong("id"), Function.identity(),(v1, v2) -> v2));
        // These property paths depend on the same workFlowType switch, so they always match the
        // fields loaded above.
        String flowInsProp = "2".equals(workFlowType) ? "evalflowins.id" : "interflowins.id";
        String currentNodeProp = "2".equals(workFlowType) ? "evalflowins.currentnode.id" : "interflowins.currentnode.id";
        // The instance ids and current-node ids are passed as two lists, so only tasks that sit on
        // a current node are loaded.
        List<Long> ruProcIds = Arrays.stream(objs).map(dy -> dy.getLong(flowInsProp)).collect(Collectors.toList());
        List<Long> currentNodeId = Arrays.stream(objs).map(dy -> dy.getLong(currentNodeProp)).collect(Collectors.toList());
        // Links each object to its single flow instance so that tasks, which are grouped by
        // instance, can be traced back to objects.
        Map<Long, Long> objProcMap = Arrays.stream(objs).collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj.getLong(flowInsProp),(v1, v2) -> v2));

        // Only tasks in these four statuses count as open and are reminded; tasks in any other
        // status are never loaded.
        List<String> taskStatusList = new ArrayList<>(10);
        taskStatusList.add(FlowRuTaskStatusEnum.WAITING.getCode());
        taskStatusList.add(FlowRuTaskStatusEnum.PROCESSING.getCode());
        taskStatusList.add(FlowRuTaskStatusEnum.PENDING.getCode());
        taskStatusList.add(FlowRuTaskStatusEnum.BE_WAITTING.getCode());
        //获取流程实例下处于以上状态且为当前节点的任务
        DynamicObject[] taskDys = new FlowRuTaskEntityService().loadTasksByProcIdsAndStatus(ruProcIds, taskStatusList, currentNodeId);

        // Groups the loaded tasks by the flow instance in their flowruproc reference.
        Map<Long, List<DynamicObject>> procTaskListMap = Arrays.stream(taskDys).collect(Collectors.groupingBy(obj -> obj.getLong("flowruproc.id")));
        Map<Long, List<DynamicObject>> objTaskListMap = new HashMap<>(16);
        // An object whose instance has no open task gets no entry here, so the later loops skip it
        // and it adds to neither the success count nor the failure count.
        objProcMap.forEach((objId, procId) -> {
            if (procTaskListMap.get(procId) != null) {
                objTaskListMap.put(objId, procTaskListMap.get(procId));
            }
        });

        // Every loaded task is reminded, not only those of objects listed in objIds.
        List<Long> taskIdList = Arrays.stream(taskDys).map(dy -> dy.getLong("id")).collect(Collectors.toList());

        //推送任务
        Map<Long, ReminderVO> taskReminderVOMap = pushTask(taskIdList);

        //成功任务
        List<Long> successTaskList = new ArrayList<>(10);
        //失败任务
        List<Long> failTaskList = new ArrayList<>(10);
        Map<Long, String> taskFailMessageMap = new HashMap<>(16);
        Map<Long, String> objFailMessageMap = new HashMap<>(16);
        // Walks the caller's ids in order. Ids that were not loaded, or that have no open task,
        // are skipped. This means objDy below is never null, because objTaskListMap only holds
        // loaded ids.
        for (Long objId : objIds) {
            List<DynamicObject> taskDyList = objTaskListMap.get(objId);
            if (taskDyList == null) {
                //若考核对象没有当前节点的待处理任务
                continue;
            }
            DynamicObject objDy = objIdDyMap.get(objId);
            //一个考核对象对应一个流程实例
            for (DynamicObject taskDy : taskDyList) {
                // A task with no ReminderVO, or one whose isSuccess is false, is counted as
                // failed.
                ReminderVO reminderVO = taskReminderVOMap.get(taskDy.get("id"));
                if (reminderVO != null && reminderVO.isSuccess()) {
                    //推送成功
                    successTaskList.add(taskDy.getLong("id"));
                } else {
                    failTaskList.add(taskDy.getLong("id"));

                    //失败原因
                    String taskStatus = taskDy.getString("taskstatus");
                    // Turns the stored taskstatus code into its display name from the combo field
                    // of epa_evalflowrutask, so the message shows readable text.
                    String taskStatusStr = EntityMetaDataUtils.getEntityComboFieldItemName("epa_evalflowrutask", "taskstatus", taskStatus);
                    String failMessage = "";
                    // Error type 2 picks the message about a disabled handler and a suspended
                    // task. Every other failure, including a missing ReminderVO, picks the message
                    // naming the node and the task status. The placeholders are {0} employee name,
                    // {1} employee number, {2} handler name, {3} node name and {4} status text.
                    if(reminderVO != null && reminderVO.getErrorType() == 2) {
                        failMessage = "2".equals(workFlowType) ?
                                ResManager.loadKDString("{0}（{1}）：评估人“{2}”的系统账号已被禁用，其评估任务状态为“已挂起”，不支持催办。", "ActEvalObjManageDomainService_5", "opmc-epa-business"
                                        , new Object[]{objDy.getString("employee.name"), objDy.getString("employee.empnumber"), taskDy.getString("handler.name")}) :
                                ResManager.loadKDString("{0}（{1}）：处理人“{2}”已经被禁用，任务状态为“已挂起”，不支持催办。", "ActEvalObjManageDomainService_6", "opmc-epa-business"
                                        , new Object[]{objDy.getString("employee.name"), objDy.getString("employee.empnumber"), taskDy.getString("handler.name")});
                    } else {
                        failMessage = "2".equals(workFlowType) ?
                                ResManager.loadKDString("{0}（{1}）：“{3}”节点中评估人“{2}”的评估任务状态为“{4}”，不支持催办操作。", "ActEvalObjManageDomainService_7", "opmc-epa-business"
                                        , new Object[]{objDy.getString("employee.name"), objDy.getString("employee.empnumber"), taskDy.getString("handler.name"),taskDy.getString("flowrunode.name"),taskStatusStr}) :
                                ResManager.loadKDString("{0}（{1}）：处理人“{2}”在“{3}”节点的面谈任务状态为“{4}”，不支持催办。", "ActEvalObjManageDomainService_8", "opmc-epa-business"
                                        , new Object[]{objDy.getString("employee.name"), objDy.getString("employee.empnumber"), taskDy.getString("handler.name"),taskDy.getString("flowrunode.name"),taskStatusStr});
                    }
                    // Only non-empty messages are stored, so a failed task with no text is counted
                    // but adds nothing to the message.
                    if (!HRStringUtils.isEmpty(failMessage)) {
                        taskFailMessageMap.put(taskDy.getLong("id"), failMessage);
                    }
                }
            }
        }

        // Joins each object's task failure messages with newlines and drops the last newline. For
        // example, two failed tasks with texts A and B give "A\nB". An object whose tasks all
        // succeeded gets no entry.
        objTaskListMap.forEach((mObjId, taskList) -> {
            StringBuilder stb = new StringBuilder();
            if(taskList != null) {
                for (DynamicObject failTaskDy: taskList) {
                    if(taskFailMessageMap.get(failTaskDy.getLong("id")) != null) {
                        stb.append(taskFailMessageMap.get(failTaskDy.getLong("id")));
                        stb.append("\n");
                    }
                }
            }
            if(stb.length() > 0) {
                objFailMessageMap.put(mObjId, stb.substring(0, stb.length() -1));
            }
        });

        StringBuilder failMessageStb = new StringBuilder();
        String failReasonMessage = "";
        // Object messages are gathered in the caller's id order, not map order, so the text
        // follows the order of the request.
        for (Long fObjId:objIds) {
            if(objFailMessageMap.get(fObjId) != null) {
                failMessageStb.append(objFailMessageMap.get(fObjId));
                failMessageStb.append("\n");
            }
        }
        // Removes the trailing newline. When nothing failed the message stays "".
        if(failMessageStb.length() > 0) {
            failReasonMessage = failMessageStb.substring(0, failMessageStb.length() - 1);
        }
        PushResultBo pushResultBo = new PushResultBo();
        pushResultBo.setMessage(failReasonMessage);
        // objCount counts every requested id, including ids that were not found. taskCount counts
        // every open task that was loaded.
        pushResultBo.setObjCount(objIds.size());
        pushResultBo.setTaskCount(taskDys.length);
        pushResultBo.setSuccessCount(successTaskList.size());
        pushResultBo.setFailCount(failTaskList.size());

        return pushResultBo;
    }

    /**
     * Delegates to the entity service for the given activity id.
     */
    public boolean isExitActivityObjByActivity(Long activityId){
        return new ActivityEvaluationObjectEntityService().isExitActivityObjByActivity(activityId);
    }

    /**
     * Queries the handlers of one role and drops null entries. When the role has no handlers it
     * returns a new, mutable empty list rather than null.
     */
    public List<DynamicObject> getEvaluatoies(Long roleId) {
        FlowHandlerDomainService flowHandlerDomainService = new FlowHandlerDomainService();
        Map<Long, List<DynamicObject>> handerMap = flowHandlerDomainService.queryHandlerByRuleIds(Collections.singletonList(roleId));
        List<DynamicObject> list = handerMap.get(roleId);
        if (CollectionUtils.isNotEmpty(list)) {
            return list.stream().filter(Objects::nonNull).collect(Collectors.toList());
        }
        return new ArrayList<>(10);
    }

    /**
     * Passes the flow instance ids straight to the handler domain service and returns its
     * id-to-text map unchanged.
     */
    public Map<Long, String> getFlowInfo(List<Long> ruProcIds) {
        return new FlowHandlerDomainService().getActEvaObjProcessInfo(ruProcIds);
    }

    /**
     * Reads only the indicator field of the matching cross-indicator rows. The result keeps one
     * entry per row, so an indicator can appear more than once.
     */
    public List<Long> queryIndicatorByObject(List<QFilter> filters) {
        DynamicObject[] indicators = new ObjCrossIndicatorEntityService().query("indicator", filters.toArray(new QFilter[0]));

        return Arrays.stream(indicators).map(indicator -> indicator.getLong("indicator")).collect(Collectors.toList());
    }

    /**
     * Collects the distinct turnoversort values of the roles and returns true only when exactly
     * one value exists. An empty role set, or one that loads no rows, gives false because the set
     * size is then 0.
     */
    public boolean checkCommonSort(Set<Long> roleIdSet) {
        DynamicObject[] ruRoles = new FlowRuRoleEntityService().queryByPkValue(new ArrayList<>(roleIdSet));
        Set<Integer> set = Arrays.stream(ruRoles).map(dy -> dy.getInt("turnoversort")).collect(Collectors.toSet());
        return set.size() == 1;
    }

    /**
     * Builds one rollback request per task, with rollback type "2", the shared reason and that
     * task's indicator ids. All requests go in a single call, and the returned validation map is
     * passed back as is.
     */
    public Map<Long, String> returnEvalPersonCross(Map<Long, List<Long>> taskToIndicatorMap, String reason){
        List<RollbackParamBo> rollbackParamBos = new ArrayList<>(10);
        for (Map.Entry<Long, List<Long>> entry : taskToIndicatorMap.entrySet()) {
            Long taskId = entry.getKey();
            List<Long> indicatorIds = entry.getValue();
            RollbackParamBo bo = new RollbackParamBo();
            bo.setReason(reason);
            bo.setRuTaskId(taskId);
            bo.setRollbackType("2");
            bo.setIndicatorIds(indicatorIds);
            rollbackParamBos.add(bo);
        }
        FlowValidateResultBo flowValidateResultBo = new FlowRuSecondDomainService().rollbackToSpecifiedTask(rollbackParamBos);
        return flowValidateResultBo.getValidateMap();
    }

    /**
     * Builds handler name or number → role ids. For example, role 1 with handler Ann/E01 and role
     * 2 with handler Ann gives "Ann"→{1,2} and "E01"→{1}. Roles without handlers fall under "".
     */
    public Map<String, Set<Long>> queryNameOrNumRoleSetMap(List<Long> roleIds) {
        //角色->考核人的map
        Map<Long, List<DynamicObject>> handlerMap = new FlowHandlerDomainService().queryHandlerByRuleIds(roleIds);
        Map<Long, Set<String>> roleNameOrNumSetMap = new HashMap<>(16);
        for(Long roleId : roleIds){
            List<DynamicObject> handlerList = handlerMap.get(roleId);
            // A role with a missing or empty handler list still gets an entry through the
            // empty-string set, so it can be found under "".
            if(ObjectUtils.isEmpty(handlerList)){
                roleNameOrNumSetMap.put(roleId, getEmptyStrSet());
                continue;
            }
            Set<String> nameOrNumSet = new HashSet<>(16);
            for(DynamicObject handler : handlerList){
                if(handler == null){
                    continue;
                }

                // A name and a number are both added as separate keys, so a search by either one
                // finds the role.
                String personName = handler.getString("name");
                String personNumber = handler.getString("number");
                if(HRStringUtils.isNotEmpty(personName)){
                    nameOrNumSet.add(personName);
                }
                if(HRStringUtils.isNotEmpty(personNumber)){
                    nameOrNumSet.add(personNumber);
                }
            }
            // Handlers that were all null, or had a blank name and number, are treated like a role
            // with no handlers.
            if (nameOrNumSet.size() == 0){
                roleNameOrNumSetMap.put(roleId, getEmptyStrSet());
                continue;
            }
            roleNameOrNumSetMap.put(roleId,nameOrNumSet);
        }

        //角色->考核人的map反转
        Map<String, Set<Long>> nameOrNumRoleSetMap = new HashMap<>(16);
        roleNameOrNumSetMap.forEach((roleId, personInfoSet) ->
                personInfoSet.forEach(personNameOrNum -> {
                    // The lookup and the insert run in one pass, so a role id is added at most
                    // once per key because the value is a set.
                    Set roleSet = nameOrNumRoleSetMap.get(personNameOrNum);
                    if (roleSet != null) {
                        roleSet.add(roleId);
                    } else {
                        Set<Long> acrossIdSetNew = new HashSet<>(16);
                        acrossIdSetNew.add(roleId);
                        nameOrNumRoleSetMap.put(personNameOrNum, acrossIdSetNew);
                    }
                })
        );

        return nameOrNumRoleSetMap;
    }

    /**
     * A new set is created on each call, holding only "". This gives every empty case its own
     * entry to add to the index under the "" key.
     */
    private  Set<String> getEmptyStrSet(){
        Set<String> emptyStrSet = new HashSet<>(1);
        //将考核人的空值“”分配到角色
        emptyStrSet.add("");
        return emptyStrSet;
    }


    /**
     * Finds the evaluation objects of the activity in the given flow that sit at the given node,
     * node status and node index. It then passes their evaluation flow instance ids, despite the
     * variable name objIds, to the role service together with seq.
     */
    public List<Long> queryByListDefaultFilter(Long activityId, Object seq, Long flowId, String lastNodeStatus, Long lastNodeId, int lastIndex) {
        QFilter filter = new QFilter("activity", "=", activityId)
                .and("evalflow", "=", flowId)
                .and("nodestatus", "=", lastNodeStatus)
                .and("assessnode", "=", lastNodeId)
                .and("nodeindex", "=", lastIndex);
        DynamicObject[] objDys = new ActivityEvaluationObjectEntityService().queryOriginalArray("id,evalflowins.id", new QFilter[]{filter});
        List<Long> objIds = Arrays.stream(objDys).map(evalObjDy -> evalObjDy.getLong("evalflowins.id")).collect(Collectors.toList());
        return new FlowRuRoleEntityService().queryByRuNodeIndexAndRuProc(seq, objIds);
    }

    /**
     * Same pattern for the formulation flow, limited to objects whose assessstaus is JOINED.
     * flowId goes through toString and parseLong, which gives the same long value; a null flowId
     * throws at that call.
     */
    public List<Long> queryFormulatorByListDefaultFilter(Long activityId, Object seq, Long flowId) {
        QFilter filter = new QFilter("activity", "=", activityId)
                .and("formulateflow", "=", Long.parseLong(flowId.toString()))
                .and("assessstaus", "=", AssessStausEnum.JOINED.getStatus());

        DynamicObject[] objDys = new ActivityEvaluationObjectEntityService().queryOriginalArray("id,formulateflowins.id", new QFilter[]{filter});
        List<Long> objIds = Arrays.stream(objDys).map(evalObjDy -> evalObjDy.getLong("formulateflowins.id")).collect(Collectors.toList());
        return new FlowRuRoleEntityService().queryByRuNodeIndexAndRuProc(seq, objIds);
    }

    /**
     *  考核人姓名/编号 -> acrossId集合 的map
     */
    public Map<String, Set<Long>> getAcrossIds(QFilter qFilter, Long nodeDefId) {

        Map<Long, Set<String>> indicatorPersonInfoSetMap = new HashMap<>(16);

        // Loads the cross-indicator records selected by the caller's filter.
        DynamicObject[] crossData = new ObjCrossIndicatorEntityService().queryByFilter(qFilter);

        // Maps cross-record id to indicator id. Several records may share one indicator, so the
        // values can repeat.
        Map<Long, Long> idMap = Arrays.stream(crossData).collect(Collectors
                .toMap(dy -> dy.getLong("id"), dy -> dy.getLong("indicator"), (v1, v2) -> v2));

        CrossScoreDomainService crossScoreDomainService = new CrossScoreDomainService();
        // Asks for handlers per indicator at the given node definition. The returned map is keyed
        // by indicator id, which is how the later lookup by indicatorId uses it.
        Map<Long, QueryHandlerVO> handerMap = crossScoreDomainService.queryHandlerByCross(nodeDefId, new ArrayList<>(idMap.values()));
        for(Map.Entry<Long, QueryHandlerVO> set:handerMap.entrySet()){
            List<DynamicObject> crossRoleSets = set.getValue().getCrossRoleSets();
            // An indicator with no cross roles gets no set here, so its cross records fall back to
            // the "" set further down.
            if(ObjectUtils.isEmpty(crossRoleSets)){
                //该指标不存在考核人时跳过，后面按空值处理
                continue;
            }
            // Grouping and sorting by turnoversort only orders the walk. Every round's handlers
            // are merged into one set, so the result does not depend on the order.
            Map<Integer, List<DynamicObject>> turnMap = crossRoleSets.stream().collect(Collectors.groupingBy(dy -> dy.getInt("turnoversort")));
            List<Integer> keyList = turnMap.keySet().stream().sorted().distinct().collect(Collectors.toList());
            Set<String> personNameOrNumberSet = new HashSet<>(16);
            for (Integer sort : keyList) {
                List<DynamicObject> list = turnMap.get(sort);
                for (DynamicObject dy : list) {
                    DynamicObjectCollection cols = dy.getDynamicObjectCollection("entryentity");
                    for (DynamicObject obj : cols) {
                        // Both the handler's name and number become keys when they are not blank,
                        // matching the role index above.
                        String personName = obj.getDynamicObject("handlerid").getString("name");
                        String personNumber = obj.getDynamicObject("handlerid").getString("number");
                        if(HRStringUtils.isNotEmpty(personName)){
                            personNameOrNumberSet.add(personName);
                        }

                        if(HRStringUtils.isNotEmpty(personNumber)){
                            personNameOrNumberSet.add(personNumber);
                        }
                    }
                }
            }
            indicatorPersonInfoSetMap.put(set.getKey(),personNameOrNumberSet);
        }

        Map<Long, Set<String>> crossIdPersonInfoSetMap = new HashMap<>(16);
        // Gives each cross record the handler set of its indicator. A record whose indicator has
        // no set, or an empty set, gets the "" set, so it stays searchable.
        for(Map.Entry<Long, Long> set : idMap.entrySet()){

            long crossId = set.getKey();
            long indicatorId = set.getValue();
            Set personNameOrNumInInSet = indicatorPersonInfoSetMap.get(indicatorId);
            if(personNameOrNumInInSet == null || personNameOrNumInInSet.size() == 0){
                //没有考核人时分配空值""
                crossIdPersonInfoSetMap.put(crossId,getEmptyStrSet());
                continue;
            }

            crossIdPersonInfoSetMap.put(crossId,personNameOrNumInInSet);
        }

        Map<String, Set<Long>> personNameOrNumAcrossIdsMap = new HashMap<>(16);
        // Inverts the data into name or number → cross ids. For example, records 10 and 11 that
        // share handler E01 give "E01"→{10,11}, and records without handlers collect under "".
        crossIdPersonInfoSetMap.forEach((acrossId,personInfoSet) ->
                personInfoSet.forEach(personNameOrNum ->{
                    Set acrossIdSet = personNameOrNumAcrossIdsMap.get(personNameOrNum);
                    if(acrossIdSet != null){
                        acrossIdSet.add(acrossId);
                    }else{
                        Set<Long> acrossIdSetNew = new HashSet<>(16);
                        acrossIdSetNew.add(acrossId);
                        personNameOrNumAcrossIdsMap.put(personNameOrNum,acrossIdSetNew);
                    }
                })
        );
        return personNameOrNumAcrossIdsMap;

    }

    /*
     * Builds the list data behind an assessment activity's management views and writes interview flow
     * instances back to interview objects. Each query method loads records through entity and
     * application services and indexes them into maps keyed by id. It then joins those maps row by row
     * into business objects such as EvaluatorListDataBO, AcrossEvaluatorListDataBO and TaskCrossBo.
     * Every map built here keeps the later element when keys repeat, because of the (v1, v2) -> v2
     * merge. No state is kept between calls, and each method creates its own service instances.
     */
    /*
     * 考核活动评价对象管理领域服务类
     **/
    /**
     * 1、获取考核活动所有待评价评价对象
     * 2、考核对象状态为待评价
     * 3、评价流程为待评状态（查询节点集合）
     *
     * @param activityId 考核活动id
     * @param nodeIndex  节点索引
     * @return 待评价对象的评价人列表数据
     */
    public List<EvaluatorListDataBO> getEvaluatorListData(Long activityId, Object nodeIndex) {

        // One EvaluatorListDataBO is produced per matching role, not per evaluation object. An
        // object whose flow has three pending roles therefore yields three rows.
        List<EvaluatorListDataBO> evaluatorListDataBOs = new ArrayList<>(10);
        // 获取待评价考核对象
        DynamicObject[] objs = queryToBeEvalObjs(activityId, nodeIndex);
        // 筛选出能够进行评价的评价流程
        Map<Object, DynamicObject> evalFlowInstIdMap = Arrays.stream(objs).filter(obj -> obj.getLong("evalflowins.id") != 0)
                .collect(Collectors.toMap(obj -> obj.getLong("evalflowins.id"), Function.identity(), (v1, v2) -> v2));

        // Only flow instance ids that survived the non-zero filter above reach this query. Objects
        // with evalflowins.id equal to 0 can never produce a row. Roles flagged iscrossrole are
        // excluded from this list.
        QFilter filter = new QFilter("activity", "=", activityId)
                .and("flowruproc", "in", evalFlowInstIdMap.keySet())
                .and("iscrossrole", "!=", true);
        // 查询符合条件的角色
        String selectPro = "flowruproc, flowrunode, issethandler,turnoversort";
        // Later code also reads id, name, flowruproc.id, flowruproc.name and flowrunode.name from
        // these role objects. Those are reached through the selected reference fields.
        DynamicObject[] roleArr = new FlowRuRoleEntityService().query(selectPro, new QFilter[]{filter});

        // 查询能够进行评价角色的处理人
        List<Long> roleIds = Arrays.stream(roleArr).map(role -> role.getLong("id")).collect(Collectors.toList());

        // 获取角色处理人Map
        ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();
        // Handlers for all roles are fetched in one batch keyed by role id, so the loop below does
        // no per-role query.
        Map<Long, List<DynamicObject>> roleHandlerMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryHandlerByRoleIds(roleIds);

        // Rows are emitted in the order the role query returns them.
        for (DynamicObject role : roleArr) {

            EvaluatorListDataBO dataBO = new EvaluatorListDataBO();
            // The lookup uses the role's process id, which matches the evalflowins.id keys used in
            // the filter. When two objects share one flow instance, the map kept the later object,
            // so every role of that instance shows that object.
            DynamicObject evalObj = evalFlowInstIdMap.get(role.getLong("flowruproc.id"));
            // 评价对象名称
            String personName = evalObj.getString("employee.name");
            // 绩效档案编号
            dataBO.setPerfFileNumber(evalObj.getString("perffilev.number"));
            // 名称
            dataBO.setName(personName);
            // 编号
            dataBO.setNumber(evalObj.getString("employee.empnumber"));
            // 评价过程
            String processName = role.getString("flowruproc.name").replace(personName,"");
            // Every occurrence of the person's name is stripped from the process name, and
            // surrounding text is kept. For example, with personName "EMP", the name "EMP annual
            // review" becomes " annual review", leading space included.
            dataBO.setProcessName(processName);
            // 当前评价节点
            dataBO.setNodeName(role.getString("flowrunode.name"));
            // 处理人
            if (!ObjectUtils.isEmpty(roleHandlerMap)) {
                // A role with no handler entry, or an empty handler map, leaves the handle field
                // unset rather than empty.
                List<DynamicObject> roleHandleList = roleHandlerMap.get(role.getLong("id"));
                if (!ObjectUtils.isEmpty(roleHandleList)) {
                    // Null handlers are skipped, and each remaining one renders as name(number),
                    // joined by commas. Two handlers give "A(001),B(002)".
                    String handler = roleHandleList.stream().filter(Objects::nonNull).map(roleHandler ->
                            roleHandler.getString("name") + "(" + roleHandler.getString("number") + ")").collect(Collectors.joining(","));
                    // 处理人名称
                    dataBO.setHandle(handler);
                }
            }
            // 处理顺序
            dataBO.setTurnoversort(role.getInt("turnoversort"));
            // 是否设置处理人
            dataBO.setIsSetHandler(role.getBoolean("issethandler") ? ResManager.loadKDString("是", "ActEvalObjManageDomainService_3", "opmc-epa-business",
            new Object[0]) : ResManager.loadKDString("否", "ActEvalObjManageDomainService_4", "opmc-epa-business",
            new Object[0]));
            // 评价角色
            dataBO.setRole(role.getString("name"));
            // 职位
            dataBO.setJob(evalObj.getString("perffilev.position.name"));
            // 行政组织
            dataBO.setAdminorg(evalObj.getString("affiliateadminorg.name"));
            // 所属公司
            dataBO.setBelongCom(evalObj.getString("perffilev.company.name"));

            // The other fields come from the role, and the job, admin org and company come from
            // the matched evaluation object.
            evaluatorListDataBOs.add(dataBO);
        }

        // The result is empty when no object has a flow instance or no non-cross role matches.
        return evaluatorListDataBOs;
    }


    /**
     * 1：查询待评价考核对象中能够进行跨功能评分的指标
     * <p>
     * 2：查询各评价流程中的跨功能评分节点
     * <p>
     * 3：按节点查询每个指标的跨功能评分人，生成跨功能评价人列表数据
     *
     * @param activityId：考核活动id
     * @param nodeIndex 节点索引
     * @return 跨功能评价人列表数据
     */
    public List<AcrossEvaluatorListDataBO> getAcrossEvaluatorListData(Long activityId, Object nodeIndex) {
        // The result holds one row per cross-function indicator per cross-score node of the
        // indicator's flow. Three indicators in a flow with two such nodes give six rows.
        List<AcrossEvaluatorListDataBO> acrossEvaluatorListDataBOS = new ArrayList<>(10);
        // 待评价评价对象
        DynamicObject[] objs = queryToBeEvalObjs(activityId, nodeIndex);
        // 获取评价对象id集合
        List<Long> objIds = Arrays.stream(objs).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        // 查询能够进行跨功能评分的指标
        String selectField = "employee.name, employee.empnumber,actevalobj.affiliateadminorg.name,indctrname,actevalobj." +
                "perffile.number,actevalobj.perffile.position,actevalobj.perffile.company.name,actevalobj.modifytime,actevalobj.evalflow";
        // The indicator query follows references through actevalobj, so each indicator row carries
        // its evaluation object's file, org and flow data.
        DynamicObject[] actevalobjinds = new ObjCrossIndicatorEntityService().queryIndicatorFieldByObjIds(selectField, objIds);
        // When there are no cross-function indicators, the method returns the empty list before
        // any flow, file or node lookups.
        if (null == actevalobjinds || actevalobjinds.length == 0) {
            return acrossEvaluatorListDataBOS;
        }
        //评价流程与跨功能指标映射
        Map<Long, List<DynamicObject>> flowEvalIndMap = Arrays.stream(actevalobjinds).collect(Collectors.groupingBy(obj -> obj.getLong("actevalobj.evalflow.id")));

        // 跨功能指标与员工绩效档案映射关系
        Map<Long, Long> inIdPerfFileIdMap = Arrays.stream(actevalobjinds)
                .collect(Collectors.toMap(itemL -> itemL.getLong("id"), itemB -> itemB.getLong("actevalobj.perffile.id"), (v1, v2) -> v2));
        // An object with several indicators contributes its perf file id once per indicator, so
        // this list may contain repeats.
        List<Long> perfFileIdList = new ArrayList<>(inIdPerfFileIdMap.values());
        DynamicObject[] perffileListByIds = new PerffileEntityService().getPerffileListByIds("position.name,company.name", perfFileIdList);
        // Files are indexed by id so each indicator can be joined to its position and company
        // below.
        Map<Long, DynamicObject> idPerfFileMap = Arrays.stream(perffileListByIds)
                .collect(Collectors.toMap(itemL -> itemL.getLong("id"), Function.identity(), (v1, v2) -> v2));
        Map<Long, DynamicObject> inIdPerfFileDyMap = new HashMap<>(16);
        // An indicator whose perf file was not returned maps to null here.
        inIdPerfFileIdMap.forEach((inId, perfFileId) -> inIdPerfFileDyMap.put(inId, idPerfFileMap.get(perfFileId)));
        // A single application service instance serves the flow, process and evaluator lookups
        // that follow.
        ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();
        // 获取对应的评价流程
        Map<Object, Long> flowsCount = Arrays.stream(objs).collect(Collectors.groupingBy(obj -> obj.getDynamicObject("evalflow").getPkValue(), Collectors.counting()));
        // 查询评价流程
        DynamicObject[] flows = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryFlowByPkValue(flowsCount.keySet());
        // The flow id order set here drives both the node collection and the order of the output
        // rows.
        List<Long> flowIdList = Arrays.stream(flows).map(flow -> flow.getLong("id")).collect(Collectors.toList());
        DynamicObject perfWorkFlow = new AssessActivityDomainService().queryPerfWorkFlow(activityId);
        // The activity's workflow entries carry an isdefaultflow flag per flowid.
        DynamicObjectCollection flowEntry = perfWorkFlow.getDynamicObjectCollection("flowentry");
        // 设置评价流程默认流程标志
        Map<Long, Boolean> temMap = flowEntry.stream().collect(Collectors.toMap(itemL -> itemL.getLong("flowid"), itemB -> itemB.getBoolean("isdefaultflow"), (v1, v2) -> v2));
        // The default flag is copied onto each loaded flow object as isdefault. Flows absent from
        // the activity's entries are left untouched.
        Arrays.stream(flows).forEach(item -> {
            if (temMap.containsKey(item.getLong("id"))) {
                item.set("isdefault", temMap.get(item.getLong("id")));
            }
        });


        // 评价流程id与评价流程名称映射关系
        Map<Long, String> flowNameMap = Arrays.stream(flows).collect(Collectors.toMap(flow -> flow.getLong("id"), flow -> flow.getString("name"), (v1, v2) -> v2));

        // 评价流程--》跨功能评分节点映射关系
        Map<Long, List<Long>> flowNodeMap = Arrays.stream(flows).collect(Collectors.toMap(flow -> flow.getLong("id"), flow -> {
            //查询评价流程里面的评价节点
            Long flowProcId = flow.getDynamicObjectCollection("entryentity").get(0).getLong("flowdefproc");
            // A flow's cross-score nodes come from the process definition named in its first
            // entryentity row. One process query runs per flow inside this collector.
            DynamicObject flowProc = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryFlowProcPkValue(flowProcId);
            // Only node entries with crossscore set are kept. A flow without any maps to an empty
            // list and later contributes no rows.
            return flowProc.getDynamicObjectCollection("nodeentry")
                    .stream().filter(dy -> dy.getBoolean("crossscore")).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        }, (v1, v2) -> v2));

        // Cross-score node ids from every flow are gathered so their names can be fetched in a
        // single query. Repeats are allowed.
        List<Long> nodeIdList = new ArrayList<>(10);
        for (Long flowId : flowIdList) {
            List<Long> nodeIdList1 = flowNodeMap.get(flowId);
            nodeIdList.addAll(nodeIdList1);
        }

        // NodeFlowMap records which flow each evaluated node belongs to, so the row loop can
        // resolve the flow name from a node id.
        Map<Long, Long> NodeFlowMap = new HashMap<>(16);
        // 评价节点与跨功能评分人映射关系
        Map<Long, Map<Long, String>> nodeIndEvaluatorMap = new HashMap<>(16);
        // Evaluators are looked up once per node, not per indicator. Each call passes all of the
        // flow's indicator ids together.
        flowNodeMap.forEach((flowId, defNodeIdList) -> {
            for (Long defNodeId : defNodeIdList) {
                // 该评价流程的评价对象能进行跨功能评分的指标
                List<DynamicObject> indsInFlow = flowEvalIndMap.get(flowId);
                // Nodes of flows that have no cross indicators are skipped. They get no entry in
                // nodeIndEvaluatorMap, and the row loop later drops them through its null check.
                if (CollectionUtils.isEmpty(indsInFlow)) {
                    continue;
                }
                // Indicator ids are handed to getEvaluatorMap as an Object array. The returned map
                // is read below by indicator id and yields the evaluator name.
                Object[] inIds = indsInFlow.stream().map(obj -> obj.get("id")).collect(Collectors.toList()).toArray();
                // 查询跨功能评分人
                Map<Long, String> evaluatorMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getEvaluatorMap(defNodeId, inIds);
                nodeIndEvaluatorMap.put(defNodeId, evaluatorMap);
                NodeFlowMap.put(defNodeId, flowId);
            }
        });


        // Node names are loaded in one batch for every collected cross-score node id.
        DynamicObject[] flowDefNodes = new FlowDefNodeEntityService().getFlowDefNode(nodeIdList);
        Map<Long, String> nodeIdNameMap = Arrays.stream(flowDefNodes)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("nodename"), (v1, v2) -> v2));
        // Flows without cross indicators produce no rows.
        for (Long flowId : flowIdList) {
            List<DynamicObject> evalObjInd = flowEvalIndMap.get(flowId);
            if (CollectionUtils.isEmpty(evalObjInd)) {
                continue;
            }
            // Every id in flowIdList has an entry here, because both come from the same flows
            // array.
            List<Long> tNodeIdList = flowNodeMap.get(flowId);
            for (DynamicObject indy : evalObjInd) {
                // The nesting puts rows in indicator-then-node order within each flow.
                for (Long tNodeId : tNodeIdList) {
                    Map<Long, String> evaluatorMap = nodeIndEvaluatorMap.get(tNodeId);
                    // A null map means the node was skipped above, so no row is written for it.
                    if (evaluatorMap != null) {
                        // The value is null when the node assigns no evaluator to this indicator.
                        String evalName = evaluatorMap.get(indy.getLong("id"));

                        AcrossEvaluatorListDataBO acrossEvaluatorListDataBO = new AcrossEvaluatorListDataBO();
                        // 设置绩效档案编号
                        acrossEvaluatorListDataBO.setFileNo(indy.getString("actevalobj.perffile.number"));
                        // 设置评价对象名称
                        acrossEvaluatorListDataBO.setName(indy.getString("employee.name"));
                        // 设置评价对象编号
                        acrossEvaluatorListDataBO.setPersonNumber(indy.getString("employee.empnumber"));
                        // 设置行政组织名称
                        acrossEvaluatorListDataBO.setAdminOrgName(indy.getString("actevalobj.affiliateadminorg.name"));
                        // 设置指标名称
                        acrossEvaluatorListDataBO.setIndName(indy.getString("indctrname"));
                        // The flow name is resolved through the node's recorded owning flow, not
                        // taken directly from flowId.
                        String flowName = flowNameMap.get(NodeFlowMap.get(tNodeId));
                        acrossEvaluatorListDataBO.setFlowName(flowName);
                        // 设置节点名称
                        acrossEvaluatorListDataBO.setDefNodeName(nodeIdNameMap.get(tNodeId));
                        // 设置评分人名称
                        acrossEvaluatorListDataBO.setEvalName(evalName);
                        // The yes and no labels are loaded from the localized resources for each
                        // row.
                        String yes = ResManager.loadKDString("是", "ActEvalObjManageDomainService_3", "opmc-epa-business", new Object[0]);
                        String no = ResManager.loadKDString("否", "ActEvalObjManageDomainService_4", "opmc-epa-business", new Object[0]);

                        // The row counts as having a handler only when a non-blank evaluator name
                        // exists. This differs from the issethandler flag used by the non-cross
                        // list.
                        acrossEvaluatorListDataBO.setIsSetHandler(StringUtils.isNotBlank(evalName) ? yes : no);
                        // 设置职位
                        acrossEvaluatorListDataBO.setJob(inIdPerfFileDyMap.get(indy.getLong("id")).getString("position.name"));
                        // 设置所属公司
                        acrossEvaluatorListDataBO.setBelongCom(inIdPerfFileDyMap.get(indy.getLong("id")).getString("company.name"));

                        // Position and company above come from the perf file joined by indicator
                        // id, not from the select fields of the indicator query.
                        acrossEvaluatorListDataBOS.add(acrossEvaluatorListDataBO);
                    }
                }
            }
        }

        return acrossEvaluatorListDataBOS;
    }


    /**
     * 获取评价对象绩效档名称
     */
    public Map<Long, String> getActEvalObjPerffileNamesByObjIds(List<Long> evalObjIds) {
        // The result holds an entry for every input id, with values being employee names or empty
        // strings.
        Map<Long, String> resultMap = new HashMap<>(16);
        DynamicObject[] actevalObjs = new ActivityEvaluationObjectEntityService().queryActivityEvaluationObjectById("id,perffile.id", evalObjIds);
        // Perf file ids are de-duplicated before the batch query, because several objects may
        // share one file.
        DynamicObject[] perfFiles = new PerffileEntityService().getPerffileListByIds("id,assignment.employee.name",
                Arrays.stream(actevalObjs).map(e -> e.getLong("perffile.id")).distinct().collect(Collectors.toList()));
        Map<Long, DynamicObject> perFilesMap = Arrays.stream(perfFiles).collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v2));
        // Objects are indexed by id so the loop below can resolve each input id without further
        // queries.
        Map<Long, DynamicObject> actevalObjMap = Arrays.stream(actevalObjs).collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v2));
        for (Long evalObjId : evalObjIds) {
            // computeIfAbsent computes a value only once per id, so duplicate input ids cost
            // nothing extra. An id with no object looks up perf file id 0. When no file is found,
            // the name becomes an empty string.
            resultMap.computeIfAbsent(evalObjId, v -> {
                // 绩效档案id
                Long perFileId = actevalObjMap.get(evalObjId) == null ? 0L : actevalObjMap.get(evalObjId).getLong("perffile.id");
                // 赋值绩效档案名称
                return perFilesMap.get(perFileId) == null ? "" : perFilesMap.get(perFileId).getString("assignment.employee.name");
            });
        }
        return resultMap;
    }

    /**
     * 获取评价对象绩效档编号，姓名
     */
    public Map<Long, Map<String, String>> getActEvalObjPerffilePersonInfoByObjIds(
            List<Long> evalObjIds) {
        // Each value is a small map with the keys "empnumber" and "name".
        Map<Long, Map<String, String>> resultMap = new HashMap<>(16);
        DynamicObject[] actevalObjs = new ActivityEvaluationObjectEntityService().
                queryActivityEvaluationObjectById("id,perffile.id",evalObjIds);
        // File ids are de-duplicated here too, and employee name and number are read straight from
        // the perf file.
        DynamicObject[] perfFiles = new PerffileEntityService().getPerffileListByIds("id,employee.name,employee.empnumber",
                Arrays.stream(actevalObjs).map(e -> e.getLong("perffile.id")).distinct().collect(Collectors.toList()));
        Map<Long,DynamicObject> perFilesMap = Arrays.stream(perfFiles).collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v2));
        Map<Long, DynamicObject> actevalObjMap = Arrays.stream(actevalObjs).collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v2));
        for (Long evalObjId : evalObjIds) {
            // When the lambda returns null, computeIfAbsent stores no mapping. Ids with no
            // matching evaluation object are therefore absent from the result instead of mapping
            // to null.
            resultMap.computeIfAbsent(evalObjId, v ->{
                Map<String, String> perFilePersonInfo = new HashMap<>(16);
                // A found object whose perf file is missing still gets an entry, with both fields
                // set to empty strings.
                if (actevalObjMap.get(evalObjId) != null){
                    // 绩效档案id
                    Long perFileId = actevalObjMap.get(evalObjId).getLong("perffile.id");
                    // 赋值绩效档案编号
                    perFilePersonInfo.put("empnumber",perFilesMap.get(perFileId) == null?"":perFilesMap.get(perFileId).getString("employee.empnumber"));
                    // 赋值绩效档案名称
                    perFilePersonInfo.put("name",perFilesMap.get(perFileId) == null?"":perFilesMap.get(perFileId).getString("employee.name"));
                    return perFilePersonInfo;
                }
                return null;
            } );
        }
        return resultMap;
    }

    /**
     * 查询已经评价的了的考核对象
     */
    public DynamicObject[] queryEvaluatedObj(Long activityId) {
        // Delegates to queryNormalEvaluated.
        return queryNormalEvaluated(activityId);
    }

    /**
     * 根据任务指标关系表主键，查询跨功能评分任务信息
     *
     * @param idList 任务指标关系表主键
     * @return 跨功能评分任务信息
     */
    public Map<Long, TaskCrossBo> queryTaskCrossInfo(List<Object> idList) {
        // Each relation row links a runtime task to an indicator. Its primary key becomes both the
        // result key and the entryid.
        DynamicObject[] dys = new RutaskIndRelationEntityService().queryById(idList);
        List<Long> indicatorIds = Arrays.stream(dys).map(dy -> dy.getLong("indicator")).collect(Collectors.toList());
        DynamicObject[] crossIndDys = new ObjCrossIndicatorEntityService().queryByIndicatorId(indicatorIds);
        // Cross indicators are keyed by indicator id. When several rows share one indicator, only
        // the last is kept.
        Map<Long, DynamicObject> crossIndMap = Arrays.stream(crossIndDys).collect(Collectors.toMap(dy -> dy.getLong("indicator"), Function.identity(), (v1, v2) -> v2));
        // Each row's role is reached through rutask.flowrurole, and all roles are loaded in one
        // batch.
        List<Long> roleIds = Arrays.stream(dys).map(dy -> dy.getLong("rutask.flowrurole.id")).collect(Collectors.toList());
        DynamicObject[] roleDys = new FlowRuRoleEntityService().queryByPkValue(roleIds);
        // The primary key is cast to Long, so the map keys must match the Long values read with
        // getLong.
        Map<Long, DynamicObject> roleDyMap = Arrays.stream(roleDys).collect(Collectors.toMap(dy -> (Long) dy.getPkValue(), Function.identity(), (v1, v2) -> v2));
        // The map is presized to the number of relation rows, one entry per row.
        Map<Long, TaskCrossBo> map = new HashMap<>(dys.length);
        for (DynamicObject dy : dys) {
            DynamicObject crossInd = crossIndMap.get(dy.getLong("indicator"));
            DynamicObject roleDy = roleDyMap.get(dy.getLong("rutask.flowrurole.id"));
            TaskCrossBo taskCrossBo = new TaskCrossBo();
            taskCrossBo.setEntryid((Long) dy.getPkValue());
            // Indicator, area name and indicator name come from the cross indicator record. Role
            // status and turnover order come from the task's role.
            taskCrossBo.setIndicator(crossInd.getLong("indicator"));
            taskCrossBo.setAreaName(crossInd.getString("areaname"));
            taskCrossBo.setIndicatorName(crossInd.getString("indctrname"));
            taskCrossBo.setRutask(dy.getLong("rutask.id"));
            taskCrossBo.setRoleStatus(roleDy.getString("rolestatus"));
            taskCrossBo.setRoleTurnoverSort(roleDy.getInt("turnoversort"));
            map.put((Long) dy.getPkValue(), taskCrossBo);
        }

        return map;
    }

    /**
     * 根据考核对象id获取流程实例信息
     *
     * @param objIds 考核对象id
     * @return K:考核对象id，V:流程实例信息
     */
    public Map<Long, String> getObjFlowInfo(List<Long> objIds) {
        // A null or empty list returns a new empty map without querying.
        if (objIds == null || objIds.size() == 0) {
            return new HashMap<>();
        }
        //流程实例
        DynamicObject[] objs = new ActivityEvaluationObjectEntityService()
                .queryActivityEvaluationObjectById("evalflowins.id", objIds);
        //k:考核对象id，v：流程实例id
        Map<Long, Long> objFlowMap = Arrays.stream(objs).collect(Collectors.toMap(x -> x.getLong("id"),
                y -> y.getLong("evalflowins.id"), (v1, v2) -> v2));
        List<Long> ruProcIds = Arrays.stream(objs).map(dy -> dy.getLong("evalflowins.id")).collect(Collectors.toList());
        // Flow info is fetched once for all instance ids and then joined back to the objects.
        Map<Long, String> flowIdInfoMap = getFlowInfo(ruProcIds);
        Map<Long, String> objFlowInfoMap = new HashMap<>(16);
        // An object whose instance has no info entry maps to null.
        objFlowMap.forEach((obj, flow) -> objFlowInfoMap.put(obj, flowIdInfoMap.get(flow)));
        return objFlowInfoMap;
    }

    /**
     * 按制定流程统计制定监控考核对象数量
     *
     * @param activityId 活动ID
     * @return K:制定流程主键，V:考核对象数量
     */
    public Map<Object, Long> queryFormulateMonitorFlowsMap(Long activityId) {
        DynamicObject[] objs = new ActivityEvaluationObjectEntityService().queryFormulateMonitorObjs(activityId);
        // Objects are counted per formulateflow primary key. For example, three objects on flow A
        // and one on flow B give {A=3, B=1}.
        return Arrays.stream(objs)
                .collect(Collectors.groupingBy(obj -> obj.getDynamicObject("formulateflow").getPkValue(), Collectors.counting()));
    }

    /**
     * 按面谈流程统计面谈对象数量
     *
     * @param activityId 活动ID
     * @return K:面谈流程id，V:面谈对象数量
     */
    public Map<Object, Long> queryInterViewMonitorFlowsMap(Long activityId) {
        DynamicObject[] objs = new InterviewObjEntityService().queryInterObjNoTOBe(activityId);
        // Interview objects are counted per interflow id, using the same grouping as above.
        return Arrays.stream(objs).collect(Collectors.groupingBy(obj -> obj.getLong("interflow.id"), Collectors.counting()));
    }

    /**
     * 更新面谈对象流程实例信息
     *
     * @param intInsMap k:面谈对象id,v 面谈流程实例id
     */
    public boolean updateIntObjFlowInstance(Map<Long, Long> intInsMap) {
        // The keys are copied into a set to build the id IN filter.
        Set<Long> actEvaObjIdSet = new HashSet<>(16);
        actEvaObjIdSet.addAll(intInsMap.keySet());
        // 构建QFilter对象
        QFilter qFilter = new QFilter("id", "in", actEvaObjIdSet);
        // 调用query方法获取DynamicObject数组
        DynamicObject[] intObjDyns = new InterviewObjEntityService().
                query("id,interflowins", new QFilter[]{qFilter});
        for (DynamicObject intObjDyn : intObjDyns) {
            // Only objects whose map value is non-null get their interflowins replaced. Others
            // keep their current value.
            if (null != intInsMap.get(intObjDyn.getLong("id"))) {
                intObjDyn.set("interflowins",
                        intInsMap.get(intObjDyn.getLong("id")));
            }
        }
        // Every queried object is saved in one call, including those left unchanged.
        new InterviewObjEntityService().save(intObjDyns);

        // The return value is always true. The shown code reports no other outcome.
        return true;
    }

    /**
     * 通过考核活动id获取考核活动节点索引
     *
     * @param activityId 考核活动id
     * @param nodeEnum   节点枚举
     * @return 节点索引
     */
    public int getNodeIndexByActId(long activityId, NodeTabMapEnum nodeEnum) {
        AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
        // The activity is first loaded with its assessment node data. The index of the enum's node
        // id is then resolved within that activity.
        DynamicObject activity = assessActivityEntityService.queryActivityPAssessNode(activityId);
        return assessActivityEntityService.queryNodeIndexByActivityNodeId(activity, nodeEnum.getNodeId());
    }

    /*
     * Provides the domain operations for evaluation objects in an activity: node-progress checks,
     * platform-user checks, coorganizer duplicate checks, lookups and attachment syncing, rule resets,
     * level-name mapping, workflow-node checks, and a batch copy of score-system and level settings.
     * The service holds no state. Every method creates the entity or domain services it needs and
     * passes ids and loaded records between them. The one order that matters is inside syncAttach. A
     * coorganizer record is marked as the source and saved before its sibling records are linked to it
     * and its attachments are copied onto them.
     */
    /*
     * Has no fields. Nothing is cached between calls, so each call reads fresh data through newly
     * created services.
     */
    /**
     * Only the values of the returned map are kept. Employees with no user are simply absent, and
     * the list no longer lines up with the input order.
     */
    private List<Long> getUserIdByEmployeeIds(List<Long> employeeIdList) {
        return new ArrayList<>(OPMCEmployeeServiceImpl.getInstance().queryUserIdsByEmployeeIds(employeeIdList).values());
    }

    /**
     * Selects the status pair that counts as in progress or complete for the given node. The
     * result is true when at least one evaluation object of the activity is in one of those
     * statuses. nodeId must not be null because of the intValue() call.
     */
    public boolean isExistHaveInHandCompleteAssess(Long activityId, Long nodeId) {
        // This initial set equals the case-1 set, so any node id other than 1, 4 or 8 is checked
        // against the target-formulation statuses.
        Set<String> nodeStatus = new HashSet<>(Arrays.asList(AssessNodeStatusEnum.TARGET_FORMULATING.getStatus(),
                AssessNodeStatusEnum.TARGET_FORMULATED.getStatus()));
        switch (nodeId.intValue()) {
            case 1:
                // 目标制定
                nodeStatus = new HashSet<>(Arrays.asList(AssessNodeStatusEnum.TARGET_FORMULATING.getStatus(),
                        AssessNodeStatusEnum.TARGET_FORMULATED.getStatus()));
                break;
            case 4:
                // 评估过程
                nodeStatus = new HashSet<>(Arrays.asList(AssessNodeStatusEnum.EVALUATING.getStatus(),
                        AssessNodeStatusEnum.EVALUATED.getStatus()));
                break;
            case 8:
                // 绩效确认
                nodeStatus = new HashSet<>(Arrays.asList(AssessNodeStatusEnum.CONFIRMING.getStatus(),
                        AssessNodeStatusEnum.CONFIRMED.getStatus()));
                break;
            default:
                break;
        }
        // The node id is passed along with the status set. The method only reports whether the
        // count is above zero.
        return new ActivityEvaluationObjectEntityService().queryAssHaveInHandOrCompleteCountByActId(activityId, nodeId, nodeStatus) > 0 ? Boolean.TRUE
                : Boolean.FALSE;
    }

    /**
     * Always checks the ids as platform users. The results are returned as they are, one per
     * checked id as reported by the assist service.
     */
    public List<FlowCommonResultBo> verifyUserIsValid(List<Long> userIds) {
        return new FlowAssistDomainService().verifyUserIsValid(userIds, UserTypeEnum.PLATFORM_USER);
    }

    public Map<Long, String> checkUserEnable(List<Long> evals) {
        List<FlowCommonResultBo> resultBos = new FlowAssistDomainService().verifyUserIsValid(evals, UserTypeEnum.PLATFORM_USER);
        // Keeps only results whose code is "-1" and maps each data id to its message. If the same
        // id appears twice, the later message wins.
        return resultBos.stream().filter(dy->
                HRStringUtils.equals(dy.getCode(), "-1")).collect(Collectors.toMap(FlowCommonResultBo::getDataId, FlowCommonResultBo::getMessage, (v1,v2)-> v2));
    }

    public void saveCoorganizer(DynamicObject[] coorganizers) {
        new CoorganizerEntityService().save(coorganizers);
    }

    /**
     * Returns an empty string when the coorganizer record may be saved, otherwise a localized
     * message. The self-assignment check runs before the required-field check, so a record that
     * lists its own authorizer gets that message first.
     */
    public String checkDupCoorganizer(DynamicObject coorganizer) {
        Long activityId = coorganizer.getLong("activity");
        Long authorizedId = coorganizer.getLong("authorized.id");
        String bussinessStr = coorganizer.getString("business");
        // 内部协办人，不能添加本人
        DynamicObjectCollection coorganizerColl = coorganizer.getDynamicObjectCollection("coorganizer");
        List<Long> coorganizerIds = coorganizerColl.stream().map(obj -> obj.getLong("fbasedataid_id"))
                .collect(Collectors.toList());
        if (coorganizerIds != null && coorganizerIds.contains(authorizedId)) {
            return ResManager.loadKDString("协办人不能是授权人本人，请重新设置。",
                    "ActEvalObjManageDomainService_9", "opmc-epa-business");
        }
        // An authorizer id of 0 counts as not filled, the same as null.
        if (authorizedId == null || authorizedId == 0L || bussinessStr == null) {
            return ResManager.loadKDString("请填写必填项。",
                "ActEvalObjManageDomainService_10", "opmc-epa-business");
        }
        // Splitting and then dropping empty pieces turns ",A,B," into [A, B]. Both the leading
        // empty piece and the trailing separators disappear.
        String[] bussinessArr = bussinessStr.split(",");
        List<String> bussinessList = Arrays.stream(bussinessArr).filter(bussiness -> !HRStringUtils.isEmpty(bussiness))
                .collect(Collectors.toList());
        Long id = coorganizer.getLong("id");
        DynamicObject[] coorganizers = null;
        CoorganizerEntityService COORGANIZER_ENTITY_SERVICE = new CoorganizerEntityService();
        // A saved record (non-zero id) is checked only against its own thisbusiness value. A new
        // record is checked against every business it selected. The id is passed to the query in
        // both branches.
        if (id != null && id != 0L) {
            coorganizers = COORGANIZER_ENTITY_SERVICE.queryCoopByObjIds(activityId, authorizedId,
                    Collections.singletonList(coorganizer.getString("thisbusiness")), id);
        } else {
            coorganizers = COORGANIZER_ENTITY_SERVICE.queryCoopByObjIds(activityId, authorizedId, bussinessList, id);
        }
        if (coorganizers != null && coorganizers.length > 0) {
            List<String> thisbusinessList = Arrays.stream(coorganizers).map(dy -> dy.getString("thisbusiness"))
                    .collect(Collectors.toList());
            // distinct keeps the first-seen order, so the message lists businesses in the order
            // the conflicting records were returned.
            List<String> listWithoutDuplicates = thisbusinessList.stream().distinct().collect(Collectors.toList());
            // 将listWithoutDuplicates由编码转名字
            StringBuilder businessNameStb = new StringBuilder();
            for (String thisbusinessStr : listWithoutDuplicates) {
                String businessName = EntityMetaDataUtils.getEntityComboFieldItemName("epa_cooporganizer",
                        "thisbusiness", thisbusinessStr);
                businessNameStb.append(businessName);
                businessNameStb.append("、");
            }
            String businessName = "";
            String result = "";
            // Each name was followed by "、", so removing the last character drops the trailing
            // separator. For example, "A、B、" becomes "A、B".
            if (businessNameStb.length() > 1) {
                businessName = businessNameStb.substring(0, businessNameStb.length() - 1);
                result = ResManager.loadKDString("授权人已授权{0}","ActEvalObjManageDomainService_11", "opmc-epa-business", businessName);
            }
            return result;
        }
        return "";
    }

    /**
     * Maps each authorizer id to the ids of its coorganizers for one business type. The map is
     * empty when nothing matches. If several records share an authorizer, the last one replaces
     * the earlier list rather than being merged with it.
     */
    public Map<Long, List<Long>> getCooperator(Long activityId, List<Long> authorizedIdList, String businessType) {
        Map<Long, List<Long>> authorCoopListMap = new HashMap<>(16);
        DynamicObject[] coorganizers = new CoorganizerEntityService().queryByActivityIdAndBusiness(activityId, authorizedIdList, businessType);
        if (coorganizers != null && coorganizers.length > 0) {
            for (DynamicObject coorDy : coorganizers) {
                List<Long> coorganizerIdList = new ArrayList<>(10);
                DynamicObjectCollection coorganizerReColl = coorDy.getDynamicObjectCollection("coorganizer");
                if (coorganizerReColl != null) {
                    for (DynamicObject coorganizerRe : coorganizerReColl) {
                        coorganizerIdList.add(coorganizerRe.getLong("fbasedataid_id"));
                    }
                }
                authorCoopListMap.put(coorDy.getLong("authorized.id"), coorganizerIdList);
            }
        }
        return authorCoopListMap;
    }

    public int countCoorganizerByActivityId(Long activityId) {
        return new CoorganizerEntityService().countByActivityId(activityId);
    }

    public void syncAttach(DynamicObject coorganizerDyV) {
        CoorganizerEntityService COORGANIZER_ENTITY_SERVICE = new CoorganizerEntityService();
        // A non-zero sourceid means the record is already linked to a source. Such records are
        // never used as a source, which also stops a second call on the same record.
        if (coorganizerDyV.getLong("sourceid") != 0L) {
            return;
        }
        // The record points to itself and is saved before the sibling query runs. It is therefore
        // excluded by the sourceid = 0 filter, as well as by the business filter.
        coorganizerDyV.set("sourceid", coorganizerDyV.getLong("id"));
        COORGANIZER_ENTITY_SERVICE.saveOne(coorganizerDyV);
        // 1.查询附件
        HRBaseServiceHelper attachmentServiceHelper = new HRBaseServiceHelper("bos_attachment");
        // Attachments are found by bill type and by the record id written as a string in finterid.
        QFilter filter = new QFilter("fbilltype", "=", "epa_cooporganizer");
        filter.and("finterid", "=", Long.toString(coorganizerDyV.getLong("id")));
        DynamicObject[] attachs = attachmentServiceHelper.loadDynamicObjectArray(new QFilter[]{filter});

        // 2.查询被复制人
        QFilter coorCopyFilter = new QFilter("authorized.id", "=",
                coorganizerDyV.getLong("authorized.id"));
        coorCopyFilter.and("thisbusiness", "in", getOtherBusinessList(coorganizerDyV));
        coorCopyFilter.and("activity", "=", coorganizerDyV.getLong("activity"));
        coorCopyFilter.and("sourceid", "=", 0L);
        DynamicObject[] coorcopy = COORGANIZER_ENTITY_SERVICE.loadDynamicObjectArray(new QFilter[]{coorCopyFilter});
        if (coorcopy == null || coorcopy.length == 0) {
            return;
        }
        // 复制协同人数据
        for (DynamicObject coorganizer : coorcopy) {
            coorganizer.set("sourceid", coorganizerDyV.getLong("id"));
        }
        COORGANIZER_ENTITY_SERVICE.save(coorcopy);
        // 排除自身后的id
        List<Long> coorIdList = Arrays.stream(coorcopy).map(dy -> dy.getLong("id"))
                .collect(Collectors.toList());
        List<DynamicObject> attachments = new ArrayList<>(16);
        // Ids are generated in one batch of attachments × siblings and consumed in loop order. For
        // example, 3 attachments and 2 siblings use ids[0..5], with siblings in the outer loop.
        // With no attachments, no ids are generated and the inner loop never runs.
        long[] ids = new long[]{};
        int index = 0;
        if (attachs.length > 0) {
            ids = ORM.create().genLongIds("bos_attachment", attachs.length * coorIdList.size());
        }
        for (int i = 0; i < coorIdList.size(); i++) {
            for (DynamicObject dynamicObject : attachs) {
                DynamicObject emptyDynamicObject = attachmentServiceHelper.generateEmptyDynamicObject();
                // Each copy gets a fresh id, and its owner is redirected to the sibling. All other
                // attachment fields are copied from the original.
                HRDynamicObjectUtils.copy(dynamicObject, emptyDynamicObject);
                emptyDynamicObject.set("id", ids[index++]);
                emptyDynamicObject.set("finterid", coorIdList.get(i)); // 协同人id
                emptyDynamicObject.set("fbilltype", "epa_cooporganizer"); // 参考实体
                attachments.add(emptyDynamicObject);
            }
        }
        // Runs even when the list is empty, for example when the record has no attachments.
        attachmentServiceHelper.save(attachments.toArray(new DynamicObject[] {}));
    }

    /**
     * Returns the selected business codes other than the record's own thisbusiness, with empty
     * pieces dropped. It returns an empty list when business is null, and that empty list then
     * goes into the "in" filter in syncAttach.
     */
    private List<String> getOtherBusinessList(DynamicObject coorganizerDyV) {
        String thisBusinessStr = coorganizerDyV.getString("thisbusiness");
        String bussinessStr = coorganizerDyV.getString("business");
        if (bussinessStr == null) {
            return new ArrayList<>(1);
        }
        String[] bussinessArr = bussinessStr.split(",");
        List<String> bussinessList = Arrays.stream(bussinessArr)
                .filter(bussiness -> !HRStringUtils.isEmpty(bussiness) && !HRStringUtils.equals(bussiness, thisBusinessStr))
                .collect(Collectors.toList());
        return bussinessList;
    }

    /**
     * Clears any manual rule choice on the given objects: the modify flag goes to false, the rule
     * source to 2, and both rule references to null. It then asks the summary service for a batch
     * recalculation of type RESET_RULE.
     */
    public PerfSumCalResultBo resetDefaultRule(List<Long> objIds) {
        // 计算规则
        DynamicObject[] objects = new ActivityEvaluationObjectEntityService().queryMpByObjIds(objIds);
        for (DynamicObject obj : objects) {
            obj.set("ismprmodify", false);
            obj.set("mprsource", 2);
            obj.set("mprule", null);
            obj.set("mprealrule", null);
        }
        // The cleared fields are saved before the recalculation call, whose result is returned
        // unchanged.
        new ActivityEvaluationObjectEntityService().save(objects);

        /* 调用绩效汇总服务，重置计算规则 */
        PerfSumCalDomainService PERF_SUM_CAL_DOMAIN_SERVICE = new PerfSumCalDomainService();
        return PERF_SUM_CAL_DOMAIN_SERVICE.batchCalPerfSumData(objIds, PerfSumTaskTypeEnum.RESET_RULE);
    }

    public DynamicObject[] queryMpResultByObjId(Long objId) {
        return new MpCalcItemEntityService().queryMpResultByObjId(objId);
    }

    public DynamicObject queryMpRuleByPkValue(Object pkValue) {
        return new MpRuleEntityService().loadSingle(pkValue);
    }

    public DynamicObject[] loadTaskEntryDy(Long[] taskEntryIds) {
        return new FlowRuTaskIndEntryService().loadDynamicObjectArray(taskEntryIds);
    }

    /**
     * Reads the rutask.id of each loaded entry and loads those tasks through the application
     * service. Repeated task ids are not removed before the query.
     */
    public DynamicObject[] loadTaskByEntryId(Long[] taskEntryIds) {
        DynamicObject[] taskEntryDys = new FlowRuTaskIndEntryService().loadDynamicObjectArray(taskEntryIds);
        List<Long> taskIds = Arrays.stream(taskEntryDys)
                .map(dataEntity -> dataEntity.getLong("rutask.id"))
                .collect(Collectors.toList());
        ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();
        return ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryTaskByIds(taskIds);
    }

    public DynamicObject queryFlowById(Long perflowId) {
        return new PerfWorkFlowEntityService().loadDynamicObject(new QFilter("id", "=", perflowId));
    }

    /**
     * When the workflow's mplevelset is "1", the level scheme comes from the assessment form.
     * Otherwise it comes from the workflow itself. The chosen scheme id and mplop then go to
     * getMappingResultByMplop.
     */
    public String mplopMapping(long flowId, long assessFormId, String mplop) {
        DynamicObject perfworkflow = new PerfWorkFlowEntityService()
                .loadDynamicObject(new QFilter("id", "=", flowId));
        String mplevelset = perfworkflow.getString("mplevelset");
        Long sumperflevelId;
        if ("1".equals(mplevelset)) {
            DynamicObject assessForm = new AssessFormEntityService().queryOne(assessFormId);
            sumperflevelId = assessForm.getLong("sumperflevel.id");
        } else {
            sumperflevelId = perfworkflow.getLong("sumperflevel.id");
        }
        return getMappingResultByMplop(sumperflevelId, mplop);
    }

    /**
     * Treats mplop as a row number in the level scheme's entries. For example, "2" returns the
     * levelname of the entry with seq 2, or "" when no entry matches.
     */
    public String getMappingResultByMplop(Long sumperflevelId, String mplop) {
        // A missing scheme id (null or 0) or a blank mplop returns "" without loading anything.
        if (sumperflevelId == null || sumperflevelId == 0L || StringUtils.isBlank(mplop)) {
            return "";
        }
        PerfLevelEntityService perfLevelEntityService = new PerfLevelEntityService();
        DynamicObject sumperflevel = perfLevelEntityService.queryOne(sumperflevelId);
        DynamicObjectCollection cols = sumperflevel.getDynamicObjectCollection("entryentity");
        // The parse happens inside the filter for each entry, so a non-numeric mplop throws
        // NumberFormatException as soon as an entry exists.
        return cols.stream().filter(dy -> dy.getInt("seq") == Integer.parseInt(mplop))
                .map(dy -> dy.getString("levelname")).findFirst().orElse("");
    }

    /**
     * The result is true only when the workflow shows the summary node and shows neither the
     * evaluation node nor the target node. A node missing from the entries counts as not shown.
     * For example, summary shown plus target shown gives false.
     */
    public boolean isDependentSummary(Long perfworkflowId) {
        DynamicObject perfWorkflow = new PerfWorkFlowEntityService()
                .loadDynamicObject(new QFilter("id", "=", perfworkflowId));
        DynamicObjectCollection nodeCols = perfWorkflow.getDynamicObjectCollection("entryentity");
        boolean haveSum = false;
        boolean haveTarget = false;
        boolean haveEval = false;
        for (DynamicObject dy : nodeCols) {
            long node = dy.getDynamicObject("node").getLong("id");
            if (NodeTabMapEnum.PERF_SUM.getNodeId() == node) {
                haveSum = dy.getBoolean("isshow");
            } else if (NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId() == node) {
                haveTarget = dy.getBoolean("isshow");
            } else if (NodeTabMapEnum.EVAL_PROCESS.getNodeId() == node) {
                haveEval = dy.getBoolean("isshow");
            }
        }
        return haveSum && !haveEval && !haveTarget;
    }

    /**
     * Loads the upgrade rows of evaluation objects and hands them to ListUtils.excute with a size
     * of 500, using the batch method below.
     */
    public void synFsopAndCfsop() {
        DynamicObject[] objects = new ActivityEvaluationObjectEntityService().queryUpgradeDatas();
        List<DynamicObject> list = Arrays.asList(objects);
        ListUtils.excute(list, 500, this::batchSynFsopAndCfsop);
    }

    /**
     * For one batch, each row's execute scheme is resolved to its assessment form. The form's
     * score system and level scheme are then copied into both the fsop and the cfsop fields.
     */
    private void batchSynFsopAndCfsop(List<DynamicObject> objects) {

        List<Long> executeSchemeIds = objects.stream()
                .map(dy -> dy.getLong("activity.executescheme.id")).distinct()
                .collect(Collectors.toList());
        DynamicObject[] executeSchemes = new ExecuteSchemeEntityService().queryListByIds(executeSchemeIds);
        // If a key repeats, the first value is kept, both here and in the form map.
        Map<Long, Long> schemeToFormMap =
                Arrays.stream(executeSchemes).collect(Collectors.toMap(dy -> dy.getLong("id"),
                        dy -> dy.getLong("assessform.id"), (k1, k2) -> k1));
        List<Long> assessFormIds = Arrays.stream(executeSchemes)
                .map(dy -> dy.getLong("assessform.id")).distinct().collect(Collectors.toList());
        DynamicObject[] assessForms = new AssessFormEntityService().queryScoreAndLevel(assessFormIds);
        Map<Long, DynamicObject> formMap = Arrays.stream(assessForms).collect(
                Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (k1, k2) -> k1));

        for (DynamicObject obj : objects) {
            long executeschemeId = obj.getLong("activity.executescheme.id");
            Long formId = schemeToFormMap.get(executeschemeId);
            DynamicObject assessForm = formMap.get(formId);
            // Rows whose scheme has no loaded form are left unchanged but are still part of the
            // save below.
            if (assessForm == null) {
                continue;
            }
            DynamicObject scoresystem = assessForm.getDynamicObject("scoresystem");
            DynamicObject sumperflevel = assessForm.getDynamicObject("sumperflevel");

            obj.set("fsopscoresystem", scoresystem);
            obj.set("cfsopscoresystem", scoresystem);
            obj.set("floplevel", sumperflevel);
            obj.set("cfloplevel", sumperflevel);
        }

        new ActivityEvaluationObjectEntityService().save(objects.toArray(new DynamicObject[] {}));
    }

    /**
     * Returns, for each requested evaluation-object id, five profile values taken from its
     * performance file version.
     */
    public Map<Long, Map<String, Object>> getActevaobjPerfFileInfo(List<Long> evalObjIdList) {

        Map<Long, Map<String, Object>> resultMap = new HashMap<>(16);
        DynamicObject[] actevalObjDyns = new ActivityEvaluationObjectEntityService()
                .queryActivityEvaluationObjectById("id,perffilev.id", evalObjIdList);

        List<Long> perfFilevIdList = Arrays.stream(actevalObjDyns)
                .map(e -> e.getLong("perffilev.id")).distinct()
                .collect(Collectors.toList());

        DynamicObject[] perfFiles = new PerffileEntityService().getPerffileListByIds(
                "id,employee,empposrel.id,adminorg.name,position.name,company.name", perfFilevIdList);
        // Duplicate ids keep the last record.
        Map<Long, DynamicObject> perFilesMap = Arrays.stream(perfFiles)
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v2));
        Map<Long, DynamicObject> actevalObjMap = Arrays.stream(actevalObjDyns)
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v2));

        for (Long evalObjId : evalObjIdList) {
            // Returning null from computeIfAbsent stores nothing, so ids whose evaluation object
            // was not found are absent from the result. Repeated input ids are computed only once.
            resultMap.computeIfAbsent(evalObjId, v -> {
                Map<String, Object> perfFileMap = new HashMap<>(16);
                if (actevalObjMap.get(evalObjId) != null) {
                    Long perFileId = actevalObjMap.get(evalObjId).getLong("perffilev.id");
                    DynamicObject perfFileDyn = perFilesMap.get(perFileId);
                    // When the performance file is missing, every value becomes an empty string.
                    // Otherwise empPosOrgRelId is a Long and the other values are strings.
                    perfFileMap.put("empPosOrgRelId",
                            perfFileDyn == null ? "" : Long.valueOf(perfFileDyn.getLong("empposrel.id")));
                    perfFileMap.put("name", perfFileDyn == null ? "" : perfFileDyn.getString("employee.name"));
                    perfFileMap.put("adminOrgName", perfFileDyn == null ? "" : perfFileDyn.getString("adminorg.name"));
                    perfFileMap.put("positionName", perfFileDyn == null ? "" : perfFileDyn.getString("position.name"));
                    perfFileMap.put("companyName", perfFileDyn == null ? "" : perfFileDyn.getString("company.name"));
                    return perfFileMap;
                }
                return null;
            });
        }
        return resultMap;
    }

    /**
     * The first entry whose node id matches decides the result through its isshow flag. When no
     * entry matches, the result is false.
     */
    public boolean isHaveTargetNode(Long perfworkflowId, Long nodeId) {
        DynamicObject perfWorkflow = new PerfWorkFlowEntityService()
                .loadDynamicObject(new QFilter("id", "=", perfworkflowId));
        DynamicObjectCollection nodeCols = perfWorkflow.getDynamicObjectCollection("entryentity");
        boolean isHave = false;
        for (DynamicObject dy : nodeCols) {
            long node = dy.getDynamicObject("node").getLong("id");
            if (nodeId.longValue() == node) {
                isHave = dy.getBoolean("isshow");
                break;
            }
        }
        return isHave;
    }
}
