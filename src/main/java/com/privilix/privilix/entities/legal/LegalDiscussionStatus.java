package com.privilix.privilix.entities.legal;

import io.realm.RealmObject;

/**
 * behavior "close" marks a closed discussion.
 */
public class LegalDiscussionStatus extends RealmObject {

    private String behavior;

    public String getBehavior() {
        return behavior;
    }
}
