/*
 * Tests of the TemplateEdit page that edits a contract template's Word document. Each test seeds a
 * template bound to the sales contract entity plus a term, opens the template with TemplatePlugin,
 * clicks its doc button and opens the editor with the parameters parsed from the opened URL. Tests
 * cover the listed fields, inserting, locating and deleting variables and terms as document
 * bookmarks, saving and reopening, and the error messages for uploads and for opening.
 */
package kd.occ.ocfcmm.formplugin.basedata;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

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
    private Object tpl;
    private Object term;
    private FormView page;

    @BeforeEach
    void seed() {
        Host.reset();
        tpl = Seed.save("ocfcmm_template", "contentity", Seed.save("bos_entityobject", "number", "ocfcmm_salcontract")).getPkValue();
        term = Seed.save("ocfcmm_term", "termcontent", "按期付款。").getPkValue();
        page = Host.open("ocfcmm_template", tpl, null, TemplatePlugin.class);
    }

    private FormView editor() {
        Host.itemClick(page, "btn_doc");
        // The editor gets the query parameters of the URL the template page opened, parsed by
        // TemplatePluginTest.query.
        return editor(TemplatePluginTest.query(page.getOpenedUrls().get(0)));
    }

    private static void shown(List<String[]> shown, String kind, String text) {
        assertArrayEquals(new String[]{kind, text}, shown.get(0));
    }

    private static FormView editor(Map<String, Object> params) {
        return Host.openNew("ocfcmm_templateedit", null, params, TemplateEdit.class);
    }

    /**
     * Columns of a variable row, in the order row joins them.
     */
    private static final String[] VAR = {"varnumber", "varname", "varvalue", "var_location", "var_del"};

    private static WebOffice office(FormView view) {
        return view.getControl("webofficeap");
    }

    private static DynamicObjectCollection rows(FormView view, String entry) {
        return view.getModel().getEntryEntity(entry);
    }

    private static String row(DynamicObject r, String... fields) {
        return String.join("/", Stream.of(fields).map(r::getString).toList());
    }

    /**
     * Finds the field's row by its key and clicks that row's insert link.
     */
    private static void insert(FormView view, String field) {
        List<String> keys = rows(view, "entry_contentity").stream().map(r -> r.getString("key")).toList();
        Host.hyperLinkClick(view, "entry_contentity", "operation", keys.indexOf(field));
    }

    @Test
    void opensNewDocumentListingVisibleContractFields() {
        var view = editor();
        assertNull(office(view).getOpenedUrl());
        var fields = rows(view, "entry_contentity").stream().map(r -> row(r, "key", "name", "operation")).toList();
        // Rows list key, display name and the insert link text; id and qty are asserted absent.
        assertTrue(fields.containsAll(List.of("billno/合同编号/插入", "billentry/合同明细/插入")), fields.toString());
        assertTrue(fields.stream().noneMatch(f -> f.matches("(id|qty)/.*")), fields.toString());
    }

    @Test
    void variableGoesInIsLocatedAndDeletedWithItsRow() {
        var view = editor();
        insert(view, "billno");
        insert(view, "totalamount");
        // Newer variables come first, so after two inserts the billno row is second.
        var vars = rows(view, "entry_varcontract");
        var billno = vars.get(1).getString("varkey");
        var amount = vars.get(0).getString("varkey");
        assertEquals("billno/合同编号/${合同编号}/定位/删除", row(vars.get(1), VAR));
        // Each variable becomes a bookmark keyed by its varkey, holding ${display name}.
        assertEquals(Map.of(billno, "${合同编号}", amount, "${合同金额}"), office(view).getBookmarks());

        Host.hyperLinkClick(view, "entry_varcontract", "var_location", 1);
        assertEquals(billno, office(view).getLocatedMark());
        // Deleting removes the bookmark and the grid row together.
        Host.hyperLinkClick(view, "entry_varcontract", "var_del", 1);
        assertEquals(Map.of(amount, "${合同金额}"), office(view).getBookmarks());
        assertEquals(List.of(amount), vars.stream().map(r -> r.getString("varkey")).toList());
    }

    @Test
    void termRefusedWithoutTermOtherwiseGoesInIsLocatedAndDeleted() {
        var view = editor();
        // Without a term the insert is refused and nothing goes into the document.
        Host.click(view, "btn_terminsert");
        shown(view.getNotifications(), "tip", "请选择合同条款。");
        assertTrue(office(view).getBookmarks().isEmpty());

        view.getModel().setValue("term", term);
        Host.click(view, "btn_terminsert");
        var row = rows(view, "entry_varterm").get(0);
        var key = row.getString("vartermkey");
        assertEquals(term, row.getDynamicObject("varterm").getPkValue());
        // A term goes in as a bookmark holding its termcontent text.
        assertEquals(Map.of(key, "按期付款。"), office(view).getBookmarks());
        Host.hyperLinkClick(view, "entry_varterm", "term_location", 0);
        assertEquals(key, office(view).getLocatedMark());
        Host.hyperLinkClick(view, "entry_varterm", "term_del", 0);
        assertTrue(office(view).getBookmarks().isEmpty() && rows(view, "entry_varterm").isEmpty());
    }

    @Test
    void saveStoresDocumentOnTemplateAndReopeningRebuildsGrids() {
        var view = editor();
        insert(view, "billentry");
        // a field key with an underscore, as extension fields have
        int ext = view.getModel().createNewEntryRow("entry_contentity");
        view.getModel().setValue("key", "ext_remark", ext);
        // Inserts the custom key; reopening must keep ext_remark whole in varnumber.
        Host.hyperLinkClick(view, "entry_contentity", "operation", ext);
        view.getModel().setValue("term", term);
        Host.click(view, "btn_terminsert");
        Host.itemClick(view, "btn_save");
        shown(view.getNotifications(), "success", "模板保存成功。");
        String url = BusinessDataServiceHelper.loadSingle(tpl, "ocfcmm_template").getString("url");
        // Saving stores the document under a path built from the template id plus the .docx
        // suffix, recorded in the template's url.
        assertEquals("/ocfcmm/ocfcmm_template/weboffice/" + tpl + ".docx", url);

        // Reopens through the template page and with only templateID; both load the saved document
        // via the download URL and rebuild grids and bookmarks.
        for (FormView again : List.of(editor(), editor(Map.of("templateID", "" + tpl)))) {
            assertEquals("http://localhost:8080/ierp/attachment/download.do?path=" + URLEncoder.encode(url, UTF_8),
                    office(again).getOpenedUrl());
            assertEquals(office(view).getBookmarks(), office(again).getBookmarks());
            // After reopening, billentry comes first, then ext_remark.
            assertEquals("billentry/合同明细/${合同明细}/定位/删除", row(rows(again, "entry_varcontract").get(0), VAR));
            assertEquals("ext_remark", rows(again, "entry_varcontract").get(1).getString("varnumber"));
            assertEquals(term, rows(again, "entry_varterm").get(0).getDynamicObject("varterm").getPkValue());
        }
    }

    @Test
    void errorsOfUploadAndOfOpening() {
        var view = editor();
        // An upload without a file is an error notification; an unreadable path is an error
        // message.
        Host.upload(view, "webofficeap");
        shown(view.getNotifications(), "error", "请上传文档。");
        Host.upload(view, "webofficeap", Map.of("url", "/tmp/no-such-upload.tmp", "name", "x"));
        shown(view.getMessages(), "error", "上传文件失败，请稍后再试或联系系统管理员。");

        // Missing parameters, or a templatePageID naming no open page, fail the editor as it
        // opens.
        shown(editor(Map.of()).getMessages(), "error", "获取参数信息失败，请稍后再试。");
        shown(editor(Map.of("templatePageID", "closed-page", "templateID", "" + tpl)).getMessages(), "error",
                "获取父页面失败，父页面不存在或者已经超时过期。");
    }
}
