/*
 * Stand-in for the platform's base-data field control: the F7 lookup of a reference field.
 * Opening the lookup (fireBeforeF7Select) builds the list parameter of the referenced entity and
 * hands the before-F7 event to every registered listener, in registration order; a listener may
 * cancel the lookup or add filters to it.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends Control {
    private final String baseEntityId;
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public BasedataEdit(String key, String baseEntityId) {
        super(key);
        this.baseEntityId = baseEntityId;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** Opens the lookup: the returned event tells whether it was cancelled and which filters apply. */
    public BeforeF7SelectEvent fireBeforeF7Select() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(baseEntityId);
        showParameter.setLookUp(true);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, showParameter);
        for (BeforeF7SelectListener listener : beforeF7SelectListeners) {
            listener.beforeF7Select(event);
        }
        return event;
    }
}
