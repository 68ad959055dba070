/*
 * Tests NumberValidateUtils on indicator forms: the check on a single field change, the check over
 * all fields before an operation, the check of an entry row's actual value, and the exemption
 * hook. Only a quantitative indicator (evaltype "20") is checked; a qualitative one ("10") passes
 * untouched. A failed check clears or restores the value and reports through the view's error or
 * tip notifications.
 */
package kd.opmc.epa.business.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.TaskHost;

public class NumberValidateUtilsTest {

    /**
     * These are the fields the checks cover; a field outside the set is never validated.
     */
    private static final Set<String> FIELDS = new HashSet<>(Arrays.asList("qualitytarget", "qualitydare", "qualitybase"));

    private static FormView view(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return new FormView(parameter);
    }

    /**
     * Sets the type before the value, so a check triggered on the value already sees the indicator
     * type.
     */
    private static FormView indicatorForm(String evalType, String target) {
        FormView view = view("epa_genareaind_assign");
        view.getModel().setValue("evaltype", evalType);
        view.getModel().setValue("qualitytarget", target);
        return view;
    }

    /** On a change, a non-number in a checked field of a quantitative indicator is cleared and reported. */
    @Test
    public void validateClearsANonNumber() {
        FormView view = indicatorForm("20", "abc");
        NumberValidateUtils.validate("qualitytarget", view, FIELDS);
        assertNull(view.getModel().getValue("qualitytarget"));
        assertEquals(Collections.singletonList("只允许输入数字"), view.getErrorNotifications());

        // Accepted forms are an optional minus sign, an integer without a leading zero (0 itself
        // is fine) and an optional fraction with digits on both sides of the point.
        for (String number : new String[] {"12", "-0.5", "0", "1.0"}) {
            FormView ok = indicatorForm("20", number);
            NumberValidateUtils.validate("qualitytarget", ok, FIELDS);
            assertEquals(number, ok.getModel().getValue("qualitytarget"));
            assertTrue(ok.getErrorNotifications().isEmpty());
        }
        // Rejected forms are a leading zero, a point with no digits after or before it, a plus
        // sign and an exponent.
        for (String notNumber : new String[] {"012", "1.", ".5", "+1", "1e3"}) {
            FormView bad = indicatorForm("20", notNumber);
            NumberValidateUtils.validate("qualitytarget", bad, FIELDS);
            // The rejected text is passed as the assertion message, so a failure names the case.
            assertNull(notNumber, bad.getModel().getValue("qualitytarget"));
        }
        // qualitative indicator: not checked
        FormView qualitative = indicatorForm("10", "abc");
        NumberValidateUtils.validate("qualitytarget", qualitative, FIELDS);
        assertEquals("abc", qualitative.getModel().getValue("qualitytarget"));
    }

    /** Before an operation every checked field must be empty or a number; the failing ones are named. */
    @Test
    public void opValidateNamesTheFailingFields() {
        FormView view = indicatorForm("20", "x");
        // "1.5" is a number and an empty value is allowed, so only the target "x" fails and only
        // its label ("目标值") is named.
        view.getModel().setValue("qualitydare", "1.5");
        view.getModel().setValue("qualitybase", "");
        assertFalse(NumberValidateUtils.opValidate(view, FIELDS));
        assertEquals(Collections.singletonList("[目标值]只能输入数字"), view.getErrorNotifications());

        assertTrue(NumberValidateUtils.opValidate(indicatorForm("20", "3"), FIELDS));
        // A qualitative indicator passes even with a non-number.
        assertTrue(NumberValidateUtils.opValidate(indicatorForm("10", "x"), FIELDS));
    }

    /** The actual value of a row is checked by the row's own indicator; a non-number restores the old value. */
    @Test
    public void opValidateEntryQualityResRestoresTheOldValue() {
        // Indicator 51 is quantitative and 52 is qualitative, so only row 0 below is checked.
        TaskHost.loadDataText("{\"epa_objgenareaind\": [{\"id\": 51, \"indctrname\": \"销售额\", \"evaltype\": \"20\"},"
            + " {\"id\": 52, \"indctrname\": \"满意度\", \"evaltype\": \"10\"}]}");
        FormView view = view("epa_genarearecord");
        for (long indicator : new long[] {51L, 52L}) {
            DynamicObject row = view.getModel().getEntryEntity("entryentity").addNew();
            row.set("indicator", BusinessDataServiceHelper.loadSingle(indicator, "epa_objgenareaind"));
            row.set("qualityres", "abc");
        }

        // Row 0 changes from "10" to "abc". The check fails, puts "10" back and adds a tip naming
        // indicator 51 ("销售额").
        assertFalse(NumberValidateUtils.opValidateEntryQualityRes(view, new ChangeData(0, "10", "abc")));
        assertEquals("10", view.getModel().getEntryEntity("entryentity").get(0).getString("qualityres"));
        assertEquals(Collections.singletonList("指标“销售额”的“实际完成值”：须输入数字。"), view.getTipNotifications());

        // a change marked in the page cache is undone without a second tip
        view.getPageCache().put("qualityres0xyz", "true");
        assertFalse(NumberValidateUtils.opValidateEntryQualityRes(view, new ChangeData(0, "11", "xyz")));
        assertEquals("11", view.getModel().getEntryEntity("entryentity").get(0).getString("qualityres"));
        assertNull(view.getPageCache().get("qualityres0xyz"));
        // The tip count stays 1: the marked change is undone silently and its cache mark is
        // removed.
        assertEquals(1, view.getTipNotifications().size());

        // A valid number, a qualitative row and an empty value all pass.
        assertTrue(NumberValidateUtils.opValidateEntryQualityRes(view, new ChangeData(0, "11", "12.5")));
        assertTrue(NumberValidateUtils.opValidateEntryQualityRes(view, new ChangeData(1, "", "abc")));
        assertTrue(NumberValidateUtils.opValidateEntryQualityRes(view, new ChangeData(0, "11", "")));
    }

    /** With no exemption from the extension point every field stays checked. */
    @Test
    public void removeNotValidateFieldKeepsAllByDefault() {
        String[] fields = {"qualitytarget", "qualityres"};
        // Only the contents are compared, not whether the same array comes back.
        assertArrayEquals(fields, NumberValidateUtils.removeNotValidateField(fields));
        Set<String> set = new HashSet<>(FIELDS);
        // The set form changes the passed set in place; with no exemptions it keeps all three
        // fields.
        NumberValidateUtils.removeNotValidateField(set);
        assertEquals(FIELDS, set);
    }
}
