/*
 * A Realm object with a document url and its update time. It has no primary key, so two entries
 * with the same url stay separate rows.
 */
package com.privilix.privilix.entities.request;

import java.util.Date;

import io.realm.RealmObject;

/**
 * A document attached to a request.
 */
public class RequestUrl extends RealmObject {

    private String url;
    private Date updated_at;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Date getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(Date updated_at) {
        this.updated_at = updated_at;
    }
}
