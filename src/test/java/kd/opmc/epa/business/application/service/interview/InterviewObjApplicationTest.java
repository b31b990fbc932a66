/*
 * Checks how the audited evaluation result of a performance file within an activity becomes text.
 * The cases are the form-rounded score joined to the level text by a slash, the level alone when
 * no score is stored, and an empty string for a non-"C" status or a null file.
 */
package kd.opmc.epa.business.application.service.interview;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import host.Store;

class InterviewObjApplicationTest {

    @Test
    void theConfirmedResultIsShownAsScoreAndLevel() {
        // Activity 1 uses form 20 with numaccuracy 1, so the assertion expects 87.46 to appear as
        // 87.4, cut to one decimal rather than rounded up to 87.5.
        Store.seedJson("{\"epa_activity\":[{\"id\":1,\"assessform\":{\"id\":20}}],"
                + "\"epa_assessform\":[{\"id\":20,\"numaccuracy\":1,\"scaletype\":\"20\"}],"
                + "\"epa_performanceresult\":["
                + "{\"id\":1,\"perffile\":301,\"activity\":1,\"status\":\"C\",\"score\":87.46,\"assessleveltext\":\"A\"},"
                + "{\"id\":2,\"perffile\":302,\"activity\":1,\"status\":\"C\",\"assessleveltext\":\"B\"},"
                + "{\"id\":3,\"perffile\":303,\"activity\":1,\"status\":\"A\",\"score\":70,\"assessleveltext\":\"C\"}]}");
        InterviewObjApplication application = new InterviewObjApplication();

        assertEquals("87.4/A", application.getAuditedEvaResultByPerffileAndActivity(1L, 301L));
        assertEquals("B", application.getAuditedEvaResultByPerffileAndActivity(1L, 302L));
        // a result not yet confirmed, and a call without a file, show nothing
        assertEquals("", application.getAuditedEvaResultByPerffileAndActivity(1L, 303L));
        assertEquals("", application.getAuditedEvaResultByPerffileAndActivity(1L, null));
    }
}
