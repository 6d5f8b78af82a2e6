// Stand-in of the platform: the browser's office editor. It holds the open document's bookmarks (key to text);
// save writes them ("key<TAB>text" lines) to a temporary file and raises the upload event with the control's key;
// open reads a stored document back.
package kd.bos.form.control;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.model.WebOfficeFileType;
import kd.bos.form.control.model.WebOfficeMark;
import kd.bos.host.FormView;
import kd.bos.servicehelper.AttachmentServiceHelper;

public class WebOffice extends Control {
    private final Map<String, String> bookmarks = new LinkedHashMap<>();
    private String openedUrl;
    private String locatedMark;

    public WebOffice(String key, FormView view) {
        super(key, view);
    }

    public void addUploadListener(UploadListener listener) {
        addListener("upload", listener);
    }

    public void addDataListener(WebOfficeDataListener listener) {
        addListener("data", listener);
    }

    public void openNew(WebOfficeFileType type) {
        bookmarks.clear();
        openedUrl = null;
    }

    /** Opens a stored document by its full attachment URL (its "path" parameter names the stored file). */
    public void open(String url) {
        bookmarks.clear();
        openedUrl = url;
        String path = url.substring(url.indexOf("path=") + 5);
        byte[] content = AttachmentServiceHelper.read(URLDecoder.decode(path, StandardCharsets.UTF_8));
        if (content != null) {
            for (String line : new String(content, StandardCharsets.UTF_8).split("\n")) {
                String[] mark = line.split("\t", 2);
                if (mark.length == 2) {
                    bookmarks.put(mark[0], mark[1]);
                }
            }
        }
    }

    public void addMarks(WebOfficeMark... marks) {
        for (WebOfficeMark mark : marks) {
            bookmarks.put(mark.getKey(), mark.getValue());
        }
    }

    public void deleteMarks(List<String> keys) {
        keys.forEach(bookmarks::remove);
    }

    public void locateMark(String markKey) {
        locatedMark = markKey;
    }

    /**
     * Answers at once, firing onGetAllBookmarks before this returns; the platform's control only
     * sends the request to the browser editor, whose answer comes in a later event.
     */
    public void getAllBookmarks(String id) {
        WebOfficeBookmarkEvent event = new WebOfficeBookmarkEvent(this, id, new ArrayList<>(bookmarks.keySet()));
        view.fireTo(getListeners("data"), WebOfficeDataListener.class, l -> l.onGetAllBookmarks(event));
    }

    /**
     * Writes the bookmarks as text lines to a local temporary file and fires afterUpload before
     * returning; on the platform the browser editor saves the document itself.
     */
    public void save(String fileName) {
        try {
            Path temp = Files.createTempFile("weboffice", ".tmp");
            StringBuilder doc = new StringBuilder();
            bookmarks.forEach((k, v) -> doc.append(k).append('\t').append(v).append('\n'));
            Files.writeString(temp, doc);
            Map<String, Object> file = new LinkedHashMap<>();
            file.put("url", temp.toString());
            file.put("name", fileName);
            UploadEvent event = new UploadEvent(this, new Object[]{file}, key);
            view.fireTo(getListeners("upload"), UploadListener.class, l -> l.afterUpload(event));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Map<String, String> getBookmarks() {
        return bookmarks;
    }

    public String getOpenedUrl() {
        return openedUrl;
    }

    public String getLocatedMark() {
        return locatedMark;
    }
}
