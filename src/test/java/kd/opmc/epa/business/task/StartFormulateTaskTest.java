/*
 * Exercises StartFormulateTask through Run against tables seeded into Store. It checks that
 * objects that have not yet started move into formulation, while an object already being started
 * is refused. Further checks cover the batch flow task and records written for the started
 * objects, and the summary message and success flag. A second run on an object that started in the
 * first run shows that failures are still reported when no object passes.
 */
package kd.opmc.epa.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Run;
import host.Store;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;

class StartFormulateTaskTest {

    @Test
    @SuppressWarnings("unchecked")
    void joinedObjectsStartFormulationAndAStartingOneIsRefused() throws Exception {
        // 23 is being started already (startstatus 20)
        Store.seedJson("{\"$refs\":{\"activity\":\"epa_activity\",\"assessform\":\"epa_assessform\"},"
                + "\"epa_activity\":[{\"id\":1,\"perfworkflow\":{\"id\":50},\"scheme\":{\"id\":5},\"assessform\":{\"id\":70}}],"
                + "\"epa_scheme\":[{\"id\":5,\"createorg\":{\"id\":2},\"adminorg\":{\"id\":4}}],"
                + "\"epa_assessform\":[{\"id\":70,\"scorecalcway\":\"20\",\"evasumlimit\":\"10\",\"scoresystem\":{\"id\":9}}],"
                + "\"pbs_scoresystem\":[{\"id\":9,\"maxscore\":100}],"
                + "\"epa_perfworkflow\":[{\"id\":50,\"entryentity\":[{\"node\":{\"id\":1},\"settingmode\":\"10\"}]}],"
                + "\"epa_actevalobj\":["
                + "{\"id\":21,\"activity\":{\"id\":1},\"assessstaus\":\"10\",\"startstatus\":\"10\",\"formulateflow\":{\"id\":80},\"formulateflowins\":{\"id\":500},"
                + "\"employee\":{\"id\":70},\"areaentry\":[{\"areareg\":{\"id\":2},\"areaconf\":61,\"areains\":811}]},"
                + "{\"id\":22,\"activity\":{\"id\":1},\"assessstaus\":\"10\",\"startstatus\":\"10\",\"formulateflow\":{\"id\":80},\"formulateflowins\":{\"id\":501},"
                + "\"employee\":{\"id\":71},\"areaentry\":[{\"areareg\":{\"id\":2},\"areaconf\":61,\"areains\":812}]},"
                + "{\"id\":23,\"activity\":{\"id\":1},\"assessstaus\":\"10\",\"startstatus\":\"20\",\"formulateflow\":{\"id\":80},\"formulateflowins\":{\"id\":502},"
                + "\"employee\":{\"id\":72},\"areaentry\":[{\"areareg\":{\"id\":2},\"areaconf\":61,\"areains\":813}]}],"
                + "\"epa_objgenareains\":[{\"id\":811,\"areaweight\":100,\"entryentity\":[{\"weight\":60},{\"weight\":40}]},"
                + "{\"id\":812,\"areaweight\":100,\"entryentity\":[{\"weight\":100}]},{\"id\":813,\"areaweight\":100,\"entryentity\":[{\"weight\":100}]}]}");

        // Besides the object ids and nodeindex, this task also receives activityId.
        Map<String, Object> outcome = (Map<String, Object>) Run.start(StartFormulateTask.class.getName(),
                "{\"evalObjectIds\":[21,22,23],\"activityId\":1,\"nodeindex\":1}");

        Map<String, Object> data = (Map<String, Object>) outcome.get("data");
        // The flag is "1" here, where some objects started, and "2" in the second run, where none
        // did.
        assertEquals("1", data.get("issuccess"));
        // The summary in Tuple.item1 gives the total of 3, 2 started and 1 failed.
        assertEquals("数据总条数：3，启动成功：2，失败：1。", ((Tuple<String, String>) data.get("data")).item1);
        DynamicObject started = Store.get("epa_actevalobj", 22L);
        // Both assessstaus and nodestatus become 20, while startstatus is back at 10 once the
        // start has finished.
        assertEquals("20", started.getString("assessstaus"));
        assertEquals("20", started.getString("nodestatus"));
        assertEquals("10", started.getString("startstatus"));
        assertEquals("10", Store.get("epa_actevalobj", 23L).getString("assessstaus"));
        DynamicObject batch = Store.query("pbs_batchflowtask", null).get(0);
        assertEquals("INDICATOR_START", batch.getString("tasktype"));
        List<DynamicObject> flows = batch.getDynamicObjectCollection("entryentity");
        assertEquals(2, flows.size());
        // perforg 2 is the scheme's createorg, not its adminorg 4.
        assertEquals(2L, flows.get(0).getLong("perforg"));
        assertEquals("1", flows.get(0).getString("workflowtype"));
        assertEquals(2, Store.query("epa_actevalobjrecord", null).size());

        // 21 has started already: when no object passes, the failures are still reported
        outcome = (Map<String, Object>) Run.start(StartFormulateTask.class.getName(),
                "{\"evalObjectIds\":[21],\"activityId\":1,\"nodeindex\":1}");
        // Object 21 now has assessstaus 20 from the first run, so it is refused.
        data = (Map<String, Object>) outcome.get("data");
        assertEquals("2", data.get("issuccess"));
        assertEquals("数据总条数：1，启动成功：0，失败：1。", ((Tuple<String, String>) data.get("data")).item1);
    }
}
