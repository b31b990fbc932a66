/*
 * Forwards each to-do message call unchanged to the pss service of opmc through
 * LocalServiceInvokeHelper. The target is named by the interface's PSS_TODO_SERVICE constant plus
 * the same method name, and the arguments are packed into an Object array.
 */
package kd.opmc.epa.business.external.pss.impl;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.opmc.epa.business.external.pss.IPSSTodoMsgService;
import kd.opmc.pbs.business.localinvoke.LocalServiceInvokeHelper;

public class PSSTodoMsgService implements IPSSTodoMsgService {

    @Override
    public void saveOrUpdateTodoMsg(List<Map<String,Object>> todoMsgMap) {
        LocalServiceInvokeHelper.getServiceInstanceMethod("opmc", "pss", PSS_TODO_SERVICE,"saveOrUpdateTodoMsg",
                new Object[]{todoMsgMap});
    }

    @Override
    public void expireConfirmTodoMsgByObjAndHandlerId(String objNumber,List<Long> handlers) {
        LocalServiceInvokeHelper.getServiceInstanceMethod("opmc", "pss", PSS_TODO_SERVICE,"expireConfirmTodoMsgByObjAndHandlerId",
                new Object[]{objNumber,handlers});
    }

    @Override
    public Set<Long> getConfirmTodoMsgTodoHandlers(String objNumber) {
        // The helper's result is returned as a Set<Long> by a plain cast, with no conversion, so
        // callers get the handler ids exactly as the pss service produced them.
        return (Set<Long>) LocalServiceInvokeHelper.getServiceInstanceMethod("opmc", "pss", PSS_TODO_SERVICE,"getConfirmTodoMsgTodoHandlers",
                new Object[]{objNumber});
    }

}
