/*
 * Tests the sales contract form under ContractTplEdit and holds the static seed and helpers that
 * AgreementTplEditTest and AgreementTplListTest share. seed resets the host and saves an org with
 * activereview off and a bill type mapped to a category. It keeps their keys in static fields that
 * openNew and setOrgParameter read, so it must run before either. set and values write and read
 * model fields, and perform tells whether an operation or confirm answer asked, ran or was
 * refused. The tests cover defaults, locks, F7 filters, preview, payment-plan rounding, field
 * cascades, operation guards and attachment upload.
 */
package kd.occ.ocfcmm.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.occ.ocfcmm.Seed;

class ContractTplEditTest {
    static final String BILL = "ocfcmm_salcontract";
    /**
     * Static so the sibling test classes read the same seeded keys; each seed call replaces them.
     */
    static Object org, billType, category;

    @BeforeEach
    void setUp() {
        seed();
    }

    /** An org (review off) and a bill type giving the category. */
    static void seed() {
        Host.reset();
        org = id("bos_org");
        billType = id("bos_billtype");
        category = id("ocfcmm_category");
        id("ocfcmm_billtypeparam", "billtype_id", billType, "category_id", category);
        setOrgParameter("activereview", false);
    }

    static Object id(String entity, Object... values) {
        return Seed.save(entity, values).getPkValue();
    }

    static void setOrgParameter(String key, Object value) {
        // Always writes to the org saved by the latest seed.
        Host.setAppParameter("ocfcmm", (Long) org, key, value);
    }

    static FormView openNew(String entity, Class<?> plugin) {
        // New bills open with the seeded bill type and org, from which the expected category
        // follows through the billtypeparam row.
        return Host.openNew(entity, Map.of("billtype", billType, "org", org), null, plugin);
    }

    private static FormView newContract() {
        return openNew(BILL, ContractTplEdit.class);
    }

    static void set(FormView view, Object... values) {
        // Values alternate key and value and are applied in order, so a key repeated later wins;
        // paymentPlan relies on this to set totalallamount twice.
        for (int i = 0; i < values.length; i += 2) {
            view.getModel().setValue((String) values[i], values[i + 1]);
        }
    }

    static List<Object> values(FormView view, String... fields) {
        return Arrays.stream(fields).map(view.getModel()::getValue)
                .map(v -> v instanceof DynamicObject o ? o.getPkValue() : v).toList();
    }

    static String lastTip(FormView view) {
        // Each notification is a kind and text pair; the text is taken from the newest one.
        return view.getNotifications().get(view.getNotifications().size() - 1)[1];
    }

    /** Runs an operation or answers the last confirm: "asked", "ran" or "refused". */
    static String perform(FormView view, Object action) {
        // Counts are taken before acting, so only confirms or operations added by this action
        // decide the answer.
        int confirms = view.getConfirms().size();
        int operations = view.getOperations().size();
        if (action instanceof MessageBoxResult answer) {
            Host.answerConfirm(view, answer);
        } else {
            view.invokeOperation((String) action);
        }
        // A new confirm takes precedence over a new operation; neither means the plugin refused.
        return view.getConfirms().size() > confirms ? "asked" : view.getOperations().size() > operations ? "ran" : "refused";
    }

    static void checkF7AndPreview(FormView view, String entity) {
        set(view, "category", null);
        // With the category cleared the type picker is refused; after the category is set again
        // the template picker is still refused.
        assertNull(Host.openF7(view, "type", 0));
        set(view, "category", category);
        assertNull(Host.openF7(view, "template", 0));
        Host.itemClick(view, "bar_preview");
        // Preview with no template file only tips.
        assertEquals("请维护合同模板文件信息。", lastTip(view));
        set(view, "template", id("ocfcmm_template", "url", "/t.docx"));
        Host.itemClick(view, "bar_preview");
        // The preview URL must end with the preview form, the entity, this view's page id and
        // billId 0 for an unsaved bill.
        assertTrue(view.getOpenedUrls().get(0).endsWith("=ocfcmm_tplpreview&entityId=" + entity
                + "&contractPageID=" + view.getPageId() + "&billId=0"));
    }

    static void checkNewestFirst(String bill, Class<?> plugin) {
        Host.reset();
        // A1 and C1 share a time, so the expected B2, C1, A1 means newest time first and, within a
        // tie, the higher bill number first.
        Seed.save(bill, "billno", "A1", "biztime", new Date(1));
        Seed.save(bill, "billno", "B2", "biztime", new Date(2));
        Seed.save(bill, "billno", "C1", "biztime", new Date(1));
        FormView list = Host.openList(bill, null, null, plugin);
        assertEquals(List.of("B2", "C1", "A1"), Host.listRows(list).stream().map(row -> row.get("billno")).toList());
    }

    @Test
    void newAndCopyDefaults() {
        Object party = id("contractsubject");
        // The org's enabled default contracting party, saved under the key of a contractsubject
        // record, is expected as contparties.
        id("ocdbd_contparties", "id", party, "org_id", org, "isdefault", true, "enable", "1");
        FormView view = newContract();
        // Before activearchive is set, a new contract has review C, sign F and no filing status.
        assertEquals(Arrays.asList(category, party, "C", "F", null),
                values(view, "category", "contparties", "reviewstatus", "signstatus", "filingstatus"));
        setOrgParameter("activearchive", false);
        Object bill = id(BILL, "org_id", org, "reviewstatus", "B", "signstatus", "E", "filingstatus", "B");
        // A copy of a reviewed, signed, filed bill resets its statuses to C, F, C while archiving
        // is off.
        view = Host.openCopy(BILL, bill, ContractTplEdit.class);
        assertEquals(List.of("C", "F", "C"), values(view, "reviewstatus", "signstatus", "filingstatus"));
    }

    @Test
    void bindLocksAndButtons() {
        setOrgParameter("activearchive", true);
        setOrgParameter("enablearchive", true);
        // isentrysumamt and a stored rate of 1 are expected to lock total amount and exchange rate
        // on open. The review bar stays hidden with activereview off, and the filing-apply bar
        // shows with both archive switches on.
        Object bill = id(BILL, "org_id", org, "isentrysumamt", true, "exchangerate", 1);
        FormView view = Host.open(BILL, bill, null, ContractTplEdit.class);
        assertFalse(view.getEnable("totalamount") || view.getEnable("exchangerate") || view.getVisible("bar_review"));
        assertTrue(view.getVisible("bar_filingapply"));
    }

    @Test
    void f7AndPreview() {
        FormView view = newContract();
        checkF7AndPreview(view, BILL);
        Object user = id("bos_user"), mine = id("ocdbd_channel");
        id("ocdbd_channel");
        id("ocdbd_channelauthorize", "user_id", user, "channel_id", mine, "isdefault", true, "enable", "1");
        Host.setUser((Long) user);
        List<DynamicObject> offered = Host.rows(Host.openF7(view, "salechannel", 0));
        // Only the channel the user is authorized for as default is offered; the second channel is
        // left out.
        assertEquals(List.of(mine), offered.stream().map(DynamicObject::getPkValue).toList());
    }

    private static String payColumn(FormView view, String field) {
        return view.getModel().getEntryEntity("payentry").stream().map(row -> row.get(field)).toList().toString();
    }

    @Test
    void paymentPlan() {
        FormView view = newContract();
        set(view, "settlecurrency", id("bd_currency", "amtprecision", 2), "ispayrate", true, "totalallamount", 10);
        for (String rate : List.of("33.33", "33.33", "33.34")) {
            view.getModel().setValue("payrate", rate, view.getModel().createNewEntryRow("payentry"));
        }
        // Entering rates fills amounts without rounding to the currency: 33.33% of 10 is 3.333,
        // kept at four places.
        assertEquals("[3.3330, 3.3330, 3.3340]", payColumn(view, "payamount"));
        set(view, "totalallamount", 20);
        // A new total recomputes at the currency's two decimals: 33.33% of 20 is 6.666, rounded to
        // 6.67 twice, and the last row takes the rest, 20 - 13.34 = 6.66.
        assertEquals("[6.67, 6.67, 6.66]", payColumn(view, "payamount"));
        set(view, "ispayrate", false, "totalallamount", 300);
        for (int row = 0; row < 3; row++) {
            view.getModel().setValue("payamount", 100, row);
        }
        // With rates off, amounts drive the rates: 100 of 300 gives 33.33 twice, and the last row
        // gets the remainder, 33.34.
        assertEquals("[33.3300, 33.3300, 33.3400]", payColumn(view, "payrate"));
        set(view, "totalallamount", 150, "totalallamount", 300);
        // Setting the total to 150 and back to 300 ends with the same rates.
        assertEquals("[33.3300, 33.3300, 33.3400]", payColumn(view, "payrate"));
    }

    @Test
    void fieldCascades() {
        FormView view = newContract();
        view.getModel().createNewEntryRow("termentry");
        Object group = id("ocfcmm_termgroup");
        set(view, "term", id("ocfcmm_term", "termcontent", "T", "group_id", group), "template", id("ocfcmm_template"),
                "type", id("ocfcmm_conttype", "conmprop", "B"));
        // The term fills its content and group, and the type copies its conmprop. The template,
        // set just before the type, ends up empty.
        assertEquals("[T, " + group + ", null, B]", values(view, "termcontent", "termgroup", "template", "conmprop").toString());
        Object cny = id("bd_currency"), usd = id("bd_currency"), table = id("bd_exratetable");
        // The single rate row in the table links usd and cny; its 7.2 is expected in exchangerate,
        // which stays editable.
        id("bd_exrate", "exratetable_id", table, "orgcur_id", usd, "cur_id", cny, "excval", 7.2);
        set(view, "currency", cny, "settlecurrency", usd, "exratetable", table);
        assertEquals("[7.2]", values(view, "exchangerate").toString());
        assertTrue(view.getEnable("exchangerate"));
        set(view, "billtype", null);
        assertEquals(List.of(billType), values(view, "billtype"));
        // Clearing the bill type restores the seeded one with a tip, as on the agreement form.
        assertEquals("单据类型不能为空。", lastTip(view));
    }

    @Test
    void channelCascades() {
        FormView view = newContract();
        Object cny = id("bd_currency"), saleOrg = id("bos_org");
        Object channel = id("ocdbd_channel", "saleorg_id", saleOrg, "currency_id", cny);
        set(view, "currency", cny, "totalallamount", 50, "salechannel", channel, "orderchannel", channel);
        // The channel's sale org becomes org and its currency the settle currency. With both
        // currencies the same, the rate is 1 and locked, and the total entered before ends at 0.
        assertEquals("[" + saleOrg + ", " + cny + ", 1, 0]",
                values(view, "org", "settlecurrency", "exchangerate", "totalallamount").toString());
        assertFalse(view.getEnable("exchangerate"));
        set(view, "settleorg", saleOrg, "salechannel", null);
        // Clearing the sale channel clears the order channel, the org and the settle org.
        assertEquals(Arrays.asList(null, null, null), values(view, "orderchannel", "org", "settleorg"));
    }

    @Test
    void signAndTerminateGuards() {
        FormView view = newContract();
        // elecsign is refused on a new contract, and signconfirm is refused once electronic
        // signing is turned on.
        assertEquals("refused", perform(view, "elecsign"));
        set(view, "iselecsignature", true);
        assertEquals("refused", perform(view, "signconfirm"));
        set(view, "validstatus", "B", "changestatus", "B");
        // Termination is refused while the change status is B and again while the terminate status
        // is B. With both at A it asks, and Yes runs it.
        assertEquals("refused", perform(view, "bizterminate"));
        set(view, "changestatus", "A", "terminatestatus", "B");
        assertEquals("refused", perform(view, "bizterminate"));
        set(view, "terminatestatus", "A");
        assertEquals("asked", perform(view, "bizterminate"));
        assertEquals("ran", perform(view, MessageBoxResult.Yes));
    }

    @Test
    void earlyValidAndInvalid() {
        FormView view = newContract();
        // sign, review off; audited
        set(view, "validstatus", "A", "biztimebegin", new Date(Long.MAX_VALUE), "billstatus", "C");
        // A future begin date makes bizvalid ask; Yes then runs it.
        assertEquals("asked", perform(view, "bizvalid"));
        assertEquals("ran", perform(view, MessageBoxResult.Yes));
        // sign off, review passed
        set(view, "billstatus", "B", "reviewstatus", "B");
        // A passed review alone still makes early validation ask.
        assertEquals("asked", perform(view, "bizvalid"));
        // signed
        set(view, "signstatus", "E");
        assertEquals("asked", perform(view, "bizvalid"));
        set(view, "biztimeend", new Date());
        // An end date of now makes bizinvalid ask, and answering No runs nothing.
        assertEquals("asked", perform(view, "bizinvalid"));
        assertEquals("refused", perform(view, MessageBoxResult.No));
        set(view, "biztimeend", new Date(0));
        // An end date at the start of the epoch lets bizinvalid run without asking.
        assertEquals("ran", perform(view, "bizinvalid"));
    }

    @Test
    void signAttachmentUpload() throws Exception {
        Object bill = id(BILL);
        FormView view = Host.open(BILL, bill, null, ContractTplEdit.class);
        // The first upload consumes moved; kept has to survive the failed second batch.
        Path moved = Files.createTempFile("a", ""), kept = Files.createTempFile("d", "");
        kept.toFile().deleteOnExit();
        Host.upload(view, "signattachment", new HashMap<>(Map.of("url", moved.toString(), "name", "a")));
        // b fails (a moved it), so d stays
        Host.upload(view, "signattachment", Map.of("url", moved.toString(), "name", "b"), Map.of("url", kept.toString()));
        // The one stored attachment is a, under /ocfcmm/<entity>/<bill id>/<name>.
        assertEquals(List.of(Map.of("name", "a", "url", "/ocfcmm/" + BILL + "/" + bill + "/a")),
                AttachmentServiceHelper.getAttachments(BILL, bill, "signattachment"));
        // The last tip names the file that failed.
        assertEquals("文件：b上传失败！", lastTip(view));
        assertTrue(Files.exists(kept));
    }
}
