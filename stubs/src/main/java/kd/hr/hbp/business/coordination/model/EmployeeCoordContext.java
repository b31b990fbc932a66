// Small working replacement of a sibling module: what one coordination run carries between its steps.
package kd.hr.hbp.business.coordination.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class EmployeeCoordContext {

    private final Map<String, Set<String>> skipValidateGroup = new HashMap<>();

    /** Entity name to the change groups whose validation is skipped for it. */
    public Map<String, Set<String>> getSkipValidateGroup() {
        return skipValidateGroup;
    }
}
