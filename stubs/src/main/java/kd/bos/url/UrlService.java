// Stand-in of the platform: URLs of the file service.
package kd.bos.url;

import kd.bos.context.RequestContext;

public class UrlService {
    public static String getAttachmentFullUrl(String path) {
        return RequestContext.get().getClientFullContextPath() + "/attachment/download.do?path=" + path;
    }
}
