// Stand-in of the platform: document types of the office editor.
package kd.bos.form.control.model;

public enum WebOfficeFileType {
    word
}
