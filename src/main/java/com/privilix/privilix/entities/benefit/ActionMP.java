/*
 * Realm and Gson mapping of a button action. Gson fills it from snake_case or camelCase keys.
 * Every field except message also has a setter, so id and meta can be assigned locally before the
 * object is stored.
 */
package com.privilix.privilix.entities.benefit;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * What a benefit's button does: the marketplace key and resource id (direct_to_mp), a link
 * (direct_to_link), the chat message and bot intent (send_to_chat, send_to_ai).
 */
public class ActionMP extends RealmObject {

    /**
     * String primary key: two actions stored with the same id share one Realm row.
     */
    @PrimaryKey
    private String id;
    private String intent;
    private String key;
    private String link;
    private String message;
    /**
     * Gson accepts either "res_id" or "resID". If one object carries both keys, the value read
     * last is kept.
     */
    @SerializedName(value = "res_id", alternate = {"resID"})
    private String resID;
    /**
     * Same dual-key rule as resID, here for "res_name" and "resName".
     */
    @SerializedName(value = "res_name", alternate = {"resName"})
    private String resName;
    /**
     * A linked Realm object of its own, with its own key, so replacing meta through setMeta leaves
     * the old meta row in Realm.
     */
    private ActionMeta meta;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIntent() {
        return intent;
    }

    public void setIntent(String intent) {
        this.intent = intent;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    /**
     * The only field without a setter, so its value comes only from parsed JSON.
     */
    public String getMessage() {
        return message;
    }

    public String getResID() {
        return resID;
    }

    public void setResID(String resID) {
        this.resID = resID;
    }

    public String getResName() {
        return resName;
    }

    public void setResName(String resName) {
        this.resName = resName;
    }

    public ActionMeta getMeta() {
        return meta;
    }

    public void setMeta(ActionMeta meta) {
        this.meta = meta;
    }
}
