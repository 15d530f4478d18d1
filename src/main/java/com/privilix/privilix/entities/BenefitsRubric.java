/*
 * A Realm row for a benefit rubric: a primary-key id, a display name, an integer sort_weight used
 * for ordering and an icon string, each with a getter and a setter.
 */
package com.privilix.privilix.entities;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Rubric of a legacy benefit, upserted by id and read sorted by sort_weight.
 */
public class BenefitsRubric extends RealmObject {

    /**
     * Each rubric id is stored once, and Benefit rows refer to these rows through their rubric
     * field.
     */
    @PrimaryKey
    private String id;
    private String name;
    private int sort_weight;
    private String icon;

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

    public int getSort_weight() {
        return sort_weight;
    }

    public void setSort_weight(int sort_weight) {
        this.sort_weight = sort_weight;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
