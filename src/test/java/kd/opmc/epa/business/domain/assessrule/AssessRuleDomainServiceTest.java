/*
 * Checks that a score becomes the seq of a band in a performance-level mapping, both through the
 * domain service and through the business helper. A JSON seed puts one level record (id 8) and
 * three assessment forms into Store. That level record holds mappings for score systems 7 and 9.
 * Each calculateLevel call reads those rows back and returns the matching seq as a string, or an
 * empty string when no level comes out.
 */
package kd.opmc.epa.business.domain.assessrule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.assessrule.service.AssessRuleDomainService;
import kd.opmc.epa.business.utils.BizScoreAndLevelUtils;

class AssessRuleDomainServiceTest {

    @Test
    void scoresMapToTheSeqOfTheFirstMatchingBand() {
        // Score system 7's mapping (levelscoremap "10") has three bands: seq 1 from minscore 90,
        // seq 2 between 60 and 90, and seq 3 under maxscore 60. System 9's mapping (levelscoremap
        // "20") has one bare band.
        Store.seedJson("{\"pbs_perflevel\":[{\"id\":8,\"scoremapentryentity\":["
                + "{\"scoresystem\":{\"id\":9},\"levelscoremap\":\"20\",\"scoresubentryentity\":[{\"seq\":1}]},"
                + "{\"scoresystem\":{\"id\":7},\"levelscoremap\":\"10\",\"scoresubentryentity\":["
                + "{\"seq\":1,\"minscore\":90,\"scoreminoperation\":\"20\"},"
                + "{\"seq\":2,\"maxscore\":90,\"scoremaxoperation\":\"10\",\"minscore\":60,\"scoreminoperation\":\"20\"},"
                + "{\"seq\":3,\"maxscore\":60,\"scoremaxoperation\":\"10\"}]}]}],"
                + "\"epa_assessform\":[{\"id\":1,\"scoresystem\":{\"id\":7},\"sumperflevel\":{\"id\":8}},"
                + "{\"id\":2,\"scoresystem\":{\"id\":9},\"sumperflevel\":{\"id\":8}},"
                + "{\"id\":3,\"scoresystem\":{\"id\":7}}]}");
        AssessRuleDomainService service = AssessRuleDomainService.getInstance();
        DynamicObject form = Store.get("epa_assessform", 1L);
        // 90 equals band 1's minscore under operation "20", so it lands in band 1, while 89.5
        // drops to band 2.
        assertEquals("1", service.calculateLevel(form, new BigDecimal("90")));
        assertEquals("2", service.calculateLevel(form, new BigDecimal("89.5")));
        // 60 meets band 2's lower bound, and band 2 comes before band 3, so the result is "2"
        // rather than "3".
        assertEquals("2", service.calculateLevel(form, new BigDecimal("60")));
        assertEquals("3", service.calculateLevel(form, new BigDecimal("12")));
        // a default mapping and a form without a sum level give no level
        assertEquals("", service.calculateLevel(Store.get("epa_assessform", 2L), new BigDecimal("95")));
        assertEquals("", service.calculateLevel(Store.get("epa_assessform", 3L), new BigDecimal("95")));
        // the same bands through the business helper, by ids and by form
        assertEquals("2", BizScoreAndLevelUtils.calculateLevel(7L, 8L, new BigDecimal("75")));
        assertEquals("", BizScoreAndLevelUtils.calculateLevel(9L, 8L, new BigDecimal("75")));
        // This overload takes form id 1, which points at system 7 and level 8, so 99 lands in band
        // 1.
        assertEquals("1", BizScoreAndLevelUtils.calculateLevel(1L, new BigDecimal("99")));
    }
}
