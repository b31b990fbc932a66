// Small working replacement of a sibling module: superior relations are "hrpi_empsuprel" rows
// (employee, superior: "hrpi_employee" ids); the names are this stand-in's own, the project's
// code leaves them open. The date is not looked at: a relation holds always.
package kd.opmc.pbs.business.external.hrpi.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.external.hrpi.IOPMCHRPIEmpSupRelService;

public class OPMCHRPIEmpSupRelServiceImpl implements IOPMCHRPIEmpSupRelService {

    /** Per employee, its superiors as maps of "employee.name" and "employee.number". */
    @Override
    public Map<Long, List<Map<String, Object>>> queryDirectSuperior(List<Long> employeeIds, Date date) {
        Map<Long, List<Map<String, Object>>> result = new HashMap<>(16);
        HRBaseServiceHelper employees = new HRBaseServiceHelper("hrpi_employee");
        for (DynamicObject rel : new HRBaseServiceHelper("hrpi_empsuprel").query("",
                new QFilter[]{new QFilter("employee", "in", employeeIds)}, "id")) {
            DynamicObject superior = employees.loadSingle(rel.getLong("superior.id"));
            if (superior == null) {
                continue;
            }
            Map<String, Object> info = new HashMap<>(2);
            info.put("employee.name", superior.getString("name"));
            info.put("employee.number", superior.getString("empnumber"));
            result.computeIfAbsent(rel.getLong("employee.id"), k -> new ArrayList<>()).add(info);
        }
        return result;
    }
}
