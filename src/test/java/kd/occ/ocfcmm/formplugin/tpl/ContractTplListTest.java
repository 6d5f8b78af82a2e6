/*
 * Runs the edit test's newest-first check against the sales contract list plug-in.
 */
package kd.occ.ocfcmm.formplugin.tpl;

import org.junit.jupiter.api.Test;

class ContractTplListTest {
    @Test
    void newestFirst() {
        ContractTplEditTest.checkNewestFirst("ocfcmm_salcontract", ContractTplList.class);
    }
}
