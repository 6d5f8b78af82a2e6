/*
 * Drives a new sales contract with SalContractEdit and SalContractB2bEdit attached together and
 * checks the values and F7 lists they derive. The seed builds an org two levels under a company,
 * invOrg under a second company, the org's currency and rate table, settlement types, a customer
 * with linkmen and addresses, and a second, blocked customer. open creates the form with org,
 * customer, settletype and a new contracting party. v reads a header or row field and unwraps a
 * reference to its key. f7 opens a field's picker and returns the offered keys, or null when the
 * picker was refused.
 */
package kd.occ.ocfcmm.formplugin.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocfcmm.Seed;

class SalContractEditTest {
    /**
     * Keys of the seeded records, shared by the helpers and tests; view and m always belong to the
     * form opened last.
     */
    private Object c, company, org, company2, invOrg, cur, table, own, def, cust2, lm, addr;
    private FormView view;
    private IDataModel m;

    private static List<Object> l(Object... values) {
        return Arrays.asList(values);
    }

    private static Object id(String entity, Object... values) {
        return Seed.save(entity, values).getPkValue();
    }

    @BeforeEach
    void seed() {
        Host.reset();
        company = id("bos_org", "iscompany", true);
        // org sits two levels below company, so getting company as its settlement org means
        // walking up the parents to a company.
        org = id("bos_org", "parent", id("bos_org", "parent", company));
        company2 = id("bos_org", "iscompany", true);
        invOrg = id("bos_org", "parent", company2);
        cur = id("bd_currency");
        table = id("bd_exratetable");
        id("bd_orgcurrency", "org", org, "basecurrency", cur, "exratetable", table);
        // A default settlement type that is disabled (enable 0) must be skipped, which is why def,
        // the enabled default, is the expected fallback.
        id("bd_settlementtype", "isdefault", true, "enable", "0");
        def = id("bd_settlementtype", "isdefault", true, "enable", "1");
        own = id("bd_settlementtype", "enable", "1");
        // Built by hand because its linkmen live in an entry: it gets its own settlement type own,
        // biz functions 1,2,3, one invalid linkman row and one default row.
        DynamicObject cust = BusinessDataServiceHelper.newDynamicObject("bd_customer");
        cust.set("settlementtypeid", own);
        cust.set("bizfunction", "1,2,3");
        cust.getDynamicObjectCollection("entry_linkman").addNew().set("invalid", true);
        cust.getDynamicObjectCollection("entry_linkman").addNew().set("isdefault", true);
        SaveServiceHelper.save(new DynamicObject[]{cust});
        c = cust.getPkValue();
        // Each entry row is mirrored into bd_linkman under the same id. lm ends as the last row,
        // the valid default one, which the picker and cascade tests expect.
        for (DynamicObject row : cust.getDynamicObjectCollection("entry_linkman")) {
            lm = id("bd_linkman", "id", row.getPkValue(), "customerid", c, "invalid", row.get("invalid"));
        }
        // cust2 has no settlement type of its own and is blocked for shipment. The F7 test expects
        // it only among settlement customers.
        cust2 = id("bd_customer", "bizfunction", "12", "blockedshipment", true);
        // An invalid address for c and an address for cust2 sit beside addr, so addr is the only
        // address expected for c.
        id("bd_address", "customerid", c, "invalid", true);
        addr = id("bd_address", "customerid", c, "isdefault", true, "detailaddress", "一路1号");
        id("bd_address", "customerid", cust2);
    }

    private void open(Object customer, Object settletype) {
        // customer and settletype may be null, which Map.of rejects, so they go into a HashMap.
        Map<String, Object> values = new HashMap<>(Map.of("org", org));
        values.put("customer", customer);
        values.put("settletype", settletype);
        values.put("contparties", id("ocdbd_contparties", "name", "甲方", "contacts", "张三", "phone", "123"));
        // Both plugins run on one view, so every expected value below comes from their handlers
        // combined.
        view = Host.openNew("ocfcmm_salcontract", values, null, SalContractEdit.class, SalContractB2bEdit.class);
        m = view.getModel();
    }

    private Object v(String key, int... row) {
        // A row number, when given, reads that entry row; with none the header field is read.
        Object value = row.length == 0 ? m.getValue(key) : m.getValue(key, row[0]);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private Set<Object> f7(String key, int row) {
        var list = Host.openF7(view, key, row);
        // A null list from Host.openF7 is how a refused picker shows up.
        return list == null ? null : Host.rows(list).stream().map(DynamicObject::getPkValue).collect(Collectors.toSet());
    }

    @Test
    void newContractDerivesFromOrgAndAgainOnOrgChange() {
        open(c, null);
        // The settle type comes from the customer's own type, the party and contact fields from
        // the contracting party, and the settle org from the company above org. Both currencies
        // and the table come from the org's bd_orgcurrency row, with rate ONE.
        assertEquals(l(own, "甲方", "张三", "123", company, cur, cur, table, BigDecimal.ONE), l(v("settletype"), v("party1st"),
                v("contactperson1st"), v("phone1st"), v("settleorg"), v("currency"), v("settlecurrency"), v("exratetable"), v("exchangerate")));
        m.createNewEntryRow("billentry");
        m.createNewEntryRow("payentry");
        // New rows in both entries take the header settle org.
        assertEquals(l(company, company), l(v("entrysettleorg", 0), v("recentrysettleorg", 0)));
        // Changing org re-derives everything: invOrg's company is company2, and the change also
        // reaches the existing billentry row.
        m.setValue("org", invOrg);
        assertEquals(l(company2, company2), l(v("settleorg"), v("entrysettleorg", 0)));
        // An org with no company above it clears both the header and the row settle org.
        m.setValue("org", id("bos_org"));
        assertEquals(l(null, null), l(v("settleorg"), v("entrysettleorg", 0)));
    }

    @Test
    void settleTypeKeptWithoutCustomerElseDefault() {
        // Three cases. With no customer the given type own is kept, and with none given the
        // enabled default def is chosen. cust2, which has no type, replaces the given own with
        // def.
        open(null, own);
        assertEquals(own, v("settletype"));
        open(null, null);
        assertEquals(def, v("settletype"));
        open(cust2, own);
        assertEquals(def, v("settletype"));
    }

    @Test
    void f7FiltersAndRefusals() {
        open(c, null);
        m.createNewEntryRow("billentry");
        // Only row 0 gets an inventory org. Row 0 and the pay row offer both companies, while row
        // 1 offers only company.
        m.setValue("entryinvorg", invOrg, 0);
        m.createNewEntryRow("billentry");
        m.createNewEntryRow("payentry");
        Set<Object> both = Set.of(company, company2);
        assertEquals(l(both, Set.of(company), both),
                l(f7("entrysettleorg", 0), f7("entrysettleorg", 1), f7("recentrysettleorg", 0)));
        // With no receiving customer, the linkman and address pickers are refused, adding two
        // tips.
        assertEquals(l(null, null), l(f7("reclinkman", 0), f7("receiveaddressf7", 0)));
        assertEquals(l(Set.of(c), Set.of(c, cust2), Set.of(c)),
                l(f7("reccustomer", 0), f7("settlecustomer", 0), f7("payingcustomer", 0)));
        m.setValue("reccustomer", c);
        assertEquals(l(Set.of(lm), Set.of(addr)), l(f7("reclinkman", 0), f7("receiveaddressf7", 0)));
        // Clearing the customer makes all three customer pickers refuse, adding three more tips,
        // five in all.
        m.setValue("customer", null);
        assertEquals(l(null, null, null),
                l(f7("reccustomer", 0), f7("settlecustomer", 0), f7("payingcustomer", 0)));
        assertEquals(5, view.getNotifications().size());
        // Across the five refusals only two distinct tip texts appear.
        assertEquals(Set.of("\u8bf7\u5148\u9009\u62e9\u6536\u8d27\u65b9\u3002", "\u8bf7\u5148\u9009\u62e9\u5ba2\u6237\u3002"), view.getNotifications().stream().map(n -> n[1]).collect(Collectors.toSet()));
    }

    @Test
    void cascadesAndAddressPicker() {
        open(null, null);
        // Picking an order channel copies that channel's customer onto the contract.
        m.setValue("orderchannel", id("ocdbd_channel", "customer", cust2));
        assertEquals(cust2, v("customer"));
        m.setValue("orderchannel", null);
        m.setValue("contparties", null);
        assertEquals(l(null, null), l(v("customer"), v("party1st")));
        // The receiving customer fills in its valid default linkman and the text of its default
        // address.
        m.setValue("reccustomer", c);
        assertEquals(l(lm, "一路1号"), l(v("reclinkman"), v("receiveaddress")));
        // Clicking the address text shows a bd_address picker.
        Host.click(view, "receiveaddress");
        assertEquals("bd_address", view.getShownForms().get(0).getFormId());
        m.setValue("receiveaddressf7", addr);
        // Typing an address by hand drops the picked reference but keeps the typed text. Picking
        // again rewrites the text from the address.
        m.setValue("receiveaddress", "手填");
        assertEquals(l(null, "手填"), l(v("receiveaddressf7"), v("receiveaddress")));
        m.setValue("receiveaddressf7", addr);
        assertEquals("一路1号", v("receiveaddress"));
        // Clearing the receiving customer empties both the linkman and the address text.
        m.setValue("reccustomer", null);
        assertEquals(l(null, null), l(v("reclinkman"), v("receiveaddress")));
    }

    @Test
    void quotationDrawLocksAndExchangeRateReapplies() {
        open(null, null);
        // The customer is editable before any row is marked as drawn.
        assertEquals(true, view.getEnable("customer"));
        m.createNewEntryRow("billentry");
        m.createNewEntryRow("billentry");
        m.setValue("project", id("bd_project"), 1);
        // Rows are marked as drawn from sm_quotationbill straight on the entry data. The locks
        // asserted below are expected after the exchange-rate change that follows.
        m.getEntryEntity("billentry").forEach(r -> r.set("srcbillentity", "sm_quotationbill"));
        m.setValue("exchangerate", 2);
        // Bill type, customer and row material lock. Row 0's empty project is never touched
        // (null), while row 1's project, which has a value, locks along with its material version.
        assertEquals(l(false, false, false, null, false, false), l(view.getEnable("billtype"),
                view.getEnable("customer"), view.getEnable("material", 0), view.getEnable("project", 0),
                view.getEnable("materialversion", 1), view.getEnable("project", 1)));
    }
}
