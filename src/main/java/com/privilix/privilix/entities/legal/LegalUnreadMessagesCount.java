/*
 * Holds the count of unread operator messages; it can only be read from outside.
 */
package com.privilix.privilix.entities.legal;

import io.realm.RealmObject;

public class LegalUnreadMessagesCount extends RealmObject {

    private int byOperator;

    public int getByOperator() {
        return byOperator;
    }
}
