package kd.opmc.epa.business.application.service.scheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.TaskHost;

public class ExecuteSchemeApplicationServiceTest {

    private final ExecuteSchemeApplicationService service = new ExecuteSchemeApplicationService();

    @Before
    public void load() throws Exception {
        TaskHost.loadData(Paths.get(getClass().getResource("/data/assess-scheme.json").toURI()));
    }

    private static List<Long> ids(DynamicObject[] objects) {
        return Arrays.stream(objects).map(o -> o.getLong("id")).sorted().collect(Collectors.toList());
    }

    /** Execute schemes of a scheme, narrowed by a text in their name or number. */
    @Test
    public void queriesOfTheExecuteSchemesOfAScheme() {
        assertEquals(Arrays.asList(20L, 21L), ids(service.queryListBySchemeId(60L)));
        assertEquals(Collections.singletonList(21L), ids(service.queryListBySchemeId(60L, "季度")));
        assertEquals(Collections.singletonList(20L), ids(service.queryListBySchemeId(60L, "E20")));
        assertEquals(Arrays.asList(20L, 21L), ids(service.queryListBySchemeId(60L, "")));
        assertEquals(22L, service.queryBySchemeId(61L).getLong("id"));
        assertNull(service.queryBySchemeId(999L));
        QFilter[] ofScheme60 = {new QFilter("scheme", "=", 60L)};
        assertEquals(70L, service.queryScopeList(ofScheme60)[0].getLong("assessscope.id"));
        assertEquals(2, service.count(ofScheme60));
        assertEquals("E21", service.query("id,number", ofScheme60, "number desc")[0].getString("number"));
        assertEquals("一季度执行", service.queryOne("name", 21L).getString("name"));
    }

    /** New execute schemes are saved in one call; deleting by id or filter removes just those. */
    @Test
    public void saveAndDeleteExecuteSchemes() {
        DynamicObjectCollection schemes = new DynamicObjectCollection();
        for (String number : new String[] {"E23", "E24"}) {
            DynamicObject scheme = service.generateEmpty();
            scheme.set("number", number);
            scheme.set("scheme", BusinessDataServiceHelper.loadSingle(61L, "epa_scheme"));
            schemes.add(scheme);
        }
        service.batchSave(schemes);
        assertEquals(3, service.count(new QFilter[] {new QFilter("scheme", "=", 61L)}));

        service.deleteById(22L);
        service.deleteByFilter(new QFilter[] {new QFilter("number", "=", "E23")});
        assertEquals(Collections.singletonList("E24"), Arrays.stream(service.queryListBySchemeId(61L))
            .map(o -> o.getString("number")).collect(Collectors.toList()));
        assertEquals(2, service.count(new QFilter[] {new QFilter("scheme", "=", 60L)}));
    }

    /** The execute scheme's cycle type against the scheme's, or its first period's for a periodic scheme. */
    @Test
    public void isSameTopCycleType() {
        // scheme 60 is periodic: its first period is quarterly
        assertTrue(service.isSameTopCycleType(60L, 21L));
        assertFalse(service.isSameTopCycleType(60L, 20L));
        // scheme 61 is not: its own cycle type is quarterly
        assertTrue(service.isSameTopCycleType(61L, 22L));
        assertFalse(service.isSameTopCycleType(61L, 20L));
    }

    /** The form of the execute scheme; an unknown execute scheme fails. */
    @Test
    public void queryAssessForm() {
        assertEquals("1", service.queryAssessForm(20L).getString("scorecalcway"));
        try {
            service.queryAssessForm(999L);
            throw new AssertionError("an unknown execute scheme has no form");
        } catch (NullPointerException expected) {
            // the first commit reads the form id of the missing scheme
        }
    }
}
