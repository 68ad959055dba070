/*
 * Part of the platform stand-in: the in-process form view that drives form plug-ins and the
 * services that take an IFormView. A view is opened with a show parameter; its data model holds
 * a new record of the entity named by the parameter's form id (metadata/<formId>.json), and its
 * controls are one control per field of that entity (a BasedataEdit for reference fields) under
 * a FormRoot keyed by the form id. It keeps a page cache, the view that opened it, what it handed
 * back to that view, the notifications it showed and whether it was closed.
 *
 *   FormView view = new FormView(showParameter, parentView);
 *   view.addPlugin(plugin);                      // plug-in gets the view and registerListener
 *   view.getModel().setValue("assessform", 42L);
 *   view.<BasedataEdit>getControl("assessform").fireBeforeF7Select();
 *   view.invokeOperation("save");                // before/after operation events around it
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormView implements IFormView {
    private final FormShowParameter formShowParameter;
    private final IFormView parentView;
    private final DataModel model;
    private final PageCache pageCache = new PageCache();
    private final FormRoot rootControl;
    private final Map<String, Control> controls = new HashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final List<String> errorNotifications = new ArrayList<>();
    private final List<String> tipNotifications = new ArrayList<>();
    private Object returnData;
    private boolean closed;

    public FormView(FormShowParameter formShowParameter) {
        this(formShowParameter, null);
    }

    public FormView(FormShowParameter formShowParameter, IFormView parentView) {
        this.formShowParameter = formShowParameter;
        this.parentView = parentView;
        MainEntityType type = EntityMetadataCache.getDataEntityType(formShowParameter.getFormId());
        this.model = new DataModel(new DynamicObject(type));
        List<Control> items = new ArrayList<>();
        for (IDataEntityProperty field : type.getAllFields().values()) {
            Control control = field instanceof IBasedataField
                    ? new BasedataEdit(field.getName(), ((IBasedataField) field).getBaseEntityId())
                    : new Control(field.getName());
            items.add(control);
            controls.put(field.getName(), control);
        }
        this.rootControl = new FormRoot(formShowParameter.getFormId(), items);
        controls.put(rootControl.getKey(), rootControl);
    }

    /** Attaches a plug-in: it gets this view, then its registerListener event. */
    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
        plugin.registerListener(new EventObject(this));
    }

    /**
     * Runs an operation on the model's record: the plug-ins' beforeDoOperation first (any of them
     * may cancel it, and then nothing runs), then the operation, then their afterDoOperation.
     */
    public OperationResult invokeOperation(String operateKey) {
        AbstractOperate operate = new AbstractOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            cancelled.setMessage("operation " + operateKey + " was cancelled");
            return cancelled;
        }
        OperationResult result = operate.invokeOperation(model.getDataEntity());
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDoOperation(after);
        }
        return result;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public Control getRootControl() {
        return rootControl;
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void close() {
        this.closed = true;
    }

    @Override
    public void showErrorNotification(String message) {
        errorNotifications.add(message);
    }

    @Override
    public void showTipNotification(String message) {
        tipNotifications.add(message);
    }

    /** What this view handed back to its parent, or null. */
    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public List<String> getErrorNotifications() {
        return Collections.unmodifiableList(errorNotifications);
    }

    public List<String> getTipNotifications() {
        return Collections.unmodifiableList(tipNotifications);
    }

    /** The data model: one record of the form's entity. */
    private static final class DataModel implements IDataModel {
        private final DynamicObject dataEntity;

        DataModel(DynamicObject dataEntity) {
            this.dataEntity = dataEntity;
        }

        @Override
        public DynamicObject getDataEntity() {
            return dataEntity;
        }

        @Override
        public Object getValue(String name) {
            return dataEntity.get(name);
        }

        @Override
        public void setValue(String name, Object value) {
            dataEntity.set(name, value);
        }

        @Override
        public void setValue(String name, Object value, int rowIndex) {
            for (IDataEntityProperty p : dataEntity.getDynamicObjectType().getProperties()) {
                if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(name) != null) {
                    dataEntity.getDynamicObjectCollection(p.getName()).get(rowIndex).set(name, value);
                    return;
                }
            }
            throw new KDException("no entry of " + dataEntity.getDynamicObjectType().getName() + " holds field " + name);
        }

        @Override
        public DynamicObjectCollection getEntryEntity(String entryName) {
            return dataEntity.getDynamicObjectCollection(entryName);
        }

        @Override
        public IDataEntityProperty getProperty(String name) {
            return ((MainEntityType) dataEntity.getDynamicObjectType()).getAllFields().get(name);
        }
    }

    /** The page cache: a map of strings. */
    private static final class PageCache implements IPageCache {
        private final Map<String, String> values = new LinkedHashMap<>();

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            values.put(key, value);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    }
}
