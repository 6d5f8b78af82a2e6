// Stand-in of the platform: the data a formula is evaluated on.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class RowDataModel {
    private DynamicObject rowContext;

    public RowDataModel(String entityName, IDataModel model) {
        this.rowContext = model.getDataEntity();
    }

    public DynamicObject getRowContext() {
        return rowContext;
    }

    public void setRowContext(DynamicObject rowContext) {
        this.rowContext = rowContext;
    }
}
