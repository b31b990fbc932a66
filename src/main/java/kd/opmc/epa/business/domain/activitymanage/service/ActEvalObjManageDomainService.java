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
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.evaladjustment.ActEvalObjAdjApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.entity.ActObjStatBo;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.CoorganizerEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.external.hrpi.IOPMCEmployeeService;
import kd.opmc.pbs.business.external.hrpi.impl.OPMCEmployeeServiceImpl;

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

}
