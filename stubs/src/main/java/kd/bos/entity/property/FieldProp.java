// Stand-in of the platform: a field of an entity; its kind is text, mtext, decimal, int, long, bool or date
// (subclasses: reference, org, entry).
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private final LocaleString displayName;

    public FieldProp(String name, String kind, String displayName) {
        this.name = name;
        this.kind = kind;
        this.displayName = displayName == null || displayName.isEmpty() ? null : new LocaleString(displayName);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    /** The value of a new data entity. */
    public Object getDefaultValue() {
        switch (kind) {
            case "decimal":
                return BigDecimal.ZERO;
            case "bool":
                return Boolean.FALSE;
            case "int":
                return 0;
            case "long":
                return 0L;
            default:
                return null;
        }
    }

    /** Converts a value set on this field to its stored type; an emptied number or check box holds its default. */
    public Object convert(Object value) {
        if (value == null) {
            return "text".equals(kind) ? null : getDefaultValue();
        }
        switch (kind) {
            case "text":
                return value.toString();
            case "mtext":
                return value instanceof LocaleString ? value : new LocaleString(value.toString());
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case "int":
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
            case "bool":
                return value instanceof Boolean ? value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
            default:
                return value;
        }
    }
}
