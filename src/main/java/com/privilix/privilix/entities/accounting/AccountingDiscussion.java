package com.privilix.privilix.entities.accounting;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * An accounting consultation; the discussions are listed by their last message, newest first.
 */
public class AccountingDiscussion extends RealmObject {

    @PrimaryKey
    private int id;
    private String lastMessage;
}
