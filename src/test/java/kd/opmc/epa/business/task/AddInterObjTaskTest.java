/*
 * Runs AddInterObjTask for four evaluation objects of one interview setting. It checks the
 * returned summary, the interview objects saved, and the signature and flow records made for each
 * new one.
 */
package kd.opmc.epa.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Run;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

class AddInterObjTaskTest {

    @Test
    @SuppressWarnings("unchecked")
    void exitedAndAlreadyAddedObjectsAreRefused() throws Exception {
        // the host's ids are long values; 3 has exited its activity, 4 is in the interview already
        Store.seedJson("{\"epa_interactconf\":[{\"id\":3000000000,\"perfworkflow\":{\"id\":50}}],"
                + "\"epa_perfworkflow\":[{\"id\":50,\"entryentity\":[{\"node\":{\"id\":7},\"settingmode\":\"2\"}],"
                + "\"flowentry\":[{\"passnode\":4,\"isdefaultflow\":true,\"flowid\":82},{\"passnode\":7,\"isdefaultflow\":true,\"flowid\":80}]}],"
                + "\"epa_actevalobj\":["
                + "{\"id\":3000000001,\"activity\":{\"id\":10},\"employee\":{\"id\":70},\"perforg\":{\"id\":2},\"assessstaus\":\"20\"},"
                + "{\"id\":3000000002,\"activity\":{\"id\":10},\"employee\":{\"id\":71},\"perforg\":{\"id\":2},\"assessstaus\":\"20\"},"
                + "{\"id\":3000000003,\"activity\":{\"id\":10},\"employee\":{\"id\":72},\"perforg\":{\"id\":2},\"assessstaus\":\"40\"},"
                + "{\"id\":3000000004,\"activity\":{\"id\":10},\"employee\":{\"id\":73},\"perforg\":{\"id\":2},\"assessstaus\":\"20\"}],"
                + "\"epa_interobj\":[{\"id\":900,\"evalobj\":{\"id\":3000000004},\"interact\":3000000000}]}");

        // Objects 3000000001 and 3000000002 pass, while 3000000003 (status "40") and 3000000004
        // (already in interview object 900) fail.
        Map<String, Object> outcome = (Map<String, Object>) Run.start(AddInterObjTask.class.getName(),
                "{\"evalobjlist\":[3000000001,3000000002,3000000003,3000000004],\"activity\":3000000000}");

        Map<String, Object> data = (Map<String, Object>) outcome.get("data");
        assertEquals("1", data.get("issuccess"));
        // The title reads total 4, added 2, failed 2.
        assertEquals("总数：4，添加成功：2，添加失败：2。", data.get("title"));
        assertEquals(4, data.get("valDealNum"));
        List<DynamicObject> intObjs = Store.query("epa_interobj", null);
        // The existing row 900 plus one row for each added object.
        assertEquals(3, intObjs.size());
        DynamicObject added = intObjs.get(2);
        assertEquals(3000000002L, added.getLong("evalobj"));
        // Flow 80 is the default flow entry whose passnode is 7, the node listed in the workflow's
        // entryentity; flow 82 at node 4 is not used.
        assertEquals(80L, added.getLong("interflow"));
        assertEquals("10", added.getString("interstatus"));
        assertEquals(3, added.getDynamicObjectCollection("areaentity").size());
        // One signature record for each added object.
        assertEquals(2, Store.query("epa_signatureins", null).size());
        // the new interview objects get their flow instances in advance
        assertEquals(2, Store.query("pbs_flowruproc", null).size());
        // The flow run record points back at the interview object through its actevalobj field.
        assertEquals(added.getLong("id"), Store.get("pbs_flowruproc", added.getLong("interflowins")).getLong("actevalobj"));
    }
}
