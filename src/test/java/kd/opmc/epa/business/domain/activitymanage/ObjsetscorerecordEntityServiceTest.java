/*
 * Builds two evaluation rows in memory, each with activity 40, period 2026 and finish type B. It
 * saves score records for them through the singleton ObjsetscorerecordEntityService, then checks
 * both the returned array and the rows stored.
 */
package kd.opmc.epa.business.domain.activitymanage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.opmc.epa.business.domain.activitymanage.service.ObjsetscorerecordEntityService;

class ObjsetscorerecordEntityServiceTest {

    @Test
    void oneScoreRecordPerObjectWithZeroForAMissingScore() {
        Store.seedJson("{}");
        DynamicObjectCollection evals = new DynamicObjectCollection();
        for (long id = 1; id <= 2; id++) {
            DynamicObject eval = evals.addNew();
            eval.set("id", id);
            DynamicObject activity = new DynamicObject("epa_activity");
            activity.set("id", 40L);
            eval.set("activity", activity);
            eval.set("assessperiod", "2026");
            eval.set("evalfinishtype", "B");
        }
        ObjsetscorerecordEntityService service = ObjsetscorerecordEntityService.getInstance();
        // An empty collection produces an empty array even when a score, level and reason are
        // given.
        assertEquals(0, service.saveEntityByEval(new DynamicObjectCollection(), BigDecimal.TEN, "A", "r").length);
        // Both score and level are passed as null here, so the stored defaults can be checked.
        assertEquals(2, service.saveEntityByEval(evals, null, null, "manual").length);

        List<DynamicObject> rows = Store.query("epa_objsetscorerecord", null);
        assertEquals(2, rows.size());
        // A null score is stored as zero and a null level as an empty string.
        assertEquals(BigDecimal.ZERO, rows.get(1).getBigDecimal("score"));
        assertEquals("", rows.get(1).getString("level"));
        // The activity is stored as the id of the object set on the row (40), and each stored row
        // has creator 1.
        assertEquals(40L, rows.get(1).getLong("activity"));
        assertEquals(1L, rows.get(1).getLong("creator"));
    }
}
