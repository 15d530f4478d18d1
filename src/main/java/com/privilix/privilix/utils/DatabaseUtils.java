/*
 * Static helpers that move JSON payloads and Gson-built entities into the default Realm database
 * and read them back for screens across the app: news, events, benefits, air tickets, hotels,
 * requests, stickers, chat, legal, accounting and medicine discussions, restaurants and congress
 * data. Most write methods follow one pattern. They open the default Realm instance and begin a
 * write transaction only when none is open. They then clear or look up the affected rows, insert
 * or upsert, commit and close. Most read methods open an instance and return live RealmResults or
 * managed objects without closing it, because those results stay bound to that instance. A few
 * helpers also use AppStorage preferences, the device media store, the socket client and the lock
 * manager.
 */
package com.privilix.privilix.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.privilix.privilix.customView.lollipin.managers.LockManager;
import com.privilix.privilix.customView.matisse.internal.entity.Item;
import com.privilix.privilix.entities.Article;
import com.privilix.privilix.entities.ArticleNew;
import com.privilix.privilix.entities.Benefit;
import com.privilix.privilix.entities.BenefitIntent;
import com.privilix.privilix.entities.BenefitsRubric;
import com.privilix.privilix.entities.CommonRequests;
import com.privilix.privilix.entities.CurrencyAWAD;
import com.privilix.privilix.entities.CurrencyHotel;
import com.privilix.privilix.entities.Event;
import com.privilix.privilix.entities.EventNew;
import com.privilix.privilix.entities.EventsRubric;
import com.privilix.privilix.entities.EventsRubricNew;
import com.privilix.privilix.entities.Image;
import com.privilix.privilix.entities.MarketplaceSettings;
import com.privilix.privilix.entities.NewsRubric;
import com.privilix.privilix.entities.RubricCommonRequests;
import com.privilix.privilix.entities.Sticker;
import com.privilix.privilix.entities.TransferItem;
import com.privilix.privilix.entities.accounting.AccountingDiscussion;
import com.privilix.privilix.entities.accounting.AccountingMessage;
import com.privilix.privilix.entities.accounting.AccountingRubric;
import com.privilix.privilix.entities.accounting.AccountingTemplate;
import com.privilix.privilix.entities.awad.Airport;
import com.privilix.privilix.entities.awad.AviaRoute;
import com.privilix.privilix.entities.awad.AviaRouteNew;
import com.privilix.privilix.entities.awad.AviaTicketNew;
import com.privilix.privilix.entities.benefit.ActionButton;
import com.privilix.privilix.entities.benefit.ActionMP;
import com.privilix.privilix.entities.benefit.ActionMeta;
import com.privilix.privilix.entities.benefit.BenefitsRubricV2;
import com.privilix.privilix.entities.benefit.BenefitsV2;
import com.privilix.privilix.entities.events.ActionEventsButton;
import com.privilix.privilix.entities.events.ActionEventsMP;
import com.privilix.privilix.entities.events.ActionEventsMeta;
import com.privilix.privilix.entities.events.EventV2;
import com.privilix.privilix.entities.events.EventsRubricV2;
import com.privilix.privilix.entities.events.Rubric;
import com.privilix.privilix.entities.hotel.Hotel;
import com.privilix.privilix.entities.hotel.HotelOrderBooking;
import com.privilix.privilix.entities.hotel.HotelOrderPayload;
import com.privilix.privilix.entities.hotel.HotelPaymentTransaction;
import com.privilix.privilix.entities.hotel.HotelRegion;
import com.privilix.privilix.entities.kassa.KassaCity;
import com.privilix.privilix.entities.kassa.KassaGenre;
import com.privilix.privilix.entities.kongress.KongressEventDateItem;
import com.privilix.privilix.entities.kongress.KongressEventItem;
import com.privilix.privilix.entities.kongress.KongressItem;
import com.privilix.privilix.entities.kongress.KongressProgramItem;
import com.privilix.privilix.entities.kongress.KongressServiceItem;
import com.privilix.privilix.entities.legal.LegalDiscussion;
import com.privilix.privilix.entities.legal.LegalMessage;
import com.privilix.privilix.entities.legal.LegalRubric;
import com.privilix.privilix.entities.legal.LegalTemplate;
import com.privilix.privilix.entities.medicine.MedicineDiscussion;
import com.privilix.privilix.entities.medicine.MedicineMessage;
import com.privilix.privilix.entities.medicine.MedicineRubric;
import com.privilix.privilix.entities.medicine.MedicineTemplate;
import com.privilix.privilix.entities.message.Message;
import com.privilix.privilix.entities.message.MessageImage;
import com.privilix.privilix.entities.message.MessagePartsAudio;
import com.privilix.privilix.entities.message.MessagePartsDoc;
import com.privilix.privilix.entities.message.MessagePartsImage;
import com.privilix.privilix.entities.message.MessagePartsUrl;
import com.privilix.privilix.entities.message.MessageReply;
import com.privilix.privilix.entities.news.ActionNewsButton;
import com.privilix.privilix.entities.news.ActionNewsMP;
import com.privilix.privilix.entities.news.ActionNewsMeta;
import com.privilix.privilix.entities.news.NewsRubricV2;
import com.privilix.privilix.entities.news.NewsV2;
import com.privilix.privilix.entities.news.RubricV2;
import com.privilix.privilix.entities.request.RequestEvents;
import com.privilix.privilix.entities.request.RequestPayment;
import com.privilix.privilix.entities.request.RequestResultRecord;
import com.privilix.privilix.entities.request.RequestUrl;
import com.privilix.privilix.entities.restaurants.RestaurantCity;
import com.privilix.privilix.entities.restaurants.RestaurantCompilation;
import com.privilix.privilix.entities.restaurants.RestaurantListTags;
import com.privilix.privilix.entities.restaurants.RestaurantTag;
import com.privilix.privilix.helpers.AppStorage;
import com.privilix.privilix.helpers.CapitalizeHelper;
import com.privilix.privilix.helpers.FileHelper;
import com.privilix.privilix.helpers.Utils;
import com.privilix.privilix.socket.SocketClient;

import io.realm.Case;
import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kotlin.Triple;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own and every method is static. The methods that touch the database fetch
 * the default Realm themselves, so the calling thread owns that instance and any live results it
 * returns; Realm instances and their objects must not cross threads.
 */
public class DatabaseUtils {

    /**
     * Returns every stored news rubric, heaviest sort_weight first, copied into an ArrayList. The
     * elements are still managed objects of the instance opened here, which stays open so they
     * remain readable.
     */
    public static ArrayList<NewsRubric> getNewsFromDB() {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<NewsRubric> objects = realm.where(NewsRubric.class).findAll();
        return new ArrayList<>(objects.sort("sort_weight", Sort.DESCENDING));
    }

    /**
     * Replaces the whole NewsRubric table with the given array. The delete and the JSON import
     * share one transaction, so no empty table is committed between them.
     * createOrUpdateAllFromJson requires NewsRubric to have a primary key.
     */
    public static void updateNewsInDB(JsonArray array) {
        Realm realm = Realm.getDefaultInstance();
        // Reuses a transaction the caller already opened on this thread; either way the commit
        // below ends it, so a caller's own transaction is no longer open after this returns.
        if (!realm.isInTransaction()) realm.beginTransaction();
        realm.delete(NewsRubric.class);
        realm.createOrUpdateAllFromJson(NewsRubric.class, array.toString());
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Stores one page of articles, either for the rubric named in the request's rubric_id query
     * parameter or for the combined feed when that parameter is absent. Page 1 clears the stored
     * articles of that bucket first, so a refresh starts clean while later pages add to it.
     * Without a rubric, each article id gets an "_all" suffix and news_rubric_id becomes
     * "news_rubric_all". The combined copy then has its own primary key and does not overwrite the
     * copy saved under a specific rubric.
     */
    public static void updateNewsByID(JsonArray array, Request request) {
        // Stays 0 when the request carries no page parameter, which skips the clearing step below
        // and only upserts.
        int page = 0;
        String rubricId = null;
        if (request != null && request.url() != null) {
            List<String> params = request.url().queryParameterValues("rubric_id");
            if (params != null && params.size() > 0) {
                rubricId = params.get(0);
            }
        }
        if (request != null && request.url() != null) {
            List<String> params = request.url().queryParameterValues("page");
            if (params != null && params.size() > 0) {
                // Integer.valueOf throws NumberFormatException for a non-numeric page value; this
                // happens before any transaction is opened.
                page = Integer.valueOf(params.get(0));
            }
        }
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        // Clears only the bucket being reloaded. Example: rubric_id=7 with page=1 deletes articles
        // whose news_rubric_id is "7", leaving "news_rubric_all" and every other rubric untouched.
        if (page == 1) {
            if (rubricId == null) {
                RealmResults<Article> results = realm.where(Article.class)
                        .equalTo("news_rubric_id", "news_rubric_all").findAll();
                results.deleteAllFromRealm();
            } else {
                RealmResults<Article> results = realm.where(Article.class)
                        .equalTo("news_rubric_id", rubricId).findAll();
                results.deleteAllFromRealm();
            }
        }
        // Edits the Gson tree in place, so the array.toString() below carries the rewritten
        // values. Example without a rubric: {"id":"42"} becomes
        // {"id":"42_all","news_rubric_id":"news_rubric_all"}.
        for (JsonElement jsonElement : array) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            if (rubricId == null) {
                String id = jsonObject.get("id").getAsString();
                if (id != null && !id.isEmpty()) {
                    jsonObject.addProperty("id", id+"_all");
                }
                jsonObject.addProperty("news_rubric_id", "news_rubric_all");
            }
        }
        // Upserts by primary key, so fetching the same page again replaces matching articles
        // instead of adding duplicates.
        realm.createOrUpdateAllFromJson(Article.class, array.toString());
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Live articles of one rubric, newest released_at first. A null id reads the combined
     * "news_rubric_all" bucket that updateNewsByID fills when no rubric_id is sent. The instance
     * stays open for the live results.
     */
    public static RealmResults<Article> getNewsByRubricFromDB(String news_rubric_id) {
        Realm realm = Realm.getDefaultInstance();
        if (news_rubric_id != null) {
            return realm.where(Article.class).equalTo("news_rubric_id", news_rubric_id)
                    .sort("released_at", Sort.DESCENDING)
                    .findAll();
        }
        return realm.where(Article.class).equalTo("news_rubric_id", "news_rubric_all")
                .sort("released_at", Sort.DESCENDING)
                .findAll();
    }

    /**
     * Puts true as each Triple's first value for rubrics read from the database, while
     * getEventsRubricFromServer puts false. This lets a merged list tell cached entries from fresh
     * ones. The second value is the id and the third is the name.
     */
    public static ArrayList<Triple<Boolean, String, String>> getEventsRubricFromDB() {
        Realm realm = Realm.getDefaultInstance();
        ArrayList<Triple<Boolean, String, String>> list = new ArrayList<>();
        RealmResults<EventsRubric> results = realm.where(EventsRubric.class).findAll();
        for (EventsRubric eventsRubric : results) {
            list.add(new Triple<>(true, eventsRubric.getId(), eventsRubric.getName()));
        }
        return list;
    }

    /**
     * Converts a server array into (false, id, name) triples without touching the database.
     * Elements that are not objects, or that lack a non-null id or name, are skipped. Example:
     * [{"id":3,"name":"Music"},{"id":4}] yields one triple, (false, "3", "Music"), since
     * getAsString turns the number 3 into "3".
     */
    public static ArrayList<Triple<Boolean, String, String>> getEventsRubricFromServer(JsonArray array) {
        ArrayList<Triple<Boolean, String, String>> list = new ArrayList<>();
        for (JsonElement jsonElement : array) {
            if (jsonElement.isJsonObject()) {
                JsonObject jsonObject = (JsonObject) jsonElement;
                String id = null, name = null;
                if (jsonObject.get("id") != null && !jsonObject.get("id").isJsonNull()) {
                    id = jsonObject.get("id").getAsString();
                }
                if (jsonObject.get("name") != null && !jsonObject.get("name").isJsonNull()) {
                    name = jsonObject.get("name").getAsString();
                }
                if (id != null && name != null) list.add(new Triple<>(false, id, name));
            }
        }
        return list;
    }

    /**
     * Stores a page of events described by the request: the rubric comes from the by_rubric query
     * parameter and paging from offset. With no rubric, ids get an "_all" suffix and each saved
     * event is given the rubric "event_rubric_all". With a rubric, the event takes every rubric id
     * listed in its own news_rubric_id array. An event is written only when its JSON object has a
     * news_rubric_id key.
     */
    public static void updateEventsRubricByID(JsonArray array, Request request) {
        Gson gson = new Gson();
        java.lang.reflect.Type elementType = new TypeToken<Event>(){}.getType();
        String rubricId = null;
        if (request != null && request.url() != null) {
            List<String> params = request.url().queryParameterValues("by_rubric");
            if (params != null && params.size() > 0) {
                rubricId = params.get(0);
            }
        }
        int offset = 0;
        if (request != null && request.url() != null) {
            List<String> params = request.url().queryParameterValues("offset");
            if (params != null && params.size() > 0) {
                offset = Integer.valueOf(params.get(0));
            }
        }
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        if (offset == 0 && rubricId == null) {
            RealmQuery<Event> query = realm.where(Event.class);
            query.contains("news_rubric_id", "*event_rubric_all*");
            query.sort("date", Sort.ASCENDING);
            query.findAll();
        }
        // The id is rewritten on the JsonObject before Gson parses it, so the Event built below
        // already carries the suffixed id. Example: "15" becomes "15_all".
        for (JsonElement jsonElement : array) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            if (rubricId == null) {
                String id = jsonObject.get("id").getAsString();
                if (id != null && !id.isEmpty()) {
                    jsonObject.addProperty("id", id+"_all");
                }
            }
            Event event = gson.fromJson(jsonObject, elementType);
            // An object without a news_rubric_id key is parsed but never saved.
            if (jsonObject.get("news_rubric_id") != null) {
                if (rubricId == null) {
                    event.addRubric("event_rubric_all");
                } else {
                    // Expects news_rubric_id to be a JSON array of ids. Each element is added
                    // through addRubric as a string.
                    JsonArray array1 = jsonObject.get("news_rubric_id").getAsJsonArray();
                    if (array1 != null && array1.size() != 0) {
                        for (JsonElement jsonElement1 : jsonObject.get("news_rubric_id").getAsJsonArray()) {
                            event.addRubric(jsonElement1.getAsString());
                        }
                    }
                }
                // Upserts by the event's primary key, so an event already stored under the same id
                // gets the new field values, including its rubric list.
                realm.copyToRealmOrUpdate(event);
            }
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Replaces all EventsRubric rows with the triples' second (id) and third (name) values. The
     * first value, the cached-or-fresh flag, is not stored. An empty list leaves the table empty.
     */
    public static void updateEventsRubric(List<Triple<Boolean, String, String>> events) {
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        realm.delete(EventsRubric.class);
        for (Triple<Boolean, String, String> triple : events) {
            EventsRubric eventsRubric = new EventsRubric();
            eventsRubric.setId(triple.getSecond());
            eventsRubric.setName(triple.getThird());
            realm.copyToRealmOrUpdate(eventsRubric);
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Live events of one rubric, earliest date first; a null id falls back to the combined
     * "event_rubric_all" bucket. The search text is the rubric id wrapped in asterisks, and
     * contains tests it as a substring of the stored news_rubric_id text.
     */
    public static RealmResults<Event> getEventFromDB(String news_rubric_id) {
        Realm realm = Realm.getDefaultInstance();
        if (news_rubric_id != null) {
            RealmQuery<Event> query = realm.where(Event.class);
            query.contains("news_rubric_id", "*"+news_rubric_id+"*");
            query.sort("date", Sort.ASCENDING);
            return query.findAll();
        }
        RealmQuery<Event> query = realm.where(Event.class);
        query.contains("news_rubric_id", "*event_rubric_all*");
        query.sort("date", Sort.ASCENDING);
        return query.findAll();
    }

    /**
     * Like the one-argument version, but can also filter by name. A null rubric id returns every
     * event by date and ignores name. The name group ORs five case-sensitive tests: the name
     * contains the input in lower case, in upper case, in the CapitalizeHelper form or as typed,
     * or starts with the input. A null or empty name skips the group.
     */
    public static RealmResults<Event> getEventFromDB(String news_rubric_id, String name) {
        Realm realm = Realm.getDefaultInstance();
        if (news_rubric_id != null) {
            if (name != null && !name.isEmpty()) {
                RealmQuery<Event> query = realm.where(Event.class);
                query.contains("news_rubric_id", "*"+news_rubric_id+"*");
                query.beginGroup();
                query.contains("name", name.toLowerCase());
                query.or();
                query.contains("name", name.toUpperCase());
                query.or();
                query.contains("name", CapitalizeHelper.capitalize(name));
                query.or();
                query.contains("name", name);
                query.or();
                query.beginsWith("name", name);
                query.endGroup();
                query.sort("date", Sort.ASCENDING);
                return query.findAll();
            }
            RealmQuery<Event> query = realm.where(Event.class);
            query.contains("news_rubric_id", "*"+news_rubric_id+"*");
            query.sort("date", Sort.ASCENDING);
            return query.findAll();
        }
        RealmQuery<Event> query = realm.where(Event.class);
        query.sort("date", Sort.ASCENDING);
        return query.findAll();
    }

    /**
     * Private: returns all benefits, heaviest sort_weight first and, among equal weights, highest
     * id first. updateBenefitsList uses it to collect the ids already stored.
     */
    private static RealmResults<Benefit> getBenefitsFromDB() {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<Benefit> query = realm.where(Benefit.class);
        query.sort("sort_weight", Sort.DESCENDING, "id", Sort.DESCENDING);
        return query.findAll();
    }

    /**
     * Same ordering as getBenefitsFromDB, narrowed to one rubric through id_category, which
     * updateBenefitsList copies from each benefit's rubric id. A null rubric returns every
     * benefit.
     */
    public static RealmResults<Benefit> getBenefitsFromRealm(String rubricId) {
        Realm realm = Realm.getDefaultInstance();
        if (rubricId != null) {
            RealmQuery<Benefit> query = realm.where(Benefit.class).equalTo("id_category", rubricId);
            query.sort("sort_weight", Sort.DESCENDING, "id", Sort.DESCENDING);
            return query.findAll();
        }
        RealmQuery<Benefit> query = realm.where(Benefit.class);
        query.sort("sort_weight", Sort.DESCENDING, "id", Sort.DESCENDING);
        return query.findAll();
    }

    /**
     * All benefits, most recently created first. created_at is written by updateBenefitsList;
     * benefits from the very first load carry epoch 0 and so sort last.
     */
    public static RealmResults<Benefit> getBenefitsSortByDateFromDB() {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<Benefit> query = realm.where(Benefit.class);
        query.sort("created_at", Sort.DESCENDING);
        return query.findAll();
    }

    /**
     * Benefit rubrics, heaviest sort_weight first, as live results on an instance left open.
     */
    public static RealmResults<BenefitsRubric> getBenefitsRubricFromDB() {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<BenefitsRubric> query = realm.where(BenefitsRubric.class);
        query.sort("sort_weight", Sort.DESCENDING);
        return query.findAll();
    }

    /**
     * Combines an optional rubric filter with an optional name search. The name group ORs five
     * case-insensitive tests: contains the lower-case, upper-case, CapitalizeHelper or typed form,
     * or begins with the input. A null or empty name skips the group, so only the rubric filter
     * applies. Results keep the sort_weight-then-id ordering.
     */
    public static RealmResults<Benefit> getBenefitsFromDB(String rubricId, String selectedName) {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<Benefit> query = realm.where(Benefit.class);
        if (rubricId != null) query.equalTo("id_category", rubricId);
        if (selectedName != null && !selectedName.isEmpty()) {
            query.beginGroup();
            query.contains("name", selectedName.toLowerCase(), Case.INSENSITIVE);
            query.or();
            query.contains("name", selectedName.toUpperCase(), Case.INSENSITIVE);
            query.or();
            query.contains("name", CapitalizeHelper.capitalize(selectedName), Case.INSENSITIVE);
            query.or();
            query.contains("name", selectedName, Case.INSENSITIVE);
            query.or();
            query.beginsWith("name", selectedName, Case.INSENSITIVE);
            query.endGroup();
        }
        query.sort("sort_weight", Sort.DESCENDING, "id", Sort.DESCENDING);
        return query.findAll();
    }

    /**
     * Synchronises stored benefits with the server list. A benefit whose id is not stored yet is
     * inserted together with its rubric data. A stored id is updated field by field on the managed
     * object and crossed off a list. Ids still on that list after the loop are deleted, and so are
     * rubrics left with no benefit. A null or empty array instead deletes every benefit and every
     * rubric.
     */
    public static void updateBenefitsList(JsonArray array) {
        Realm realm = Realm.getDefaultInstance();
        Gson gson = new Gson();
        java.lang.reflect.Type elementType = new TypeToken<Benefit>(){}.getType();
        if (array != null && array.size() != 0) {
            // Ids are kept as strings, so the removal further down calls List.remove(Object) and
            // not the index overload. Example: removing "5" drops the id 5, not the sixth entry.
            ArrayList<String> allBenefitsIds = new ArrayList<>();
            for (int i = 0; i < getBenefitsFromDB().size(); i++) {
                Benefit benefitElement = getBenefitsFromDB().get(i);
                if (benefitElement != null) allBenefitsIds.add(String.valueOf(benefitElement.getId()));
            }
            Date currentDate;
            // An empty store means a first load, so every benefit inserted in this call gets
            // created_at = epoch 0. saveLastBenefitDate ignores 0, so a first load records no
            // last-benefit date. Later syncs stamp newly seen benefits with the current time.
            if (allBenefitsIds.size() == 0) {
                currentDate = new Date(0);
            } else {
                currentDate = new Date();
            }
            if (!realm.isInTransaction()) realm.beginTransaction();
            for (JsonElement jsonElement : array) {
                // Gson parses the raw element into an unmanaged Benefit. payload, intent and image
                // are then taken from the same raw JSON below, not from the Gson result.
                Benefit benefit = gson.fromJson(jsonElement, elementType);
                if (benefit != null) {
                    if (!allBenefitsIds.contains(String.valueOf(benefit.getId()))) {
                        if (benefit.getRubric() != null) {
                            // Trims the rubric name and copies the rubric id into id_category, the
                            // field that the rubric filters query.
                            benefit.getRubric().setName(benefit.getRubric().getName().trim());
                            benefit.getRubric().setSort_weight(benefit.getRubric().getSort_weight());
                            benefit.getRubric().setIcon(benefit.getRubric().getIcon());
                            benefit.setIdCategory(benefit.getRubric().getId());
                            benefit.setButtonVisible(benefit.isButtonVisible());
                        }
                        // The same currentDate is shared by every benefit inserted in this call.
                        benefit.setCreated_at(currentDate);
                        if (jsonElement.isJsonObject()) {
                            JsonObject objectBenefit = jsonElement.getAsJsonObject();
                            if (objectBenefit != null && !objectBenefit.isJsonNull()) {
                                // intent and image become managed objects through
                                // createOrUpdateObjectFromJson and are linked only when creation
                                // returns an object; payload is passed over as the raw JSON array.
                                if (objectBenefit.get("payload") != null && !objectBenefit.get("payload").isJsonNull())
                                    benefit.setPayload(objectBenefit.get("payload").getAsJsonArray());
                                if (objectBenefit.get("intent") != null && !objectBenefit.get("intent").isJsonNull()) {
                                    BenefitIntent benefitIntent = realm.createOrUpdateObjectFromJson(BenefitIntent.class, objectBenefit.get("intent").toString());
                                    if (benefitIntent != null) benefit.setIntent(benefitIntent);
                                }
                                if (objectBenefit.get("image") != null && !objectBenefit.get("image").isJsonNull()) {
                                    Image image = realm.createOrUpdateObjectFromJson(Image.class, objectBenefit.get("image").toString());
                                    if (image != null) benefit.setImage(image);
                                }
                            }
                        }
                        realm.copyToRealmOrUpdate(benefit);
                    } else {
                        allBenefitsIds.remove(String.valueOf(benefit.getId()));
                        RealmQuery<Benefit> query = realm.where(Benefit.class);
                        query.equalTo("id", benefit.getId());
                        Benefit benefitFind = query.findFirst();
                        if (benefitFind != null) {
                            // Copies the server's scalar fields onto the managed row
                            // unconditionally. payload, intent and image further down are
                            // refreshed only when the JSON carries them; otherwise the stored
                            // values stay.
                            benefitFind.setName(benefit.getName());
                            benefitFind.setDescription(benefit.getDescription());
                            benefitFind.setLink(benefit.getLink());
                            benefitFind.setOffer(benefit.getOffer());
                            benefitFind.setSort_weight(benefit.getSort_weight());
                            benefitFind.setButtonVisible(benefit.isButtonVisible());
                            benefitFind.setWantUrl(benefit.getWantUrl());
                            benefitFind.setActionType(benefit.getActionType());
                            benefitFind.setCompliment(benefit.isCompliment());
                            benefitFind.setAveragePrice(benefit.getAveragePrice());
                            // The action is rebuilt with the benefit id as its id, so each benefit
                            // has one ActionMP row that the upsert replaces on every sync.
                            if (benefit.getAction() != null) {
                                ActionMP actionMP = new ActionMP();
                                actionMP.setId(String.valueOf(benefit.getId()));
                                actionMP.setIntent(benefit.getAction().getIntent());
                                actionMP.setKey(benefit.getAction().getKey());
                                actionMP.setLink(benefit.getAction().getLink());
                                actionMP.setResID(benefit.getAction().getResID());
                                actionMP.setResName(benefit.getAction().getResName());
                                actionMP = realm.copyToRealmOrUpdate(actionMP);
                                benefitFind.setAction(actionMP);
                            }
                            // Upserts the rubric by id with the trimmed name, then relinks the
                            // benefit and its id_category. A rubric lacking a name or an id leaves
                            // the old link in place.
                            if (benefit.getRubric() != null && benefit.getRubric().getName() != null &&
                                    benefit.getRubric().getId() != null) {
                                BenefitsRubric rubric = new BenefitsRubric();
                                rubric.setName(benefit.getRubric().getName().trim());
                                rubric.setSort_weight(benefit.getRubric().getSort_weight());
                                rubric.setId(benefit.getRubric().getId());
                                rubric.setIcon(benefit.getRubric().getIcon());
                                rubric = realm.copyToRealmOrUpdate(rubric);
                                benefitFind.setRubric(rubric);
                                benefitFind.setIdCategory(benefit.getRubric().getId());
                            }
                            // created_at is filled only when missing, so an existing benefit keeps
                            // its original date and is not counted as new again.
                            if (benefitFind.getCreated_at() == null)
                                benefitFind.setCreated_at(currentDate);
                            if (jsonElement.isJsonObject()) {
                                JsonObject objectBenefit = jsonElement.getAsJsonObject();
                                if (objectBenefit != null && !objectBenefit.isJsonNull()) {
                                    if (objectBenefit.get("payload") != null && !objectBenefit.get("payload").isJsonNull())
                                        benefitFind.setPayload(objectBenefit.get("payload").getAsJsonArray());
                                    if (objectBenefit.get("intent") != null && !objectBenefit.get("intent").isJsonNull()) {
                                        BenefitIntent benefitIntent = realm.createOrUpdateObjectFromJson(BenefitIntent.class, objectBenefit.get("intent").toString());
                                        if (benefitIntent != null) benefitFind.setIntent(benefitIntent);
                                    }
                                    if (objectBenefit.get("image") != null && !objectBenefit.get("image").isJsonNull()) {
                                        Image image = realm.createOrUpdateObjectFromJson(Image.class, objectBenefit.get("image").toString());
                                        if (image != null) benefitFind.setImage(image);
                                    }
                                }
                            }
                            realm.copyToRealmOrUpdate(benefitFind);
                        }
                    }
                }
            }
            // Ids still listed were absent from the server response. Each is parsed back to int
            // for the id query and deleted if found.
            if (allBenefitsIds.size() > 0) {
                for (int i = 0; i < allBenefitsIds.size(); i++) {
                    RealmQuery<Benefit> query = realm.where(Benefit.class);
                    query.equalTo("id", Integer.parseInt(allBenefitsIds.get(i)));
                    Benefit benefit = query.findFirst();
                    if (benefit != null) {
                        benefit.deleteFromRealm();
                    }
                }
            }
            // Removes each rubric whose id no longer appears as any benefit's id_category, so a
            // rubric without benefits is not kept after a sync.
            RealmResults<BenefitsRubric> rubrics = realm.where(BenefitsRubric.class).findAll();
            if (rubrics != null && rubrics.size() > 0) {
                for (BenefitsRubric rubric : rubrics) {
                    RealmQuery<Benefit> query = realm.where(Benefit.class);
                    query.equalTo("id_category", rubric.getId());
                    RealmResults<Benefit> benefits = query.findAll();
                    if (benefits != null && benefits.size() == 0) {
                        rubric.deleteFromRealm();
                    }
                }
            }
        } else {
            // Null or empty input clears both tables in one transaction; no merge step runs in
            // this branch.
            if (!realm.isInTransaction()) realm.beginTransaction();
            RealmResults<BenefitsRubric> rubrics = realm.where(BenefitsRubric.class).findAll();
            if (rubrics != null && rubrics.size() > 0) {
                for (BenefitsRubric rubric : rubrics) rubric.deleteFromRealm();
            }
            RealmResults<Benefit> benefits = realm.where(Benefit.class).findAll();
            if (benefits != null && benefits.size() > 0) {
                for (Benefit benefit : benefits) benefit.deleteFromRealm();
            }
        }
        // Commits whichever branch ran; both branches opened or reused the transaction on this
        // instance.
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Saves the created_at of the most recently created benefit in AppStorage. An empty table, or
     * a newest date of epoch 0 from a first load, saves nothing.
     */
    public static void saveLastBenefitDate(Context context) {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<Benefit> query = realm.where(Benefit.class);
        query.sort("created_at", Sort.DESCENDING);
        RealmResults<Benefit> benefits = query.findAll();
        if (benefits != null && benefits.size() > 0) {
            Benefit benefit = benefits.get(0);
            long millis = 0;
            if (benefit != null) millis = benefit.getCreated_at().getTime();
            if (millis > 0) AppStorage.saveBenefitDate(context, millis);
        }
    }

    /**
     * Stores the newest NewsV2 releasedAt only while no news date is saved yet (stored value 0);
     * once a date exists it is left untouched.
     */
    public static void saveLastNewsDate(Context context) {
        long millis = AppStorage.loadNewsDate(context);
        if (millis == 0) {
            Realm realm = Realm.getDefaultInstance();
            RealmQuery<NewsV2> query = realm.where(NewsV2.class);
            query.sort("releasedAt", Sort.DESCENDING);
            RealmResults<NewsV2> news = query.findAll();
            if (news != null && news.size() > 0) {
                NewsV2 newsV2 = news.get(0);
                if (newsV2 != null) millis = newsV2.getReleasedAt().getTime();
                if (millis > 0) AppStorage.saveNewsDate(context, millis);
            }
        }
    }

    /**
     * Counts NewsV2 items released strictly after the saved news date. With no saved date (0) the
     * count is 0. Example: with 12:00 saved, items at 11:00, 12:00 and 13:30 give 1, because
     * after() is false for equal times.
     */
    public static int getLastNewsCount(Context context) {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<NewsV2> query = realm.where(NewsV2.class);
        query.sort("releasedAt", Sort.DESCENDING);
        RealmResults<NewsV2> news = query.findAll();
        int count = 0;
        if (news != null && news.size() > 0) {
            long millis = AppStorage.loadNewsDate(context);
            if (millis > 0) {
                for (NewsV2 newsV2 : news) {
                    if (newsV2.getReleasedAt().after(new Date(millis))) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Per-rubric form of saveLastBenefitDate: the newest created_at among the rubric's benefits is
     * saved under that rubric id, unless it is 0.
     */
    public static void saveLastNewBenefitDate(Context context, String rubricId) {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<Benefit> query = realm.where(Benefit.class);
        query.equalTo("id_category", rubricId);
        query.sort("created_at", Sort.DESCENDING);
        RealmResults<Benefit> benefits = query.findAll();
        if (benefits != null && benefits.size() > 0) {
            Benefit benefit = benefits.get(0);
            long millis = 0;
            if (benefit != null) millis = benefit.getCreated_at().getTime();
            if (millis > 0) AppStorage.saveNewBenefitsLastDate(context, rubricId, millis);
        }
    }

    /**
     * Chat messages not flagged as deleted, oldest created_at first, as live results on an
     * instance left open.
     */
    public static RealmResults<Message> getMessagesFromDB() {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<Message> query = realm.where(Message.class).equalTo("deleted", false);
        query.sort("created_at", Sort.ASCENDING);
        return query.findAll();
    }

    /**
     * Legal messages oldest createdAt first; the accounting and medicine readers below follow the
     * same pattern.
     */
    public static RealmResults<LegalMessage> getLegalMessagesFromDB() {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<LegalMessage> query = realm.where(LegalMessage.class);
        query.sort("createdAt", Sort.ASCENDING);
        return query.findAll();
    }

    /**
     * Accounting messages, oldest createdAt first.
     */
    public static RealmResults<AccountingMessage> getAccountingMessagesFromDB() {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<AccountingMessage> query = realm.where(AccountingMessage.class);
        query.sort("createdAt", Sort.ASCENDING);
        return query.findAll();
    }

    /**
     * Medicine messages, oldest createdAt first.
     */
    public static RealmResults<MedicineMessage> getMedicineMessagesFromDB() {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<MedicineMessage> query = realm.where(MedicineMessage.class);
        query.sort("createdAt", Sort.ASCENDING);
        return query.findAll();
    }

    /**
     * Common requests of one rubric, or all of them when the rubric id is null; no sort is
     * applied.
     */
    public static RealmResults<CommonRequests> getCommonRequestsFromDB(String common_request_rubric_id) {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<CommonRequests> query = realm.where(CommonRequests.class);
        if (common_request_rubric_id != null)
            query.equalTo("common_request_rubric_id", common_request_rubric_id);
        return query.findAll();
    }

    /** AWAD **/

    public static void saveTicketInDB(AviaRouteNew route) {
        // Keeps at most one AviaRouteNew: any stored route is deleted and the new one is inserted
        // with copyToRealm, both in one transaction.
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        RealmResults<AviaRouteNew> results = realm.where(AviaRouteNew.class).findAll();
        if (results != null && results.size() > 0) results.deleteAllFromRealm();
        realm.copyToRealm(route);
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Replaces the stored tickets with the given list. A null list does nothing and keeps the old
     * tickets, while an empty list clears them.
     */
    public static void saveTicketsListInDB(ArrayList<AviaTicketNew> aviaTicketList) {
        if (aviaTicketList != null) {
            Realm realm = Realm.getDefaultInstance();
            if (!realm.isInTransaction()) realm.beginTransaction();
            RealmResults<AviaTicketNew> results = realm.where(AviaTicketNew.class).findAll();
            if (results != null && results.size() > 0) results.deleteAllFromRealm();
            for (AviaTicketNew aviaTicket : aviaTicketList) {
                realm.copyToRealm(aviaTicket);
            }
            realm.commitTransaction();
            realm.close();
        }
    }

    /**
     * Builds routes from the stored tickets through Utils.getAviaRoutes; no stored tickets gives
     * an empty list. The tickets passed in are managed objects of an instance left open.
     */
    public static List<AviaRouteNew> getRoutesFromDB() {
        List<AviaRouteNew> list = new ArrayList<>();
        Realm realm = Realm.getDefaultInstance();
        RealmResults<AviaTicketNew> results = realm.where(AviaTicketNew.class).findAll();
        if (results != null && results.size() > 0) {
            list.addAll(Utils.getAviaRoutes(new ArrayList<>(results)));
        }
        return list;
    }

    /**
     * Clears the single stored AviaRouteNew.
     */
    public static void deleteRouteFromDB() {
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        RealmResults<AviaRouteNew> results = realm.where(AviaRouteNew.class).findAll();
        if (results != null && results.size() > 0) results.deleteAllFromRealm();
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Clears AviaRoute and AviaTicketNew in one transaction; AviaRouteNew rows are not touched
     * here.
     */
    public static void deleteAllRoutesFromDB() {
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        RealmResults<AviaRoute> results = realm.where(AviaRoute.class).findAll();
        if (results != null && results.size() > 0) results.deleteAllFromRealm();
        RealmResults<AviaTicketNew> results2 = realm.where(AviaTicketNew.class).findAll();
        if (results2 != null && results2.size() > 0) results2.deleteAllFromRealm();
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Clears the stored tickets only.
     */
    public static void deleteTicketsFromDB() {
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        RealmResults<AviaTicketNew> results = realm.where(AviaTicketNew.class).findAll();
        if (results != null && results.size() > 0) results.deleteAllFromRealm();
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Inserts or updates one airport by primary key.
     */
    public static void updateAirportInDB(Airport airport) {
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        realm.copyToRealmOrUpdate(airport);
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Upserts each currency. Then, while AppStorage holds no chosen currency, it picks one: "RUB"
     * when the entry being checked is RUB, otherwise the first code in the list. Example: [RUB,
     * USD] with nothing saved stores "RUB". AppStorage writes are outside the Realm transaction
     * and take effect on their own.
     */
    public static void saveAWADCurrencyInDB(ArrayList<CurrencyAWAD> awadCurrencies, Context context) {
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        if (awadCurrencies != null && awadCurrencies.size() > 0) {
            for (CurrencyAWAD currencyAWAD : awadCurrencies) {
                realm.copyToRealmOrUpdate(currencyAWAD);
            }
        }
        if (awadCurrencies != null) {
            for (CurrencyAWAD currencyAWAD : awadCurrencies) {
                if (AppStorage.getAWADCurrency(context) == null) {
                    if ("RUB".equals(currencyAWAD.getCode()))
                        AppStorage.saveAWADCurrency(context, "RUB");
                    else AppStorage.saveAWADCurrency(context, awadCurrencies.get(0).getCode());
                }
            }
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Same as saveAWADCurrencyInDB, but "BYN" and "RUB" are both taken directly; any other code
     * falls back to the first code in the list. A null code throws, since a switch on a String
     * dereferences it.
     */
    public static void saveAlfaAWADCurrencyInDB(ArrayList<CurrencyAWAD> alfaAWADCurrencies, Context context) {
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        if (alfaAWADCurrencies != null && alfaAWADCurrencies.size() > 0) {
            for (CurrencyAWAD alfaAwad : alfaAWADCurrencies) {
                realm.copyToRealmOrUpdate(alfaAwad);
            }
        }
        if (alfaAWADCurrencies != null) {
            for (CurrencyAWAD currencyAWAD : alfaAWADCurrencies) {
                if (AppStorage.getAWADCurrency(context) == null) {
                    switch (currencyAWAD.getCode()) {
                        case "BYN":
                            AppStorage.saveAWADCurrency(context, "BYN");
                            break;
                        case "RUB":
                            AppStorage.saveAWADCurrency(context, "RUB");
                            break;
                        default:
                            AppStorage.saveAWADCurrency(context, alfaAWADCurrencies.get(0).getCode());
                            break;
                    }
                }
            }
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Copies stored currencies into a new ArrayList; the elements are still managed objects of the
     * open instance.
     */
    public static ArrayList<CurrencyAWAD> getCurrencyAWADFromDB() {
        ArrayList<CurrencyAWAD> awadArrayList = new ArrayList<>();
        Realm realm = Realm.getDefaultInstance();
        RealmResults<CurrencyAWAD> results = realm.where(CurrencyAWAD.class).findAll();
        if (results != null && results.size() > 0) awadArrayList.addAll(results);
        return awadArrayList;
    }

    /** Hotel **/

    public static void saveHotelCurrencyInDB(ArrayList<CurrencyHotel> hotelCurrencies, Context context) {
        // Hotel counterpart of saveAWADCurrencyInDB: upserts the currencies and, while no hotel
        // currency is saved, stores "RUB" or the first code in the list.
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        if (hotelCurrencies != null && hotelCurrencies.size() > 0) {
            for (CurrencyHotel currencyHotel : hotelCurrencies) {
                realm.copyToRealmOrUpdate(currencyHotel);
            }
        }
        if (hotelCurrencies != null) {
            for (CurrencyHotel currencyHotel : hotelCurrencies) {
                if (AppStorage.getHotelCurrency(context) == null) {
                    if ("RUB".equals(currencyHotel.getCode()))
                        AppStorage.saveHotelCurrency(context, "RUB");
                    else AppStorage.saveHotelCurrency(context, hotelCurrencies.get(0).getCode());
                }
            }
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Hotel counterpart of saveAlfaAWADCurrencyInDB, taking "BYN" or "RUB" directly and otherwise
     * the first code.
     */
    public static void saveAlfaHotelCurrencyInDB(ArrayList<CurrencyHotel> alfaHotelCurrencies, Context context) {
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        if (alfaHotelCurrencies != null && alfaHotelCurrencies.size() > 0) {
            for (CurrencyHotel currencyHotel : alfaHotelCurrencies) {
                realm.copyToRealmOrUpdate(currencyHotel);
            }
        }
        if (alfaHotelCurrencies != null) {
            for (CurrencyHotel currencyHotel : alfaHotelCurrencies) {
                if (AppStorage.getHotelCurrency(context) == null) {
                    switch (currencyHotel.getCode()) {
                        case "BYN":
                            AppStorage.saveHotelCurrency(context, "BYN");
                            break;
                        case "RUB":
                            AppStorage.saveHotelCurrency(context, "RUB");
                            break;
                        default:
                            AppStorage.saveHotelCurrency(context, alfaHotelCurrencies.get(0).getCode());
                            break;
                    }
                }
            }
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Stored hotel currencies as a new list of managed objects.
     */
    public static ArrayList<CurrencyHotel> getCurrencyHotelFromDB() {
        ArrayList<CurrencyHotel> hotelArrayList = new ArrayList<>();
        Realm realm = Realm.getDefaultInstance();
        RealmResults<CurrencyHotel> results = realm.where(CurrencyHotel.class).findAll();
        if (results != null && results.size() > 0) hotelArrayList.addAll(results);
        return hotelArrayList;
    }

    /**
     * Upserts one hotel by primary key.
     */
    public static void saveHotelInDB(Hotel hotel) {
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        realm.copyToRealmOrUpdate(hotel);
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Upserts one hotel region by primary key.
     */
    public static void saveHotelRegionInDB(HotelRegion hotelRegion) {
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        realm.copyToRealmOrUpdate(hotelRegion);
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Single-slot store: any saved payload is deleted before the new one is inserted, so
     * getHotelOrderPayload sees only the latest.
     */
    public static void saveHotelOrderPayload(HotelOrderPayload hotelOrderPayload) {
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        RealmResults<HotelOrderPayload> results = realm.where(HotelOrderPayload.class).findAll();
        if (results != null && results.size() > 0) results.deleteAllFromRealm();
        realm.copyToRealm(hotelOrderPayload);
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Single-slot store for the payment transaction, replaced the same way as the order payload.
     */
    public static void saveHotelPaymentTransaction(HotelPaymentTransaction paymentTransaction) {
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        RealmResults<HotelPaymentTransaction> results = realm.where(HotelPaymentTransaction.class).findAll();
        if (results != null && results.size() > 0) results.deleteAllFromRealm();
        realm.copyToRealm(paymentTransaction);
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Returns the one saved payload, or null when none exists; the object stays managed by the
     * instance left open.
     */
    public static HotelOrderPayload getHotelOrderPayload() {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<HotelOrderPayload> results = realm.where(HotelOrderPayload.class).findAll();
        if (results != null && results.size() > 0) {
            return results.get(0);
        }
        return null;
    }

    /**
     * Returns the one saved payment transaction, or null.
     */
    public static HotelPaymentTransaction getHotelPaymentTransaction() {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<HotelPaymentTransaction> results = realm.where(HotelPaymentTransaction.class).findAll();
        if (results != null && results.size() > 0) {
            return results.get(0);
        }
        return null;
    }

    /**
     * Single-slot store for the booking, like the payload and the transaction.
     */
    public static void saveHotelOrderBookind(HotelOrderBooking orderBooking) {
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        RealmResults<HotelOrderBooking> results = realm.where(HotelOrderBooking.class).findAll();
        if (results != null && results.size() > 0) results.deleteAllFromRealm();
        realm.copyToRealm(orderBooking);
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Returns the saved booking, or null.
     */
    public static HotelOrderBooking getHotelOrderBooking() {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<HotelOrderBooking> results = realm.where(HotelOrderBooking.class).findAll();
        if (results != null && results.size() > 0) {
            return results.get(0);
        }
        return null;
    }

    /** Kassa **/

    public static void saveAfishaCitiesInDB(ArrayList<KassaCity> afishaCities) {
        // Replaces all KassaCity rows with the given list; the list is iterated directly and must
        // be non-null.
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        RealmResults<KassaCity> results = realm.where(KassaCity.class).findAll();
        if (results != null && results.size() > 0) {
            results.deleteAllFromRealm();
        }
        for (KassaCity afishaCity : afishaCities) {
            realm.copyToRealmOrUpdate(afishaCity);
        }
        realm.commitTransaction();
        realm.close();
    }

    /** Requests **/

    public static void saveRequestInDBKon(JsonObject result) {
        // Clears Request and its payment, result-record and url tables and commits that on its
        // own. It then imports the "requests" array in a second transaction. Because the clear is
        // committed first, an import that fails is printed and leaves those tables empty rather
        // than restoring the old rows.
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        realm.delete(com.privilix.privilix.entities.request.Request.class);
        realm.delete(RequestPayment.class);
        realm.delete(RequestResultRecord.class);
        realm.delete(RequestUrl.class);
        realm.commitTransaction();
        if (result != null) {
            try {
                if (!realm.isInTransaction()) realm.beginTransaction();
                realm.createAllFromJson(com.privilix.privilix.entities.request.Request.class,
                        result.get("requests").getAsJsonArray().toString());
                realm.commitTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        realm.close();
    }

    public static void saveRequestInDB(JsonObject result) {
        // Replaces Gson's default exclusion of transient and static fields with one that also
        // skips final fields, so final fields of the entities are neither read from nor written to
        // JSON.
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC, Modifier.FINAL);
        Gson gson = builder.create();
        // Acts only when result has a "result" array. Each object is parsed with Gson and
        // upserted, so stored requests missing from the response are kept. The "result" key must
        // be present, since isJsonArray is called on it.
        if (result != null && result.get("result").isJsonArray()) {
            JsonArray requestArray = (JsonArray) result.get("result");
            Realm realm = Realm.getDefaultInstance();
            if (!realm.isInTransaction()) realm.beginTransaction();
            for (JsonElement jsonElement : requestArray) {
                if (jsonElement.isJsonObject()) {
                    com.privilix.privilix.entities.request.Request request =
                            gson.fromJson(jsonElement, com.privilix.privilix.entities.request.Request.class);
                    realm.copyToRealmOrUpdate(request);
                }
            }
            realm.commitTransaction();
            realm.close();
        }
    }

    /**
     * Rebuilds RequestEvents from the "request_events" arrays nested in each request of result.
     * All stored events are deleted first, so the table ends up holding only the events from this
     * response.
     */
    public static void saveRequestEventsInDB(JsonObject result) {
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC, Modifier.FINAL);
        Gson gson = builder.create();
        if (result != null && result.get("result").isJsonArray()) {
            JsonArray requestArray = (JsonArray) result.get("result");
            Realm realm = Realm.getDefaultInstance();
            if (!realm.isInTransaction()) realm.beginTransaction();
            RealmResults<RequestEvents> results = realm.where(RequestEvents.class).findAll();
            if (results != null) results.deleteAllFromRealm();
            String color;
            for (JsonElement requestJSON : requestArray) {
                if (requestJSON.isJsonObject() && requestJSON.getAsJsonObject().get("request_events") != null &&
                        requestJSON.getAsJsonObject().get("request_events").isJsonArray()) {
                    for (JsonElement eventJSON : requestJSON.getAsJsonObject().get("request_events").getAsJsonArray()) {
                        // Serialises the event back to text so org.json can read its "data" array.
                        // The contains check is a plain substring test on that text. optJSONArray
                        // returns null when "data" is missing or not an array, and such an event
                        // is skipped.
                        String data = gson.toJson(eventJSON);
                        if (data.contains("data")) {
                            try {
                                JSONArray jsonArray = new JSONObject(data).optJSONArray("data");
                                // The parent request is parsed only for its colour, which
                                // parseRequestParts applies to the event together with its
                                // request_type.
                                com.privilix.privilix.entities.request.Request request = gson.fromJson(
                                        requestJSON.toString(), com.privilix.privilix.entities.request.Request.class);
                                color = request.getColor();
                                if (jsonArray != null) {
                                    RequestEvents eventObj = gson.fromJson(eventJSON, RequestEvents.class);
                                    eventObj = RequestEvents.parseRequestParts(eventObj, jsonArray, eventJSON
                                            .getAsJsonObject().get("request_type").getAsString(), color);
                                    realm.copyToRealmOrUpdate(eventObj);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
            realm.commitTransaction();
            realm.close();
        }
    }

    /**
     * Upserts one request from its JSON. A null result opens no transaction and only closes the
     * instance.
     */
    public static void updateRequestByID(JsonObject result) {
        Realm realm = Realm.getDefaultInstance();
        if (result != null) {
            if (!realm.isInTransaction()) realm.beginTransaction();
            realm.createOrUpdateObjectFromJson(com.privilix.privilix.entities.request.Request.class, result.toString());
            realm.commitTransaction();
        }
        realm.close();
    }

    /**
     * Returns the request with this request_id, or null when absent; it stays managed by the
     * instance left open.
     */
    public static com.privilix.privilix.entities.request.Request getRequestByID(long request_id) {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<com.privilix.privilix.entities.request.Request> query =
                realm.where(com.privilix.privilix.entities.request.Request.class);
        query.equalTo("request_id", request_id);
        return query.findFirst();
    }

    /**
     * Sets mark to 2 on the given request and upserts it. The transaction is opened before setMark
     * because a managed request can only be changed inside one.
     */
    public static void updateRequestByIDAfterDislike(com.privilix.privilix.entities.request.Request currentRequest) {
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        if (currentRequest != null) {
            currentRequest.setMark(2);
            realm.copyToRealmOrUpdate(currentRequest);
            realm.commitTransaction();
            realm.close();
        }
    }

    /**
     * Same as updateRequestByIDAfterDislike but sets mark to 1.
     */
    public static void updateRequestByIDAfterLike(com.privilix.privilix.entities.request.Request currentRequest) {
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        if (currentRequest != null) {
            currentRequest.setMark(1);
            realm.copyToRealmOrUpdate(currentRequest);
            realm.commitTransaction();
            realm.close();
        }
    }

    /**
     * Upserts the common-request rubrics from JSON without deleting old ones; null or empty input
     * does nothing.
     */
    public static void saveCommonRequestInDB(JsonArray rubricCommonRequests) {
        if (rubricCommonRequests != null && rubricCommonRequests.size() != 0) {
            Realm realm = Realm.getDefaultInstance();
            if (!realm.isInTransaction()) realm.beginTransaction();
            realm.createOrUpdateAllFromJson(RubricCommonRequests.class, rubricCommonRequests.toString());
            realm.commitTransaction();
            realm.close();
        }
    }

    /**
     * Replaces all stickers with those in result's "stickers" array. The old rows are deleted even
     * when result is null, which leaves the table empty.
     */
    public static void saveStickersListInDB(JsonObject result) {
        Gson gson = new Gson();
        java.lang.reflect.Type elementType = new TypeToken<Sticker>(){}.getType();
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        RealmResults<Sticker> query = realm.where(Sticker.class).findAll();
        if (query != null) query.deleteAllFromRealm();
        if (result != null) {
            JsonArray stickersArray = result.getAsJsonArray("stickers");
            if (stickersArray != null && stickersArray.size() != 0) {
                for (JsonElement jsonElement : stickersArray) {
                    Sticker sticker = gson.fromJson(jsonElement, elementType);
                    // Flattens availableFor into its list text so getStickersFromDB can filter
                    // with a substring match. Example: ["client","anyone"] is stored as "[client,
                    // anyone]".
                    if (sticker.getAvailableFor() != null) {
                        sticker.setAvailableForString(new ArrayList<>(sticker.getAvailableFor()).toString());
                    }
                    realm.copyToRealmOrUpdate(sticker);
                }
            }
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Upserts one sticker with the same availableFor flattening; a null object still opens and
     * commits an empty transaction.
     */
    public static void updateStickerByID(JsonObject stickerObject) {
        Gson gson = new Gson();
        java.lang.reflect.Type elementType = new TypeToken<Sticker>(){}.getType();
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        if (stickerObject != null) {
            Sticker sticker = gson.fromJson(stickerObject, elementType);
            if (sticker.getAvailableFor() != null) {
                sticker.setAvailableForString(new ArrayList<>(sticker.getAvailableFor()).toString());
            }
            realm.copyToRealmOrUpdate(sticker);
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Stickers whose flattened availableFor text contains "client" or "anyone", ordered by key.
     * Since the test is a substring match, any audience text that includes either word matches
     * too.
     */
    public static RealmResults<Sticker> getStickersFromDB() {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<Sticker> query = realm.where(Sticker.class);
        query.contains("availableForString", "client");
        query.or();
        query.contains("availableForString", "anyone");
        query.sort("key", Sort.ASCENDING);
        return query.findAll();
    }

    /**
     * Lists gallery images and then videos from the media store as Item entries. Each query is
     * sorted newest first, by DATE_TAKEN from Android Q on and DATE_ADDED before. Videos are
     * appended after all images rather than merged by date. A null ContentResolver gives an empty
     * list.
     */
    public static ArrayList<Item> loadPhotosFromNativeGallery(final Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        ArrayList<Item> photoList = new ArrayList<>();
        if (contentResolver != null) {
            // Projects only the file path and the row id. The path drives the size check, the MIME
            // type and the FileProvider check; the id becomes the Item's id.
            Cursor cursorImages = contentResolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID},
                    null,
                    null,
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.Images.ImageColumns.DATE_TAKEN : MediaStore.Images.Media.DATE_ADDED) + " DESC");
            if (cursorImages != null) {
                for (int i = 0; i < cursorImages.getCount(); i++) {
                    cursorImages.moveToPosition(i);
                    int dataColumnIndex = cursorImages.getColumnIndex(MediaStore.Images.Media.DATA);
                    File file = new File(cursorImages.getString(dataColumnIndex));
                    // File.length() is 0 for a missing file, so rows whose file no longer exists,
                    // or is empty, are skipped.
                    long length = file.length();
                    if (length > 0) {
                        String path = cursorImages.getString(dataColumnIndex);
                        // Only paths that FileHelper reports as reachable through the app's
                        // FileProvider are listed.
                        if (FileHelper.mayFindPathInFileProvider(context, path)) {
                            // The MIME type comes from the path's extension through getMimeType;
                            // the size is the length just read.
                            Item item = new Item(cursorImages.getLong(cursorImages.getColumnIndex(MediaStore.Images.Media._ID)), getMimeType(path), length, 0);
                            photoList.add(item);
                        }
                    }
                }
                // Closed after the loop, before the video query opens its own cursor.
                cursorImages.close();
            }
            Cursor cursorVideo = contentResolver.query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID},
                    null,
                    null,
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.Images.ImageColumns.DATE_TAKEN : MediaStore.Images.Media.DATE_ADDED) + " DESC");
            if (cursorVideo != null) {
                for (int i = 0; i < cursorVideo.getCount(); i++) {
                    cursorVideo.moveToPosition(i);
                    // The Images.Media constants are used on the video cursor; DATA and _ID are
                    // the shared MediaColumns and BaseColumns names, so they resolve to the same
                    // columns.
                    int dataColumnIndex = cursorVideo.getColumnIndex(MediaStore.Images.Media.DATA);
                    File file = new File(cursorVideo.getString(dataColumnIndex));
                    long length = file.length();
                    if (length > 0) {
                        String path = cursorVideo.getString(dataColumnIndex);
                        if (FileHelper.mayFindPathInFileProvider(context, path)) {
                            Item item = new Item(cursorVideo.getLong(cursorVideo.getColumnIndex(MediaStore.Images.Media._ID)), getMimeType(path), length, 0);
                            photoList.add(item);
                        }
                    }
                }
                cursorVideo.close();
            }
        }
        return photoList;
    }

    /**
     * Same scan as loadPhotosFromNativeGallery, but it returns (last-modified time, path) pairs
     * and then sorts images and videos together, newest file time first.
     */
    public static ArrayList<Pair<Long, String>> loadPhotosFromNativeGalleryPair(final Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        ArrayList<Pair<Long, String>> photoList = new ArrayList<>();
        if (contentResolver != null) {
            Cursor cursorImages = contentResolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID},
                    null,
                    null,
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.Images.ImageColumns.DATE_TAKEN : MediaStore.Images.Media.DATE_ADDED) + " DESC");
            if (cursorImages != null) {
                for (int i = 0; i < cursorImages.getCount(); i++) {
                    cursorImages.moveToPosition(i);
                    int dataColumnIndex = cursorImages.getColumnIndex(MediaStore.Images.Media.DATA);
                    File file = new File(cursorImages.getString(dataColumnIndex));
                    long length = file.length();
                    if (length > 0) {
                        // Uses the file's own lastModified rather than the media-store date, so
                        // the final sort follows file times.
                        long timeStamp = file.lastModified();
                        String path = cursorImages.getString(dataColumnIndex);
                        if (FileHelper.mayFindPathInFileProvider(context, path)) {
                            Pair<Long, String> pair = new Pair<>(timeStamp, path);
                            photoList.add(pair);
                        }
                    }
                }
                cursorImages.close();
            }
            Cursor cursorVideo = contentResolver.query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID},
                    null,
                    null,
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.Images.ImageColumns.DATE_TAKEN : MediaStore.Images.Media.DATE_ADDED) + " DESC");
            if (cursorVideo != null) {
                for (int i = 0; i < cursorVideo.getCount(); i++) {
                    cursorVideo.moveToPosition(i);
                    int dataColumnIndex = cursorVideo.getColumnIndex(MediaStore.Images.Media.DATA);
                    File file = new File(cursorVideo.getString(dataColumnIndex));
                    long length = file.length();
                    if (length > 0) {
                        long timeStamp = file.lastModified();
                        String path = cursorVideo.getString(dataColumnIndex);
                        if (FileHelper.mayFindPathInFileProvider(context, path)) {
                            Pair<Long, String> pair = new Pair<>(timeStamp, path);
                            photoList.add(pair);
                        }
                    }
                }
                cursorVideo.close();
            }
        }
        // Sorts descending by the time value. A pair with a null side or a null time compares as
        // equal to anything.
        Collections.sort(photoList, (a, b) -> {
            if (b != null && a != null && b.first != null && a.first != null) return b.first.compareTo(a.first);
            return 0;
        });
        return photoList;
    }

    /**
     * Maps the path's extension to a MIME type through Android's MimeTypeMap; the result is null
     * when the map knows no type for it.
     */
    private static String getMimeType(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        if (extension != null) {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return null;
    }

    /**
     * Wipes local data on logout. It deletes every object through the typed Realm and again
     * through a DynamicRealm on the same configuration. Then it clears AppStorage, disables the
     * app lock and tears down the socket client. Database errors are caught and printed, so the
     * storage, lock and socket steps still run.
     */
    public static void logoutAndClearDB(Context context) {
        AppStorage appStorage = new AppStorage(context);
        try {
            Realm realm = Realm.getDefaultInstance();
            if (!realm.isInTransaction()) realm.beginTransaction();
            realm.deleteAll();
            realm.commitTransaction();
            realm.close();
            RealmConfiguration defaultConfig = Realm.getDefaultConfiguration();
            if (defaultConfig != null) {
                // Repeats the delete through a DynamicRealm opened on the default configuration;
                // executeTransaction commits when the lambda returns normally.
                DynamicRealm dynamicRealm = DynamicRealm.getInstance(defaultConfig);
                dynamicRealm.executeTransaction(transactionRealm -> transactionRealm.deleteAll());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        appStorage.clearStorage();
        LockManager.getInstance().disableAppLock();
        // Calls logout, closes the socket and then calls deleteInstance on the singleton, in that
        // order; all three are skipped when no client exists.
        SocketClient socketClient = SocketClient.getInstance();
        if (socketClient != null) {
            socketClient.logout();
            socketClient.closeSocket();
            SocketClient.deleteInstance();
        }
    }

    /** Marketplace **/

    public static void saveMarketplaceSettingsInDB(ArrayList<MarketplaceSettings> marketplaceSettings) {
        // Replaces all marketplace settings; null or empty input leaves the table empty.
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        RealmResults<MarketplaceSettings> settings = realm.where(MarketplaceSettings.class).findAll();
        settings.deleteAllFromRealm();
        if (marketplaceSettings != null && marketplaceSettings.size() > 0) {
            for (MarketplaceSettings marketplace : marketplaceSettings) {
                realm.copyToRealmOrUpdate(marketplace);
            }
        }
        realm.commitTransaction();
        realm.close();
    }

    /** Server time **/

    public static void saveServerTimeInDB(Date date, long deviceTime, Context context) {
        // Estimates the current server time from a server date and the device time taken when that
        // request was made, by adding the device time elapsed since then. Example: server date
        // 1000 ms, deviceTime 500, now 800 gives serverTime 1300. If the later Date is still about
        // 800, the saved difference is 500. A null date or one of -1 ms saves nothing.
        Date myDate = new Date();
        long currentTime = myDate.getTime();
        if (date != null && date.getTime() != -1) {
            long serverTime = date.getTime();
            serverTime = serverTime + (currentTime - deviceTime);
            AppStorage.saveServerTime(context, serverTime);
            Date currentDate = new Date();
            long diffServer = 0;
            // Only a server clock ahead of the device gives a positive difference; when the device
            // is ahead or equal, 0 is saved.
            if (currentDate.getTime() < serverTime) {
                diffServer = serverTime - currentDate.getTime();
            }
            AppStorage.saveServerTimeDiff(context, diffServer);
        }
    }

    /** Restaurants **/

    public static void updateRestaurantTags(RestaurantTag restaurantTag, boolean isChecked) {
        // Sets the checked flag and upserts the tag. beginTransaction is called unconditionally,
        // so calling this while a transaction is already open on the same thread makes Realm throw
        // IllegalStateException.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        restaurantTag.setChecked(isChecked);
        realm.copyToRealmOrUpdate(restaurantTag);
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Upserts the whole tag list only when listTags.getTags().contains reports the given tag. The
     * transaction is unconditional here as well.
     */
    public static void saveRestaurantTagList(RestaurantTag restaurantTag, RestaurantListTags listTags) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        if (listTags.getTags().contains(restaurantTag)) {
            realm.copyToRealmOrUpdate(listTags);
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Marks exactly the tag whose id equals checkedTagId as checked across all stored lists and
     * unchecks the rest; a null id unchecks every tag. The results stay live after the commit
     * because the instance is left open.
     */
    public static RealmResults<RestaurantListTags> getCheckedRestaurantTags(String checkedTagId) {
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        RealmResults<RestaurantListTags> results = realm.where(RestaurantListTags.class).findAll();
        if (results != null) {
            for (RestaurantListTags restaurantListTags : results) {
                for (RestaurantTag tag : restaurantListTags.getTags()) {
                    tag.setChecked(false);
                    if (tag.getId().equals(checkedTagId)) {
                        tag.setChecked(true);
                    }
                    realm.copyToRealmOrUpdate(tag);
                }
                realm.copyToRealmOrUpdate(restaurantListTags);
            }
        }
        realm.commitTransaction();
        return results;
    }

    /**
     * Replaces all stored tag lists with listTags, checking only the tag whose id is checkedTagId.
     * Returns the live results query taken before the delete.
     */
    public static RealmResults<RestaurantListTags> saveAngGetRestaurantListTags(ArrayList<RestaurantListTags> listTags, String checkedTagId) {
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        RealmResults<RestaurantListTags> results = realm.where(RestaurantListTags.class).findAll();
        if (results != null && results.size() > 0) results.deleteAllFromRealm();
        for (RestaurantListTags restaurantListTags : listTags) {
            for (RestaurantTag tag : restaurantListTags.getTags()) {
                tag.setChecked(false);
                if (tag.getId().equals(checkedTagId)) {
                    tag.setChecked(true);
                }
                realm.copyToRealmOrUpdate(tag);
            }
            realm.copyToRealmOrUpdate(restaurantListTags);
        }
        realm.commitTransaction();
        return results;
    }

    /**
     * Checks every tag whose id appears in the comma-separated checkedTagIds and unchecks the
     * rest. Example: "3,7" checks the tags with ids "3" and "7". split keeps surrounding spaces,
     * so " 7" would not match "7". checkedTagIds must be non-null.
     */
    public static RealmResults<RestaurantListTags> getRestaurantListTags(String checkedTagIds) {
        String[] tagsIds = checkedTagIds.split(",");
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        RealmResults<RestaurantListTags> results = realm.where(RestaurantListTags.class).findAll();
        if (results != null) {
            for (RestaurantListTags restaurantListTags : results) {
                for (RestaurantTag tag : restaurantListTags.getTags()) {
                    tag.setChecked(false);
                    for (String tagId : tagsIds) {
                        if (tag.getId().equals(tagId)) {
                            tag.setChecked(true);
                        }
                    }
                    realm.copyToRealmOrUpdate(tag);
                }
                realm.copyToRealmOrUpdate(restaurantListTags);
            }
        }
        realm.commitTransaction();
        return results;
    }

    /**
     * Replaces all restaurant compilations with the given list.
     */
    public static void saveRestaurantCompilations(ArrayList<RestaurantCompilation> restaurantCompilations) {
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        RealmResults<RestaurantCompilation> results = realm.where(RestaurantCompilation.class).findAll();
        if (results != null && results.size() > 0) results.deleteAllFromRealm();
        for (RestaurantCompilation restaurantCompilation : restaurantCompilations) {
            realm.copyToRealmOrUpdate(restaurantCompilation);
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Replaces all restaurant cities with the given list.
     */
    public static void saveRestaurantCities(ArrayList<RestaurantCity> restaurantCities) {
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        RealmResults<RestaurantCity> results = realm.where(RestaurantCity.class).findAll();
        if (results != null && results.size() > 0) results.deleteAllFromRealm();
        for (RestaurantCity restaurantCity : restaurantCities) {
            realm.copyToRealmOrUpdate(restaurantCity);
        }
        realm.commitTransaction();
        realm.close();
    }

    /** Chat **/

    public static void saveMessage(Message message) {
        // Upserts one chat message by primary key.
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        realm.copyToRealmOrUpdate(message);
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Upserts one reply message by primary key.
     */
    public static void saveReplyMessage(MessageReply messageReply) {
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        realm.copyToRealmOrUpdate(messageReply);
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Gives the message a new image part holding one "local_content" image whose content is the
     * message content, then upserts the message. Any image part it had before is replaced.
     */
    public static void saveMessagePartsImage(Message message) {
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        MessageImage messageImage = new MessageImage();
        messageImage.setType("local_content");
        messageImage.setContent(message.getContent());
        MessagePartsImage messagePartsImage = new MessagePartsImage();
        messagePartsImage.addImage(messageImage);
        message.setMessagePartsImage(messagePartsImage);
        realm.copyToRealmOrUpdate(message);
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Builds a managed doc part from the local file: url and fileUri are its path and name is its
     * file name, all empty for a null file. width is set to the remote content length found by
     * opening the message content as a URL. getContentLength gives -1 when no length is sent. Any
     * failure, such as a malformed URL or network use on the main thread, is printed and leaves
     * width unset.
     */
    public static void saveMessagePartsDocs(Message message, File file) {
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        MessagePartsDoc messagePartsDoc = realm.createObject(MessagePartsDoc.class);
        messagePartsDoc.setUrl(file != null ? String.valueOf(file) : "");
        messagePartsDoc.setName(file!= null ? file.getName() : "");
        messagePartsDoc.setFileUri(file != null ? String.valueOf(file) : "");
        try {
            URL url = new URL(message.getContent());
            URLConnection connection = url.openConnection();
            connection.connect();
            messagePartsDoc.setWidth(connection.getContentLength());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        message.setMessagePartsDoc(messagePartsDoc);
        realm.copyToRealmOrUpdate(message);
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Flags the stored message with the same hash as not delivered. When nothing matches, no
     * transaction is opened.
     */
    public static void saveMessageNotDelivered(Message message) {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<Message> query = realm.where(Message.class);
        query.equalTo("hash", message.getHash());
        Message messageObj = query.findFirst();
        if (messageObj != null) {
            if (!realm.isInTransaction()) realm.beginTransaction();
            messageObj.setNotDelivered(true);
            realm.commitTransaction();
        }
        realm.close();
    }

    /**
     * Package-private. After a document preview, gives the Message and the MessageReply that share
     * message_id a new doc part carrying the width and, when a file is given, its path. The name
     * from the Message's previous doc part is kept when non-empty. The reply receives the same new
     * part object.
     */
    static void saveMessageAfterDocPreview(String message_id, File file, int width) {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<Message> query = realm.where(Message.class);
        query.equalTo("_id", message_id);
        Message message = query.findFirst();
        RealmQuery<MessageReply> queryReply = realm.where(MessageReply.class);
        queryReply.equalTo("_id", message_id);
        MessageReply messageReply = queryReply.findFirst();
        if (!realm.isInTransaction()) realm.beginTransaction();
        MessagePartsDoc messagePartsDoc = realm.createObject(MessagePartsDoc.class);
        messagePartsDoc.setWidth(width);
        if (file != null) {
            messagePartsDoc.setUrl(String.valueOf(file));
            messagePartsDoc.setFileUri(file.getPath());
        }
        // Only a message that is still valid and managed is relinked; one deleted since the lookup
        // is skipped.
        if (message != null && message.isValid() && message.isManaged()) {
            MessagePartsDoc messagePartsDocPrev = message.getMessagePartsDoc();
            if (messagePartsDocPrev != null) {
                String name = messagePartsDocPrev.getName();
                if (name != null && !name.isEmpty()) messagePartsDoc.setName(name);
            }
            message.setMessagePartsDoc(messagePartsDoc);
            realm.copyToRealmOrUpdate(message);
        }
        if (messageReply != null && messageReply.isValid() && messageReply.isManaged()) {
            messageReply.setMessagePartsDoc(messagePartsDoc);
            realm.copyToRealmOrUpdate(messageReply);
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Records the downloaded file path and sets fileState to "load" on the message with that _id;
     * nothing happens when it is absent.
     */
    public static void updateMessageFile(String message_id, String filePath) {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<Message> query = realm.where(Message.class);
        query.equalTo("_id", message_id);
        Message message = query.findFirst();
        if (message != null) {
            if (!realm.isInTransaction()) realm.beginTransaction();
            message.setFilePath(filePath);
            message.setFileState("load");
            realm.copyToRealmOrUpdate(message);
            realm.commitTransaction();
        }
        realm.close();
    }

    /**
     * Uses only the first vararg as the _id; at least one value must be passed, or the array index
     * throws.
     */
    static Message getMessageForParseUrl(String... message_id) {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<Message> query = realm.where(Message.class);
        query.equalTo("_id", message_id[0]);
        return query.findFirst();
    }

    /**
     * Reply counterpart of getMessageForParseUrl, with the same first-argument rule.
     */
    static MessageReply getMessageReplyForParseUrl(String... message_id) {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<MessageReply> query = realm.where(MessageReply.class);
        query.equalTo("_id", message_id[0]);
        return query.findFirst();
    }

    /**
     * Stores a link preview from json on the Message and the MessageReply whose _id equals json's
     * "id". A json without "id" opens no transaction. title, url and link are read with toString,
     * so they must be present. width and height are cast to Integer, so they must be JSON integers
     * when present.
     */
    static void saveMessageAfterParseUrl(JSONObject json) {
        Realm realm = Realm.getDefaultInstance();
        if (json != null && !json.isNull("id")) {
            RealmQuery<Message> query = realm.where(Message.class);
            query.equalTo("_id", json.opt("id").toString());
            Message message = query.findFirst();
            RealmQuery<MessageReply> queryReply = realm.where(MessageReply.class);
            queryReply.equalTo("_id", json.opt("id").toString());
            MessageReply messageReply = queryReply.findFirst();
            if (!realm.isInTransaction()) realm.beginTransaction();
            MessagePartsUrl messagePartsUrl = realm.createObject(MessagePartsUrl.class);
            messagePartsUrl.setTitle(json.opt("title").toString());
            messagePartsUrl.setUrl(json.opt("url").toString());
            messagePartsUrl.setLink(json.opt("link").toString());
            if (json.opt("image") != null) {
                messagePartsUrl.setImage(json.opt("image").toString());
            }
            if (json.opt("width") != null) {
                messagePartsUrl.setWidth((Integer) json.opt("width"));
            }
            if (json.opt("height") != null) {
                messagePartsUrl.setHeight((Integer) json.opt("height"));
            }
            // Both targets get the same managed preview object; a target not found or no longer
            // valid is skipped.
            if (message != null && message.isValid()) {
                if (messagePartsUrl.isValid()) message.setMessagePartsUrl(messagePartsUrl);
                realm.copyToRealmOrUpdate(message);
            }
            if (messageReply != null && messageReply.isValid()) {
                if (messagePartsUrl.isValid()) messageReply.setMessagePartsUrl(messagePartsUrl);
                realm.copyToRealmOrUpdate(messageReply);
            }
            realm.commitTransaction();
        }
        realm.close();
    }

    /**
     * Merges the server copies of just-uploaded messages into the local rows matched by hash. An
     * image or video message gets a "remote_content" image added to the local image part, and
     * local audio parts carry over. The local row is then deleted and the server message upserted.
     * Server messages with no hash or no local match are upserted as they are.
     */
    public static void saveMessageAfterImageUpload(JsonArray messages) {
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC, Modifier.FINAL);
        Gson gson = builder.create();
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        for (int i = 0; i < messages.size(); i++) {
            JsonObject objectMsg = messages.get(i).getAsJsonObject();
            if (objectMsg != null && !objectMsg.isJsonNull()) {
                if (objectMsg.getAsJsonObject("message") != null) {
                    Message message = gson.fromJson(objectMsg.getAsJsonObject("message").toString(), Message.class);
                    if (message.getHash() != null && !"".equals(message.getHash())) {
                        RealmQuery<Message> query = realm.where(Message.class);
                        query.equalTo("hash", message.getHash());
                        Message localMessage = query.findFirst();
                        if (localMessage != null) {
                            if (message.getType().equals("image") || message.getType().equals("video")) {
                                MessageImage messageImage = new MessageImage();
                                messageImage.setType("remote_content");
                                messageImage.setContent(message.getContent());
                                // Reuses the local image part, so the earlier local_content image
                                // stays alongside the new remote one.
                                MessagePartsImage messagePartsImage = localMessage.getMessagePartsImage();
                                if (messagePartsImage == null) messagePartsImage = new MessagePartsImage();
                                messagePartsImage.addImage(messageImage);
                                message.setMessagePartsImage(messagePartsImage);
                            }
                            MessagePartsAudio messagePartsAudio = localMessage.getMessagePartsAudio();
                            if (messagePartsAudio != null) message.setMessagePartsAudio(messagePartsAudio);
                            // Deleted only after its image and audio parts were read into the
                            // server copy, since a deleted object can no longer be read; deleting
                            // the row does not delete the parts it linked.
                            localMessage.deleteFromRealm();
                        }
                    }
                    realm.copyToRealmOrUpdate(message);
                }
            }
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Creates a managed audio part holding the duration, attaches it and upserts the reply.
     * try-with-resources closes the instance even when an exception is caught and printed.
     */
    public static void saveMessageReplyPartsAudio(MessageReply messageReply, long duration) {
        try (Realm realm = Realm.getDefaultInstance()) {
            if (!realm.isInTransaction()) realm.beginTransaction();
            MessagePartsAudio messagePartsAudio = realm.createObject(MessagePartsAudio.class);
            messagePartsAudio.setDuration(duration);
            messageReply.setMessagePartsAudio(messagePartsAudio);
            realm.copyToRealmOrUpdate(messageReply);
            realm.commitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Chat-message counterpart of saveMessageReplyPartsAudio.
     */
    public static void saveMessagePartsAudio(Message message, long duration) {
        try (Realm realm = Realm.getDefaultInstance()) {
            if (!realm.isInTransaction()) realm.beginTransaction();
            MessagePartsAudio messagePartsAudio = realm.createObject(MessagePartsAudio.class);
            messagePartsAudio.setDuration(duration);
            message.setMessagePartsAudio(messagePartsAudio);
            realm.copyToRealmOrUpdate(message);
            realm.commitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Legal **/

    public static RealmResults<LegalRubric> getLegalRubricFromDB() {
        // All legal rubrics, as live results on an instance left open.
        Realm realm = Realm.getDefaultInstance();
        return realm.where(LegalRubric.class).findAll();
    }

    /**
     * Replaces all legal rubrics with the JSON array in one transaction.
     */
    public static void saveLegalRubricInDB(JsonArray result) {
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        RealmResults<LegalRubric> results = realm.where(LegalRubric.class).findAll();
        results.deleteAllFromRealm();
        realm.createOrUpdateAllFromJson(LegalRubric.class, result.toString());
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Replaces the templates of the rubric just loaded; the other rubrics' templates stay. Rows are
     * inserted with copyToRealm, not upserted.
     */
    public static void saveLegalTemplateInDB(JsonArray result, int rubricID) {
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC, Modifier.FINAL);
        Gson gson = builder.create();
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        RealmResults<LegalTemplate> results = realm.where(LegalTemplate.class).equalTo("rubricID", rubricID).findAll();
        results.deleteAllFromRealm();
        for (JsonElement jsonElement: result) {
            if (jsonElement.isJsonObject()) {
                LegalTemplate template = gson.fromJson(jsonElement, LegalTemplate.class);
                // Sets rubricID on each template, overriding any value Gson read, so
                // getLegalTemplateFromDB can filter by it.
                template.setRubricID(rubricID);
                realm.copyToRealm(template);
            }
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Templates of one legal rubric, unsorted.
     */
    public static RealmResults<LegalTemplate> getLegalTemplateFromDB(int rubricID) {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<LegalTemplate> query = realm.where(LegalTemplate.class);
        query.equalTo("rubricID", rubricID);
        return query.findAll();
    }

    /**
     * Legal discussions in descending lastMessage order.
     */
    public static RealmResults<LegalDiscussion> getLegalDiscussionFromDB() {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<LegalDiscussion> query = realm.where(LegalDiscussion.class);
        query.sort("lastMessage", Sort.DESCENDING);
        return query.findAll();
    }

    /**
     * Replaces all legal discussions with the array's objects; non-object elements are skipped.
     */
    public static void saveLegalDiscussionInDB(JsonArray result) {
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC, Modifier.FINAL);
        Gson gson = builder.create();
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        RealmResults<LegalDiscussion> results = realm.where(LegalDiscussion.class).findAll();
        results.deleteAllFromRealm();
        for (JsonElement jsonElement: result) {
            if (jsonElement.isJsonObject()) {
                LegalDiscussion legalDiscussion = gson.fromJson(jsonElement, LegalDiscussion.class);
                realm.copyToRealmOrUpdate(legalDiscussion);
            }
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Replaces all legal messages the same way, upserting each parsed object.
     */
    public static void saveLegalMessagesInDB(JsonArray result) {
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC, Modifier.FINAL);
        Gson gson = builder.create();
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        RealmResults<LegalMessage> results = realm.where(LegalMessage.class).findAll();
        results.deleteAllFromRealm();
        for (JsonElement jsonElement: result) {
            if (jsonElement.isJsonObject()) {
                LegalMessage legalMessage = gson.fromJson(jsonElement, LegalMessage.class);
                realm.copyToRealmOrUpdate(legalMessage);
            }
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Legal version of the doc-preview update: a new doc part carries the width and the previous
     * part's non-empty name, then replaces the message's doc part. No file path is recorded here.
     */
    static void saveLegalMessageAfterDocPreview(int legal_message_id, int width) {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<LegalMessage> query = realm.where(LegalMessage.class);
        query.equalTo("id", legal_message_id);
        LegalMessage message = query.findFirst();
        if (!realm.isInTransaction()) realm.beginTransaction();
        MessagePartsDoc messagePartsDoc = realm.createObject(MessagePartsDoc.class);
        messagePartsDoc.setWidth(width);
        if (message != null) {
            if (message.getMessagePartsDoc() != null && message.getMessagePartsDoc().getName() != null &&
                    !message.getMessagePartsDoc().getName().isEmpty()) {
                messagePartsDoc.setName(message.getMessagePartsDoc().getName());
            }
            message.setMessagePartsDoc(messagePartsDoc);
            realm.copyToRealmOrUpdate(message);
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Legal-message counterpart of saveMessagePartsAudio.
     */
    public static void saveLegalMessagePartsAudio(LegalMessage message, long duration) {
        try (Realm realm = Realm.getDefaultInstance()) {
            if (!realm.isInTransaction()) realm.beginTransaction();
            MessagePartsAudio messagePartsAudio = realm.createObject(MessagePartsAudio.class);
            messagePartsAudio.setDuration(duration);
            message.setMessagePartsAudio(messagePartsAudio);
            realm.copyToRealmOrUpdate(message);
            realm.commitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Transfer **/

    public static boolean haveIntents() {
        // True when at least one stored marketplace setting has type "mp_service"; the sort does
        // not change the answer. getType() must be non-null for each setting.
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<MarketplaceSettings> query = realm.where(MarketplaceSettings.class);
        query.sort("sortWeight", Sort.DESCENDING);
        RealmResults<MarketplaceSettings> marketplaceSettings = query.findAll();
        ArrayList<MarketplaceSettings> serviceSettings = new ArrayList<>();
        if (marketplaceSettings != null && marketplaceSettings.size() > 0) {
            for (MarketplaceSettings item : marketplaceSettings) {
                if (item.getType().equals("mp_service")) serviceSettings.add(item);
            }
        }
        return serviceSettings.size() > 0;
    }

    /**
     * Saved transfers, most recently created first.
     */
    public static RealmResults<TransferItem> getTransfersFromDB() {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<TransferItem> query = realm.where(TransferItem.class);
        query.sort("createdDate", Sort.DESCENDING);
        return query.findAll();
    }

    /**
     * Adds a transfer whose id is the current row count and whose date is now, unless one with the
     * same name and address already exists. Example: three stored rows give the new item id 3. The
     * duplicate check goes through containsTransfer.
     */
    public static void saveTransfer(String firstName, String secondName) {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<TransferItem> list = realm.where(TransferItem.class).findAll();
        TransferItem transferItem = new TransferItem(list.size(), firstName, secondName, new Date(System.currentTimeMillis()));
        if (!realm.isInTransaction()) realm.beginTransaction();
        if (list.isEmpty()) {
            realm.copyToRealmOrUpdate(transferItem);
        } else {
            if (!containsTransfer(firstName, secondName)) {
                realm.copyToRealmOrUpdate(transferItem);
            }
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Same as the two-argument saveTransfer but also records isIndefinite.
     */
    public static void saveTransfer(String firstName, String secondName, boolean isIndefinite) {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<TransferItem> list = realm.where(TransferItem.class).findAll();
        TransferItem transferItem = new TransferItem(list.size(), firstName, secondName, new Date(System.currentTimeMillis()), isIndefinite);
        if (!realm.isInTransaction()) realm.beginTransaction();
        if (list.isEmpty()) {
            realm.copyToRealmOrUpdate(transferItem);
        } else {
            if (!containsTransfer(firstName, secondName)) {
                realm.copyToRealmOrUpdate(transferItem);
            }
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Linear scan for a transfer with equal name and address. Realm counts references per thread,
     * so the close here releases only this lookup's reference and leaves a caller's instance open.
     */
    private static boolean containsTransfer(String firstName, String secondName) {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<TransferItem> list = realm.where(TransferItem.class).findAll();
        boolean found = false;
        for (TransferItem item : list) {
            if (item.getName().equals(firstName) && item.getAddress().equals(secondName)) {
                found = true;
                break;
            }
        }
        realm.close();
        return found;
    }

    /** Events **/

    public static void saveEventsRubricInDB(JsonArray result) {
        // Replaces all EventsRubricNew rows from JSON and leaves EventNew rows in place.
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        realm.delete(EventsRubricNew.class);
        realm.createOrUpdateAllFromJson(EventsRubricNew.class, result.toString());
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Replaces the rubrics and also deletes every stored EventNew, so events have to be loaded
     * again per rubric through saveRsvpInDB. Rubrics are parsed with Gson and upserted.
     */
    public static void saveEventsNewRubricInDB(JsonArray result) {
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC, Modifier.FINAL);
        Gson gson = builder.create();
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        RealmResults<EventsRubricNew> rubrics = realm.where(EventsRubricNew.class).findAll();
        rubrics.deleteAllFromRealm();
        RealmResults<EventNew> news = realm.where(EventNew.class).findAll();
        news.deleteAllFromRealm();
        for (JsonElement jsonElement: result) {
            if (jsonElement.isJsonObject()) {
                EventsRubricNew rubricNew = gson.fromJson(jsonElement, EventsRubricNew.class);
                realm.copyToRealmOrUpdate(rubricNew);
            }
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Rubrics by ascending sort_weight, the default direction of sort(field).
     */
    public static RealmResults<EventsRubricNew> getRsvpRubricRubricFromDB() {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<EventsRubricNew> query = realm.where(EventsRubricNew.class);
        query.sort("sort_weight");
        return query.findAll();
    }

    /**
     * Upserts the events of one rubric and stamps each with rubricID; existing events are not
     * cleared here.
     */
    public static void saveRsvpInDB(JsonArray result, String rubricID) {
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC, Modifier.FINAL);
        Gson gson = builder.create();
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        for (JsonElement jsonElement: result) {
            if (jsonElement.isJsonObject()) {
                EventNew eventNew = gson.fromJson(jsonElement, EventNew.class);
                eventNew.setRubricID(rubricID);
                realm.copyToRealmOrUpdate(eventNew);
            }
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Event search like getEventFromDB(id, name), but on EventNew, and news_rubric_id is matched
     * by plain substring without asterisks. A null rubric id returns every event by date.
     */
    public static RealmResults<EventNew> getNewRsvpFromDB(String news_rubric_id, String name) {
        Realm realm = Realm.getDefaultInstance();
        if (news_rubric_id != null) {
            if (name != null && !name.isEmpty()) {
                RealmQuery<EventNew> query = realm.where(EventNew.class);
                query.contains("news_rubric_id", news_rubric_id);
                query.beginGroup();
                query.contains("name", name.toLowerCase());
                query.or();
                query.contains("name", name.toUpperCase());
                query.or();
                query.contains("name", CapitalizeHelper.capitalize(name));
                query.or();
                query.contains("name", name);
                query.or();
                query.beginsWith("name", name);
                query.endGroup();
                query.sort("date", Sort.ASCENDING);
                return query.findAll();
            }
            RealmQuery<EventNew> query = realm.where(EventNew.class);
            query.contains("news_rubric_id", news_rubric_id);
            query.sort("date", Sort.ASCENDING);
            return query.findAll();
        }
        RealmQuery<EventNew> query = realm.where(EventNew.class);
        query.sort("date", Sort.ASCENDING);
        return query.findAll();
    }

    /**
     * Replaces NewsRubric rows and deletes every ArticleNew, so articles have to be loaded again
     * per rubric with saveNewsInDB.
     */
    public static void saveNewsRubricInDB(JsonArray result) {
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        RealmResults<NewsRubric> rubrics = realm.where(NewsRubric.class).findAll();
        rubrics.deleteAllFromRealm();
        RealmResults<ArticleNew> articles = realm.where(ArticleNew.class).findAll();
        articles.deleteAllFromRealm();
        realm.createOrUpdateAllFromJson(NewsRubric.class, result.toString());
        realm.commitTransaction();
        realm.close();
    }

    /**
     * All news rubrics, unsorted.
     */
    public static RealmResults<NewsRubric> getNewsRubricRubricFromDB() {
        Realm realm = Realm.getDefaultInstance();
        return realm.where(NewsRubric.class).findAll();
    }

    /**
     * Upserts the articles of one rubric, stamping each with rubricID.
     */
    public static void saveNewsInDB(JsonArray result, String rubricID) {
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC, Modifier.FINAL);
        Gson gson = builder.create();
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        for (JsonElement jsonElement: result) {
            if (jsonElement.isJsonObject()) {
                ArticleNew articleNew = gson.fromJson(jsonElement, ArticleNew.class);
                articleNew.setRubricID(rubricID);
                realm.copyToRealmOrUpdate(articleNew);
            }
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Articles of one rubric matched on rubricID, or all articles when null, newest released_at
     * first.
     */
    public static RealmResults<ArticleNew> getNewsNewsByRubricFromDB(String news_rubric_id) {
        Realm realm = Realm.getDefaultInstance();
        if (news_rubric_id != null) {
            RealmQuery<ArticleNew> query = realm.where(ArticleNew.class).equalTo("rubricID", news_rubric_id)
                    .sort("released_at", Sort.DESCENDING);
            return query.findAll();
        }
        RealmQuery<ArticleNew> query = realm.where(ArticleNew.class)
                .sort("released_at", Sort.DESCENDING);
        return query.findAll();
    }

    /** Congress **/

    public static RealmResults<KongressItem> geKongressListFromDB() {
        // All KongressItem rows, live on an instance left open.
        Realm realm = Realm.getDefaultInstance();
        return realm.where(KongressItem.class).findAll();
    }

    /**
     * One KongressItem by id, or null.
     */
    public static KongressItem geKongressItemFromDB(int id) {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<KongressItem> query = realm.where(KongressItem.class);
        query.equalTo("id", id);
        return query.findFirst();
    }

    /**
     * One program by id. Stored program ids are the composed values written by saveCongressInDB,
     * so the id passed must be in that joined form.
     */
    public static KongressProgramItem geKongressProgramFromDB(int id) {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<KongressProgramItem> query = realm.where(KongressProgramItem.class);
        query.equalTo("id", id);
        return query.findFirst();
    }

    /**
     * All KongressEventItem rows.
     */
    public static RealmResults<KongressEventItem> geKongressEventListFromDB() {
        Realm realm = Realm.getDefaultInstance();
        return realm.where(KongressEventItem.class).findAll();
    }

    /**
     * All KongressServiceItem rows; their ids are composed the same way as program ids.
     */
    public static RealmResults<KongressServiceItem> geKongressServiceListFromDB() {
        Realm realm = Realm.getDefaultInstance();
        return realm.where(KongressServiceItem.class).findAll();
    }

    /**
     * All KongressEventDateItem rows.
     */
    public static RealmResults<KongressEventDateItem> geKongressEventDateListFromDB() {
        Realm realm = Realm.getDefaultInstance();
        return realm.where(KongressEventDateItem.class).findAll();
    }

    /**
     * Stores the server's echo of a sent message, read from result's "message" object. Every local
     * message with the same hash is deleted. When the text mentions "parts", those parts are
     * parsed into the Gson-built Message, which is then upserted. Parse errors are printed and the
     * transaction is still committed.
     */
    public static void parseMessagePartAfterSending(JSONObject result) {
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC, Modifier.FINAL);
        Gson gson = builder.create();
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        try {
            JSONObject jsonObject = result.optJSONObject("message");
            if (jsonObject != null) {
                String messageResult = jsonObject.toString();
                Message messageSend = gson.fromJson(messageResult, Message.class);
                if (messageSend.getHash() != null && !"".equals(messageSend.getHash())) {
                    RealmQuery<Message> query = realm.where(Message.class);
                    query.equalTo("hash", messageSend.getHash());
                    RealmResults<Message> localMessage = query.findAll();
                    if (localMessage != null) localMessage.deleteAllFromRealm();
                }
                // A substring check before building an org.json object; optJSONArray returns null
                // when "parts" is not a top-level array, and parseMessageParts then receives null.
                if (messageResult.contains("parts")) {
                    JSONObject messageObj = new JSONObject(messageResult);
                    JSONArray jsonArray = messageObj.optJSONArray("parts");
                    Message.parseMessageParts(messageSend, jsonArray);
                }
                realm.copyToRealmOrUpdate(messageSend);
            }
        } catch (JsonSyntaxException | JSONException ex) {
            ex.printStackTrace();
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Variant that takes the message object directly rather than under a "message" key; a null
     * result commits an empty transaction.
     */
    public static void parsePlaceMessagePartAfterSending(JSONObject result) {
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC, Modifier.FINAL);
        Gson gson = builder.create();
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        if (result != null) {
            try {
                String messageResult = result.toString();
                Message messageSend = gson.fromJson(messageResult, Message.class);
                if (messageSend.getHash() != null && !"".equals(messageSend.getHash())) {
                    RealmQuery<Message> query = realm.where(Message.class);
                    query.equalTo("hash", messageSend.getHash());
                    RealmResults<Message> localMessage = query.findAll();
                    if (localMessage != null) localMessage.deleteAllFromRealm();
                }
                if (messageResult.contains("parts")) {
                    JSONObject messageObj = new JSONObject(messageResult);
                    JSONArray jsonArray = messageObj.optJSONArray("parts");
                    Message.parseMessageParts(messageSend, jsonArray);
                }
                realm.copyToRealmOrUpdate(messageSend);
            } catch (JsonSyntaxException | JSONException ex) {
                ex.printStackTrace();
            }
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Replaces congress entries, programs and services, then upserts each congress with its nested
     * programs and services. Nested ids are tied to their congress by appending the congress id's
     * digits. Example: program 12 in congress 3 becomes 123.
     */
    public static void saveCongressInDB(JsonArray result) {
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC, Modifier.FINAL);
        Gson gson = builder.create();
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        RealmResults<KongressItem> rubrics = realm.where(KongressItem.class).findAll();
        rubrics.deleteAllFromRealm();
        RealmResults<KongressProgramItem> programs = realm.where(KongressProgramItem.class).findAll();
        programs.deleteAllFromRealm();
        RealmResults<KongressServiceItem> services = realm.where(KongressServiceItem.class).findAll();
        services.deleteAllFromRealm();
        for (JsonElement jsonElement: result) {
            if (jsonElement.isJsonObject()) {
                KongressItem kongressItem = gson.fromJson(jsonElement, KongressItem.class);
                RealmList<KongressProgramItem> programItems = kongressItem.getPrograms();
                if (programItems != null) {
                    for (KongressProgramItem programItem : programItems) {
                        // Integer.parseInt throws NumberFormatException once the joined digits
                        // exceed the int range, for example 2147483 joined with 648.
                        programItem.setId(Integer.parseInt(String.valueOf(programItem.getId()) + kongressItem.getId()));
                    }
                }
                RealmList<KongressServiceItem> serviceItems = kongressItem.getServices();
                if (serviceItems != null) {
                    for (KongressServiceItem serviceItem : serviceItems) {
                        serviceItem.setId(Integer.parseInt(String.valueOf(serviceItem.getId()) + kongressItem.getId()));
                    }
                }
                realm.copyToRealmOrUpdate(kongressItem);
            }
        }
        realm.commitTransaction();
        realm.close();
    }

    /** Accounting **/

    public static RealmResults<AccountingRubric> getAccountingRubricFromDB() {
        // All accounting rubrics, live on an instance left open.
        Realm realm = Realm.getDefaultInstance();
        return realm.where(AccountingRubric.class).findAll();
    }

    /**
     * Replaces accounting rubrics from JSON in one transaction.
     */
    public static void saveAccountingRubricInDB(JsonArray result) {
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        RealmResults<AccountingRubric> results = realm.where(AccountingRubric.class).findAll();
        results.deleteAllFromRealm();
        realm.createOrUpdateAllFromJson(AccountingRubric.class, result.toString());
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Deletes every accounting template, not only this rubric's. It then inserts the new ones with
     * copyToRealm, stamped with rubricID, so only templates from the last loaded rubric are
     * stored.
     */
    public static void saveAccountingTemplateInDB(JsonArray result, int rubricID) {
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC, Modifier.FINAL);
        Gson gson = builder.create();
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        RealmResults<AccountingTemplate> results = realm.where(AccountingTemplate.class).findAll();
        results.deleteAllFromRealm();
        for (JsonElement jsonElement: result) {
            if (jsonElement.isJsonObject()) {
                AccountingTemplate template = gson.fromJson(jsonElement, AccountingTemplate.class);
                template.setRubricID(rubricID);
                realm.copyToRealm(template);
            }
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Templates of one accounting rubric, unsorted.
     */
    public static RealmResults<AccountingTemplate> getAccountingTemplateFromDB(int rubricID) {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<AccountingTemplate> query = realm.where(AccountingTemplate.class);
        query.equalTo("rubricID", rubricID);
        return query.findAll();
    }

    /**
     * Accounting discussions in descending lastMessage order.
     */
    public static RealmResults<AccountingDiscussion> getAccountingDiscussionFromDB() {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<AccountingDiscussion> query = realm.where(AccountingDiscussion.class);
        query.sort("lastMessage", Sort.DESCENDING);
        return query.findAll();
    }

    /**
     * Replaces all accounting discussions with the array's objects.
     */
    public static void saveAccountingDiscussionInDB(JsonArray result) {
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC, Modifier.FINAL);
        Gson gson = builder.create();
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        RealmResults<AccountingDiscussion> results = realm.where(AccountingDiscussion.class).findAll();
        results.deleteAllFromRealm();
        for (JsonElement jsonElement: result) {
            if (jsonElement.isJsonObject()) {
                AccountingDiscussion discussion = gson.fromJson(jsonElement, AccountingDiscussion.class);
                realm.copyToRealmOrUpdate(discussion);
            }
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Replaces all accounting messages with the array's objects.
     */
    public static void saveAccountingMessagesInDB(JsonArray result) {
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC, Modifier.FINAL);
        Gson gson = builder.create();
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        RealmResults<AccountingMessage> results = realm.where(AccountingMessage.class).findAll();
        results.deleteAllFromRealm();
        for (JsonElement jsonElement: result) {
            if (jsonElement.isJsonObject()) {
                AccountingMessage message = gson.fromJson(jsonElement, AccountingMessage.class);
                realm.copyToRealmOrUpdate(message);
            }
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Accounting-message counterpart of saveMessagePartsAudio.
     */
    public static void saveAccountingMessagePartsAudio(AccountingMessage message, long duration) {
        try (Realm realm = Realm.getDefaultInstance()) {
            if (!realm.isInTransaction()) realm.beginTransaction();
            MessagePartsAudio messagePartsAudio = realm.createObject(MessagePartsAudio.class);
            messagePartsAudio.setDuration(duration);
            message.setMessagePartsAudio(messagePartsAudio);
            realm.copyToRealmOrUpdate(message);
            realm.commitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Accounting version of the doc-preview update: width plus the previous non-empty name go into
     * a new part that replaces the old one.
     */
    static void saveAccountingMessageAfterDocPreview(int message_id, int width) {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<AccountingMessage> query = realm.where(AccountingMessage.class);
        query.equalTo("id", message_id);
        AccountingMessage message = query.findFirst();
        if (!realm.isInTransaction()) realm.beginTransaction();
        MessagePartsDoc messagePartsDoc = realm.createObject(MessagePartsDoc.class);
        messagePartsDoc.setWidth(width);
        if (message != null) {
            if (message.getMessagePartsDoc() != null && message.getMessagePartsDoc().getName() != null &&
                    !message.getMessagePartsDoc().getName().isEmpty()) {
                messagePartsDoc.setName(message.getMessagePartsDoc().getName());
            }
            message.setMessagePartsDoc(messagePartsDoc);
            realm.copyToRealmOrUpdate(message);
        }
        realm.commitTransaction();
        realm.close();
    }

    /** Medicine **/

    public static RealmResults<MedicineRubric> getMedicineRubricFromDB() {
        // All medicine rubrics, live on an instance left open.
        Realm realm = Realm.getDefaultInstance();
        return realm.where(MedicineRubric.class).findAll();
    }

    /**
     * Replaces medicine rubrics from JSON; realm.delete on the class clears the table inside the
     * same transaction.
     */
    public static void saveMedicineRubricInDB(JsonArray result) {
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        realm.delete(MedicineRubric.class);
        realm.createOrUpdateAllFromJson(MedicineRubric.class, result.toString());
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Inserts templates for the rubric with copyToRealm, stamping rubricID, without deleting any
     * stored templates first.
     */
    public static void saveMedicineTemplateInDB(JsonArray result, int rubricID) {
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC, Modifier.FINAL);
        Gson gson = builder.create();
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        for (JsonElement jsonElement: result) {
            if (jsonElement.isJsonObject()) {
                MedicineTemplate template = gson.fromJson(jsonElement, MedicineTemplate.class);
                template.setRubricID(rubricID);
                realm.copyToRealm(template);
            }
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Templates of one medicine rubric, unsorted.
     */
    public static RealmResults<MedicineTemplate> getMedicineTemplateFromDB(int rubricID) {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<MedicineTemplate> query = realm.where(MedicineTemplate.class);
        query.equalTo("rubricID", rubricID);
        return query.findAll();
    }

    /**
     * Medicine discussions in descending lastMessage order.
     */
    public static RealmResults<MedicineDiscussion> getMedicineDiscussionFromDB() {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<MedicineDiscussion> query = realm.where(MedicineDiscussion.class);
        query.sort("lastMessage", Sort.DESCENDING);
        return query.findAll();
    }

    /**
     * Replaces all medicine discussions with the array's objects.
     */
    public static void saveMedicineDiscussionInDB(JsonArray result) {
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC, Modifier.FINAL);
        Gson gson = builder.create();
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        RealmResults<MedicineDiscussion> discussions = realm.where(MedicineDiscussion.class).findAll();
        discussions.deleteAllFromRealm();
        for (JsonElement jsonElement: result) {
            if (jsonElement.isJsonObject()) {
                MedicineDiscussion discussion = gson.fromJson(jsonElement, MedicineDiscussion.class);
                realm.copyToRealmOrUpdate(discussion);
            }
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Replaces all medicine messages with the array's objects.
     */
    public static void saveMedicineMessagesInDB(JsonArray result) {
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC, Modifier.FINAL);
        Gson gson = builder.create();
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        RealmResults<MedicineMessage> messages = realm.where(MedicineMessage.class).findAll();
        messages.deleteAllFromRealm();
        for (JsonElement jsonElement: result) {
            if (jsonElement.isJsonObject()) {
                MedicineMessage message = gson.fromJson(jsonElement, MedicineMessage.class);
                realm.copyToRealmOrUpdate(message);
            }
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Medicine-message counterpart of saveMessagePartsAudio.
     */
    public static void saveMedicineMessagePartsAudio(MedicineMessage message, long duration) {
        try (Realm realm = Realm.getDefaultInstance()) {
            if (!realm.isInTransaction()) realm.beginTransaction();
            MessagePartsAudio messagePartsAudio = realm.createObject(MessagePartsAudio.class);
            messagePartsAudio.setDuration(duration);
            message.setMessagePartsAudio(messagePartsAudio);
            realm.copyToRealmOrUpdate(message);
            realm.commitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Medicine version of the doc-preview update, keeping the previous non-empty name.
     */
    static void saveMedicineMessageAfterDocPreview(int message_id, int width) {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<MedicineMessage> query = realm.where(MedicineMessage.class);
        query.equalTo("id", message_id);
        MedicineMessage message = query.findFirst();
        if (!realm.isInTransaction()) realm.beginTransaction();
        MessagePartsDoc messagePartsDoc = realm.createObject(MessagePartsDoc.class);
        messagePartsDoc.setWidth(width);
        if (message != null) {
            if (message.getMessagePartsDoc() != null && message.getMessagePartsDoc().getName() != null &&
                    !message.getMessagePartsDoc().getName().isEmpty()) {
                messagePartsDoc.setName(message.getMessagePartsDoc().getName());
            }
            message.setMessagePartsDoc(messagePartsDoc);
            realm.copyToRealmOrUpdate(message);
        }
        realm.commitTransaction();
        realm.close();
    }

    /** News V2 **/

    public static void saveNewsV2RubricInDB(JsonArray result) {
        // Replaces NewsV2 rubrics and deletes every NewsV2 article along with all its action, meta
        // and button rows, so the news of every rubric has to be reloaded.
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        RealmResults<NewsRubricV2> rubrics = realm.where(NewsRubricV2.class).findAll();
        rubrics.deleteAllFromRealm();
        RealmResults<NewsV2> articles = realm.where(NewsV2.class).findAll();
        articles.deleteAllFromRealm();
        RealmResults<ActionNewsMP> mpActions = realm.where(ActionNewsMP.class).findAll();
        mpActions.deleteAllFromRealm();
        RealmResults<ActionNewsMeta> metas = realm.where(ActionNewsMeta.class).findAll();
        metas.deleteAllFromRealm();
        RealmResults<ActionNewsButton> buttons = realm.where(ActionNewsButton.class).findAll();
        buttons.deleteAllFromRealm();
        realm.createOrUpdateAllFromJson(NewsRubricV2.class, result.toString());
        realm.commitTransaction();
        realm.close();
    }

    /**
     * All NewsV2 rubrics, unsorted.
     */
    public static RealmResults<NewsRubricV2> getNewsV2RubricFromDB() {
        Realm realm = Realm.getDefaultInstance();
        return realm.where(NewsRubricV2.class).findAll();
    }

    /**
     * Upserts the news of one rubric, stamping rubricID and deriving ids for the nested action and
     * meta. Example: news 5 titled "Sale" gets action id "5_Sale" and meta id "5_Sale_5".
     */
    public static void saveNewsV2InDB(JsonArray result, String rubricID) {
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC, Modifier.FINAL);
        Gson gson = builder.create();
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        for (JsonElement jsonElement: result) {
            if (jsonElement.isJsonObject()) {
                NewsV2 newsV2 = gson.fromJson(jsonElement, NewsV2.class);
                newsV2.setRubricID(rubricID);
                ActionNewsMP actionNewsMP = newsV2.getAction();
                if (actionNewsMP != null) {
                    actionNewsMP.setId(newsV2.getId()+ "_" +newsV2.getTitle());
                    newsV2.setAction(actionNewsMP);
                    ActionNewsMeta meta = actionNewsMP.getMeta();
                    if (meta != null) {
                        meta.setId(actionNewsMP.getId()+ "_" +newsV2.getId());
                        actionNewsMP.setMeta(meta);
                    }
                }
                realm.copyToRealmOrUpdate(newsV2);
            }
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Filters in memory: it walks every NewsV2, newest releasedAt first, and adds items whose
     * rubric list holds the id, once per matching entry. A null id returns all items.
     */
    public static ArrayList<NewsV2> getNewsV2ByRubricFromDB(String news_rubric_id) {
        Realm realm = Realm.getDefaultInstance();
        ArrayList<NewsV2> localArticles = new ArrayList<>();
        RealmQuery<NewsV2> query = realm.where(NewsV2.class);
        query.sort("releasedAt", Sort.DESCENDING);
        RealmResults<NewsV2> articles = query.findAll();
        if (news_rubric_id != null) {
            for (NewsV2 newsV2 : articles) {
                RealmList<RubricV2> rubricV2List = newsV2.getRubrics();
                for (RubricV2 rubricV2: rubricV2List) {
                    if (rubricV2.getId().equals(news_rubric_id)) {
                        localArticles.add(newsV2);
                    }
                }
            }
        } else {
            localArticles.addAll(articles);
        }
        return localArticles;
    }

    /** Events (Events V2) **/

    public static void saveEventsV2RubricInDB(JsonArray result) {
        // Replaces EventsV2 rubrics from JSON; stored events are kept.
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        RealmResults<EventsRubricV2> rubrics = realm.where(EventsRubricV2.class).findAll();
        rubrics.deleteAllFromRealm();
        realm.createOrUpdateAllFromJson(EventsRubricV2.class, result.toString());
        realm.commitTransaction();
        realm.close();
    }

    /**
     * All EventsV2 rubrics, unsorted.
     */
    public static RealmResults<EventsRubricV2> getEventsV2RubricFromDB() {
        Realm realm = Realm.getDefaultInstance();
        return realm.where(EventsRubricV2.class).findAll();
    }

    /**
     * Deletes this rubric's stored events and every stored event action, meta and button row, then
     * upserts the new events with derived ids. Example: event 8 named "Gala" gets action "8_Gala"
     * and meta "8_Gala_8".
     */
    public static void saveEventsV2InDB(JsonArray result, String Rubric_id) {
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC, Modifier.FINAL);
        Gson gson = builder.create();
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        RealmQuery<EventV2> delete = realm.where(EventV2.class);
        delete.equalTo("rubricID", Rubric_id);
        delete.findAll().deleteAllFromRealm();
        RealmResults<ActionEventsMP> mpActions = realm.where(ActionEventsMP.class).findAll();
        mpActions.deleteAllFromRealm();
        RealmResults<ActionEventsMeta> metas = realm.where(ActionEventsMeta.class).findAll();
        metas.deleteAllFromRealm();
        RealmResults<ActionEventsButton> buttons = realm.where(ActionEventsButton.class).findAll();
        buttons.deleteAllFromRealm();
        for (JsonElement jsonElement: result) {
            if (jsonElement.isJsonObject()) {
                EventV2 eventV2 = gson.fromJson(jsonElement, EventV2.class);
                eventV2.setRubricID(Rubric_id);
                ActionEventsMP actionEventsMP = eventV2.getAction();
                if (actionEventsMP != null) {
                    actionEventsMP.setId(eventV2.getId()+ "_" +eventV2.getName());
                    eventV2.setAction(actionEventsMP);
                    ActionEventsMeta meta = actionEventsMP.getMeta();
                    if (meta != null) {
                        meta.setId(actionEventsMP.getId()+ "_" +eventV2.getId());
                        actionEventsMP.setMeta(meta);
                    }
                }
                realm.copyToRealmOrUpdate(eventV2);
            }
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * In-memory rubric filter over all EventV2 rows in storage order, adding an event once per
     * matching rubric entry; a null id returns all.
     */
    public static ArrayList<EventV2> getEventsV2ByRubricFromDB(String Rubric_id) {
        Realm realm = Realm.getDefaultInstance();
        ArrayList<EventV2> localEvents = new ArrayList<>();
        RealmResults<EventV2> events = realm.where(EventV2.class).findAll();
        if (Rubric_id != null) {
            for (EventV2 eventV2 : events) {
                RealmList<Rubric> rubrics = eventV2.getRubrics();
                for (Rubric rubricEvents: rubrics) {
                    if (rubricEvents.getId().equals(Rubric_id)) {
                        localEvents.add(eventV2);
                    }
                }
            }
        } else {
            localEvents.addAll(events);
        }
        return localEvents;
    }

    /** Benefits (Benefits V2) **/

    public static void saveBenefitsV2RubricInDB(JsonArray result) {
        // Replaces BenefitsV2 rubrics from JSON; stored benefits are kept.
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        RealmResults<BenefitsRubricV2> rubrics = realm.where(BenefitsRubricV2.class).findAll();
        rubrics.deleteAllFromRealm();
        realm.createOrUpdateAllFromJson(BenefitsRubricV2.class, result.toString());
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Rubrics copied into a new list; the elements are still managed objects.
     */
    public static ArrayList<BenefitsRubricV2> getBenefitsV2RubricFromDB() {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<BenefitsRubricV2> rubrics = realm.where(BenefitsRubricV2.class).findAll();
        return new ArrayList<>(rubrics);
    }

    /**
     * Benefits counterpart of saveEventsV2InDB. It clears the rubric's benefits and every
     * ActionMP, ActionMeta and ActionButton row, then upserts with derived ids. Example: benefit 4
     * named "Spa" gets action "4_Spa" and meta "4_Spa_4". updateBenefitsList also links old-style
     * benefits to ActionMP rows, and this delete removes those as well.
     */
    public static void saveBenefitsV2InDB(JsonArray result, String Rubric_id) {
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC, Modifier.FINAL);
        Gson gson = builder.create();
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        RealmQuery<BenefitsV2> delete = realm.where(BenefitsV2.class);
        delete.equalTo("rubricID", Rubric_id);
        delete.findAll().deleteAllFromRealm();
        RealmResults<ActionMP> mpActions = realm.where(ActionMP.class).findAll();
        mpActions.deleteAllFromRealm();
        RealmResults<ActionMeta> metas = realm.where(ActionMeta.class).findAll();
        metas.deleteAllFromRealm();
        RealmResults<ActionButton> buttons = realm.where(ActionButton.class).findAll();
        buttons.deleteAllFromRealm();
        for (JsonElement jsonElement: result) {
            if (jsonElement.isJsonObject()) {
                BenefitsV2 benefitsV2 = gson.fromJson(jsonElement, BenefitsV2.class);
                benefitsV2.setRubricID(Rubric_id);
                ActionMP actionMP = benefitsV2.getAction();
                if (actionMP != null) {
                    actionMP.setId(benefitsV2.getId()+ "_" +benefitsV2.getName());
                    benefitsV2.setAction(actionMP);
                    ActionMeta actionMeta = actionMP.getMeta();
                    if (actionMeta != null) {
                        actionMeta.setId(actionMP.getId()+ "_" +benefitsV2.getId());
                        actionMP.setMeta(actionMeta);
                    }
                }
                realm.copyToRealmOrUpdate(benefitsV2);
            }
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Benefits of one rubric, or all of them when null, newest createdAt first, copied into a
     * list.
     */
    public static ArrayList<BenefitsV2> getBenefitsV2ByRubricFromDB(String Rubric_id) {
        Realm realm = Realm.getDefaultInstance();
        if (Rubric_id != null) {
            RealmQuery<BenefitsV2> query = realm.where(BenefitsV2.class);
            query.equalTo("rubricID", Rubric_id);
            query.sort("createdAt", Sort.DESCENDING);
            RealmResults<BenefitsV2> benefitsList = query.findAll();
            return  new ArrayList<>(benefitsList);
        }
        RealmQuery<BenefitsV2> query = realm.where(BenefitsV2.class);
        query.sort("createdAt", Sort.DESCENDING);
        RealmResults<BenefitsV2> benefitsList = query.findAll();
        return  new ArrayList<>(benefitsList);
    }

    /**
     * Adds to the rubric filter the same five-way case-insensitive name search used by
     * getBenefitsFromDB(rubricId, selectedName), ordered newest createdAt first.
     */
    public static ArrayList<BenefitsV2> getBenefitsV2ByRubricFromDB(String Rubric_id, String selectedName) {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<BenefitsV2> query = realm.where(BenefitsV2.class);
        if (Rubric_id != null)
            query.equalTo("rubricID", Rubric_id);
        if (selectedName != null && !selectedName.isEmpty()) {
            query.beginGroup();
            query.contains("name", selectedName.toLowerCase(), Case.INSENSITIVE);
            query.or();
            query.contains("name", selectedName.toUpperCase(), Case.INSENSITIVE);
            query.or();
            query.contains("name", CapitalizeHelper.capitalize(selectedName), Case.INSENSITIVE);
            query.or();
            query.contains("name", selectedName, Case.INSENSITIVE);
            query.or();
            query.beginsWith("name", selectedName, Case.INSENSITIVE);
            query.endGroup();
        }
        query.sort("createdAt", Sort.DESCENDING);
        RealmResults<BenefitsV2> benefitsList = query.findAll();
        return new ArrayList<>(benefitsList);
    }

    /**
     * Replaces all KassaGenre rows from JSON in one transaction.
     */
    public static void saveKassaGenreInDB(JsonArray result) {
        Realm realm = Realm.getDefaultInstance();
        if (!realm.isInTransaction()) realm.beginTransaction();
        RealmResults<KassaGenre> genres = realm.where(KassaGenre.class).findAll();
        genres.deleteAllFromRealm();
        realm.createOrUpdateAllFromJson(KassaGenre.class, result.toString());
        realm.commitTransaction();
        realm.close();
    }
}
