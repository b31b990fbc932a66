/*
 * Checks that the save-sync plugin copies the epa_performanceresult rows named by the event's
 * business keys into hrpi_perfresult. It matches them by number, updating an existing mirror row
 * or adding a new one.
 */
package kd.opmc.epa.business.application.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Run;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

class PerfResultSynSaveEventServicePluginTest {

    private static final String PLUGIN = "kd.opmc.epa.business.application.event.PerfResultSynSaveEventServicePlugin";

    @Test
    void savedResultsAreMirroredByNumber() throws Exception {
        // PR1 has a full file with employee, assignment and position relation plus a score, and
        // already has mirror row 900 with score 10. PR2 has only an employee and no score.
        Store.seedJson("{\"epa_performanceresult\":["
                + "{\"id\":1,\"number\":\"PR1\",\"perffilev\":{\"id\":201,\"employee\":{\"id\":7},\"assignment\":{\"id\":17},\"empposrel\":{\"id\":27}},"
                + "\"period\":\"Q1\",\"assessperiod\":\"2024Q1\",\"score\":88.5,\"perflevel\":{\"id\":40},\"assesslevel\":\"1\"},"
                + "{\"id\":2,\"number\":\"PR2\",\"perffilev\":{\"id\":202,\"employee\":{\"id\":8}},\"assessperiod\":\"2024Q1\",\"assesslevel\":\"2\"}],"
                + "\"hrpi_perfresult\":[{\"id\":900,\"number\":\"PR1\",\"score\":10}]}");

        // an event with no business keys changes nothing
        Run.start(PLUGIN, "{\"businesskeys\":[],\"variables\":\"\"}");
        assertEquals(1, Store.query("hrpi_perfresult", null).size());

        // The keys 1 and 2 are the ids of the two seeded results.
        Run.start(PLUGIN, "{\"businesskeys\":[\"1\",\"2\"],\"variables\":\"\"}");
        List<DynamicObject> mirror = Store.query("hrpi_perfresult", null);
        // Two rows, not three: PR1 reuses its row and only PR2 is added.
        assertEquals(2, mirror.size());
        // PR1 updates the row it already had
        assertEquals(900L, mirror.get(0).getLong("id"));
        // The old score 10 is overwritten by 88.5.
        assertEquals(new BigDecimal("88.5"), mirror.get(0).getBigDecimal("score"));
        // Employee 7 and position relation 27 are taken through the result's file (perffilev), not
        // from the result itself.
        assertEquals(7L, mirror.get(0).getLong("employee_id"));
        assertEquals(27L, mirror.get(0).getLong("empposrel_id"));
        // PR2 has no score: zero, flagged as missing
        assertEquals("PR2", mirror.get(1).getString("number"));
        // compareTo is used because BigDecimal.equals also compares scale, so a stored 0.00 would
        // not equal ZERO.
        assertEquals(0, BigDecimal.ZERO.compareTo(mirror.get(1).getBigDecimal("score")));
        assertTrue(mirror.get(1).getBoolean("fsopisnull"));
    }
}
