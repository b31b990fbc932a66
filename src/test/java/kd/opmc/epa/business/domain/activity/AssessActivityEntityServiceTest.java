/*
 * Checks how AssessActivityEntityService and AssessActivityDomainService read an activity's node
 * sequence. Each lookup goes from the activity to its perfworkflow and walks the entryentity rows
 * whose isshow is true, in row order, so position 1 is the first shown node. Activity 1's workflow
 * lists nodes 1, 4, 5 and 6 with 5 hidden, which leaves the shown sequence 1, 4, 6; activity 2
 * gives 1, 8.
 */
package kd.opmc.epa.business.domain.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;

class AssessActivityEntityServiceTest {

    @Test
    void nodesAreWalkedOverTheShownNodesOfEachActivitysWorkflow() {
        // activity 1: nodes 1, 4, (5 hidden), 6; activity 2: nodes 1, 8
        Store.seedJson("{\"epa_activity\":[{\"id\":1,\"perfworkflow\":{\"id\":20}},{\"id\":2,\"perfworkflow\":{\"id\":21}}],"
                + "\"epa_perfworkflow\":[{\"id\":20,\"entryentity\":[{\"node\":{\"id\":1},\"isshow\":true},"
                + "{\"node\":{\"id\":4},\"isshow\":true},{\"node\":{\"id\":5},\"isshow\":false},{\"node\":{\"id\":6},\"isshow\":true}]},"
                + "{\"id\":21,\"entryentity\":[{\"node\":{\"id\":1},\"isshow\":true},{\"node\":{\"id\":8},\"isshow\":true}]}]}");
        AssessActivityEntityService service = AssessActivityEntityService.getInstance();
        assertEquals(6L, service.queryLastNodeIdByActivityId(1L));
        assertEquals(8L, service.queryLastNodeIdByActivityId(2L));
        // Positions count from 1 over shown nodes only, so activity 1 has three and node 6 sits at
        // position 3. That is why isLastNode(1, 3) holds, while position 1 of activity 2 is not
        // the last of its two.
        assertEquals(3, service.queryMaxNodeIndexByActivityId(1L));
        assertTrue(service.isLastNode(1L, 3));
        assertFalse(service.isLastNode(2L, 1));
        assertEquals(3, service.queryNodeIndexByActivityIdNodeId(1L, 6L));
        assertEquals(4L, service.queryNodeIdByActivityNodeIndex(Store.get("epa_activity", 1L), 2));
        // Asking activity 2 for position 3, past its two shown nodes, yields 0 rather than an
        // error.
        assertEquals(0L, service.queryNodeIdByActivityNodeIndex(Store.get("epa_activity", 2L), 3));
        assertEquals(4L, service.queryPreNodeIdByActivityIdNodeId(1L, 6L));
        // the first node has no predecessor and the hidden node counts as not there
        assertEquals(1L, service.queryPreNodeIdByActivityIdNodeId(2L, 1L));
        assertFalse(service.judgeIsExistSpecifiedActivity(1L, 5L));
        // Of the two ids only the shown node 4 is returned; the hidden node 5 is dropped, just as
        // the single-id check above rejects it.
        assertEquals("[4]", service.judgeIsExistSpecifiedActivitys(1L, Arrays.asList(4L, 5L)).toString());
        assertEquals(8L, AssessActivityDomainService.getInstance().getMaxNodeIdByActivity(2L));
    }
}
