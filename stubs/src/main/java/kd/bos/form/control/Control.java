/* Stand-in for the platform's form control: one element of a form, known by its key (a field's key for field controls). */
package kd.bos.form.control;

public class Control {
    private final String key;

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
