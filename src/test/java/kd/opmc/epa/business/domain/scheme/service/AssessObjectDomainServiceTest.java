/*
 * Runs AssessObjectDomainService against records reloaded from scheme-setup.json before each test.
 * It joins performance files to scheme 60 as assess objects, then deletes them in three ways: by
 * org, keeping only given orgs, and by a perf file list. Each result is checked by reading the
 * stored records back. Most checks compare the sorted perf file ids that scheme 60 holds after
 * each call.
 */
package kd.opmc.epa.business.domain.scheme.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.DataStore;
import standin.TaskHost;

public class AssessObjectDomainServiceTest {

    private final AssessObjectDomainService service = new AssessObjectDomainService();

    @Before
    public void load() throws Exception {
        TaskHost.loadData(Paths.get(getClass().getResource("/data/scheme-setup.json").toURI()));
    }

    /**
     * Sorting makes the list independent of the store's load order, so assertions can compare
     * against a fixed ascending list such as [3101, 3102, 3103].
     */
    private static List<Long> perfilesOfScheme60() {
        return Arrays.stream(DataStore.get().load("epa_assessobject", new QFilter[] {new QFilter("scheme", "=", 60L)}, null, -1))
            .map(o -> o.getLong("perfile.id")).sorted().collect(Collectors.toList());
    }

    /** New files join with the scheme's default group and cycle; a joined file only gets its missing start cycle. */
    @Test
    public void saveJoinSchemeAssessObject() {
        // Three ids go in but only two objects come back: 9999 yields nothing. The already-joined
        // object 95 is first and the new object for 3101 second.
        DynamicObject[] result = service.saveJoinSchemeAssessObject(Arrays.asList(3101L, 3103L, 9999L), 60L);

        assertEquals(2, result.length);
        assertEquals(95L, result[0].getLong("id"));
        DynamicObject joined = BusinessDataServiceHelper.loadSingle(result[1].getLong("id"), "epa_assessobject");
        assertEquals(3101L, joined.getLong("perfile.id"));
        // Group 80 is the scheme's default group, so a new object takes it along with the scheme's
        // cycle range 2024Y to 2025Q4.
        assertEquals(80L, joined.getLong("assgroup.id"));
        assertEquals("2024Y", joined.getString("startcycle"));
        assertEquals("2025Q4", joined.getString("endcycle"));
        assertEquals(3001L, joined.getLong("person.id"));
        assertEquals(4001L, joined.getLong("empposorgrel.id"));
        assertEquals("10", joined.getString("datasource"));
        // Object 95 was already joined: it keeps its own group 81 and only gains the start cycle
        // it lacked.
        DynamicObject existing = BusinessDataServiceHelper.loadSingle(95L, "epa_assessobject");
        assertEquals("2024Y", existing.getString("startcycle"));
        assertEquals(81L, existing.getLong("assgroup.id"));
        assertEquals(Arrays.asList(3101L, 3102L, 3103L), perfilesOfScheme60());

        // a scheme without an end year gives an empty end cycle; an unknown scheme gives null
        DynamicObject other = service.saveJoinSchemeAssessObject(Collections.singletonList(3101L), 61L)[0];
        // The object is created, but scheme 61 has no end year, so its end cycle is stored as an
        // empty string rather than null.
        assertEquals("", BusinessDataServiceHelper.loadSingle(other.getLong("id"), "epa_assessobject").getString("endcycle"));
        // An unknown scheme gives null, not an empty array.
        assertNull(service.saveJoinSchemeAssessObject(Collections.singletonList(3101L), 999L));
    }

    /** Objects under the orgs go, those marked with their sub-orgs included; the inverse keeps only them. */
    @Test
    public void deleteByOrg() {
        // Rejoins 3101 so all three files (3101, 3102, 3103) sit in scheme 60 before the deletes.
        service.saveJoinSchemeAssessObject(Collections.singletonList(3101L), 60L);

        // The map is org id to "include sub-orgs". With false, only objects directly under 201 go,
        // which removes 3103 but not 3101.
        service.deleteAssObjByOrgNSchemeId(60L, Collections.singletonMap(201L, false));
        assertEquals(Arrays.asList(3101L, 3102L), perfilesOfScheme60());
        // Org 200 with sub-orgs removes 3101 as well, leaving only 3102.
        service.deleteAssObjByOrgNSchemeId(60L, Collections.singletonMap(200L, true));
        assertEquals(Collections.singletonList(3102L), perfilesOfScheme60());

        service.saveJoinSchemeAssessObject(Arrays.asList(3101L, 3103L), 60L);
        // The inverse call keeps only objects under 201 and its sub-orgs, so 3102 goes. Since 3101
        // survives here but was missed at the false-flag call, it sits in a sub-org of 201.
        service.deleteOrgLowerAssObjByOrgNSchemeId(60L, Collections.singletonMap(201L, true));
        assertEquals(Arrays.asList(3101L, 3103L), perfilesOfScheme60());
        // Deletes by perf file id within the scheme only; 3101 stays.
        service.deleteAssessObjectByPerfFileIdList(60L, Collections.singletonList(3103L));
        assertEquals(Collections.singletonList(3101L), perfilesOfScheme60());
    }
}
