/*
 * Checks the scheme service on one seeded store. It saves a new scheme, reads schemes by id, and
 * expands an organisation into its subtree. It also tests whether an activity's evaluation objects
 * sit on an organisation or below it, reads tips by operation key, and deletes a scheme's object
 * scopes, groups, objects and managers.
 */
package kd.opmc.epa.business.application.service.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

class AssessSchemeApplicationServiceTest {

    @Test
    void schemesAreSavedCheckedAgainstActivityOrgsAndDeletedWithTheirParts() {
        Store.seedJson("{\"epa_scheme\":[{\"id\":1,\"name\":\"S1\",\"schstatus\":\"10\",\"adminorg\":100},"
                + "{\"id\":2,\"name\":\"S2\",\"schstatus\":\"20\",\"adminorg\":100}],"
                + "\"haos_adminorghr\":[{\"id\":100},{\"id\":101,\"parentorg\":100},{\"id\":102,\"parentorg\":101}],"
                + "\"epa_activity\":[{\"id\":50,\"scheme\":1},{\"id\":51,\"scheme\":2}],"
                + "\"epa_actevalobj\":[{\"id\":60,\"activity\":50,\"affiliateadminorg\":102},"
                + "{\"id\":61,\"activity\":51,\"affiliateadminorg\":100}],"
                + "\"hrcs_tip\":[{\"id\":1,\"formid\":\"epa_scheme\",\"key\":\"delete\",\"content\":\"In use\"}],"
                + "\"epa_objectscope\":[{\"id\":70,\"scheme\":1},{\"id\":71,\"scheme\":2}],"
                + "\"epa_assessgroup\":[{\"id\":80,\"scheme\":1},{\"id\":81,\"scheme\":1},{\"id\":82,\"scheme\":2}],"
                + "\"epa_assignmanager\":[{\"id\":90,\"scheme\":1,\"user\":7}],"
                + "\"epa_assessobject\":[{\"id\":95,\"scheme\":1},{\"id\":96,\"scheme\":2}]}");
        AssessSchemeApplicationService service = AssessSchemeApplicationService.getInstance();
        DynamicObject s3 = new DynamicObject("epa_scheme");
        s3.set("name", "S3");
        s3.set("schstatus", "10");
        service.save(new DynamicObject[]{s3});
        assertEquals(3, Store.query("epa_scheme", null).size());
        assertEquals("[S1, S2]", Arrays.toString(Arrays.stream(service.getSchemeArrBySchemeIdList(Arrays.asList(1L, 2L)))
                .map(s -> s.getString("name")).toArray()));
        assertEquals("20", service.queryOneById(2L).getString("schstatus"));
        // Org 102 is under 101, which is under 100, so the subtree of 100 lists all three ids,
        // starting with 100 itself.
        assertEquals("[100, 101, 102]", service.getAllOrgIds(100L).toString());

        // scheme 1's only object sits two levels below org 100; scheme 2's sits on org 100 itself
        assertFalse(service.queryOrgIsExistEvalObjInAct(1L, 100L, true, false));
        assertTrue(service.queryOrgIsExistEvalObjInAct(1L, 100L, false, true));
        assertTrue(service.queryOrgIsExistEvalObjInAct(2L, 100L, true, true));
        assertFalse(service.queryOrgIsExistEvalObjInAct(2L, 100L, false, true));
        // The seeded hrcs_tip row has formid epa_scheme and key delete, so "delete" gives its
        // content and "save", with no row, gives an empty string.
        assertEquals("In use", service.getTips("delete", s3));
        assertEquals("", service.getTips("save", s3));

        // Only scheme 1's parts go: scope 70, groups 80 and 81, object 95 and manager 90. The
        // epa_scheme rows stay, as the count of three shows.
        service.deleteSchemeInfoById(Collections.singletonList(1L));
        assertEquals("71 82 96 0", Store.query("epa_objectscope", null).get(0).getLong("id") + " "
                + Store.query("epa_assessgroup", null).get(0).getLong("id") + " "
                + Store.query("epa_assessobject", null).get(0).getLong("id") + " "
                + Store.query("epa_assignmanager", null).size());
        assertEquals(1, Store.query("epa_assessgroup", null).size());
        assertEquals(3, Store.query("epa_scheme", null).size());
    }
}
