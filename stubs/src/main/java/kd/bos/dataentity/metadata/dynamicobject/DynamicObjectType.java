// Stand-in of the platform: the type of a data entity, its properties by name (case-insensitive).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {
    private final String name;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public IDataEntityProperty getProperty(String propName) {
        return propName == null ? null : properties.get(propName.toLowerCase(Locale.ROOT));
    }

    public List<IDataEntityProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }

    public void addProperty(IDataEntityProperty prop) {
        properties.put(prop.getName().toLowerCase(Locale.ROOT), prop);
    }

    @Override
    public String toString() {
        return name;
    }
}
