/*
 * Drives the batch evaluation-submit task through TaskHost on the evaluation-flow data set, and
 * checks both the counts it reports and what it writes back. Each test loads that data and may add
 * rows through DataStore. It then runs the task through one of the submit helpers and reads task
 * statuses and records back through BusinessDataServiceHelper. The cases cover a task that goes
 * through, tasks stopped by a required field or a missing evaluation, and an empty object list.
 */
package kd.opmc.epa.business.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.DataStore;
import standin.TaskHost;

public class SubmitBatchEvalObjTaskTest {

    private static void load() throws Exception {
        TaskHost.loadData(Paths.get(SubmitBatchEvalObjTaskTest.class.getResource("/data/evaluation-flow.json").toURI()));
    }

    /**
     * Passes an empty required-fields map, so no required-field check has a field to test.
     */
    private static Map<String, Object> submit(String objIds, String taskMap) throws Exception {
        return submit(objIds, taskMap, "{}");
    }

    private static Map<String, Object> submit(String objIds, String taskMap, String mustInputFields) throws Exception {
        return TaskHost.run(SubmitBatchEvalObjTask.class.getName(), TaskHost.params("{"
                + "\"evaluationObjectIds\": {\"@base64\": " + objIds + "},"
                + "\"taskMap\": {\"@base64\": {\"@longKeys\": " + taskMap + "}},"
                + "\"taskIndsList\": \"\","
                + "\"mergeTaskMap\": {\"@base64\": {\"@longKeys\": {}}},"
                + "\"mustInputFields\": {\"@base64\": " + mustInputFields + "},"
                + "\"currentShowTaskId\": {\"@base64\": \"803\"},"
                + "\"isAllImportIndicators\": {\"@base64\": {}},"
                + "\"iscotask\": false}")).getCustomData();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void submitsTheOpenTaskAndReportsTheProcessedOne() throws Exception {
        load();
        // the form has a normal-indicator area: the record's results go back to its indicator
        DataStore.get().loadJson("{\"epa_areareg\": [{\"id\": 2}],"
                + " \"epa_assessform\": [{\"id\": 200, \"areaconfentry\": [{\"areareg\": 2, \"areaconf\": 910}]}],"
                + " \"epa_objgenareains\": [{\"id\": 700, \"entryentity\": [{\"id\": 7001, \"indctrname\": \"Sales\"}]}],"
                + " \"epa_genarearecord\": [{\"id\": 901, \"actevalobj\": 11, \"flowrutask\": 803, \"iscanedit\": true,"
                + "   \"area\": 700, \"indicator\": 7001, \"qualityres\": \"95%\", \"customfiled1\": \"on plan\"}],"
                + " \"epa_objcustomareains\": [{\"id\": 902, \"actevalobj\": 11, \"flowrutask\": 803, \"iscanedit\": true}]}");

        // Object 11 maps to task 803 and object 12 to task 853, and only 803 is expected to go
        // through.
        Map<String, Object> result = submit("[11, 12]", "{\"803\": 11, \"853\": 12}");

        // The counts add up as total 2 = success 1 + fail 1, and the one failure is listed under
        // "processed" in failMap.
        assertEquals(1, result.get("success"));
        assertEquals(1, result.get("fail"));
        assertEquals(2, result.get("total"));
        Map<String, Object> failMap = (Map<String, Object>) result.get("failMap");
        assertEquals(1, ((List<String>) failMap.get("processed")).size());
        assertEquals("40", BusinessDataServiceHelper.loadSingle(803L, "pbs_flowrutask").getString("taskstatus"));
        // the submitted task's records are locked and the process moved on to the next node
        assertFalse(BusinessDataServiceHelper.loadSingle(901L, "epa_genarearecord").getBoolean("iscanedit"));
        assertFalse(BusinessDataServiceHelper.loadSingle(902L, "epa_objcustomareains").getBoolean("iscanedit"));
        // Indicator 7001 takes the quality result and custom field that record 901 carried.
        DynamicObject indicator = BusinessDataServiceHelper.loadSingle(7001L, "epa_objgenareaind");
        assertEquals("95%", indicator.getString("qualityres"));
        assertEquals("on plan", indicator.getString("customfiled1"));
        assertEquals("20", BusinessDataServiceHelper.loadSingle(813L, "pbs_flowrutask").getString("taskstatus"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void tasksWithEmptyRequiredFieldsOrNoEvaluationAreNotSubmitted() throws Exception {
        load();
        // 803 (shown on the page) has a summary record without its required comment, 863 has none
        DataStore.get().loadJson("{\"epa_evalsumareains\": [{\"id\": 900, \"actevalobj\": 11, \"flowruproc\": 800,"
                + " \"flowrutask\": 803, \"ose\": 80, \"eval\": \"\"}]}");

        // Only the summary area's "eval" field is required, and record 900 leaves it empty.
        Map<String, Object> result = submit("[11, 12]", "{\"803\": 11, \"863\": 12}",
                "{\"SUM_AREA_mustInputFields\": [\"eval\"]}");

        // Neither object is submitted, each failure goes into its own failMap list with one
        // message per object, and both tasks keep status "20".
        assertEquals(0, result.get("success"));
        Map<String, Object> failMap = (Map<String, Object>) result.get("failMap");
        assertEquals(Collections.singletonList("张三 P001：请填写必填项。"), failMap.get("validateMustList"));
        assertEquals(Collections.singletonList("李四 P002：任务未评估完成。"), failMap.get("notEvalList"));
        assertEquals("20", BusinessDataServiceHelper.loadSingle(803L, "pbs_flowrutask").getString("taskstatus"));
        assertEquals("20", BusinessDataServiceHelper.loadSingle(863L, "pbs_flowrutask").getString("taskstatus"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void anAreaWithoutRequiredFieldsDoesNotSkipTheOtherAreas() throws Exception {
        load();
        // This is the same summary record with an empty "eval" as in the previous test.
        DataStore.get().loadJson("{\"epa_evalsumareains\": [{\"id\": 900, \"actevalobj\": 11, \"flowruproc\": 800,"
                + " \"flowrutask\": 803, \"ose\": 80, \"eval\": \"\"}]}");

        // the normal area's key, with no required fields, comes first in the map's order
        Map<String, Object> result = submit("[11]", "{\"803\": 11}",
                "{\"NORMAREAMUST_910\": [], \"SUM_AREA_mustInputFields\": [\"eval\"]}");

        // The empty list for area config 910 must not end the required-field check early, so the
        // summary area's empty "eval" still fails the object.
        assertEquals(0, result.get("success"));
        Map<String, Object> failMap = (Map<String, Object>) result.get("failMap");
        assertEquals(Collections.singletonList("张三 P001：请填写必填项。"), failMap.get("validateMustList"));
        assertEquals("20", BusinessDataServiceHelper.loadSingle(803L, "pbs_flowrutask").getString("taskstatus"));
    }

    @Test
    public void noEvaluationObjectsEndsWithoutAResult() throws Exception {
        load();

        // With no evaluation objects the task leaves its custom data empty and changes no task
        // status.
        assertTrue(submit("[]", "{\"803\": 11}").isEmpty());

        assertEquals("20", BusinessDataServiceHelper.loadSingle(803L, "pbs_flowrutask").getString("taskstatus"));
    }
}
