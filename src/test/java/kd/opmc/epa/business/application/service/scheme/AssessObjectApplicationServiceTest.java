/*
 * Checks that saving assessment objects for a scheme keeps the existing object of an already
 * enrolled file and adds one per new file. The expected cycles come from the scheme's years and
 * time tags. The objects are then looked up through an activity and deleted by organisation, where
 * a true flag also takes the lower organisations.
 */
package kd.opmc.epa.business.application.service.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

class AssessObjectApplicationServiceTest {

    @Test
    void filesJoinASchemeOnceAndLeaveItByOrganisation() {
        // Scheme 1 runs from 2024 to 2025 with time tag name Y, which the assertions expect as
        // cycles 2024Y and 2025Y. Object 20 starts with an empty startcycle.
        Store.seedJson("{\"epa_scheme\":[{\"id\":1,\"startyear\":\"2024-01-01\",\"starttimetag\":{\"name\":\"Y\"},"
                + "\"endyear\":\"2025-01-01\",\"endtimetag\":{\"name\":\"Y\"}}],"
                + "\"haos_adminorghr\":[{\"id\":100},{\"id\":101,\"parentorg\":100},{\"id\":200}],"
                + "\"epa_assessgroup\":[{\"id\":80,\"scheme\":1,\"objectscope\":70}],"
                + "\"epa_assessobject\":[{\"id\":20,\"scheme\":1,\"perfile\":{\"id\":5,\"affiliateadminorg\":100},"
                + "\"perffilev\":501,\"assgroup\":80,\"startcycle\":\"\"}]}");
        AssessObjectApplicationService service = AssessObjectApplicationService.getInstance();
        DynamicObjectCollection input = new DynamicObjectCollection();
        // file 5 is already in the scheme; files 6 and 7 are new
        input.add(row(5L, 501L, 100L));
        input.add(row(6L, 601L, 101L));
        input.add(row(7L, 701L, 200L));
        // One row comes back per input, in input order, so index 0 is the existing object 20 and
        // index 2 is the new object for file 7.
        DynamicObject[] saved = service.saveAssessObject(1L, input, null);

        assertEquals(3, saved.length);
        assertEquals(20L, saved[0].getLong("id"));
        assertEquals(3, Store.query("epa_assessobject", null).size());
        // The existing object's empty startcycle is expected to be filled on save, though the
        // total of three shows no extra row was made for file 5.
        assertEquals("2024Y", Store.get("epa_assessobject", 20L).getString("startcycle"));
        DynamicObject added = Store.get("epa_assessobject", saved[2].getLong("id"));
        assertEquals("2024Y 2025Y 701 10", added.getString("startcycle") + " " + added.getString("endcycle") + " "
                + added.getLong("perffilev") + " " + added.getString("datasource"));

        DynamicObject activity = new DynamicObject("epa_activity");
        activity.set("scheme", 1L);
        DynamicObject executeScheme = new DynamicObject("epa_executescheme");
        executeScheme.set("assessscope", 70L);
        activity.set("executescheme", executeScheme);
        // All three objects are expected, since every input row names group 80 and group 80 lies
        // on scope 70, the activity's assessscope.
        assertEquals(3, service.queryListByActivity(activity).length);

        // org 100 with its lower org 101 leaves; the file of org 200 stays
        service.deleteAssObjByOrgNSchemeId(1L, Collections.singletonMap(100L, true));
        assertEquals("[" + added.getLong("id") + "]", Arrays.toString(Store.query("epa_assessobject", null).stream().map(o -> o.getLong("id")).toArray()));
    }

    /**
     * Builds one input row: a pmd_perffile reference carrying its version id and organisation,
     * group 80, and an employee value of ten times the file id.
     */
    private static DynamicObject row(long fileId, long versionId, long orgId) {
        DynamicObject file = new DynamicObject("pmd_perffile");
        file.set("id", fileId);
        file.set("sourcevid", versionId);
        file.set("affiliateadminorg", orgId);
        DynamicObject row = new DynamicObject();
        row.set("perffile", file);
        row.set("group", 80L);
        row.set("employee", fileId * 10);
        return row;
    }
}
