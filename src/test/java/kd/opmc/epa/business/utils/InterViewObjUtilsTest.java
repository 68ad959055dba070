/*
 * Tests the interview permission checks and the pre-creation of an object's interview process on
 * the data in g9-interview.json. The file path is relative, so the tests must run from the project
 * root. Each failed permission check appends one error notification to the given view, and the
 * test checks them in call order.
 */
package kd.opmc.epa.business.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.TaskHost;

public class InterViewObjUtilsTest {

    @Before
    public void load() throws Exception {
        TaskHost.loadData(Paths.get("src/test/resources/data/g9-interview.json"));
    }

    private static FormView view() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("epa_interactconf");
        return new FormView(parameter);
    }

    @Test
    public void permissionChecksPassOnAGrantAndOtherwiseTellTheUser() {
        // Sets user 1001 as the current user and grants it only the one permission item on
        // epa_interactconf, so the query check passes and the start check and the activity query
        // check both fail.
        TaskHost.loadDataText("{\"_context\": {\"userId\": 1001}, \"perm_grant\": ["
                + "{\"id\": 1, \"user\": 1001, \"entity\": \"epa_interactconf\", \"app\": \"24E05ECYZ6K0\", \"permitem\": \"47150e89000000ac\", \"org\": 1}]}");

        FormView granted = view();
        assertTrue(InterViewObjUtils.checkInterViewQueryPermission(granted));
        // A passing check leaves the view without notifications.
        assertTrue(granted.getErrorNotifications().isEmpty());

        FormView denied = view();
        assertFalse(InterViewObjUtils.checkInterViewStartPermission(denied));
        assertFalse(InterViewObjUtils.checkActivityQueryPermission(denied));
        // List equality is ordered, so the start message must come before the activity query
        // message, matching the call order.
        assertEquals(java.util.Arrays.asList("无“面谈活动”的“启动”权限，请联系管理员。", "无“考核活动”的“查询”权限，请联系管理员。"),
                denied.getErrorNotifications());
    }

    @Test
    public void preCreatingReplacesTheObjectsInterviewFlow() {
        DynamicObject interObj = BusinessDataServiceHelper.loadSingle(804L, "epa_interobj");

        // Object 804 already had process 900. The call deletes it and creates a new one whose
        // flowv is the given 730, whose activity is 700, and whose workflow type is "3".
        Map<Long, Long> procs = InterViewObjUtils.preCreateProcessInstance(new DynamicObject[] {interObj}, 730L);

        assertEquals(Collections.singleton(804L), procs.keySet());
        long newProc = procs.get(804L);
        assertTrue(newProc != 900L);
        assertTrue(BusinessDataServiceHelper.loadSingle(900L, "pbs_flowruproc") == null);
        DynamicObject proc = BusinessDataServiceHelper.loadSingle(newProc, "pbs_flowruproc");
        assertEquals("3", proc.getString("workflowtype"));
        assertEquals(700L, proc.getLong("activity"));
        assertEquals(730L, proc.getLong("flowv"));
    }
}
