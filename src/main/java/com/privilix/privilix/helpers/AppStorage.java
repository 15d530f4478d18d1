/*
 * Reads and writes one private SharedPreferences file under fixed string keys. Instance methods
 * use the preferences resolved in the constructor. The static methods resolve the same file
 * through the application context on each call, so both paths see the same values. Objects pass
 * through Gson: write stores their JSON, and read parses it back. Every save uses apply(), which
 * updates the in-memory values at once and writes to disk in the background, so a later read in
 * this process already sees the new value.
 */
package com.privilix.privilix.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.privilix.privilix.entities.Country;
import com.privilix.privilix.entities.Credentials;
import com.privilix.privilix.entities.Profile;
import com.privilix.privilix.entities.Service;
import com.privilix.privilix.entities.Tariff;
import com.privilix.privilix.entities.hotel.HotelItemBooking;
import com.privilix.privilix.entities.kassa.KassaEvents;
import com.privilix.privilix.entities.kassa.KassaPlace;
import com.privilix.privilix.entities.restaurants.Restaurant;

import java.util.HashMap;
import java.util.Locale;

/**
 * The app's key-value storage (one SharedPreferences file): the session (credentials, profile,
 * tariff, service), login progress, chat counters and the choices the screens remember.
 * Objects are kept as their Gson JSON.
 */
public class AppStorage {

    /**
     * File name shared by every instance and every static call. Renaming it would leave all
     * earlier data unreachable.
     */
    private static final String PREFS_NAME = "privilix_storage";
    /**
     * Each constant names one stored entry. Changing a value makes what earlier runs stored under
     * the old name unreachable.
     */
    private static final String CREDENTIALS = "credentials";
    private static final String PROFILE = "profile";
    private static final String TARIFF = "tariff";
    private static final String SERVICE = "service";
    private static final String COUNTRY = "country";
    private static final String PHONE = "phone";
    private static final String SMS_TIMEOUT = "sms_timeout";
    private static final String PHONE_SENDED_FLAG = "phone_sended_flag";
    private static final String LAST_TIME = "last_time";
    private static final String SHORTCUT_NUMBER = "shortcut_number";
    private static final String MESSAGE_COUNT = "message_count";
    private static final String DATE_LAST_MESSAGE = "date_last_message";
    private static final String LANGUAGE = "language";
    private static final String SELECTED_ATM_BUTTON = "selected_atm_button";
    private static final String NEWS_POSITION = "news_position";
    private static final String NEWS_DATE = "news_date";
    private static final String BENEFIT_DATE = "benefit_date";
    /**
     * A prefix: saveNewBenefitsLastDate appends the rubric id, giving one key per rubric. For
     * example, rubric "7" gives "new_benefits_last_date_7".
     */
    private static final String NEW_BENEFITS_LAST_DATE = "new_benefits_last_date_";
    private static final String SERVER_TIME = "server_time";
    private static final String SERVER_TIME_DIFF = "server_time_diff";
    private static final String HOTEL_SESSION_ID = "hotel_session_id";
    private static final String HOTEL_CURRENCY = "hotel_currency";
    private static final String AWAD_CURRENCY = "awad_currency";
    private static final String VIEWED_HOTEL = "viewed_hotel";
    private static final String VIEWED_RESTAURANT = "viewed_restaurant";
    private static final String VIEWED_KASSA_PLACE = "viewed_kassa_place";
    private static final String VIEWED_KASSA_EVENT = "viewed_kassa_event";
    // The news list of the general feed (no rubric) is kept under this key.
    private static final String NEWS_RUBRIC_ALL = "news_rubric_all";

    /**
     * Resolved from the application context, so holding it does not keep an Activity alive.
     */
    private final SharedPreferences preferences;
    /**
     * Used by read and write. Most static methods create their own Gson on each call.
     */
    private final Gson gson = new Gson();

    public AppStorage(Context context) {
        // Resolves the file once, and every instance method reuses it.
        preferences = prefs(context);
    }

    private static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE limits the file to this app. Going through getApplicationContext makes any
        // Context passed in resolve to the same file.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null both when the key is absent and when the stored text does not parse as the
     * given type, so callers cannot tell the two cases apart.
     */
    private <T> T read(String key, Class<T> type) {
        String json = preferences.getString(key, null);
        if (json == null) return null;
        try {
            return gson.fromJson(json, type);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    private void write(String key, Object value) {
        // A null value puts null, which SharedPreferences treats as removing the key, so a later
        // read returns null.
        preferences.edit().putString(key, value != null ? gson.toJson(value) : null).apply();
    }

    /** Wipes everything stored, as on logout. */
    public void clearStorage() {
        // Also drops the entries the static methods write, such as news positions, currencies and
        // the server clock offset, because they share this file.
        preferences.edit().clear().apply();
    }

    /** Session */

    public Credentials getCredentials() {
        // Null when nothing was saved or the saved JSON no longer parses as Credentials.
        return read(CREDENTIALS, Credentials.class);
    }

    public void saveCredentials(Credentials credentials) {
        write(CREDENTIALS, credentials);
    }

    public Profile getProfile() {
        return read(PROFILE, Profile.class);
    }

    public void saveProfile(Profile profile) {
        write(PROFILE, profile);
    }

    public Tariff getTariff() {
        return read(TARIFF, Tariff.class);
    }

    public void saveTariff(Tariff tariff) {
        write(TARIFF, tariff);
    }

    public Service getService() {
        return read(SERVICE, Service.class);
    }

    public void saveService(Service service) {
        write(SERVICE, service);
    }

    /** Login */

    public Country getCountry() {
        // The whole Country object as JSON, or null until one is saved.
        return read(COUNTRY, Country.class);
    }

    public void saveCountry(Country country) {
        write(COUNTRY, country);
    }

    public String getPhone() {
        // Defaults to an empty string, not null, unlike most string getters here.
        return preferences.getString(PHONE, "");
    }

    public void savePhone(String phone) {
        preferences.edit().putString(PHONE, phone).apply();
    }

    /** The time (ms) until which the sent SMS code stays valid; -1 when none. */
    public long getSmsTimeout() {
        return preferences.getLong(SMS_TIMEOUT, -1L);
    }

    public void saveSmsTimeout(long smsTimeout) {
        preferences.edit().putLong(SMS_TIMEOUT, smsTimeout).apply();
    }

    public static void savePhoneSendedFlag(Context context, boolean sended) {
        prefs(context).edit().putBoolean(PHONE_SENDED_FLAG, sended).apply();
    }

    /** Greeting and navigation */

    /** The last time the welcome screen was shown (ms); -1 when never. */
    public long getLastTime() {
        return preferences.getLong(LAST_TIME, -1L);
    }

    public void saveLastTime(long lastTime) {
        preferences.edit().putLong(LAST_TIME, lastTime).apply();
    }

    /** The main tab to open, set from an app shortcut. */
    public int getShortcutNumber() {
        // Defaults to 1 when no shortcut was ever saved.
        return preferences.getInt(SHORTCUT_NUMBER, 1);
    }

    public void saveShortcutNumber(int number) {
        preferences.edit().putInt(SHORTCUT_NUMBER, number).apply();
    }

    /** Chat */

    public int getMessageCount() {
        // 0 until a count is saved. saveMessageCount overwrites the value rather than adding to
        // it.
        return preferences.getInt(MESSAGE_COUNT, 0);
    }

    public void saveMessageCount(int count) {
        preferences.edit().putInt(MESSAGE_COUNT, count).apply();
    }

    public String getDateLastMessage() {
        // Returns the caller's string as it was saved, with no parsing, or null until the first
        // save.
        return preferences.getString(DATE_LAST_MESSAGE, null);
    }

    public void saveDateLastMessage(String date) {
        preferences.edit().putString(DATE_LAST_MESSAGE, date).apply();
    }

    /** The language sent with chat requests: the stored one, else the device's. */
    public static String getLanguage(Context context) {
        // The device default is read on each call, so a device language change takes effect while
        // no language is stored. For example, a German device yields "de".
        return prefs(context).getString(LANGUAGE, Locale.getDefault().getLanguage());
    }

    public static void saveSelectedAtmButton(Context context, String button) {
        prefs(context).edit().putString(SELECTED_ATM_BUTTON, button).apply();
    }

    /** News and benefits */

    /**
     * Remembers the list position per rubric id; the general feed ("" or no rubric) is kept under
     * "news_rubric_all", the key the news list reads it back with.
     */
    public static void saveNewsPosition(Context context, String rubricId, int position) {
        // Loads the whole map, changes one entry and writes the whole map back. For example, a
        // stored {"news_rubric_all":3} plus rubric "5" at position 12 becomes a map holding both
        // entries.
        HashMap<String, Integer> positions = getNewsPosition(context);
        positions.put(rubricId == null || rubricId.isEmpty() ? NEWS_RUBRIC_ALL : rubricId, position);
        prefs(context).edit().putString(NEWS_POSITION, new Gson().toJson(positions)).apply();
    }

    public static HashMap<String, Integer> getNewsPosition(Context context) {
        String json = prefs(context).getString(NEWS_POSITION, null);
        HashMap<String, Integer> positions = null;
        if (json != null) {
            try {
                // The TypeToken keeps the generic type, so Gson builds a HashMap of Integer values
                // instead of a map with Double numbers.
                positions = new Gson().fromJson(json, new TypeToken<HashMap<String, Integer>>() {}.getType());
            } catch (JsonSyntaxException ignored) {
            }
        }
        // Never returns null. A missing, unparsable or JSON-null entry gives a fresh empty map, so
        // callers can put into it directly.
        return positions != null ? positions : new HashMap<>();
    }

    /** The release time (ms) of the newest news seen; 0 when none. */
    public static long loadNewsDate(Context context) {
        return prefs(context).getLong(NEWS_DATE, 0L);
    }

    public static void saveNewsDate(Context context, long millis) {
        // Overwrites without comparing, so a smaller value replaces a larger one.
        prefs(context).edit().putLong(NEWS_DATE, millis).apply();
    }

    public static void saveBenefitDate(Context context, long millis) {
        prefs(context).edit().putLong(BENEFIT_DATE, millis).apply();
    }

    public static void saveNewBenefitsLastDate(Context context, String rubricId, long millis) {
        // The key is the prefix plus rubricId as given, so a null rubricId gives the key
        // "new_benefits_last_date_null".
        prefs(context).edit().putLong(NEW_BENEFITS_LAST_DATE + rubricId, millis).apply();
    }

    /** Server clock */

    public static void saveServerTime(Context context, long serverTime) {
        prefs(context).edit().putLong(SERVER_TIME, serverTime).apply();
    }

    public static void saveServerTimeDiff(Context context, long diff) {
        // getServerTimeDiff reads this back as how far the server is ahead. A server at 10 000 ms
        // against a device at 9 000 ms is stored as 1 000.
        prefs(context).edit().putLong(SERVER_TIME_DIFF, diff).apply();
    }

    /** How far (ms) the server clock is ahead of the device; 0 when unknown. */
    public static long getServerTimeDiff(Context context) {
        return prefs(context).getLong(SERVER_TIME_DIFF, 0L);
    }

    /** Hotels, air tickets, restaurants, kassa */

    public static String getHotelSessionId(Context context) {
        // Null until a session id is saved. Saving null removes the entry again.
        return prefs(context).getString(HOTEL_SESSION_ID, null);
    }

    public static void saveHotelSessionId(Context context, String sessionId) {
        prefs(context).edit().putString(HOTEL_SESSION_ID, sessionId).apply();
    }

    /** The chosen currency code; null until one is chosen. */
    public static String getHotelCurrency(Context context) {
        return prefs(context).getString(HOTEL_CURRENCY, null);
    }

    public static void saveHotelCurrency(Context context, String code) {
        prefs(context).edit().putString(HOTEL_CURRENCY, code).apply();
    }

    /**
     * Follows the same rules as the hotel currency under its own key, so the two choices are
     * independent.
     */
    public static String getAWADCurrency(Context context) {
        return prefs(context).getString(AWAD_CURRENCY, null);
    }

    public static void saveAWADCurrency(Context context, String code) {
        prefs(context).edit().putString(AWAD_CURRENCY, code).apply();
    }

    public static void saveViewedHotel(Context context, HotelItemBooking hotel) {
        // Uses Gson's default settings, the same ones read uses, so getViewedHotelItem can parse
        // the entry back. A null hotel is stored as the text null, which reads back as null.
        prefs(context).edit().putString(VIEWED_HOTEL, new Gson().toJson(hotel)).apply();
    }

    public static HotelItemBooking getViewedHotelItem(Context context) {
        // Builds a short-lived instance only to reuse read, so an unparsable entry yields null
        // instead of throwing.
        return new AppStorage(context).read(VIEWED_HOTEL, HotelItemBooking.class);
    }

    public static void saveViewedRestaurant(Context context, Restaurant restaurant) {
        // Stores the whole object as Gson JSON, including photos, tag groups and hours, replacing
        // the previously viewed restaurant.
        prefs(context).edit().putString(VIEWED_RESTAURANT, new Gson().toJson(restaurant)).apply();
    }

    public static void saveViewedKassaPlace(Context context, KassaPlace place) {
        // Overwrites the previous entry, so only the last place viewed is kept.
        // saveViewedKassaEvent does the same for events.
        prefs(context).edit().putString(VIEWED_KASSA_PLACE, new Gson().toJson(place)).apply();
    }

    public static void saveViewedKassaEvent(Context context, KassaEvents event) {
        prefs(context).edit().putString(VIEWED_KASSA_EVENT, new Gson().toJson(event)).apply();
    }
}
