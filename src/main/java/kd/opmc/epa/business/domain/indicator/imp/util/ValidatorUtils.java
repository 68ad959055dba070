/*
 * Checks and lookups shared by the indicator import validators: whether a cell text is a plain
 * number and how many decimal places it has, and which field controls of an entity's form need the
 * telephone, email and range checks.
 */
package kd.opmc.epa.business.domain.indicator.imp.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

/**
 * 校验工具
 */
public final class ValidatorUtils {

    /**
     * An optional sign, digits and an optional fraction: "12", "-3.5", "+0.25" and "7." pass;
     * "1e3", "1,000", "abc" and "" do not.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("^[+-]?(\\d+(\\.\\d*)?|\\.\\d+)$");

    private static final String START_DATE = "startdate";
    private static final String END_DATE = "enddate";
    private static final String START_TIME = "starttime";
    private static final String END_TIME = "endtime";

    private ValidatorUtils() {
    }

    /**
     * 是否为数字
     */
    public static boolean validateNumber(String value) {
        return value != null && NUMBER_PATTERN.matcher(value.trim()).matches();
    }

    /**
     * Decimal places of a number, without trailing zeros: "12.50" gives 1, "3" and "300" give 0,
     * "1E-7" gives 7. Text that is not a number gives 0.
     */
    public static int validateNumAccuracy(String value) {
        if (value == null || value.trim().isEmpty()) {
            return 0;
        }
        try {
            return Math.max(0, new BigDecimal(value.trim()).stripTrailingZeros().scale());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Sorts the field controls among the given controls (and the controls of nested containers) by
     * the check they need. Field controls are those in fieldApMap (all controls when it is empty);
     * the field key tells the kind: telephone keys ("...phone", "...tel...") and email keys
     * ("...email...") are listed, and a "...startdate" key whose "...enddate" partner is a field
     * too is put into the date ranges as start key to end key (likewise "...starttime" and
     * "...endtime" into the time ranges). marks gets the display mask of every field control that
     * has one (a date pattern such as "yyyy-MM-dd" or a number pattern).
     */
    public static void getControlsFromContains(List<Control> contains, List<String> telephoneControls, List<String> emailControls,
                                               Map<String, String> dateRangeControls, Map<String, String> timeRangeControls,
                                               Map<String, ControlAp<?>> fieldApMap, Map<String, String> marks) {
        List<String> fieldKeys = new ArrayList<>(16);
        collectFieldKeys(contains, fieldApMap, fieldKeys);
        for (String key : fieldKeys) {
            ControlAp<?> controlAp = fieldApMap == null ? null : fieldApMap.get(key);
            if (controlAp != null && controlAp.getMask() != null && !controlAp.getMask().trim().isEmpty()) {
                marks.put(key, controlAp.getMask());
            }
            String lower = key.toLowerCase(Locale.ROOT);
            if (lower.endsWith("phone") || lower.contains("tel")) {
                telephoneControls.add(key);
            } else if (lower.contains("email")) {
                emailControls.add(key);
            } else if (lower.endsWith(START_DATE)) {
                String endKey = partner(key, START_DATE, END_DATE, fieldKeys);
                if (endKey != null) {
                    dateRangeControls.put(key, endKey);
                }
            } else if (lower.endsWith(START_TIME)) {
                String endKey = partner(key, START_TIME, END_TIME, fieldKeys);
                if (endKey != null) {
                    timeRangeControls.put(key, endKey);
                }
            }
        }
    }

    private static void collectFieldKeys(List<Control> controls, Map<String, ControlAp<?>> fieldApMap, List<String> fieldKeys) {
        if (controls == null) {
            return;
        }
        for (Control control : controls) {
            if (control == null) {
                continue;
            }
            if (control instanceof Container) {
                collectFieldKeys(((Container) control).getItems(), fieldApMap, fieldKeys);
                continue;
            }
            String key = control.getKey();
            if (key == null || fieldKeys.contains(key)) {
                continue;
            }
            if (fieldApMap == null || fieldApMap.isEmpty() || fieldApMap.containsKey(key)) {
                fieldKeys.add(key);
            }
        }
    }

    /**
     * The field key with the start suffix replaced by the end suffix, when such a field exists.
     */
    private static String partner(String startKey, String startSuffix, String endSuffix, List<String> fieldKeys) {
        String prefix = startKey.substring(0, startKey.length() - startSuffix.length());
        for (String key : fieldKeys) {
            if (key.equalsIgnoreCase(prefix + endSuffix)) {
                return key;
            }
        }
        return null;
    }
}
