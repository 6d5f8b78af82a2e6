// Stand-in of the platform: a data entity holding its values by property name (case-insensitive).
// A reference property keeps the referenced pk and loads the referenced object from the store when read;
// `x_id` reads and writes that pk.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.host.Store;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, Object> refIds = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        values.put("id", 0L);
        for (IDataEntityProperty prop : type.getProperties()) {
            String key = prop.getName().toLowerCase(Locale.ROOT);
            if (prop instanceof EntryProp) {
                values.put(key, new DynamicObjectCollection(((EntryProp) prop).getItemType(), this));
            } else if (prop instanceof FieldProp) {
                values.put(key, ((FieldProp) prop).getDefaultValue());
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        Object pk = values.get("id");
        return pk instanceof Number ? Long.valueOf(((Number) pk).longValue()) : pk;
    }

    public boolean containsProperty(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        return values.containsKey(key) || refIds.containsKey(key);
    }

    public Object get(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        BasedataProp ref = refOf(key);
        if (ref != null) {
            Object value = values.get(key);
            Object pk = refIds.get(key);
            if (value == null && pk != null && !isEmptyPk(pk)) {
                value = Store.load(ref.getBaseEntityId(), pk);
                values.put(key, value);
            }
            return value;
        }
        if (!values.containsKey(key) && key.endsWith("_id")) {
            String refKey = key.substring(0, key.length() - 3);
            if (refOf(refKey) != null) {
                Object pk = refIds.get(refKey);
                return pk == null ? Long.valueOf(0L) : pk;
            }
        }
        return values.get(key);
    }

    public void set(String name, Object value) {
        String key = name.toLowerCase(Locale.ROOT);
        if (!type.getProperties().isEmpty() && type.getProperty(key) == null && key.endsWith("_id")
                && refOf(key.substring(0, key.length() - 3)) != null) {
            String refKey = key.substring(0, key.length() - 3);
            values.remove(refKey);
            refIds.put(refKey, value instanceof Number ? Long.valueOf(((Number) value).longValue()) : value);
            return;
        }
        IDataEntityProperty prop = type.getProperty(key);
        if (prop instanceof BasedataProp) {
            if (value instanceof DynamicObject) {
                values.put(key, value);
                refIds.put(key, ((DynamicObject) value).getPkValue());
            } else {
                values.remove(key);
                refIds.put(key, value instanceof Number ? Long.valueOf(((Number) value).longValue()) : value);
            }
            return;
        }
        values.put(key, prop instanceof FieldProp && !(prop instanceof EntryProp) ? ((FieldProp) prop).convert(value) : value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null || v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(v.toString());
    }

    /** A copy for the store: references keep only their pk, entry rows are copied. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(e.getKey());
                if (rows == null) {
                    rows = new DynamicObjectCollection(((DynamicObjectCollection) e.getValue()).getDynamicObjectType(), copy);
                    copy.values.put(e.getKey(), rows);
                }
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    rows.add(row.copy());
                }
            } else if (refOf(e.getKey()) == null) {
                copy.values.put(e.getKey(), e.getValue());
            }
        }
        for (Map.Entry<String, Object> e : refIds.entrySet()) {
            Object pk = e.getValue();
            Object obj = values.get(e.getKey());
            if (obj instanceof DynamicObject && isEmptyPk(pk)) {
                // a reference to an object that is not saved yet stays as it is
                copy.values.put(e.getKey(), obj);
            }
            copy.refIds.put(e.getKey(), pk);
        }
        return copy;
    }

    private BasedataProp refOf(String key) {
        IDataEntityProperty prop = type.getProperty(key);
        return prop instanceof BasedataProp ? (BasedataProp) prop : null;
    }

    private static boolean isEmptyPk(Object pk) {
        return pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L) || pk.toString().isEmpty();
    }

    @Override
    public String toString() {
        Map<String, Object> shown = new HashMap<>(values);
        refIds.forEach((k, v) -> shown.put(k, values.get(k) instanceof DynamicObject ? values.get(k) : v));
        return type.getName() + shown;
    }
}
