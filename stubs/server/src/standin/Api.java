// Stand-in backend: sign-in, the main client API, news, benefits, congresses, legal consultations, call-back, files and the admin hooks for tests.
package standin;

import com.google.gson.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.*;
import java.util.*;
import java.util.stream.*;
import javax.imageio.ImageIO;

import static standin.StandIn.*;

class Api {
    static final String API = "chat.app.example", NEWS = "news.sample-app.example", BENEFITS = "benefits.service.example",
            CONGRESS = "congresses.service.example", RING = "ring.service.example", FILES = "files.service.example",
            PAY = "pay.service.example", LEGAL = "legal.service.example";
    static final SecureRandom RND = new SecureRandom();
    static final long ACCESS_TTL = 24 * 3600, SMS_TIMEOUT = 60, CODE_TTL = 300;

    /** Users by phone digits. */
    static final Map<String, JsonObject> users = new LinkedHashMap<>();
    record Token(String phone, long expires) {}
    static final Map<String, Token> access = new HashMap<>();
    static final Map<String, String> refresh = new HashMap<>();
    record Sms(String code, long sentAt, int[] tries) {}
    static final Map<String, Sms> sms = new HashMap<>();
    static final List<JsonObject> requests = new ArrayList<>();
    static final Map<String, byte[]> uploads = new HashMap<>();
    static final Map<String, String> uploadTypes = new HashMap<>();

    static void init() {
        for (JsonObject u : objs(arr(seed, "users"))) users.put(str(u, "phone"), u.deepCopy());
        for (JsonObject r : objs(arr(seed, "requests"))) { JsonObject c = r.deepCopy(); c.addProperty("mark", 0); requests.add(c); }
        auth();
        main();
        content();
        consult(LEGAL, obj(seed, "legal"));
        files();
        admin();
    }

    // ---------------------------------------------------------------- sign-in

    static JsonObject user(Req r) {
        String h = r.header("Authorization");
        if (h == null || h.isBlank()) return null;
        String t = h.replaceFirst("(?i)^(Bearer|Token)\\s+", "").trim();
        Token k = access.get(t);
        if (k == null || k.expires < Instant.now().getEpochSecond()) throw error(401, "invalid_token");
        return users.get(k.phone);
    }

    static JsonObject needUser(Req r) {
        JsonObject u = user(r);
        if (u == null) throw error(401, "authorization required");
        return u;
    }

    static JsonObject tokens(String phone) {
        String a = UUID.randomUUID().toString().replace("-", ""), f = UUID.randomUUID().toString().replace("-", "");
        long now = Instant.now().getEpochSecond();
        access.put(a, new Token(phone, now + ACCESS_TTL));
        refresh.put(f, phone);
        return o("access_token", a, "token_type", "Bearer", "expires_in", ACCESS_TTL, "refresh_token", f, "created_at", now,
                "service", seed.get("service"));
    }

    static void auth() {
        on(API, "GET /api/v1/countries", r -> arr(seed, "countries"));
        on(API, "POST /api/v1/auth/sms", r -> {
            String phone = digits(r.need("phone"));
            if (phone.length() < 9) throw new Http(422, o("errors", o("phone", List.of("invalid"))));
            if (!users.containsKey(phone)) throw new Http(403, o("errors", o("service", List.of("phone is not connected to the service"))));
            long now = Instant.now().getEpochSecond();
            Sms s = sms.get(phone);
            if (s != null && now - s.sentAt < SMS_TIMEOUT)
                throw new Http(422, o("errors", o("verification_code", List.of("timeout:" + (SMS_TIMEOUT - (now - s.sentAt))))));
            sms.put(phone, new Sms(String.format("%04d", RND.nextInt(10000)), now, new int[1]));
            return o("sms_timeout", SMS_TIMEOUT, "length", 4);
        });
        on(API, "POST /oauth/token", r -> {
            if ("refresh_token".equals(r.p("grant_type"))) {
                String phone = refresh.remove(r.need("refresh_token"));
                if (phone == null) throw new Http(401, o("error", "invalid_grant"));
                return tokens(phone);
            }
            String phone = digits(r.need("phone")), code = r.need("code");
            Sms s = sms.get(phone);
            long now = Instant.now().getEpochSecond();
            if (s == null || now - s.sentAt > CODE_TTL) throw new Http(401, o("error", "invalid_grant", "error_description", "code expired"));
            if (!s.code.equals(code)) {
                if (++s.tries[0] >= 5) sms.remove(phone);
                throw new Http(401, o("error", "invalid_grant", "error_description", "wrong code"));
            }
            sms.remove(phone);
            return tokens(phone);
        });
    }

    // ---------------------------------------------------------------- main API

    static JsonObject tariff(int id) {
        return objs(arr(seed, "tariffs")).stream().filter(t -> lng(t, "id") == id).findFirst().orElse(null);
    }

    static JsonObject profile(JsonObject u) {
        JsonObject p = without(u, "tariff_id", "phone", "pending_tariff_id");
        p.addProperty("phone", str(u, "phone")); // digits: the profile screens add the "+"
        p.add("tariff", tariff((int) lng(u, "tariff_id")));
        return p;
    }

    static JsonObject request(String phone, long id) {
        return requests.stream().filter(q -> str(q, "phone").equals(phone) && lng(q, "request_id") == id).findFirst()
                .orElseThrow(() -> error(404, "request not found"));
    }

    static List<JsonElement> requestsOf(JsonObject u, Req r, boolean events, boolean activeOnly) {
        List<String> types = r.list("types");
        return requests.stream().filter(q -> str(q, "phone").equals(str(u, "phone")))
                .filter(q -> types.isEmpty() || types.contains(str(q, "type_key")))
                .filter(q -> !activeOnly || str(q, "complete_date") == null)
                .sorted(Comparator.comparing((JsonObject q) -> str(q, "created_at")).reversed())
                .map(q -> events ? without(q, "phone") : without(q, "phone", "request_events")).collect(Collectors.toList());
    }

    static Object rate(Req r, int mark) {
        JsonObject u = needUser(r);
        JsonObject q = request(str(u, "phone"), Long.parseLong(r.v("id")));
        if (str(q, "complete_date") == null) throw error(403, "the request is not completed yet");
        q.addProperty("mark", mark);
        return result(o("request_id", lng(q, "request_id"), "mark", mark));
    }

    static void main() {
        on(API, "GET /api/v1/profile", r -> profile(needUser(r)));
        on(API, "POST /api/v1/profile", r -> {
            JsonObject u = needUser(r);
            for (String k : List.of("first_name", "last_name", "email", "auto_renewal")) if (r.p(k) != null) u.addProperty(k, r.p(k));
            String card = digits(r.p("card_number"));
            if (!card.isEmpty()) {
                if (!luhn(card)) throw new Http(422, o("errors", o("card_number", List.of("invalid"))));
                if (r.p("tariff_id") != null && tariff(r.i("tariff_id", 0)) == null) throw error(422, "unknown tariff");
                // No payment is taken here: the tariff change waits unpaid.
                u.addProperty("pending_tariff_id", r.p("tariff_id"));
                record("payments", o("phone", str(u, "phone"), "tariff_id", r.p("tariff_id"), "card", "**** " + card.substring(card.length() - 4), "status", "unpaid"));
            }
            return null;
        });
        on(API, "GET /api/v1/tariffs", r -> { needUser(r); return arr(seed, "tariffs"); });
        on(API, "POST /api/v1/user/device", r -> {
            JsonObject u = needUser(r);
            JsonObject d = r.json instanceof JsonObject j ? j.deepCopy() : new JsonObject();
            d.addProperty("phone", str(u, "phone"));
            record("devices", d);
            return result(o("status", "ok"));
        });
        on(API, "GET /api/v1/common_requests", r -> { needUser(r); return arr(seed, "common_requests"); });
        on(API, "GET /api/v2/client/time", r -> { needUser(r); return o("time", now(), "timestamp", System.currentTimeMillis()); });
        on(API, "GET /api/v1/service/privacy_policy", r -> str(seed, "privacy_policy"));
        on(API, "GET /api/marketplace/client/places/buttons", r -> { needUser(r); return arr(seed, "atm_buttons"); });
        on(API, "GET /api/v3/client/api_settings", r -> { needUser(r); return result(arr(seed, "settings")); });
        on(API, "GET /api/v2/client/stickers", r -> { needUser(r); return o("stickers", arr(seed, "stickers")); });
        on(API, "GET /api/v2/client/stickers/{id}", r -> {
            needUser(r);
            return objs(arr(seed, "stickers")).stream().filter(s -> str(s, "key").equals(r.v("id"))).findFirst()
                    .orElseThrow(() -> error(404, "sticker not found"));
        });
        on(API, "GET /api/v1/requests", r -> o("requests", toArray(requestsOf(needUser(r), r, false, false))));
        on(API, "GET /api/v3/client/requests", r -> page(requestsOf(needUser(r), r, false, false), r.i("page", 1), 20));
        on(API, "GET /api/v4/client/requests", r -> page(requestsOf(needUser(r), r, true, false), r.i("page", 1), 20));
        on(API, "GET /api/v3/client/requests/{id}", r -> {
            JsonObject u = needUser(r);
            return without(request(str(u, "phone"), Long.parseLong(r.v("id"))), "phone", "request_events");
        });
        on(API, "GET /api/v3/client/active_requests", r -> result(toArray(requestsOf(needUser(r), r, true, true))));
        on(API, "GET /api/v4/client/active_requests", r -> result(toArray(requestsOf(needUser(r), r, true, true))));
        on(API, "POST /api/v1/requests/{id}/like", r -> rate(r, 1));
        on(API, "POST /api/v1/requests/{id}/dislike", r -> rate(r, 2));
        // chat media: each file part becomes a client message; "hash" fields pair with the files in order
        on(API, "POST /api/v1/messages/upload", r -> {
            JsonObject u = needUser(r);
            if (r.files.isEmpty()) throw error(422, "no file");
            List<String> hashes = r.q.getOrDefault("hash", r.q.getOrDefault("hash[]", List.of()));
            JsonArray out = new JsonArray();
            for (int i = 0; i < r.files.size(); i++) {
                Part f = r.files.get(i);
                String url = store(f);
                String type = f.type().startsWith("image/") ? "image" : f.type().startsWith("video/") ? "video" : f.type().startsWith("audio/") ? "audio" : "file";
                JsonArray parts = new JsonArray();
                parts.add(o("type", type, "content", o("url", url, "name", f.filename(), "size", f.data().length)));
                JsonObject m = Chat.store(str(u, "phone"), "client", type, url, i < hashes.size() ? hashes.get(i) : null, parts, r.p("reply_for"));
                out.add(o("message", m));
            }
            return out;
        });
        // hotel booking through the main API (the order stays unpaid)
        on(API, "POST /api/v3/client/booking", r -> Market.hotelOrder(needUser(r), r));
        on(API, "POST /api/v3/client/orders/{id}/pay", r -> {
            needUser(r);
            JsonObject ord = Market.order(r.v("id"));
            String gw = "gw-" + str(ord, "order_id");
            ord.addProperty("gateway_order_id", gw);
            ord.addProperty("success_url", r.p("success_url"));
            ord.addProperty("fail_url", r.p("fail_url"));
            return result(o("payment_url", str(ord, "payment_url"), "gateway_order_id", gw));
        });
        on(API, "GET /api/v3/client/transactions/{gw}", r -> {
            needUser(r);
            JsonObject ord = Market.orders.values().stream().filter(x -> r.v("gw").equals(str(x, "gateway_order_id"))).findFirst()
                    .orElseThrow(() -> error(404, "transaction not found"));
            return result(o("gateway_order_id", r.v("gw"), "order_id", str(ord, "order_id"), "amount", num(ord, "amount"),
                    "currency", str(ord, "currency"), "status", str(ord, "status")));
        });
        on(RING, "POST /api/v1/ring", r -> {
            String src = digits(r.p("src"));
            if (src.length() < 10) throw error(422, "src must be a phone number");
            JsonObject c = o("id", newId(), "src", "+" + src, "status", "queued", "created_at", now());
            record("rings", c.deepCopy());
            return result(c);
        });
    }

    static boolean luhn(String d) {
        int sum = 0;
        for (int i = 0; i < d.length(); i++) {
            int x = d.charAt(d.length() - 1 - i) - '0';
            if (i % 2 == 1) { x *= 2; if (x > 9) x -= 9; }
            sum += x;
        }
        return d.length() >= 12 && sum % 10 == 0;
    }

    // ---------------------------------------------------------------- news, events, benefits, congresses

    static List<JsonElement> rubrics(String key, Req r) {
        int t = r.i("tariff_id", 0);
        return objs(arr(seed, key)).stream()
                .filter(x -> r.p("tariff_id") == null || StreamSupport.stream(arr(x, "tariff_ids").spliterator(), false).anyMatch(e -> e.getAsInt() == t))
                .map(x -> without(x, "tariff_ids")).collect(Collectors.toList());
    }

    /** Items of a rubric the tariff may see, newest first, optional q on name or title. */
    static JsonObject items(String rubricsKey, String key, String dateKey, Req r) {
        Set<Long> allowed = rubrics(rubricsKey, r).stream().map(x -> lng(x.getAsJsonObject(), "id")).collect(Collectors.toSet());
        String rubric = r.p("rubric_id");
        List<JsonObject> l = objs(arr(seed, key)).stream().filter(x -> objs(arr(x, "rubrics")).stream().anyMatch(g ->
                        allowed.contains(lng(g, "id")) && (rubric == null || rubric.isEmpty() || String.valueOf(lng(g, "id")).equals(rubric))))
                .filter(x -> containsCi(str(x, "title") != null ? str(x, "title") : str(x, "name"), r.p("q")))
                .sorted(Comparator.comparing((JsonObject x) -> str(x, dateKey)).reversed()).collect(Collectors.toList());
        return page(l, r.i("page", 1), 5);
    }

    static void content() {
        on(NEWS, "GET /api/client/v1/news_rubrics", r -> { needUser(r); return result(toArray(rubrics("news_rubrics", r))); });
        on(NEWS, "GET /api/client/v1/news", r -> { needUser(r); return items("news_rubrics", "news", "released_at", r); });
        on(NEWS, "GET /api/client/v1/events_rubrics", r -> { needUser(r); return result(toArray(rubrics("events_rubrics", r))); });
        on(NEWS, "GET /api/client/v1/events", r -> { needUser(r); return items("events_rubrics", "events", "date", r); });
        on(BENEFITS, "GET /api/client/v1/benefits_rubrics", r -> { user(r); return result(toArray(rubrics("benefits_rubrics", r))); });
        on(BENEFITS, "GET /api/client/v1/benefits", r -> { user(r); return items("benefits_rubrics", "benefits", "created_at", r); });
        on(CONGRESS, "GET /api/client/v1/congresses", r -> {
            user(r);
            List<JsonObject> l = objs(arr(seed, "congresses")).stream().sorted(Comparator.comparing((JsonObject x) -> str(x, "date_from")))
                    .collect(Collectors.toList());
            return page(l, r.i("page", 1), Math.max(1, r.i("limit", 25)));
        });
    }

    // ---------------------------------------------------------------- legal consultations

    static void consult(String host, JsonObject data) {
        List<JsonObject> discussions = new ArrayList<>();
        List<JsonObject> messages = new ArrayList<>();
        Map<Long, JsonObject> statuses = objs(arr(data, "statuses")).stream().collect(Collectors.toMap(s -> lng(s, "id"), s -> s));
        for (JsonObject d : objs(arr(data, "discussions"))) {
            JsonObject c = without(d, "messages");
            discussions.add(c);
            for (JsonObject m : objs(arr(d, "messages"))) {
                JsonObject x = m.deepCopy();
                x.addProperty("id", SEQ.incrementAndGet());
                x.addProperty("discussion_id", lng(d, "id"));
                messages.add(x);
            }
        }
        Consult c = new Consult(host, discussions, messages, statuses);
        c.routes(data);
        Consult.legal = c;
    }

    static class Consult {
        static Consult legal;
        final String host; final List<JsonObject> discussions, messages; final Map<Long, JsonObject> statuses;

        Consult(String host, List<JsonObject> d, List<JsonObject> m, Map<Long, JsonObject> s) { this.host = host; discussions = d; messages = m; statuses = s; }

        JsonObject view(JsonObject d) {
            JsonObject v = without(d, "status_id", "client_id");
            v.add("status", statuses.get(lng(d, "status_id")));
            List<JsonObject> ms = messages.stream().filter(m -> lng(m, "discussion_id") == lng(d, "id")).collect(Collectors.toList());
            v.addProperty("last_message", ms.stream().map(m -> str(m, "created_at")).max(String::compareTo).orElse(str(d, "created_at")));
            v.add("unread_messages_count", o("by_operator", ms.stream().filter(m -> "concierge_operator".equals(str(m, "author_type")) && !m.get("is_readed").getAsBoolean()).count(),
                    "by_client", ms.stream().filter(m -> "concierge_client".equals(str(m, "author_type")) && !m.get("is_readed").getAsBoolean()).count()));
            return v;
        }

        JsonObject discussion(Req r, String id) {
            String client = r.need("client_id");
            return discussions.stream().filter(d -> String.valueOf(lng(d, "id")).equals(id) && client.equals(str(d, "client_id"))).findFirst()
                    .orElseThrow(() -> error(404, "discussion not found"));
        }

        void check(Req r) {
            user(r);
        }

        JsonObject addMessage(JsonObject d, String author, String content, JsonArray attachments) {
            JsonObject m = o("id", SEQ.incrementAndGet(), "discussion_id", lng(d, "id"), "author_type", author, "content", content,
                    "created_at", now(), "is_readed", false, "attachments", attachments);
            messages.add(m);
            return m;
        }

        void routes(JsonObject data) {
            on(host, "GET /api/v1/rubrics", r -> { check(r); return result(arr(data, "rubrics")); });
            on(host, "GET /api/v1/templates", r -> {
                check(r);
                String rub = r.p("rubric_id");
                return result(toArray(objs(arr(data, "templates")).stream().filter(t -> rub == null || String.valueOf(lng(t, "rubric_id")).equals(rub))
                        .collect(Collectors.toList())));
            });
            on(host, "GET /api/v1/discussions", r -> {
                check(r);
                String client = r.need("client_id");
                List<String> st = r.list("status_ids");
                List<JsonObject> l = discussions.stream().filter(d -> client.equals(str(d, "client_id")))
                        .filter(d -> st.isEmpty() || st.contains(String.valueOf(lng(d, "status_id"))))
                        .map(this::view).sorted(Comparator.comparing((JsonObject d) -> str(d, "last_message")).reversed()).collect(Collectors.toList());
                return page(l, r.i("page_id", 1), 20);
            });
            on(host, "POST /api/v1/discussions", r -> {
                check(r);
                String client = r.need("client_id"), title = r.need("title");
                long id = discussions.stream().mapToLong(d -> lng(d, "id")).max().orElse(0) + 1;
                JsonObject d = o("id", id, "client_id", client, "client_type", r.p("client_type"), "client_name", r.p("client_name"),
                        "client_account", r.p("client_account"), "title", title, "status_id", statuses.keySet().stream().min(Long::compare).orElse(1L),
                        "created_at", now());
                discussions.add(d);
                return new Created(result(view(d)));
            });
            on(host, "GET /api/v1/discussions/{id}", r -> { check(r); return result(view(discussion(r, r.v("id")))); });
            on(host, "PUT /api/v1/discussions/{id}/read", r -> {
                check(r);
                JsonObject d = discussion(r, r.v("id"));
                messages.stream().filter(m -> lng(m, "discussion_id") == lng(d, "id") && "concierge_operator".equals(str(m, "author_type")))
                        .forEach(m -> m.addProperty("is_readed", true));
                return result(view(d));
            });
            on(host, "GET /api/v1/messages", r -> {
                check(r);
                JsonObject d = discussion(r, r.need("discussion_id"));
                List<JsonObject> l = messages.stream().filter(m -> lng(m, "discussion_id") == lng(d, "id"))
                        .sorted(Comparator.comparing((JsonObject m) -> str(m, "created_at")).reversed()).collect(Collectors.toList());
                return page(l, r.i("page_id", 1), 20);
            });
            on(host, "POST /api/v1/messages", r -> {
                check(r);
                JsonObject d = discussion(r, r.need("discussion_id"));
                if ("close".equals(str(statuses.get(lng(d, "status_id")), "behavior"))) throw error(403, "the discussion is closed");
                JsonArray att = new JsonArray();
                for (Part f : r.files) {
                    String t = f.type().split("/")[0];
                    att.add(o("type", List.of("image", "video", "audio").contains(t) ? t : "application", "url", store(f), "name", f.filename()));
                }
                String content = r.p("content", "");
                if (content.isBlank() && att.isEmpty()) throw error(422, "content or attachments required");
                return new Created(result(addMessage(d, "concierge_client", content, att)));
            });
            on(host, "GET /api/v1/profiles/{client}", r -> {
                check(r);
                String client = r.v("client");
                long n = discussions.stream().filter(d -> client.equals(str(d, "client_id")))
                        .mapToLong(d -> lng(obj(view(d), "unread_messages_count"), "by_operator")).sum();
                return result(o("client_id", client, "unread_messages_count", n));
            });
        }
    }

    // ---------------------------------------------------------------- files, placeholder art, static pages

    static String store(Part f) {
        String id = newId(), name = f.filename().replaceAll("[^\\w.\\-]", "_");
        uploads.put(id + "/" + name, f.data());
        uploadTypes.put(id + "/" + name, f.type());
        return "https://" + FILES + "/uploads/" + id + "/" + name;
    }

    static Resp png(String name) throws Exception {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        var g = img.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.45f, 0.85f));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Resp(200, "image/png", out.toByteArray());
    }

    /** A one-page PDF showing the given line of text. */
    static Resp pdf(String text) {
        String stream = "BT /F1 14 Tf 40 760 Td (" + text.replaceAll("[^\\w .\\-]", "") + ") Tj ET";
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) { offsets.add(b.length()); b.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n"); }
        int xref = b.length();
        b.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) b.append(String.format("%010d 00000 n \n", off));
        b.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return new Resp(200, "application/pdf", b.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    static Resp html(String body) { return new Resp(200, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8)); }

    static void files() {
        on(FILES, "GET /uploads/{id}/{name}", r -> {
            String k = r.v("id") + "/" + r.v("name");
            if (!uploads.containsKey(k)) throw error(404, "file not found");
            return new Resp(200, uploadTypes.get(k), uploads.get(k));
        });
        on(FILES, "GET /img/{name}", r -> png(r.v("name")));
        on(FILES, "GET /docs/{name}", r -> pdf(r.v("name")));
        on("club.example", "GET /files/{name}", r -> pdf("Club: " + r.v("name")));
        for (Map.Entry<String, JsonElement> e : obj(seed, "pages").entrySet()) {
            String[] hp = e.getKey().split("/", 2);
            on(hp[0], "GET /" + hp[1], r -> html(e.getValue().getAsString()));
        }
        on(PAY, "GET /orders/{id}", r -> {
            JsonObject ord = Market.order(r.v("id"));
            return html("<html><body><h1>Заказ " + str(ord, "order_id") + "</h1><p>" + str(ord, "title") + "</p><p>" + num(ord, "amount") + " "
                    + str(ord, "currency") + "</p><p>Статус: " + str(ord, "status") + "</p></body></html>");
        });
    }

    // ---------------------------------------------------------------- admin hooks for tests (no auth: loopback only)

    static JsonObject userByPhone(Req r) {
        JsonObject u = users.get(digits(r.need("phone")));
        if (u == null) throw error(404, "no such user");
        return u;
    }

    static void admin() {
        on(API, "GET /admin/sms", r -> {
            Sms s = sms.get(digits(r.need("phone")));
            if (s == null) throw error(404, "no code sent");
            return o("phone", digits(r.p("phone")), "code", s.code);
        });
        on(API, "POST /admin/expire_tokens", r -> {
            String phone = str(userByPhone(r), "phone");
            access.replaceAll((k, t) -> t.phone.equals(phone) ? new Token(phone, 0) : t);
            return result(o("phone", phone));
        });
        on(API, "GET /admin/records/{kind}", r -> result(records.getOrDefault(r.v("kind"), new JsonArray())));
        on(API, "GET /admin/restaurant_code", r -> result(o("code", str(Market.reservation(r.need("reservation_id")), "code"))));
        on(API, "POST /admin/chat/message", r -> {
            JsonObject u = userByPhone(r);
            JsonArray parts = r.json instanceof JsonObject j && j.get("parts") instanceof JsonArray pa ? pa : null;
            JsonObject m = Chat.store(str(u, "phone"), r.p("owner_type", "operator"), r.p("type", "text"), r.need("content"), null, parts, r.p("reply_for"));
            Chat.push(str(u, "phone"), "message", "new", List.of(Chat.plain(m)));
            return result(m);
        });
        on(API, "POST /admin/chat/update", r -> {
            JsonObject u = userByPhone(r);
            JsonObject m = Chat.find(str(u, "phone"), r.need("_id"));
            m.addProperty("content", r.need("content"));
            m.addProperty("updated_at", now());
            Chat.push(str(u, "phone"), "update_message", List.of(Chat.plain(m)));
            return result(m);
        });
        on(API, "POST /admin/chat/seen", r -> {
            JsonObject u = userByPhone(r);
            Chat.history(str(u, "phone")).stream().filter(m -> "client".equals(str(m, "owner_type"))).forEach(m -> m.addProperty("status_new", "seen"));
            Chat.push(str(u, "phone"), "messages_viewed");
            return result(o("phone", str(u, "phone")));
        });
        on(API, "POST /admin/chat/event", r -> {
            JsonObject u = userByPhone(r);
            String ev = r.need("event");
            if (!Set.of("typing", "client_updated", "bot:message:status").contains(ev)) throw error(422, "event not allowed: " + ev);
            if (ev.equals("bot:message:status")) Chat.push(str(u, "phone"), ev, G.toJson(o("status", r.p("status", "typing"))));
            else Chat.push(str(u, "phone"), ev);
            return result(o("event", ev));
        });
        on(API, "POST /admin/chat/kick", r -> {
            String phone = str(userByPhone(r), "phone");
            var clients = Chat.io.getRoomOperations(phone).getClients();
            for (var c : clients) {
                c.sendEvent("disconnect_reason", Chat.plain(o("reason", r.p("reason", "connected_from_another_device"), "old_sid", c.getSessionId().toString())));
                c.disconnect();
            }
            return result(o("disconnected", clients.size()));
        });
        on(API, "GET /admin/chat/messages", r -> result(toArray(Chat.history(str(userByPhone(r), "phone")))));
        on(API, "POST /admin/consult/message", r -> {
            Consult c = Consult.legal;
            JsonObject d = c.discussions.stream().filter(x -> String.valueOf(lng(x, "id")).equals(r.need("discussion_id"))).findFirst()
                    .orElseThrow(() -> error(404, "discussion not found"));
            return result(c.addMessage(d, "concierge_operator", r.need("content"), new JsonArray()));
        });
    }
}
