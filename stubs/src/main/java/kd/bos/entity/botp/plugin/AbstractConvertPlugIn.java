// Stand-in of the platform: the base of conversion plug-ins.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

public abstract class AbstractConvertPlugIn {
    private BillEntityType tgtMainType;

    public BillEntityType getTgtMainType() {
        return tgtMainType;
    }

    public void setTgtMainType(BillEntityType tgtMainType) {
        this.tgtMainType = tgtMainType;
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
