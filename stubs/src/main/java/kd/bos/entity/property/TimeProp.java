/*
 * Stand-in for the platform's time field: a time of day held as an Integer, the seconds since
 * midnight (e.g. 3725 for 01:02:05), null when new. "HH:mm:ss" or "HH:mm" text and dates convert
 * to their time of day.
 */
package kd.bos.entity.property;

import java.util.Calendar;
import java.util.Date;

public class TimeProp extends DateTimeProp {
    private static final long serialVersionUID = 1L;

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Integer) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof Date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((Date) value);
            return calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        if (text.indexOf(':') < 0) {
            return Integer.valueOf(text);
        }
        String[] parts = text.split(":");
        int seconds = 0;
        for (int i = 0; i < 3; i++) {
            seconds = seconds * 60 + (i < parts.length ? Integer.parseInt(parts[i].trim()) : 0);
        }
        return seconds;
    }
}
