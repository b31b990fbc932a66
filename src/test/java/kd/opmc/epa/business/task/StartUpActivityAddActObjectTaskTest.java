/*
 * Exercises StartUpActivityAddActObjectTask through Run. For the activity's scheme, it adds the
 * assess objects that belong to one of the activity's groups, whose file is not yet joined and
 * whose file has archivesstatus "1". The added ids are checked through the operation log row the
 * add writes.
 */
package kd.opmc.epa.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Run;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

class StartUpActivityAddActObjectTaskTest {

    @Test
    @SuppressWarnings("unchecked")
    void schemeObjectsOfTheActivityGroupsNotYetJoinedAreAdded() throws Exception {
        // 12 is in another group, 13's file has joined already, 14's file is not archived
        Store.seedJson("{\"epa_activity\":[{\"id\":1,\"scheme\":{\"id\":5},"
                + "\"assgroupentry\":[{\"assgroup\":{\"id\":30}},{\"assgroup\":{\"id\":31}}]}],\"epa_assessobject\":["
                + "{\"id\":10,\"scheme\":{\"id\":5},\"perfile\":{\"id\":100,\"archivesstatus\":\"1\"},\"assgroup\":{\"id\":30}},"
                + "{\"id\":11,\"scheme\":{\"id\":5},\"perfile\":{\"id\":101,\"archivesstatus\":\"1\"},\"assgroup\":{\"id\":31}},"
                + "{\"id\":12,\"scheme\":{\"id\":5},\"perfile\":{\"id\":102,\"archivesstatus\":\"1\"},\"assgroup\":{\"id\":32}},"
                + "{\"id\":13,\"scheme\":{\"id\":5},\"perfile\":{\"id\":103,\"archivesstatus\":\"1\"},\"assgroup\":{\"id\":30}},"
                + "{\"id\":14,\"scheme\":{\"id\":5},\"perfile\":{\"id\":104,\"archivesstatus\":\"2\"},\"assgroup\":{\"id\":30}}],"
                + "\"epa_actevalobj\":[{\"id\":50,\"activity\":{\"id\":1},\"perffile\":{\"id\":103},\"assessstaus\":\"10\"}]}");

        Map<String, Object> outcome = (Map<String, Object>) Run.start(StartUpActivityAddActObjectTask.class.getName(),
                "{\"activity_id\":1}");

        // The add runs as an operation whose opkey addevalobj and primary keys land in
        // bos_operationlog.
        DynamicObject op = Store.query("bos_operationlog", null).get(0);
        assertEquals("addevalobj", op.getString("opkey"));
        // Only 10 and 11 remain: 12 is in group 32, 13's file 103 has joined, and 14's file has
        // archivesstatus "2".
        assertEquals(Arrays.asList(10L, 11L), op.get("pkids"));
        // The key is spelled "sucess" as the task writes it.
        assertEquals(1, ((Map<String, Object>) outcome.get("data")).get("sucess"));
    }
}
