/*
 * Clicks hyperlinks in the review application list under ReviewApplyList and inspects the first
 * form the list asks to show. click resets the host, saves one application with the given fields,
 * keeps its key in pk and returns the shown parameter, or null when nothing was shown. The billno
 * link is expected to open the application itself for editing. The contractnum link opens the
 * source bill for viewing, and only when both source fields are set. Both open in a new main tab.
 */
package kd.occ.ocfcmm.formplugin.contract;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.*;

import kd.bos.bill.*;
import kd.bos.form.ShowType;
import kd.bos.host.*;
import kd.occ.ocfcmm.Seed;

class ReviewApplyListTest {
    private static final String SRC = "ocfcmm_salsupagrt";
    /**
     * Set by each click call, so a test must read it only after the click it belongs to.
     */
    private Object pk;

    private BillShowParameter click(String field, Object... values) {
        Host.reset();
        pk = Seed.save("ocfcmm_reviewapply", values).getPkValue();
        FormView list = Host.openList("ocfcmm_reviewapply", null, null, ReviewApplyList.class);
        Host.listHyperLinkClick(list, field, pk);
        return list.getShownForms().isEmpty() ? null : (BillShowParameter) list.getShownForms().get(0);
    }

    private static List<Object> of(BillShowParameter p) {
        return List.of(p.getFormId(), p.getPkId(), p.getStatus(), p.getOpenStyle().getShowType());
    }

    @Test
    void linksOpenBillAndSource() {
        BillShowParameter p = click("billno", "srcbillid", 7L, "srcbillentity", SRC);
        assertEquals(List.of("ocfcmm_reviewapply", pk, OperationStatus.EDIT, ShowType.MainNewTabPage), of(p));
        p = click("contractnum", "srcbillid", 7L, "srcbillentity", SRC);
        assertEquals(List.of(SRC, 7L, OperationStatus.VIEW, ShowType.MainNewTabPage), of(p));
    }

    @Test
    void noLinkWithoutSource() {
        // Either source field alone is not enough: contractnum must open nothing in both cases.
        assertNull(click("contractnum", "srcbillentity", SRC));
        assertNull(click("contractnum", "srcbillid", 7L));
    }
}
