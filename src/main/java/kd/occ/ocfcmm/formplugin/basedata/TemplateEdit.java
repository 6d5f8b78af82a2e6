/*
 * Drives a WebOffice editor page for a contract template's Word document. On new data it finds the
 * template through the parent page id or the template id passed in the show parameters. It then
 * opens the stored document or a blank Word file, lists the contract bill's header fields and its
 * billentry entry as insertable variables, and asks the editor for its existing bookmarks so the
 * variable and term grids can be rebuilt from them. Inserting a variable or a term adds a grid row
 * and a document bookmark that share one key, and the grid links use that key to locate or delete
 * the bookmark. Saving uploads the document, and afterUpload stores the file and writes its url
 * back to the template.
 */
package kd.occ.ocfcmm.formplugin.basedata;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkCheckEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCheckboxEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeDocChangeEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeIsFieldReviseEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;
import kd.bos.form.control.model.WebOfficeFileType;
import kd.bos.form.control.model.WebOfficeMark;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.occ.ocfcmm.business.helper.MetaDataParseHelper;
import kd.occ.ocfcmm.business.helper.TemplateHelper;
import kd.occ.ocfcmm.common.utils.FcmmCommonUtils;

public class TemplateEdit extends AbstractFormPlugin implements UploadListener, HyperLinkClickListener, WebOfficeDataListener {
    private static final Log log = LogFactory.getLog(TemplateEdit.class);
    /**
     * Metadata of the contract bill chosen on the template. loadParentDataEntity sets it once, the
     * first time a contract bill is found, and initContractField and initVariable read it, so
     * loadParentDataEntity must run before either of them.
     */
    private MainEntityType contractEntityType;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        addClickListeners("btn_terminsert");
        // All three grids send their hyperlink clicks to hyperLinkClick, which tells them apart
        // only by field name.
        EntryGrid grid = getControl("entry_contentity");
        grid.addHyperClickListener(this);
        EntryGrid gridMark = getControl("entry_varcontract");
        gridMark.addHyperClickListener(this);
        EntryGrid gridTerm = getControl("entry_varterm");
        gridTerm.addHyperClickListener(this);
        // The plugin gets both the editor's uploads, handled in afterUpload, and its data replies
        // such as the bookmark list, handled in onGetAllBookmarks.
        WebOffice webOffice = this.getControl("webofficeap");
        webOffice.addUploadListener(this);
        webOffice.addDataListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Order matters: loading the template also fills contractEntityType, which
        // initContractField needs.
        DynamicObject parentDataEntity = loadParentDataEntity(false);
        //打开文件
        this.openWebOffice(parentDataEntity);
        this.initContractField(parentDataEntity);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        // A field name not listed here is ignored.
        switch (fieldName) {
            case "operation":
                this.insertVariable(rowIndex);
                break;
            case "var_location":
                this.locateMark(rowIndex, "varkey");
                break;
            case "var_del":
                // The bookmark is removed before the row because deleteMark reads the key at this
                // row index; deleting the row first would read the key of the row that moved up.
                this.deleteMark(rowIndex, "varkey");
                this.getModel().deleteEntryRow("entry_varcontract", rowIndex);
                break;
            case "term_location":
                this.locateMark(rowIndex, "vartermkey");
                break;
            case "term_del":
                this.deleteMark(rowIndex, "vartermkey");
                this.getModel().deleteEntryRow("entry_varterm", rowIndex);
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // The key is lowercased before the comparison, so any letter case of the button key
        // matches.
        if (Objects.equals("btn_terminsert", key.toLowerCase())) {
            this.insertTerm();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey().toLowerCase()) {
            case "btn_save":
                final WebOffice webOffice = this.getControl("webofficeap");
                // The editor saves the document under the template's primary key as its name, and
                // the upload is then handled in afterUpload.
                webOffice.save(this.getFileName());
                break;
            default:
                break;
        }
    }

    /**
     * 上传附件后，调用附件服务保存文件
     *
     * @param evt 上传事件
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        final Object[] urls = evt.getUrls();
        if (null == urls || urls.length == 0) {
            getView().showErrorNotification(ResManager.loadKDString("请上传文档。", "TemplateEdit_0",
                    "occ-ocfcmm-formplugin"));
            return;
        }
        // Only the first uploaded entry is used; its map carries the temporary url and the file
        // name.
        final Map<String, Object> urlData = (Map<String, Object>) urls[0];
        final String tempUrl = (String) urlData.get("url");
        log.info("临时文件tempUrl : " + tempUrl);
        if (StringUtils.isEmpty(tempUrl)) {
            return;
        }
        final String entityNumber = "ocfcmm";
        final String bizType = "ocfcmm_template";
        final String category = "weboffice";
        // Uploads from any other control are ignored.
        if (Objects.equals("webofficeap", evt.getCallbackKey())) {
            // The stored file name is the upload's name plus the document suffix from
            // TemplateHelper.
            String fileName = (String) urlData.get("name") + TemplateHelper.getDocFileSuffix();
            String url = AttachmentServiceHelper.saveTempToFileService(tempUrl, entityNumber, bizType, category, fileName, true, false);
            if (StringUtils.isEmpty(url)) {
                throw new KDBizException(ResManager.loadKDString("上传文件失败，请稍后再试或联系系统管理员。", "TemplateEdit_1",
                        "occ-ocfcmm-formplugin"));
            }
            // The template is loaded again without entries, and only its url is changed before the
            // save, so the saved record points at the new file.
            DynamicObject template = this.loadParentDataEntity(false);
            log.info("get parentView template DataEntity : " + template);
            template.set("url", url);
            Object[] res = SaveServiceHelper.save(new DynamicObject[]{template});
            log.info("save template result : " + Arrays.toString(res));
            // Success is shown only when the save returned at least one result.
            if (res.length > 0) {
                this.getView().showSuccessNotification(ResManager.loadKDString("模板保存成功。", "TemplateEdit_2",
                        "occ-ocfcmm-formplugin"));
            }
        }
    }

    /**
     * Fills the variable-source grid with one row for each visible header field of the contract
     * bill, plus one for its billentry entry when that exists. Each row holds the field key and
     * display name, and its operation cell gets the property's default text or a fallback text. It
     * then asks the editor for all bookmarks under the id initVariable; the answer comes back
     * through onGetAllBookmarks.
     */
    private void initContractField(DynamicObject parentDataEntity) {
        //获取合同中的变量并加载表格
        Map<String, String> fields = MetaDataParseHelper.getHeadVisField(this.contractEntityType);
        EntityType entryType = this.contractEntityType.getAllEntities().get("billentry");
        if (null != entryType) {
            fields.put("billentry", entryType.getDisplayName().getLocaleValue());
        }
        TextProp textProp = (TextProp) this.getModel().getProperty("operation");
        Object varOpDefValue = textProp.getDefValue();
        if (StringUtils.isEmpty((String) varOpDefValue)) {
            varOpDefValue = ResManager.loadKDString("插入变量", "TemplateEdit_3",
                    "occ-ocfcmm-formplugin");
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection varEntry = dataEntity.getDynamicObjectCollection("entry_contentity");
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            DynamicObject dym = varEntry.addNew();
            dym.set("name", entry.getValue());
            dym.set("key", entry.getKey());
            dym.set("operation", varOpDefValue);
        }
        WebOffice webOffice = this.getControl("webofficeap");
        webOffice.getAllBookmarks("initVariable");
        this.getView().updateView("entry_contentity");
    }

    /**
     * Stored urls are relative, so they are url-encoded and turned into a full attachment url. A
     * template without a url opens a new blank Word document.
     */
    private void openWebOffice(DynamicObject parentDataEntity) {
        WebOffice webOffice = this.getControl("webofficeap");
        String fileUrl = parentDataEntity.getString("url");
        if (!StringUtils.isEmpty(fileUrl)) {
            String fullUrl = UrlService.getAttachmentFullUrl(FcmmCommonUtils.urlEncode(fileUrl, "utf-8"));
            log.info("相对路径 ： " + fileUrl + ", 绝对路径 : " + fullUrl);
            webOffice.open(fullUrl);
        } else {
            webOffice.openNew(WebOfficeFileType.word);
        }
    }

    /**
     * Moves the editor to the bookmark whose key is stored in the given column of the row; the
     * column is varkey for variables and vartermkey for terms.
     */
    private void locateMark(int rowIndex, String key) {
        String markKey = (String) this.getModel().getValue(key, rowIndex);
        WebOffice webOffice = this.getControl("webofficeap");
        webOffice.locateMark(markKey);
    }

    private void deleteMark(int rowIndex, String key) {
        String markKey = (String) this.getModel().getValue(key, rowIndex);
        WebOffice webOffice = this.getControl("webofficeap");
        webOffice.deleteMarks(Collections.singletonList(markKey));
    }

    /**
     * Adds a row at the top of the inserted-variable grid for the clicked source row, and a
     * bookmark in the document whose text is the placeholder ${name}. The bookmark key and varkey
     * are the same string, which is how locateMark, deleteMark and initVariable find the bookmark
     * again.
     */
    private void insertVariable(int rowIndex) {
        String name = (String) this.getModel().getValue("name", rowIndex);
        String number = (String) this.getModel().getValue("key", rowIndex);
        // 插入新行
        int row = this.getModel().insertEntryRow("entry_varcontract", 0);
        // The key format is parsed back in initVariable by splitting on the first '_'. For example,
        // field "billno" gives "variable1234_billno", and all the text after that '_' is read back
        // as the field key.
        String key = "variable" + System.currentTimeMillis() + "_" + number;
        this.getModel().setValue("varname", name, row);
        this.getModel().setValue("varnumber", number, row);
        this.getModel().setValue("varkey", key, row);
        this.getModel().setValue("varvalue", this.getMarkValue(name), row);
        WebOffice webOffice = this.getControl("webofficeap");
        webOffice.addMarks(new WebOfficeMark(key, this.getMarkValue(name)));
    }

    /**
     * Builds the placeholder text shown in the document and the grid; for example, the name
     * Contract No gives ${Contract No}.
     */
    private String getMarkValue(String name) {
        return "${" + name + '}';
    }

    /**
     * Inserts the selected contract term's text as a bookmark keyed term, then the current
     * milliseconds, then an underscore and the term's primary key. The term and the key go into a
     * new top row of the term grid. With no term selected it only shows a tip.
     */
    private void insertTerm() {
        final DynamicObject term = (DynamicObject) this.getModel().getValue("term");
        if (term == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择合同条款。", "TemplateEdit_4",
                    "occ-ocfcmm-formplugin"));
            return;
        }
        final String markValue = term.getString("termcontent");
        final String key = "term" + System.currentTimeMillis() + "_" + term.getPkValue();
        // 插入新行
        int row = this.getModel().insertEntryRow("entry_varterm", 0);
        this.getModel().setValue("varterm", term.getPkValue(), row);
        this.getModel().setValue("vartermkey", key, row);
        WebOffice webOffice = this.getControl("webofficeap");
        webOffice.addMarks(new WebOfficeMark(key, markValue));
    }

    /**
     * Returns the template, preferring the live data of the parent page named in templatePageID
     * and falling back to loading the record named in templateID. Both paths set
     * contractEntityType from the chosen contract bill the first time it is known. It throws when
     * the parent page is gone or when neither parameter is given; includeEntry is passed only to
     * the parent page's model.
     */
    private DynamicObject loadParentDataEntity(boolean includeEntry) {
        FormShowParameter param = this.getView().getFormShowParameter();
        String parentPageId = (String) param.getCustomParam("templatePageID");
        if (!StringUtils.isEmpty(parentPageId)) {
            // The parent page id arrives url-encoded and is decoded once here.
            String pageId = FcmmCommonUtils.urlDecode(parentPageId, "utf-8");
            IFormView parentView = this.getView().getViewNoPlugin(pageId);
            if (parentView == null) {
                throw new KDBizException(ResManager.loadKDString("获取父页面失败，父页面不存在或者已经超时过期。", "TemplateEdit_5",
                        "occ-ocfcmm-formplugin"));
            }
            DynamicObject templateDym = parentView.getModel().getDataEntity(includeEntry);
            DynamicObject contEntity = templateDym.getDynamicObject("contentity");
            if (this.contractEntityType == null && contEntity != null) {
                this.contractEntityType = MetadataServiceHelper.getDataEntityType(contEntity.getString("number"));
            }
            String url = templateDym.getString("url");
            // When the parent page's copy has no url but the template has been saved (its primary
            // key is not 0), the stored record is loaded instead, so a url saved by an earlier
            // upload is used.
            if (StringUtils.isEmpty(url) && !Objects.equals(0L, templateDym.getPkValue())) {
                return BusinessDataServiceHelper.loadSingle(templateDym.getPkValue(),
                        templateDym.getDynamicObjectType());
            }
            return templateDym;
        }
        Object billId = param.getCustomParam("templateID");
        if (billId != null && !Objects.equals(billId, 0L)) {
            DynamicObject templateDym = BusinessDataServiceHelper.loadSingleFromCache(billId, "ocfcmm_template");
            DynamicObject contEntity = templateDym.getDynamicObject("contentity");
            if (this.contractEntityType == null && contEntity != null) {
                this.contractEntityType = MetadataServiceHelper.getDataEntityType(contEntity.getString("number"));
            }
            return templateDym;
        }
        throw new KDBizException(ResManager.loadKDString("获取参数信息失败，请稍后再试。", "TemplateEdit_6",
                "occ-ocfcmm-formplugin"));
    }

    /**
     * The template's primary key as text serves as the document name when saving.
     */
    private String getFileName() {
        DynamicObject dataEntity = this.loadParentDataEntity(false);
        return String.valueOf(dataEntity.getPkValue());
    }

    /**
     * Only the reply to initContractField's request, tagged initVariable, is handled.
     */
    public void onGetAllBookmarks(WebOfficeBookmarkEvent e) {
        if (Objects.equals("initVariable", e.getId())) {
            this.initVariable(e.getBookmarks());
        }
    }

    /**
     * Rebuilds the term and variable grids from the bookmark keys already in the document, so a
     * reopened template shows what was inserted earlier. Term rows get the term id taken from the
     * key, and the key itself. Variable rows get the field key, the display name and the
     * placeholder from the same field map initContractField builds, plus the link texts for locate
     * and delete.
     */
    private void initVariable(List<String> bookmarks) {
        if (bookmarks == null || bookmarks.isEmpty()) {
            return;
        }
        TextProp textPropLoc = (TextProp) this.getModel().getProperty("var_location");
        Object locValue = textPropLoc.getDefValue();
        if (StringUtils.isEmpty((String) locValue)) {
            locValue = ResManager.loadKDString("定位变量", "TemplateEdit_7",
                    "occ-ocfcmm-formplugin");
        }

        TextProp textPropDel = (TextProp) this.getModel().getProperty("var_del");
        Object delValue = textPropDel.getDefValue();
        if (StringUtils.isEmpty((String) delValue)) {
            delValue = ResManager.loadKDString("删除变量", "TemplateEdit_8",
                    "occ-ocfcmm-formplugin");
        }
        // Called only to set contractEntityType, which the field lookup below needs.
        this.loadParentDataEntity(false);
        Map<String, String> fields = MetaDataParseHelper.getHeadVisField(this.contractEntityType);
        EntityType entryType = this.contractEntityType.getAllEntities().get("billentry");
        if (null != entryType) {
            fields.put("billentry", entryType.getDisplayName().getLocaleValue());
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection varList = dataEntity.getDynamicObjectCollection(
                "entry_varcontract");
        for (String mark : bookmarks) {
            if (StringUtils.isEmpty(mark)) {
                continue;
            }
            // Split at the first '_' only, so a field key that holds '_' stays whole. A name without
            // '_' is not one of the marks inserted here and is skipped.
            String[] markInfo = mark.split("_", 2);
            if (markInfo.length < 2) {
                continue;
            }
            // The prefix is tested for term first; for example, term123_42 adds a term row with
            // varterm 42, and variable123_billno adds a variable row for billno.
            if (markInfo[0].contains("term")) {
                int row = this.getModel().createNewEntryRow("entry_varterm");
                this.getModel().setValue("varterm", markInfo[1], row);
                this.getModel().setValue("vartermkey", mark, row);
            } else if (markInfo[0].contains("variable")) {
                DynamicObject var = varList.addNew();
                var.set("varnumber", markInfo[1]);
                // A field key that is not in the map gives a null name and the placeholder
                // ${null}.
                var.set("varname", fields.get(markInfo[1]));
                var.set("varkey", mark);
                var.set("varvalue", this.getMarkValue(fields.get(markInfo[1])));
                var.set("var_location", locValue);
                var.set("var_del", delValue);
            }
        }
        // Only the variable grid is refreshed here; the term rows were added through the model.
        this.getView().updateView("entry_varcontract");
    }

    /**
     * The remaining editor replies are not used by this page.
     */
    @Override
    public void onGetBookmarkCheckResult(WebOfficeBookmarkCheckEvent event) {

    }
    @Override
    public void onGetDocChangeCheckResult(WebOfficeDocChangeEvent event) {

    }
    @Override
    public void onGetTextByBookmark(WebOfficeBookmarkValueEvent event) {

    }
    @Override
    public void onGetAllCheckBoxes(WebOfficeCheckboxEvent event) {

    }
    @Override
    public void onIsFieldRevise(WebOfficeIsFieldReviseEvent event) {

    }
    @Override
    public void onSendOpenStatus(WebOfficeOpenStatusEvent event) {

    }
}
