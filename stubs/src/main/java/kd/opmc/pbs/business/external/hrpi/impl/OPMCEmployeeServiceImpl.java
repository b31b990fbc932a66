// Small working replacement of a sibling module: an employee ("hrpi_employee") names its user in
// "user" (a "bos_user" id); a user counts as enabled unless its "bos_user" row has "enable" false.
// The field names are this stand-in's own: the project's code leaves them open.
package kd.opmc.pbs.business.external.hrpi.impl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.external.hrpi.IOPMCEmployeeService;

public class OPMCEmployeeServiceImpl implements IOPMCEmployeeService {

    private static final OPMCEmployeeServiceImpl INSTANCE = new OPMCEmployeeServiceImpl();

    public static OPMCEmployeeServiceImpl getInstance() {
        return INSTANCE;
    }

    /** Employee id to user id, for the employees that have a user. */
    @Override
    public Map<Long, Long> queryUserIdsByEmployeeIds(List<Long> employeeIds) {
        Map<Long, Long> result = new LinkedHashMap<>(16);
        for (DynamicObject employee : new HRBaseServiceHelper("hrpi_employee").loadDynamicObjectArray(employeeIds.toArray())) {
            long userId = employee.getLong("user.id");
            if (userId != 0L) {
                result.put(employee.getLong("id"), userId);
            }
        }
        return result;
    }

    /** As queryUserIdsByEmployeeIds, without the disabled users. */
    public Map<Long, Long> queryEnableUserIdsByEmployeeIds(List<Long> employeeIds) {
        Map<Long, Long> result = queryUserIdsByEmployeeIds(employeeIds);
        HRBaseServiceHelper users = new HRBaseServiceHelper("bos_user");
        result.values().removeIf(userId -> {
            DynamicObject user = users.loadSingle(userId);
            return user != null && Boolean.FALSE.equals(user.get("enable"));
        });
        return result;
    }
}
