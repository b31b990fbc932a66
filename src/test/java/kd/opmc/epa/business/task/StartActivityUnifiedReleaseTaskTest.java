package kd.opmc.epa.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;

class StartActivityUnifiedReleaseTaskTest {

    @Test
    void objectsOfAGroupWithoutUnifiedIndicatorsAreNotReleased() {
        Store.seedJson("{\"epa_activity\":[{\"id\":1,\"rule\":{\"id\":2,\"scoresystem\":{\"id\":9}},"
                + "\"assgroupentry\":[{\"assgroup\":{\"id\":30,\"name\":\"G1\"},\"isasstablerequire\":false}]}],"
                + "\"pbs_scoresystem\":[{\"id\":9,\"maxscore\":100}],"
                + "\"epa_actevalobj\":[{\"id\":11,\"activity\":{\"id\":1},\"assgroup\":{\"id\":30}}]}");
        Map<String, Object> params = new HashMap<>();
        params.put("activityId", 1L);
        params.put("evalObjectIds", Arrays.asList(11L));
        StartActivityUnifiedReleaseTask task = new StartActivityUnifiedReleaseTask();

        task.execute(RequestContext.get(), params);

        assertTrue(task.getProgress().get(0).startsWith("50%"));
        assertTrue(task.getProgress().get(3).startsWith("80%"));
        Tuple<?, ?> data = (Tuple<?, ?>) task.getLastCustomData().get("data");
        assertEquals("总数：1，启动成功：0，失败：1。", data.item1);
        assertEquals("G1: 考核组没有统一设置指标", data.item2);
        assertNull(Store.get("epa_actevalobj", 11L).get("assessstaus"));
    }
}
