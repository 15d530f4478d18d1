/*
 * Realm-persisted target details of a news action: a name, city, country, city id and a date
 * range.
 */
package com.privilix.privilix.entities.news;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * What a "direct_to_mp" action opens; id is derived locally from the action and the article.
 */
public class ActionNewsMeta extends RealmObject {

    /**
     * Realm primary key; at most one meta object is stored per id value.
     */
    @PrimaryKey
    private String id;
    private String name;
    private String city;
    private String country;
    /**
     * A boxed Integer, so a missing city id stays null instead of becoming 0. It has a getter but
     * no setter, so code in this class cannot change it.
     */
    private Integer cityId;
    /**
     * Both dates are kept as raw strings, with dateTo declared before dateFrom; nothing here
     * compares or parses them.
     */
    private String dateTo;
    private String dateFrom;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public Integer getCityId() {
        return cityId;
    }

    public String getDateTo() {
        return dateTo;
    }

    public void setDateTo(String dateTo) {
        this.dateTo = dateTo;
    }

    public String getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(String dateFrom) {
        this.dateFrom = dateFrom;
    }
}
