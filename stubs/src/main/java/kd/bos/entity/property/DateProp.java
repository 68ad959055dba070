/* Stand-in for the platform's date field (a date-time field shown without the time). */
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {
    private static final long serialVersionUID = 1L;
}
