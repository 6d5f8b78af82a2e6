// Stand-in of the platform: string helpers.
package kd.bos.entity.earlywarn.kit;

public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
