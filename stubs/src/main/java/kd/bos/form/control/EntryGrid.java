// Stand-in of the platform: the grid of an entry.
package kd.bos.form.control;

import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.host.FormView;

public class EntryGrid extends Control {
    public EntryGrid(String key, FormView view) {
        super(key, view);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        addListener("hyperlink", listener);
    }
}
