/*
 * Represents a chat message that Gson maps from socket JSON and Realm stores under the primary key
 * _id. Scalar fields come straight from the payload, while the raw "parts" entries stay as type
 * and content text until parseMessageParts reads a JSON array of them. That method sets at most
 * one typed part field per kind, and a later entry of the same kind replaces an earlier one.
 * setMessageParts then carries attached parts and file state from an older copy into this one,
 * overwriting any field the older copy has set. getDate, getDay and getTime all derive from
 * created_at and tolerate its absence.
 */
package com.privilix.privilix.entities.message;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.privilix.privilix.entities.atm.AtmItem;
import com.privilix.privilix.entities.awad.AviaTicketNew;
import com.privilix.privilix.entities.message.bot.MessageBotVisa;
import com.privilix.privilix.entities.message.bot.MessageBotWeather;
import com.privilix.privilix.entities.message.bot.MessageBotWeatherDetail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A chat message as the socket sends it. The typed messageParts* fields are filled from "parts"
 * by parseMessageParts, or locally when the client attaches a file, an image or audio.
 */
public class Message extends RealmObject {

    /**
     * Shared by parseMessageParts and listOf; Gson instances are thread-safe and Realm does not
     * persist static fields, so one instance serves every message.
     */
    private static final Gson GSON = new Gson();

    /**
     * As a Realm primary key this value identifies the stored row; setId lets callers replace the
     * hash-based key that the local constructor puts here.
     */
    @PrimaryKey
    private String _id;
    /**
     * setId leaves this value alone, so after the key changes a local message and the server's
     * copy can still be matched by it.
     */
    private String hash;
    private String type;
    private String content;
    /**
     * Read by getDate, getDay and getTime; while it is unset they return null or an empty string
     * instead of failing.
     */
    private Date created_at;
    private String owner_type;
    private String status_new;
    private boolean deleted;
    /**
     * Filled from the JSON key "reply_for" rather than from the field name.
     */
    @SerializedName("reply_for")
    private MessageReply replyMessage;
    /**
     * Raw entries as Gson reads them; parseMessageParts reads a JSONArray passed to it, not this
     * list, so the typed fields stay empty until a caller runs it.
     */
    private RealmList<MessageParts> parts;

    // Local state, never sent by the server.
    private boolean notDelivered;
    /**
     * Starts as "no_load" and changes only through setFileState or setMessageParts, which copies
     * it only together with a non-null filePath.
     */
    private String fileState = "no_load";
    private String filePath;

    /**
     * Each typed field holds at most one part: "image" and "video" both fill this one, and a
     * second part of the same kind overwrites the first.
     */
    private MessagePartsImage messagePartsImage;
    private MessagePartsDoc messagePartsDoc;
    private MessagePartsAudio messagePartsAudio;
    private MessagePartsUrl messagePartsUrl;
    private MessagePartsBank messagePartsBank;
    private MessagePartsSticker messagePartsSticker;
    /**
     * Two air-ticket fields: "fly_tickets" keeps raw JSON text here, while "fly_tickets_v3" fills
     * the next field with a parsed list.
     */
    private MessagePartsAviaTicket messagePartsAviaTicket;
    private MessagePartsAviaTicketNew messagePartsAviaTicketNew;
    private MessagePartsHotel messagePartsHotel;
    private MessagePartsTransfer messagePartsTransfer;
    private MessagePartsRestaurant messagePartsRestaurant;
    private MessagePartsTransport messagePartsTransport;
    private MessagePartsDeliveryBag messagePartsDeliveryBag;
    private MessagePartsMeetingRoom messagePartsMeetingRoom;
    private MessagePartsLocation messagePartsLocation;
    private MessagePartsPlaneryMeeting messagePartsPlaneryMeeting;
    private MessagePartsRCRestaurant messagePartsRCRestaurant;
    private MessagePartsRCBeauty messagePartsRCBeauty;
    /**
     * Filled by both "places" and "places_balloon" parts.
     */
    private MessagePartsAtm messagePartsAtm;
    /**
     * Shared by "legal", "accounting" and "medicine" parts, so which of the three types it came
     * from is not kept.
     */
    private MessagePartsLegal messagePartsLegal;
    private MessagePartsRequest messagePartsRequest;
    /**
     * The three bot fields come from the "visas_balloon", "weather_balloon" and
     * "weather_details_balloon" types.
     */
    private MessageBotVisa messageBotVisa;
    private MessageBotWeather messageBotWeather;
    private MessageBotWeatherDetail messageBotWeatherDetail;

    /**
     * Realm needs a public no-argument constructor, and Gson uses it too, so field initializers
     * such as the fileState default also run for parsed messages.
     */
    public Message() {
    }

    /**
     * A message written on this device. Until the server's copy replaces it (matched by hash),
     * the hash is also its id.
     */
    public Message(String type, String content, String hash, Date createdAt) {
        // Until setId replaces it, the key equals the hash, so two local messages built with the
        // same hash share one primary key.
        this._id = hash;
        this.type = type;
        this.content = content;
        this.hash = hash;
        this.created_at = createdAt;
        // Marks the message as the client's own; nothing else in this class sets "client", and
        // server copies take the value from the payload.
        this.owner_type = "client";
    }

    /**
     * Fills the typed part fields from the "parts" array: each entry is {"type", "content"}, the
     * type being an IContract.IMessage.IType value. Unknown types and null input are skipped.
     */
    public static void parseMessageParts(Message message, JSONArray parts) {
        // An empty array, or one with no known types, leaves all typed fields untouched, so values
        // set earlier survive the call.
        if (message == null || parts == null) return;
        for (int i = 0; i < parts.length(); i++) {
            // optJSONObject gives null for entries that are not objects, such as strings or
            // numbers, so those are skipped.
            JSONObject part = parts.optJSONObject(i);
            if (part == null) continue;
            // Missing or JSON-null content skips the entry before its type is looked at.
            String content = contentOf(part);
            if (content == null) continue;
            try {
                // optString never returns null, so a missing "type" cannot throw here; such
                // entries end in the default branch.
                switch (part.optString("type")) {
                    case "image":
                    case "video":
                        // Gson builds the whole part object from the content text; a string
                        // content such as "abc" is not object JSON, so fromJson throws and the
                        // catch below drops only this part.
                        message.setMessagePartsImage(GSON.fromJson(content, MessagePartsImage.class));
                        break;
                    case "file":
                        message.setMessagePartsDoc(GSON.fromJson(content, MessagePartsDoc.class));
                        break;
                    case "audio":
                        message.setMessagePartsAudio(GSON.fromJson(content, MessagePartsAudio.class));
                        break;
                    case "url":
                        message.setMessagePartsUrl(GSON.fromJson(content, MessagePartsUrl.class));
                        break;
                    case "bank_card":
                        message.setMessagePartsBank(GSON.fromJson(content, MessagePartsBank.class));
                        break;
                    case "sticker":
                        message.setMessagePartsSticker(GSON.fromJson(content, MessagePartsSticker.class));
                        break;
                    case "fly_tickets":
                        MessagePartsAviaTicket aviaTicket = new MessagePartsAviaTicket();
                        // The old ticket format is not parsed here: its JSON text is stored as is
                        // for later reading.
                        aviaTicket.setContent(content);
                        message.setMessagePartsAviaTicket(aviaTicket);
                        break;
                    case "fly_tickets_v3":
                        MessagePartsAviaTicketNew aviaTicketNew = new MessagePartsAviaTicketNew();
                        // listOf accepts either [ ... ] or {"aviaTickets": [ ... ]}; an object
                        // without that key gives an empty list, not a failure.
                        aviaTicketNew.setAviaTickets(listOf(content, "aviaTickets", AviaTicketNew.class));
                        message.setMessagePartsAviaTicketNew(aviaTicketNew);
                        break;
                    case "hotels":
                        MessagePartsHotel hotel = new MessagePartsHotel();
                        // Here and in the rc_* branches below, the content is parsed into an inner
                        // object that a new wrapper holds, so the content must match
                        // HotelRateForChat and the like, not the wrapper class.
                        hotel.setRate(GSON.fromJson(content, HotelRateForChat.class));
                        message.setMessagePartsHotel(hotel);
                        break;
                    case "transfer":
                        message.setMessagePartsTransfer(GSON.fromJson(content, MessagePartsTransfer.class));
                        break;
                    case "restaurants":
                        MessagePartsRestaurant restaurant = new MessagePartsRestaurant();
                        restaurant.setRestaurants(GSON.fromJson(content, RestaurantForChat.class));
                        message.setMessagePartsRestaurant(restaurant);
                        break;
                    case "rc_transport":
                        MessagePartsTransport transport = new MessagePartsTransport();
                        transport.setTransportForChat(GSON.fromJson(content, TransportForChat.class));
                        message.setMessagePartsTransport(transport);
                        break;
                    case "rc_delivery_bag":
                        MessagePartsDeliveryBag deliveryBag = new MessagePartsDeliveryBag();
                        deliveryBag.setDeliveryBag(GSON.fromJson(content, DeliveryBagForChat.class));
                        message.setMessagePartsDeliveryBag(deliveryBag);
                        break;
                    case "rc_meeting_room_reservation":
                        MessagePartsMeetingRoom meetingRoom = new MessagePartsMeetingRoom();
                        meetingRoom.setMeetingRoomForChat(GSON.fromJson(content, MeetingRoomForChat.class));
                        message.setMessagePartsMeetingRoom(meetingRoom);
                        break;
                    case "rc_location":
                        MessagePartsLocation location = new MessagePartsLocation();
                        location.setLocation(GSON.fromJson(content, LocationForChat.class));
                        message.setMessagePartsLocation(location);
                        break;
                    case "rc_plenary_meeting":
                        MessagePartsPlaneryMeeting plenary = new MessagePartsPlaneryMeeting();
                        plenary.setPlaneryMeetingForChat(GSON.fromJson(content, PlaneryMeetingForChat.class));
                        message.setMessagePartsPlaneryMeeting(plenary);
                        break;
                    case "rc_restaurant":
                        MessagePartsRCRestaurant rcRestaurant = new MessagePartsRCRestaurant();
                        rcRestaurant.setRestaurant(GSON.fromJson(content, RCRestaurantForChat.class));
                        message.setMessagePartsRCRestaurant(rcRestaurant);
                        break;
                    case "rc_beauty":
                        MessagePartsRCBeauty beauty = new MessagePartsRCBeauty();
                        beauty.setBeauty(GSON.fromJson(content, RCBeautyForChat.class));
                        message.setMessagePartsRCBeauty(beauty);
                        break;
                    case "places":
                    case "places_balloon":
                        MessagePartsAtm atm = new MessagePartsAtm();
                        // The key for the object form is "atmItems"; a bare array is read
                        // directly.
                        atm.setAtmItems(listOf(content, "atmItems", AtmItem.class));
                        message.setMessagePartsAtm(atm);
                        break;
                    case "legal":
                    case "accounting":
                    case "medicine":
                        message.setMessagePartsLegal(GSON.fromJson(content, MessagePartsLegal.class));
                        break;
                    case "request":
                        message.setMessagePartsRequest(GSON.fromJson(content, MessagePartsRequest.class));
                        break;
                    case "visas_balloon":
                        message.setMessageBotVisa(GSON.fromJson(content, MessageBotVisa.class));
                        break;
                    case "weather_balloon":
                        message.setMessageBotWeather(GSON.fromJson(content, MessageBotWeather.class));
                        break;
                    case "weather_details_balloon":
                        message.setMessageBotWeatherDetail(GSON.fromJson(content, MessageBotWeatherDetail.class));
                        break;
                    // Unknown types are ignored without logging, unlike malformed known ones,
                    // which reach the catch and print a stack trace.
                    default:
                        break;
                }
            } catch (RuntimeException | JSONException e) {
                // A part that does not match its type is skipped; the others are still read.
                e.printStackTrace();
            }
        }
    }

    /**
     * The part's content as JSON text; a string content is taken as JSON text itself.
     */
    static String contentOf(JSONObject part) {
        // opt returns Java null for a missing key and JSONObject.NULL for an explicit JSON null;
        // both mean no content.
        Object content = part.opt("content");
        if (content == null || content == JSONObject.NULL) return null;
        // toString turns a JSONObject or JSONArray into compact JSON text and a number such as 5
        // into "5", which no object-typed branch can read.
        return content.toString();
    }

    /**
     * A list part's content is either the array itself or an object holding it under key.
     */
    static <T> RealmList<T> listOf(String content, String key, Class<T> itemClass) throws JSONException {
        // Builds the RealmList<itemClass> type at run time; the raw RealmList.class alone would
        // not tell Gson the element class.
        Type listType = TypeToken.getParameterized(RealmList.class, itemClass).getType();
        String array = content;
        // Leading whitespace is trimmed before the check, so "  [ ... ]" counts as an array;
        // anything else must parse as a JSON object.
        if (!content.trim().startsWith("[")) {
            // Content that is neither an array nor an object makes new JSONObject throw
            // JSONException, which reaches the catch in parseMessageParts.
            JSONArray inner = new JSONObject(content).optJSONArray(key);
            // A missing key, or one whose value is not an array, gives an empty list rather than
            // null, so callers can iterate the result.
            if (inner == null) return new RealmList<>();
            array = inner.toString();
        }
        // Gson fills a new RealmList with itemClass instances read from the array text.
        return GSON.fromJson(array, listType);
    }

    /**
     * Takes over the parts and the local file state of an older copy of this message (same hash
     * or id), so what was attached on this device survives the server's copy.
     */
    public void setMessageParts(Message other) {
        // A null older copy leaves this message unchanged.
        if (other == null) return;
        // Each field is copied only when the older copy has it: parts the older copy lacks stay as
        // they are, and where both have one the older copy's part wins.
        if (other.messagePartsImage != null) messagePartsImage = other.messagePartsImage;
        if (other.messagePartsDoc != null) messagePartsDoc = other.messagePartsDoc;
        if (other.messagePartsAudio != null) messagePartsAudio = other.messagePartsAudio;
        if (other.messagePartsUrl != null) messagePartsUrl = other.messagePartsUrl;
        if (other.messagePartsBank != null) messagePartsBank = other.messagePartsBank;
        if (other.messagePartsSticker != null) messagePartsSticker = other.messagePartsSticker;
        if (other.messagePartsAviaTicket != null) messagePartsAviaTicket = other.messagePartsAviaTicket;
        if (other.messagePartsAviaTicketNew != null) messagePartsAviaTicketNew = other.messagePartsAviaTicketNew;
        if (other.messagePartsHotel != null) messagePartsHotel = other.messagePartsHotel;
        if (other.messagePartsTransfer != null) messagePartsTransfer = other.messagePartsTransfer;
        if (other.messagePartsRestaurant != null) messagePartsRestaurant = other.messagePartsRestaurant;
        if (other.messagePartsTransport != null) messagePartsTransport = other.messagePartsTransport;
        if (other.messagePartsDeliveryBag != null) messagePartsDeliveryBag = other.messagePartsDeliveryBag;
        if (other.messagePartsMeetingRoom != null) messagePartsMeetingRoom = other.messagePartsMeetingRoom;
        if (other.messagePartsLocation != null) messagePartsLocation = other.messagePartsLocation;
        if (other.messagePartsPlaneryMeeting != null) messagePartsPlaneryMeeting = other.messagePartsPlaneryMeeting;
        if (other.messagePartsRCRestaurant != null) messagePartsRCRestaurant = other.messagePartsRCRestaurant;
        if (other.messagePartsRCBeauty != null) messagePartsRCBeauty = other.messagePartsRCBeauty;
        if (other.messagePartsAtm != null) messagePartsAtm = other.messagePartsAtm;
        if (other.messagePartsLegal != null) messagePartsLegal = other.messagePartsLegal;
        if (other.messagePartsRequest != null) messagePartsRequest = other.messagePartsRequest;
        if (other.messageBotVisa != null) messageBotVisa = other.messageBotVisa;
        if (other.messageBotWeather != null) messageBotWeather = other.messageBotWeather;
        if (other.messageBotWeatherDetail != null) messageBotWeatherDetail = other.messageBotWeatherDetail;
        // Path and state move together, so an older copy without a path never resets this
        // message's file state.
        if (other.filePath != null) {
            filePath = other.filePath;
            fileState = other.fileState;
        }
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        this._id = id;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getCreatedAt() {
        return created_at;
    }

    public void setCreatedAt(Date createdAt) {
        this.created_at = createdAt;
    }

    /**
     * The creation time in epoch milliseconds, null when unknown.
     */
    public Long getDate() {
        // Returned boxed; unboxing it into a long while created_at is unset throws
        // NullPointerException.
        return created_at != null ? created_at.getTime() : null;
    }

    /**
     * The local calendar day of the message, for grouping rows by day.
     */
    public String getDay() {
        // A new formatter per call means no SimpleDateFormat instance is shared between threads;
        // the pattern gives eight digits, year first, in the device time zone, so day strings sort
        // in calendar order.
        return created_at != null ? new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(created_at) : "";
    }

    /**
     * The local time of the message as HH:mm.
     */
    public String getTime() {
        // HH is the two-digit 24-hour clock; an unset date gives an empty string, as in getDay.
        return created_at != null ? new SimpleDateFormat("HH:mm", Locale.getDefault()).format(created_at) : "";
    }

    public String getOwnerType() {
        return owner_type;
    }

    public void setOwnerType(String ownerType) {
        this.owner_type = ownerType;
    }

    public String getStatusNew() {
        return status_new;
    }

    public void setStatusNew(String statusNew) {
        this.status_new = statusNew;
    }

    /**
     * Realm and Gson use the field name deleted, so renaming this getter changes neither the
     * stored nor the parsed key.
     */
    public boolean isDelete() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public MessageReply getReplyMessage() {
        return replyMessage;
    }

    public void setReplyMessage(MessageReply replyMessage) {
        this.replyMessage = replyMessage;
    }

    public RealmList<MessageParts> getParts() {
        return parts;
    }

    public void setParts(RealmList<MessageParts> parts) {
        this.parts = parts;
    }

    public boolean isNotDelivered() {
        return notDelivered;
    }

    public void setNotDelivered(boolean notDelivered) {
        this.notDelivered = notDelivered;
    }

    public String getFileState() {
        return fileState;
    }

    public void setFileState(String fileState) {
        this.fileState = fileState;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public MessagePartsImage getMessagePartsImage() {
        return messagePartsImage;
    }

    public void setMessagePartsImage(MessagePartsImage messagePartsImage) {
        this.messagePartsImage = messagePartsImage;
    }
    public MessagePartsDoc getMessagePartsDoc() {
        return messagePartsDoc;
    }

    public void setMessagePartsDoc(MessagePartsDoc messagePartsDoc) {
        this.messagePartsDoc = messagePartsDoc;
    }
    public MessagePartsAudio getMessagePartsAudio() {
        return messagePartsAudio;
    }

    public void setMessagePartsAudio(MessagePartsAudio messagePartsAudio) {
        this.messagePartsAudio = messagePartsAudio;
    }
    public MessagePartsUrl getMessagePartsUrl() {
        return messagePartsUrl;
    }

    public void setMessagePartsUrl(MessagePartsUrl messagePartsUrl) {
        this.messagePartsUrl = messagePartsUrl;
    }
    public MessagePartsBank getMessagePartsBank() {
        return messagePartsBank;
    }

    public void setMessagePartsBank(MessagePartsBank messagePartsBank) {
        this.messagePartsBank = messagePartsBank;
    }
    public MessagePartsSticker getMessagePartsSticker() {
        return messagePartsSticker;
    }

    public void setMessagePartsSticker(MessagePartsSticker messagePartsSticker) {
        this.messagePartsSticker = messagePartsSticker;
    }
    public MessagePartsAviaTicket getMessagePartsAviaTicket() {
        return messagePartsAviaTicket;
    }

    public void setMessagePartsAviaTicket(MessagePartsAviaTicket messagePartsAviaTicket) {
        this.messagePartsAviaTicket = messagePartsAviaTicket;
    }
    public MessagePartsAviaTicketNew getMessagePartsAviaTicketNew() {
        return messagePartsAviaTicketNew;
    }

    public void setMessagePartsAviaTicketNew(MessagePartsAviaTicketNew messagePartsAviaTicketNew) {
        this.messagePartsAviaTicketNew = messagePartsAviaTicketNew;
    }
    public MessagePartsHotel getMessagePartsHotel() {
        return messagePartsHotel;
    }

    public void setMessagePartsHotel(MessagePartsHotel messagePartsHotel) {
        this.messagePartsHotel = messagePartsHotel;
    }
    public MessagePartsTransfer getMessagePartsTransfer() {
        return messagePartsTransfer;
    }

    public void setMessagePartsTransfer(MessagePartsTransfer messagePartsTransfer) {
        this.messagePartsTransfer = messagePartsTransfer;
    }
    public MessagePartsRestaurant getMessagePartsRestaurant() {
        return messagePartsRestaurant;
    }

    public void setMessagePartsRestaurant(MessagePartsRestaurant messagePartsRestaurant) {
        this.messagePartsRestaurant = messagePartsRestaurant;
    }
    public MessagePartsTransport getMessagePartsTransport() {
        return messagePartsTransport;
    }

    public void setMessagePartsTransport(MessagePartsTransport messagePartsTransport) {
        this.messagePartsTransport = messagePartsTransport;
    }
    public MessagePartsDeliveryBag getMessagePartsDeliveryBag() {
        return messagePartsDeliveryBag;
    }

    public void setMessagePartsDeliveryBag(MessagePartsDeliveryBag messagePartsDeliveryBag) {
        this.messagePartsDeliveryBag = messagePartsDeliveryBag;
    }
    public MessagePartsMeetingRoom getMessagePartsMeetingRoom() {
        return messagePartsMeetingRoom;
    }

    public void setMessagePartsMeetingRoom(MessagePartsMeetingRoom messagePartsMeetingRoom) {
        this.messagePartsMeetingRoom = messagePartsMeetingRoom;
    }
    public MessagePartsLocation getMessagePartsLocation() {
        return messagePartsLocation;
    }

    public void setMessagePartsLocation(MessagePartsLocation messagePartsLocation) {
        this.messagePartsLocation = messagePartsLocation;
    }
    public MessagePartsPlaneryMeeting getMessagePartsPlaneryMeeting() {
        return messagePartsPlaneryMeeting;
    }

    public void setMessagePartsPlaneryMeeting(MessagePartsPlaneryMeeting messagePartsPlaneryMeeting) {
        this.messagePartsPlaneryMeeting = messagePartsPlaneryMeeting;
    }
    public MessagePartsRCRestaurant getMessagePartsRCRestaurant() {
        return messagePartsRCRestaurant;
    }

    public void setMessagePartsRCRestaurant(MessagePartsRCRestaurant messagePartsRCRestaurant) {
        this.messagePartsRCRestaurant = messagePartsRCRestaurant;
    }
    public MessagePartsRCBeauty getMessagePartsRCBeauty() {
        return messagePartsRCBeauty;
    }

    public void setMessagePartsRCBeauty(MessagePartsRCBeauty messagePartsRCBeauty) {
        this.messagePartsRCBeauty = messagePartsRCBeauty;
    }
    public MessagePartsAtm getMessagePartsAtm() {
        return messagePartsAtm;
    }

    public void setMessagePartsAtm(MessagePartsAtm messagePartsAtm) {
        this.messagePartsAtm = messagePartsAtm;
    }
    public MessagePartsLegal getMessagePartsLegal() {
        return messagePartsLegal;
    }

    public void setMessagePartsLegal(MessagePartsLegal messagePartsLegal) {
        this.messagePartsLegal = messagePartsLegal;
    }
    public MessagePartsRequest getMessagePartsRequest() {
        return messagePartsRequest;
    }

    public void setMessagePartsRequest(MessagePartsRequest messagePartsRequest) {
        this.messagePartsRequest = messagePartsRequest;
    }
    public MessageBotVisa getMessageBotVisa() {
        return messageBotVisa;
    }

    public void setMessageBotVisa(MessageBotVisa messageBotVisa) {
        this.messageBotVisa = messageBotVisa;
    }
    public MessageBotWeather getMessageBotWeather() {
        return messageBotWeather;
    }

    public void setMessageBotWeather(MessageBotWeather messageBotWeather) {
        this.messageBotWeather = messageBotWeather;
    }
    public MessageBotWeatherDetail getMessageBotWeatherDetail() {
        return messageBotWeatherDetail;
    }

    public void setMessageBotWeatherDetail(MessageBotWeatherDetail messageBotWeatherDetail) {
        this.messageBotWeatherDetail = messageBotWeatherDetail;
    }
}
