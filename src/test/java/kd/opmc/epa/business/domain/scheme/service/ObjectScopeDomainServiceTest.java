/*
 * Checks that ObjectScopeDomainService.generateDefaultData creates, for scheme 61, an enabled
 * default object scope and a default assess group tied to that scope and scheme. Both carry fixed
 * default names and numbers derived from the scheme. Calling it again adds a second scope and a
 * group whose number suffix counts on.
 */
package kd.opmc.epa.business.domain.scheme.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.DataStore;
import standin.TaskHost;

public class ObjectScopeDomainServiceTest {

    /** A default scope and a default group on it, created by the current user; a second call makes a second pair. */
    @Test
    public void generateDefaultData() throws Exception {
        TaskHost.loadData(Paths.get(getClass().getResource("/data/scheme-setup.json").toURI()));
        ObjectScopeDomainService service = new ObjectScopeDomainService();

        service.generateDefaultData(61L);

        DynamicObject[] scopes = service.queryListBySchemeId(61L);
        assertEquals(1, scopes.length);
        DynamicObject scope = scopes[0];
        // The scope number is the scheme-based prefix "1010" with "_S" appended.
        assertEquals("1010_S", scope.getString("number"));
        assertEquals("默认评估对象范围", scope.getString("name"));
        assertEquals("1", scope.getString("enable"));
        // Creator 1001 is the current user from the loaded setup data.
        assertEquals(1001L, scope.getLong("creator.id"));
        DynamicObject[] groups = DataStore.get().load("epa_assessgroup",
            new QFilter[] {new QFilter("objectscope", "=", scope.getLong("id"))}, null, -1);
        assertEquals(1, groups.length);
        assertTrue(groups[0].getBoolean("isdefault"));
        assertEquals(61L, groups[0].getLong("scheme.id"));
        // The group number extends the scope number with a three-digit sequence, starting at 001.
        assertEquals("1010_SG001", groups[0].getString("number"));
        assertEquals("默认考核组", groups[0].getString("name"));

        // A repeat call does not reuse the existing scope; the count goes from 1 to 2.
        service.generateDefaultData(61L);
        assertEquals(2, service.queryCountBySchemeId(61L));
        // Finding any group numbered 1010_SG002 shows the sequence moved to 002. If none exists,
        // indexing [0] throws and the test fails.
        assertEquals("1010_SG002", DataStore.get().load("epa_assessgroup",
            new QFilter[] {new QFilter("scheme", "=", 61L), new QFilter("number", "=", "1010_SG002")}, null, -1)[0].getString("number"));
    }
}
