/*
 * Tests the page-tab extension service. The tab list of a label is the built-in tabs followed by
 * an extension's custom tabs, and looking up a tab's ProcessManageApBo prefers a custom tab over a
 * built-in one with the same name. The tests also cover a tab that is found nowhere and the tab
 * counts computed for an activity. The first two tests use only in-memory objects, while the third
 * loads a JSON fixture into the test host and passes the activity's timeplanentry rows to the
 * count.
 */
package kd.opmc.epa.business.application.service.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.business.domain.outservice.IActAddPageTabExtService;
import kd.opmc.epa.business.domain.outservice.entity.ProcessManageApBo;
import kd.opmc.epa.business.domain.outservice.impl.ActAddPageTabExtImpl;
import standin.TaskHost;

public class ActAddPageTabAppServiceTest {

    /**
     * Two custom tabs sit on label "1" and one on label "4". FORMULATED_AGAIN reuses a built-in
     * label-"1" tab name with a different form id, which tests which one a lookup returns.
     */
    private static final ProcessManageApBo CHANGING = new ProcessManageApBo("changing", "1", "epa_changinglist");
    private static final ProcessManageApBo FORMULATED_AGAIN = new ProcessManageApBo("formulated", "1", "my_formulatedlist");
    private static final ProcessManageApBo EVALUATE_TAB = new ProcessManageApBo("myeval", "4", "my_evallist");

    /** An extension that adds its own tabs to the built-in ones. */
    private static final IActAddPageTabExtService CUSTOM = new IActAddPageTabExtService() {
        // This is the only override, so getTabsByLabId and reqProcessManageABoByTab on CUSTOM are
        // the interface's default methods working over this list plus the built-in tabs.
        @Override
        public List<ProcessManageApBo> buildProcessManageApList() {
            return Arrays.asList(CHANGING, EVALUATE_TAB, FORMULATED_AGAIN);
        }
    };

    @Test
    public void customTabsFollowTheBuiltInTabsOfTheirLabel() {
        assertEquals(Arrays.asList("formulating", "formulated"), new ActAddPageTabExtImpl().getTabsByLabId("1"));
        // A custom tab named like a built-in one is listed twice: no de-duplication.
        assertEquals(Arrays.asList("formulating", "formulated", "changing", "formulated"), CUSTOM.getTabsByLabId("1"));
        // Only EVALUATE_TAB carries label "4", and no built-in tab is listed for it, so the result
        // holds one name.
        assertEquals(Arrays.asList("myeval"), CUSTOM.getTabsByLabId("4"));

        // assertSame shows the lookup returns the custom object itself; for "formulated" it
        // returns the custom one, not the built-in tab.
        assertSame(EVALUATE_TAB, CUSTOM.reqProcessManageABoByTab("myeval"));
        assertSame(FORMULATED_AGAIN, CUSTOM.reqProcessManageABoByTab("formulated"));
        // With no custom tabs, the lookup falls back to the built-in list.
        ProcessManageApBo builtIn = new ActAddPageTabExtImpl().reqProcessManageABoByTab("formulating");
        assertEquals("1", builtIn.getLabId());
        assertEquals("epa_formulatinglist", builtIn.getFormId());
    }

    /**
     * The built-in implementation has no "changing" tab, and the test expects a
     * NullPointerException for it rather than a null result.
     */
    @Test(expected = NullPointerException.class)
    public void aTabNeitherCustomNorBuiltInIsNotFound() {
        new ActAddPageTabExtImpl().reqProcessManageABoByTab("changing");
    }

    @Test
    public void pageTabCountsTallyTheActivityObjectsByStatusAndNode() throws Exception {
        TaskHost.loadData(Paths.get(getClass().getResource("/data/g1-processcounts.json").toURI()));
        // The activity's timeplanentry rows are its nodes; each node id becomes a key of the count
        // map.
        DynamicObjectCollection nodes = BusinessDataServiceHelper.loadSingle(100L, "epa_activity")
                .getDynamicObjectCollection("timeplanentry");

        Map<String, Integer> counts = new ActAddPageTabExtImpl().assemblePageTabCount(100L, nodes);

        Map<String, Integer> expected = new HashMap<>();
        // Node 1: one object still formulating; node 2: one evaluating plus the one done with node 1.
        expected.put("1", 1);
        expected.put("2", 2);
        // Node 3 has no objects but still gets a key with 0, so every node passed in appears in
        // the result.
        expected.put("3", 0);
        expected.put("all", 5);
        expected.put("joined", 1);
        expected.put("haveInHand", 3);
        expected.put("completed", 1);
        expected.put("exited", 1);
        expected.put("coorCount", 2);
        assertEquals(expected, counts);
    }
}
