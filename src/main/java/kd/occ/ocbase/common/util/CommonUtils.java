/*
 * Single emptiness check across common types: null, text, collections and maps.
 */
package kd.occ.ocbase.common.util;

import java.util.Collection;
import java.util.Map;

public final class CommonUtils {
    private CommonUtils() {
    }

    /**
     * null、空字符串、空集合、空 Map 视为空
     */
    public static boolean isNull(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        // Any other type counts as empty only when null, so an Integer 0 or an empty array returns
        // false.
        return obj instanceof Map && ((Map<?, ?>) obj).isEmpty();
    }
}
