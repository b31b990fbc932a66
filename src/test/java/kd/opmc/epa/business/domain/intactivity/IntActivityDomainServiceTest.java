/*
 * Checks that starting interview config 3 creates one interview object per evaluation object of
 * its linked activities. Each interview object gets one area entry per form area and its
 * instances. One pre-instantiation batch task then lists those objects with the chosen flow.
 */
package kd.opmc.epa.business.domain.intactivity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.intactivity.service.IntActivityDomainService;

class IntActivityDomainServiceTest {

    @Test
    void startingAnInterviewActivityMakesInterviewObjectsAndAPreInstanceBatch() {
        // Config 3 links activities 10 and 11, so object 103 of activity 12 is left out. Flow 80
        // sits on node 7 and is default and enabled. Flow 81 is disabled, and flow 82 sits on node
        // 4 with another workflow type. The interview form has three areas.
        Store.seedJson("{\"epa_interactconf\":[{\"id\":3,\"activityids\":[{\"fbasedataid_id\":10},{\"fbasedataid_id\":11}],"
                + "\"perfworkflow\":{\"id\":50},\"interform\":{\"id\":60},\"perforg\":{\"id\":2},\"adminorg\":{\"id\":4}}],"
                + "\"epa_actevalobj\":[{\"id\":101,\"activity\":10,\"employee\":{\"id\":70},\"perffile\":{\"id\":301},\"perforg\":{\"id\":2}},"
                + "{\"id\":102,\"activity\":11,\"employee\":{\"id\":71},\"perffile\":{\"id\":302},\"perforg\":{\"id\":2}},"
                + "{\"id\":103,\"activity\":12,\"employee\":{\"id\":72},\"perffile\":{\"id\":303},\"perforg\":{\"id\":2}}],"
                + "\"epa_perfworkflow\":[{\"id\":50,\"entryentity\":[{\"node\":{\"id\":7},\"settingmode\":\"2\"}],\"flowentry\":["
                + "{\"passnode\":7,\"isdefaultflow\":true,\"isenable\":true,\"flowid\":80},"
                + "{\"passnode\":7,\"isdefaultflow\":true,\"isenable\":false,\"flowid\":81},"
                + "{\"passnode\":4,\"isdefaultflow\":true,\"isenable\":true,\"flowid\":82}]}],"
                + "\"pbs_workflow\":[{\"id\":80,\"workflowtype\":\"3\"},{\"id\":81,\"workflowtype\":\"3\"},{\"id\":82,\"workflowtype\":\"1\"}],"
                + "\"epa_interform\":[{\"id\":60,\"areaconfentry\":[{\"area\":{\"id\":12}},{\"area\":{\"id\":13}},{\"area\":{\"id\":14}}]}]}");

        new IntActivityDomainService().genInterobjFromActi(3L);

        // only the objects of the two linked activities; the flow is the enabled default one
        List<DynamicObject> intObjs = Store.query("epa_interobj", null);
        // Every interview object starts in status 10 with flow 80, points back to config 3, and
        // holds three area rows.
        assertEquals(2, intObjs.size());
        for (DynamicObject intObj : intObjs) {
            assertEquals("10", intObj.getString("interstatus"));
            assertEquals(80L, intObj.getLong("interflow"));
            assertEquals(3L, intObj.getLong("interact"));
            assertEquals(3, intObj.getDynamicObjectCollection("areaentity").size());
        }
        // The interview objects follow the order of their evaluation objects, 101 then 102.
        assertEquals(101L, intObjs.get(0).getLong("evalobj"));
        assertEquals(102L, intObjs.get(1).getLong("evalobj"));
        // Each of the two interview objects gets exactly one activity, interview and signature
        // instance.
        assertEquals(2, Store.query("epa_actins", null).size());
        assertEquals(2, Store.query("epa_interins", null).size());
        assertEquals(2, Store.query("epa_signatureins", null).size());

        List<DynamicObject> batches = Store.query("pbs_batchflowtask", null);
        assertEquals(1, batches.size());
        assertEquals("INT_PRE_INSTANTIATION", batches.get(0).getString("tasktype"));
        // The batch starts in task status 1. It has one entry per interview object, each carrying
        // flow 80 and node 7's setting mode 2.
        assertEquals("1", batches.get(0).getString("taskstatus"));
        List<DynamicObject> entries = batches.get(0).getDynamicObjectCollection("entryentity");
        assertEquals(2, entries.size());
        assertEquals(intObjs.get(0).getLong("id"), entries.get(0).getLong("actevalobj"));
        assertEquals(80L, entries.get(0).getLong("flowid"));
        assertEquals("2", entries.get(0).getString("settingmode"));
    }
}
