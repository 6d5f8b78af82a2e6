// Stand-in of the platform: string helpers.
package kd.bos.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** Splits at a separator; trim: trims each part. */
    public static String[] split(String s, boolean trim, char separator) {
        if (s == null) {
            return null;
        }
        String[] parts = s.split(java.util.regex.Pattern.quote(String.valueOf(separator)), -1);
        for (int i = 0; trim && i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }
}
