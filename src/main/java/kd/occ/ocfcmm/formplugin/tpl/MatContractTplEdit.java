/*
 * Form plugin logic for a material contract template bill that keeps the header (org, settlement
 * currency, tax mode, head totals) and the "billentry" row grid consistent while a user edits.
 * propertyChanged is the central dispatcher. It routes each field edit to a helper that converts
 * quantities, rebuilds row amounts through AmountHelper, validates discounts, fetches item prices,
 * or adjusts head totals when "isentrysumamt" is on. Writes made between begin() and end() set the
 * page-cache flag "ppcvar" to "false", which makes propertyChanged ignore the changes those writes
 * cause. Row deletion spans two events: beforeDeleteRow stores computed totals in the page cache
 * and afterDeleteRow applies them. After a save, discount amounts and actual prices are recomputed
 * row by row.
 */
package kd.occ.ocfcmm.formplugin.tpl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;
import kd.occ.ocbase.common.enums.changemodel.ChangeTypeEnum;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.PriceServiceUtil;
import kd.occ.ocbase.common.util.SaleOrderUtil;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;
import kd.occ.ocfcmm.business.helper.AmountHelper;
import kd.occ.ocfcmm.business.helper.BillQtyAndUnitHelper;
import kd.occ.ocfcmm.common.enums.DiscountTypeEnum;
import kd.occ.ocfcmm.common.utils.FcmmCommonUtils;

/**
 * Besides the bill events it inherits, the class handles toolbar item clicks and F7 lookups on its
 * own controls. It has no instance state, so values that must survive between events are kept in
 * the page cache.
 */
public class MatContractTplEdit extends OcbaseBillPlugin implements RowClickEventListener, BeforeF7SelectListener {

	/**
	 * 操作key定义
	 */
	public static final String OP_SAVE = "save";
    public static final String OP_SUBMIT = "submit";
    
    /**
     * Page-cache key under which beforeDeleteRow stores the JSON of head totals for afterDeleteRow
     * to apply once the rows are gone.
     */
    private static final String CACHE_SUMAMOUNT = "MatContractTplPlugin_sumAmount";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		/**
		 * 添加工具栏点击事件
		 */
		Toolbar toolbar = getView().getControl("tbmainentry");
		// Each control is looked up and null-checked, so a form without that control simply gets
		// no listener for it.
		if(toolbar != null) {
			toolbar.addItemClickListener(this);
		}
		
		/**
		 * 添加f7事件
		 */
		BasedataEdit unit = this.getView().getControl("unit");
		if(unit != null) {
			unit.addBeforeF7SelectListener(this);
		}

		BasedataEdit item = this.getView().getControl("item");
		if(item != null) {
			item.addBeforeF7SelectListener(this);
		}

		BasedataEdit orderChannel = this.getView().getControl("orderchannel");
		if(orderChannel != null) {
			orderChannel.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		/**
		 * 给分录的采购組織賦值
		 */
		DynamicObject org = (DynamicObject)this.getModel().getValue("org");
		// Without an org the rows keep their existing entrypurorg.
		if(org == null) {
			return ;
		}
		
		// Rows are changed with row.set on the data entity rather than through the model's
		// setValue, so the grid must be refreshed explicitly with updateView below.
		DynamicObject entity = this.getModel().getDataEntity(true);
        DynamicObjectCollection billEntry = entity.getDynamicObjectCollection("billentry");
        for(DynamicObject row : billEntry) {
        	row.set("entrypurorg", org);
        }
        
        this.getView().updateView("billentry");
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();	
		
		/**
		 * 根据字段进行范围过滤
		 */
		int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
		// Both lookups read the currently focused billentry row, so the filter follows whichever
		// row the F7 was opened from.
		DynamicObject material = (DynamicObject)this.getModel().getValue("material", rowIndex);
		
		switch(key) {
		case "unit":
			// With no material on the row, the unit list opens without a filter.
			if(material == null) {
				break;
			}
			
			DynamicObject baseUnit = (DynamicObject)this.getModel().getValue("baseunit", rowIndex);
			// A missing base unit is passed as id 0; the unit lookup is then limited to the ids
			// returned by getAssistMUListResult.
			Long srcmuId = baseUnit == null ? Long.valueOf(0L) : (Long)baseUnit.getPkValue();
			List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult((Long)material.getPkValue(), srcmuId, "1");
			QFilter qFilter = new QFilter("id", "in",unitIds);
			showParameter.getListFilterParameter().setFilter(qFilter);
			break;
		case "orderchannel":
			Object saleOrgId = this.getF7PKValue("org");
			// The channel list depends on the sale org, so the lookup is cancelled with a tip
			// until org is filled.
			if (saleOrgId == null) {
				e.setCancel(true);
				getView().showTipNotification(
						ResManager.loadKDString("请先选择销售组织。", "SaleOrderEdit_0", "occ-ocbsoc-formplugin", new Object[0]));
				return;
			}
			F7Utils.addF7Filter(e, this.getOrderChannelFitler());
			break;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		
		AbstractOperate op = (AbstractOperate) e.getSource();
		if (Objects.equals("rowclose", op.getOperateKey())) {
			/*
			 * 行关闭时，设置此参数为true
			 */
			op.getOption().setVariableValue("bos_listselectedrowcollection", "true");
		}
		String key = op.getOperateKey();
		switch(key) {
		case OP_SAVE:
			break;
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operationKey = afterDoOperationEventArgs.getOperateKey();
		
		/**
		 * 保存后计算分录折扣额及实际单价
		 */
		switch(operationKey) {
		case OP_SAVE:
			// Runs only after a save; with no rows there is nothing to recompute.
			DynamicObjectCollection entries = this.getModel().getEntryEntity("billentry");
	        if (entries == null || entries.size() == 0) return;
	        //结算币
	        DynamicObject settleCurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
	        // Precision falls back to 4 decimals when no settlement currency is set, and it is the
	        // scale for every untaxed discount and actual price below.
	        int amtprecision = 4;
	        if (settleCurrency != null) {
	        	amtprecision = settleCurrency.getInt("amtprecision");
	        }
	        
	        // istax decides whether a unit discount in discountrate is read as the tax-inclusive
	        // or the tax-exclusive amount.
	        boolean isTax = (Boolean)this.getModel().getValue("istax");
	        BigDecimal taxDiscountAmount = BigDecimal.ZERO;
	        BigDecimal untaxDiscountAmount = BigDecimal.ZERO;
	        BigDecimal actualprice = BigDecimal.ZERO;
	        BigDecimal priceAndTax = BigDecimal.ZERO;
	        BigDecimal discountRate = BigDecimal.ZERO;
	        BigDecimal taxRate = BigDecimal.ZERO;
	        // row counts alongside the loop so each setValue targets the row being read.
	        int row = 0;
	        for (DynamicObject entry : entries) {
	            priceAndTax = entry.getBigDecimal("priceandtax");
	            String disCountType = entry.getString("discounttype");
	            discountRate = entry.getBigDecimal("discountrate");
	            taxRate = entry.getBigDecimal("taxrate");
	            // Rate discount: discountrate is a percentage of priceandtax. Example with
	            // priceandtax 113, rate 10, taxrate 13: tax discount 113 × 0.10 = 11.3, untaxed
	            // 11.3 / 1.13 = 10.0000 at precision 4. Rows of any other discount type keep their
	            // stored discount values.
	            if (DiscountTypeEnum.DISRATE.getValue().equals(disCountType)) {
	                taxDiscountAmount =priceAndTax.multiply(discountRate.divide(BigDecimalConstants.ONEHUNDRED)); 
	                untaxDiscountAmount =taxDiscountAmount.divide(BigDecimal.ONE.add(taxRate.divide(BigDecimalConstants.ONEHUNDRED)),
	                		amtprecision, RoundingMode.HALF_UP);
	                this.setValue("taxdiscountamount", taxDiscountAmount, row, true);
	                this.setValue("untaxdiscountamount", untaxDiscountAmount, row, true);
	                
	            }else if(DiscountTypeEnum.UNITDIS.getValue().equals(disCountType)){
	            	// Unit discount in tax mode: discountrate is already tax-inclusive, so 5 at
	            	// taxrate 13 gives a tax discount of 5 and an untaxed discount of 5 / 1.13 =
	            	// 4.4248.
	            	if(isTax) {
	            		 taxDiscountAmount = discountRate;
		            	 untaxDiscountAmount = discountRate.divide(BigDecimal.ONE.add(taxRate.divide(BigDecimalConstants.ONEHUNDRED)),amtprecision, RoundingMode.HALF_UP);
		                 this.setValue("taxdiscountamount", taxDiscountAmount, row, true);
		                 this.setValue("untaxdiscountamount", untaxDiscountAmount, row, true);
	            	}else {
	            		// Untaxed mode: discountrate is the untaxed amount and is grossed up by
	            		// the rate, so 5 at 13% gives a tax discount of 5.65.
	            		untaxDiscountAmount = discountRate;
		            	taxDiscountAmount = discountRate.multiply(BigDecimal.ONE.add(taxRate.divide(BigDecimalConstants.ONEHUNDRED)));
	            		this.setValue("untaxdiscountamount", untaxDiscountAmount, row, true);	
	            	    this.setValue("taxdiscountamount", taxDiscountAmount, row, true);
	            	}
	                // priceandtax is read again after the writes above, and the tax-inclusive
	                // discount is subtracted, so 113 minus 5 gives 108.0000 at precision 4.
	                priceAndTax = entry.getBigDecimal("priceandtax");
	                // Only unit-discount rows get an actual price.
	                actualprice = priceAndTax.subtract(taxDiscountAmount).setScale(amtprecision, RoundingMode.HALF_UP);
	                this.setValue("actualprice", actualprice, row, true);                
	            }
	            row += 1;
	        }
			break;
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// While begin() has set ppcvar to "false", every change event is ignored, so values
		// written by the helpers below don't re-enter this dispatcher.
		Object ppcvar = this.getPageCache().get("ppcvar");
		if ("false".equals(ppcvar)) return;
		ChangeData[] valueSet = e.getChangeSet();
		// Only the first entry of the change set is examined, and changes that isRealChanged
		// rejects stop here.
		if(!FcmmCommonUtils.isRealChanged(valueSet[0])) {
			return;
		}
		Object newValue = valueSet[0].getNewValue();
		Object oldValue = valueSet[0].getOldValue();
		int rowIndex = valueSet[0].getRowIndex();
		
		// The name is lowercased with an English locale so the case labels match whatever the
		// default locale is; the validation helpers still get the original spelling from
		// e.getProperty().
		String propName = e.getProperty().getName();
		/**
		 * 处理各个字段属性变化事件
		 */
		switch (propName.toLowerCase(Locale.ENGLISH)) {
		/*
		 * 数量变化
		 */
		case "auxqty":
			// auxqty and baseqty go through the same helper with the edited property name; only
			// the baseqty path refreshes the auxqty cell afterwards.
			BillQtyAndUnitHelper.setAuxBizQtyAndUnit(this.getModel(), rowIndex, propName);
			break;
		case "baseqty":
			BillQtyAndUnitHelper.setAuxBizQtyAndUnit(this.getModel(), rowIndex, propName);
			this.getView().updateView("auxqty", rowIndex);
			break;
		case "taxamount":
			// Each of the three row amounts feeds one head total, and only when isentrysumamt is
			// on and the row is not cancelled.
			changeTotalAmount(valueSet[0], "totaltaxamount");
			break;
		case "amount":
			changeTotalAmount(valueSet[0], "totalamount");
			break;
		case "amountandtax":
			changeTotalAmount(valueSet[0], "totalallamount");
			break;
		case "billentrychangetype":	
			xChangeType(valueSet[0]);
			break;
		case "settlecurrency"://结算币
		    // Both the old and the new currency are passed because rows are recalculated only when
		    // their precisions differ.
		    changeSettleCur((DynamicObject) oldValue, (DynamicObject) newValue);
		    break;
		case "istax"://是否含税
			// Order matters: when switching to untaxed, changeIsNotTax first clears out-of-range
			// unit discounts and tax rates, then changeIsTax rebuilds amounts from the cleared
			// values.
			changeIsNotTax(newValue);
			changeIsTax(newValue);
		    break;
		case "taxrateid"://税率
			this.changeTaxRateID((DynamicObject) newValue, rowIndex);
			break;
		case "price"://单价
		case "priceandtax"://含税单价
		case "taxrate"://税率
			// A rejected price or tax rate has already been put back inside isCanChangeAmount, and
			// returning here skips the amount rebuild for that edit.
			if (!isCanChangeAmount(e.getProperty().getName(), oldValue, newValue, rowIndex)) return;
			this.changeAmountField(rowIndex);
			break;
		case "qty"://数量
			this.changeQty((BigDecimal) newValue, rowIndex);
			break;
		case "unit"://单位
			// A unit change reuses the row's current qty so baseqty and the amounts follow the new
			// unit.
			this.changeQty((BigDecimal)this.getModel().getValue("qty", rowIndex), rowIndex);
			break;
		case "ispresent"://是否赠品
			this.changeIsPresent(newValue, rowIndex);
			break;	
		case "discounttype"://折扣方式
		case "discountrate"://单位折扣(率)
			String fieldName = e.getProperty().getName();
			// Validation runs first, so an out-of-range value is reverted before the amounts are
			// rebuilt from the row.
			this.changeDiscountType(fieldName, oldValue, newValue, rowIndex);
			this.changeAmountField(rowIndex);
			break;	
		case "exchangerate"://汇率
			this.changeExChangeRate(newValue);
			break;	
		case "isentrysumamt"://在总额上加总金额
			changeSumAmt((Boolean)newValue);
			break;
		case "exratetable"://汇率表
			break;
		case "item"://物料
			// itemChanged resets the row under begin/end first, so the price lookup below sees the
			// new item and unit with qty cleared.
			itemChanged((DynamicObject) newValue,rowIndex);
			
			/**
			 * 获取商品价格
			 */
			PriceFetchParam params = null;
			PriceFetchResult result=null;
			DynamicObject saleattr = (DynamicObject)this.getModel().getValue("saleattr", rowIndex);
			// With a sale attribute, the lookup first includes it; if that gives a zero policy
			// price, it is repeated without the sale attribute.
			if (saleattr !=null) {
				params = this.builderPriceFetchParam(rowIndex,true);
				result= PriceServiceUtil.getItemPrice(params);
				if (result.getPolicyPrice().compareTo(BigDecimal.ZERO) == 0) {
					params = this.builderPriceFetchParam(rowIndex,false);//查询不带销售属性的商品单位对应的优惠信息
					result= PriceServiceUtil.getItemPrice(params);
				}
			}else {
				params = this.builderPriceFetchParam(rowIndex,false);
				result= PriceServiceUtil.getItemPrice(params);
			}
			boolean istax = (boolean) this.getModel().getValue("istax");
			// A zero policy price means the item price is used instead. In untaxed mode both price
			// and priceandtax get the fetched value; in tax mode only priceandtax does.
			if (Objects.equals(result.getPolicyPrice().compareTo(BigDecimal.ZERO), 0)) {		
				if(!istax) {
					this.setValue("price", result.getItemPrice(), rowIndex, true);
				}
				this.setValue("priceandtax", result.getItemPrice(), rowIndex, true);
			}else {
				if(!istax) {
					this.setValue("price", result.getPolicyPrice(), rowIndex, true);
				}
				this.setValue("priceandtax",result.getPolicyPrice(), rowIndex, true);
			}
			
			
			//赋值折扣类型、折扣(率)
			if (DiscountTypeEnum.DISRATE.getValue().equals(result.getDiscountType())) {	
				// A rate discount from the price service is stored as a unit discount amount.
				// Example: item price 200, policy price 0, discount 15 at scale 0: 15 / 100 at
				// scale 2 gives 0.15, times 200 is 30.00 at precision 2.
				this.setValue("discounttype", DiscountTypeEnum.UNITDIS.getValue(), rowIndex,true);
				// Precision defaults to 2 here, not the 4 used after save, and follows the
				// settlement currency when one is set.
				int amountPrecision = 2;
				DynamicObject settleCurrencyDynObj = this.getF7Value("settlecurrency");
				if (settleCurrencyDynObj != null) {
					amountPrecision=settleCurrencyDynObj.getInt("amtprecision");
				}
				BigDecimal discountAmount;
				if (Objects.equals(result.getPolicyPrice().compareTo(BigDecimal.ZERO), 0)) {
					discountAmount = result.getItemPrice().multiply(result.getDiscount().divide(BigDecimalConstants.ONEHUNDRED, result.getDiscount().scale() + 2, BigDecimal.ROUND_HALF_UP)).setScale(amountPrecision,BigDecimal.ROUND_HALF_UP);
				}else {// 政策价格不为空时-折扣=政策价*折扣率
					discountAmount = result.getPolicyPrice().multiply(result.getDiscount().divide(BigDecimalConstants.ONEHUNDRED, result.getDiscount().scale() + 2, BigDecimal.ROUND_HALF_UP)).setScale(amountPrecision,BigDecimal.ROUND_HALF_UP);
		
				}
				this.setValue("discountrate", discountAmount, rowIndex, true);
				// This break leaves the switch, so for rate discounts the discountrate assignment
				// below is skipped.
				break;
				
			}else if (DiscountTypeEnum.UNITDIS.getValue().equals(result.getDiscountType())) {
				this.setValue("discounttype", result.getDiscountType(), rowIndex, true);
			}
			
			// A zero discount clears discountrate instead of storing 0; a discount type that is
			// neither rate nor unit leaves discounttype as itemChanged reset it.
			if (result.getDiscount().compareTo(BigDecimal.ZERO) == 0) {
				this.setValue("discountrate", null, rowIndex, true);
			}else {
				this.setValue("discountrate", result.getDiscount(), rowIndex, true);
			}
			
			break;
	    }
	}
	/**
	 * Builds the price-service query for one billentry row from the header org, channel,
	 * settlement currency and biztime plus the row's item, unit, qty and auxpty. Missing header
	 * ids become 0; owner, policy price, item assist attribute, store type and business type are
	 * always sent as 0. isSaleattr decides whether the row's saleattr id is sent or left at 0.
	 */
	private PriceFetchParam builderPriceFetchParam(int rowIndex,boolean isSaleattr ) {
		PriceFetchParam params = new PriceFetchParam();
		Object saleOrgId = this.getF7PKValue("org");
		Object customerPk = this.getF7PKValue("orderchannel");
		Object currencyId = this.getF7PKValue("settlecurrency");
		Date date=this.getDateFieldValue("biztime");
		long itemPK = 0L, unitPK = 0L,auxptyid=0L, storeTypeId = 0L, businessType = 0L,itemSaleAttr=0L;
		BigDecimal qty = BigDecimal.ONE;
		DynamicObject itemEntryDynObj = this.getModel().getEntryRowEntity("billentry", rowIndex);
		if(itemEntryDynObj != null) {
			// Base-data references are read from their id columns ("item_id" and so on), built
			// with String.join.
			itemPK = itemEntryDynObj.getLong(String.join("_", "item", "id"));
			unitPK = itemEntryDynObj.getLong(String.join("_", "unit", "id"));
			qty =BigDecimalUtil.getNullToZero(itemEntryDynObj, "qty");
			// An empty or zero qty is priced as 1, so a row without a quantity still gets a unit
			// price.
			if(qty.compareTo(BigDecimal.ZERO)==0) {
				qty=BigDecimal.ONE;
			}
			auxptyid = itemEntryDynObj.getLong(String.join("_", "auxpty", "id"));
			if (isSaleattr) {
				itemSaleAttr =itemEntryDynObj.getLong(String.join("_", "saleattr", "id"));
			}
		}
		/*
		 * 入参
		 */
		params.setOwnerId(0L);
		// The (long) casts unbox the pk values, so these fields must hold Long primary keys when
		// set.
		params.setSaleorgId(saleOrgId == null ? 0L : (long)saleOrgId);
		params.setCustomerId(customerPk == null ? 0L : (long)customerPk);
		params.setPolicyPriceId(0L);
		params.setCurrencyId(currencyId == null ? 0L : (long)currencyId);
		params.setOrderDate(date);
		params.setQty(qty);
		params.setItemId(itemPK);
		params.setUnitId(unitPK);
		params.setItemSaleAttr(itemSaleAttr);
		params.setItemAssistattrId(0L);
		params.setMaterialAssistattrId(auxptyid);
		params.setStoreTypeId(storeTypeId);
		params.setBusinessType(businessType);
		return params;
	}
	
	
	@Override
	public void afterAddRow (AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		
		String entryName = e.getEntryProp().getName();
		RowDataEntity[] rowDataEntities = e.getRowDataEntities();
		// Only new billentry rows are stamped with the header org as entrypurorg; with no org they
		// are left as added.
		if(rowDataEntities.length > 0 && "billentry".equals(entryName)) {
			IDataModel bill = this.getModel();
			DynamicObject org = (DynamicObject)bill.getValue("org");
			if(FcmmCommonUtils.isNull(org)) {
				return ;
			}
			
			// begin/end around the loop keep propertyChanged from processing the entrypurorg
			// writes for each new row.
			this.begin();
			for(RowDataEntity rowDataEntity : rowDataEntities) {
				bill.setValue("entrypurorg", org.getPkValue(), rowDataEntity.getRowIndex());
			}
			this.end();
		}
	}
	
	@Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        if (!"billentry".equals(e.getEntryProp().getName())) return;
        Boolean isOnList = (Boolean) this.getModel().getValue("isentrysumamt");
         if (!isOnList) return;
         if (e.getRowIndexs().length == 0) return;
         // Totals are computed with factor one while the rows still exist and are saved as JSON,
         // because by afterDeleteRow the rows are gone.
         Map<String,BigDecimal> sumAmount = AmountHelper.getHeadAmount(this.getModel().getDataEntity(true), e.getRowIndexs(), BigDecimal.ONE);
         this.getPageCache().put(CACHE_SUMAMOUNT, SerializationUtils.toJsonString(sumAmount));
     }
	@Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
		if ("billentry".equals(e.getEntryProp().getName())) {
			Map<String, BigDecimal> amountMap;
			String sumAmount = this.getPageCache().get(CACHE_SUMAMOUNT);
			// Nothing is cached when isentrysumamt was off or no rows were selected, so the totals
			// stay as they are.
			if (sumAmount == null || "".equals(sumAmount)) return;
			// The JSON is read back as a HashMap. The three head totals are written from its keys,
			// and the entry is removed so a later delete can't apply it again.
			if ((amountMap = (Map<String, BigDecimal>) SerializationUtils.fromJsonString(sumAmount, HashMap.class)) == null) return;
			if (amountMap.size() > 0) {
				this.getModel().setValue("totalamount", amountMap.get("totalamount"));
				this.getModel().setValue("totalallamount", amountMap.get("totalallamount"));
				this.getModel().setValue("totaltaxamount", amountMap.get("totaltaxamount"));
				this.getPageCache().remove(CACHE_SUMAMOUNT);
			}
		}
    }
	
	private void changeSumAmt(Boolean isEntrySumAmt) {
		// Turning isentrysumamt on rebuilds the three head totals from scratch by summing the
		// rows; turning it off leaves the totals as they are.
		if (isEntrySumAmt == null || isEntrySumAmt.equals(Boolean.FALSE)) {
			return;
		} else {
			DynamicObjectCollection entry = this.getModel().getEntryEntity("billentry");
			if (entry == null || entry.size() == 0)
				return;
			BigDecimal totalTaxAmt = BigDecimal.ZERO;
			BigDecimal totalAmt = BigDecimal.ZERO;
			BigDecimal totalAllAmt = BigDecimal.ZERO;
			for (DynamicObject row : entry) {
				// Cancelled rows stay out of the head totals, as in the other handlers.
				if (ChangeTypeEnum.CANCEL.getValue().equals(row.getString("billentrychangetype"))) {
					continue;
				}
				totalTaxAmt = totalTaxAmt.add(row.getBigDecimal("taxamount"));
				totalAmt = totalAmt.add(row.getBigDecimal("amount"));
				totalAllAmt = totalAllAmt.add(row.getBigDecimal("amountandtax"));
			}
			// totaltaxamount and totalamount are written with ppcvar at "false"; totalallamount is
			// written after end(), with the flag back at "true".
			begin();
			this.getModel().setValue("totaltaxamount", totalTaxAmt);
			this.getModel().setValue("totalamount", totalAmt);
			end();
			this.getModel().setValue("totalallamount", totalAllAmt);
		}
	}
	
	/**
	 * 物料明细修改进行换算
	 * @param qty
	 * @param rowIndex
	 */
	private void changeQty(BigDecimal qty, int rowIndex) {
		IDataModel model = this.getModel();
		DynamicObject material = (DynamicObject)model.getValue("material", rowIndex);// 物料
		DynamicObject unit = (DynamicObject)model.getValue("unit", rowIndex);// 销售单位
		// Conversion needs both material and sales unit; without either, neither baseqty nor the
		// amounts are touched.
		if (material == null || unit == null) {
			return;
		}
		DynamicObject baseUnit = null;
		if((baseUnit = (DynamicObject)model.getValue("baseunit", rowIndex)) != null) {
			// baseqty is qty converted from the sales unit to the base unit; with no base unit
			// only the amounts are rebuilt.
			BigDecimal baseQty = BillQtyAndUnitHelper.getDesQtyConv(material, unit, qty, baseUnit);
			model.setValue("baseqty",baseQty,rowIndex);	
		}
			
		changeAmountField(rowIndex);
	}
	
	/**
	 * 变更类型改变
	 * @param changeData
	 */
	private void xChangeType(ChangeData changeData) {

		// Change-type edits affect head totals only when isentrysumamt is on.
		Boolean isOnList = (Boolean) this.getModel().getValue("isentrysumamt");
		if (!isOnList) {
			return;
		}

		Object newValue = changeData.getNewValue();
		Object oldValue = changeData.getOldValue();
		Map<String, BigDecimal> amountMap = new HashMap<>();

		// Switching a row to cancel applies its totals with factor one. Switching from cancel back
		// to update applies them with factor minus one. Any other transition leaves the totals
		// unchanged.
		if (ChangeTypeEnum.CANCEL.getValue().equals(newValue)) {
			amountMap.putAll(AmountHelper.getHeadAmount(this.getModel().getDataEntity(true),
					new int[] { changeData.getRowIndex() }, BigDecimal.ONE));
		} else if (ChangeTypeEnum.CANCEL.getValue().equals(oldValue)
				&& ChangeTypeEnum.UPDATE.getValue().equals(newValue)) {
			amountMap.putAll(AmountHelper.getHeadAmount(this.getModel().getDataEntity(true),
					new int[] { changeData.getRowIndex() }, BigDecimal.ONE.negate()));
		}

		if (amountMap.size() > 0) {
			this.getModel().setValue("totalamount", amountMap.get("totalamount"));
			this.getModel().setValue("totalallamount", amountMap.get("totalallamount"));
			this.getModel().setValue("totaltaxamount", amountMap.get("totaltaxamount"));
		}
	}
	
	
	//合计加总
	private void changeTotalAmount(ChangeData data, String headField) {
		Boolean isOnList = (Boolean) this.getModel().getValue("isentrysumamt");
        if (!isOnList) {
            return;
        }
        // Cancelled rows stay out of head totals, so amount edits on them don't move the totals.
        Object changeType = this.getModel().getValue("billentrychangetype",data.getRowIndex());
        if (!ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
        	AmountHelper.changeTotalAmount(data, this.getModel(), headField);
        }
	}

	/**
	 * 设置税率
	 * @param taxRateID
	 * @param rowIndex
	 */
	private void changeTaxRateID(DynamicObject taxRateID, int rowIndex) {
		IDataModel model = this.getModel();
		// The row's numeric taxrate mirrors the chosen tax-rate record; clearing the record sets
		// the rate to 0.
		if (taxRateID != null) {
			model.setValue("taxrate", taxRateID.get("taxrate"), rowIndex);
		} else {
			model.setValue("taxrate", 0, rowIndex);
		}
	}

	/**
	 * 汇率改变
	 */
	private void changeExChangeRate(Object newValue) {
		// A null rate counts as 0, which zeroes every local-currency amount. Precision comes from
		// the "currency" field, not the settlement currency, and defaults to 10 decimals.
		BigDecimal exChangeRate = newValue == null ? BigDecimal.ZERO : (BigDecimal) newValue;
		int currencyPrecision = 10;
		DynamicObject bill = this.getModel().getDataEntity(true);
		DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
		if (currency != null) {
			currencyPrecision = currency.getInt("amtprecision");
		}
		boolean isTax = bill.getBoolean("istax");
		DynamicObjectCollection entryRows = bill.getDynamicObjectCollection("billentry");
		BigDecimal curAmountAndTax = BigDecimal.ZERO;
		BigDecimal curAmount = BigDecimal.ZERO;
		for (int i = 0; i < entryRows.size(); i++) {
			DynamicObject row = entryRows.get(i);
			BigDecimal amount = row.getBigDecimal("amount"); // 金额
			BigDecimal taxAmount = row.getBigDecimal("taxamount"); // 税额
			BigDecimal amountAndTax = row.getBigDecimal("amountandtax"); // 价税合计

			BigDecimal curTaxAmout = taxAmount.multiply(exChangeRate);
			curTaxAmout = curTaxAmout.setScale(currencyPrecision, RoundingMode.HALF_UP);
			// In tax mode the tax-inclusive total is converted and the net derived from it;
			// otherwise the net is converted and the total derived, so net plus tax equals total
			// either way. Example: rate 7, taxamount 13, amountandtax 113 in tax mode give
			// curtaxamount 91, curamountandtax 791, curamount 700.
			if (isTax) {
				curAmountAndTax = amountAndTax.multiply(exChangeRate);
				curAmountAndTax = curAmountAndTax.setScale(currencyPrecision, RoundingMode.HALF_UP);
				curAmount = curAmountAndTax.subtract(curTaxAmout);
			} else {
				curAmount = amount.multiply(exChangeRate);
				curAmount = curAmount.setScale(currencyPrecision, RoundingMode.HALF_UP);
				curAmountAndTax = curAmount.add(curTaxAmout);
			}
			// Values go straight onto the row objects, which is why updateView is needed
			// afterwards.
			row.set("curamount", curAmount);
			row.set("curtaxamount", curTaxAmout);
			row.set("curamountandtax", curAmountAndTax);
		}
		this.getView().updateView("billentry");
	}
	
	/**
	 * 当金额、单价、物料、数量等重量度属性,金额字段重算
	 */
	private void changeAmountField(int rowIndex) {
		IDataModel model = this.getModel();
		// AmountHelper.setAmount rebuilds the row's amounts; only the price and priceandtax cells
		// are refreshed in the view afterwards.
		AmountHelper.setAmount(model, rowIndex);
		this.getView().updateView("price", rowIndex);
		this.getView().updateView("priceandtax", rowIndex);		
	}
	
	/**
	 * 折扣方式变化：折扣方式=折扣率，单位折扣(率)值设定在[0, 100]
	 * @param fieldName
	 * @param oldValue
	 * @param newValue
	 * @param rowIndex
	 */
 	private void changeDiscountType(String fieldName, Object oldValue, Object newValue, int rowIndex) {
 		IFormView view = this.getView();
 		IDataModel model = this.getModel();
 		// Both values are read back from the model, so they already reflect the edit that
 		// triggered the call.
 		String discountType = (String)model.getValue("discounttype", rowIndex);
 		BigDecimal discountRate = (BigDecimal)model.getValue("discountrate", rowIndex);
 		
 		// fieldName is the edited field, so when the type was changed it is the type, not the
 		// rate, that is put back to its old value.
 		if (discountRate != null && DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
 			view.setEnable(Boolean.TRUE, rowIndex, new String[] {"discountrate"});
 			double rate = discountRate.doubleValue();
 			if (rate > 100d) {
 				model.setValue(fieldName, oldValue, rowIndex);
 	  			getView().showTipNotification(ResManager.loadKDString("折扣方式为折扣率时，单位折扣(率)值范围为[0,100]。",
 	  					"MatContractTplEdit_2", "occ-ocfcmm-formplugin", new Object[0]));
 			}
 		} else if (discountRate != null && DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
 			view.setEnable(Boolean.TRUE, rowIndex, new String[] {"discountrate"});
 			double amount = discountRate.doubleValue();
 			boolean isTax = (boolean)model.getValue("istax");
 			// Example: in untaxed mode with price 50, a unit discount of 60 is reverted with a
 			// tip; equal values pass.
 			if (isTax) {
 				BigDecimal priceAndTax = (BigDecimal)model.getValue("priceandtax", rowIndex);// 含税单价
 				if (amount > priceAndTax.doubleValue()) {// 折扣方式为单位折扣额，折扣额不能大于含税单价
 					model.setValue(fieldName, oldValue, rowIndex);
 		  			getView().showTipNotification(ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣(率)不能大于含税单价。",
 		  					"MatContractTplEdit_3", "occ-ocfcmm-formplugin", new Object[0]));
 				}
 			} else {
 				BigDecimal price = (BigDecimal)model.getValue("price", rowIndex);// 单价
 				if (amount > price.doubleValue()) {// 折扣方式为单位折扣额，折扣额不能大于单价
 					model.setValue(fieldName, oldValue, rowIndex);
 		  			getView().showTipNotification(ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣(率)不能大于单价。",
 		  					"MatContractTplEdit_4", "occ-ocfcmm-formplugin", new Object[0]));
 				}
 			}
 		} else {
 			// No discount value, or a type that is neither rate nor unit, clears discountrate and
 			// locks the cell.
 			model.setValue("discountrate", null, rowIndex);
 			view.setEnable(Boolean.FALSE, rowIndex, new String[] {"discountrate"});
 		}
	}
 	
 	/**
 	 * Guards edits to price, priceandtax or taxrate on unit-discount rows. If the price the
 	 * discount is measured against falls below the discount, the edited field is reverted, a tip
 	 * is shown and false is returned. Gift rows and rows without a unit discount pass. Example:
 	 * discount 10 and priceandtax edited to 8 in tax mode gives 8 < 10, so the edit is reverted.
 	 */
 	private boolean isCanChangeAmount(String fieldName, Object oldValue, Object newValue, int rowIndex) {
 		IDataModel model = this.getModel();
 		Object discountType = model.getValue("discounttype", rowIndex);
 		BigDecimal discountRate = (BigDecimal)model.getValue("discountrate", rowIndex);
 		if (discountRate != null && DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
 			boolean isTax = (boolean)model.getValue("istax");	
 			boolean ispresent = (boolean)model.getValue("ispresent", rowIndex);	
 			if (isTax) {
 				BigDecimal priceAndTax = (BigDecimal)model.getValue("priceandtax", rowIndex);
 				if (!ispresent && priceAndTax.doubleValue() < discountRate.doubleValue()) {
 					model.setValue(fieldName, oldValue, rowIndex);
 		  			getView().showTipNotification(ResManager.loadKDString("折扣方式为单位折扣额时，含税单价不能小于单位折扣(率)。",
 		  					"MatContractTplEdit_5", "occ-ocfcmm-formplugin", new Object[0]));
 		  			return false;
 				}
 			} else {
 				BigDecimal price = (BigDecimal)model.getValue("price", rowIndex);
 				if (!ispresent && price.doubleValue() < discountRate.doubleValue()) {// 折扣方式为单位折扣额，单价不能小于折扣额
 					model.setValue(fieldName, oldValue, rowIndex);
 		  			getView().showTipNotification(ResManager.loadKDString("折扣方式为单位折扣额时，单价不能小于单位折扣(率)",
 		  					"MatContractTplEdit_6", "occ-ocfcmm-formplugin", new Object[0]));
 		  			return false;
 				}
 			}
 		}
 		return true;
 	}
 	
 	/**
 	 * 结算币种变化：a 结算币的金额精度、价格精度发生了变化，分别遍历分录更改金额、含税单价、单价的数据精度
 	 * @param oldSettleCur
 	 * @param newSettleCur
 	 */
 	private void changeSettleCur(DynamicObject oldSettleCur, DynamicObject newSettleCur) {
 		// A first selection (old null) or a cleared currency (new null) skips the recalculation.
 		if (null == oldSettleCur || null == newSettleCur) return;
 		if (oldSettleCur.getInt("amtprecision") != newSettleCur.getInt("amtprecision") 
 				|| oldSettleCur.getInt("priceprecision") != newSettleCur.getInt("priceprecision")) {
 			int entryRowCount = this.getModel().getEntryRowCount("billentry");
 			for (int i = 0; i < entryRowCount; i++) {
 				changeAmountField(i);
 			}
 		}
 	}

 	/**
 	 * 是否含税变化：当是否含税发生变化，是 转 否，
 	 * a 如果行数据的折扣方式为（单位折扣），判断单位折扣与单价的金额范围，如果金额超出范围 给出提示
 	 * b 如果含税值为否，清空行的税率和税率代码。
 	 * @param newValue
 	 */
 	private void changeIsNotTax(Object newValue) {
 		boolean isTax = (boolean)newValue;
 		// Only a switch to untaxed does anything here; the tax-mode value is unboxed, so it must
 		// be non-null.
 		if (isTax) return;
 		IDataModel model = this.getModel();
 		int rows = model.getEntryRowCount("billentry");
 		if (rows > 0) {
 			StringBuilder incorrectRowIndexs = new StringBuilder();
 			for (int i = 0; i < rows; i++) {
 				String discountType = (String)model.getValue("discounttype", i);
 				BigDecimal discountRate = (BigDecimal)model.getValue("discountrate", i);
 				if (discountRate != null && DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
 					double amount = discountRate.doubleValue();
 					BigDecimal price = (BigDecimal)model.getValue("price", i);
 					// A unit discount larger than the untaxed price is cleared, and its 1-based
 					// row number is recorded for the message.
 					if (amount > price.doubleValue()) {// 折扣方式为单位折扣额，折扣额不能大于单价
 						model.setValue("discountrate", null, i);
 						incorrectRowIndexs.append(i + 1).append(',');
 					}
 				}
 				// The tax fields are cleared on every row, whatever its discount.
 				model.setValue("taxrate", null, i);
 				model.setValue("taxrateid", null, i);
 			}
 			// Row numbers are joined with commas and the trailing comma is cut, so rows 1 and 3
 			// appear as "1,3" inside the brackets.
 			if (incorrectRowIndexs != null && incorrectRowIndexs.length() > 0) {
 				StringBuilder errorMsg = new StringBuilder(ResManager.loadKDString("物料明细行【", "MatContractTplEdit_7", "occ-ocfcmm-formplugin", new Object[0]))
 					.append(incorrectRowIndexs.substring(0, incorrectRowIndexs.length() - 1)).append('】')
 						.append(ResManager.loadKDString("不符合规则：折扣方式为单位折扣额时，单位折扣(率)不能大于单价。已清空，请重新录入。",
 	  					"MatContractTplEdit_8", "occ-ocfcmm-formplugin", new Object[0]));
 				getView().showErrorNotification(errorMsg.toString());
 				return;
 			}
 		}
	}
 	
 	/**
 	 * Rebuilds amounts on every non-gift row after a tax-mode switch in either direction; newValue
 	 * is not read, and gift rows keep their amounts.
 	 */
 	private void changeIsTax(Object newValue) {
 		IDataModel model = this.getModel();
 		int entryRowCount = model.getEntryRowCount("billentry");
		for (int i = 0; i < entryRowCount; i++) {
			boolean isPrensent=(boolean)model.getValue("ispresent", i);
			if (!isPrensent) {
				changeAmountField(i);
			}
		}
 	}
 	
 	/**
 	 * Marking a row as a gift zeroes the price used in the current tax mode, taxrate and
 	 * discountrate, and clears taxrateid. Unmarking it changes nothing, so earlier prices are not
 	 * restored.
 	 */
 	private void changeIsPresent(Object newValue,int rowIndex) {
 		IDataModel model = this.getModel();
 		if (newValue == null) {
 			return;
 		}
 		boolean isPresent=(boolean)newValue;
 		boolean isTax = (boolean)model.getValue("istax");	
 		if (isPresent) {
 			if (isTax) {
 				model.setValue("priceandtax", BigDecimal.ZERO, rowIndex);
 			}else {
 				model.setValue("price", BigDecimal.ZERO, rowIndex);
 			}
 				model.setValue("taxrate", BigDecimal.ZERO, rowIndex);
 				model.setValue("taxrateid",null, rowIndex);
 				model.setValue("discountrate",BigDecimal.ZERO, rowIndex);
 		}
	}
 	
 	/**
 	 * Sets the page-cache flag that propertyChanged checks first; changes made until end() is
 	 * called are skipped by it.
 	 */
 	private void begin() {
    	this.getPageCache().put("ppcvar","false");
    }

    /**
     * Resets the flag so edits are handled again. The flag is not counted, so an inner end()
     * re-enables handling even inside an outer begin().
     */
    private void end() {
    	this.getPageCache().put("ppcvar", "true");
    }
    
	/**
	 * 商品修改改变其他字段的值
	 * @param item
	 * @param rowIndex 
	 */
	private void itemChanged(DynamicObject item, int rowIndex) {
		IDataModel model = this.getModel();
		// Clearing the item wipes the row's values plus material, baseunit, auxunit and auxqty,
		// with change handling suppressed.
		if(item == null) {
			
			this.begin();
			clareEntryProperty(model, rowIndex);
			
			model.setValue("material", null,rowIndex);
			model.setValue("baseunit", null,rowIndex);
			model.setValue("auxunit", null,rowIndex);
			model.setValue("auxqty", null,rowIndex);
			
			this.end();
			return ;
		}
		
		this.begin();
		// A new item sets unit from its order unit, auxunit and baseunit by id, and material, then
		// clears the rest of the row. All these writes happen with change handling suppressed, so
		// no conversion or amount logic runs for them.
		DynamicObject orderUnit = item.getDynamicObject("orderunit");
		model.setValue("unit", orderUnit,rowIndex);

		DynamicObject assistunit = item.getDynamicObject("assistunit");
		if(assistunit != null) {
			model.setValue("auxunit", assistunit.getLong("id"),rowIndex);
		}else {
			model.setValue("auxunit", null,rowIndex);
		}
		DynamicObject baseunit = item.getDynamicObject("baseunit");
		if(baseunit != null) {
			model.setValue("baseunit", baseunit.getLong("id"),rowIndex);
		}else {
			model.setValue("baseunit", null,rowIndex);
		}
		DynamicObject material = item.getDynamicObject("material");
		if(material != null) {
			model.setValue("material", material,rowIndex);
		}else {
			model.setValue("material",null,rowIndex);
		}
		
		clareEntryProperty(model, rowIndex);
		this.end();
	}
	
	private void clareEntryProperty(IDataModel model, int rowIndex) {
		
		// begin() is called here again and not matched by an end(); both callers call end()
		// afterwards.
		this.begin();
		Object isentrysumamt = model.getValue("isentrysumamt");
		// With isentrysumamt on, the row's amount, amountandtax and taxamount are subtracted from
		// the head totals before being cleared. Example: a head total of 500 and a row amount of
		// 120 leave 380.
		if(isentrysumamt != null && (boolean)isentrysumamt) {

			BigDecimal headtotalamount = (BigDecimal)model.getValue("totalamount");
			BigDecimal totalamount = (BigDecimal)model.getValue("amount", rowIndex);
			model.setValue("totalamount", headtotalamount.subtract(totalamount));
			
			BigDecimal headtotalallamount = (BigDecimal)model.getValue("totalallamount");
			BigDecimal amountandtax = (BigDecimal)model.getValue("amountandtax", rowIndex);
			model.setValue("totalallamount", headtotalallamount.subtract(amountandtax));
			
			BigDecimal headtotaltaxamount= (BigDecimal)model.getValue("totaltaxamount");
			BigDecimal taxamount = (BigDecimal)model.getValue("taxamount", rowIndex);
			model.setValue("totaltaxamount", headtotaltaxamount.subtract(taxamount));
		}
		model.setValue("taxrateid", null,rowIndex);
		model.setValue("qty", null,rowIndex);
		model.setValue("price", null,rowIndex);
		// discounttype is reset to the NULL enum value rather than to null.
		model.setValue("discounttype", DiscountTypeEnum.NULL.getValue(),rowIndex);
		model.setValue("discountrate", null,rowIndex);
		model.setValue("discountamount", null,rowIndex);
		model.setValue("baseqty", null,rowIndex);
		model.setValue("auxpty", null,rowIndex);
		model.setValue("ispresent", false,rowIndex);
		model.setValue("curamount", null,rowIndex);
		model.setValue("curamountandtax", null,rowIndex);
		model.setValue("curtaxamount", null,rowIndex);
		model.setValue("taxamount", null,rowIndex);
		model.setValue("amount", null,rowIndex);
		model.setValue("amountandtax", null,rowIndex);
		model.setValue("priceandtax", null,rowIndex);
		model.setValue("entrycomment", null,rowIndex);
		
	}
	/*
	 * 订货渠道F7过滤
	 */
	private QFilter getOrderChannelFitler() {
		Object saleOrgId = this.getF7PKValue("org");
		// Channels allowed for the header org, narrowed further by the common owner filter from
		// the base plugin.
		Set<Long> channelIdSet = SaleOrderUtil.getOrderChannelIdBySaleOrg(saleOrgId);
		if (!CommonUtils.isNull(channelIdSet)) {
			QFilter filter = new QFilter("id", "in", channelIdSet);		
			filter = filter.and(this.getCommonOwnerFitler());
			return filter;
		}
		// When CommonUtils.isNull reports no channel set, a filter on id equal to 0 is returned
		// instead of an in-list.
		return new QFilter("id", "=", 0);
	}
}
