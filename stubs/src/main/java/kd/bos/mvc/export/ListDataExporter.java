/*
 * Stand-in for the platform's list exporter, for its check whether a number is too big for an
 * Excel number cell: Excel keeps 15 significant digits, so a number whose integer part has more
 * than 15 digits would lose digits and is written as text.
 */
package kd.bos.mvc.export;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class ListDataExporter {
    private static final int EXCEL_DIGITS = 15;

    private ListDataExporter() {
    }

    public static boolean isDecimalTooBig(String number) {
        if (number == null || number.trim().isEmpty()) {
            return false;
        }
        BigDecimal value;
        try {
            value = new BigDecimal(number.trim());
        } catch (NumberFormatException e) {
            return false;
        }
        BigDecimal integerPart = value.abs().setScale(0, RoundingMode.DOWN);
        return integerPart.signum() != 0 && integerPart.precision() > EXCEL_DIGITS;
    }
}
