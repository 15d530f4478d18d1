package com.privilix.privilix.entities.atm;

import io.realm.RealmObject;

/**
 * An ATM or office the bot lists in the chat.
 */
public class AtmItem extends RealmObject {

    private String id;
    private String name;
    private String address;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
