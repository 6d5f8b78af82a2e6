// Stand-in of the platform: builds the browser URL of an office editor page (parameters as given).
package kd.bos.mvc.form.helper;

import java.util.stream.Collectors;

import kd.bos.context.RequestContext;

public class WebOfficeBrowserHelper {
    public static String buildUrl(WebOfficeBrowserParam param) {
        return RequestContext.get().getClientFullContextPath() + "/weboffice.html?formId=" + param.getFormId()
                + param.getParams().entrySet().stream().map(e -> "&" + e.getKey() + "=" + e.getValue()).collect(Collectors.joining());
    }
}
