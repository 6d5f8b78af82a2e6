/*
 * List plugin for sales contracts that adds nothing beyond AbstractListPlugin.
 */
package kd.occ.ocfcmm.formplugin.contract;

import kd.bos.list.plugin.AbstractListPlugin;

public class SalContractList extends AbstractListPlugin {
}
