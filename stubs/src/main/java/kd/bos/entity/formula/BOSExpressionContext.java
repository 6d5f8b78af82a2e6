// Stand-in of the platform: the evaluation context of a formula.
package kd.bos.entity.formula;

public class BOSExpressionContext {
    private final RowDataModel rowDataModel;

    public BOSExpressionContext(RowDataModel rowDataModel) {
        this.rowDataModel = rowDataModel;
    }

    public RowDataModel getRowDataModel() {
        return rowDataModel;
    }
}
