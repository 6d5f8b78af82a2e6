/*
 * Immutable result of an electronic-signature service call, built either by parsing the service's
 * JSON reply or through factories that set the success or failure code. Callers read code, msg and
 * data; the error factory without arguments uses a localized default message.
 */
package kd.occ.ocfcmm.business.pojo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 电子签章服务调用结果（code 为 "0" 表示成功）
 */
public class ElecHttpResult {
    private static final String OK = "0";
    private static final String ERROR = "1";

    private final String code;
    private final String msg;
    private final Object data;

    private ElecHttpResult(String code, String msg, Object data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    /**
     * 由服务返回的 JSON 构造；对象型 data 转为 Map<String, String>
     */
    public static ElecHttpResult fromJson(String json) {
        JSONObject result = JSON.parseObject(json);
        Object data = result.get("data");
        // Only a JSON object under data is converted: every key and value becomes its string form,
        // with null values kept as null, so a numeric 12 arrives as "12"; arrays and plain values
        // pass through unchanged.
        if (data instanceof Map) {
            Map<String, String> values = new HashMap<>();
            ((Map<?, ?>) data).forEach((k, v) -> values.put(String.valueOf(k), v == null ? null : v.toString()));
            data = values;
        }
        return new ElecHttpResult(result.getString("code"), result.getString("msg"), data);
    }

    public static ElecHttpResult getOkMsg(String msg) {
        return new ElecHttpResult(OK, msg, null);
    }

    public static ElecHttpResult getErrorMsg() {
        return getErrorMsg(ResManager.loadKDString("电子签章服务调用失败", "ElecHttpResult_0", "occ-ocfcmm-business"));
    }

    public static ElecHttpResult getErrorMsg(String msg) {
        return new ElecHttpResult(ERROR, msg, null);
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }
}
