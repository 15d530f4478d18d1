package com.privilix.privilix.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One entry of the api_settings reply: a marketplace section (key), its title and type
 * ("mp_service" for the services the chat offers).
 */
public class MarketplaceSettings extends RealmObject implements Serializable {

    @PrimaryKey
    private String key;
    private String name;
    private String type;
    @SerializedName(value = "sort_weight", alternate = {"sortWeight"})
    private int sortWeight;

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
