/*
 * Runnable demonstration that drives the companyauth form through the host harness in the same way
 * the tests do, then prints the notifications, the stored record and which toolbar items remain
 * visible.
 */
package kd.occ.ocfcmm.example;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.occ.ocfcmm.Seed;
import kd.occ.ocfcmm.formplugin.basedata.CompanyAuthPlugin;

/**
 * Example (arguments: partner name, credit code): the host's part of creating a signing subject. Seeds a business partner with a credit code, its
 * channel and a contract subject, opens the form companyauth with CompanyAuthPlugin, picks the channel and
 * the contract subject, clicks Save and prints what the form showed and the record read back from the store.
 */
public class CompanyAuthExample {
    public static void main(String[] args) {
        // Starts from an empty host state so the seeded records are the only ones present.
        Host.reset();
        DynamicObject partner = Seed.save("bd_bizpartner", "name", args.length > 0 ? args[0] : "示例商贸有限公司",
                "societycreditcode", args.length > 1 ? args[1] : "91310000MA1EXAMPLE");
        DynamicObject channel = Seed.save("ocdbd_channel", "name", "华东渠道", "partner", partner);
        DynamicObject subject = Seed.save("contractsubject", "kdappid", "app-001", "uuid", "key-001", "appid", "wx-001");

        FormView view = Host.openNew("companyauth", null, null, CompanyAuthPlugin.class);
        // Channel is set before the subject; in the tests, setting the channel fills the business
        // partner, and Save asks for both the partner and the subject.
        view.getModel().setValue("channel", channel.getPkValue());
        view.getModel().setValue("contractsub", subject.getPkValue());
        Host.itemClick(view, "bar_save");

        view.getNotifications().forEach(n -> System.out.println(n[0] + ": " + n[1]));
        // Reads back by partner rather than by the form's id, to show what reached the store,
        // including status, enable and the authentication flags.
        DynamicObject saved = QueryServiceHelper.queryOne("companyauth",
                "id,bizpartner.name,contractsub.kdappid,status,enable,isauthed,resultcode",
                new QFilter[]{new QFilter("bizpartner", "=", partner.getPkValue())});
        System.out.println("saved record: " + saved);
        System.out.println("form shows record " + view.getModel().getValue("id") + ", Save visible: " + view.getVisible("bar_save")
                + ", Register visible: " + view.getVisible("bar_bizpartnerregister"));
    }
}
