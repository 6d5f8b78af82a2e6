package kd.occ.ocfcmm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.occ.ocfcmm.Seed;

class ContTypePluginTest {
    private static final String[] LOCKED = {"paydirect", "excutecontrol", "isexecute", "biztype", "conmprop", "contcategory", "group", "issys"};
    private DynamicObject type;

    @BeforeEach
    void seed() {
        Host.reset();
        type = Seed.save("ocfcmm_conttype", "isexecute", true);
    }

    private FormView open(DynamicObject t) {
        return Host.open("ocfcmm_conttype", t.getPkValue(), null, ContTypePlugin.class);
    }

    @Test
    void referencedTypeIsLockedAndBiztypeFollowsIsexecute() {
        Seed.save("ocfcmm_salsupagrt", "conttype", type);
        FormView view = open(type);
        for (String key : LOCKED) {
            assertFalse(view.getEnable(key), key);
        }
        assertTrue(view.getMustInput().get("biztype"));
        view.getModel().setValue("isexecute", false);
        assertFalse(view.getMustInput().get("biztype"));
    }

    @Test
    void unreferencedOrNewTypeStaysEditable() {
        Seed.save("ocfcmm_salsupagrt", "conttype", Seed.save("ocfcmm_conttype"));
        assertNull(open(type).getEnable("paydirect"));
        FormView view = Host.openNew("ocfcmm_conttype", null, null, ContTypePlugin.class);
        assertNull(view.getEnable("biztype"));
        assertFalse(view.getMustInput().get("biztype"));
    }

    private static List<Object> f7(FormView view) {
        return Host.rows(Host.openF7(view, "biztype", 0)).stream().map(DynamicObject::getPkValue).toList();
    }

    @Test
    void biztypeF7FiltersByDirectionAndNeedsOne() {
        Object rec = Seed.save("ocfcmm_biztype", "domain", "0").getPkValue();
        Object pay = Seed.save("ocfcmm_biztype", "domain", "1").getPkValue();
        FormView view = Host.openNew("ocfcmm_conttype", Map.of("paydirect", "A"), null, ContTypePlugin.class);
        assertEquals(List.of(rec), f7(view));
        view.getModel().setValue("paydirect", "B");
        assertEquals(List.of(pay), f7(view));

        FormView none = Host.openNew("ocfcmm_conttype", null, null, ContTypePlugin.class);
        assertNull(Host.openF7(none, "biztype", 0));
        assertArrayEquals(new String[]{"tip", "请先选择收付方向。"}, none.getNotifications().get(0));
    }
}
