/*
 * Realm-persisted link preview data: a title, two separate link strings, an image string and the
 * image size. Values are stored exactly as set; this class contains no logic beyond storage.
 */
package com.privilix.privilix.entities.message;

import io.realm.RealmObject;

/**
 * Link preview of a text message.
 */
public class MessagePartsUrl extends RealmObject {

    private String title;
    private String url;
    private String link;
    private String image;
    /**
     * width and height are primitive ints and stay 0 when no size was supplied, so 0 is the only
     * sign of an unknown size.
     */
    private int width;
    private int height;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
