/*
 * Runs the shared newest-first list check on supplement agreements under AgreementTplList.
 */
package kd.occ.ocfcmm.formplugin.tpl;

import org.junit.jupiter.api.Test;

class AgreementTplListTest {
    @Test
    void newestFirst() {
        ContractTplEditTest.checkNewestFirst("ocfcmm_salsupagrt", AgreementTplList.class);
    }
}
