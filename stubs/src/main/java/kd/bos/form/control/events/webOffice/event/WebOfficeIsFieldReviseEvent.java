// Stand-in of the platform: an office editor event that no plug-in here reads.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeIsFieldReviseEvent extends EventObject {
    public WebOfficeIsFieldReviseEvent(Object source) {
        super(source);
    }
}
