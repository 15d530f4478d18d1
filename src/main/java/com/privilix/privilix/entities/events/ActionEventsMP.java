package com.privilix.privilix.entities.events;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * What an event's button does: the marketplace key and resource id (direct_to_mp), a link
 * (direct_to_link), the chat message and bot intent (send_to_ai).
 */
public class ActionEventsMP extends RealmObject {

    @PrimaryKey
    private String id;
    private String intent;
    private String key;
    private String link;
    private String message;
    @SerializedName(value = "res_id", alternate = {"resID"})
    private String resID;
    private ActionEventsMeta meta;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIntent() {
        return intent;
    }

    public String getKey() {
        return key;
    }

    public String getLink() {
        return link;
    }

    public String getMessage() {
        return message;
    }

    public String getResID() {
        return resID;
    }

    public ActionEventsMeta getMeta() {
        return meta;
    }

    public void setMeta(ActionEventsMeta meta) {
        this.meta = meta;
    }
}
