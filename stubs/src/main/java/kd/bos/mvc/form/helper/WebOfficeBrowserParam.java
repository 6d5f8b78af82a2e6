// Stand-in of the platform: the form and parameters of an office editor page opened in the browser.
package kd.bos.mvc.form.helper;

import java.util.LinkedHashMap;
import java.util.Map;

public class WebOfficeBrowserParam {
    private final String formId;
    private final Map<String, Object> params = new LinkedHashMap<>();

    public WebOfficeBrowserParam(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params.putAll(params);
    }
}
