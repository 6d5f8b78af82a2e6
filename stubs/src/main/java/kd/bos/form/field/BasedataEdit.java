// Stand-in of the platform: the editor of a reference field, which opens its F7 list.
package kd.bos.form.field;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.host.FormView;

public class BasedataEdit extends FieldEdit {
    public BasedataEdit(String key, FormView view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        addListener("f7", listener);
    }

    /** Opens the F7 list of this field (on the entry's current row). */
    public void click() {
        view.openF7(key, -1);
    }
}
