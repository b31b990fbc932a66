/*
 * Checks which activity evaluation objects may be reset, and hands the reset itself to
 * ActEvalObjManageApplicationService. checkEvalCompletedReset loads the objects by ID and tests
 * each one. It returns only the rejected IDs, each mapped to a localized reason, so an empty map
 * means every loaded object passed. Each method creates its own service instance, and the class
 * keeps no shared state.
 */
package kd.opmc.epa.business.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;

public class ResetEvalUtil {

    private ResetEvalUtil() {

    }

    /**
     * 检查评估完成状态的重置
     *
     * @param actObjIds   评估对象ID列表
     * @param isInterface 是否为接口调用
     * @return 返回一个包含评估对象ID和相应状态消息的Map集合。 如果评估对象状态不符合重置条件，则返回包含错误消息的Map
     * 集合；如果符合重置条件，则返回空的Map集合。
     */
    public static Map<Long, String> checkEvalCompletedReset(List<Long> actObjIds, boolean isInterface) {
        // Only IDs whose records the query returns can get an entry, and passing objects never get
        // one.
        Map<Long, String> resultMap = new HashMap<>(16);
        // 获取评估对象服务，并查询评估对象动态对象数组
        ActEvalObjManageApplicationService actEvalObjManageApplicationService =
                new ActEvalObjManageApplicationService();
        DynamicObject[] actObjs = actEvalObjManageApplicationService.queryByPkValues(actObjIds.toArray());
        // 遍历评估对象数组，检查不同状态下的重置条件
        for (DynamicObject obj : actObjs) {
            String RESSYNCSTATUS = "ressyncstatus";
            String EVALFINISH_TYPE = "evalfinishtype";
            String EMPLOYEE_NAME = "employee.name";
            String EMPLOYEE_EMPNUMBER = "employee.empnumber";
            // 获取评估对象的结果状态和完成类型
            String ressyncstatus = obj.getString(RESSYNCSTATUS);
            String evalfinishtype = obj.getString(EVALFINISH_TYPE);
            // 当结果状态为已归档时，不允许重置操作
            if ("20".equals(ressyncstatus)) {
                String message = ResManager.loadKDString("绩效结果已归档，不支持重置操作。",
                        "ResetEvalUtil_0", "opmc-epa-business", new Object[] {obj.getString(EMPLOYEE_NAME), obj.getString(
                        EMPLOYEE_EMPNUMBER)});
                resultMap.put(obj.getLong("id"), message);
            } else if ("30".equals(evalfinishtype) && !isInterface) {
                // 当评估完成类型为手工录入时，不允许重置操作
                String message = ResManager.loadKDString("该评估对象的绩效评估完成方式为“手工录入”，不支持重置。",
                        "ResetEvalUtil_1", "opmc-epa-business", new Object[] {});
                resultMap.put(obj.getLong("id"), message);
            } else if (!"10".equals(evalfinishtype) && isInterface) {
                // 接口调用时，评估完成类型不为“10”则不允许退回操作
                String evalfinishtypeStr = EntityMetaDataUtils.getEntityComboFieldItemName("epa_actevalobj",
                        EVALFINISH_TYPE, evalfinishtype);
                String message = ResManager.loadKDString("绩效评估的完成方式为“{0}”，不支持退回操作。", "ResetEvalUtil_2",
                        "opmc-epa-business", new Object[] {evalfinishtypeStr});
                resultMap.put(obj.getLong("id"), message);
            }
        }
        return resultMap;
    }


    /**
     * Runs no checks of its own and passes the service's result straight back.
     */
    public static Map<Long, String> resetEval(List<Long> actObjIds) {
        ActEvalObjManageApplicationService actEvalObjManageApplicationService =
                new ActEvalObjManageApplicationService();
        return actEvalObjManageApplicationService.resetEval(actObjIds);
    }
}
