/*
 * Runs PerfFileFieldUpdateTask on perf files. It checks that job, job sequence, family, class,
 * level and grade come from the job relation in force, and that the finish date comes from the
 * entry relation's end or a default. It then checks the flag on the upgrade parameter record. Only
 * files with a depemp are processed; when there are none, the flag keeps its not-upgraded value.
 */
package kd.opmc.epa.business.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.TaskHost;

public class PerfFileFieldUpdateTaskTest {

    /**
     * Id of the epa_upgradeparam record whose isupgrade flag the task writes; the second test
     * inserts a row under the same id.
     */
    private static final long UPGRADE_PARAM_ID = 2147113246103056384L;

    private static DynamicObject file(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "pmd_perffile");
    }

    /**
     * Compares only the day part, formatted in the default time zone, and throws on a field with
     * no date, so it is used only on filled dates.
     */
    private static String day(DynamicObject record, String field) {
        return new SimpleDateFormat("yyyy-MM-dd").format(record.getDate(field));
    }

    @Test
    public void filesGetTheJobOfTheDepempEndDateAndTheirFinishDate() throws Exception {
        TaskHost.loadData(Paths.get("src/test/resources/data/g10-perffile-fields.json"));

        TaskHost.run(PerfFileFieldUpdateTask.class.getName(), Collections.emptyMap());

        // the job relation in force on 2024-06-30, and the entry relation's end
        DynamicObject ann = file(50L);
        // File 50's job fields all come from one relation, so the six ids 44 and 61 through 65
        // must match that same row.
        assertEquals(44L, ann.getLong("job.id"));
        assertEquals(61L, ann.getLong("jobseq.id"));
        assertEquals(62L, ann.getLong("jobfamily"));
        assertEquals(63L, ann.getLong("jobclass"));
        assertEquals(64L, ann.getLong("joblevel.id"));
        assertEquals(65L, ann.getLong("jobgrade"));
        assertEquals("2025-03-31", day(ann, "finishdate"));
        // no job nor entry relation: no job, the default end date
        DynamicObject bob = file(51L);
        // getLong returns 0 for the unset job reference, meaning the task wrote no job for a file
        // without relations.
        assertEquals(0L, bob.getLong("job.id"));
        assertEquals("2999-12-31", day(bob, "finishdate"));
        // no depemp: not a file of this upgrade
        assertNull(file(52L).getDate("finishdate"));

        // The flag turns to "1" here because at least one file was processed.
        assertEquals("1", BusinessDataServiceHelper.loadSingle(UPGRADE_PARAM_ID, "epa_upgradeparam").getString("isupgrade"));
    }

    @Test
    public void withoutFilesTheParameterStaysNotUpgraded() throws Exception {
        // The only file has an employee but no depemp, so the task has no file to upgrade.
        TaskHost.loadDataText("{\"epa_upgradeparam\": [{\"id\": 2147113246103056384, \"isupgrade\": \"0\"}],"
                + " \"hrpi_employee\": [{\"id\": 46}], \"pmd_perffile\": [{\"id\": 52, \"employee\": 46}]}");

        TaskHost.run(PerfFileFieldUpdateTask.class.getName(), Collections.emptyMap());

        // The flag stays "0", showing it is raised only after files were processed.
        assertEquals("0", BusinessDataServiceHelper.loadSingle(UPGRADE_PARAM_ID, "epa_upgradeparam").getString("isupgrade"));
    }
}
