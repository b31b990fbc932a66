/*
 * Tests that pre-creating flow instances for interview objects refuses an empty batch and
 * otherwise writes one pbs_flowruproc row per object. Each new row takes its flow from the
 * object's interflow and its settingmode from the workflow entry reached through the object's
 * interaction config. The object's interflowins is then set to the id of its new row.
 */
package kd.opmc.epa.business.domain.interview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.opmc.epa.business.domain.interview.service.flow.SyncFlowPreInstanceService;

class SyncFlowPreInstanceServiceTest {

    @Test
    void interviewObjectsGetPreCreatedFlowInstances() {
        Store.seedJson("{\"epa_interactconf\":[{\"id\":3,\"perfworkflow\":{\"id\":50}}],"
                + "\"epa_perfworkflow\":[{\"id\":50,\"entryentity\":[{\"node\":{\"id\":7},\"settingmode\":\"1\"}]}],"
                + "\"epa_interobj\":[{\"id\":100,\"interact\":3,\"interflow\":80,\"employee\":{\"id\":70},\"perforg\":{\"id\":2}},"
                + "{\"id\":101,\"interact\":3,\"interflow\":81,\"employee\":{\"id\":71},\"perforg\":{\"id\":2}}]}");
        SyncFlowPreInstanceService service = new SyncFlowPreInstanceService();

        // an empty batch is refused before any flow is asked for
        KDException empty = assertThrows(KDException.class, () -> service.preInstance(new DynamicObject[0]));
        assertEquals("请添加面谈对象。", empty.getMessage());
        assertEquals(0, Store.query("pbs_flowruproc", null).size());

        // Config 3 points at workflow 50, whose single entry has settingmode "1", so both objects
        // 100 and 101 take that value.
        service.preInstance(Store.query("epa_interobj", null).toArray(new DynamicObject[0]));

        List<DynamicObject> procs = Store.query("pbs_flowruproc", null);
        // The rows come back in object order: procs.get(1) belongs to object 101, so its flow is
        // 81, taken from that object's interflow.
        assertEquals(2, procs.size());
        assertEquals(81L, procs.get(1).getLong("flow"));
        assertEquals("1", procs.get(1).getString("settingmode"));
        assertEquals("3", procs.get(1).getString("workflowtype"));
        assertEquals(procs.get(0).getLong("id"), Store.get("epa_interobj", 100L).getLong("interflowins"));
        assertEquals(procs.get(1).getLong("id"), Store.get("epa_interobj", 101L).getLong("interflowins"));
    }
}
