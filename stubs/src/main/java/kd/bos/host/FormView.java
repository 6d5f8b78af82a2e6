// Stand-in of the platform: an open form (or list) page. It passes events to the plug-ins and records what
// the code asks it to show, so that a caller can read it back. A KDBizException thrown from an event is
// shown as an error message, as the platform does.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.PageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.WebOffice;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.component.ApprovalRecord;

public class FormView implements IFormView {
    static final Map<String, FormView> OPEN = new HashMap<>();
    private final String pageId = UUID.randomUUID().toString();
    private final MainEntityType type;
    private final FormShowParameter param;
    private FormModel model;
    final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private int depth;
    private final List<String[]> notifications = new ArrayList<>();
    private final List<String[]> messages = new ArrayList<>();
    private final List<Object[]> confirms = new ArrayList<>();
    private final List<String> openedUrls = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private final Map<String, Boolean> mustInput = new HashMap<>();
    private final List<String> updated = new ArrayList<>();
    private final List<String> operations = new ArrayList<>();

    public FormView(MainEntityType type, FormShowParameter param, DynamicObject data) {
        this.type = type;
        this.param = param;
        this.model = data == null ? null : new FormModel(this, type, data);
        OPEN.put(pageId, this);
    }

    /** Passes an event to every plug-in; false when a business error stopped it. */
    public boolean fire(Consumer<AbstractFormPlugin> event) {
        return fireTo(new ArrayList<>(plugins), AbstractFormPlugin.class, event);
    }

    /** Passes an event to the listeners of one kind; false when a business error stopped it. */
    public <T> boolean fireTo(List<?> listeners, Class<T> kind, Consumer<T> event) {
        depth++;
        try {
            for (Object listener : listeners) {
                if (kind.isInstance(listener)) {
                    event.accept(kind.cast(listener));
                }
            }
            return true;
        } catch (KDBizException e) {
            if (depth > 1) {
                throw e;
            }
            messages.add(new String[]{"error", e.getMessage()});
            return false;
        } finally {
            depth--;
        }
    }

    /** Opens the F7 list of a reference field; null when a plug-in cancelled it (row -1: the current row). */
    public ListShowParameter openF7(String key, int row) {
        BasedataEdit edit = getControl(key);
        IDataEntityProperty prop = model.getProperty(key);
        String entry = model.entryOf(key);
        if (entry != null && row >= 0) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        ListShowParameter list = new ListShowParameter();
        list.setFormId(((BasedataProp) prop).getBaseEntityId());
        list.setBillFormId(list.getFormId());
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, prop,
                entry == null ? 0 : model.getEntryCurrentRowIndex(entry), list);
        if (!fireTo(edit.getListeners("f7"), BeforeF7SelectListener.class, l -> l.beforeF7Select(event)) || event.isCancel()) {
            return null;
        }
        shownForms.add(list);
        return list;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        String k = key.toLowerCase(Locale.ROOT);
        return (T) controls.computeIfAbsent(k, this::createControl);
    }

    private Control createControl(String key) {
        String kind = type.getControls().get(key);
        if (kind != null) {
            switch (kind) {
                case "weboffice":
                    return new WebOffice(key, this);
                case "attachment":
                    return new AttachmentPanel(key, this);
                case "approvalrecord":
                    return new ApprovalRecord(key, this);
                case "toolbar":
                    return new Toolbar(key, this);
                default:
                    return new Control(key, this);
            }
        }
        IDataEntityProperty prop = model == null ? type.getProperty(key) : model.getProperty(key);
        if (prop instanceof BasedataProp) {
            return new BasedataEdit(key, this);
        }
        if (prop instanceof EntryProp) {
            return new EntryGrid(key, this);
        }
        return prop instanceof FieldProp ? new FieldEdit(key, this) : null;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return type.getName();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return OPEN.get(pageId);
    }

    @Override
    public PageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enable.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enable.put(key + "#" + row, value);
        }
    }

    /**
     * Notifications are only recorded for a caller to read back; nothing is shown, unlike the
     * platform, which pops the text up in the browser.
     */
    @Override
    public void showTipNotification(String msg) {
        notifications.add(new String[]{"tip", msg});
    }

    /**
     * The duration is dropped in this stub, and only the text is recorded; the platform keeps the
     * tip on screen for the given time.
     */
    @Override
    public void showTipNotification(String msg, int duration) {
        showTipNotification(msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        notifications.add(new String[]{"success", msg});
    }

    @Override
    public void showErrorNotification(String msg) {
        notifications.add(new String[]{"error", msg});
    }

    @Override
    public void showMessage(String msg) {
        messages.add(new String[]{"info", msg});
    }

    /**
     * The options and confirm type are ignored, and the box is only recorded; nothing here ever
     * calls the listener back, whereas the platform calls it when the user answers.
     */
    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener listener) {
        confirms.add(new Object[]{msg, listener});
    }

    /**
     * The URL is only appended to a list; no page opens, unlike the platform.
     */
    @Override
    public void openUrl(String url) {
        openedUrls.add(url);
    }

    @Override
    public void showForm(FormShowParameter formParam) {
        shownForms.add(formParam);
    }

    /**
     * Refreshes are only logged, "*" for the whole view and "key#row" for one row; the platform
     * pushes the changed values to the client.
     */
    @Override
    public void updateView() {
        updated.add("*");
    }

    @Override
    public void updateView(String key) {
        updated.add(key);
    }

    @Override
    public void updateView(String key, int row) {
        updated.add(key + "#" + row);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, null);
    }

    /** Fires beforeDoOperation; unless cancelled runs the operation (save/submit store the data) and fires afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        if (!fire(p -> p.beforeDoOperation(before)) || before.isCancel()) {
            return new OperationResult(false);
        }
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            if ("submit".equals(operateKey) && type.getProperty("billstatus") != null) {
                model.getDataEntity().set("billstatus", "B");
            }
            SaveServiceHelper.save(new DynamicObject[]{model.getDataEntity()});
        }
        OperationResult result = new OperationResult(true);
        operations.add(operateKey);
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
        return result;
    }

    /** Notifications shown: {kind (tip, success, error), text}. */
    public List<String[]> getNotifications() {
        return notifications;
    }

    /** Messages shown: {kind (info, error), text}. */
    public List<String[]> getMessages() {
        return messages;
    }

    /** Confirm boxes shown: {text, ConfirmCallBackListener}. */
    public List<Object[]> getConfirms() {
        return confirms;
    }

    public List<String> getOpenedUrls() {
        return openedUrls;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    public Boolean getEnable(String key) {
        return enable.get(key);
    }

    public Boolean getEnable(String key, int row) {
        return enable.get(key + "#" + row);
    }

    public Map<String, Boolean> getMustInput() {
        return mustInput;
    }

    /** Keys of the operations that ran (not cancelled), in order. */
    public List<String> getOperations() {
        return operations;
    }

    public List<String> getUpdated() {
        return updated;
    }
}
