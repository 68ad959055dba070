package kd.opmc.epa.business.application.service.scheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.DataStore;
import standin.TaskHost;

public class AssessSchemeApplicationServiceTest {

    private final AssessSchemeApplicationService service = new AssessSchemeApplicationService();

    @Before
    public void load() throws Exception {
        TaskHost.loadData(Paths.get(getClass().getResource("/data/assess-scheme.json").toURI()));
    }

    /** A saved scheme is found again by the look-ups by id, by ids and by filter. */
    @Test
    public void saveAndLookUpSchemes() {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("epa_scheme");
        scheme.set("number", "S62");
        scheme.set("schstatus", "10");
        scheme.set("adminorg", BusinessDataServiceHelper.loadSingle(201L, "haos_adminorghr"));
        DynamicObject period = service.generateEmptyEntryDynamicObject("periodconfentity");
        period.set("pcycletype", BusinessDataServiceHelper.loadSingle(41L, "pbs_cycletype"));
        scheme.getDynamicObjectCollection("periodconfentity").add(period);
        service.save(new DynamicObject[] {scheme});
        long id = scheme.getLong("id");

        assertEquals(201L, service.queryOneById(id).getLong("adminorg.id"));
        assertEquals(new HashSet<>(Arrays.asList(60L, id)), idsOf(service.querySchemeByIds(Arrays.asList(60L, id, 999L))));
        assertEquals(41L, service.queryCycleInfoById(id).getDynamicObjectCollection("periodconfentity").get(0)
            .getLong("pcycletype.id"));
        assertEquals(1, service.queryListBySchemeId(id).length);
        assertEquals("S62", service.queryOne("number", id).getString("number"));
        assertEquals(Collections.singleton(id), idsOf(service.query("id", new QFilter[] {new QFilter("number", "=", "S62")}, "number")));
        assertEquals(Collections.singleton(61L), idsOf(service.getSchemeArrBySchemeIdList(Collections.singletonList(61L))));
        assertEquals(42L, service.querySchemePeriodCycle(Collections.singletonList(60L))[0]
            .getDynamicObjectCollection("periodconfentity").get(0).getLong("pcycletype.id"));
        assertTrue(service.queryOrgEntryById(60L).getBoolean("iscontainlower"));
    }

    private static Set<Long> idsOf(DynamicObject[] objects) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject object : objects) {
            ids.add(object.getLong("id"));
        }
        return ids;
    }

    /** A person's user through the person service; a person without a user gives 0. */
    @Test
    public void getUserIdByPersonInfo() {
        assertEquals(1002L, service.getUserIdByPersonInfo(3001L).longValue());
        assertEquals(0L, service.getUserIdByPersonInfo(3002L).longValue());
    }

    /** The first tip of the operation, filled from the scheme; none gives "". */
    @Test
    public void getTips() {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(60L, "epa_scheme");
        assertEquals("方案S60将被禁用", service.getTips("disable", scheme));
        assertEquals("", service.getTips("delete", scheme));
    }

    /** The org and its sub-orgs in force. */
    @Test
    public void getAllOrgIds() {
        assertEquals(new HashSet<>(Arrays.asList(200L, 201L, 202L)), new HashSet<>(service.getAllOrgIds(200L)));
    }

    /** Evaluation objects of the scheme's activities in the org, with or without its sub-orgs. */
    @Test
    public void queryOrgIsExistEvalObjInAct() {
        // the object of scheme 60 is in 202, a sub-org of 201
        assertTrue(service.queryOrgIsExistEvalObjInAct(60L, 201L, true, true));
        assertTrue(service.queryOrgIsExistEvalObjInAct(60L, 201L, false, true));
        assertFalse(service.queryOrgIsExistEvalObjInAct(60L, 201L, true, false));
        assertTrue(service.queryOrgIsExistEvalObjInAct(60L, 202L, true, false));
        assertFalse(service.queryOrgIsExistEvalObjInAct(60L, 202L, false, true));
        // org 300 has an object, but of another scheme's activity
        assertFalse(service.queryOrgIsExistEvalObjInAct(60L, 300L, true, true));
    }

    /** Scopes, groups, manager assignments and assess objects of the schemes go; the schemes and others stay. */
    @Test
    public void deleteSchemeInfoById() {
        service.deleteSchemeInfoById(Collections.singletonList(60L));

        for (String entity : new String[] {"epa_objectscope", "epa_assessgroup", "epa_assignmanager", "epa_assessobject"}) {
            assertEquals(entity, 0, DataStore.get().count(entity, new QFilter[] {new QFilter("scheme", "=", 60L)}));
            assertEquals(entity, 1, DataStore.get().count(entity, new QFilter[] {new QFilter("scheme", "=", 61L)}));
        }
        assertNotNull(BusinessDataServiceHelper.loadSingle(60L, "epa_scheme"));
    }
}
