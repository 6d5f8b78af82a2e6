/*
 * Backs a form for a signing-subject record that ties a business partner and a contract subject to
 * a company account at an electronic-contract service. When the form is created, it is prefilled
 * from the user's default authorized channel. Changing the channel or contract subject pulls a
 * matching audited record into the form, or clears it. Toolbar clicks save a new record, register
 * the company through ElectronicContractHelper, open the authentication URL, or open modal pages
 * for seal upload and SMS, whose results come back through closedCallBack. After each load or
 * change, handleControlVisable recomputes which buttons show, from status, isauthed and
 * resultcode.
 */
package kd.occ.ocfcmm.formplugin.basedata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.sysint.servicehelper.ElectronicContractHelper;
import kd.occ.ocbase.common.enums.Enable;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.StringUtils;

/**
 * @desc 签约主体插件
 */
public class CompanyAuthPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {
    private static Log logger = LogFactory.getLog(CompanyAuthPlugin.class);

    /**
     * 企业认证结果回调路径
     */
    private final static String VERIFY_NOTIFY_URI = "kapi/app/base/verifyNotify";
    /**
     * 上传签章
     */
    private final static String UPLOAD_SEAL = "uploadSeal";
    /**
     * 发送短信
     */
    private final static String SEND_MESSAGE = "sendMessage";

    /**
     * Toolbar item keys: itemClick dispatches on them and handleControlVisable shows or hides
     * them, so a renamed toolbar item must be changed in both places.
     */
    private final static String BAR_SAVE = "bar_save";
    private final static String BAR_BIZPARTNERREGISTER = "bar_bizpartnerregister";
    private final static String BAR_COMPANYAUTH = "bar_companyauth";
    private final static String BAR_BIZUPLOADSEAL = "bar_bizuploadseal";
    private final static String BAR_BIZBTNSMS = "bar_bizbtnsms";

    /**
     * 动态页面: form ids of the modal pages opened by showForm.
     */
    private final static String P_sendmessagepage = "sendmessagepage";
    /**
     * Form ids passed to showForm; each is paired with an action id (UPLOAD_SEAL or SEND_MESSAGE)
     * that closedCallBack uses to tell the two modals apart.
     */
    private final static String P_uploadsealpage = "uploadsealpage";

    // 动态对象：  签约主体
    private final static String P_companyauth = "companyauth";

    // 签约主体字段
    private final static String F_channel = "channel";
    /**
     * Property names on the companyauth entity; most also appear in LINKED_FIELD_ARRAY or
     * RESET_FIELD_ARRAY, which decide what reload copies and what reset clears.
     */
    private final static String F_bizpartner = "bizpartner";
    private final static String F_contractsub = "contractsub";
    private final static String F_status = "status";
    private final static String F_isauthed = "isauthed";
    private final static String F_resultcode = "resultcode";
    private final static String F_companyseal = "companyseal";
    private final static String F_companyid = "companyid";
    private final static String F_authurl = "authurl";
    private final static String F_phone = "phone";
    private final static String F_kdappid = "kdappid";
    private final static String F_signatureid = "signatureid";
    private final static String F_uuid = "uuid";
    private final static String F_appid = "appid";
    private final static String F_resultdesc = "resultdesc";
    private final static String F_signprovider = "signprovider";
    private final static String F_societycreditcode = "societycreditcode";

    /**
     * 返回: keys read from service responses and modal return data.
     */
    private final static String R_code = "code";
    /**
     * R_msg is read from the register response, while R_message is read from the send-message
     * modal's return map.
     */
    private final static String R_message = "message";
    private final static String R_msg = "msg";
    private final static String R_data = "data";
    private final static String R_url = "url";
    private final static String R_signatureId = "signatureId";
    private final static String R_companyseal = "companyseal";
    private final static String R_userId = "userId";
    //传入
    private final static String C_userId = "userId";
    private final static String C_key = "key";
    private final static String C_companysealPath = "companysealPath";
    private final static String C_kdappid = "kdappid";
    private final static String C_signatureid = "signatureid";
    private final static String C_authurl = "authurl";
    private final static String C_phone = "phone";
    private final static String C_name = "name";
    private final static String C_isKdApp = "isKdApp";
    private final static String C_appId = "appId";
    private final static String C_icCode = "icCode";
    private final static String C_orgCode = "orgCode";
    private final static String C_taxCode = "taxCode";
    private final static String C_pageModify = "pageModify";
    private final static String C_verifyedWay = "verifyedWay";
    private final static String C_mobile = "mobile";
    private final static String C_verifyNotifyUrl = "verifyNotifyUrl";

    /**
     * 联动反写数据
     */
    private static final String[] LINKED_FIELD_ARRAY = new String[]{
            "id",
            F_bizpartner,
            F_status,
            F_phone,
            F_companyid,
            F_appid,
            F_resultdesc,
            F_signprovider,
            F_authurl,
            F_companyseal,
            F_contractsub,
            F_signatureid,
            F_isauthed,
            F_resultcode
    };

    /**
     * 重置数据
     */
    private static final String[] RESET_FIELD_ARRAY = new String[]{
            "id",
            F_status,
            F_phone,
            F_companyid,
            F_appid,
            F_resultdesc,
            F_authurl,
            F_companyseal,
            F_signatureid,
            F_isauthed,
            F_resultcode
    };

    /**
     * Hooks beforeF7Select onto the three reference fields; beforeF7Select only adds a filter for
     * the channel field, so the other two keep their default lookups.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addF7Listener(this, F_channel, F_bizpartner, F_contractsub);

    }

    /**
     * For a new record, when the user has a default authorized channel (id > 0), sets it, looks up
     * that channel's partner and, if there is one, copies the first audited companyauth of that
     * partner into the form. Because queryCompanyAuth(partnerId) passes contract subject 0, no
     * contract-subject filter applies. For example, channel 100 with partner 200 loads any audited
     * record whose bizpartner is 200, including its id and contract subject.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        //新建操作，自动赋值渠道、商务伙伴、签约主体信息
        DynamicObject companyAuth = this.getModel().getDataEntity();

        long defaultChannelId = CUserHelper.getDefaultAuthorizedChannelId();
        if (defaultChannelId > 0) {
            DynamicObjectUtils.setDynamicObjectLPkValue(companyAuth, F_channel, defaultChannelId);
            DynamicObject channel = QueryServiceHelper.queryOne("ocdbd_channel", "partner", new QFilter("id", "=", defaultChannelId).toArray());

            if (channel != null) {
                long bizPartnerId = channel.getLong("partner");
                if (bizPartnerId > 0) {
                    DynamicObjectUtils.setDynamicObjectLPkValue(companyAuth, F_bizpartner, bizPartnerId);

                    DynamicObject queryCompanyAuth = this.queryCompanyAuth(bizPartnerId);
                    if (queryCompanyAuth != null) {
                        // isQuery is true because the source comes from QueryServiceHelper, whose
                        // reference columns are read here as plain long ids.
                        copy(companyAuth, queryCompanyAuth, true);
                    }
                }
            }
            // The reference fields were set only by primary key, so their referenced objects are
            // loaded here before the form binds them.
            BusinessDataServiceHelper.loadRefence(new Object[]{companyAuth}, companyAuth.getDataEntityType());
        }
    }

    /**
     * Routes modal results by the action id given to showForm; a modal closed with no return data
     * does nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        String actionId = evt.getActionId();

        if (SEND_MESSAGE.equals(actionId)) {
            Map<String, Object> result = (Map<String, Object>) evt.getReturnData();
            if (result != null) {
                Object code = result.get(R_code);
                String msg = result.get(R_message).toString();
                // code.equals(0) compares against a boxed Integer, so only an Integer zero counts
                // as success; a String "0" or a Long 0 shows the tip notification instead.
                if (code != null && code.equals(0)) {
                    this.getView().showSuccessNotification(msg);
                } else {
                    this.getView().showTipNotification(msg);
                }
            }
        } else if (UPLOAD_SEAL.equals(actionId)) {
            Map<String, Object> result = (Map<String, Object>) evt.getReturnData();
            if (result != null) {
                String signatureId = result.get(R_signatureId).toString();
                String companyseal = result.get(R_companyseal).toString();

                // The seal is written to the persisted record loaded by the form's id, not to the
                // form model, and reload then copies the saved values back into the form.
                DynamicObject companyAuth = BusinessDataServiceHelper.loadSingle(this.getModel().getValue("id"), P_companyauth);
                companyAuth.set(F_signatureid, signatureId);
                companyAuth.set(F_companyseal, companyseal);
                SaveServiceHelper.update(companyAuth);

                this.reload(companyAuth);

                this.getView().showSuccessNotification("上传签章成功。");
            }
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();

        switch (key) {
            case BAR_SAVE:
                this.doSaveCompanyAuth();
                break;
            case BAR_COMPANYAUTH:
                this.companyAuth();
                break;
            case BAR_BIZPARTNERREGISTER:
                this.bizpartnerRegister();
                break;
            case BAR_BIZUPLOADSEAL:
                this.bizUploadSeal();
                break;
            case BAR_BIZBTNSMS:
                this.bizSendMessage();
                break;
            default:
                break;
        }
    }

    /**
     * Restricts the channel lookup to channels the current user is authorized for, the same set
     * that afterCreateNewData takes its default from.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();

        switch (key) {
            case F_channel:
                F7Utils.addF7Filter(evt, CUserHelper.getAuthorizedChannelFilter());
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Runs after every bind so that the toolbar and the phone field match whatever record was
        // loaded.
        this.handleControlVisable();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();

        switch (propName) {
            case F_channel:
                ChannelChanged(e);
                break;
            case F_contractsub:
                ContractSubChanged(e);
                break;
            default:
                break;
        }
    }

    /**
     * Only the first change-set entry is read. With the partner still set and the new subject
     * non-null, the audited record for that pair is loaded; otherwise reload falls back to reset.
     */
    private void ContractSubChanged(PropertyChangedArgs e) {
        DynamicObject contractSub = (DynamicObject) e.getChangeSet()[0].getNewValue();

        DynamicObject bizPartner = (DynamicObject) this.getModel().getValue(F_bizpartner);
        this.reload(bizPartner, contractSub);
    }

    /**
     * Selecting a channel sets the partner from the channel's partner id and then re-reads it from
     * the model as a full object before looking up the record. Clearing the channel clears the
     * partner and resets the auth fields but leaves the contract subject as it is.
     */
    private void ChannelChanged(PropertyChangedArgs e) {
        DynamicObject channel = (DynamicObject) e.getChangeSet()[0].getNewValue();

        if (channel != null) {
            this.getModel().setValue(F_bizpartner, DynamicObjectUtils.getDynamicObjectLPkValue(channel, "partner"));
            DynamicObject contractSub = (DynamicObject) this.getModel().getValue(F_contractsub);

            DynamicObject bizPartner = (DynamicObject) this.getModel().getValue(F_bizpartner);

            this.reload(bizPartner, contractSub);
        } else {
            this.getModel().setValue(F_bizpartner, null);
            this.reset();
        }
    }

    /**
     * Loads the audited record for the exact partner and contract subject pair. When one exists,
     * every linked field, including id, is written to the model, so later actions that load by id
     * work on that record. When none exists, the reset fields are set to null (not to the defaults
     * that reset() uses).
     */
    private void reload(DynamicObject bizPartner, DynamicObject contractSub) {
        if (contractSub != null && bizPartner != null) {
            DynamicObject queryCompanyAuth = this.queryCompanyAuth((long) bizPartner.get("id"), (long) contractSub.get("id"), Status.AUDITED.toString());
            if (queryCompanyAuth != null) {
                for (String filed : LINKED_FIELD_ARRAY) {
                    this.getModel().setValue(filed, queryCompanyAuth.get(filed));
                }
            } else {
                for (String filed : RESET_FIELD_ARRAY) {
                    this.getModel().setValue(filed, null);
                }
            }
            this.handleControlVisable();
        } else {
            reset();
        }
    }

    /**
     * With a null argument, the record is reloaded from storage by the form's current id. A record
     * that still cannot be found leaves the model unchanged, but visibility is still recomputed.
     */
    private void reload(DynamicObject companyAuth) {
        if (companyAuth == null)
            companyAuth = BusinessDataServiceHelper.loadSingle(this.getModel().getValue("id"), P_companyauth);
        if (companyAuth != null) {
            for (String filed : LINKED_FIELD_ARRAY) {
                this.getModel().setValue(filed, companyAuth.get(filed));
            }
        }
        this.handleControlVisable();
    }

    /**
     * Puts the form back to a new, unsaved state: status SAVED, isauthed and resultcode "2" (the
     * same values doSaveCompanyAuth writes), and every other reset field including id set to null.
     * Channel, partner and contract subject are not in the array, so they keep their values.
     */
    private void reset() {
        for (String filed : RESET_FIELD_ARRAY) {
            switch (filed) {
                case F_status:
                    this.getModel().setValue(F_status, Status.SAVED.toString());
                    break;
                case F_isauthed:
                    this.getModel().setValue(filed, "2");
                    break;
                case F_resultcode:
                    this.getModel().setValue(filed, "2");
                    break;
                default:
                    this.getModel().setValue(filed, null);
                    break;
            }

        }
        this.handleControlVisable();
    }

    /**
     * Visibility rules, all requiring status AUDITED: Save is hidden and phone locked only for a
     * stored record (id > 0). Register shows while isauthed is "2". Authenticate shows when
     * isauthed is "1" and resultcode is "2" or "3". Seal upload and SMS show when both are "1".
     * Trace: a freshly saved record (isauthed "2", resultcode "2") shows only Register; after
     * registration sets isauthed "1", Register hides and Authenticate appears.
     */
    private void handleControlVisable() {
        long pkValue = this.getModel().getDataEntity().getLong("id");
        String status = (String) this.getModel().getValue(F_status);
        String resultCode = (String) this.getModel().getValue(F_resultcode);
        String isAuthed = (String) this.getModel().getValue(F_isauthed);
        if (pkValue > 0 && Status.AUDITED.toString().equals(status)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{BAR_SAVE});
            this.getView().setEnable(Boolean.FALSE, new String[]{F_phone});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{F_phone});
            this.getView().setVisible(Boolean.TRUE, new String[]{BAR_SAVE});
        }
        if (("2".equals(resultCode) || "3".equals(resultCode)) && "1".equals(isAuthed) && Status.AUDITED.toString().equals(status)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{BAR_COMPANYAUTH});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{BAR_COMPANYAUTH});
        }
        if ("2".equals(isAuthed) && Status.AUDITED.toString().equals(status)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{BAR_BIZPARTNERREGISTER});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{BAR_BIZPARTNERREGISTER});
        }
        if ("1".equals(resultCode) && "1".equals(isAuthed) && Status.AUDITED.toString().equals(status)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{BAR_BIZUPLOADSEAL});
            this.getView().setVisible(Boolean.TRUE, new String[]{BAR_BIZBTNSMS});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{BAR_BIZUPLOADSEAL});
            this.getView().setVisible(Boolean.FALSE, new String[]{BAR_BIZBTNSMS});
        }
    }

    /**
     * No status filter, so a record in any status matches; doSaveCompanyAuth uses this to refuse
     * duplicates.
     */
    private DynamicObject queryCompanyAuth(long bizPartnerId, long contractSubId) {
        return this.queryCompanyAuth(bizPartnerId, contractSubId, null);
    }

    /**
     * Matches by partner and audited status only, because contract subject 0 is skipped by the > 0
     * check.
     */
    private DynamicObject queryCompanyAuth(long bizPartnerId) {
        return this.queryCompanyAuth(bizPartnerId, 0, Status.AUDITED.toString());
    }

    /**
     * Each filter is added only when its argument is positive or equals AUDITED, so calling with
     * 0, 0 and null applies no filter at all. queryOne returns a single row even when several
     * match.
     */
    private DynamicObject queryCompanyAuth(long bizPartnerId, long contractSubId, String status) {
        List<QFilter> filterList = new ArrayList<>(3);
        if (bizPartnerId > 0) {
            filterList.add(new QFilter(F_bizpartner, "=", bizPartnerId));
        }
        if (contractSubId > 0) {
            filterList.add(new QFilter(F_contractsub, "=", contractSubId));
        }
        if (Status.AUDITED.toString().equals(status)) {
            filterList.add(new QFilter(F_status, "=", status));
        }

        // Selects exactly the LINKED_FIELD_ARRAY columns, so callers can copy those fields without
        // further loading.
        return QueryServiceHelper.queryOne(P_companyauth, F7Utils.getSelectCols(LINKED_FIELD_ARRAY), filterList.stream().toArray(QFilter[]::new));
    }

    /**
     * Controls not found on the form are skipped instead of failing the registration.
     */
    private void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        BasedataEdit f7 = null;
        for (int i = 0; i < f7Name.length; ++i) {
            f7 = this.getControl(f7Name[i]);
            if (f7 != null)
                f7.addBeforeF7SelectListener(form);
        }
    }

    /**
     * Copies every linked field, including id, from source to target. The partner and
     * contract-subject references are set from a long id when the source is a query row (isQuery
     * true), and copied by primary key from a reference object when the source is a form entity.
     */
    private void copy(DynamicObject targetCompanyAuth, DynamicObject sourceCompanyAuth, boolean isQuery) {
        for (String filed : LINKED_FIELD_ARRAY) {
            switch (filed) {
                case F_contractsub:
                case F_bizpartner:
                    if (isQuery) {
                        DynamicObjectUtils.setDynamicObjectLPkValue(targetCompanyAuth, filed, sourceCompanyAuth.getLong(filed));
                    } else {
                        DynamicObjectUtils.copyDynamicObjectLPkValue(sourceCompanyAuth, filed, targetCompanyAuth, filed);
                    }
                    break;
                default:
                    targetCompanyAuth.set(filed, sourceCompanyAuth.get(filed));
                    break;
            }
        }
    }

    /**
     * Creates a new audited record from the form after checking, in order, that partner and
     * contract subject are chosen, that the partner has a unified social credit code, and that no
     * record of any status exists for the pair.
     */
    private void doSaveCompanyAuth() {
        // Both the contract subject and the partner must be selected before Save.
        DynamicObject contractSub = (DynamicObject) this.getModel().getValue(F_contractsub);

        DynamicObject bizPartner = (DynamicObject) this.getModel().getValue(F_bizpartner);
        if (contractSub == null || bizPartner == null) {
            this.getView().showTipNotification("保存失败：请先选择商务伙伴和合同主体。");
            return;
        }

        String societyCreditCode = bizPartner.getString(F_societycreditcode);
        if (StringUtils.isEmpty(societyCreditCode)) {
            this.getView().showTipNotification("保存失败：请先维护商务伙伴统一社会信用代码。");
            return;
        }

        DynamicObject queryCompanyAuth = this.queryCompanyAuth((long) bizPartner.get("id"), (long) contractSub.get("id"));
        if (queryCompanyAuth != null) {
            this.getView().showTipNotification("保存失败：相同商务与合同主体已存在签约主体。");
            return;
        }

        DynamicObject companyAuth = BusinessDataServiceHelper.newDynamicObject(P_companyauth);

        // Takes its field values from the current form entity; fields that have no value in the
        // form are copied as they are.
        this.copy(companyAuth, this.getModel().getDataEntity(), false);

        // Initial state "2"/"2" plus AUDITED makes the record immediately satisfy
        // handleControlVisable's condition for showing Register.
        companyAuth.set(F_isauthed, "2");
        companyAuth.set(F_resultcode, "2");
        companyAuth.set(F_status, Status.AUDITED.toString());
        companyAuth.set("enable", Enable.ENABLE.toString());

        long opUserId = UserServiceHelper.getCurrentUserId();
        Date opTime = TimeServiceHelper.now();

        DynamicObjectUtils.setDynamicObjectLPkValue(companyAuth, "creator", opUserId);
        companyAuth.set("createtime", opTime);
        DynamicObjectUtils.setDynamicObjectLPkValue(companyAuth, "modifier", opUserId);
        companyAuth.set("modifytime", opTime);

        // Resolves the creator, modifier and reference ids to objects before the record is saved.
        BusinessDataServiceHelper.loadRefence(new Object[]{companyAuth}, companyAuth.getDataEntityType());

        SaveServiceHelper.save(new DynamicObject[]{companyAuth});
        // Reloads the pair from storage so that the form takes the saved record's id and the
        // buttons for an audited record.
        this.reload(bizPartner, contractSub);

        this.getView().showSuccessNotification("生成签约主体成功。");
    }

    /**
     * Reads the credentials from the contract subject (kdappid, uuid as key, appid) and the name
     * and credit code from the partner. Any exception, such as a missing contract subject or
     * partner, is logged and shown as a tip.
     */
    private void bizpartnerRegister() {
        try {
            String isauthed = (String) this.getModel().getValue(F_isauthed);
            if ("1".equals(isauthed)) {
                this.getView().showTipNotification("企业已注册成功，请勿重复操作。");
                return;
            }

            String phone = (String) this.getModel().getValue(F_phone);
            DynamicObject contractSubject = (DynamicObject) this.getModel().getValue(F_contractsub);
            String kdappid = contractSubject.getString(F_kdappid);
            String key = contractSubject.getString(F_uuid);
            String appid = contractSubject.getString(F_appid);

            DynamicObject bizPartner = (DynamicObject) this.getModel().getValue(F_bizpartner);
            String name = bizPartner.getString(C_name);
            String icCode = bizPartner.getString(F_societycreditcode);

            this.doRegister(name, appid, icCode, kdappid, key, phone);
        } catch (Exception e) {
            logger.error("CompanyAuthPlugin--bizpartnerRegister", e);
            this.getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * The checks short-circuit, so only the first failing check shows its message (credit code,
     * then kdappid, then name).
     */
    private void doRegister(String name, String appid, String icCode, String kdappid, String key,
                            String phone) {
        if (!(this.checkIcCode(icCode) && this.checkKdAppId(kdappid) && this.checkName(name))) {
            return;
        }

        Map<String, String> data = new HashMap<>(16);
        data.put(C_name, name);
        data.put(C_isKdApp, "true");
        data.put(C_appId, appid);
        data.put(C_icCode, icCode);
        // The same credit code is sent as the IC, organization and tax codes.
        data.put(C_orgCode, icCode);
        data.put(C_taxCode, icCode);
        data.put(C_pageModify, "1");
        data.put(C_verifyedWay, "0");
        data.put(C_mobile, phone);

        RequestContext context = RequestContext.get();
        String url = context.getClientFullContextPath();
        // A trailing slash is added only when the context path lacks one, so the callback path is
        // never joined with a doubled or missing separator.
        if (!url.endsWith("/")) {
            url = url + "/";
        }

        // The callback address is the client context path plus VERIFY_NOTIFY_URI, with the current
        // account id as a query parameter and a trailing ampersand.
        data.put(C_verifyNotifyUrl, url + VERIFY_NOTIFY_URI + "?accountId=" + context.getAccountId() + "&");
        logger.info(String.format("CompanyAuthPlugin--kdappid:%s,--verifyNotifyUrl:%s", kdappid, data.get(C_verifyNotifyUrl)));

        String response = ElectronicContractHelper.companyRegister(kdappid, key, data);
        JSONObject json = (JSONObject) JSON.parse(response);
        String code = json.get(R_code).toString();

        // Any code other than "0" fails with the service message, except "101", whose message is
        // replaced by a hint to check the appid.
        if (!"0".equals(code)) {
            String msg = json.get(R_msg).toString();
            if ("101".equals(code)) {
                msg = "请检查appid是否正确。";
            }
            this.getView().showTipNotification("企业注册失败，" + msg);
            return;
        }

        // On success, data.userId is stored as companyid, data.url as authurl, and isauthed
        // becomes "1", all on the record loaded by the form's id, so the form must hold a saved
        // record before registering.
        JSONObject contentJson = (JSONObject) json.get(R_data);
        String userId = contentJson.get(R_userId).toString();
        String authurl = contentJson.get(R_url).toString();

        DynamicObject companyAuth = BusinessDataServiceHelper.loadSingle(this.getModel().getValue("id"), P_companyauth);
        companyAuth.set(F_authurl, authurl);
        companyAuth.set(F_companyid, userId);
        companyAuth.set(F_isauthed, "1");
        SaveServiceHelper.update(companyAuth);

        reload(companyAuth);

        this.getView().showSuccessNotification("企业注册成功。");
    }

    /**
     * Needs isauthed "1" (registered) and refuses when resultcode is already "1"; otherwise it
     * opens the authurl stored by doRegister.
     */
    private void companyAuth() {
        try {
            String isauthed = (String) this.getModel().getValue(F_isauthed);
            if (!"1".equals(isauthed)) {
                this.getView().showTipNotification("注册状态需为已注册才可执行企业认证操作。");
                return;
            }
            String resultcode = (String) this.getModel().getValue(F_resultcode);

            if ("1".equals(resultcode)) {
                this.getView().showTipNotification("企业已认证成功，请勿重复操作。");
                return;
            }
            String authUrl = (String) this.getModel().getValue(F_authurl);
            this.getView().openUrl(authUrl);
        } catch (Exception e) {
            logger.error("CompanyAuthPlugin--companyAuth", e);
            this.getView().showTipNotification(e.getMessage());
        }

    }

    /**
     * Collects the stored seal path, signature id, company id and contract-subject credentials for
     * the upload modal; a missing contract subject surfaces through the catch as a tip.
     */
    private void bizUploadSeal() {
        try {
            String companysealPath = (String) this.getModel().getValue(F_companyseal);

            DynamicObject contractSubject = (DynamicObject) this.getModel().getValue(F_contractsub);
            String kdappid = contractSubject.getString(F_kdappid);
            String key = contractSubject.getString(F_uuid);

            String userId = (String) this.getModel().getValue(F_companyid);
            String signatureid = (String) this.getModel().getValue(F_signatureid);
            this.doUploadSeal(kdappid, key, userId, signatureid, companysealPath);
        } catch (Exception e) {
            logger.error("CompanyAuthPlugin--bizUploadSeal", e);
            this.getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * Each check* method shows its own tip and returns false, so callers only return without
     * another message.
     */
    private boolean checkKdAppId(String kdappid) {
        if (StringUtils.isEmpty(kdappid)) {
            this.getView().showTipNotification("Kdappid不能为空，请先执行商户申请操作。");
            return false;
        }
        return true;
    }

    private boolean checkUserId(String userId) {
        if (StringUtils.isEmpty(userId)) {
            this.getView().showTipNotification("企业未注册，请先注册。");
            return false;
        }
        return true;
    }

    private boolean checkIcCode(String icCode) {
        if (StringUtils.isEmpty(icCode)) {
            this.getView().showTipNotification("统一社会信用代码不能为空。");
            return false;
        }
        return true;
    }

    private boolean checkName(String name) {
        if (StringUtils.isEmpty(name)) {
            this.getView().showTipNotification("公司名称不能为空。");
            return false;
        }
        return true;
    }

    /**
     * Opens the upload page only when kdappid and company id are present, that is, after
     * registration; the page's return values are written back in closedCallBack.
     */
    private void doUploadSeal(String kdappid, String key, String userId, String signatureid,
                              String companysealPath) {
        if (checkKdAppId(kdappid) && checkUserId(userId)) {
            Map<String, Object> map = new HashMap<>();
            map.put(C_kdappid, kdappid);
            map.put(C_key, key);
            map.put(C_userId, userId);
            map.put(C_signatureid, signatureid);
            map.put(C_companysealPath, companysealPath);
            this.showForm(P_uploadsealpage, map, UPLOAD_SEAL);
        }
    }

    /**
     * Every modal opened here reports back to this plugin's closedCallBack with the given action
     * id, which must match one of the ids handled there.
     */
    private void showForm(String formId, Map<String, Object> customParams, String actionId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(formId);
        fsp.setCustomParams(customParams);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(fsp);
    }

    /**
     * Gathers the company id, phone, authurl and contract-subject credentials for the SMS modal;
     * exceptions are logged and shown as a tip.
     */
    private void bizSendMessage() {
        try {
            String userId = (String) this.getModel().getValue(F_companyid);
            String phone = (String) this.getModel().getValue(F_phone);
            String authurl = (String) this.getModel().getValue(F_authurl);

            DynamicObject contractSubject = (DynamicObject) this.getModel().getValue(F_contractsub);
            String kdappid = contractSubject.getString(F_kdappid);
            String key = contractSubject.getString(F_uuid);

            this.doSendMessage(kdappid, key, authurl, userId, phone);
        } catch (Exception e) {
            logger.error("CompanyAuthPlugin--bizSendMessage", e);
            this.getView().showTipNotification(e.getMessage());
        }

    }

    /**
     * Like doUploadSeal, requires kdappid and a registered company id, then opens the SMS page,
     * whose code and message are reported in closedCallBack.
     */
    private void doSendMessage(String kdappid, String key, String authurl, String userId,
                               String phone) {
        if (checkKdAppId(kdappid) && checkUserId(userId)) {
            Map<String, Object> map = new HashMap<>();
            map.put(C_userId, userId);
            map.put(C_authurl, authurl);
            map.put(C_kdappid, kdappid);
            map.put(C_key, key);
            map.put(C_phone, phone);

            this.showForm(P_sendmessagepage, map, SEND_MESSAGE);
        }
    }
}
