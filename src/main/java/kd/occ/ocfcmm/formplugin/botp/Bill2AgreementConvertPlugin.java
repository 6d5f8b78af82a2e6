/*
 * After a conversion produces target bills, fills in a missing contract category from the
 * bill-type parameter and may mark the bill's sign status as inactive from the org's application
 * parameter. afterConvert reads the org function of the target's "org" field and the converted
 * target entities, then hands both to dealCategory. dealCategory walks each bill and caches the
 * category found for each bill type for the length of one call. Bills without a bill type, and
 * bills that already have a category, are left unchanged, sign status included.
 */
package kd.occ.ocfcmm.formplugin.botp;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.property.OrgProp;
import kd.occ.ocfcmm.business.helper.AppParameterHelper;
import kd.occ.ocfcmm.business.helper.BillTypeParameterHelper;
import kd.occ.ocfcmm.common.enums.BizSignStatusEnum;

/**
 * 转换生成协议后，按单据类型参数补充合同类别及签署状态
 *
 */
public class Bill2AgreementConvertPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        BillEntityType tgtMainType = getTgtMainType();
        // The org function of the target's "org" field is passed on to the application parameter
        // lookup made for each bill's org.
        String viewType = ((OrgProp) tgtMainType.getProperty("org")).getOrgFunc();
        ExtendedDataEntitySet tgt = e.getTargetExtDataEntitySet();
        // The target bills are found using the string form of the target main type as the entity
        // key.
        ExtendedDataEntity[] entitys =tgt.FindByEntityKey(tgtMainType.toString());
        dealCategory(entitys,viewType);
    }

    private void dealCategory(ExtendedDataEntity[] entitys,String viewType){
        if(entitys ==null || entitys.length==0) return;
        // Maps a bill type pk to a category id. An entry is stored only when a category is found,
        // so a bill type whose parameter has no category is looked up again for each bill of that
        // type.
        Map<Object,Long> categoryMap = new HashMap<>();
        for (ExtendedDataEntity entity:entitys) {
            DynamicObject bill = entity.getDataEntity();
            DynamicObject billType = bill.getDynamicObject("billtype");
            if(billType==null) continue;
            DynamicObject category = bill.getDynamicObject("category");
            // Only bills without a category are handled, and the sign-status check below also sits
            // inside this branch.
            if(category==null){
                Long categoryID = categoryMap.get(billType.getPkValue());
                if(categoryID==null){
                    // The bill-type parameter is read for the target main type, not the source.
                    DynamicObject param = BillTypeParameterHelper.getBillTypeParameter(getTgtMainType(),
                            (Long) billType.getPkValue());
                    if(param!=null){
                        category = param.getDynamicObject("category");
                        if(category!=null){
                            categoryMap.put(billType.getPkValue(), (Long) category.getPkValue());
                            // The category is written by id through "category_id". The cached
                            // branch below reuses the id without reloading the parameter.
                            bill.set("category_id", category.getPkValue());
                        }
                    }
                }else {
                    bill.set("category_id", categoryID);
                }
                // This runs whether or not a category was found. The status becomes INACTIVE only
                // when "activesign" is a Boolean false; a missing or non-Boolean value leaves the
                // sign status untouched.
                Optional.ofNullable(bill.getDynamicObject("org")).ifPresent( o ->{
                    Map<String, Object> paraMap = AppParameterHelper.getConmAppParameter(viewType,
                            (Long) o.getPkValue());
                    Object activesign = paraMap.get("activesign");
                    if(activesign instanceof Boolean && !(Boolean)activesign){
                        bill.set("signstatus", BizSignStatusEnum.INACTIVE.getValue());
                    }
                });

            }
        }
    }

}
