/* Stand-in for the platform's container control: a control that holds other controls (panels, the form root). */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Control> items;

    public Container(String key, List<Control> items) {
        super(key);
        this.items = new ArrayList<>(items);
    }

    public List<Control> getItems() {
        return items;
    }
}
