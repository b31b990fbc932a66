/*
 * Checks the interview activity config service: it finds the config's performance workflow, loads
 * the activities it links, decides whether the config may end, and ends it.
 */
package kd.opmc.epa.business.domain.interview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.interview.service.InterviewActivityConfDomainService;

class InterviewActivityConfDomainServiceTest {

    @Test
    void anInterviewActivityEndsOnlyWithoutInterviewsUnderWay() {
        // Config 3 has interviews in statuses 10 and 30, and config 4 has one in status 20. Only
        // config 3 has a workflow and linked activities.
        Store.seedJson("{\"epa_interactconf\":[{\"id\":3,\"activitystatus\":\"20\",\"perfworkflow\":{\"id\":50},"
                + "\"activityids\":[{\"fbasedataid\":{\"id\":10}},{\"fbasedataid\":{\"id\":11}}]},"
                + "{\"id\":4,\"activitystatus\":\"20\"}],"
                + "\"epa_perfworkflow\":[{\"id\":50,\"name\":\"interview flow\"}],"
                + "\"epa_activity\":[{\"id\":10,\"scheme\":{\"id\":70}},{\"id\":11,\"scheme\":{\"id\":71}},{\"id\":12}],"
                + "\"epa_interobj\":[{\"id\":100,\"interact\":3,\"interstatus\":\"10\"},{\"id\":101,\"interact\":3,\"interstatus\":\"30\"},"
                + "{\"id\":102,\"interact\":4,\"interstatus\":\"20\"}]}");
        InterviewActivityConfDomainService service = new InterviewActivityConfDomainService();

        assertEquals("interview flow", service.queryPerfWorkFlow(3L).getString("name"));
        // Config 4 has no workflow, so the lookup answers null.
        assertNull(service.queryPerfWorkFlow(4L));
        DynamicObject[] activities = service.getActivityEntry(service.queryOne(3L).getDynamicObjectCollection("activityids"));
        assertEquals(2, activities.length);
        // The activities come back in link order, so the second one carries scheme 71.
        assertEquals(71L, activities[1].getLong("scheme.id"));

        // activity 4 still has an interview under way; activity 3 can be ended
        assertTrue(service.checkEndIntStatus(4L));
        // The check answers true for config 4, whose interview is in status 20, and false for
        // config 3, whose statuses are 10 and 30.
        assertFalse(service.checkEndIntStatus(3L));
        assertTrue(service.isExistsIntObj(3L));
        // Ending sets status 30 and an end time on config 3 only; config 4 stays at 20.
        service.endActivity(3L);
        DynamicObject ended = Store.get("epa_interactconf", 3L);
        assertEquals("30", ended.getString("activitystatus"));
        assertNotNull(ended.getDate("endtime"));
        assertEquals("20", Store.get("epa_interactconf", 4L).getString("activitystatus"));
    }
}
