/*
 * General helpers of the indicator import/export: sheet names Excel accepts, column letters to
 * numbers, the value part of "caption # value" header cells, and the form view of an entity whose
 * controls the validators inspect.
 */
package kd.opmc.epa.business.domain.indicator.imp.util;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

/**
 * 导入通用工具
 */
public final class CommonUtil {

    /**
     * Longest sheet name Excel accepts.
     */
    private static final int MAX_SHEET_NAME_LENGTH = 31;

    /**
     * Suffix of the hidden dropdown sheet that goes with each sheet of an import template.
     */
    private static final String DROPDOWN_SHEET_SUFFIX = "DDM";

    /**
     * Template type of import templates, whose sheet names need room for the dropdown suffix.
     */
    private static final String IMPORT_TEMPLATE = "IMPT";

    private CommonUtil() {
    }

    /**
     * A form view of the entity, opened in process, whose controls (one per field under the form
     * root) the validators sort into telephone, email and range fields.
     */
    public static IFormView createEntityFormView(String entityName) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(entityName);
        return new FormView(showParameter);
    }

    /**
     * Turns column letters into the 1-based column number: "A" gives 1, "Z" 26, "AA" 27, "AZ" 52.
     * Text without letters gives 0.
     */
    public static int excelNum2Digit(String letters) {
        int number = 0;
        if (letters == null) {
            return number;
        }
        for (char c : letters.trim().toUpperCase().toCharArray()) {
            if (c < 'A' || c > 'Z') {
                continue;
            }
            number = number * 26 + (c - 'A' + 1);
        }
        return number;
    }

    /**
     * A sheet name Excel accepts: the characters []:*?/\ become "_", leading and trailing
     * apostrophes and spaces go, and the name is cut to 31 characters, or to 28 for import
     * templates so that the dropdown sheet's "DDM" suffix still fits. A blank name becomes "Sheet".
     * Names that are already legal come back unchanged, so sheet names can be matched with the
     * configured area names.
     */
    public static String getLegalSheetName(String name, String tmpltype) {
        String legal = name == null ? "" : name.replaceAll("[\\[\\]:*?/\\\\]", "_");
        legal = legal.replaceAll("^['\\s]+|['\\s]+$", "");
        if (legal.isEmpty()) {
            legal = "Sheet";
        }
        int maxLength = IMPORT_TEMPLATE.equalsIgnoreCase(tmpltype) ? MAX_SHEET_NAME_LENGTH - DROPDOWN_SHEET_SUFFIX.length() : MAX_SHEET_NAME_LENGTH;
        return legal.length() > maxLength ? legal.substring(0, maxLength) : legal;
    }

    /**
     * The value of a header cell written as "caption # value", i.e. the trimmed text after the last
     * "#" ("Indicators # epa_genareaindicator" gives "epa_genareaindicator"); text without "#" is
     * returned trimmed. For a whole row (column index to text) the first non-blank cell is used.
     * Null gives "".
     */
    public static String getSplitValue(Object value) {
        String text = null;
        if (value instanceof Map) {
            for (Object cell : new TreeMap<>((Map<?, ?>) value).values()) {
                if (cell != null && !cell.toString().trim().isEmpty()) {
                    text = cell.toString();
                    break;
                }
            }
        } else if (value != null) {
            text = value.toString();
        }
        if (text == null) {
            return "";
        }
        int hash = text.lastIndexOf('#');
        return (hash < 0 ? text : text.substring(hash + 1)).trim();
    }
}
