/*
 * Exercises the indicator object domain service on seeded stores. The first test validates, then
 * rolls back, four requests and checks the moved process nodes, reopened tasks and object
 * statuses. The second test copies area configs from the activity's assessment form onto objects,
 * indicator groups and area instances. It also checks which objects still hold indicators and
 * saves library indicators into an area instance.
 */
package kd.opmc.epa.business.domain.indicator.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.evalback.entity.EvalBackTaskDto;
import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackDto;
import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackResult;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

class IndicatorObjDomainServiceTest {

    @Test
    void indicatorsAreRolledBackByNodeOrTaskButNotWhenUnifiedlyDistributed() {
        // Objects 12 and 13 are in status 30. Process 51 belongs to 12 and process 52 to 13, and
        // only 52 has tasks (61 and 62, both status 30). Object 11, object 14 and process 99 are
        // not seeded.
        Store.seedJson("{\"epa_actevalobj\":[{\"id\":12,\"assessstaus\":\"30\"},{\"id\":13,\"assessstaus\":\"30\"}],"
                + "\"pbs_flowruproc\":[{\"id\":51,\"actevalobj\":12},{\"id\":52,\"actevalobj\":13}],"
                + "\"pbs_flowrutask\":[{\"id\":61,\"flowruproc\":52,\"taskstatus\":\"30\"},"
                + "{\"id\":62,\"flowruproc\":52,\"taskstatus\":\"30\"}]}");
        EvalBackTaskDto task = new EvalBackTaskDto();
        task.setTaskId(61L);
        EvalBackTaskDto secondTask = new EvalBackTaskDto();
        secondTask.setTaskId(62L);
        // 11 came from a unified distribution (no node), 13 sends back two tasks, 14 names a
        // process that does not exist
        EvalBatchBackDto twoTasks = request(13L, 52L, 6L, task);
        twoTasks.setTaskList(Arrays.asList(task, secondTask));
        List<EvalBatchBackDto> requests = Arrays.asList(request(11L, null, 0L, null), request(12L, 51L, 5L, null),
                twoTasks, request(14L, 99L, 5L, null));
        IndicatorObjDomainService service = IndicatorObjDomainService.getInstance();
        // Validation lets three requests through, while the roll-back below saves only two. The
        // roll-back is therefore stricter than the check.
        EvalBatchBackResult check = service.validateIndicatorRollBack(requests);
        assertEquals(1, check.getFailureCount());
        assertEquals(3, check.getSuccessCount());

        EvalBatchBackResult result = service.batchRollBack(requests);
        assertEquals(2, result.getSuccessCount());
        // The failed ids are sorted first, because the order of the failure list is not part of
        // the contract.
        assertEquals("[11, 14]", result.getFailureBackInfoList().stream().map(info -> info.getEvalObjId())
                .sorted().collect(Collectors.toList()).toString());
        // Each process moves to the node its request named: 51 to node 5 and 52 to node 6.
        assertEquals(5L, Store.get("pbs_flowruproc", 51L).getLong("currentnode"));
        assertEquals(6L, Store.get("pbs_flowruproc", 52L).getLong("currentnode"));
        // Task 61, sent back with object 13, returns to pending.
        assertEquals(FlowRuTaskStatusEnum.PENDING.getCode(), Store.get("pbs_flowrutask", 61L).getString("taskstatus"));
        // the rolled back objects formulate their indicators again
        for (long objId : new long[] {12L, 13L}) {
            assertEquals(AssessStausEnum.HAVE_IN_HAND.getStatus(), Store.get("epa_actevalobj", objId).getString("assessstaus"));
        }
    }

    @Test
    void areasFollowTheCopiedFormHoldIndicatorsAndTakeLibraryIndicators() throws Exception {
        // Form 10 maps configs by source: 101 becomes 201 and 102 becomes 202. Entry 203 has
        // source 0 and matches nothing. Object 21 uses 101 and 102, while object 22 uses only 101.
        // Instance 701 holds a row and 703 is empty. The custom record uses 105, which no source
        // names.
        Store.seedJson("{\"epa_activity\":[{\"id\":1,\"assessform\":10}],"
                + "\"epa_assessform\":[{\"id\":10,\"areaconfentry\":[{\"id\":1,\"areaconf\":201,\"source\":101},"
                + "{\"id\":2,\"areaconf\":202,\"source\":102},{\"id\":3,\"areaconf\":203,\"source\":0}]}],"
                + "\"epa_actevalobj\":[{\"id\":21,\"activity\":1,\"areaentry\":["
                + "{\"id\":1,\"areareg\":{\"id\":2},\"areaconf\":101,\"areains\":701},"
                + "{\"id\":2,\"areareg\":{\"id\":3},\"areaconf\":102,\"areains\":702}]},"
                + "{\"id\":22,\"activity\":1,\"areaentry\":[{\"id\":3,\"areareg\":{\"id\":2},\"areaconf\":101,\"areains\":703}]}],"
                + "\"epa_indicatorgroup\":[{\"id\":31,\"activity\":1,\"indareaconfentry\":[{\"id\":1,\"areaconf\":101}]}],"
                + "\"epa_objgenareains\":[{\"id\":701,\"areaactivity\":1,\"areaconf\":101,\"entryentity\":[{\"id\":1}]},"
                + "{\"id\":703,\"areaactivity\":1,\"areaconf\":101,\"entryentity\":[]}],"
                + "\"epa_objaddsubareains\":[{\"id\":702,\"areaactivity\":1,\"areaconf\":102,\"entryentity\":[]}],"
                + "\"epa_customarearecord\":[{\"id\":801,\"activity\":1,\"areaconf\":105}],"
                + "\"epa_normalconf\":[{\"id\":201,\"evalmode\":\"20\",\"evaloption\":{\"id\":41}}],"
                + "\"pbs_indicator\":[{\"id\":91,\"indctrname\":\"销售额\",\"status\":\"C\"},{\"id\":92,\"indctrname\":\"回款\"}],"
                + "\"epa_baseareaind\":[{\"id\":5,\"instanceid\":701,\"indctrref\":90}]}");
        IndicatorObjDomainService service = IndicatorObjDomainService.getInstance();

        // only the object whose area instance still holds rows is named
        assertEquals(Collections.singleton(21L), service.checkHaveIndicatorArea(Arrays.asList(21L, 22L)));

        // The upgrade finishes on another thread. The loop polls object 22's entry up to 100 times
        // at 50 ms until it carries 201.
        service.upgradeObjAreaConfFormAssForm(Collections.singletonList(1L));
        for (int i = 0; i < 100 && Store.get("epa_actevalobj", 22L).getDynamicObjectCollection("areaentry")
                .get(0).getLong("areaconf") != 201L; i++) {
            Thread.sleep(50);
        }
        // Each reference to 101 or 102 becomes 201 or 202. The custom record keeps 105 because no
        // form source matches it.
        assertEquals("[201, 202]", Store.get("epa_actevalobj", 21L).getDynamicObjectCollection("areaentry").stream()
                .map(row -> row.getLong("areaconf")).collect(Collectors.toList()).toString());
        assertEquals(201L, Store.get("epa_indicatorgroup", 31L).getDynamicObjectCollection("indareaconfentry")
                .get(0).getLong("areaconf"));
        assertEquals(201L, Store.get("epa_objgenareains", 701L).getLong("areaconf"));
        assertEquals(202L, Store.get("epa_objaddsubareains", 702L).getLong("areaconf"));
        assertEquals(105L, Store.get("epa_customarearecord", 801L).getLong("areaconf"));

        // two library indicators go into instance 701 after its row; the missing one (93) is skipped
        DynamicObject conf = new HRBaseServiceHelper("epa_normalconf").loadSingle(201L);
        OrmLocaleValue customName = new OrmLocaleValue();
        customName.setLocaleValue("一般指标");
        conf.set("areacustname", customName);
        // Ids may be numbers or strings. Id 93 has no library indicator and is skipped without
        // failing the others.
        service.saveIndicators(701L, conf, new Object[] {91L, "93", 92L});
        // The seeded row with reference 90 is filtered out, leaving only the new rows.
        List<DynamicObject> rows = Store.query("epa_baseareaind", null).stream()
                .filter(row -> row.getLong("indctrref") != 90L).collect(Collectors.toList());
        assertEquals("[销售额, 回款]", rows.stream().map(row -> row.getString("indctrname")).collect(Collectors.toList()).toString());
        // The skipped 93 leaves a gap in the sequence: 91 gets 2 and 92 gets 4.
        assertEquals("[2, 4]", rows.stream().map(row -> row.getInt("entryseq")).collect(Collectors.toList()).toString());
        // The interval score comes from the config's evaluation option 41, and each row records
        // the config entity. Status C of indicator 91 is not copied.
        assertEquals(41L, rows.get(0).getLong("intervalscore"));
        assertEquals("epa_normalconf", rows.get(0).getString("areaconfentity"));
        assertNull(rows.get(0).get("status"));
        // References come back in row order, with the existing 90 first.
        assertEquals(Arrays.asList(90L, 91L, 92L), Arrays.asList(service.getIndctrRefs(701L)));
    }

    /**
     * Builds a request for activity 1 with a fixed reason. A null task gives a null task list, not
     * an empty one.
     */
    private static EvalBatchBackDto request(Long objId, Long procId, Long nodeId, EvalBackTaskDto task) {
        EvalBatchBackDto dto = new EvalBatchBackDto();
        dto.setEvalObjId(objId);
        dto.setActivityId(1L);
        dto.setRuProcId(procId);
        dto.setRuNodeId(nodeId);
        dto.setBackReason("重新制定");
        dto.setTaskList(task == null ? null : Collections.singletonList(task));
        return dto;
    }
}
