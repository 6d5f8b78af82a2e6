/*
 * Drives electronic signing of a contract through ElectronicContractHelper. getSignParam resolves
 * each party name to a signing subject, and party B is always looked up under party A's kdappid,
 * so every lookup for B resolves A first. Each party-based operation checks those parameters with
 * paramError and turns a missing party or subject into an error result before calling the service;
 * raw service replies are parsed with ElecHttpResult.fromJson.
 */
package kd.occ.ocfcmm.business.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.sysint.servicehelper.ElectronicContractHelper;
import kd.bos.util.StringUtils;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocfcmm.business.pojo.ElecHttpResult;

/**
 * 电子签章：按甲乙方名称找到已审核、已注册的签约主体，调用电子合同服务
 */
public class ElecSignHelper {
    private static final String PROJECT = "occ-ocfcmm-business";

    /**
     * 以甲方签约主体的应用上传合同，签署方为甲乙双方
     */
    public static ElecHttpResult uploadContract(String party1st, String party2nd, String billno, String pk) {
        // Party A is resolved twice in total, once here and once inside the party B lookup.
        Map<String, String> partA = getSignParam(party1st, party2nd, "parta");
        Map<String, String> partB = getSignParam(party1st, party2nd, "partb");
        // Party B is checked only when party A passed, so the first failure wins.
        ElecHttpResult error = paramError(partA);
        if (error == null) {
            error = paramError(partB);
        }
        if (error != null) {
            return error;
        }
        // The contract is uploaded under party A's app and uuid, with both company ids as signers.
        return ElecHttpResult.fromJson(ElectronicContractHelper.uploadContract(partA.get("kdappid"), partA.get("uuid"), billno, pk,
                partA.get("userid"), partB.get("userid")));
    }

    /**
     * @param type parta：甲方，其他：乙方（在甲方签约主体的应用下注册）
     * @return 甲乙方有空时为空；签约方（乙方时含甲方）找不到时 success 为 "0" 及 msg；否则 success 为 "1" 及 kdappid、uuid、userid
     */
    public static Map<String, String> getSignParam(String party1st, String party2nd, String type) {
        Map<String, String> param = new HashMap<>(8);
        // Either name empty returns an empty map, which paramError reports as parties not
        // maintained.
        if (StringUtils.isEmpty(party1st) || StringUtils.isEmpty(party2nd)) {
            return param;
        }
        String party = "parta".equals(type) ? party1st : party2nd;
        // Names must match exactly; the subject must be audited and have isauthed "1".
        QFilter filter = new QFilter("bizpartner.name", QCP.equals, party);
        filter.and(new QFilter("status", QCP.equals, Status.AUDITED.toString()));
        filter.and(new QFilter("isauthed", QCP.equals, "1"));
        if (!"parta".equals(type)) {
            // 乙方取其在甲方签约主体（同一应用）下注册的记录：合同以甲方的应用上传
            Map<String, String> partA = getSignParam(party1st, party2nd, "parta");
            // Party A's failure map is passed through, so its message names party A.
            if (!"1".equals(partA.get("success"))) {
                return partA;
            }
            filter.and(new QFilter("contractsub.kdappid", QCP.equals, partA.get("kdappid")));
        }
        DynamicObject subject = QueryServiceHelper.queryOne("companyauth", "companyid,contractsub.kdappid,contractsub.uuid", filter.toArray());
        if (subject == null) {
            param.put("success", "0");
            param.put("msg", String.format(ResManager.loadKDString("签约方%s没有已审核且已注册的签约主体", "ElecSignHelper_0", PROJECT), party));
            return param;
        }
        param.put("success", "1");
        param.put("kdappid", subject.getString("contractsub.kdappid"));
        param.put("uuid", subject.getString("contractsub.uuid"));
        // userid carries the company id of the subject.
        param.put("userid", subject.getString("companyid"));
        return param;
    }

    public static ElecHttpResult getHandSignUrl(String kdappid, String uuid, String billno, List<String> userIds) {
        return ElecHttpResult.fromJson(ElectronicContractHelper.getHandSignUrl(kdappid, uuid, billno, userIds));
    }

    public static ElecHttpResult getSignUrl(String party1st, String party2nd, String billno, String type) {
        Map<String, String> param = getSignParam(party1st, party2nd, type);
        ElecHttpResult error = paramError(param);
        // Only the chosen party's user id is sent for the hand-sign URL.
        return error != null ? error
                : getHandSignUrl(param.get("kdappid"), param.get("uuid"), billno, Collections.singletonList(param.get("userid")));
    }

    /**
     * Sends the signing reminder to one party, resolved the same way as getSignUrl.
     */
    public static ElecHttpResult sendMessage(String party1st, String party2nd, String billno, String type) {
        Map<String, String> param = getSignParam(party1st, party2nd, type);
        ElecHttpResult error = paramError(param);
        return error != null ? error
                : ElecHttpResult.fromJson(ElectronicContractHelper.sendSignMessage(param.get("kdappid"), param.get("uuid"), billno, param.get("userid")));
    }

    /**
     * Revokes by app, uuid and bill number only, with no party lookup.
     */
    public static ElecHttpResult revokeSign(String kdappid, String uuid, String billno) {
        return ElecHttpResult.fromJson(ElectronicContractHelper.revoke(kdappid, uuid, billno));
    }

    /**
     * 下载已签章合同，存为单据 signattachment 附件面板的附件
     */
    public static ElecHttpResult downloadSignFile(String kdappid, String uuid, String formId, String pkid, String billno, String contractname) {
        ElecHttpResult result = ElecHttpResult.fromJson(ElectronicContractHelper.downloadSignedFile(kdappid, uuid, billno));
        // Code "0" means success here; data must then be a map holding the download url.
        if ("0".equals(result.getCode())) {
            Map<String, Object> file = new HashMap<>(4);
            file.put("name", contractname + ".pdf");
            file.put("url", ((Map<?, ?>) result.getData()).get("url"));
            // pkid must be numeric, since Long.valueOf throws NumberFormatException otherwise.
            AttachmentServiceHelper.upload(formId, Long.valueOf(pkid), "signattachment", Collections.singletonList(file));
        }
        return result;
    }

    private static ElecHttpResult paramError(Map<String, String> param) {
        if (param.isEmpty()) {
            return ElecHttpResult.getErrorMsg(ResManager.loadKDString("请先维护甲方,乙方", "ElecSignHelper_1", PROJECT));
        }
        // A null return means the parameters are usable and the caller may proceed.
        return "0".equals(param.get("success")) ? ElecHttpResult.getErrorMsg(param.get("msg")) : null;
    }
}
