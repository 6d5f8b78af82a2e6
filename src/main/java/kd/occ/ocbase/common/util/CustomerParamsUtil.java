/*
 * Reads the contract app's sign switch from the cached ocfcmm app parameters for an organization
 * id.
 */
package kd.occ.ocbase.common.util;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public final class CustomerParamsUtil {
    private CustomerParamsUtil() {
    }

    /**
     * 合同应用参数“启用签章”：仅当该组织参数值为 Boolean true 时启用
     */
    public static boolean isActiveSign(Object orgId) {
        // Anything but a Number, such as a string id or null, yields false without a lookup.
        if (!(orgId instanceof Number)) {
            return false;
        }
        Object activeSign = SystemParamServiceHelper.loadAppParameterFromCache("ocfcmm", ((Number) orgId).longValue())
                .get("activesign");
        return Boolean.TRUE.equals(activeSign);
    }
}
