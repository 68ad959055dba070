/*
 * Tests the calibration group service against calib.json. One side covers groups: creating them by
 * admin org with their flows and members, copying a group with new node handlers, deleting,
 * joining and leaving, and taking members from other groups. The other side covers calibration
 * records: drafts saved per task, checks against the group's distribution rule on save and submit,
 * syncing results back to members, and the summaries shown in columns. Helpers load rows by id or
 * filter, save single field changes, and read result beans by reflection. Several tests save a
 * status or rule change first, so that the service call meets a chosen state.
 */
package kd.opmc.epa.business.application.service.calibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.opmc.epa.business.domain.calibration.entity.AddFromAnotherGroupResBO;
import kd.opmc.epa.business.domain.calibration.entity.CalibGroupCopyBo;
import kd.opmc.epa.business.domain.calibration.entity.CalibGroupNewByAdminOrgBO;
import kd.opmc.epa.common.enums.calibration.CalibAdminOrgRadioGroupEnum;
import kd.opmc.pbs.business.model.CalibrationFlowBo;
import kd.opmc.pbs.business.model.CalibrationFlowNodeBo;
import standin.TaskHost;

/**
 * Group management and calibration records / distribution rules (calib.json: activity 401
 * with groups 501 calibrating, 502 to calibrate, 503 done).
 */
public class CalibGroupApplicationServiceTest {

    private final CalibGroupApplicationService service = new CalibGroupApplicationService();

    @Before
    public void load() throws Exception {
        TaskHost.loadData(Paths.get(getClass().getResource("/data/calib.json").toURI()));
    }

    private static DynamicObject load(long id, String entity) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /**
     * Loads only the id field, ordered by id, for counting rows or picking the first match.
     */
    private static DynamicObject[] find(String entity, QFilter filter) {
        return BusinessDataServiceHelper.load(entity, "id", new QFilter[] {filter}, "id");
    }

    /**
     * Collects the evaluation object ids of a group's member rows and sorts them, so comparisons
     * with expected lists do not depend on storage order.
     */
    private static List<Long> evalObjsOfGroup(long groupId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("epa_calibgroupobj", "id,actevalobj",
                new QFilter[] {new QFilter("calibgroup", "=", groupId)}, "id")) {
            ids.add(row.getLong("actevalobj.id"));
        }
        Collections.sort(ids);
        return ids;
    }

    /**
     * Loads the row, sets one field and saves it, so the service reads the changed value from the
     * store.
     */
    private static void set(long id, String entity, String field, Object value) {
        DynamicObject dy = load(id, entity);
        dy.set(field, value);
        SaveServiceHelper.save(new DynamicObject[] {dy});
    }

    /** The result beans carry no getters; their callers serialise them. */
    private static Object field(Object bean, String name) throws ReflectiveOperationException {
        Field f = bean.getClass().getDeclaredField(name);
        // setAccessible lets the read succeed even when the field is not public.
        f.setAccessible(true);
        return f.get(bean);
    }

    private static CalibGroupNewByAdminOrgBO newBo(long activityId, long orgId, String name, Long userId) {
        CalibGroupNewByAdminOrgBO bo = new CalibGroupNewByAdminOrgBO();
        bo.setCalibActivityId(activityId);
        bo.setAdminOrgId(orgId);
        bo.setGroupName(name);
        bo.setDealUserId(userId);
        return bo;
    }

    // ---- group management

    @Test
    public void newGroupGetsItsFlowAndTakesInTheObjectsOfItsOrg() {
        // Creates a group by admin org 10 for activity 401, with user 2001 as handler.
        service.newGroup(Collections.singletonList(newBo(401L, 10L, "研发新组", 2001L)), CalibAdminOrgRadioGroupEnum.BY_ADMINORG);

        DynamicObject[] groups = find("epa_calibgroup", new QFilter("name", "=", "研发新组"));
        assertEquals(1, groups.length);
        DynamicObject group = groups[0];
        // The new group gets number prefix C401O1, data status "10", level set 950 and three
        // distribution rule rows, and the first node of its flow is handled by 2001.
        assertEquals("C401O1", group.getString("prefixnum"));
        assertEquals("10", group.getString("datastatus"));
        assertEquals(950L, group.getLong("perflevel.id"));
        assertEquals(3, group.getDynamicObjectCollection("nordisruleentry").size());
        CalibrationFlowBo flow = service.getCalibrationFlows(Collections.singletonList(group.getLong("workflow")))
                .get(group.getString("number"));
        assertEquals(Collections.singletonList(2001L), flow.getNodeList().get(0).getUserIdList());
        // It takes in objects 21, 22 and 23 of org 10, while participant 604 stays ungrouped.
        // stripTrailingZeros is needed because BigDecimal equals compares scale, so 81.00 would
        // not equal 81.
        assertEquals(Arrays.asList(21L, 22L, 23L), evalObjsOfGroup(group.getLong("id")));
        assertEquals(false, load(604L, "epa_calibactobj").getBoolean("incalibgroup"));
        assertEquals(new java.math.BigDecimal("81"), load(21L, "epa_actevalobj").getBigDecimal("ocsop").stripTrailingZeros());
    }

    @Test
    public void newGroupRejectsABlankOrTakenName() {
        try {
            // A name made only of a space counts as blank, and the existing name 研发一组 is refused.
            // Neither call creates a group, so the total stays at 5.
            service.newGroup(Collections.singletonList(newBo(401L, 10L, " ", null)), null);
            fail();
        } catch (KDBizException e) {
            assertEquals("名称不能为空", e.getMessage());
        }
        try {
            service.newGroup(Collections.singletonList(newBo(401L, 10L, "研发一组", null)), null);
            fail();
        } catch (KDBizException e) {
            assertEquals("校准组名称“研发一组”已存在，请检查。", e.getMessage());
        }
        assertEquals(5, find("epa_calibgroup", new QFilter("id", ">", 0L)).length);
    }

    @Test
    public void copyGroupCopiesTheFlowWithTheNewHandlers() {
        CalibrationFlowNodeBo node = new CalibrationFlowNodeBo();
        node.setNodeName("负责人校准");
        node.setNodeTypeId(4010L);
        node.setNodeSeq(1);
        node.setUserIdList(new ArrayList<>(Collections.singletonList(2001L)));
        // Saves a one-node flow handled by 2001 for 502 and for 501. Afterwards 502 has a
        // workflow, while 501 still reads 0.
        service.saveCalibGropProc(502L, Collections.singletonList(node));
        service.saveCalibGropProc(501L, Collections.singletonList(node));
        long sourceFlow = load(502L, "epa_calibgroup").getLong("workflow");
        assertNotEquals(0L, sourceFlow);
        assertEquals(0L, load(501L, "epa_calibgroup").getLong("workflow"));
        long sourceNodeId = service.getCalibrationFlows(Collections.singletonList(sourceFlow)).get("G502").getNodeList().get(0).getId();

        // The copy request maps the source node id to the new handler 2002.
        // Feature.SupportNonPublicField lets fastjson fill bean fields that are not public.
        service.copyGroup(JSON.parseObject("{\"sourceGroupId\": 502, \"groupEntrys\": [{\"groupName\": \"研发三组\", \"nodeUserIdMap\": {\""
                + sourceNodeId + "\": 2002}}]}", CalibGroupCopyBo.class, Feature.SupportNonPublicField));

        DynamicObject copy = find("epa_calibgroup", new QFilter("name", "=", "研发三组"))[0];
        // The copy belongs to activity 401 with status "10", its own number and its own flow
        // handled by 2002, and it has no members.
        assertEquals("10", copy.getString("datastatus"));
        assertEquals(401L, copy.getLong("calibactivity.id"));
        assertNotEquals("G502", copy.getString("number"));
        CalibrationFlowBo flow = service.getCalibrationFlows(Collections.singletonList(copy.getLong("workflow"))).get(copy.getString("number"));
        assertEquals(Collections.singletonList(2002L), flow.getNodeList().get(0).getUserIdList());
        assertTrue(evalObjsOfGroup(copy.getLong("id")).isEmpty());
    }

    @Test
    public void deleteCalibGroupRemovesOnlyGroupsNotYetCalibrating() throws Exception {
        // The test reads the results by position in input order. 501 (calibrating) and 503 (done)
        // are refused with messages. 502 is deleted with its member row 702, which frees
        // participant 602, while 601 stays grouped.
        List<?> results = service.deleteCalibGroup(Arrays.asList(501L, 502L, 503L));

        assertEquals("校准组正在校准，不支持删除。", field(results.get(0), "message"));
        assertEquals(true, field(results.get(1), "deleteSuccess"));
        assertEquals("校准组已校准完成，不支持删除。", field(results.get(2), "message"));
        assertNull(load(502L, "epa_calibgroup"));
        assertNull(load(702L, "epa_calibgroupobj"));
        assertEquals(false, load(602L, "epa_calibactobj").getBoolean("incalibgroup"));
        assertEquals(501L, load(501L, "epa_calibgroup").getLong("id"));
        assertEquals(true, load(601L, "epa_calibactobj").getBoolean("incalibgroup"));
    }

    @Test
    public void joinedObjectCanExitTheGroupAgain() {
        // The group id is passed as a string. Joining 604 adds object 24 to 502 beside 22, marks
        // the participant grouped, gives its row status "10" and sets ocsop to 84.
        service.joinedGroup("502", Collections.singletonList(load(604L, "epa_calibactobj")));

        assertEquals(Arrays.asList(22L, 24L), evalObjsOfGroup(502L));
        assertEquals(true, load(604L, "epa_calibactobj").getBoolean("incalibgroup"));
        DynamicObject row = service.queryByGroupAndactObJ("502", Collections.singletonList(24L))[0];
        assertEquals("10", row.getString("calibactobj.status"));
        assertEquals(new java.math.BigDecimal("84"), load(24L, "epa_actevalobj").getBigDecimal("ocsop").stripTrailingZeros());

        // exitGroup takes participant ids, then the group and the activity; afterwards 502 holds
        // only 22 again.
        service.exitGroup(new Object[] {604L}, 502L, 401L);

        assertEquals(Collections.singletonList(22L), evalObjsOfGroup(502L));
        assertEquals(false, load(604L, "epa_calibactobj").getBoolean("incalibgroup"));
    }

    @Test
    public void objectsFromOtherGroupsJoinUnlessTheyLeftCalibration() throws Exception {
        set(23L, "epa_actevalobj", "nodestatus", "30");

        // Object 23 was set to node status "30" above, so the member of 503 is refused as no
        // longer in calibration. Only 21 from 501 joins, giving one success.
        AddFromAnotherGroupResBO res = service.addGroupObjFromAnotherGroup(502L, Arrays.asList(501L, 503L));

        assertEquals(Arrays.asList(21L, 22L), evalObjsOfGroup(502L));
        assertEquals(1, field(res, "successCount"));
        assertEquals(Collections.singletonList("校准组“市场组”中的丙（工号：P103）：已不在校准中，无法加入校准组。"), field(res, "failMsg"));

        // Adding from 501 again finds 21 already in 502 and refuses it as a duplicate.
        AddFromAnotherGroupResBO again = service.addGroupObjFromAnotherGroup(502L, Collections.singletonList(501L));
        assertEquals(Collections.singletonList("校准组“研发一组”中的甲（工号：P101）：校准组中已存在，无需重复加入。"), field(again, "failMsg"));
    }

    // ---- calibration records and distribution rules (group 505: four members, rule A <= 20%, 0% <= B <= 70%, 10% <= C <= 100%; task 921 done, 922 open)

    private static List<DynamicObject> drafts(long taskId, String... clops) {
        // Builds unsaved records for the task, one per level code, in order against members 711,
        // 712 and onward and objects 31, 32 and onward.
        List<DynamicObject> records = new ArrayList<>();
        for (int i = 0; i < clops.length; i++) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("epa_calibrecord");
            record.set("calibgroupobj", load(711L + i, "epa_calibgroupobj"));
            record.set("actevalobj", 31L + i);
            record.set("flowrutask", taskId);
            record.set("clop", clops[i]);
            records.add(record);
        }
        return records;
    }

    @Test
    public void savingDraftsAgainReplacesThoseOfTheTask() {
        // The second save covers only the first member and changes its level from "1" to "2". The
        // other three records stay, so four remain and only one is at level "1".
        service.saveCalibRecordByTaskId(drafts(922L, "1", "1", "2", "3"), 922L, 505L);
        service.saveCalibRecordByTaskId(drafts(922L, "2"), 922L, 505L);

        DynamicObject[] records = service.queryCalibRecordsByTaskId(922L);
        assertEquals(4, records.length);
        long firstLevelOne = Arrays.stream(records).filter(r -> "1".equals(r.getString("clop"))).count();
        assertEquals(1, firstLevelOne);
        // Removal returns the number of records it deleted.
        assertEquals(4, service.removeCalibRecordByTaskId(922L));
    }

    @Test
    public void draftsOfAGroupNotCalibratingAreRefused() {
        try {
            // Group 502 is not calibrating, so saving drafts for it throws and nothing is stored
            // for task 922.
            service.saveCalibRecordByTaskId(drafts(922L, "1"), 922L, 502L);
            fail();
        } catch (KDBizException e) {
            assertEquals("校准任务已在后台操作，无需再处理。如有疑问请联系管理员。", e.getMessage());
        }
        assertEquals(0, service.queryCalibRecordsByTaskId(922L).length);
    }

    @Test
    public void submitFlagsTheLevelOverItsShare() {
        service.saveCalibRecordByTaskId(drafts(922L, "1", "1", "2", "3"), 922L, 505L);

        Map<String, Map<Long, String>> result = service.validateRatioConfigOnSubmit(505L, 922L);

        // A: 2 of 4 against 20% of 4 = 1 (half up)
        assertEquals(Collections.singleton(4501L), result.get("1").keySet());
    }

    @Test
    public void ratioConfigOnSaveChecksTheSumsOfTheBounds() {
        // The stored rule of 505 passes. Each refusal case below changes the bounds only on the
        // loaded group, which is never saved.
        service.validateRatioConfigOnSave(service.loadCalibGroup(505L), false);

        // For divide type "1", the upper bounds sum to 20+30+40 = 90, under 100, and the lower
        // bounds to 0+60+50 = 110, over 100. Divide type "2" with bounds of 1 each is refused with
        // the headcount message.
        assertRatioRefused(new int[][] {{0, 20}, {0, 30}, {10, 40}}, "1", "各等级设置的上限比例之和应≥100%。");
        assertRatioRefused(new int[][] {{0, 20}, {60, 70}, {50, 100}}, "1", "各等级设置的下限比例之和应≤100%。");
        assertRatioRefused(new int[][] {{0, 1}, {0, 1}, {0, 1}}, "2", "各等级设置的总名额上限应≤校准组内总人数。");
    }

    @Test
    public void ratioConfigOnSaveCountsALevelNestedInTwoWiderEntriesOnce() {
        // Rewrites the three ratio entries of rule 450 as nested level lists and saves them.
        // Without nesting, the upper bounds below would sum to 20+70+40 = 130 and pass.
        DynamicObject rule = load(450L, "pbs_nordisrule");
        String[] levels = {"[\"A\"]", "[\"A\",\"B\"]", "[\"A\",\"B\",\"C\"]"};
        int i = 0;
        for (DynamicObject entry : rule.getDynamicObjectCollection("orgperfentry").get(0).getDynamicObjectCollection("ratioruleentry")) {
            entry.set("scorelevels", levels[i++]);
        }
        SaveServiceHelper.save(new DynamicObject[] {rule});

        // only A+B+C is left, so its 40% alone is the upper sum
        assertRatioRefused(new int[][] {{0, 20}, {0, 70}, {10, 40}}, "1", "各等级设置的上限比例之和应≥100%。");
    }

    /**
     * Writes each row's bounds into both the ratio fields and the person-count fields, so either
     * divide type reads the same numbers. fail(message) names the case that passed when it should
     * not have.
     */
    private void assertRatioRefused(int[][] bounds, String divideType, String message) {
        DynamicObject group = service.loadCalibGroup(505L);
        group.set("dividetype", divideType);
        int i = 0;
        for (DynamicObject row : group.getDynamicObjectCollection("nordisruleentry")) {
            row.set("numone", bounds[i][0]);
            row.set("numtwo", bounds[i][1]);
            row.set("personcountone", bounds[i][0]);
            row.set("personcounttwo", bounds[i][1]);
            i++;
        }
        try {
            service.validateRatioConfigOnSave(group, false);
            fail(message);
        } catch (KDBizException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void syncTakesTheLatestProcessedRecordOfEachMember() {
        // Sync copies each member's latest processed record. Member 711 gets score 95, level "1"
        // and level set 950, member 714 has no such record so its clop stays null, and for member
        // 713 the latest processed record is 733.
        service.synCalibTaskScoreAndLevel(Collections.singletonList(505L));

        DynamicObject member = load(711L, "epa_calibgroupobj");
        assertEquals(new java.math.BigDecimal("95"), member.getBigDecimal("csop").stripTrailingZeros());
        assertEquals("1", member.getString("clop"));
        assertEquals(950L, member.getLong("csoplevel.id"));
        assertNull(load(714L, "epa_calibgroupobj").getString("clop"));
        assertEquals(733L, service.queryLastTaskProcessedCalibRecord(Collections.singletonList(713L), "calibgroupobj.id", "calibgroupobj.id")
                .get(713L).getLong("id"));
    }

    @Test
    public void distributionColumnComparesPlanAndLastProcessedTask() throws Exception {
        Object column = service.getNorDisColValue(Collections.singletonList(505L)).get(0);

        // The column does not conform. The plan counts are bound × 4 members rounded half up: 20%
        // gives 0.8 → 1, 70% gives 2.8 → 3, 10% gives 0.4 → 0. The real counts come from the last
        // processed task, where A=2 exceeds 1.
        assertEquals("NO", String.valueOf(field(column, "groupConformToEnum")));
        // the last separator loses only "| ", so one space stays at the end
        assertEquals("A≤20%(1) | 0%(0)≤B≤70%(3) | 10%(0)≤C≤100%(4) ", field(column, "planPercent"));
        assertEquals("A=2 | B=1 | C=0 ", field(column, "realPercent"));
        // Level set 950 maps to score system 900.
        assertEquals(Collections.singletonList(900L), service.getScoreSystemOfLevelMap(950L));
    }

    @Test
    public void flowInfoShowsTheCurrentNodeAndTheTasksDone() {
        // For group 505 the flow sits at node 复核 with one of two tasks done, and the current
        // handler is shown as a name followed by the user number in brackets.
        Map<String, String> info = service.queryEvaluatingCurNodeByObjIds(Collections.singletonList(505L)).get(505L);

        assertEquals("复核", info.get("currentnode"));
        assertEquals("1/2", info.get("calibprocess"));
        assertEquals("校准人二(U2002)", info.get("currcalibperson"));
    }
}
