// Stand-in for the ringtone app's servers (configuration, default lists, country lookup, ringtone REST API,
// notifications, audio storage, origin storage), which can't be had here.
// Used by the tests and the launcher through the system property ringtone.host.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

public class RingtoneServer {
    public static final String DATA_DIR = "stubs/server/data";
    public static final String RECORDS_DIR = "target/stub-server";

    private static final String JSON = "application/json; charset=utf-8";
    private static final String TEXT = "text/plain; charset=utf-8";
    private static final int TOP_SIZE = 20;
    private static final int TRENDS_SIZE = 10;

    private final File dataDir;
    private final File recordsDir;
    private Catalogue catalogue;
    private HttpServer server;
    private ExecutorService executor;
    private String base;

    // Live state, guarded by this.
    private final Map<String, Long> downloads = new HashMap<>();
    private final Map<String, long[]> keywords = new HashMap<>(); // keyword -> {count, last search number}
    private long searches;

    public RingtoneServer(File dataDir, File recordsDir) {
        this.dataDir = dataDir;
        this.recordsDir = recordsDir;
        recordsDir.mkdirs();
    }

    public String start() throws IOException {
        return start(0);
    }

    private synchronized String start(int port) throws IOException {
        catalogue = Catalogue.load(new File(dataDir, "catalogue.json"));
        for (Catalogue.Ringtone r : catalogue.ringtones) {
            downloads.put(r.id(), r.downloads());
        }
        InetAddress host = InetAddress.getByName("127.0.0.2");
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        executor = Executors.newFixedThreadPool(4, task -> {
            Thread t = new Thread(task, "ringtone-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.2:" + server.getAddress().getPort();
        return base;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        RingtoneServer s = new RingtoneServer(new File(DATA_DIR), new File(RECORDS_DIR));
        System.out.println("Ringtone stand-in server at " + s.start(port));
        System.out.println("Records in " + new File(RECORDS_DIR).getAbsolutePath());
        Thread.currentThread().join();
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = params(ex);
            int rest = path.indexOf("/rest/");
            int storage = path.indexOf("/ringstorage/");
            if (path.equals("/configs/app_data.json")) {
                sendJson(ex, config());
            } else if (path.equals("/default/app_data.json")) {
                sendJson(ex, defaults(q));
            } else if (path.equals("/country")) {
                String lang = q.getOrDefault("lang", "").toLowerCase(Locale.ROOT).split("[_-]")[0];
                send(ex, 200, TEXT, catalogue.countries.getOrDefault(lang, "US").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/originstorage/get-storage.php")) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("lang", q.getOrDefault("lang", ""));
                m.put("folderSupport", "");
                m.put("storageOrigin", base + "/origin/ringstorage/");
                m.put("storageNCVN", "");
                sendJson(ex, m);
            } else if (path.equals("/ringstorage/check.txt") || path.equals("/ringtonegz/check.txt")) {
                send(ex, 200, TEXT, "ok".getBytes(StandardCharsets.UTF_8));
            } else if (rest > 0) {
                Object answer = rest(path.substring(rest + "/rest/".length()), q);
                if (answer == null) {
                    notFound(ex);
                } else {
                    sendJson(ex, answer);
                }
            } else if (storage >= 0) {
                audio(ex, path.substring(storage + "/ringstorage/".length()));
            } else {
                notFound(ex);
            }
        } catch (RuntimeException e) {
            send(ex, 500, TEXT, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // Query parameters, decoded.
    private static Map<String, String> params(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), q);
        return q;
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException bad) {
                into.putIfAbsent(k, v); // malformed escape: keep it raw
            }
        }
    }

    // ---- configuration, default lists ----

    private Map<String, Object> config() {
        long lastUpdate = catalogue.ringtones.stream()
                .mapToLong(r -> r.added().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
                .max().orElse(0);
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("server", base + "/minringtone/rest/");
        c.put("storage", base + "/");
        c.put("serverNtf", base + "/notification/rest/");
        c.put("urlDefaultInfo", base + "/default/app_data.json");
        c.put("countryCodeURL", base + "/country");
        c.put("originStoragePattern", base + "/originstorage/get-storage.php?lang=%s&appid=stub");
        c.put("checkStorage", "OT:" + base);
        c.put("checkServer", "OT:" + base);
        c.put("activeServer", true);
        c.put("isCoordinator", true);
        c.put("lastUpdate", lastUpdate);
        c.put("awaitSend", 60);
        c.put("maxListen", 5);
        c.put("supportInter", true);
        c.put("interUnitId", "stub-interstitial");
        c.put("waitingShowInter", 0);
        c.put("typeAds", "random");
        c.put("supportOpenWeb", "");
        c.put("ifbCountries", "");
        c.put("delayCountries", "");
        c.put("urlStorageFailed", "");
        c.put("supportS3Default", false);
        return Map.of("commonInfo", c);
    }

    private Map<String, Object> defaults(Map<String, String> q) {
        String page = q.getOrDefault("page", "").isEmpty() ? "1" : q.get("page");
        String country = q.getOrDefault("country", "").trim().toUpperCase(Locale.ROOT);
        List<Object> entries = new ArrayList<>();
        if (!country.isEmpty() && !country.equals("OT")) {
            List<Catalogue.Ringtone> local = filter(r -> r.countries().contains(country));
            entries.add(defaultEntry(country, page, local));
        }
        entries.add(defaultEntry("ot", page, catalogue.ringtones));
        return Map.of("ServerInfo", entries);
    }

    private static Map<String, Object> defaultEntry(String country, String page, List<Catalogue.Ringtone> list) {
        List<Object> items = new ArrayList<>();
        for (Catalogue.Ringtone r : list) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", r.id());
            m.put("name", r.name());
            m.put("path", r.path());
            items.add(m);
        }
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("country", country);
        e.put("pageId", page);
        e.put("ringtones", items);
        return e;
    }

    // ---- REST API ----

    // Answers one REST endpoint, or null for an unknown one.
    private Object rest(String endpoint, Map<String, String> q) {
        int offset = intParam(q, "offset", 0);
        int limit = intParam(q, "limit", Integer.MAX_VALUE);
        String key = q.getOrDefault("q", "").trim();
        if (endpoint.startsWith("download/")) {
            return download(endpoint.substring("download/".length())) ? data(List.of()) : null;
        }
        switch (endpoint) {
            case "ringtones":
                countKeyword(key);
                return items(page(filter(r -> matches(r.name(), key)), offset, limit));
            case "suggestion":
                return items(page(suggest(key), offset, limit));
            case "statistic":
                return data("keyword".equals(q.get("type")) ? trends() : List.of());
            case "ringtopnew": {
                List<Catalogue.Ringtone> list = new ArrayList<>(catalogue.ringtones);
                list.sort(Comparator.comparing(Catalogue.Ringtone::added).reversed());
                return items(page(top(list), offset, limit));
            }
            case "ringtopdown":
                return items(page(top(byDownloads()), offset, limit));
            case "apps":
                return data(catalogue.apps);
            case "clickadvertis":
                record("clicks.txt", q.getOrDefault("advid", ""));
                return data(List.of());
            case "feedback":
                record("feedback.txt", q.getOrDefault("content", ""));
                return data(List.of());
            case "requirering":
                record("requests.txt", String.join("|", q.getOrDefault("type", ""), q.getOrDefault("title", ""),
                        q.getOrDefault("singer", ""), q.getOrDefault("email", "")));
                return data(List.of());
            case "notifies":
                return data(notifies(q.getOrDefault("sentid", "")));
            default:
                return null;
        }
    }

    // Name contains the key, or every word of the key (case-insensitive).
    private static boolean matches(String name, String key) {
        String n = name.toLowerCase(Locale.ROOT);
        String k = key.toLowerCase(Locale.ROOT);
        if (n.contains(k)) return true;
        for (String word : k.split("\\s+")) {
            if (!word.isEmpty() && !n.contains(word)) return false;
        }
        return true;
    }

    // Names containing the key, those starting with it first.
    private List<Catalogue.Ringtone> suggest(String key) {
        if (key.isEmpty()) return List.of();
        String k = key.toLowerCase(Locale.ROOT);
        List<Catalogue.Ringtone> list = filter(r -> r.name().toLowerCase(Locale.ROOT).contains(k));
        list.sort(Comparator.comparing((Catalogue.Ringtone r) -> !r.name().toLowerCase(Locale.ROOT).startsWith(k))
                .thenComparing(Catalogue.Ringtone::order));
        return list;
    }

    private synchronized List<Catalogue.Ringtone> byDownloads() {
        List<Catalogue.Ringtone> list = new ArrayList<>(catalogue.ringtones);
        list.sort(Comparator.comparing((Catalogue.Ringtone r) -> -downloads.get(r.id()))
                .thenComparing(Catalogue.Ringtone::order));
        return list;
    }

    private synchronized boolean download(String id) {
        if (!downloads.containsKey(id)) return false;
        downloads.merge(id, 1L, Long::sum);
        return true;
    }

    private synchronized void countKeyword(String key) {
        String k = key.trim().toLowerCase(Locale.ROOT);
        if (k.isEmpty()) return;
        long[] stat = keywords.computeIfAbsent(k, x -> new long[2]);
        stat[0]++;
        stat[1] = ++searches;
    }

    // Searched words by count, then most recent; one item joining at most ten of them.
    private synchronized List<Object> trends() {
        if (keywords.isEmpty()) return List.of();
        List<Map.Entry<String, long[]>> list = new ArrayList<>(keywords.entrySet());
        list.sort((a, b) -> a.getValue()[0] != b.getValue()[0]
                ? Long.compare(b.getValue()[0], a.getValue()[0])
                : Long.compare(b.getValue()[1], a.getValue()[1]));
        List<String> words = new ArrayList<>();
        for (Map.Entry<String, long[]> e : list.subList(0, Math.min(TRENDS_SIZE, list.size()))) {
            words.add(e.getKey());
        }
        return List.of(Map.of("keyword", String.join(",", words)));
    }

    private List<Object> notifies(String sentid) {
        Set<String> sent = new HashSet<>(Arrays.asList(sentid.split("\\s*,\\s*")));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> n : catalogue.notifications) {
            if (!sent.contains(String.valueOf(n.get("id")))) out.add(n);
        }
        return out;
    }

    // Appends one line to a record file, at once.
    private synchronized void record(String file, String line) {
        Path p = new File(recordsDir, file).toPath();
        try {
            recordsDir.mkdirs();
            Files.writeString(p, line.replaceAll("[\r\n]+", " ") + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.SYNC);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + p, e);
        }
    }

    // ---- storage ----

    // Serves only files that the catalogue lists, from dataDir/audio.
    private void audio(HttpExchange ex, String path) throws IOException {
        Catalogue.Ringtone r = catalogue.byPath(path);
        Path dir = new File(dataDir, "audio").toPath().toAbsolutePath().normalize();
        Path file = r == null ? null : dir.resolve(r.audio()).normalize();
        if (file == null || !file.startsWith(dir) || !Files.isRegularFile(file)) {
            notFound(ex);
            return;
        }
        send(ex, 200, "audio/mpeg", Files.readAllBytes(file));
    }

    // ---- helpers ----

    private List<Catalogue.Ringtone> filter(Predicate<Catalogue.Ringtone> p) {
        List<Catalogue.Ringtone> out = new ArrayList<>();
        for (Catalogue.Ringtone r : catalogue.ringtones) {
            if (p.test(r)) out.add(r);
        }
        return out;
    }

    private static List<Catalogue.Ringtone> top(List<Catalogue.Ringtone> list) {
        return list.subList(0, Math.min(TOP_SIZE, list.size()));
    }

    private static List<Catalogue.Ringtone> page(List<Catalogue.Ringtone> list, int offset, int limit) {
        int from = Math.min(offset, list.size());
        int to = (int) Math.min((long) from + limit, list.size());
        return list.subList(from, to);
    }

    private static int intParam(Map<String, String> q, String name, int def) {
        try {
            return Math.max(0, Integer.parseInt(q.getOrDefault(name, "").trim()));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    // The REST form of ringtones: id, name and relative audio path as "url".
    private static Map<String, Object> items(List<Catalogue.Ringtone> list) {
        List<Object> out = new ArrayList<>();
        for (Catalogue.Ringtone r : list) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", r.id());
            m.put("name", r.name());
            m.put("url", r.path());
            out.add(m);
        }
        return data(out);
    }

    private static Map<String, Object> data(List<?> list) {
        return Map.of("data", list);
    }

    private static void sendJson(HttpExchange ex, Object body) throws IOException {
        send(ex, 200, JSON, Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, TEXT, "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
