/*
 * Guards the "draw" operation of the contract filing application form. It cancels the operation
 * when no applying org is chosen, or when that org's "enablearchive" parameter for
 * ocfcmm_filingapply is off. Every other operation key passes through unchanged.
 */
package kd.occ.ocfcmm.formplugin.contract;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.occ.ocfcmm.business.helper.AppParameterHelper;

/**
 * 合同归档申请单编辑态插件
 *
 */
public class ContractFilingApplyEdit extends AbstractBillPlugIn {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "draw":
                DynamicObject org = (DynamicObject) getModel().getValue("org");
                // Without an org there is no id to read the parameter with, so the operation is
                // cancelled and the method returns before the lookup.
                if (org == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择申请组织", "ContractFilingApplyEdit_0", "occ-ocfcmm-formplugin"));
                    args.setCancel(true);
                    return;
                }
                Long orgId = (Long) org.getPkValue();
                // The returned Object is cast to a primitive boolean, so the parameter must come
                // back as a non-null Boolean.
                boolean enablearchive = (boolean) AppParameterHelper.getAppParameterByFormId("ocfcmm_filingapply", orgId, "enablearchive");
                if (!enablearchive) {
                    getView().showMessage(ResManager.loadKDString("当前申请组织没有启用归档申请，请到系统参数中开启", "ContractFilingApplyEdit_1", "occ-ocfcmm-formplugin"));
                    // The message tells the user to turn the parameter on; the operation is
                    // cancelled but the form stays open.
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }
}
