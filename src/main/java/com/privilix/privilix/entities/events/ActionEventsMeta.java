package com.privilix.privilix.entities.events;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Where an event's direct_to_mp action leads: the marketplace item's name and place, and for
 * afisha the city and dates. The id is derived by DatabaseUtils.
 */
public class ActionEventsMeta extends RealmObject {

    @PrimaryKey
    private String id;
    private String name;
    private String city;
    private String country;
    @SerializedName(value = "city_id", alternate = {"cityId"})
    private Integer cityId;
    @SerializedName(value = "date_to", alternate = {"dateTo"})
    private String dateTo;
    @SerializedName(value = "date_from", alternate = {"dateFrom"})
    private String dateFrom;

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public Integer getCityId() {
        return cityId;
    }

    public String getDateTo() {
        return dateTo;
    }

    public String getDateFrom() {
        return dateFrom;
    }
}
