/*
 * A medicine discussion stored in Realm, keyed by id, with a title and the time of its last
 * message. Unlike LegalDiscussion, it has no status and no unread counter.
 */
package com.privilix.privilix.entities.medicine;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class MedicineDiscussion extends RealmObject {

    @PrimaryKey
    private int id;
    private String title;
    /**
     * Null until it is set.
     */
    private Date lastMessage;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(Date lastMessage) {
        this.lastMessage = lastMessage;
    }
}
