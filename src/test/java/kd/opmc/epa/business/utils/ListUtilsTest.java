/*
 * Checks doStartConfirm, which runs a check on each object, applies an update to the objects that
 * pass and then starts their confirmation, returning error texts keyed by object id. With no
 * confirmation workflow, each passing object's employee user is sent a message, and an object
 * whose user is disabled fails. Once an enabled workflow definition exists for
 * epa_actevalobj_confirm, the passing objects are submitted to it instead.
 */
package kd.opmc.epa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

class ListUtilsTest {

    /**
     * Three objects sit at node 1 of activity 1. Objects 1 and 3 are in status "10" and object 2
     * in "30". Object 3's employee maps to user 13, who is disabled.
     */
    private static final String OBJECTS = "\"epa_activity\":[{\"id\":1,\"perfworkflow\":{\"id\":3}}],"
            + "\"epa_perfworkflow\":[{\"id\":3,\"entryentity\":[{\"id\":31,\"isshow\":true},{\"id\":32,\"isshow\":true}]}],"
            + "\"hrpi_employee\":[{\"id\":71,\"user\":{\"id\":11}},{\"id\":72,\"user\":{\"id\":12}},{\"id\":73,\"user\":{\"id\":13}}],"
            + "\"bos_user\":[{\"id\":11},{\"id\":12},{\"id\":13,\"enable\":false}],"
            + "\"epa_actevalobj\":[{\"id\":1,\"activity\":{\"id\":1},\"employee\":{\"id\":71},\"nodeindex\":1,\"nodestatus\":\"10\"},"
            + "{\"id\":2,\"activity\":{\"id\":1},\"employee\":{\"id\":72},\"nodeindex\":1,\"nodestatus\":\"30\"},"
            + "{\"id\":3,\"activity\":{\"id\":1},\"employee\":{\"id\":73},\"nodeindex\":1,\"nodestatus\":\"10\"}]";

    /**
     * The updater sets fsop to 88 and cflop to "A", and moves the object to TO_BE_CONFIRMED.
     */
    private static Map<Long, String> start() {
        // the screen's check: an object already confirmed cannot be started again
        return ListUtils.doStartConfirm(Store.query("epa_actevalobj", null).toArray(new DynamicObject[0]),
                obj -> "30".equals(obj.getString("nodestatus")) ? "confirmed" : null,
                obj -> ListUtils.updateEvalObj(obj, new BigDecimal("88"), "A", AssessNodeStatusEnum.TO_BE_CONFIRMED));
    }

    @Test
    void confirmationStartsByMessageOrByWorkflow() {
        // no workflow: each employee's user gets a message; a disabled user's object fails
        Store.seedJson("{" + OBJECTS + "}");
        Map<Long, String> errors = start();
        // Object 2 fails the confirmed check and object 3 the disabled-user check, so only object
        // 1 is started.
        assertEquals(2, errors.size());
        assertEquals("confirmed", errors.get(2L));
        assertEquals("员工的系统账号已禁用。", errors.get(3L));
        DynamicObject saved = Store.get("epa_actevalobj", 1L);
        assertEquals(new BigDecimal("88"), saved.getBigDecimal("fsop"));
        assertEquals("A", saved.getString("cflop"));
        // Object 1 is saved with its new values and one record row, and a single message goes to
        // user 11.
        assertEquals(1, Store.query("epa_actevalobjrecord", null).size());
        assertEquals(11L, Store.query("pbs_msgsend", null).get(0).getLong("user"));
        assertEquals(1, Store.query("pbs_msgsend", null).size());

        // an enabled confirmation workflow: the passing objects are submitted to it
        Store.seedJson("{\"$tables\":{\"epa_actevalobj_confirm\":\"epa_actevalobj\"},"
                + "\"wf_procdef\":[{\"id\":900,\"entitynumber\":\"epa_actevalobj_confirm\"}]," + OBJECTS + "}");
        // $tables maps epa_actevalobj_confirm onto epa_actevalobj. With the workflow in place,
        // only object 2 fails, so object 3's disabled user no longer blocks it.
        assertEquals(1, start().size());
        DynamicObject submit = Store.query("bos_operationlog", null).get(0);
        assertEquals("submit", submit.getString("opkey"));
        // One submit operation covers ids 1 and 3 together.
        assertEquals(Arrays.asList(1L, 3L), submit.get("pkids"));
    }
}
