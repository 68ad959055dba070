/*
 * Tests ActEvalObjManageApplicationService across adding objects with hand-entered results,
 * monitoring and driving evaluation flows, cross scoring, reminders, return and reset,
 * co-organizers, summary rules, and object exit and group change. The add-objects data set is
 * loaded before each test, and groups of tests load a further data file through flows(),
 * loadPerfSumData() or loadExitObjects(). Small helpers read tasks, save single status changes,
 * and count open tasks, so tests can build flow states such as a finished first turn before
 * calling the service. Results are checked by reloading records through BusinessDataServiceHelper.
 */
package kd.opmc.epa.business.application.service.activitymanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.opmc.epa.business.application.service.activitymanage.process.ProcessExecuteApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entity.EvaluatorListDataBO;
import kd.opmc.epa.business.domain.activitymanage.entity.PushResultBo;
import kd.opmc.epa.business.domain.activitymanage.entity.TaskCrossBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.model.CrossScoreParamsBo;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import standin.TaskHost;

public class ActEvalObjManageApplicationServiceTest {

    /**
     * JUnit creates a new test instance for each method, so every test gets its own service.
     */
    private final ActEvalObjManageApplicationService service = new ActEvalObjManageApplicationService();

    @Before
    public void load() throws Exception {
        // Runs before each test. The flow, summary and exit tests load their own files after this
        // one.
        TaskHost.loadData(Paths.get(getClass().getResource("/data/activity-add-objects.json").toURI()));
    }

    /** The add dialog with hand-entered results, opened on the evaluation node (index 2). */
    private static FormView inputDialog(Integer nodeIndex) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("epa_assessobject_joinin");
        parameter.setCustomParam("nodeindex", nodeIndex);
        FormView view = new FormView(parameter);
        view.getPageCache().put("assessFormId", "95");
        DynamicObjectCollection rows = view.getModel().getEntryEntity("assessobjectentryentity");
        DynamicObject row = rows.addNew();
        row.set("perffile", 202L);
        row.set("person", 302L);
        row.set("group", 42L);
        row.set("scorefield", new BigDecimal("88.5"));
        row.set("levelfield", "912");
        return view;
    }

    @Test
    public void handEnteredResultsAreCopiedToEveryScoreTier() {
        FormView view = inputDialog(null);
        DynamicObject activity = BusinessDataServiceHelper.loadSingle(1001L, "epa_activity");

        service.saveAssessObjectWithInput(view, activity,
                view.getModel().getEntryEntity("assessobjectentryentity"));

        DynamicObject[] objs = BusinessDataServiceHelper.load("epa_actevalobj", "id",
                new QFilter[] {new QFilter("activity", "=", 1001L)}, null);
        assertEquals(1, objs.length);
        DynamicObject obj = objs[0];
        assertEquals(202L, obj.getLong("perffile.id"));
        assertEquals(42L, obj.getLong("assgroup.id"));
        assertEquals("2024-03-01", kd.hr.hbp.common.util.HRDateTimeUtils.format(obj.getDate("startdate"), "yyyy-MM-dd"));
        // The single hand-entered score of 88.5 is copied into all five score fields.
        for (String score : new String[] {"satcs", "soat", "soac", "sop", "fsop"}) {
            assertEquals(0, new BigDecimal("88.5").compareTo(obj.getBigDecimal(score)));
        }
        // The level key of the dialog is the level row id; the object keeps that row's seq.
        String levelSeq = BusinessDataServiceHelper.loadSingle(91L, "pbs_perflevel")
                .getDynamicObjectCollection("entryentity").get(1).getString("seq");
        for (String level : new String[] {"satcl", "leveloat", "loac", "lop", "flop"}) {
            assertEquals(levelSeq, obj.getString(level));
        }
        // fsop is sourced from sop, with score system 90 and level 91. Finish type "30" is the
        // value that checkEvalCompletedReset reports as manual entry.
        assertEquals("sop", obj.getString("fsopsource"));
        assertEquals(90L, obj.getLong("fsopscoresystem.id"));
        assertEquals(91L, obj.getLong("floplevel.id"));
        assertEquals("30", obj.getString("evalfinishtype"));
        assertEquals(100L, obj.getLong("modifier.id"));
        // Three plan nodes and the evaluation node 2: the object waits there, evaluated.
        assertEquals("20", obj.getString("assessstaus"));
        assertEquals(4L, obj.getLong("assessnode.id"));
        assertEquals(2, obj.getInt("nodeindex"));
        assertEquals("30", obj.getString("nodestatus"));

        DynamicObject[] records = BusinessDataServiceHelper.load("epa_actobjrecord", "id",
                new QFilter[] {new QFilter("actevalobj", "=", obj.getLong("id"))}, null);
        // One progress record is written, at node index 2 with status "30", and it points at
        // activity 1001.
        assertEquals(1, records.length);
        assertEquals(2, records[0].getInt("nodeindex"));
        assertEquals("30", records[0].getString("nodestatus"));
        assertEquals(1001L, records[0].getLong("activity"));
    }

    @Test
    public void onTheLastPlanNodeTheObjectIsCompleted() {
        // Index 3 is the last of the three plan nodes.
        FormView view = inputDialog(3);
        DynamicObject activity = BusinessDataServiceHelper.loadSingle(1001L, "epa_activity");

        service.saveAssessObjectWithInput(view, activity,
                view.getModel().getEntryEntity("assessobjectentryentity"));

        DynamicObject obj = BusinessDataServiceHelper.load("epa_actevalobj", "id",
                new QFilter[] {new QFilter("activity", "=", 1001L)}, null)[0];
        // The object is completed with no current node and a completion time.
        assertEquals("30", obj.getString("assessstaus"));
        assertNull(obj.getDynamicObject("assessnode"));
        assertNotNull(obj.getDate("completetime"));
    }

    /**
     * The test passes only if saveAssessObjectWithInput throws a NumberFormatException.
     */
    @Test(expected = NumberFormatException.class)
    public void withoutAnAssessFormInThePageCacheNothingIsSaved() {
        FormView view = inputDialog(null);
        view.getPageCache().remove("assessFormId");
        try {
            service.saveAssessObjectWithInput(view, BusinessDataServiceHelper.loadSingle(1001L, "epa_activity"),
                    view.getModel().getEntryEntity("assessobjectentryentity"));
        } finally {
            // Runs while the exception propagates, proving nothing was saved. If this assertion
            // fails, its AssertionError replaces the expected exception and the test fails.
            assertEquals(0, BusinessDataServiceHelper.load("epa_actevalobj", "id", new QFilter[0], null).length);
        }
    }

    // =================================================================== running evaluation flows
    // data/eval-flow-running.json: object 11 (张三) waits for its direct superior 乙 (task 401, then
    // 隔级丁 task 402 not active yet); object 12 (李四) has a task of the disabled user 丙 (task 403,
    // pending). Each of these tests loads that file first.

    private static void flows() throws Exception {
        // Uses the class literal because getClass() is not available in a static method.
        TaskHost.loadData(Paths.get(ActEvalObjManageApplicationServiceTest.class.getResource("/data/eval-flow-running.json").toURI()));
    }

    private static DynamicObject task(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "pbs_flowrutask");
    }

    /**
     * Loads, sets and saves one field, so each call is its own save.
     */
    private static void setStatus(String entity, long id, String field, String value) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(id, entity);
        record.set(field, value);
        SaveServiceHelper.save(new DynamicObject[] {record});
    }

    /**
     * Counts the tasks of one role held by one handler with taskstatus "20".
     */
    private static int openTasks(long roleId, long handler) {
        return BusinessDataServiceHelper.load("pbs_flowrutask", "id", new QFilter[] {new QFilter("flowrurole", "=", roleId),
                new QFilter("handler", "=", handler), new QFilter("taskstatus", "=", "20")}, null).length;
    }

    /** Task 401 evaluated, the second turn (role 302, task 402) running. */
    private static void firstTurnDone() {
        // Task 401 goes to "40" and its role 301 to "30", then role 302 and task 402 go to "20",
        // giving the flow state the return tests start from.
        setStatus("pbs_flowrutask", 401L, "taskstatus", "40");
        setStatus("pbs_flowrurole", 301L, "rolestatus", "30");
        setStatus("pbs_flowrurole", 302L, "rolestatus", "20");
        setStatus("pbs_flowrutask", 402L, "taskstatus", "20");
    }

    // ---------------------------------------------------------------- monitor lists

    @Test
    public void objectsWaitingForEvaluationAreListedWithTheirEvaluators() throws Exception {
        flows();
        DynamicObject waiting = BusinessDataServiceHelper.loadSingle(12L, "epa_actevalobj");
        // Moves object 12 onto node 1, index 1, status "30" before listing.
        waiting.set("assessnode", 1L);
        waiting.set("nodeindex", 1L);
        waiting.set("nodestatus", "30");
        SaveServiceHelper.save(new DynamicObject[] {waiting});

        // The only flow waiting at node index 2 of activity 100 is 900, with one object.
        assertEquals(Collections.singletonMap(900L, 1L), service.getEvalFlowsMap(100L, 2));
        List<EvaluatorListDataBO> rows = service.getEvaluatorListData(100L, "2");
        assertEquals(1, rows.size());
        EvaluatorListDataBO row = rows.get(0);
        assertEquals("李四", row.getName());
        assertEquals("F62", row.getPerfFileNumber());
        assertEquals("评估流程", row.getProcessName());
        assertEquals("上级评估", row.getNodeName());
        assertEquals("直接上级", row.getRole());
        // The handle shows the evaluator's name with the user number in half-width parentheses.
        assertEquals("上级丙(U3)", row.getHandle());
        assertEquals("是", row.getIsSetHandler());
    }

    @Test
    public void evaluatingObjectsShowWhereTheirFlowsStand() throws Exception {
        flows();
        Map<Long, List<DynamicObject>> byNodeDef = service.queryEvaObjByFlow(900L, 100L);
        // Both objects are grouped under node definition 810.
        assertEquals(Collections.singleton(810L), byNodeDef.keySet());
        assertEquals(2, byNodeDef.get(810L).size());

        Map<Long, String> flowInfo = service.getObjFlowInfo(Arrays.asList(11L, 12L));
        // getObjFlowInfo uses a full-width colon and full-width parentheses, unlike
        // getEvaluatorListData above.
        assertEquals("上级评估：上级乙（U2）", flowInfo.get(11L));
        assertEquals("上级评估：上级丙（U3）", flowInfo.get(12L));
        // Each role is followed by its state in parentheses, and roles are joined by commas in
        // turn order.
        assertEquals("直接上级（运行中）,隔级上级（未激活）", service.queryEvalObjRoleInfo(Collections.singletonList(11L)).get(11L));
    }

    // ---------------------------------------------------------------- handler assignment

    @Test
    public void modifyEvalPersonHandsTheTaskToTheNewEvaluator() throws Exception {
        flows();
        List<DynamicObject> tasks = Arrays.asList(service.queryTaskById(Collections.singletonList(401L)));

        // The new evaluator is passed as the user id string "5".
        Map<Long, AssignHandlerVO> result = service.modifyEvalPerson(tasks, "5");

        assertTrue(result.get(401L).isSuccess());
        // The old task 401 goes to "60", and role 301 gets one open task for user 5.
        assertEquals("60", task(401L).getString("taskstatus"));
        assertEquals(1, openTasks(301L, 5L));
        assertEquals("新评估人戊(U5)", service.queryEvaluator(Collections.singletonList(301L)).get(301L));
    }

    @Test
    public void deleteEvalPersonRemovesTheTaskHandlerFromItsRole() throws Exception {
        flows();
        List<DynamicObject> tasks = Arrays.asList(service.queryTaskById(Collections.singletonList(402L)));

        assertTrue(service.deleteEvalPerson(tasks).get(402L).isSuccess());

        // Task 402 goes to "60", and role 302 is left with an empty evaluator string.
        assertEquals("60", task(402L).getString("taskstatus"));
        assertEquals("", service.queryEvaluator(Collections.singletonList(302L)).get(302L));
    }

    @Test
    public void disabledUsersAreReportedAndPositionsResolveToUsers() throws Exception {
        flows();
        Map<Long, String> disabled = service.checkUserEnable(Arrays.asList(2L, 3L));

        // Of users 2 and 3, only user 3 is disabled, and its message names the user.
        assertEquals(Collections.singleton(3L), disabled.keySet());
        assertTrue(disabled.get(3L), disabled.get(3L).contains("上级丙"));
        // person 51 has user 2, person 52 has none
        assertEquals(Arrays.asList(2L, 0L), service.getUserIdsByDepempIds(Arrays.asList(71L, 72L)));
    }

    // ---------------------------------------------------------------- cross scoring

    @Test
    public void crossEvaluatorsAreSetPerIndicatorAndListedInTurnOrder() throws Exception {
        flows();
        Map<Long, List<Long>> roleHandlers = new LinkedHashMap<>();
        // Put in as role 822 first, then 821, yet the expected text lists role 821 first. The
        // order of the output does not follow the map's order.
        roleHandlers.put(822L, Arrays.asList(4L, 5L));
        roleHandlers.put(821L, Collections.singletonList(2L));

        assertTrue(service.setCrossEvaluaties(new CrossScoreParamsBo(810L, Collections.singletonList(1201L), roleHandlers)));

        assertEquals(2, service.getEvaluatiesByIndicatorId(810L, Collections.singletonList(1201L)).size());
        // Each turn is written as role:handlers, with turns joined by -> and handlers of one role
        // joined by commas.
        assertEquals("直接上级:上级乙(U2)->隔级上级:隔级丁(U4),新评估人戊(U5)",
                service.getEvaluatorMap(810L, new Object[] {1401L}).get(1401L));
        Map<String, Set<Long>> byNameOrNumber = service.getAcrossIds(new QFilter("actevalobj", "=", 11L), 810L);
        // The result is indexed by both handler name and user number, so 隔级丁 and U2 each lead to
        // row 1401.
        assertEquals(Collections.singleton(1401L), byNameOrNumber.get("隔级丁"));
        assertEquals(Collections.singleton(1401L), byNameOrNumber.get("U2"));
        assertEquals(Collections.singletonMap(1201L, "销售额"), service.getIndicatorIdNameMap(Collections.singletonList(1201L)));
    }

    @Test
    public void taskIndicatorRowsShowTheirIndicatorAndRole() throws Exception {
        flows();
        TaskCrossBo info = service.queryTaskCrossInfo(Collections.singletonList(1501L)).get(1501L);

        assertEquals(1201L, info.getIndicator());
        assertEquals("销售额", info.getIndicatorName());
        assertEquals("业绩指标", info.getAreaName());
        assertEquals(401L, info.getRutask());
        assertEquals("20", info.getRoleStatus());
        // Task 401 belongs to role status "20" and turn order 1.
        assertEquals(1, info.getRoleTurnoverSort());
        assertEquals(1, service.getIndicatorTask(new Object[] {1501L}).size());
    }

    @Test
    public void returnEvalPersonCrossSendsTheScoredTaskBack() throws Exception {
        flows();
        // The return needs task 401 evaluated and the second turn running.
        firstTurnDone();

        Map<Long, String> failures = service.returnEvalPersonCross(
                Collections.singletonMap(401L, Collections.singletonList(1201L)), "请重新评分");

        assertTrue(failures.isEmpty());
        // The second-turn task 402 goes to "70", and role 301 gets one open task for user 2 again.
        assertEquals("70", task(402L).getString("taskstatus"));
        assertEquals(1, openTasks(301L, 2L));
    }

    // ---------------------------------------------------------------- remind and release

    @Test
    public void pushByObjIdsRemindsOpenTasksAndReportsDisabledEvaluators() throws Exception {
        flows();
        PushResultBo result = service.pushByObjIds(Arrays.asList(11L, 12L), 100L);

        assertEquals(2, result.getObjCount());
        // Two objects with one task each: task 401 is reminded, while task 403 of disabled user 3
        // fails with the message below.
        assertEquals(2, result.getTaskCount());
        assertEquals(1, result.getSuccessCount());
        assertEquals(1, result.getFailCount());
        assertEquals("李四（P52）：评估人“上级丙”的系统账号已被禁用，其评估任务状态为“已挂起”，不支持催办。", result.getMessage());
        // Reminders are the to-do messages with msgtype "2", and only task 401 gets one.
        DynamicObject[] reminders = BusinessDataServiceHelper.load("pbs_todomsg", "receiver,rutask,msgtype",
                new QFilter[] {new QFilter("msgtype", "=", "2")}, null);
        assertEquals(1, reminders.length);
        assertEquals(401L, reminders[0].getLong("rutask.id"));
    }

    @Test
    public void pushByObjIdsNamesTheStatusOfATaskThatCannotBeReminded() throws Exception {
        flows();
        // With task 401 at "90", the failure message names that status.
        setStatus("pbs_flowrutask", 401L, "taskstatus", "90");

        PushResultBo result = service.pushByObjIds(Collections.singletonList(11L), 100L);

        assertEquals(1, result.getFailCount());
        assertEquals("张三（P51）：“上级评估”节点中评估人“上级乙”的评估任务状态为“待发送”，不支持催办操作。", result.getMessage());
    }

    @Test
    public void sendTaskReleasesOnlyTasksWaitingToBeSent() throws Exception {
        flows();
        setStatus("pbs_flowrutask", 402L, "taskstatus", "90");

        // Only task 402 is at "90" and gets released to "20". Task 401 is already at "20", so it
        // reports false.
        Map<Long, Boolean> sent = service.sendTask(Arrays.asList(402L, 401L));

        assertTrue(sent.get(402L));
        assertFalse(sent.get(401L));
        assertEquals("20", task(402L).getString("taskstatus"));
    }

    // ---------------------------------------------------------------- return or recall

    @Test
    public void evaluatedTaskIsSentBackToItsEvaluator() throws Exception {
        flows();
        firstTurnDone();

        // An empty error list means the return is allowed.
        assertTrue(service.validateTaskOfReturnEval(Collections.singletonList(401L)).isEmpty());
        service.rollbackTask(Collections.singletonList(401L), "请重新评估");

        DynamicObject[] again = BusinessDataServiceHelper.load("pbs_flowrutask", "handler,taskstatus,isrollbacked",
                new QFilter[] {new QFilter("flowrurole", "=", 301L), new QFilter("taskstatus", "=", "20")}, null);
        assertEquals(1, again.length);
        assertEquals(2L, again[0].getLong("handler.id"));
        assertTrue(again[0].getBoolean("isrollbacked"));
        assertEquals("70", task(402L).getString("taskstatus"));
        // Task 402 goes to "70", and role 302 is set back to "10".
        assertEquals("10", BusinessDataServiceHelper.loadSingle(302L, "pbs_flowrurole").getString("rolestatus"));
    }

    @Test
    public void returnEvalRejectsMixedRolesAndTasksNotEvaluated() throws Exception {
        flows();
        // Only task 401 is set to "40". Task 403 stays unevaluated and belongs to another role.
        setStatus("pbs_flowrutask", 401L, "taskstatus", "40");

        List<String> errors = service.validateTaskOfReturnEval(Arrays.asList(401L, 403L));

        // Both errors are expected in this order: the role mismatch first, then the status.
        assertEquals(Arrays.asList("仅支持对单个评估对象中“角色”一致的评估任务批量操作。",
                "状态为“已评估”的评估任务才能重新评估，请重新选择。"), errors);
        assertEquals(Collections.singletonList("状态为“已评估”的评估任务才能重新评估，请重新选择。"),
                service.validateTaskOfReturnEval(Collections.singletonList(402L)));
    }

    // ---------------------------------------------------------------- reset

    @Test
    public void resetEvalRestartsTheFlowAndClearsTheScores() throws Exception {
        flows();
        Map<Long, String> failures = service.resetEval(Collections.singletonList(11L));

        assertTrue(failures.isEmpty());
        // The old process 101 goes to "60", and the object gets a new process with status "10".
        assertEquals("60", BusinessDataServiceHelper.loadSingle(101L, "pbs_flowruproc").getString("procstatus"));
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(11L, "epa_actevalobj");
        DynamicObject proc = obj.getDynamicObject("evalflowins");
        assertNotEquals(101L, proc.getLong("id"));
        assertEquals("10", proc.getString("procstatus"));
        // The object is put back on node 1, index 1, status "30", and all score levels are
        // cleared.
        assertEquals(1L, obj.getLong("assessnode.id"));
        assertEquals("30", obj.getString("nodestatus"));
        assertEquals(1L, obj.getLong("nodeindex"));
        assertNull(obj.get("fsop"));
        assertNull(obj.get("sop"));
        assertNull(BusinessDataServiceHelper.loadSingle(1101L, "epa_objgenareains").get("soz"));
        assertNull(BusinessDataServiceHelper.loadSingle(1201L, "epa_objgenareaind").get("soi"));
        // the evaluation record goes, the formulation record stays
        assertNull(BusinessDataServiceHelper.loadSingle(1302L, "epa_actobjrecord"));
        assertEquals("30", BusinessDataServiceHelper.loadSingle(1301L, "epa_actobjrecord").getString("nodestatus"));
    }

    @Test
    public void resetFormulateStartsANewFormulationFlowForTheObject() throws Exception {
        flows();
        // Adds a formulation process (workflowtype "1", status "30") for object 11, for the reset
        // to replace.
        DynamicObject formulation = BusinessDataServiceHelper.newDynamicObject("pbs_flowruproc");
        formulation.set("actevalobj", 11L);
        formulation.set("workflowtype", "1");
        formulation.set("flowv", 900L);
        formulation.set("activity", 100L);
        formulation.set("procstatus", "30");
        SaveServiceHelper.save(new DynamicObject[] {formulation});
        // The objects are listed under the key TRUE.
        Map<Boolean, List<Long>> objs = Collections.singletonMap(Boolean.TRUE, Collections.singletonList(11L));

        // The two calls go in order: resetFormulate creates the new processes and returns them by
        // object id, then dealWithAfterResetFormulate applies those ids.
        FlowValidateResultBo result = service.resetFormulate(objs);
        service.dealWithAfterResetFormulate(result.getRuProcIdMap(), false);

        Long procId = result.getRuProcIdMap().get(11L);
        // The new process is at "20" and the old one at "60". The object points at the new
        // process, has no current node, and loses its formulation record and indicator row 1401.
        assertEquals("20", BusinessDataServiceHelper.loadSingle(procId, "pbs_flowruproc").getString("procstatus"));
        assertEquals("60", BusinessDataServiceHelper.loadSingle(formulation.getPkValue(), "pbs_flowruproc").getString("procstatus"));
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(11L, "epa_actevalobj");
        assertEquals(procId.longValue(), obj.getLong("formulateflowins.id"));
        assertEquals(0L, obj.getLong("assessnode.id"));
        assertNull(BusinessDataServiceHelper.loadSingle(1301L, "epa_actobjrecord"));
        assertNull(BusinessDataServiceHelper.loadSingle(1401L, "epa_actevalobjind"));
    }

    @Test
    public void sentBackToFormulationTheObjectFormulatesAgain() throws Exception {
        flows();
        service.dealWithAfterBaskFormulate(Collections.singletonList(11L));

        DynamicObject obj = BusinessDataServiceHelper.loadSingle(11L, "epa_actevalobj");
        // The object returns to node 1, index 1, status "20", its formulation record 1301 goes to
        // "40", and indicator row 1401 is removed.
        assertEquals(1L, obj.getLong("assessnode.id"));
        assertEquals(1L, obj.getLong("nodeindex"));
        assertEquals("20", obj.getString("nodestatus"));
        assertEquals("40", BusinessDataServiceHelper.loadSingle(1301L, "epa_actobjrecord").getString("nodestatus"));
        assertNull(BusinessDataServiceHelper.loadSingle(1401L, "epa_actevalobjind"));
    }

    // ---------------------------------------------------------------- co-organizers and cooperators

    private static DynamicObject coorganizer(long authorized, String business, String thisBusiness, long user) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("epa_cooporganizer");
        record.set("activity", 100L);
        // An authorizer of 0 is stored as null, to build a record with a required field missing.
        record.set("authorized", authorized == 0L ? null : authorized);
        record.set("business", business);
        record.set("thisbusiness", thisBusiness);
        record.set("enable", "1");
        // The co-organizer user is added as one row of the multi-select collection, under
        // fbasedataid.
        record.getDynamicObjectCollection("coorganizer").addNew().set("fbasedataid", user);
        return record;
    }

    @Test
    public void coorganizersAreSavedPerBusinessAndFoundForTheirAuthorizer() throws Exception {
        flows();
        // Two records for authorizer 2 over businesses "1,2", one for this business 1 and one for
        // 2, both naming user 4.
        DynamicObject indicators = coorganizer(2L, "1,2", "1", 4L);
        DynamicObject evaluation = coorganizer(2L, "1,2", "2", 4L);
        assertEquals("", service.checkDupCoorganizer(indicators));

        service.saveCoorganizer(new DynamicObject[] {indicators, evaluation});

        // For business "2", authorizer 2 maps to co-organizer 4, and authorizer 3 is absent.
        assertEquals(Collections.singletonMap(2L, Collections.singletonList(4L)),
                service.getCooperator(100L, Arrays.asList(2L, 3L), "2"));
        assertEquals(2, new ProcessExecuteApplicationService().countCoorganizerByActivityId(100L));
        // Any further record for authorizer 2 that covers business 2 is reported as a duplicate.
        assertEquals("授权人已授权绩效评估", service.checkDupCoorganizer(coorganizer(2L, "2,3", null, 5L)));
    }

    @Test
    public void coorganizerCheckRejectsTheAuthorizerAndMissingFields() throws Exception {
        flows();
        // The co-organizer may not be the authorizer. A missing authorizer, business or this
        // business gives the required-field message.
        assertEquals("协办人不能是授权人本人，请重新设置。", service.checkDupCoorganizer(coorganizer(2L, "1", "1", 2L)));
        assertEquals("请填写必填项。", service.checkDupCoorganizer(coorganizer(0L, "1", "1", 4L)));
        assertEquals("请填写必填项。", service.checkDupCoorganizer(coorganizer(2L, null, null, 4L)));
    }

    @Test
    public void attachmentsAreCopiedToTheSiblingBusinessesOfTheAuthorization() throws Exception {
        flows();
        DynamicObject indicators = coorganizer(2L, "1,2", "1", 4L);
        DynamicObject evaluation = coorganizer(2L, "1,2", "2", 4L);
        SaveServiceHelper.save(new DynamicObject[] {indicators, evaluation});
        DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
        attachment.set("fbilltype", "epa_cooporganizer");
        // The attachment is tied to a record by bill type and by the record's primary key as a
        // string.
        attachment.set("finterid", String.valueOf(indicators.getPkValue()));
        attachment.set("furl", "授权书.pdf");
        SaveServiceHelper.save(new DynamicObject[] {attachment});

        service.syncAttach(indicators);

        long evaluationId = (Long) evaluation.getPkValue();
        // The sibling record's sourceid points back to the record that owns the attachment, and
        // the attachment is copied under the sibling's id.
        assertEquals(indicators.getPkValue(), BusinessDataServiceHelper.loadSingle(evaluationId, "epa_cooporganizer").getLong("sourceid"));
        DynamicObject[] copies = BusinessDataServiceHelper.load("bos_attachment", "furl",
                new QFilter[] {new QFilter("finterid", "=", String.valueOf(evaluationId))}, null);
        assertEquals(1, copies.length);
        assertEquals("授权书.pdf", copies[0].getString("furl"));
    }

    @Test
    public void taskCooperatorsAreSetAndRead() throws Exception {
        flows();
        service.setCooperator(Collections.singletonMap(401L, Arrays.asList(4L, 5L)), null);

        assertEquals(2, service.getTaskCooperatorIds(Collections.singletonList(401L)).get(401L).size());
        String names = service.getTasksCooperator(Collections.singletonList(401L)).get(401L);
        assertTrue(names, names.contains("隔级丁") && names.contains("新评估人戊"));

        // The second call leaves only user 5, so setCooperator replaces the task's cooperators
        // rather than adding to them.
        service.setCooperator(Collections.singletonMap(401L, Collections.singletonList(5L)), null);

        assertEquals(Collections.singletonList(5L), service.getTaskCooperatorIds(Collections.singletonList(401L)).get(401L));
    }

    // ---- summary rule reset, level mapping and precision

    private static void loadPerfSumData() throws Exception {
        TaskHost.loadData(Paths.get(ActEvalObjManageApplicationServiceTest.class.getResource("/data/perfsum-cal.json").toURI()));
    }

    @Test
    public void resetDefaultRuleClearsTheObjectRuleAndRecalculatesWithTheActivityRule() throws Exception {
        loadPerfSumData();
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(11L, "epa_actevalobj");
        // Marks object 11 as having its own summary rule 701 before the reset.
        obj.set("ismprmodify", true);
        obj.set("mprule", 701L);
        SaveServiceHelper.save(new DynamicObject[] {obj});

        kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalResultBo result = service.resetDefaultRule(Collections.singletonList(11L));

        assertTrue(result.getErrorInfoList().isEmpty());
        obj = BusinessDataServiceHelper.loadSingle(11L, "epa_actevalobj");
        // The own rule is cleared, the real rule falls back to 700, and mpsop is recomputed as 86.
        assertFalse(obj.getBoolean("ismprmodify"));
        assertNull(obj.get("mprule"));
        assertEquals(700L, obj.getLong("mprealrule.id"));
        assertEquals(0, obj.getBigDecimal("mpsop").compareTo(new BigDecimal("86")));
        // One summary task of type "2" is recorded, with status "40".
        DynamicObject[] tasks = BusinessDataServiceHelper.load("epa_perfsumcaltask", "id,tasktype,taskstatus",
                new QFilter[] {new QFilter("tasktype", "=", "2")}, null);
        assertEquals(1, tasks.length);
        assertEquals("40", tasks[0].getString("taskstatus"));
        assertEquals(2, service.queryMpResultByObjId(11L).length);
        assertEquals("季度加权", service.queryMpRuleByPkValue(700L).getString("name"));
    }

    @Test
    public void mplopMappingTakesTheLevelOfTheFormOrOfTheWorkflow() throws Exception {
        loadPerfSumData();
        assertEquals("良好", service.mplopMapping(500L, 800L, "2"));
        assertEquals("卓越", service.mplopMapping(501L, 800L, "1"));
        // A blank level and the unmatched level "9" both map to "".
        assertEquals("", service.getMappingResultByMplop(950L, " "));
        assertEquals("", service.getMappingResultByMplop(950L, "9"));
    }

    @Test
    public void scaleFollowsTheAssessFormWhenTheSummaryIsNotDependent() throws Exception {
        loadPerfSumData();
        kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo set = service.getScale(100L);
        // Activity 100 gives precision "3", scale type "10" and level names keyed by level. Id 0
        // gives no precision.
        assertEquals("3", set.getNumAccuracy());
        assertEquals("10", set.getScaleType());
        assertEquals("优秀", set.getLevelNameMap().get("1"));
        assertNull(service.getScale(0L).getNumAccuracy());
    }

    // ---------------------------------------------------------------- exit, change group, end flow
    // (data/activity-exit-objects.json)

    private static void loadExitObjects() throws Exception {
        TaskHost.loadData(Paths.get(ActEvalObjManageApplicationServiceTest.class
                .getResource("/data/activity-exit-objects.json").toURI()));
    }

    @Test
    public void anExitedObjectKeepsItsDataAndItsEvaluationToDosExpire() throws Exception {
        loadExitObjects();
        DynamicObject[] objs = service.queryByPkValues(new Object[] {701L});
        objs[0].set("assessstaus", "40");

        service.exitObject(objs);

        DynamicObject exited = BusinessDataServiceHelper.loadSingle(701L, "epa_actevalobj");
        assertEquals("40", exited.getString("assessstaus"));
        assertEquals(201L, exited.getLong("perffile.id"));
        // Only the evaluation to-do 821 of object 701 goes to "30". To-dos 822 and 823 stay at
        // "10".
        assertEquals("30", BusinessDataServiceHelper.loadSingle(821L, "pbs_todomsg").getString("msgstatus"));
        // The formulation to-do of the same object and the other object's to-do stay open.
        assertEquals("10", BusinessDataServiceHelper.loadSingle(822L, "pbs_todomsg").getString("msgstatus"));
        assertEquals("10", BusinessDataServiceHelper.loadSingle(823L, "pbs_todomsg").getString("msgstatus"));
    }

    @Test
    public void objectsMoveToAnotherGroupAndTheGroupsFlowUseFollows() throws Exception {
        loadExitObjects();
        assertTrue(service.queryAssFlowExistsByActivityId(2001L, 40L, 60L));

        // Objects 701 and 702 move from group 40 to 41, which moves the group's flow use from 40
        // to 41.
        service.updateAssessObjGroup(2001L, 41L, new Object[] {701L, 702L});

        for (long id : new long[] {701L, 702L}) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "epa_actevalobj");
            assertEquals(41L, obj.getLong("assgroup.id"));
            assertEquals(100L, obj.getLong("modifier.id"));
            // Each object gets flow instance 801 + (id − 701): 701 gets 801, and 702 gets 802.
            assertEquals(801L + (id - 701L), obj.getLong("evalflowins.id"));
        }
        assertFalse(service.queryAssFlowExistsByActivityId(2001L, 40L, 60L));
        assertTrue(service.queryAssFlowExistsByActivityId(2001L, 41L, 60L));
    }

    @Test
    public void anEndedFlowStopsAndItsOpenTasksExpire() throws Exception {
        loadExitObjects();

        service.endProcess(801L);

        // Process 801 goes to "50", its task 811 to "60" and its to-do 821 to "30", while the
        // other process 802 stays at "20".
        assertEquals("50", BusinessDataServiceHelper.loadSingle(801L, "pbs_flowruproc").getString("procstatus"));
        assertEquals("60", BusinessDataServiceHelper.loadSingle(811L, "pbs_flowrutask").getString("taskstatus"));
        assertEquals("30", BusinessDataServiceHelper.loadSingle(821L, "pbs_todomsg").getString("msgstatus"));
        assertEquals("20", BusinessDataServiceHelper.loadSingle(802L, "pbs_flowruproc").getString("procstatus"));
    }

    @Test
    public void theActivityListIncludesExitedObjects() throws Exception {
        loadExitObjects();

        // Counts three objects for activity 2001, exited ones included. Id 999 matches nothing, so
        // two ids give two rows.
        assertEquals(3, service.queryEvaObjByActivityId(2001L).length);
        assertEquals(2, service.queryEvalObjById(Arrays.asList(701L, 702L, 999L)).size());
        assertEquals("张三", service.queryByPkValue(701L).getString("person.name"));
    }
}
