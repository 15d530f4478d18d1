/*
 * A Realm object with one result text of a request and its update time. It has no primary key, so
 * identical records can sit side by side.
 */
package com.privilix.privilix.entities.request;

import java.util.Date;

import io.realm.RealmObject;

public class RequestResultRecord extends RealmObject {

    private String result;
    private Date updated_at;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public Date getUpdatedAt() {
        return updated_at;
    }
}
