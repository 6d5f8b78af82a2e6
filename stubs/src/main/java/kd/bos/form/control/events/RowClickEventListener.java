// Stand-in of the platform: listens to grid row clicks (no plug-in here uses its events).
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
