/*
 * Realm-persisted message part carrying only a sticker key string; nothing here looks the key up.
 */
package com.privilix.privilix.entities.message;

import io.realm.RealmObject;

public class MessagePartsSticker extends RealmObject {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
