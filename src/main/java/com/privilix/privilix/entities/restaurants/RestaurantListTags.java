package com.privilix.privilix.entities.restaurants;

import com.privilix.privilix.ui.adapters.hotelRooms.ParentListItem;

import java.io.Serializable;
import java.util.List;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A group of filter tags, kept under its name. In the filters list it is a parent row whose
 * children are its tags.
 */
public class RestaurantListTags extends RealmObject implements ParentListItem, Serializable {

    @PrimaryKey
    private String name;
    private RealmList<RestaurantTag> tags;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RealmList<RestaurantTag> getTags() {
        return tags;
    }

    public void setTags(RealmList<RestaurantTag> tags) {
        this.tags = tags;
    }

    @Override
    public List<?> getChildItemList() {
        return tags;
    }
}
