/*
 * Checks the calibration group services against rows seeded into the store. The first test counts
 * the groups, members and ungrouped objects of calibration activity 1. The second reads the latest
 * calibration result of each evaluation object, the planned and actual level distribution of each
 * group, and score-to-level conversion under distribution rule 70. Each test calls Store.seedJson
 * before taking the service singletons, and every assertion reads the seeded rows. The three
 * string builders at the end produce group-object and record rows so that the seeds stay short.
 */
package kd.opmc.epa.business.domain.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.opmc.epa.business.domain.calibration.entity.CalibNorDisRuleColValBO;
import kd.opmc.epa.business.domain.calibration.entity.EvalObjCalibrateDataBO;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupConformToEnum;
import kd.opmc.epa.business.domain.calibration.service.CalibActObjDomainService;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupDomainService;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupObjDomainService;
import kd.opmc.epa.business.domain.calibration.service.helper.CalibGroupNordisRuleHelper;

class CalibGroupObjDomainServiceTest {

    /**
     * An object whose status is 90 still counts in the plain group count. It drops out of the
     * "without quit" and "exclude del" counts and out of the activity object count.
     */
    @Test
    void groupsAndTheirMembersAreListedAndCounted() {
        // Object 31 sits in groups 21 and 22, 32 in 21, returned object 33 still has a row in 21;
        // 34 has no row and 35 a row whose group is 0, so neither is in a group.
        Store.seedJson("{\"$refs\":{\"calibactobj\":\"epa_calibactobj\",\"calibgroup\":\"epa_calibgroup\"},"
                + "\"$meta\":{\"epa_calibgroup\":{\"properties\":{\"datastatus\":{\"type\":\"combo\","
                + "\"items\":{\"10\":\"待校准\",\"20\":\"校准中\",\"30\":\"已完成\"}}}}},"
                + "\"epa_calibgroup\":[{\"id\":21,\"calibactivity\":1,\"name\":\"G1\",\"datastatus\":\"10\"},"
                + "{\"id\":22,\"calibactivity\":1,\"name\":\"G2\",\"datastatus\":\"20\"}],"
                + "\"epa_calibactobj\":[{\"id\":31,\"calibactivity\":1,\"actevalobj\":41,\"status\":\"10\"},"
                + "{\"id\":32,\"calibactivity\":1,\"actevalobj\":42,\"status\":\"10\"},"
                + "{\"id\":33,\"calibactivity\":1,\"actevalobj\":43,\"status\":\"90\"},"
                + "{\"id\":34,\"calibactivity\":1,\"actevalobj\":44,\"status\":\"10\"},"
                + "{\"id\":35,\"calibactivity\":1,\"actevalobj\":45,\"status\":\"10\"}],"
                + "\"epa_calibgroupobj\":[" + member(51, 21, 31, 41) + "," + member(52, 22, 31, 41) + ","
                + member(53, 21, 32, 42) + "," + member(54, 21, 33, 43) + "," + member(55, 0, 35, 45) + "]}");
        CalibGroupObjDomainService members = CalibGroupObjDomainService.getInstance();

        // Both seeded groups belong to activity 1, so the lookup returns two.
        assertEquals(2, CalibGroupDomainService.getInstance().queryGroupByCalibActivityId(1L).length);
        // The ids passed are calibration-object ids, yet the result is keyed by each one's
        // evaluation object (31 maps to 41, 32 to 42). Each group name is followed by its status
        // label from the combo items in full-width brackets, and several groups are joined with
        // ";".
        Map<Long, String> names = members.getCaliObjGroupNames(Arrays.asList(31L, 32L), 1L, null);
        assertEquals("G1（待校准）;G2（校准中）", names.get(41L));
        assertEquals("G1（待校准）", names.get(42L));
        // Group 21 holds rows 51, 53 and 54, so the plain count is 3. The next two counts leave
        // out object 33, whose status is 90, giving 2 for group 21 and 1 for group 22.
        assertEquals(3, members.getObjCountByGroup(21L));
        assertEquals(2, members.getObjCountWithoutQuit(21L));
        assertEquals("{21=2, 22=1}", members.countGroupObjExcludeDel(Arrays.asList(21L, 22L)).toString());
        // The remaining members of group 21 carry employees 941 and 942, so the list has two
        // entries.
        assertEquals(2, members.queryEmployeeCountByGroupid(Arrays.asList(21L, 22L)).get(21L).size());

        CalibActObjDomainService objects = CalibActObjDomainService.getInstance();
        // Five objects are seeded, and leaving out the status-90 object 33 gives 4. Of those four,
        // 34 (no row) and 35 (group 0) are outside any group, hence 2.
        assertEquals(4, objects.countCalibActivityObj(1L));
        assertEquals(2, objects.countObjNotInGroup(1L));
    }

    @Test
    void latestResultsConformityAndLevelsByRule() {
        // Rule 70: A at most 20 %, B 30-60 %, C without limit; scores of 90 and up are A, 60 up
        // to 90 B, below 60 C. Group 21 (rule 70, process 501 finished) rated its 5 people in
        // task 91 as A, A, B, B, C; group 22 has no rule; group 23's process (503) runs on.
        Store.seedJson("{\"$refs\":{\"calibgroup\":\"epa_calibgroup\",\"ruproc\":\"pbs_flowruproc\","
                + "\"calibactobj\":\"epa_calibactobj\",\"calibgroupobj\":\"epa_calibgroupobj\","
                + "\"flowrunode\":\"pbs_flowrunode\",\"nordisrule\":\"pbs_nordisrule\"},"
                + "\"pbs_perflevel\":[{\"id\":80,\"entryentity\":[{\"id\":81,\"levelname\":\"A\",\"seq\":1},"
                + "{\"id\":82,\"levelname\":\"B\",\"seq\":2},{\"id\":83,\"levelname\":\"C\",\"seq\":3}]}],"
                + "\"pbs_nordisrule\":[{\"id\":70,\"indperflevel\":{\"id\":80},\"orgperfentry\":[{\"ratioruleentry\":["
                + "{\"id\":701,\"exptype\":\"0\",\"opetwo\":\"1\",\"mulscorelevels\":[{\"fbasedataid\":{\"id\":81,\"name\":\"A\"}}]},"
                + "{\"id\":702,\"exptype\":\"2\",\"opeone\":\"1\",\"opetwo\":\"1\",\"mulscorelevels\":[{\"fbasedataid\":{\"id\":82,\"name\":\"B\"}}]},"
                + "{\"id\":703,\"exptype\":\"1\",\"mulscorelevels\":[{\"fbasedataid\":{\"id\":83,\"name\":\"C\"}}]}],"
                + "\"levelconvertentry\":[{\"scoreminoperation\":\"20\",\"minscore\":90,\"scorelevelid\":{\"id\":81,\"name\":\"A\"}},"
                + "{\"scoreminoperation\":\"20\",\"minscore\":60,\"scoremaxoperation\":\"10\",\"maxscore\":90,"
                + "\"scorelevelid\":{\"id\":82,\"name\":\"B\"}},"
                + "{\"scoremaxoperation\":\"10\",\"maxscore\":60,\"scorelevelid\":{\"id\":83,\"name\":\"C\"}}]}]}],"
                + "\"epa_calibgroup\":[{\"id\":21,\"name\":\"G1\",\"ruproc\":501,\"perflevel\":{\"id\":80},"
                + "\"nordisrule\":{\"id\":70},\"dividetype\":\"10\",\"scaletype\":\"30\",\"calibway\":\"10\","
                + "\"nordisruleentry\":[{\"nordisruleentryid\":701,\"numtwo\":20},"
                + "{\"nordisruleentryid\":702,\"numone\":30,\"numtwo\":60},{\"nordisruleentryid\":703}]},"
                + "{\"id\":22,\"name\":\"G2\",\"ruproc\":502,\"perflevel\":{\"id\":80}},"
                + "{\"id\":23,\"name\":\"G3\",\"ruproc\":503,\"perflevel\":{\"id\":80},\"nordisrule\":{\"id\":70},"
                + "\"dividetype\":\"10\",\"scaletype\":\"30\"},"
                + "{\"id\":24,\"name\":\"G4\",\"ruproc\":504}],"
                + "\"pbs_flowruproc\":[{\"id\":501,\"procstatus\":\"20\",\"updatestatustime\":\"2024-03-02 10:00:00\"},"
                + "{\"id\":503,\"procstatus\":\"10\"},{\"id\":504,\"procstatus\":\"20\",\"updatestatustime\":\"2024-03-01 10:00:00\"}],"
                + "\"pbs_flowrunode\":[{\"id\":601,\"flowruproc\":501,\"index\":1,\"nodestatus\":\"30\"}],"
                + "\"pbs_flowrutask\":[{\"id\":91,\"flowruproc\":501,\"flowrunode\":601,\"taskstatus\":\"30\"}],"
                + "\"epa_calibactobj\":[{\"id\":31,\"status\":\"10\"}],"
                + "\"epa_calibactivity\":[{\"id\":1,\"name\":\"Autumn\"}],"
                + "\"epa_calibgroupobj\":[" + rated(51, 21, 41, 90, "1") + "," + rated(52, 21, 42, 92, "1") + ","
                + rated(53, 21, 43, 80, "2") + "," + rated(54, 21, 44, 70, "2") + "," + rated(55, 21, 45, 50, "3") + ","
                + rated(56, 24, 41, 70, "2") + "," + rated(57, 23, 46, 60, "2") + "],"
                + "\"epa_calibrecord\":[" + record(61, 51, "1") + "," + record(62, 52, "1") + "," + record(63, 53, "2") + ","
                + record(64, 54, "2") + "," + record(65, 55, "3") + "]}");
        CalibGroupObjDomainService members = CalibGroupObjDomainService.getInstance();

        // Object 41 has rows in group 21 and group 24, both on finished processes; the result
        // takes group 21, whose process 501 has the later update time of the two. Object 46 is
        // only in group 23, whose process 503 still has status 10, so it gets no entry.
        Map<Long, EvalObjCalibrateDataBO> latest = members.getEvalObjCalibRecordData(Arrays.asList(41L, 46L));
        assertEquals(Collections.singleton(41L), latest.keySet());
        assertEquals(21L, latest.get(41L).getCalibGroupId());
        assertEquals("1", latest.get(41L).getClop());

        // One result comes back per group id passed, in the same order.
        List<CalibNorDisRuleColValBO> columns = members.getNorDisColValue(Arrays.asList(21L, 22L, 23L));
        // Each bound is also shown as a head count of the five rated members: 20 % of 5 is 1, 30 %
        // is 1.5 shown as 2, and 60 % is 3. As the text shows, exptype 0 gives only an upper
        // bound, 2 a range, and 1 no limit.
        assertEquals("A≤20%(1) | 30%(2)≤B≤60%(3) | C 不限制 ", columns.get(0).getPlanPercent());
        // The real counts come from the clop of group 21's five rows: two at level 1 (A), two at 2
        // (B) and one at 3 (C).
        assertEquals("A=2 | B=2 | C=1 ", columns.get(0).getRealPercent());
        // Two A ratings exceed the single A place that the 20 % limit allows, so the group does
        // not conform.
        assertEquals(CalibGroupConformToEnum.NO, columns.get(0).getGroupConformToEnum());
        // Group 22 has no distribution rule, so its conformity is NONE and its planned text is
        // empty. Group 23 has a rule but its process has not finished, and it also gets NONE with
        // an empty real count.
        assertEquals(CalibGroupConformToEnum.NONE, columns.get(1).getGroupConformToEnum());
        assertEquals("", columns.get(1).getPlanPercent());
        assertEquals(CalibGroupConformToEnum.NONE, columns.get(2).getGroupConformToEnum());
        assertEquals("", columns.get(2).getRealPercent());

        // 60 lands in B rather than C, so a shared boundary goes to the higher band, while 59.5
        // stays in C.
        assertEquals("A", CalibGroupNordisRuleHelper.calculateLevelStringByScore(new BigDecimal("95"), 70L));
        assertEquals("B", CalibGroupNordisRuleHelper.calculateLevelStringByScore(new BigDecimal("60"), 70L));
        assertEquals("C", CalibGroupNordisRuleHelper.calculateLevelStringByScore(new BigDecimal("59.5"), 70L));
        // Without a rule id no level is computed and null comes back.
        assertNull(CalibGroupNordisRuleHelper.calculateLevelStringByScore(new BigDecimal("95"), null));
        // The sequence variant returns the level's seq in perf level 80 as text: 75 lies in B,
        // whose seq is 2.
        assertEquals("2", CalibGroupNordisRuleHelper.calculateLevelSeqByScore(new BigDecimal("75"), 70L));
    }

    /**
     * Builds a group-object row of activity 1 and calibration object 31, carrying the calibrated
     * score csop and the level clop as given.
     */
    private static String rated(long id, long group, long evalObj, int score, String level) {
        return "{\"id\":" + id + ",\"calibactivity\":1,\"calibgroup\":" + group + ",\"calibactobj\":31,\"actevalobj\":"
                + evalObj + ",\"csop\":" + score + ",\"clop\":\"" + level + "\"}";
    }

    /**
     * Builds a calibration record on group-object row groupObj, made in task 91 of process 501,
     * with the level it set.
     */
    private static String record(long id, long groupObj, String level) {
        return "{\"id\":" + id + ",\"calibgroupobj\":" + groupObj + ",\"flowrutask\":91,\"clop\":\"" + level + "\"}";
    }

    /**
     * Builds a group-object row whose employee id is 900 plus the evaluation-object id, so object
     * 41 gets employee 941 named E41.
     */
    private static String member(long id, long group, long calibActObj, long evalObj) {
        return "{\"id\":" + id + ",\"calibactivity\":1,\"calibgroup\":" + group + ",\"calibactobj\":" + calibActObj
                + ",\"actevalobj\":" + evalObj + ",\"employee\":{\"id\":" + (900 + evalObj) + ",\"name\":\"E" + evalObj
                + "\"}}";
    }
}
