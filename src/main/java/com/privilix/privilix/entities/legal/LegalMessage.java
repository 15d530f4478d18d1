/*
 * Stores one legal discussion message in Realm, keyed by id, and offers derived day and time
 * strings for display. Only the three locally filled attachment-part links have setters; content,
 * time, author, read flag and attachments are read-only here. getDay and getTime each format
 * createdAt with the device's default locale and time zone, and both fall back to an empty string
 * when the time is missing.
 */
package com.privilix.privilix.entities.legal;

import com.privilix.privilix.entities.message.MessagePartsAudio;
import com.privilix.privilix.entities.message.MessagePartsDoc;
import com.privilix.privilix.entities.message.MessagePartsImage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A message of a legal discussion. authorType "concierge_client" marks the client's own
 * messages; the messageParts* fields hold what the app learnt locally about the attachments.
 */
public class LegalMessage extends RealmObject {

    /**
     * With an int primary key, saving a message with an update call and an id that is already
     * stored replaces the stored message.
     */
    @PrimaryKey
    private int id;
    private String content;
    private Date createdAt;
    private String authorType;
    /**
     * Read through isReaded(); it defaults to false when never set.
     */
    private boolean isReaded;
    /**
     * A Realm list of linked attachments; it is empty or null when the message has none.
     */
    private RealmList<MessageAttach> attachments;

    /**
     * These are separate links, one per attachment kind. On a managed object, their setters must
     * run inside a Realm write transaction, or Realm throws.
     */
    private MessagePartsDoc messagePartsDoc;
    private MessagePartsImage messagePartsImage;
    private MessagePartsAudio messagePartsAudio;

    public int getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getAuthorType() {
        return authorType;
    }

    public boolean isReaded() {
        return isReaded;
    }

    public RealmList<MessageAttach> getAttachments() {
        return attachments;
    }

    /**
     * The local calendar day of the message, for grouping rows by day.
     */
    public String getDay() {
        // Two messages on the same local day give the same string, while 23:59 and 00:01 of the
        // next day differ. A null createdAt gives "", which sorts before any day string. A new
        // formatter is built on each call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared.
        return createdAt != null ? new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(createdAt) : "";
    }

    /**
     * The local time of the message as HH:mm.
     */
    public String getTime() {
        // Uses a 24-hour clock, so 9:05 pm becomes "21:05"; a null createdAt gives "".
        return createdAt != null ? new SimpleDateFormat("HH:mm", Locale.getDefault()).format(createdAt) : "";
    }

    public MessagePartsDoc getMessagePartsDoc() {
        return messagePartsDoc;
    }

    public void setMessagePartsDoc(MessagePartsDoc messagePartsDoc) {
        this.messagePartsDoc = messagePartsDoc;
    }

    public MessagePartsImage getMessagePartsImage() {
        return messagePartsImage;
    }

    public void setMessagePartsImage(MessagePartsImage messagePartsImage) {
        this.messagePartsImage = messagePartsImage;
    }

    public MessagePartsAudio getMessagePartsAudio() {
        return messagePartsAudio;
    }

    public void setMessagePartsAudio(MessagePartsAudio messagePartsAudio) {
        this.messagePartsAudio = messagePartsAudio;
    }
}
