/*
 * Null-or-empty string check; whitespace such as " " counts as non-empty.
 */
package kd.occ.ocbase.common.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
