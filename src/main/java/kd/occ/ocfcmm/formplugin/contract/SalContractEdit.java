/*
 * Drives the sales contract edit form by narrowing or cancelling base data lookups and cascading
 * header changes into dependent fields. beforeF7Select filters each registered lookup by the
 * header's org, customer or receiving customer, and cancels it with a tip when a needed field is
 * empty. propertyChanged passes changes on: order channel to customer, receiving customer to
 * contact and address, contract party to first-party fields, org to settlement orgs and currency.
 * settleOrgValue and dealAddRowsValue take the org's company from getCompanyByOrg, which caches
 * each lookup in the page cache. salQuotationBillDraw runs after binding and on exchange rate
 * changes to lock fields on drawn bills.
 */
package kd.occ.ocfcmm.formplugin.contract;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.BOSExpressionContext;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.FunctionManage;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.occ.ocbase.business.helper.changemodel.CurrencyHelper;
import kd.occ.ocfcmm.business.helper.CustomerHelper;
import kd.occ.ocfcmm.common.utils.FcmmCommonUtils;

/**
 * One instance serves as both the F7 listener and the click listener, so beforeF7Select and click
 * must branch on the field or control key.
 */
public class SalContractEdit extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener {
	/**
	 * Each control is null-checked, so a field the view does not return simply gets no listener.
	 */
	@Override
	public void registerListener(EventObject e) {
		// 供货结算组织
		BasedataEdit entrySettleOrg = this.getView().getControl("entrysettleorg");
		if (entrySettleOrg != null) {
			entrySettleOrg.addBeforeF7SelectListener(this);
		}
		// 收款结算组织
		BasedataEdit recentrysettleorg = this.getView().getControl("recentrysettleorg");
		if (recentrysettleorg != null) {
			recentrysettleorg.addBeforeF7SelectListener(this);
		}

		// 收货联系人
		BasedataEdit reclinkmanEdit = getView().getControl("reclinkman");
		if (reclinkmanEdit != null) {
			reclinkmanEdit.addBeforeF7SelectListener(this);
		}

		// 客户
		BasedataEdit customerEdit = this.getView().getControl("customer");
		if (customerEdit != null) {
			customerEdit.addBeforeF7SelectListener(this);
		}
		// 收货客户
		BasedataEdit recCustomer = this.getView().getControl("reccustomer");
		// 结算客户
		BasedataEdit settleCustmer = this.getView().getControl("settlecustomer");
		// 付款客户
		BasedataEdit payCustomer = this.getView().getControl("payingcustomer");
		if (recCustomer != null)
			recCustomer.addBeforeF7SelectListener(this);
		if (settleCustmer != null)
			settleCustmer.addBeforeF7SelectListener(this);
		if (payCustomer != null)
			payCustomer.addBeforeF7SelectListener(this);

		// 联系人
		BasedataEdit linkMan = getControl("linkman");
		if (linkMan != null) {
			linkMan.addBeforeF7SelectListener(this);
		}

		// 签约方
		BasedataEdit contpartiesEdit = getView().getControl("contparties");
		if (contpartiesEdit != null) {
			contpartiesEdit.addBeforeF7SelectListener(this);
		}
		// 自定义标签
		Control receiveaddress = getControl("receiveaddress");
		if (receiveaddress != null) {
			// The address text field gets a click listener instead of an F7 listener; click()
			// forwards that click to the receiveaddressf7 lookup.
			addClickListeners(new String[] { "receiveaddress" });
		}
		BasedataEdit receiveaddressf7 = getControl("receiveaddressf7");
		if (receiveaddressf7 != null) {
			receiveaddressf7.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 处理是否来源报价单生成且单据是否是报价类型可以编辑
		this.salQuotationBillDraw();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel model = this.getModel();
		DynamicObject org = (DynamicObject) model.getValue("org");
		// Without a sales org none of the defaults below are applied; settleOrgValue runs last and
		// also fills the currency fields through setFinanceInfo.
		if (org == null) {
			return;
		}
		cusAndSupSettletype(this.getModel(), "customer");
		this.changeContParties();
		this.settleOrgValue(this.getModel().getDataEntity(true));
	}


	/**
	 * Every case either changes the lookup's list filter or shows a tip and cancels the lookup; a
	 * property with no case opens unfiltered.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		QFilter filter;
		String name = e.getProperty().getName();
		switch (name) {
		case "entrysettleorg":
			// Candidates are the companies of the header org and of the clicked row's inventory
			// org, both searched upward; the set collapses duplicates, so two orgs of company 100
			// give {100}.
			Set<Object> settleOrgIds = new HashSet<>(16);
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			settleOrgIds.add(getCompanyByOrg(org, false, true));
			DynamicObject entryInvOrg = (DynamicObject) this.getModel().getValue("entryinvorg", e.getRow());
			settleOrgIds.add(getCompanyByOrg(entryInvOrg, false, true));
			if (settleOrgIds.size() != 0) {
				QFilter settleOrgFilter = new QFilter("id", "in", settleOrgIds);
				showParameter.getListFilterParameter().setFilter(settleOrgFilter);
			}
			break;
		case "recentrysettleorg":
			Set<Object> settleOrgIds2 = new HashSet<>(16);
			DynamicObject org2 = (DynamicObject) this.getModel().getValue("org");
			settleOrgIds2.add(getCompanyByOrg(org2, false, true));
			// The pay entry has no inventory org of its own, so entryinvorg is read from row 0
			// rather than from the clicked row.
			DynamicObject entryInvOrg2 = (DynamicObject) this.getModel().getValue("entryinvorg", 0);
			settleOrgIds2.add(getCompanyByOrg(entryInvOrg2, false, true));
			if (settleOrgIds2.size() != 0) {
				QFilter settleOrgFilter2 = new QFilter("id", "in", settleOrgIds2);
				showParameter.getListFilterParameter().setFilter(settleOrgFilter2);
			}
			break;
		case "reclinkman":
			if (getModel().getValue("reccustomer") == null) {
				getView().showTipNotification(
						ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u6536\u8d27\u65b9\u3002", "SalContractEdit_0", "occ-ocfcmm-formplugin", new Object[0]));
				e.setCancel(true);
				break;
			}
			DynamicObject recCustomer = (DynamicObject) getModel().getValue("reccustomer");
			if (recCustomer != null) {
				DynamicObjectCollection linkmans = recCustomer.getDynamicObjectCollection("entry_linkman");
				// Collects the primary keys of the receiving customer's linkman entries whose
				// invalid flag is false; the lookup is then limited to those ids under that
				// customer.
				List<Long> invalid = linkmans.stream().filter(linkman -> !linkman.getBoolean("invalid"))
						.map(linkman -> (Long) linkman.getPkValue()).collect(Collectors.toList());
				QFilter qFilter = new QFilter("customerid", "=", recCustomer.getPkValue());
				QFilter ids = new QFilter("id", "in", invalid);
				showParameter.getListFilterParameter().setFilter(qFilter.and(ids));
			} else {
				showParameter.getListFilterParameter()
						.setQFilters(Collections.singletonList(new QFilter("customerid", "=", 0)));
			}
			break;
		case "reccustomer":
			if (getModel().getValue("customer") != null) {
				// The three customer-role lookups each need the header customer first and each
				// match a different digit in bizfunction; they add to the lookup's existing
				// filters rather than replacing them.
				filter = new QFilter("blockedshipment", "=", "0");
				filter.and(new QFilter("bizfunction", "like", "%1%"));
				showParameter.getListFilterParameter().getQFilters().add(filter);
			} else {
				getView().showTipNotification(
						ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u5ba2\u6237\u3002", "SalContractEdit_1", "occ-ocfcmm-formplugin", new Object[0]));
				e.setCancel(true);
			}
			break;
		case "settlecustomer":
			if (getModel().getValue("customer") != null) {
				filter = new QFilter("invoicehold", "=", "0");
				filter.and(new QFilter("bizfunction", "like", "%2%"));
				showParameter.getListFilterParameter().getQFilters().add(filter);
			} else {
				getView().showTipNotification(
						ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u5ba2\u6237\u3002", "SalContractEdit_1", "occ-ocfcmm-formplugin", new Object[0]));
				e.setCancel(true);
			}
			break;

		case "payingcustomer":
			if (getModel().getValue("customer") != null) {
				filter = new QFilter("bizfunction", "like", "%3%");
				showParameter.getListFilterParameter().getQFilters().add(filter);
			} else {
				getView().showTipNotification(
						ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u5ba2\u6237\u3002", "SalContractEdit_1", "occ-ocfcmm-formplugin", new Object[0]));
				e.setCancel(true);
			}
			break;

		case "receiveaddressf7":
			DynamicObject customer = (DynamicObject) this.getModel().getValue("reccustomer");
			if (customer == null) {
				getView().showTipNotification(
						ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u6536\u8d27\u65b9\u3002", "SalContractEdit_0", "occ-ocfcmm-formplugin", new Object[0]));
				e.setCancel(true);
				break;
			}
			// Only the receiving customer's addresses with invalid "0" are listed, and setQFilters
			// replaces any filters already on the lookup.
			QFilter qFilter1 = new QFilter("customerid", "in", customer.getPkValue().toString());
			QFilter qFilter2 = new QFilter("invalid", "=", "0");
			showParameter.getListFilterParameter().setQFilters(Arrays.asList(qFilter1, qFilter2));
			break;
		case "customer":
		}
	}

	public void propertyChanged(PropertyChangedArgs e) {
		// Only the first entry of the change set is read, and nothing happens unless
		// FcmmCommonUtils.isRealChanged accepts it.
		if(!FcmmCommonUtils.isRealChanged(e.getChangeSet()[0])) {
			return;
		}
		String propName = e.getProperty().getName();
		Object newValue = e.getChangeSet()[0].getNewValue();
		switch (propName) {
		case "orderchannel":
			this.orderChannelChanged((DynamicObject) newValue);
			break;
		case "reccustomer":
			// A null handle clears the field; otherwise the lambda defers the helper lookup until
			// setValueIfExists calls it.
			setValueIfExists("reclinkman", newValue == null ? null
					: () -> CustomerHelper.getLinkman((DynamicObject) newValue));
			setValueIfExists("receiveaddress", newValue == null ? null
					: () -> CustomerHelper.getAddress((DynamicObject) newValue));
			break;
		case "contparties":
			this.changeContParties();
			break;
		case "receiveaddress":
			// Typing an address by hand clears the chosen address record; both this write and the
			// reverse one below are wrapped in beginInit/endInit so they are made as
			// initialization rather than as edits.
			this.getModel().beginInit();
			this.getModel().setValue("receiveaddressf7", null);
			this.getModel().endInit();
			break;
		case "receiveaddressf7":
			DynamicObject newAddress = (DynamicObject) newValue;
			if (newAddress != null) {
				this.getModel().beginInit();
				// The picked record's detailaddress is copied into the text field, and updateView
				// refreshes that control explicitly.
				this.getModel().setValue("receiveaddress", newAddress.getString("detailaddress"));
				this.getView().updateView("receiveaddress");
				this.getModel().endInit();
			}
			break;
		case "material":
			break;
		case "customer":
			break;
		case "exchangerate":
			// 汇率变动处理是否是报价单和是否可编辑
			this.salQuotationBillDraw();
			break;
		case "org":
			// A new org recomputes the header and entry settlement orgs and resets the currency
			// fields.
			this.settleOrgValue(this.getModel().getDataEntity(true));
			break;
		}
	}

	private void orderChannelChanged(DynamicObject orderChannel) {
		// The customer follows the channel's customer; clearing the channel clears the customer.
		if (orderChannel != null) {
			this.getModel().setValue("customer", orderChannel.getDynamicObject("customer"));
		} else {
			this.getModel().setValue("customer", null);
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String entryName = e.getEntryProp().getName();
		RowDataEntity[] rowDataEntities = e.getRowDataEntities();
		IDataModel model = this.getModel();
		if ("billentry".equals(entryName)) {
			this.dealAddRowsValue(rowDataEntities);
		} else if ("payentry".equals(entryName)) {
			// New pay rows copy the settlement org of billentry row 0 into recentrysettleorg; if
			// that row has none, the new rows are left untouched.
			DynamicObject settleOrg = (DynamicObject) model.getValue("entrysettleorg", 0);
			if (settleOrg == null) {
				return;
			}
			for (RowDataEntity payRow : rowDataEntities) {
				model.setValue("recentrysettleorg", settleOrg.getPkValue(), payRow.getRowIndex());
			}
		}

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		// Clicking the address text opens the receiveaddressf7 lookup.
		if (c.getKey().equalsIgnoreCase("receiveaddress")) {
			BasedataEdit receiveaddressf7 = getControl("receiveaddressf7");
			receiveaddressf7.click();
		}
	}

	private void salQuotationBillDraw() {
		// IsDraw() is evaluated by the expression engine with the whole bill as row context; a
		// null result is handled like false, which re-enables billtype and customer.
		BOSExpression exp = new BOSExpression("IsDraw()");
		RowDataModel rowModel = new RowDataModel(this.getModel().getDataEntityType().getName(), this.getModel());
		rowModel.setRowContext(this.getModel().getDataEntity());
		ExpressionParameter calcParameter = new ExpressionParameter(exp, rowModel, FunctionManage.get());
		BOSExpressionContext ctx = new BOSExpressionContext(rowModel);
		Boolean isDraw = (Boolean) CalcExprParser.getExpressionValue(calcParameter.getExpression(), ctx,
				calcParameter.getFcunLib());
		if (isDraw != null && isDraw) {
			this.getView().setEnable(Boolean.FALSE, new String[] { "billtype" });
			this.getView().setEnable(Boolean.FALSE, new String[] { "customer" });
			DynamicObject entity = this.getModel().getDataEntity(true);
			DynamicObjectCollection entryCol = entity.getDynamicObjectCollection("billentry");
			for (int index = 0; index < entryCol.size(); ++index) {
				DynamicObject row = entryCol.get(index);
				// Only rows whose srcbillentity is sm_quotationbill get their material fields
				// locked, and project is locked only when it already has a value, so an empty
				// project can still be picked.
				if (Objects.equals("sm_quotationbill", row.getString("srcbillentity"))) {
					this.getView().setEnable(Boolean.FALSE, index,
							new String[] { "material", "materialname", "materialversion" });
					Object project = this.getModel().getValue("project", index);
					if (project != null) {
						this.getView().setEnable(Boolean.FALSE, index, new String[] { "project" });
					}
				}
			}
			return;
		}

		this.getView().setEnable(Boolean.TRUE, new String[] { "billtype" });
		this.getView().setEnable(Boolean.TRUE, new String[] { "customer" });
	}

	/**
	 * Copies the party's localized name, contacts and phone into the first-party fields; a cleared
	 * party clears all three.
	 */
	private void changeContParties() {
		IDataModel model = this.getModel();
		DynamicObject contParties = (DynamicObject) model.getValue("contparties");
		if (contParties != null) {
			model.setValue("party1st", contParties.getLocaleString("name"));
			model.setValue("contactperson1st", contParties.get("contacts"));
			model.setValue("phone1st", contParties.get("phone"));
		} else {
			model.setValue("party1st", null);
			model.setValue("contactperson1st", null);
			model.setValue("phone1st", null);
		}
	}

	// 新增行后处理
	private void dealAddRowsValue(RowDataEntity[] rowDataEntities) {
		// Each new billentry row gets the company of the header org as entrysettleorg; the row's
		// own inventory org is not consulted.
		if (rowDataEntities == null || rowDataEntities.length == 0) {
			return;
		}
		IDataModel model = this.getModel();
		DynamicObject org = (DynamicObject) model.getValue("org");
		if (org == null) {
			return;
		}
		Long settleOrgId = this.getCompanyByOrg(org, false, true);
		for (RowDataEntity rowDataEntity : rowDataEntities) {
			// 如果供货不为空，则明细结算为该供货的结算组织
			model.setValue("entrysettleorg", settleOrgId, rowDataEntity.getRowIndex());
		}
	}

	/**
	 * 设置值
	 */
	private void setValueIfExists(String property, ValueHandle handle) {
		// Three outcomes: a null handle clears the property, a DynamicObject result is stored as
		// its Long primary key, and any other result, null included, is stored as it is.
		if(handle == null) {
			this.getModel().setValue(property, null);
		} else if (handle.getValue() != null && handle.getValue() instanceof DynamicObject) {
			this.getModel().setValue(property, (Long) ((DynamicObject) handle.getValue()).getPkValue());
		} else {
			this.getModel().setValue(property, handle.getValue());
		}
	}

	/**
	 * 按客户设置结算方式，客户未设置时取默认结算方式
	 */
	private void cusAndSupSettletype(IDataModel bill, String roleType) {
		// The default is the cached bd_settlementtype marked default and enabled; if none matches,
		// every branch below that falls back to it writes null.
		QFilter isdefault = new QFilter("isdefault", "=", true);
		QFilter isenable = new QFilter("enable", "=", "1");
		QFilter filter = isdefault.and(isenable);
		DynamicObject defaultSettlementType = BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype",
				new QFilter[] { filter });
		// With a customer its own settlementtypeid wins, else the default; without a customer an
		// empty settletype takes the default.
		if (bill.getValue(roleType) != null) {
			DynamicObject role = (DynamicObject) bill.getValue(roleType);
			if (role != null) {
				DynamicObject settlementtypeid = role.getDynamicObject("settlementtypeid");
				if (settlementtypeid == null) {
					bill.setValue("settletype",
							defaultSettlementType == null ? null : defaultSettlementType.getPkValue());
				} else {
					bill.setValue("settletype", settlementtypeid.getPkValue());
				}
			} else {
				bill.setValue("settletype", defaultSettlementType == null ? null : defaultSettlementType.getPkValue());
			}
		} else if (bill.getValue("settletype") == null) {
			bill.setValue("settletype", defaultSettlementType == null ? null : defaultSettlementType.getPkValue());
		}
	}

	/**
	 * 单据结算组织为组织的对应公司，明细层为组织的对应公司
	 */
	private void settleOrgValue(DynamicObject dataEntity) {
		// 销售组织
		DynamicObject org = dataEntity.getDynamicObject("org");
		// The header org's company is searched upward; when none is found settleOrg is null, so
		// the header settleorg and every row's entrysettleorg are cleared.
		Long settleOrgId = this.getCompanyByOrg(org, false, true);
		DynamicObject settleOrg = ORM.create().newDynamicObject("bos_org", settleOrgId);
		settleOrg = settleOrgId == null ? null
				: this.getModel().loadReferenceData(settleOrg.getDynamicObjectType(), settleOrgId);
		DynamicObjectCollection billEntry = dataEntity.getDynamicObjectCollection("billentry");
		for (DynamicObject row : billEntry) {
			row.set("entrysettleorg", settleOrg); // 明细供货结算组织
		}
		// Rows were written straight into the data entity rather than through model.setValue, so
		// the entry grid has to be refreshed explicitly.
		this.getView().updateView("billentry");
		this.getModel().setValue("settleorg", settleOrg);
		this.setFinanceInfo(org);
	}

	private void setFinanceInfo(DynamicObject org) {
		if (org != null) {
			// The map keys baseCurrencyID and exchangeRateTableID supply the currency and rate
			// table; currency is always overwritten, settlecurrency is filled only when empty, and
			// exchangerate is reset to 1, which as a real change re-runs salQuotationBillDraw
			// through propertyChanged.
			Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable((Long) org.getPkValue());
			// A null or empty map leaves all finance fields as they were, while a null org clears
			// currency, rate and table but leaves settlecurrency alone.
			if (map != null && map.size() > 0) {
				this.getModel().setValue("currency", map.get("baseCurrencyID"));
				if (this.getModel().getValue("settlecurrency") == null) {
					this.getModel().setValue("settlecurrency", map.get("baseCurrencyID"));
				}
				this.getModel().setValue("exchangerate", BigDecimal.ONE);
				this.getModel().setValue("exratetable", map.get("exchangeRateTableID"));
			}
		} else {
			this.getModel().setValue("currency", null);
			this.getModel().setValue("exchangerate", null);
			this.getModel().setValue("exratetable", null);
		}
	}

	private Long getCompanyByOrg(DynamicObject org, Boolean isBizUnit, Boolean isSerrchUpward) {
		if (org == null || org.getPkValue() == null)
			return null;
		// The key joins the pk and both flags, so org 100 with false and true caches under
		// "100falsetrue"; the company id is stored as text and parsed back with Long.valueOf.
		String key = org.getPkValue() + "" + isBizUnit + "" + isSerrchUpward;
		String companyOrgStr = this.getPageCache().get(key);
		if (StringUtils.isEmpty(companyOrgStr)) {
			Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg((Long) org.getPkValue(), isBizUnit,
					isSerrchUpward);
			// A null service result returns null and caches nothing, so the next call for that org
			// queries the service again.
			if (map == null) {
				return null;
			}
			Long companyOrgId = (Long) map.get("id");
			this.getPageCache().put(key, companyOrgId.toString());
			return companyOrgId;
		} else {
			return Long.valueOf(companyOrgStr);
		}
	}

	/**
	 * Lets setValueIfExists take a deferred lookup, so the customer helper runs only when a
	 * non-null handle is passed.
	 */
	public interface ValueHandle {

		Object getValue();

	}

}
