/*
 * Tests the activity evaluation-object service against JSON data that TaskHost loads into the host
 * before each case. The cases cover several areas: the monitor look-ups for running flows, adding
 * assessment objects to an activity and its batched flow creation, and the period and exit
 * filters. They also cover building and copying assessment-table areas, the weight and score
 * submit checks, weight averaging, finishing formulation and rewriting process ids. Cases that
 * need other data load it on top of the running-flow file. They then check state by reloading
 * records through BusinessDataServiceHelper.
 */
package kd.opmc.epa.business.application.service.activitymanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.opmc.epa.business.application.service.indicator.IndicatorGroupApplicationService;
import kd.opmc.pbs.business.domain.flowscan.entity.ReWriteEvalObjInfo;
import kd.opmc.pbs.business.domain.flowscan.entity.ReWriteEvalObjRequest;
import standin.TaskHost;

/** Look-ups on running evaluation flows (data/eval-flow-running.json, see ActEvalObjManageApplicationServiceTest). */
public class ActivityEvaluationObjectApplicationServiceTest {

    /**
     * One service instance per test; every case below calls it directly, with no other setup.
     */
    private final ActivityEvaluationObjectApplicationService service = new ActivityEvaluationObjectApplicationService();

    @Before
    public void load() throws Exception {
        // Runs before every case, so even tests that load their own file start after the
        // running-flow data is in the host.
        TaskHost.loadData(Paths.get(getClass().getResource("/data/eval-flow-running.json").toURI()));
    }

    // ---------------------------------------------------------------- monitor lists

    @Test
    public void evaluatingObjectsShowTheirCurrentNodeHandlersAndProgress() {
        // Object 11 is queried at node 4. The returned map is keyed by object id, and each value
        // maps display columns to text.
        Map<String, String> current = service.queryEvaluatingCurNodeByObjIds(Collections.singletonList(11L), 4L).get(11L);

        assertEquals("上级评估", current.get("currentnode"));
        assertEquals("0/2", current.get("assessprocess"));
        // Duration is only checked for shape, digits followed by "d", because its count depends on
        // when the test runs.
        assertTrue(current.get("duration"), current.get("duration").matches("\\d+d"));
        assertTrue(current.get("currenthandler"), current.get("currenthandler").contains("直接上级：上级乙（U2）"));
        assertTrue(current.get("currenthandler"), current.get("currenthandler").contains("隔级上级：隔级丁（U4）"));
        // The name and number come back joined by one space.
        assertEquals("张三 P51", service.getPersonNameAndNumberByIds(Arrays.asList(11L, 12L)).get(11L));
        // Object 12 queried at node 1 has no current node, so the column shows "-".
        assertEquals("-", service.queryEvaluatingCurNodeByObjIds(Collections.singletonList(12L), 1L).get(12L).get("currentnode"));
    }

    // ---------------------------------------------------------------- adding evaluation objects
    // (data/activity-add-objects.json)

    private static void loadAddObjects() throws Exception {
        // Loaded inside each add-object test rather than in the @Before method, so only these
        // cases see this data.
        TaskHost.loadData(Paths.get(ActivityEvaluationObjectApplicationServiceTest.class
                .getResource("/data/activity-add-objects.json").toURI()));
    }

    /**
     * Ordered by person, so the indexes used below point at the same records on every load.
     */
    private static DynamicObject[] evalObjs() {
        return BusinessDataServiceHelper.load("epa_actevalobj", "id",
                new QFilter[] {new QFilter("activity", "=", 1001L)}, "person");
    }

    @Test
    public void addedAssessObjectsJoinAndTheActivityRuns() throws Exception {
        loadAddObjects();
        DynamicObject activity = BusinessDataServiceHelper.loadSingle(1001L, "epa_activity");
        DynamicObject[] assessObjects = BusinessDataServiceHelper.load(new Object[] {501L, 502L},
                EntityMetadataCache.getDataEntityType("epa_assessobject"));

        // A null third argument is accepted here; the assertions only check the evaluation objects
        // and the activity.
        service.addEvaluationObjects(assessObjects, activity, null);

        DynamicObject[] objs = evalObjs();
        assertEquals(2, objs.length);
        // The first object is linked to performance file 201, and its score starts at 0 out of
        // 100.
        assertEquals(201L, objs[0].getLong("perffile.id"));
        assertEquals("0/100", objs[0].getString("assscore"));
        // The second object has a formulation process as soon as the call returns, because two
        // objects stay below the batch threshold.
        assertTrue(objs[1].getLong("formulateflowins.id") != 0L);
        // Adding objects also changes the activity's status to "20" in storage.
        assertEquals("20", BusinessDataServiceHelper.loadSingle(1001L, "epa_activity").getString("activitystatus"));
    }

    @Test
    public void moreThanTwentyObjectsGetTheirFlowsThroughBatchTasks() throws Exception {
        loadAddObjects();
        List<DynamicObject> files = new ArrayList<>();
        List<DynamicObject> assessObjects = new ArrayList<>();
        // 21 records, one more than twenty, so adding them must take the batch-task path. Every
        // file and object shares person 301 and group 41, and only the ids differ.
        for (int i = 0; i < 21; i++) {
            DynamicObject file = BusinessDataServiceHelper.newDynamicObject("pmd_perffile");
            file.set("id", 6000L + i);
            file.set("person", 301L);
            file.set("bsed", "2023-01-01");
            file.set("bsled", "2099-12-31");
            files.add(file);
            DynamicObject assessObject = BusinessDataServiceHelper.newDynamicObject("epa_assessobject");
            assessObject.set("id", 7000L + i);
            assessObject.set("scheme", 10L);
            assessObject.set("perfile", 6000L + i);
            assessObject.set("person", 301L);
            assessObject.set("assgroup", 41L);
            assessObjects.add(assessObject);
        }
        // Files are saved before the objects that point to them through "perfile".
        SaveServiceHelper.save(files.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(assessObjects.toArray(new DynamicObject[0]));

        // The objects are reloaded by primary key so the service gets stored records, not the
        // unsaved instances built above.
        service.addEvaluationObjects(BusinessDataServiceHelper.load(assessObjects.stream().map(o -> o.getPkValue()).toArray(),
                EntityMetadataCache.getDataEntityType("epa_assessobject")), BusinessDataServiceHelper.loadSingle(1001L, "epa_activity"), null);

        assertEquals(21, evalObjs().length);
        // Right after the call, no process exists yet: the id is still 0 until the queued messages
        // are delivered.
        assertEquals(0L, evalObjs()[0].getLong("formulateflowins.id"));
        // The published batch tasks create the processes when their message is delivered.
        assertTrue(MQFactory.deliverPending() > 0);
        // After delivery, each of the 21 objects has a process id.
        for (DynamicObject obj : evalObjs()) {
            assertTrue(obj.getLong("formulateflowins.id") != 0L);
        }
    }

    @Test
    public void onlyObjectsWhoseTenureAndCyclesFitThePeriodPass() throws Exception {
        loadAddObjects();
        DynamicObject activity = BusinessDataServiceHelper.loadSingle(1001L, "epa_activity");
        // 501 is expected to pass; 502 and 505 are set up to fail for different reasons.
        DynamicObject[] assessObjects = BusinessDataServiceHelper.load(new Object[] {501L, 502L, 505L},
                EntityMetadataCache.getDataEntityType("epa_assessobject"));
        // 502 has no end cycle; 505's performance file ended before the period.
        assessObjects[1].set("endcycle", "");

        // Only 501 survives: 502 is dropped for its blank end cycle and 505 for a file that ended
        // before the period.
        DynamicObject[] passed = service.filterJoinAssess(assessObjects, activity);

        assertEquals(1, passed.length);
        assertEquals(501L, passed[0].getLong("id"));
    }

    @Test
    public void joinedFilesOfThePeriodAreFoundUnlessTheirObjectExited() throws Exception {
        loadAddObjects();
        DynamicObject activity = BusinessDataServiceHelper.loadSingle(1001L, "epa_activity");
        // Both objects are saved into activity 1001 first, so files 201 and 202 each have an
        // evaluation object.
        service.saveAssessObject(activity, BusinessDataServiceHelper.load(new Object[] {501L, 502L},
                EntityMetadataCache.getDataEntityType("epa_assessobject")));
        // The second object in person order gets assessstaus "40". The asserts below show this
        // removes its file, 202, from the look-ups.
        DynamicObject exited = evalObjs()[1];
        exited.set("assessstaus", "40");
        SaveServiceHelper.save(new DynamicObject[] {exited});

        // File 204 has no object and 202's object has status "40", so the map is expected to hold
        // only file 201.
        Map<Long, DynamicObject> byFile = service.queryExistEvalObjectByPerfIds("2024Y", Arrays.asList(201L, 202L, 204L));

        assertEquals(Collections.singleton(201L), byFile.keySet());
        // The value found for file 201 is a record whose id is 1001.
        assertEquals(1001L, byFile.get(201L).getLong("id"));
        // The same file under period "2023Y" finds nothing, so the period is part of the match.
        assertEquals(0, service.queryExistEvalObjectByPerfIds("2023Y", Arrays.asList(201L)).size());
        // The array form applies the same rules and returns the one record for file 201.
        DynamicObject[] found = service.queryExistEvalObjectByPerffileIds("2024Y", Arrays.asList(201L, 202L));
        assertEquals(1, found.length);
        assertEquals(201L, found[0].getLong("perffile.id"));
    }

    // ---------------------------------------------------------------- assessment tables
    // (data/assess-table.json), indicator checks, finishing formulation
    // (data/start-formulate.json), average weights (data/indicator-average.json)

    private static void loadData(String file) throws Exception {
        TaskHost.loadData(Paths.get(ActivityEvaluationObjectApplicationServiceTest.class.getResource(file).toURI()));
    }

    /**
     * Loads, changes and saves one field, so a test can change a single value in the loaded data.
     */
    private static void setField(long id, String entity, String field, Object value) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(id, entity);
        record.set(field, value);
        SaveServiceHelper.save(new DynamicObject[] {record});
    }

    /**
     * Fails the test unless the object has exactly one area row, and that row points to
     * configuration 800. It then returns the area instance that the row links to.
     */
    private static DynamicObject areaInstanceOf(long objId) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(objId, "epa_actevalobj");
        assertEquals(1, obj.getDynamicObjectCollection("areaentry").size());
        DynamicObject areaRow = obj.getDynamicObjectCollection("areaentry").get(0);
        assertEquals(800L, areaRow.getLong("areaconf"));
        return BusinessDataServiceHelper.loadSingle(areaRow.getLong("areains"), "epa_objgenareains");
    }

    @Test
    public void initialisingBuildsAreasFromTheRuleOrFromTheGroupsAssessTable() throws Exception {
        loadData("/data/assess-table.json");

        // 2001 and 2002 belong to one activity. The first gets its area from the rule, the second
        // from its group's assessment table.
        service.initEvalObjAssessTableInfo(new Long[] {2001L, 2002L});

        DynamicObject byRule = areaInstanceOf(2001L);
        // An area built from the rule has score 100, scoring system 300 and no indicators.
        assertEquals(0, new BigDecimal(100).compareTo(byRule.getBigDecimal("areascore")));
        assertEquals(300L, byRule.getLong("scoresystem.id"));
        assertTrue(byRule.getDynamicObjectCollection("entryentity").isEmpty());
        DynamicObject byTable = areaInstanceOf(2002L);
        // An area built from the table records source area 750 and the object it belongs to.
        assertEquals(750L, byTable.getLong("areafrom"));
        assertEquals(2002L, byTable.getLong("areaactevalobj"));
        DynamicObject sales = byTable.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("Sales", sales.getString("indctrname"));
        // Each copied indicator keeps its source row, 7501, is marked as preinstalled and keeps
        // the table's real weight of 70.
        assertEquals(7501L, sales.getLong("from"));
        assertEquals(1, sales.getInt("ispreinstall"));
        assertEquals(0, new BigDecimal(70).compareTo(sales.getBigDecimal("realweight")));
    }

    @Test
    public void initialisingObjectsOfTwoActivitiesChangesNothing() throws Exception {
        loadData("/data/assess-table.json");

        // 2001 and 2003 come from different activities. The check below shows 2001 stays without
        // areas, so the whole call does nothing.
        service.initEvalObjAssessTableInfo(new Long[] {2001L, 2003L});

        assertTrue(BusinessDataServiceHelper.loadSingle(2001L, "epa_actevalobj").getDynamicObjectCollection("areaentry").isEmpty());
    }

    @Test
    public void copyingTheAssessTableReplacesTheTargetsAreasAndRetypesIt() throws Exception {
        loadData("/data/assess-table.json");

        // Copies object 2004's table to 2005 only.
        service.copyAssessTableInfoOfCommon(2004L, Collections.singletonList(2005L));

        // Area 705, which 2005 had before, is deleted instead of being kept next to the copy.
        assertNull(BusinessDataServiceHelper.loadSingle(705L, "epa_objgenareains"));
        DynamicObject copy = areaInstanceOf(2005L);
        assertEquals(704L, copy.getLong("areafrom"));
        assertEquals("Growth", copy.getDynamicObjectCollection("entryentity").get(0).getString("indctrname"));
        // After a copy, the target's indicator type is "10". The source keeps its own area 704, as
        // checked next.
        assertEquals("10", BusinessDataServiceHelper.loadSingle(2005L, "epa_actevalobj").getString("indicatortype"));
        assertEquals(704L, areaInstanceOf(2004L).getLong("id"));

        // Moving to custom assignment changes the type to "20" and touches no areas.
        service.moveObjToCustomAssign(Collections.singletonList(2005L));

        assertEquals("20", BusinessDataServiceHelper.loadSingle(2005L, "epa_actevalobj").getString("indicatortype"));
    }

    @Test
    public void weightFormChecksIndicatorWeightsAgainstTheAreaWeight() throws Exception {
        loadData("/data/start-formulate.json");

        // Under the weight form, object 1002 fails both the sum-equals-weight check and the
        // does-not-exceed check, and 1001 passes both. So each list holds a single message.
        assertEquals(Collections.singletonList("Wang（P002）：区域“KPI”中的指标“权重”之和须等于区域“权重”。"),
                service.checkSubmitIndicator(Arrays.asList(1001L, 1002L)));
        assertEquals(Collections.singletonList("Wang（P002）: 区域“KPI”中的指标“权重”之和应小于或等于区域“权重”。"),
                service.checkSurpassSubmitIndicator(Arrays.asList(1001L, 1002L)));
    }

    @Test
    public void sumFormChecksScoresAgainstTheAreaAndTheSystemMaximum() throws Exception {
        loadData("/data/start-formulate.json");
        // Calculation way "2" switches the form to score sums. Setting area 701's score to 80
        // makes object 1001 fail two checks.
        setField(200L, "epa_assessform", "scorecalcway", "2");
        setField(701L, "epa_objgenareains", "areascore", 80);

        List<String> messages = service.checkSubmitIndicator(Collections.singletonList(1001L));

        // Messages come in a fixed order: first the indicator scores against the area score, then
        // the area scores against the scoring system's maximum.
        assertEquals(Arrays.asList("Li（P001）: 区域“KPI”中指标“分值”之和须等于区域“分值”。",
                "Li（P001）：区域“分值”之和须等于评分分制“基准最高分”。"), messages);
    }

    @Test
    public void sumFormAreaCheckReportsEveryObject() throws Exception {
        loadData("/data/start-formulate.json");
        setField(200L, "epa_assessform", "scorecalcway", "2");
        setField(701L, "epa_objgenareains", "areascore", 80);
        // Both areas are set to 80, so each object fails the area check. Each message starts with
        // the person's name and number.
        setField(702L, "epa_objgenareains", "areascore", 80);

        List<String> messages = service.checkAreaEqual(Arrays.asList(1001L, 1002L));

        assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.startsWith("Li（P001）")));
        assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.startsWith("Wang（P002）")));
    }

    @Test
    public void objectsWithoutIndicatorsAreListedForConfirmation() throws Exception {
        loadData("/data/start-formulate.json");
        DynamicObject area = BusinessDataServiceHelper.loadSingle(702L, "epa_objgenareains");
        // Clearing area 702's indicators leaves object 1002 with none, while 1001 keeps its own.
        area.getDynamicObjectCollection("entryentity").clear();
        SaveServiceHelper.save(new DynamicObject[] {area});

        // The result map gives a flag, the ids of objects without indicators, and a message naming
        // their people.
        Map<String, Object> result = service.batchCheckIndicatorExist(Arrays.asList(1001L, 1002L));

        assertEquals(false, result.get("result"));
        assertEquals(Collections.singletonList(1002L), result.get("actEvalObjIds"));
        assertTrue((String) result.get("message"), ((String) result.get("message")).contains("Wang(PF002)"));
    }

    @Test
    public void averagingSplitsHundredOverParticipatingIndicatorsAndTotalsFollow() throws Exception {
        loadData("/data/indicator-average.json");

        // Averaging alone sets the indicator weights. Updating then recomputes the area and object
        // totals from them.
        service.averageIndicatorWeight(1001L);
        service.updateWeightAndIndctrScore(1001L);

        DynamicObject area = BusinessDataServiceHelper.loadSingle(701L, "epa_objgenareains");
        List<String> weights = new ArrayList<>();
        for (DynamicObject indicator : area.getDynamicObjectCollection("entryentity")) {
            weights.add(indicator.getBigDecimal("weight").toPlainString());
        }
        // 100 split over three indicators is 33.33 each. The 0.01 that rounding loses is added to
        // the last one, 33.34, so the sum is exactly 100.
        assertEquals(Arrays.asList("33.33", "33.33", "33.34"), weights);
        assertEquals(0, new BigDecimal(100).compareTo(area.getBigDecimal("areaweight")));
        // The area whose configuration does not take part keeps its weight 5 and still counts.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(1001L, "epa_actevalobj");
        // The expected 1.05 equals (100 + 5) / 100: the averaged area's 100 plus the untouched
        // area's 5.
        assertEquals(0, new BigDecimal("1.05").compareTo(obj.getBigDecimal("assweight")));
        assertEquals("110/100", obj.getString("assscore"));
    }

    @Test
    public void averagingByIndicatorGroupReachesTheObjectTotals() throws Exception {
        loadData("/data/indicator-average.json");
        IndicatorGroupApplicationService groups = new IndicatorGroupApplicationService();

        // The group service averages by indicator group 50 and then updates the objects. It is
        // expected to reach the same totals as averaging by object.
        groups.updateObjAvgWeightByGroup(50L);
        groups.updateEvalObjByIndicGroupId(50L);

        DynamicObject obj = BusinessDataServiceHelper.loadSingle(1001L, "epa_actevalobj");
        assertEquals(0, new BigDecimal("1.05").compareTo(obj.getBigDecimal("assweight")));
        assertEquals("110/100", obj.getString("assscore"));
    }

    @Test
    public void averagingAnObjectWithoutParticipatingAreaChangesNothing() throws Exception {
        loadData("/data/indicator-average.json");

        // Object 1002 only has an area whose configuration does not take part, so its single
        // indicator keeps weight 5.
        service.averageIndicatorWeight(1002L);

        DynamicObject area = BusinessDataServiceHelper.loadSingle(702L, "epa_objgenareains");
        assertEquals(0, new BigDecimal(5).compareTo(area.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("weight")));
    }

    @Test
    public void finishingFormulationMovesToFormulatedWithAnEvaluationProcess() throws Exception {
        loadData("/data/start-formulate.json");

        // Finishing moves object 1001 to node 1 and creates an evaluation process from flow 510.
        service.finishIndicator(Collections.singletonList(1001L));

        DynamicObject obj = BusinessDataServiceHelper.loadSingle(1001L, "epa_actevalobj");
        assertEquals(1L, obj.getLong("assessnode.id"));
        assertEquals("30", obj.getString("nodestatus"));
        assertEquals("20", obj.getString("assessstaus"));
        assertEquals(510L, obj.getLong("evalflow.id"));
        DynamicObject proc = obj.getDynamicObject("evalflowins");
        assertEquals("2", proc.getString("workflowtype"));
        assertEquals("10", proc.getString("procstatus"));
        // Exactly one node record is written, with the same node status as the object.
        DynamicObject[] records = BusinessDataServiceHelper.load("epa_actobjrecord", "nodestatus",
                new QFilter[] {new QFilter("actevalobj", "=", 1001L)}, null);
        assertEquals(1, records.length);
        assertEquals("30", records[0].getString("nodestatus"));
        // One object-indicator row is written, for indicator 7011.
        DynamicObject[] cross = BusinessDataServiceHelper.load("epa_actevalobjind", "indicator",
                new QFilter[] {new QFilter("actevalobj", "=", 1001L)}, null);
        assertEquals(1, cross.length);
        assertEquals(7011L, cross[0].getLong("indicator"));
    }

    @Test
    public void rewritingProcessesFollowsTheTaskTypeAndRefusesAllFailedBatches() throws Exception {
        loadData("/data/start-formulate.json");

        // Task type "1" with one entry for object 1001 and process 602 sets the formulation
        // process to 602. The evaluation process becomes 604, which comes from the loaded data.
        assertTrue(service.batchUpdateEvaluationObject(new ReWriteEvalObjRequest("1", 1, 0,
                Collections.singletonList(new ReWriteEvalObjInfo(1001L, 602L)))));
        assertEquals(602L, BusinessDataServiceHelper.loadSingle(1001L, "epa_actevalobj").getLong("formulateflowins.id"));
        assertEquals(604L, BusinessDataServiceHelper.loadSingle(1001L, "epa_actevalobj").getLong("evalflowins.id"));

        // A type "2" request whose info list is empty returns false instead of reporting success.
        assertEquals(false, service.batchUpdateEvaluationObject(new ReWriteEvalObjRequest("2", 1, 1,
                Collections.<ReWriteEvalObjInfo>emptyList())));
    }
}
