/*
 * Checks the document button that TemplatePlugin puts on the contract template form. A saved
 * template whose contentity points at a bill entity opens the template editor URL. An unsaved
 * template, or one with no bill, only gets a tip and opens nothing. Each test opens a view through
 * Host, clicks btn_doc and reads back the URLs and notifications the view recorded, and query
 * turns a recorded URL into the parameter map compared against.
 */
package kd.occ.ocfcmm.formplugin.basedata;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.occ.ocfcmm.Seed;

class TemplatePluginTest {
    @BeforeEach
    void reset() {
        Host.reset();
    }

    /** A browser URL's parameters as the page gets them (decoded once). */
    static Map<String, Object> query(String url) {
        Map<String, Object> params = new HashMap<>();
        // Everything after the first '?' is split on '&', and each pair is split only at its first
        // '=', so a value that itself holds '=' stays whole.
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], URLDecoder.decode(kv[1], UTF_8));
        }
        return params;
    }

    @Test
    void docButtonOpensEditorUrl() {
        var tpl = Seed.save("ocfcmm_template", "contentity", Seed.save("bos_entityobject", "number", "ocfcmm_salcontract"));
        var view = Host.open("ocfcmm_template", tpl.getPkValue(), null, TemplatePlugin.class);
        Host.itemClick(view, "btn_doc");

        // query decodes once, yet the page id is expected still URL-encoded, so the opened URL
        // carries it encoded twice; templateID is just the primary key written as text.
        assertEquals(Map.of("formId", "ocfcmm_templateedit", "templateID", "" + tpl.getPkValue(),
                "templatePageID", URLEncoder.encode(view.getPageId(), UTF_8)), query(view.getOpenedUrls().get(0)));
    }

    @Test
    void docButtonRefusesUnsavedTemplateOrOneWithoutBill() {
        var unsaved = Host.openNew("ocfcmm_template", null, null, TemplatePlugin.class);
        Host.itemClick(unsaved, "btn_doc");
        assertArrayEquals(new String[]{"tip", "请先保存合同模板。"}, unsaved.getNotifications().get(0));

        // A template saved without contentity is the case of no bill chosen.
        var noBill = Host.open("ocfcmm_template", Seed.save("ocfcmm_template").getPkValue(), null, TemplatePlugin.class);
        Host.itemClick(noBill, "btn_doc");
        assertArrayEquals(new String[]{"tip", "请先选择合同单据。"}, noBill.getNotifications().get(0));
        // Neither refusal may open a URL, not only the first.
        assertTrue(unsaved.getOpenedUrls().isEmpty() && noBill.getOpenedUrls().isEmpty());
    }
}
