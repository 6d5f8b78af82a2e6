/*
 * Edit form for a contract review application. After data binding it hides the approval-record
 * panel when there is no business key or no approval data. It then embeds the source contract,
 * read-only, in a container panel, choosing the review layout from the source entity name. Before
 * the "draw" operation it checks the applying org and its "activereview" parameter for
 * ocfcmm_reviewapply, cancelling the operation when either is missing or off.
 */
package kd.occ.ocfcmm.formplugin.contract;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.bos.workflow.component.ApprovalRecord;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.occ.ocfcmm.business.helper.AppParameterHelper;

/**
 * 合同评审申请单编辑界面
 *
 */
public class ReviewApplyEdit extends AbstractFormPlugin{

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //流程显隐
        String businessKey = ((ApprovalRecord)this.getControl("approvalrecordap")).getBusinessKey();
        // Both the business key and the record groups come from the same "approvalrecordap"
        // control.
        List<IApprovalRecordGroup> arData = ((ApprovalRecord)this.getControl("approvalrecordap")).getArData();
        // 无业务数据或无流程数据时隐藏流程面板
        if (StringUtils.isEmpty(businessKey) || (arData == null || arData.size() <= 0)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap1"});
        }
        //合同信息显示
        showContractBill();
    }

    /**
     * 显示合同
     */
    private void showContractBill() {
        Object srcbillid = getModel().getValue("srcbillid");
        String srcbillentity = (String)getModel().getValue("srcbillentity");
        // Because && binds tighter than ||, the panel is hidden when the id is null, when it is a
        // Long equal to 0, or when the entity name is empty. An id of another type is only checked
        // for null.
        if(srcbillid ==null||(srcbillid instanceof Long)&&((long)srcbillid)==0L||StringUtils.isEmpty(srcbillentity)){
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap"});
            return;
        }
        // The panel is shown before the layout is resolved. For an entity with no mapped layout,
        // the method returns with the panel visible and nothing opened in it.
        getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap"});
        BillShowParameter contract = new BillShowParameter();
        // InContainer with target key "flexpanelap" loads the contract inside this form's panel
        // rather than in a new tab.
        contract.getOpenStyle().setTargetKey("flexpanelap");
        contract.getOpenStyle().setShowType(ShowType.InContainer);
        String layout = getLayoutByEntityName(srcbillentity);
        if(StringUtils.isEmpty(layout)) return;
        contract.setFormId(layout);
        contract.setPkId(srcbillid);
        contract.setStatus(OperationStatus.VIEW);
        this.getView().showForm(contract);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "draw":
                DynamicObject org = (DynamicObject) getModel().getValue("org");
                if (org == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择申请组织", "ReviewApplyEdit_0", "occ-ocfcmm-formplugin"));
                    args.setCancel(true);
                    return;
                }
                Long orgId = (Long) org.getPkValue();
                // The value read here is "activereview", although the local variable is named
                // enablearchive. It is unboxed, so it must be a non-null Boolean.
                boolean enablearchive = (boolean) AppParameterHelper.getAppParameterByFormId("ocfcmm_reviewapply", orgId, "activereview");
                if (!enablearchive) {
                    getView().showMessage(ResManager.loadKDString("当前申请组织没有启用评审申请，请到系统参数中开启", "ReviewApplyEdit_1", "occ-ocfcmm-formplugin"));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 合同评审表对应合同编辑布局标识
     * @param entity 合同实体标识
     * @return 编辑实体标识
     */
    private static String getLayoutByEntityName(String entity){
        // Maps six contract entities to their review layouts, for example "ocfcmm_purcontract"
        // gives "conm_purreview"; any other name gives null. The caller only reaches this after
        // checking that the name is not empty.
        switch (entity){
            case "ocfcmm_salcontract":
                return "conm_salreview";
            case "ocfcmm_salsupagrt":
                return "conm_salsareview";
            case "ocfcmm_salendagrt":
                return "conm_saleareview";
            case "ocfcmm_purcontract":
                return "conm_purreview";
            case "ocfcmm_purendagrt":
                return "conm_pureareview";
            case "ocfcmm_pursupagrt":
                return "conm_pursareview";
            default:
                return null;
        }

    }


}
