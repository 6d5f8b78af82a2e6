// Stand-in of the platform: a main entity, its entries and the non-field controls of its form.
package kd.bos.entity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class MainEntityType extends EntityType {
    private final Map<String, EntityType> entities = new LinkedHashMap<>();
    private final Map<String, String> controls = new HashMap<>();

    public MainEntityType(String name, String displayName) {
        super(name, displayName);
        entities.put(name, this);
    }

    public Map<String, EntityType> getAllEntities() {
        return entities;
    }

    /** Control key to control type (weboffice, attachment, approvalrecord, toolbar, button, panel). */
    public Map<String, String> getControls() {
        return controls;
    }

    public void addControl(String key, String type) {
        controls.put(key.toLowerCase(Locale.ROOT), type);
    }
}
