/*
 * Realm-persisted action attached to a news article, with a link to an ActionNewsMeta that
 * describes what the action opens.
 */
package com.privilix.privilix.entities.news;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The action of the "I want" button; id is derived locally from the article's id and title.
 */
public class ActionNewsMP extends RealmObject {

    /**
     * Realm primary key: at most one action is stored per id value, so two articles that produce
     * the same derived id share one stored action.
     */
    @PrimaryKey
    private String id;
    /**
     * key, resID, link, message and intent are plain strings that are neither checked nor
     * interpreted in this class, and any of them may be null.
     */
    private String key;
    private String resID;
    private String link;
    private String message;
    private String intent;
    /**
     * Links to an ActionNewsMeta that has its own primary key, so one meta object can be linked
     * from several actions.
     */
    private ActionNewsMeta meta;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getResID() {
        return resID;
    }

    public void setResID(String resID) {
        this.resID = resID;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getIntent() {
        return intent;
    }

    public void setIntent(String intent) {
        this.intent = intent;
    }

    public ActionNewsMeta getMeta() {
        return meta;
    }

    public void setMeta(ActionNewsMeta meta) {
        this.meta = meta;
    }
}
