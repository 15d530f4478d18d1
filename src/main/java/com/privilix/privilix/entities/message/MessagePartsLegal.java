/*
 * Holds the title, text and discussion id of a "legal", "accounting" or "medicine" part, all read
 * by Gson.
 */
package com.privilix.privilix.entities.message;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * A legal (or accounting, medicine) consultation notice; opens the discussion with discussionID.
 */
public class MessagePartsLegal extends RealmObject {

    private String title;
    private String content;
    /**
     * Reads either "discussion_id" or "discussionID"; if both appear the last one read wins, and
     * Gson writes the field back as "discussion_id".
     */
    @SerializedName(value = "discussion_id", alternate = {"discussionID"})
    private String discussionID;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDiscussionID() {
        return discussionID;
    }

    public void setDiscussionID(String discussionID) {
        this.discussionID = discussionID;
    }
}
