/*
 * Tests the evaluating-detail service on the evaluation-flow data. It covers task checks and
 * refusals, opening and submitting task 803 together with its view lock, and two reject paths for
 * task 863. It also covers summary records and score levels, add/sub range checks, permission
 * settings, area record lookup, failing merges and interval scores. Two helpers read a task's
 * status and change a process's status. Several tests add their own rows with DataStore.loadJson
 * on top of the common load.
 */
package kd.opmc.epa.business.application.service.evaluating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.bill.OperationStatus;
import kd.bos.exception.KDBizException;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import standin.DataStore;
import standin.TaskHost;

public class ActEvalObjDetailApplicationServiceTest {
    private final ActEvalObjDetailApplicationService service = new ActEvalObjDetailApplicationService();

    private static void load() throws Exception {
        TaskHost.loadData(Paths.get(ActEvalObjDetailApplicationServiceTest.class.getResource("/data/evaluation-flow.json").toURI()));
    }

    private static String status(long taskId) {
        return BusinessDataServiceHelper.loadSingle(taskId, "pbs_flowrutask").getString("taskstatus");
    }

    /**
     * Saves a new process status; this is how the refusal tests stop or invalidate process 800.
     */
    private static void setProcStatus(long procId, String status) {
        DynamicObject proc = BusinessDataServiceHelper.loadSingle(procId, "pbs_flowruproc");
        proc.set("procstatus", status);
        DataStore.get().save(new DynamicObject[] {proc});
    }

    @Test
    public void evaluatorChecksOpensAndSubmitsTheTask() throws Exception {
        load();
        // A lock on key 801 of epa_actevalobj is taken for operation 'nodeview' so that
        // releaseViewLock has something to release.
        DataMutex.create().require("epa_actevalobj", "801", "nodeview");

        assertTrue(service.checkTaskInfo(803L).getKey());
        // Opening the task moves it to '30', and its view status becomes EDIT.
        assertTrue(service.processTask(803L));
        assertEquals("30", status(803L));
        assertEquals(OperationStatus.EDIT, service.getViewStatusOfTask(803L));
        service.releaseViewLock(803L, 2001L);
        // The lock is read back under group 'default_netctrl'; releasing it as its holder, 2001,
        // leaves none.
        assertNull(DataMutex.create().getLockInfo("801", "default_netctrl", "epa_actevalobj"));
        // The submit call takes the task id as a string.
        assertTrue(service.submitEvalTask("803"));

        assertEquals("40", status(803L));
        assertEquals(OperationStatus.VIEW, service.getViewStatusOfTask(803L));
        // Once submitted, the task is '40' and shows read-only, and the next task, 813, turns
        // '20'.
        assertEquals("20", status(813L));
    }

    @Test
    public void tasksOfOthersOrOfStoppedOrDeprecatedProcessesAreRefused() throws Exception {
        load();

        assertEquals("任务信息不存在", service.checkTaskInfo(863L).getValue());
        try {
            // The submit check throws a KDBizException instead of returning a message; task 853 is
            // already processed.
            service.checkEvalTaskAndProcStatus("853");
            fail("a processed task passed the submit check");
        } catch (KDBizException e) {
            assertEquals("任务状态为“已处理”，不支持提交。", e.getMessage());
        }
        setProcStatus(800L, "50");
        // Status '50' gives this service's 'terminated' wording, which says the task will be sent
        // again, and isEvalTaskProcStatusStop agrees.
        assertEquals("评估流程的状态为“已终止”恢复正常后，评估任务将重新发送，之后您可再评估。", service.checkTaskInfo(803L).getValue());
        assertTrue(service.isEvalTaskProcStatusStop(803L));
        setProcStatus(800L, "60");
        assertEquals("该任务已失效。", service.checkTaskInfo(803L).getValue());
        // a lock of another user stays
        DataMutex.create().require("epa_actevalobj", "801", "nodeview");
        // A release by user 2003 leaves the lock of 2001 in place, so the release checks who holds
        // the lock.
        service.releaseViewLock(803L, 2003L);
        assertEquals("2001", DataMutex.create().getLockInfo("801", "default_netctrl", "epa_actevalobj").get("userid"));
        DataMutex.create().release("epa_actevalobj", "801", "nodeview");
    }

    @Test
    public void rejectSendsTheProcessBackToTheEarlierEvaluator() throws Exception {
        load();
        RequestContext.get().setUserId("2003");

        assertTrue(service.rollBackEvalTask(Collections.singletonList(863L), "请重新评估").getValidateMap().isEmpty());

        assertEquals("80", status(863L));
        DynamicObject[] sentAgain = DataStore.get().load("pbs_flowrutask", new QFilter[] {
            new QFilter("flowrunode", "=", 851L), new QFilter("taskstatus", "=", "20")}, null, -1);
        // Rejecting marks 863 '80' and creates exactly one new '20' task on node 851, handed back
        // to 2001.
        assertEquals(1, sentAgain.length);
        assertEquals(2001L, sentAgain[0].getLong("handler.id"));
        assertEquals(851L, BusinessDataServiceHelper.loadSingle(850L, "pbs_flowruproc").getLong("currentnode.id"));
    }

    @Test
    public void rollbackToLastNodeGoesThroughTheWorkflowExtensionToTheFirstNode() throws Exception {
        load();
        RequestContext.get().setUserId("2003");
        RollbackParamBo param = new RollbackParamBo();
        param.setRuTaskId(863L);
        param.setReason("请重新评估");

        // This path runs through the workflow extension but leaves the process in the same state
        // as the direct reject.
        assertTrue(service.rollbackToLastNodeOrRole(Collections.singletonList(param)).getValidateMap().isEmpty());

        assertEquals(851L, BusinessDataServiceHelper.loadSingle(850L, "pbs_flowruproc").getLong("currentnode.id"));
        assertEquals(1, DataStore.get().count("pbs_flowrutask", new QFilter[] {
            new QFilter("flowrunode", "=", 851L), new QFilter("taskstatus", "=", "20")}));
    }

    @Test
    public void summaryRecordsAreWrittenAndReadPerTaskAndScoresMapToLevels() throws Exception {
        load();
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("epa_evalsumareains");
        record.set("actevalobj", 11L);
        record.set("flowruproc", 800L);
        record.set("flowrutask", 803L);
        record.set("ose", new BigDecimal("85"));
        // With form 200, 85 maps to '2', 90 to '1' and 59.5 to '3', so 90 itself already counts as
        // level '1'.
        record.set("ole", service.calculateLevel(200L, new BigDecimal("85")));
        record.set("eval", "完成良好");

        service.saveSumAreaRecord(record);

        // The lookup goes by object and task, and the result can read through to the task's own
        // status.
        DynamicObject read = service.querySumAreaEvalRecord(11L, 803L);
        assertEquals(85, read.getBigDecimal("ose").intValue());
        assertEquals("2", read.getString("ole"));
        assertEquals("20", read.getString("flowrutask.taskstatus"));
        assertEquals("1", service.calculateLevel(200L, new BigDecimal("90")));
        assertEquals("3", service.calculateLevel(200L, new BigDecimal("59.5")));
        assertTrue(service.isExistsSumAreaRecordByTaskId(803L));
        service.deleteSumAreaRecordByTaskId(803L);
        assertFalse(service.isExistsSumAreaRecordByTaskId(803L));
    }

    @Test
    public void anAddSubSubtotalOutsideTheAreaRangeIsReported() throws Exception {
        load();
        // Add/sub area conf 520 and instance 530 allow a subtotal from 1 to 5; object 11 then gets
        // an area entry that points at them.
        DataStore.get().loadJson("{\"epa_plusminusconf\": [{\"id\": 520, \"areacustname\": \"加减分\"}],"
                + " \"epa_objaddsubareains\": [{\"id\": 530, \"areaconf\": 520, \"minareascore\": 1, \"maxareascore\": 5}]}");
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(11L, "epa_actevalobj");
        DynamicObject area = obj.getDynamicObjectCollection("areaentry").addNew();
        area.set("areareg", 3L);
        area.set("areaconf", 520L);
        area.set("areains", 530L);
        DataStore.get().save(new DynamicObject[] {obj});

        // no plus/minus scores given: the subtotal 0 is below the area's minimum
        assertEquals("区域“加减分”的小计已超出限制范围：1~5，请重新评估。",
                service.checkAreaRecord(11L, Collections.singletonList(803L), false));
        Map<Long, Long> taskMap = Collections.singletonMap(803L, 11L);
        // The batch form takes a task-to-object map and an empty score map, and returns one entry
        // per failing task with taskId and a message prefixed by the person's name and number.
        List<Map<String, Object>> errors = service.batchCheckAreaRecord(taskMap, Collections.emptyMap());
        assertEquals(803L, errors.get(0).get("taskId"));
        assertEquals("张三（P001）：区域“加减分”的小计已超出限制范围：1~5，请重新评估。", errors.get(0).get("errorMsg"));
        // Object 12 has no add/sub area, so its check returns an empty string, not null.
        assertEquals("", service.checkAreaRecord(12L, Collections.singletonList(863L), false));
    }

    /**
     * Score contents are 970 (evalscore) and 971 (anonymous), and show areas are 980 ('1') and 981
     * ('2'). Dynamic permission 960 gives node 610 content 970 in area 980 and a displayed area
     * page 510 whose field 990 has buttonSets 5. Process setting 965 maps node 610 to 970/980 and
     * node 611 to 971/981.
     */
    private static final String PERMISSIONS = "{\"epa_scorecontent\": [{\"id\": 970, \"number\": \"evalscore\"}, {\"id\": 971, \"number\": \"anonymous\"}],"
            + " \"epa_scoreshowarea\": [{\"id\": 980, \"number\": \"1\"}, {\"id\": 981, \"number\": \"2\"}],"
            + " \"epa_dynamicpermission\": [{\"id\": 960, \"number\": \"DP1\", \"perconfigentry\": ["
            + "{\"configtype\": \"1\", \"flowdefnodeid\": 610, \"mainconfiguration\": \"{\\\"scoreContentId\\\": 970, \\\"scoreShowAreaId\\\": 980}\"},"
            + "{\"configtype\": \"2\", \"flowdefnodeid\": 610, \"mainconfiguration\": \"{\\\"areapageInsId\\\": 510, \\\"areaDisplay\\\": true}\","
            + " \"fieldconfiguration_tag\": \"[{\\\"areaFieldId\\\": 990, \\\"buttonSets\\\": 5}]\"}]}],"
            + " \"epa_processpermsetting\": [{\"id\": 965, \"number\": \"PP1\", \"scopeareaentry\": ["
            + "{\"aflowdefnode\": 610, \"scorecontent\": 970, \"scoreshowarea\": 980},"
            + "{\"aflowdefnode\": 611, \"scorecontent\": 971, \"scoreshowarea\": 981}]}]}";

    @Test
    public void theTaskNodesPermissionSettingsAreResolved() throws Exception {
        load();
        DataStore.get().loadJson(PERMISSIONS);
        DynamicObject activity = BusinessDataServiceHelper.loadSingle(100L, "epa_activity");
        activity.set("dynamicpermission", 960L);
        DataStore.get().save(new DynamicObject[] {activity});

        Map<String, Object> config = service.queryPermissionConfig(803L);
        // Task 803 sits on run node 801 at index 1 with role 802; evalscore comes back as the show
        // area number '1' of area 980.
        assertEquals("1", config.get("evalscore"));
        assertEquals(801L, config.get("flowrunodeId"));
        assertEquals(1, config.get("flowrunodeIndex"));
        assertEquals(802L, config.get("flowruroleId"));

        List<ContentAreaEntryEvaDto> areas = service.queryProcessPermSettingByKeyFieldNew(960L, 610L);
        assertEquals(1, areas.size());
        assertEquals(Long.valueOf(510L), areas.get(0).getAreaPageInsId());
        assertTrue(areas.get(0).getAreaDisplayItem());
        // buttonSets 5 on field 990 turns on both the must-input flag and the display flag.
        assertTrue(areas.get(0).getContentfieldentry().get(0).getFieldMustInputItem());
        assertTrue(areas.get(0).getContentfieldentry().get(0).getFieldDisplayItem());
        // a node without settings and an unknown setting give nothing
        assertTrue(service.queryProcessPermSettingByKeyFieldNew(960L, 611L).isEmpty());
        assertTrue(service.queryProcessPermSettingScopeNew(961L, 610L).isEmpty());

        // Only node 611 uses the anonymous content 971, so it alone is listed, with its show area
        // number '2'.
        assertEquals(Collections.singletonMap(611L, "2"), service.queryAnonymity(965L));
    }

    @Test
    public void areaRecordsOfATaskAreFoundByTheirArea() throws Exception {
        load();
        DataStore.get().loadJson("{\"epa_genarearecord\": [{\"id\": 901, \"flowrutask\": 803, \"area\": 700}],"
                + " \"epa_addsubarearecord\": [{\"id\": 902, \"flowrutask\": 803, \"area\": 710}]}");

        Map<String, Object> records = service.queryAreaEvalRecord(803L);

        // Keys join the task id and the area id as text, so 803 and 700 give '803700'; both record
        // entities feed one map.
        assertEquals(901L, ((Number) records.get("803700")).longValue());
        assertEquals(902L, ((Number) records.get("803710")).longValue());
        assertEquals(2, records.size());
    }

    @Test
    public void aFailedMergeOfAreaRecordsReachesTheCaller() throws Exception {
        load();
        // The record has no task of its own; only its entry names task 803 and indicator 705.
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("epa_genarearecord");
        record.set("area", 700L);
        DynamicObject entry = record.getDynamicObjectCollection("entryentity").addNew();
        entry.set("indflowrutask", 803L);
        entry.set("indicator", 705L);

        // weight mode with an indicator that is not stored: its weight cannot be read
        try {
            service.saveMergeGenAreaRecord(record, "1");
            fail("the failed merge was reported as done");
        } catch (NullPointerException expected) {
            // the failure reaches the caller
        }
        // the add/sub twin: a task that is not stored has no flow data to stamp the record with
        DynamicObject addSub = BusinessDataServiceHelper.newDynamicObject("epa_addsubarearecord");
        addSub.set("area", 710L);
        addSub.getDynamicObjectCollection("entryentity").addNew().set("indflowrutask", 999L);
        try {
            service.saveMergeAddSubAreaRecord(addSub);
            fail("the failed add/sub merge was reported as done");
        } catch (NullPointerException expected) {
            // the failure reaches the caller
        }
    }

    @Test
    public void intervalScoresComeBackAscending() {
        // Only this interval is loaded, with its scores stored out of order as 5, 1, 3.
        TaskHost.loadDataText("{\"hbss_scoreinterval\": [{\"id\": 90, \"entryentity\": [{\"score\": 5}, {\"score\": 1}, {\"score\": 3}]}]}");

        List<Map<String, Object>> scores = service.getIntervalScoreData(Collections.singletonList(90L)).get(90L);

        // The list for interval 90 is sorted ascending to 1, 3, 5.
        assertEquals(Arrays.asList(1, 3, 5), Arrays.asList(((BigDecimal) scores.get(0).get("score")).intValue(),
                ((BigDecimal) scores.get(1).get("score")).intValue(), ((BigDecimal) scores.get(2).get("score")).intValue()));
    }
}
