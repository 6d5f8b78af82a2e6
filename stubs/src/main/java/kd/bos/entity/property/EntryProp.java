// Stand-in of the platform: an entry (rows of a sub-entity) of an entity.
package kd.bos.entity.property;

import kd.bos.entity.EntityType;

public class EntryProp extends FieldProp {
    private final EntityType itemType;

    public EntryProp(String name, EntityType itemType, String displayName) {
        super(name, "entry", displayName);
        this.itemType = itemType;
    }

    public EntityType getItemType() {
        return itemType;
    }
}
