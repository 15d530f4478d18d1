package com.privilix.privilix.entities;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Legacy news rubric, imported with createOrUpdateAllFromJson and read sorted by sort_weight.
 */
public class NewsRubric extends RealmObject {

    @PrimaryKey
    private String id;
    private int sort_weight;
}
