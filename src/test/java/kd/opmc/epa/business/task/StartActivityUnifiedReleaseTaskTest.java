/*
 * Runs StartActivityUnifiedReleaseTask for three evaluation objects in two assess groups. It
 * checks the returned progress and summary, which objects were released, the indicator copies they
 * got, and the activity and record rows written.
 */
package kd.opmc.epa.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Run;
import host.Store;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;

class StartActivityUnifiedReleaseTaskTest {

    @Test
    @SuppressWarnings("unchecked")
    void objectsOfAGroupWithoutUnifiedIndicatorsAreNotReleased() throws Exception {
        // ids are the host's long values; group G1 has no unified indicators, G2's add up to the max score
        Store.seedJson("{\"epa_activity\":[{\"id\":1,\"rule\":{\"id\":2,\"scoresystem\":{\"id\":9}},\"assgroupentry\":["
                + "{\"assgroup\":{\"id\":30,\"name\":\"G1\"},\"isasstablerequire\":false},"
                + "{\"assgroup\":{\"id\":31,\"name\":\"G2\"},\"isasstablerequire\":true,"
                + "\"asstableconfentry\":[{\"area\":{\"id\":2},\"areainstance\":700}]}]}],"
                + "\"pbs_scoresystem\":[{\"id\":9,\"maxscore\":100}],"
                + "\"epa_genareainstance\":[{\"id\":700,\"areaconf\":{\"id\":61},"
                + "\"entryentity\":[{\"indctrname\":\"Sales\",\"indctrscore\":60},{\"indctrname\":\"Cost\",\"indctrscore\":40}]}],"
                + "\"epa_actevalobj\":[{\"id\":3000000011,\"activity\":{\"id\":1},\"assgroup\":{\"id\":30}},"
                + "{\"id\":3000000012,\"activity\":{\"id\":1},\"assgroup\":{\"id\":31}},"
                + "{\"id\":3000000013,\"activity\":{\"id\":1},\"assgroup\":{\"id\":31}}]}");

        Map<String, Object> outcome = (Map<String, Object>) Run.start(StartActivityUnifiedReleaseTask.class.getName(),
                "{\"activityId\":1,\"evalObjectIds\":[3000000011,3000000012,3000000013]}");

        assertTrue(((List<String>) outcome.get("progress")).get(3).startsWith("80%"));
        // The result nests a Tuple under data.data: item1 holds the summary, item2 the failed
        // group and its reason.
        Tuple<?, ?> data = (Tuple<?, ?>) ((Map<String, Object>) outcome.get("data")).get("data");
        // The summary reads total 3, started 2, failed 1.
        assertEquals("总数：3，启动成功：2，失败：1。", data.item1);
        // G1 requires no assess table and has no unified indicators, so its object 3000000011
        // fails with the reason that the group has none set.
        assertEquals("G1: 考核组没有统一设置指标", data.item2);
        // The failed object gets no status.
        assertNull(Store.get("epa_actevalobj", 3000000011L).get("assessstaus"));
        DynamicObject released = Store.get("epa_actevalobj", 3000000013L);
        // Object 3000000013 is in G2, whose indicators 60 + 40 reach the score system's max score
        // of 100.
        assertEquals("20", released.getString("assessstaus"));
        // the released object gets its own copy of the group's indicators
        DynamicObject ins = Store.get("epa_objgenareains", released.getDynamicObjectCollection("areaentry").get(0).getLong("areains"));
        assertEquals(2, ins.getDynamicObjectCollection("entryentity").size());
        // The activity itself moves to status "20".
        assertEquals("20", Store.get("epa_activity", 1L).getString("activitystatus"));
        // One record row for each released object.
        assertEquals(2, Store.query("epa_actevalobjrecord", null).size());
    }
}
