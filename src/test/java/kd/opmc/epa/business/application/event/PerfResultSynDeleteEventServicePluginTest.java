/*
 * Checks that the delete-sync plugin removes the hrpi_perfresult rows whose number is listed in
 * the event's numberList. The variables value is itself a JSON string, hence the doubly escaped
 * quotes. Rows whose numbers are not listed stay.
 */
package kd.opmc.epa.business.application.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Run;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

class PerfResultSynDeleteEventServicePluginTest {

    @Test
    void mirroredRowsAreDeletedByTheNumbersOfTheEvent() throws Exception {
        Store.seedJson("{\"hrpi_perfresult\":[{\"id\":900,\"number\":\"PR1\"},{\"id\":901,\"number\":\"PR2\"},"
                + "{\"id\":902,\"number\":\"PR3\"}]}");

        // PR9 has no mirror row and is passed over
        Run.start("kd.opmc.epa.business.application.event.PerfResultSynDeleteEventServicePlugin",
                "{\"businesskeys\":[\"1\",\"3\"],\"variables\":\"{\\\"numberList\\\":[\\\"PR1\\\",\\\"PR3\\\",\\\"PR9\\\"]}\"}");

        // Of the three seeded rows only PR2 is not listed, so exactly one row remains.
        List<DynamicObject> left = Store.query("hrpi_perfresult", null);
        assertEquals(1, left.size());
        assertEquals("PR2", left.get(0).getString("number"));
    }
}
