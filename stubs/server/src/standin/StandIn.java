// Stand-in backend for local runs and tests (not the real service): REST on the JDK's HttpsServer, chat on netty-socketio, data from seed.json kept in memory.
package standin;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import javax.net.ssl.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.*;
import java.util.stream.*;

/**
 * Usage: java standin.StandIn keystore.p12 password [seed.json]. REST listens on
 * 127.0.0.1:443 and routes by Host header; socket.io listens on 127.0.0.2:443 (see the hosts file).
 * -Dstandin.rest, -Dstandin.socket and -Dstandin.port change the addresses.
 */
public class StandIn {
    static final Gson G = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    static final Object LOCK = new Object();
    static final AtomicLong SEQ = new AtomicLong(1000);
    static JsonObject seed;
    static ZoneId zone;
    static final List<Route> routes = new ArrayList<>();
    /** What clients posted, by kind: devices, rings, reservations, orders, ... (GET /admin/records/{kind}). */
    static final Map<String, JsonArray> records = new LinkedHashMap<>();

    public static void main(String[] a) {
        try {
            String seedPath = a.length > 2 ? a[2] : "stubs/server/seed.json";
            seed = JsonParser.parseString(Files.readString(Path.of(seedPath))).getAsJsonObject();
            zone = ZoneId.of(seed.get("zone").getAsString());
            resolveDays(seed);
            Api.init();
            Market.init();
            byte[] p12 = Files.readAllBytes(Path.of(a[0]));
            int port = Integer.getInteger("standin.port", 443);
            HttpsServer rest = HttpsServer.create(new InetSocketAddress(System.getProperty("standin.rest", "127.0.0.1"), port), 0);
            rest.setHttpsConfigurator(new HttpsConfigurator(ssl(p12, a[1])));
            rest.createContext("/", StandIn::serve);
            rest.setExecutor(Executors.newCachedThreadPool());
            rest.start();
            Chat.start(p12, a[1], System.getProperty("standin.socket", "127.0.0.2"), port);
            System.out.println("STANDIN READY");
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    static SSLContext ssl(byte[] p12, String pass) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new ByteArrayInputStream(p12), pass.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass.toCharArray());
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(kmf.getKeyManagers(), null, null);
        return c;
    }

    // ---------------------------------------------------------------- routing

    interface H { Object handle(Req r) throws Exception; }

    record Route(String host, String method, Pattern path, H h) {}

    /** spec is "METHOD /path/{name}"; host is the Host header without the port. */
    static void on(String host, String spec, H h) {
        String[] s = spec.split(" ", 2);
        routes.add(new Route(host, s[0], Pattern.compile(s[1].replaceAll("\\{(\\w+)}", "(?<$1>[^/]+)")), h));
    }

    static class Http extends RuntimeException {
        final int code; final JsonElement body;
        Http(int code, JsonElement body) { super(code + " " + body); this.code = code; this.body = body; }
    }

    static Http error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return new Http(code, o);
    }

    record Resp(int status, String type, byte[] body) {}

    static void serve(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            Req r = new Req(ex);
            resp = dispatch(r);
        } catch (Http h) {
            resp = new Resp(h.code, "application/json; charset=utf-8", G.toJson(h.body).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            resp = new Resp(500, "application/json; charset=utf-8", "{\"error\":\"server error\"}".getBytes(StandardCharsets.UTF_8));
        }
        if (resp.status >= 400)
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI() + " -> " + resp.status);
        ex.getResponseHeaders().set("Content-Type", resp.type);
        boolean empty = resp.body.length == 0 || resp.status == 204;
        ex.sendResponseHeaders(resp.status, empty ? -1 : resp.body.length);
        try (OutputStream os = ex.getResponseBody()) { if (!empty) os.write(resp.body); }
    }

    static Resp dispatch(Req r) throws Exception {
        boolean pathFound = false;
        for (Route rt : routes) {
            if (!rt.host.equals(r.host)) continue;
            Matcher m = rt.path.matcher(r.path);
            if (!m.matches()) continue;
            pathFound = true;
            if (!rt.method.equals(r.method)) continue;
            r.m = m;
            Object out;
            synchronized (LOCK) { out = rt.h.handle(r); }
            if (out instanceof Resp x) return x;
            if (out == null) return new Resp(204, "text/plain", new byte[0]);
            if (out instanceof String s) return new Resp(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
            boolean created = out instanceof Created;
            JsonElement body = created ? ((Created) out).body : (JsonElement) out;
            if (CAMEL_HOSTS.contains(r.host)) body = camel(body);
            return new Resp(created ? 201 : 200, "application/json; charset=utf-8", G.toJson(body).getBytes(StandardCharsets.UTF_8));
        }
        throw error(pathFound ? 405 : 404, pathFound ? "method not allowed" : "not found: " + r.host + r.path);
    }

    record Created(JsonElement body) {}

    /** Hosts whose replies the app reads with plain Gson field names: their keys go out in camelCase. */
    static final Set<String> CAMEL_HOSTS = Set.of("news.sample-app.example", "restaurants.service.example", "kassa.service.example",
            "legal.service.example");
    static final Map<String, String> CAMEL_KEYS = Map.of("res_id", "resID", "reservation_id", "reservationID", "afisha_id", "afishaID",
            "total_count", "total_count", "per_page", "per_page");

    /** A copy with snake_case keys in camelCase (created_at to createdAt), but for the keys in CAMEL_KEYS. */
    static JsonElement camel(JsonElement e) {
        if (e instanceof JsonArray a) {
            JsonArray c = new JsonArray();
            a.forEach(x -> c.add(camel(x)));
            return c;
        }
        if (!(e instanceof JsonObject o)) return e;
        JsonObject c = new JsonObject();
        for (Map.Entry<String, JsonElement> kv : o.entrySet()) {
            String k = CAMEL_KEYS.getOrDefault(kv.getKey(), Pattern.compile("(?<=[a-z0-9])_([a-z0-9])").matcher(kv.getKey())
                    .replaceAll(m -> m.group(1).toUpperCase(Locale.ROOT)));
            c.add(k, camel(kv.getValue()));
        }
        return c;
    }

    // ---------------------------------------------------------------- requests

    record Part(String name, String filename, String type, byte[] data) {}

    static class Req {
        final String method, host, path;
        final Map<String, List<String>> q = new LinkedHashMap<>();
        final Headers headers;
        final byte[] body;
        JsonElement json;
        final List<Part> files = new ArrayList<>();
        Matcher m;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            path = ex.getRequestURI().getPath();
            headers = ex.getRequestHeaders();
            body = ex.getRequestBody().readAllBytes();
            parseForm(ex.getRequestURI().getRawQuery());
            String ct = Objects.toString(headers.getFirst("Content-Type"), "");
            if (ct.startsWith("application/x-www-form-urlencoded")) parseForm(new String(body, StandardCharsets.UTF_8));
            else if (ct.startsWith("multipart/form-data")) parseMultipart(ct.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"));
            else if (body.length > 0) {
                try { json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)); } catch (JsonParseException ignored) { }
            }
        }

        void parseForm(String s) {
            if (s == null || s.isEmpty()) return;
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
                String v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
                q.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
            }
        }

        void parseMultipart(String boundary) {
            byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, sep, 0);
            while (pos >= 0) {
                int start = pos + sep.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                int next = indexOf(body, sep, start);
                if (next < 0) break;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
                String name = find(head, "name=\"([^\"]*)\""), file = find(head, "filename=\"([^\"]*)\"");
                String type = find(head, "(?i)Content-Type:\\s*([^\\r\\n]+)");
                if (file != null) files.add(new Part(name, file, type == null ? "application/octet-stream" : type.trim(), data));
                else if (name != null) q.computeIfAbsent(name, x -> new ArrayList<>()).add(new String(data, StandardCharsets.UTF_8));
                pos = next;
            }
        }

        static String find(String s, String rx) {
            Matcher m = Pattern.compile(rx).matcher(s);
            return m.find() ? m.group(1) : null;
        }

        static int indexOf(byte[] a, byte[] b, int from) {
            outer:
            for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
                for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
                return i;
            }
            return -1;
        }

        /** A path variable. */
        String v(String name) { return URLDecoder.decode(m.group(name), StandardCharsets.UTF_8); }

        /** A parameter from the query, the form, multipart fields or the top level of a JSON body (or its "user" object). */
        String p(String name) {
            List<String> l = q.get(name);
            if (l != null && !l.isEmpty()) return l.get(0);
            if (json != null && json.isJsonObject()) {
                for (JsonObject o : new JsonObject[]{json.getAsJsonObject(), obj(json.getAsJsonObject(), "user")}) {
                    if (o != null && o.has(name) && !o.get(name).isJsonNull())
                        return o.get(name).isJsonPrimitive() ? o.get(name).getAsString() : o.get(name).toString();
                }
            }
            return null;
        }

        String p(String name, String def) { String s = p(name); return s == null || s.isEmpty() ? def : s; }

        int i(String name, int def) {
            try { return (int) Double.parseDouble(p(name, String.valueOf(def))); } catch (NumberFormatException e) { throw error(422, name + " must be a number"); }
        }

        /** A list parameter: name[] and name repeated, comma-separated values, or a JSON array. */
        List<String> list(String name) {
            List<String> out = new ArrayList<>();
            for (String k : new String[]{name + "[]", name})
                for (String v : q.getOrDefault(k, List.of())) for (String x : v.split(",")) if (!x.isBlank()) out.add(x.trim());
            if (out.isEmpty() && json != null && json.isJsonObject() && json.getAsJsonObject().get(name) instanceof JsonArray ja)
                for (JsonElement e : ja) out.add(e.getAsString());
            else if (out.isEmpty() && json != null && json.isJsonObject() && json.getAsJsonObject().get(name) instanceof JsonPrimitive jp)
                for (String x : jp.getAsString().split(",")) if (!x.isBlank()) out.add(x.trim());
            return out;
        }

        String header(String name) { return headers.getFirst(name); }

        String need(String name) {
            String s = p(name);
            if (s == null || s.isBlank()) throw error(422, name + " is required");
            return s;
        }
    }

    // ---------------------------------------------------------------- JSON and dates

    static JsonObject obj(JsonObject o, String k) { return o != null && o.get(k) instanceof JsonObject x ? x : null; }
    static JsonArray arr(JsonObject o, String k) { return o != null && o.get(k) instanceof JsonArray x ? x : new JsonArray(); }
    static String str(JsonObject o, String k) { return o == null || o.get(k) == null || o.get(k).isJsonNull() ? null : o.get(k).getAsString(); }
    static double num(JsonObject o, String k) { return o == null || o.get(k) == null || o.get(k).isJsonNull() ? 0 : o.get(k).getAsDouble(); }
    static long lng(JsonObject o, String k) { return (long) num(o, k); }

    static List<JsonObject> objs(JsonArray a) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : a) if (e.isJsonObject()) l.add(e.getAsJsonObject());
        return l;
    }

    static JsonArray toArray(Collection<? extends JsonElement> c) {
        JsonArray a = new JsonArray();
        c.forEach(a::add);
        return a;
    }

    static JsonArray strings(Collection<String> c) {
        JsonArray a = new JsonArray();
        c.forEach(a::add);
        return a;
    }

    /** A copy without the given keys. */
    static JsonObject without(JsonObject o, String... keys) {
        JsonObject c = o.deepCopy();
        for (String k : keys) c.remove(k);
        return c;
    }

    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], G.toJsonTree(kv[i + 1]));
        return o;
    }

    /** {"result": list-page, "total_count": n, "page": p, "per_page": per}; page 0 is taken as page 1. */
    static JsonObject page(List<? extends JsonElement> all, int page, int per) {
        int p = Math.max(1, page);
        List<? extends JsonElement> slice = all.stream().skip((long) (p - 1) * per).limit(per).collect(Collectors.toList());
        JsonObject o = new JsonObject();
        o.add("result", toArray(slice));
        o.addProperty("total_count", all.size());
        o.addProperty("page", p);
        o.addProperty("per_page", per);
        return o;
    }

    static JsonObject result(JsonElement e) { JsonObject o = new JsonObject(); o.add("result", e); return o; }

    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    static String iso(Instant t) { return ISO.format(t); }
    static String now() { return iso(Instant.now()); }
    static LocalDate today() { return LocalDate.now(zone); }

    /** Reads ISO instants (with or without millis or zone), "yyyy-MM-dd HH:mm[:ss]", "dd.MM.yyyy HH:mm", "yyyy-MM-dd" and "dd.MM.yyyy". */
    static Instant instant(String s) {
        if (s == null || s.isBlank()) return null;
        s = s.trim();
        try { return OffsetDateTime.parse(s).toInstant(); } catch (Exception ignored) { }
        try { return Instant.parse(s); } catch (Exception ignored) { }
        try { return LocalDateTime.parse(s.replace(' ', 'T')).atZone(zone).toInstant(); } catch (Exception ignored) { }
        try { return LocalDateTime.parse(s, DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")).atZone(zone).toInstant(); } catch (Exception ignored) { }
        LocalDate d = date(s);
        return d == null ? null : d.atStartOfDay(zone).toInstant();
    }

    static LocalDate date(String s) {
        if (s == null || s.isBlank()) return null;
        s = s.trim();
        // an instant (the kassa screens send dates as yyyy-MM-dd'T'HH:mm:ss.SSS'Z') is the day it falls on here
        try { return OffsetDateTime.parse(s).atZoneSameInstant(zone).toLocalDate(); } catch (Exception ignored) { }
        try { return LocalDate.parse(s.length() > 10 && s.charAt(4) == '-' ? s.substring(0, 10) : s); } catch (Exception ignored) { }
        try { return LocalDate.parse(s, DateTimeFormatter.ofPattern("dd.MM.yyyy")); } catch (Exception ignored) { }
        try { return LocalDate.parse(s, DateTimeFormatter.ofPattern("d.M.yyyy")); } catch (Exception ignored) { }
        throw error(422, "bad date: " + s);
    }

    static final Set<String> DAY_KEYS = Set.of("created_at", "complete_date", "execution_date", "updated_at", "released_at", "date",
            "estimated_date", "date_from", "date_to");

    /** Seed dates written as day offsets (and minutes_ago) become ISO instants relative to today; img:x and doc:x become file URLs. */
    static void resolveDays(JsonElement e) {
        if (e instanceof JsonArray a) {
            for (int i = 0; i < a.size(); i++)
                if (a.get(i).isJsonPrimitive() && a.get(i).getAsString().startsWith("img:")) a.set(i, new JsonPrimitive("https://files.service.example/img/" + a.get(i).getAsString().substring(4) + ".png"));
                else resolveDays(a.get(i));
        }
        if (!(e instanceof JsonObject o)) return;
        for (String k : new ArrayList<>(o.keySet())) {
            JsonElement v = o.get(k);
            if (DAY_KEYS.contains(k) && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber())
                o.addProperty(k, iso(today().plusDays(v.getAsInt()).atTime(10, 0).atZone(zone).toInstant()));
            else if (v.isJsonPrimitive() && v.getAsString().matches("(img|doc):[\\w\\-]+"))
                o.addProperty(k, "https://files.service.example/" + v.getAsString().replaceFirst("img:(.*)", "img/$1.png").replaceFirst("doc:(.*)", "docs/$1.pdf"));
            else if (k.equals("minutes_ago")) {
                o.addProperty("created_at", iso(Instant.now().minusSeconds(v.getAsLong() * 60)));
                o.remove(k);
            } else resolveDays(v);
        }
    }

    static String newId() {
        return String.format("%08x%016x", Instant.now().getEpochSecond(), SEQ.incrementAndGet());
    }

    static void record(String kind, JsonObject o) {
        JsonObject c = o.deepCopy();
        c.addProperty("recorded_at", now());
        records.computeIfAbsent(kind, k -> new JsonArray()).add(c);
    }

    static String digits(String s) { return s == null ? "" : s.replaceAll("\\D", ""); }

    static double rate(String currency) {
        JsonObject rates = obj(seed, "currency_rates");
        if (currency == null || currency.isBlank()) return 1;
        if (!rates.has(currency.toUpperCase(Locale.ROOT))) throw error(422, "unknown currency " + currency);
        return num(rates, currency.toUpperCase(Locale.ROOT));
    }

    /** A price in roubles shown in another currency. */
    static double convert(double rub, String currency) { return Math.round(rub / rate(currency) * 100) / 100.0; }

    static boolean containsCi(String hay, String needle) {
        return needle == null || needle.isBlank() || (hay != null && hay.toLowerCase(Locale.ROOT).contains(needle.toLowerCase(Locale.ROOT).trim()));
    }
}
