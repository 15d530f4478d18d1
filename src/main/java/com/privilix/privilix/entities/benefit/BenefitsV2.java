/*
 * Realm record of one benefit, filled by Gson from snake_case or camelCase keys. It links an
 * image, its address list, an ActionMP and an ActionButton. Only action and rubricID can change
 * after parsing.
 */
package com.privilix.privilix.entities.benefit;

import com.google.gson.annotations.SerializedName;
import com.privilix.privilix.entities.Image;
import com.privilix.privilix.entities.PlaceArray;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A club benefit. rubricID is the rubric it was loaded for (set by DatabaseUtils); payload holds
 * its addresses.
 */
public class BenefitsV2 extends RealmObject {

    /**
     * One row per id. If the same benefit is loaded under rubric "1" and then rubric "2", the
     * second save overwrites the first and rubricID ends up as "2".
     */
    @PrimaryKey
    private int id;
    private String name;
    private String description;
    private String offer;
    private Image image;
    /**
     * Each of these annotated fields accepts both spellings; if both keys appear, Gson keeps the
     * last one read.
     */
    @SerializedName(value = "want_url", alternate = {"wantUrl"})
    private String wantUrl;
    @SerializedName(value = "created_at", alternate = {"createdAt"})
    private String createdAt;
    /**
     * A RealmList of PlaceArray links; its order is the order of the addresses in the JSON.
     */
    private RealmList<PlaceArray> payload;
    @SerializedName(value = "action_type", alternate = {"actionType"})
    private String actionType;
    private ActionMP action;
    @SerializedName(value = "action_button", alternate = {"actionButton"})
    private ActionButton actionButton;
    private String rubricID;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getOffer() {
        return offer;
    }

    public Image getImage() {
        return image;
    }

    public String getWantUrl() {
        return wantUrl;
    }

    public RealmList<PlaceArray> getPayload() {
        return payload;
    }

    public String getActionType() {
        return actionType;
    }

    public ActionMP getAction() {
        return action;
    }

    /**
     * Lets the caller put back an ActionMP after changing it, for example after giving it an id.
     */
    public void setAction(ActionMP action) {
        this.action = action;
    }

    public ActionButton getActionButton() {
        return actionButton;
    }

    /**
     * Writes the rubric tag; on a managed object this must run inside a Realm write transaction,
     * or Realm throws.
     */
    public void setRubricID(String rubricID) {
        this.rubricID = rubricID;
    }
}
