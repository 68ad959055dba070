/*
 * Exercises the batch reset-and-rollback entry point of AssessActivityAggregationInterfaceService
 * and its static completed-reset check. Each test feeds a list of requests to
 * evalObjResetAndRollBack and gets one EvalBatchBackResult back, with success and failure counts
 * and a per-object info list for each outcome. The tests then reload the touched records through
 * BusinessDataServiceHelper or DataStore to check node, status, score and flow fields. The reset
 * data set is loaded before every test, and tests that need running evaluation flows load the
 * eval-rollback data set after it.
 */
package kd.opmc.epa.business.application.service.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.business.domain.evalback.entity.EvalBackInfoResult;
import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackResult;
import kd.opmc.epa.business.domain.evalback.entity.EvalObjResetAndRollBackReqVO;
import standin.DataStore;
import standin.TaskHost;

public class AssessActivityAggregationInterfaceServiceTest {

    /**
     * Runs before each test method, so every test starts from the same reset data set before it
     * adds its own data.
     */
    @Before
    public void load() throws Exception {
        TaskHost.loadData(Paths.get("src/test/resources/data/g9-reset-rollback.json"));
    }

    /** A request as the calling module hands it over (deserialized, the VO has no setters). */
    private static EvalObjResetAndRollBackReqVO request(long businessType, long evalObjId, Long ruNodeId) {
        // Builds the request JSON by concatenation, and leaves out ruNodeId entirely when it is
        // null. Example: request(4, 11, 201) gives {"businessType": 4, "evalBatchBackDto":
        // {"activityId": 100, "evalObjId": 11, "ruNodeId": 201, "backReason": ...}}. The activity
        // id is always 100.
        String json = "{\"businessType\": " + businessType + ", \"evalBatchBackDto\": {\"activityId\": 100, \"evalObjId\": "
                + evalObjId + (ruNodeId == null ? "" : ", \"ruNodeId\": " + ruNodeId) + ", \"backReason\": \"重新评估\"}}";
        // fastjson's SupportNonPublicField feature lets the parser fill non-public fields
        // directly.
        return JSON.parseObject(json, EvalObjResetAndRollBackReqVO.class, Feature.SupportNonPublicField);
    }

    /**
     * Maps each info's evalObjId to its message field, read by reflection. If two infos share an
     * object id, the later one overwrites the earlier one in the map.
     */
    private static Map<Long, String> messages(List<EvalBackInfoResult> infos) throws Exception {
        // getDeclaredField only finds a field declared on EvalBackInfoResult itself, not one
        // inherited from a superclass.
        Field message = EvalBackInfoResult.class.getDeclaredField("message");
        // Needed so that the reflective read works even though the field is not public.
        message.setAccessible(true);
        Map<Long, String> result = new HashMap<>();
        for (EvalBackInfoResult info : infos) {
            result.put(info.getEvalObjId(), (String) message.get(info));
        }
        return result;
    }

    @Test
    public void confirmingObjectIsResetBackThroughConfirmationAndSummary() {
        // Wraps the request in a modifiable ArrayList instead of passing the fixed-size
        // Arrays.asList view.
        EvalBatchBackResult result = new AssessActivityAggregationInterfaceService()
                .evalObjResetAndRollBack(new ArrayList<>(Arrays.asList(request(5L, 31L, null))));

        assertEquals(0, result.getFailureCount());
        assertEquals(1, result.getSuccessCount());
        // Wraps the first success entry's object id in a list so that it can be compared with the
        // expected singleton of object 31.
        assertEquals(Collections.singletonList(31L), Arrays.asList(result.getSucessBackInfoList().get(0).getEvalObjId()));

        DynamicObject evalObj = BusinessDataServiceHelper.loadSingle(31L, "epa_actevalobj");
        // confirmation undone, then the summary reset returns the current-period object to the node before summary
        assertEquals(4L, evalObj.getLong("assessnode.id"));
        assertEquals(1, evalObj.getInt("nodeindex"));
        assertEquals("30", evalObj.getString("nodestatus"));
        // cfsop is cleared, while fsop 80, flop "B" and score system 51 are kept, and mpsop reads
        // 0.
        assertNull(evalObj.get("cfsop"));
        assertEquals(80, evalObj.getBigDecimal("fsop").intValue());
        assertEquals("B", evalObj.getString("flop"));
        assertEquals(0, evalObj.getBigDecimal("mpsop").intValue());
        assertEquals(51L, evalObj.getLong("fsopscoresystem.id"));
        // The workflow process instance 901 tied to the object is expected to be marked abandoned.
        assertEquals("abandoned", BusinessDataServiceHelper.loadSingle(901L, "wf_procinst").getString("state"));
        // An empty filter array loads every epa_actobjrecord row, so the next assertions prove
        // that only record 43 remains after the reset.
        DynamicObject[] records = DataStore.get().load("epa_actobjrecord", new QFilter[0], "id", -1);
        assertEquals(1, records.length);
        assertEquals(43L, records[0].getLong("id"));
    }

    @Test
    public void evaluationRollBackSendsTheFlowBackAndClearsTheScores() throws Exception {
        // Loads the data set with running evaluation flows on top of the reset data set.
        TaskHost.loadData(Paths.get("src/test/resources/data/g9-eval-rollback.json"));

        EvalBatchBackResult result = new AssessActivityAggregationInterfaceService()
                .evalObjResetAndRollBack(new ArrayList<>(Arrays.asList(request(4L, 11L, 201L))));

        assertEquals(1, result.getSuccessCount());
        assertEquals(0, result.getFailureCount());
        // The success info carries the message "退回成功。".
        assertEquals("退回成功。", messages(result.getSucessBackInfoList()).get(11L));
        DynamicObject evalObj = BusinessDataServiceHelper.loadSingle(11L, "epa_actevalobj");
        assertEquals(4L, evalObj.getLong("assessnode.id"));
        assertEquals("20", evalObj.getString("nodestatus"));
        // The scores are cleared at three levels: on the object (sop, fsop), on indicator 1201
        // (soi) and on area instance 1101 (soz).
        assertNull(evalObj.get("sop"));
        assertNull(evalObj.get("fsop"));
        assertNull(BusinessDataServiceHelper.loadSingle(1201L, "epa_objgenareaind").get("soi"));
        assertNull(BusinessDataServiceHelper.loadSingle(1101L, "epa_objgenareains").get("soz"));
    }

    @Test
    public void evaluatedObjectBelowTheRequestedNodeGetsANewEvaluationFlow() throws Exception {
        TaskHost.loadData(Paths.get("src/test/resources/data/g9-eval-rollback.json"));

        EvalBatchBackResult result = new AssessActivityAggregationInterfaceService()
                .evalObjResetAndRollBack(new ArrayList<>(Arrays.asList(request(6L, 11L, null))));

        assertEquals(0, result.getFailureCount());
        DynamicObject evalObj = BusinessDataServiceHelper.loadSingle(11L, "epa_actevalobj");
        long newProc = evalObj.getLong("evalflowins.id");
        // The object must point at a process that is both set (not 0) and different from its old
        // process 101.
        assertTrue(newProc != 0L && newProc != 101L);
        // The new process has workflowtype "2", and the old process 101 is left with procstatus
        // "60".
        assertEquals("2", BusinessDataServiceHelper.loadSingle(newProc, "pbs_flowruproc").getString("workflowtype"));
        assertEquals("60", BusinessDataServiceHelper.loadSingle(101L, "pbs_flowruproc").getString("procstatus"));
        // The object is moved back to node 1, index 1, with status "30".
        assertEquals(1L, evalObj.getLong("assessnode.id"));
        assertEquals("30", evalObj.getString("nodestatus"));
        assertEquals(1, evalObj.getInt("nodeindex"));
        assertNull(evalObj.get("sop"));
        assertNull(BusinessDataServiceHelper.loadSingle(1201L, "epa_objgenareaind").get("soi"));
    }

    @Test
    public void indicatorRollBackResetsTheEvaluationFirstThenReopensFormulation() throws Exception {
        TaskHost.loadData(Paths.get("src/test/resources/data/g9-eval-rollback.json"));
        // Sets isshow on the first entry of workflow 500 and saves it before the request is sent.
        DynamicObject workflow = BusinessDataServiceHelper.loadSingle(500L, "epa_perfworkflow");
        workflow.getDynamicObjectCollection("entryentity").get(0).set("isshow", true);
        DataStore.get().save(new DynamicObject[] {workflow});
        // Built inline rather than through request(), because that helper cannot set ruProcId.
        // Here ruProcId is 103 and ruNodeId is 203.
        String json = "{\"businessType\": 1, \"evalBatchBackDto\": {\"activityId\": 100, \"evalObjId\": 11,"
                + " \"ruProcId\": 103, \"ruNodeId\": 203, \"backReason\": \"指标调整\"}}";

        EvalBatchBackResult result = new AssessActivityAggregationInterfaceService().evalObjResetAndRollBack(new ArrayList<>(
                Arrays.asList(JSON.parseObject(json, EvalObjResetAndRollBackReqVO.class, Feature.SupportNonPublicField))));

        assertEquals(1, result.getSuccessCount());
        assertEquals(0, result.getFailureCount());
        DynamicObject evalObj = BusinessDataServiceHelper.loadSingle(11L, "epa_actevalobj");
        assertEquals(1L, evalObj.getLong("assessnode.id"));
        assertEquals("20", evalObj.getString("nodestatus"));
        // The evaluation flow instance is replaced, and formulation process 103 moves to
        // procstatus "20".
        assertTrue(evalObj.getLong("evalflowins.id") != 101L);
        assertNull(evalObj.get("sop"));
        assertEquals("20", BusinessDataServiceHelper.loadSingle(103L, "pbs_flowruproc").getString("procstatus"));
    }

    @Test
    public void indicatorRollBackOfAnArchivedObjectIsRefusedAndFormulationStaysClosed() throws Exception {
        TaskHost.loadData(Paths.get("src/test/resources/data/g9-eval-rollback.json"));
        DynamicObject workflow = BusinessDataServiceHelper.loadSingle(500L, "epa_perfworkflow");
        workflow.getDynamicObjectCollection("entryentity").get(0).set("isshow", true);
        DataStore.get().save(new DynamicObject[] {workflow});
        // Patches object 11 with ressyncstatus "20", the same value that checkEvalCompletedReset
        // reports as archived further down.
        DataStore.get().loadJson("{\"epa_actevalobj\": [{\"id\": 11, \"ressyncstatus\": \"20\"}]}");
        String json = "{\"businessType\": 1, \"evalBatchBackDto\": {\"activityId\": 100, \"evalObjId\": 11,"
                + " \"ruProcId\": 103, \"ruNodeId\": 203, \"backReason\": \"指标调整\"}}";

        EvalBatchBackResult result = new AssessActivityAggregationInterfaceService().evalObjResetAndRollBack(new ArrayList<>(
                Arrays.asList(JSON.parseObject(json, EvalObjResetAndRollBackReqVO.class, Feature.SupportNonPublicField))));

        assertEquals(0, result.getSuccessCount());
        // The refusal is reported under object 11 with the archived-result message, and process
        // 103 keeps procstatus "30".
        assertEquals("绩效结果已归档，不支持重置。", messages(result.getFailureBackInfoList()).get(11L));
        assertEquals("30", BusinessDataServiceHelper.loadSingle(103L, "pbs_flowruproc").getString("procstatus"));
    }

    @Test
    public void manualInputCalibratingAndDistributedObjectsAreRejected() throws Exception {
        // Three requests in one batch: each one fails for its own reason, and each failure is
        // keyed by its own object id.
        EvalBatchBackResult result = new AssessActivityAggregationInterfaceService().evalObjResetAndRollBack(
                new ArrayList<>(Arrays.asList(request(4L, 32L, 7001L), request(6L, 33L, null), request(1L, 34L, null))));

        assertEquals(3, result.getFailureCount());
        assertEquals(0, result.getSuccessCount());
        Map<Long, String> failures = messages(result.getFailureBackInfoList());
        assertEquals("绩效评估的完成方式为“手工录入”，不支持退回。", failures.get(32L));
        assertEquals("该评估对象正在校准，不支持退回。", failures.get(33L));
        assertEquals("该制定对象的指标由“统一派发”产生，不支持退回，建议使用“重置”功能。", failures.get(34L));
        // The rejected objects keep their node and status, so a refused request changes nothing.
        assertEquals(4L, BusinessDataServiceHelper.loadSingle(32L, "epa_actevalobj").getLong("assessnode.id"));
        assertEquals("20", BusinessDataServiceHelper.loadSingle(33L, "epa_actevalobj").getString("nodestatus"));
    }

    @Test
    public void noRequestsGiveAnEmptyResult() {
        // An empty request list gives a total of 0 and an empty (not null) failure list.
        EvalBatchBackResult result = new AssessActivityAggregationInterfaceService().evalObjResetAndRollBack(new ArrayList<>());
        assertEquals(0, result.getTotalCount());
        assertTrue(result.getFailureBackInfoList().isEmpty());
    }

    @Test
    public void archivedOrManuallyEnteredResultsCannotBeReset() {
        // Object 1 is archived and manually entered, object 2 is only manually entered, and object
        // 3 has finish type "10".
        TaskHost.loadDataText("{\"epa_actevalobj\": [{\"id\": 1, \"ressyncstatus\": \"20\", \"evalfinishtype\": \"30\"},"
                + " {\"id\": 2, \"evalfinishtype\": \"30\"}, {\"id\": 3, \"evalfinishtype\": \"10\"}]}");

        // With the flag true, both checks run. Object 1 gets the archive message rather than the
        // manual-entry one, and object 3 passes, so the map has 2 entries.
        Map<Long, String> interfaceCheck = AssessActivityAggregationInterfaceService.checkEvalCompletedReset(Arrays.asList(1L, 2L, 3L), true);
        assertEquals("绩效结果已归档，不支持重置。", interfaceCheck.get(1L));
        assertEquals("该评估对象的绩效评估完成方式为“手工录入”，不支持重置。", interfaceCheck.get(2L));
        assertEquals(2, interfaceCheck.size());

        // With the flag false, only the archive check applies, so object 2 is no longer reported.
        assertEquals(Collections.singleton(1L), AssessActivityAggregationInterfaceService.checkEvalCompletedReset(Arrays.asList(1L, 2L, 3L), false).keySet());
    }
}
