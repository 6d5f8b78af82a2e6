package kd.occ.ocfcmm.formplugin.tpl;

import static kd.occ.ocfcmm.formplugin.tpl.ContractTplEditTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.Test;

class AgreementTplEditTest {
    @Test
    void supplementAgreements() {
        new ContractTplEditTest().seed();
        set("@activearchive", false);
        for (String bill : "ocfcmm_salsupagrt ocfcmm_pursupagrt".split(" ")) {
            open(bill, AgreementTplEdit.class);
            is("[" + category + ", C, null, C, false]", "category reviewstatus signstatus filingstatus !bar_filing");
            f7AndPreview(bill);
            assertEquals("+?+?+", run("bizvalid", "validstatus", "A", "signstatus", "A", "biztimebegin", FUTURE) + run("bizvalid", "signstatus", "E")
                    + run("Yes") + run("bizinvalid", "biztimeend", new Date()) + run("Yes"));
        }
    }
}
