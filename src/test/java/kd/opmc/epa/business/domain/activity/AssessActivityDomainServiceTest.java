/*
 * Exercises the activity domain service over seeded tables. It generates an activity from an
 * execute plan with its own copies of workflow, form and permission, and checks, ends and finishes
 * activities. It files completed evaluation objects as performance results, and finds, deletes and
 * validates assessment tables and score intervals. PLAN_DATA has no outer braces, so a test wraps
 * it before seeding and can join it with other tables.
 */
package kd.opmc.epa.business.domain.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;

public class AssessActivityDomainServiceTest {

    /** Two plans of an active scheme and one of a stopped one, with the workflow, form and permission they copy. */
    public static final String PLAN_DATA = "\"epa_scheme\":[{\"id\":1,\"name\":\"Sales scheme\",\"schstatus\":\"10\"},"
            + "{\"id\":2,\"name\":\"Old scheme\",\"schstatus\":\"20\"}],"
            + "\"pbs_timetag\":[{\"id\":30,\"name\":\"Y\",\"number\":\"Y\"},{\"id\":31,\"name\":\"H1\",\"number\":\"H1\"}],"
            + "\"epa_executescheme\":["
            + "{\"id\":10,\"name\":\"Year plan\",\"scheme\":{\"id\":1},\"timetag\":{\"id\":30,\"name\":\"Y\"},"
            + "\"perfworkflow\":{\"id\":20},\"assessform\":{\"id\":40},\"assessscope\":{\"id\":70,\"name\":\"Sales\"}},"
            + "{\"id\":11,\"name\":\"Half plan\",\"scheme\":{\"id\":1},\"timetag\":{\"id\":31,\"name\":\"H1\"},"
            + "\"perfworkflow\":{\"id\":20},\"assessform\":{\"id\":40},\"assessscope\":{\"id\":71,\"name\":\"Service\"}},"
            + "{\"id\":12,\"name\":\"Stopped plan\",\"scheme\":{\"id\":2},\"timetag\":{\"id\":30,\"name\":\"Y\"},"
            + "\"perfworkflow\":{\"id\":20},\"assessform\":{\"id\":40},\"assessscope\":{\"id\":70,\"name\":\"Sales\"}}],"
            + "\"bos_coderule\":[{\"id\":3,\"entity\":\"epa_activity\",\"prefix\":\"ACT\",\"seq\":0}],"
            + "\"epa_assessgroup\":[{\"id\":80,\"objectscope\":70},{\"id\":81,\"objectscope\":70},{\"id\":82,\"objectscope\":71}],"
            + "\"epa_processpermsetting\":[{\"id\":85,\"excutescheme\":10,\"createtime\":\"2024-01-01\"}],"
            + "\"epa_perfworkflow\":[{\"id\":20,\"number\":\"WF\",\"entryentity\":[{\"node\":{\"id\":1},\"isshow\":true},"
            + "{\"node\":{\"id\":4},\"isshow\":true},{\"node\":{\"id\":6},\"isshow\":false}],"
            + "\"flowentry\":[{\"id\":21,\"passnode\":4,\"flowid\":200,\"isenable\":true},"
            + "{\"id\":22,\"passnode\":6,\"flowid\":201,\"isenable\":true},{\"id\":23,\"passnode\":1,\"flowid\":202,\"isenable\":false}]}],"
            + "\"pbs_workflow\":[{\"id\":200,\"publishstatus\":\"20\",\"entryentity\":[{\"id\":210,\"flowdefproc\":300},{\"id\":212,\"flowdefproc\":302}]},"
            + "{\"id\":201,\"publishstatus\":\"20\",\"entryentity\":[{\"id\":211,\"flowdefproc\":301}]}],"
            + "\"pbs_flowdefproc\":[{\"id\":300,\"nodeentry\":[{\"id\":3001,\"nodename\":\"eval\"},{\"id\":3002,\"nodename\":\"audit\"}]},"
            + "{\"id\":301,\"nodeentry\":[{\"id\":3011,\"nodename\":\"calib\"}]},{\"id\":302}],"
            + "\"epa_assessform\":[{\"id\":40,\"number\":\"F\",\"sumconf\":600,\"empinfoconf\":500,"
            + "\"areaconfentry\":[{\"areareg\":{\"id\":2,\"number\":\"epa_normindctrarea\"},\"areaconf\":4000000400}]}],"
            + "\"epa_normalconf\":[{\"id\":4000000400,\"areacustname\":\"Goals\"}],"
            + "\"epa_sumconf\":[{\"id\":600,\"entryentity\":[{\"areafield\":{\"id\":1006}},{\"areafield\":{\"id\":1539882034862772224}}]}],"
            + "\"epa_empinfoconf\":[{\"id\":500}],"
            + "\"epa_dynamicpermission\":[{\"id\":90,\"excutescheme\":10,\"perfworkflow\":20,\"bindtype\":\"1\",\"createtime\":\"2024-01-01\","
            + "\"perconfigentry\":[{\"passnodeid\":4,\"flowvid\":200,\"flowdefnodeid\":3002,"
            + "\"mainconfiguration\":\"{\\\"areapageInsId\\\":4000000400,\\\"areapageId\\\":2}\"},"
            + "{\"passnodeid\":4,\"flowvid\":202,\"flowdefnodeid\":3021,\"mainconfiguration\":\"{\\\"scoreContentId\\\":1}\"},"
            + "{\"passnodeid\":8,\"mainconfiguration\":\"{\\\"areapageInsId\\\":600,\\\"areapageId\\\":5}\"}]},"
            + "{\"id\":91,\"excutescheme\":11,\"perfworkflow\":20,\"bindtype\":\"1\",\"createtime\":\"2024-01-01\",\"perconfigentry\":[]}]";

    /**
     * Parses a yyyy-MM-dd text in the default time zone; a malformed text throws ParseException,
     * which the calling tests declare.
     */
    private static Date day(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    @Test
    void activitiesAreGeneratedOncePerPlanAndYear() throws Exception {
        Store.seedJson("{" + PLAN_DATA + "}");
        AssessActivityDomainService service = AssessActivityDomainService.getInstance();
        Date year = day("2024-01-01");
        // Plan 10 covers all of 2024 and plan 11 its first half. Each call is the first activity
        // of its plan in that year, so both succeed.
        assertEquals(true, service.genAssessActivity(year, day("2024-01-01"), day("2024-12-31"), 10L).get("success"));
        assertEquals(true, service.genAssessActivity(year, day("2024-01-01"), day("2024-06-30"), 11L).get("success"));

        List<DynamicObject> activities = Store.query("epa_activity", null);
        assertEquals(2, activities.size());
        DynamicObject first = activities.get(0);
        // Expected values: ACT0001 from the ACT code rule starting at seq 0, period 2024Y from the
        // year plus time tag Y, and a name made of that period, scope name Sales and a fixed
        // Chinese suffix.
        assertEquals("ACT0001 2024Y 2024YSales考核活动", first.getString("number") + " " + first.getString("period")
                + " " + first.getString("name"));
        assertEquals(1L, first.getLong("scheme"));
        // Row 85 is the epa_processpermsetting whose excutescheme is plan 10.
        assertEquals(85L, first.getLong("processpermsetting"));
        // Scope 70 has groups 80 and 81, so plan 10's activity gets two group entries, while plan
        // 11's scope 71 gives only group 82.
        assertEquals(2, first.getDynamicObjectCollection("assgroupentry").size());
        assertEquals(82L, activities.get(1).getDynamicObjectCollection("assgroupentry").get(0).getLong("assgroup"));
        // each activity points at its own copies of workflow, form and permission, the flow with both its definitions
        assertTrue(first.getLong("perfworkflow") != 20L && first.getLong("assessform") != 40L);
        // Three definitions are seeded, plus two for each of the two activities. Workflow 200, the
        // enabled flow on shown node 4, is the one listing two definitions, 300 and 302.
        assertEquals(3 + 2 * 2, Store.query("pbs_flowdefproc", null).size());
        // The copy of permission 90 is expected with bindtype "2", where the source row has "1".
        assertEquals("2", Store.get("epa_dynamicpermission", first.get("dynamicpermission")).getString("bindtype"));

        // the same plan again in the same year, a stopped scheme, and a start after the end
        Map<String, Object> again = service.genAssessActivity(year, day("2024-01-01"), day("2024-12-31"), 10L);
        // A second activity for plan 10 in 2024 is refused with errorCode "failed" and a message
        // naming the plan.
        assertEquals("failed", again.get("errorCode"));
        assertTrue(again.get("data").toString().contains("Year plan"));
        // Plan 12 belongs to scheme 2, seeded with schstatus "20", and the refusal names that
        // scheme.
        assertTrue(service.genAssessActivity(year, day("2024-01-01"), day("2024-12-31"), 12L).get("data").toString()
                .contains("Old scheme"));
        assertEquals(false, service.genAssessActivity(year, day("2024-12-31"), day("2024-01-01"), 11L).get("success"));
        // None of the three refused calls adds an activity, so the count stays at the two made
        // above.
        assertEquals(2, Store.query("epa_activity", null).size());
    }

    @Test
    void activitiesEndOnlyWhenNothingIsInProgressAndFinishTogether() {
        Store.seedJson("{\"epa_activity\":[{\"id\":50,\"activitystatus\":\"20\"},{\"id\":51,\"activitystatus\":\"20\"},"
                + "{\"id\":52,\"activitystatus\":\"20\"}],"
                + "\"epa_actevalobj\":[{\"id\":60,\"activity\":50,\"assessstaus\":\"30\"},"
                + "{\"id\":61,\"activity\":51,\"assessstaus\":\"20\"}]}");
        AssessActivityDomainService service = AssessActivityDomainService.getInstance();
        // activity 51 still has an object in progress
        assertEquals(false, service.checkEndAssessStatus(50L));
        assertEquals(true, service.checkEndAssessStatus(51L));
        // endActivity for one id and finishActivity for a list both leave activitystatus "30" and
        // an end date. Activity 52, with no objects at all, is finished the same way.
        service.endActivity(50L);
        service.finishActivity(java.util.Arrays.asList(51L, 52L));
        for (DynamicObject activity : Store.query("epa_activity", null)) {
            assertEquals("30", activity.getString("activitystatus"));
            assertTrue(activity.getDate("enddate") != null);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void completedObjectsAreFiledOnceAsPerformanceResults() {
        Store.seedJson("{\"epa_activity\":[{\"id\":50,\"scheme\":{\"id\":1,\"cycletype\":{\"id\":3}},\"period\":\"2024Y\","
                + "\"year\":\"2024-01-01\",\"assessform\":{\"id\":40},\"perfworkflow\":{\"id\":20}},"
                + "{\"id\":51,\"scheme\":{\"id\":1,\"cycletype\":{\"id\":3}},\"period\":\"2024Y\","
                + "\"year\":\"2024-01-01\",\"assessform\":{\"id\":40},\"perfworkflow\":{\"id\":20}}],"
                + "\"epa_assessform\":[{\"id\":40,\"numaccuracy\":\"2\",\"scoresystem\":{\"id\":7},\"sumperflevel\":{\"id\":8}}],"
                + "\"epa_perfworkflow\":[{\"id\":20,\"entryentity\":[{\"node\":{\"id\":4},\"isshow\":true}]}],"
                + "\"pbs_perflevel\":[{\"id\":8,\"entryentity\":[{\"levelname\":\"A\"},{\"levelname\":\"B\"}]}],"
                + "\"pmd_perffile\":[{\"id\":501},{\"id\":601},{\"id\":701}],"
                + "\"bos_coderule\":[{\"id\":2,\"entity\":\"epa_performanceresult\",\"prefix\":\"PR\",\"seq\":0}],"
                + "\"epa_actevalobj\":["
                + "{\"id\":60,\"activity\":{\"id\":50},\"assessstaus\":\"30\",\"iscurperiod\":true,\"fsop\":88.5,\"flop\":\"2\","
                + "\"floplevel\":{\"id\":8},\"perffile\":{\"id\":5},\"perffilev\":{\"id\":501,\"employee\":{\"name\":\"Ann\"}}},"
                + "{\"id\":61,\"activity\":{\"id\":50},\"assessstaus\":\"30\",\"iscurperiod\":true,\"fsop\":70,\"flop\":\"1\","
                + "\"floplevel\":{\"id\":8},\"perffile\":{\"id\":6},\"perffilev\":{\"id\":601,\"employee\":{\"name\":\"Bob\"}}},"
                + "{\"id\":62,\"activity\":{\"id\":50},\"assessstaus\":\"20\"},"
                + "{\"id\":63,\"activity\":{\"id\":50},\"assessstaus\":\"30\",\"ressyncstatus\":\"20\"},"
                + "{\"id\":64,\"activity\":{\"id\":51},\"assessstaus\":\"30\",\"iscurperiod\":true,\"fsop\":75,\"flop\":\"1\","
                + "\"floplevel\":{\"id\":8},\"perffile\":{\"id\":7},\"perffilev\":{\"id\":701,\"employee\":{\"name\":\"Cid\"}}}]}");
        // Only ids 60 to 63 of activity 50 are passed; object 64 belongs to activity 51 and waits
        // for the later call.
        Map<String, Object> result = AssessActivityDomainService.getInstance()
                .fileActivity(java.util.Arrays.asList(60L, 61L, 62L, 63L), 50L);

        // the object still in progress and the one filed before are reported, the other two are filed
        assertEquals(false, result.get("success"));
        // The data list holds one map per refused object, keyed by its id: 62 has assessstaus "20"
        // and 63 already has ressyncstatus "20".
        assertEquals("[[62], [63]]", ((List<Map<?, ?>>) result.get("data")).stream().map(Map::keySet)
                .collect(java.util.stream.Collectors.toList()).toString());
        List<DynamicObject> results = Store.query("epa_performanceresult", null);
        assertEquals(2, results.size());
        DynamicObject ann = results.get(0);
        // Worked values for object 60: PR0001 from the PR code rule at seq 0, name Ann from the
        // version's employee, and score 88.5 from fsop. Level 2 comes from flop, period 2024Y from
        // the activity, and cycle type 3 from the scheme.
        assertEquals("PR0001 Ann 88.5 2 2024Y Y 3", ann.getString("number") + " " + ann.getString("name") + " "
                + ann.getBigDecimal("score") + " " + ann.getString("assesslevel") + " " + ann.getString("assessperiod")
                + " " + ann.getString("period") + " " + ann.getLong("cycletype_id"));
        // flop "2" is read as a position in perflevel 8, so the second levelname, B, becomes the
        // level text.
        assertEquals("B", ((Map<?, ?>) ann.get("assessleveltext")).values().iterator().next());
        // A filed object is marked with ressyncstatus "20", while the refused in-progress object
        // 62 keeps none.
        assertEquals("20", Store.get("epa_actevalobj", 61L).getString("ressyncstatus"));
        assertEquals(null, Store.get("epa_actevalobj", 62L).getString("ressyncstatus"));

        // filing a whole activity files its completed objects
        AssessActivityDomainService.getInstance().fileActivity(51L);
        // The single-id overload files object 64 and adds a third result, named Cid after its
        // version's employee.
        assertEquals("20", Store.get("epa_actevalobj", 64L).getString("ressyncstatus"));
        assertEquals("Cid", Store.query("epa_performanceresult", null).get(2).getString("name"));
    }

    @Test
    void assessTablesAreFoundAndDeletedByAreaKindAndCheckedForRepeatsAndIntervals() {
        Store.seedJson("{\"epa_genareainstance\":[{\"id\":101,\"areascore\":60},{\"id\":102,\"areascore\":40}],"
                + "\"epa_addsubareains\":[{\"id\":201}],\"epa_attachareains\":[{\"id\":301}],\"epa_customareag\":[{\"id\":401}],"
                + "\"epa_genareaindreq\":[{\"id\":501,\"instanceid\":102,\"indicatortype\":{\"id\":9}}],"
                + "\"hbss_scoreinterval\":[{\"id\":601,\"minvalue\":0,\"maxvalue\":100},{\"id\":602,\"minvalue\":0,\"maxvalue\":120},"
                + "{\"id\":603,\"minvalue\":-5,\"maxvalue\":50}],"
                + "\"pbs_scoresystem\":[{\"id\":7,\"minscore\":0,\"maxscore\":100}]}");
        AssessActivityDomainService service = AssessActivityDomainService.getInstance();
        // The first argument selects the table by area kind. Kind 2 reads epa_genareainstance, 3
        // reads epa_addsubareains and 6 reads epa_customareag, while 0 matches none and returns an
        // empty array.
        assertEquals(2, service.queryAreaAssessTable(2L, java.util.Arrays.asList(101L, 102L)).length);
        assertEquals(1, service.queryAreaAssessTable(3L, java.util.Collections.singletonList(201L)).length);
        assertEquals(1, service.queryAreaAssessTable(6L, java.util.Collections.singletonList(401L)).length);
        assertEquals(0, service.queryAreaAssessTable(0L, java.util.Collections.singletonList(101L)).length);

        // Expected counts: instance 101 is gone and 102 stays, kind 4 empties epa_attachareains,
        // and epa_customareag keeps row 401.
        service.deleteAssessTable(ref(2L), 101L);
        service.deleteAssessTable(ref(4L), 301L);
        // custom area tables are not deleted this way
        service.deleteAssessTable(ref(6L), 401L);
        assertEquals("1 0 1", Store.query("epa_genareainstance", null).size() + " "
                + Store.query("epa_attachareains", null).size() + " " + Store.query("epa_customareag", null).size());

        // an indicator type already required in the table is refused, another one is not
        DynamicObject kpi = ref(9L);
        kpi.set("name", "KPI");
        // Table 102 already has an epa_genareaindreq row with indicatortype 9, so type 9 gets a
        // non-null message and type 10 gets null.
        assertTrue(service.validateAssessTableIndicatorReq(102L, kpi) != null);
        assertEquals(null, service.validateAssessTableIndicatorReq(102L, ref(10L)));

        // For a sum of 100, interval 601 (0 to 100) is accepted and 602 (0 to 120) is refused; a
        // null sum against 603 is refused as well.
        assertTrue(service.isInterValValidOfSUM(new java.math.BigDecimal("100"), 601L));
        assertEquals(false, service.isInterValValidOfSUM(new java.math.BigDecimal("100"), 602L));
        assertEquals(false, service.isInterValValidOfSUM(null, 603L));
        // Against score system 7, spanning 0 to 100, interval 601 fits and 602, whose maximum is
        // 120, does not.
        assertTrue(service.isInterValValidOfWeight(601L, 7L));
        assertEquals(false, service.isInterValValidOfWeight(602L, 7L));
    }

    /**
     * Builds a bare row holding only an id, passed to the service as an area kind or indicator
     * type reference.
     */
    private static DynamicObject ref(long id) {
        DynamicObject row = new DynamicObject();
        row.set("id", id);
        return row;
    }
}
