/*
 * Drives the edit form of a sales record that carries an operator group and an operator. On a new
 * record it prefills both from an enabled group of type XSZ in the org where the current user is a
 * valid member. It limits the operator picker to the org's XSZ groups, or only to the user's own
 * groups when the org's isolation parameter is on. Choosing an operator then copies that
 * operator's group into the group field.
 */
package kd.occ.ocfcmm.formplugin.tpl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.occ.ocfcmm.business.helper.AppParameterHelper;
import kd.occ.ocfcmm.business.helper.OperatorGroupHelper;
import kd.occ.ocfcmm.common.enums.EnableStatusEnum;
import kd.occ.ocfcmm.common.utils.FcmmCommonUtils;

/**
 * 经营团队 编辑界面取值逻辑
 */
public class SalOperatorGrpEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final Log LOGGER = LogFactory.getLog(SalOperatorGrpEdit.class);
    /**
     * Group type used by the prefill query, by both picker filters and by the fallback filter.
     */
    private static final String GRPTYPE_XSZ = "XSZ";
    /**
     * Group id field on the operator base data; propertyChanged reads the same name as a literal.
     */
    private static final String OPERATORGRPID = "operatorgrpid";

    /**
     * A listener is added only for controls present on the form; beforeF7Select acts only on
     * operator, so the operatorgroup and dept pickers get no filter here.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit operatorGroupEdit = getView().getControl("operatorgroup");
        if (operatorGroupEdit != null) {
            operatorGroupEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit operatorEdit = getView().getControl("operator");
        if (operatorEdit != null) {
            operatorEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit deptEdit = getView().getControl("dept");
        if (deptEdit != null) {
            deptEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object value = this.getModel().getValue("operator");
        // Runs when data is bound, so the group field is locked until an operator exists; a later
        // operator change does not re-run this check.
        this.getView().setEnable(value != null, "operatorgroup");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        // The base-data filter needs the org id, so nothing is prefilled without an org.
        if (org == null) {
            return;
        }

        QFilter[] filters = new QFilter[]{
            BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", (Long) org.getPkValue()),
            new QFilter("operatorgrouptype", QCP.equals, GRPTYPE_XSZ),
            new QFilter("enable", QCP.equals, EnableStatusEnum.ENABLE.getValue()),
            new QFilter("entryentity.operator.id", QCP.equals, UserServiceHelper.getCurrentUserId()),
            new QFilter("entryentity.invalid", QCP.equals, false)};
        // Only one row is used; if the user is a member of several matching groups, which one wins
        // depends on query order. entryentity.id is the membership row id, which is written into
        // operator.
        DynamicObject query = QueryServiceHelper.queryOne("bd_operatorgroup", "id, entryentity.id", filters);
        if (query != null) {
            model.setValue("operatorgroup", query.get("id"));
            model.setValue("operator", query.get("entryentity.id"));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        String name = e.getProperty().getName();
        switch (name) {
            case "operator":
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                // Both branches and the fallback AND this filter, keeping only operators whose
                // invalid flag is '0'.
                QFilter invalidFilter = new QFilter("invalid", QCP.equals, '0');
                try {
                    // Any exception in this block, including one from a null org, switches to the
                    // fallback filter.
                    Object operatorGroupIsolate = AppParameterHelper.getAppParameterByFormId("ocfcmm_salcontract",
                        (Long) org.getPkValue(), "foperatorgroupisolate");
                    // 是否经营组隔离
                    if (operatorGroupIsolate instanceof Boolean && (Boolean) operatorGroupIsolate) {
                        // Isolation on: allowed group ids are those the current user belongs to
                        // within the org.
                        QFilter qFilter1 = new QFilter(OPERATORGRPID, QCP.in,
                            OperatorGroupHelper.getOperatorGroupByUser((Long) org.getPkValue(), UserServiceHelper.getCurrentUserId(), GRPTYPE_XSZ));
                        List<QFilter> list = new ArrayList<>();
                        list.add(qFilter1.and(invalidFilter));
                        showParameter.getListFilterParameter().setQFilters(list);
                    } else {
                        // Isolation off: every XSZ group of the org is allowed.
                        QFilter qFilter1 = new QFilter(OPERATORGRPID, QCP.in,
                            OperatorGroupHelper.getOperatorGroupByOrg((Long) org.getPkValue(), GRPTYPE_XSZ));
                        List<QFilter> list = new ArrayList<>();
                        list.add(qFilter1.and(invalidFilter));
                        showParameter.getListFilterParameter().setQFilters(list);
                    }
                } catch (Exception ee) {
                    // Fallback filters on the type field opergrptype instead of on group ids, and
                    // uses setFilter instead of setQFilters.
                    showParameter.getListFilterParameter().setFilter(new QFilter("opergrptype", QCP.equals, GRPTYPE_XSZ).and(invalidFilter));
                    LOGGER.error(ee.getMessage());
                }
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change-set entry is checked, and values that did not really change are
        // ignored.
        if (!FcmmCommonUtils.isRealChanged(e.getChangeSet()[0])) return;
        String propName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (Objects.equals("operator", propName)) {
            // Picking an operator copies its operatorgrpid into operatorgroup; clearing the
            // operator clears the group.
            Long grpID = newValue == null ? null : ((DynamicObject) newValue).getLong("operatorgrpid");
            this.getModel().setValue("operatorgroup", grpID);
        }
    }
}
