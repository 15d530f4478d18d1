/*
 * Realm-persisted message part holding one RCBeautyForChat link, null until setBeauty stores it.
 */
package com.privilix.privilix.entities.message;

import io.realm.RealmObject;

public class MessagePartsRCBeauty extends RealmObject {

    private RCBeautyForChat beauty;

    public RCBeautyForChat getBeauty() {
        return beauty;
    }

    public void setBeauty(RCBeautyForChat beauty) {
        this.beauty = beauty;
    }
}
