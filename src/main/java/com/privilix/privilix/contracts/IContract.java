/*
 * Groups string constants under one top-level interface, each nested interface collecting the keys
 * and values for one subject such as messages, socket events, transfers, deliveries, devices, bank
 * cards, flight tickets and file extensions. There are no methods and no state. Every field is
 * implicitly public, static and final, and holds a compile-time constant. Code that reads one
 * inlines the literal, so every referencing class must be recompiled after a value here changes.
 * The same constant name often holds different strings in different nested interfaces, so each use
 * must be qualified by its interface.
 */
package com.privilix.privilix.contracts;

/**
 * Declares only member interfaces. A class that implements IContract inherits them and can write
 * IMessage.TYPE. Other code writes IContract.IMessage.TYPE.
 */
public interface IContract {


    /**
     * Strings are compared exactly, so ID with its leading underscore ("_id") matches only that
     * spelling. STICKER, LEGAL and ACCOUNTING here hold the same strings as the IType fields of
     * those names, but each is a separate field.
     */
    interface IMessage {
        String ID = "_id";
        String TYPE = "type";
        String CREATED_AT = "created_at";
        String UPDATED_AT = "updated_at";
        String LANG = "lang";
        String OWNER_TYPE = "owner_type";
        String OPERATOR = "operator";
        String BOT = "bot";
        String ROBOT = "robot";
        String CLIENT = "client";
        String CONTENT = "content";
        String USER = "user";
        String DELETED = "deleted";
        String IGNORE = "ignore";
        String LEGAL = "legal";
        String ACCOUNTING = "accounting";
        String STICKER = "sticker";
        String ATTACHMENTS = "attachments";
        String INTENT = "intent";
        String STATUS_NEW = "status_new";
        String TIMEZONE_NAME = "timezone_name";
        String HASH = "hash";
        String ACTIONS = "actions";
        String AI = "ai";
        String SERVICE = "service";
        String DATE_LAST_MESSAGE = "date_last_message";
        String CITY_ID = "city_id";
        String META = "meta";
        String DATE = "date";
        String RECIPIENT = "recipient";
        String MESSAGE_TYPE = "message_type";
        String UPDATE_STATUS = "update_status";
        String REPLY_FOR = "reply_for";
        String PARAMS = "params";
        String LOCAL_DATE = "local_date";
        String MESSAGE = "message";
        String TO_TOKEN = "to_token";

        /**
         * Most values are the constant name in lowercase, but several are not. ATM is "places",
         * ATM_NEW is "places_balloon", REPLY is "reply_message" and CURRENCY is
         * "currencies_balloon". Match on the string value, not on the constant name.
         */
        interface IType {
            String TEXT = "text";
            String SIMPLE = "simple";
            String NOTICE = "notice";
            String URL = "url";
            String IMAGE = "image";
            String AUDIO = "audio";
            String VIDEO = "video";
            String FILE = "file";
            String STICKER = "sticker";
            String PLACE = "place";
            String ATM = "places";
            String ATM_NEW = "places_balloon";
            String HOTEL = "hotels";
            String LEGAL = "legal";
            String ACCOUNTING = "accounting";
            String WEATHER = "weather";
            String WEATHER_NEW = "weather_balloon";
            String WEATHER_DETAIL = "weather_details_balloon";
            String CURRENCY = "currencies_balloon";
            String FLY_TICKETS = "fly_tickets";
            String FLY_TICKETS3 = "fly_tickets_v3";
            String TRANSFER = "transfer";
            String RESTAURANTS = "restaurants";
            String BANK_CARD = "bank_card";
            String DELIVERY = "delivery";
            String MEDICINE = "medicine";
            String REPLY = "reply_message";
            String REQUEST = "request";
            String VISA = "visas_balloon";
            /**
             * RESTAURANT through DELIVERY_BAG carry the rc_ prefix and equal the matching
             * ISocketEvent strings, for example "rc_restaurant". Editing one field leaves the
             * other unchanged, so the two would then stop matching.
             */
            String RESTAURANT = "rc_restaurant";
            String BEAUTY = "rc_beauty";
            String TRANSPORT = "rc_transport";
            String AFISHA = "afisha";
            String MEETING_ROOM = "rc_meeting_room_reservation";
            String PLENARY_MEETING = "rc_plenary_meeting";
            String LOCATION = "rc_location";
            String DELIVERY_BAG = "rc_delivery_bag";
        }

        interface IStatus {
            String CREATED = "created";
            String SEEN = "seen";
            String PENDING = "pending";
        }

        /**
         * LOAD and LOADING differ only by a suffix. "load".equals(LOADING) is false, but a
         * startsWith("load") test would match both values.
         */
        interface IFileState {
            String LOADING = "loading";
            String LOAD = "load";
            String NO_LOAD = "no_load";
        }

        /**
         * LNG ("lng") and LON ("lon") are distinct keys, so a lookup with one will not find a
         * value stored under the other. PARAMS holds the same string as IMessage.PARAMS.
         */
        interface IAtm {
            String RADIUS = "radius";
            String LNG = "lng";
            String COORD = "coord";
            String LON = "lon";
            String LAT = "lat";
            String PARAMS = "params";
            String CATEGORY_ID = "category_id";
            String PLACE_COUNT = "places_count_limit";
            String ADDRESS = "address";
            String OS_VERSION = "os_version";
            String TOKEN = "token";
        }
    }

    /**
     * Unlike most keys in this file these are camelCase, for example "numberOfPassengers". Some
     * values differ from their names: ROUTE is "flight" and CHILD2_SEAT is "cradle".
     */
    interface ITransfer {
        String DATE="date";
        String FROM ="from";
        String TO ="to";
        String ROUTE ="flight";
        String PASSENGER_COUNT = "numberOfPassengers";
        String BAGGAGE_COUNT = "baggageAmount";
        String CHILD_SEAT = "childSeat";
        String BOOSTER = "booster";
        String CHILD2_SEAT = "cradle";
        String COMMENT = "comment";
        String TRANSFER_TUTORIAL = "transfer_tutorial";
    }

    /**
     * Event names such as "marketplace:places", "ai:intent" and "bot:message:status" contain
     * colons as part of the string. Nothing here splits them, so they match only in full.
     */
    interface ISocketEvent {
        String REGISTER_DEVICE = "register_device";
        String TYPING = "typing";
        String UPDATE_MESSAGE = "update_message";
        String UPDATE_MESSAGE_CONFIRMATION = "update_message_confirmation";
        String MESSAGE = "message";
        String HISTORY = "history";
        String UPDATE_CLIENT = "client_updated";
        String PLACE = "place";
        String RESTAURANTS = "restaurants";
        String HOTELS = "hotels";
        String FLY_TICKETS = "fly_tickets";
        String FLY_TICKETS3 = "fly_tickets_v3";
        String DELETE_MESSAGE = "delete_message";
        String LOGOUT = "log_out";
        String UNAUTHORIZED = "unauthorized";

        /**
         * These four are parameter keys for flight-ticket searches kept among the event names.
         * ISocketEvent.FLY_TICKETS_CLASS is "service_class", while ITransport.CLASS is "class".
         */
        String FLY_TICKETS_ADULT_COUNT = "adults_count";
        String FLY_TICKETS_CHILD_COUNT = "children_count";
        String FLY_TICKETS_INFANT_COUNT = "infants_count";
        String FLY_TICKETS_CLASS = "service_class";

        String DISCONNECT_REASON = "disconnect_reason";
        String PLACES = "marketplace:places";
        String TRANSFER = "transfer";
        String STICKER = "sticker";
        String MESSAGE_AI = "ai:intent";
        String MESSAGES_SEEN = "messages_seen";
        String DELIVERY = "delivery";
        String MESSAGES_VIEWED = "messages_viewed";
        String MEETING_ROOM = "rc_meeting_room_reservation";
        String PLENARY_MEETING = "rc_plenary_meeting";
        String RC_BEAUTY = "rc_beauty";
        String RC_RESTAURANT = "rc_restaurant";
        String TRANSPORT = "rc_transport";
        String BANK_CARD = "bank_card";
        String AFISHA = "afisha";
        String LOCATION = "rc_location";
        String DELIVERY_BAG = "rc_delivery_bag";
        String MESSAGE_BOT_STATUS = "bot:message:status";
    }

    /**
     * REASON is a key. UNAUTHORIZED and CONNECTED_FROM_ANOTHER_DEVICE are values in the same
     * interface. UNAUTHORIZED equals ISocketEvent.UNAUTHORIZED, but the two are separate fields.
     */
    interface ISocket {
        String AFTER_DATE = "after_date";
        String BEFORE_DATE = "before_date";
        String LIMIT = "limit";
        String OFFSET = "offset";
        String REASON = "reason";
        String UNAUTHORIZED = "unauthorized";
        String CONNECTED_FROM_ANOTHER_DEVICE = "connected_from_another_device";
        String LINK = "link";
        String MESSAGE_ID = "message_id";
    }

    /**
     * The four values use snake_case with a verb prefix. MP is "direct_to_mp", which is distinct
     * from LINK's "direct_to_link".
     */
    interface IActions {
        String CHAT = "send_to_chat";
        String BOT = "send_to_ai";
        String LINK = "direct_to_link";
        String MP = "direct_to_mp";
    }

    /**
     * FROM and TO here hold "date_from" and "date_to", while ITransfer.FROM and ITransfer.TO hold
     * "from" and "to". An unqualified FROM depends on which interface is imported or implemented.
     */
    interface ILocation {
        String TO = "date_to";
        String FROM = "date_from";
        String NUMBER_PERSON = "number_of_persons";
        String NUMBER_ROOM = "number_of_rooms";
        String EVENT_NAME = "event_name";
        String NUMBER_STAR = "number_of_stars";
        String WISHES = "wishes";
    }

    interface IMeetingRoom {
        String EVENT_NAME = "event_name";
        String WISHES = "wishes";
        String DATE = "date";
        String NUMBER = "number_of_participants";
    }

    interface IAfisha {
        String NAME = "name";
        String DATE = "date";
        String CURRENCY = "currency_iso_code";
        String MAX_PRICE = "max_price";
        String MIN_PRICE = "min_price";
        String ADDRESS = "address";
        String PLACE_NAME = "place_name";
    }

    interface IPlenary {
        String FROM = "date_from";
        String TO = "date_to";
        String EVENT_NAME = "event_name";
        String COMMENT = "comment";
        String IS_PLENARY = "is_plenary";
        String NAME = "name";
        String LOCATION = "location";
    }

    /**
     * Values are dotted strings such as "action.chat". The dot is a literal character, so
     * "action.chat" equals CHAT exactly and "action_chat" does not.
     */
    interface IShortcuts {
        String CHAT = "action.chat";
        String NEWS = "action.news";
        String CONGRESS = "action.congress";
        String RC_CLUB = "action.rc_club";
    }

    interface ITransport {
        String CLASS = "class";
        String DATE = "date_from";
        String EVENT_NAME = "event_name";
        String FROM = "date_from";
        String TO = "date_to";
    }

    /**
     * KITCHEN holds "type", the same string as IRCBeauty.TYPE, so a map holding both under their
     * values keeps only one entry.
     */
    interface IRCRestaurant {

        String NAME = "name";
        String COMMENT = "comment";
        String EVENT_NAME = "event_name";
        String DATE = "date";
        String NUMBER = "number_of_participants";
        String KITCHEN = "type";
    }

    interface IRCBeauty {

        String NAME = "name";
        String COMMENT = "comment";
        String EVENT_NAME = "event_name";
        String DATE = "date";
        String TYPE = "type";
    }

    interface IDeliveryBag {

        String COMMENT = "comment";
        String EVENT_NAME = "event_name";
        String DATE = "date";
        String CONTACT_PERSON = "contact_person";
        String ADDRESS = "address";
    }

    /**
     * Recipient and sender keys mirror each other with a "recipient_" or "sender_" prefix.
     * RECIPIENT and SENDER are the bare words without a suffix.
     */
    interface IDelivery {
        String RECIPIENT = "recipient";
        String RECIPIENT_NAME = "recipient_name";
        String RECIPIENT_ADDRESS = "recipient_address";
        String RECIPIENT_PHONE = "recipient_phone";
        String RECIPIENT_ROOM = "recipient_room";
        String RECIPIENT_HOME_ENTRANCE = "recipient_home_entrance";
        String SENDER = "sender";
        String SENDER_NAME = "sender_name";
        String SENDER_ADDRESS = "sender_address";
        String SENDER_PHONE = "sender_phone";
        String SENDER_ROOM = "sender_room";
        String SENDER_HOME_ENTRANCE = "sender_home_entrance";
        String DATE = "date";
        String WEIGHT = "weight";
        String WEIGHT_TYPE = "weight_type";
        String VOLUME = "volume";
        String COMMENT = "comment";
    }

    interface IGcm {
        String DEVICE_TOKEN = "device_token";
        String DEVICE_PLATFORM = "device_platform";
    }

    interface IImage {
        String TYPE = "type";
        String LOCAL_CONTENT = "local_content";
        String REMOTE_CONTENT = "remote_content";
        String CONTENT = "content";
    }

    interface IPlace {
        String GEOMETRY = "geometry";
        String LOCATION = "location";
        String LAT = "lat";
        String LNG = "lng";
        String PLACE_ID = "place_id";
        String NAME = "name";
        String FORMATTED_ADDRESS = "formatted_address";

    }

    interface IDevice {
        String VERSION = "version";
        String PLATFORM = "platform";
        String ANDROID = "android";
        String APPLICATION_VERSION = "application_version";
        String NAME = "name";
        String MODEL = "model";
        String DEVICE = "device";
        String TABLET = "tablet";
        String BUILD = "build";
        String PHONE = "phone";
        String TYPE = "type";
        String PERMISSIONS = "permissions";
        String CHECKED = "checked";
        String TIMEZONE_NAME = "timezone_name";

        /**
         * These values are Cyrillic labels rather than snake_case keys. The compiler must read
         * this source in the encoding it was saved in, or these constants compile to different
         * strings.
         */
        String PERMISSION_LOCATION = "Местоположение";
        String PERMISSION_STORAGE = "Память";
        String PERMISSION_CAMERA = "Камера";
        String PERMISSION_AUDIO = "Микрофон";
        String PERMISSION_NOTIFICATION = "Пуш-уведомления";
    }

    interface IBankCard {
        String NUMBER = "number";
        String NAME = "name";
        String TYPE = "type";
        String DATE = "date";

        /**
         * These brand strings are mixed case and String.equals is case-sensitive.
         * "visa".equals(VISA) is false and "MasterCard".equals(MASTER_CARD) is true.
         */
        String VISA = "Visa";
        String MASTER_CARD = "MasterCard";
        String AMEX = "AmEx";
    }

    interface ISticker{
        String KEY = "key";
    }

    /**
     * Each value includes the leading dot, so "report" + PDF gives "report.pdf". A check such as
     * name.endsWith(PDF) accepts "a.pdf" but not "apdf". It is also case-sensitive, so it rejects
     * "A.PDF".
     */
    interface ITypeFile {
        String PDF = ".pdf";
        String TXT = ".txt";
        String DOC = ".doc";
        String DOCX = ".docx";
        String XLS = ".xls";
        String XLSX = ".xlsx";

        String MP3 = ".mp3";
        String MP4 = ".mp4";

        String JPG = ".jpg";
        String JPEG = ".jpeg";
        String PNG = ".png";
    }

    interface IAviaTicket{
        /**
         * The explicit public static final modifiers match what every interface field already has,
         * so these behave like the other constants. All values are uppercase and are compared
         * exactly.
         */
        public static final String DIRECT = "DIRECT";

        public static final String CN = "CN";
        public static final String SC = "SC";
        public static final String IN = "IN";
        public static final String AD = "AD";

        public static final String FROM = "FROM";
        public static final String TO = "TO";
        public static final String RFROM = "RFROM";
        public static final String RTO = "RTO";
        public static final String DAYTO = "DAYTO";
        public static final String MONTHTO = "MONTHTO";
        public static final String RDAYTO = "RDAYTO";
        public static final String RMONTHTO = "RMONTHTO";

        public static final String ONEWAY = "ONEWAY";
        public static final String USERID = "USERID";
    }

    interface IRealm {
    }

    interface ITabs {
    }

    interface IRequest {
    }

    interface IUrl {
    }

    interface IProfile {
    }

    interface IPaymentInfo {
    }

    interface IFile {
    }

    interface IRequestPaymentTable {
    }
}
