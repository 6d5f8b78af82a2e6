/*
 * Compares the rows the sales contract list returns under SalContractB2bList and under
 * SalContractList for the logged-in user. The user is authorized for two enabled channels, and
 * only ch1 is marked default. The B2B list is expected to keep only contracts whose order channel
 * is that default channel. The plain list shows both contracts, and with user 0, who has no
 * authorization, the B2B list is empty.
 */
package kd.occ.ocfcmm.formplugin.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.occ.ocfcmm.Seed;

class SalContractB2bListTest {
    private static List<Object> rows(Class<?> plugin) {
        return Host.listRows(Host.openList("ocfcmm_salcontract", null, null, plugin)).stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void showsOnlyTheLoginChannelsContracts() {
        Host.reset();
        DynamicObject user = Seed.save("bos_user");
        DynamicObject ch1 = Seed.save("ocdbd_channel");
        DynamicObject ch2 = Seed.save("ocdbd_channel");
        // Saved before the default authorization, so the expected c1 shows that the choice follows
        // isdefault rather than save order.
        Seed.save("ocdbd_channelauthorize", "user", user, "channel", ch2, "enable", "1");
        Seed.save("ocdbd_channelauthorize", "user", user, "channel", ch1, "isdefault", true, "enable", "1");
        Object c1 = Seed.save("ocfcmm_salcontract", "orderchannel", ch1).getPkValue();
        Object c2 = Seed.save("ocfcmm_salcontract", "orderchannel", ch2).getPkValue();
        Host.setUser((Long) user.getPkValue());
        assertEquals(List.of(c1), rows(SalContractB2bList.class));
        // The same data under the plain list plugin returns both contracts, so the narrowing comes
        // from SalContractB2bList alone.
        assertEquals(List.of(c1, c2), rows(SalContractList.class));
        Host.setUser(0L);
        assertEquals(List.of(), rows(SalContractB2bList.class));
    }
}
