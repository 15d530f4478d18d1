package com.privilix.privilix.entities.benefit;

import io.realm.RealmObject;

/**
 * Label and colour ("#RRGGBB") of a benefit's action button.
 */
public class ActionButton extends RealmObject {

    private String text;
    private String color;

    public String getText() {
        return text;
    }

    public String getColor() {
        return color;
    }
}
