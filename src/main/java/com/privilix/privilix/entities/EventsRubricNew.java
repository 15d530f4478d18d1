package com.privilix.privilix.entities;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * RSVP events rubric: read from JSON both by Realm and by Gson, so the field names are the keys.
 */
public class EventsRubricNew extends RealmObject {

    @PrimaryKey
    private String id;
    private String name;
    private int sort_weight;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
