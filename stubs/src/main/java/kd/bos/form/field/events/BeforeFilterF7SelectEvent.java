// Stand-in of the platform: an F7 list of a list's filter panel about to open.
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeFilterF7SelectEvent extends EventObject {
    public BeforeFilterF7SelectEvent(Object source) {
        super(source);
    }
}
