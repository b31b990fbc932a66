// Small working replacement of a sibling module: card fields of employees' assignments.
package kd.opmc.pbs.business.external.hrpi;

import java.util.List;
import java.util.Map;

public interface IOPMCAssignmentService {

    Map<Long, Map<String, Object>> queryCardFields(List<Long> assignmentIds);
}
