/*
 * Supplies the file suffix for template documents, a constant that includes the leading dot.
 */
package kd.occ.ocfcmm.business.helper;

public final class TemplateHelper {
    private TemplateHelper() {
    }

    /**
     * 合同模板文档（Word）的文件后缀
     */
    public static String getDocFileSuffix() {
        return ".docx";
    }
}
