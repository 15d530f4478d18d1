/*
 * Realm-persisted visa rules for one country, as sent by the bot. Only country and comment have
 * setters. The flags, the document list and the time and website strings have no setters here, so
 * they are filled by reflection, as Gson does using the snake_case SerializedName keys.
 */
package com.privilix.privilix.entities.message.bot;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * Visa rules for a country, sent by the bot ("visas_balloon" part).
 */
public class MessageBotVisa extends RealmObject {

    private MessageBotVisaCountry country;
    /**
     * Both flags are primitive booleans, so a missing "is_required" or "is_on_arrival" key reads
     * as false.
     */
    @SerializedName("is_required")
    private boolean required;
    @SerializedName("is_on_arrival")
    private boolean onArrival;
    /**
     * A Realm list of plain strings; on an object not stored in Realm it stays null if the source
     * had no "documents" key.
     */
    private RealmList<String> documents;
    @SerializedName("time_of_validity_after_arrival")
    private String timeOfValidityAfterArrival;
    @SerializedName("stay_without_visa_time")
    private String stayWithoutVisaTime;
    @SerializedName("validity_requirements")
    private String validityRequirements;
    @SerializedName("embassy_website")
    private String embassyWebsite;
    private String comment;

    public MessageBotVisaCountry getCountry() {
        return country;
    }

    public void setCountry(MessageBotVisaCountry country) {
        this.country = country;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isOnArrival() {
        return onArrival;
    }

    public RealmList<String> getDocuments() {
        return documents;
    }

    public String getTimeOfValidityAfterArrival() {
        return timeOfValidityAfterArrival;
    }

    public String getStayWithoutVisaTime() {
        return stayWithoutVisaTime;
    }

    public String getValidityRequirements() {
        return validityRequirements;
    }

    public String getEmbassyWebsite() {
        return embassyWebsite;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
