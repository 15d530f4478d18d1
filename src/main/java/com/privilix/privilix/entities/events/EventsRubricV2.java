/*
 * Realm rubric keyed by a string id with a display name; both fields are read-only here.
 */
package com.privilix.privilix.entities.events;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * An events rubric, imported with createOrUpdateAllFromJson.
 */
public class EventsRubricV2 extends RealmObject {

    @PrimaryKey
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
