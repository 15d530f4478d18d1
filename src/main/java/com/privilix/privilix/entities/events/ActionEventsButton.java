package com.privilix.privilix.entities.events;

import io.realm.RealmObject;

/**
 * Label and colour ("#RRGGBB") of an event's action button.
 */
public class ActionEventsButton extends RealmObject {

    private String text;
    private String color;

    public String getText() {
        return text;
    }

    public String getColor() {
        return color;
    }
}
