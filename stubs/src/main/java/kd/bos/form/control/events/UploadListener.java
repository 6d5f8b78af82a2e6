// Stand-in of the platform: listens to uploads to a control.
package kd.bos.form.control.events;

public interface UploadListener {
    default void afterUpload(UploadEvent evt) {
    }
}
