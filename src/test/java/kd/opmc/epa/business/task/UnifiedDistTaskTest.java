/*
 * Exercises UnifiedDistTask through Run and waits on Pools.awaitAll before reading any results.
 * The first test checks that distributed objects get a new evaluation flow instance in place of
 * the old one. It also checks the node status and flow, and that indicators of a cross-scored area
 * and records are written, while an object already distributed is refused. The second test checks
 * that a refused object keeps its flow instance and flow.
 */
package kd.opmc.epa.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Pools;
import host.Run;
import host.Store;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;

class UnifiedDistTaskTest {

    @Test
    @SuppressWarnings("unchecked")
    void distributedObjectsGetEvaluationFlowInstances() throws Exception {
        // ids are the host's long values; 22's weights are off but it is in verifyEvalObjIds,
        // 23 has been distributed already (startstatus 20)
        Store.seedJson("{\"$refs\":{\"activity\":\"epa_activity\",\"assessform\":\"epa_assessform\"},"
                + "\"epa_activity\":[{\"id\":1,\"perfworkflow\":{\"id\":50},\"scheme\":{\"id\":5},\"assessform\":{\"id\":70}}],"
                + "\"epa_scheme\":[{\"id\":5,\"createorg\":{\"id\":2},\"adminorg\":{\"id\":4}}],"
                + "\"epa_assessform\":[{\"id\":70,\"scorecalcway\":\"20\",\"evasumlimit\":\"10\",\"scoresystem\":{\"id\":9},"
                + "\"areaconfentry\":[{\"areareg\":{\"id\":2}}]}],"
                + "\"pbs_scoresystem\":[{\"id\":9,\"maxscore\":100}],"
                + "\"epa_perfworkflow\":[{\"id\":50,\"entryentity\":[{\"node\":{\"id\":4},\"settingmode\":\"10\"}],"
                + "\"flowentry\":[{\"passnode\":1,\"isdefaultflow\":true,\"isenable\":true,\"flowid\":80},"
                + "{\"passnode\":4,\"isdefaultflow\":true,\"isenable\":true,\"flowid\":81}]}],"
                + "\"pbs_workflow\":[{\"id\":80,\"workflowtype\":\"1\"},{\"id\":81,\"workflowtype\":\"2\"}],"
                + "\"pbs_flowruproc\":[{\"id\":600,\"actevalobj\":3000000021}],"
                + "\"epa_normalconf\":[{\"id\":61,\"areacustname\":\"KPI\",\"iscrossscore\":true}],"
                + "\"epa_actevalobj\":["
                + "{\"id\":3000000021,\"activity\":{\"id\":1},\"assessstaus\":\"10\",\"startstatus\":\"10\",\"evalflowins\":{\"id\":600},"
                + "\"areaentry\":[{\"areareg\":{\"id\":2},\"areaconf\":61,\"areains\":811}]},"
                + "{\"id\":3000000022,\"activity\":{\"id\":1},\"assessstaus\":\"10\",\"startstatus\":\"10\","
                + "\"areaentry\":[{\"areareg\":{\"id\":2},\"areaconf\":61,\"areains\":812}]},"
                + "{\"id\":3000000023,\"activity\":{\"id\":1},\"assessstaus\":\"10\",\"startstatus\":\"20\","
                + "\"areaentry\":[{\"areareg\":{\"id\":2},\"areaconf\":61,\"areains\":813}]}],"
                + "\"epa_objgenareains\":[{\"id\":811,\"areaweight\":100,\"entryentity\":[{\"id\":9011,\"weight\":60},{\"id\":9012,\"weight\":40}]},"
                + "{\"id\":812,\"areaweight\":100,\"entryentity\":[{\"id\":9013,\"weight\":50}]},"
                + "{\"id\":813,\"areaweight\":100,\"entryentity\":[{\"id\":9014,\"weight\":100}]}]}");

        // Object 22 is listed in verifyEvalObjIds, and it still counts among the two distributed
        // even though its weights total 50.
        Map<String, Object> outcome = (Map<String, Object>) Run.start(UnifiedDistTask.class.getName(),
                "{\"evalObjectIds\":[3000000021,3000000022,3000000023],\"verifyEvalObjIds\":[3000000022],\"nodeindex\":1}");
        Pools.awaitAll();

        Map<String, Object> data = (Map<String, Object>) outcome.get("data");
        // The summary in Tuple.item1 gives the total of 3, 2 distributed and 1 failed.
        assertEquals("数据总条数：3，统一派发成功：2，失败：1。", ((Tuple<String, String>) data.get("data")).item1);
        // the old instance of 21 is replaced by a new evaluation flow instance
        assertNull(Store.get("pbs_flowruproc", 600L));
        DynamicObject obj = Store.get("epa_actevalobj", 3000000021L);
        assertEquals("30", obj.getString("nodestatus"));
        // The object gets flow 81, the default flow of node 4, and startstatus goes back to 10
        // once distribution is done.
        assertEquals(81L, obj.getLong("evalflow"));
        assertEquals("10", obj.getString("startstatus"));
        DynamicObject proc = Store.get("pbs_flowruproc", obj.getLong("evalflowins"));
        // The new instance takes workflowtype "2" from pbs_workflow 81.
        assertEquals("2", proc.getString("workflowtype"));
        // Two instances are left, the new ones for objects 21 and 22, because 600 is gone.
        assertEquals(2, Store.query("pbs_flowruproc", null).size());
        assertEquals("10", Store.get("epa_actevalobj", 3000000023L).getString("assessstaus"));
        // cross-scored indicators of the distributed objects are recorded
        assertEquals(3, Store.query("epa_actevalobjind", null).size());
        assertEquals(2, Store.query("epa_actevalobjrecord", null).size());
    }

    @Test
    void refusedObjectsKeepTheirFlowInstances() throws Exception {
        // 25 passes; 26 is in progress already and is refused, its flow stays as it was
        Store.seedJson("{\"$refs\":{\"activity\":\"epa_activity\",\"assessform\":\"epa_assessform\"},"
                + "\"epa_activity\":[{\"id\":1,\"perfworkflow\":{\"id\":50},\"scheme\":{\"id\":5},\"assessform\":{\"id\":70}}],"
                + "\"epa_scheme\":[{\"id\":5,\"createorg\":{\"id\":2},\"adminorg\":{\"id\":4}}],"
                + "\"epa_assessform\":[{\"id\":70,\"scoresystem\":{\"id\":9}}],"
                + "\"pbs_scoresystem\":[{\"id\":9,\"maxscore\":100}],"
                + "\"epa_perfworkflow\":[{\"id\":50,\"flowentry\":[{\"passnode\":4,\"isdefaultflow\":true,\"isenable\":true,\"flowid\":81}]}],"
                + "\"pbs_workflow\":[{\"id\":81,\"workflowtype\":\"2\"}],"
                + "\"pbs_flowruproc\":[{\"id\":702,\"actevalobj\":26}],"
                + "\"epa_actevalobj\":[{\"id\":25,\"activity\":{\"id\":1},\"assessstaus\":\"10\",\"startstatus\":\"10\"},"
                + "{\"id\":26,\"activity\":{\"id\":1},\"assessstaus\":\"20\",\"startstatus\":\"10\",\"evalflowins\":{\"id\":702},\"evalflow\":{\"id\":80}}]}");

        // The parameters carry no verifyEvalObjIds key.
        Run.start(UnifiedDistTask.class.getName(), "{\"evalObjectIds\":[25,26],\"nodeindex\":1}");
        Pools.awaitAll();

        assertEquals(81L, Store.get("epa_actevalobj", 25L).getLong("evalflow"));
        DynamicObject refused = Store.get("epa_actevalobj", 26L);
        // The refused object keeps instance 702 and flow 80 unchanged.
        assertEquals(702L, refused.getLong("evalflowins"));
        assertEquals(80L, refused.getLong("evalflow"));
    }
}
