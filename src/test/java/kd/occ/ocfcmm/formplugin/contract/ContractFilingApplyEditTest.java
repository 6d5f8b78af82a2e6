/*
 * Tests the draw operation of application forms against a per-org switch stored in form
 * parameters. drawNeedsOrgAndSwitch is the shared check, and ReviewApplyEditTest reuses it with
 * its own form, key, plugin and message. With the switch on, draw is expected to succeed with no
 * message. With the switch off it fails with an info message, and with no org it fails with a tip.
 */
package kd.occ.ocfcmm.formplugin.contract;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.*;

import kd.bos.host.*;
import kd.occ.ocfcmm.Seed;

class ContractFilingApplyEditTest {
    private static FormView draw(String formId, Long org, Class<?> plugin, boolean ok) {
        // Map.of rejects null values, so a missing org opens the form with no initial values at
        // all instead of an org mapped to null.
        FormView view = Host.openNew(formId, org == null ? null : Map.of("org", org), null, plugin);
        assertEquals(ok, view.invokeOperation("draw").isSuccess());
        return view;
    }

    static void drawNeedsOrgAndSwitch(String formId, String key, Class<?> plugin, String off) {
        // The helper resets the host itself because another test class calls it directly, without
        // this class's setup.
        Host.reset();
        Long org = (Long) Seed.save("bos_org").getPkValue();
        Host.setFormParameter(formId, org, key, true);
        assertTrue(draw(formId, org, plugin, true).getMessages().isEmpty());
        Host.setFormParameter(formId, org, key, false);
        assertArrayEquals(new String[]{"info", off}, draw(formId, org, plugin, false).getMessages().get(0));
        assertArrayEquals(new String[]{"tip", "请先选择申请组织"}, draw(formId, null, plugin, false).getNotifications().get(0));
    }

    @Test
    void drawNeedsOrgAndEnabledArchive() {
        drawNeedsOrgAndSwitch("ocfcmm_filingapply", "enablearchive", ContractFilingApplyEdit.class, "当前申请组织没有启用归档申请，请到系统参数中开启");
    }
}
