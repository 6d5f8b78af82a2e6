// Stand-in of the platform: the grid of a bill list, with its focused row.
package kd.bos.list;

import kd.bos.form.control.Control;
import kd.bos.host.FormView;

/**
 * The focused row's pk is fixed when this stub is built, whereas the platform's bill list reports
 * whichever row currently has focus.
 */
public class BillList extends Control {
    private final Object focusRowPkId;

    public BillList(String key, FormView view, Object focusRowPkId) {
        super(key, view);
        this.focusRowPkId = focusRowPkId;
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }
}
