/*
 * Realm record of one consultation message, keyed by an integer id. Its audio and document parts
 * are links to separate Realm objects that the setters replace whole, and only the document part
 * can be read back here.
 */
package com.privilix.privilix.entities.accounting;

import com.privilix.privilix.entities.message.MessagePartsAudio;
import com.privilix.privilix.entities.message.MessagePartsDoc;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A message of an accounting consultation, with the audio and document details filled in locally.
 */
public class AccountingMessage extends RealmObject {

    /**
     * Must be unique among stored messages, since Realm keeps one row per primary key value.
     */
    @PrimaryKey
    private int id;
    /**
     * Kept as the raw string; nothing here parses or orders it.
     */
    private String createdAt;
    private MessagePartsAudio messagePartsAudio;
    private MessagePartsDoc messagePartsDoc;

    /**
     * Swapping the link does not delete the audio object it pointed to; Realm leaves that row in
     * place.
     */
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
