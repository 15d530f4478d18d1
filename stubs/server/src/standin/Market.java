// Stand-in backend: restaurants, kassa (tickets to events), hotels and air tickets with their orders, from the seed data.
package standin;

import com.google.gson.*;

import java.security.SecureRandom;
import java.time.*;
import java.util.*;
import java.util.stream.*;

import static standin.StandIn.*;

class Market {
    static final String REST = "restaurants.service.example", KASSA = "kassa.service.example";
    static final SecureRandom RND = new SecureRandom();
    static final Map<String, JsonObject> reservations = new LinkedHashMap<>(), orders = new LinkedHashMap<>();
    static final List<JsonObject> sessions = new ArrayList<>();
    static final Map<String, JsonObject> hotelSearches = new HashMap<>(), aviaSearches = new HashMap<>();

    static void init() {
        restaurants();
        kassa();
        hotels();
        avia();
    }

    static JsonObject order(String id) {
        JsonObject o = orders.get(id);
        if (o == null) throw error(404, "order not found");
        return o;
    }

    static JsonObject newOrder(JsonObject u, String kind, String title, double amount, String currency, JsonObject details) {
        String id = kind.charAt(0) + String.valueOf(SEQ.incrementAndGet());
        JsonObject o = o("order_id", id, "kind", kind, "title", title, "amount", Math.round(amount * 100) / 100.0, "currency", currency,
                "status", "unpaid", "payment_url", "https://" + Api.PAY + "/orders/" + id, "phone", u == null ? null : str(u, "phone"),
                "details", details, "created_at", now());
        orders.put(id, o);
        record("orders", o);
        return o;
    }

    // ---------------------------------------------------------------- restaurants

    static JsonObject rseed() { return obj(seed, "restaurants"); }

    static JsonObject restaurant(String id) {
        return objs(arr(rseed(), "items")).stream().filter(x -> String.valueOf(lng(x, "id")).equals(id)).findFirst()
                .orElseThrow(() -> error(404, "restaurant not found"));
    }

    static JsonObject reservation(String id) {
        JsonObject r = reservations.get(id);
        if (r == null) throw error(404, "reservation not found");
        return r;
    }

    static JsonObject pubRestaurant(JsonObject x) {
        JsonObject p = without(x, "open", "close", "seats");
        p.add("working_hours", toArray(Collections.nCopies(7, o("opens", str(x, "open"), "closes", str(x, "close")))));
        return p;
    }

    static List<JsonElement> cities(Req r) {
        String t = r.p("tariff_id");
        return objs(arr(rseed(), "cities")).stream()
                .filter(c -> t == null || t.isEmpty() || arr(c, "tariff_ids").contains(new JsonPrimitive(Integer.parseInt(t))))
                .filter(c -> containsCi(str(c, "name"), r.p("q"))).map(c -> without(c, "tariff_ids")).collect(Collectors.toList());
    }

    /** Free half-hour slots of a day: working hours, not in the past, seats left for the party. */
    static List<String> times(JsonObject rest, LocalDate day, int visitors) {
        LocalTime open = LocalTime.parse(str(rest, "open")), close = LocalTime.parse(str(rest, "close"));
        List<String> out = new ArrayList<>();
        LocalDateTime now = LocalDateTime.now(zone);
        for (LocalTime t = open; !t.isAfter(close.minusHours(1)) && !t.isBefore(open); t = t.plusMinutes(30)) {
            LocalDateTime at = day.atTime(t);
            String slot = at.toString().replace('T', ' ');
            int booked = reservations.values().stream().filter(x -> lng(x, "restaurant_id") == lng(rest, "id") && slot.equals(str(x, "date"))
                    && !"cancelled".equals(str(x, "status"))).mapToInt(x -> (int) lng(x, "visitors")).sum();
            if (at.isAfter(now) && booked + visitors <= lng(rest, "seats")) out.add(t.toString());
            if (t.plusMinutes(30).isBefore(t)) break;
        }
        return out;
    }

    static void restaurants() {
        on(REST, "GET /v1/cities", r -> { Api.needUser(r); return result(toArray(cities(r))); });
        on(REST, "GET /v1/multicomplete/cities", r -> { Api.needUser(r); return result(toArray(cities(r))); });
        on(REST, "GET /v1/tags", r -> { Api.needUser(r); return result(arr(rseed(), "tag_groups")); });
        on(REST, "GET /v1/multicomplete", r -> {
            Api.needUser(r);
            String q = r.p("q"), city = r.p("city_id");
            List<JsonElement> rs = objs(arr(rseed(), "items")).stream().filter(x -> city == null || String.valueOf(lng(x, "city_id")).equals(city))
                    .filter(x -> containsCi(str(x, "name"), q)).map(Market::pubRestaurant).collect(Collectors.toList());
            List<JsonElement> types = objs(arr(rseed(), "types")).stream().filter(x -> containsCi(str(x, "name"), q)).collect(Collectors.toList());
            JsonArray kitchens = new JsonArray();
            for (JsonObject g : objs(arr(rseed(), "tag_groups")))
                if ("Кухня".equals(str(g, "name"))) objs(arr(g, "tags")).stream().filter(x -> containsCi(str(x, "name"), q)).forEach(kitchens::add);
            return result(o("restaurants", toArray(rs), "types", toArray(types), "kitchens", kitchens));
        });
        on(REST, "GET /v1/restaurants/{id}", r -> { Api.needUser(r); return result(pubRestaurant(restaurant(r.v("id")))); });
        // a type found by the search (multicomplete) is asked for as a tag, as the kitchens are
        on(REST, "GET /v1/restaurants", r -> {
            Api.needUser(r);
            List<String> tags = r.list("tag_ids");
            String city = r.p("city_id"), type = r.p("type_id");
            List<JsonObject> l = objs(arr(rseed(), "items")).stream().filter(x -> city == null || String.valueOf(lng(x, "city_id")).equals(city))
                    .filter(x -> type == null || String.valueOf(lng(x, "type_id")).equals(type))
                    .filter(x -> tags.stream().allMatch(t -> arr(x, "tag_ids").contains(new JsonPrimitive(Integer.parseInt(t))) || t.equals(String.valueOf(lng(x, "type_id")))))
                    .filter(x -> containsCi(str(x, "name"), r.p("q")))
                    .sorted(Comparator.comparingDouble((JsonObject x) -> -num(x, "rating"))).map(Market::pubRestaurant).collect(Collectors.toList());
            return page(l, r.i("page", 1), 10);
        });
        on(REST, "GET /v1/compilations", r -> {
            Api.needUser(r);
            String city = r.p("city_id");
            return result(toArray(objs(arr(rseed(), "compilations")).stream().filter(c -> city == null || String.valueOf(lng(c, "city_id")).equals(city))
                    .map(c -> without(c, "restaurant_ids")).collect(Collectors.toList())));
        });
        on(REST, "GET /v1/compilations/{id}", r -> {
            Api.needUser(r);
            JsonObject c = objs(arr(rseed(), "compilations")).stream().filter(x -> String.valueOf(lng(x, "id")).equals(r.v("id"))).findFirst()
                    .orElseThrow(() -> error(404, "compilation not found"));
            JsonArray out = new JsonArray();
            for (JsonElement id : arr(c, "restaurant_ids")) out.add(pubRestaurant(restaurant(id.getAsString())));
            return result(out);
        });
        on(REST, "GET /v1/times/{id}", r -> {
            Api.needUser(r);
            int visitors = r.i("visitors", 1);
            if (visitors < 1) throw error(422, "visitors must be positive");
            return result(strings(times(restaurant(r.v("id")), date(r.p("date", today().toString())), visitors)));
        });
        on(REST, "POST /v1/reservations/create", r -> {
            Api.needUser(r);
            JsonObject rest = restaurant(r.need("restaurant_id"));
            String name = r.need("name"), phone = digits(r.need("phone"));
            int visitors = r.i("visitors", 0);
            if (visitors < 1 || phone.length() < 10) throw error(422, "visitors and a phone number are required");
            Instant at = instant(r.need("date"));
            LocalDateTime when = LocalDateTime.ofInstant(at, zone);
            if (!times(rest, when.toLocalDate(), visitors).contains(when.toLocalTime().toString())) throw error(422, "Это время недоступно");
            String id = String.valueOf(SEQ.incrementAndGet()), type = str(rest, "reservation_type");
            JsonObject res = o("reservation_id", id, "reservation_type", type, "restaurant_id", lng(rest, "id"), "name", name, "phone", phone,
                    "visitors", visitors, "date", when.toString().replace('T', ' '), "comment", r.p("comment"), "user_id", r.p("user_id"),
                    "status", "afisha".equals(type) ? "waiting_code" : "requested", "code", String.format("%05d", RND.nextInt(100000)), "tries", 0);
            reservations.put(id, res);
            record("reservations", res);
            return result(toArray(List.of(o("reservation_id", id, "reservation_type", type, "status", str(res, "status")))));
        });
        on(REST, "POST /v1/reservations/{id}/confirm", r -> {
            Api.needUser(r);
            JsonObject res = reservation(r.v("id"));
            if (!"waiting_code".equals(str(res, "status"))) throw error(409, "Бронь уже подтверждена или не требует кода");
            if (lng(res, "tries") >= 3) throw error(422, "Превышено число попыток ввода кода");
            if (!str(res, "code").equals(r.need("code"))) {
                res.addProperty("tries", lng(res, "tries") + 1);
                throw error(422, "Неверный код подтверждения");
            }
            res.addProperty("status", "confirmed");
            return result(toArray(List.of(o("reservation_id", str(res, "reservation_id"), "reservation_type", str(res, "reservation_type"), "status", "confirmed"))));
        });
    }

    // ---------------------------------------------------------------- kassa (v2 and v3 paths are the same service)

    static JsonObject kseed() { return obj(seed, "kassa"); }

    static JsonObject kitem(String key, String id) {
        return objs(arr(kseed(), key)).stream().filter(x -> String.valueOf(lng(x, "id")).equals(id)).findFirst()
                .orElseThrow(() -> error(404, key + " not found"));
    }

    /** Sessions matching event/place, city, [date_from, date_to] (days, inclusive) and formats. */
    static List<JsonObject> sessionsFor(Req r, Long event, Long place) {
        LocalDate from = r.p("date_from") == null ? today() : date(r.p("date_from"));
        LocalDate to = r.p("date_to") == null ? from.plusDays(30) : date(r.p("date_to"));
        String city = r.p("city_id");
        List<String> formats = r.list("formats");
        return sessions.stream().filter(s -> event == null || lng(s, "event_id") == event).filter(s -> place == null || lng(s, "place_id") == place)
                .filter(s -> city == null || city.isEmpty() || String.valueOf(lng(kitem("places", String.valueOf(lng(s, "place_id"))), "city_id")).equals(city))
                .filter(s -> { LocalDate d = LocalDateTime.ofInstant(instant(str(s, "datetime")), zone).toLocalDate(); return !d.isBefore(from) && !d.isAfter(to); })
                .filter(s -> Instant.parse(str(s, "datetime")).isAfter(Instant.now()))
                .filter(s -> formats.isEmpty() || StreamSupport.stream(arr(s, "formats").spliterator(), false).anyMatch(f -> formats.contains(f.getAsString())))
                .sorted(Comparator.comparing(s -> str(s, "datetime"))).collect(Collectors.toList());
    }

    static JsonObject placeBrief(JsonObject p) { return o("id", lng(p, "id"), "name", str(p, "name"), "metro", str(p, "metro"), "address", str(p, "address"),
            "latitude", num(p, "latitude"), "longitude", num(p, "longitude")); }

    static JsonObject eventView(JsonObject e, List<JsonObject> ss) {
        JsonObject v = without(e, "views");
        v.addProperty("min_price", ss.stream().mapToDouble(s -> num(s, "min_price")).min().orElse(0));
        v.addProperty("max_price", ss.stream().mapToDouble(s -> num(s, "max_price")).max().orElse(0));
        v.addProperty("min_date", ss.isEmpty() ? null : str(ss.get(0), "datetime"));
        v.add("places", toArray(ss.stream().map(s -> lng(s, "place_id")).distinct().map(id -> placeBrief(kitem("places", String.valueOf(id)))).collect(Collectors.toList())));
        return v;
    }

    static List<JsonObject> events(Req r, String tag) {
        String sort = r.p("sort", "date");
        // the age filter comes back as the label it was offered under ("12+")
        int age = digits(r.p("age")).isEmpty() ? 99 : Integer.parseInt(digits(r.p("age")));
        List<String> genres = r.list("genres");
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject e : objs(arr(kseed(), "events"))) {
            if (tag != null && !tag.isEmpty() && !tag.equals(str(e, "tag"))) continue;
            if (lng(e, "age_restriction") > age || !containsCi(str(e, "name"), r.p("q"))) continue;
            if (!genres.isEmpty() && StreamSupport.stream(arr(e, "genres").spliterator(), false).noneMatch(g -> genres.contains(g.getAsString()))) continue;
            List<JsonObject> ss = sessionsFor(r, lng(e, "id"), null);
            if (!ss.isEmpty()) l.add(eventView(e, ss));
        }
        // the app's sort names: rating, view_count_daily, release_date (newest first); anything else is by the next session
        Map<String, Comparator<JsonObject>> sorts = Map.of("rating", Comparator.comparingDouble(e -> -num(e, "rating")),
                "view_count_daily", Comparator.comparingDouble(e -> -num(kitem("events", String.valueOf(lng(e, "id"))), "views")),
                "release_date", Comparator.comparing((JsonObject e) -> str(e, "release_date")).reversed(),
                "date", Comparator.comparing(e -> str(e, "min_date")));
        l.sort(sorts.getOrDefault(sort, sorts.get("date")));
        return l;
    }

    static List<JsonObject> places(Req r) {
        String tag = r.p("tag"), city = r.p("city_id");
        List<String> cats = r.list("place_tags");
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject p : objs(arr(kseed(), "places"))) {
            if (city != null && !city.isEmpty() && !String.valueOf(lng(p, "city_id")).equals(city)) continue;
            if ((tag != null && !tag.isEmpty() && !tag.equals(str(p, "tag"))) || !containsCi(str(p, "name"), r.p("q"))) continue;
            if (!cats.isEmpty() && !cats.contains(str(p, "category"))) continue;
            JsonObject v = p.deepCopy();
            v.addProperty("exist_show", !sessionsFor(r, null, lng(p, "id")).isEmpty());
            l.add(v);
        }
        l.sort(Comparator.comparingDouble(p -> -num(p, "rating")));
        return l;
    }

    static JsonObject limited(List<? extends JsonElement> l, Req r) {
        return r.p("limit") != null && r.p("page") == null ? page(l, 1, r.i("limit", 5)) : page(l, r.i("page", 1), r.i("limit", 10));
    }

    static JsonObject show(JsonObject s) {
        return o("id", str(s, "id"), "datetime", str(s, "datetime"), "formats", s.get("formats"), "min_price", num(s, "min_price"),
                "max_price", num(s, "max_price"), "widget", "https://" + KASSA + "/widget/" + str(s, "id"));
    }

    /** Sessions grouped by place (for an event) or by event (for a place), one page of groups; the app reads the group's head as "event" either way. */
    static JsonObject grouped(List<JsonObject> ss, String by, Req r) {
        Map<Long, List<JsonObject>> g = ss.stream().collect(Collectors.groupingBy(s -> lng(s, by + "_id"), LinkedHashMap::new, Collectors.toList()));
        List<JsonObject> out = new ArrayList<>();
        g.forEach((id, l) -> {
            JsonObject head = by.equals("place") ? placeBrief(kitem("places", String.valueOf(id))) : o("id", id, "name", str(kitem("events", String.valueOf(id)), "name"));
            out.add(o("event", head, "shows", toArray(l.stream().map(Market::show).collect(Collectors.toList()))));
        });
        return page(out, r.i("page", 1), 10);
    }

    static JsonArray formats(List<JsonObject> ss) {
        return strings(ss.stream().flatMap(s -> StreamSupport.stream(arr(s, "formats").spliterator(), false)).map(JsonElement::getAsString)
                .distinct().collect(Collectors.toList()));
    }

    static void kassa() {
        LocalDate t0 = today();
        for (JsonObject s : objs(arr(kseed(), "sessions")))
            for (JsonElement d : arr(s, "days"))
                for (JsonElement t : arr(s, "times")) {
                    Instant at = t0.plusDays(d.getAsInt()).atTime(LocalTime.parse(t.getAsString())).atZone(zone).toInstant();
                    sessions.add(o("id", "s" + SEQ.incrementAndGet(), "event_id", lng(s, "event_id"), "place_id", lng(s, "place_id"), "datetime", iso(at),
                            "formats", s.get("formats"), "min_price", arr(s, "price").get(0).getAsDouble(), "max_price", arr(s, "price").get(1).getAsDouble()));
                }
        String v = "/api/v{ver}";
        on(KASSA, "GET " + v + "/cities", r -> result(toArray(objs(arr(kseed(), "cities")).stream().filter(c -> containsCi(str(c, "name"), r.p("q"))).collect(Collectors.toList()))));
        on(KASSA, "GET " + v + "/compilations", r -> {
            List<JsonObject> l = objs(arr(kseed(), "compilations")).stream().filter(c -> !events(r, str(c, "tag")).isEmpty()).collect(Collectors.toList());
            return result(toArray(l));
        });
        on(KASSA, "GET " + v + "/events", r -> limited(events(r, r.p("tag")), r));
        on(KASSA, "GET " + v + "/places", r -> limited(places(r), r));
        on(KASSA, "GET " + v + "/filters/events", r -> {
            List<JsonObject> l = events(r, r.p("tag"));
            return result(o("genres", strings(l.stream().flatMap(e -> StreamSupport.stream(arr(e, "genres").spliterator(), false)).map(JsonElement::getAsString)
                    .distinct().sorted().collect(Collectors.toList())), "ages", strings(l.stream().map(e -> lng(e, "age_restriction") + "+").distinct().sorted().collect(Collectors.toList()))));
        });
        on(KASSA, "GET " + v + "/filters/places", r -> result(strings(places(r).stream().map(p -> str(p, "category")).distinct().sorted().collect(Collectors.toList()))));
        on(KASSA, "GET " + v + "/events/{id}", r -> {
            JsonObject e = kitem("events", r.v("id"));
            return result(toArray(List.of(eventView(e, sessionsFor(r, lng(e, "id"), null)))));
        });
        on(KASSA, "GET " + v + "/places/{id}", r -> {
            JsonObject p = kitem("places", r.v("id")).deepCopy();
            List<JsonObject> ss = sessionsFor(r, null, lng(p, "id"));
            p.addProperty("exist_show", !ss.isEmpty());
            p.add("events", toArray(ss.stream().map(s -> lng(s, "event_id")).distinct().map(id -> eventView(kitem("events", String.valueOf(id)),
                    ss.stream().filter(s -> lng(s, "event_id") == id).collect(Collectors.toList()))).collect(Collectors.toList())));
            return result(p);
        });
        on(KASSA, "GET " + v + "/events/{id}/formats", r -> result(formats(sessionsFor(r, lng(kitem("events", r.v("id")), "id"), null))));
        on(KASSA, "GET " + v + "/events/{id}/sessions", r -> grouped(sessionsFor(r, lng(kitem("events", r.v("id")), "id"), null), "place", r));
        on(KASSA, "GET " + v + "/places/{id}/formats", r -> result(formats(sessionsFor(r, null, lng(kitem("places", r.v("id")), "id")))));
        on(KASSA, "GET " + v + "/places/{id}/sessions", r -> grouped(sessionsFor(r, null, lng(kitem("places", r.v("id")), "id")), "event", r));
        for (String kind : List.of("events", "places"))
            on(KASSA, "POST " + v + "/" + kind + "/{id}/reservations", r -> {
                JsonObject item = kitem(kind, r.v("id"));
                JsonObject res = o("reservation_id", String.valueOf(SEQ.incrementAndGet()), kind.substring(0, 5) + "_id", lng(item, "id"),
                        "user_id", r.need("user_id"), "city_id", r.p("city_id"), "created_at", now());
                record("kassa_reservations", res);
                return new Created(result(res));
            });
        on(KASSA, "GET /widget/{id}", r -> {
            JsonObject s = sessions.stream().filter(x -> str(x, "id").equals(r.v("id"))).findFirst().orElseThrow(() -> error(404, "session not found"));
            JsonObject e = kitem("events", String.valueOf(lng(s, "event_id"))), p = kitem("places", String.valueOf(lng(s, "place_id")));
            return Api.html("<html><body><h1>" + str(e, "name") + "</h1><p>" + str(p, "name") + ", " + str(s, "datetime") + "</p><p>от "
                    + num(s, "min_price") + " ₽</p></body></html>");
        });
    }

    // ---------------------------------------------------------------- hotels

    static JsonObject hseed() { return obj(seed, "hotels"); }

    static JsonObject region(String id) {
        return objs(arr(hseed(), "regions")).stream().filter(x -> String.valueOf(lng(x, "id")).equals(id)).findFirst()
                .orElseThrow(() -> error(404, "region not found"));
    }

    static JsonObject hotelOrder(JsonObject u, Req r) {
        String hash = r.need("book_hash");
        JsonObject rate = hotelSearches.values().stream().flatMap(s -> objs(arr(s, "items")).stream())
                .flatMap(h -> objs(arr(h, "rates")).stream().map(x -> { JsonObject c = x.deepCopy(); c.addProperty("hotel_name", str(obj(h, "hotel"), "name")); return c; }))
                .filter(x -> hash.equals(str(x, "book_hash"))).findFirst().orElseThrow(() -> error(404, "rate not found: search again"));
        JsonObject ord = newOrder(u, "hotel", str(rate, "hotel_name") + ", " + str(rate, "room_name"), num(rate, "rate_price"), str(rate, "currency"), rate);
        return result(o("order_id", str(ord, "order_id"), "payment_url", str(ord, "payment_url"), "amount", num(ord, "amount"),
                "currency", str(ord, "currency"), "status", "unpaid"));
    }

    static void hotels() {
        String v = "/api/v3/client/hotels";
        on(Api.API, "GET " + v + "/currencies", r -> result(arr(hseed(), "currencies")));
        on(Api.API, "GET " + v + "/regions", r -> {
            Api.needUser(r);
            String q = r.p("q");
            Map<Long, String> names = objs(arr(hseed(), "regions")).stream().collect(Collectors.toMap(x -> lng(x, "id"), x -> str(x, "name")));
            return result(o("regions", toArray(objs(arr(hseed(), "regions")).stream().filter(x -> containsCi(str(x, "name"), q)).collect(Collectors.toList())),
                    "hotels", toArray(objs(arr(hseed(), "items")).stream().filter(x -> containsCi(str(x, "name"), q))
                            .map(x -> o("id", str(x, "id"), "name", str(x, "name"), "region_id", lng(x, "region_id"), "region_name", names.get(lng(x, "region_id"))))
                            .collect(Collectors.toList()))));
        });
        on(Api.API, "POST " + v + "/search", r -> {
            Api.needUser(r);
            LocalDate in = date(r.need("checkin")), out = date(r.need("checkout"));
            int adults = r.i("adults", 1);
            List<String> children = r.list("children");
            String currency = r.p("currency", "RUB"), hotel = r.p("hotel_id");
            if (in.isBefore(today()) || !out.isAfter(in) || adults < 1) throw error(422, "check the dates and guests");
            long nights = Duration.between(in.atStartOfDay(), out.atStartOfDay()).toDays();
            String sid = "hs" + SEQ.incrementAndGet();
            JsonArray items = new JsonArray();
            String regionId = hotel == null ? r.need("region_id") : null;
            for (JsonObject h : objs(arr(hseed(), "items"))) {
                if (hotel != null ? !hotel.equals(str(h, "id")) : !String.valueOf(lng(h, "region_id")).equals(regionId)) continue;
                JsonArray rates = new JsonArray(), groups = new JsonArray();
                for (JsonObject g : objs(arr(h, "room_groups"))) {
                    double rub = num(g, "price") * nights * (1 + 0.5 * (adults - 1) + 0.3 * children.size());
                    rates.add(o("book_hash", sid + "-" + str(h, "id") + "-" + lng(g, "room_group_id"), "room_group_id", lng(g, "room_group_id"),
                            "room_name", str(g, "name"), "rate_price", convert(rub, currency), "currency", currency, "meal", o("name", str(g, "meal")),
                            "payment_options", o("payment_types", List.of(o("type", "now", "amount", convert(rub, currency)))),
                            "cancellation_info", o("free_cancellation_before", g.get("free_cancel").getAsBoolean() ? iso(in.minusDays(1).atStartOfDay(zone).toInstant()) : null),
                            "serp_filters", g.get("free_cancel").getAsBoolean() ? List.of(o("name", "free_cancellation", "ru_name", "Бесплатная отмена")) : List.of()));
                    groups.add(o("room_group_id", lng(g, "room_group_id"), "name", str(g, "name"), "image_list_tmpl",
                            List.of(o("src", "https://files.service.example/img/room-" + str(h, "id") + "-" + lng(g, "room_group_id") + ".png")), "amenities", List.of()));
                }
                JsonObject hv = without(h, "room_groups", "region_id");
                hv.add("room_groups", groups);
                items.add(o("hotel", hv, "rates", rates));
            }
            hotelSearches.put(sid, o("session_id", sid, "polls", 0, "items", items, "checkin", in.toString(), "checkout", out.toString()));
            return result(o("session_id", sid));
        });
        on(Api.API, "GET " + v + "/search/{sid}/status", r -> {
            JsonObject s = hotelSearches.get(r.v("sid"));
            if (s == null) throw error(404, "search session not found");
            // the first poll finds the search still running, later polls find it done
            boolean done = lng(s, "polls") > 0;
            s.addProperty("polls", lng(s, "polls") + 1);
            int pages = (arr(s, "items").size() + 4) / 5;
            return result(o("pages", done ? pages : 0, "status", done ? 1 : 0));
        });
        on(Api.API, "GET " + v + "/search/{sid}/pages/{page}", r -> {
            JsonObject s = hotelSearches.get(r.v("sid"));
            if (s == null) throw error(404, "search session not found");
            return page(objs(arr(s, "items")), Integer.parseInt(r.v("page")), 5);
        });
        on(Api.API, "POST " + v + "/orders", r -> hotelOrder(Api.needUser(r), r));
    }

    // ---------------------------------------------------------------- air tickets

    static JsonObject aseed() { return obj(seed, "avia"); }

    static boolean at(String code, String q) {
        JsonObject a = objs(arr(aseed(), "airports")).stream().filter(x -> code.equals(str(x, "code"))).findFirst().orElse(null);
        return q.equalsIgnoreCase(code) || (a != null && q.equalsIgnoreCase(str(a, "city_code")));
    }

    /** A flight on a day; sc is the searched class ("E" economy, "B" business), which the segment carries as service_class. */
    static JsonObject segment(JsonObject f, LocalDate day, String currency, double pax, String sc) {
        LocalDateTime dep = day.atTime(LocalTime.parse(str(f, "dep"))), arr = dep.plusMinutes(lng(f, "minutes"));
        return o("flight_code", str(f, "flight_code"), "airline", obj(obj(aseed(), "airlines"), str(f, "airline")),
                "plane", o("name", str(f, "plane")), "baggage", o("quantity", String.valueOf(lng(f, "baggage"))), "service_class", sc,
                "flight_time", lng(f, "minutes") / 60 + " ч " + lng(f, "minutes") % 60 + " мин",
                "departure", o("airport_code", str(f, "from"), "city", city(str(f, "from")), "date", iso(dep.atZone(zone).toInstant())),
                "arrival", o("airport_code", str(f, "to"), "city", city(str(f, "to")), "date", iso(arr.atZone(zone).toInstant())),
                "price", convert(num(f, "price") * pax, currency));
    }

    static String city(String code) {
        return objs(arr(aseed(), "airports")).stream().filter(x -> code.equals(str(x, "code"))).map(x -> str(x, "city_rus_name")).findFirst().orElse(code);
    }

    /** Direct flights, and with direct=false also one change of at least an hour on the same day. */
    static JsonArray variants(String from, String to, LocalDate day, boolean direct, String currency, double pax, String sc, String prefix) {
        List<JsonObject> fl = objs(arr(aseed(), "flights"));
        List<List<JsonObject>> routes = new ArrayList<>();
        for (JsonObject f : fl) if (at(str(f, "from"), from) && at(str(f, "to"), to)) routes.add(List.of(f));
        if (!direct)
            for (JsonObject a : fl) for (JsonObject b : fl)
                if (at(str(a, "from"), from) && !at(str(a, "to"), to) && str(a, "to").equals(str(b, "from")) && at(str(b, "to"), to)
                        && LocalTime.parse(str(a, "dep")).plusMinutes(lng(a, "minutes") + 60).isBefore(LocalTime.parse(str(b, "dep"))))
                    routes.add(List.of(a, b));
        JsonArray out = new JsonArray();
        for (List<JsonObject> rt : routes) {
            JsonArray segs = new JsonArray();
            rt.forEach(f -> segs.add(segment(f, day, currency, pax, sc)));
            double price = StreamSupport.stream(segs.spliterator(), false).mapToDouble(s -> num(s.getAsJsonObject(), "price")).sum();
            out.add(o("variant_id", prefix + out.size(), "price", Math.round(price * 100) / 100.0, "route", segs));
        }
        return out;
    }

    static LocalDate day(String d, String m) {
        MonthDay md = MonthDay.of(Integer.parseInt(m), Integer.parseInt(d));
        LocalDate x = md.atYear(today().getYear());
        return x.isBefore(today()) ? x.plusYears(1) : x;
    }

    static void avia() {
        String v = "/api/v3/client/avia";
        on(Api.API, "GET " + v + "/currencies", r -> result(arr(aseed(), "currencies")));
        on(Api.API, "GET " + v + "/airports", r -> {
            Api.needUser(r);
            String q = r.p("q", "");
            return result(toArray(objs(arr(aseed(), "airports")).stream().filter(a -> str(a, "code").equalsIgnoreCase(q) || containsCi(str(a, "rus_name"), q)
                    || containsCi(str(a, "city_rus_name"), q)).collect(Collectors.toList())));
        });
        on(Api.API, "GET " + v + "/tickets", r -> {
            JsonObject u = Api.needUser(r);
            String from = r.need("FROM"), to = r.need("TO"), currency = r.p("currency", "RUB");
            rate(currency);
            int ad = r.i("AD", 1), cn = r.i("CN", 0), in = r.i("IN", 0);
            if (ad < 1 || in > ad) throw error(422, "at least one adult, and no more infants than adults");
            String sc = "B".equalsIgnoreCase(r.p("SC", "E")) ? "B" : "E";
            double pax = (ad + 0.75 * cn + 0.1 * in) * (sc.equals("B") ? 2.5 : 1);
            boolean direct = "1".equals(r.p("DIRECT"));
            String rid = "ar" + SEQ.incrementAndGet();
            JsonArray fwd = variants(from, to, day(r.need("DAYTO"), r.need("MONTHTO")), direct, currency, pax, sc, rid + "-f");
            JsonArray back = "1".equals(r.p("ONEWAY", "1")) ? new JsonArray()
                    : variants(r.p("RFROM", to), r.p("RTO", from), day(r.need("RDAYTO"), r.need("RMONTHTO")), direct, currency, pax, sc, rid + "-b");
            JsonObject t = o("request_id", rid, "f_id", rid + "-1", "f", 1, "currency", currency, "forward", fwd, "backward", back);
            aviaSearches.put(rid, t);
            record("avia_searches", o("phone", str(u, "phone"), "request_id", rid, "from", from, "to", to));
            return result(fwd.isEmpty() ? new JsonArray() : toArray(List.of(t)));
        });
        on(Api.API, "POST " + v + "/orders", r -> {
            JsonObject u = Api.needUser(r);
            JsonObject t = aviaSearches.get(r.need("request_id"));
            if (t == null) throw error(404, "search not found");
            List<String> ids = r.list("variant_id");
            if (ids.isEmpty()) throw error(422, "variant_id is required");
            double sum = 0;
            for (String id : ids) {
                JsonObject var = objs(arr(t, "forward")).stream().filter(x -> id.equals(str(x, "variant_id"))).findFirst()
                        .or(() -> objs(arr(t, "backward")).stream().filter(x -> id.equals(str(x, "variant_id"))).findFirst())
                        .orElseThrow(() -> error(404, "variant not found: " + id));
                sum += num(var, "price");
            }
            JsonObject ord = newOrder(u, "avia", String.join(", ", ids), sum, str(t, "currency"), o("request_id", str(t, "request_id"), "variant_ids", ids));
            return result(o("order_id", str(ord, "order_id"), "payment_url", str(ord, "payment_url"), "amount", num(ord, "amount"),
                    "currency", str(ord, "currency"), "status", "unpaid"));
        });
    }
}
