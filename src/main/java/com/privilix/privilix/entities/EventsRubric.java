/*
 * A Realm row of an events rubric, holding only an id (the primary key) and a name, each with a
 * plain getter and setter.
 */
package com.privilix.privilix.entities;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Legacy events rubric written by DatabaseUtils.updateEventsRubric.
 */
public class EventsRubric extends RealmObject {

    @PrimaryKey
    private String id;
    private String name;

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
}
