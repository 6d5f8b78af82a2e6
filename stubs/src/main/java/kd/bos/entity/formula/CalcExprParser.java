// Stand-in of the platform: evaluates a formula. Only IsDraw() is known: true when the bill was drawn from a
// source bill, that is, a billentry row holds a srcbillentity.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.function.FunctionManage;

public class CalcExprParser {
    public static Object getExpressionValue(BOSExpression expression, BOSExpressionContext ctx, FunctionManage funcLib) {
        if (!"IsDraw()".equals(expression.getExpr().trim())) {
            throw new UnsupportedOperationException("formula not supported: " + expression.getExpr());
        }
        DynamicObjectCollection rows = ctx.getRowDataModel().getRowContext().getDynamicObjectCollection("billentry");
        if (rows == null) {
            return Boolean.FALSE;
        }
        for (DynamicObject row : rows) {
            String src = row.getString("srcbillentity");
            if (src != null && !src.isEmpty()) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
}
