/*
 * Runs ActivityAddNotJoinTask for two of three assess objects and checks the evaluation objects
 * built from them and the logged operation.
 */
package kd.opmc.epa.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Run;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

class ActivityAddNotJoinTaskTest {

    @Test
    void notJoinedAssessObjectsBecomeEvaluationObjects() throws Exception {
        Store.seedJson("{\"epa_activity\":[{\"id\":1}],\"epa_assessobject\":["
                + "{\"id\":10,\"perfile\":{\"id\":100},\"assgroup\":{\"id\":30},\"employee\":{\"id\":7}},"
                + "{\"id\":11,\"perfile\":{\"id\":101},\"assgroup\":{\"id\":30}},"
                + "{\"id\":12,\"perfile\":{\"id\":102},\"assgroup\":{\"id\":31},\"employee\":{\"id\":9}}]}");

        // Object 12 is not in notJoinIds and gets no evaluation object.
        Run.start(ActivityAddNotJoinTask.class.getName(), "{\"activity_id\":1,\"notJoinIds\":[10,11]}");

        List<DynamicObject> objs = Store.query("epa_actevalobj", null);
        assertEquals(2, objs.size());
        // The assess object's perfile value becomes the evaluation object's perffile.
        assertEquals(100L, objs.get(0).getLong("perffile.id"));
        assertEquals(7L, objs.get(0).getLong("employee.id"));
        // object 11 has no employee and its evaluation object gets none
        assertEquals(30L, objs.get(1).getLong("assgroup.id"));
        assertNull(objs.get(1).get("employee"));
        // The operation is logged as addevaljoinobj although the parameters name no opKey.
        assertEquals("addevaljoinobj", Store.query("bos_operationlog", null).get(0).getString("opkey"));
    }
}
