/*
 * Tests of CompanyAuthPlugin on the companyauth form under the host harness. Each test starts from
 * a reset store seeded with a partner holding a credit code, a channel of that partner and a
 * contract subject whose kdappid and uuid are registered as an app. Helpers open new or stored
 * forms, pick channel and subject, click toolbar items and check the latest notification, covering
 * saving, defaults, field changes, registration, authentication, and the seal and SMS pages.
 */
package kd.occ.ocfcmm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.*;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.sysint.servicehelper.ElectronicContractHelper;
import kd.occ.ocfcmm.Seed;

class CompanyAuthPluginTest {
    private static final String F = "companyauth";
    private DynamicObject partner;
    private DynamicObject channel;
    private DynamicObject subject;

    @BeforeEach
    void seed() {
        Host.reset();
        partner = Seed.save("bd_bizpartner", "name", "测试公司", "societycreditcode", "91310000TEST");
        channel = Seed.save("ocdbd_channel", "name", "渠道", "partner", partner);
        subject = Seed.save("contractsubject", "kdappid", "app-1", "uuid", "key-1");
        // Registering app-1 with key-1 lets registration succeed for subjects carrying that pair;
        // other kdappid values are refused.
        ElectronicContractHelper.registerApp("app-1", "key-1");
    }

    private FormView openAndPick() {
        FormView view = openNew();
        view.getModel().setValue("channel", channel.getPkValue());
        view.getModel().setValue("contractsub", subject.getPkValue());
        return view;
    }

    private static FormView openNew() {
        return Host.openNew(F, null, null, CompanyAuthPlugin.class);
    }

    /**
     * Seeds a channel authorization for a user; isDefault and enable decide whether a new form
     * fills the channel or the F7 merely offers it.
     */
    private static void auth(long user, DynamicObject ch, boolean isDefault, String enable) {
        Seed.save("ocdbd_channelauthorize", "user", user, "channel", ch, "isdefault", isDefault, "enable", enable);
    }

    /** 已审核记录，state 0 未注册，1 已注册，2 已认证 */
    private FormView record(DynamicObject sub, int state) {
        // Stores an audited "C" record for the current partner; e.g. state 2 gives isauthed "1",
        // resultcode "1" and companyid U1, while state 0 gives "2", "2" and no companyid.
        return Host.open(F, Seed.save(F, "bizpartner", partner, "contractsub", sub, "status", "C", "isauthed", state > 0 ? "1" : "2",
                "resultcode", state > 1 ? "1" : "2", "companyid", state > 0 ? "U1" : null, "authurl", "u/U1", "phone", "138").getPkValue(),
                null, CompanyAuthPlugin.class);
    }

    private static List<Object> get(FormView v, String... fields) {
        return Arrays.stream(fields).map(f -> v.getModel().getValue(f))
                .map(o -> o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o).toList();
    }

    private static List<String> bars(FormView v) {
        // Lists which of the five toolbar items are visible, in this fixed order and without the
        // bar_ prefix.
        return List.of("save", "bizpartnerregister", "companyauth", "bizuploadseal", "bizbtnsms").stream()
                .filter(b -> v.getVisible("bar_" + b)).toList();
    }

    private static void click(FormView v, String bar, String kind, String part) {
        Host.itemClick(v, "bar_" + bar);
        shown(v, kind, part);
    }

    private static void shown(FormView v, String kind, String part) {
        // Checks only the latest notification and only that its text contains part.
        String[] n = v.getNotifications().get(v.getNotifications().size() - 1);
        assertTrue(n[0].equals(kind) && n[1].contains(part), n[1]);
    }

    @Test
    void saveCreatesAuditedRecordAndRefusesDuplicate() {
        FormView view = openAndPick();
        Host.itemClick(view, "bar_save");

        // The new record is audited and enabled with isauthed "2", and the form switches to its id
        // with Save hidden.
        DynamicObject saved = QueryServiceHelper.queryOne("companyauth", "id,status,enable,isauthed,resultcode,contractsub",
                new QFilter("bizpartner", "=", partner.getPkValue()).toArray());
        assertEquals("C", saved.getString("status"));
        assertEquals("1", saved.getString("enable"));
        assertEquals("2", saved.getString("isauthed"));
        assertEquals(subject.getPkValue(), saved.get("contractsub"));
        assertEquals(saved.get("id"), view.getModel().getValue("id"));
        assertArrayEquals(new String[]{"success", "生成签约主体成功。"}, view.getNotifications().get(0));
        assertFalse(view.getVisible("bar_save"));

        // The same partner and subject again are refused, and the store still holds one record.
        FormView again = openAndPick();
        Host.itemClick(again, "bar_save");
        assertArrayEquals(new String[]{"tip", "保存失败：相同商务与合同主体已存在签约主体。"}, again.getNotifications().get(0));
        assertEquals(1, QueryServiceHelper.query("companyauth", "id", null).size());
    }

    @Test
    void saveRefusals() {
        // A partner without a credit code is refused, and a form with nothing chosen asks for
        // partner and subject.
        channel = Seed.save("ocdbd_channel", "partner", Seed.save("bd_bizpartner"));
        click(openAndPick(), "save", "tip", "信用代码");
        click(openNew(), "save", "tip", "请先选择商务伙伴和合同主体");
    }

    @Test
    void newFormFillsDefaults() {
        auth(1L, channel, true, "1");
        // With a default channel and an authenticated record for its partner, a new form fills
        // channel and partner, loads that record's id and shows only seal and SMS.
        Object id = get(record(subject, 2), "id").get(0);
        FormView v = openNew();
        assertEquals(List.of(channel.getPkValue(), partner.getPkValue(), id), get(v, "channel", "bizpartner", "id"));
        assertEquals(List.of("bizuploadseal", "bizbtnsms"), bars(v));
    }

    @Test
    void channelF7AndNoDefault() {
        auth(1L, channel, false, "1");
        // A disabled default and another user's default are both ignored; the F7 offers only the
        // enabled, non-default channel.
        auth(1L, Seed.save("ocdbd_channel"), true, "0");
        auth(2L, Seed.save("ocdbd_channel"), true, "1");
        FormView v = openNew();
        assertEquals(Arrays.asList(null, null), get(v, "channel", "bizpartner"));
        assertEquals(List.of(channel.getPkValue()), Host.rows(Host.openF7(v, "channel", 0)).stream().map(DynamicObject::getPkValue).toList());
    }

    @Test
    void changesLoadRecordOrReset() {
        DynamicObject sub2 = Seed.save("contractsubject");
        record(subject, 1);
        Seed.save(F, "bizpartner", partner, "contractsub", sub2, "status", "A", "companyid", "U2");
        FormView v = openNew();
        v.getModel().setValue("contractsub", subject.getPkValue());
        v.getModel().setValue("channel", channel.getPkValue());
        // With both chosen, the registered record loads: companyid U1, only the auth item visible
        // and phone locked.
        assertEquals(List.of(partner.getPkValue(), "U1"), get(v, "bizpartner", "companyid"));
        assertEquals(List.of("companyauth"), bars(v));
        assertFalse(v.getEnable("phone"));

        // Switching to sub2 shows no record rather than the one with U2, and only Save is offered.
        v.getModel().setValue("contractsub", sub2.getPkValue());
        assertEquals(Arrays.asList(null, null), get(v, "companyid", "status"));
        assertEquals(List.of("save"), bars(v));
        // Clearing the channel clears the partner and resets status, isauthed and resultcode to
        // "A", "2", "2".
        v.getModel().setValue("channel", null);
        assertEquals(Arrays.asList(null, "A", "2", "2"), get(v, "bizpartner", "status", "isauthed", "resultcode"));
    }

    @Test
    void registerThenAuthOpensUrl() {
        // User 7 and account 88 let the test check creator, modifier and the account id encoded in
        // authurl.
        Host.setUser(7);
        RequestContext.get().setAccountId("88");
        FormView v = openAndPick();
        Host.itemClick(v, "bar_save");
        click(v, "bizpartnerregister", "success", "注册成功");
        DynamicObject r = Store.load(F, v.getModel().getValue("id"));
        assertEquals(List.of("1", r.get("companyid"), 7L, 7L), List.of(r.get("isauthed"), get(v, "companyid").get(0), r.get("creator_id"), r.get("modifier_id")));
        assertTrue(r.getString("authurl").contains("ierp%2Fkapi%2Fapp%2Fbase%2FverifyNotify%3FaccountId%3D88"));
        // A second registration is refused; the auth item then opens the stored authurl.
        click(v, "bizpartnerregister", "tip", "请勿重复");
        Host.itemClick(v, "bar_companyauth");
        assertEquals(List.of(r.get("authurl")), v.getOpenedUrls());
    }

    /**
     * Replaces the partner and opens an unregistered record for a fresh subject, expecting
     * register to be refused with part.
     */
    private void register(String name, String code, String kdappid, String part) {
        partner = Seed.save("bd_bizpartner", "name", name, "societycreditcode", code);
        click(record(Seed.save("contractsubject", "kdappid", kdappid, "uuid", "key-1"), 0), "bizpartnerregister", "tip", part);
    }

    @Test
    void registerAndAuthRefusals() {
        // Each case satisfies the checks before it: credit code, kdappid, company name, then the
        // service's replies for an unknown app and a blank name.
        register(null, null, null, "信用代码");
        register(null, "IC", null, "Kdappid");
        register(null, "IC", "app-1", "公司名称");
        register("甲", "IC", "app-x", "失败，请检查appid");
        register(" ", "IC", "app-1", "失败，企业名称不能为空");
        // Authentication needs a registered record and refuses one already authenticated.
        click(record(subject, 0), "companyauth", "tip", "需为已注册");
        click(record(subject, 2), "companyauth", "tip", "已认证");
    }

    @Test
    void sealAndSmsPages() {
        // Seal upload refuses an unregistered record; SMS refuses a subject without kdappid.
        click(record(subject, 0), "bizuploadseal", "tip", "未注册");
        click(record(Seed.save("contractsubject", "uuid", "key-1"), 2), "bizbtnsms", "tip", "Kdappid");
        FormView v = record(subject, 2);
        Host.itemClick(v, "bar_bizuploadseal");
        // Closing the seal page stores signatureId and companyseal on the record and shows the
        // seal on the form.
        Host.closeModal(v, Map.of("signatureId", "S1", "companyseal", "seal.png"));
        shown(v, "success", "签章");
        DynamicObject r = Store.load(F, v.getModel().getValue("id"));
        assertEquals(List.of("S1", "seal.png", "seal.png"), List.of(r.get("signatureid"), r.get("companyseal"), get(v, "companyseal").get(0)));

        Host.itemClick(v, "bar_bizbtnsms");
        // The seal page received companyid as userId, the SMS page the record's phone.
        var f = v.getShownForms();
        assertEquals(List.of("uploadsealpage", "U1", "sendmessagepage", "138"),
                List.of(f.get(0).getFormId(), f.get(0).getCustomParam("userId"), f.get(1).getFormId(), f.get(1).getCustomParam("phone")));
        // The returned code picks the notice: 0 gives success with the message, 1 a tip.
        Host.closeModal(v, Map.of("code", 0, "message", "已发送"));
        shown(v, "success", "已发送");
        Host.closeModal(v, Map.of("code", 1, "message", "号码错误"));
        shown(v, "tip", "号码错误");
    }
}
