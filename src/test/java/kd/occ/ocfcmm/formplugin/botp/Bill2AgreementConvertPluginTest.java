package kd.occ.ocfcmm.formplugin.botp;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocfcmm.Seed;

class Bill2AgreementConvertPluginTest {
    private DynamicObject org;
    private DynamicObject billType;
    private DynamicObject category;

    @BeforeEach
    void seed() {
        Host.reset();
        org = Seed.save("bos_org", "name", "销售组织");
        billType = Seed.save("bos_billtype", "name", "补充协议");
        category = Seed.save("ocfcmm_category");
        Seed.save("ocfcmm_billtypeparam", "billtype", billType, "category", category);
    }

    private static DynamicObject bill(Object... values) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ocfcmm_salsupagrt");
        for (int i = 0; i < values.length; i += 2) {
            bill.set((String) values[i], values[i + 1]);
        }
        bill.set("signstatus", "A");
        return bill;
    }

    private static void convert(DynamicObject... bills) {
        Host.convert("ocfcmm_salsupagrt", List.of(bills), Bill2AgreementConvertPlugin.class);
    }

    @Test
    void billsGetCategoryOfTheirBillTypeAndInactiveSignStatus() {
        Host.setAppParameter("ocfcmm", (Long) org.getPkValue(), "activesign", false);
        DynamicObject a = bill("billtype", billType, "org", org);
        DynamicObject b = bill("billtype", billType, "org", org);
        convert(a, b);
        for (DynamicObject x : List.of(a, b)) {
            assertEquals(category.getPkValue(), x.get("category_id"));
            assertEquals("F", x.getString("signstatus"));
        }
    }

    @Test
    void billsWithCategoryOrWithoutBillTypeAreLeftAlone() {
        Host.setAppParameter("ocfcmm", (Long) org.getPkValue(), "activesign", false);
        DynamicObject own = Seed.save("ocfcmm_category");
        DynamicObject kept = bill("billtype", billType, "org", org, "category", own);
        DynamicObject untyped = bill("org", org);
        convert(kept, untyped);
        assertEquals(own.getPkValue(), kept.get("category_id"));
        assertEquals(0L, untyped.get("category_id"));
        assertEquals("A", kept.getString("signstatus"));
        assertEquals("A", untyped.getString("signstatus"));
    }

    @Test
    void signStatusStaysUnlessActivesignIsOff() {
        DynamicObject other = Seed.save("bos_org");
        Host.setAppParameter("ocfcmm", (Long) org.getPkValue(), "activesign", true);
        DynamicObject on = bill("billtype", billType, "org", org);
        DynamicObject unset = bill("billtype", billType, "org", other);
        DynamicObject noParam = bill("billtype", Seed.save("bos_billtype"), "org", org);
        convert(on, unset, noParam);
        assertEquals(category.getPkValue(), on.get("category_id"));
        assertEquals(0L, noParam.get("category_id"));
        for (DynamicObject x : List.of(on, unset, noParam)) {
            assertEquals("A", x.getString("signstatus"));
        }
    }
}
