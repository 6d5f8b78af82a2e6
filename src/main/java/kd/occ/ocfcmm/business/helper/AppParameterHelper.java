/*
 * Reads cached bill and app parameters for an organization, guarding against a null organization
 * id.
 */
package kd.occ.ocfcmm.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public final class AppParameterHelper {
    /** 合同管理应用 */
    private static final String APP_ID = "ocfcmm";

    private AppParameterHelper() {
    }

    /**
     * 单据参数：指定组织下该单据的参数值，未设置时为 null
     */
    public static Object getAppParameterByFormId(String formId, Long orgId, String key) {
        if (orgId == null) {
            // No organization means no parameter set to look in, so null is returned without a
            // cache lookup.
            return null;
        }
        return SystemParamServiceHelper.loadBillParameterObjectFromCache(formId, orgId).get(key);
    }

    /**
     * 合同管理应用在该组织下的参数，从不返回 null；参数按组织保存，orgFunc 只说明组织字段的职能
     */
    public static Map<String, Object> getConmAppParameter(String orgFunc, Long orgId) {
        if (orgId == null) {
            // Returns an empty map so callers can call get without a null check.
            return new HashMap<>(0);
        }
        return SystemParamServiceHelper.loadAppParameterFromCache(APP_ID, orgId);
    }
}
