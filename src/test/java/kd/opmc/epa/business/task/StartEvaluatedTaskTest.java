/*
 * Exercises StartEvaluatedTask through the host's Run entry point against tables seeded into Store
 * from JSON, then reads the saved rows back from Store. Each test seeds an activity, its scheme, a
 * two-entry performance workflow and several evaluation objects. It starts the task with object
 * ids and a target node index, then checks which objects moved to the next node and which kept
 * their state.
 */
package kd.opmc.epa.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Run;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

class StartEvaluatedTaskTest {

    @Test
    @SuppressWarnings("unchecked")
    void formulatedObjectsStartEvaluationAndAStartingOneIsRefused() throws Exception {
        // 33 is being started already (startstatus 20)
        String obj = "\"activity\":{\"id\":1},\"assessstaus\":\"20\",\"assessnode\":{\"id\":1},\"nodestatus\":\"30\","
                + "\"nodeindex\":1,\"evalflow\":{\"id\":81}";
        // The workflow lists node 1 and then node 4, so nodeindex 2 in the request selects node 4
        // together with its settingmode 20. Processes 600 and 601 belong to objects 31 and 32, and
        // their tasks 700 and 701 carry handlers.
        Store.seedJson("{\"$refs\":{\"activity\":\"epa_activity\"},"
                + "\"epa_activity\":[{\"id\":1,\"perfworkflow\":{\"id\":50},\"scheme\":{\"id\":5}}],"
                + "\"epa_scheme\":[{\"id\":5,\"createorg\":{\"id\":2},\"adminorg\":{\"id\":4}}],"
                + "\"epa_perfworkflow\":[{\"id\":50,\"entryentity\":[{\"node\":{\"id\":1},\"isshow\":true},"
                + "{\"node\":{\"id\":4},\"isshow\":true,\"settingmode\":\"20\"}]}],"
                + "\"pbs_flowruproc\":[{\"id\":600,\"actevalobj\":31},{\"id\":601,\"actevalobj\":32}],"
                + "\"pbs_flowrutask\":[{\"id\":700,\"flowruproc\":600,\"handler\":{\"id\":7}},{\"id\":701,\"flowruproc\":601,\"handler\":{\"id\":8}}],"
                + "\"epa_actevalobj\":[{\"id\":31," + obj + ",\"startstatus\":\"10\",\"evalflowins\":{\"id\":600}},"
                + "{\"id\":32," + obj + ",\"startstatus\":\"10\",\"evalflowins\":{\"id\":601}},"
                + "{\"id\":33," + obj + ",\"startstatus\":\"20\",\"employee\":{\"name\":\"Cy\"}}]}");

        // Run.start takes the task's class name and a JSON parameter string, and returns the
        // task's outcome as a map.
        Map<String, Object> outcome = (Map<String, Object>) Run.start(StartEvaluatedTask.class.getName(),
                "{\"evalObjectIds\":[31,32,33],\"nodeindex\":2}");

        // The counts sit two levels down, under outcome.data.data.
        Map<String, Object> data = (Map<String, Object>) ((Map<String, Object>) outcome.get("data")).get("data");
        // The key is spelled "sucesscount" as the task writes it; the count of 2 covers objects 31
        // and 32.
        assertEquals(2, data.get("sucesscount"));
        // The refused object 33 is reported by its employee name under dealername.
        assertEquals("Cy", ((List<Map<String, String>>) data.get("failList")).get(0).get("dealername"));
        DynamicObject started = Store.get("epa_actevalobj", 32L);
        // Node 4 is the node of the second workflow entry, picked by nodeindex 2.
        assertEquals(4L, started.getLong("assessnode"));
        assertEquals("20", started.getString("nodestatus"));
        assertEquals(2, started.getInt("nodeindex"));
        // The refused object keeps node 1; the value is read here through the "assessnode.id"
        // path.
        assertEquals(1L, Store.get("epa_actevalobj", 33L).getLong("assessnode.id"));
        // One batch flow task is written, holding one flow entry for each started object.
        List<DynamicObject> flows = Store.query("pbs_batchflowtask", null).get(0).getDynamicObjectCollection("entryentity");
        assertEquals(2, flows.size());
        assertEquals("2", flows.get(1).getString("workflowtype"));
        // The settingmode 20 is copied from the node 4 workflow entry.
        assertEquals("20", flows.get(1).getString("settingmode"));
        // One record is written for each of the two started objects.
        assertEquals(2, Store.query("epa_actevalobjrecord", null).size());
    }

    @Test
    void anObjectNotInTheEvaluatingListKeepsItsStatus() throws Exception {
        // 35 is still at indicator formulation (node 1, status 10) and is refused
        String obj = "\"activity\":{\"id\":1},\"assessnode\":{\"id\":1},\"nodeindex\":1,\"startstatus\":\"10\",\"evalflow\":{\"id\":81}";
        Store.seedJson("{\"$refs\":{\"activity\":\"epa_activity\"},"
                + "\"epa_activity\":[{\"id\":1,\"perfworkflow\":{\"id\":50},\"scheme\":{\"id\":5}}],"
                + "\"epa_scheme\":[{\"id\":5,\"createorg\":{\"id\":2},\"adminorg\":{\"id\":4}}],"
                + "\"epa_perfworkflow\":[{\"id\":50,\"entryentity\":[{\"node\":{\"id\":1},\"isshow\":true},{\"node\":{\"id\":4},\"isshow\":true}]}],"
                + "\"epa_actevalobj\":[{\"id\":34," + obj + ",\"assessstaus\":\"20\",\"nodestatus\":\"30\"},"
                + "{\"id\":35," + obj + ",\"assessstaus\":\"10\",\"nodestatus\":\"10\"}]}");

        Run.start(StartEvaluatedTask.class.getName(), "{\"evalObjectIds\":[34,35],\"nodeindex\":2}");

        // Object 34 advances to node 4 even though 35, in the same batch, is refused.
        assertEquals(4L, Store.get("epa_actevalobj", 34L).getLong("assessnode"));
        assertEquals("10", Store.get("epa_actevalobj", 35L).getString("assessstaus"));
    }
}
