/*
 * Tests EvalObjUtils on evaluation objects 11 to 13 and the activity, flow, record and permission
 * data in /data/eval-obj-utils.json, which is loaded before each test. The tests cover building
 * process descriptors, pre-creating process instances, writing activity records, the start check
 * for usable handlers, the activity query permission, and form score settings. Several tests
 * change stored records, so no test may rely on another having run first.
 */
package kd.opmc.epa.business.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import standin.DataStore;
import standin.TaskHost;

public class EvalObjUtilsTest {

    /**
     * Runs before every test because tests change the store: process 850 is deleted, record 71 is
     * closed and grant 1 is removed.
     */
    @Before
    public void load() throws Exception {
        // The classpath URL is turned into a file Path, which works only while the resource is a
        // plain file on disk, not inside a jar.
        TaskHost.loadData(Paths.get(getClass().getResource("/data/eval-obj-utils.json").toURI()));
    }

    private static DynamicObject evalObj(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "epa_actevalobj");
    }

    /** The process descriptor takes the orgs of the scheme and the handler setting mode of the flow's node. */
    @Test
    public void buildEvaluationProcBo() {
        // The mode argument "2" yields setting mode "20" and "1" yields "10" (see below). Both
        // orgs come from the scheme, and the year comes back as the int 2024 while the period is
        // the string "2024".
        FlowRuProcBo bo = EvalObjUtils.buildEvaluationProcBo(evalObj(11L), 700L, "2");
        assertEquals(1L, bo.getPerfOrgId());
        assertEquals(200L, bo.getAdminOrgId());
        assertEquals(100L, bo.getActivityId());
        assertEquals(11L, bo.getActEvalObjId());
        assertEquals(2024, bo.getAssessYear());
        assertEquals("2024", bo.getAssessPeriod());
        assertEquals(3001L, bo.getPerson().getLong("id"));
        assertEquals("20", bo.getSettingMode());
        assertEquals("10", EvalObjUtils.buildEvaluationProcBo(evalObj(11L), 700L, "1").getSettingMode());

        // buildEvaluationProcBoForAddObj writes the mode it chose into this map; after the call,
        // key "500_1" holds "10".
        Map<String, String> settingModes = new HashMap<>();
        FlowRuProcBo added = EvalObjUtils.buildEvaluationProcBoForAddObj(evalObj(11L), 700L, "1", settingModes,
            new HashMap<>(), new HashMap<>());
        assertEquals("10", added.getSettingMode());
        assertEquals("10", settingModes.get("500_1"));
    }

    /** Old processes go, a new one is created per complete object; an object without period gets none. */
    @Test
    public void preCreateProcessInstanceCreatesOneProcessPerCompleteObject() {
        // The result maps each evaluation object id to its new process id. Object 12 has no
        // period, so it gets no entry.
        Map<Long, Long> procs = EvalObjUtils.preCreateProcessInstance(
            new DynamicObject[] {evalObj(11L), evalObj(12L)}, 700L, "2");

        assertEquals(Collections.singleton(11L), procs.keySet());
        DynamicObject proc = BusinessDataServiceHelper.loadSingle(procs.get(11L), "pbs_flowruproc");
        assertEquals(11L, proc.getLong("actevalobj"));
        assertEquals("20", proc.getString("settingmode"));
        assertEquals(200L, proc.getLong("adminorg"));
        // The old process 850 of object 11 is deleted together with its pbs_flowrurole rows.
        assertNull(BusinessDataServiceHelper.loadSingle(850L, "pbs_flowruproc"));
        assertEquals(0, DataStore.get().count("pbs_flowrurole", new QFilter[] {new QFilter("flowruproc", "=", 850L)}));
        // An empty array creates nothing and gives an empty map.
        assertTrue(EvalObjUtils.preCreateProcessInstance(new DynamicObject[0], 700L, "2").isEmpty());
    }

    /** An evaluated record per object, saved; saveRecord closes the open evaluation record of the activity. */
    @Test
    public void activityRecords() {
        Date now = new Date();
        DynamicObjectCollection records = new DynamicObjectCollection();
        // addActivityRecord only builds the record; it is found in the store only after
        // saveRecordEntityColl, under assess node 4 with status "30".
        records.add(EvalObjUtils.addActivityRecord(2, evalObj(13L), now, 1001L));
        EvalObjUtils.saveRecordEntityColl(records);
        DynamicObject saved = DataStore.get().load("epa_actobjrecord",
            new QFilter[] {new QFilter("actevalobj", "=", 13L), new QFilter("assessnode", "=", 4L)}, null, -1)[0];
        assertEquals("30", saved.getString("nodestatus"));
        // Activity, performance org and period are copied from object 13.
        assertEquals(100L, saved.getLong("activity"));
        assertEquals(1L, saved.getLong("perforg"));
        assertEquals("2024", saved.getString("assessperiod"));

        DynamicObjectCollection objs = new DynamicObjectCollection();
        objs.add(evalObj(11L));
        objs.add(evalObj(13L));
        // Only object 11 has an open record, so only it appears in the result. Its record 71 gets
        // status "30" and an end time, while record 72 keeps "20".
        Map<Long, List<DynamicObject>> open = EvalObjUtils.saveRecord(objs, 100L, now, 1001L);
        assertEquals(Collections.singleton(11L), open.keySet());
        DynamicObject closed = BusinessDataServiceHelper.loadSingle(71L, "epa_actobjrecord");
        assertEquals("30", closed.getString("nodestatus"));
        assertNotNull(closed.getDate("endtime"));
        assertEquals("20", BusinessDataServiceHelper.loadSingle(72L, "epa_actobjrecord").getString("nodestatus"));
    }

    /** Objects whose process has a role without an enabled handler fail the check, with the person named. */
    @Test
    @SuppressWarnings("unchecked")
    public void startCheckTaskCountsTheObjectsWithoutUsableHandlers() {
        // The result holds a "data" map with the counts and a failList of one map per failing
        // object; "sucesscount" is the key as the code spells it.
        Map<String, Object> result = EvalObjUtils.startCheckTask(new DynamicObject[] {evalObj(11L), evalObj(13L)});

        Map<String, Object> data = (Map<String, Object>) result.get("data");
        assertEquals(2, data.get("totalcount"));
        assertEquals(1, data.get("sucesscount"));
        assertEquals(1, data.get("failcount"));
        Map<String, String> fail = ((List<Map<String, String>>) data.get("failList")).get(0);
        assertEquals("王五", fail.get("dealername"));
        assertEquals("F003", fail.get("preffileno"));
        // The detail names the reason, here a superior who has left ("离职上级").
        assertTrue(fail.get("detail").contains("离职上级"));

        Map<String, Object> ok = (Map<String, Object>) EvalObjUtils.startCheckTask(new DynamicObject[] {evalObj(11L)}).get("data");
        assertEquals(0, ok.get("failcount"));
        // An empty input gives an empty result, with no "data" entry at all.
        assertTrue(EvalObjUtils.startCheckTask(new DynamicObject[0]).isEmpty());
    }

    /** The query permission on activities is checked; without it the view shows why. */
    @Test
    public void checkActivityPermission() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("epa_activity");
        FormView view = new FormView(parameter);
        // Grant 1 in the loaded data gives the permission; deleting it makes the check fail and
        // adds one error notification to the view.
        assertTrue(EvalObjUtils.checkActivityPermission(view));

        DataStore.get().deleteByIds("perm_grant", new Object[] {1L});
        assertFalse(EvalObjUtils.checkActivityPermission(view));
        assertEquals(Collections.singletonList("无“执行过程管理”的“查询”权限，请联系管理员。"), view.getErrorNotifications());
    }

    /** The score system and total level of the activity's form; level and score fields shown unless switched off. */
    @Test
    public void formScoreAndLevelAndShowFlags() {
        // Activity 100's form gives score system 900 and total performance level 950.
        Map<String, Long> map = EvalObjUtils.reqFormScoreAndLevel(BusinessDataServiceHelper.loadSingle(100L, "epa_activity"));
        assertEquals(900L, map.get("scoreSystem").longValue());
        assertEquals(950L, map.get("sumPerfLevel").longValue());
        // An empty show-type map means no level or score field is switched off.
        assertTrue(EvalObjUtils.requireLevelAndScoreShowType().isEmpty());
        assertTrue(EvalObjUtils.requireLevelAndScoreParam("ole"));
    }
}
