/*
 * Tests how the tab extension resolves a tab key to its group, lists the tabs of a group, and
 * counts evaluation objects per tab for one activity. The first three event calls fill their args
 * objects in place, and the test reads the results back from those args. ActAddPageTabAppService
 * is also checked directly with an extension list, to show that extra tabs join the built-in ones.
 * The counts come only from rows of activity 50 plus its cooperating organiser rows.
 */
package kd.opmc.epa.business.domain.outservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.opmc.epa.business.application.service.activity.ActAddPageTabAppService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.business.domain.outservice.impl.ActAddPageTabExtImpl;
import kd.sdk.opmc.epa.business.extpoint.args.AssemblePageTabCountEventArgs;
import kd.sdk.opmc.epa.business.extpoint.args.GetTabsByLabIdEventArgs;
import kd.sdk.opmc.epa.business.extpoint.args.ProcessManageApBo;
import kd.sdk.opmc.epa.business.extpoint.args.ReqProcessManageABoByTabEventArgs;

class ActAddPageTabExtImplTest {

    @Test
    void tabsAreResolvedListedAndCountedForAnActivity() {
        Store.seedJson("{\"epa_actevalobj\":[{\"id\":60,\"activity\":50,\"assessstaus\":\"10\"},"
                + "{\"id\":61,\"activity\":50,\"assessstaus\":\"20\",\"nodeindex\":1,\"nodestatus\":\"10\"},"
                + "{\"id\":62,\"activity\":50,\"assessstaus\":\"20\",\"nodeindex\":1,\"nodestatus\":\"30\"},"
                + "{\"id\":63,\"activity\":50,\"assessstaus\":\"20\",\"nodeindex\":2,\"nodestatus\":\"10\"},"
                + "{\"id\":64,\"activity\":50,\"assessstaus\":\"30\"},{\"id\":65,\"activity\":50,\"assessstaus\":\"40\"},"
                + "{\"id\":70,\"activity\":51,\"assessstaus\":\"10\"}],"
                + "\"epa_cooporganizer\":[{\"id\":80,\"activity\":50}]}");
        ActAddPageTabExtImpl ext = new ActAddPageTabExtImpl();

        // a tab key shared by two groups resolves to the one declared first
        ReqProcessManageABoByTabEventArgs tab = new ReqProcessManageABoByTabEventArgs("planpartap");
        ext.onReqProcessManageABoByTab(tab);
        // "planpartap" comes back with lab id "-6". The enum also maps it to the form
        // "epa_actevalobjnotjoins".
        assertEquals("planpartap -6", tab.getProcessManageApBo().getTabName() + " " + tab.getProcessManageApBo().getLabId());
        assertEquals("epa_actevalobjnotjoins", ProcessManageApEnum.getFormIdByTab("planpartap"));
        GetTabsByLabIdEventArgs tabs = new GetTabsByLabIdEventArgs("4");
        ext.onGetTabsByLabId(tabs);
        assertEquals("[tobeevaluatedap, evaluatingap, evaluatedap]", tabs.getTabNames().toString());
        // an extension tab joins its group and is found by name
        List<ProcessManageApBo> extensions = Collections.singletonList(new ProcessManageApBo("reviewap", "4", "my_review"));
        // Group "4" holds three built-in tabs, so adding the one extension tab "reviewap" gives 4.
        assertEquals(4, new ActAddPageTabAppService().getTabsByLabId("4", extensions).size());
        assertEquals("4", new ActAddPageTabAppService().reqProcessManageABoByTab("reviewap", extensions).getLabId());

        // The collection holds two empty rows, one per node, so the map gets the keys 1 and 2.
        DynamicObjectCollection nodes = new DynamicObjectCollection();
        nodes.addNew();
        nodes.addNew();
        AssemblePageTabCountEventArgs counts = new AssemblePageTabCountEventArgs(50L, nodes);
        // Activity 50 has six objects (60 to 65). The one counted as exited is left out, so "all"
        // is 5. The three objects in the middle status give haveInHand=3. Node 1 counts only 61
        // because 62 has finished node 1. Node 2 counts 63 and also 62, giving 2. Object 70
        // belongs to activity 51 and is not counted. The single cooporganizer row gives
        // coorCount=1.
        ext.onAssemblePageTabCount(counts);
        // node 2 also counts what node 1 has finished; exited objects stay out of "all"
        assertEquals("{1=1, 2=2, all=5, completed=1, coorCount=1, exited=1, haveInHand=3, joined=1}",
                new TreeMap<>(counts.getJoinInCountMap()).toString());
    }
}
