package com.privilix.privilix.entities;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * RSVP event stored per rubric by DatabaseUtils.saveRsvpInDB and queried by news_rubric_id.
 */
public class EventNew extends RealmObject {

    @PrimaryKey
    private String id;
    private String name;
    private String date;
    private String news_rubric_id;

    /**
     * The rubric is kept in news_rubric_id, the field getNewRsvpFromDB filters on.
     */
    public void setRubricID(String rubricID) {
        this.news_rubric_id = rubricID;
    }
}
