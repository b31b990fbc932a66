/*
 * Checks that the manager service lists the scheme ids assigned to a user and finds one assignment
 * by scheme and user, giving null for a pair with no row.
 */
package kd.opmc.epa.business.application.service.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import host.Store;

class AssignManagerApplicationServiceTest {

    @Test
    void managersSeeTheSchemesTheyAreAssignedTo() {
        Store.seedJson("{\"epa_assignmanager\":[{\"id\":1,\"scheme\":{\"id\":10},\"user\":7},"
                + "{\"id\":2,\"scheme\":{\"id\":11},\"user\":7},{\"id\":3,\"scheme\":{\"id\":12},\"user\":8}]}");
        AssignManagerApplicationService service = AssignManagerApplicationService.getInstance();
        // User 7 holds rows 1 and 2, so its scheme ids come back as 10 and 11 in row order.
        assertEquals("[10, 11]", service.querySchmeIdsByUserId(7L).toString());
        assertEquals(2L, service.queryBySchmeIdAndUserId(11L, 7L).getLong("id"));
        // user 7 does not manage scheme 12
        assertNull(service.queryBySchmeIdAndUserId(12L, 7L));
    }
}
