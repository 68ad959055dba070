/*
 * Runs ActivityOrgUpdateTask with no parameters. Each activity should take the org and admin org
 * of its scheme, with the admin org cleared when the scheme has none. Execute schemes are checked
 * to stay as loaded.
 */
package kd.opmc.epa.business.task;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.TaskHost;

public class ActivityOrgUpdateTaskTest {

    @Test
    public void everyActivityTakesTheOrgsOfItsScheme() throws Exception {
        // The path resolves against the working directory, unlike the classpath resources other
        // tests use, so this test must run from the project root.
        TaskHost.loadData(Paths.get("src/test/resources/data/g10-scheme-orgs.json"));

        TaskHost.run(ActivityOrgUpdateTask.class.getName(), Collections.emptyMap());

        DynamicObject first = BusinessDataServiceHelper.loadSingle(30L, "epa_activity");
        assertEquals(100L, first.getLong("org.id"));
        assertEquals(200L, first.getLong("adminorg.id"));
        // The name stays "A"; only the org fields are expected to change.
        assertEquals("A", first.getString("name"));
        // the scheme has no admin org: the activity's is cleared
        DynamicObject second = BusinessDataServiceHelper.loadSingle(31L, "epa_activity");
        assertEquals(101L, second.getLong("org.id"));
        // A cleared reference reads back as id 0.
        assertEquals(0L, second.getLong("adminorg.id"));
        // execute schemes are another task's
        assertEquals(102L, BusinessDataServiceHelper.loadSingle(20L, "epa_executescheme").getLong("org.id"));
    }
}
