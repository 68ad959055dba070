/*
 * Stand-in for the platform's form view: a form on screen with its data model, page cache, show
 * parameter and controls. It shows notifications, hands data back to the view that opened it and
 * closes. kd.bos.mvc.form.FormView is the in-process implementation.
 */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    /** The control with the given key (a field's key, or the form root's), or null. */
    <T extends Control> T getControl(String key);

    /** The root container of the form's controls. */
    Control getRootControl();

    /** Hands data back to the view that opened this one. */
    void returnDataToParent(Object data);

    void close();

    void showErrorNotification(String message);

    void showTipNotification(String message);
}
