/*
 * Tests AssessActivityApplicationService against data loaded from JSON text or resource files
 * through TaskHost. The tests cover creating numbered activities from plan entries, saving,
 * updating and deleting them, look-ups that follow an activity to its plan, form, score system and
 * workflow, score-interval and indicator-requirement checks, ending an activity, and archiving
 * completed objects as performance results. SCHEMES and LOOKUPS are shared data: SCHEMES is
 * spliced inside braces together with extra entity lists, while LOOKUPS is a complete JSON object.
 */
package kd.opmc.epa.business.application.service.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.TaskHost;

public class AssessActivityApplicationServiceTest {

    private static final String SCHEMES = "\"_context\": {\"userId\": 7},"
            + " \"epa_scheme\": [{\"id\": 10, \"name\": \"方案\"}], \"epa_assessform\": [{\"id\": 20}],"
            + " \"epa_executescheme\": [{\"id\": 30, \"name\": \"计划\", \"scheme\": 10, \"assessrule\": 20}],"
            + " \"pbs_timetag\": [{\"id\": 40, \"name\": \"上半年\"}]";

    /**
     * JUnit builds a new test instance for each test method, so every test gets a fresh service.
     */
    private final AssessActivityApplicationService service = new AssessActivityApplicationService();

    // ---------------------------------------------------------------- creating, saving and deleting activities

    @Test
    public void initActivityBuildsStagingActivitiesFromThePlanEntries() throws Exception {
        // The code rule has prefix ACT, sequence length 3 and current sequence 4, so the next
        // number is ACT plus 5 padded to 3 digits: ACT005.
        TaskHost.loadDataText("{" + SCHEMES + ", \"bos_coderule\": [{\"id\": 1, \"bizobject\": \"epa_activity\","
                + " \"prefix\": \"ACT\", \"seqlength\": 3, \"currentseq\": 4}]}");
        DynamicObjectCollection entries = formEntries();
        DynamicObject entry = entries.addNew();
        entry.set("name", "2024 上半年考核");
        // Plan 30 links scheme 10 and rule 20, which the created activity takes over.
        entry.set("executescheme", BusinessDataServiceHelper.loadSingle(30L, "epa_executescheme"));

        OperationResult result = service.initActivity(entries, date("2024-01-01"),
                BusinessDataServiceHelper.loadSingle(40L, "pbs_timetag"));

        assertTrue(result.isSuccess());
        DynamicObject activity = BusinessDataServiceHelper.loadSingle(result.getSuccessPkIds().get(0), "epa_activity");
        assertEquals("2024 上半年考核", activity.getString("name"));
        assertEquals("ACT005", activity.getString("number"));
        // The period joins the year of 2024-01-01 with the time tag name 上半年.
        assertEquals("2024上半年", activity.getString("period"));
        assertEquals("2024上半年", activity.getString("periodname"));
        assertEquals("40", activity.getString("activitystatus"));
        assertEquals(30L, activity.getLong("executescheme.id"));
        assertEquals(10L, activity.getLong("scheme.id"));
        assertEquals(20L, activity.getLong("rule.id"));
        assertEquals(7L, activity.getLong("creator.id"));
    }

    @Test
    public void initActivityWithAnEntryWithoutPlanSavesNothing() throws Exception {
        TaskHost.loadDataText("{" + SCHEMES + "}");
        DynamicObjectCollection entries = formEntries();
        // The first entry has a plan but no name, and the second has a name but no plan, so the
        // call is expected to throw a NullPointerException.
        entries.addNew().set("executescheme", BusinessDataServiceHelper.loadSingle(30L, "epa_executescheme"));
        entries.addNew().set("name", "无计划");
        try {
            service.initActivity(entries, date("2024-01-01"), BusinessDataServiceHelper.loadSingle(40L, "pbs_timetag"));
            fail("an entry without executescheme cannot become an activity");
        } catch (NullPointerException expected) {
            // No epa_activity row exists afterwards, so the valid first entry is not saved either.
            assertEquals(0, BusinessDataServiceHelper.load("epa_activity", "id", new QFilter[0], null).length);
        }
    }

    @Test
    public void numberedActivityIsSavedUpdatedAndDeleted() {
        TaskHost.loadDataText("{" + SCHEMES + ", \"bos_coderule\": [{\"id\": 1, \"bizobject\": \"epa_activity\","
                + " \"prefix\": \"ACT\", \"seqlength\": 3, \"currentseq\": 4}]}");
        // Two numbers are drawn, 5 and 6, and the sequence advances, so the later single draw
        // gives ACT007.
        assertArrayEquals(new String[] {"ACT005", "ACT006"}, service.getBatchNumber(2));

        DynamicObject activity = service.genEmptyAssessActivityDynObj();
        activity.set("number", service.getBatchNumber(1)[0]);
        activity.set("name", "草稿");
        service.saveActivity(new DynamicObject[] {activity});
        // saveActivity writes the new id back into the passed object, so it can be read here.
        long id = activity.getLong("id");
        assertEquals("ACT007", BusinessDataServiceHelper.loadSingle(id, "epa_activity").getString("number"));

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(id, "epa_activity");
        stored.set("name", "正式");
        service.updateActivityDynObj(stored);
        assertEquals("正式", service.queryOne(id).getString("name"));

        // deleteActivity takes a List of Object, so the long id is cast to Object.
        service.deleteActivity(Collections.singletonList((Object) id));
        assertNull(service.queryOne(id));
    }

    @Test
    public void deleteAssessTableDeletesTheInstanceOfItsAreaOnly() {
        // Area 3 has add/subtract-area instance 300, and area 6 has general-area instance 301.
        TaskHost.loadDataText("{\"epa_areareg\": [{\"id\": 3}, {\"id\": 6}],"
                + " \"epa_addsubareains\": [{\"id\": 300}], \"epa_genareainstance\": [{\"id\": 301}]}");
        service.deleteAssessTable(BusinessDataServiceHelper.loadSingle(3L, "epa_areareg"), 300L);
        service.deleteAssessTable(BusinessDataServiceHelper.loadSingle(6L, "epa_areareg"), 301L);
        // Instance 300 is gone, while 301 survives its deleteAssessTable call for area 6.
        assertNull(BusinessDataServiceHelper.loadSingle(300L, "epa_addsubareains"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(301L, "epa_genareainstance"));
    }

    // ---------------------------------------------------------------- activity look-ups

    private static final String LOOKUPS = "{\"epa_scheme\": [{\"id\": 10, \"name\": \"方案\"}],"
            + " \"epa_executescheme\": [{\"id\": 30, \"name\": \"计划\", \"scheme\": 10},"
            + "  {\"id\": 31, \"name\": \"计划二\", \"scheme\": 10, \"perfworkflow\": 90}],"
            + " \"hbss_scoresystem\": [{\"id\": 60, \"name\": \"百分制\", \"maxscore\": 100, \"minscore\": 0}],"
            + " \"hbss_scoreinterval\": [{\"id\": 61, \"maxvalue\": 100, \"minvalue\": 0},"
            + "   {\"id\": 62, \"maxvalue\": 120, \"minvalue\": 0}],"
            + " \"epa_assessform\": [{\"id\": 50, \"scorecalcway\": \"2\", \"scoresystem\": 60}],"
            + " \"epa_passessnode\": [{\"id\": 1, \"index\": 1, \"node\": 1010}, {\"id\": 4, \"index\": 2}],"
            + " \"epa_perfworkflow\": [{\"id\": 90, \"name\": \"计划流程\", \"entryentity\": [{\"node\": 1, \"isshow\": true}]}],"
            + " \"epa_activity\": [{\"id\": 100, \"executescheme\": 30, \"assessform\": 50, \"year\": \"2024-01-01\","
            + "   \"activitystatus\": \"20\"},"
            + "  {\"id\": 101, \"executescheme\": 31, \"year\": \"2024-01-01\", \"activitystatus\": \"30\"}],"
            + " \"pbs_indicatortype\": [{\"id\": 80, \"name\": \"关键指标\"}, {\"id\": 81, \"name\": \"一般指标\"}],"
            + " \"epa_genareaindreq\": [{\"id\": 70, \"instanceid\": 700, \"indicatortype\": 80, \"scoretype\": \"1\"}]}";

    @Test
    public void formAndScoreSystemAreFoundThroughTheActivity() {
        TaskHost.loadDataText(LOOKUPS);
        // Form 50 of activity 100 gives scorecalcway "2" and score system 60. Activity 101 has no
        // form, so it gets "" and null.
        assertEquals("2", service.queryAssFormatByActId(100L));
        assertEquals(60L, service.queryScoreSystemByActId(100L).getLong("id"));
        assertEquals("", service.queryAssFormatByActId(101L));
        assertNull(service.queryScoreSystemByActId(101L));
        assertEquals(30L, service.queryExecuteSchemeById(100L).getLong("id"));
        // Activity 101 has no workflow of its own: its plan's workflow is used.
        DynamicObject workFlow = service.queryPerfWorkFlow(101L);
        // Workflow 90 comes from plan 31, and queryNode maps plan node 1 to node 1010.
        assertEquals(90L, workFlow.getLong("id"));
        assertEquals(1L, workFlow.getDynamicObjectCollection("entryentity").get(0).getLong("node.id"));
        assertEquals(1010L, service.queryNode(Collections.singletonList(1L))[0].getLong("node.id"));
    }

    @Test
    public void completedActivitiesDoNotBlockTheirPlanYear() throws Exception {
        TaskHost.loadDataText(LOOKUPS);
        // Of the two plans, only activity 100 (status "20") is returned. Activity 101 (status
        // "30") is not counted.
        assertEquals(1, service.queryActivityByExecuteSchemeIdList(Arrays.asList(30L, 31L), date("2024-01-01")).length);
        // The third argument excludes an activity id: 0 excludes none, while 100 excludes the only
        // matching activity, so the result turns false.
        assertTrue(service.isExistActivityByExecuteSchemeId(30L, date("2024-01-01"), 0L));
        assertFalse(service.isExistActivityByExecuteSchemeId(30L, date("2024-01-01"), 100L));
        assertFalse(service.isExistActivityByExecuteSchemeId(31L, date("2024-01-01"), 0L));
    }

    @Test
    public void indicatorRequirementMayBeSetOncePerIndicatorType() {
        TaskHost.loadDataText(LOOKUPS);
        // Type 80 already has a requirement in instance 700, so a message is returned. Type 81
        // does not, so the result is null.
        assertEquals("区域中已设置了关键指标的要求，无需重复设置",
                service.validateAssessTableIndicatorReq(700L, BusinessDataServiceHelper.loadSingle(80L, "pbs_indicatortype")));
        assertNull(service.validateAssessTableIndicatorReq(700L, BusinessDataServiceHelper.loadSingle(81L, "pbs_indicatortype")));
    }

    @Test
    public void scoreIntervalMustLieWithinTheScoreSystem() {
        TaskHost.loadDataText(LOOKUPS);
        // Interval 61 spans 0 to 100 inside score system 60's 0 to 100, but interval 62 reaches
        // 120, so it fails.
        assertTrue(service.isInterValValidOfWeight(61L, 60L));
        assertFalse(service.isInterValValidOfWeight(62L, 60L));
        // A sum of 100 matches interval 61's maximum of 100 and passes, while 90 fails.
        assertTrue(service.isInterValValidOfSUM(new BigDecimal("100"), 61L));
        assertFalse(service.isInterValValidOfSUM(new BigDecimal("90"), 61L));
    }

    // ---------------------------------------------------------------- ending an activity

    @Test
    public void activityEndsCompletedWithItsEndDate() {
        TaskHost.loadDataText("{\"epa_activity\": [{\"id\": 100, \"activitystatus\": \"20\"}],"
                + " \"epa_actevalobj\": [{\"id\": 1, \"activity\": 100, \"assessstaus\": \"30\"},"
                + "  {\"id\": 2, \"activity\": 100, \"assessstaus\": \"40\"}]}");
        assertFalse(service.checkEndAssessStatus(100L));

        Date before = new Date();
        service.endActivity(100L);
        DynamicObject activity = BusinessDataServiceHelper.loadSingle(100L, "epa_activity");
        assertEquals("30", activity.getString("activitystatus"));
        // The start time is truncated to whole seconds, so an end date stored without milliseconds
        // still passes.
        assertFalse(activity.getDate("enddate").before(new Date(before.getTime() / 1000 * 1000)));
    }

    @Test
    public void anObjectInProgressIsReportedButDoesNotStopTheEnd() {
        TaskHost.loadDataText("{\"epa_activity\": [{\"id\": 100, \"activitystatus\": \"20\"}],"
                + " \"epa_actevalobj\": [{\"id\": 1, \"activity\": 100, \"assessstaus\": \"20\"}]}");
        assertTrue(service.checkEndAssessStatus(100L));
        service.endActivity(100L);
        assertEquals("30", BusinessDataServiceHelper.loadSingle(100L, "epa_activity").getString("activitystatus"));
    }

    // ---------------------------------------------------------------- archiving results

    @Test
    public void completedObjectsAreArchivedAsPerformanceResults() throws Exception {
        // Loaded as a classpath resource, so it does not depend on the working directory.
        TaskHost.loadData(Paths.get(getClass().getResource("/data/g1-fileresults.json").toURI()));
        service.fileActivity(100L);

        // Object 1 becomes "20", while object 2 stays "10" and gets no result.
        assertEquals("20", BusinessDataServiceHelper.loadSingle(1L, "epa_actevalobj").getString("ressyncstatus"));
        assertEquals("10", BusinessDataServiceHelper.loadSingle(2L, "epa_actevalobj").getString("ressyncstatus"));
        DynamicObject[] results = BusinessDataServiceHelper.load("epa_performanceresult", "id",
                new QFilter[] {new QFilter("iscurrentversion", "=", true)}, null);
        assertEquals(1, results.length);
        DynamicObject result = BusinessDataServiceHelper.loadSingle(results[0].getPkValue(), "epa_performanceresult");
        assertEquals("PR0001", result.getString("number"));
        assertEquals(200L, result.getLong("perffilef7.id"));
        // compareTo ignores BigDecimal scale, so 87.456 matches however many decimal places are
        // stored.
        assertEquals(0, new BigDecimal("87.456").compareTo(result.getBigDecimal("score")));
        assertEquals("良好", result.getString("assessleveltext"));
        assertEquals("研发部", result.getString("adminorgname"));
        assertEquals("上半年", result.getString("period"));
        DynamicObjectCollection levels = result.getDynamicObjectCollection("levelresultentity");
        assertEquals(1, levels.size());
        assertEquals("中", levels.get(0).getString("rulelevel"));
        DynamicObjectCollection overall = result.getDynamicObjectCollection("overallresultentity");
        assertEquals(1, overall.size());
        assertEquals("表现稳定", overall.get(0).getString("overall"));
        assertEquals(65L, overall.get(0).getLong("roletype.id"));
        // The result (with its history version) was handed on to the employee's records.
        DynamicObject synced = BusinessDataServiceHelper.loadSingle(result.getPkValue(), "hrpi_perfresult");
        assertEquals(result.getLong("id"), synced.getLong("boid"));
        assertTrue(synced.getString("data").contains("\"score\":87.456"));
    }

    private static DynamicObjectCollection formEntries() {
        // A type named entryentity, set to loose, backs a collection with no parent, which the
        // tests fill with name and executescheme rows.
        DynamicObjectType type = new DynamicObjectType("entryentity");
        type.setLoose(true);
        return new DynamicObjectCollection(type, null);
    }

    private static Date date(String text) throws ParseException {
        // Parses at midnight in the JVM's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }
}
