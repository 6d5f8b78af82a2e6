package kd.occ.ocfcmm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.WebOffice;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocfcmm.Seed;

class TemplateEditTest {
    private DynamicObject tpl;
    private DynamicObject term;
    private FormView page;

    @BeforeEach
    void seed() {
        Host.reset();
        DynamicObject bill = Seed.save("bos_entityobject", "number", "ocfcmm_salcontract");
        tpl = Seed.save("ocfcmm_template", "contentity", bill);
        term = Seed.save("ocfcmm_term", "termcontent", "双方应按期付款。");
        page = Host.open("ocfcmm_template", tpl.getPkValue(), null, TemplatePlugin.class);
    }

    /** The editor as the template page's document button opens it. */
    private FormView editor() {
        Host.itemClick(page, "btn_doc");
        return editor(TemplatePluginTest.query(page.getOpenedUrls().get(page.getOpenedUrls().size() - 1)));
    }

    private static FormView editor(Map<String, Object> params) {
        return Host.openNew("ocfcmm_templateedit", null, params, TemplateEdit.class);
    }

    private static WebOffice office(FormView view) {
        return view.getControl("webofficeap");
    }

    private static DynamicObjectCollection rows(FormView view, String entry) {
        return view.getModel().getEntryEntity(entry);
    }

    private static void insertVariable(FormView view, String field) {
        DynamicObjectCollection fields = rows(view, "entry_contentity");
        for (int i = 0; i < fields.size(); i++) {
            if (field.equals(fields.get(i).getString("key"))) {
                Host.hyperLinkClick(view, "entry_contentity", "operation", i);
            }
        }
    }

    private static String row(DynamicObject var) {
        return String.join("/", var.getString("varnumber"), var.getString("varname"), var.getString("varvalue"),
                var.getString("var_location"), var.getString("var_del"));
    }

    @Test
    void opensNewDocumentAndListsVisibleContractFields() {
        FormView view = editor();
        assertTrue(view.getMessages().isEmpty());
        assertNull(office(view).getOpenedUrl());
        Map<String, String> fields = new LinkedHashMap<>();
        for (DynamicObject field : rows(view, "entry_contentity")) {
            fields.put(field.getString("key"), field.getString("name"));
            assertEquals("插入", field.getString("operation"));
        }
        assertEquals("合同编号", fields.get("billno"));
        assertEquals("合同明细", fields.get("billentry"));
        assertFalse(fields.containsKey("id") || fields.containsKey("qty"), fields.toString());
        assertTrue(rows(view, "entry_varcontract").isEmpty());
    }

    @Test
    void variableGoesInAsBookmarkIsLocatedAndDeletedWithItsRow() {
        FormView view = editor();
        insertVariable(view, "billno");
        insertVariable(view, "totalamount");
        DynamicObjectCollection vars = rows(view, "entry_varcontract");
        String billno = vars.get(1).getString("varkey");
        String amount = vars.get(0).getString("varkey");
        assertTrue(billno.matches("variable\\d+_billno"), billno);
        assertEquals("billno/合同编号/${合同编号}/定位/删除", row(vars.get(1)));
        assertEquals(Map.of(billno, "${合同编号}", amount, "${合同金额}"), office(view).getBookmarks());

        Host.hyperLinkClick(view, "entry_varcontract", "var_location", 1);
        assertEquals(billno, office(view).getLocatedMark());
        Host.hyperLinkClick(view, "entry_varcontract", "var_del", 1);
        assertEquals(Map.of(amount, "${合同金额}"), office(view).getBookmarks());
        assertEquals(1, vars.size());
        assertEquals(amount, vars.get(0).getString("varkey"));
    }

    @Test
    void termIsRefusedWithoutTermOtherwiseGoesInIsLocatedAndDeleted() {
        FormView view = editor();
        Host.click(view, "btn_terminsert");
        assertArrayEquals(new String[]{"tip", "请选择合同条款。"}, view.getNotifications().get(0));
        assertTrue(office(view).getBookmarks().isEmpty());

        view.getModel().setValue("term", term.getPkValue());
        Host.click(view, "btn_terminsert");
        DynamicObject row = rows(view, "entry_varterm").get(0);
        String key = row.getString("vartermkey");
        assertTrue(key.matches("term\\d+_" + term.getPkValue()), key);
        assertEquals(term.getPkValue(), row.getDynamicObject("varterm").getPkValue());
        assertEquals(Map.of(key, "双方应按期付款。"), office(view).getBookmarks());
        Host.hyperLinkClick(view, "entry_varterm", "term_location", 0);
        assertEquals(key, office(view).getLocatedMark());
        Host.hyperLinkClick(view, "entry_varterm", "term_del", 0);
        assertTrue(office(view).getBookmarks().isEmpty());
        assertTrue(rows(view, "entry_varterm").isEmpty());
    }

    @Test
    void saveStoresDocumentOnTemplateAndReopeningRebuildsGrids() {
        FormView view = editor();
        insertVariable(view, "billentry");
        view.getModel().setValue("term", term.getPkValue());
        Host.click(view, "btn_terminsert");
        Map<String, String> marks = Map.copyOf(office(view).getBookmarks());
        Host.itemClick(view, "btn_save");
        assertArrayEquals(new String[]{"success", "模板保存成功。"}, view.getNotifications().get(0));
        String url = BusinessDataServiceHelper.loadSingle(tpl.getPkValue(), "ocfcmm_template").getString("url");
        assertEquals("/ocfcmm/ocfcmm_template/weboffice/" + tpl.getPkValue() + ".docx", url);

        // 由模板页再打开，或只凭模板主键打开：都读回已存的文档并重建变量与条款表格
        for (FormView again : List.of(editor(), editor(Map.of("templateID", String.valueOf(tpl.getPkValue()))))) {
            assertTrue(again.getMessages().isEmpty());
            assertEquals("http://localhost:8080/ierp/attachment/download.do?path="
                    + URLEncoder.encode(url, StandardCharsets.UTF_8), office(again).getOpenedUrl());
            assertEquals(marks, office(again).getBookmarks());
            assertEquals("billentry/合同明细/${合同明细}/定位/删除", row(rows(again, "entry_varcontract").get(0)));
            assertEquals(term.getPkValue(), rows(again, "entry_varterm").get(0).getDynamicObject("varterm").getPkValue());
        }
    }

    @Test
    void uploadWithoutFileOrFailedMoveShowsError() {
        FormView view = editor();
        Host.upload(view, "webofficeap");
        assertArrayEquals(new String[]{"error", "请上传文档。"}, view.getNotifications().get(0));
        Host.upload(view, "webofficeap", Map.of("url", "/tmp/no-such-upload.tmp", "name", "x"));
        assertArrayEquals(new String[]{"error", "上传文件失败，请稍后再试或联系系统管理员。"}, view.getMessages().get(0));
        assertNull(BusinessDataServiceHelper.loadSingle(tpl.getPkValue(), "ocfcmm_template").getString("url"));
    }

    @Test
    void missingParametersOrGoneOpenerShowPlatformError() {
        assertArrayEquals(new String[]{"error", "获取参数信息失败，请稍后再试。"}, editor(Map.of()).getMessages().get(0));
        FormView gone = editor(Map.of("templatePageID", "closed-page", "templateID", String.valueOf(tpl.getPkValue())));
        assertArrayEquals(new String[]{"error", "获取父页面失败，父页面不存在或者已经超时过期。"}, gone.getMessages().get(0));
    }
}
