/*
 * Stores a card from a "bank_card" part as four strings that Gson reads by field name, and can
 * write them back as an org.json object.
 */
package com.privilix.privilix.entities.message;

import org.json.JSONException;
import org.json.JSONObject;

import io.realm.RealmObject;

/**
 * A bank card sent to the chat; the keys are those of IContract.IBankCard.
 */
public class MessagePartsBank extends RealmObject {

    private String number;
    private String name;
    private String type;
    private String date;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Uses the same four keys Gson reads; put drops a key whose value is null, so unset fields are
     * absent from the object rather than null.
     */
    public JSONObject getJsonContent() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("number", number);
            obj.put("name", name);
            obj.put("type", type);
            obj.put("date", date);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
