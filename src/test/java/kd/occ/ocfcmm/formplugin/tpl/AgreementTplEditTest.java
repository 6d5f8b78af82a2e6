/*
 * Runs the shared template checks from ContractTplEditTest on a new supplement agreement under
 * AgreementTplEdit, then its business valid and invalid operations. It reuses that class's static
 * seed and helpers, so it calls seed itself rather than relying on that class's setup. With
 * archiving off, ocfcmm_salsupagrt is expected to open with the mapped category, review C, no sign
 * status, filing C and a hidden filing bar. Validating or invalidating a signed agreement early
 * asks for confirmation, while on the sales contract the same plugin runs both at once.
 */
package kd.occ.ocfcmm.formplugin.tpl;

import static kd.occ.ocfcmm.formplugin.tpl.ContractTplEditTest.openNew;
import static kd.occ.ocfcmm.formplugin.tpl.ContractTplEditTest.perform;
import static kd.occ.ocfcmm.formplugin.tpl.ContractTplEditTest.set;
import static kd.occ.ocfcmm.formplugin.tpl.ContractTplEditTest.values;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormView;

class AgreementTplEditTest {
    @Test
    void supplementAgreements() {
        ContractTplEditTest.seed();
        ContractTplEditTest.setOrgParameter("activearchive", false);
        String bill = "ocfcmm_salsupagrt";
        FormView view = openNew(bill, AgreementTplEdit.class);
        assertEquals("[" + ContractTplEditTest.category + ", C, null, C]",
                values(view, "category", "reviewstatus", "signstatus", "filingstatus").toString());
        assertEquals(false, view.getVisible("bar_filing"));
        ContractTplEditTest.checkF7AndPreview(view, bill);
        set(view, "billtype", null);
        // Clearing the bill type puts the seeded one back and tips.
        assertEquals(List.of(ContractTplEditTest.billType), values(view, "billtype"));
        assertEquals("单据类型不能为空", ContractTplEditTest.lastTip(view));
        set(view, "validstatus", "A", "signstatus", "E");
        assertEquals("ran", perform(view, "bizvalid"));
        // Valid and signed: bizvalid runs at once, but bizinvalid asks first.
        assertEquals("asked", perform(view, "bizinvalid"));
        set(view, "signstatus", "A", "biztimebegin", new Date(Long.MAX_VALUE));
        // A begin date far in the future doesn't ask while the agreement is unsigned (A).
        assertEquals("ran", perform(view, "bizvalid"));
        set(view, "signstatus", "E");
        // Once signed (E), the same future begin date makes bizvalid ask, and Yes then runs it.
        assertEquals("asked", perform(view, "bizvalid"));
        assertEquals("ran", perform(view, MessageBoxResult.Yes));
        set(view, "biztimeend", new Date());
        // An end date of now makes bizinvalid ask, and Yes runs it.
        assertEquals("asked", perform(view, "bizinvalid"));
        assertEquals("ran", perform(view, MessageBoxResult.Yes));
        // other bills: no confirms
        view = openNew(ContractTplEditTest.BILL, AgreementTplEdit.class);
        set(view, "validstatus", "A", "signstatus", "E", "biztimebegin", new Date(Long.MAX_VALUE), "biztimeend", new Date());
        // On the sales contract entity the same statuses and dates need no confirm for either
        // operation.
        assertEquals("ran", perform(view, "bizvalid"));
        assertEquals("ran", perform(view, "bizinvalid"));
    }
}
