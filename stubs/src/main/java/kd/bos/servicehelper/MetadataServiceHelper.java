// Stand-in of the platform: reads the forms' metadata from the resource files metadata/*.meta.
// Line format: "entity <name> [display]", "<field> <kind> [ref entity] [org function] [=default] [display]",
// fields of an entry indented by two spaces under the entry's line, "control <key> <type>".
// An entity named in several files is merged.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;

public class MetadataServiceHelper {
    private static Map<String, MainEntityType> types;

    public static synchronized MainEntityType getDataEntityType(String name) {
        if (types == null) {
            types = new HashMap<>();
            for (String text : readFiles()) {
                parse(text);
            }
        }
        MainEntityType type = types.get(name);
        if (type == null) {
            throw new IllegalArgumentException("no metadata for entity " + name);
        }
        return type;
    }

    private static List<String> readFiles() {
        List<String> texts = new ArrayList<>();
        try {
            for (URL url : Collections.list(MetadataServiceHelper.class.getClassLoader().getResources("metadata"))) {
                if ("jar".equals(url.getProtocol())) {
                    try (var jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                        for (var entry : Collections.list(jar.entries())) {
                            if (entry.getName().startsWith("metadata/") && entry.getName().endsWith(".meta")) {
                                try (InputStream in = jar.getInputStream(entry)) {
                                    texts.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                                }
                            }
                        }
                    }
                } else {
                    try (var files = Files.list(Path.of(url.toURI()))) {
                        for (Path file : files.filter(f -> f.toString().endsWith(".meta")).sorted().toList()) {
                            texts.add(Files.readString(file));
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("cannot read metadata", e);
        }
        return texts;
    }

    private static void parse(String text) {
        MainEntityType main = null;
        EntityType entry = null;
        for (String line : text.split("\n")) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            String[] t = trimmed.split("\\s+");
            if ("entity".equals(t[0])) {
                String display = join(t, 2);
                main = types.computeIfAbsent(t[1], n -> new BillEntityType(n, display));
                main.setDisplayName(display);
                entry = null;
            } else if ("control".equals(t[0])) {
                main.addControl(t[1], t[2]);
            } else if (line.startsWith("  ") && entry != null) {
                add(entry, field(t));
            } else if ("entry".equals(t[1])) {
                String display = join(t, 2);
                EntityType rows = main.getAllEntities().computeIfAbsent(t[0], n -> new EntityType(n, display));
                rows.setDisplayName(display);
                add(main, new EntryProp(t[0], rows, display));
                entry = rows;
            } else {
                add(main, field(t));
                entry = null;
            }
        }
    }

    /** A field declared again without a display name keeps the earlier declaration that has one (files merge in any order). */
    private static void add(EntityType type, FieldProp prop) {
        IDataEntityProperty old = type.getProperty(prop.getName());
        if (prop.getDisplayName() == null && old != null && old.getDisplayName() != null) {
            return;
        }
        type.addProperty(prop);
    }

    private static FieldProp field(String[] t) {
        switch (t[1]) {
            case "ref":
                return new BasedataProp(t[0], "ref", t[2], join(t, 3));
            case "org":
                return new OrgProp(t[0], t[2], t[3], join(t, 4));
            case "text":
                boolean hasDefault = t.length > 2 && t[2].startsWith("=");
                return new TextProp(t[0], join(t, hasDefault ? 3 : 2), hasDefault ? t[2].substring(1) : null);
            default:
                return new FieldProp(t[0], t[1], join(t, 2));
        }
    }

    private static String join(String[] t, int from) {
        return from >= t.length ? null : String.join(" ", Arrays.copyOfRange(t, from, t.length));
    }
}
