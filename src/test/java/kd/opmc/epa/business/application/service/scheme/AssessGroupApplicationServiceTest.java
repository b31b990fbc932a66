/*
 * Exercises the assessment group service on one seeded store: moving the default flag between
 * groups of a scheme, listing by scheme or scope, deleting by scope and counting by filter. The
 * steps share that store, so the later counts depend on the earlier deletes and flag changes.
 */
package kd.opmc.epa.business.application.service.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.orm.query.QFilter;

class AssessGroupApplicationServiceTest {

    @Test
    void theDefaultGroupMovesWithinOneSchemeOnly() {
        Store.seedJson("{\"epa_assessgroup\":["
                + "{\"id\":1,\"scheme\":10,\"objectscope\":100,\"name\":\"A\",\"isdefault\":true},"
                + "{\"id\":2,\"scheme\":10,\"objectscope\":100,\"name\":\"B\",\"isdefault\":false},"
                + "{\"id\":3,\"scheme\":10,\"objectscope\":101,\"name\":\"C\",\"isdefault\":false},"
                + "{\"id\":4,\"scheme\":20,\"objectscope\":200,\"name\":\"D\",\"isdefault\":true},"
                + "{\"id\":5,\"scheme\":30,\"objectscope\":300,\"name\":\"E\",\"isdefault\":false}]}");
        AssessGroupApplicationService service = AssessGroupApplicationService.getInstance();
        // Group 2 takes the default of scheme 10 from group 1, while group 4, the default of
        // scheme 20, is left as it was.
        service.changeDefaultGroup(2L, 10L);
        // choosing the default group again keeps it the default
        service.changeDefaultGroup(2L, 10L);
        // scheme 30 has no default yet: only the chosen group changes
        service.changeDefaultGroup(5L, 30L);
        // Exactly groups 2, 4 and 5 must hold isdefault afterwards, and group 2 keeps its own name
        // through the change.
        assertEquals("[2, 4, 5]", defaults());
        assertEquals("B", Store.get("epa_assessgroup", 2L).getString("name"));

        assertEquals(3, service.queryObjectScopeListBySchemeId(10L).length);
        // Scope 100 holds groups 1 and 2, so group 3 on scope 101 is all that remains of scheme
        // 10.
        service.deleteByScopeId(100L);
        assertEquals(1, service.count(new QFilter[]{new QFilter("scheme", "=", 10L)}));
        assertEquals(1, service.queryListByScopeId(true, 101L).length);
    }

    private static String defaults() {
        return Store.query("epa_assessgroup", new QFilter[]{new QFilter("isdefault", "=", true)}).stream()
                .map(g -> String.valueOf(g.getLong("id"))).collect(Collectors.toList()).toString();
    }
}
