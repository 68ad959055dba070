/*
 * Checks that ExecuteSchemeUpdateTask gives each execute scheme the org and admin org of its
 * scheme. It loads JSON data, runs the task with no parameters, and reads back two execute schemes
 * and one activity.
 */
package kd.opmc.epa.business.task;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.TaskHost;

public class ExecuteSchemeUpdateTaskTest {

    @Test
    public void everyExecuteSchemeTakesTheOrgsOfItsScheme() throws Exception {
        // The path is relative, so it resolves against the working directory and the test must run
        // from the project root.
        TaskHost.loadData(Paths.get("src/test/resources/data/g10-scheme-orgs.json"));

        TaskHost.run(ExecuteSchemeUpdateTask.class.getName(), Collections.emptyMap());

        DynamicObject first = BusinessDataServiceHelper.loadSingle(20L, "epa_executescheme");
        assertEquals(100L, first.getLong("org.id"));
        assertEquals(200L, first.getLong("adminorg.id"));
        // The scheme link itself stays at 60; only the org fields are rewritten.
        assertEquals(60L, first.getLong("scheme.id"));
        DynamicObject second = BusinessDataServiceHelper.loadSingle(21L, "epa_executescheme");
        assertEquals(101L, second.getLong("org.id"));
        // getLong returns 0 for an unset reference, so this asserts that scheme 21 ends with no
        // admin org while its org is still filled.
        assertEquals(0L, second.getLong("adminorg.id"));
        // activities are another task's
        assertEquals(102L, BusinessDataServiceHelper.loadSingle(30L, "epa_activity").getLong("org.id"));
    }
}
