// Small working replacement of a sibling module: refused evaluation objects and their messages.
package kd.sdk.opmc.pbs.business.workflow.model;

import java.util.HashMap;
import java.util.Map;

public class FlowValidateResultBo {

    private Map<Long, String> validateMap = new HashMap<>(16);

    private Map<Long, Long> ruProcIdMap = new HashMap<>(16);

    public Map<Long, String> getValidateMap() {
        return validateMap;
    }

    /** Evaluation object to the process instance that was handled for it. */
    public Map<Long, Long> getRuProcIdMap() {
        return ruProcIdMap;
    }
}
