// Stand-in of the platform: the bookmarks of the open document, answering a request id.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;
import java.util.List;

public class WebOfficeBookmarkEvent extends EventObject {
    private final String id;
    private final List<String> bookmarks;

    public WebOfficeBookmarkEvent(Object source, String id, List<String> bookmarks) {
        super(source);
        this.id = id;
        this.bookmarks = bookmarks;
    }

    public String getId() {
        return id;
    }

    public List<String> getBookmarks() {
        return bookmarks;
    }
}
