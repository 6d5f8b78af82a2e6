// Stand-in of the platform: an entity (main entity or entry) with its display name.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;

public class EntityType extends DynamicObjectType {
    private LocaleString displayName;

    public EntityType(String name, String displayName) {
        super(name);
        setDisplayName(displayName);
        addProperty(new FieldProp("id", "long", null));
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        if (displayName != null && !displayName.isEmpty()) {
            this.displayName = new LocaleString(displayName);
        }
    }
}
