package kd.occ.ocfcmm.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.util.*;

import org.junit.jupiter.api.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.*;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.occ.ocfcmm.Seed;

class ContractTplEditTest {
    static final String BILL = "ocfcmm_salcontract";
    static final Date FUTURE = new Date(Long.MAX_VALUE);
    static FormView v;
    static Object org, billType, category;

    static Object pk(String entity, Object... kv) {
        return Seed.save(entity, kv).getPkValue();
    }

    @BeforeEach
    void seed() {
        Host.reset();
        org = pk("bos_org");
        billType = pk("bos_billtype");
        category = pk("ocfcmm_category");
        pk("ocfcmm_billtypeparam", "billtype_id", billType, "category_id", category);
        set("@activereview", false);
    }

    // @key: org parameter
    static void set(Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            if (k.startsWith("@")) {
                Host.setAppParameter("ocfcmm", (Long) org, k.substring(1), kv[i + 1]);
            } else {
                v.getModel().setValue(k, kv[i + 1]);
            }
        }
    }

    // *payentry column, #enabled, !visible, . last tip
    static String get(String keys) {
        List<Object> r = new ArrayList<>();
        for (String k : keys.split(" ")) {
            String f = k.substring(1);
            Object o = switch (k.charAt(0)) {
                case '.' -> v.getNotifications().get(v.getNotifications().size() - 1)[1];
                case '#' -> v.getEnable(f);
                case '!' -> v.getVisible(f);
                case '*' -> v.getModel().getEntryEntity("payentry").stream().map(p -> p.get(f)).toList();
                default -> v.getModel().getValue(k);
            };
            r.add(o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o);
        }
        return r.toString();
    }

    static void is(String expected, String keys) {
        assertEquals(expected, get(keys));
    }

    // op after kv, or Yes/No: ? asked, + ran
    static String run(String op, Object... kv) {
        int n = v.getConfirms().size(), ran = v.getOperations().size();
        if (op.length() < 4) {
            Host.answerConfirm(v, MessageBoxResult.valueOf(op));
        } else {
            set(kv);
            v.invokeOperation(op);
        }
        return v.getConfirms().size() > n ? "?" : v.getOperations().size() > ran ? "+" : "-";
    }

    static void open() {
        open(BILL, ContractTplEdit.class);
    }

    static void open(String entity, Class<?> plugin) {
        v = Host.openNew(entity, Map.of("billtype", billType, "org", org), null, plugin);
    }

    @Test
    void newAndBind() {
        Object party = pk("contractsubject");
        pk("ocdbd_contparties", "id", party, "org_id", org, "isdefault", true, "enable", "1");
        open();
        is("[" + category + ", " + party + ", C, F, null]", "category contparties reviewstatus signstatus filingstatus");
        set("@activearchive", true, "@enablearchive", true);
        Object bill = pk(BILL, "org_id", org, "isentrysumamt", true, "exchangerate", 1);
        v = Host.open(BILL, bill, null, ContractTplEdit.class);
        is("[false, false, false, true]", "#totalamount #exchangerate !bar_review !bar_filingapply");
    }

    static void f7AndPreview(String entity) {
        set("category", null);
        assertNull(Host.openF7(v, "type", 0));
        set("category", category);
        assertNull(Host.openF7(v, "template", 0));
        Host.itemClick(v, "bar_preview");
        is("[请维护合同模板文件信息。]", ".");
        set("template", pk("ocfcmm_template", "url", "/t.docx"));
        Host.itemClick(v, "bar_preview");
        assertTrue(v.getOpenedUrls().get(0).endsWith("=ocfcmm_tplpreview&entityId=" + entity + "&contractPageID=" + v.getPageId() + "&billId=0"));
    }

    @Test
    void f7AndPreview() {
        open();
        f7AndPreview(BILL);
    }

    @Test
    void paymentPlan() {
        open();
        set("settlecurrency", pk("bd_currency", "amtprecision", 2), "ispayrate", true, "totalallamount", 10);
        for (String rate : "33.33 33.33 33.34".split(" ")) {
            v.getModel().setValue("payrate", rate, v.getModel().createNewEntryRow("payentry"));
        }
        is("[[3.3330, 3.3330, 3.3340]]", "*payamount");
        set("totalallamount", 20);
        is("[[6.67, 6.67, 6.66]]", "*payamount");
        set("ispayrate", false, "totalallamount", 300);
        for (int i = 0; i < 3; i++) {
            v.getModel().setValue("payamount", 100, i);
        }
        is("[[33.3300, 33.3300, 33.3400]]", "*payrate");
        set("totalallamount", 150, "totalallamount", 300);
        is("[[33.00, 33.00, 34.00]]", "*payrate");
    }

    @Test
    void fieldCascades() {
        open();
        Object cny = pk("bd_currency"), usd = pk("bd_currency"), table = pk("bd_exratetable");
        pk("bd_exrate", "exratetable_id", table, "orgcur_id", usd, "cur_id", cny, "excval", 7.2);
        v.getModel().createNewEntryRow("termentry");
        set("term", pk("ocfcmm_term", "termcontent", "T"), "template", pk("ocfcmm_template"),
                "type", pk("ocfcmm_conttype", "conmprop", "B"), "currency", cny, "settlecurrency", usd, "exratetable", table);
        is("[T, null, B, 7.2, true]", "termcontent template conmprop exchangerate #exchangerate");
        Object saleOrg = pk("bos_org"), channel = pk("ocdbd_channel", "saleorg_id", saleOrg, "currency_id", cny);
        set("totalallamount", 50, "billtype", null, "salechannel", channel, "orderchannel", channel);
        is("[1, false, " + billType + ", " + saleOrg + ", 0, 单据类型不能为空。]", "exchangerate #exchangerate billtype org totalallamount .");
    }

    @Test
    void operations() {
        open();
        assertEquals("--?+???--?+", run("elecsign") + run("signconfirm", "iselecsignature", true)
                + run("bizvalid", "validstatus", "A", "biztimebegin", FUTURE, "billstatus", "C") + run("Yes")
                + run("bizvalid", "billstatus", "B", "reviewstatus", "B") + run("bizvalid", "signstatus", "E") + run("bizinvalid", "biztimeend", new Date())
                + run("No") + run("bizterminate", "validstatus", "B", "changestatus", "B") + run("bizterminate", "changestatus", "A") + run("Yes"));
    }

    @Test
    void signAttachments() throws Exception {
        Object bill = pk(BILL);
        v = Host.open(BILL, bill, null, ContractTplEdit.class);
        Path a = Files.createTempFile("a", ""), d = Files.createTempFile("d", "");
        d.toFile().deleteOnExit();
        Host.upload(v, "signattachment", new HashMap<>(Map.of("url", a.toString(), "name", "a")));
        Host.upload(v, "signattachment", Map.of("url", a.toString(), "name", "b"), Map.of("url", d.toString()));
        assertEquals("[{name=a, url=/ocfcmm/" + BILL + "/" + bill + "/a}][文件：b上传失败！]true",
                AttachmentServiceHelper.getAttachments(BILL, bill, "signattachment") + get(".") + Files.exists(d));
    }

    static void sorted(String bill, Class<?> plugin) {
        Host.reset();
        for (String no : "A1 B2 C1".split(" ")) {
            Seed.save(bill, "billno", no, "biztime", new Date(no.charAt(1)));
        }
        assertEquals("[B2, C1, A1]", Host.listRows(Host.openList(bill, null, null, plugin)).stream().map(r -> r.get("billno")).toList().toString());
    }
}
