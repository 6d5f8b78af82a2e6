/*
 * Drives the electronic-signature workflow of a contract bill form. Toolbar buttons are shown or
 * hidden from the bill, sign, review and cancel statuses, and the signing-party field becomes
 * required when electronic signing is ticked. After an operation succeeds, afterDoOperation sends
 * its key to the upload, party-sign, replace or revoke routine, each calling ElecSignHelper and
 * then refreshing the buttons. Revoke must first pass a yes/no dialog: beforeDoOperation cancels
 * the first attempt and confirmCallBack re-runs it with a marker option. A timed-out upload is
 * polled on a shared background pool, which writes the new sign status straight to the database.
 */
package kd.occ.ocfcmm.formplugin.tpl;

import java.util.Collections;
import java.util.EventObject;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.occ.ocbase.common.enums.changemodel.BizCancelStatusEnum;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocfcmm.business.helper.ElecSignHelper;
import kd.occ.ocfcmm.business.pojo.ElecHttpResult;
import kd.occ.ocfcmm.common.enums.BizReviewStatusEnum;
import kd.occ.ocfcmm.common.enums.BizSignStatusEnum;

/**
 * Registers itself as the upload listener of the signattachment panel, so panel upload events
 * reach this instance.
 */
public class ElecSignTplPlugin extends AbstractBillPlugIn implements UploadListener {

    private static final Log logger = LogFactory.getLog(ElecSignTplPlugin.class);
    /**
     * Name of the operate-option variable that marks a revoke run started from the confirmation
     * dialog rather than by the user.
     */
    private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";
    /**
     * Result code that ElecSignHelper results carry on success; every getCode comparison below
     * tests against it.
     */
    private static final String HTTPOK = "0";
    /**
     * Static, so one cached pool serves every open form; it runs the upload polling tasks that
     * outlive the request that started them.
     */
    private static ExecutorService executorService = ThreadPools.newCachedExecutorService("occ-ocfcmm-elec");

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        AttachmentPanel attachmentPanel = this.getControl("signattachment");
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // Button control runs only once an org is bound; with no org, the buttons keep their
        // default visibility.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            this.elecSignBtnControl();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propName = args.getProperty().getName();
        // Only the iselecsignature checkbox is handled; every other property change falls through
        // with no effect.
        switch (propName) {
            // 是否需要电子签章
            case "iselecsignature":
                this.setContractPart();
                break;
            default:
                break;
        }
    }

    /**
     * 设置甲方、乙方签约主体为必录
     */
    private void setContractPart() {
        // The value is unboxed, so the checkbox is expected to hold a non-null boolean; ticking it
        // makes contparties required, unticking releases it.
        boolean isElecSign = (boolean) this.getModel().getValue("iselecsignature");
        this.setMustInput("contparties", isElecSign);
    }

    /**
     * 设置字段为必录
     *
     * @param fieldName  字段名
     * @param isMustInput 是否必录
     */
    private void setMustInput(String fieldName, boolean isMustInput){
        FieldEdit fieldEdit = this.getFieldEdit(fieldName);
        // The null check lets the call pass silently when the view returns no control for the key.
        if(fieldEdit!=null){
            fieldEdit.setMustInput(isMustInput);
        }
    }

    /**
     * 获取字段编辑器
     */
    private FieldEdit getFieldEdit(String key){
        return this.getView().getControl(key);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operate key decides the branch; only revoke is intercepted here.
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (key) {
            case "revoke":
                FormOperate operate = (FormOperate) args.getSource();
                RefObject<String> afterConfirm = new RefObject<>();
                // First attempt: the option lacks afterconfirm, so the dialog is shown and this
                // run is cancelled. confirmCallBack then re-invokes revoke with the variable set,
                // the lookup succeeds, and the operation goes ahead.
                if (!operate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, afterConfirm)) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("revoke", this);
                    // 是否确认撤销,确认撤销，将清除合同上的签字图片和盖章
                    this.getView().showConfirm(ResManager.loadKDString("撤销将清除签章信息，是否继续进行该操作？","ElecSignTplPlugin_12","occ-ocfcmm-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        OperationResult result = args.getOperationResult();
        // Some operations return no result; nothing is dispatched or refreshed for them.
        if (result == null) {
            return;
        }
        boolean operationSuccess = result.isSuccess();
        boolean validateSuccess = result.getValidateResult().isSuccess();
        // Both the operation and its validation must succeed, so a failed save or validation never
        // reaches the e-sign service.
        if (operationSuccess && validateSuccess) {
            switch (key) {
                case "uploadcontract":
                    // 上传合同
                    this.uploadContract();
                    break;
                case "partbsign":
                    // 乙方签章
                    this.partSign("partb");
                    break;
                case "partasign":
                    // 甲方签章
                    this.partSign("parta");
                    break;
                case "replace":
                    // 替换签章合同
                    this.updateSignedContract();
                    break;
                case "revoke":
                    // 撤销
                    this.revokeContract();
                    break;
                default:
                    break;
            }
            // 更新操作按钮
            this.elecSignBtnControl();
        }
    }

    /**
     * 调用电子签章接口，下载已签章合同
     */
    private void updateSignedContract(){
        // Form id passed to the download helper along with the bill id.
        String formId = "ocfcmm_salcontract";
        // 单据编码
        String contractNo = (String) this.getModel().getValue("billno");
        // 从契约获取
        DynamicObject contparties = (DynamicObject) this.getModel().getValue("contparties");
        // contparties is dereferenced without a check, so a signing party must be selected before
        // replace runs.
        QFilter kdappidFilter = new QFilter("id", "=", contparties.getPkValue());
        // 查询电子签章成功的契约主体
        QFilter resultcode = new QFilter("resultcode", "=", "1");
        DynamicObject contractObject = BusinessDataServiceHelper.loadSingle("contractsubject", "id,kdAppId,uuid,resultcode,resultdesc",
                new QFilter[]{kdappidFilter.and(resultcode)});
        if (contractObject == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有电子签章成功的契约主体，无法替换签章合同","ElecSignTplPlugin_13","occ-ocfcmm-formplugin", new Object[0]));
            return;
        }
        String kdappid = contractObject.getString("kdAppId");
        String uuid = contractObject.getString("uuid");
        Object pkid = this.getModel().getValue("id");
        ILocaleString billName = (ILocaleString) this.getModel().getValue("billname");
        // The Chinese-locale value of the bill name is sent as the contract name.
        String contractname = billName.getLocaleValue_zh_CN();
        ElecHttpResult signFile = ElecSignHelper.downloadSignFile(kdappid, uuid, formId, pkid.toString(), contractNo, contractname);
        // The download outcome is only logged; the view is refreshed either way and no
        // notification is shown.
        logger.info("电子签章：下载结果:" + (signFile.getCode().equals(HTTPOK) ? "成功" : "失败")
                + "; msg:formid:" + formId + "; pkid:" + pkid + " ;billno:" + contractNo);
        this.getView().updateView();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // The callback id matches the one created in beforeDoOperation; a No answer leaves the
        // cancelled revoke cancelled.
        if (evt.getCallBackId().equals("revoke") && evt.getResult() == MessageBoxResult.Yes) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
            this.getView().invokeOperation("revoke", operateOption);
        }
    }

    /**
     * 电子签章按钮控制
     */
    private void elecSignBtnControl() {
        // Read as Boolean and unboxed in the if below, so a missing value would stop the method
        // before any button changes.
        Boolean isElecSign = (Boolean) this.getModel().getValue("iselecsignature");
        String signstatus = (String) this.getModel().getValue("signstatus");
        String billstatus = (String) this.getModel().getValue("billstatus");
        String reviewstatus = (String) this.getModel().getValue("reviewstatus");
        String cancelstatus = (String) this.getModel().getValue("cancelstatus");
        // E-sign on: bar_signconfirm is always hidden. A saved bill shows bar_bizprocess and
        // bar_preview, a submitted bill hides both, and any other status shows only
        // bar_bizprocess.
        if (isElecSign) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_signconfirm"});
            if (Status.SAVED.toString().equalsIgnoreCase(billstatus)) {
                // 签章预览合同
                this.getView().setVisible(Boolean.TRUE, new String[]{"bar_bizprocess"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"bar_preview"});
            } else if (Status.SUBMITED.toString().equalsIgnoreCase(billstatus)) {
                // 签章预览合同
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_bizprocess"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_preview"});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{"bar_bizprocess"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_preview"});
            }
            // Upload needs all three: unsigned, review inactive or passed, and not cancelled.
            // Example: unsigned, review passed, uncancelled shows bar_upload; the same bill under
            // review hides it.
            if (BizSignStatusEnum.UNSIGN.getValue().equalsIgnoreCase(signstatus)
                    && (BizReviewStatusEnum.INACTIVE.getValue().equalsIgnoreCase(reviewstatus) || BizReviewStatusEnum.PASS.getValue().equalsIgnoreCase(reviewstatus))
                    && BizCancelStatusEnum.UNCANCEL.getValue().equalsIgnoreCase(cancelstatus)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"bar_upload"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_upload"});
            }
            // bar_part1stsign appears once the contract is uploaded or the PARTBSIGN status is
            // reached; bar_part2stsign, below, mirrors it for PARTASIGN.
            if (BizSignStatusEnum.PARTBSIGN.getValue().equalsIgnoreCase(signstatus) || BizSignStatusEnum.UPLOADFINISH.getValue().equalsIgnoreCase(signstatus)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"bar_part1stsign"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_part1stsign"});
            }
            if (BizSignStatusEnum.PARTASIGN.getValue().equalsIgnoreCase(signstatus) || BizSignStatusEnum.UPLOADFINISH.getValue().equalsIgnoreCase(signstatus)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"bar_part2stsign"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_part2stsign"});
            }

            // Revoke is offered in any of the three in-progress sign states; unsigned or inactive
            // bills hide it.
            if (BizSignStatusEnum.PARTASIGN.getValue().equalsIgnoreCase(signstatus) || BizSignStatusEnum.PARTBSIGN.getValue().equalsIgnoreCase(signstatus)
                    || BizSignStatusEnum.UPLOADFINISH.getValue().equalsIgnoreCase(signstatus)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"bar_revoke"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_revoke"});
            }
            // 附件控制
            if (Status.SAVED.toString().equalsIgnoreCase(billstatus)) {
                this.getView().setEnable(Boolean.TRUE, new String[]{"signattachment"});
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[]{"signattachment"});
            }
        } else {
            // E-sign off: preview stays visible for inactive or unsigned bills, and the manual
            // bar_signconfirm button is hidden only when signing is inactive.
            if (BizSignStatusEnum.INACTIVE.getValue().equalsIgnoreCase(signstatus) || BizSignStatusEnum.UNSIGN.getValue().equalsIgnoreCase(signstatus)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"bar_preview"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_preview"});
            }
            if (BizSignStatusEnum.INACTIVE.getValue().equalsIgnoreCase(signstatus)) {
                // 签章状态未启用：不显示签章状态确认
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_signconfirm"});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{"bar_signconfirm"});
            }

            // All e-sign actions are hidden and the attachment panel stays editable whatever the
            // bill status.
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_upload"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_part1stsign"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_part2stsign"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_revoke"});
            this.getView().setEnable(Boolean.TRUE, new String[]{"signattachment"});
        }
    }
    
    /**
     * 上传合同给电子签章平台
     */
    private void uploadContract() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // The primary key is sent as a string; the bill is expected to be saved already so a key
        // exists.
        String pk = dataEntity.getPkValue().toString();
        // [契约-甲方]
        String party1st = (String) this.getModel().getValue("party1st");
        // [契约-乙方]
        String party2nd = (String) this.getModel().getValue("party2nd");
        // 单据编号
        String billno = (String) this.getModel().getValue("billno");
        // Both parties must be present before any call to the service.
        if (StringUtils.isEmpty(party1st) || StringUtils.isEmpty(party2nd)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先维护甲方,乙方","ElecSignTplPlugin_3","occ-ocfcmm-formplugin", new Object[0]));
            return;
        }
        // Captured on the request thread because the pool thread has no request context; the task
        // installs this copy at its start.
        RequestContext context = RequestContext.get();
        ElecHttpResult elecHttpResult = ElecSignHelper.uploadContract(party1st, party2nd, billno, pk);
        // Code "504" is a timeout. The upload may still finish, so a 3-second tip is shown and
        // polling decides the outcome.
        if ("504".equalsIgnoreCase(elecHttpResult.getCode())) {
            this.getView().showTipNotification(ResManager.loadKDString("合同上传超时，请稍后刷新页面或重试","ElecSignTplPlugin_4","occ-ocfcmm-formplugin", new Object[0]), 3000);
            // Sign parameters for party A supply the kdappid, uuid and userid that the polling
            // call needs.
            Map<String, String> signParam = ElecSignHelper.getSignParam(party1st, party2nd, "parta");
            if (signParam.size() <= 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("获取签约双方信息失败","ElecSignTplPlugin_10","occ-ocfcmm-formplugin", new Object[0]));
                return;
            }
            // ElecSignHelper.getSignParam 返回Map中的参数success、msg
            // 返回success为0，则 msg为要返回给前端的参数
            if ("0".equals(signParam.get("success"))) {
                this.getView().showErrorNotification(signParam.get("msg"));
                return;
            }
            // Default result for the task when all polls fail.
            ElecHttpResult errorResult = ElecHttpResult.getErrorMsg();
            CompletableFuture.supplyAsync(() -> {
                RequestContext.copyAndSet(context);
                // 每8秒做轮询
                for (int i = 1; i <= 4; i++) {
                    try {
                        TimeUnit.SECONDS.sleep(8);
                    } catch (InterruptedException e) {
                        logger.error("电子签章：uploadContract;error message" + e.getMessage());
                    }
                    // An empty userid becomes a null user list rather than a list holding an empty
                    // string.
                    ElecHttpResult signUrl = ElecSignHelper.getHandSignUrl(signParam.get("kdappid"), signParam.get("uuid"), billno,StringUtils.isEmpty(signParam.get("userid"))? null: Collections.singletonList(signParam.get("userid")));
                    if (HTTPOK.equalsIgnoreCase(signUrl.getCode())) {
                        return ElecHttpResult.getOkMsg(ResManager.loadKDString("合同上传成功","ElecSignTplPlugin_6","occ-ocfcmm-formplugin", new Object[0]));
                    }
                }
                return errorResult;
            }, executorService).whenComplete((result, throwable) -> {
                // Logged at error level for every outcome, success included.
                logger.error("电子签章：执行线程完结果：" + result.getMsg());
                // The worker saves the signstatus on the bill loaded from the database, not on the
                // form's dataEntity, so the user's unsaved edits are neither raced nor saved. The
                // open view still shows the old signstatus until it is reloaded.
                if (HTTPOK.equals(result.getCode())) {
                    // 变更签章状态并保存
                    DynamicObject bill = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), dataEntity.getDataEntityType());
                    // Only the successful poll case writes the new status; after four failures the
                    // bill keeps its previous signstatus.
                    bill.set("signstatus", BizSignStatusEnum.UPLOADFINISH.getValue());
                    SaveServiceHelper.save(new DynamicObject[]{bill});
                }
            }).exceptionally(throwable -> {
                logger.error("电子签章：异步上传合同发生错误:" + throwable.getMessage());
                return ElecHttpResult.getErrorMsg(ResManager.loadKDString("上传合同发生错误","ElecSignTplPlugin_7","occ-ocfcmm-formplugin", new Object[0]));
            });
        } else if("1034".equals(elecHttpResult.getCode()) || HTTPOK.equals(elecHttpResult.getCode())){
            dataEntity.set("signstatus", BizSignStatusEnum.UPLOADFINISH.getValue());
            SaveServiceHelper.save(new DynamicObject[]{dataEntity});
            // Only the signstatus field is redrawn; afterDoOperation then refreshes the buttons
            // from the new value.
            this.getView().updateView("signstatus");
            this.getView().showSuccessNotification(ResManager.loadKDString("合同上传成功","ElecSignTplPlugin_6","occ-ocfcmm-formplugin", new Object[0]));
        }
        else {
            // Any other code shows the service message and leaves the status untouched.
            this.getView().showErrorNotification(elecHttpResult.getMsg());
        }
    }

    /**
     * 签章接口
     *
     * @param type 签章方（parta：甲方，其他：乙方）
     */
    private void partSign(String type) {
        String party1st = (String) this.getModel().getValue("party1st");
        String party2nd = (String) this.getModel().getValue("party2nd");
        String billno = (String) this.getModel().getValue("billno");
        // Party A (type "parta") gets a hand-sign page opened in the browser; any other type, such
        // as "partb", has a message sent instead.
        String action = "";
        if ("parta".equals(type)) {
            action = "openUrl";
        } else {
            action = "sendMsg";
        }
        switch (action) {
            case "openUrl":
                ElecHttpResult partaSign = ElecSignHelper.getSignUrl(party1st, party2nd, billno, type);
                if (HTTPOK.equalsIgnoreCase(partaSign.getCode())) {
                    // The result data is cast to a string map; handSignUrl is the only key read.
                    Map<String, String> data = (Map) partaSign.getData();
                    String handSignUrl = data.get("handSignUrl");
                    if (StringUtils.isEmpty(handSignUrl)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("获取手签地址为空，无法打开网页","ElecSignTplPlugin_9","occ-ocfcmm-formplugin", new Object[0]));
                        return;
                    }
                    logger.info("occelecsign_openUrl_handSignUrl_pc_" + handSignUrl);
                    // The URL is opened in a new browser page; signstatus is not changed here.
                    this.getView().openUrl(handSignUrl);
                } else {
                    this.getView().showErrorNotification(partaSign.getMsg());
                }
                break;
            case "sendMsg":
                // The service message is shown on both success and failure; only the notification
                // style differs.
                ElecHttpResult sendResult = ElecSignHelper.sendMessage(party1st, party2nd, billno, type);
                if (HTTPOK.equalsIgnoreCase(sendResult.getCode())) {
                    this.getView().showSuccessNotification(sendResult.getMsg());
                } else {
                    this.getView().showErrorNotification(sendResult.getMsg());
                }
                break;
            default:
                break;
        }
    }

    /**
     * 撤销合同
     */
    private void revokeContract() {
        String billNo = (String) this.getModel().getValue("billno");
        String party1st = (String) this.getModel().getValue("party1st");
        String party2nd = (String) this.getModel().getValue("party2nd");
        // Parameters are always fetched for "parta", whichever party signed; the empty-map and
        // success "0" checks match those in uploadContract.
        Map<String, String> param = ElecSignHelper.getSignParam(party1st, party2nd, "parta");
        if (param.size() <= 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("获取签约双方信息失败","ElecSignTplPlugin_10","occ-ocfcmm-formplugin", new Object[0]));
            return;
        }
        if ("0".equals(param.get("success"))) {
            this.getView().showErrorNotification(param.get("msg"));
            return;
        }
        // Revocation is keyed by kdappid, uuid and bill number.
        ElecHttpResult revokeSign = ElecSignHelper.revokeSign(param.get("kdappid"), param.get("uuid"), billNo);
        if (HTTPOK.equalsIgnoreCase(revokeSign.getCode())) {
            // On success the bill returns to UNSIGN and signdate and signer are cleared, then the
            // whole data entity is saved. With UNSIGN, the button refresh that follows hides the
            // sign and revoke buttons and may show upload again.
            DynamicObject dataEntity = this.getModel().getDataEntity();
            dataEntity.set("signstatus", BizSignStatusEnum.UNSIGN.getValue());
            dataEntity.set("signdate", null);
            dataEntity.set("signer", null);
            SaveServiceHelper.save(new DynamicObject[]{dataEntity});

            this.getView().updateView("signstatus");
            this.getView().updateView("signdate");
            this.getView().updateView("signer");
            // The attachment panel is redrawn as well, since revoking clears the signature and
            // seal images.
            this.getView().updateView("signattachment");
            this.getView().showSuccessNotification(ResManager.loadKDString("撤销成功","ElecSignTplPlugin_11","occ-ocfcmm-formplugin", new Object[0]));
        } else {
            // A failed revoke leaves the sign fields and status unchanged.
            this.getView().showErrorNotification(revokeSign.getMsg());
        }
    }
    
}
