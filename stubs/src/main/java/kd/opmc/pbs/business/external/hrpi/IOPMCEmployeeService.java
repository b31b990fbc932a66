// Small working replacement of a sibling module: the users of employees.
package kd.opmc.pbs.business.external.hrpi;

import java.util.List;
import java.util.Map;

public interface IOPMCEmployeeService {

    Map<Long, Long> queryUserIdsByEmployeeIds(List<Long> employeeIds);
}
