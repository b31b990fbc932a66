/*
 * Checks the activity service end to end against an in-memory store seeded with a code rule, an
 * execute scheme, two workflows, an assessment form with its score system, a tip and two summary
 * records. The single test runs in a fixed order: it reserves numbers, builds and saves two
 * activities, then runs lookups that only work once those rows exist, and deletes last. Activity
 * 100 is linked to everything, while activity 101 carries only an id and a number, so each lookup
 * is tried on both a full and a bare row.
 */
package kd.opmc.epa.business.application.service.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

class AssessActivityApplicationServiceTest {

    @Test
    void activitiesAreNumberedSavedLookedUpAndDeleted() {
        // The $refs entry names epa_assessform as the entity behind the assessform field, which is
        // the form that activity 100's score-calculation and score-system lookups reach below.
        Store.seedJson("{\"$refs\":{\"assessform\":\"epa_assessform\"},\"bos_coderule\":[{\"id\":1,\"entity\":\"epa_activity\",\"prefix\":\"A-\",\"seq\":4}],"
                + "\"epa_executescheme\":[{\"id\":10,\"name\":\"Plan\",\"perfworkflow\":{\"id\":21}}],"
                + "\"epa_perfworkflow\":[{\"id\":20,\"number\":\"own\"},{\"id\":21,\"number\":\"plan\"}],"
                + "\"epa_assessform\":[{\"id\":40,\"scorecalcway\":\"20\",\"scoresystem\":{\"id\":7}}],"
                + "\"pbs_scoresystem\":[{\"id\":7,\"maxscore\":100}],"
                + "\"hrcs_tip\":[{\"id\":2,\"formid\":\"epa_activity\",\"key\":\"end\",\"content\":\"Objects in progress\"}],"
                + "\"epa_actevalobjrecord\":[{\"id\":3,\"activity\":100,\"assessnode\":5,\"actevalobj\":60},"
                + "{\"id\":4,\"activity\":101,\"assessnode\":5,\"actevalobj\":61}],"
                + "\"epa_actevalobj\":[{\"id\":60,\"assessstaus\":\"30\"},{\"id\":61,\"assessstaus\":\"40\"}]}");
        AssessActivityApplicationService service = AssessActivityApplicationService.getInstance();
        // The code rule for epa_activity stands at seq 4 with prefix A-, so two numbers continue
        // at 5 and 6, padded to four digits: A-0005 and A-0006.
        String[] numbers = service.getBatchNumber(2);
        assertEquals("[A-0005, A-0006]", Arrays.toString(numbers));
        DynamicObject own = service.genEmptyAssessActivityDynObj();
        own.set("id", 100L);
        own.set("number", numbers[0]);
        // The activity's own workflow 20 ("own") differs from scheme 10's workflow 21 ("plan"),
        // and queryPerfWorkFlow is expected to return "own".
        own.set("perfworkflow", 20L);
        own.set("executescheme", 10L);
        own.set("assessform", 40L);
        DynamicObject fromPlan = service.genEmptyAssessActivityDynObj();
        fromPlan.set("id", 101L);
        fromPlan.set("number", numbers[1]);
        // Both rows are saved in one call, and queryByIds then has to find both of them.
        service.saveActivity(new DynamicObject[]{own, fromPlan});
        assertEquals(2, service.queryByIds(Arrays.asList(100L, 101L)).length);

        assertEquals("own", service.queryPerfWorkFlow(100L).getString("number"));
        assertEquals("Plan", service.queryExecuteSchemeById(100L).getString("name"));
        // activity 101 has neither a plan nor a form
        assertNull(service.queryExecuteSchemeById(101L));
        assertEquals("20", service.queryAssFormatByActId(100L));
        // An activity without a form yields an empty string here, not null.
        assertEquals("", service.queryAssFormatByActId(101L));
        assertEquals(100, service.queryScoreSystemByActId(100L).getInt("maxscore"));
        // a summary record counts only while its object has not exited
        assertTrue(service.checkSumRecord(100L));
        assertFalse(service.checkSumRecord(101L));
        // The tip is found by form id "epa_activity" and key "end", and its content is returned.
        assertEquals("Objects in progress", service.getTips("epa_activity", "end", own));

        service.deleteActivity(Collections.singletonList(101L));
        // Deleting 101 leaves only activity 100 in the store.
        assertEquals(1, Store.query("epa_activity", null).size());
    }
}
