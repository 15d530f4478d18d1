/*
 * A news rubric kept in Realm, made of an id and a display name that screens can show.
 */
package com.privilix.privilix.entities.news;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class NewsRubricV2 extends RealmObject {

    /**
     * Primary key: Realm keeps at most one stored rubric per id.
     */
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
