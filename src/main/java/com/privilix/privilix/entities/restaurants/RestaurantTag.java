/*
 * A filter tag kept in Realm, with an id, a name and a local checked flag. It is also
 * Serializable, so it can be handed between screens.
 */
package com.privilix.privilix.entities.restaurants;

import java.io.Serializable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A filter tag; checked is the local selection.
 */
public class RestaurantTag extends RealmObject implements Serializable {

    /**
     * Primary key: Realm stores at most one tag per id.
     */
    @PrimaryKey
    private String id;
    private String name;
    /**
     * Defaults to false, so a new tag starts unchecked until setChecked(true) is called.
     */
    private boolean checked;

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

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
