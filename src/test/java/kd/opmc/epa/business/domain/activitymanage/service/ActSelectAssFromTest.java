/*
 * Opens ActSelectAssFrom as a plugin on an epa_activity form view for user 7 and checks the
 * assess-form lookup and the save. User 7 always has one grant on org 1, and the two tests differ
 * only in whether the grant in MAY_CHANGE_FLOW is added. With that grant, the lookup offers forms
 * 50 and 53 but not form 51, which is bound to activity 100, nor form 52 of org 2. Saving then
 * hands back the chosen form id and closes the view. Without it, the lookup and the save are both
 * cancelled, each raising the same error notification.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.TaskHost;

public class ActSelectAssFromTest {

    /**
     * FORMS leaves the perm_grant array open so that each test can append a grant before closing
     * the text with "]}".
     */
    private static final String FORMS = "\"_context\": {\"userId\": 7},"
            + " \"epa_activity\": [{\"id\": 100, \"name\": \"已有活动\"}],"
            + " \"epa_assessform\": [{\"id\": 50, \"createorg\": 1}, {\"id\": 51, \"createorg\": 1, \"activity\": 100},"
            + "  {\"id\": 52, \"createorg\": 2}, {\"id\": 53}],"
            + " \"perm_grant\": [{\"id\": 1, \"user\": 7, \"entity\": \"epa_activity\", \"permitem\": \"47150e89000000ac\", \"org\": 1}";
    private static final String MAY_CHANGE_FLOW = ", {\"id\": 2, \"user\": 7, \"entity\": \"epa_activity\","
            + " \"permitem\": \"41QGVNN=M9PQ\", \"org\": 1}";

    @Test
    public void formsOfThePermittedOrgsNotYetBoundArePickedAndHandedBack() {
        TaskHost.loadDataText("{" + FORMS + MAY_CHANGE_FLOW + "]}");
        FormView view = openSelection();

        BeforeF7SelectEvent lookup = view.<BasedataEdit>getControl("assessform").fireBeforeF7Select();
        assertFalse(lookup.isCancel());
        // The lookup's custom filters are run against the stored forms, ordered by id, to list
        // exactly the forms it would offer.
        List<Object> offered = Arrays.stream(BusinessDataServiceHelper.load("epa_assessform", "id",
                lookup.getCustomQFilters().toArray(new QFilter[0]), "id")).map(form -> form.getPkValue())
                .collect(Collectors.toList());
        assertEquals(Arrays.asList((Object) 50L, 53L), offered);

        view.getModel().setValue("assessform", 50L);
        assertTrue(view.invokeOperation("save").isSuccess());
        assertEquals(Collections.singletonMap("assessFormId", 50L), view.getReturnData());
        assertTrue(view.isClosed());
    }

    @Test
    public void withoutTheChangeFlowPermissionLookupAndSaveAreCancelled() {
        TaskHost.loadDataText("{" + FORMS + "]}");
        FormView view = openSelection();

        assertTrue(view.<BasedataEdit>getControl("assessform").fireBeforeF7Select().isCancel());
        view.getModel().setValue("assessform", 50L);
        // Even with a form set, the save fails, nothing is handed back and the view stays open.
        assertFalse(view.invokeOperation("save").isSuccess());
        assertNull(view.getReturnData());
        assertFalse(view.isClosed());
        assertEquals(Arrays.asList("无“考核活动”的“修改绩效流程”权限，请联系管理员。", "无“考核活动”的“修改绩效流程”权限，请联系管理员。"),
                view.getErrorNotifications());
    }

    private static FormView openSelection() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("epa_activity");
        FormView view = new FormView(parameter, new FormView(parameter));
        view.addPlugin(new ActSelectAssFrom());
        return view;
    }
}
