/*
 * Handles hyperlink clicks in the review application list. Default handling is always cancelled. A
 * "billno" click opens the application itself in a new main tab, and a "contractnum" click opens
 * the source contract read-only in a new tab. Other fields get only the cancel.
 */
package kd.occ.ocfcmm.formplugin.contract;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 合同评审申请列表
 *
 */
public class ReviewApplyList extends AbstractListPlugin{


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancelling the default link action means only the forms opened below appear.
        args.setCancel(true);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        Object pkId = billList.getFocusRowPkId();
        // The row is loaded for every click, although only the "contractnum" branch uses its
        // fields.
        DynamicObject rowData = BusinessDataServiceHelper.loadSingle(pkId,"ocfcmm_reviewapply","id,srcbillentity,srcbillid");

        //单据编号
        if("billno".equals(fieldName)){
            BillShowParameter param = new BillShowParameter();
            param.setPkId(pkId);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setFormId("ocfcmm_reviewapply");
            this.getView().showForm(param);
        }else if("contractnum".equals(fieldName)){
            //合同编码
            String srcbillentity = rowData.getString("srcbillentity");
            long srcbillid = rowData.getLong("srcbillid");
            // A row with no source entity, or with source id 0, opens nothing.
            if(StringUtil.isEmpty(srcbillentity) || srcbillid==0){
                return;
            }
            BillShowParameter param = new BillShowParameter();
            param.setPkId(srcbillid);
            param.setStatus(OperationStatus.VIEW);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The source entity name is used directly as the form id, unlike the edit form, which
            // maps it to a review layout.
            param.setFormId(srcbillentity);
            this.getView().showForm(param);
        }
    }
}
