/*
 * Realm-persisted request card holding the request's numeric id, its text and a Realm list of
 * RequestUrl links.
 */
package com.privilix.privilix.entities.message;

import com.google.gson.annotations.SerializedName;
import com.privilix.privilix.entities.request.RequestUrl;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * A request card sent by the operator; the same request is also stored as a Request.
 */
public class MessagePartsRequest extends RealmObject {

    /**
     * Gson reads this from the "request_id" key; as a primitive long it stays 0 when that key is
     * absent, so a 0 id cannot be told apart from a missing one.
     */
    @SerializedName("request_id")
    private long requestId;
    private String text;
    private RealmList<RequestUrl> urls;

    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public RealmList<RequestUrl> getUrls() {
        return urls;
    }

    public void setUrls(RealmList<RequestUrl> urls) {
        this.urls = urls;
    }
}
