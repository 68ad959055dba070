/*
 * Tests the overall-evaluation service on the shared evaluation-flow data. It checks, opens and
 * submits task 803 with its overall score record, refuses tasks of other handlers or of stopped
 * processes, and rejects task 863 back to an earlier node. It also builds the per-node score grid.
 * Saving fills flow fields from the task and keeps one summary record per task. The grid test adds
 * its own areas, indicators, node results and permission rows with DataStore.loadJson, and links
 * permission 960 to activity 100 before calling the service.
 */
package kd.opmc.epa.business.application.service.evaloverall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import standin.DataStore;
import standin.TaskHost;

public class ActEvalObjOverallApplicationServiceTest {
    private final ActEvalObjOverallApplicationService service = new ActEvalObjOverallApplicationService();

    private static void load() throws Exception {
        TaskHost.loadData(Paths.get(ActEvalObjOverallApplicationServiceTest.class.getResource("/data/evaluation-flow.json").toURI()));
    }

    /**
     * Returns the first summary record of a task; an empty result throws instead of giving null.
     */
    private static DynamicObject sumRecord(long taskId) {
        return DataStore.get().load("epa_evalsumareains", new QFilter[] {new QFilter("flowrutask", "=", taskId)}, null, -1)[0];
    }

    @Test
    public void theOverallScoreIsSavedPerTaskAndSubmitted() throws Exception {
        load();
        assertTrue(service.checkTaskInfo(803L).getKey());
        service.processTask(Collections.singletonList(803L));
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("epa_evalsumareains");
        row.set("flowrutask", BusinessDataServiceHelper.loadSingle(803L, "pbs_flowrutask"));
        row.set("actevalobj", BusinessDataServiceHelper.loadSingle(11L, "epa_actevalobj"));
        row.set("ose", new BigDecimal("88"));
        // calculateLevel rates the score with form 200: 88 falls in level '2' and the later 93 in
        // level '1'.
        row.set("ole", service.calculateLevel(200L, new BigDecimal("88")));
        row.set("eval", "目标基本达成");
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.add(row);

        service.saveSumRecord(rows);
        DynamicObject saved = sumRecord(803L);
        assertEquals(88, saved.getBigDecimal("ose").intValue());
        assertEquals("2", saved.getString("ole"));
        // Node 801 was never set on the row, so saveSumRecord derives it from task 803.
        assertEquals(801L, saved.getLong("flowrunode.id"));
        // saving again changes the task's one record
        DynamicObject again = BusinessDataServiceHelper.newDynamicObject("epa_evalsumareains");
        // Task and object are given here as bare ids rather than loaded objects, and saveSumObj
        // still matches the existing record of task 803.
        again.set("flowrutask", 803L);
        again.set("actevalobj", 11L);
        again.set("ose", new BigDecimal("93"));
        again.set("ole", service.calculateLevel(200L, new BigDecimal("93")));
        service.saveSumObj(again);
        // With a null filter the count covers the whole entity, so a second row would show up
        // here.
        assertEquals(1, DataStore.get().count("epa_evalsumareains", null));
        assertEquals("1", sumRecord(803L).getString("ole"));

        assertTrue(service.submitTask(Collections.singletonList(803L)).get(803L));
        assertEquals("40", BusinessDataServiceHelper.loadSingle(803L, "pbs_flowrutask").getString("taskstatus"));
        // Submitting 803 sets it to '40' and moves the next task, 813, to '20'.
        assertEquals("20", BusinessDataServiceHelper.loadSingle(813L, "pbs_flowrutask").getString("taskstatus"));
    }

    @Test
    public void tasksOfOthersOrOfStoppedProcessesAreRefused() throws Exception {
        load();

        // Task 863 belongs to another handler, so the check reports that the task information does
        // not exist.
        assertEquals("任务信息不存在", service.checkTaskInfo(863L).getValue());
        DynamicObject proc = BusinessDataServiceHelper.loadSingle(800L, "pbs_flowruproc");
        proc.set("procstatus", "50");
        DataStore.get().save(new DynamicObject[] {proc});
        // Process status '50' yields the 'terminated' refusal, which promises a notice once the
        // process is back to normal.
        assertEquals("评估流程的状态为“已终止”，评估流程恢复正常后将发送通知消息给您，之后您可再评估。", service.checkTaskInfo(803L).getValue());
    }

    @Test
    public void rejectSendsTheProcessBackToTheFirstNode() throws Exception {
        load();
        // Task 863 is handled by user 2003, so the request runs as that user.
        RequestContext.get().setUserId("2003");
        RollbackParamBo param = new RollbackParamBo();
        param.setRuTaskId(863L);
        param.setReason("请重新评估");

        service.rollbackToLastNodeOrRole(Collections.singletonList(param));

        assertEquals(851L, BusinessDataServiceHelper.loadSingle(850L, "pbs_flowruproc").getLong("currentnode.id"));
        // Process 850 returns to node 851, and the rejected task ends in '70'; the detail
        // service's direct reject sets '80' instead.
        assertEquals("70", BusinessDataServiceHelper.loadSingle(863L, "pbs_flowrutask").getString("taskstatus"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void nodeScoresAreShownPerIndicatorWhereThePermissionShowsTheEvaluationScore() throws Exception {
        load();
        // node 610 shows the evaluation score of area 500, node 611 hides it
        DataStore.get().loadJson("{\"epa_areafieldreg\": [{\"id\": 991, \"number\": \"indctrname\"}, {\"id\": 992, \"number\": \"weight\"},"
                + " {\"id\": 993, \"number\": \"evalscore\"}],"
                + " \"epa_normalconf\": [{\"id\": 500, \"entryentity\": [{\"areafield\": 991, \"fieldcustname\": \"指标名称\"},"
                + " {\"areafield\": 992, \"fieldcustname\": \"权重\"}, {\"areafield\": 993, \"fieldcustname\": \"评分\"}]}],"
                + " \"epa_objgenareains\": [{\"id\": 510, \"areaconf\": 500, \"entryentity\": ["
                + " {\"id\": 5101, \"indctrname\": \"销售额\", \"weight\": 60, \"evalmode\": \"1\"},"
                + " {\"id\": 5102, \"indctrname\": \"回款\", \"weight\": 40, \"evalmode\": \"1\"}]}],"
                + " \"epa_objgenareaind\": [{\"id\": 5101, \"instanceid\": 510, \"indctrname\": \"销售额\"},"
                + " {\"id\": 5102, \"instanceid\": 510, \"indctrname\": \"回款\"}],"
                + " \"epa_genevalnoderes\": ["
                + " {\"id\": 5201, \"area\": 510, \"flowruproc\": 850, \"actevalobj\": 12, \"indicator\": 5101, \"flowrunode\": 851, \"son\": 80},"
                + " {\"id\": 5202, \"area\": 510, \"flowruproc\": 850, \"actevalobj\": 12, \"indicator\": 5101, \"flowrunode\": 861, \"son\": 90},"
                + " {\"id\": 5203, \"area\": 510, \"flowruproc\": 850, \"actevalobj\": 12, \"indicator\": 5102, \"flowrunode\": 851, \"son\": 70}],"
                + " \"epa_dynamicpermission\": [{\"id\": 960, \"perconfigentry\": ["
                + "{\"configtype\": \"2\", \"flowdefnodeid\": 610, \"mainconfiguration\": \"{\\\"areapageInsId\\\": 500, \\\"areaDisplay\\\": true}\","
                + " \"fieldconfiguration_tag\": \"[{\\\"areaFieldId\\\": 993, \\\"buttonSets\\\": 1}]\"},"
                + "{\"configtype\": \"2\", \"flowdefnodeid\": 611, \"mainconfiguration\": \"{\\\"areapageInsId\\\": 500, \\\"areaDisplay\\\": true}\","
                + " \"fieldconfiguration_tag\": \"[{\\\"areaFieldId\\\": 993, \\\"buttonSets\\\": 0}]\"}]}]}");
        DynamicObject activity = BusinessDataServiceHelper.loadSingle(100L, "epa_activity");
        // The service reaches permission 960 through activity 100, so the link is saved before the
        // call.
        activity.set("dynamicpermission", 960L);
        DataStore.get().save(new DynamicObject[] {activity});

        Map<String, Object> grid = service.getGenEvalNodeSon(12L, 863L, 510L, 500L, "1");

        Map<String, String> columns = (Map<String, String>) grid.get("columns");
        // Order matters here, so the map must keep insertion order: id, indicator name and weight
        // come first, then one score column; only son1 gets a header, although row 5101 also
        // carries son2 from node 861.
        assertEquals(Arrays.asList("id", "indctrname", "weight", "son1"), Arrays.asList(columns.keySet().toArray()));
        assertEquals("上级评估得分", columns.get("son1"));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) grid.get("dataSource");
        assertEquals(2, rows.size());
        assertEquals("销售额", rows.get(0).get("indctrname"));
        assertEquals(80, ((BigDecimal) rows.get(0).get("son1")).intValue());
        assertEquals(90, ((BigDecimal) rows.get(0).get("son2")).intValue());
        assertEquals(70, ((BigDecimal) rows.get(1).get("son1")).intValue());
        // Indicator 5102 has no result on node 861, so son2 is missing from its row rather than
        // null.
        assertFalse(rows.get(1).containsKey("son2"));
    }
}
