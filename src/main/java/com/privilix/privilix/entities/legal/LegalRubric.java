/*
 * A legal rubric stored in Realm and keyed by its int id; both the id and the name can be changed.
 */
package com.privilix.privilix.entities.legal;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class LegalRubric extends RealmObject {

    @PrimaryKey
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
