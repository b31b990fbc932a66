// Small working replacement of a sibling module (workflow engine, plain stand-in): handlers and progress from the "pbs_flowru*" rows.
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class FlowHandlerDomainService {

    /**
     * Handlers of each role found: the handlerid of its "pbs_flowrurole" entry rows.
     */
    public Map<Long, List<DynamicObject>> queryHandlerByRuleIds(List<Long> roleIds) {
        Map<Long, List<DynamicObject>> result = new HashMap<>(16);
        for (DynamicObject role : new HRBaseServiceHelper("pbs_flowrurole").loadDynamicObjectArray(roleIds.toArray())) {
            List<DynamicObject> handlers = new ArrayList<>();
            DynamicObjectCollection entries = role.getDynamicObjectCollection("entryentity");
            if (entries != null) {
                for (DynamicObject entry : entries) {
                    handlers.add(entry.getDynamicObject("handlerid"));
                }
            }
            result.put(role.getLong("id"), handlers);
        }
        return result;
    }

    /**
     * Progress of each process found, keyed by its evaluation object: the name of its current node.
     */
    public Map<Long, String> getActEvaObjProcessInfo(List<Long> procIds) {
        Map<Long, String> result = new HashMap<>(16);
        for (DynamicObject proc : new HRBaseServiceHelper("pbs_flowruproc").loadDynamicObjectArray(procIds.toArray())) {
            String nodeName = proc.getString("currentnode.name");
            result.put(proc.getLong("actevalobj"), nodeName == null ? "" : nodeName);
        }
        return result;
    }

    /**
     * Whether each user is enabled: as OPMCEmployeeServiceImpl, a user counts as enabled unless its
     * "bos_user" row has "enable" false.
     */
    public Map<Long, Boolean> batchQueryUserIsEnable(List<Long> userIds) {
        Map<Long, Boolean> result = new HashMap<>(16);
        HRBaseServiceHelper users = new HRBaseServiceHelper("bos_user");
        for (Long userId : userIds) {
            DynamicObject user = users.loadSingle(userId);
            result.put(userId, user == null || !Boolean.FALSE.equals(user.get("enable")));
        }
        return result;
    }
}
