/* Stand-in for the platform's form root: the container that holds a form's controls. */
package kd.bos.form.container;

import java.util.List;

import kd.bos.form.control.Control;

public class FormRoot extends Container {

    public FormRoot(String key, List<Control> items) {
        super(key, items);
    }
}
