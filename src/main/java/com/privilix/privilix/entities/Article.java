package com.privilix.privilix.entities;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Legacy news article, imported with createOrUpdateAllFromJson, so the field names are the JSON
 * keys.
 */
public class Article extends RealmObject {

    @PrimaryKey
    private String id;
    private String title;
    private String released_at;
    private Image image;
    private String news_rubric_id;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getReleasedAt() {
        return released_at;
    }

    public Image getImage() {
        return image;
    }
}
