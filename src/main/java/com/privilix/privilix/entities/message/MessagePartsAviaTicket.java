package com.privilix.privilix.entities.message;

import io.realm.RealmObject;

/**
 * Air tickets of the older format, kept as their JSON text.
 */
public class MessagePartsAviaTicket extends RealmObject {

    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
