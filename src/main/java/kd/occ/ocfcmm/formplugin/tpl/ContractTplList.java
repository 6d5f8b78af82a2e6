/*
 * Sorts the list rows by biztime, then billno, both descending, after the base filter is applied.
 */
package kd.occ.ocfcmm.formplugin.tpl;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public class ContractTplList extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.setOrderBy("biztime desc,billno desc");
    }

}
