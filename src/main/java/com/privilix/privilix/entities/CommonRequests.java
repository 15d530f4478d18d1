package com.privilix.privilix.entities;

import io.realm.RealmObject;

/**
 * A ready-made request text of a common-requests rubric.
 */
public class CommonRequests extends RealmObject {

    private String text;
    private String common_request_rubric_id;

    public String getText() {
        return text;
    }
}
