/*
 * Seeds a source workflow, a copy of it that points back through sourcevid and sourceentryid, and
 * a workflow of another org that has the source's number. It checks the entity service's lookups
 * by id, by number and org, and by shown node, and the domain service's source and single-workflow
 * loads.
 */
package kd.opmc.epa.business.domain.perfworkflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;

class PerfWorkFlowEntityServiceTest {

    @Test
    void workflowsAreFoundByIdNumberAndOrgSourceAndShownNodes() {
        // Workflow 2 is a copy of 1 (sourcevid) for an activity; 3 has the same number in another org.
        Store.seedJson("{\"epa_perfworkflow\":["
                + "{\"id\":1,\"number\":\"PW1\",\"adminorg\":{\"id\":300},\"entryentity\":[{\"node\":{\"id\":4},\"isshow\":true}],"
                + "\"flowentry\":[{\"id\":11,\"flowid\":101,\"flowvid\":101}]},"
                + "{\"id\":2,\"number\":\"PW1-A\",\"adminorg\":{\"id\":300},\"sourcevid\":1,"
                + "\"entryentity\":[{\"node\":{\"id\":4},\"isshow\":true},{\"node\":{\"id\":5},\"isshow\":false}],"
                + "\"flowentry\":[{\"id\":21,\"flowid\":201,\"sourceentryid\":11}]},"
                + "{\"id\":3,\"number\":\"PW1\",\"adminorg\":{\"id\":301}}]}");
        PerfWorkFlowEntityService entityService = new PerfWorkFlowEntityService();
        PerfWorkFlowDomainService domainService = new PerfWorkFlowDomainService();

        // Both ids are found; the numbers are sorted so the check does not depend on the order of
        // the returned array.
        assertEquals("[PW1, PW1-A]", Arrays.stream(entityService.getPerfWorkflowsByVid(Arrays.asList(1L, 2L)))
                .map(w -> w.getString("number")).sorted().collect(Collectors.toList()).toString());
        // The copy's flow entry 21 keeps sourceentryid 11, the id of the source's flow entry.
        assertEquals(11L, entityService.getPerfWorkflows(Arrays.asList(2L))[0]
                .getDynamicObjectCollection("flowentry").get(0).getLong("sourceentryid"));
        // Workflows 1 and 3 share number PW1; org 301 leaves only 3.
        DynamicObject[] current = entityService.getCurrentPerfFlow("PW1", 301L);
        assertEquals("[3]", Arrays.stream(current).map(w -> w.getString("id")).collect(Collectors.toList()).toString());
        // Workflow 2's sourcevid 1 leads to the source workflow, whose number is PW1.
        assertEquals("PW1", domainService.getSourceDynamicObject(2L).getString("number"));
        // The copy is loaded with its own flow entry (flowid 201), not the source's 101.
        assertEquals(201L, domainService.loadSingleWorkFlow(2L).getDynamicObjectCollection("flowentry").get(0).getLong("flowid"));
        // Node 5 is in the workflow but not shown and node 6 is not in it, so both map to false;
        // the TreeMap only fixes the key order of the text.
        assertEquals("{4=true, 5=false, 6=false}",
                new TreeMap<>(entityService.judeWorkflowExistSpecifiedNode(2L, Arrays.asList(4L, 5L, 6L))).toString());
        // a workflow that is not there has no source
        assertNull(domainService.getSourceDynamicObject(9L));
    }
}
