// Stand-in of the platform: an attachment panel.
package kd.bos.form.control;

import kd.bos.form.control.events.UploadListener;
import kd.bos.host.FormView;

public class AttachmentPanel extends Control {
    public AttachmentPanel(String key, FormView view) {
        super(key, view);
    }

    public void addUploadListener(UploadListener listener) {
        addListener("upload", listener);
    }
}
