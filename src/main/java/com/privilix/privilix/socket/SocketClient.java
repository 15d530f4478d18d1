/*
 * Keeps one Socket.IO connection to the chat server and copies what it receives into the Realm
 * database. A static instance is built from a user token: it creates the connection URL, registers
 * event handlers and connects at once. Static listeners added through addCallback hear about
 * connection changes, new messages, typing, bot status and loaded history. Each send method builds
 * a JSON payload and emits it with an Ack whose callback merges the server's copy into Realm,
 * replacing rows stored locally under the same hash; when offline, most of them hand the message
 * to SendMessagesUtils instead. History replies remember the date of their last message, so later
 * before-date requests continue from it.
 */
package com.privilix.privilix.socket;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.privilix.privilix.PrivilixApplication;
import com.privilix.privilix.api.SSLSocketFactoryCompat;
import com.privilix.privilix.contracts.IContract;
import com.privilix.privilix.entities.message.Message;
import com.privilix.privilix.entities.message.MessageParts;
import com.privilix.privilix.entities.message.MessageReply;
import com.privilix.privilix.entities.request.Request;
import com.privilix.privilix.helpers.AppStorage;
import com.privilix.privilix.helpers.DateHelper;
import com.privilix.privilix.utils.DatabaseUtils;
import com.privilix.privilix.utils.SendMessagesUtils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;

import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance is static and replaced as a whole by newInstance, while the listener list is static
 * on its own and survives that replacement.
 */
@SuppressWarnings({"deprecation", "WeakerAccess"})
public class SocketClient implements IContract {

    // Passed to onHistoryLoaded so listeners can tell an after-date page from a before-date page
    // (HISTORY_BEFORE_DATE) or a plain page (type 0).
    public static final int HISTORY_AFTER_DATE = 101;
    private static final int HISTORY_BEFORE_DATE = 100;
    // Sent as the client_version query parameter of the connection URL.
    private static final String CLIENT_VERSION = "6";
    // Used for language lookups, saving the stored selection and handing messages to the offline
    // queue in SendMessagesUtils.
    private final Context context;
    // Application-wide reference that keeps the Context it was built with, hence the lint
    // suppression.
    @SuppressLint("StaticFieldLeak")
    private static SocketClient socketClient;
    private final String TAG = "SocketClient";
    private Socket socket;
    private static final String TYPE_CLIENT = "client";
    // Gate for sendTyping: false for 2500 ms after each typing emit, then set back to true by a
    // Handler callback.
    private boolean isTypingEnable = true;
    // Shared by all instances and created lazily on the first addCallback, so it is null until
    // then and every reader checks for that. Copy-on-write lets socket threads iterate while
    // listeners are added or removed.
    private static CopyOnWriteArrayList<SocketEventListener> callbacks;
    // Holds the persisted last-message date that the history methods read and write.
    private final AppStorage mAppStorage;
    // Server-format creation date of the last element of the most recent history batch;
    // getHistoryBeforeDate uses it as its before_date cursor in place of the caller's date.
    private String dateLastMessage;
    // Last status read from a bot:message:status event; passed to onMessageBotStatus and kept when
    // a later event fails to parse.
    private String botStatus;

    // Closes and drops any previous instance before building the new one, so these factories leave
    // only one socket open; the constructor connects immediately.
    public static SocketClient newInstance(Context context, String token) {
        deleteInstance();
        socketClient = new SocketClient(context, token);
        return socketClient;
    }

    // Builds the options, creates the socket and then connects. The order matters because
    // connectSocket registers its handlers on the socket created here.
    private SocketClient(Context context, String token) {
        this.context = context;
        mAppStorage = new AppStorage(context);
        String textUrl = generateUrl(token);
        try {
            IO.Options opts = new IO.Options();
            // Reconnection starts after 5000 ms. A timeout of -1 turns off the connect timer.
            // forceNew makes IO build a fresh Manager rather than reuse a cached one for the same
            // URL, so a replacement instance does not share the old connection.
            opts.reconnectionDelay = 5000;
            opts.timeout = -1;
            opts.forceNew = true;
            opts.reconnection = true;


            // Below Lollipop, both HTTP polling and the websocket go through an OkHttp client that
            // uses SSLSocketFactoryCompat and the platform's default trust manager; on newer
            // versions the library's default transport is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                try {
                    TrustManagerFactory trustManagerFactory =
                            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    // A null KeyStore makes the factory use the system's default trusted
                    // certificates; the first trust manager it returns is cast to
                    // X509TrustManager.
                    trustManagerFactory.init((KeyStore) null);
                    final X509TrustManager myTrustManager =
                            (X509TrustManager) trustManagerFactory.getTrustManagers()[0];

                    TrustManager[] trustManagers = new TrustManager[]{myTrustManager};


                    SSLContext sc = SSLContext.getInstance("TLS");
                    sc.init(null, trustManagers, new SecureRandom());


                    OkHttpClient.Builder ok = new OkHttpClient.Builder();

                    ok.sslSocketFactory(new SSLSocketFactoryCompat(myTrustManager), myTrustManager);

                    final OkHttpClient okHttpClient = ok.build();

                    // The same client serves both transports, so polling and websocket share its
                    // TLS setup.
                    opts.callFactory = okHttpClient;
                    opts.webSocketFactory = okHttpClient;
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                } catch (KeyStoreException e) {
                    e.printStackTrace();
                }
            }

            // IO.socket only creates the socket; nothing connects until connectSocket calls
            // connect.
            socket = IO.socket(textUrl, opts);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        connectSocket();
    }

    // Returns null before the first newInstance and after deleteInstance.
    public static SocketClient getInstance() {
        return socketClient;
    }

    // The token is used only when no instance exists; an existing instance is returned unchanged
    // even if it was built with another token.
    public static SocketClient getOrCreateInstance(Context context, String token) {
        if (socketClient == null) {
            newInstance(context, token);
        }
        return socketClient;
    }

    // Closes the socket before clearing the reference; listeners in callbacks stay registered.
    public static void deleteInstance() {
        if (socketClient != null) {
            socketClient.closeSocket();
        }
        socketClient = null;
    }

    // Example: with token abc the query string reads
    // user_type=client&user_token=abc&client_version=6, with the token concatenated exactly as
    // given.
    private String generateUrl(String token) {
        return "https://socket.service.example"
                + "?user_type=" + TYPE_CLIENT
                + "&user_token=" + token
                + "&client_version=" + CLIENT_VERSION;
    }

    // Ignores a listener that is already present (compared by equals), so registering twice does
    // not deliver each event twice.
    public static void addCallback(SocketEventListener callback) {
        if (callbacks == null) {
            callbacks = new CopyOnWriteArrayList<>();
        }

        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    // Does nothing when no list has been created yet.
    public static void removeCallback(SocketEventListener callback) {
        if (callbacks != null && callbacks.size() != 0) {
            callbacks.remove(callback);
        }
    }

    // Registers every server event handler, then configures the Manager and connects. The handlers
    // run on the socket library's event thread, not the main thread.
    private void connectSocket() {
        // socket_configured reaches listeners as onConfigured.
        socket.on("socket_configured", args -> {
            String connect = "SOCKET_CONFIGURED";
            Log.d(TAG, connect);
            sendEventToListeners("socket_configured");
        });

        // The server's unauthorized event becomes onUnauthorized; disconnect_reason can produce
        // the same call.
        socket.on("unauthorized", args -> {
            String connect = "UNAUTHORIZED";
            Log.d(TAG, connect);
            sendEventToListeners("unauthorized");
        });

        // Listeners hear onConnect from neither branch of sendEventToListeners; only the socket id
        // is logged here before dispatching.
        socket.on(Socket.EVENT_CONNECT, args -> {
            String connect = "EVENT_CONNECT";
            Log.d(TAG, connect);
            String socketId = "socketId " + socket.id();
            Log.d(TAG, socketId);
            sendEventToListeners(Socket.EVENT_CONNECT);
        });

        // Only logged; the next EVENT_CONNECT still fires after a reconnect.
        socket.on("reconnect", args -> {
            String connect = "EVENT_RECONNECT";
            Log.d(TAG, connect);
        });

        // Library-level disconnects reach listeners as onDisconnect, while the Manager keeps
        // retrying.
        socket.on(Socket.EVENT_DISCONNECT, args -> {
            String connect = "EVENT_DISCONNECT";
            Log.d(TAG, connect);
            sendEventToListeners(Socket.EVENT_DISCONNECT);
        });

        // Turns the server's explanation into a single listener call.
        // connected_from_another_device fires onDisconnectReason only when old_sid is this
        // socket's id and otherwise does nothing; unauthorized fires onUnauthorized; any other
        // reason, a missing reason or a null payload falls through to onDisconnect.
        socket.on("disconnect_reason", args -> {
            JSONObject jsonObject = (JSONObject) args[0];
            String connect = "DISCONNECT_REASON ";
            Log.d(TAG, connect);

            if (jsonObject != null) {
                String reason = jsonObject.optString("reason");
                connect = "DISCONNECT_REASON " + reason;
                Log.d(TAG, connect);
                if (!"".equals(reason) && "connected_from_another_device".equals(reason)) {
                    if (socket != null && socket.id() != null) {
                        // Example: if this socket's id is A and old_sid is A, this session was the
                        // one replaced and listeners are told; if old_sid is B, another session
                        // was replaced and the event is dropped.
                        if (socket.id().equals(jsonObject.optString("old_sid"))) {
                            sendEventToListeners("disconnect_reason");
                        }
                    }
                    return;
                } else if (!"".equals(reason) && "unauthorized".equals(reason)) {
                    sendEventToListeners("unauthorized");
                    return;
                }
            }

            sendEventToListeners(Socket.EVENT_DISCONNECT);
        });

        // The payload arrives as a JSON string, not a JSONObject. On a parse failure, listeners
        // are still notified with the previous botStatus.
        socket.on("bot:message:status", args -> {
            Log.d(TAG, "MESSAGE_BOT_STATUS");
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject((String) args[0]);
                botStatus = jsonObject.optString("status");
                sendEventToListeners("bot:message:status");
            } catch (JSONException e) {
                e.printStackTrace();
                sendEventToListeners("bot:message:status");
            }
        });

        // Stores a pushed batch of messages in one Realm transaction, then passes listeners the
        // last message stored, or null if none parsed.
        socket.on("message", args -> {
            Message message = null;
            Log.d(TAG, "MESSAGE");
            if (args.length != 0) {
                GsonBuilder gsonBuilder = new GsonBuilder();
                // Skipping final, transient and static fields keeps Gson from filling constants
                // and non-persisted fields of the Realm model.
                gsonBuilder.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC);
                Gson gson = gsonBuilder.create();
                Realm realm = Realm.getDefaultInstance();
                // A transaction is opened only when none is already open, yet it is committed
                // unconditionally after the loop.
                if (!realm.isInTransaction()) {
                    realm.beginTransaction();
                }

                // The message list is taken from the second event argument.
                JSONArray jsonArray = (JSONArray) args[1];

                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        String messageStr = jsonArray.get(i).toString();
                        Message obj = gson.fromJson(messageStr, Message.class);

                        // A non-empty hash matches the row the app wrote locally when sending. Its
                        // parts are copied onto the server copy, then every row with that hash is
                        // deleted so the server row takes its place. With several matches, each
                        // overwrites the parts set by the previous one, so the last match wins.
                        if (obj.getHash() != null && !"".equals(obj.getHash())) {
                            RealmQuery<Message> messageRealmQuery = realm.where(Message.class);
                            messageRealmQuery.equalTo("hash", obj.getHash());
                            RealmResults<Message> messages = messageRealmQuery.findAll();

                            if (messages != null) {
                                if (messages.size() > 0) {
                                    for (Message message1 : messages) {
                                        if (message1 != null) {
                                            if (message1.getParts() != null) {
                                                // A fresh RealmList is built because the managed
                                                // list belongs to a row that is about to be deleted.
                                                RealmList<MessageParts> parts = new RealmList<>();
                                                parts.addAll(message1.getParts());
                                                obj.setParts(parts);
                                            }
                                            obj.setMessageParts(message1);
                                        }
                                    }
                                }
                                messages.deleteAllFromRealm();
                            }
                        }

                        // The substring test looks at the whole raw JSON, so any occurrence of the
                        // word triggers a full parse; parseMessageParts receives null when the
                        // parts key holds no array.
                        if (messageStr.contains("parts")) {
                            JSONObject jsonObject = new JSONObject(messageStr);
                            JSONArray parts = jsonObject.optJSONArray("parts");
                            Message.parseMessageParts(obj, parts);
                            // A request part is also saved as its own Request row, filled from
                            // that part and upserted by primary key.
                            if (obj.getMessagePartsRequest() != null) {
                                Request request = new Request();
                                request.fillFromParts(obj.getMessagePartsRequest());
                                realm.copyToRealmOrUpdate(request);
                            }
                        }

                        // The reply is attached only when a MessageReply with the same _id already
                        // exists locally; otherwise it is not set on the message.
                        if (messageStr.contains("reply_for")) {
                            JSONObject jsonObjectReply = new JSONObject(messageStr);
                            JSONObject replyMessage = jsonObjectReply.optJSONObject("reply_for");
                            if (replyMessage != null) {
                                MessageReply messageReply = gson.fromJson(replyMessage.toString(), MessageReply.class);

                                if (messageReply != null) {
                                    RealmQuery<MessageReply> msgQuery = realm.where(MessageReply.class);
                                    msgQuery.equalTo("_id", messageReply.getId());

                                    MessageReply messages = msgQuery.findFirst();
                                    if (messages != null) {
                                        if (replyMessage.toString().contains("parts")) {
                                            JSONObject jsonReply = new JSONObject(replyMessage.toString());
                                            JSONArray parts = jsonReply.optJSONArray("parts");
                                            if (parts != null) {
                                                MessageReply.parseMessageParts(messageReply, parts);
                                            }
                                        }
                                        obj.setReplyMessage(messageReply);
                                    }
                                }
                            }
                        }
                        // Upsert by primary key, so a message already stored under the same id is
                        // overwritten.
                        realm.copyToRealmOrUpdate(obj);
                        // Assigned only after a successful upsert, so message ends as the last
                        // element that was stored.
                        message = obj;
                    } catch (JsonSyntaxException | JSONException e) {
                        e.printStackTrace();
                    }
                }
                realm.commitTransaction();
                realm.close();

                // Global flag that records that a message arrived.
                PrivilixApplication.newMessage = true;
                if (callbacks != null && callbacks.size() != 0) {
                    for (SocketEventListener listener : callbacks) {
                        // Here listeners get the stored object itself; the ack paths call
                        // onMessage(null) instead.
                        listener.onMessage(message);
                    }
                }
            }
        });

        // Marks every message whose status_new is created as seen, in one transaction; the Realm
        // is closed either way.
        socket.on("messages_viewed", args -> {
            Log.d(TAG, "MESSAGES_VIEWED");
            Realm realm = Realm.getDefaultInstance();
            RealmQuery<Message> messageRealmQuery = realm.where(Message.class);
            messageRealmQuery.equalTo("status_new", "created");
            RealmResults<Message> messages = messageRealmQuery.findAll();
            Log.d(TAG, "MESSAGES_VIEWED messages.size() " + messages.size());
            // An empty result skips the transaction entirely.
            if (messages.size() != 0) {
                if (!realm.isInTransaction()) {
                    realm.beginTransaction();
                }
                for (Message message : messages) {
                    message.setStatusNew("seen");
                    String messageSeen = "MESSAGES_VIEWED messages SEEN";
                    Log.d(TAG, messageSeen);
                }
                realm.commitTransaction();
            }
            realm.close();
        });
        // These content events are only logged; data of these kinds reaches listeners through the
        // ack of the matching send method.
        socket.on("place", args -> Log.d(TAG, "PLACE"));
        socket.on("bank_card", args -> Log.d(TAG, "BANK_CARD"));
        socket.on("fly_tickets", args -> Log.d(TAG, "FLY_TICKETS"));
        socket.on("hotels", args -> Log.d(TAG, "HOTELS"));
        socket.on("fly_tickets_v3", args -> Log.d(TAG, "FLY_TICKETS3"));
        socket.on("sticker", args -> Log.d(TAG, "STICKER"));
        socket.on("transfer", args -> Log.d(TAG, "TRANSFER"));
        socket.on("rc_transport", args -> Log.d(TAG, "TRANSPORT"));
        socket.on("rc_delivery_bag", args -> Log.d(TAG, "DELIVERY_BAG"));
        socket.on("rc_meeting_room_reservation", args -> Log.d(TAG, "MEETING_ROOM"));
        socket.on("rc_plenary_meeting", args -> Log.d(TAG, "PLENARY_MEETING"));
        socket.on("rc_location", args -> Log.d(TAG, "LOCATION"));
        socket.on("delivery", args -> Log.d(TAG, "DELIVERY"));
        // Each typing event reaches listeners as onTyping with no payload.
        socket.on("typing", args -> {
            Log.d(TAG, "TYPING");
            sendEventToListeners("typing");
        });
        socket.on("delete_message", args -> Log.d(TAG, "DELETE_MESSAGE"));
        // Upserts each message from the first argument and confirms it to the server by id. The
        // confirmation is emitted while the transaction is still open, before commit.
        socket.on("update_message", args -> {
            Log.d(TAG, "UPDATE_MESSAGE");
            if (args.length != 0) {
                GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC);
                Gson gson = gsonBuilder.create();
                Realm realm = Realm.getDefaultInstance();
                if (!realm.isInTransaction()) {
                    realm.beginTransaction();
                }

                JSONArray jsonArray = (JSONArray) args[0];

                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        String messageStr = jsonArray.get(i).toString();
                        Message obj = gson.fromJson(messageStr, Message.class);
                        realm.copyToRealmOrUpdate(obj);
                        // sendUpdated emits only when connected, so confirmations are dropped
                        // while offline.
                        sendUpdated(obj.getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                realm.commitTransaction();
                realm.close();
                sendEventToListeners("update_message");
            }
        });
        socket.on("update_message_confirmation", args -> Log.d(TAG, "UPDATE_MESSAGE_CONFIRMATION"));
        // client_updated reaches listeners as onClientUpdated.
        socket.on("client_updated", args -> {
            Log.d(TAG, "UPDATE_CLIENT");
            sendEventToListeners("client_updated");
        });

        // The Manager repeats the reconnection settings given to IO.socket, with the attempt limit
        // set to Integer.MAX_VALUE.
        Manager manager = socket.io();
        manager.reconnection(true);
        manager.reconnectionAttempts(Integer.MAX_VALUE);
        manager.reconnectionDelay(5000);

        // connect starts the connection asynchronously; isConnected stays false until the
        // connection is established.
        socket.connect();
        Log.d("qw", "q");
    }

    // Does nothing when the socket was never created.
    public void closeSocket() {
        if (socket != null) {
            socket.close();
        }
    }

    // Every send method checks this first, and most fall back to offline storage when it is false.
    public boolean isConnected() {
        return socket != null && socket.connected();
    }

    // Maps an event name to listener methods. Each listener is checked against every branch, and
    // the many content event names all become onMessage(null). A name with no branch calls
    // nothing.
    private void sendEventToListeners(String event) {
        if (callbacks == null || callbacks.size() == 0) {
            return;
        }

        for (SocketEventListener listener : callbacks) {
            if ("socket_configured".equals(event)) {
                listener.onConfigured();
            }
            if ("unauthorized".equals(event)) {
                listener.onUnauthorized();
            }
            if ("client_updated".equals(event)) {
                listener.onClientUpdated();
            }
            if (Socket.EVENT_DISCONNECT.equals(event)) {
                listener.onDisconnect();
            }
            if ("typing".equals(event)) {
                listener.onTyping();
            }
            if ("disconnect_reason".equals(event)) {
                listener.onDisconnectReason();
            }
            if ("message".equals(event)
                    || "bank_card".equals(event)
                    || "fly_tickets".equals(event)
                    || "fly_tickets_v3".equals(event)
                    || "hotels".equals(event)
                    || "sticker".equals(event)
                    || "place".equals(event)
                    || "transfer".equals(event)
                    || "rc_transport".equals(event)
                    || "rc_meeting_room_reservation".equals(event)
                    || "rc_delivery_bag".equals(event)
                    || "rc_location".equals(event)
                    || "delivery".equals(event)
                    || "rc_plenary_meeting".equals(event)) {
                listener.onMessage(null);
            }
            if ("bot:message:status".equals(event)) {
                // Passes the status last stored by the bot:message:status handler.
                listener.onMessageBotStatus(botStatus);
            }
        }
    }

    // Emits only when connected; nothing is queued otherwise.
    public void logout() {
        if (isConnected()) {
            socket.emit("log_out");
        }
    }

    // Registers the push token for this device with platform android; skipped without notice when
    // offline.
    public void registrationDevice(String token) {
        if (isConnected()) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("device_token", token);
                jsonObject.put("device_platform", "android");

                socket.emit("register_device", jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // Plain text message carrying content, hash, time zone meta and language, with reply_for set
    // to the replied message's id when one is present. When offline, the message goes to
    // SendMessagesUtils to be sent later.
    public void sendMessage(Message message) {
        if (isConnected()) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("content", message.getContent());
                jsonObject.put("hash", message.getHash());
                jsonObject.put("meta", SendMessagesUtils.getTimeZoneObject());
                jsonObject.put("lang", AppStorage.getLanguage(context));
                if (message.getReplyMessage() != null && !"".equals(message.getReplyMessage().getId())) {
                    jsonObject.put("reply_for", message.getReplyMessage().getId());
                }

                // MessageAck stores the server's copy, replacing the local row with the same hash.
                socket.emit("message", new Object[]{jsonObject}, new MessageAck());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            SendMessagesUtils.saveMessageWithoutInternet(message, context);
        }
    }

    // Same payload as sendMessage plus recipient bot, message_type and intent, sent on the same
    // message event.
    public void sendBotMessage(Message message, String intent, String messageType) {
        if (isConnected()) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("content", message.getContent());
                jsonObject.put("hash", message.getHash());
                jsonObject.put("meta", SendMessagesUtils.getTimeZoneObject());
                jsonObject.put("lang", AppStorage.getLanguage(context));
                if (message.getReplyMessage() != null && !"".equals(message.getReplyMessage().getId())) {
                    jsonObject.put("reply_for", message.getReplyMessage().getId());
                }
                jsonObject.put("recipient", "bot");
                jsonObject.put("message_type", messageType);
                jsonObject.put("intent", intent);

                socket.emit("message", new Object[]{jsonObject}, new MessageAck());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            SendMessagesUtils.saveMessageWithoutInternet(message, context);
        }
    }

    // Intent messages use another shape: the text goes under message instead of content, and the
    // intent is wrapped as the only element of an actions array, e.g. actions: [{intent: X}].
    public void sendNewBotMessage(Message message, String intent) {
        if (isConnected()) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("hash", message.getHash());
                jsonObject.put("message", message.getContent());
                jsonObject.put("meta", SendMessagesUtils.getTimeZoneObject());
                jsonObject.put("lang", AppStorage.getLanguage(context));

                JSONArray actionsArray = new JSONArray();

                JSONObject currencyExchange = new JSONObject();
                currencyExchange.put("intent", intent);
                actionsArray.put(currencyExchange);
                jsonObject.put("actions", actionsArray);

                socket.emit("ai:intent", new Object[]{jsonObject}, new MessageAck());
                // Clears the stored selection only after a successful emit; it stays set when
                // offline or when building the JSON fails.
                AppStorage.saveSelectedAtmButton(context, "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            SendMessagesUtils.saveMessageWithoutInternet(message, context);
        }
    }

    // Like sendNewBotMessage, but the action also carries params, e.g. {intent: X, params:
    // {local_date: D, city_id: 7}}.
    public void sendWeatherMessage(Message message, String intent, String date, int cityId) {
        if (isConnected()) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("hash", message.getHash());
                jsonObject.put("message", message.getContent());
                jsonObject.put("meta", SendMessagesUtils.getTimeZoneObject());
                jsonObject.put("lang", AppStorage.getLanguage(context));

                JSONArray actionsArray = new JSONArray();

                JSONObject currencyExchange = new JSONObject();
                currencyExchange.put("intent", intent);

                JSONObject weatherParams = new JSONObject();
                weatherParams.put("local_date", date);
                weatherParams.put("city_id", cityId);

                currencyExchange.put("params", weatherParams);
                actionsArray.put(currencyExchange);
                jsonObject.put("actions", actionsArray);

                socket.emit("ai:intent", new Object[]{jsonObject}, new MessageAck());
                AppStorage.saveSelectedAtmButton(context, "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            SendMessagesUtils.saveMessageWithoutInternet(message, context);
        }
    }

    // Unlike the other intent senders, meta is the caller's object and is left out entirely when
    // null, rather than using the time zone object.
    public void sendBotAtmPlace(Message message, JSONObject meta, String intent) {
        if (isConnected()) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("hash", message.getHash());
                jsonObject.put("message", message.getContent());
                jsonObject.put("lang", AppStorage.getLanguage(context));
                if (meta != null) {
                    jsonObject.put("meta", meta);
                }
                JSONArray actionsArray = new JSONArray();

                JSONObject actionIntent = new JSONObject();
                actionIntent.put("intent", intent);
                actionsArray.put(actionIntent);
                jsonObject.put("actions", actionsArray);

                socket.emit("ai:intent", new Object[]{jsonObject}, new MessageAck());
                AppStorage.saveSelectedAtmButton(context, "");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            SendMessagesUtils.saveMessageWithoutInternet(message, context);
        }
    }

    // Overload for callers that hold only a hash and text. When offline, it looks the message up
    // by hash and queues it only if that row exists; otherwise nothing is saved.
    public void sendBotAtmPlace(String hash, String messageStr, JSONObject meta, String intent) {
        if (isConnected()) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("hash", hash);
                jsonObject.put("message", messageStr);
                jsonObject.put("lang", AppStorage.getLanguage(context));
                if (meta != null) {
                    jsonObject.put("meta", meta);
                }
                JSONArray actionsArray = new JSONArray();

                JSONObject actionIntent = new JSONObject();
                actionIntent.put("intent", intent);
                actionsArray.put(actionIntent);
                jsonObject.put("actions", actionsArray);

                socket.emit("ai:intent", new Object[]{jsonObject}, new MessageAck());
                AppStorage.saveSelectedAtmButton(context, "");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Realm realm = Realm.getDefaultInstance();
            RealmQuery<Message> msgQuery = realm.where(Message.class);
            msgQuery.equalTo("hash", hash);

            Message message = msgQuery.findFirst();
            if (message != null) {
                SendMessagesUtils.saveMessageWithoutInternet(message, context);
            }
            realm.close();
        }
    }

    // Sends on marketplace:places with the caller's meta as given.
    public void sendAtmPlace(Message message, JSONObject meta) {
        if (isConnected()) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("content", message.getContent());
                jsonObject.put("attachments", null);
                jsonObject.put("meta", meta);
                jsonObject.put("hash", message.getHash());
                jsonObject.put("lang", AppStorage.getLanguage(context));

                socket.emit("marketplace:places", new Object[]{jsonObject}, new MessageAck());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            SendMessagesUtils.saveMessageWithoutInternet(message, context);
        }
    }

    // Acked by PlaceAck, which stores the reply through
    // DatabaseUtils.parsePlaceMessagePartAfterSending.
    public void sendPlace(Message message) {
        if (isConnected()) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("content", message.getContent());
                jsonObject.put("hash", message.getHash());
                jsonObject.put("meta", SendMessagesUtils.getTimeZoneObject());
                jsonObject.put("lang", AppStorage.getLanguage(context));

                socket.emit("place", new Object[]{jsonObject}, new PlaceAck());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            SendMessagesUtils.saveMessageWithoutInternet(message, context);
        }
    }

    // The content is the JSON of the message's bank part, so the message needs a bank part before
    // this is called.
    public void sendBankCard(Message message) {
        if (isConnected()) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("content", message.getMessagePartsBank().getJsonContent());
                jsonObject.put("hash", message.getHash());
                jsonObject.put("meta", SendMessagesUtils.getTimeZoneObject());
                jsonObject.put("lang", AppStorage.getLanguage(context));

                socket.emit("bank_card", new Object[]{jsonObject}, new BankCardAck());
                AppStorage.saveSelectedAtmButton(context, "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            SendMessagesUtils.saveMessageWithoutInternet(message, context);
        }
    }

    // The caller supplies the content object; sendFlyTickets3 differs only in the event name,
    // fly_tickets_v3.
    public void sendFlyTickets(Message message, JSONObject json) {
        if (isConnected()) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("content", json);
                jsonObject.put("hash", message.getHash());
                jsonObject.put("meta", SendMessagesUtils.getTimeZoneObject());
                jsonObject.put("lang", AppStorage.getLanguage(context));

                socket.emit("fly_tickets", new Object[]{jsonObject}, new FlyTicketAck());
                AppStorage.saveSelectedAtmButton(context, "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            SendMessagesUtils.saveMessageWithoutInternet(message, context);
        }
    }

    public void sendFlyTickets3(Message message, JSONObject json) {
        if (isConnected()) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("content", json);
                jsonObject.put("hash", message.getHash());
                jsonObject.put("meta", SendMessagesUtils.getTimeZoneObject());
                jsonObject.put("lang", AppStorage.getLanguage(context));

                socket.emit("fly_tickets_v3", new Object[]{jsonObject}, new FlyTicketAck());
                AppStorage.saveSelectedAtmButton(context, "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            SendMessagesUtils.saveMessageWithoutInternet(message, context);
        }
    }

    // Emits hotels with the caller's content object; HotelTicketAck stores the reply.
    public void sendHotelTickets(Message message, JSONObject json) {
        if (isConnected()) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("content", json);
                jsonObject.put("hash", message.getHash());
                jsonObject.put("meta", SendMessagesUtils.getTimeZoneObject());
                jsonObject.put("lang", AppStorage.getLanguage(context));

                socket.emit("hotels", new Object[]{jsonObject}, new HotelTicketAck());
                AppStorage.saveSelectedAtmButton(context, "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            SendMessagesUtils.saveMessageWithoutInternet(message, context);
        }
    }

    // Emits restaurants; its ack notifies listeners under the hotels event name, which becomes
    // onMessage(null).
    public void sendRestaurantTickets(Message message, JSONObject json) {
        if (isConnected()) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("content", json);
                jsonObject.put("hash", message.getHash());
                jsonObject.put("meta", SendMessagesUtils.getTimeZoneObject());
                jsonObject.put("lang", AppStorage.getLanguage(context));

                socket.emit("restaurants", new Object[]{jsonObject}, new RestaurantTicketAck());
                AppStorage.saveSelectedAtmButton(context, "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            SendMessagesUtils.saveMessageWithoutInternet(message, context);
        }
    }

    // Transfers use a meta holding only timezone_name, taken from the device's default TimeZone,
    // rather than SendMessagesUtils.getTimeZoneObject.
    public void sendTransfer(Message message) {
        if (isConnected()) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("content", message.getMessagePartsTransfer().getJsonContent());
                jsonObject.put("hash", message.getHash());
                jsonObject.put("lang", AppStorage.getLanguage(context));

                JSONObject metaObject = new JSONObject();
                TimeZone tz = TimeZone.getDefault();
                metaObject.put("timezone_name", tz.getID());
                jsonObject.put("meta", metaObject);

                socket.emit("transfer", new Object[]{jsonObject}, new TransferAck());
                AppStorage.saveSelectedAtmButton(context, "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            SendMessagesUtils.saveMessageWithoutInternet(message, context);
        }
    }

    // Same payload as sendTransfer, but acked by MessageAck, so the reply is merged as a full
    // message instead of going through DatabaseUtils.
    public void sendNewTransfer(Message message) {
        if (isConnected()) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("content", message.getMessagePartsTransfer().getJsonContent());
                jsonObject.put("hash", message.getHash());
                jsonObject.put("lang", AppStorage.getLanguage(context));

                JSONObject metaObject = new JSONObject();
                TimeZone tz = TimeZone.getDefault();
                metaObject.put("timezone_name", tz.getID());
                jsonObject.put("meta", metaObject);

                socket.emit("transfer", new Object[]{jsonObject}, new MessageAck());
                AppStorage.saveSelectedAtmButton(context, "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            SendMessagesUtils.saveMessageWithoutInternet(message, context);
        }
    }

    // Overload that takes the content object from the caller instead of the transfer part.
    public void sendTransfer(Message message, JSONObject json) {
        if (isConnected()) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("content", json);
                jsonObject.put("hash", message.getHash());
                jsonObject.put("lang", AppStorage.getLanguage(context));

                JSONObject metaObject = new JSONObject();
                TimeZone tz = TimeZone.getDefault();
                metaObject.put("timezone_name", tz.getID());
                jsonObject.put("meta", metaObject);

                socket.emit("transfer", new Object[]{jsonObject}, new TransferAck());
                AppStorage.saveSelectedAtmButton(context, "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            SendMessagesUtils.saveMessageWithoutInternet(message, context);
        }
    }

    // Sends the sticker key instead of content; the message needs a sticker part.
    public void sendSticker(Message message) {
        if (isConnected()) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("sticker", message.getMessagePartsSticker().getKey());
                jsonObject.put("hash", message.getHash());
                jsonObject.put("lang", AppStorage.getLanguage(context));

                JSONObject metaObject = new JSONObject();
                TimeZone tz = TimeZone.getDefault();
                metaObject.put("timezone_name", tz.getID());
                jsonObject.put("meta", metaObject);
                socket.emit("sticker", new Object[]{jsonObject}, new StickerAck());
                AppStorage.saveSelectedAtmButton(context, "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            SendMessagesUtils.saveMessageWithoutInternet(message, context);
        }
    }

    // Generic sender for part-based events. The caller picks the event name, and every reply goes
    // through TransportAck, which notifies listeners as rc_transport whatever event was used.
    public void sendMessageWithPart(Message message, JSONObject json, String event) {
        if (isConnected()) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("content", json);
                jsonObject.put("hash", message.getHash());
                jsonObject.put("lang", AppStorage.getLanguage(context));

                JSONObject metaObject = new JSONObject();
                TimeZone tz = TimeZone.getDefault();
                metaObject.put("timezone_name", tz.getID());
                jsonObject.put("meta", metaObject);

                socket.emit(event, new Object[]{jsonObject}, new TransportAck());
                AppStorage.saveSelectedAtmButton(context, "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            SendMessagesUtils.saveMessageWithoutInternet(message, context);
        }
    }

    // Limits typing to one emit per 2500 ms; calls inside that window are dropped. new Handler()
    // binds to the calling thread's Looper, so this needs a thread that has one, such as the main
    // thread.
    public void sendTyping() {
        if (isConnected()) {
            if (isTypingEnable) {
                socket.emit("typing");
                isTypingEnable = false;
                new Handler().postDelayed(() -> isTypingEnable = true, 2500);
            }
        }
    }

    // Local rows are not changed here; the messages_viewed handler is the code that marks them
    // seen.
    public void sendViewed() {
        if (isConnected()) {
            socket.emit("messages_seen");
        }
    }

    // Confirms one updated message id to the server.
    private void sendUpdated(String messageId) {
        if (isConnected()) {
            socket.emit("update_message_confirmation", messageId);
        }
    }

    // The local row is marked deleted only in the ack, after the server answers; while offline
    // nothing is sent or changed.
    public void deleteMessage(String messageId) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("message_id", messageId);

            if (isConnected()) {
                socket.emit("delete_message", new Object[]{jsonObject}, args -> {
                    Realm realm = Realm.getDefaultInstance();
                    if (!realm.isInTransaction()) {
                        realm.beginTransaction();
                    }

                    RealmQuery<Message> messageRealmQuery = realm.where(Message.class);
                    messageRealmQuery.equalTo("_id", messageId);
                    Message messages = messageRealmQuery.findFirst();
                    // The flag is set whatever the server reports; the status only decides whether
                    // listeners are sent delete_message.
                    if (messages != null) {
                        messages.setDeleted(true);
                        realm.copyToRealmOrUpdate(messages);
                    }
                    realm.commitTransaction();
                    realm.close();

                    // The first ack argument is cast to boolean, so the server's answer has to be
                    // a boolean.
                    boolean status = (boolean) args[0];
                    if (status) {
                        sendEventToListeners("delete_message");
                    }
                });
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Requests the newest limit messages with no date bound; the ack reports type 0.
    public void getHistory(int limit, String afterDate, boolean soundNotification) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("limit", limit);

            if (isConnected()) {
                socket.emit("history", jsonObject, new HistoryAck(0, soundNotification));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Pages backwards. Once any history batch has arrived, dateLastMessage replaces the given date
    // as before_date.
    public void getHistoryBeforeDate(int limit, Date date, String afterDate, boolean soundNotification) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("limit", limit);
            // Example: if the last batch ended with a message created at T, the next request asks
            // for messages before T whatever date the caller passed.
            if (dateLastMessage != null) {
                jsonObject.put("before_date", dateLastMessage);
            } else {
                jsonObject.put("before_date", DateHelper.convertDateToServerFormat(date));
            }

            if (isConnected()) {
                socket.emit("history", new Object[]{jsonObject}, new HistoryAck(HISTORY_BEFORE_DATE, soundNotification));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Asks for messages newer than afterDate. Unless this is a sound-notification fetch, afterDate
    // is first saved as the stored last-message date.
    public void getHistoryAfterDate(String afterDate, String beforeDate, boolean soundNotification) {
        try {
            Log.d(TAG, "getHistoryAfterDate afterDate " + afterDate);
            if (!soundNotification) {
                mAppStorage.saveDateLastMessage(afterDate);
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("after_date", afterDate);

            if (isConnected()) {
                socket.emit("history", new Object[]{jsonObject}, new HistoryAck(HISTORY_AFTER_DATE, soundNotification));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Handles the server's reply to a sent message. The reply is one JSONObject, merged into Realm
    // as in the message handler but without creating Request rows, and listeners then get
    // onMessage(null).
    private class MessageAck implements Ack {
        @Override
        public void call(Object... args) {
            String message = "MessageAck";
            Log.d(TAG, message);
            Message obj;
            if (args.length != 0) {
                GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC);
                Gson gson = gsonBuilder.create();

                Realm realm;
                // The ack's first argument is the server's stored copy of the message.
                JSONObject jsonObject = (JSONObject) args[0];
                if (jsonObject != null) {
                    realm = Realm.getDefaultInstance();
                    // The commit follows the try block, so changes made before a parse failure are
                    // still saved.
                    if (!realm.isInTransaction()) {
                        realm.beginTransaction();
                    }

                    try {
                        String messageReply = jsonObject.toString();
                        obj = gson.fromJson(messageReply, Message.class);

                        // Local rows with the same hash hand their parts to the server copy and
                        // are deleted before it is stored.
                        if (obj.getHash() != null && !"".equals(obj.getHash())) {
                            RealmQuery<Message> messageRealmQuery = realm.where(Message.class);
                            messageRealmQuery.equalTo("hash", obj.getHash());
                            RealmResults<Message> messages = messageRealmQuery.findAll();

                            if (messages != null) {
                                if (messages.size() > 0) {
                                    for (Message message1 : messages) {
                                        if (message1 != null) {
                                            if (message1.getParts() != null) {
                                                RealmList<MessageParts> parts = new RealmList<>();
                                                parts.addAll(message1.getParts());
                                                obj.setParts(parts);
                                            }
                                            obj.setMessageParts(message1);
                                        }
                                    }
                                }
                                messages.deleteAllFromRealm();
                            }
                        }

                        if (messageReply.contains("parts")) {
                            JSONObject message1 = new JSONObject(messageReply);
                            JSONArray parts = message1.optJSONArray("parts");
                            Message.parseMessageParts(obj, parts);
                        }

                        if (messageReply.contains("reply_for")) {
                            JSONObject jsonObjectReply = new JSONObject(messageReply);
                            JSONObject replyMessage = jsonObjectReply.optJSONObject("reply_for");
                            if (replyMessage != null) {
                                MessageReply messageReply1 = gson.fromJson(replyMessage.toString(), MessageReply.class);

                                if (messageReply1 != null) {
                                    RealmQuery<MessageReply> msgQuery = realm.where(MessageReply.class);
                                    msgQuery.equalTo("_id", messageReply1.getId());

                                    MessageReply messages = msgQuery.findFirst();
                                    if (messages != null) {
                                        if (replyMessage.toString().contains("parts")) {
                                            JSONObject jsonReply = new JSONObject(replyMessage.toString());
                                            JSONArray parts = jsonReply.optJSONArray("parts");
                                            if (parts != null) {
                                                MessageReply.parseMessageParts(messageReply1, parts);
                                            }
                                        }
                                        obj.setReplyMessage(messageReply1);
                                    }
                                }
                            }
                        }

                        realm.copyToRealmOrUpdate(obj);
                    } catch (JsonSyntaxException | JSONException e) {
                        e.printStackTrace();
                    }

                    realm.commitTransaction();
                    realm.close();

                    // Listeners receive onMessage(null), not the stored object.
                    sendEventToListeners("message");
                }
            }
        }
    }

    // Place replies are stored by DatabaseUtils.parsePlaceMessagePartAfterSending without checking
    // for a message key.
    private class PlaceAck implements Ack {
        @Override
        public void call(Object... args) {
            String message = "PlaceAck";
            Log.d(TAG, message);
            if (args.length != 0) {

                JSONObject jsonObject = (JSONObject) args[0];
                if (jsonObject != null) {
                    DatabaseUtils.parsePlaceMessagePartAfterSending(jsonObject);
                    sendEventToListeners("place");
                }
            }
        }
    }

    // Stores the reply only when it contains a message object; any other reply is logged and
    // ignored.
    private class BankCardAck implements Ack {
        @Override
        public void call(Object... args) {
            String message = "BankCardAck";
            Log.d(TAG, message);
            if (args.length != 0) {

                JSONObject jsonObject = (JSONObject) args[0];
                if (jsonObject != null && jsonObject.optJSONObject("message") != null) {
                    DatabaseUtils.parseMessagePartAfterSending(jsonObject);
                    sendEventToListeners("bank_card");
                }
            }
        }
    }

    // Same handling as BankCardAck, notifying listeners as fly_tickets; both flight senders use
    // it.
    private class FlyTicketAck implements Ack {
        @Override
        public void call(Object... args) {
            String message = "BankCardAck";
            Log.d(TAG, message);
            if (args.length != 0) {

                JSONObject jsonObject = (JSONObject) args[0];
                if (jsonObject != null && jsonObject.optJSONObject("message") != null) {
                    DatabaseUtils.parseMessagePartAfterSending(jsonObject);
                    sendEventToListeners("fly_tickets");
                }
            }
        }
    }

    // Same handling as BankCardAck, notifying listeners as hotels.
    private class HotelTicketAck implements Ack {
        @Override
        public void call(Object... args) {
            String message = "BankCardAck";
            Log.d(TAG, message);
            if (args.length != 0) {

                JSONObject jsonObject = (JSONObject) args[0];
                if (jsonObject != null && jsonObject.optJSONObject("message") != null) {
                    DatabaseUtils.parseMessagePartAfterSending(jsonObject);
                    sendEventToListeners("hotels");
                }
            }
        }
    }

    // Same handling as BankCardAck; listeners are notified under the hotels event name.
    private class RestaurantTicketAck implements Ack {
        @Override
        public void call(Object... args) {
            String message = "BankCardAck";
            Log.d(TAG, message);
            if (args.length != 0) {

                JSONObject jsonObject = (JSONObject) args[0];
                if (jsonObject != null && jsonObject.optJSONObject("message") != null) {
                    DatabaseUtils.parseMessagePartAfterSending(jsonObject);
                    sendEventToListeners("hotels");
                }
            }
        }
    }

    // Same handling as BankCardAck, notifying listeners as transfer; used by both sendTransfer
    // overloads.
    private class TransferAck implements Ack {
        @Override
        public void call(Object... args) {
            String message = "TransferAck";
            Log.d(TAG, message);
            if (args.length != 0) {

                JSONObject jsonObject = (JSONObject) args[0];
                if (jsonObject != null && jsonObject.optJSONObject("message") != null) {
                    DatabaseUtils.parseMessagePartAfterSending(jsonObject);
                    sendEventToListeners("transfer");
                }
            }
        }
    }

    // Same handling as BankCardAck, notifying listeners as rc_transport for every event sent
    // through sendMessageWithPart.
    private class TransportAck implements Ack {
        @Override
        public void call(Object... args) {
            String message = "TransportAck";
            Log.d(TAG, message);
            if (args.length != 0) {

                JSONObject jsonObject = (JSONObject) args[0];
                if (jsonObject != null && jsonObject.optJSONObject("message") != null) {
                    DatabaseUtils.parseMessagePartAfterSending(jsonObject);
                    sendEventToListeners("rc_transport");
                }
            }
        }
    }

    // Same handling as BankCardAck, notifying listeners as sticker.
    private class StickerAck implements Ack {
        @Override
        public void call(Object... args) {
            String message = "BankCardAck";
            Log.d(TAG, message);
            if (args.length != 0) {

                JSONObject jsonObject = (JSONObject) args[0];
                if (jsonObject != null && jsonObject.optJSONObject("message") != null) {
                    DatabaseUtils.parseMessagePartAfterSending(jsonObject);
                    sendEventToListeners("sticker");
                }
            }
        }
    }

    // Stores a page of history and reports how many incoming messages it held. type echoes the
    // kind of request, and soundNotification stops the stored last-message date from being
    // updated.
    private class HistoryAck implements Ack {
        private final int type;
        private final boolean soundNotification;

        HistoryAck(int type, boolean soundNotification) {
            this.type = type;
            this.soundNotification = soundNotification;
        }

        @Override
        public void call(Object... args) {
            String message = "HistoryAck";
            Log.d(TAG, message);

            Message obj;
            if (args.length != 0) {
                GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC);
                Gson gson = gsonBuilder.create();

                Realm realm;
                realm = Realm.getDefaultInstance();
                if (!realm.isInTransaction()) {
                    realm.beginTransaction();
                }

                // History arrives as a JSONArray in the first ack argument.
                JSONArray jsonArray = (JSONArray) args[0];

                int messagesNewCount = 0;

                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        String messageReply = jsonArray.get(i).toString();
                        obj = gson.fromJson(messageReply, Message.class);

                        // Rows with the same hash lend their parts through setMessageParts but are
                        // not deleted here, unlike in the message handler.
                        if (obj.getHash() != null && !"".equals(obj.getHash())) {
                            RealmQuery<Message> messageRealmQuery = realm.where(Message.class);
                            messageRealmQuery.equalTo("hash", obj.getHash());
                            RealmResults<Message> messages = messageRealmQuery.findAll();

                            if (messages != null) {
                                if (messages.size() > 0) {
                                    for (Message message1 : messages) {
                                        if (message1 != null) {
                                            obj.setMessageParts(message1);
                                        }
                                    }
                                }
                            }
                        }

                        // A stored row with the same _id gives the new copy its parts and is
                        // deleted before the upsert, so parts kept locally survive a history
                        // reload.
                        if (obj.getId() != null && !"".equals(obj.getId())) {
                            RealmQuery<Message> messageRealmQuery = realm.where(Message.class);
                            messageRealmQuery.equalTo("_id", obj.getId());
                            Message messages = messageRealmQuery.findFirst();

                            if (messages != null) {
                                if (messages.getParts() != null) {
                                    RealmList<MessageParts> parts = new RealmList<>();
                                    parts.addAll(messages.getParts());
                                    obj.setParts(parts);
                                }
                                obj.setMessageParts(messages);
                                messages.deleteFromRealm();
                            }
                        }

                        // Same substring test as in the message handler.
                        if (messageReply.contains("parts")) {
                            JSONObject message1 = new JSONObject(messageReply);
                            JSONArray parts = message1.optJSONArray("parts");

                            Message.parseMessageParts(obj, parts);
                        }

                        if (messageReply.contains("reply_for")) {
                            JSONObject jsonObject = new JSONObject(messageReply);
                            JSONObject replyMessage = jsonObject.optJSONObject("reply_for");
                            if (replyMessage != null) {
                                MessageReply messageReply1 = gson.fromJson(replyMessage.toString(), MessageReply.class);

                                if (messageReply1 != null) {
                                    RealmQuery<MessageReply> msgQuery = realm.where(MessageReply.class);
                                    msgQuery.equalTo("_id", messageReply1.getId());

                                    MessageReply messages = msgQuery.findFirst();
                                    if (messages != null) {
                                        if (replyMessage.toString().contains("parts")) {
                                            JSONObject jsonReply = new JSONObject(replyMessage.toString());
                                            JSONArray parts = jsonReply.optJSONArray("parts");
                                            if (parts != null) {
                                                MessageReply.parseMessageParts(messageReply1, parts);
                                            }
                                        }
                                        obj.setReplyMessage(messageReply1);
                                    }
                                }
                            }
                        }

                        // Counts messages not marked deleted whose owner is not the client.
                        // Example: a page with one client message, one support message and one
                        // deleted support message gives a count of 1.
                        if (!obj.isDelete() && !obj.getOwnerType().equals(TYPE_CLIENT)) {
                            messagesNewCount++;
                        }

                        // File messages not already in state load are set to no_load.
                        if ("file".equals(obj.getType()) && !obj.getFileState().equals("load")) {
                            obj.setFileState("no_load");
                        }

                        realm.copyToRealmOrUpdate(obj);
                        // Only the last element sets dateLastMessage, and only if it is stored
                        // without an exception; the field then serves as the next before_date
                        // cursor.
                        if (i == jsonArray.length() - 1) {
                            dateLastMessage = DateHelper.convertDateToServerFormat(obj.getCreatedAt());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                realm.commitTransaction();
                realm.close();

                // The stored last-message date only moves forward: it is replaced only when it is
                // earlier than the batch's last date, and never during a sound-notification fetch.
                if (dateLastMessage != null
                        && mAppStorage.getDateLastMessage() != null) {
                    Date dayCreated = DateHelper.getDateFromString(mAppStorage.getDateLastMessage());
                    Date lastDay = DateHelper.getDateFromString(dateLastMessage);

                    if (dayCreated.before(lastDay)) {
                        Log.d("ChatFragment", "HistoryAck afterDate " + dateLastMessage);
                        if (!soundNotification) {
                            mAppStorage.saveDateLastMessage(dateLastMessage);
                        }
                    }
                }

                if (callbacks != null && callbacks.size() != 0) {
                    for (SocketEventListener callback : callbacks) {
                        // Listeners get the request kind and the count of incoming messages.
                        callback.onHistoryLoaded(type, messagesNewCount);
                    }
                }
            }
        }

    }
}
