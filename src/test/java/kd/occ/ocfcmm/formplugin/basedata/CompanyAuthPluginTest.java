package kd.occ.ocfcmm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocfcmm.Seed;

class CompanyAuthPluginTest {
    private DynamicObject partner;
    private DynamicObject channel;
    private DynamicObject subject;

    @BeforeEach
    void seed() {
        Host.reset();
        partner = Seed.save("bd_bizpartner", "name", "测试公司", "societycreditcode", "91310000TEST");
        channel = Seed.save("ocdbd_channel", "name", "渠道", "partner", partner);
        subject = Seed.save("contractsubject", "kdappid", "app-1", "uuid", "key-1");
    }

    private FormView openAndPick() {
        FormView view = Host.openNew("companyauth", null, null, CompanyAuthPlugin.class);
        view.getModel().setValue("channel", channel.getPkValue());
        view.getModel().setValue("contractsub", subject.getPkValue());
        return view;
    }

    @Test
    void saveCreatesAuditedRecordAndRefusesDuplicate() {
        FormView view = openAndPick();
        Host.itemClick(view, "bar_save");

        DynamicObject saved = QueryServiceHelper.queryOne("companyauth", "id,status,enable,isauthed,resultcode,contractsub",
                new QFilter("bizpartner", "=", partner.getPkValue()).toArray());
        assertEquals("C", saved.getString("status"));
        assertEquals("1", saved.getString("enable"));
        assertEquals("2", saved.getString("isauthed"));
        assertEquals(subject.getPkValue(), saved.get("contractsub"));
        assertEquals(saved.get("id"), view.getModel().getValue("id"));
        assertArrayEquals(new String[]{"success", "生成签约主体成功。"}, view.getNotifications().get(0));
        assertFalse(view.getVisible("bar_save"));

        FormView again = openAndPick();
        Host.itemClick(again, "bar_save");
        assertArrayEquals(new String[]{"tip", "保存失败：相同商务与合同主体已存在签约主体。"}, again.getNotifications().get(0));
        assertEquals(1, QueryServiceHelper.query("companyauth", "id", null).size());
    }
}
