/*
 * Realm record of one club event, filled by Gson from snake_case or camelCase keys. The rubrics
 * list says which rubrics the event belongs to, while rubricID records the single rubric it was
 * loaded for. Only action and rubricID can be changed after parsing.
 */
package com.privilix.privilix.entities.events;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A club event: what, where and why, its date, the rubrics it belongs to and its action button.
 * rubricID is the rubric it was loaded for (set by DatabaseUtils).
 */
public class EventV2 extends RealmObject {

    /**
     * String primary key: an event fetched again for another rubric overwrites its row, so
     * rubricID holds the last rubric it was loaded for.
     */
    @PrimaryKey
    private String id;
    private String name;
    /**
     * Kept as the server's string, with no parsing or time zone handling here.
     */
    private String date;
    private String what;
    private String where;
    private String why;
    private String url;
    /**
     * Links to Rubric rows with their own keys, so one rubric is shared by every event that lists
     * it.
     */
    private RealmList<Rubric> rubrics;
    @SerializedName(value = "action_type", alternate = {"actionType"})
    private String actionType;
    private ActionEventsMP action;
    @SerializedName(value = "action_button", alternate = {"actionButton"})
    private ActionEventsButton actionButton;
    /**
     * Not annotated, so Gson fills it only from a key spelled exactly rubricID; otherwise it stays
     * null until setRubricID.
     */
    private String rubricID;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }

    public String getWhat() {
        return what;
    }

    public String getWhere() {
        return where;
    }

    public String getWhy() {
        return why;
    }

    public String getUrl() {
        return url;
    }

    public RealmList<Rubric> getRubrics() {
        return rubrics;
    }

    public String getActionType() {
        return actionType;
    }

    public ActionEventsMP getAction() {
        return action;
    }

    /**
     * Replaces the link only; the ActionEventsMP it pointed to stays in Realm.
     */
    public void setAction(ActionEventsMP action) {
        this.action = action;
    }

    public ActionEventsButton getActionButton() {
        return actionButton;
    }

    public void setRubricID(String rubricID) {
        this.rubricID = rubricID;
    }
}
