/*
 * Exercises the weight and score rules that the evaluation-object service applies on start and
 * submit. Evaluation objects and their normal-area instances are written as JSON by the ins and
 * obj helpers and loaded into the in-memory store. areas() then passes them through
 * queryEvaluationGenAreaInstance, and that map is what most rule methods take as input. Each test
 * seeds two objects, one over a limit and one exactly at it, so every result map should hold an
 * entry for the first object and none (or the opposite flag) for the second.
 */
package kd.opmc.epa.business.application.service.activitymanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * The start and submit rules of the weight and score sums, each with one object over the limit
 * (refused) and one at the limit (passes). Objects 1 and 2 have one or two normal areas each
 * (areareg 2), whose instances are seeded with their area weight, area score and indicator rows.
 */
class ActivityEvaluationObjectApplicationServiceTest {

    /**
     * A single service instance is shared by all tests, and each test reseeds the store before it
     * calls the service.
     */
    private final ActivityEvaluationObjectApplicationService service = new ActivityEvaluationObjectApplicationService();

    /** One normal area instance: id, configuration, area weight, area score, indicator weights, indicator scores. */
    private static String ins(long id, long conf, int weight, int score, int[] indWeights, int[] indScores) {
        // indScores is read at the same index as indWeights, so both arrays need the same length.
        // Each row after the first gets a leading comma so the result forms a valid JSON array
        // body.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < indWeights.length; i++) {
            rows.append(i == 0 ? "" : ",").append("{\"weight\":").append(indWeights[i])
                    .append(",\"indctrscore\":").append(indScores[i]).append(",\"indctrname\":\"I").append(i).append("\"}");
        }
        // areaconf is written as a reference object, while the area weight and area score are
        // plain numbers.
        return "{\"id\":" + id + ",\"areaconf\":{\"id\":" + conf + "},\"areaweight\":" + weight + ",\"areascore\":" + score
                + ",\"entryentity\":[" + rows + "]}";
    }

    /** An evaluation object with normal areas given as pairs of configuration and instance ids. */
    private static String obj(long id, long... confAndIns) {
        StringBuilder rows = new StringBuilder();
        // The varargs are read two at a time as configuration id and instance id, so an odd count
        // fails at i + 1.
        for (int i = 0; i < confAndIns.length; i += 2) {
            rows.append(i == 0 ? "" : ",").append("{\"areareg\":{\"id\":2},\"areaconf\":").append(confAndIns[i])
                    .append(",\"areains\":").append(confAndIns[i + 1]).append("}");
        }
        // The employee id is the object id plus 50, for example 51 for object 1. The name is P1
        // and the number is N1.
        return "{\"id\":" + id + ",\"employee\":{\"id\":" + (id + 50) + ",\"name\":\"P" + id + "\",\"empnumber\":\"N" + id + "\"},"
                + "\"areaentry\":[" + rows + "]}";
    }

    /**
     * Configuration 100 (KPI) is forced-control and configuration 101 (GS) is not. Most tests use
     * 101, and only the forced-zero test uses 100.
     */
    private static final String CONFS = "\"epa_normalconf\":[{\"id\":100,\"areacustname\":\"KPI\",\"isforcedcontrol\":true},"
            + "{\"id\":101,\"areacustname\":\"GS\",\"isforcedcontrol\":false}]";

    /**
     * Returns every seeded evaluation object as an array, the shape the service methods take.
     */
    private DynamicObject[] seed(String objs, String insList) {
        Store.seedJson("{\"epa_actevalobj\":[" + objs + "],\"epa_objgenareains\":[" + insList + "]," + CONFS + "}");
        return Store.query("epa_actevalobj", null).toArray(new DynamicObject[0]);
    }

    private Map<Long, DynamicObject> areas(DynamicObject[] evalObjs) {
        return service.queryEvaluationGenAreaInstance(Arrays.asList(evalObjs));
    }

    /**
     * A short way to write the int arrays that ins takes.
     */
    private static int[] w(int... v) {
        return v;
    }

    @Test
    void indicatorWeightsAboveTheAreaWeightAreRefused() {
        DynamicObject[] evalObjs = seed(obj(1, 101, 201) + "," + obj(2, 101, 202),
                ins(201, 101, 50, 0, w(30, 30), w(0, 0)) + "," + ins(202, 101, 50, 0, w(20, 30), w(0, 0)));
        Map<Long, Long> gt = service.getNormalAreaSumGtMap(evalObjs, areas(evalObjs), "20");
        assertEquals(Long.valueOf(201L), gt.get(1L));
        assertNull(gt.get(2L));
    }

    @Test
    void areaWeightsAllAboveZeroMustAddUpToTheCompareValue() {
        DynamicObject[] evalObjs = seed(obj(1, 101, 201, 101, 203) + "," + obj(2, 101, 202, 101, 204),
                ins(201, 101, 60, 0, w(60), w(0)) + "," + ins(203, 101, 50, 0, w(50), w(0)) + ","
                        + ins(202, 101, 60, 0, w(60), w(0)) + "," + ins(204, 101, 40, 0, w(40), w(0)));
        Map<Long, BigDecimal> notEq = service.getAreaScoreNotEqMap(evalObjs, new BigDecimal(100), areas(evalObjs), "20");
        assertEquals(0, new BigDecimal(110).compareTo(notEq.get(1L)));
        assertNull(notEq.get(2L));
    }

    @Test
    void areaWeightsAboveTheHighestRatioAreRefused() {
        DynamicObject[] evalObjs = seed(obj(1, 101, 201, 101, 203) + "," + obj(2, 101, 202, 101, 204),
                ins(201, 101, 70, 0, w(70), w(0)) + "," + ins(203, 101, 60, 0, w(60), w(0)) + ","
                        + ins(202, 101, 70, 0, w(70), w(0)) + "," + ins(204, 101, 50, 0, w(50), w(0)));
        Map<Long, BigDecimal> large = service.getAreaValLargeMap(evalObjs, "areaweight", new BigDecimal(120), areas(evalObjs));
        assertEquals(0, new BigDecimal(130).compareTo(large.get(1L)));
        assertNull(large.get(2L));
    }

    @Test
    void aForcedAreaAtZeroStillNeedsTheAreaSumToEqualTheLimit() {
        DynamicObject[] evalObjs = seed(obj(1, 100, 201, 101, 203) + "," + obj(2, 100, 202, 101, 204),
                ins(201, 100, 0, 0, w(0), w(0)) + "," + ins(203, 101, 90, 0, w(90), w(0)) + ","
                        + ins(202, 100, 0, 0, w(0), w(0)) + "," + ins(204, 101, 100, 0, w(100), w(0)));
        Map<Long, Boolean> forced = service.checkForcedControlZeroMap(evalObjs, "areaweight", new BigDecimal(100));
        assertTrue(forced.get(1L));
        assertFalse(forced.get(2L));
    }

    @Test
    void anAreaWhoseIndicatorWeightsExceedHundredIsNamed() {
        DynamicObject[] evalObjs = seed(obj(1, 101, 201) + "," + obj(2, 101, 202),
                ins(201, 101, 50, 0, w(60, 50), w(0, 0)) + "," + ins(202, 101, 50, 0, w(60, 40), w(0, 0)));
        Map<Long, DynamicObject> areas = areas(evalObjs);
        assertEquals("GS", service.validateAreaIndWeightLeq(areas, evalObjs[0]).toString());
        assertEquals("", service.validateAreaIndWeightLeq(areas, evalObjs[1]).toString());
    }

    @Test
    void indicatorSumsAddUpOverAllNormalAreas() {
        DynamicObject[] evalObjs = seed(obj(1, 101, 201, 101, 203),
                ins(201, 101, 60, 0, w(30, 30), w(0, 0)) + "," + ins(203, 101, 50, 0, w(50), w(0)));
        Map<Long, DynamicObject> areas = areas(evalObjs);
        assertEquals(0, new BigDecimal(110).compareTo(service.getNormalAreaSumMap(evalObjs, areas, "weight").get(1L)));
        assertEquals(0, new BigDecimal(110).compareTo(service.getNormalAreaWeightSumMap(evalObjs, areas).get(1L)));
    }

    @Test
    void submitRefusesIndicatorScoresAboveTheUpperScoreAndPassesAtIt() {
        // Form 9 uses score calculation way "10", does not allow exceeding the upper score, and
        // has a maximum score of 100. Object 1's scores are 60 + 50 = 110 with area score 110,
        // giving one error. Object 2's are 60 + 40 = 100 with area score 100, giving none.
        Store.seedJson("{\"epa_actevalobj\":[" + obj(1, 101, 201) + "," + obj(2, 101, 202) + "],\"epa_objgenareains\":["
                + ins(201, 101, 0, 110, w(0, 0), w(60, 50)) + "," + ins(202, 101, 0, 100, w(0, 0), w(60, 40)) + "],"
                + CONFS + ",\"epa_assessform\":[{\"id\":9,\"scorecalcway\":\"10\",\"allowexceedupper\":false,"
                + "\"scoresystem\":{\"id\":3,\"maxscore\":100}}]}");
        DynamicObject[] evalObjs = Store.query("epa_actevalobj", null).toArray(new DynamicObject[0]);
        DynamicObject form = service.queryAssessForm(9L);
        assertEquals(1, service.checkSubmitIndicator(1L, evalObjs, form).size());
        assertTrue(service.checkSubmitIndicator(2L, evalObjs, form).isEmpty());
    }

    @Test
    void submitIsRefusedWhileARequiredIndicatorFieldIsEmpty() {
        // These instances carry only indicator rows. Object 1's required description is an empty
        // string, while object 2's is "done".
        Store.seedJson("{\"epa_actevalobj\":[" + obj(1, 101, 201) + "," + obj(2, 101, 202) + "],\"epa_objgenareains\":["
                + "{\"id\":201,\"entryentity\":[{\"indctrname\":\"A\",\"weight\":50,\"indctrdesc\":\"\"}]},"
                + "{\"id\":202,\"entryentity\":[{\"indctrname\":\"B\",\"weight\":50,\"indctrdesc\":\"done\"}]}],"
                + CONFS + "}");
        DynamicObject[] evalObjs = Store.query("epa_actevalobj", null).toArray(new DynamicObject[0]);
        // Required fields are keyed by configuration id as a string, and both objects' areas use
        // configuration 101.
        Map<String, List<String>> mustInput = Collections.singletonMap("101", Arrays.asList("indctrname", "indctrdesc"));
        // True marks the object whose required field is empty.
        assertTrue(service.checkMustInput(1L, evalObjs, mustInput, 0L, 0L, false));
        assertFalse(service.checkMustInput(2L, evalObjs, mustInput, 0L, 0L, false));
    }
}
