/*
 * Stores one medicine discussion message in Realm, keyed by id. Only its locally filled document
 * and audio parts have accessors. Unlike LegalMessage, it has no image part, no attachments list
 * and no derived day or time strings.
 */
package com.privilix.privilix.entities.medicine;

import com.privilix.privilix.entities.message.MessagePartsAudio;
import com.privilix.privilix.entities.message.MessagePartsDoc;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A message of a medicine discussion; the messageParts* fields hold what the app learnt locally
 * about its attachment.
 */
public class MedicineMessage extends RealmObject {

    @PrimaryKey
    private int id;
    private String content;
    private Date createdAt;
    private String authorType;

    /**
     * On a managed object, these setters must run inside a Realm write transaction; each one
     * replaces the whole linked part.
     */
    private MessagePartsDoc messagePartsDoc;
    private MessagePartsAudio messagePartsAudio;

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
}
