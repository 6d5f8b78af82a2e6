/*
 * Converts supplement agreement bills through Bill2AgreementConvertPlugin and checks the category
 * and sign status it sets on the results. The setup saves an org, a bill type that
 * ocfcmm_billtypeparam maps to cat, and sets the org's activesign app parameter to false. Every
 * bill built by bill() starts with signstatus A. The tests expect a bill with no category to take
 * the one mapped from its bill type. Only under an org whose activesign is explicitly false does
 * the sign status become F.
 */
package kd.occ.ocfcmm.formplugin.botp;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.occ.ocfcmm.Seed;

class Bill2AgreementConvertPluginTest {
    private DynamicObject org, type, cat;

    @BeforeEach
    void seed() {
        Host.reset();
        org = Seed.save("bos_org");
        type = Seed.save("bos_billtype");
        cat = Seed.save("ocfcmm_category");
        // This row is the only route from the bill type to cat, so the expected category comes
        // from here.
        Seed.save("ocfcmm_billtypeparam", "billtype", type, "category", cat);
        Host.setAppParameter("ocfcmm", (Long) org.getPkValue(), "activesign", false);
    }

    private static DynamicObject bill(DynamicObject type, DynamicObject org, DynamicObject cat) {
        return Seed.save("ocfcmm_salsupagrt", "billtype", type, "org", org, "category", cat, "signstatus", "A");
    }

    private static List<DynamicObject> convert(DynamicObject... bills) {
        return Host.convert("ocfcmm_salsupagrt", List.of(bills), Bill2AgreementConvertPlugin.class);
    }

    @Test
    void fillsCategoryAndInactiveSign() {
        for (DynamicObject x : convert(bill(type, org, null))) {
            assertEquals(cat.getPkValue(), x.get("category_id"));
            assertEquals("F", x.getString("signstatus"));
        }
    }

    @Test
    void othersKeepTheirs() {
        DynamicObject on = Seed.save("bos_org");
        Host.setAppParameter("ocfcmm", (Long) on.getPkValue(), "activesign", true);
        DynamicObject own = Seed.save("ocfcmm_category");
        // Four cases, in order: a bill that already has a category, no bill type, an org with
        // activesign on, and a fresh org with no activesign parameter at all.
        List<DynamicObject> out = convert(bill(type, org, own), bill(null, org, null), bill(type, on, null), bill(type, Seed.save("bos_org"), null));
        assertEquals(own.getPkValue(), out.get(0).get("category_id"));
        // With no bill type no mapping is found, and the category id reads 0 rather than null.
        assertEquals(0L, out.get(1).get("category_id"));
        assertEquals(cat.getPkValue(), out.get(2).get("category_id"));
        // Only the org whose parameter is explicitly false turns signstatus into F; an org with no
        // parameter keeps A as well.
        out.forEach(x -> assertEquals("A", x.getString("signstatus")));
    }
}
