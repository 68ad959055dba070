/*
 * Tests IndicatorGroupDomainService: copying an indicator group into another activity, deleting a
 * group, and creating a normal area instance. Data is reloaded before each test.
 * copyIndicatorGroup returns a Tuple: item1 is the new group id, or 0 when nothing was copied;
 * item2.item1 lists groups not copied as maps with a "name"; item2.item2 holds messages. The set
 * of names passed in is used to pick a free name, and the new name is added to it.
 */
package kd.opmc.epa.business.domain.indicator.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.DataStore;
import standin.TaskHost;

public class IndicatorGroupDomainServiceTest {

    private final IndicatorGroupDomainService service = new IndicatorGroupDomainService();

    @Before
    public void load() throws Exception {
        TaskHost.loadData(Paths.get(getClass().getResource("/data/indicator-group-copy.json").toURI()));
    }

    /**
     * The group is copied into the activity under a free name, with an instance per area of the
     * activity's form; areas matched by name get the source indicators, unmatched ones are reported.
     */
    @Test
    public void copyIndicatorGroupIntoAnotherActivity() {
        // The set already holds the source name, so the copy gets the suffix （1）.
        Set<String> names = new HashSet<>(Collections.singleton("销售指标"));

        // Group 600 is copied into activity 101.
        Tuple<Long, Tuple<List<Map<String, Object>>, List<String>>> result =
            service.copyIndicatorGroup(service.queryOne(600L), names, 101L);

        DynamicObject group = BusinessDataServiceHelper.loadSingle(result.item1, "epa_indicatorgroup");
        assertEquals("销售指标（1）", group.getString("name"));
        assertEquals(101L, group.getLong("activity.id"));
        // The chosen name is added to the caller's set.
        assertTrue(names.contains("销售指标（1）"));
        DynamicObject normalRow = group.getDynamicObjectCollection("indareaconfentry").get(0);
        // The area row points at config 261.
        assertEquals(261L, normalRow.getLong("areaconf"));
        long instance = normalRow.getLong("areainstance");
        // The area gets a new instance, not the source's 500.
        assertNotEquals(500L, instance);
        DynamicObject copied = BusinessDataServiceHelper.loadSingle(instance, "epa_genareainstance");
        // The copied instance has area weight 60, the two indicators in source order, 40 as the
        // second weight, and the first row editable.
        assertEquals(0, new BigDecimal("60").compareTo(copied.getBigDecimal("areaweight")));
        assertEquals(Arrays.asList("销售额", "回款"), copied.getDynamicObjectCollection("entryentity").stream()
            .map(row -> row.getString("indctrname")).collect(Collectors.toList()));
        assertEquals(0, new BigDecimal("40").compareTo(copied.getDynamicObjectCollection("entryentity").get(1).getBigDecimal("weight")));
        assertTrue(copied.getDynamicObjectCollection("entryentity").get(0).getBoolean("iseditable"));
        // the attachment area of the target form has no source area of its name
        assertEquals(Collections.singletonList("分组“销售指标”：评估表单区域与当前评估表单区“附加区”的类型不一致，不支持复制。"), result.item2.item2);
        // The group has two area rows even though one area of the target form was reported.
        assertEquals(2, group.getDynamicObjectCollection("indareaconfentry").size());
        // Source instance 500 still has its two indicators, so copying moved none of them.
        assertEquals(2, BusinessDataServiceHelper.loadSingle(500L, "epa_genareainstance").getDynamicObjectCollection("entryentity").size());
    }

    /** A custom area gets a new instance of the target's group with the source's fields and attachments. */
    @Test
    public void copyIndicatorGroupWithACustomArea() {
        // Adds custom area registration 6 with config 290 to forms 210 and 211, and gives group
        // 600 a custom instance 520 with a text value and attachment 7001.
        DataStore.get().loadJson("{\"epa_areareg\": [{\"id\": 6, \"number\": \"epa_customarea\"}],"
            + " \"epa_customareaconf\": [{\"id\": 290, \"areacustname\": \"自定义区\"}],"
            + " \"bos_attachment\": [{\"id\": 7001, \"furl\": \"plan.pdf\"}],"
            + " \"epa_customareag\": [{\"id\": 520, \"customfield1\": \"年度目标\", \"customfield4\": [7001]}],"
            + " \"epa_assessform\": [{\"id\": 210, \"areaconfentry\": [{\"areareg\": 2, \"areaconf\": 260}, {\"areareg\": 6, \"areaconf\": 290}]},"
            + "   {\"id\": 211, \"areaconfentry\": [{\"areareg\": 2, \"areaconf\": 261}, {\"areareg\": 6, \"areaconf\": 290}]}],"
            + " \"epa_indicatorgroup\": [{\"id\": 600, \"indareaconfentry\": [{\"area\": 2, \"areainstance\": 500, \"areaconf\": 260},"
            + "   {\"area\": 6, \"areainstance\": 520, \"areaconf\": 290}]}]}");

        Tuple<Long, Tuple<List<Map<String, Object>>, List<String>>> result =
            service.copyIndicatorGroup(service.queryOne(600L), new HashSet<>(), 101L);

        // The custom area row comes second, in the source's order.
        DynamicObject customRow = BusinessDataServiceHelper.loadSingle(result.item1, "epa_indicatorgroup")
            .getDynamicObjectCollection("indareaconfentry").get(1);
        assertEquals(6L, customRow.getLong("area.id"));
        assertNotEquals(520L, customRow.getLong("areainstance"));
        DynamicObject custom = BusinessDataServiceHelper.loadSingle(customRow.getLong("areainstance"), "epa_customareag");
        assertEquals("年度目标", custom.getString("customfield1"));
        // The copy refers to the same attachment 7001.
        assertEquals(7001L, custom.getDynamicObjectCollection("customfield4").get(0).getLong("fbasedataid_id"));
        // The new custom instance has creator 1001.
        assertEquals(1001L, custom.getLong("creator.id"));
        // Every area was copied, so there are no messages.
        assertTrue(result.item2.item2.isEmpty());
    }

    /** When no area can be copied nothing is kept; a deleted group is reported. */
    @Test
    public void copyIndicatorGroupThatCannotBeCopied() {
        // The instance count is taken first, to show that a failed copy leaves no instances
        // behind.
        int instances = DataStore.get().count("epa_genareainstance", null);
        // the target area's configuration differs (weight 80 against 100)
        Tuple<Long, Tuple<List<Map<String, Object>>, List<String>>> mismatch =
            service.copyIndicatorGroup(service.queryOne(600L), new HashSet<>(), 102L);
        // Nothing is copied into activity 102: item1 is 0 and the group is listed by name in
        // item2.item1.
        assertEquals(0L, mismatch.item1.longValue());
        assertEquals("销售指标", mismatch.item2.item1.get(0).get("name"));
        assertEquals(instances, DataStore.get().count("epa_genareainstance", null));
        // No group record is added either.
        assertEquals(2, DataStore.get().count("epa_indicatorgroup", null));

        Tuple<Long, Tuple<List<Map<String, Object>>, List<String>>> deleted =
            service.copyIndicatorGroup(service.queryOne(699L), new HashSet<>(), 101L);
        assertEquals(0L, deleted.item1.longValue());
        assertEquals(Collections.singletonList("所选分组已被删除，复制失败。"), deleted.item2.item2);
    }

    /** Deleting a group deletes its indicator area instances too. */
    @Test
    public void deleteIndicatorGroup() {
        // Deleting group 601 also removes instance 500 and attachment instance 510, while group
        // 600 stays.
        service.deleteIndicatorGroup(service.queryOne(601L));

        assertNull(BusinessDataServiceHelper.loadSingle(601L, "epa_indicatorgroup"));
        assertNull(BusinessDataServiceHelper.loadSingle(500L, "epa_genareainstance"));
        assertNull(BusinessDataServiceHelper.loadSingle(510L, "epa_attachareains"));
        assertTrue(BusinessDataServiceHelper.loadSingle(600L, "epa_indicatorgroup") != null);
    }

    /** A new normal area instance takes the area score, weight and score system of its configuration. */
    @Test
    public void initIndicatorArea() {
        // Area registration 2 with config 262 gives area weight 80, score system 900, forced type
        // "10" and creator 1001.
        Long id = service.initIndicatorArea(BusinessDataServiceHelper.loadSingle(2L, "epa_areareg"), 262L);

        DynamicObject instance = BusinessDataServiceHelper.loadSingle(id, "epa_genareainstance");
        assertEquals(0, new BigDecimal("80").compareTo(instance.getBigDecimal("areaweight")));
        assertEquals(900L, instance.getLong("scoresystem.id"));
        assertEquals("10", instance.getString("forcedtype"));
        assertEquals(1001L, instance.getLong("creator.id"));
        // A null area registration gives 0 instead of an id.
        assertEquals(0L, service.initIndicatorArea(null, 262L).longValue());
    }
}
