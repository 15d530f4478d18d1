/*
 * A city that Realm can store and that Java serialization can also write; only name and id can be
 * changed.
 */
package com.privilix.privilix.entities.kassa;

import java.io.Serializable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class KassaCity extends RealmObject implements Serializable {

    /**
     * The id is the Realm primary key, so two stored cities never share an id.
     */
    @PrimaryKey
    private String id;
    private String name;
    private String region;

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

    public String getRegion() {
        return region;
    }
}
