/*
 * Stand-in for the platform's base class of form plug-ins. A form view hands the plug-in itself
 * (setView) and then its events: registerListener once, beforeDoOperation and afterDoOperation
 * around each operation. The base class only traces the events it gets; plug-ins override them.
 */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AbstractFormPlugin {
    private static final Log LOG = LogFactory.getLog(AbstractFormPlugin.class);
    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public void registerListener(EventObject e) {
        LOG.debug("{} registers its listeners on form {}", getClass().getName(), view.getFormShowParameter().getFormId());
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        LOG.debug("{} before operation {}", getClass().getName(), args.getSource());
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        LOG.debug("{} after operation {}", getClass().getName(), args.getSource());
    }
}
