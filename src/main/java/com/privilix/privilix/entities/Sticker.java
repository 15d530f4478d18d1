package com.privilix.privilix.entities;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A chat sticker. availableFor lists who may send it; availableForString holds the same list as
 * one string so that stickers can be filtered with contains() queries.
 */
public class Sticker extends RealmObject {

    @PrimaryKey
    private String key;
    private Image url;
    @SerializedName("available_for")
    private RealmList<String> availableFor;
    private String availableForString;

    public String getKey() {
        return key;
    }

    public Image getUrl() {
        return url;
    }

    public RealmList<String> getAvailableFor() {
        return availableFor;
    }

    public void setAvailableForString(String availableForString) {
        this.availableForString = availableForString;
    }
}
