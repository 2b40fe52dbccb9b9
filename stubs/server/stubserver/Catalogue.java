// The stand-in server's data: ringtones, apps, notifications and the language-to-country table, read from catalogue.json.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Catalogue {
    /** One ringtone; order is its position in the catalogue. */
    record Ringtone(int order, String id, String name, String path, String audio,
                    LocalDate added, long downloads, List<String> countries) {
    }

    final List<Ringtone> ringtones = new ArrayList<>();
    final List<Map<String, Object>> apps = new ArrayList<>();
    final List<Map<String, Object>> notifications = new ArrayList<>();
    final Map<String, String> countries = new LinkedHashMap<>();

    static Catalogue load(File file) throws IOException {
        String text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        Map<String, Object> root;
        try {
            root = asMap(Json.parse(text));
        } catch (IllegalArgumentException ex) {
            throw new IOException(file + ": " + ex.getMessage(), ex);
        }
        Catalogue c = new Catalogue();
        Set<String> ids = new HashSet<>();
        Set<String> paths = new HashSet<>();
        for (Object o : asList(root.get("ringtones"))) {
            Map<String, Object> m = asMap(o);
            String id = str(m, "id");
            String path = str(m, "path");
            if (id.isEmpty() || path.isEmpty() || !ids.add(id) || !paths.add(path)) {
                throw new IOException(file + ": ringtone without a unique id and path: " + m);
            }
            String audio = str(m, "audio");
            if (audio.isEmpty()) {
                audio = path.substring(path.lastIndexOf('/') + 1);
            }
            LocalDate added = m.containsKey("added") ? LocalDate.parse(str(m, "added")) : LocalDate.EPOCH;
            long downloads = m.get("downloads") instanceof Number n ? n.longValue() : 0;
            List<String> countries = new ArrayList<>();
            for (Object cc : asList(m.get("countries"))) {
                countries.add(String.valueOf(cc).toUpperCase());
            }
            c.ringtones.add(new Ringtone(c.ringtones.size(), id, str(m, "name"), path, audio,
                    added, downloads, countries));
        }
        for (Object o : asList(root.get("apps"))) {
            Map<String, Object> m = asMap(o);
            c.apps.add(pick(m, "id", "name", "packageName"));
        }
        for (Object o : asList(root.get("notifications"))) {
            Map<String, Object> m = asMap(o);
            c.notifications.add(pick(m, "id", "title", "message", "keyword", "app"));
        }
        for (Map.Entry<String, Object> e : asMap(root.get("countries")).entrySet()) {
            c.countries.put(e.getKey().toLowerCase(), String.valueOf(e.getValue()).toUpperCase());
        }
        return c;
    }

    Ringtone byId(String id) {
        for (Ringtone r : ringtones) {
            if (r.id().equals(id)) return r;
        }
        return null;
    }

    Ringtone byPath(String path) {
        for (Ringtone r : ringtones) {
            if (r.path().equals(path)) return r;
        }
        return null;
    }

    // Copies the given keys as strings, "" when missing.
    private static Map<String, Object> pick(Map<String, Object> m, String... keys) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : keys) {
            out.put(k, str(m, k));
        }
        return out;
    }

    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : Map.of();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> asList(Object o) {
        return o instanceof List ? (List<Object>) o : List.of();
    }
}
