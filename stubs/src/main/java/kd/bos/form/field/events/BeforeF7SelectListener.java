/* Stand-in for the platform's listener that is told before a base-data lookup (F7) opens. */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent event);
}
