// Stand-in of the platform: user texts by resource key; this stand-in has no translations and returns the text.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
