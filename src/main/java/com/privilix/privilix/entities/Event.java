package com.privilix.privilix.entities;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Legacy RSVP event. The server's news_rubric_id array is not read by Gson; DatabaseUtils adds
 * each rubric with addRubric, which keeps them in one string as "*id1**id2*" so a contains()
 * query on "*id*" finds an event by rubric.
 */
public class Event extends RealmObject {

    @PrimaryKey
    private String id;
    private String name;
    private String date;
    @SerializedName("rubric_tags")
    private String news_rubric_id;

    public String getName() {
        return name;
    }

    public void addRubric(String rubricId) {
        String tag = "*" + rubricId + "*";
        news_rubric_id = news_rubric_id == null ? tag : news_rubric_id + tag;
    }
}
