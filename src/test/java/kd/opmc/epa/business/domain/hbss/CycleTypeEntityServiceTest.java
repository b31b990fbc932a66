/*
 * Checks the cycle-type lookups against a seeded store: a cycle type is found by its number, and
 * another is found by the pair of performance file and activity it carries.
 */
package kd.opmc.epa.business.domain.hbss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.opmc.epa.business.domain.hbss.entityservice.CycleTypeEntityService;

class CycleTypeEntityServiceTest {

    @Test
    void cycleTypesAreFoundByNumberAndByFileAndActivity() {
        // Only id 4 carries number Q, file 8 and activity 9, so both found lookups must land on
        // it; id 3 is there so that returning the first row cannot pass.
        Store.seedJson("{\"hbss_cycletype\":[{\"id\":3,\"number\":\"Y\"},{\"id\":4,\"number\":\"Q\",\"perffile\":8,\"activity\":9}]}");
        CycleTypeEntityService service = CycleTypeEntityService.getInstance();
        assertEquals(4L, service.getIdByNumber("Q").getLong("id"));
        // No seeded row has number M, so the lookup answers null rather than an empty object.
        assertNull(service.getIdByNumber("M"));
        assertEquals(4L, service.queryByPerfIdAndActivityId(8L, 9L).getLong("id"));
        // an empty id answers an empty object without a query
        assertNull(service.queryByPerfIdAndActivityId(0L, 9L).getPkValue());
    }
}
