package com.privilix.privilix.entities.events;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A rubric an event belongs to ({"id": ...}).
 */
public class Rubric extends RealmObject {

    @PrimaryKey
    private String id;

    public String getId() {
        return id;
    }
}
