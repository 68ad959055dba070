/*
 * Tests two CalibrationBusinessUtils helpers against the small record set in DATA: an org, a user,
 * an activity, an evaluation object, a performance level, and a flow process with one node and one
 * task. Each test loads DATA first. It then reads records through BusinessDataServiceHelper and
 * checks the group number prefix or the calibration record that the helpers build from them.
 */
package kd.opmc.epa.business.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.TaskHost;

public class CalibrationBusinessUtilsTest {

    /**
     * The ids link the records: activity 100 belongs to org 1 (number O9), object 11 to activity
     * 100, and task 803 to process 800 and node 801, handled by user 2001. generateCalibRecord
     * follows these links, so changing an id here breaks the assertions below.
     */
    private static final String DATA = "{\"bos_org\": [{\"id\": 1, \"number\": \"O9\"}],"
        + " \"bos_user\": [{\"id\": 2001, \"name\": \"校准人\"}],"
        + " \"epa_activity\": [{\"id\": 100, \"number\": \"A01\", \"org\": 1}],"
        + " \"epa_actevalobj\": [{\"id\": 11, \"activity\": 100}],"
        + " \"pbs_perflevel\": [{\"id\": 950, \"name\": \"三级\"}],"
        + " \"pbs_flowruproc\": [{\"id\": 800}], \"pbs_flowrunode\": [{\"id\": 801, \"flowruproc\": 800}],"
        + " \"pbs_flowrutask\": [{\"id\": 803, \"flowruproc\": 800, \"flowrunode\": 801, \"handler\": 2001}]}";

    /** The group number prefix joins the activity number and its org number. */
    @Test
    public void getPreFixNumOfGroup() {
        TaskHost.loadDataText(DATA);
        // Activity number "A01" comes first and the number "O9" of its org 1 second, with no
        // separator, giving "A01O9".
        assertEquals("A01O9", CalibrationBusinessUtils.getPreFixNumOfGroup(BusinessDataServiceHelper.loadSingle(100L, "epa_activity")));
    }

    /** A calibration record from a result row and its task; a missing score becomes 0 flagged as empty. */
    @Test
    public void generateCalibRecord() {
        TaskHost.loadDataText(DATA);
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("epa_calibrecord");
        row.set("actevalobj", BusinessDataServiceHelper.loadSingle(11L, "epa_actevalobj"));
        row.set("csop", new BigDecimal("88"));
        row.set("csoplevel", BusinessDataServiceHelper.loadSingle(950L, "pbs_perflevel"));
        // ocsop and bcsop stay null to exercise the empty-score path, while csop carries a value
        // to exercise the filled path.
        row.set("ocsop", null);
        row.set("bcsop", null);
        row.set("remark", "上调");

        // The third argument is null here, so every value asserted below comes from the row or the
        // task.
        DynamicObject record = CalibrationBusinessUtils.generateCalibRecord(row,
            BusinessDataServiceHelper.loadSingle(803L, "pbs_flowrutask"), null);

        // Handler, process and node are taken from task 803 (2001, 800 and 801 in DATA), not from
        // the row.
        assertEquals(2001L, record.getLong("handler.id"));
        assertEquals(800L, record.getLong("flowruproc.id"));
        assertEquals(801L, record.getLong("flowrunode.id"));
        assertEquals(803L, record.getLong("flowrutask.id"));
        assertEquals(11L, record.getLong("actevalobj.id"));
        // compareTo ignores scale, so 88 and 88.00 both pass where equals would fail.
        assertEquals(0, new BigDecimal("88").compareTo(record.getBigDecimal("csop")));
        assertFalse(record.getBoolean("csopisnull"));
        assertEquals(950L, record.getLong("csoplevel.id"));
        // A null ocsop is stored as 0 and the empty flag is set, so 0 stays distinguishable from a
        // real zero score.
        assertEquals(0, BigDecimal.ZERO.compareTo(record.getBigDecimal("ocsop")));
        assertTrue(record.getBoolean("ocsopisnull"));
        assertTrue(record.getBoolean("bcsopisnull"));
        assertEquals("上调", record.getString("remark"));
    }
}
