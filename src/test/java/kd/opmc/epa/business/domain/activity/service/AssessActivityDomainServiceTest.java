/*
 * Runs AssessActivityDomainService against rows loaded from JSON resources and checks what it
 * stores, read back through BusinessDataServiceHelper. genAssessActivity takes a year date, the
 * start and end of a cycle, and an id (30 in every call here). On success it creates one
 * epa_activity that carries its own copies of the workflow and the permission. On failure it
 * returns a map holding success false, errorCode "failed" and a message in data. fileActivity
 * takes evaluation-object ids and a second id (100). It files the objects it accepts and reports
 * each refused one by id. Every test loads its own data first.
 */
package kd.opmc.epa.business.domain.activity.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.TaskHost;

public class AssessActivityDomainServiceTest {

    /**
     * Parses the yyyy-MM-dd texts handed to the service; each parsed Date is local midnight in the
     * default time zone.
     */
    private final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");

    @Test
    public void genAssessActivityCreatesTheActivityOfThePlanCycle() throws Exception {
        loadPlan();
        // The arguments are the year, then the cycle start, then the cycle end; the third test
        // shows that a null start, or a start after the end, is refused.
        Map<String, Object> result = new AssessActivityDomainService().genAssessActivity(day.parse("2024-01-01"),
                day.parse("2024-01-01"), day.parse("2024-06-30"), 30L);

        assertEquals(Boolean.TRUE, result.get("success"));
        // An empty filter array matches every activity, so a length of 1 proves that exactly one
        // was created.
        DynamicObject[] activities = BusinessDataServiceHelper.load("epa_activity", "id", new QFilter[0], null);
        assertEquals(1, activities.length);
        // The first load fetched only the id field, so the whole activity is loaded again by its
        // primary key before other fields are read.
        DynamicObject activity = BusinessDataServiceHelper.loadSingle(activities[0].getPkValue(), "epa_activity");
        assertEquals("ACT001", activity.getString("number"));
        assertEquals("2024上半年研发部考核活动", activity.getString("name"));
        assertEquals("2024上半年", activity.getString("period"));
        assertEquals("10", activity.getString("activitystatus"));
        assertEquals(10L, activity.getLong("scheme.id"));
        assertEquals(95L, activity.getLong("processpermsetting.id"));
        DynamicObjectCollection groups = activity.getDynamicObjectCollection("assgroupentry");
        assertEquals(2, groups.size());
        // The time plan keeps the order of its entries: activity 1 first, then activity 5.
        DynamicObjectCollection timePlan = activity.getDynamicObjectCollection("timeplanentry");
        assertEquals(2, timePlan.size());
        assertEquals(1L, timePlan.get(0).getLong("activity.id"));
        assertEquals(5L, timePlan.get(1).getLong("activity.id"));
        // The activity runs on its own copy of the plan's workflow, which keeps the published flow
        // of the shown node only, itself copied, and on a copy of the plan's permission.
        DynamicObject workFlow = activity.getDynamicObject("perfworkflow");
        assertNotEquals(90L, workFlow.getLong("id"));
        assertEquals(activity.getLong("id"), workFlow.getLong("activityid"));
        DynamicObjectCollection flows = workFlow.getDynamicObjectCollection("flowentry");
        assertEquals(1, flows.size());
        // sourceentryid ties the single copied flow row back to row 501 of the source workflow.
        assertEquals(501L, flows.get(0).getLong("sourceentryid"));
        DynamicObject flowCopy = BusinessDataServiceHelper.loadSingle(flows.get(0).getLong("flowvid"), "pbs_workflow");
        assertEquals(501L, flowCopy.getLong("sourceflowid"));
        // The copied flow carries its own process definition rather than the source's 600.
        assertNotEquals(600L, flowCopy.getDynamicObjectCollection("entryentity").get(0).getLong("flowdefproc.id"));
        DynamicObject permission = activity.getDynamicObject("dynamicpermission");
        // The permission is a fresh object whose perfworkflow is the activity's workflow copy and
        // whose config row points at the flow copy, so the copies refer to each other.
        assertNotEquals(96L, permission.getLong("id"));
        assertEquals("2", permission.getString("bindtype"));
        assertEquals(workFlow.getLong("id"), permission.getLong("perfworkflow.id"));
        assertEquals(flowCopy.getLong("id"), permission.getDynamicObjectCollection("perconfigentry").get(0).getLong("flowvid"));
    }

    @Test
    public void aPlanGeneratesOneActivityPerCycle() throws Exception {
        loadPlan();
        AssessActivityDomainService service = new AssessActivityDomainService();
        service.genAssessActivity(day.parse("2024-01-01"), day.parse("2024-01-01"), day.parse("2024-06-30"), 30L);
        // Same arguments as the first call: the same plan and cycle already has its activity, so
        // the second call is refused.
        Map<String, Object> again = service.genAssessActivity(day.parse("2024-01-01"), day.parse("2024-01-01"),
                day.parse("2024-06-30"), 30L);

        assertFailed("考核执行计划“上半年计划”已生成当前“考核周期”的考核活动，请检查后重试。", again);
        // The refusal leaves the first activity as the only one.
        assertEquals(1, BusinessDataServiceHelper.load("epa_activity", "id", new QFilter[0], null).length);
    }

    @Test
    public void missingOrReversedDatesAndDisabledSchemesGenerateNothing() throws Exception {
        loadPlan();
        AssessActivityDomainService service = new AssessActivityDomainService();
        Date year = day.parse("2024-01-01");
        // A null cycle start is refused with the parameter-error message.
        assertFailed("参数错误，生成考核活动失败。", service.genAssessActivity(year, null, day.parse("2024-06-30"), 30L));
        // A cycle start one day after the cycle end gets the same parameter error.
        assertFailed("参数错误，生成考核活动失败。",
                service.genAssessActivity(year, day.parse("2024-07-01"), day.parse("2024-06-30"), 30L));

        // Scheme 10 is saved with schstatus 20, which the service reports as disabled, naming the
        // scheme in its message.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(10L, "epa_scheme");
        scheme.set("schstatus", "20");
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        assertFailed("考核计划“年度方案”已禁用，不支持使用此考核计划生成考核活动。",
                service.genAssessActivity(year, year, day.parse("2024-06-30"), 30L));
        // None of the three refused calls stored an activity.
        assertEquals(0, BusinessDataServiceHelper.load("epa_activity", "id", new QFilter[0], null).length);
    }

    @Test
    public void batchFilingRefusesObjectsNotCompletedOrAlreadyFiled() throws Exception {
        TaskHost.loadData(Paths.get(getClass().getResource("/data/g1-fileresults.json").toURI()));
        // Objects 1, 2 and 3 come from this data set in different states.
        Map<String, Object> result = new AssessActivityDomainService().fileActivity(Arrays.asList(1L, 2L, 3L), 100L);

        assertEquals(Boolean.FALSE, result.get("success"));
        // data holds one single-entry map per refused object, id to message, in the order the ids
        // were given; object 1 is absent because it was accepted.
        assertEquals(Arrays.asList(Collections.singletonMap(2L, "李四（P002）： “考核完成”列表中找不到该数据。"),
                Collections.singletonMap(3L, "王五（P003）：结果已归档，不支持重复归档。")), result.get("data"));
        // The completed object is filed all the same.
        assertEquals("20", BusinessDataServiceHelper.loadSingle(1L, "epa_actevalobj").getString("ressyncstatus"));
        // Object 2 keeps ressyncstatus 10, while the accepted object 1 moved to 20.
        assertEquals("10", BusinessDataServiceHelper.loadSingle(2L, "epa_actevalobj").getString("ressyncstatus"));
        // Filing object 1 leaves exactly one current-version performance result with perffilef7
        // 200.
        assertEquals(1, BusinessDataServiceHelper.load("epa_performanceresult", "id",
                new QFilter[] {new QFilter("perffilef7", "=", 200L), new QFilter("iscurrentversion", "=", true)}, null).length);
    }

    private void loadPlan() throws Exception {
        TaskHost.loadData(Paths.get(getClass().getResource("/data/g1-executeplan.json").toURI()));
    }

    /**
     * Checks the whole failure shape of genAssessActivity: success FALSE, errorCode "failed" and
     * the message stored as data.
     */
    private static void assertFailed(String message, Map<String, Object> result) {
        assertEquals(Boolean.FALSE, result.get("success"));
        assertEquals("failed", result.get("errorCode"));
        assertEquals(message, result.get("data"));
    }
}
