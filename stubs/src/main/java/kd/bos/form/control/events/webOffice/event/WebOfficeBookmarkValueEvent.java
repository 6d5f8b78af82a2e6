// Stand-in of the platform: an office editor event that no plug-in here reads.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeBookmarkValueEvent extends EventObject {
    public WebOfficeBookmarkValueEvent(Object source) {
        super(source);
    }
}
