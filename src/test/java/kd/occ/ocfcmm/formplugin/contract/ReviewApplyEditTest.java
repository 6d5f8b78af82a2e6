/*
 * Opens saved review applications under ReviewApplyEdit and checks two panels: flexpanelap1 for
 * the approval process and flexpanelap, which hosts the source bill. open saves the application
 * with the given fields and registers an approval process for its key with the given business key
 * and record groups before opening it. The source bill is expected in flexpanelap, read-only, only
 * when both srcbillid and srcbillentity are set. Draw reuses the shared org-and-switch check with
 * the activereview key.
 */
package kd.occ.ocfcmm.formplugin.contract;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.*;

import kd.bos.bill.*;
import kd.bos.form.ShowType;
import kd.bos.host.*;
import kd.bos.workflow.component.ApprovalRecord;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.occ.ocfcmm.Seed;

class ReviewApplyEditTest {
    /**
     * A single empty group; the tests only need a non-empty list here.
     */
    private static final List<IApprovalRecordGroup> GROUPS = List.of(new IApprovalRecordGroup() { });

    private static FormView open(String key, List<IApprovalRecordGroup> groups, Object... values) {
        Object pk = Seed.save("ocfcmm_reviewapply", values).getPkValue();
        ApprovalRecord.setProcess(pk, key, groups);
        return Host.open("ocfcmm_reviewapply", pk, null, ReviewApplyEdit.class);
    }

    @Test
    void bindShowsProcessAndSourceReadOnly() {
        Host.reset();
        FormView view = open("bk", GROUPS, "srcbillid", 7L, "srcbillentity", "ocfcmm_salsupagrt");
        // null means the plugin left this panel's visibility untouched, unlike the explicit false
        // expected when the panel must hide.
        assertNull(view.getVisible("flexpanelap1"));
        assertTrue(view.getVisible("flexpanelap"));
        BillShowParameter p = (BillShowParameter) view.getShownForms().get(0);
        // The form shown is conm_salsareview, not the stored srcbillentity, opened by the stored
        // source id in view mode inside flexpanelap.
        assertEquals(List.of("conm_salsareview", 7L, OperationStatus.VIEW, ShowType.InContainer, "flexpanelap"),
                List.of(p.getFormId(), p.getPkId(), p.getStatus(), p.getOpenStyle().getShowType(), p.getOpenStyle().getTargetKey()));
    }

    @Test
    void panelsHideWithoutThem() {
        Host.reset();
        // Three views: an empty group list with only srcbillentity, an empty business key with
        // only srcbillid, and null groups with no source fields. All of them must hide both panels
        // and show no form.
        for (FormView view : List.of(open("bk", List.of(), "srcbillentity", "ocfcmm_salcontract"), open("", GROUPS, "srcbillid", 7L), open("bk", null))) {
            assertEquals(List.of(false, false), List.of(view.getVisible("flexpanelap1"), view.getVisible("flexpanelap")));
            assertTrue(view.getShownForms().isEmpty());
        }
    }

    @Test
    void drawNeedsOrgAndSwitch() {
        ContractFilingApplyEditTest.drawNeedsOrgAndSwitch("ocfcmm_reviewapply", "activereview", ReviewApplyEdit.class, "当前申请组织没有启用评审申请，请到系统参数中开启");
    }
}
