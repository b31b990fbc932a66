/*
 * Tests that saving a margin rule from an MpRuleSetVO under an existing id deletes the old rule
 * and writes a new one with its period entries. The returned DynamicObject carries the new id,
 * which is the only way to find the rule again once id 5 is gone. The formula meant for saving
 * goes to mpformula and the display formula goes to name.
 */
package kd.opmc.epa.business.domain.mp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.opmc.epa.business.domain.mp.entityservice.MpRuleEntityService;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetEntryVO;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetVO;

class MpRuleEntityServiceTest {

    @Test
    void aSavedRuleReplacesTheOldOneWithItsPeriods() {
        Store.seedJson("{\"epa_mprule\":[{\"id\":5,\"mpmode\":\"1\",\"name\":\"old\"}]}");
        MpRuleSetVO vo = new MpRuleSetVO();
        vo.setMpmode("2");
        vo.setErdealrule("1");
        vo.setMpformulaForSave("H1*40%+H2*60%");
        vo.setMpformula("H1 40% + H2 60%");
        // the second tag is longer than the field takes and is cut
        vo.setEntryentities(Arrays.asList(entry("2024H1", "40", 31L), entry("2024H2-extra", "60", null)));

        MpRuleEntityService service = new MpRuleEntityService();
        // Passing 5 makes the save replace rule 5 rather than add to it. The new id is read
        // straight off the returned object.
        long newId = service.saveByVo(vo, 5L).getLong("id");

        // The old id no longer resolves, and the count of one epa_mprule row below shows the new
        // rule replaced it instead of sitting beside it.
        assertNull(service.queryOne(5L));
        DynamicObject rule = service.queryOne(newId);
        assertEquals("H1*40%+H2*60%", rule.getString("mpformula"));
        assertEquals("H1 40% + H2 60%", rule.getString("name"));
        DynamicObjectCollection periods = rule.getDynamicObjectCollection("entryentity");
        assertEquals(2, periods.size());
        assertEquals("2024H1", periods.get(0).getString("timetag"));
        assertEquals(31L, periods.get(0).getLong("calcitem"));
        // The tag "2024H2-extra" (12 characters) is stored as its first 8 characters, "2024H2-e",
        // while the weight of 60 is kept unchanged.
        assertEquals("2024H2-e", periods.get(1).getString("timetag"));
        assertEquals(new BigDecimal("60"), periods.get(1).getBigDecimal("weight"));
        assertEquals(1, Store.query("epa_mprule", null).size());
    }

    /**
     * Builds one period entry from a tag, a weight parsed from text and an optional calculation
     * item. A null calcItem leaves the entry without an item, as the second entry in the test
     * does.
     */
    private static MpRuleSetEntryVO entry(String tag, String weight, Long calcItem) {
        MpRuleSetEntryVO entry = new MpRuleSetEntryVO();
        entry.setTimetag(tag);
        entry.setWeight(new BigDecimal(weight));
        entry.setCalcitem(calcItem);
        return entry;
    }
}
