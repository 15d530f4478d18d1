/*
 * Holds one benefit as a Realm row. Some fields are set by plain getters and setters, and others
 * are filled from JSON: the SerializedName keys map the server's snake_case names onto camelCase
 * fields for Gson. The rubric, action, intent and image fields point at other Realm objects. The
 * addresses live in a RealmList that setPayload rebuilds from a raw JSON array.
 */
package com.privilix.privilix.entities;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.privilix.privilix.entities.benefit.ActionMP;

import java.util.Date;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Legacy club benefit, synced by DatabaseUtils.updateBenefitsList. id_category mirrors the
 * rubric id and created_at is stamped locally when the benefit first arrives.
 */
public class Benefit extends RealmObject {

    /**
     * Primary key, so at most one stored benefit has a given id.
     */
    @PrimaryKey
    private int id;
    private String name;
    private String description;
    private String link;
    private String offer;
    private int sort_weight;
    /**
     * Gson reads these four fields under the server's snake_case keys; the other fields already
     * carry their JSON names.
     */
    @SerializedName("button_visible")
    private boolean buttonVisible;
    @SerializedName("want_url")
    private String wantUrl;
    @SerializedName("action_type")
    private String actionType;
    private boolean compliment;
    @SerializedName("average_price")
    private String averagePrice;
    /**
     * Has no SerializedName, so Gson fills it only when the JSON holds a created_at key that it
     * can read as a Date.
     */
    private Date created_at;
    private String id_category;
    private BenefitsRubric rubric;
    private ActionMP action;
    private BenefitIntent intent;
    private Image image;
    /**
     * Only setPayload assigns this list, and it always swaps in a whole new list rather than
     * appending to the old one.
     */
    private RealmList<PlaceArray> payload;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getOffer() {
        return offer;
    }

    public void setOffer(String offer) {
        this.offer = offer;
    }

    public int getSort_weight() {
        return sort_weight;
    }

    public void setSort_weight(int sort_weight) {
        this.sort_weight = sort_weight;
    }

    public boolean isButtonVisible() {
        return buttonVisible;
    }

    public void setButtonVisible(boolean buttonVisible) {
        this.buttonVisible = buttonVisible;
    }

    public String getWantUrl() {
        return wantUrl;
    }

    public void setWantUrl(String wantUrl) {
        this.wantUrl = wantUrl;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public boolean isCompliment() {
        return compliment;
    }

    public void setCompliment(boolean compliment) {
        this.compliment = compliment;
    }

    public String getAveragePrice() {
        return averagePrice;
    }

    public void setAveragePrice(String averagePrice) {
        this.averagePrice = averagePrice;
    }

    public Date getCreated_at() {
        return created_at;
    }

    public void setCreated_at(Date created_at) {
        this.created_at = created_at;
    }

    public void setIdCategory(String idCategory) {
        this.id_category = idCategory;
    }

    public BenefitsRubric getRubric() {
        return rubric;
    }

    public void setRubric(BenefitsRubric rubric) {
        this.rubric = rubric;
    }

    public ActionMP getAction() {
        return action;
    }

    public void setAction(ActionMP action) {
        this.action = action;
    }

    public void setIntent(BenefitIntent intent) {
        this.intent = intent;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    /**
     * Replaces the addresses with the places of the server's payload array.
     */
    public void setPayload(JsonArray array) {
        Gson gson = new Gson();
        // A fresh list is built, so addresses from an earlier sync do not linger. An empty array
        // leaves the benefit with an empty list, not null.
        RealmList<PlaceArray> places = new RealmList<>();
        for (JsonElement element : array) {
            // Entries that are not JSON objects, such as null, strings or numbers, are skipped.
            // For example, an array of one object, a null and a string yields a single place.
            if (element.isJsonObject()) places.add(gson.fromJson(element, PlaceArray.class));
        }
        // On a managed Realm object, this assignment must run inside a write transaction.
        this.payload = places;
    }
}
