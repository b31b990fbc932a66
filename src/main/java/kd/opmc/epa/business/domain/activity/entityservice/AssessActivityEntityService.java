/*
 * Reads records of the entity "epa_activity" and answers questions about the performance workflow
 * attached to an activity. Each node method takes the activity's perfworkflow.id, loads that
 * workflow's entryentity rows through a new PerfWorkFlowEntityService, and looks only at entries
 * whose isshow flag is true, so a node's "position" is a 1-based count of visible entries in row
 * order. The variants that take an activity id first load the activity with only "perfworkflow"
 * selected, then pass it to the variant that takes a DynamicObject. The other methods run QFilter
 * queries by id, number, execution scheme, year or period. The only shared state is the static
 * HELPER, so every call queries again and nothing is cached.
 */
package kd.opmc.epa.business.domain.activity.entityservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class AssessActivityEntityService extends BaseOpmcEntityService {

    /**
     * One helper for "epa_activity", shared by all instances; getServiceHelper and every direct
     * query in this class go through it.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_activity");

    public static AssessActivityEntityService getInstance() {
        return ServiceFactory.getService(AssessActivityEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * Answers straight from HELPER with the primary key alone, so callers get whatever fields the
     * helper's single-key lookup loads.
     */
    @Override
    public DynamicObject queryOne(Object pk) {
        return HELPER.queryOne(pk);
    }

    /**
     * Returns only the execution scheme, status and workflow id of each activity whose id is in
     * the list.
     */
    public DynamicObject[] queryByIds(List<Long> ids){
        String selectFields = "executescheme,activitystatus,perfworkflow.id";
        QFilter filter = new QFilter("id", QCP.in, ids);
        return HELPER.query(selectFields, new QFilter[]{filter});
    }

    /**
     * Besides the workflow id, selects the status, activity.index and form id, but the node
     * methods here read only perfworkflow.id from the result.
     */
    public DynamicObject queryActivityPAssessNode(Long id){
        String selectFields = "id, activitystatus, activity.index, assessform.id, perfworkflow.id";
        QFilter filter = new QFilter("id", QCP.equals, id);
        return HELPER.queryOne(selectFields, new QFilter[]{filter});
    }

    /**judgeIsExistSpecifiedActivity: 判断活动的绩效流程中是否显示指定节点
     */
    public boolean judgeIsExistSpecifiedActivity(Long activityId, Long nodeId) {
        DynamicObject activityObj = queryActivityPAssessNode(activityId);
        long perfWorkflowId = activityObj.getLong("perfworkflow.id");
        DynamicObject perfWorkFlowDyn = new PerfWorkFlowEntityService().queryOne("entryentity,entryentity.node,entryentity.isshow", perfWorkflowId);
        if(perfWorkFlowDyn != null){
            DynamicObjectCollection entryEntity = perfWorkFlowDyn.getDynamicObjectCollection("entryentity");
            for(DynamicObject entry : entryEntity){
                // nodeId is a Long, so it is unboxed for the == against the primitive long: values
                // are compared, not references. A match counts only if that entry is also visible.
                if(nodeId == entry.getLong("node.id") && entry.getBoolean("isshow")){
                    return true;
                }
            }
        }
        return false;
    }

    /**judgeIsExistSpecifiedActivitys: 获取活动的绩效流程中显示的节点ID
     */
    public List<Long> judgeIsExistSpecifiedActivitys(Long activityId, List<Long> nodeIdList) {
        List<Long> existNodeIdList = new ArrayList<>(nodeIdList.size());
        DynamicObject activityObj = queryActivityPAssessNode(activityId);
        long perfWorkflowId = activityObj.getLong("perfworkflow.id");
        DynamicObject perfWorkFlowDyn = new PerfWorkFlowEntityService().queryOne("entryentity,entryentity.node,entryentity.isshow", perfWorkflowId);
        if(perfWorkFlowDyn != null){
            DynamicObjectCollection entryEntity = perfWorkFlowDyn.getDynamicObjectCollection("entryentity");
            for(DynamicObject entry : entryEntity){
                // Every visible entry whose node id was asked about is added in workflow row order;
                // if one node appears in several visible entries, it is added once per entry.
                if(entry.getBoolean("isshow") && nodeIdList.contains(entry.getLong("node.id"))){
                    existNodeIdList.add(entry.getLong("node.id"));
                }
            }
        }
        return existNodeIdList;
    }

    /**judgeIsExistNormalAreaConf: 判断活动的考核表是否存在常模指标区域配置
     */
    public boolean judgeIsExistNormalAreaConf(Long activityId){
        // When no activity is found the answer is false; otherwise the check goes to
        // AssessFormEntityService with the activity's form id and the area constant from
        // AssessRuleConstants.
        DynamicObject activityDyn = queryAssessFormByActivity(activityId);
        if(null != activityDyn){
            Long assessformId = activityDyn.getLong("assessform.id");
            AssessFormEntityService assessFormEntityService = new AssessFormEntityService();
            return assessFormEntityService.judgeIsExistSpecifiedAreaConf(assessformId, AssessRuleConstants.NORM_INDCTR_AREA_PK);
        }
        return false;
    }

    /**
     * Matches activities under the scheme in any status, including completed ones.
     */
    public DynamicObject[] queryByExecuteScheme(Object executeId) {
        String selectFields = "id, period";
        QFilter filter = new QFilter("executescheme", QCP.equals, executeId);

        return HELPER.query(selectFields, new QFilter[]{filter});
    }

    public DynamicObjectCollection queryExecuteSchemeByPeriod(String assessYear){
        // The left operand is a String, so + '%' appends the percent character rather than its
        // numeric code, which gives a prefix match: assessYear "X" matches every period that
        // starts with "X".
        QFilter periodFilter = new QFilter("period",QCP.like,assessYear + '%');
        // Only the executescheme.id column comes back, one row per matching activity, so a scheme
        // with several matching activities appears several times.
        return HELPER.queryOriginalCollection("executescheme.id", periodFilter.toArray());
    }

    public DynamicObject queryAssessFormByActivity(Long id){
        String selectFields = "id, activitystatus, assessform.id,executescheme.id";
        QFilter filter = new QFilter("id", QCP.equals, id);
        return HELPER.queryOne(selectFields, new QFilter[]{filter});
    }

    /**
     * List overload: reads the whole assessform field rather than only its id, and no status or
     * scheme.
     */
    public DynamicObject[] queryAssessFormByActivity(List<Long> ids){
        String selectFields = "id,assessform";
        QFilter filter = new QFilter("id", QCP.in, ids);
        return HELPER.query(selectFields, new QFilter[]{filter});
    }

    /**
     * Selects the same fields as queryActivityPAssessNode except activity.index.
     */
    public DynamicObject queryScoreAndLevelConfigByActivity(Long activityId){
        String selectFields = "id, activitystatus, assessform.id, perfworkflow.id";
        QFilter filter = new QFilter("id", QCP.equals, activityId);
        return HELPER.queryOne(selectFields, new QFilter[]{filter});
    }

    /**
     * Looks the activity up by its number field instead of its id, returning the same fields as
     * the single-id queryAssessFormByActivity.
     */
    public DynamicObject queryAssessFormByActivityNumber(String number){
        String selectFields = "id, activitystatus, assessform.id,executescheme.id";
        QFilter filter = new QFilter("number", QCP.equals, number);
        return HELPER.queryOne(selectFields, new QFilter[]{filter});
    }

    /**isExistActivityByExecuteSchemeId: 同一执行方案、同一年度下是否存在其他未完成的活动
     */
    public boolean isExistActivityByExecuteSchemeId(long executeSchemeId, Date year, long activityId) {
        // The three conditions are ANDed: same scheme, a year equal to the given Date, and a
        // status other than COMPLETED.
        QFilter executeSchemeFilter = new QFilter("executescheme",QCP.equals,executeSchemeId);
        executeSchemeFilter.and("year",QCP.equals, year);
        executeSchemeFilter.and("activitystatus", QCP.not_equals, ActivityStatusEnum.COMPLETED.getValue());
        // Passing 0 skips the self-exclusion, so every matching activity counts. With a non-zero
        // id, e.g. 42, activity 42 is left out and cannot make its own check return true.
        if(activityId != 0){
            executeSchemeFilter.and("id", QCP.not_equals, activityId);
        }
        return HELPER.isExists(executeSchemeFilter);
    }

    /**
     * 根据执行方案、年度，获取未完成的考核活动
     */
    public DynamicObject[] queryActivityByExecuteSchemeIdList(List<Long> executeSchemeIdList, Date year){
        // Same scheme, year and not-completed conditions as isExistActivityByExecuteSchemeId, but
        // over a list of schemes, with no id excluded, and only the executescheme field selected.
        QFilter executeSchemeFilter = new QFilter("executescheme",QCP.in,executeSchemeIdList);
        executeSchemeFilter.and("year",QCP.equals, year);
        executeSchemeFilter.and("activitystatus", QCP.not_equals, ActivityStatusEnum.COMPLETED.getValue());
        return HELPER.query("executescheme" , executeSchemeFilter.toArray());
    }

    /**queryActivityByIdList: 根据活动列表，获取考核方案，实施范围
     */
    public DynamicObject[] queryActivityByIdList(List<Long> activityIdList) {
        QFilter filter = new QFilter("id", QCP.in, activityIdList);
        // Reaches through executescheme to its assessscope id, so the caller gets scheme and scope
        // in one query.
        return HELPER.query("id,scheme.id,executescheme.assessscope.id", filter.toArray());
    }

    /**queryLastNodeIdByActivity:根据活动获取最后一个显示节点ID
     */
    public Long queryLastNodeIdByActivity(DynamicObject activityObj){
        // Stays 0 when the activity is null, its workflow is not found or no entry is visible.
        Long lastNode = 0L;
        if(activityObj != null){
            long perfWorkflowId = activityObj.getLong("perfworkflow.id");
            DynamicObject perfWorkFlowDyn = new PerfWorkFlowEntityService().queryOne("entryentity,entryentity.node,entryentity.isshow", perfWorkflowId);
            if(perfWorkFlowDyn != null){
                DynamicObjectCollection entryEntity = perfWorkFlowDyn.getDynamicObjectCollection("entryentity");
                // Each visible entry overwrites the previous one, so the last visible one wins:
                // with visible nodes A, B, C in row order the result is C.
                for(DynamicObject obj : entryEntity){
                    if(obj.getBoolean("isshow")){
                        lastNode = obj.getLong("node.id");
                    }
                }
            }
        }
        return lastNode;
    }

    /**queryLastNodeIdByActivityId:根据活动ID获取最后一个节点ID
     */
    public Long queryLastNodeIdByActivityId(long activityId){
        // Uses the inherited two-argument queryOne with only "perfworkflow" selected, which is
        // enough for the perfworkflow.id read that follows.
        DynamicObject activityObj = queryOne("perfworkflow", activityId);
        return queryLastNodeIdByActivity(activityObj);
    }

    /**queryMaxNodeIndexByActivity: 获取节点的最大位置
     */
    public int queryMaxNodeIndexByActivity(DynamicObject activityObj){
        // Counts the visible entries, which is also the 1-based position of the last visible node;
        // 0 when there are none or the activity is null.
        int maxNodeIndex = 0;
        if(activityObj != null){
            long perfWorkflowId = activityObj.getLong("perfworkflow.id");
            DynamicObject perfWorkFlowDyn = new PerfWorkFlowEntityService().queryOne("entryentity,entryentity.node,entryentity.isshow", perfWorkflowId);
            if(perfWorkFlowDyn != null){
                DynamicObjectCollection entryEntity = perfWorkFlowDyn.getDynamicObjectCollection("entryentity");
                for(DynamicObject obj : entryEntity){
                    if(obj.getBoolean("isshow")){
                        maxNodeIndex++;
                    }

                }
            }
        }
        return maxNodeIndex;
    }

    /**queryMaxNodeIndexByActivityId: 根据活动id获取节点的最大位置
     */
    public int queryMaxNodeIndexByActivityId(long activityId){
        DynamicObject activityObj = queryOne("perfworkflow", activityId);
        return queryMaxNodeIndexByActivity(activityObj);
    }

    /**isLastNode: 判断节点位置是否为活动的最后一个节点
     */
    public boolean isLastNode(long activityId, int nodeIndex){
        // Example: with three visible nodes only nodeIndex 3 is last; an activity with no visible
        // nodes makes nodeIndex 0 count as last.
        int maxNodeIndex = queryMaxNodeIndexByActivityId(activityId);
        return maxNodeIndex == nodeIndex;
    }

    /**queryNodeIndexByActivityNodeId: 获取节点在显示节点中的位置，未找到时返回显示节点总数
     */
    public int queryNodeIndexByActivityNodeId(DynamicObject activityObj, long nodeId){
        // Stays 0 when the activity is null or nodeId is 0, which callers cannot tell apart from a
        // workflow with no visible entries.
        int nodeIndex = 0;
        if(activityObj != null && nodeId != 0){
            long perfWorkflowId = activityObj.getLong("perfworkflow.id");
            DynamicObject perfWorkFlowDyn = new PerfWorkFlowEntityService().queryOne("entryentity,entryentity.node,entryentity.isshow", perfWorkflowId);
            if(perfWorkFlowDyn != null){
                DynamicObjectCollection entryEntity = perfWorkFlowDyn.getDynamicObjectCollection("entryentity");
                for(DynamicObject obj : entryEntity){
                    // The count goes up before the match test, so a matching visible node counts
                    // itself. Example with entries [A shown, B hidden, C shown]: C gives 2, B
                    // gives 1 (only A counted), and an id not present gives 2, the total.
                    if(obj.getBoolean("isshow")){
                        nodeIndex++;
                    }
                    if(nodeId == obj.getLong("node.id")){
                        break;
                    }
                }
            }
        }
        return nodeIndex;
    }

    /**queryNodeIndexByActivityIdNodeId: 根据活动ID获取节点在显示节点中的位置
     */
    public int queryNodeIndexByActivityIdNodeId(long activityId, long nodeId){
        DynamicObject activityObj = queryOne("perfworkflow", activityId);
        return queryNodeIndexByActivityNodeId(activityObj, nodeId);
    }



    /**queryNodeIdByActivityNodeIndex:根据位置获取显示节点ID
     */
    public Long queryNodeIdByActivityNodeIndex(DynamicObject activityObj, int nodeIndex){
        // Stays 0 when the activity is null or its workflow is not found, and also when nodeIndex
        // is greater than the number of visible nodes.
        Long nodeId = 0L;
        if(activityObj != null){
            long perfWorkflowId = activityObj.getLong("perfworkflow.id");
            DynamicObject perfWorkFlowDyn = new PerfWorkFlowEntityService().queryOne("entryentity,entryentity.node,entryentity.isshow", perfWorkflowId);
            if(perfWorkFlowDyn != null){
                DynamicObjectCollection entryEntity = perfWorkFlowDyn.getDynamicObjectCollection("entryentity");
                List<DynamicObject> showNodeList = entryEntity.stream().filter(obj -> obj.getBoolean("isshow")).collect(Collectors.toList());
                // Positions are 1-based and 0 is treated like 1. Example with three visible nodes:
                // nodeIndex 2 reads list element 1, the second visible node; nodeIndex 4 fails the
                // size check and 0 is returned.
                if(!showNodeList.isEmpty() && showNodeList.size() >= nodeIndex){
                    nodeId = showNodeList.get(nodeIndex != 0 ? nodeIndex - 1: 0).getLong("node.id");
                }
            }
        }
        return nodeId;
    }


    /**queryPreNodeIdByActivityIdNodeId:根据活动获取上一级节点
     */
    public Long queryPreNodeIdByActivityIdNodeId(long activityId,long nodeId){
        // Loads only the activity's perfworkflow field and then applies the DynamicObject variant.
        DynamicObject activityObj = queryOne("perfworkflow", activityId);
        return queryPreNodeIdByActivityNodeId(activityObj,nodeId);
    }



    /**queryPreNodeIdByActivityNodeId:根据活动获取上一级节点
     */
    public Long queryPreNodeIdByActivityNodeId(DynamicObject activityObj, long nodeId){
        // Starts as the given node itself, so the input comes back unchanged when the node is the
        // first visible one, is hidden or not found, nodeId is 0, or the activity is null.
        Long preNodeId = nodeId;
        if(activityObj != null && nodeId != 0){
            long perfWorkflowId = activityObj.getLong("perfworkflow.id");
            DynamicObject perfWorkFlowDyn = new PerfWorkFlowEntityService().queryOne("entryentity,entryentity.node,entryentity.isshow", perfWorkflowId);
            if(perfWorkFlowDyn != null){
                DynamicObjectCollection entryEntity = perfWorkFlowDyn.getDynamicObjectCollection("entryentity");
                List<DynamicObject> showNodeList = entryEntity.stream().filter(obj -> obj.getBoolean("isshow")).collect(Collectors.toList());
                for (int i = 0; i < showNodeList.size(); i++) {
                    DynamicObject node = showNodeList.get(i);
                    // Only visible nodes are searched and i > 0 excludes the first visible node,
                    // which has no predecessor. Example with visible [A, B, C]: C gives B. If the
                    // first match is at i = 0, the loop goes on and only a later duplicate entry
                    // of the same node could match.
                    if(nodeId == node.getLong("node.id") && i > 0){
                        preNodeId = showNodeList.get(i - 1).getLong("node.id");
                        break;
                    }
                }
            }
        }
        return preNodeId;
    }

}
