// Stand-in of the platform: buttons of a message box.
package kd.bos.form;

public enum MessageBoxOptions {
    YesNo
}
