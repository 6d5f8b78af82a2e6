package kd.occ.ocfcmm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.occ.ocfcmm.Seed;

class TemplatePluginTest {
    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void docButtonOpensEditorUrlWithTemplateAndPage() {
        DynamicObject bill = Seed.save("bos_entityobject", "number", "ocfcmm_salcontract");
        DynamicObject tpl = Seed.save("ocfcmm_template", "contentity", bill);
        FormView view = Host.open("ocfcmm_template", tpl.getPkValue(), null, TemplatePlugin.class);
        Host.itemClick(view, "btn_doc");

        String url = view.getOpenedUrls().get(0);
        assertTrue(url.startsWith("http://localhost:8080/ierp/weboffice.html?formId=ocfcmm_templateedit&"), url);
        Map<String, Object> params = query(url);
        assertEquals(String.valueOf(tpl.getPkValue()), params.get("templateID"));
        // 浏览器解码一次后仍是编码过一次的页面标识
        assertEquals(URLEncoder.encode(view.getPageId(), StandardCharsets.UTF_8), params.get("templatePageID"));
        assertTrue(view.getNotifications().isEmpty());
    }

    /** The parameters of a browser URL as the opened page receives them (decoded once). */
    static Map<String, Object> query(String url) {
        Map<String, Object> params = new HashMap<>();
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return params;
    }

    @Test
    void docButtonRefusesUnsavedTemplateOrOneWithoutContractBill() {
        FormView unsaved = Host.openNew("ocfcmm_template", null, null, TemplatePlugin.class);
        Host.itemClick(unsaved, "btn_doc");
        assertArrayEquals(new String[]{"tip", "请先保存合同模板。"}, unsaved.getNotifications().get(0));
        assertTrue(unsaved.getOpenedUrls().isEmpty());

        DynamicObject tpl = Seed.save("ocfcmm_template", "url", "");
        FormView noBill = Host.open("ocfcmm_template", tpl.getPkValue(), null, TemplatePlugin.class);
        Host.itemClick(noBill, "btn_doc");
        assertArrayEquals(new String[]{"tip", "请先选择合同单据。"}, noBill.getNotifications().get(0));
        assertTrue(noBill.getOpenedUrls().isEmpty());
    }
}
