package com.privilix.privilix.entities;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A rubric of common requests with its request texts, imported with createOrUpdateAllFromJson.
 */
public class RubricCommonRequests extends RealmObject {

    @PrimaryKey
    private String id;
    private String name;
    private RealmList<CommonRequests> requests;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
