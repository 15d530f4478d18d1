/*
 * A Realm object that holds only a rubric id, its primary key, and fills the rubric list of a news
 * article.
 */
package com.privilix.privilix.entities.news;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class RubricV2 extends RealmObject {

    @PrimaryKey
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
