/*
 * Tests the batch summary calculation and the recalculation from chosen items for a rule that
 * averages the Q3 and Q4 results. The batch run records an error on the object when a rule period
 * has no result and writes a batch row with one entry. The Q4 calculation item it leaves for
 * object 103 is then used for a recalculation based on the items chosen on the page. That
 * recalculation returns "" on success or a message, and writes mpsop, mplop and mpsopflag onto the
 * object.
 */
package kd.opmc.epa.business.domain.perfsumcal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.domain.perfsumcal.entity.MpCalcItemInfo;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalResultBo;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumRuleCalBo;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumCalDomainService;
import kd.opmc.epa.common.enums.activitymanage.MpModeEnum;
import kd.opmc.epa.common.enums.activitymanage.PerfSumTaskTypeEnum;

class PerfSumCalDomainServiceTest {

    @Test
    void aMissingRulePeriodIsReportedAndTheObjectCanBeSummedFromTheItemsChosen() {
        // rule: average of Q3 and Q4; 103 has no Q3 result (the task's test sums complete objects)
        Store.seedJson("{\"$refs\":{\"activity\":\"epa_activity\"},"
                + "\"epa_activity\":[{\"id\":1,\"scheme\":{\"id\":70},\"assessform\":{\"id\":20},\"perfworkflow\":{\"id\":50},"
                + "\"mprule\":{\"id\":90},\"year\":\"2024-01-01\",\"period\":\"2024Q4\"}],"
                + "\"epa_perfworkflow\":[{\"id\":50,\"ismplevelexchange\":true,\"mplevelset\":\"1\","
                + "\"entryentity\":[{\"node\":{\"id\":4},\"isshow\":true},{\"node\":{\"id\":5},\"isshow\":true}]}],"
                + "\"epa_assessform\":[{\"id\":20,\"scoresystem\":{\"id\":31,\"maxscore\":100},\"sumperflevel\":{\"id\":40}}],"
                + "\"pbs_perflevel\":[{\"id\":40,\"scoremapentryentity\":[{\"scoresystem\":{\"id\":31},\"levelscoremap\":\"10\","
                + "\"scoresubentryentity\":[{\"seq\":\"1\",\"minscore\":80,\"scoreminoperation\":\"20\"},"
                + "{\"seq\":\"2\",\"maxscore\":80,\"scoremaxoperation\":\"10\"}]}]}],"
                + "\"epa_mprule\":[{\"id\":90,\"mpmode\":\"10\",\"erdealrule\":\"10\","
                + "\"entryentity\":[{\"timetag\":\"Q3\",\"weight\":50},{\"timetag\":\"Q4\",\"weight\":50}]}],"
                + "\"epa_actevalobj\":[{\"id\":103,\"activity\":1,\"employee\":{\"id\":9},\"iscurperiod\":true,\"sop\":60}]}");
        PerfSumCalDomainService service = new PerfSumCalDomainService();

        // Rule 90 asks for Q3 and Q4 at 50 each. Only the current period's Q4 is present for 103,
        // so the batch records an error for 103.
        PerfSumCalResultBo result = service.batchCalPerfSumData(Collections.singletonList(103L), PerfSumTaskTypeEnum.ARTIF_EXC);

        assertEquals(103L, result.getErrorInfoList().get(0).getEvalObjId());
        // The message names the missing timetag, Q3.
        assertEquals("汇总计算失败，未获取到“Q3”的结果数据。", Store.get("epa_actevalobj", 103L).getString("mpcalcerrmsg"));
        DynamicObject batch = Store.query("epa_batchsumcal", null).get(0);
        // The batch row is written with taskstatus "3" and one entry for the one object submitted.
        assertEquals("3 1", batch.getString("taskstatus") + " " + batch.getDynamicObjectCollection("entryentity").size());

        // 103 summed from the one item chosen on the page
        DynamicObject q4Item = Store.query("epa_mpcalcitem", new QFilter[]{new QFilter("evaobj", "=", 103L)}).get(0);
        MpCalcItemInfo item = new MpCalcItemInfo();
        item.setId(q4Item.getLong("id"));
        item.setWeight(new BigDecimal("100"));
        item.setTimeFlag("Q4");
        PerfSumRuleCalBo ruleCal = new PerfSumRuleCalBo();
        ruleCal.setEvalObjId(103L);
        ruleCal.setActicityId(1L);
        ruleCal.setMpModeEnum(MpModeEnum.CUSTOM_PROPORTION);
        ruleCal.setMpCalcItemList(Collections.emptyList());
        // An empty item list is refused with a message, and the call writes nothing.
        assertEquals("至少保留一条汇总数据。", service.ruleCalPerfSumData(ruleCal));
        ruleCal.setMpCalcItemList(Collections.singletonList(item));
        assertEquals("", service.ruleCalPerfSumData(ruleCal));
        DynamicObject cid = Store.get("epa_actevalobj", 103L);
        // The single Q4 item at weight 100 applied to a sop of 60 gives mpsop 60. That is below
        // 80, so mplop is band "2", and mpsopflag records the one tag used.
        assertEquals(0, new BigDecimal("60").compareTo(cid.getBigDecimal("mpsop")));
        assertEquals("2", cid.getString("mplop"));
        assertEquals("Q4", cid.getString("mpsopflag"));
    }
}
