// Stand-in of the platform: the editor of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.host.FormView;

public class FieldEdit extends Control {
    public FieldEdit(String key, FormView view) {
        super(key, view);
    }

    /**
     * The flag is only stored in the view's map; the platform also marks the field as required on
     * the page.
     */
    public void setMustInput(boolean mustInput) {
        view.getMustInput().put(key, mustInput);
    }
}
