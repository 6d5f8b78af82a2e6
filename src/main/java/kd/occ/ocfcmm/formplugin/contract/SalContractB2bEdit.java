package kd.occ.ocfcmm.formplugin.contract;

import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;

/**
 * @description:  销售合同基本编辑插件
 */
public class SalContractB2bEdit extends OcbaseBillPlugin {

}
