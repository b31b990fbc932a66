/*
 * Checks two steps of evaluation object handling. preCreateProcessInstance builds a fresh flow-run
 * process for each evaluation object that has an assessment period, and deletes the process the
 * object already had along with its tasks. startCheckTask counts the objects whose started task
 * has a handler and lists the rest by employee name. The store is seeded a second time with
 * processes 100 and 101 and their tasks, so the handler check reads started flows rather than the
 * processes the first step wrote.
 */
package kd.opmc.epa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

class EvalObjUtilsTest {

    /**
     * Object 1 reaches its organisations through scheme 10 and its workflow through execute scheme
     * 20. Object 2 takes its org, adminorg 9 and workflow 3 from its own activity. Both paths end
     * at workflow 3, whose single entry has settingmode "2".
     */
    @Test
    void evaluationFlowsAreRecreatedAndHandlersChecked() {
        // object 1 of a scheme activity (its old process 90 goes), object 2 of an activity with no
        // scheme, object 3 has no assessment period and is not started
        Store.seedJson("{\"epa_scheme\":[{\"id\":10,\"createorg\":{\"id\":5},\"adminorg\":{\"id\":8}}],"
                + "\"epa_executescheme\":[{\"id\":20,\"perfworkflow\":{\"id\":3}}],"
                + "\"epa_perfworkflow\":[{\"id\":3,\"entryentity\":[{\"id\":31,\"node\":{\"id\":4},\"settingmode\":\"2\"}]}],"
                + "\"epa_activity\":[{\"id\":1,\"scheme\":{\"id\":10},\"executescheme\":{\"id\":20}},"
                + "{\"id\":2,\"org\":{\"id\":6},\"adminorg\":{\"id\":9},\"perfworkflow\":{\"id\":3}}],"
                + "\"pbs_flowruproc\":[{\"id\":90,\"actevalobj\":1}],"
                + "\"pbs_flowrutask\":[{\"id\":91,\"flowruproc\":90}],"
                + "\"epa_actevalobj\":["
                + "{\"id\":1,\"activity\":{\"id\":1,\"scheme\":{\"id\":10},\"executescheme\":{\"id\":20}},\"employee\":{\"id\":71,\"name\":\"A\"},"
                + "\"assessyear\":2023,\"assessperiod\":\"2023M05\",\"evalflowins_id\":90},"
                + "{\"id\":2,\"activity\":{\"id\":2},\"employee\":{\"id\":72,\"name\":\"B\"},\"assessyear\":2023,\"assessperiod\":\"2023M05\"},"
                + "{\"id\":3,\"activity\":{\"id\":2},\"employee\":{\"id\":73,\"name\":\"C\"},\"assessyear\":2023}]}");
        // Every seeded object is passed, including object 3, so the result also shows what happens
        // to an object with no period.
        DynamicObject[] objs = Store.query("epa_actevalobj", null).toArray(new DynamicObject[0]);

        // The map is keyed by evaluation object id, with the new process id as its value.
        Map<Long, Long> procs = EvalObjUtils.preCreateProcessInstance(objs, 600L, "2");
        // There are three keys but object 3 maps to null: an object without an assessment period
        // keeps an entry with no process rather than being left out.
        assertEquals(3, procs.size());
        assertNull(procs.get(3L));
        // Process 90 was tied to object 1 through evalflowins_id, so recreating removes it and its
        // task 91, which leaves no tasks in the store.
        assertNull(Store.get("pbs_flowruproc", 90L));
        assertTrue(Store.query("pbs_flowrutask", null).isEmpty());
        DynamicObject proc1 = Store.get("pbs_flowruproc", procs.get(1L));
        DynamicObject proc2 = Store.get("pbs_flowruproc", procs.get(2L));
        // perforg 5 is scheme 10's createorg, and settingmode "2" comes from workflow 3's entry,
        // reached through execute scheme 20.
        assertEquals(5L, proc1.getLong("perforg"));
        assertEquals("2", proc1.getString("settingmode"));
        // Object 2's activity has no scheme, so adminorg 9 is read from the activity itself.
        assertEquals(9L, proc2.getLong("adminorg"));

        // the started flows: object 2's task has no handler
        Store.seedJson("{\"pbs_flowruproc\":[{\"id\":100,\"actevalobj\":1},{\"id\":101,\"actevalobj\":2}],"
                + "\"pbs_flowrutask\":[{\"id\":110,\"flowruproc\":100,\"handler\":{\"id\":1}},"
                + "{\"id\":111,\"flowruproc\":101,\"flowrunode\":{\"id\":7,\"name\":\"Eval\"}}],"
                + "\"epa_actevalobj\":[{\"id\":1,\"evalflowins\":{\"id\":100},\"employee\":{\"id\":71,\"name\":\"A\"}},"
                + "{\"id\":2,\"evalflowins\":{\"id\":101},\"employee\":{\"id\":72,\"name\":\"B\"}}]}");
        // The result is a map whose "data" entry holds the success count and the failure list;
        // both casts are unchecked.
        Map<String, Object> data = (Map<String, Object>) EvalObjUtils.startCheckTask(
                Store.query("epa_actevalobj", null).toArray(new DynamicObject[0])).get("data");
        // Only task 110 of process 100 has a handler, so exactly one object counts as a success.
        assertEquals(1, data.get("sucesscount"));
        List<Map<String, String>> failList = (List<Map<String, String>>) data.get("failList");
        // Task 111 of process 101 has no handler, so object 2 fails and is reported by its
        // employee's name.
        assertEquals("B", failList.get(0).get("dealername"));
    }
}
