/*
 * Checks that InterViewObjUtils recreates a flow-run process for each interview object and answers
 * the query and add permission checks. The $refs entry maps the interact field to
 * epa_interactconf, so the plain value 40 resolves to an interaction configuration. That
 * configuration's perfworkflow 3 supplies the setting mode of the new processes.
 */
package kd.opmc.epa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Store;
import host.View;
import kd.bos.dataentity.entity.DynamicObject;

class InterViewObjUtilsTest {

    @Test
    void interviewProcessesAreRecreatedAndPermissionsChecked() {
        Store.seedJson("{\"$refs\":{\"interact\":\"epa_interactconf\"},"
                + "\"epa_perfworkflow\":[{\"id\":3,\"entryentity\":[{\"id\":31,\"node\":{\"id\":7},\"settingmode\":\"2\"}]}],"
                + "\"epa_interactconf\":[{\"id\":40,\"adminorg\":{\"id\":8},\"perfworkflow\":{\"id\":3}}],"
                + "\"pbs_flowruproc\":[{\"id\":90,\"actevalobj\":1}],"
                + "\"pbs_flowrutask\":[{\"id\":91,\"proc\":90}],"
                + "\"epa_interobj\":[{\"id\":1,\"employee\":{\"id\":70},\"interact\":40,\"perforg\":{\"id\":5},\"interflowins\":{\"id\":90}},"
                + "{\"id\":2,\"employee\":{\"id\":71},\"interact\":40,\"perforg\":{\"id\":5}}],"
                + "\"perm_userperm\":[{\"id\":60,\"user\":1,\"app\":\"24E05ECYZ6K0\",\"entity\":\"epa_interactconf\",\"permitem\":\"47150e89000000ac\"}]}");
        // Object 1 already has process 90 with task 91, and object 2 has no process.
        DynamicObject[] objs = Store.query("epa_interobj", null).toArray(new DynamicObject[0]);

        // Both objects get an entry, so the map has two keys.
        Map<Long, Long> procs = InterViewObjUtils.preCreateProcessInstance(objs, 600L);
        assertEquals(2, procs.size());
        // The old process 90 and its task are deleted as the new processes are written.
        assertNull(Store.get("pbs_flowruproc", 90L));
        assertTrue(Store.query("pbs_flowrutask", null).isEmpty());
        List<DynamicObject> created = Store.query("pbs_flowruproc", null);
        // The created processes take settingmode "2" from workflow 3's entry and workflowtype "3",
        // and the interaction id 40 becomes their activity.
        assertEquals("2", created.get(0).getString("settingmode"));
        assertEquals("3", created.get(0).getString("workflowtype"));
        assertEquals(40L, created.get(1).getLong("activity"));

        // The view has no data; the checks read only the seeded user permission row.
        View view = new View(null);
        // The seeded row passes the query check, while the add check fails and leaves exactly one
        // message on the view.
        assertTrue(InterViewObjUtils.checkInterViewQueryPermission(view));
        assertFalse(InterViewObjUtils.checkInterViewAddPermission(view));
        assertEquals(1, view.messages.size());
    }
}
