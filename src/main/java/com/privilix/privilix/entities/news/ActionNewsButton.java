/*
 * Realm-persisted look of a news action button: its label text and a color string, stored as given
 * with no parsing here.
 */
package com.privilix.privilix.entities.news;

import io.realm.RealmObject;

public class ActionNewsButton extends RealmObject {

    private String text;
    private String color;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
