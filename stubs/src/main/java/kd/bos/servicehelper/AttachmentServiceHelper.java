// Stand-in of the platform's file service: temporary files (paths on this machine) are moved into an
// in-memory file store under a URL; attachments uploaded to a bill's panel are registered per bill.
package kd.bos.servicehelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttachmentServiceHelper {
    private static final Map<String, byte[]> FILES = new HashMap<>();
    private static final Map<String, List<Map<String, Object>>> ATTACHMENTS = new HashMap<>();

    /** Moves a temporary file into the file store; returns its URL, or null when the file cannot be read. */
    public static synchronized String saveTempToFileService(String tempUrl, String appId, String formId, Object pkOrCategory,
                                                            String fileName, boolean isTemp, boolean isEncrypt) {
        // isTemp and isEncrypt are ignored in this stub, so the content is stored exactly as read,
        // unlike the platform, which encrypts a file saved with isEncrypt.
        try {
            Path temp = Path.of(tempUrl);
            byte[] content = Files.readAllBytes(temp);
            Files.delete(temp);
            String url = "/" + String.join("/", appId, formId, String.valueOf(pkOrCategory), fileName);
            FILES.put(url, content);
            return url;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Registers files (maps with "name" and "url") as attachments of a bill's panel. */
    public static synchronized void upload(String formId, Object pk, String attachKey, List<Map<String, Object>> files) {
        ATTACHMENTS.computeIfAbsent(formId + "/" + pk + "/" + attachKey, k -> new ArrayList<>()).addAll(files);
    }

    public static synchronized List<Map<String, Object>> getAttachments(String formId, Object pk, String attachKey) {
        return ATTACHMENTS.getOrDefault(formId + "/" + pk + "/" + attachKey, List.of());
    }

    public static synchronized byte[] read(String url) {
        return FILES.get(url);
    }

    public static synchronized void reset() {
        FILES.clear();
        ATTACHMENTS.clear();
    }
}
