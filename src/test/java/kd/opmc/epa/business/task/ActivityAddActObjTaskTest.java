/*
 * Runs ActivityAddActObjTask for three performance files and one unknown id, and checks the
 * evaluation objects created and the operation log entries.
 */
package kd.opmc.epa.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Run;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

class ActivityAddActObjTaskTest {

    @Test
    void chosenPerformanceFilesJoinTheActivityInBatches() throws Exception {
        // ADD_OBJ_COUNT with num 2 sets how many ids go into each batch.
        Store.seedJson("{\"epa_activity\":[{\"id\":1,\"name\":\"A1\"}],"
                + "\"pbs_batchdataconfig\":[{\"id\":5,\"number\":\"ADD_OBJ_COUNT\",\"num\":2}],"
                + "\"pmd_perffile\":[{\"id\":100,\"employee\":{\"id\":7}},{\"id\":101,\"employee\":{\"id\":8}},"
                + "{\"id\":102,\"employee\":{\"id\":9}}]}");

        // file 999 does not exist and adds nothing
        Run.start(ActivityAddActObjTask.class.getName(),
                "{\"activity_id\":1,\"success_list\":[100,101,102,999],\"opKey\":\"addevalobj\"}");

        List<DynamicObject> objs = Store.query("epa_actevalobj", null);
        // One evaluation object for each existing file, 100 to 102.
        assertEquals(3, objs.size());
        assertEquals(1L, objs.get(2).getLong("activity.id"));
        assertEquals(102L, objs.get(2).getLong("perffile.id"));
        // two batches of two ids, each through the caller's operation
        List<DynamicObject> ops = Store.query("bos_operationlog", null);
        assertEquals(2, ops.size());
        // Each batch runs under the opKey given in the task parameters.
        assertEquals("addevalobj", ops.get(1).getString("opkey"));
    }
}
