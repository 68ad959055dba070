/* Stand-in for the platform's form root: the container that holds a form's controls. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class FormRoot extends Control {
    private final List<Control> items;

    public FormRoot(String key, List<Control> items) {
        super(key);
        this.items = new ArrayList<>(items);
    }

    public List<Control> getItems() {
        return items;
    }
}
