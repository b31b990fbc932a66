package kd.opmc.epa.business.domain.perfsumcal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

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
    void summaryScoresAndLevelsComeFromTheRulePeriods() {
        // rule: average of Q3 (earlier results) and Q4 (this activity); a missing period gives no result
        Store.seedJson("{\"$refs\":{\"activity\":\"epa_activity\"},"
                + "\"epa_activity\":[{\"id\":1,\"scheme\":{\"id\":70},\"assessform\":{\"id\":20},\"perfworkflow\":{\"id\":50},"
                + "\"mprule\":{\"id\":90},\"year\":\"2024-01-01\",\"period\":\"2024Q4\"},{\"id\":2,\"scheme\":{\"id\":70}}],"
                + "\"epa_perfworkflow\":[{\"id\":50,\"ismplevelexchange\":true,\"mplevelset\":\"1\","
                + "\"entryentity\":[{\"node\":{\"id\":4},\"isshow\":true},{\"node\":{\"id\":5},\"isshow\":true}]}],"
                + "\"epa_assessform\":[{\"id\":20,\"scoresystem\":{\"id\":31,\"maxscore\":100},\"sumperflevel\":{\"id\":40}}],"
                + "\"pbs_perflevel\":[{\"id\":40,\"scoremapentryentity\":[{\"scoresystem\":{\"id\":31},\"levelscoremap\":\"10\","
                + "\"scoresubentryentity\":[{\"seq\":\"1\",\"minscore\":80,\"scoreminoperation\":\"20\"},"
                + "{\"seq\":\"2\",\"maxscore\":80,\"scoremaxoperation\":\"10\"}]}]}],"
                + "\"epa_mprule\":[{\"id\":90,\"mpmode\":\"10\",\"erdealrule\":\"10\","
                + "\"entryentity\":[{\"timetag\":\"Q3\",\"weight\":50},{\"timetag\":\"Q4\",\"weight\":50}]}],"
                + "\"epa_performanceresult\":["
                + "{\"id\":61,\"employee\":{\"id\":7},\"activity\":2,\"assessperiod\":\"2024Q3\",\"score\":80,\"assesslevel\":\"1\",\"rulescore\":{\"id\":31}},"
                + "{\"id\":62,\"employee\":{\"id\":8},\"activity\":2,\"assessperiod\":\"2024Q3\",\"score\":60,\"assesslevel\":\"2\",\"rulescore\":{\"id\":31}}],"
                + "\"epa_actevalobj\":["
                + "{\"id\":101,\"activity\":1,\"employee\":{\"id\":7},\"iscurperiod\":true,\"sop\":90,\"lop\":\"1\"},"
                + "{\"id\":102,\"activity\":1,\"employee\":{\"id\":8},\"iscurperiod\":true,\"sop\":70,\"lop\":\"2\"},"
                + "{\"id\":103,\"activity\":1,\"employee\":{\"id\":9},\"iscurperiod\":true,\"sop\":60,\"lop\":\"2\"}]}");
        PerfSumCalDomainService service = new PerfSumCalDomainService();

        PerfSumCalResultBo result = service.batchCalPerfSumData(Arrays.asList(101L, 102L, 103L), PerfSumTaskTypeEnum.ARTIF_EXC);

        assertEquals(3, result.getTotalCount());
        DynamicObject ann = Store.get("epa_actevalobj", 101L);
        assertEquals(0, new BigDecimal("85").compareTo(ann.getBigDecimal("mpsop")));
        assertEquals("1", ann.getString("mplop"));
        assertEquals("Q3,Q4", ann.getString("mpsopflag"));
        assertEquals("2", Store.get("epa_actevalobj", 102L).getString("mplop"));
        // 103 has no Q3 result
        assertEquals(1, result.getErrorInfoList().size());
        assertEquals(103L, result.getErrorInfoList().get(0).getEvalObjId());
        assertEquals("汇总计算失败，未获取到“Q3”的结果数据。", Store.get("epa_actevalobj", 103L).getString("mpcalcerrmsg"));
        List<DynamicObject> batches = Store.query("epa_batchsumcal", null);
        assertEquals("3", batches.get(0).getString("taskstatus"));
        assertEquals(3, batches.get(0).getDynamicObjectCollection("entryentity").size());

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
        assertEquals("至少保留一条汇总数据。", service.ruleCalPerfSumData(ruleCal));
        ruleCal.setMpCalcItemList(Collections.singletonList(item));
        assertEquals("", service.ruleCalPerfSumData(ruleCal));
        DynamicObject cid = Store.get("epa_actevalobj", 103L);
        assertEquals(0, new BigDecimal("60").compareTo(cid.getBigDecimal("mpsop")));
        assertEquals("2", cid.getString("mplop"));
        assertEquals("Q4", cid.getString("mpsopflag"));
    }
}
