/*
 * Tests the material-entry plug-in of the sales contract. Each test opens a new bill with one org,
 * a currency of 2 amount and 4 price decimals, and rows of an item ordered in boxes with a 13% tax
 * code, then checks the amounts derived as fields change. Units chain to pcs as base: a box is 12
 * pcs and a kg is 4 pcs. A price policy gives the item 100 per box with a unit discount of 10
 * (type B). With tax included a 2-box row is therefore (100 − 10) × 2 = 180, and untaxed 180 /
 * 1.13 = 159.29, the numbers most checks build on.
 */
package kd.occ.ocfcmm.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.occ.ocfcmm.Seed;

class MatContractTplEditTest {
    private static final String E = "billentry";
    private DynamicObject org, pcs, box, kg, mat, item, cur, tax;
    private FormView v;
    private IDataModel m;

    @BeforeEach
    void seed() {
        Host.reset();
        org = Seed.save("bos_org");
        pcs = unit();
        box = unit();
        kg = unit();
        mat = Seed.save("bd_material");
        // Each pair is a unit and its count in pcs: box = 12 pcs and kg = 4 pcs, the conversions
        // qtyAndUnitConvert relies on.
        for (Object[] c : new Object[][]{{box, 12}, {kg, 4}}) {
            Seed.save("bd_multimeasureunit", "materialid", mat, "measureunitid", c[0], "desmuid", pcs, "numerator", c[1], "denominator", 1);
        }
        // The item's own price of 20 is never reached here, because the policy's 100 matches;
        // pricesAndClearing shows the own price used for an item without a policy.
        item = Seed.save("ocdbd_iteminfo", "orderunit", box, "assistunit", kg, "baseunit", pcs, "material", mat, "price", 20);
        cur = Seed.save("bd_currency", "amtprecision", 2, "priceprecision", 4);
        tax = Seed.save("bd_taxrate", "taxrate", 13);
        // The saleattr 0 policy is the one a row falls back to when its attribute has no policy of
        // its own.
        policy(0L, 100);
    }

    private static DynamicObject unit() {
        return Seed.save("bd_measureunits");
    }

    private void policy(Object attr, int price) {
        Seed.save("ocdbd_pricepolicy", "item", item, "unit", box, "saleorg", org, "currency", cur, "saleattr", attr,
                "price", price, "discounttype", "B", "discount", 10);
    }

    // rows: item, 13% tax code, 2 boxes
    private void open(boolean isTax, int rows) {
        // isentrysumamt true makes the head totals follow the rows; see headTotals.
        v = Host.openNew("ocfcmm_salcontract", Map.of("org", org, "istax", isTax, "settlecurrency", cur, "isentrysumamt", true), null,
                MatContractTplEdit.class);
        m = v.getModel();
        for (int r = 0; r < rows; r++) {
            row(null, item);
        }
    }

    private void row(DynamicObject attr, DynamicObject it) {
        int r = m.createNewEntryRow(E);
        m.setValue("saleattr", attr, r);
        m.setValue("item", it, r);
        m.setValue("taxrateid", tax, r);
        m.setValue("qty", 2, r);
    }

    private void eq(int row, String... fv) {
        for (int i = 0; i < fv.length; i += 2) {
            Object x = m.getValue(fv[i], row);
            // Compares with compareTo, so 180 equals 180.00; the message names the field and the
            // actual value.
            assertEquals(0, new BigDecimal(fv[i + 1]).compareTo((BigDecimal) x), fv[i] + "=" + x);
        }
    }

    private String tip() {
        // Joins the last notification's type and text with a space, for example "tip ...".
        return String.join(" ", v.getNotifications().get(v.getNotifications().size() - 1));
    }

    private static List<Object> pks(List<DynamicObject> l) {
        return l.stream().map(DynamicObject::getPkValue).toList();
    }

    @Test
    void itemBringsUnitsAndPrice() {
        open(true, 1);
        DynamicObject row = m.getEntryRowEntity(E, 0);
        assertEquals(pks(List.of(box, kg, pcs, mat)),
                List.of(row.get("unit_id"), row.get("auxunit_id"), row.get("baseunit_id"), row.get("material_id")));
        // The policy price 100 counts as tax-inclusive here, and (100 − 10) × 2 = 180.
        eq(0, "priceandtax", "100", "discountrate", "10", "amountandtax", "180");
        assertEquals("B", m.getValue("discounttype", 0));
    }

    @Test
    void pricesAndClearing() {
        DynamicObject attr = Seed.save("ocdbd_saleattr");
        policy(attr.getPkValue(), 60);
        DynamicObject cheap = Seed.save("ocdbd_iteminfo", "orderunit", kg, "material", mat, "price", 20);
        // Builds an untaxed bill with three rows: an attribute that has its own policy, an
        // attribute without one, and an item with no policy at all.
        open(false, 0);
        row(attr, item);
        row(Seed.save("ocdbd_saleattr"), item);
        row(null, cheap);
        eq(0, "price", "60");
        eq(1, "price", "100");
        // 20 × 1.13 = 22.6.
        eq(2, "price", "20", "priceandtax", "22.6");
        // The untaxed total is (60 − 10) × 2 + (100 − 10) × 2 + 20 × 2 = 100 + 180 + 40 = 320.
        eq(0, "totalamount", "320");
        // Clearing the item clears the row's material and qty, so the total drops by 180 to 140.
        m.setValue("item", null, 1);
        assertNull(m.getValue("material", 1));
        eq(1, "qty", "0");
        eq(0, "totalamount", "140");
    }

    @Test
    void ratePolicyWithoutLimits() {
        DynamicObject other = Seed.save("ocdbd_iteminfo", "orderunit", box, "material", mat, "price", 30);
        // This policy has no org or currency and uses discount type C with a rate of 10, yet still
        // applies. The rate becomes a type-B unit amount: 50 × 10% = 5, then (50 − 5) × 2 = 90.
        Seed.save("ocdbd_pricepolicy", "item", other, "unit", box, "saleattr", 0L, "price", 50, "discounttype", "C", "discount", 10);
        v = Host.openNew("ocfcmm_salcontract", Map.of("org", org, "istax", true, "settlecurrency", cur,
                "orderchannel", Seed.save("ocdbd_channel", "saleorg", org)), null, MatContractTplEdit.class);
        m = v.getModel();
        row(null, other);
        eq(0, "priceandtax", "50", "discountrate", "5", "amountandtax", "90");
        assertEquals("B", m.getValue("discounttype", 0));
    }

    @Test
    void qtyAndUnitConvert() {
        open(true, 1);
        // 2 boxes = 24 pcs = 6 kg.
        eq(0, "baseqty", "24", "auxqty", "6");
        // Switching to kg keeps qty 2, so 2 × 4 = 8 pcs and 2 kg.
        m.setValue("unit", kg, 0);
        eq(0, "baseqty", "8", "auxqty", "2");
        // Setting auxqty works back to 3 kg = 12 pcs = qty 3, and the amount follows at 90 per
        // unit: 270.
        m.setValue("auxqty", 3, 0);
        eq(0, "baseqty", "12", "qty", "3", "amountandtax", "270");
    }

    @Test
    void priceBelowUnitDiscountPutBack() {
        open(false, 2);
        // Untaxed 50 with a 10% rate: (50 − 10) × 2 × 1.1 = 88.
        m.setValue("price", 50, 0);
        m.setValue("taxrate", 10, 0);
        eq(0, "amountandtax", "88");
        // A price of 5 under the unit discount of 10 is refused and put back to 50.
        m.setValue("price", 5, 0);
        eq(0, "price", "50");
        assertEquals("tip 折扣方式为单位折扣额时，单价不能小于单位折扣(率)", tip());
        // On a gift row the same price is accepted, giving a negative amount (5 − 10) × 2 = −10.
        m.setValue("ispresent", true, 1);
        m.setValue("price", 50, 1);
        m.setValue("discountrate", 10, 1);
        m.setValue("price", 5, 1);
        eq(1, "price", "5", "amount", "-10");
    }

    @Test
    void discountLimits() {
        open(true, 1);
        // A unit discount above the tax-inclusive price of 100 is refused and put back to 10.
        m.setValue("discountrate", 150, 0);
        eq(0, "discountrate", "10");
        assertEquals("tip 折扣方式为单位折扣额时，单位折扣(率)不能大于含税单价。", tip());
        // Under type C, 150 is outside [0,100] and refused; 10% of 100 gives the same 180 as
        // before.
        m.setValue("discounttype", "C", 0);
        m.setValue("discountrate", 150, 0);
        assertEquals("tip 折扣方式为折扣率时，单位折扣(率)值范围为[0,100]。", tip());
        eq(0, "amountandtax", "180");
        // Type A zeroes and locks the discount, so the row is 100 × 2 = 200.
        m.setValue("discounttype", "A", 0);
        eq(0, "discountrate", "0");
        assertFalse(v.getEnable("discountrate", 0));
        eq(0, "amountandtax", "200");
    }

    @Test
    void taxFlagOff() {
        open(true, 2);
        m.setValue("discountrate", 95, 1);
        // Dropping tax clears the tax codes and makes prices untaxed: 100 / 1.13 = 88.4956 at 4
        // decimals. Row 2's discount of 95 now exceeds that, so it is reported and reset to 0. Row
        // 1 keeps 10, giving (88.4956 − 10) × 2 = 156.99.
        m.setValue("istax", false);
        assertTrue(tip().startsWith("error 物料明细行【2】不符合规则"));
        eq(1, "discountrate", "0");
        assertNull(m.getValue("taxrateid", 0));
        eq(0, "taxrate", "0", "amountandtax", "156.99");
    }

    @Test
    void taxCodeAndGift() {
        open(true, 1);
        eq(0, "taxrate", "13");
        // Without a tax code the rate is 0, so the amount equals the tax-inclusive 180.
        m.setValue("taxrateid", null, 0);
        eq(0, "taxrate", "0", "amount", "180");
        m.setValue("taxrateid", tax, 0);
        // Marking the row as a gift zeroes price, tax rate, discount and amount even with a tax
        // code set.
        m.setValue("ispresent", true, 0);
        eq(0, "priceandtax", "0", "taxrate", "0", "discountrate", "0", "amountandtax", "0");
    }

    @Test
    void exchangeRate() {
        open(true, 1);
        // curamount is 159.29 × 0.3 = 47.787 and is compared as text, so its scale of 10 is part
        // of the check.
        m.setValue("exchangerate", new BigDecimal("0.3"));
        assertEquals("47.7870000000", m.getValue("curamount", 0).toString());
        m.setValue("currency", cur);
        m.setValue("exchangerate", new BigDecimal("7.1"));
        // 180 × 7.1 = 1278; tax (180 − 159.29) × 7.1 = 147.041 rounds to 147.04; 1278 − 147.04 =
        // 1130.96.
        eq(0, "curamountandtax", "1278", "curtaxamount", "147.04", "curamount", "1130.96");
        m.setValue("exchangerate", null);
        eq(0, "curamountandtax", "0");
    }

    @Test
    void headTotals() {
        open(true, 2);
        eq(0, "totalallamount", "360");
        // Change type C takes row 2 out of the totals, and later qty edits on it do not count
        // either.
        m.setValue("billentrychangetype", "C", 1);
        eq(0, "totalallamount", "180");
        m.setValue("qty", 4, 1);
        eq(0, "totalallamount", "180");
        m.setValue("billentrychangetype", "B", 1);
        // Back to B with qty 4 gives 180 + 360 = 540, untaxed 159.29 + 318.58 = 477.87, and tax
        // 540 − 477.87 = 62.13.
        eq(0, "totalallamount", "540", "totalamount", "477.87", "totaltaxamount", "62.13");
        m.deleteEntryRow(E, 0);
        eq(0, "totalallamount", "360");
        // With isentrysumamt off the totals stop following edits; turning it on again recomputes
        // from the rows: (100 − 10) × 1 = 90.
        m.setValue("isentrysumamt", false);
        m.setValue("qty", 1, 0);
        eq(0, "totalallamount", "360");
        m.setValue("isentrysumamt", true);
        eq(0, "totalallamount", "90");
        m.setValue("isentrysumamt", false);
        m.setValue("billentrychangetype", "C", 0);
        m.setValue("isentrysumamt", true);
        // When the only row is of type C, the total is 0.
        eq(0, "totalallamount", "0");
    }

    @Test
    void saveDiscountAmounts() {
        open(false, 2);
        // Row 1 gets 13.5% and a unit discount of 5; row 2 switches to a 10% rate.
        m.setValue("taxrate", new BigDecimal("13.5"), 0);
        m.setValue("discountrate", 5, 0);
        m.setValue("discounttype", "C", 1);
        assertTrue(v.invokeOperation("save").isSuccess());
        // Discount amounts are per unit: 5 untaxed and 5 × 1.135 = 5.675 taxed. Then 100 × 1.135 −
        // 5.675 = 107.825, shown as 107.83.
        eq(0, "taxdiscountamount", "5.675", "untaxdiscountamount", "5", "actualprice", "107.83");
        // These are 10% of 100 untaxed and 10% of 113 taxed.
        eq(1, "taxdiscountamount", "11.3", "untaxdiscountamount", "10", "actualprice", "0");
    }

    @Test
    void f7NewRowAndRowClose() {
        // An extra unit with no tie to the material, which the unit F7 must leave out.
        unit();
        // Only this channel is of the org, enabled ("1") and audited ("C"); the other two lack
        // either enable or the org.
        DynamicObject ch = Seed.save("ocdbd_channel", "saleorg", org, "enable", "1", "status", "C");
        Seed.save("ocdbd_channel", "saleorg", org, "enable", "0", "status", "C");
        Seed.save("ocdbd_channel", "enable", "1", "status", "C");
        open(true, 1);
        // A new row takes the head org as its entrypurorg.
        assertEquals(org.getPkValue(), m.getEntryRowEntity(E, 0).get("entrypurorg_id"));
        // The unit F7 lists the base unit and the material's conversion units.
        assertEquals(pks(List.of(pcs, box, kg)), pks(Host.rows(Host.openF7(v, "unit", 0))));
        assertEquals(pks(List.of(ch)), pks(Host.rows(Host.openF7(v, "orderchannel", 0))));
        m.setValue("org", null);
        // Without an org the channel F7 does not open, and a tip asks for the org.
        assertNull(Host.openF7(v, "orderchannel", 0));
        assertEquals("tip 请先选择销售组织。", tip());
        OperateOption option = OperateOption.create();
        // rowclose must set bos_listselectedrowcollection to "true" in the option it is given.
        v.invokeOperation("rowclose", option);
        RefObject<String> value = new RefObject<>();
        assertTrue(option.tryGetVariableValue("bos_listselectedrowcollection", value) && "true".equals(value.getValue()));
    }
}
