/*
 * Checks the score calculation of a general area record and two default extension hooks.
 * calculateSSR weights each indicator row's soe by its indicator weight and applies the area
 * weight. It then rescales the result from the area's score system to the form's and writes ssr
 * and ssrec into the view. Finally it caches ssr and asks the parent view to run calculateose.
 * queryTaskWeight supplies the task weight it uses.
 */
package kd.opmc.epa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import host.Store;
import host.View;
import kd.bos.dataentity.Tuple;
import kd.bos.form.FormShowParameter;

class ObjEvaluationUtilsTest {

    @Test
    void recordScoreIsTotalledWeightedAndHandedToTheSummary() {
        // area weight 50, indicators weighted 40 and 60, a row with no indicator adds nothing; the
        // area's score system (max 100) differs from the form's (max 5)
        Store.seedJson("{\"epa_objgenareains\":[{\"id\":50,\"areaweight\":50}],"
                + "\"epa_normalconf\":[{\"id\":60,\"scoresystem\":{\"id\":70,\"maxscore\":100}}],"
                + "\"pbs_scoresystem\":[{\"id\":71,\"maxscore\":5}],"
                + "\"pbs_flowrutask\":[{\"id\":80,\"taskweight\":1}],"
                + "\"epa_genarearecord\":[{\"id\":1,\"flowrunode\":{\"id\":3,\"nodeweight\":60},\"flowrurole\":{\"id\":4,\"roleweight\":50},"
                + "\"entryentity\":[{\"id\":11,\"indicator\":{\"id\":1,\"weight\":40},\"soe\":90},"
                + "{\"id\":12,\"indicator\":{\"id\":2,\"weight\":60},\"soe\":80},{\"id\":13,\"soe\":100}]}]}");
        View view = new View(Store.get("epa_genarearecord", 1L));
        View parent = new View(null);
        // The parent is a bare view that records the operations invoked on it.
        view.parent = parent;
        FormShowParameter show = view.getFormShowParameter();
        show.setFormId("epa_genarearecord");
        show.setCustomParam("scorecalcway", "20");
        show.setCustomParam("indweightctrl", "20");
        show.setCustomParam("area", 50L);
        show.setCustomParam("confid", 60L);
        show.setCustomParam("scoresystem", 71L);
        // consistentwitharea "0" goes with two different score systems: configuration 60 uses a
        // maximum of 100, and score system 71 a maximum of 5.
        show.setCustomParam("consistentwitharea", "0");
        show.setCustomParam("scaletype", "30");
        view.pageCache.put("isPartInStr", "true");

        // queryTaskWeight reads task 80's weight of 1 before the calculation uses it.
        ObjEvaluationUtils.calculateSSR(view, ObjEvaluationUtils.queryTaskWeight(view.getPageCache(), 80L), true);

        // (90 x 0.4 + 80 x 0.6) x 0.5 = 42, on the form's score system 42 x 5 / 100
        assertEquals(new BigDecimal("2.10"), view.data.getBigDecimal("ssr"));
        // ssrec is 2.10 x 0.6 x 0.5 x 1 = 0.63, from the node weight 60, the role weight 50 and
        // the task weight 1.
        assertEquals(new BigDecimal("0.63"), view.data.getBigDecimal("ssrec"));
        // ssr is also cached as its plain string.
        assertEquals("2.10", view.pageCache.get("ssrCacheValue"));
        // The parent is asked exactly once to recalculate the overall score.
        assertEquals(Collections.singletonList("calculateose"), parent.invokedOperations);
    }

    @Test
    void defaultHooksLeaveTheProgramsRangeAndScore() {
        // score range and summary score hooks, run through the plug-in proxy with no extension
        Store.seedJson("{\"epa_actevalobj\":[{\"id\":5,\"activity\":{\"id\":1}}],"
                + "\"epa_activity\":[{\"id\":1,\"assessform\":{\"id\":2}}],"
                + "\"epa_assessform\":[{\"id\":2,\"evasumlimit\":\"20\",\"scoresystem\":{\"id\":70}}],"
                + "\"pbs_scoresystem\":[{\"id\":70,\"maxscore\":120,\"minscore\":10}]}");
        View view = new View(null);
        // Form 2 has evasumlimit "20" and score system 70, so the range is that system's minimum
        // 10 and maximum 120.
        Tuple<BigDecimal, BigDecimal> range = ObjEvaluationUtils.initEvalScoreRange(Store.get("epa_assessform", 2L), view, 5L, false);
        assertEquals(10, range.item1.intValue());
        assertEquals(120, range.item2.intValue());
        // The maximum is also cached under the form id followed by "_max".
        assertEquals("120", view.pageCache.get("2_max"));

        // With no extension registered, the summary score hook returns the score it was given,
        // unchanged.
        assertEquals(new BigDecimal("88.5"), ObjEvaluationUtils.extPointCalculateScore(view, new BigDecimal("88.5")));
    }
}
