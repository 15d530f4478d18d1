/*
 * A legal discussion stored in Realm and keyed by id, with a title, a status, the time of the last
 * message and the unread counter. Status and the last-message time can be replaced; the counter
 * can only be read.
 */
package com.privilix.privilix.entities.legal;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class LegalDiscussion extends RealmObject {

    @PrimaryKey
    private int id;
    private String title;
    private LegalDiscussionStatus status;
    /**
     * A java.util.Date, which Realm stores directly; null when unset.
     */
    private Date lastMessage;
    /**
     * A linked Realm object that may be null, so calling getByOperator on the result needs a null
     * check first.
     */
    private LegalUnreadMessagesCount unreadMessagesCount;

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

    public LegalDiscussionStatus getStatus() {
        return status;
    }

    public void setStatus(LegalDiscussionStatus status) {
        this.status = status;
    }

    public Date getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(Date lastMessage) {
        this.lastMessage = lastMessage;
    }

    public LegalUnreadMessagesCount getUnreadMessagesCount() {
        return unreadMessagesCount;
    }
}
