package kd.opmc.epa.business.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.TaskHost;

public class ActivityPermissionUtilsTest {

    @Before
    public void load() throws Exception {
        TaskHost.loadData(Paths.get(getClass().getResource("/data/activity-permission.json").toURI()));
    }

    private static DynamicObject activity(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "epa_activity");
    }

    /**
     * Checks that the activity points at its own copies: the workflow with only its shown and enabled
     * flow entries on copied flows, the form with copied area configs, and a bind-type "2" permission
     * whose rows point at the copied flow and area configs.
     */
    private static void assertOwnCopies(DynamicObject activity) {
        long workflowId = activity.getLong("perfworkflow.id");
        assertNotEquals(500L, workflowId);
        DynamicObject workflow = BusinessDataServiceHelper.loadSingle(workflowId, "epa_perfworkflow");
        assertEquals(activity.getLong("id"), workflow.getLong("activityid"));
        DynamicObjectCollection flowEntries = workflow.getDynamicObjectCollection("flowentry");
        assertEquals(1, flowEntries.size());
        assertEquals(4L, flowEntries.get(0).getLong("passnode"));
        long flowId = flowEntries.get(0).getLong("flowvid");
        assertNotEquals(700L, flowId);
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId, "pbs_workflow");
        assertEquals(700L, flow.getLong("sourceflowid"));
        long defProc = flow.getDynamicObjectCollection("entryentity").get(0).getLong("flowdefproc.id");
        assertNotEquals(600L, defProc);
        assertEquals("评估流程", BusinessDataServiceHelper.loadSingle(defProc, "pbs_flowdefproc").getString("name"));

        DynamicObject form = BusinessDataServiceHelper.loadSingle(activity.getLong("assessform.id"), "epa_assessform");
        assertEquals(activity.getLong("id"), form.getLong("activity.id"));
        DynamicObject area = form.getDynamicObjectCollection("areaconfentry").get(0);
        assertEquals(3000000260L, area.getLong("source"));
        long normalConf = area.getLong("areaconf");
        assertNotEquals(3000000260L, normalConf);
        assertEquals("指标区", BusinessDataServiceHelper.loadSingle(normalConf, "epa_normalconf").getString("areacustname"));
        assertNotEquals(250L, form.getLong("empinfoconf"));

        DynamicObject permission = BusinessDataServiceHelper.loadSingle(activity.getLong("dynamicpermission.id"), "epa_dynamicpermission");
        assertNotEquals(410L, permission.getLong("id"));
        assertEquals("2", permission.getString("bindtype"));
        assertEquals(workflowId, permission.getLong("perfworkflow.id"));
        assertEquals(form.getLong("id"), permission.getLong("assessform.id"));
        DynamicObjectCollection rows = permission.getDynamicObjectCollection("perconfigentry");
        assertEquals(3, rows.size());
        for (DynamicObject row : rows) {
            assertEquals(flowId, row.getLong("flowvid"));
            DynamicObject node = BusinessDataServiceHelper.loadSingle(row.getLong("flowdefnodeid"), "pbs_flowdefnode");
            assertEquals(defProc, node.getLong("flowdefproc.id"));
            assertEquals("上级评估", node.getString("nodename"));
        }
        List<Long> instances = rows.stream().filter(row -> "2".equals(row.getString("configtype")))
            .map(row -> JSON.parseObject(row.getString("mainconfiguration")).getLong("areapageInsId"))
            .collect(Collectors.toList());
        assertEquals(normalConf, instances.get(0).longValue());
        assertEquals(form.getLong("empinfoconf"), instances.get(1).longValue());
    }

    // Area config ids in the data are above the int range, as real ids are: the copy reads instance
    // ids back from the rows' JSON and looks them up as longs.

    /** Activities without a permission get copies built from their permission setting; others are skipped. */
    @Test
    public void setActivityAndCopyFlowForUpdateCopiesPerActivity() {
        DynamicObject fresh = activity(100L);
        DynamicObject done = activity(101L);

        ActivityPermissionUtils.setActivityAndCopyFlowForUpdate(new DynamicObject[] {fresh, done});

        assertOwnCopies(fresh);
        assertEquals(410L, done.getLong("dynamicpermission.id"));
        assertEquals(500L, done.getLong("perfworkflow.id"));
        assertEquals(200L, done.getLong("assessform.id"));
    }

    /** A new activity gets its id first; its permission is copied from the newest bill of its execute scheme. */
    @Test
    public void setActivityAndCopyFlowGivesANewActivityItsCopies() {
        DynamicObject activity = BusinessDataServiceHelper.newDynamicObject("epa_activity");
        activity.set("executescheme", BusinessDataServiceHelper.loadSingle(400L, "epa_executescheme"));

        ActivityPermissionUtils.setActivityAndCopyFlow(new DynamicObject[] {activity});

        assertTrue(activity.getLong("id") != 0L);
        assertOwnCopies(activity);
    }

    /** The activity's own workflow and form are copied, with the given permission setting. */
    @Test
    public void copyActivityAndCopyFlowForUpdateUsesTheActivityOwnFlow() {
        DynamicObject activity = activity(100L);
        activity.set("perfworkflow", BusinessDataServiceHelper.loadSingle(500L, "epa_perfworkflow"));
        activity.set("assessform", BusinessDataServiceHelper.loadSingle(200L, "epa_assessform"));

        ActivityPermissionUtils.copyActivityAndCopyFlowForUpdate(new DynamicObject[] {activity}, 410L);

        assertOwnCopies(activity);
    }
}
