// Stand-in of the platform: the host calls, that is, the platform's part of opening forms and passing on a
// user's actions to the plug-ins. Used by the example, the tests and anyone trying a job.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.sysint.servicehelper.ElectronicContractHelper;
import kd.bos.workflow.component.ApprovalRecord;

public final class Host {
    private Host() {
    }

    /** Opens a form on new data: values are the new record's defaults (set without events), then afterCreateNewData and afterBindData. */
    public static FormView openNew(String formId, Map<String, Object> values, Map<String, Object> customParams, Class<?>... plugins) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(formId);
        if (values != null) {
            FormView init = new FormView(MetadataServiceHelper.getDataEntityType(formId), new FormShowParameter(), data);
            init.getModel().beginInit();
            values.forEach((k, v) -> init.getModel().setValue(k, v));
            FormView.OPEN.remove(init.getPageId());
        }
        FormView view = start(formId, customParams, data, plugins);
        view.fire(p -> p.afterCreateNewData(new EventObject(view)));
        view.fire(p -> p.afterBindData(new EventObject(view)));
        return view;
    }

    /** Opens a saved record by pk: afterBindData. */
    public static FormView open(String formId, Object pk, Map<String, Object> customParams, Class<?>... plugins) {
        FormView view = start(formId, customParams, Store.load(formId, pk), plugins);
        view.fire(p -> p.afterBindData(new EventObject(view)));
        return view;
    }

    /** Opens a copy of a saved record (new ids): afterCopyData and afterBindData. */
    public static FormView openCopy(String formId, Object pk, Class<?>... plugins) {
        DynamicObject data = Store.load(formId, pk);
        data.set("id", 0L);
        FormView view = start(formId, null, data, plugins);
        view.fire(p -> p.afterCopyData(new EventObject(view)));
        view.fire(p -> p.afterBindData(new EventObject(view)));
        return view;
    }

    private static FormView start(String formId, Map<String, Object> customParams, DynamicObject data, Class<?>... plugins) {
        FormShowParameter param = new BillShowParameter();
        param.setFormId(formId);
        if (customParams != null) {
            param.setCustomParams(customParams);
        }
        FormView view = new FormView(MetadataServiceHelper.getDataEntityType(formId), param, data);
        addPlugins(view, plugins);
        view.fire(p -> p.registerListener(new EventObject(view)));
        return view;
    }

    private static void addPlugins(FormView view, Class<?>... plugins) {
        for (Class<?> type : plugins) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) type.getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot create plug-in " + type, e);
            }
        }
    }

    /** A click on a toolbar item. */
    public static void itemClick(FormView view, String itemKey) {
        ItemClickEvent event = new ItemClickEvent(view, itemKey);
        view.fire(p -> p.itemClick(event));
    }

    /** A click on a control. */
    public static void click(FormView view, String key) {
        Control control = view.getControl(key);
        view.fire(p -> p.click(new EventObject(control)));
    }

    /** A click on a hyperlink cell of an entry grid. */
    public static void hyperLinkClick(FormView view, String gridKey, String fieldName, int row) {
        Control grid = view.getControl(gridKey);
        HyperLinkClickEvent event = new HyperLinkClickEvent(grid, fieldName, row);
        view.fireTo(grid.getListeners("hyperlink"), HyperLinkClickListener.class, l -> l.hyperLinkClick(event));
    }

    /** Opens the F7 list of a field (row of an entry field); null when a plug-in cancelled it. */
    public static ListShowParameter openF7(FormView view, String fieldKey, int row) {
        return view.openF7(fieldKey, row);
    }

    /** The records an F7 or list parameter shows (its filters applied). */
    public static List<DynamicObject> rows(ListShowParameter list) {
        List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
        if (list.getListFilterParameter().getFilter() != null) {
            filters.add(list.getListFilterParameter().getFilter());
        }
        return Arrays.asList(BusinessDataServiceHelper.load(list.getFormId(), "id", filters.toArray(new QFilter[0])));
    }

    /** Answers the last confirm box shown. */
    public static void answerConfirm(FormView view, MessageBoxResult result) {
        List<Object[]> confirms = view.getConfirms();
        ConfirmCallBackListener listener = (ConfirmCallBackListener) confirms.remove(confirms.size() - 1)[1];
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(view, listener.getCallBackId(), result);
        view.fire(p -> p.confirmCallBack(event));
    }

    /** Closes the last modal form shown, handing back its return data. */
    public static void closeModal(FormView view, Object returnData) {
        for (int i = view.getShownForms().size() - 1; i >= 0; i--) {
            CloseCallBack callBack = view.getShownForms().get(i).getCloseCallBack();
            if (callBack != null) {
                ClosedCallBackEvent event = new ClosedCallBackEvent(view, callBack.getActionId(), returnData);
                view.fire(p -> p.closedCallBack(event));
                return;
            }
        }
        throw new IllegalStateException("no modal form is open");
    }

    /** Uploads files (maps with "url" and "name") to a control. */
    public static void upload(FormView view, String controlKey, Object... urls) {
        Control control = view.getControl(controlKey);
        UploadEvent event = new UploadEvent(control, urls, controlKey);
        view.fireTo(control.getListeners("upload"), UploadListener.class, l -> l.afterUpload(event));
    }

    /** Opens a bill list (its main org filter and filters, e.g. on given ids). */
    public static FormView openList(String billFormId, QFilter mainOrgFilter, List<QFilter> filters, Class<?>... plugins) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId(billFormId);
        param.setBillFormId(billFormId);
        param.setCustomParams(Map.of("mainOrgFilter", mainOrgFilter == null ? List.of() : List.of(mainOrgFilter),
                "filters", filters == null ? List.of() : filters));
        FormView view = new FormView(MetadataServiceHelper.getDataEntityType(billFormId), param, null);
        addPlugins(view, plugins);
        view.fire(p -> p.registerListener(new EventObject(view)));
        return view;
    }

    /** The rows a list shows: setFilter on its plug-ins, then the query with the event's filters and order. */
    @SuppressWarnings("unchecked")
    public static List<DynamicObject> listRows(FormView view) {
        FormShowParameter param = view.getFormShowParameter();
        List<QFilter> mainOrg = (List<QFilter>) param.getCustomParam("mainOrgFilter");
        List<QFilter> filters = new ArrayList<>((List<QFilter>) param.getCustomParam("filters"));
        filters.addAll(mainOrg);
        SetFilterEvent event = new SetFilterEvent(filters, mainOrg.isEmpty() ? null : mainOrg.get(0));
        view.fireTo(view.plugins, AbstractListPlugin.class, p -> p.setFilter(event));
        List<QFilter> all = new ArrayList<>(event.getQFilters());
        all.addAll(event.getCustomQFilters());
        List<DynamicObject> rows = new ArrayList<>(Arrays.asList(
                BusinessDataServiceHelper.load(view.getEntityId(), "id", all.toArray(new QFilter[0]))));
        if (event.getOrderBy() != null) {
            rows.sort(QueryServiceHelper.comparator(event.getOrderBy()));
        }
        return rows;
    }

    /** A click on a hyperlink cell of a bill list, on the row of the given pk. */
    public static void listHyperLinkClick(FormView view, String fieldName, Object pk) {
        BillList list = new BillList("billlistap", view, pk);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(list, fieldName, 0));
        view.fireTo(view.plugins, AbstractListPlugin.class, p -> p.billListHyperLinkClick(args));
    }

    /** Converts into target bills: hands them to afterConvert of the conversion plug-ins. */
    public static List<DynamicObject> convert(String targetEntity, List<DynamicObject> targets, Class<?>... plugins) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(targetEntity);
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        targets.forEach(t -> set.add(type.toString(), new ExtendedDataEntity(t)));
        for (Class<?> pluginType : plugins) {
            try {
                AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) pluginType.getDeclaredConstructor().newInstance();
                plugin.setTgtMainType((BillEntityType) type);
                plugin.afterConvert(new AfterConvertEventArgs(set));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot create plug-in " + pluginType, e);
            }
        }
        return targets;
    }

    /** Sets an app parameter (appId, e.g. "ocfcmm") or a form parameter (formId) of an org. */
    public static void setAppParameter(String appId, long orgId, String key, Object value) {
        SystemParamServiceHelper.put("app", appId, orgId, key, value);
    }

    public static void setFormParameter(String formId, long orgId, String key, Object value) {
        SystemParamServiceHelper.put("form", formId, orgId, key, value);
    }

    /** The current user of the request context. */
    public static void setUser(long userId) {
        RequestContext.get().setCurrUserId(userId);
    }

    /** Empties the store, parameters, files, workflow data, the e-contract service and the request context. */
    public static void reset() {
        Store.reset();
        SystemParamServiceHelper.reset();
        AttachmentServiceHelper.reset();
        ApprovalRecord.reset();
        ElectronicContractHelper.reset();
        RequestContext.reset();
        FormView.OPEN.clear();
    }
}
