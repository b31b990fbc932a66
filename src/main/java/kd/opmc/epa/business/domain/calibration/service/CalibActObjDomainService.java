/*
 * Manages the calibration objects that tie an activity's evaluation objects to a calibration
 * activity, keeping their calibration group records and the evaluation objects' calibration and
 * node fields in step. Adding objects creates calibration object records, marks the evaluation
 * objects as in calibration and moves them on one node, all in one transaction. Deletion sorts
 * each object by the state of its group records: it refuses objects in a group that is
 * calibrating, marks objects in completed groups as returned, and deletes the rest with their
 * pending group records. Every evaluation object touched by a deletion or return is then gathered
 * in one shared set. updateEvalObjCalibInfo uses that set to move each evaluation object back to
 * the node before calibration, unless it still has a calibration object that is not returned. The
 * class holds no state of its own; each method creates the entity services it needs.
 */
package kd.opmc.epa.business.domain.calibration.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.Pair;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibActObjEntityService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibActivityEntityService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibGroupObjEntityService;
import kd.opmc.epa.business.domain.calibration.enums.CalibActObjStatusEnum;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.perfcalibration.CalibStatusEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

public class CalibActObjDomainService {

    /**
     * Separator for the composite key "calibActivityId##calibActObjId" that
     * getCalibActObjIsCalibMap builds and deleteCalibActObj uses for lookups; both must use this
     * same constant or the lookups find nothing.
     */
    public static final String SPLIT_FLAG = "##";
    private static final Log LOG = LogFactory.getLog(CalibActObjDomainService.class);

    public static CalibActObjDomainService getInstance() {
        // The instance comes from ServiceFactory, not from a constructor, so callers should go
        // through this method.
        CalibActObjDomainService calibActObjService = ServiceFactory.getService(CalibActObjDomainService.class);
        return calibActObjService;
    }

    public Object[] save(DynamicObjectCollection dyns) {
        CalibActObjEntityService calibActObjEntityService = new CalibActObjEntityService();
        // Delegates directly to the entity service and returns whatever it returns for the saved
        // rows.
        return calibActObjEntityService.save(dyns);
    }

    public DynamicObject generateEmptyDynamicObject() {
        CalibActObjEntityService calibActObjEntityService = new CalibActObjEntityService();
        // Creates a new, unsaved calibration object for saveCalibActObjAndUpdateStatus to fill in;
        // nothing is persisted here.
        return calibActObjEntityService.generateEmptyDynamicObject();
    }

    /**
     * 保存校准对象记录，更新使用范围为范围内状态， 更新活动范围内人员状态
     *
     * @param calibactId
     * @param dyns
     */
    public List<DynamicObject> saveCalibActObjAndUpdateStatus(Long calibactId, DynamicObjectCollection calibActObjDyns, DynamicObject[] dyns, Long calibactivityId) {
        // The duplicate check is scoped by calibactivityId and status "10", the status given to
        // new records below; new records themselves are written with calibactId, so callers are
        // expected to pass matching ids.
        QFilter qFilter = new QFilter("calibactivity", "=", calibactivityId);
        qFilter.and(new QFilter("status", "=", "10"));
        CalibActObjEntityService calibActObjEntityService = new CalibActObjEntityService();
        // Only the evaluation object id is loaded, because it is used only for the duplicate
        // check.
        DynamicObject[] calibActObjs = calibActObjEntityService.query("actevalobj.id", new QFilter[]{qFilter});
        // 已存在校准对象的活动评估对象
        List<Long> existActObjIds = Arrays.stream(calibActObjs).map(data -> data.getLong("actevalobj.id")).collect(Collectors.toList());
        // 选中的活动评估对象中已存在校准对象的记录，用于返回提示操作失败
        List<DynamicObject> existHasEnters = Arrays.stream(dyns).filter(data -> existActObjIds.contains(data.getLong("id"))).collect(Collectors.toList());
        // The try-with-resources closes the transaction handle, and the inner catch marks it for
        // rollback first. A failure in any of the three saves therefore undoes all of them, and
        // the original Throwable is rethrown unchanged.
        try (TXHandle tx = TX.required()) {
            try {
                // Selected evaluation objects that already have an active calibration object are
                // skipped here. They are returned to the caller instead, so a second add never
                // creates a duplicate record.
                Arrays.stream(dyns).filter(data -> !existActObjIds.contains(data.getLong("id"))).forEach(data -> {
                    DynamicObject obj = generateEmptyDynamicObject();
                    obj.set("actevalobj", data.getLong("id"));
                    obj.set("calibactivity", calibactId);
                    obj.set("incalibgroup", false);
                    obj.set("employee", data.get("employee"));
                    // perffilev is optional; when it is empty, neither the performance file nor
                    // affiliateadminorg is set on the new record.
                    DynamicObject perffile = data.getDynamicObject("perffilev");
                    if (!HRObjectUtils.isEmpty(perffile)) {
                        obj.set("perffilev", perffile);
                        obj.set("affiliateadminorg", perffile.get("affiliateadminorg"));
                    }
                    //加入校准前获取人员价值观和业绩
                    data.set("ocsop", data.get("fsop"));
                    data.set("oclop", data.get("flop"));
                    data.set("ocsoplevel", data.get("floplevel"));
                    data.set("ocsopscoresystem", data.get("fsopscoresystem"));

                    obj.set("status", "10");
                    // 添加校准的改为参与校准
                    data.set("nodestatus", "20");
                    // The node id is set to a fixed value and nodestatus to "20" on every added
                    // object, whatever node it was on before.
                    data.set("assessnode", 6L);
                    // The node index moves forward only once. Objects added during calibration
                    // (iscalibadd) or already flagged incalib keep their index, so adding an
                    // object twice does not skip a node.
                    if (!data.getBoolean("iscalibadd") &&
                            !data.getBoolean("incalib")) {
                        // 从校准前的节点变为已校准，后续节点+1
                        int nodeIndex = data.getInt("nodeindex");
                        // The index is written as a string. For example, nodeindex 3 becomes "4".
                        data.set("nodeindex", nodeIndex + 1 + "");
                    }
                    data.set("incalib", "1");
                    data.set("calibstatus", "20");

                    // The new record is appended to the collection the caller passed in, and that
                    // whole collection is saved next, so any records it already held are saved as
                    // well.
                    calibActObjDyns.add(obj);
                });
                // The calibration objects are saved first, then the mutated evaluation objects.
                // Both saves happen inside the same transaction as the modifier update below.
                this.save(calibActObjDyns); // 校准对象
                ActivityEvaluationObjectEntityService activityEvaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
                activityEvaluationObjectEntityService.save(dyns); // 活动评估对象
                CalibActivityEntityService calibActivityEntityService = new CalibActivityEntityService();
                // Loaded by calibactId, the same id written on the new records, so the calibration
                // activity whose objects changed gets the current user and time as its last
                // modifier.
                DynamicObject calibActivity = calibActivityEntityService.loadSingle(calibactId);
                calibActivity.set("modifier", UserServiceHelper.getCurrentUserId());
                calibActivity.set("modifytime", new Date());
                calibActivityEntityService.saveOne(calibActivity);// 更新校准单修改人及修改时间
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
        // Holds only the selected evaluation objects that were skipped as duplicates. The list is
        // empty when every selected object was added.
        return existHasEnters;
    }


    /**
     * 根据校准活动ID查询校准对象个数
     *
     * @param calibActivityId
     */
    public int countCalibActivityObj(Long calibActivityId) {
        // Pure delegation; the counting rule lives in the entity service.
        CalibActObjEntityService calibActObjEntityService = new CalibActObjEntityService();
        return calibActObjEntityService.countCalibActivityObj(calibActivityId);
    }

    /**
     * 查询不在校准小组的校准对象的数据
     *
     * @param calibActivityId
     * @return
     */
    public int countObjNotInGroup(Long calibActivityId) {
        // Returned calibration objects are left out of the total, so they are neither counted nor
        // compared against group membership.
        QFilter filter = new QFilter("calibactivity", "in", calibActivityId);
        filter.and(new QFilter("status", "!=", CalibActObjStatusEnum.RETURNED.getValue()));
        CalibActObjEntityService calibActObjEntityService = new CalibActObjEntityService();
        DynamicObject[] calibActObjs = calibActObjEntityService.queryOriginalArray(
                "id"
                , new QFilter[]{filter});

        // Null rows from the query are skipped; an empty result leaves the list empty, so the
        // method returns 0.
        List<Long> calibActObjIdList = new ArrayList<>(10);
        if (calibActObjs != null) {
            for (DynamicObject actObj : calibActObjs) {
                if (actObj != null) {
                    calibActObjIdList.add(actObj.getLong("id"));
                }
            }
        }

        // Group records are matched to the activity and to the ids just collected, so a group
        // record whose calibration object is returned does not reduce the count.
        QFilter groupObjFilter = new QFilter("calibactivity", "=", calibActivityId);
        groupObjFilter.and(new QFilter("calibactobj", "in", calibActObjIdList));

        QFilter groupFilter = new QFilter("calibgroup", "is not null", null);
        groupFilter.and(new QFilter("calibgroup", "!=", 0L));
        // The group condition is ANDed with the activity and object conditions built above.
        groupObjFilter.and(groupFilter);

        CalibGroupObjEntityService calibGroupObjEntityService = new CalibGroupObjEntityService();
        DynamicObject[] dynamicObjects = calibGroupObjEntityService.queryOriginalArray(
                "id,calibactobj"
                , new QFilter[]{groupObjFilter}
        );

        // A set is used because one calibration object may have several group records; each object
        // is counted once.
        Set<Long> inGroupSet = new HashSet<>(16);
        if (dynamicObjects != null) {
            for (DynamicObject groupObj : dynamicObjects) {
                if (groupObj != null) {
                    inGroupSet.add(groupObj.getLong("calibactobj"));
                }
            }
        }
        // The result is the number of active calibration objects minus the number of distinct ones
        // that have a group record. For example, 10 active objects, 4 of them in groups, gives 6.
        return calibActObjIdList.size() - inGroupSet.size();
    }


    /**
     * Returns one entry per calibration object that could not be deleted, each holding
     * employeeName and msg. An empty list means every requested object was either deleted or
     * returned.
     */
    public List<Map<String, String>> deleteCalibActObj(List<Long> calibActObjIds) {
        if (calibActObjIds == null || calibActObjIds.isEmpty()) {
            // Null or empty input returns an empty list without touching the database or opening a
            // transaction.
            return new ArrayList<>(10);
        }
        // 校准单id->校准对象的list
        Map<Long, List<Long>> activityActObjListMap = getActivityActObjListMap(calibActObjIds);

        // 校准对象是否已处于校准中的map
        QFilter calibActObjFilter = new QFilter("calibactobj", "in", calibActObjIds);
        CalibGroupObjEntityService calibGroupObjEntityService = new CalibGroupObjEntityService();
        // All group records of the requested objects are loaded once and reused, both for the
        // calibrating check and for the per-activity sorting below.
        DynamicObject[] groupObjDys = calibGroupObjEntityService.queryOriginalArray(
                "id,actevalobj.id,actevalobj.calibstatus, calibgroup.id,calibgroup.datastatus,calibactobj.id,calibactivity.id,employee.name",
                new QFilter[]{calibActObjFilter});
        // Computed before the loop so that one calibrating group blocks the object, even if the
        // same object also has pending or completed groups.
        Map<String, Boolean> calibActObjIsCalibingMap = getCalibActObjIsCalibMap(groupObjDys);

        Map<Long, Map<String, String>> failMsgMap = new HashMap<>(16);
        if (activityActObjListMap != null) {
            Collection<List<Long>> lists = activityActObjListMap.values();

            List<Long> needDelCalibActIdList = new ArrayList<>(10);
            for (List<Long> list : lists) {
                if (list != null && !list.isEmpty()) {
                    needDelCalibActIdList.addAll(list);
                }
            }

            String fialMsg = ResManager.loadKDString("正在参与校准，不支持删除。", "CalibActObjDomainService_0", "opmc-epa-business");


            // 1、查询这些校准对象的所有校准小组，如果不为空 要删除，case1： 都是待校准的  删除 case2： 都是已完成的 case3：没有小组的
            List<Long> delCalibGroupObjIdList = new ArrayList<>(10);
            // 满足条件删除的校准对象id
            List<Long> maybeDelCalibActObjIds = new ArrayList<>(10);
            List<Long> updateCalibActObjStatusList = new ArrayList<>(10);
            // Collects calibration objects that have no group record under their own activity;
            // they are deleted outright in the transaction.
            Set<Long> needDelNoInGroupActObjSet = new HashSet<>(16);
            for (Map.Entry<Long, List<Long>> entry : activityActObjListMap.entrySet()) {
                if (entry == null) {
                    continue;
                }
                // A null key becomes 0 and a null list becomes empty, so such entries simply match
                // nothing below.
                Long calibActivity = entry.getKey() == null ? 0L : entry.getKey();
                List<Long> calibActObjIdList = entry.getValue() == null ? new ArrayList<>(10) : entry.getValue();

                List<Long> noInGroupIdList = new ArrayList<>(10);
                // Starts with every object of the activity; each object that has a group record is
                // removed in the loop, leaving only the ungrouped ones.
                noInGroupIdList.addAll(calibActObjIdList); // 筛选有校准小组的对象 剩下的都是未入校准小组的，需要删除

                if(groupObjDys != null){
                    for (DynamicObject groupObjDy : groupObjDys) {
                        if (groupObjDy != null) {
                            long calibactivityID = groupObjDy.getLong("calibactivity.id");
                            // Group records of other calibration activities are ignored, so an
                            // object is judged only by its groups in its own activity.
                            if (calibactivityID == calibActivity) {
                                long calibActObjId = groupObjDy.getLong("calibactobj.id");
                                // The object is removed before the calibrating check, so a blocked
                                // object is neither treated as ungrouped nor deleted.
                                noInGroupIdList.remove(Long.valueOf(calibActObjId)); // 筛选有校准小组的对象 剩下的都是未入校准小组的，需要删除

                                long calibGroupObjId = groupObjDy.getLong("id");
                                String groupStatus = groupObjDy.getString("calibgroup.datastatus");
                                if (calibActObjIsCalibingMap != null) {
                                    String key = calibactivityID + CalibActObjDomainService.SPLIT_FLAG + calibActObjId;
                                    Boolean isCalibing = calibActObjIsCalibingMap.get(key) == null ? Boolean.FALSE : calibActObjIsCalibingMap.get(key);
                                    // A blocked object is recorded with the employee name and the
                                    // fixed message, keyed by its id; several group records for
                                    // the same object still produce a single entry. continue skips
                                    // the status handling for that record.
                                    if (isCalibing) {
                                        Map<String, String> map = new HashMap<>(16);
                                        String employeeName = groupObjDy.getString("employee.name");
                                        map.put("employeeName", employeeName);
                                        map.put("msg", fialMsg);
                                        failMsgMap.put(calibActObjId, map);
                                        continue;
                                    }
                                }
                                // Pending groups: the group record is queued for deletion and the
                                // object becomes a candidate for deletion. Completed groups: the
                                // object is queued to be marked returned. Records in any other
                                // group status cause no change.
                                if (CalibGroupDataStatusEnum.TO_BE_CAILB.getValue().equals(groupStatus)) {
                                    delCalibGroupObjIdList.add(calibGroupObjId);
                                    maybeDelCalibActObjIds.add(calibActObjId);
                                } else if (CalibGroupDataStatusEnum.COMPLETED.getValue().equals(groupStatus)) {
                                    updateCalibActObjStatusList.add(calibActObjId);
                                }

                            }
                        }
                    }
                }

                needDelNoInGroupActObjSet.addAll(noInGroupIdList);
            }


            // Every write below runs in one transaction. Any exception rolls all of it back and is
            // rethrown as a KDException carrying the original message; finally always closes the
            // handle.
            TXHandle txHandle = TX.required();
            try {
                // 更新满足条件校准对象状态为已退回 并改校准中状态为待校准，一起删除
                Set<Long> delOrCompletedActEvalIdSet = new HashSet<>(16);
                // Runs even when the list is empty; it then finds no rows and changes nothing.
                updateCalibActObjReturnStatus(updateCalibActObjStatusList, delOrCompletedActEvalIdSet);

                // 删除满足条件的校准对象，要求对应的小组的待校准状态
                delCalibActObjByCondition(maybeDelCalibActObjIds, delOrCompletedActEvalIdSet);
                // 批量删除可以校准对象的分组
                QFilter delGroupObjFilter = new QFilter("id", "in", delCalibGroupObjIdList);
                // Deletes only the pending group records collected above; group records of blocked
                // or completed objects are kept.
                calibGroupObjEntityService.deleteByFilter(new QFilter[]{delGroupObjFilter});
                if (needDelNoInGroupActObjSet.size() > 0) {
                    // 删除未加入校准小组的对象
                    delCalibActObj(needDelNoInGroupActObjSet, delOrCompletedActEvalIdSet);
                }
                // 无论是被删除还是更新状态为 已完成的 都需要修改校准信息和处于校准中的状态
                updateEvalObjCalibInfo(delOrCompletedActEvalIdSet);
            } catch (Exception exec) {
                txHandle.markRollback();
                throw new KDException(exec, new ErrorCode(this.getClass().getName(), exec.getMessage()));
            } finally {
                txHandle.close();
            }
        }
        // The order of the returned entries follows the HashMap, not the order of the input ids.
        Collection<Map<String, String>> values = failMsgMap.values();
        List<Map<String, String>> failList = new ArrayList<>(10);
        failList.addAll(values);
        return failList;
    }

    /**
     * Receives the evaluation object ids gathered by a deletion and changes the set in place by
     * removing the ids it skips. An empty or null set does nothing.
     */
    public void updateEvalObjCalibInfo(Set<Long> delOrCompletedActEvalIdSet) {
        if (delOrCompletedActEvalIdSet == null || delOrCompletedActEvalIdSet.isEmpty()) {
            return;
        }
        // 仍有未退回校准对象的活动评估对象不更新，其余的更新为未参与校准、待校准，并恢复到上一个节点
        Set<Long> noUpdateIdSet = new HashSet<>(16);
        // 校准中的校准对象
        QFilter filter = new QFilter("actevalobj.id", "in", delOrCompletedActEvalIdSet);
        // Calibration objects that still exist and are not returned, for example ones in another
        // calibration activity, keep their evaluation object in calibration.
        filter.and(new QFilter("status", "!=", CalibActObjStatusEnum.RETURNED.getValue())); // 未退回
        CalibActObjEntityService calibActObjEntityService = new CalibActObjEntityService();
        DynamicObject[] actObjs = calibActObjEntityService.query("actevalobj.id", new QFilter[]{filter});
        if (actObjs != null) {
            for (DynamicObject actObj : actObjs) {
                if (actObj != null) {
                    noUpdateIdSet.add(actObj.getLong("actevalobj.id"));
                }
            }
        }

        // For example, if ids {1,2,3} are passed and 2 still has an active calibration object,
        // only 1 and 3 are reset.
        delOrCompletedActEvalIdSet.removeAll(noUpdateIdSet);
        // 校准对象的校准单id 和 活动评估对象校准信息
        if (!delOrCompletedActEvalIdSet.isEmpty()) {
            // 查询
            QFilter actFilter = new QFilter("id", "in", delOrCompletedActEvalIdSet);
            // Evaluation objects whose calibstatus is ALIBRATED are left unchanged even when all
            // their calibration objects are gone.
            actFilter.and(new QFilter("calibstatus", "!=", CalibStatusEnum.ALIBRATED.getCode()));
            ActivityEvaluationObjectEntityService activityEvaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
            DynamicObject[] dynamicObjects = activityEvaluationObjectEntityService.query(
                    "id,incalib,calibstatus,activity,iscalibadd,assessnode,nodestatus,nodeindex",
                    new QFilter[]{actFilter});
            // The activity ids are needed to look up each activity's workflow, and from it the
            // node shown before the calibration node.
            Set<Long> activityIds = Arrays.stream(dynamicObjects).map(dy -> dy.getLong("activity.id")).collect(Collectors.toSet());

            Pair<Map<Long, Long>, Map<Long, Integer>> lastNodeIdAndIndexMap = getLastNodeIdAndIndexMap(activityIds, NodeTabMapEnum.PERF_CALIBRATION.getNodeId());
            Map<Long, Long> lastNodeIdMap = lastNodeIdAndIndexMap.getKey();
            Map<Long, Integer> lastNodeIndexMap = lastNodeIdAndIndexMap.getValue();

            // 遍历对象，更新校准信息及节点信息
            for (DynamicObject object : dynamicObjects) {
                if (object != null) {
                    // 更新是否校准为否，状态为待校准
                    object.set("incalib", false);
                    // Every remaining object loses its in-calibration flag and goes back to the
                    // to-be-calibrated status, whichever node branch applies below.
                    object.set("calibstatus", CalibStatusEnum.TOBE_CALIBRAT.getCode()); // 待校准

                    boolean iscalibadd = object.getBoolean("iscalibadd");
                    // 校准中新增的对象，当前节点变为校准中
                    if (iscalibadd) {
                        // 1。更新当前节点为校准
                        object.set("assessnode", NodeTabMapEnum.PERF_CALIBRATION.getNodeId());   // 节点id
                        object.set("nodestatus", AssessNodeStatusEnum.CALIBRATING.getStatus());  // 更新节点状态为校准中
                    } else {
                        // 2。更新节点信息为上一节点信息，更新节点状态为上一节点的状态，节点序号回退
                        Long pkValue = object.getLong("activity.id");
                        // If the activity has no previous shown node (calibration is its first
                        // shown node, or the node is not found), this lookup yields null.
                        Long nodeId = lastNodeIdMap.get(pkValue);
                        AssessNodeStatusEnum statusEnum = AssessNodeStatusEnum.getLastNodeStatus(nodeId);
                        object.set("assessnode", nodeId);   // 节点id
                        object.set("nodestatus", statusEnum.getStatus());  // 更新节点状态
                        // The stored index is the i value from getLastNodeIdAndIndexMap, the
                        // position of the calibration node among the shown nodes.
                        object.set("nodeindex", lastNodeIndexMap.get(pkValue));  // 更新节点序号为上一个节点  索引从0开始的，因此直接用index
                    }
                }
            }

            // All reset objects are saved in one call after the loop.
            activityEvaluationObjectEntityService.save(dynamicObjects);

        }

    }

    /**
     * 获取活动评估对象对应活动上一个节点的节点id
     *
     * @param activityIds
     * @param nodeId      传参：当前节点id
     * @return
     */
    public Pair<Map<Long, Long>, Map<Long, Integer>> getLastNodeIdAndIndexMap(Set<Long> activityIds, Long nodeId) {
        // Both maps are keyed by activity id. An activity is left out when its workflow has no
        // shown node before the given node.
        Map<Long, Long> lastNodeIdMap = new HashMap<>(16);// 活动id->上一个节点
        Map<Long, Integer> lastNodeIndexMap = new HashMap<>(16);// 活动id->上一个节点的索引
        AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
        DynamicObject[] activities = assessActivityEntityService.queryByIds(new ArrayList<>(activityIds));
        Map<Long, Long> activityIdPerfWorkflowIdMap = Arrays.stream(activities)
                .collect(Collectors.toMap(activity -> activity.getLong("id"), activity -> activity.getLong("perfworkflow.id"), (x, y) -> x)); // 活动单id->流程id
        QFilter idFilter = new QFilter("id", "in", activityIdPerfWorkflowIdMap.values());
        DynamicObject[] perfWorkFlowDyns = new PerfWorkFlowEntityService().query(
                "entryentity,entryentity.node,entryentity.isshow",
                new QFilter[]{idFilter}
        );
        Map<Long, Long> perfWorkIdPreNodeIdMap = new HashMap<>(16);  // 评估方案->上一个节点
        Map<Long, Integer> perfWorkIdPreNodeIndexMap = new HashMap<>(16);  // 评估方案->上一个节点的索引
        for (DynamicObject perfWorkFlowDyn : perfWorkFlowDyns) {
            DynamicObjectCollection entryEntity = perfWorkFlowDyn.getDynamicObjectCollection("entryentity");
            // 从原始评估工作流数据中过滤显示过的节点
            List<DynamicObject> showNodeList = entryEntity.stream().filter(obj -> obj.getBoolean("isshow")).collect(Collectors.toList());
            for (int i = 0; i < showNodeList.size(); i++) {
                DynamicObject node = showNodeList.get(i);
                // nodeId is unboxed for the comparison with the primitive long.
                if (nodeId == node.getLong("node.id")) {
                    // 若是第一个节点 则不存在上一个节点 即上一个节点赋空
                    if (i > 0) {
                        Long preNodeId = showNodeList.get(i - 1).getLong("node.id");
                        // For example, shown nodes [A, B, C] with the given node C at i = 2 record
                        // B as the previous node and 2 as the index.
                        int preNodeIndex = i; // 上一个节点的索引等于当前节点的索引，因为索引从0开始此处直接用i
                        long perfWorkFlowId = perfWorkFlowDyn.getLong("id");
                        perfWorkIdPreNodeIdMap.put(perfWorkFlowId, preNodeId);
                        perfWorkIdPreNodeIndexMap.put(perfWorkFlowId, preNodeIndex);
                        // Stops at the first match, so a node that appears twice in one workflow
                        // uses its first position.
                        break;
                    }
                }
            }
        }

        // Fans the per-workflow results out to every activity that uses that workflow, so
        // activities sharing a workflow get the same previous node.
        for (DynamicObject activity : activities) {
            long perfworkflowId = activity.getLong("perfworkflow.id");
            Long preNodeId = perfWorkIdPreNodeIdMap.get(perfworkflowId);
            if (preNodeId != null) {
                lastNodeIdMap.put(activity.getLong("id"), preNodeId);
            }

            Integer preNodeIndex = perfWorkIdPreNodeIndexMap.get(perfworkflowId);
            if (preNodeIndex != null) {
                lastNodeIndexMap.put(activity.getLong("id"), preNodeIndex);
            }
        }

        return new Pair<>(lastNodeIdMap, lastNodeIndexMap);
    }


    /**
     * Deletes a candidate calibration object only if, at the database, it still has at least one
     * group record in the pending status; others in the list are left alone.
     */
    private void delCalibActObjByCondition(List<Long> maybeDelCalibActObjIds, Set<Long> completedActEvalIdSet) {
        // Returns before querying when there are no candidates, so no query is built with an empty
        // id list.
        if (maybeDelCalibActObjIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("calibactobj", "in", maybeDelCalibActObjIds);
        filter.and(new QFilter("calibgroup.datastatus", "=", CalibGroupDataStatusEnum.TO_BE_CAILB.getValue()));
        CalibGroupObjEntityService calibGroupObjEntityService = new CalibGroupObjEntityService();
        DynamicObject[] groupObjs = calibGroupObjEntityService.query("calibactobj.id,calibgroup.datastatus", new QFilter[]{filter}
        );

        if (groupObjs != null) {
            List<Long> delCalibActIdList = new ArrayList<>(10);
            for (DynamicObject groupObj : groupObjs) {
                if (groupObj != null) {
                    delCalibActIdList.add(groupObj.getLong("calibactobj.id"));
                }
            }
            if (!delCalibActIdList.isEmpty()) {
                // A set removes duplicates when an object has several pending group records.
                Set<Long> delIdSet = new HashSet<>(16);
                delIdSet.addAll(delCalibActIdList);
                delCalibActObj(delIdSet, completedActEvalIdSet);
            }

        }

    }


    /**
     * Deletes the given calibration objects and adds their evaluation object ids to the second
     * set, which the caller must supply and which is changed in place.
     */
    public void delCalibActObj(Set<Long> needDeActObjIdSet, Set<Long> delOrCompletedActEvalIdSet) {
        if (needDeActObjIdSet == null || needDeActObjIdSet.isEmpty()) {
            return;
        }
        QFilter deleteActObjFilter = new QFilter("id", "in", needDeActObjIdSet);
        CalibActObjEntityService calibActObjEntityService = new CalibActObjEntityService();
        // The evaluation object ids are read before the delete, since they cannot be read once the
        // rows are gone.
        DynamicObject[] waidDelObjs = calibActObjEntityService.query("actevalobj.id", new QFilter[]{deleteActObjFilter});
        if (waidDelObjs != null) {
            for (DynamicObject waidDelObj : waidDelObjs) {
                if (waidDelObj != null) {
                    delOrCompletedActEvalIdSet.add(waidDelObj.getLong("actevalobj.id"));
                }
            }
        }

        // The same filter is reused, so exactly the rows read above are deleted.
        calibActObjEntityService.deleteByFilter(new QFilter[]{deleteActObjFilter});

    }

    /**
     * Marks completed-group calibration objects as returned instead of deleting them, stamps them
     * with the current user and time, and records their evaluation object ids in the shared set.
     */
    private void updateCalibActObjReturnStatus(List<Long> updateCalibActObjStatusList, Set<Long> completedActEvalIdSet) {
        QFilter updateObjFilter = new QFilter("id", "in", updateCalibActObjStatusList);
        CalibActObjEntityService calibActObjEntityService = new CalibActObjEntityService();
        DynamicObject[] actObjDys = calibActObjEntityService.query("id,actevalobj.id,status,modifytime,modifier,calibactivity.id"
                , new QFilter[]{updateObjFilter});
        if (actObjDys != null) {
            // One timestamp and one user id are taken for the whole batch, so all updated rows
            // carry identical modify info.
            Date date = new Date();
            long currentUserId = UserServiceHelper.getCurrentUserId(); // 就是当前用户id
            for (DynamicObject actObjDy : actObjDys) {
                if (actObjDy != null) {
                    // 被删掉的都放在已完成的对象中
                    completedActEvalIdSet.add(actObjDy.getLong("actevalobj.id"));
                    // 更新为已退回
                    actObjDy.set("status", CalibActObjStatusEnum.RETURNED.getValue());
                    actObjDy.set("modifytime", date);
                    actObjDy.set("modifier", currentUserId);
                }
            }
        }

        // 校准单更新修改人和修改时间
        if (actObjDys != null && actObjDys.length > 0) {
            // This list may repeat the same calibration activity id once per object; it is passed
            // on as is.
            List<Long> calibActIdList = new ArrayList<>(10);
            for (DynamicObject actObjDy : actObjDys) {
                if (actObjDy != null) {
                    calibActIdList.add(actObjDy.getLong("calibactivity.id"));
                }
            }

            // 更新校准单修改人和修改时间
            CalibActivityEntityService calibActivityEntityService = new CalibActivityEntityService();
            // The calibration activities are stamped before the objects are written; both happen
            // in the caller's transaction.
            calibActivityEntityService.updateCalibActModifyInfo(calibActIdList);
            // 更新校准对象
            calibActObjEntityService.update(actObjDys);
        }
    }


    /**
     * Builds a map from the composite activity##object key to whether any group record of that
     * object is in the calibrating status. For example, records with statuses pending,
     * calibrating, completed for one key give true.
     */
    public Map<String, Boolean> getCalibActObjIsCalibMap(DynamicObject[] groupObjDys) {
        Map<String, Boolean> calibActObjIsCalibMap = new HashMap<>(16);
        if (groupObjDys != null) {
            for (DynamicObject groupObjDy : groupObjDys) {
                if (groupObjDy != null) {
                    long calibActivityId = groupObjDy.getLong("calibactivity.id");
                    long calibActObjId = groupObjDy.getLong("calibactobj.id");
                    String key = calibActivityId + SPLIT_FLAG + calibActObjId;
                    Boolean isGroupCalibing = calibActObjIsCalibMap.get(key) == null ? Boolean.FALSE : calibActObjIsCalibMap.get(key);
                    // Once a key is true, later records for it are skipped, so a calibrating group
                    // cannot be overwritten by a later pending or completed one.
                    if (!isGroupCalibing) {
                        String groupStatus = groupObjDy.getString("calibgroup.datastatus");
                        if (CalibGroupDataStatusEnum.CALIBING.getValue().equals(groupStatus)) {
                            isGroupCalibing = Boolean.TRUE;
                        }
                        // Keys with no calibrating group are stored as false, so every key found
                        // in the input gets an entry.
                        calibActObjIsCalibMap.put(key, isGroupCalibing);
                    }
                }
            }
        }

        return calibActObjIsCalibMap;
    }


    /**
     * Groups the requested calibration object ids by their calibration activity id. Ids not found
     * in the database do not appear, and an empty result yields an empty map.
     */
    public Map<Long, List<Long>> getActivityActObjListMap(List<Long> calibActObjIds) {
        Map<Long, List<Long>> activityActObjListMap = new HashMap<>(16);
        QFilter actObjFilter = new QFilter("id", "in", calibActObjIds);
        CalibActObjEntityService calibActObjEntityService = new CalibActObjEntityService();
        DynamicObject[] calibActObjs = calibActObjEntityService.query(
                "id,calibactivity.id,incalibgroup",
                new QFilter[]{actObjFilter});
        if (calibActObjs != null) {
            for (DynamicObject calibActObj : calibActObjs) {
                if (calibActObj != null) {
                    long activityID = calibActObj.getLong("calibactivity.id");

                    // Fetches or creates the list for the activity; putting it back is harmless
                    // when the list already existed.
                    List<Long> actObjList = activityActObjListMap.get(activityID) == null ? new ArrayList<>(10) : activityActObjListMap.get(activityID);
                    actObjList.add(calibActObj.getLong("id"));
                    activityActObjListMap.put(activityID, actObjList);
                }
            }
        }

        return activityActObjListMap;
    }

    public DynamicObject[] queryEmployeeName(List<Long> calibActObjIds) {
        QFilter filter = new QFilter("id", "in", calibActObjIds);
        CalibActObjEntityService calibActObjEntityService = new CalibActObjEntityService();
        // Only id and employee.name are loaded, for building messages that name the employee.
        return calibActObjEntityService.queryOriginalArray(
                "id,employee.name",
                new QFilter[]{filter}
        );
    }

    public Map<Object, Long> getCountByActivityId(List<Object> calibActivityId) {
        CalibActObjEntityService calibActObjEntityService = new CalibActObjEntityService();
        DynamicObject[] objects = calibActObjEntityService.queryByActivityId(calibActivityId, true);
        // The key is whatever value the row holds under calibactivity, not a Long id, so callers
        // must look up with that same kind of value; activities with no rows are absent, not 0.
        return Arrays.stream(objects).collect(Collectors.groupingBy(dy -> dy.get("calibactivity"), Collectors.counting()));
    }

    /**
     * Removes every group record and calibration object linked to the given evaluation object ids,
     * without resetting the evaluation objects themselves. Null or empty input does nothing.
     */
    public void delActObjAndGroupObjByEvalObjId(List<Long> actEvalIdList) {
        if (actEvalIdList == null || actEvalIdList.isEmpty()) {
            return;
        }

        TXHandle txHandle = TX.required();
        try {
            // 删除分组数据
            QFilter groupObjFilter = new QFilter("actevalobj.id", "in", actEvalIdList);
            CalibGroupObjEntityService calibGroupObjEntityService = new CalibGroupObjEntityService();
            // Group records are deleted before the calibration objects, both inside the same
            // transaction.
            calibGroupObjEntityService.deleteByFilter(new QFilter[]{groupObjFilter});
            // 删除校准对象
            QFilter actObjFilter = new QFilter("actevalobj.id", "in", actEvalIdList);
            CalibActObjEntityService calibActObjEntityService = new CalibActObjEntityService();
            calibActObjEntityService.deleteByFilter(new QFilter[]{actObjFilter});
        } catch (Exception e) {
            // Any failure is logged, the transaction is marked for rollback so neither delete
            // persists, and the error is rethrown wrapped in a KDException.
            LOG.error("delActObjAndGroupObjByEvalObjId error:", e);
            txHandle.markRollback();
            throw new KDException(e, new ErrorCode(this.getClass().getName(), e.getMessage()));
        } finally {
            txHandle.close();
        }
    }

    /**
     * 根据分组id获取分组下校准信息
     *
     * @param calibObjId
     * @return
     */
    public DynamicObject[] getCalibActByGroupId(Long calibObjId) {
        CalibGroupObjEntityService calibGroupObjEntityService = new CalibGroupObjEntityService();
        // Pure delegation to the group object entity service with the id passed through unchanged.
        return calibGroupObjEntityService.getCalibActByGroupId(calibObjId);
    }
}
