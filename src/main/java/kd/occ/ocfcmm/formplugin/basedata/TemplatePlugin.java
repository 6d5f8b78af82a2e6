/*
 * Adds a toolbar action to the contract template form that opens the WebOffice template editor in
 * a browser page. The editor is given both the saved template id and this page's id, so the
 * template must be saved and have a contract bill chosen first.
 */
package kd.occ.ocfcmm.formplugin.basedata;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.mvc.form.helper.WebOfficeBrowserHelper;
import kd.bos.mvc.form.helper.WebOfficeBrowserParam;
import kd.occ.ocfcmm.common.utils.FcmmCommonUtils;

public class TemplatePlugin extends AbstractBasePlugIn {
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
        super.registerListener(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "btn_doc":
                this.showTemplateEdit();
                break;
        }
    }

    private void showTemplateEdit() {
        Object pkID = this.getModel().getDataEntity().getPkValue();
        // An unsaved template has a primary key of 0 or none, so there is nothing yet for the
        // editor to load.
        if (null == pkID || Long.valueOf("0").equals(pkID)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先保存合同模板。", "TemplatePlugin_0",
                    "occ-ocfcmm-formplugin"));
            return;
        }
        DynamicObject contEntity = (DynamicObject) this.getModel().getValue("contentity");
        if (null == contEntity) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择合同单据。", "TemplatePlugin_1",
                    "occ-ocfcmm-formplugin"));
            return;
        }
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("templateID", pkID);

        // The page id is url-encoded twice; TemplateEdit decodes it once and uses it to read this
        // page's live template data.
        String templatePageID = FcmmCommonUtils.urlEncode(FcmmCommonUtils.urlEncode(this.getView().getPageId(), "utf-8"),
                "utf-8");
        customParams.put("templatePageID", templatePageID);
        // The built URL opens the ocfcmm_templateedit form and passes the two ids as its custom
        // parameters.
        final WebOfficeBrowserParam webOfficeBrowserParam = new WebOfficeBrowserParam("ocfcmm_templateedit");
        webOfficeBrowserParam.setParams(customParams);
        this.getView().openUrl(WebOfficeBrowserHelper.buildUrl(webOfficeBrowserParam));
    }
}
