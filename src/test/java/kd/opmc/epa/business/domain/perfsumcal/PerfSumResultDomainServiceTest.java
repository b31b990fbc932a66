package kd.opmc.epa.business.domain.perfsumcal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;

class PerfSumResultDomainServiceTest {

    @Test
    void anObjectWaitsForSummaryUntilItsSummaryIsEnded() {
        // Summary is node index 3: 1 evaluated before it, 2 summarising, 3 ended, 4 still evaluating.
        Store.seedJson("{\"epa_actevalobj\":["
                + "{\"id\":1,\"assessstaus\":\"20\",\"nodeindex\":2,\"assessnode\":{\"id\":4},\"nodestatus\":\"30\"},"
                + "{\"id\":2,\"assessstaus\":\"20\",\"nodeindex\":3,\"assessnode\":{\"id\":5},\"nodestatus\":\"20\"},"
                + "{\"id\":3,\"assessstaus\":\"20\",\"nodeindex\":3,\"assessnode\":{\"id\":5},\"nodestatus\":\"30\"},"
                + "{\"id\":4,\"assessstaus\":\"20\",\"nodeindex\":2,\"assessnode\":{\"id\":4},\"nodestatus\":\"20\"}]}");
        PerfSumResultDomainService service = new PerfSumResultDomainService();
        Map<Long, Boolean> notInQueue = new java.util.HashMap<>();
        for (DynamicObject evalDy : Store.query("epa_actevalobj", null)) {
            notInQueue.put(evalDy.getLong("id"), service.checkEvaObjNotInToBeMP(3, evalDy));
        }
        assertFalse(notInQueue.get(1L));
        assertFalse(notInQueue.get(2L));
        assertTrue(notInQueue.get(3L));
        assertTrue(notInQueue.get(4L));
    }

    @Test
    void theScoreRangeOfAFormFollowsItsSummaryLimit() {
        Store.seedJson("{\"epa_assessform\":["
                + "{\"id\":1,\"evasumlimit\":\"20\",\"scoresystem\":{\"id\":9,\"minscore\":0,\"maxscore\":100}},"
                + "{\"id\":2,\"evasumlimit\":\"30\",\"limitminscore\":60,\"limitmaxscore\":120,\"scoresystem\":{\"id\":9,\"minscore\":0,\"maxscore\":100}}]}");
        PerfSumResultDomainService service = new PerfSumResultDomainService();
        Map<String, String> bySystem = service.getDataSetByAssessForm(new AssessFormEntityService().queryAssessFormByPk(1L));
        Map<String, String> byForm = service.getDataSetByAssessForm(new AssessFormEntityService().queryAssessFormByPk(2L));
        assertEquals("0", bySystem.get("minscore"));
        assertEquals("100", bySystem.get("maxscore"));
        assertEquals("60", byForm.get("minscore"));
        assertEquals("120", byForm.get("maxscore"));
    }
}
