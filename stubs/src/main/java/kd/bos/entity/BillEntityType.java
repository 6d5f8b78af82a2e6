// Stand-in of the platform: the type of a bill (every main entity here).
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name, String displayName) {
        super(name, displayName);
    }
}
