/*
 * Static helpers for URL encoding and decoding with a named charset, passing null through, and for
 * testing whether a field change event really altered a value. The change test relies on the
 * shared null check below, so whatever that check treats as null counts as no value.
 */
package kd.occ.ocfcmm.common.utils;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.occ.ocbase.common.util.CommonUtils;

public final class FcmmCommonUtils {
    private FcmmCommonUtils() {
    }

    public static String urlEncode(String str, String charset) {
        // A null input returns null; an unknown charset name makes Charset.forName throw.
        return str == null ? null : URLEncoder.encode(str, Charset.forName(charset));
    }

    public static String urlDecode(String str, String charset) {
        return str == null ? null : URLDecoder.decode(str, Charset.forName(charset));
    }

    /**
     * 值是否真的改变：新旧值同为空、引用同一主键、数值相等时视为未改变
     */
    public static boolean isRealChanged(ChangeData changeData) {
        Object oldValue = changeData.getOldValue();
        Object newValue = changeData.getNewValue();
        // When either side is null-like the result is true only if exactly one of them is, so null
        // to null is no change.
        if (isNull(oldValue) || isNull(newValue)) {
            return isNull(oldValue) != isNull(newValue);
        }
        if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject) {
            return !Objects.equals(((DynamicObject) oldValue).getPkValue(), ((DynamicObject) newValue).getPkValue());
        }
        // compareTo ignores scale, so 1.0 to 1.00 counts as no change where equals would report
        // one.
        if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal) {
            return ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) != 0;
        }
        return !oldValue.equals(newValue);
    }

    public static boolean isNull(Object obj) {
        return CommonUtils.isNull(obj);
    }
}
