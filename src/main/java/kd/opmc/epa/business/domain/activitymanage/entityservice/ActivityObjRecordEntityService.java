/*
 * Reads the node records of evaluation objects: one record per object (actevalobj) and assessment
 * node (assessnode, a PassNodeConstants id) of an activity, with the object's status on that node
 * (nodestatus, "30" once the node is completed), its node position (nodeindex) and start and end
 * times. The id-list queries answer which objects of an activity have completed a given node; the
 * others fetch records of given objects for update.
 *
 * Values: the code names no entity for these records; "epa_actevalobjrecord" is chosen in the
 * module's style.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class ActivityObjRecordEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_actevalobjrecord");

    private static final String RECORD_PROPERTIES = "id, actevalobj, activity, assessnode, nodestatus, nodeindex, starttype, endtime, createtime";

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 在目标制定节点已制定完成的评估对象
     */
    public List<Long> queryFormulatedObjIdByActivityId(Long activityId) {
        return queryObjIdByNodeStatus(activityId, AssessNodeStatusEnum.TARGET_FORMULATED);
    }

    /**
     * 在评估节点已评估完成的评估对象
     */
    public List<Long> queryEvaluatedObjIdByActivityId(Long activityId) {
        return queryObjIdByNodeStatus(activityId, AssessNodeStatusEnum.EVALUATED);
    }

    /**
     * 在绩效汇总节点已汇总完成的评估对象
     */
    public List<Long> queryPerfSummaryedObjIdByActivityId(Long activityId) {
        return queryObjIdByNodeStatus(activityId, AssessNodeStatusEnum.MPED);
    }

    /**
     * 在绩效校准节点已校准完成的评估对象
     */
    public List<Long> queryPerfCalibratedObjIdByActivityId(Long activityId) {
        return queryObjIdByNodeStatus(activityId, AssessNodeStatusEnum.CALIBRATED);
    }

    /**
     * 进入过评估节点的评估对象（不论该节点的状态）
     */
    public List<Long> queryEvaluatedObj(Long activityId) {
        QFilter filter = new QFilter("activity", QCP.equals, activityId)
                .and("assessnode", QCP.equals, PassNodeConstants.EVALUATE_PERF);
        return toObjIds(query("actevalobj", new QFilter[]{filter}));
    }

    /**
     * 评估对象的节点记录
     */
    public DynamicObject[] queryActRecordByObjIds(List<Long> objIds) {
        QFilter filter = new QFilter("actevalobj", QCP.in, objIds);
        return query(RECORD_PROPERTIES, new QFilter[]{filter});
    }

    /**
     * 评估对象在指定节点的记录
     */
    public DynamicObject[] queryActRecordByObjIdsAndNodeId(List<Long> objIds, Long nodeId) {
        QFilter filter = new QFilter("actevalobj", QCP.in, objIds).and("assessnode", QCP.equals, nodeId);
        return query(RECORD_PROPERTIES, new QFilter[]{filter});
    }

    /**
     * 评估对象在评估节点的记录（最新的一条）
     */
    public DynamicObject queryEvalRecord(Long evalObjectId) {
        QFilter filter = new QFilter("actevalobj", QCP.equals, evalObjectId)
                .and("assessnode", QCP.equals, PassNodeConstants.EVALUATE_PERF);
        return queryOne(RECORD_PROPERTIES, new QFilter[]{filter}, "createtime desc");
    }

    /**
     * 已完成校准的评估对象记录
     */
    public DynamicObject[] queryFinishCalibObjByEvalObjIds(List<Long> actObjIds) {
        QFilter filter = new QFilter("actevalobj", QCP.in, actObjIds)
                .and("assessnode", QCP.equals, AssessNodeStatusEnum.CALIBRATED.getNodeId())
                .and("nodestatus", QCP.equals, AssessNodeStatusEnum.CALIBRATED.getStatus());
        return query(RECORD_PROPERTIES, new QFilter[]{filter});
    }

    /**
     * 评估对象在活动中评估节点的记录，按评估对象分组，每组最新的记录在前
     */
    public Map<Long, List<DynamicObject>> queryRecordByActObjsAndActId(List<Long> evalObjIds, Long activityId) {
        QFilter filter = new QFilter("actevalobj", QCP.in, evalObjIds)
                .and("activity", QCP.equals, activityId)
                .and("assessnode", QCP.equals, PassNodeConstants.EVALUATE_PERF);
        DynamicObject[] records = query(RECORD_PROPERTIES, new QFilter[]{filter}, "createtime desc");
        // groupingBy keeps the query order within each group, so the newest record stays first.
        return Arrays.stream(records).collect(Collectors.groupingBy(record -> record.getLong("actevalobj")));
    }

    /**
     * Objects of the activity whose record on the status's node carries that status; an object
     * with several such records appears once.
     */
    private List<Long> queryObjIdByNodeStatus(Long activityId, AssessNodeStatusEnum nodeStatus) {
        QFilter filter = new QFilter("activity", QCP.equals, activityId)
                .and("assessnode", QCP.equals, nodeStatus.getNodeId())
                .and("nodestatus", QCP.equals, nodeStatus.getStatus());
        return toObjIds(query("actevalobj", new QFilter[]{filter}));
    }

    private static List<Long> toObjIds(DynamicObject[] records) {
        return Arrays.stream(records).map(record -> record.getLong("actevalobj")).distinct().collect(Collectors.toList());
    }
}
