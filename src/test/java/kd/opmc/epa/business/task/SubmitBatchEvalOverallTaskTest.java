/*
 * Calls SubmitBatchEvalOverallTask.startCheckTask directly, without Run. The check passes only
 * objects whose flow process has a task with a handler, and it reports the failures with the
 * employee name and file number. It also checks that an empty collection yields an empty map.
 */
package kd.opmc.epa.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObjectCollection;

class SubmitBatchEvalOverallTaskTest {

    @Test
    @SuppressWarnings("unchecked")
    void objectsWhoseProcessLacksAHandlerFailTheCheck() {
        // the rows (11, 12) carry ids of their own; the check answers by the object ids (1, 2)
        Store.seedJson("{\"pbs_flowruproc\":[{\"id\":500,\"actevalobj\":1},{\"id\":501,\"actevalobj\":2}],"
                + "\"pbs_flowrutask\":[{\"id\":600,\"flowruproc\":500,\"handler\":{\"id\":7},\"flowrunode\":{\"id\":9,\"name\":\"Sum\"}},"
                + "{\"id\":601,\"flowruproc\":501,\"flowrunode\":{\"id\":9,\"name\":\"Sum\"}}],"
                + "\"epa_evalobjs\":[{\"id\":11,\"actevalobj\":{\"id\":1},\"employee\":{\"id\":70,\"name\":\"Ann\",\"empnumber\":\"E1\"}},"
                + "{\"id\":12,\"actevalobj\":{\"id\":2},\"employee\":{\"id\":71,\"name\":\"Bo\",\"empnumber\":\"E2\"},\"perffilev\":{\"id\":3,\"number\":\"PF2\"}}]}");
        // The check takes a DynamicObjectCollection, so the queried rows are copied into one.
        DynamicObjectCollection objs = new DynamicObjectCollection();
        objs.addAll(Store.query("epa_evalobjs", null));

        Map<String, Object> data = (Map<String, Object>) SubmitBatchEvalOverallTask.startCheckTask(objs).get("data");
        assertEquals(2, data.get("totalcount"));
        // Only object 1, whose task has a handler, passes, out of the total of 2.
        assertEquals(1, data.get("sucesscount"));
        List<Map<String, String>> fails = (List<Map<String, String>>) data.get("failList");
        assertEquals("Bo", fails.get(0).get("dealername"));
        // The failed object's file number is taken from perffilev.number under the key preffileno.
        assertEquals("PF2", fails.get(0).get("preffileno"));
        assertTrue(SubmitBatchEvalOverallTask.startCheckTask(new DynamicObjectCollection()).isEmpty());
    }
}
