/*
 * Reads a main entity's metadata and returns its header fields that carry a non-empty display
 * name, mapped from field name to that name, in the order the entity lists its properties.
 */
package kd.occ.ocfcmm.business.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public final class MetaDataParseHelper {
    private MetaDataParseHelper() {
    }

    /**
     * 单据头上可见（有显示名称）的字段：标识 -> 显示名称，按元数据顺序，不含分录
     */
    public static Map<String, String> getHeadVisField(MainEntityType entityType) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (IDataEntityProperty prop : entityType.getProperties()) {
            LocaleString displayName = prop.getDisplayName();
            // Entry properties are skipped explicitly, and a field whose locale value is null or
            // empty is left out, so the map holds only fields a user can see by name.
            if (prop instanceof FieldProp && !(prop instanceof EntryProp) && displayName != null
                    && displayName.getLocaleValue() != null && !displayName.getLocaleValue().isEmpty()) {
                fields.put(prop.getName(), displayName.getLocaleValue());
            }
        }
        return fields;
    }
}
