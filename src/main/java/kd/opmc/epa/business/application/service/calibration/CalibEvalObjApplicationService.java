/*
 * Ends calibration for performance evaluation objects and supplies the shared lookups used by
 * calibration screens and exports. endCalibration loads the objects and rejects those already
 * ended or blocked by their calibration groups (through assembleEvaObjIsCanCalib). It then
 * resolves where the calibration node sits in each activity's workflow with
 * getIsLastAndNodeIndexMap, copies calibrated scores and levels onto each object, and saves the
 * objects and their activity records in one transaction. The other public methods build the filter
 * and query for objects waiting to be calibrated, decide whether one object is waiting, list an
 * object's calibration activities and groups, and derive the precision, rounding and level names
 * used to format exported calibration data. The class holds no state besides its logger, and
 * callers get instances from ServiceFactory.
 */
package kd.opmc.epa.business.application.service.calibration;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.util.Pair;
import kd.bos.openapi.base.util.QFilterUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.calibration.entity.EvalObjCalibrateDataBO;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibActObjEntityService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibGroupObjEntityService;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;
import kd.opmc.epa.business.domain.mp.enums.MpLevelSetEnum;
import kd.opmc.epa.business.domain.perfcalibration.service.PerfCalibrationDomainService;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.calibration.CalibWayEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;

public class CalibEvalObjApplicationService {
    private static final Log LOG = LogFactory.getLog(CalibEvalObjApplicationService.class);

    public static CalibEvalObjApplicationService getInstance() {
        return ServiceFactory.getService(CalibEvalObjApplicationService.class);
    }

    /**
     * 结束校准
     *
     * @param evaObjList 待结束的评估对象
     * @param errResult  错误信息
     * @return 失败数量
     */
    public int endCalibration(List<Long> evaObjList, StringBuilder errResult) {
        // A null or empty id list returns zero failures at once and leaves errResult untouched.
        if (CollectionUtils.isEmpty(evaObjList)) {
            return 0;
        }
        int failureCount = 0;
        // Lists the fields read for the checks and error messages, plus the fields that
        // assembleCompletedEvaObj and assembleCalibGroupInfo overwrite before the objects are
        // saved.
        String selectProperties = "assessstaus,assessnode,nodeindex,nodestatus,completetime,employee.name,employee.empnumber,activity.id,csop,clop,calibactivity.id," +
                "calibgroup.id,csoplevel.id,csopscoresystem.id,csopsource,modifier.id,modifytime,perffilev.id," +
                "fsop,flop,fsopsource,fsopscoresystem.id,floplevel.id,perforg.id,assessyear,assessperiod," +
                "calibtype,calibstatus";
        DynamicObject[] evaObjColl = new ActivityEvaluationObjectEntityService().query(selectProperties,
                new QFilter[]{
                        new QFilterUtil.Filter("id", "in", evaObjList)});
        // Ids that match no row are skipped without an error message. If none match, the result is
        // 0 even though nothing was ended.
        if (evaObjColl.length < 1) {
            return 0;
        }

        // Computed once for the whole id list, so the loop below does one map lookup per object
        // instead of one query per object.
        Map<Long, String> evaObjIsCanFinishMap = assembleEvaObjIsCanCalib(evaObjList);
        DynamicObjectCollection canFinishEvaObjColl = new DynamicObjectCollection();
        List<Long> canFinishEvaObjIdList = new ArrayList<>(10);
        for (DynamicObject evaObjDy : evaObjColl) {
            String calibtype = evaObjDy.getString("calibtype");
            long evaObjId = evaObjDy.getLong("id");
            String employeeName = evaObjDy.getString("employee.name");
            String employeeNumber = evaObjDy.getString("employee.empnumber");
            // A non-empty calibtype marks an object whose calibration was already ended, because
            // this method sets it to "10" further down. Calling twice with the same id therefore
            // returns 1 on the second call.
            if (HRStringUtils.isNotEmpty(calibtype)) {
                addErrResult(errResult,
                        ResManager.loadKDString("{0} {1}：已操作结束校准，不可重复操作。",
                                "CalibEvalObjApplicationService_endCalibration_0",
                                "opmc-epa-business", employeeName, employeeNumber)
                );
                failureCount++;
                continue;
            } else {
                // Every requested id gets an entry from assembleEvaObjIsCanCalib. Any value other
                // than "-1" or "0" lets the object through to the next phase.
                String isCanFinish = evaObjIsCanFinishMap.get(evaObjId);
                if (HRStringUtils.equals("-1", isCanFinish)) {
                    addErrResult(errResult,
                            ResManager.loadKDString("{0} {1}：正在参与校准，请等待校准完成再操作。",
                                    "CalibEvalObjApplicationService_endCalibration_1",
                                    "opmc-epa-business", employeeName, employeeNumber)
                    );
                    failureCount++;
                    continue;
                } else if (HRStringUtils.equals("0", isCanFinish)) {
                    addErrResult(errResult,
                            ResManager.loadKDString("{0} {1}：正在参与校准，可在校准活动删除此校准对象后再操作。",
                                    "CalibEvalObjApplicationService_endCalibration_4",
                                    "opmc-epa-business", employeeName, employeeNumber)
                    );
                    failureCount++;
                    continue;
                } else {
                    canFinishEvaObjIdList.add(evaObjDy.getLong("id"));
                    canFinishEvaObjColl.add(evaObjDy);
                }
            }
        }

        // The second phase handles only objects that passed the checks. Its failures add to the
        // same counter, so the result counts rejections from both phases.
        if (canFinishEvaObjColl.size() > 0) {
            // Calibration results keyed by object id. An object without an entry is reported in
            // the loop below instead of failing the whole batch.
            Map<Long, EvalObjCalibrateDataBO> evalObjCalibRecordData = new CalibGroupObjApplicationService().getEvalObjCalibRecordData(canFinishEvaObjIdList);
            DynamicObjectCollection canUpdateEvaObjColl = new DynamicObjectCollection();
            Map<Long, Map<String, Integer>> activityAssessNodeMap = new HashMap<>(16);
            // Distinct activity ids, so each activity's workflow is read once rather than once per
            // object.
            Set<Long> activityIdSet = new HashSet<>(16);
            for (DynamicObject evaObjDy : canFinishEvaObjColl) {
                activityIdSet.add(evaObjDy.getLong("activity.id"));
            }
            // For each activity, finds the to-be-calibrated node among its workflow's visible
            // nodes. It returns whether that node is the last visible one and its 1-based
            // position.
            Pair<Map<Long, Boolean>, Map<Long, Integer>> isLastAndNodeIndexMap = getIsLastAndNodeIndexMap(activityIdSet, AssessNodeStatusEnum.TO_BE_CALIBRATED.getNodeId());
            Map<Long, Boolean> isLastNodeMap = isLastAndNodeIndexMap.getKey();
            Map<Long, Integer> nodeIndexMap = isLastAndNodeIndexMap.getValue();
            // Packs both results as Integers under "nodeIndex" and "isLastNode" (1 or 0), so one
            // lookup per object yields both.
            Map<String, Integer> assessNodeMapTmp = null;
            for (Long activityId : nodeIndexMap.keySet()) {
                boolean isLastNode = isLastNodeMap.get(activityId);
                int nodeIndex = nodeIndexMap.get(activityId);
                assessNodeMapTmp = new HashMap<>(2);
                assessNodeMapTmp.put("nodeIndex", nodeIndex);
                assessNodeMapTmp.put("isLastNode", isLastNode ? 1 : 0);
                activityAssessNodeMap.put(activityId, assessNodeMapTmp);
            }

            // One timestamp and one user for the whole batch: every object and record saved by
            // this call shares the same completion and modify time.
            Date completeDate = new Date();
            long userId = UserServiceHelper.getCurrentUserId();
            DynamicObjectCollection activityRecordDyColl = new DynamicObjectCollection();
            for (DynamicObject evaObjDy : canFinishEvaObjColl) {
                String employeeName = evaObjDy.getString("employee.name");
                String employeeNumber = evaObjDy.getString("employee.empnumber");
                long activityId = evaObjDy.getLong("activity.id");

                Map<String, Integer> assessNodeMap = activityAssessNodeMap.get(activityId);
                // Guards objects whose activity has no entry in activityAssessNodeMap. Such
                // objects are counted as failures and left unchanged.
                if (assessNodeMap == null) {
                    addErrResult(errResult,
                            ResManager.loadKDString("{0} {1}：没有查询到考核活动信息，请进行数据检查。",
                                    "CalibEvalObjApplicationService_endCalibration_2",
                                    "opmc-epa-business", employeeName, employeeNumber)
                    );
                    failureCount++;
                    continue;
                }

                long evaObjId = evaObjDy.getLong("id");
                EvalObjCalibrateDataBO evalObjCalibrateDataBO = evalObjCalibRecordData.get(evaObjId);
                // An object with no calibration data is skipped and counted. Its calibtype stays
                // empty, so a later call can retry it.
                if (evalObjCalibrateDataBO == null) {
                    addErrResult(errResult,
                            ResManager.loadKDString("{0} {1}：没有查询到评估对象校准信息，请进行数据检查。",
                                    "CalibEvalObjApplicationService_endCalibration_3",
                                    "opmc-epa-business", employeeName, employeeNumber)
                    );
                    failureCount++;
                    continue;
                }
                // Marks the object as ended. This is the value the calibtype check at the top
                // rejects on a later call.
                evaObjDy.set("calibtype", "10");

                // On the last node the assessment becomes completed. Otherwise the object stays in
                // progress at the same node index with the calibrated node and status.
                assembleCompletedEvaObj(assessNodeMap.get("isLastNode") == 1, evaObjDy, completeDate, assessNodeMap.get("nodeIndex"));

                assembleCalibGroupInfo(userId, completeDate, evaObjDy, evalObjCalibrateDataBO);

                // One activity record per saved object. It receives the object after its status
                // and score fields have been set by the two calls above.
                activityRecordDyColl.add(new PerfCalibrationDomainService().addActivityRecord(assessNodeMap.get("nodeIndex"), evaObjDy, completeDate, userId));
                canUpdateEvaObjColl.add(evaObjDy);
            }

            // Nothing is written when every remaining object failed.
            if (canUpdateEvaObjColl.size() > 0) {
                // Both saves share one transaction, so object updates and activity records commit
                // or roll back together.
                TXHandle txhandle = TX.required();
                try {
                    new ActivityEvaluationObjectEntityService().save(canUpdateEvaObjColl);
                    new ActivityObjRecordEntityService().save(activityRecordDyColl);
                } catch (Exception exc) {
                    LOG.error("CalibEvalObjApplicationService#endCalibration", exc);
                    // A failed save rolls back both saves and surfaces as KDException. In that
                    // case no failure count is returned and errResult may already hold messages.
                    txhandle.markRollback();
                    throw new KDException(exc, new ErrorCode(this.getClass().getName(), exc.getMessage()));
                } finally {
                    // Closing in finally releases the handle whether or not rollback was marked.
                    txhandle.close();
                }
            }
        }
        return failureCount;
    }

    /**
     * 判断评估对象所在的流程中校准节点是否是结束节点，并取其节点序号
     *
     * @param activityIds 评估对象所在活动id
     * @param nodeId      校准节点id
     * @return 键：活动id，值：是否是流程结束节点（true为结束节点，false为非结束节点）；键：活动id，值：节点序号
     */
    public Pair<Map<Long, Boolean>, Map<Long, Integer>> getIsLastAndNodeIndexMap(Set<Long> activityIds, Long nodeId) {
        // An activity whose workflow has no visible to-be-calibrated node gets no entry in either
        // map, so callers see absent keys for it.
        Map<Long, Boolean> isLastNodeMap = new HashMap<>(16);
        Map<Long, Integer> nodeIndexMap = new HashMap<>(16);
        AssessActivityEntityService ACTIVITY_ENTITY_SERVICE = new AssessActivityEntityService();
        DynamicObject[] activities = ACTIVITY_ENTITY_SERVICE.queryByIds(new ArrayList<>(activityIds));
        // Maps each activity to its workflow id. If an activity id repeats, the first value is
        // kept.
        Map<Long, /*perfworkflow .id*/Long> activityIdPerfWorkflowIdMap = Arrays.stream(activities)
                .collect(Collectors.toMap(activity -> activity.getLong("id"), activity -> activity.getLong("perfworkflow.id"), (x, y) -> x));
        // Activities that share a workflow cause that workflow to be loaded only once.
        QFilter idFilter = new QFilter("id", "in", activityIdPerfWorkflowIdMap.values());
        DynamicObject[] perfWorkFlowDyns = new PerfWorkFlowEntityService().query("entryentity,entryentity.node,entryentity.isshow", new QFilter[]{idFilter});
        Map<Long, Boolean> perfWorkIdIsLastMap = new HashMap<>(16);
        Map<Long, Integer> perfWorkIdNodeIndexMap = new HashMap<>(16);
        for (DynamicObject perfWorkFlowDyn : perfWorkFlowDyns) {
            DynamicObjectCollection entryEntity = perfWorkFlowDyn.getDynamicObjectCollection("entryentity");
            // Only entries flagged isshow count, so hidden nodes neither shift the position nor
            // count as the last node.
            List<DynamicObject> showNodeList = entryEntity.stream().filter(obj -> obj.getBoolean("isshow")).collect(Collectors.toList());
            for (int i = 0; i < showNodeList.size(); i++) {
                DynamicObject node = showNodeList.get(i);
                // Example: visible nodes [evaluate, calibrate, confirm] give index 2 and not last;
                // [evaluate, calibrate] give index 2 and last. The break keeps the first match if
                // the node appears twice.
                if (nodeId == node.getLong("node.id")) {
                    perfWorkIdIsLastMap.put(perfWorkFlowDyn.getLong("id"), i == showNodeList.size() - 1);
                    perfWorkIdNodeIndexMap.put(perfWorkFlowDyn.getLong("id"), i + 1);
                    break;
                }
            }
        }
        // Copies each workflow's result to every activity that uses that workflow.
        for (DynamicObject activity : activities) {
            long perfWorkflowId = activity.getLong("perfworkflow.id");
            Boolean isLast = perfWorkIdIsLastMap.get(perfWorkflowId);
            if (isLast != null) {
                isLastNodeMap.put(activity.getLong("id"), isLast);
            }
            Integer nodeIndex = perfWorkIdNodeIndexMap.get(perfWorkflowId);
            if (nodeIndex != null) {
                nodeIndexMap.put(activity.getLong("id"), nodeIndex);
            }
        }
        return new Pair<>(isLastNodeMap, nodeIndexMap);
    }

    /**
     * Classifies each requested id by the data statuses of all the calibration groups it belongs
     * to, producing exactly one entry per id in the list.
     */
    private Map<Long, String> assembleEvaObjIsCanCalib(List<Long> evaObjList) {
        Map<Long, String> evaObjIsCanFinishMap = new HashMap<>(16);
        DynamicObject[] calibGroupObjColl = new CalibGroupObjEntityService().query("calibgroup.datastatus,actevalobj.id",
                new QFilter[]{
                        new QFilterUtil.Filter("actevalobj.id", "in", evaObjList)
                });
        Map<Long, List<String>> evaObjCalibGroupStatusMap = new HashMap<>(16);
        // One evaluation object can sit in several calibration groups, so all of their statuses
        // are collected per object before deciding.
        for (DynamicObject calibGroupObjDy : calibGroupObjColl) {
            long evaObjId = calibGroupObjDy.getLong("actevalobj.id");
            String dataStatus = calibGroupObjDy.getString("calibgroup.datastatus");
            List<String> calibGroupStatusList = evaObjCalibGroupStatusMap.get(evaObjId);
            if (calibGroupStatusList == null) {
                calibGroupStatusList = new ArrayList<>(10);
            }
            calibGroupStatusList.add(dataStatus);
            evaObjCalibGroupStatusMap.put(evaObjId, calibGroupStatusList);
        }

        for (Long evaObjId : evaObjList) {
            //1允许结束校准
            evaObjIsCanFinishMap.put(evaObjId, "1");
            List<String> calibGroupStatusList = evaObjCalibGroupStatusMap.get(evaObjId);
            if (calibGroupStatusList == null) {
                //0 评估对象不属于任何校准组，不可结束校准
                evaObjIsCanFinishMap.put(evaObjId, "0");
                continue;
            }
            // One blocking group is enough. Example: statuses [calibrated, to be calibrated] give
            // "-1", while an object whose groups are all in other statuses keeps "1".
            if (calibGroupStatusList.contains(AssessNodeStatusEnum.TO_BE_CALIBRATED.getStatus()) || calibGroupStatusList.contains(AssessNodeStatusEnum.CALIBRATING.getStatus())) {
                //-1 校准组状态为"待校准"或"正在校准"，只要存在1个，就不可结束校准
                evaObjIsCanFinishMap.put(evaObjId, "-1");
                continue;
            }
        }
        return evaObjIsCanFinishMap;
    }

    /**
     * Writes the calibrated score, level, group, activity and score system from the calibration
     * data onto the object, then derives the final result fields from them.
     */
    private void assembleCalibGroupInfo(long userId, Date date, DynamicObject evaObjDy, EvalObjCalibrateDataBO evalObjCalibrateDataBO) {
        evaObjDy.set("csop", evalObjCalibrateDataBO.getCsop());
        evaObjDy.set("clop", evalObjCalibrateDataBO.getClop());
        evaObjDy.set("calibactivity", evalObjCalibrateDataBO.getCalibactivityId());
        evaObjDy.set("calibgroup", evalObjCalibrateDataBO.getCalibGroupId());
        evaObjDy.set("csoplevel", evalObjCalibrateDataBO.getCsopLevel());
        evaObjDy.set("csopscoresystem", evalObjCalibrateDataBO.getCsopScoreSystemId());
        evaObjDy.set("csopsource", AssessScoreAbbrEnum.CSOP.getCode());

        evaObjDy.set("modifier", userId);
        evaObjDy.set("modifytime", date);

        evaObjDy.set("perffilev", evaObjDy.get("perffilev"));
        //flop 取clop
        evaObjDy.set("flop", evaObjDy.get("clop"));
        // The final score and its score system are replaced only when calibration is by score.
        // Otherwise fsop keeps its loaded value, although fsopsource and floplevel are still set
        // below.
        if (HRStringUtils.equals(CalibWayEnum.BY_SCORE.getValue(), evalObjCalibrateDataBO.getCalibWay())) {
            evaObjDy.set("fsop", evaObjDy.get("csop"));
            evaObjDy.set("fsopscoresystem", evalObjCalibrateDataBO.getCsopScoreSystemId());
        }
        evaObjDy.set("fsopsource", AssessScoreAbbrEnum.CSOP.getCode());
        evaObjDy.set("floplevel", evalObjCalibrateDataBO.getCsopLevel());
        // Marks the object's calibration status as calibrated, alongside the calibtype set by the
        // caller.
        evaObjDy.set("calibstatus", AssessNodeStatusEnum.CALIBRATED.getStatus());
    }

    /**
     * Separates messages with CRLF, placing it only between messages. A builder passed in already
     * non-empty gets a line break before the first new message.
     */
    private void addErrResult(StringBuilder errResult, String errMsg) {
        if (StringUtils.isNotBlank(errResult)) {
            errResult.append("\r\n");
        }
        errResult.append(errMsg);
    }

    //取当前校准对象的校准活动
    public Map<Long, List<String>> getEvaObjCalibActivityInfo(List<Long> evaObjList) {
        Map<Long, List<String>> result = new HashMap<>(16);
        if (CollectionUtils.isEmpty(evaObjList)) {
            return result;
        }
        // Only calibration-activity object rows with status "10" are counted for the given
        // evaluation objects.
        QFilter qFilter = new QFilterUtil.Filter("actevalobj.id", "in", evaObjList).and("status", "=", "10");
        DynamicObject[] calibGroupObjColl = new CalibActObjEntityService().query("calibactivity.name,actevalobj.id", new QFilter[]{qFilter});
        for (DynamicObject dynamicObject : calibGroupObjColl) {
            long evaObjId = dynamicObject.getLong("actevalobj.id");
            String calibActivityName = dynamicObject.getString("calibactivity.name");
            // Rows without an activity name are dropped, so an object whose only rows lack a name
            // gets no key. Names are not de-duplicated.
            if (HRStringUtils.isEmpty(calibActivityName)) {
                continue;
            }
            List<String> calibActivityList = result.get(evaObjId);
            if (calibActivityList == null) {
                calibActivityList = new ArrayList<>(10);
            }
            calibActivityList.add(calibActivityName);
            result.put(evaObjId, calibActivityList);
        }
        return result;
    }

    //取当前校准对象的校准组
    public Map<Long, List<String>> getEvaObjCalibGroupInfo(List<Long> evaObjList) {
        Map<Long, List<String>> result = new HashMap<>(16);
        if (CollectionUtils.isEmpty(evaObjList)) {
            return result;
        }
        // Same filtering idea as the activity lookup, but applied through the linked calibactobj
        // status.
        QFilter qFilter = new QFilter("actevalobj.id", "in", evaObjList).and("calibactobj.status", "=", "10");
        DynamicObject[] calibGroupObjColl = new CalibGroupObjEntityService().query("calibgroup.name,calibgroup.datastatus,actevalobj.id", new QFilter[]{qFilter});
        for (DynamicObject dynamicObject : calibGroupObjColl) {
            long evaObjId = dynamicObject.getLong("actevalobj.id");
            String dataStatus = dynamicObject.getString("calibgroup.datastatus");
            String dataStatusName = "";
            // An unknown status code gives an empty label, e.g. a group name followed by empty
            // full-width parentheses.
            CalibGroupDataStatusEnum calibGroupDataStatus = CalibGroupDataStatusEnum.getCalibGroupDataStatus(dataStatus);
            if (calibGroupDataStatus != null) {
                dataStatusName = calibGroupDataStatus.getText();
            }
            // Each entry reads as the group name followed by its status text in full-width
            // parentheses.
            String calibActivityName = dynamicObject.getString("calibgroup.name") + "（" + dataStatusName + "）";
            List<String> calibGroupList = result.get(evaObjId);
            if (calibGroupList == null) {
                calibGroupList = new ArrayList<>(10);
            }
            calibGroupList.add(calibActivityName);
            result.put(evaObjId, calibGroupList);
        }
        return result;
    }

    /**
     * 取待校准对象的公用过滤条件
     */
    public QFilter getToBeCalibCommonFilter(Integer nodeIndex) {
        // Three alternatives are joined with OR. First: at nodeIndex on the to-be-calibrated node
        // and not yet calibrated. Second: one position earlier with status calibrated on any node.
        // Third: at nodeIndex on the evaluated node with status evaluated. nodeIndex must be
        // non-null because nodeIndex - 1 unboxes it.
        QFilter filter2 = new QFilter("nodeindex", "=", nodeIndex)
                .and("assessnode.id", "=", AssessNodeStatusEnum.TO_BE_CALIBRATED.getNodeId())
                .and("nodestatus", "!=", AssessNodeStatusEnum.CALIBRATED.getStatus());
        //上个节点是校准, 则不关注节点id
        QFilter filter1 = new QFilter("nodeindex", "=", nodeIndex - 1)
                .and("nodestatus", "=", AssessNodeStatusEnum.CALIBRATED.getStatus());
        QFilter orFilter = new QFilter("nodeindex", "=", nodeIndex)
                .and("nodestatus", "=", AssessNodeStatusEnum.EVALUATED.getStatus())
                .and("assessnode.id", "=", AssessNodeStatusEnum.EVALUATED.getNodeId());
        return filter1.or(filter2).or(orFilter);
    }

    /**
     * 加工校准活动校准的导出数据
     */
    public void assembleExportData(final BeforeWriteDataEventArgs args, List<Map<Integer, Map<String, Object>>> tplDataRows) {
        // Without extension parameters the export rows are left as they are.
        String extParams = args.getExtParams();
        if (HRStringUtils.isEmpty(extParams)) {
            return;
        }

        // Parsed from JSON. activityId is read back as a String when the export source matches.
        Map<String, String> customParams = SerializationUtils.fromJsonString(extParams, Map.class);
        Object activityId = customParams.get("activityId");
        Object exportSource = customParams.get("exportSource");
        // Rows are rewritten only when exportSource equals the calibration export source below.
        // Other sources fall through untouched.
        if (activityId == null && exportSource == null) {
            return;
        }
        if (HRStringUtils.equals("epa_perfcalibrating_export_from_impttpl_hr", String.valueOf(exportSource))) {
            Long activityL = Long.valueOf((String) activityId);
            // Loads precision, rounding mode and level names for the activity, including max and
            // min score.
            PerfSumResultSetBo  perfSumResultSetBo = getCalibDataSet(activityL, true);
            Map<String, String> levelNameMap = perfSumResultSetBo.getLevelNameMap();

            // Each cell map carries a "key" and a "val". Only non-empty csop and clop cells are
            // changed.
            for (Map<Integer, Map<String, Object>> tplDataRow : tplDataRows) {
                for (Map.Entry<Integer, Map<String, Object>> integerMapEntry : tplDataRow.entrySet()) {
                    Map<String, Object> map = integerMapEntry.getValue();
                    String key = (String) map.get("key");
                    Object val = map.get("val");
                    if (val == null || HRStringUtils.isEmpty(val.toString())) {
                        continue;
                    }
                    if (HRStringUtils.equals(key, "csop")) {
                        // 按精度和舍入方式处理分数
                        BigDecimal mpsop = new BigDecimal(val.toString());
                        // Example: precision "2" with half-up rounding turns "87.456" into
                        // "87.46".
                        mpsop = mpsop.setScale(Integer.parseInt(perfSumResultSetBo.getNumAccuracy()), ScalaTypeEnum.get(perfSumResultSetBo.getScaleType()).getType());
                        map.put("val", mpsop.toString());
                    } else if (HRStringUtils.equals(key, "clop")) {
                        //clop 序号转为等级名称
                        String mplop = val.toString();
                        // clop holds a level sequence number as text, mapped to its name through
                        // levelNameMap. An unmatched number is exported unchanged.
                        String levelName = levelNameMap.get(mplop);
                        if (HRStringUtils.isNotEmpty(levelName)) {
                            map.put("val", levelName);
                        }
                    }
                }
            }

        }

    }

    /**
     *  查询待校准对象
     * @param activityId 活动id
     * @param nodeIndex 节点序号
     */
    public DynamicObject[]  queryToBeCcalibObj(Long activityId, Integer nodeIndex)  {
        // Combines the activity filter with the shared to-be-calibrated filter, so this query and
        // getToBeCalibCommonFilter must agree on which rows count as waiting.
        QFilter toBeCommonFilter = getToBeCalibCommonFilter(nodeIndex);
        QFilter filter = new QFilter("activity", "=", activityId);
        String selectProperties = "employee.empnumber,employee.name,perffilev.id,perffilev.number, csop,clop,creator,createtime, modifier,modifytime,incalib,assessperiod,perforg.id,assessyear,activity.number,activity.name,affiliateadminorg.name";
        return new ActivityEvaluationObjectEntityService().queryOriginalArray(selectProperties,
                new QFilter[]{filter.and(toBeCommonFilter)});
    }


    /**
     * 取校准相关公用数据
     */
    public PerfSumResultSetBo getCalibDataSet(Long activityId, Boolean isQueryMaxMinScore) {
        PerfSumResultSetBo perfSumResultSetBo = new PerfSumResultSetBo();

        // A null or zero activity returns an empty result. The precision and rounding defaults at
        // the end are not applied on this path or when no activity data is found.
        if (activityId == null || activityId == 0L) {
            return perfSumResultSetBo;
        }

        DynamicObject activityDy = new PerfSumResultDomainService().queryAssessFormByActivity(activityId);
        if (Objects.isNull(activityDy)) {
            return perfSumResultSetBo;
        }

        // A null flag is treated as false, so max and min scores are skipped.
        if (isQueryMaxMinScore == null) {
            isQueryMaxMinScore = Boolean.FALSE;
        }

        DynamicObject perfworkflowObj = activityDy.getDynamicObject("perfworkflow");
        // Defaults that remain in effect when the workflow or form supplies nothing.
        String numaccuracy = "2";
        String scaletype = ScalaTypeEnum.ROUND_HALF_UP.getValue();
        Map<String, String> levelNameMap = new HashMap<>(16);
        if (perfworkflowObj != null) {
            long perfworkFlowId = perfworkflowObj.getLong("id");
            boolean isDependentSummary = new ActEvalObjManageDomainService().isDependentSummary(perfworkFlowId);
            DynamicObject perfWorkFlowDy = new PerfSumResultDomainService().queryWorkFlowById(perfworkFlowId);
            String mplevelset = perfWorkFlowDy.getString("mplevelset");
            boolean ismplevelexchange = perfWorkFlowDy.getBoolean("ismplevelexchange");
            // When the workflow depends on the assessment summary, the score system, precision and
            // rounding come from the workflow's fields; otherwise they come from the assessment
            // form.
            if (isDependentSummary) {
                DynamicObject scoreSystemDy = perfWorkFlowDy.getDynamicObject("scoresystem");
                if (scoreSystemDy != null) {
                    perfSumResultSetBo.setScoreSystemId(scoreSystemDy.getLong("id"));

                    if (isQueryMaxMinScore) {
                        String maxscore = scoreSystemDy.getString("maxscore");
                        String minscore = scoreSystemDy.getString("minscore");
                        perfSumResultSetBo.setMaxScore(maxscore);
                        perfSumResultSetBo.setMinScore(minscore);
                    }

                }
                numaccuracy = perfWorkFlowDy.getString("mpnumaccuracy");
                scaletype = perfWorkFlowDy.getString("mpscaletype");
            } else {
                long assessFormId = activityDy.getLong("assessform.id");
                DynamicObject assessForm = new AssessFormEntityService().queryAssessFormByPk(assessFormId);
                if (!Objects.isNull(assessForm)) {
                    numaccuracy = assessForm.getString("numaccuracy");
                    scaletype = assessForm.getString("scaletype");
                    DynamicObject scoresystemDy = assessForm.getDynamicObject("scoresystem");
                    if (scoresystemDy != null) {
                        perfSumResultSetBo.setScoreSystemId(scoresystemDy.getLong("id"));
                    }
                    if (isQueryMaxMinScore) {
                        Map<String, String> dataSetByAssessForm = new PerfSumResultDomainService().getDataSetByAssessForm(assessForm);
                        perfSumResultSetBo.setMinScore(dataSetByAssessForm.get("minscore"));
                        perfSumResultSetBo.setMaxScore(dataSetByAssessForm.get("maxscore"));
                    }
                    boolean isHaveSum = new ActEvalObjManageDomainService().isHaveTargetNode(perfworkFlowId, NodeTabMapEnum.PERF_SUM.getNodeId());
                    // Without a performance-summary node the level handling is forced to match the
                    // form, so the form's levels are used below.
                    if (!isHaveSum) {
                        //流程无绩效汇总节点时，等级与考核表一致
                        ismplevelexchange = true;
                        mplevelset = MpLevelSetEnum.SAME_AS_ASSESSFORM.getCode();
                        }

                    // Form levels are used only when level exchange is on and the setting is not
                    // custom. This block and the workflow block below never both run.
                    if (ismplevelexchange && !HRStringUtils.equals(MpLevelSetEnum.CUSTOM.getCode(), mplevelset)) {
                        DynamicObject sumperflevelDy = assessForm.getDynamicObject("sumperflevel");
                        if (sumperflevelDy != null) {
                            long sumPerfLevelId = sumperflevelDy.getLong("id");
                            perfSumResultSetBo.setPerfLevelId(sumPerfLevelId);
                            DynamicObject sumPerfLevel = new PerfLevelEntityService().loadSingle(sumPerfLevelId);
                            DynamicObjectCollection entryentity = sumPerfLevel.getDynamicObjectCollection("entryentity");
                            if (!CollectionUtils.isEmpty(entryentity)) {
                                for (DynamicObject entry : entryentity) {
                                    // Keyed by the entry sequence as text, so export cells holding
                                    // a clop sequence number can be matched directly.
                                    levelNameMap.put(entry.getString("seq"), entry.getString("levelname"));
                                }
                            }
                        }
                    }
                }
            }
            //依赖考核汇总或自定义等级设置时，取流程上配置的汇总等级
            if ((isDependentSummary || HRStringUtils.equals(MpLevelSetEnum.CUSTOM.getCode(), mplevelset)) && ismplevelexchange) {
                DynamicObject sumperflevelDy = perfWorkFlowDy.getDynamicObject("sumperflevel");
                if (sumperflevelDy != null) {
                    long sumPerfLevelId = sumperflevelDy.getLong("id");
                    perfSumResultSetBo.setPerfLevelId(sumPerfLevelId);
                    DynamicObject sumPerfLevel = new PerfLevelEntityService().loadSingle(sumPerfLevelId);
                    DynamicObjectCollection entryentity = sumPerfLevel.getDynamicObjectCollection("entryentity");
                    if (!CollectionUtils.isEmpty(entryentity)) {
                        for (DynamicObject entry : entryentity) {
                            levelNameMap.put(entry.getString("seq"), entry.getString("levelname"));
                        }
                    }
                }
            }
            // Stored even when empty. The checks below then replace empty values with "2" and
            // half-up.
            perfSumResultSetBo.setNumAccuracy(numaccuracy);
            perfSumResultSetBo.setScaleType(scaletype);

            perfSumResultSetBo.setLevelNameMap(levelNameMap);
        }
        // Also covers a missing workflow, where precision and rounding were never set on the
        // result.
        if (HRStringUtils.isEmpty(perfSumResultSetBo.getNumAccuracy())) {
            perfSumResultSetBo.setNumAccuracy("2");
        }

        if (HRStringUtils.isEmpty(perfSumResultSetBo.getScaleType())) {
            perfSumResultSetBo.setScaleType(ScalaTypeEnum.ROUND_HALF_UP.getValue());
        }
       return perfSumResultSetBo;
    }

    /**
     * 装配结束校准后评估对象的考核状态信息
     * @param isLastNode 是否是绩效流程的最后节点
     * @param evaObjDy 评估对象数据
     * @param date 操作日期
     * @param nodeIndex 节点序号
     */
    public void assembleCompletedEvaObj(Boolean isLastNode, DynamicObject evaObjDy, Date date, Integer nodeIndex) {
        // Completion clears the node fields and stamps completetime. The in-progress branch leaves
        // completetime as loaded.
        if (isLastNode) {
            //绩效已完成
            evaObjDy.set("assessstaus", AssessStausEnum.COMPLETED.getStatus());
            evaObjDy.set("assessnode", null);
            evaObjDy.set("nodeindex", null);
            evaObjDy.set("nodestatus", null);
            evaObjDy.set("completetime", date);
        } else {
            //进行中，节点为已校准
            evaObjDy.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
            evaObjDy.set("nodeindex", nodeIndex);
            evaObjDy.set("assessnode", AssessNodeStatusEnum.CALIBRATED.getNodeId());
            evaObjDy.set("nodestatus", AssessNodeStatusEnum.CALIBRATED.getStatus());
        }
    }


    /**
     * 按等级方案查询等级名称与等级序号的映射
     */
    public Map<String, String> getLevelName2SeqMapByPerfLevelId(Long perfLevelId) {
        Map<String, String> result = new HashMap<>(16);
        // A zero id returns an empty map without querying.
        if (perfLevelId == 0L) {
            return result;
        }

        QFilter qFilter = new QFilter("id", "=", perfLevelId);
        DynamicObject[] query = new PerfLevelEntityService().query("id,entryentity.seq,entryentity.levelname", new QFilter[]{qFilter});
        for (DynamicObject dynamicObject : query) {
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryDy : entryentity) {
                // Reverse of the seq-to-name map built in getCalibDataSet. Example: entries (1,
                // "A") and (2, "B") give {"A": "1", "B": "2"}. A repeated name keeps its last seq.
                result.put(entryDy.getString("levelname"), entryDy.getInt("seq") + "");
            }
        }
        return result;
    }

    /**
     * 校验评估对象不在待校准
     *
     * @return  true：不在待校准  ；  false：在待校准
     */
    public boolean checkEvaObjNotInToBeCalibrating(Integer nodeIndex, DynamicObject evalObj) {
        // A missing object counts as not waiting.
        if (evalObj == null) {
            return true;
        }
        int evaNodeIndex = evalObj.getInt("nodeindex");
        String evaNodeStatus = evalObj.getString("nodestatus");
        DynamicObject assessNodeDy = evalObj.getDynamicObject("assessnode");
        Long assessNodeId = 0L;
        if (assessNodeDy != null) {
            assessNodeId = assessNodeDy.getLong("id");
        }
        // A null index is treated as the first node.
        if (nodeIndex == null) {
            nodeIndex = 1;
        }
        // On the first node an object is waiting when its assessment status is joined. Otherwise
        // it falls through to the final status check.
        if (nodeIndex <= 1) {
            //节点序号：1,待校准的条件是已参与
            boolean isJoined = HRStringUtils.equals(evalObj.getString("assessstaus"), AssessStausEnum.JOINED.getStatus());
            if (isJoined) {
                return false;
            }
        } else {
            //节点序号：大于1,待校准的条件是进行中
            boolean isAssessProcessing = HRStringUtils.equals(evalObj.getString("assessstaus"), AssessStausEnum.HAVE_IN_HAND.getStatus());
            // On later nodes only objects still in progress can be waiting.
            if (!isAssessProcessing) {
                return true;
            }
            // && binds before ||: the object is at an earlier index, or at the same index on a
            // node other than to-be-calibrated. Example: nodeIndex 3 with an object at index 2
            // that is evaluated returns false, meaning waiting.
            if (evaNodeIndex < nodeIndex || evaNodeIndex == nodeIndex
                    && assessNodeId.longValue() != AssessNodeStatusEnum.TO_BE_CALIBRATED.getNodeId().longValue()) {
                //前置节点已评估时在待校准
                boolean isPreNodeCompleted = HRStringUtils.equals(evaNodeStatus, AssessNodeStatusEnum.EVALUATED.getStatus());
                return !isPreNodeCompleted;
            }
        }
        // Remaining cases are objects at the calibration node or beyond, and first-node objects
        // that have not joined. They count as not waiting only when their node status is
        // calibrated.
        return HRStringUtils.equals(evaNodeStatus, AssessNodeStatusEnum.CALIBRATED.getStatus());

    }
}
