package kd.opmc.epa.business.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.TaskHost;

public class AtivityPermUpdateTaskTest {

    private static final String DATA = "src/test/resources/data/g10-activity-perm-upgrade.json";
    private static final long AREA_CONF = 1960000000000000720L;
    private static final long UPGRADE_PARAM_ID = 1972597508609672192L;

    private static DynamicObject load(long id, String entity) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /** A second activity of the same execute scheme, not upgraded yet. */
    private static void addActivity(long id, long executeScheme) {
        DynamicObject activity = BusinessDataServiceHelper.newDynamicObject("epa_activity");
        activity.set("id", id);
        activity.set("name", "C");
        activity.set("number", "ACT-3");
        activity.set("executescheme", executeScheme);
        activity.set("perfworkflow", 300L);
        activity.set("processpermsetting", 600L);
        SaveServiceHelper.save(new DynamicObject[] {activity});
    }

    private static DynamicObject record(long activityId) {
        return BusinessDataServiceHelper.load("epa_dynpermupdrecord", "id,status,exceptiondesc",
                new QFilter[] {new QFilter("activity", "=", activityId)}, null)[0];
    }

    /** The new definition node the running node now points at: a copy of the former one, same name. */
    private static long movedNode(long runNodeId, String name, long formerDefNode) {
        DynamicObject defNode = load(runNodeId, "pbs_flowrunode").getDynamicObject("flownodedef");
        assertNotEquals(formerDefNode, defNode.getLong("id"));
        assertEquals(name, defNode.getString("nodename"));
        return defNode.getLong("id");
    }

    private static long areaConf() {
        return load(100L, "epa_actevalobj").getDynamicObjectCollection("areaentry").get(0).getLong("areaconf");
    }

    @Test
    public void activitiesGetTheirOwnFlowFormAndPermission() throws Exception {
        TaskHost.loadData(Paths.get(DATA));

        TaskHost.run(AtivityPermUpdateTask.class.getName(), Collections.emptyMap());

        DynamicObject activity = load(30L, "epa_activity");
        DynamicObject perfWorkflow = activity.getDynamicObject("perfworkflow");
        assertNotEquals(300L, perfWorkflow.getLong("id"));
        assertEquals(30L, perfWorkflow.getLong("activityid"));
        // each published flow version is copied; the copy's entry remembers the source version
        Map<Long, Long> copies = new HashMap<>();
        for (DynamicObject entry : perfWorkflow.getDynamicObjectCollection("flowentry")) {
            copies.put(entry.getLong("sourceentryid"), entry.getLong("flowvid"));
            assertEquals(entry.getLong("sourceentryid"), load(entry.getLong("flowvid"), "pbs_workflow").getLong("sourceflowid"));
        }
        assertEquals(2, copies.size());
        // the object and its running processes move to the copied versions
        DynamicObject object = load(100L, "epa_actevalobj");
        assertEquals(copies.get(401L).longValue(), object.getLong("evalflow.id"));
        assertEquals(copies.get(411L).longValue(), object.getLong("formulateflow.id"));
        assertEquals(copies.get(401L).longValue(), load(800L, "pbs_flowruproc").getLong("flowv.id"));
        assertEquals(copies.get(411L).longValue(), load(810L, "pbs_flowruproc").getLong("flowv.id"));
        // ... and their running nodes to the copied definition's nodes of the same name
        long selfCopy = movedNode(820L, "Self", 501L);
        long superiorCopy = movedNode(821L, "Superior", 502L);
        long draftCopy = movedNode(830L, "Draft", 511L);
        assertEquals(load(selfCopy, "pbs_flowdefnode").getLong("flowdefproc.id"),
                load(superiorCopy, "pbs_flowdefnode").getLong("flowdefproc.id"));
        assertEquals(500L, load(501L, "pbs_flowdefnode").getLong("flowdefproc.id"));

        // the form copy belongs to the activity, with a copy of its area configuration
        DynamicObject form = activity.getDynamicObject("assessform");
        assertNotEquals(10L, form.getLong("id"));
        assertEquals(30L, form.getLong("activity.id"));
        DynamicObject area = form.getDynamicObjectCollection("areaconfentry").get(0);
        assertEquals(AREA_CONF, area.getLong("source"));
        long areaConfCopy = area.getLong("areaconf");
        assertNotEquals(AREA_CONF, areaConfCopy);

        // the permission copy points at both copies
        DynamicObject permission = activity.getDynamicObject("dynamicpermission");
        assertEquals("2", permission.getString("bindtype"));
        assertEquals(perfWorkflow.getLong("id"), permission.getLong("perfworkflow.id"));
        assertEquals(form.getLong("id"), permission.getLong("assessform.id"));
        DynamicObjectCollection rows = permission.getDynamicObjectCollection("perconfigentry");
        assertEquals(3, rows.size());
        assertEquals(copies.get(401L).longValue(), rows.get(0).getLong("flowvid"));
        assertEquals(areaConfCopy, JSON.parseObject(rows.get(0).getString("mainconfiguration")).getLongValue("areapageInsId"));
        // each row's definition node is the copy's node of the same name
        assertEquals(selfCopy, rows.get(0).getLong("flowdefnodeid"));
        assertEquals(superiorCopy, rows.get(1).getLong("flowdefnodeid"));
        assertEquals(copies.get(411L).longValue(), rows.get(2).getLong("flowvid"));
        assertEquals(draftCopy, rows.get(2).getLong("flowdefnodeid"));

        // the objects' area configurations, upgraded on the task's pool, are written when the task is over
        assertEquals(areaConfCopy, areaConf());

        assertEquals("1", record(30L).getString("status"));
        // an activity upgraded before is left alone
        assertEquals(300L, load(31L, "epa_activity").getLong("perfworkflow.id"));
        // none left: the upgrade is over
        assertEquals("0", load(UPGRADE_PARAM_ID, "epa_upgradeparam").getString("isupgrade"));
        assertEquals("", CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("opmc_epa_customRegion")
                .get("isUpdateActivityt1"));
    }

    @Test
    public void onlyTheGivenActivityIsUpgraded() throws Exception {
        TaskHost.loadData(Paths.get(DATA));
        addActivity(32L, 20L);

        TaskHost.run(AtivityPermUpdateTask.class.getName(), TaskHost.params("{\"activity_id\": 30}"));

        assertNotEquals(0L, load(30L, "epa_activity").getLong("dynamicpermission.id"));
        assertEquals(0L, load(32L, "epa_activity").getLong("dynamicpermission.id"));
        assertEquals(300L, load(32L, "epa_activity").getLong("perfworkflow.id"));
        // an activity is still to be upgraded
        assertEquals("1", load(UPGRADE_PARAM_ID, "epa_upgradeparam").getString("isupgrade"));
    }

    @Test
    public void aFailingActivityLeavesAFailureRecord() throws Exception {
        TaskHost.loadData(Paths.get(DATA));
        // an execute scheme without a performance workflow: nothing to copy
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("epa_executescheme");
        scheme.set("id", 21L);
        scheme.set("assessform", 10L);
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        addActivity(32L, 21L);

        TaskHost.run(AtivityPermUpdateTask.class.getName(), Collections.emptyMap());

        DynamicObject failure = record(32L);
        assertEquals("-1", failure.getString("status"));
        assertTrue(failure.getString("exceptiondesc").contains("NullPointerException"));
        assertEquals(0L, load(32L, "epa_activity").getLong("dynamicpermission.id"));
        // the other activity is upgraded all the same
        assertEquals("1", record(30L).getString("status"));
        assertEquals("1", load(UPGRADE_PARAM_ID, "epa_upgradeparam").getString("isupgrade"));
    }
}
