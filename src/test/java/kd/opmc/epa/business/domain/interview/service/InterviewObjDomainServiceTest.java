/*
 * Tests InterviewObjDomainService.endEvaObjInterview, which takes interview object ids and an
 * activity id and returns an EndInterResultBo with task, success and fail counts and a message.
 * The fixture is loaded from inline JSON. Afterwards, stored statuses of the interview objects and
 * the flow instance show which interviews ended and that the running flow was stopped.
 */
package kd.opmc.epa.business.domain.interview.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.business.domain.interview.entity.EndInterResultBo;
import standin.TaskHost;

public class InterviewObjDomainServiceTest {

    /**
     * Three performance files, activities 700 and 701, flow 900 at status 20 and flow 901 at
     * status 10, and four interview objects: only 801 is in activity 700 with status 20 and flow
     * 900; 802 and 803 are at status 10 (803 without a flow), and 804 is at status 20 but in
     * activity 701.
     */
    private static final String DATA = "{\"_context\": {\"userId\": 1001},"
        + " \"pmd_perffile\": [{\"id\": 3101, \"billno\": \"F001\", \"name\": \"张三\"}, {\"id\": 3102, \"billno\": \"F002\", \"name\": \"李四\"},"
        + "   {\"id\": 3103, \"billno\": \"F003\", \"name\": \"王五\"}],"
        + " \"epa_interactconf\": [{\"id\": 700}, {\"id\": 701}],"
        + " \"pbs_flowruproc\": [{\"id\": 900, \"procstatus\": \"20\"}, {\"id\": 901, \"procstatus\": \"10\"}],"
        + " \"epa_interobj\": ["
        + "   {\"id\": 801, \"interact\": 700, \"perffile\": 3101, \"interstatus\": \"20\", \"interflowins\": 900},"
        + "   {\"id\": 802, \"interact\": 700, \"perffile\": 3102, \"interstatus\": \"10\", \"interflowins\": 901},"
        + "   {\"id\": 803, \"interact\": 700, \"perffile\": 3103, \"interstatus\": \"10\"},"
        + "   {\"id\": 804, \"interact\": 701, \"perffile\": 3103, \"interstatus\": \"20\", \"interflowins\": 900}]}";

    /** Interviews with a running flow end and their flow stops; the others are reported as not interviewing. */
    @Test
    public void endEvaObjInterview() throws Exception {
        TaskHost.loadDataText(DATA);

        EndInterResultBo result = new InterviewObjDomainService().endEvaObjInterview(Arrays.asList(801L, 802L, 803L, 804L), 700L);

        // All four ids count as tasks, but only 801 ends.
        assertEquals(4, result.getTaskCount());
        assertEquals(1, result.getSuccessCount());
        assertEquals(3, result.getFailCount());
        // Lines for 802 and 803 are joined by a newline, each opening with name and bill number;
        // 804 adds to the fail count but not to the message, so the count (3) and the lines (2)
        // differ.
        assertEquals("李四（F002）：面谈对象当前活动状态不是“面谈中”，不支持结束面谈操作。\n"
            + "王五（F003）：面谈对象当前活动状态不是“面谈中”，不支持结束面谈操作。", result.getMessage());
        DynamicObject ended = BusinessDataServiceHelper.loadSingle(801L, "epa_interobj");
        // An ended interview moves to status "40" and gets an end time.
        assertEquals("40", ended.getString("interstatus"));
        assertNotNull(ended.getDate("endtime"));
        assertEquals("10", BusinessDataServiceHelper.loadSingle(802L, "epa_interobj").getString("interstatus"));
        // 804 belongs to another activity
        assertEquals("20", BusinessDataServiceHelper.loadSingle(804L, "epa_interobj").getString("interstatus"));
        // the running flow is stopped
        assertEquals("50", BusinessDataServiceHelper.loadSingle(900L, "pbs_flowruproc").getString("procstatus"));
    }
}
