/*
 * Declares the to-do message operations the epa module calls and returns the implementation
 * registered with ServiceFactory, so callers reach it through getInstance() rather than a concrete
 * class.
 */
package kd.opmc.epa.business.external.pss;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.opmc.epa.business.ServiceFactory;

/**
 * 员工任务服务
 *
 */
public interface IPSSTodoMsgService {

    String PSS_TODO_SERVICE = "IPSSTodoMsgService";

    static IPSSTodoMsgService getInstance() {
        return ServiceFactory.getService(IPSSTodoMsgService.class);
    }


    void saveOrUpdateTodoMsg(List<Map<String,Object>> todoMsgMap);


    void expireConfirmTodoMsgByObjAndHandlerId(String objNumber,List<Long> handlers);

    Set<Long> getConfirmTodoMsgTodoHandlers(String objNumber);
}
