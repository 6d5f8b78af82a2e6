/*
 * Form plugin for an agreement bill: it guards base-data picks, previews the chosen template in a
 * web office page, and adds a second confirmation to the bizvalid and bizinvalid operations. Picks
 * follow a fixed order, with category needed before type and type needed before template, and a
 * new bill gets its category from its bill type's parameter. Confirmation takes two rounds:
 * beforeDoOperation cancels the first run and shows a Yes/No box, and confirmCallBack reruns the
 * same operation with the afterconfirm option set, which lets the check pass. After data binding,
 * the organization's application parameters decide which review and filing buttons show and
 * whether the review and filing statuses are set to inactive.
 */
package kd.occ.ocfcmm.formplugin.tpl;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.helper.WebOfficeBrowserHelper;
import kd.bos.mvc.form.helper.WebOfficeBrowserParam;
import kd.bos.util.StringUtils;
import kd.occ.ocbase.common.enums.changemodel.BizValidStatusEnum;
import kd.occ.ocfcmm.business.helper.AppParameterHelper;
import kd.occ.ocfcmm.business.helper.BillTypeParameterHelper;
import kd.occ.ocfcmm.common.enums.BizReviewStatusEnum;
import kd.occ.ocfcmm.common.enums.BizSignStatusEnum;
import kd.occ.ocfcmm.common.enums.FilingStatusEnum;
import kd.occ.ocfcmm.common.utils.FcmmCommonUtils;

/**
 * Registers itself as the F7 listener, so picks on the type and template fields reach
 * beforeF7Select below.
 */
public class AgreementTplEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Used only to log the bill type and its parameter when a new bill is created.
     */
    private static final Log LOG = LogFactory.getLog(AgreementTplEdit.class);

    /**
     * 需二次确认
     */
    private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The null checks let the plugin run on layouts that lack either field.
        BasedataEdit typeEdit = this.getView().getControl("type");
        if (typeEdit != null) {
            typeEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit templateEdit = this.getView().getControl("template");
        if (templateEdit != null) {
            templateEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // Button visibility and status defaults both depend on the organization's parameters, so
        // with no organization nothing is changed and the buttons keep their designed visibility.
        if (org != null) {
            btnFilingEnable();
            statusDefaultValue();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Fills category from the bill type parameter, so the type picker, which refuses to open
        // without a category, can be used at once on a new bill.
        DynamicObject billtype = (DynamicObject) this.getModel().getValue("billtype");
        if (billtype != null) {
            LOG.info("biitype =" + billtype.getPkValue());
            DynamicObject billTypeParam = BillTypeParameterHelper
                    .getBillTypeParameter(this.getModel().getDataEntityType(), (Long) billtype.getPkValue());
            LOG.info("billTypeParam = " + billTypeParam);
            DynamicObject category = null;
            // The assignment inside the condition reads category once; a missing parameter or a
            // missing category leaves the field unchanged.
            if ((billTypeParam != null) && ((category = billTypeParam.getDynamicObject("category")) != null)) {
                // 业务类型
                this.getModel().setValue("category", category.getPkValue());
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Only bar_preview is handled here; other keys do nothing beyond the base call above.
        switch (evt.getItemKey()) {
            case "bar_preview":
                preview();
                break;
            default:
                break;
        }
    }

    /**
     * 预览
     */
    private void preview() {
        DynamicObject template = (DynamicObject) this.getModel().getValue("template");
        // Preview needs a template with a stored url; without one a tip is shown and nothing
        // opens.
        if ((template == null) || StringUtils.isEmpty(template.getString("url"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请维护合同模板文件信息。", "AgreementTplEdit_0",
                    "occ-ocfcmm-formplugin"));
            return;
        }
        Map<String, Object> params = new HashMap(8);
        // The page id and entity id are each URL-encoded twice with UTF-8 before they go into the
        // parameter map that buildUrl turns into the preview address.
        String pageId = FcmmCommonUtils.urlEncode(FcmmCommonUtils.urlEncode(this.getView().getPageId(), "utf-8"),
                "utf-8");
        params.put("contractPageID", pageId);
        String entityId = FcmmCommonUtils.urlEncode(FcmmCommonUtils.urlEncode(this.getView().getEntityId(), "utf-8"),
                "utf-8");
        params.put("entityId", entityId);
        // 事务单据id
        params.put("billId", this.getModel().getDataEntity().getPkValue());
        // The preview page is the form ocfcmm_tplpreview; the params map tells it which page,
        // entity and bill to show.
        WebOfficeBrowserParam webOfficeBrowserParam = new WebOfficeBrowserParam("ocfcmm_tplpreview");
        webOfficeBrowserParam.setParams(params);
        String tturl = WebOfficeBrowserHelper.buildUrl(webOfficeBrowserParam);
        this.getView().openUrl(tturl);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, and changes that isRealChanged rejects
        // are ignored.
        if (!FcmmCommonUtils.isRealChanged(e.getChangeSet()[0])) {
            return;
        }
        String propName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propName) {
            case "billtype":
                // A cleared bill type is refused: the tip is shown and the previous value is
                // written back.
                if (newValue == null) {
                    // 单据类型不能为空
                    this.getView().showTipNotification(ResManager.loadKDString("单据类型不能为空",
                                    "AgreementTplEdit_1", "occ-ocfcmm-formplugin"));
                    this.getModel().setValue("billtype", e.getChangeSet()[0].getOldValue());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        IDataModel bill = this.getModel();
        switch (key) {
            case "type":
                // 合同类型
                DynamicObject category = (DynamicObject) bill.getValue("category");
                if (category == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择单据类型信息", "AgreementTplEdit_2", "occ-ocfcmm-formplugin"));
                    // Cancelling the event keeps the selection dialog from opening until the
                    // prerequisite field is filled.
                    e.setCancel(true);
                }
                break;
            case "template":
                // 合同模板
                DynamicObject type = (DynamicObject) bill.getValue("type");
                if (type == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择合同类型信息", "AgreementTplEdit_3", "occ-ocfcmm-formplugin"));
                    e.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The source is cast to AbstractOperate to read the key; the confirmation branches later
        // cast it to FormOperate to reach its options.
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        // One timestamp is taken up front and used for every date comparison in this call.
        Date nowTime = new Date(System.currentTimeMillis());
        switch (key) {
            case "bizvalid":
                // 适用实体编码合同种类
                if (!"ocfcmm_pursupagrt".equals(this.getModel().getDataEntityType().getName())
                        && !"ocfcmm_salsupagrt".equals(this.getModel().getDataEntityType().getName())) {
                    break;
                }
                // 生效操作二次确认
                Date biztimebegin = (Date) this.getModel().getValue("biztimebegin");
                String validStatus = (String) this.getModel().getValue("validstatus");
                String signStatus = (String) this.getModel().getValue("signstatus");
                // Asks only when the bill is unvalidated and signed and its start time is still in
                // the future. An empty start time does not ask.
                if (BizValidStatusEnum.UNVALID.getValue().equals(validStatus)
                        && BizSignStatusEnum.SIGN.getValue().equals(signStatus) && biztimebegin != null && nowTime.before(biztimebegin)) {
                    FormOperate operate = (FormOperate) args.getSource();
                    RefObject<String> afterConfirm = new RefObject<>();
                    // On the first run the option lacks afterconfirm, so the box is shown; the
                    // rerun from confirmCallBack carries the flag and skips this block.
                    if (!operate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, afterConfirm)) {
                        // 二次确认
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bizvalid", this);
                        this.getView().showConfirm(
                                ResManager.loadKDString("当前操作时间小于合同起始时间，是否提前生效",
                                        "AgreementTplEdit_4", "occ-ocfcmm-formplugin"),
                                MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                        // Cancelling stops this run; the operation goes on only if the user
                        // answers Yes and the callback invokes it again.
                        args.setCancel(true);
                    }
                }
                break;
            case "bizinvalid":
                // 适用实体编码合同种类
                if (!"ocfcmm_pursupagrt".equals(this.getModel().getDataEntityType().getName())
                        && !"ocfcmm_salsupagrt".equals(this.getModel().getDataEntityType().getName())) {
                    break;
                }
                // 失效操作二次确认
                Date biztimeend = (Date) this.getModel().getValue("biztimeend");
                // One day is added to the end date so the whole end day counts as inside the term.
                // An end of day D at 00:00 becomes D+1 at 00:00, so running on any hour of D still
                // asks. An empty end date leaves the term open, so it asks as well.
                Calendar c = Calendar.getInstance();
                // Running on day D+1 at 00:00 or later no longer asks. With no end date, timeend
                // is now plus one day, so the prompt always appears.
                c.setTime(biztimeend == null ? nowTime : biztimeend);
                c.add(Calendar.DATE, 1);
                Date timeend = c.getTime();
                if (nowTime.before(timeend)) {
                    FormOperate operate = (FormOperate) args.getSource();
                    RefObject<String> afterConfirm = new RefObject<>();
                    if (!operate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, afterConfirm)) {
                        // 二次确认
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bizinvalid", this);
                        this.getView().showConfirm(
                                ResManager.loadKDString("失效操作后，合同不可重新生效，是否继续进行失效操作？",
                                        "AgreementTplEdit_5", "occ-ocfcmm-formplugin"),
                                MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                        args.setCancel(true);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // 生效操作
        if (evt.getCallBackId().equals("bizvalid") && evt.getResult() == MessageBoxResult.Yes) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
            this.getView().invokeOperation("bizvalid", operateOption);
        }
        // 失效操作
        if (evt.getCallBackId().equals("bizinvalid") && evt.getResult() == MessageBoxResult.Yes) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
            this.getView().invokeOperation("bizinvalid", operateOption);
        }
    }

    /**
     * 合同归档申请按钮/合同归档按钮显示设置
     */
    private void btnFilingEnable() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            Map<String, Object> paraMap = AppParameterHelper.getConmAppParameter(
                    ((OrgProp) this.getModel().getProperty("org")).getOrgFunc(), (Long) org.getPkValue());
            Object activereview = paraMap.get("activereview");
            Object activearchive = paraMap.get("activearchive");
            Object enablearchive = paraMap.get("enablearchive");
            // bar_review shows only when activereview is Boolean true; a missing or non-Boolean
            // value hides it.
            if (activereview instanceof Boolean && (boolean) activereview) {
                this.getView().setVisible(Boolean.TRUE, "bar_review");
            }else {
                this.getView().setVisible(Boolean.FALSE, "bar_review");
            }
            // activearchive and enablearchive both true show only the filing application button;
            // activearchive true with enablearchive false shows only the direct filing button;
            // anything else, including missing or non-Boolean values, hides both.
            if (activearchive instanceof Boolean && (boolean) activearchive && enablearchive instanceof Boolean
                    && (boolean) enablearchive) {
                this.getView().setVisible(Boolean.TRUE, "bar_filingapply");
                this.getView().setVisible(Boolean.FALSE, "bar_filing");
            } else if (activearchive instanceof Boolean && (boolean) activearchive && enablearchive instanceof Boolean
                    && !(boolean) enablearchive) {
                this.getView().setVisible(Boolean.FALSE, "bar_filingapply");
                this.getView().setVisible(Boolean.TRUE, "bar_filing");
            } else {
                this.getView().setVisible(Boolean.FALSE, "bar_filingapply");
                this.getView().setVisible(Boolean.FALSE, "bar_filing");
            }
        }
    }

    /**
     * 设置状态字段默认值
     */
    private void statusDefaultValue() {
        IDataModel bill = this.getModel();
        DynamicObject org = (DynamicObject) bill.getValue("org");
        if (org != null) {
            Map<String, Object> paraMap = AppParameterHelper.getConmAppParameter(
                    ((OrgProp) this.getModel().getProperty("org")).getOrgFunc(), (Long) org.getPkValue());
            Object activereview = paraMap.get("activereview");
            Object activearchive = paraMap.get("activearchive");
            // Only an explicit Boolean false sets a status to inactive; true, missing or
            // non-Boolean values leave the bound value as it is.
            if (activereview instanceof Boolean && !(boolean) activereview) {
                bill.setValue("reviewstatus", BizReviewStatusEnum.INACTIVE.getValue());
            }
            if (activearchive instanceof Boolean && !(boolean) activearchive) {
                bill.setValue("filingstatus", FilingStatusEnum.INACTIVE.getValue());
            }
        }
    }
}
