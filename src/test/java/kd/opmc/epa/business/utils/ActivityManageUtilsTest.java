/*
 * Checks ActivityManageUtils on the activity-add-objects data set in two ways. It tests the filter
 * built for choosing objects to add to an activity. It also tests valid, which splits chosen
 * objects into success and failed lists and adds one message line per failure. Before each test,
 * an object of activity 1001 is saved for file 201, so that file counts as already joined.
 */
package kd.opmc.epa.business.utils;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import standin.TaskHost;

public class ActivityManageUtilsTest {

    @Before
    public void load() throws Exception {
        TaskHost.loadData(Paths.get(getClass().getResource("/data/activity-add-objects.json").toURI()));
        // 张三's file (201) has already joined the activity.
        DynamicObject joined = BusinessDataServiceHelper.newDynamicObject("epa_actevalobj");
        joined.set("activity", 1001L);
        joined.set("perffile", 201L);
        joined.set("person", 301L);
        joined.set("assessstaus", "10");
        SaveServiceHelper.save(new DynamicObject[] {joined});
    }

    @Test
    public void theFilterKeepsUnjoinedActiveObjectsOfTheScopeWhoseCyclesCoverThePeriod() {
        List<QFilter> filters = new ArrayList<>();

        // generatorFilter appends its filters to the given list, and the query applies all of them
        // together.
        ActivityManageUtils.generatorFilter(BusinessDataServiceHelper.loadSingle(1001L, "epa_activity"), 10L, filters);

        // 501 joined, 502 outside the scope, 503 stopped, 505 ends in 2023; 506 is open-ended from 2024.
        DynamicObject[] candidates = new AssessObjectApplicationService().queryByFilters(filters.toArray(new QFilter[0]));
        assertEquals(Collections.singletonList(506L),
                Arrays.stream(candidates).map(o -> o.getLong("id")).collect(Collectors.toList()));
    }

    @Test
    public void chosenObjectsAreSplitWithOneMessageLinePerFailure() {
        List<Long> success = new ArrayList<>();
        List<Long> failed = new ArrayList<>();
        StringBuilder message = new StringBuilder();

        // The candidates are passed as Object values, with 1001 as the target activity.
        ActivityManageUtils.valid(success, failed, message, new Object[] {501L, 502L, 503L, 505L, 506L}, 1001L);

        // Failed ids keep their input order. The message has one line per failure in that same
        // order, joined by newlines with none after the last.
        assertEquals(Collections.singletonList(506L), success);
        assertEquals(Arrays.asList(501L, 502L, 503L, 505L), failed);
        assertEquals("张三（P001）：当前列表未找到该数据，或已加入考核活动。\n"
                + "李四（P002）：考核活动中无考核组“管理组”。\n"
                + "王五（P003）：绩效档案已“停止考核”。\n"
                + "孙七（P005）：当前列表未找到该数据，或已加入考核活动。", message.toString());
    }

    @Test
    public void anObjectAssessedInAnotherActivityOfThePeriodFails() {
        // Builds a second activity of the same period, "2024Y", in which file 206's object is
        // already assessed.
        DynamicObject other = BusinessDataServiceHelper.newDynamicObject("epa_activity");
        other.set("id", 1002L);
        other.set("name", "2024年度补充考核");
        other.set("period", "2024Y");
        DynamicObject assessed = BusinessDataServiceHelper.newDynamicObject("epa_actevalobj");
        assessed.set("activity", 1002L);
        assessed.set("perffile", 206L);
        assessed.set("person", 306L);
        assessed.set("assessstaus", "10");
        SaveServiceHelper.save(new DynamicObject[] {other, assessed});
        List<Long> success = new ArrayList<>();
        List<Long> failed = new ArrayList<>();
        StringBuilder message = new StringBuilder();

        // Object 506, accepted in the previous test, now fails because its file is assessed in
        // activity 1002 of the same period, and the message names that activity.
        ActivityManageUtils.valid(success, failed, message, new Object[] {506L}, 1001L);

        assertEquals(Collections.emptyList(), success);
        assertEquals(Collections.singletonList(506L), failed);
        assertEquals("周八（P006）：已在考核活动“2024年度补充考核”参与考核。", message.toString());
    }
}
