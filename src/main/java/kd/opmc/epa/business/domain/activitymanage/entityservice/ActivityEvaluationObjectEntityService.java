/*
 * Reads the evaluation objects of assessment activities (epa_actevalobj). An object belongs to one
 * activity, carries its overall assessment status (assessstaus: joined, in hand, completed,
 * exited), the assessment node it stands on (assessnode, a PassNodeConstants id) with its position
 * (nodeindex) and its status on that node (nodestatus, "30" once the node is done), its formulation
 * and evaluation flows with their run instances, its area entries (areaentry) and its scores.
 *
 * The queries fall into three groups: by activity (status lists and counts for the process page,
 * objects standing at a given node and status), by object ids (whole objects for update, or the
 * few fields a caller needs), and a few checks of existence. Every one builds a QFilter and runs
 * it through the one static helper; nothing is cached.
 *
 * Values: the statuses and nodes are those of AssessStausEnum, AssessNodeStatusEnum and
 * PassNodeConstants. Where the code leaves a set open the choice is written at the query: who is
 * to be confirmed, who counts for the formulation monitor, which objects still need the
 * final-score systems, and which organization an object is matched by (affiliateadminorg).
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class ActivityEvaluationObjectEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_actevalobj");

    /**
     * Status and node fields the process-page counters group by.
     */
    private static final String STATUS_PROPERTIES = "id, activity.id, assessstaus, assessnode, nodeindex, nodestatus";

    /**
     * Person, file and flow fields the object lists of the process page show.
     */
    private static final String LIST_PROPERTIES = "id, activity.id, assessstaus, assessnode, nodeindex, nodestatus, employee, "
            + "employee.name, employee.empnumber, perffile, perffile.number, perffilev, perffilev.number, "
            + "perffilev.position.name, perffilev.company.name, affiliateadminorg, affiliateadminorg.name, "
            + "formulateflow, formulateflowins, evalflow, evalflowins";

    /**
     * The node statuses "30" marks a done node with.
     */
    private static final String NODE_DONE = "30";

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    // ---- by activity: status lists and counts ----

    /**
     * 活动下评估对象的状态（统计用）
     */
    public DynamicObject[] listActObjStatusByActivityIds(List<Long> activityIds) {
        QFilter filter = new QFilter("activity", QCP.in, activityIds);
        return query(STATUS_PROPERTIES, new QFilter[]{filter});
    }

    /**
     * 活动下的全部评估对象
     */
    public DynamicObject[] queryListByActId(Long activityId) {
        QFilter filter = new QFilter("activity", QCP.equals, activityId);
        return query(STATUS_PROPERTIES, new QFilter[]{filter});
    }

    /**
     * 活动下未退出的评估对象
     */
    public DynamicObject[] queryListByActIdExceptExit(Long activityId) {
        QFilter filter = new QFilter("activity", QCP.equals, activityId)
                .and("assessstaus", QCP.not_equals, AssessStausEnum.Exited.getStatus());
        return query(STATUS_PROPERTIES, new QFilter[]{filter});
    }

    /**
     * 活动下处于该节点位置及其上一位置的未退出评估对象
     */
    public DynamicObject[] queryNodeStatusByActId(Long activityId, Integer nodeIndex) {
        // The counters read the node's own statuses and the done status of the position before it,
        // so both positions are loaded.
        QFilter filter = new QFilter("activity", QCP.equals, activityId)
                .and("nodeindex", QCP.in, Arrays.asList(nodeIndex - 1, nodeIndex))
                .and("assessstaus", QCP.not_equals, AssessStausEnum.Exited.getStatus());
        return query(STATUS_PROPERTIES, new QFilter[]{filter});
    }

    /**
     * 活动下已完成考核的评估对象数量
     */
    public int queryAssessCompleteCountByActId(Long activityId) {
        QFilter filter = new QFilter("activity", QCP.equals, activityId)
                .and("assessstaus", QCP.equals, AssessStausEnum.COMPLETED.getStatus());
        return count("id", new QFilter[]{filter});
    }

    /**
     * 本期次应考人数：已参加、待办、已完成的评估对象
     */
    public int queryToBeEvaluateActevaObjCount(Long activityId) {
        QFilter filter = new QFilter("activity", QCP.equals, activityId)
                .and("assessstaus", QCP.in, Arrays.asList(AssessStausEnum.JOINED.getStatus(),
                        AssessStausEnum.HAVE_IN_HAND.getStatus(), AssessStausEnum.COMPLETED.getStatus()));
        return count("id", new QFilter[]{filter});
    }

    /**
     * 应确认人数：评估已完成待进入确认、以及确认节点待确认的待办评估对象
     */
    public int queryTobeconfirmedActevaObjCount(Long activityId) {
        // Asked only when the evaluation node hands over straight to the confirmation node, so an
        // object is due for confirmation once its evaluation is done. The code leaves the set open;
        // done evaluations plus the confirmation node's to-do status are chosen.
        QFilter evaluated = new QFilter("assessnode", QCP.equals, PassNodeConstants.EVALUATE_PERF)
                .and("nodestatus", QCP.equals, AssessNodeStatusEnum.EVALUATED.getStatus());
        QFilter toBeConfirmed = new QFilter("assessnode", QCP.equals, AssessNodeStatusEnum.TO_BE_CONFIRMED.getNodeId())
                .and("nodestatus", QCP.equals, AssessNodeStatusEnum.TO_BE_CONFIRMED.getStatus());
        QFilter filter = new QFilter("activity", QCP.equals, activityId)
                .and("assessstaus", QCP.equals, AssessStausEnum.HAVE_IN_HAND.getStatus())
                .and(evaluated.or(toBeConfirmed));
        return count("id", new QFilter[]{filter});
    }

    /**
     * 当前节点未完成的数量：停在当前节点未完成的，以及上一参评节点已完成、待进入当前节点的待办评估对象
     */
    public int queryCurrNodeAndPreNodeCompletedCount(Long activityId, Long preNodeId, Long currNodeId) {
        QFilter currNodeOpen = new QFilter("assessnode", QCP.equals, currNodeId)
                .and("nodestatus", QCP.not_equals, NODE_DONE);
        QFilter preNodeDone = new QFilter("assessnode", QCP.equals, preNodeId)
                .and("nodestatus", QCP.equals, NODE_DONE);
        QFilter filter = new QFilter("activity", QCP.equals, activityId)
                .and("assessstaus", QCP.equals, AssessStausEnum.HAVE_IN_HAND.getStatus())
                .and(currNodeOpen.or(preNodeDone));
        return count("id", new QFilter[]{filter});
    }

    /**
     * 活动下处于该节点且节点状态在所给集合中的评估对象数量
     */
    public int queryAssHaveInHandOrCompleteCountByActId(Long activityId, Long nodeId, Set<String> nodeStatus) {
        QFilter filter = new QFilter("activity", QCP.equals, activityId)
                .and("assessnode", QCP.equals, nodeId)
                .and("nodestatus", QCP.in, nodeStatus);
        return count("id", new QFilter[]{filter});
    }

    // ---- by activity: objects at a node ----

    /**
     * 活动下的评估对象（档案信息）
     */
    public DynamicObject[] queryEvaObjByActivityId(Long activityId) {
        QFilter filter = new QFilter("activity", QCP.equals, activityId);
        return query("id, activity.id, assessstaus, employee.id, perffile.id, perffilev.id", new QFilter[]{filter});
    }

    /**
     * 多个活动下的评估对象，字段由调用方指定
     */
    public DynamicObject[] queryByActivityIds(String selectFields, List<Long> activityIds) {
        QFilter filter = new QFilter("activity", QCP.in, activityIds);
        return query(selectFields, new QFilter[]{filter});
    }

    /**
     * 将要进行节点评价的评估对象：停在上一节点且该节点已完成的待办对象；没有上一节点时为已加入的对象
     */
    public DynamicObject[] queryToBeEvalObjs(Long activityId, int nodeIndex, Long nodeId, String nodeStatus) {
        QFilter filter = new QFilter("activity", QCP.equals, activityId);
        // The caller passes no status when the activity has no formulation node before the
        // evaluation; the objects then wait as joined, on no node yet.
        if (nodeStatus == null) {
            filter.and("assessstaus", QCP.equals, AssessStausEnum.JOINED.getStatus());
        } else {
            filter.and("assessstaus", QCP.equals, AssessStausEnum.HAVE_IN_HAND.getStatus())
                    .and("nodeindex", QCP.equals, nodeIndex)
                    .and("assessnode", QCP.equals, nodeId)
                    .and("nodestatus", QCP.equals, nodeStatus);
        }
        return query(LIST_PROPERTIES, new QFilter[]{filter});
    }

    /**
     * 活动下目标制定中的评估对象
     */
    public DynamicObject[] queryFormulatingObjs(Long activityId) {
        return query(LIST_PROPERTIES, new QFilter[]{formulateNodeFilter(activityId,
                AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())});
    }

    /**
     * 活动下待制定目标的评估对象
     */
    public DynamicObject[] queryTobeFormulateObjs(Long activityId) {
        return query(LIST_PROPERTIES, new QFilter[]{formulateNodeFilter(activityId,
                AssessNodeStatusEnum.TO_BE_FORMULATED.getStatus())});
    }

    /**
     * 活动下制定监控的评估对象
     */
    public DynamicObject[] queryFormulateMonitorObjs(Long activityId) {
        return query(LIST_PROPERTIES, new QFilter[]{formulateMonitorFilter(activityId)});
    }

    /**
     * 活动下是否存在制定监控的评估对象
     */
    public boolean isExistsFormulateMonitorEvaObjByActivityId(Long activityId) {
        return isExists(new QFilter[]{formulateMonitorFilter(activityId)});
    }

    // ---- by object ids ----

    /**
     * 根据主键查询评估对象
     */
    public DynamicObject queryActivityEvaluationObjectById(Long actevalobjId) {
        return queryOne(actevalobjId);
    }

    /**
     * 根据主键集合查询评估对象，字段由调用方指定
     */
    public DynamicObject[] queryActivityEvaluationObjectById(String selectFields, List<Long> actevalobjIds) {
        QFilter filter = new QFilter("id", QCP.in, actevalobjIds);
        return query(selectFields, new QFilter[]{filter});
    }

    /**
     * 根据主键数组查询评估对象
     */
    public DynamicObject[] queryActivityEvaluationObjectsByIds(Long[] actevalobjIds) {
        QFilter filter = new QFilter("id", QCP.in, actevalobjIds);
        return query(new QFilter[]{filter});
    }

    /**
     * 根据主键查询完整的评估对象（用于修改后保存）
     */
    public DynamicObject[] queryByPkValues(Object[] pkValues) {
        QFilter filter = new QFilter("id", QCP.in, pkValues);
        return query(new QFilter[]{filter});
    }

    /**
     * 根据主键查询评估对象的全部字段
     */
    public DynamicObject[] queryAllFieldsByPkValues(Object[] pkValues) {
        return loadDynamicObjectArray(pkValues);
    }

    /**
     * 根据主键集合查询评估对象（活动、节点、流程实例及区域）
     */
    public DynamicObject[] queryActEvalObjByIds(List<Long> actEvalObjIds) {
        QFilter filter = new QFilter("id", QCP.in, actEvalObjIds);
        return query("id, activity, activity.id, employee, perffile, assessstaus, assessnode, nodeindex, nodestatus, "
                + "evalflowins, evalflowins.currentnode, areaentry, areaentry.areareg, areaentry.areaconf, "
                + "areaentry.areains", new QFilter[]{filter});
    }

    /**
     * 根据主键集合查询评估对象（刷新计算标记用）
     */
    public DynamicObject[] queryByObjIds(List<Long> actEvalObjIds) {
        QFilter filter = new QFilter("id", QCP.in, actEvalObjIds);
        return query("id, isincalc", new QFilter[]{filter});
    }

    /**
     * 评估对象绩效档案版本的行政组织
     */
    public DynamicObject[] queryPerffilevOrgIdById(List<Long> actevalobjIds) {
        QFilter filter = new QFilter("id", QCP.in, actevalobjIds);
        return query("id, perffilev.adminorg.id", new QFilter[]{filter});
    }

    /**
     * 评估对象的汇总计算规则字段
     */
    public DynamicObject[] queryMpByObjIds(List<Long> objIds) {
        QFilter filter = new QFilter("id", QCP.in, objIds);
        return query("id, ismprmodify, mprsource, mprule, mprealrule", new QFilter[]{filter});
    }

    /**
     * 完成评估时所需的评估对象
     */
    public DynamicObject queryObjForCompleteEval(Long evalObjectId) {
        QFilter filter = new QFilter("id", QCP.equals, evalObjectId);
        return queryOne("id, activity.id, assessnode.id, nodeindex, nodestatus, assessstaus, evalfinishtype, "
                + "perffile.sourcevid, perffilev, completetime, modifier, modifytime", new QFilter[]{filter});
    }

    /**
     * 计算节点结果所需的评估对象（考核表、区域）
     */
    public DynamicObject queryForCalcNodeResult(Long actEvalObjId) {
        QFilter filter = new QFilter("id", QCP.equals, actEvalObjId);
        return queryOne("id, activity.id, activity.assessform.id, areaentry, areaentry.areareg.id, "
                + "areaentry.areaconf, areaentry.areains", new QFilter[]{filter});
    }

    /**
     * 计算流程结果所需的评估对象（考核表、区域、结束方式及综合得分字段，计算后保存）
     */
    public DynamicObject queryForCalcProcResult(Long actEvalObjId) {
        QFilter filter = new QFilter("id", QCP.equals, actEvalObjId);
        return queryOne("id, activity.id, activity.assessform.id, areaentry, areaentry.areareg.id, "
                + "areaentry.areaconf, areaentry.areains, evalfinishtype, atcs, atcl, soat, leveloat, soatsource, "
                + "soac, loac, sop, lop, sopsource, fsop, flop, fsopsource, fsopscoresystem, floplevel, "
                + "modifier, modifytime", new QFilter[]{filter});
    }

    /**
     * 需要同步最终得分评分体系与等级的评估对象（升级数据）
     */
    public DynamicObject[] queryUpgradeDatas() {
        // The code leaves the set open: objects whose final score still has no score system are
        // chosen, which are the ones the synchronisation fills.
        QFilter filter = new QFilter("fsopscoresystem", QCP.is_null, null);
        return query("id, activity.executescheme.id, fsopscoresystem, cfsopscoresystem, floplevel, cfloplevel",
                new QFilter[]{filter});
    }

    // ---- existence ----

    /**
     * 活动下是否存在评估对象
     */
    public boolean isExitActivityObjByActivity(Long activityId) {
        return isExists(new QFilter[]{new QFilter("activity", QCP.equals, activityId)});
    }

    /**
     * 活动下是否存在指定分组、指定流程（制定或评估流程）的评估对象
     */
    public boolean queryAssFlowExistsByActivityId(Long activityId, Long groupId, Long flowId) {
        QFilter flowFilter = new QFilter("evalflow", QCP.equals, flowId).or("formulateflow", QCP.equals, flowId);
        QFilter filter = new QFilter("activity", QCP.equals, activityId)
                .and("assgroup", QCP.equals, groupId)
                .and(flowFilter);
        return isExists(new QFilter[]{filter});
    }

    /**
     * 活动中是否存在所属行政组织在所给组织中的评估对象
     */
    public boolean queryExistsByActAndOrg(Set<Long> actIds, Set<Long> orgIds) {
        QFilter filter = new QFilter("activity", QCP.in, actIds)
                .and("affiliateadminorg", QCP.in, orgIds);
        return isExists(new QFilter[]{filter});
    }

    /**
     * Not-exited objects of the activity on the formulation node with the given node status.
     */
    private QFilter formulateNodeFilter(Long activityId, String nodeStatus) {
        return new QFilter("activity", QCP.equals, activityId)
                .and("assessstaus", QCP.not_equals, AssessStausEnum.Exited.getStatus())
                .and("assessnode", QCP.equals, PassNodeConstants.SET_INDICATOR)
                .and("nodestatus", QCP.equals, nodeStatus);
    }

    /**
     * Not-exited objects of the activity whose formulation has started: formulating, formulated or
     * changing on the formulation node. The code leaves the monitored set open; the statuses after
     * the to-do one are chosen, like the interview monitor that leaves out the to-be objects.
     */
    private QFilter formulateMonitorFilter(Long activityId) {
        return new QFilter("activity", QCP.equals, activityId)
                .and("assessstaus", QCP.not_equals, AssessStausEnum.Exited.getStatus())
                .and("assessnode", QCP.equals, PassNodeConstants.SET_INDICATOR)
                .and("nodestatus", QCP.in, Arrays.asList(AssessNodeStatusEnum.TARGET_FORMULATING.getStatus(),
                        AssessNodeStatusEnum.TARGET_FORMULATED.getStatus(), AssessNodeStatusEnum.TARGET_CHANGING.getStatus()));
    }
}
