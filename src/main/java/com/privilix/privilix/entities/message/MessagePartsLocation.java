/*
 * Realm-persisted message part that holds a single link to a LocationForChat, null until
 * setLocation stores one.
 */
package com.privilix.privilix.entities.message;

import io.realm.RealmObject;

public class MessagePartsLocation extends RealmObject {

    private LocationForChat location;

    public LocationForChat getLocation() {
        return location;
    }

    public void setLocation(LocationForChat location) {
        this.location = location;
    }
}
