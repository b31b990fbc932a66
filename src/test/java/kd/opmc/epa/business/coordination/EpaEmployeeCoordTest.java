/*
 * Runs the change-event service plugin for event 900, then the coordination task, and checks the
 * rule parameters they store. One parameter is made per change record of the event. It gets a fail
 * message when the record's change event is blacklisted for the epa_empcoordverifbill bill type.
 */
package kd.opmc.epa.business.coordination;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Run;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

class EpaEmployeeCoordTest {

    @Test
    void changeEventOnTheBlacklistIsRefusedWhenParamsAreSaved() throws Exception {
        Store.seedJson("{\"hbp_coordscene\":[{\"id\":1,\"number\":\"epa_empcoordination\","
                + "\"service\":\"kd.opmc.epa.business.coordination.EpaEmployeeCoordService\"}],"
                + "\"hrcs_chgeventblacklist\":[{\"id\":10,\"verifbilltype\":{\"id\":11,\"number\":\"epa_empcoordverifbill\"},\"chgevent\":{\"id\":42}},"
                + "{\"id\":12,\"verifbilltype\":{\"id\":13,\"number\":\"other_bill\"},\"chgevent\":{\"id\":43}}],"
                + "\"hpfs_chgrecord\":[{\"id\":20,\"eventid\":900,\"chgcategory\":{\"id\":30,\"chgevent\":{\"id\":42}}},"
                + "{\"id\":21,\"eventid\":900,\"chgcategory\":{\"id\":31,\"chgevent\":{\"id\":43}}},"
                + "{\"id\":22,\"eventid\":901,\"chgcategory\":{\"id\":32,\"chgevent\":{\"id\":42}}}]}");

        Run.start(EpaEmployeeCoordEventServicePlugin.class.getName(), "{\"eventId\":900}");
        Run.start(EpaEmployeeCoordTask.class.getName(), "{}");

        List<DynamicObject> params = Store.query("epa_empcoordruleparam", null);
        // Record 22 belongs to event 901, so only records 20 and 21 yield parameters, and record
        // 20's event 42 is the blacklisted one.
        assertEquals(2, params.size());
        assertEquals("unsupported chgevent for 42", params.get(0).getString("failmessage"));
        // event 43 is blacklisted only for another bill type
        assertEquals("", params.get(1).getString("failmessage"));
        // After the task the coordination pull row is expected in status "C".
        assertEquals("C", Store.query("hbp_coordpull", null).get(0).getString("status"));
    }
}
