package com.privilix.privilix.entities;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A picture reference ({"url": ...}) shared by news, benefits, stickers and congresses. The url is
 * the key, so createOrUpdateObjectFromJson reuses the row of an image already stored.
 */
public class Image extends RealmObject {

    @PrimaryKey
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
