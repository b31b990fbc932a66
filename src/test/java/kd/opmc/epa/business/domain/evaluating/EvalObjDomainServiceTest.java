/*
 * Writes scores and levels supplied from outside onto evaluation objects through writeEvalResult.
 * It checks the stored fields, the success flag and the message returned for three requests: a
 * complete one, a score without its score system, and an unknown object id.
 */
package kd.opmc.epa.business.domain.evaluating;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.evaluating.service.EvalObjDomainService;

class EvalObjDomainServiceTest {

    @Test
    void externalResultIsWrittenOnTheObject() {
        Store.seedJson("{\"$meta\":{\"epa_actevalobj\":{\"properties\":{\"csop\":\"C\",\"clop\":\"CL\",\"fsopscoresystem\":\"S\","
                + "\"floplevel\":\"L\",\"description\":\"D\"}}},"
                + "\"epa_actevalobj\":[{\"id\":11,\"fsop\":60},{\"id\":12,\"fsop\":50}]}");
        EvalObjDomainService service = new EvalObjDomainService();

        Map<String, Object> written = service.writeEvalResult(param(11L, "csop", new BigDecimal("88"), 1L,
                "clop", "A", 2L));
        // Object 12 gets a score without its score system; object 99 does not exist.
        Map<String, Object> noSystem = service.writeEvalResult(param(12L, "sop", new BigDecimal("70"), null,
                null, null, null));
        Map<String, Object> missing = service.writeEvalResult(param(99L, null, null, null, "lop", "B", 2L));

        assertEquals(Boolean.TRUE, written.get("success"));
        DynamicObject evalObj = Store.get("epa_actevalobj", 11L);
        // Object 11 was sent only csop and clop, yet fsop and flop are expected to take the same
        // values.
        assertEquals(0, new BigDecimal("88").compareTo(evalObj.getBigDecimal("fsop")));
        assertEquals(0, new BigDecimal("88").compareTo(evalObj.getBigDecimal("csop")));
        assertEquals("A", evalObj.getString("flop"));
        assertEquals(2L, evalObj.getLong("floplevel"));
        assertEquals("note", evalObj.getString("description"));
        // nosuchfield is not among the properties declared in $meta for epa_actevalobj, and the
        // stored object ends up without it.
        assertNull(evalObj.get("nosuchfield"));
        assertEquals(Boolean.FALSE, noSystem.get("success"));
        assertEquals("sop and fsopscoresystem is must input.", noSystem.get("msg"));
        // The rejected request leaves fsop at its seeded 50 rather than writing 70.
        assertEquals(0, new BigDecimal("50").compareTo(Store.get("epa_actevalobj", 12L).getBigDecimal("fsop")));
        assertEquals("id:99 is not exist evalobj.", missing.get("msg"));
    }

    /**
     * Puts the score system next to the score only when a score key is given, even when it is null
     * as for object 12, and puts the level id next to the level in the same way; description and
     * the undeclared nosuchfield go into every request.
     */
    private static Map<String, Object> param(Long id, String scoreKey, BigDecimal score, Long scoreSystem,
            String levelKey, String level, Long levelId) {
        Map<String, Object> param = new HashMap<>();
        param.put("id", id);
        if (scoreKey != null) {
            param.put(scoreKey, score);
            param.put("fsopscoresystem", scoreSystem);
        }
        if (levelKey != null) {
            param.put(levelKey, level);
            param.put("floplevel", levelId);
        }
        param.put("description", "note");
        param.put("nosuchfield", "x");
        return param;
    }
}
