/*
 * Stand-in for the HR import/export service's helpers, for the export value of a date-time
 * field: the instant shown in the user's time zone. The stand-in runs in one time zone (the
 * JVM's), where the user's and the server's time coincide, so the value is the same instant.
 */
package kd.hr.hies.common.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.DateTimeProp;

public class HIESUtil {
    private HIESUtil() {
    }

    public static Date tranExptDateTimeProp(Date value, DateTimeProp prop, DynamicObject row) {
        return value == null ? null : new Date(value.getTime());
    }
}
