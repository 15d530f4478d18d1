// Stand-in backend: the concierge chat over socket.io (netty-socketio), with stored messages, history, seen, delete and a small bot.
package standin;

import com.corundumstudio.socketio.*;
import com.google.gson.*;

import java.io.ByteArrayInputStream;
import java.time.*;
import java.util.*;
import java.util.stream.*;

import static standin.StandIn.*;

class Chat {
    static SocketIOServer io;
    static final Map<String, List<JsonObject>> histories = new HashMap<>();
    /** Events whose content goes into one message part of the same type; the ack is the message, also under "message". */
    static final List<String> PART_EVENTS = List.of("place", "bank_card", "fly_tickets", "fly_tickets_v3", "hotels", "restaurants", "transfer",
            "sticker", "rc_transport", "rc_delivery_bag", "rc_meeting_room_reservation", "rc_location", "rc_plenary_meeting", "rc_restaurant",
            "rc_beauty", "delivery", "afisha");

    static void start(byte[] p12, String pass, String host, int port) {
        for (JsonObject m : objs(arr(seed, "chat"))) {
            JsonObject x = store(str(m, "phone"), str(m, "owner_type"), str(m, "type"), str(m, "content"), null,
                    m.get("parts") instanceof JsonArray a ? a : null, null);
            x.addProperty("created_at", str(m, "created_at"));
            if (m.has("status_new")) x.addProperty("status_new", str(m, "status_new"));
        }
        Configuration cfg = new Configuration();
        cfg.setHostname(host);
        cfg.setPort(port);
        cfg.setKeyStore(new ByteArrayInputStream(p12));
        cfg.setKeyStorePassword(pass);
        cfg.setKeyStoreFormat("PKCS12");
        cfg.setSSLProtocol("TLS");
        cfg.getSocketConfig().setReuseAddress(true);
        io = new SocketIOServer(cfg);
        io.addConnectListener(c -> {
            synchronized (LOCK) {
                Api.Token t = Api.access.get(c.getHandshakeData().getSingleUrlParam("user_token"));
                if (t == null || t.expires() < Instant.now().getEpochSecond()) { c.sendEvent("unauthorized"); return; }
                c.set("phone", t.phone());
                c.joinRoom(t.phone());
                c.sendEvent("socket_configured");
            }
        });
        listen("message", (c, phone, d, ack) -> {
            JsonObject m = byHash(phone, str(d, "hash"));
            if (m == null) m = store(phone, "client", "text", str(d, "content"), str(d, "hash"), null, str(d, "reply_for"));
            ack(ack, plain(m));
            if ("bot".equals(str(d, "recipient"))) bot(phone, str(d, "intent"), null);
        });
        listen("ai:intent", (c, phone, d, ack) -> {
            JsonObject m = store(phone, "client", "text", str(d, "message"), str(d, "hash"), null, null);
            ack(ack, plain(m));
            JsonObject action = arr(d, "actions").size() > 0 ? arr(d, "actions").get(0).getAsJsonObject() : new JsonObject();
            // a places button's intent (sendBotAtmPlace): the places of its category around the point in meta
            JsonObject button = objs(arr(seed, "atm_buttons")).stream().filter(x -> str(x, "intent").equals(str(action, "intent"))).findFirst().orElse(null);
            if (button == null) { bot(phone, str(action, "intent"), obj(action, "params")); return; }
            JsonObject meta = obj(d, "meta") == null ? new JsonObject() : obj(d, "meta").deepCopy();
            if (!meta.has("category_id")) meta.addProperty("category_id", str(button, "category_id"));
            places(phone, meta);
        });
        listen("marketplace:places", (c, phone, d, ack) -> {
            JsonObject m = store(phone, "client", "text", str(d, "content"), str(d, "hash"), null, null);
            ack(ack, plain(m));
            places(phone, obj(d, "meta"));
        });
        for (String ev : PART_EVENTS)
            listen(ev, (c, phone, d, ack) -> {
                JsonElement content = d.has("content") ? d.get("content") : d.get("sticker");
                if (content != null && content.isJsonPrimitive()) try { content = JsonParser.parseString(content.getAsString()); } catch (JsonParseException ignored) { }
                if (ev.equals("sticker")) {
                    String key = str(d, "sticker");
                    content = objs(arr(seed, "stickers")).stream().filter(s -> str(s, "key").equals(key)).findFirst()
                            .map(s -> (JsonElement) s).orElse(o("key", key));
                }
                JsonArray parts = new JsonArray();
                parts.add(o("type", ev, "content", content));
                JsonObject m = byHash(phone, str(d, "hash"));
                // as ChatListAdapter shows them: a place and a bank card by their type, the other kinds as text with their part
                String type = ev.equals("place") || ev.equals("bank_card") ? ev : "text";
                if (m == null) m = store(phone, "client", type, ev.equals("sticker") ? str(d, "sticker") : G.toJson(content), str(d, "hash"), parts, null);
                JsonObject a = m.deepCopy();
                a.add("message", m.deepCopy());
                ack(ack, plain(a));
            });
        listen("history", (c, phone, d, ack) -> {
            Instant before = instant(str(d, "before_date")), after = instant(str(d, "after_date"));
            int limit = d.has("limit") ? d.get("limit").getAsInt() : after != null ? Integer.MAX_VALUE : 50;
            // newest first, so the last one is the cursor for the next before_date page; after_date pages run oldest first
            Comparator<JsonObject> byDate = Comparator.comparing((JsonObject m) -> instant(str(m, "created_at")));
            List<Object> l = history(phone).stream().sorted(after != null ? byDate : byDate.reversed())
                    .filter(m -> before == null || instant(str(m, "created_at")).isBefore(before))
                    .filter(m -> after == null || instant(str(m, "created_at")).isAfter(after))
                    .limit(limit).map(Chat::plain).collect(Collectors.toList());
            ack(ack, l);
        });
        listen("delete_message", (c, phone, d, ack) -> {
            JsonObject m = history(phone).stream().filter(x -> x.get("_id").getAsString().equals(str(d, "message_id"))
                    && "client".equals(str(x, "owner_type")) && !x.get("deleted").getAsBoolean()).findFirst().orElse(null);
            if (m != null) {
                m.addProperty("deleted", true);
                io.getRoomOperations(phone).getClients().stream().filter(x -> x != c).forEach(x -> x.sendEvent("delete_message", plain(o("_id", str(m, "_id")))));
            }
            ack(ack, m != null);
        });
        listen("messages_seen", (c, phone, d, ack) -> history(phone).stream().filter(m -> !"client".equals(str(m, "owner_type")))
                .forEach(m -> m.addProperty("status_new", "seen")));
        listen("typing", (c, phone, d, ack) -> record("typing", o("phone", phone)));
        listen("update_message_confirmation", (c, phone, d, ack) -> record("update_confirmations", o("phone", phone, "message_id", d.get("value"))));
        listen("register_device", (c, phone, d, ack) -> { d.addProperty("phone", phone); record("devices", d); });
        listen("log_out", (c, phone, d, ack) -> { record("logouts", o("phone", phone)); c.disconnect(); });
        io.start();
    }

    interface L { void on(SocketIOClient c, String phone, JsonObject data, AckRequest ack); }

    /** Events from a socket that failed authorization are dropped. Non-object payloads arrive as {"value": ...}. */
    static void listen(String event, L l) {
        io.addEventListener(event, Object.class, (c, data, ack) -> {
            synchronized (LOCK) {
                String phone = c.get("phone");
                if (phone == null) { c.sendEvent("unauthorized"); return; }
                JsonElement e = G.toJsonTree(data);
                JsonObject d = e instanceof JsonObject x ? x : o("value", e);
                try { l.on(c, phone, d, ack); } catch (RuntimeException ex) { System.out.println(event + " from " + phone + " failed: " + ex.getMessage()); }
            }
        });
    }

    static void ack(AckRequest ack, Object data) { if (ack.isAckRequested()) ack.sendAckData(data); }

    static List<JsonObject> history(String phone) { return histories.computeIfAbsent(phone, k -> new ArrayList<>()); }

    static JsonObject byHash(String phone, String hash) {
        return hash == null || hash.isEmpty() ? null : history(phone).stream().filter(m -> hash.equals(str(m, "hash"))).findFirst().orElse(null);
    }

    static JsonObject find(String phone, String id) {
        return history(phone).stream().filter(m -> id.equals(str(m, "_id"))).findFirst().orElseThrow(() -> error(404, "message not found"));
    }

    /** Stores a message with a new _id and date; a known reply_for _id is embedded as {_id, type, content, parts}. */
    static JsonObject store(String phone, String owner, String type, String content, String hash, JsonArray parts, String replyFor) {
        JsonObject m = o("_id", newId(), "hash", hash == null || hash.isEmpty() ? UUID.randomUUID().toString() : hash, "type", type,
                "content", content, "created_at", now(), "owner_type", owner, "status_new", "created", "deleted", false);
        if (parts != null) m.add("parts", parts);
        JsonObject r = replyFor == null ? null : history(phone).stream().filter(x -> replyFor.equals(str(x, "_id"))).findFirst().orElse(null);
        if (r != null) {
            JsonObject rf = o("_id", str(r, "_id"), "type", str(r, "type"), "content", str(r, "content"));
            if (r.has("parts")) rf.add("parts", r.get("parts"));
            m.add("reply_for", rf);
        }
        history(phone).add(m);
        return m;
    }

    static void push(String phone, String event, Object... args) {
        if (io != null) io.getRoomOperations(phone).sendEvent(event, args);
    }

    static void reply(String phone, String type, String content, JsonArray parts) {
        push(phone, "bot:message:status", G.toJson(o("status", "typing")));
        JsonObject m = store(phone, "bot", type, content, null, parts, null);
        push(phone, "message", "new", List.of(plain(m)));
        push(phone, "bot:message:status", G.toJson(o("status", "done")));
    }

    /** Bot answers from the seed: currency rates, weather by city and date; anything else goes to the concierge.
     *  As ChatListAdapter shows a bot's card: a "text" message whose part type (the seed's "type") is parsed by Message.parseMessageParts. */
    static void bot(String phone, String intent, JsonObject params) {
        JsonObject b = obj(obj(seed, "bot"), intent == null ? "" : intent);
        if (b == null) { reply(phone, "notice", "Передал ваш вопрос консьержу", null); return; }
        JsonElement content;
        switch (str(b, "part")) {
            case "currencies" -> { // no card for rates in the app: plain bot text
                String rates = obj(seed, "currency_rates").entrySet().stream().filter(e -> !e.getKey().equals("RUB"))
                        .map(e -> e.getKey() + " " + e.getValue().getAsDouble() + " ₽").collect(Collectors.joining("\n"));
                reply(phone, "text", str(b, "content") + " (" + today() + "):\n" + rates, null);
                return;
            }
            default -> { // "weather", "weather_details"
                String city = params != null && params.has("city_id") ? str(params, "city_id") : "216";
                JsonObject w = obj(obj(seed, "weather"), city);
                if (w == null) { reply(phone, "notice", "Нет прогноза для этого города", null); return; }
                LocalDate day = params != null && str(params, "local_date") != null ? date(str(params, "local_date")) : today();
                JsonArray days = new JsonArray();
                boolean hours = str(b, "part").equals("weather_details");
                // the details of a day ("more" of a weather card): every three hours, warmest at noon
                for (int h = 0; hours && h < 24; h += 3)
                    days.add(o("date", o("local", day.atTime(h, 0).toString(), "UTC", iso(day.atTime(h, 0).atZone(zone).toInstant())),
                            "description", o("name", str(w, "description")), "icon", o("url", "https://files.service.example/img/weather.png"),
                            "temperature", o("air", o("c", num(w, "base_c") + 2 - Math.abs(h - 12) / 3)), "humidity", o("percent", num(w, "humidity")),
                            "pressure", o("mmHgAtm", num(w, "pressure")), "wind", o("speed", o("ms", num(w, "wind")))));
                for (int i = 0; !hours && i < 3; i++) {
                    double c = num(w, "base_c") + i;
                    days.add(o("date", o("local", day.plusDays(i).toString(), "UTC", iso(day.plusDays(i).atStartOfDay(ZoneOffset.UTC).toInstant())),
                            "description", o("name", str(w, "description")), "icon", o("url", "https://files.service.example/img/weather.png"),
                            "temperature", o("air", o("min", o("c", c - 3), "max", o("c", c + 2), "avg", o("c", c))),
                            "humidity", o("percent", o("avg", num(w, "humidity"))), "pressure", o("mmHgAtm", o("min", num(w, "pressure") - 2, "max", num(w, "pressure"))),
                            "wind", o("speed", o("min", o("ms", num(w, "wind") - 1), "max", o("ms", num(w, "wind") + 1)))));
                }
                content = o("city", obj(w, "city"), "weather", days);
            }
        }
        JsonArray parts = new JsonArray();
        parts.add(o("type", str(b, "type"), "content", content));
        reply(phone, "text", str(b, "content"), parts);
    }

    /** Seed places of the asked category within the radius (metres) of the point, nearest first. */
    static void places(String phone, JsonObject meta) {
        double lat = num(meta, "lat"), lng = meta != null && meta.has("lng") ? num(meta, "lng") : num(meta, "lon");
        double radius = meta != null && meta.has("radius") ? num(meta, "radius") : 5000;
        long limit = meta != null && meta.has("places_count_limit") ? lng(meta, "places_count_limit") : 10;
        String cat = str(meta, "category_id");
        JsonArray items = new JsonArray();
        objs(arr(seed, "places")).stream().filter(p -> cat == null || cat.equals(str(p, "category_id")))
                .map(p -> { JsonObject x = p.deepCopy(); x.addProperty("distance", Math.round(metres(lat, lng, num(p, "lat"), num(p, "lng")))); return x; })
                .filter(p -> num(p, "distance") <= radius).sorted(Comparator.comparingDouble(p -> num(p, "distance"))).limit(limit).forEach(items::add);
        JsonArray parts = new JsonArray();
        parts.add(o("type", "places", "content", items));
        reply(phone, "text", items.isEmpty() ? "Рядом ничего не нашлось" : "Нашёл места рядом", items.isEmpty() ? null : parts);
    }

    static double metres(double la1, double lo1, double la2, double lo2) {
        double dLa = Math.toRadians(la2 - la1), dLo = Math.toRadians(lo2 - lo1);
        double a = Math.pow(Math.sin(dLa / 2), 2) + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.pow(Math.sin(dLo / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Gson tree to plain maps, lists and numbers for netty-socketio's Jackson. */
    static Object plain(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e instanceof JsonObject o) {
            Map<String, Object> m = new LinkedHashMap<>();
            o.entrySet().forEach(x -> m.put(x.getKey(), plain(x.getValue())));
            return m;
        }
        if (e instanceof JsonArray a) return StreamSupport.stream(a.spliterator(), false).map(Chat::plain).collect(Collectors.toList());
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isString()) return p.getAsString();
        double d = p.getAsDouble();
        return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Object) (long) d : (Object) d;
    }
}
