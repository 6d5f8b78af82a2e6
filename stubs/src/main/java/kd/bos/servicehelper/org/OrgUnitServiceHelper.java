// Stand-in of the platform: the company of an org (the org itself when it is a company, else, searching
// upward, the nearest parent that is).
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class OrgUnitServiceHelper {
    public static Map<String, Object> getCompanyByOrg(Long orgId, boolean isBizUnit, boolean isSearchUpward) {
        DynamicObject org = Store.load("bos_org", orgId);
        while (org != null) {
            if (org.getBoolean("iscompany")) {
                Map<String, Object> company = new HashMap<>();
                company.put("id", org.getPkValue());
                company.put("name", org.getString("name"));
                return company;
            }
            org = isSearchUpward ? org.getDynamicObject("parent") : null;
        }
        return null;
    }
}
