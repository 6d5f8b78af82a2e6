// Stand-in of the platform: a formula with its data and function library.
package kd.bos.entity.formula;

import kd.bos.entity.function.FunctionManage;

public class ExpressionParameter {
    private final BOSExpression expression;
    private final FunctionManage funcLib;

    public ExpressionParameter(BOSExpression expression, RowDataModel rowDataModel, FunctionManage funcLib) {
        this.expression = expression;
        this.funcLib = funcLib;
    }

    public BOSExpression getExpression() {
        return expression;
    }

    public FunctionManage getFcunLib() {
        return funcLib;
    }
}
