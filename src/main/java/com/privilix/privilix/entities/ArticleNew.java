package com.privilix.privilix.entities;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * News article stored per rubric by DatabaseUtils.saveNewsInDB; rubricID is set locally.
 */
public class ArticleNew extends RealmObject {

    @PrimaryKey
    private String id;
    private String released_at;
    private String rubricID;

    public void setRubricID(String rubricID) {
        this.rubricID = rubricID;
    }
}
