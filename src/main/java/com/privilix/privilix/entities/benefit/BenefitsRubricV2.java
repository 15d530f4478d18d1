/*
 * Realm rubric keyed by a string id with a display name; both fields are read-only here.
 */
package com.privilix.privilix.entities.benefit;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A benefits rubric, imported with createOrUpdateAllFromJson.
 */
public class BenefitsRubricV2 extends RealmObject {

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
