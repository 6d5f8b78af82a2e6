/*
 * Tests of ContTypePlugin on the contract type form: fields lock once an agreement references the
 * type, biztype is required only while isexecute is set, and the biztype F7 lists business types
 * by the chosen payment direction.
 */
package kd.occ.ocfcmm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.*;
import kd.occ.ocfcmm.Seed;

class ContTypePluginTest {
    private static FormView open(Object pk, Map<String, Object> values) {
        return pk == null ? Host.openNew("ocfcmm_conttype", values, null, ContTypePlugin.class)
                : Host.open("ocfcmm_conttype", pk, null, ContTypePlugin.class);
    }

    private static List<Object> f7(FormView view) {
        return Host.rows(Host.openF7(view, "biztype", 0)).stream().map(DynamicObject::getPkValue).toList();
    }

    @Test
    void lockOnceReferencedBiztypeMustByIsexecute() {
        Host.reset();
        DynamicObject type = Seed.save("ocfcmm_conttype", "isexecute", true);
        // While no agreement references the type, no enable state is set on biztype, so the getter
        // returns null.
        assertNull(open(type.getPkValue(), null).getEnable("biztype"));
        // Once an ocfcmm_salsupagrt record references the type, reopening locks every listed
        // field.
        Seed.save("ocfcmm_salsupagrt", "conttype", type);
        FormView view = open(type.getPkValue(), null);
        for (String k : "paydirect excutecontrol isexecute biztype conmprop contcategory group issys".split(" ")) {
            assertFalse(view.getEnable(k), k);
        }
        assertTrue(view.getMustInput().get("biztype"));
        // Clearing isexecute drops the required mark on biztype.
        view.getModel().setValue("isexecute", false);
        assertFalse(view.getMustInput().get("biztype"));
    }

    @Test
    void newTypeOpenAndF7ByDirection() {
        Host.reset();
        Seed.save("ocfcmm_salsupagrt");
        Object rec = Seed.save("ocfcmm_biztype", "domain", "0").getPkValue();
        Object pay = Seed.save("ocfcmm_biztype", "domain", "1").getPkValue();
        FormView view = open(null, Map.of("paydirect", "A"));
        // Direction A offers only the domain "0" business type, and B only the domain "1" one.
        assertEquals(List.of(rec), f7(view));
        view.getModel().setValue("paydirect", "B");
        assertEquals(List.of(pay), f7(view));
        view = open(null, null);
        // With no direction the F7 is refused with a prompt to choose one and returns null.
        assertNull(view.getEnable("biztype"));
        assertFalse(view.getMustInput().get("biztype"));
        assertNull(Host.openF7(view, "biztype", 0));
        assertEquals("请先选择收付方向。", view.getNotifications().get(0)[1]);
    }
}
