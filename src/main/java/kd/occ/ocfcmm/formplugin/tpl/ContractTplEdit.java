/*
 * Form logic for a contract bill: it filters lookups, sets defaults on new or copied bills, and
 * keeps the payment-plan rows in step with the contract total. Field edits arrive in
 * propertyChanged, which sends each field to a helper. Depending on the ispayrate flag, the
 * helpers recompute payment amounts from rates or rates from amounts; other helpers refresh the
 * exchange rate or clear dependent header fields. The bizvalid, bizinvalid and bizterminate
 * operations are cancelled once to show a Yes/No confirm. On Yes, confirmCallBack reruns the same
 * operation with the afterconfirm option, which beforeDoOperation detects and lets through. After
 * data binding, toolbar visibility and the editability of the total and rate fields are set from
 * org-level application parameters.
 */
package kd.occ.ocfcmm.formplugin.tpl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.helper.WebOfficeBrowserHelper;
import kd.bos.mvc.form.helper.WebOfficeBrowserParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.enums.changemodel.BizChangeStatusEnum;
import kd.occ.ocbase.common.enums.changemodel.BizValidStatusEnum;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.CustomerParamsUtil;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocfcmm.business.helper.AmountHelper;
import kd.occ.ocfcmm.business.helper.AppParameterHelper;
import kd.occ.ocfcmm.business.helper.BillTypeParameterHelper;
import kd.occ.ocfcmm.common.enums.BizReviewStatusEnum;
import kd.occ.ocfcmm.common.enums.BizSignStatusEnum;
import kd.occ.ocfcmm.common.enums.BizTerminateStatusEnum;
import kd.occ.ocfcmm.common.enums.FilingStatusEnum;
import kd.occ.ocfcmm.common.utils.FcmmCommonUtils;

/**
 * @Description 合同维护界面插件
 */
public class ContractTplEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, UploadListener {

    /**
     * Name of the operation option that marks an operation as already confirmed; confirmCallBack
     * sets it to "true", while beforeDoOperation only tests whether it is present, not its value.
     */
    private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";

    /**
     * Makes this plugin the F7 listener for type, template, salechannel and orderchannel, and the
     * upload listener for signattachment; each control is null-checked, so a layout without one of
     * them still opens.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit typeEdit = this.getView().getControl("type");
        if (typeEdit != null) {
            typeEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit templateEdit = this.getView().getControl("template");
        if (templateEdit != null) {
            templateEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit salechannel = this.getControl("salechannel");
        if (salechannel != null) {
            salechannel.addBeforeF7SelectListener(this);
        }
        BasedataEdit orderchannel = this.getControl("orderchannel");
        if (orderchannel != null) {
            orderchannel.addBeforeF7SelectListener(this);
        }
        AttachmentPanel signAttachment = this.getControl("signattachment");
        if (signAttachment != null) {
            signAttachment.addUploadListener(this);
        }
    }

    /**
     * Runs after the bill's data is shown, so the enable and visibility states below always
     * reflect the loaded values rather than defaults.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The negation below unboxes this value, so isentrysumamt must hold a non-null Boolean on
        // every bill this form opens.
        Boolean isEntrySumAmt = (Boolean) this.getModel().getValue("isentrysumamt");
        // 按分录汇总金额时，合计字段不可编辑
        this.getView().setEnable(!isEntrySumAmt, "totaltaxamount", "totalamount", "totalallamount");
        this.exChangeRateEnable();
        this.barBtnProcess();
    }

    /**
     * Header defaults are applied first because category and contracting party come from bill type
     * and org; status defaults depend on org-level parameters, so a bill without an org gets none.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.headDefaultValue();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            return;
        }
        this.statusDefaultValue();
    }

    /**
     * Enforces a selection order of category, then type, then template: a lookup whose parent is
     * empty shows a tip and is cancelled. Salechannel lookups are narrowed by the current user's
     * authorized-channel filter; orderchannel and other keys open unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        String key = e.getProperty().getName();
        IDataModel bill = this.getModel();
        switch (key) {
        case "type":
            DynamicObject category = (DynamicObject) bill.getValue("category");
            if (category == null) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请先维护合同种类信息。", "ContractTplEdit_0",
                                "occ-ocfcmm-formplugin", new Object[0]));
                e.setCancel(true);
            }
            break;
        case "template":
            DynamicObject type = (DynamicObject) bill.getValue("type");
            if (type == null) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请先选择合同类型信息。", "ContractTplEdit_1",
                                "occ-ocfcmm-formplugin", new Object[0]));
                
                  e.setCancel(true);
            }
            break;
        case "salechannel":// 销售渠道查询过滤器
            F7Utils.addF7Filter(e, CUserHelper.getAuthorizedChannelFilter());    
            break;
        default:
            break;
        }
    }

    /**
     * Only the first change-set entry is read, so the property value and row index used below come
     * from that entry alone; changes that isRealChanged rejects are ignored entirely.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (!FcmmCommonUtils.isRealChanged(e.getChangeSet()[0]) ) {
            return;
        }
        String propName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();

        // Row of the payment or term entry that changed; payrate, payamount and term write their
        // derived values back into this same row.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (propName) {
        // Keeps the total fields locked whenever amounts are summed from entries, matching the
        // state set in afterBindData.
        case "isentrysumamt":
            // 按分录汇总金额时，合计字段不可编辑
            Boolean isEntrySumAmt = (Boolean) newValue;
            this.getView().setEnable(!isEntrySumAmt, "totaltaxamount", "totalamount", "totalallamount");
            break;
        case "totalallamount": // 合计金额
            this.changeTotalAllAmount((BigDecimal) newValue);
            break;
        case "payrate":
            // 根据付款比例带出付款金额
            this.changePayRate((BigDecimal) newValue, rowIndex);
            break;
        case "payamount":
           //根据付款金额带出付款比例
            this.changePayAmount(newValue, rowIndex);
            break;
        case "term":
            this.setTermConText(newValue, rowIndex);
            break;
        // Each of the four currency and rate-table inputs recomputes the exchange rate through
        // AmountHelper, then re-checks whether exchangerate may be edited.
        case "currency":
            this.changeCurOrTable("currency", newValue);
            break;
        case "settlecurrency":
            this.changeCurOrTable("settlecurrency", newValue);
            break;
        case "exratetable":
            this.changeCurOrTable("exratetable", newValue);
            break;
        case "exratedate":
            this.changeCurOrTable("exratedate", newValue);
            break;
        // A template belongs to a type, since its lookup requires one, so changing type clears
        // template and copies the new type's conmprop text onto the bill.
        case "type":
            this.getModel().setValue("template", null);
            DynamicObject conmProp = (DynamicObject) this.getModel().getValue("type");
            if (conmProp != null) {
                this.getModel().setValue("conmprop", conmProp.getString("conmprop"));
            }
            break;
        // An empty bill type is not allowed: after the tip, the previous value from the change set
        // is written back into the field.
        case "billtype":
            if (newValue == null) {
                this.getView().showTipNotification(ResManager.loadKDString("单据类型不能为空。", "ContractTplEdit_3",
                        "occ-ocfcmm-formplugin", new Object[0]));
                this.getModel().setValue("billtype", e.getChangeSet()[0].getOldValue());
            }

            break;
        // Salechannel and orderchannel changes reset other header fields; see salechannelChange
        // and orderChannelChanged.
        case "salechannel"://销售渠道新增改变字段事件
            salechannelChange((DynamicObject) newValue);
            break;
        case "orderchannel"://订货渠道新增改变字段事件
            orderChannelChanged((DynamicObject) newValue);
            break;
      
        default:
            break;
        }
    }

    /**
     * Only bar_preview is handled here; every other toolbar item is left to the superclass and to
     * bound operations.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
        case "bar_preview":
            this.preview();
            break;
        default:
            break;
        }
    }

    /**
     * Validation per operation key runs before the operation executes; setting cancel stops it,
     * and the user sees either a message or a confirm dialog.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        // Current time is compared below with biztimebegin and the day after biztimeend.
        Date nowTime = new Date(System.currentTimeMillis());
        switch (key) {
        // Signature paths are exclusive: signconfirm is refused for electronic-signature bills and
        // elecsign for all others, each with a message naming the right button.
        case "signconfirm":
            // 传统签章
            Boolean isElecSignature = (Boolean) this.getModel().getValue("iselecsignature");
            if (isElecSignature) {
                // 电子签章合同，请点击电子签章按钮。
                this.getView().showMessage(ResManager.loadKDString("电子签章合同，请点击电子签章按钮。", "ContractTplEdit_4",
                        "occ-ocfcmm-formplugin", new Object[0]));
                args.setCancel(true);
            }
            break;
        case "elecsign":
            // 电子签章
            Boolean isElecSign = (Boolean) this.getModel().getValue("iselecsignature");
            if (!isElecSign) {
                // 非电子签章合同，请点击签章确认按钮。
                this.getView().showMessage(ResManager.loadKDString("非电子签章合同，请点击签章确认按钮。", "ContractTplEdit_5",
                        "occ-ocfcmm-formplugin", new Object[0]));
                args.setCancel(true);
            }
            break;
        // Early activation needs a confirmation; the sale contract template entity, bills without
        // an org and bills without a begin date skip the check and activate directly.
        case "bizvalid":
            // 销售合同范本不校验提前生效
            String billname = this.getModel().getDataEntityType().getName();
            if ("ocfcmm_salcontract_x".equals(billname)) {
                return;
            }
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org == null) {
                return;
            }
            Date biztimebegin = (Date) this.getModel().getValue("biztimebegin");
            String validStatus = (String) this.getModel().getValue("validstatus");
            String signStatus = (String) this.getModel().getValue("signstatus");
            String reviewStatus = (String) this.getModel().getValue("reviewstatus");
            String auditStatus = (String) this.getModel().getValue("billstatus");
            if (biztimebegin == null) {
                return;
            }
            // Three state combinations trigger the confirm, each also requiring validstatus
            // unvalid and now before biztimebegin: signing and review both inactive with the bill
            // audited; signing inactive with review passed; or already signed. Example: a signed,
            // unvalid bill whose begin date is tomorrow asks first.
            Boolean isCheck = Boolean.FALSE;
            if (BizSignStatusEnum.INACTIVE.getValue().equals(signStatus)
                    && BizReviewStatusEnum.INACTIVE.getValue().equals(reviewStatus)
                    && StatusEnum.AUDIT.getValue().equals(auditStatus)
                    && BizValidStatusEnum.UNVALID.getValue().equals(validStatus)
                    && nowTime.before(biztimebegin)) {
                isCheck = Boolean.TRUE;
            }
            else if (BizSignStatusEnum.INACTIVE.getValue().equals(signStatus)
                    && !BizReviewStatusEnum.INACTIVE.getValue().equals(reviewStatus)
                    && BizReviewStatusEnum.PASS.getValue().equals(reviewStatus)
                    && BizValidStatusEnum.UNVALID.getValue().equals(validStatus)
                    && nowTime.before(biztimebegin)) {
                isCheck = Boolean.TRUE;
            }
            else if (BizSignStatusEnum.SIGN.getValue().equals(signStatus)
                    && BizValidStatusEnum.UNVALID.getValue().equals(validStatus) && nowTime.before(biztimebegin)) {
                isCheck = Boolean.TRUE;
            }
            // On the first click there is no afterconfirm option, so the dialog opens and this run
            // is cancelled; the Yes callback reruns with the option set, this block is skipped,
            // and activation proceeds.
            if (isCheck) {
                FormOperate operate = ((FormOperate) args.getSource());
                RefObject<String> afterConfirm = new RefObject<>();
                if (!operate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, afterConfirm)) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bizvalid", this);
                    this.getView().showConfirm(
                            ResManager.loadKDString("当前操作时间小于合同起始时间，是否提前生效", "ContractTplEdit_6",
                                    "occ-ocfcmm-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                    args.setCancel(true);
                }
            }
            break;
        // Invalidating is final, so a contract still inside its term asks for confirmation; once
        // the term has passed it is invalidated without a prompt.
        case "bizinvalid":
            Date biztimeend = (Date) this.getModel().getValue("biztimeend");
            if (biztimeend == null) {
                return;
            }
            // One day is added to the end date so that the whole end day still counts as inside
            // the term; an end date D becomes D plus one day when compared with now.
            Calendar c = Calendar.getInstance();
            c.setTime(biztimeend);
            c.add(Calendar.DATE, 1);
            Date timeend = c.getTime();

            if (nowTime.before(timeend)) {
                FormOperate operate = ((FormOperate) args.getSource());
                RefObject<String> afterConfirm = new RefObject<>();
                if (!operate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, afterConfirm)) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bizinvalid", this);
                    this.getView().showConfirm(
                            ResManager.loadKDString("失效操作后，合同不可重新生效，是否继续进行失效操作？", "ContractTplEdit_7",
                                    "occ-ocfcmm-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                    args.setCancel(true);
                }
            }
            break;
        // Termination is refused while a change is in progress, before the contract is valid, or
        // once it is terminated; any other bill always gets one confirm through the same
        // afterconfirm round trip.
        case "bizterminate":
            String valid = (String) this.getModel().getValue("validstatus");
            String changeStatus = (String) this.getModel().getValue("changestatus");
            String terminateStatus = (String) this.getModel().getValue("terminatestatus");
            if (BizChangeStatusEnum.CHANGING.getValue().equals(changeStatus)
                    || BizValidStatusEnum.UNVALID.getValue().equals(valid)
                    || BizTerminateStatusEnum.TERMINATE.getValue().equals(terminateStatus)) {
                this.getView()
                        .showMessage(ResManager.loadKDString("请选择已生效未终止且非变更中的有效数据进行终止操作。",
                                "ContractTplEdit_8", "occ-ocfcmm-formplugin", new Object[0]));
                args.setCancel(true);
                break;
            }

            // Same confirm-then-rerun pattern as bizvalid, because termination cannot be reversed.
            FormOperate operate = ((FormOperate) args.getSource());
            RefObject<String> afterConfirm = new RefObject<>();
            if (!operate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, afterConfirm)) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bizterminate", this);
                this.getView().showConfirm(
                        ResManager.loadKDString("终止操作后，合同不可反终止，是否继续进行终止操作？", "ContractTplEdit_9",
                                "occ-ocfcmm-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                args.setCancel(true);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Moves files chosen in the signattachment panel from temporary storage into the file service
     * and binds them to this bill under that panel key.
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        Object source = evt.getSource();
        DynamicObject bill = this.getModel().getDataEntity();
        Object pkValue = bill.getPkValue();
        String formId = bill.getDataEntityType().getName();
        // 用户选择的文件数组
        Object[] urls = evt.getUrls();

        if (source instanceof AttachmentPanel) {
            AttachmentPanel panel = (AttachmentPanel) source;
            String key = panel.getKey();
            // 添加到电子合同上附件容器
            if ("signattachment".equalsIgnoreCase(key)) {
                // 批量上传文件
                if (((Long) pkValue).compareTo(0L) != 0) {
                    // An upload event with no files does nothing.
                    if (urls.length > 0) {
                        List<Map<String, Object>> data = new ArrayList<>(urls.length);
                        for (Object url : urls) {
                            Map<String, Object> map = (Map<String, Object>) url;
                            String tempUrl = (String) map.get("url");
                            String fileName = (String) map.get("name");

                            // Each temporary URL is saved permanently under app ocfcmm, this form
                            // id and pk; the call returns the stored path, or an empty string when
                            // saving fails.
                            String purl = AttachmentServiceHelper.saveTempToFileService(tempUrl, "ocfcmm", formId,
                                    pkValue, fileName, false, false);
                            // On the first failed file, a tip names that file and the method
                            // returns before upload is called, so no file of this batch is
                            // attached to the panel.
                            if (StringUtils.isEmpty(purl)) {
                                // 文件：{0}，上传失败！
                                this.getView()
                                        .showTipNotification(ResManager.loadKDString("文件：", "ContractTplEdit_10",
                                                "occ-ocfcmm-formplugin", new Object[0]) + fileName
                                                + ResManager.loadKDString("上传失败！", "ContractTplEdit_11",
                                                        "occ-ocfcmm-formplugin", new Object[0]));
                                return;
                            }
                            // The client's file map is reused with only its url replaced by the
                            // stored path, so its other keys pass through to upload unchanged.
                            map.put("url", purl);
                            data.add(map);
                        }
                        // Files are attached only after every file in the batch has been saved, in
                        // one call for the whole batch.
                        AttachmentServiceHelper.upload(formId, pkValue, "signattachment", data);
                        // 清除缓存中临时的附件文件
                        this.getPageCache().remove("TampAttCache" + this.getView().getPageId());

                    }
                }
            }
        }
    }

    /**
     * A copied bill gets its status defaults again from the current org parameters, so review,
     * signing and filing are marked inactive where the org has them turned off.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        this.statusDefaultValue();
    }

    /**
     * For each of the three confirm ids, only Yes reruns the matching operation, with the
     * afterconfirm option that beforeDoOperation lets through; No or closing leaves the original
     * run cancelled.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (evt.getCallBackId().equals("bizvalid")) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
                this.getView().invokeOperation("bizvalid", operateOption);
            }
        }
        if (evt.getCallBackId().equals("bizinvalid")) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
                this.getView().invokeOperation("bizinvalid", operateOption);
            }
        }
        if (evt.getCallBackId().equals("bizterminate")) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
                this.getView().invokeOperation("bizterminate", operateOption);
            }
        }
    }

    /**
     * 预览
     */
    private void preview() {
        // 模板url
        DynamicObject template = (DynamicObject) this.getModel().getValue("template");

        // Preview needs a selected template that has a file URL; otherwise a tip asks for the
        // template file and nothing opens.
        if (template == null || StringUtils.isEmpty(template.getString("url"))) {
            // 请维护合同模板文件信息。
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请维护合同模板文件信息。", "ContractTplEdit_12",
                            "occ-ocfcmm-formplugin", new Object[0]));
            return;
        }
        Map<String, Object> params = new HashMap<>(8);

        // Page id and entity id are each URL-encoded twice with UTF-8 before going into the
        // preview parameters.
        String pageId = FcmmCommonUtils.urlEncode(FcmmCommonUtils.urlEncode(this.getView().getPageId(), "utf-8"),
                "utf-8");

        params.put("contractPageID", pageId);

        String entityId = FcmmCommonUtils.urlEncode(FcmmCommonUtils.urlEncode(this.getView().getEntityId(), "utf-8"),
                "utf-8");
        params.put("entityId", entityId);
        // The bill's primary key is passed unencoded, so the preview page receives the current
        // bill whether or not it has been saved.
        params.put("billId", this.getModel().getDataEntity().getPkValue());
        // The preview is built on the ocfcmm_tplpreview form and opened as a URL from
        // WebOfficeBrowserHelper.
        WebOfficeBrowserParam webOfficeBrowserParam = new WebOfficeBrowserParam("ocfcmm_tplpreview");
        webOfficeBrowserParam.setParams(params);
        String tturl = WebOfficeBrowserHelper.buildUrl(webOfficeBrowserParam);

        this.getView().openUrl(tturl);
    }

    /**
     * 合同基本信息默认值
     */
    private void headDefaultValue() {
        // Category comes from the parameter record of the current bill type. The contracting party
        // defaults to the enabled default record of the current org in ocdbd_contparties; a
        // missing bill type, org or matching record leaves the field unchanged.
        IDataModel bill = this.getModel();

        DynamicObject billtype = (DynamicObject) bill.getValue("billtype");
        if (billtype != null) {
            // 单据类型参数
            DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameter(
                    this.getModel().getDataEntityType(), (Long) billtype.getPkValue());
            DynamicObject category = null;
            // Assignment inside the condition: category is read from the parameter record and then
            // null-checked, so a parameter record without a category leaves the bill's category
            // untouched.
            if ((billTypeParam != null) && (category = billTypeParam.getDynamicObject("category")) != null) {
                this.getModel().setValue("category", category.getPkValue());
            }
        }

        DynamicObject org = (DynamicObject) bill.getValue("org");
        if (org != null) {
            QFilter q1 = new QFilter("org", "=", org.getPkValue());
            QFilter q2 = new QFilter("isdefault", "=", Boolean.TRUE);
            QFilter q3 = new QFilter("enable", "=", "1");
            // Three filters together match the org's party record flagged default and enabled,
            // read through the cache helper.
            DynamicObject contparties = BusinessDataServiceHelper.loadSingleFromCache("ocdbd_contparties",
                    new QFilter[] {q1, q2, q3});
            if (contparties != null) {
                Long contpartiesID = (Long) contparties.getPkValue();
                bill.setValue("contparties", contpartiesID);
            }
        }

    }

    /**
     * 默认状态
     * 
     */
    private void statusDefaultValue() {
        // Marks review, signing and filing as inactive when the org has those steps turned off;
        // statuses for enabled steps keep whatever value the bill already has.
        IDataModel bill = this.getModel();
        DynamicObject org = (DynamicObject) bill.getValue("org");
        if (org != null) {
        	// Parameters are looked up by the org field's org function and the org's pk.
        	Map<String, Object> paraMap = AppParameterHelper.getConmAppParameter(((OrgProp) this.getModel().getProperty("org")).getOrgFunc(), (Long)org.getPkValue());
            Object activereview = paraMap.get("activereview");
            // Whether signing is active comes from the customer parameters, not from the
            // application parameter map used for review and archiving.
            boolean activesign = CustomerParamsUtil.isActiveSign(org.getPkValue());
            Object activearchive = paraMap.get("activearchive");
            // Only a Boolean false counts as off: a missing or non-Boolean activereview leaves
            // reviewstatus as it is. The activearchive check below follows the same rule.
            if ((activereview instanceof Boolean) && !(Boolean) activereview) {
                bill.setValue("reviewstatus", BizReviewStatusEnum.INACTIVE.getValue());
            }

            if (!activesign) {
                bill.setValue("signstatus", BizSignStatusEnum.INACTIVE.getValue());
            }
            if ((activearchive instanceof Boolean) && !(Boolean) activearchive) {
                bill.setValue("filingstatus", FilingStatusEnum.INACTIVE.getValue());
            }
        }

    }

    /**
     * 控制汇率是否可编辑
     */
    private void exChangeRateEnable() {
        // A rate equal to 1 is locked. compareTo ignores scale, so 1.000000 locks too; null or any
        // other value leaves exchangerate editable.
        IDataModel bill = this.getModel();
        BigDecimal exChangeRate = (BigDecimal) bill.getValue("exchangerate");
        if ((exChangeRate != null) && exChangeRate.compareTo(BigDecimal.ONE) == 0) {
            this.getView().setEnable(Boolean.FALSE, "exchangerate");
        } else {
            this.getView().setEnable(Boolean.TRUE, "exchangerate");
        }
    }

    /**
     * fieldName is the key of the changed field, passed to AmountHelper with its new value so the
     * helper can recompute exchangerate.
     */
    private void changeCurOrTable(String fieldName, Object newValue) {
        IDataModel bill = this.getModel();
        AmountHelper.setExChangeRate(bill, fieldName, newValue);
        this.exChangeRateEnable();
    }

    /**
     * 单据引用条款时，联动【条款】带出【条款内容】【条约分组】
     * 
     * @param newValue
     *            新选中条款基础资料
     * @param rowIndex
     */
    private void setTermConText(Object newValue, int rowIndex) {
        // Clearing the term clears both dependent cells in that row. Otherwise termcontent takes
        // the term's localized text, and termgroup takes the group's pk, or null when the term has
        // no group.
        IDataModel model = this.getModel();
        if (newValue == null) {
            model.setValue("termcontent", null, rowIndex);
            model.setValue("termgroup", null, rowIndex);
        } else {
            model.setValue("termcontent", ((DynamicObject) newValue).getLocaleString("termcontent"), rowIndex);
            DynamicObject group = ((DynamicObject) newValue).getDynamicObject("group");
            model.setValue("termgroup", group == null ? null : group.getPkValue(), rowIndex);
        }
    }

    /**
     * 每一行付款比例带出付款金额
     * 
     * @param payRate
     * @param rowIndex
     */
    private void changePayRate(BigDecimal payRate, int rowIndex) {
        IDataModel model = this.getModel();
        // Rate drives amount only while ispayrate is on; with it off this method writes nothing,
        // and changePayAmount handles the opposite direction.
        boolean isPayRate = (Boolean) model.getValue("ispayrate");
        if (isPayRate) {
            /*
             * 按照比例计算
             */
            BigDecimal sumPayRate = BigDecimal.ZERO;
            BigDecimal sumPayAmount = BigDecimal.ZERO;
            BigDecimal payAmount = BigDecimal.ZERO;
            // The base total is read now, so a null total leaves payAmount at zero for this row.
            BigDecimal totalAllAmount = (BigDecimal) model.getValue("totalallamount");
            // 付款明细行
            DynamicObjectCollection payEntry = this.getModel().getEntryEntity("payentry");
            // The sum includes the edited row's new rate; rows with no rate are skipped.
            for (DynamicObject payRow : payEntry) {
                // 付款比例
                BigDecimal rowPayRate = payRow.getBigDecimal("payrate");

                if (sumPayRate != null && rowPayRate != null) {
                    sumPayRate = sumPayRate.add(rowPayRate);
                }
            }
            // 判断付款比例总和是否等于100
            if (sumPayRate != null && sumPayRate.compareTo(BigDecimalConstants.ONEHUNDRED) == 0) {
                for (int i = 0; i < payEntry.size(); i++) {
                    if (i != rowIndex) {
                        DynamicObject payRow = payEntry.get(i);
                        // 付款金额
                        BigDecimal rowPayAmount = payRow.getBigDecimal("payamount");

                        // 累加其余行的付款金额
                        sumPayAmount = sumPayAmount.add(rowPayAmount);

                    }

                }
                if (payRate != null && totalAllAmount != null) {
                    payAmount = totalAllAmount.subtract(sumPayAmount);
                }

            } else {

                // Rates not yet at 100 give amount = total × rate / 100; dividing by 100 always
                // ends in a finite decimal, so this unscaled divide has an exact result. Example:
                // total 1000 with rate 25 gives 250.
                if (payRate != null && totalAllAmount != null) {
                    payAmount = totalAllAmount.multiply(payRate.divide(BigDecimalConstants.ONEHUNDRED));
                }
            }

            // Zero is written when the rate or the total is missing.
            model.setValue("payamount", payAmount, rowIndex);

        }

    }

    /**
     * 每一行付款金额带出付款比例
     * 
     * @param newValue
     * @param rowIndex
     */
    private void changePayAmount(Object newValue, int rowIndex) {
        IDataModel model = this.getModel();
        // A cleared amount is treated as zero when the rate is recomputed.
        BigDecimal payAmount = newValue != null ? (BigDecimal) newValue : BigDecimal.ZERO;
        // Amount drives rate only while ispayrate is off; with it on, payrate already drives
        // payamount.
        if (!(Boolean) model.getValue("ispayrate")) {
            BigDecimal total = (BigDecimal) model.getValue("totalallamount");
            BigDecimal totalAllAmount = (total == null) ? BigDecimal.ZERO : total;
            BigDecimal sumPayRate = BigDecimal.ZERO;
            BigDecimal sumPayAmount = BigDecimal.ZERO;
            BigDecimal payRate = BigDecimal.ZERO;
            // 付款明细行
            DynamicObjectCollection payEntry = this.getModel().getEntryEntity("payentry");
            // Amounts are summed over every row, including the edited one, while rates are summed
            // only over the other rows; a row with no amount adds to neither sum.
            for (int i = 0; i < payEntry.size(); i++) {
                // 付款金额
                BigDecimal rowPayAmount = payEntry.get(i).getBigDecimal("payamount");

                if (rowPayAmount != null) {
                    sumPayAmount = sumPayAmount.add(rowPayAmount);
                    if (i != rowIndex) {
                        DynamicObject payRow = payEntry.get(i);
                        // 付款比例
                        BigDecimal rowPayRate = payRow.getBigDecimal("payrate");
                        // 之前的每一行累加的比例总额
                        sumPayRate = sumPayRate.add(rowPayRate);

                    }
                }

            }
            // When the amounts reach the total exactly, this row gets 100 minus the other rows'
            // rates, so the rates total exactly 100. Example: total 300 in rows of 100, the first
            // two at 33.33, the third gets 33.34. A zero total with zero amounts gives rate 0.
            if (sumPayAmount.compareTo(totalAllAmount) == 0) {
                if (totalAllAmount.compareTo(BigDecimal.ZERO) == 0) {
                    payRate = BigDecimal.ZERO;
                } else {
                    // 如果想和其余所有行相等，则去除之前所有行的比例，获得剩下的比例
                    payRate = BigDecimalConstants.ONEHUNDRED.subtract(sumPayRate);
                }

            } else {
                if (totalAllAmount.compareTo(BigDecimal.ZERO) != 0) {
                    // The fraction keeps four decimals, so the percentage has two after × 100.
                    // Example: 100 of 300 gives 0.3333, written as 33.33; a zero total leaves the
                    // rate 0.
                    payRate = payAmount.divide(totalAllAmount, 4, RoundingMode.HALF_UP).multiply(BigDecimalConstants.ONEHUNDRED);
                }

            }
            model.setValue("payrate", payRate, rowIndex);
        }
    }

    /**
     * 合同金额改变时，按比例重新计算付款金额，已改字段：totalallamount
     * 
     * @param totalAllAmount
     *            新合同金额
     */
    private void changeTotalAllAmount(BigDecimal totalAllAmount) {
        // Reapplies the payment plan after the contract total changes: recompute amounts from
        // rates when ispayrate is on, or rates from amounts when it is off. Both branches need a
        // settlement currency for its precision; with none, an existing plan is left unchanged.
        IDataModel model = this.getModel();
        int entryRowCount = model.getEntryRowCount("payentry");
        // An empty or zero total clears every row's payamount, because no share of nothing can be
        // computed.
        if (totalAllAmount == null || totalAllAmount.compareTo(BigDecimal.ZERO) == 0) {
            for (int i = 0; i < entryRowCount; i++) {
                model.setValue("payamount", null, i);
            }
        } else {
            boolean isPayRate = (Boolean) model.getValue("ispayrate");
            DynamicObject settlecurrency = (DynamicObject) this.getModel().getValue("settlecurrency");

            if (isPayRate && settlecurrency != null) {

                // When the currency has an amount precision, every amount is rounded to it with
                // HALF_UP.
                BigDecimal amtprecision = settlecurrency.getBigDecimal("amtprecision");
                BigDecimal sumRate = BigDecimal.ZERO;
                BigDecimal sumAmount = BigDecimal.ZERO;
                for (int i = 0; i < entryRowCount; i++) {
                    BigDecimal payRate = (BigDecimal) model.getValue("payrate", i);
                    BigDecimal payAmount = (BigDecimal) model.getValue("payamount", i);
                    if (payRate != null) {
                        sumRate = sumRate.add(payRate);
                    }
                    if (payRate != null && totalAllAmount != null) {
                        // The row where the running rate reaches 100 absorbs rounding: total minus
                        // the amounts already written. Example: total 100, precision 2, rates
                        // 33.33, 33.33, 33.34 give 33.33, 33.33, then 100 − 66.66 = 33.34.
                        if (sumRate.compareTo(BigDecimalConstants.ONEHUNDRED) == 0) {
                            payAmount = totalAllAmount.subtract(sumAmount);
                        } else {
                            // Rows before the running rate reaches 100 get total × rate / 100,
                            // then rounded.
                            payAmount = totalAllAmount.multiply(payRate.divide(BigDecimalConstants.ONEHUNDRED));
                        }

                    }
                    if (amtprecision != null) {
                        payAmount = payAmount.setScale(amtprecision.intValue(), RoundingMode.HALF_UP);
                    }
                    // The running sum uses the rounded amount, the same value written to the row,
                    // so the closing remainder matches what is stored.
                    sumAmount = sumAmount.add(payAmount);
                    model.setValue("payamount", payAmount, i);
                }
            } else if (!isPayRate && settlecurrency != null) {
                BigDecimal amtprecision = settlecurrency.getBigDecimal("amtprecision");
                if (amtprecision == null) {
                    amtprecision = new BigDecimal(4);
                }
                BigDecimal sumPayAmount = BigDecimal.ZERO;
                BigDecimal sumRate = BigDecimal.ZERO;
                BigDecimal payAmount = BigDecimal.ZERO;
                for (int i = 0; i < entryRowCount; i++) {
                    // Each row's stored amount is divided by the new total, so this branch expects
                    // every row to hold an amount.
                    payAmount = (BigDecimal) model.getValue("payamount", i);
                    // The fraction keeps two more decimals than the amount precision, so the rate keeps
                    // the amount precision after x 100; the row where the running amount reaches the
                    // total gets 100 minus the rates before it.
                    BigDecimal rate = payAmount.divide(totalAllAmount, amtprecision.intValue() + 2, RoundingMode.HALF_UP)
                            .multiply(BigDecimalConstants.ONEHUNDRED);
                    sumPayAmount = sumPayAmount.add(payAmount);
                    // Example: total 300, precision 2, three amounts of 100: rows one and two get
                    // 0.3333 × 100 = 33.33, and row three, where the running sum reaches 300, gets
                    // 100 − 66.66 = 33.34.
                    if (sumPayAmount.compareTo(totalAllAmount) == 0) {
                        model.setValue("payrate", BigDecimalConstants.ONEHUNDRED.subtract(sumRate), i);
                    } else {
                        model.setValue("payrate", rate, i);
                    }
                    // The computed rate is added even on the closing row, but no later row can
                    // close again unless the running amount changes.
                    sumRate = sumRate.add(rate);

                }
            }
        }
    }

    /**
     * 按钮处理器
     */
    private void barBtnProcess() {
        // 根据合同参数中的选项动态显示
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // Without an org no parameters can be read, so button visibility stays as the layout
        // defines it.
        if (org == null) {
            return;
        }
        // Same parameter lookup as statusDefaultValue: the org field's org function plus the org
        // pk.
        Map<String, Object> paraMap = AppParameterHelper.getConmAppParameter(((OrgProp) getModel().getProperty("org")).getOrgFunc(), (Long)org.getPkValue());
        Object activereview = paraMap.get("activereview");
        Object activearchive = paraMap.get("activearchive");
        Object enablearchive = paraMap.get("enablearchive");
        // bar_review shows only when activereview is a Boolean true; a missing or non-Boolean
        // value hides it.
        if ((activereview instanceof Boolean) && (Boolean) activereview) {
            this.getView().setVisible(Boolean.TRUE, "bar_review");
        } else {
            this.getView().setVisible(Boolean.FALSE, "bar_review");
        }
        // With archiving active, enablearchive picks the button: true shows bar_filingapply and
        // hides bar_filing, false does the reverse. Archiving off, or either flag missing or not a
        // Boolean, hides both.
        if ((activearchive instanceof Boolean) && (Boolean) activearchive
                && (enablearchive instanceof Boolean) && (Boolean) enablearchive) {
            this.getView().setVisible(Boolean.TRUE, "bar_filingapply");
            this.getView().setVisible(Boolean.FALSE, "bar_filing");

        } else if ((activearchive instanceof Boolean) && (Boolean) activearchive
                && (enablearchive instanceof Boolean) && !(Boolean) enablearchive) {
            this.getView().setVisible(Boolean.FALSE, "bar_filingapply");
            this.getView().setVisible(Boolean.TRUE, "bar_filing");
        } else {
            this.getView().setVisible(Boolean.FALSE, "bar_filingapply");
            this.getView().setVisible(Boolean.FALSE, "bar_filing");

        }
    }
    
    //订货渠道新增改变字段事件
    private void orderChannelChanged(DynamicObject orderChannel) {
    	// Clearing the order channel clears customer and settlement currency, and leaves totals
    	// and entry rows as they are.
    	if(orderChannel==null) {
    		this.getModel().setValue("customer", null);
    		this.getModel().setValue("settlecurrency", null);
    		
            return;
        }
    	// The settlement currency is taken from the chosen channel's currency field, which may
    	// itself be empty.
    	DynamicObject currency=orderChannel.getDynamicObject("currency");
    	
        this.getModel().setValue("settlecurrency", currency);
        // A new channel zeroes both header totals.
        this.getModel().setValue("totalamount", 0L);
        this.getModel().setValue("totalallamount", 0L);
        // Existing billentry lines are deleted and replaced by one blank row, so lines entered
        // under the previous channel are not kept.
        this.getModel().deleteEntryData("billentry");
        this.getModel().createNewEntryRow("billentry");
    	
    }
    // 销售渠道新增改变字段事件
    private void salechannelChange(DynamicObject salechannel){
        // A channel with a sale org writes that org to the header and returns, leaving
        // orderchannel and settleorg as they are.
        if(salechannel != null) {
          DynamicObject saleorg = salechannel.getDynamicObject("saleorg");
          if( saleorg !=null) {
              this.getModel().setValue("org", saleorg);
              return;
          }
        } 
        // A cleared channel, or one without a sale org, clears orderchannel, org and settleorg
        // together.
        this.getModel().setValue("orderchannel", null);
        this.getModel().setValue("org", null);
        this.getModel().setValue("settleorg", null);      
    }
}
