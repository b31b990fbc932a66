/*
 * Seeds one performance workflow with five flow entries and their workflow records, and checks
 * which flow ids the domain service answers for workflow type "2".
 */
package kd.opmc.epa.business.domain.perfworkflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;

class PerfWorkFlowDomainServiceTest {

    @Test
    void onlyEnabledPublishedWorkflowsOfTheAskedTypeAreAnswered() {
        Store.seedJson("{\"epa_perfworkflow\":[{\"id\":1,\"flowentry\":["
                + "{\"id\":11,\"flowid\":101,\"isenable\":true},{\"id\":12,\"flowid\":102,\"isenable\":true},"
                + "{\"id\":13,\"flowid\":103,\"isenable\":true},{\"id\":14,\"flowid\":104,\"isenable\":false},"
                + "{\"id\":15,\"flowid\":105,\"isenable\":true}]}],"
                + "\"pbs_workflow\":[{\"id\":101,\"publishstatus\":\"20\",\"workflowtype\":\"2\"},"
                + "{\"id\":102,\"publishstatus\":\"10\",\"workflowtype\":\"2\"},"
                + "{\"id\":103,\"publishstatus\":\"20\",\"workflowtype\":\"1\"},"
                + "{\"id\":104,\"publishstatus\":\"20\",\"workflowtype\":\"2\"},"
                + "{\"id\":105,\"publishstatus\":\"20\",\"workflowtype\":\"2\"}]}");
        PerfWorkFlowDomainService service = new PerfWorkFlowDomainService();

        // Only 101 and 105 are enabled, in publish status "20" and of type "2"; 102 fails on
        // status, 103 on type, 104 on isenable.
        assertEquals("[101, 105]", service.queryAssFlowById(1L, "2").stream()
                .map(e -> e.getLong("flowid")).collect(Collectors.toList()).toString());
        // queryFlowById does not look at isenable, so the disabled 104 is back in.
        assertEquals("[101, 104, 105]", service.queryFlowById(1L, "2").toString());
        // An unknown workflow id gives an empty list, not null.
        assertTrue(service.queryAssFlowById(9L, "2").isEmpty());
    }
}
