/*
 * Stores the message that another message answers, keyed by that message's _id, together with its
 * type and raw content. It also holds at most one link part, one audio part and one document part.
 * parseMessageParts fills those three parts from a JSON parts array, and one shared Gson instance
 * does all the parsing. The id, type and content are set only through their setters.
 */
package com.privilix.privilix.entities.message;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The message another message answers ("reply_for"), stored under the answered message's _id.
 */
public class MessageReply extends RealmObject {

    /**
     * One instance serves every parseMessageParts call, so no Gson is built per part.
     */
    private static final Gson GSON = new Gson();

    /**
     * Realm primary key, so at most one stored MessageReply can exist for each _id value.
     */
    @PrimaryKey
    private String _id;
    private String type;
    private String content;

    private MessagePartsUrl messagePartsUrl;
    private MessagePartsAudio messagePartsAudio;
    private MessagePartsDoc messagePartsDoc;

    /**
     * Reads the link, audio and document parts of the answered message, as
     * Message.parseMessageParts does.
     */
    public static void parseMessageParts(MessageReply reply, JSONArray parts) {
        // A null reply or a null parts array makes the call a no-op instead of throwing.
        if (reply == null || parts == null) return;
        for (int i = 0; i < parts.length(); i++) {
            JSONObject part = parts.optJSONObject(i);
            // optJSONObject yields null for entries that are not objects, and those entries are
            // skipped.
            if (part == null) continue;
            String content = Message.contentOf(part);
            // A part without content is skipped, and any value already set for its type is left
            // untouched.
            if (content == null) continue;
            try {
                // optString returns "" when the type is missing, which falls through to default.
                // When two parts share a type, the later one overwrites the earlier, so two "url"
                // parts leave only the second preview.
                switch (part.optString("type")) {
                    case "url":
                        reply.setMessagePartsUrl(GSON.fromJson(content, MessagePartsUrl.class));
                        break;
                    case "audio":
                        reply.setMessagePartsAudio(GSON.fromJson(content, MessagePartsAudio.class));
                        break;
                    case "file":
                        reply.setMessagePartsDoc(GSON.fromJson(content, MessagePartsDoc.class));
                        break;
                    default:
                        break;
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        this._id = id;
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

    public MessagePartsUrl getMessagePartsUrl() {
        return messagePartsUrl;
    }

    public void setMessagePartsUrl(MessagePartsUrl messagePartsUrl) {
        this.messagePartsUrl = messagePartsUrl;
    }

    public MessagePartsAudio getMessagePartsAudio() {
        return messagePartsAudio;
    }

    public void setMessagePartsAudio(MessagePartsAudio messagePartsAudio) {
        this.messagePartsAudio = messagePartsAudio;
    }

    public MessagePartsDoc getMessagePartsDoc() {
        return messagePartsDoc;
    }

    public void setMessagePartsDoc(MessagePartsDoc messagePartsDoc) {
        this.messagePartsDoc = messagePartsDoc;
    }
}
