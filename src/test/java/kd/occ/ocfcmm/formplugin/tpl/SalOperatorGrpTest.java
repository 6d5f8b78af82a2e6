/*
 * Tests how the sales contract form and list plug-ins tie a bill to a sales operator group (type
 * XSZ) of its org and to an operator in that group. Setup saves two enabled groups of one org,
 * each with one operator row for user 1 or user 2. It also saves an operator record per row, whose
 * pk is that row's pk. The form tests cover defaulting from the current user, syncing the group
 * from the operator, and the operator F7 filter. The list test covers which bills a user sees,
 * with and without the foperatorgroupisolate parameter.
 */
package kd.occ.ocfcmm.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocfcmm.Seed;

class SalOperatorGrpTest {
    private static final String BILL = "ocfcmm_salcontract";
    private DynamicObject org;
    private DynamicObject myGroup;
    private DynamicObject otherGroup;
    private DynamicObject me;
    private DynamicObject colleague;

    @BeforeEach
    void seed() {
        Host.reset();
        org = Seed.save("bos_org", "name", "销售公司");
        // The tests expect user 1's group and operator for the current user, so they are "mine";
        // user 2 stands for a colleague.
        myGroup = group(org, 1L);
        otherGroup = group(org, 2L);
        me = operator(myGroup);
        colleague = operator(otherGroup);
    }

    /** A sales group of the org with one operator row for the user, and the operator record of that row. */
    private DynamicObject group(DynamicObject owner, long userId) {
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("bd_operatorgroup");
        group.set("createorg", owner);
        group.set("operatorgrouptype", "XSZ");
        group.set("enable", "1");
        // operator_id writes the user pk of the row's operator reference.
        group.getDynamicObjectCollection("entryentity").addNew().set("operator_id", userId);
        SaveServiceHelper.save(new DynamicObject[]{group});
        return group;
    }

    private DynamicObject operator(DynamicObject group) {
        // The row pk is read after group() has saved the group, and the operator record takes it
        // as its own pk.
        Object rowId = group.getDynamicObjectCollection("entryentity").get(0).getPkValue();
        return Seed.save("bd_operator", "id", rowId, "operatorgrpid", group.getPkValue(), "opergrptype", "XSZ", "invalid", false);
    }

    private FormView openNew() {
        return Host.openNew(BILL, Map.of("org", org.getPkValue()), null, SalOperatorGrpEdit.class);
    }

    @Test
    void newBillTakesTheUsersSalesGroupAndOperator() {
        FormView view = openNew();
        assertEquals(myGroup.getPkValue(), ((DynamicObject) view.getModel().getValue("operatorgroup")).getPkValue());
        assertEquals(me.getPkValue(), ((DynamicObject) view.getModel().getValue("operator")).getPkValue());

        // User 9 has no group, so the new bill gets neither field and the group field is locked.
        Host.setUser(9L);
        FormView none = openNew();
        assertNull(none.getModel().getValue("operatorgroup"));
        assertNull(none.getModel().getValue("operator"));
        assertFalse(none.getEnable("operatorgroup"));
    }

    @Test
    void operatorSetsGroupAndUnlocksIt() {
        FormView view = openNew();
        // Choosing the colleague's operator pulls in that operator's group, and clearing the
        // operator clears the group.
        view.getModel().setValue("operator", colleague.getPkValue());
        assertEquals(otherGroup.getPkValue(), ((DynamicObject) view.getModel().getValue("operatorgroup")).getPkValue());
        view.getModel().setValue("operator", null);
        assertNull(view.getModel().getValue("operatorgroup"));

        view.getModel().setValue("operator", me.getPkValue());
        view.invokeOperation("save");
        // After a save, reopening the bill must leave the group editable.
        FormView saved = Host.open(BILL, view.getModel().getDataEntity().getPkValue(), null, SalOperatorGrpEdit.class);
        assertTrue(saved.getEnable("operatorgroup"));
    }

    @Test
    void operatorF7FollowsGroupIsolation() {
        FormView view = openNew();
        // Without isolation the operator F7 offers every XSZ operator, so both appear.
        assertEquals(List.of(me.getPkValue(), colleague.getPkValue()), ids(Host.rows(Host.openF7(view, "operator", 0))));

        // With group isolation on for this org, only operators of the user's group remain.
        Host.setFormParameter(BILL, (Long) org.getPkValue(), "foperatorgroupisolate", true);
        assertEquals(List.of(me.getPkValue()), ids(Host.rows(Host.openF7(view, "operator", 0))));

        // without an org the lookup fails and falls back to the type-only filter
        view.getModel().setValue("org", null);
        ListShowParameter fallback = Host.openF7(view, "operator", 0);
        assertTrue(fallback.getListFilterParameter().getQFilters().isEmpty());
        assertEquals(2, Host.rows(fallback).size());
    }

    @Test
    void listIsRestrictedToTheOrgsGroups() {
        DynamicObject otherOrg = Seed.save("bos_org", "name", "其他公司");
        // A group of another org, still for user 1, whose bill must not show under the main-org
        // filter.
        DynamicObject foreign = group(otherOrg, 1L);
        Object mine = bill(myGroup).getPkValue();
        Object colleagues = bill(otherGroup).getPkValue();
        Object noGroup = bill(null).getPkValue();
        Object foreigns = bill(foreign).getPkValue();
        ArrayList<Long> orgIds = new ArrayList<>(List.of((Long) org.getPkValue()));
        QFilter mainOrg = new QFilter("org", "in", orgIds);

        // Without isolation only the org filter applies: bills of both groups and the one without
        // a group, but not the other org's.
        assertEquals(List.of(mine, colleagues, noGroup), ids(Host.listRows(Host.openList(BILL, mainOrg, null, SalOperatorGrpList.class))));
        Host.setFormParameter(BILL, (Long) org.getPkValue(), "foperatorgroupisolate", true);
        // Isolation leaves only the bills of the user's group.
        assertEquals(List.of(mine), ids(Host.listRows(Host.openList(BILL, mainOrg, null, SalOperatorGrpList.class))));
        // a list opened on given ids, or without an org filter, is not restricted
        List<QFilter> byId = List.of(new QFilter("id", "in", List.of(colleagues)));
        // The id filter wins over isolation, so the colleague's bill is still listed.
        assertEquals(List.of(colleagues), ids(Host.listRows(Host.openList(BILL, mainOrg, byId, SalOperatorGrpList.class))));
        assertEquals(4, Host.listRows(Host.openList(BILL, null, null, SalOperatorGrpList.class)).size());
        Host.setUser(9L);
        // A user with no group sees only the bill without a group.
        assertEquals(List.of(noGroup), ids(Host.listRows(Host.openList(BILL, mainOrg, null, SalOperatorGrpList.class))));
    }

    private DynamicObject bill(DynamicObject group) {
        // A bill without a group gets the main org; otherwise it gets the group's createorg.
        return Seed.save(BILL, "org", group == null ? org : group.getDynamicObject("createorg"), "operatorgroup", group);
    }

    private static List<Object> ids(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }
}
