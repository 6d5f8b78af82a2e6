/*
 * Finds a customer's default contact and default address: the contact from the customer's own
 * entry rows, the address by querying bd_address with the customer's id.
 */
package kd.occ.ocfcmm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class CustomerHelper {
    private CustomerHelper() {
    }

    /**
     * 客户的默认联系人：联系人分录中标记默认且未失效的行，没有时为 null
     */
    public static DynamicObject getLinkman(DynamicObject customer) {
        // Returns the first qualifying row in entry order, so with several defaults only the first
        // is used.
        for (DynamicObject linkman : customer.getDynamicObjectCollection("entry_linkman")) {
            if (linkman.getBoolean("isdefault") && !linkman.getBoolean("invalid")) {
                return linkman;
            }
        }
        return null;
    }

    /**
     * 客户的默认收货地址（bd_address 中标记默认且未失效）的详细地址文本，没有时为 null
     */
    public static String getAddress(DynamicObject customer) {
        // customer must be non-null, since its primary key is read directly.
        QFilter filter = new QFilter("customerid", "=", customer.getPkValue())
                .and(new QFilter("isdefault", "=", Boolean.TRUE))
                .and(new QFilter("invalid", "=", Boolean.FALSE));
        DynamicObject address = QueryServiceHelper.queryOne("bd_address", "detailaddress", filter.toArray());
        return address == null ? null : address.getString("detailaddress");
    }
}
