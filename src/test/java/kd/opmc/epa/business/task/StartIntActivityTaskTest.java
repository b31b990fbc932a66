/*
 * Exercises StartIntActivityTask through Run with an interview configuration that links two
 * activities. For evaluation objects of the linked activities only, the task creates interview
 * objects on the enabled default flow. A batch flow task holds one flow entry per created
 * interview object.
 */
package kd.opmc.epa.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Run;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

class StartIntActivityTaskTest {

    @Test
    @SuppressWarnings("unchecked")
    void objectsOfTheLinkedActivitiesGetInterviewsOnTheEnabledFlow() throws Exception {
        // object 103 belongs to an activity the interview does not link; flow 81 is disabled
        Store.seedJson("{\"epa_interactconf\":[{\"id\":3,\"activityids\":[{\"fbasedataid_id\":10},{\"fbasedataid_id\":11}],"
                + "\"perfworkflow\":{\"id\":50},\"interform\":{\"id\":60},\"perforg\":{\"id\":2}}],"
                + "\"epa_actevalobj\":[{\"id\":101,\"activity\":10,\"employee\":{\"id\":70}},"
                + "{\"id\":102,\"activity\":11,\"employee\":{\"id\":71}},{\"id\":103,\"activity\":12,\"employee\":{\"id\":72}}],"
                + "\"epa_perfworkflow\":[{\"id\":50,\"entryentity\":[{\"node\":{\"id\":7},\"settingmode\":\"2\"}],\"flowentry\":["
                + "{\"passnode\":7,\"isdefaultflow\":true,\"isenable\":false,\"flowid\":81},"
                + "{\"passnode\":7,\"isdefaultflow\":true,\"isenable\":true,\"flowid\":80}]}],"
                + "\"pbs_workflow\":[{\"id\":80,\"workflowtype\":\"3\"},{\"id\":81,\"workflowtype\":\"3\"}],"
                + "\"epa_interform\":[{\"id\":60,\"areaconfentry\":[{\"area\":{\"id\":12}},{\"area\":{\"id\":13}}]}]}");

        // The only parameter is the interview configuration id.
        Map<String, Object> outcome = (Map<String, Object>) Run.start(StartIntActivityTask.class.getName(),
                "{\"int_activity_id\":3}");

        List<DynamicObject> intObjs = Store.query("epa_interobj", null);
        // Only objects 101 and 102 get interview objects; 103 belongs to activity 12, which the
        // config does not link.
        assertEquals(2, intObjs.size());
        assertEquals(101L, intObjs.get(0).getLong("evalobj"));
        // The interview flow is 80, the enabled one, even though the disabled 81 is listed first.
        assertEquals(80L, intObjs.get(1).getLong("interflow"));
        assertEquals(2, Store.query("pbs_batchflowtask", null).get(0).getDynamicObjectCollection("entryentity").size());
        // The outcome's progress list holds three strings.
        assertEquals(3, ((List<String>) outcome.get("progress")).size());
    }
}
