// Plain stand-in of the host platform: a form view as a plain bean. Its model is one
// DynamicObject; what the code shows (messages, notifications, forms) is recorded in lists.
package host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * Records what a form would display instead of showing it: messages and both notification kinds go
 * into one messages list, and shown forms and operation keys go into their own lists. The model
 * and page cache read and write the public data and pageCache fields directly.
 */
public class View implements IFormView {

    public final DynamicObject data;
    public final FormShowParameter showParameter = new FormShowParameter();
    public final Map<String, String> pageCache = new HashMap<>();
    public final List<String> messages = new ArrayList<>();
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    public final List<String> invokedOperations = new ArrayList<>();
    public IFormView parent;

    public View(DynamicObject data) {
        this.data = data == null ? new DynamicObject() : data;
    }

    @Override
    public IDataModel getModel() {
        return new IDataModel() {
            @Override
            public DynamicObject getDataEntity() {
                return data;
            }

            @Override
            public DynamicObject getDataEntity(boolean includeEntry) {
                return data;
            }

            @Override
            public Object getValue(String name) {
                return data.get(name);
            }

            @Override
            public void setValue(String name, Object value) {
                data.set(name, value);
            }

            @Override
            public void setValue(String name, Object value, int row) {
                DynamicObject entry = entryRow(name, row);
                if (entry == null) {
                    data.set(name, value);
                } else {
                    entry.set(name, value);
                }
            }

            @Override
            public IDataEntityProperty getProperty(String name) {
                return data.getDataEntityType().getProperties().get(name);
            }

            @Override
            public DynamicObjectCollection getEntryEntity(String name) {
                return data.getDynamicObjectCollection(name);
            }
        };
    }

    /** The entry row of the given index whose entry holds the field. */
    private DynamicObject entryRow(String field, int row) {
        for (Object v : data.getValues().values()) {
            if (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).size() > row
                    && ((DynamicObjectCollection) v).get(row).getValues().containsKey(field)) {
                return ((DynamicObjectCollection) v).get(row);
            }
        }
        return null;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showTipNotification(String message) {
        messages.add(message);
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    /**
     * Does nothing here, where the platform refreshes the control on the client.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public kd.bos.entity.operate.result.OperationResult invokeOperation(String operationKey, kd.bos.dataentity.OperateOption option) {
        // Records the key and returns an empty result without running any operation.
        invokedOperations.add(operationKey);
        return new kd.bos.entity.operate.result.OperationResult();
    }
}
