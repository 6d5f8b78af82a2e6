// Stand-in of the platform: the formula function library (this stand-in knows IsDraw() only).
package kd.bos.entity.function;

public class FunctionManage {
    private static final FunctionManage INSTANCE = new FunctionManage();

    public static FunctionManage get() {
        return INSTANCE;
    }
}
