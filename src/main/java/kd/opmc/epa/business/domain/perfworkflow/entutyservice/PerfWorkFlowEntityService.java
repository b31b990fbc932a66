/*
 * Reads epa_perfworkflow records through a shared helper. It offers bulk loads by id list, a
 * lookup by number plus admin organization, a hop from one record to the record its sourcevid
 * points at, and a check of which nodes a workflow shows. The query methods return only the fields
 * they list, while the load methods return full objects.
 */
package kd.opmc.epa.business.domain.perfworkflow.entutyservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class PerfWorkFlowEntityService extends BaseOpmcEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_perfworkflow");

    public static PerfWorkFlowEntityService getInstance() {
        return ServiceFactory.getService(PerfWorkFlowEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * Although the parameter is named vids, the filter matches the record id. Only the header,
     * node-entry and flow-entry fields listed here are fetched.
     */
    public DynamicObject[] getPerfWorkflowsByVid(List<Long> vids) {
        QFilter qFilter = new QFilter("id", "in",vids);
        return this.getServiceHelper().query(
                "id,number,name,entryentity,entryentity.id,entryentity.node,entryentity.settingmode,"
                        + "flowentry.id,flowentry.flowid,flowentry.flowvid,flowentry.sourceentryid"
                ,new QFilter[]{qFilter});
    }

    public DynamicObject[] getPerfWorkflows(List<Long> ids) {
        QFilter qFilter = new QFilter("id", "in",ids);
        return this.getServiceHelper().loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * A number and adminorg pair can match more than one record, so an array is returned.
     */
    public DynamicObject[] getCurrentPerfFlow(String number, long orgId) {
        QFilter qFilter = new QFilter("number", "=", number)
                .and("adminorg", "=", orgId);
        return this.getServiceHelper().loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    public DynamicObject getSourceDynamicObject(Long boId) {
        // Makes two reads. The first fetches only sourcevid of record boId, and the second loads
        // the full record with that id. If the first read finds nothing, null is returned.
        DynamicObject currentDy = this.getServiceHelper().queryOne("sourcevid", boId);
        return null != currentDy ? this.getServiceHelper().loadSingle(currentDy.getLong("sourcevid")) : null;
    }

    /**
     * Maps every requested node id to the isshow flag of that node's entry in the workflow. Nodes
     * the workflow lacks stay false. Example: for nodes [1,2,3], where node 2 has isshow true and
     * node 3 has isshow false, the result is {1=false, 2=true, 3=false}.
     */
    public Map<Long, Boolean> judeWorkflowExistSpecifiedNode(Long workflowId, List<Long> nodeIdList) {
        Map<Long, Boolean> resultMap = new HashMap<>(16);
        // Null or empty input returns an empty map without loading the workflow.
        if (CollectionUtils.isEmpty(nodeIdList)) {
            return resultMap;
        }
        for (Long nodeId : nodeIdList) {
            resultMap.put(nodeId, false);
        }
        DynamicObject perfWorkflow = this.loadSingle(workflowId);
        DynamicObjectCollection passNodeDynColl = perfWorkflow.getDynamicObjectCollection("entryentity");
        if (null != passNodeDynColl && passNodeDynColl.size() > 0) {
            for (DynamicObject passNode : passNodeDynColl) {
                // If several entries reference the same node, the later entry's isshow overwrites
                // the earlier one.
                if (nodeIdList.contains(passNode.getLong("node.id"))) {
                    resultMap.put(passNode.getLong("node.id"), passNode.getBoolean("isshow"));
                }
            }
        }
        return resultMap;
    }
}
