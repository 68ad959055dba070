/*
 * Stand-in for the platform's control appearance in form metadata: how the control of a field
 * shows its value. The stand-in reads it from the field's options in metadata/<entity>.json:
 * "mask" (a date/time pattern such as "yyyy-MM-dd", or a number pattern such as "#,##0.00"),
 * "displayFormat" (a display format string) and "noDisplayScaleZero" (hide trailing zeros).
 * T is the type of control it builds.
 */
package kd.bos.metadata.form;

public class ControlAp<T> {
    private final String key;
    private final String mask;
    private final String displayFormatString;
    private final boolean noDisplayScaleZero;

    public ControlAp(String key, String mask, String displayFormatString, boolean noDisplayScaleZero) {
        this.key = key;
        this.mask = mask;
        this.displayFormatString = displayFormatString;
        this.noDisplayScaleZero = noDisplayScaleZero;
    }

    public String getKey() {
        return key;
    }

    public String getMask() {
        return mask;
    }

    public String getDisplayFormatString() {
        return displayFormatString;
    }

    public boolean isNoDisplayScaleZero() {
        return noDisplayScaleZero;
    }
}
