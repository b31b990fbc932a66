// Small working replacement of a sibling module (workflow engine, plain stand-in): the running
// processes of evaluation objects read from the "pbs_flowruproc", "pbs_flowrunode" and
// "pbs_flowrutask" rows; a node's type is that of its node definition. Users are checked on their
// "bos_user" rows.
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.UserTypeEnum;
import kd.opmc.pbs.business.domain.workflow.model.RuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.RuNodeTaskBo;
import kd.sdk.opmc.pbs.business.workflow.model.FlowCommonResultBo;

public class FlowAssistDomainService {

    /** One entry per process of the evaluation objects, with its nodes (by index) and their tasks. */
    public List<RuNodeTaskBo> getRuNodeAndTask(List<Long> evalObjIds) {
        HRBaseServiceHelper nodeHelper = new HRBaseServiceHelper("pbs_flowrunode");
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("pbs_flowrutask");
        FlowDefNodeEntityService defNodeService = new FlowDefNodeEntityService();
        List<RuNodeTaskBo> result = new ArrayList<>();
        for (DynamicObject proc : new HRBaseServiceHelper("pbs_flowruproc").query("",
                new QFilter[]{new QFilter("actevalobj", "in", evalObjIds)}, "id")) {
            List<RuNodeBo> nodes = new ArrayList<>();
            for (DynamicObject node : nodeHelper.query("", new QFilter[]{new QFilter("flowruproc", "=", proc.getLong("id"))}, "index")) {
                List<Long> taskIds = new ArrayList<>();
                for (DynamicObject task : taskHelper.query("id", new QFilter[]{new QFilter("flowrunode", "=", node.getLong("id"))}, "id")) {
                    taskIds.add(task.getLong("id"));
                }
                DynamicObject[] defNodes = defNodeService.getFlowDefNode(Collections.singletonList(node.getLong("flownodedef.id")));
                Long nodeType = defNodes.length == 0 ? node.getLong("flownodedef.nodetype.id") : defNodes[0].getLong("nodetype.id");
                nodes.add(new RuNodeBo(node.getLong("id"), nodeType,
                        FlowRuNodeStatusEnum.getByCode(node.getString("nodestatus")), taskIds));
            }
            result.add(new RuNodeTaskBo(proc.getLong("actevalobj"), proc.getLong("id"), nodes));
        }
        return result;
    }

    /**
     * One result per user: code "0" for an enabled user, "-1" with a message for a user that is
     * missing or disabled ("enable" false on its "bos_user" row).
     */
    public List<FlowCommonResultBo> verifyUserIsValid(List<Long> userIds, UserTypeEnum userType) {
        HRBaseServiceHelper users = new HRBaseServiceHelper("bos_user");
        List<FlowCommonResultBo> results = new ArrayList<>(userIds.size());
        for (Long userId : userIds) {
            DynamicObject user = users.loadSingle(userId);
            FlowCommonResultBo result = new FlowCommonResultBo();
            result.setDataId(userId);
            if (user == null || Boolean.FALSE.equals(user.get("enable"))) {
                result.setCode("-1");
                result.setMessage(user == null ? "user not found" : "user " + user.getString("name") + " is disabled");
            } else {
                result.setCode("0");
            }
            results.add(result);
        }
        return results;
    }
}
