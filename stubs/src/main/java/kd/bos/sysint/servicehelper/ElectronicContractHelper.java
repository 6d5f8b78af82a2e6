/*
 * Stand-in of the outside e-contract / e-signing server (not part of the platform's code): a small
 * in-memory service. It keeps the apps it serves, registered companies, uploaded contracts and their
 * signatures in static maps and answers every call from that state as JSON text with code, msg, data
 * (code 0 = success).
 */
package kd.bos.sysint.servicehelper;

import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class ElectronicContractHelper {
    private static final String BASE_URL = "http://localhost:8090/econtract/";
    /** kdappid -> key */
    private static final Map<String, String> APPS = new HashMap<>();
    /** userId -> registration data (plus kdappid) */
    private static final Map<String, Map<String, String>> USERS = new HashMap<>();
    /** kdappid/billno -> contract */
    private static final Map<String, Contract> CONTRACTS = new HashMap<>();
    /** While set, the gateway times out on uploads (504) though the service keeps the contract. */
    private static boolean uploadTimeout;

    private record Contract(String id, String docId, List<String> parties, Set<String> signed) {
    }

    /** Host call: the service starts to serve an app. */
    public static synchronized void registerApp(String kdappid, String key) {
        APPS.put(kdappid, key);
    }

    /** Host call: the gateway in front of the service times out (or no longer) on uploads. */
    public static synchronized void setUploadTimeout(boolean timeout) {
        uploadTimeout = timeout;
    }

    /** Host call: forgets every app, company and contract. */
    public static synchronized void reset() {
        uploadTimeout = false;
        APPS.clear();
        USERS.clear();
        CONTRACTS.clear();
    }

    public static synchronized String companyRegister(String kdappid, String key, Map<String, String> data) {
        if (!isApp(kdappid, key)) {
            return reply(101, "应用不存在或密钥错误", null);
        }
        if (isEmpty(data.get("name"))) {
            return reply(1001, "企业名称不能为空", null);
        }
        if (isEmpty(data.get("icCode"))) {
            return reply(1002, "统一社会信用代码不能为空", null);
        }
        String userId = UUID.randomUUID().toString().replace("-", "");
        Map<String, String> company = new HashMap<>(data);
        company.put("kdappid", kdappid);
        USERS.put(userId, company);
        JSONObject out = new JSONObject();
        out.put("userId", userId);
        out.put("url", BASE_URL + "auth?userId=" + userId + "&notifyUrl="
                + URLEncoder.encode(Objects.toString(data.get("verifyNotifyUrl"), ""), StandardCharsets.UTF_8));
        return reply(0, "注册成功", out);
    }

    public static synchronized String uploadContract(String kdappid, String key, String billno, String docId,
                                                     String party1stUserId, String party2ndUserId) {
        if (!isApp(kdappid, key)) {
            return reply(101, "应用不存在或密钥错误", null);
        }
        if (isEmpty(billno)) {
            return reply(1035, "合同编号不能为空", null);
        }
        if (contract(kdappid, billno) != null) {
            return reply(1034, "合同已上传：" + billno, null);
        }
        for (String userId : new String[]{party1stUserId, party2ndUserId}) {
            Map<String, String> user = USERS.get(userId);
            if (user == null || !kdappid.equals(user.get("kdappid"))) {
                return reply(1031, "签署方未在该应用注册：" + userId, null);
            }
        }
        Contract contract = new Contract(UUID.randomUUID().toString(), docId, List.of(party1stUserId, party2ndUserId), new HashSet<>());
        CONTRACTS.put(kdappid + "/" + billno, contract);
        if (uploadTimeout) {
            return reply(504, "Gateway Timeout", null);
        }
        JSONObject out = new JSONObject();
        out.put("contractId", contract.id());
        return reply(0, "合同上传成功", out);
    }

    public static synchronized String getHandSignUrl(String kdappid, String key, String billno, List<String> userIds) {
        String error = checkSigners(kdappid, key, billno, userIds);
        if (error != null) {
            return error;
        }
        JSONObject out = new JSONObject();
        out.put("handSignUrl", BASE_URL + "handsign?contractId=" + contract(kdappid, billno).id() + "&userIds=" + String.join(",", userIds));
        return reply(0, "获取手签地址成功", out);
    }

    public static synchronized String sendSignMessage(String kdappid, String key, String billno, String userId) {
        String error = checkSigners(kdappid, key, billno, Collections.singletonList(userId));
        if (error != null) {
            return error;
        }
        String mobile = USERS.get(userId).get("mobile");
        if (isEmpty(mobile)) {
            return reply(1044, "签署方未登记手机号", null);
        }
        JSONObject out = new JSONObject();
        out.put("mobile", mobile);
        return reply(0, "签署通知短信已发送至" + mobile, out);
    }

    /** Host call: the party userId signs the contract on the hand-sign page. */
    public static synchronized String sign(String kdappid, String billno, String userId) {
        String error = checkSigners(kdappid, APPS.get(kdappid), billno, Collections.singletonList(userId));
        if (error != null) {
            return error;
        }
        contract(kdappid, billno).signed().add(userId);
        return reply(0, "签署成功", null);
    }

    public static synchronized String revoke(String kdappid, String key, String billno) {
        String error = checkContract(kdappid, key, billno);
        if (error != null) {
            return error;
        }
        contract(kdappid, billno).signed().clear();
        return reply(0, "撤销成功", null);
    }

    public static synchronized String downloadSignedFile(String kdappid, String key, String billno) {
        String error = checkContract(kdappid, key, billno);
        if (error != null) {
            return error;
        }
        Contract contract = contract(kdappid, billno);
        if (!contract.signed().containsAll(contract.parties())) {
            return reply(1045, "合同未签署完成：" + billno, null);
        }
        JSONObject out = new JSONObject();
        out.put("url", BASE_URL + "download/" + contract.id() + "/" + contract.docId() + ".pdf");
        return reply(0, "下载成功", out);
    }

    private static String checkContract(String kdappid, String key, String billno) {
        if (!isApp(kdappid, key)) {
            return reply(101, "应用不存在或密钥错误", null);
        }
        return contract(kdappid, billno) == null ? reply(1040, "合同不存在：" + billno, null) : null;
    }

    private static String checkSigners(String kdappid, String key, String billno, List<String> userIds) {
        String error = checkContract(kdappid, key, billno);
        if (error != null) {
            return error;
        }
        if (userIds == null || userIds.isEmpty()) {
            return reply(1043, "签署人不能为空", null);
        }
        Contract contract = contract(kdappid, billno);
        for (String userId : userIds) {
            if (!contract.parties().contains(userId)) {
                return reply(1041, "用户不是该合同的签署方：" + userId, null);
            }
            if (contract.signed().contains(userId)) {
                return reply(1042, "用户已签署该合同：" + userId, null);
            }
        }
        return null;
    }

    private static Contract contract(String kdappid, String billno) {
        return CONTRACTS.get(kdappid + "/" + billno);
    }

    private static boolean isApp(String kdappid, String key) {
        return key != null && key.equals(APPS.get(kdappid));
    }

    /** Blank data count as missing. */
    private static boolean isEmpty(String s) {
        return s == null || s.isBlank();
    }

    private static String reply(int code, String msg, JSONObject data) {
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("msg", msg);
        json.put("data", data);
        return json.toJSONString();
    }
}
