/*
 * A named restaurant compilation kept in Realm, with a cover image url and an icon url. It is also
 * Serializable, so it can be handed between screens.
 */
package com.privilix.privilix.entities.restaurants;

import java.io.Serializable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class RestaurantCompilation extends RealmObject implements Serializable {

    /**
     * Primary key: Realm stores at most one compilation per id.
     */
    @PrimaryKey
    private String id;
    private String name;
    /**
     * imageUrl has only a getter here, while iconUrl also has a setter.
     */
    private String imageUrl;
    private String iconUrl;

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

    public String getImageUrl() {
        return imageUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
}
