// Small working replacement of a sibling module: the direct superiors of employees.
package kd.opmc.pbs.business.external.hrpi;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IOPMCHRPIEmpSupRelService {

    Map<Long, List<Map<String, Object>>> queryDirectSuperior(List<Long> employeeIds, Date date);
}
