/*
 * Tests the electronic-signature plug-in on a saved sales contract through the in-memory host.
 * Each test seeds a contract subject with registered signing parties and a bill, opens the bill
 * with the plug-in, invokes toolbar operations, and asserts on button state, the latest
 * notification and what the store holds. The signing service is ElectronicContractHelper, keyed by
 * app id and key. Re-registering an app, signing directly or turning on the upload timeout steers
 * a test into the service's error and delay paths.
 */
package kd.occ.ocfcmm.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.sysint.servicehelper.ElectronicContractHelper;
import kd.occ.ocfcmm.Seed;

class ElecSignTplPluginTest {
    private static final String BILL = "ocfcmm_salcontract";
    private String userA, userB;
    private DynamicObject bill;

    @BeforeEach
    void seed() {
        Host.reset();
        ElectronicContractHelper.registerApp("app-1", "key-1");
        // The app-1 subject carries resultcode "1"; replaceDownloadsSignedContract sets it to "0"
        // to reach the error about no subject with a successful e-signature.
        DynamicObject subject = Seed.save("contractsubject", "kdappid", "app-1", "uuid", "key-1", "resultcode", "1");
        ElectronicContractHelper.registerApp("app-2", "key-2");
        // 乙方先在另一签约主体（应用）下注册：上传、签署取甲方应用下的记录
        party("乙公司", Seed.save("contractsubject", "kdappid", "app-2", "uuid", "key-2", "resultcode", "1"), "1380009");
        // userA and userB come back from the app-1 registration and are the ids that the sign URL
        // and the direct sign calls use.
        userA = party("甲公司", subject, "1380001");
        userB = party("乙公司", subject, "1380002");
        // The contract-parties record shares the subject's pk, which
        // replaceDownloadsSignedContract relies on when it loads the subject from the bill's
        // contparties pk.
        DynamicObject parties = Seed.save("ocdbd_contparties", "id", subject.getPkValue());
        // The bill starts audited (billstatus and reviewstatus C), with e-signature on and
        // signstatus A, not yet uploaded. signdate and signer are filled so the revoke tests can
        // see them cleared or kept.
        bill = Seed.save(BILL, "billno", "HT-001", "billname", new LocaleString("销售合同一"), "org", Seed.save("bos_org", "name", "组织"),
                "party1st", "甲公司", "party2nd", "乙公司", "contparties", parties, "iselecsignature", true, "signstatus", "A",
                "billstatus", "C", "reviewstatus", "C", "cancelstatus", "A", "signdate", new Date(), "signer", Seed.save("bos_user", "name", "张三"));
    }

    /** 已审核、已注册的签约主体 */
    private String party(String name, DynamicObject subject, String mobile) {
        // Registers the company with the service and takes data.userId from its JSON answer. It
        // then saves an audited (status C), authed ("1") companyauth that links a business partner
        // of that name to the subject under that id.
        String userId = JSON.parseObject(ElectronicContractHelper.companyRegister(subject.getString("kdappid"), subject.getString("uuid"),
                Map.of("name", name, "icCode", "IC-" + name, "mobile", mobile))).getJSONObject("data").getString("userId");
        Seed.save("companyauth", "bizpartner", Seed.save("bd_bizpartner", "name", name), "contractsub", subject,
                "status", "C", "isauthed", "1", "companyid", userId);
        return userId;
    }

    private FormView open() {
        // Opens the saved bill by pk with the plug-in; each call binds a new view, so changes
        // saved to the store show up.
        return Host.open(BILL, bill.getPkValue(), null, ElecSignTplPlugin.class);
    }

    private static void shown(FormView view, String... notification) {
        // Compares the whole last notification, type first and then text, so earlier messages
        // don't matter.
        assertArrayEquals(notification, view.getNotifications().get(view.getNotifications().size() - 1));
    }

    private String stored(String field) {
        // Reads the stored bill, not the view's model, so only changes that were saved count.
        return Store.load(BILL, bill.getPkValue()).getString(field);
    }

    @Test
    void bindShowsUploadForUnsignedBill() {
        FormView view = open();
        // An audited bill that is not yet uploaded offers upload and business process, with
        // nothing to preview or sign and the attachment locked.
        assertTrue(view.getVisible("bar_upload") && view.getVisible("bar_bizprocess"));
        assertFalse(view.getVisible("bar_preview") || view.getVisible("bar_part1stsign") || view.getEnable("signattachment"));
    }

    @Test
    void buttonsFollowStatusesAndNeedAnOrg() {
        // Reverting to unaudited (A) hides upload, shows preview and unlocks the signed-attachment
        // field.
        bill.set("reviewstatus", "A");
        bill.set("billstatus", "A");
        Store.save(bill);
        FormView view = open();
        assertFalse(view.getVisible("bar_upload"));
        assertTrue(view.getVisible("bar_preview") && view.getEnable("signattachment"));
        // With e-signature off and signstatus D, sign-confirm is shown and the attachment stays
        // editable, while preview, upload and revoke are hidden.
        bill.set("iselecsignature", false);
        bill.set("signstatus", "D");
        Store.save(bill);
        view = open();
        assertTrue(view.getVisible("bar_signconfirm") && view.getEnable("signattachment"));
        assertFalse(view.getVisible("bar_preview") || view.getVisible("bar_upload") || view.getVisible("bar_revoke"));
        bill.set("org", null);
        Store.save(bill);
        // Without an org the upload button's visibility is expected to be null rather than false,
        // so the bind is expected not to set it.
        assertNull(open().getVisible("bar_upload"));
    }

    @Test
    void tickingElecSignatureMakesPartiesRequired() {
        FormView view = open();
        view.getModel().setValue("iselecsignature", false);
        assertFalse(view.getMustInput().get("contparties"));
        view.getModel().setValue("iselecsignature", true);
        assertTrue(view.getMustInput().get("contparties"));
    }

    @Test
    void uploadFinishesAndSaves() {
        FormView view = open();
        // A successful upload must save signstatus B by itself, since stored() reads the store. It
        // must also swap the upload button for both signing buttons and revoke.
        assertTrue(view.invokeOperation("uploadcontract").isSuccess());
        shown(view, "success", "合同上传成功");
        assertEquals("B", stored("signstatus"));
        assertTrue(view.getVisible("bar_part1stsign") && view.getVisible("bar_part2stsign") && view.getVisible("bar_revoke"));
        assertFalse(view.getVisible("bar_upload"));
    }

    @Test
    void uploadRefusalsAndServiceErrors() {
        FormView view = open();
        // Three refusals come in turn: a missing second party, then a party whose only companyauth
        // is not authed ("2") and has no subject, then the service rejecting app-1 after it is
        // re-registered with another key. None of them changes the stored status A.
        view.getModel().setValue("party2nd", null);
        view.invokeOperation("uploadcontract");
        shown(view, "error", "请先维护甲方,乙方");
        Seed.save("companyauth", "bizpartner", Seed.save("bd_bizpartner", "name", "丙公司"), "status", "C", "isauthed", "2");
        view.getModel().setValue("party2nd", "丙公司");
        view.invokeOperation("uploadcontract");
        shown(view, "error", "签约方丙公司没有已审核且已注册的签约主体");
        ElectronicContractHelper.registerApp("app-1", "other");
        view.getModel().setValue("party2nd", "乙公司");
        view.invokeOperation("uploadcontract");
        shown(view, "error", "应用不存在或密钥错误");
        assertEquals("A", stored("signstatus"));
    }

    @Test
    void uploadTimeoutShowsTipAndLeavesStatusToPolling() throws InterruptedException {
        // With the upload timing out the test expects only a tip and status A at first. It then
        // polls the store up to 60 times at 250 ms, about 15 s, until B is saved in the
        // background.
        ElectronicContractHelper.setUploadTimeout(true);
        FormView view = open();
        view.invokeOperation("uploadcontract");
        shown(view, "tip", "合同上传超时，请稍后刷新页面或重试");
        assertEquals("A", stored("signstatus"));
        // 轮询期间用户未保存的修改不随签章状态保存
        view.getModel().setValue("party2nd", "丙公司");
        for (int i = 0; i < 60 && "A".equals(stored("signstatus")); i++) {
            Thread.sleep(250);
        }
        assertEquals("B", stored("signstatus"));
        assertEquals("乙公司", stored("party2nd"));
    }

    @Test
    void partASignOpensUrlAndPartBGetsMessage() {
        FormView view = open();
        view.invokeOperation("uploadcontract");
        view.invokeOperation("partasign");
        assertTrue(view.getOpenedUrls().get(0).contains("userIds=" + userA));
        // The number is party B's app-1 mobile 1380002, not 1380009 registered under app-2.
        view.invokeOperation("partbsign");
        shown(view, "success", "签署通知短信已发送至1380002");
    }

    @Test
    void signingErrorsShowServiceMessage() {
        FormView view = open();
        // Before any upload the service answers that HT-001 does not exist, and that message is
        // what the user sees.
        view.invokeOperation("partasign");
        shown(view, "error", "合同不存在：HT-001");
        view.invokeOperation("uploadcontract");
        // Party B signs directly with the service, so the plug-in's partbsign then meets the
        // service's "already signed" answer.
        ElectronicContractHelper.sign("app-1", "HT-001", userB);
        view.invokeOperation("partbsign");
        shown(view, "error", "用户已签署该合同：" + userB);
    }

    @Test
    void replaceDownloadsSignedContract() {
        FormView view = open();
        view.invokeOperation("uploadcontract");
        ElectronicContractHelper.sign("app-1", "HT-001", userA);
        // With only party A signed, replace must add no attachment.
        view.invokeOperation("replace");
        assertTrue(AttachmentServiceHelper.getAttachments(BILL, bill.getPkValue(), "signattachment").isEmpty());
        ElectronicContractHelper.sign("app-1", "HT-001", userB);
        view.invokeOperation("replace");
        // Once both have signed, the attachment is named from billname plus .pdf, and its url ends
        // with the bill pk.
        Map<String, Object> file = AttachmentServiceHelper.getAttachments(BILL, bill.getPkValue(), "signattachment").get(0);
        assertEquals("销售合同一.pdf", file.get("name"));
        assertTrue(file.get("url").toString().endsWith("/" + bill.getPkValue() + ".pdf"));
        // Two whole-form refreshes ("*") are expected over the replace calls so far.
        assertEquals(2, view.getUpdated().stream().filter("*"::equals).count());
        DynamicObject subject = Store.load("contractsubject", bill.getDynamicObject("contparties").getPkValue());
        // resultcode 0 on the subject makes the next replace refuse.
        subject.set("resultcode", "0");
        Store.save(subject);
        view.invokeOperation("replace");
        shown(view, "error", "没有电子签章成功的契约主体，无法替换签章合同");
    }

    @Test
    void revokeAsksThenClearsSigning() {
        FormView view = open();
        view.invokeOperation("uploadcontract");
        ElectronicContractHelper.sign("app-1", "HT-001", userA);
        // Revoke first asks for confirmation and reports no success; answering No keeps status B.
        assertFalse(view.invokeOperation("revoke").isSuccess());
        Host.answerConfirm(view, MessageBoxResult.No);
        assertEquals("B", stored("signstatus"));
        view.invokeOperation("revoke");
        assertEquals("撤销将清除签章信息，是否继续进行该操作？", view.getConfirms().get(0)[0]);
        // Yes clears the signing: status goes back to A, signdate and signer are emptied, and
        // upload is shown again.
        Host.answerConfirm(view, MessageBoxResult.Yes);
        shown(view, "success", "撤销成功");
        assertEquals("A", stored("signstatus"));
        assertNull(stored("signdate"));
        assertNull(stored("signer"));
        assertTrue(view.getVisible("bar_upload"));
    }

    @Test
    void revokeFailures() {
        FormView view = open();
        view.invokeOperation("revoke");
        Host.answerConfirm(view, MessageBoxResult.Yes);
        shown(view, "error", "合同不存在：HT-001");
        // A blank first party gives the "failed to get the signing parties" error, and the seeded
        // signdate stays stored.
        view.getModel().setValue("party1st", "");
        view.invokeOperation("revoke");
        Host.answerConfirm(view, MessageBoxResult.Yes);
        shown(view, "error", "获取签约双方信息失败");
        assertNotNull(stored("signdate"));
    }
}
