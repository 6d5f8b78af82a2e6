// Stand-in of the platform's parameter store: app parameters and form parameters per org, as the host sets them.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

public class SystemParamServiceHelper {
    private static final Map<String, Map<String, Object>> PARAMS = new HashMap<>();

    public static synchronized Map<String, Object> loadAppParameterFromCache(String appId, long orgId) {
        return new HashMap<>(PARAMS.getOrDefault("app/" + appId + "/" + orgId, Map.of()));
    }

    public static synchronized Map<String, Object> loadBillParameterObjectFromCache(String formId, long orgId) {
        return new HashMap<>(PARAMS.getOrDefault("form/" + formId + "/" + orgId, Map.of()));
    }

    /** kind: "app" or "form"; id: app id or form id. */
    public static synchronized void put(String kind, String id, long orgId, String key, Object value) {
        PARAMS.computeIfAbsent(kind + "/" + id + "/" + orgId, k -> new HashMap<>()).put(key, value);
    }

    public static synchronized void reset() {
        PARAMS.clear();
    }
}
