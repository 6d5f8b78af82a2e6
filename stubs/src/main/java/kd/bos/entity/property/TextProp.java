// Stand-in of the platform: a text field with its default text.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    private final String defValue;

    public TextProp(String name, String displayName, String defValue) {
        super(name, "text", displayName);
        this.defValue = defValue;
    }

    public Object getDefValue() {
        return defValue;
    }

    /** A new data entity (or entry row) starts with the default text. */
    @Override
    public Object getDefaultValue() {
        return defValue;
    }
}
