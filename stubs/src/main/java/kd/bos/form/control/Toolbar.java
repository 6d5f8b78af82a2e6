// Stand-in of the platform: a toolbar.
package kd.bos.form.control;

import kd.bos.form.control.events.ItemClickListener;
import kd.bos.host.FormView;

public class Toolbar extends Control {
    public Toolbar(String key, FormView view) {
        super(key, view);
    }

    public void addItemClickListener(ItemClickListener listener) {
        addListener("itemclick", listener);
    }
}
