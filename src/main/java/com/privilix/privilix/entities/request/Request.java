/*
 * Stores a concierge request in Realm with its status, dates, attached documents, bills and result
 * records. fillFromParts copies the key fields from a chat request card. toJsonString turns the
 * object into JSON with Gson. The remaining getters and setters read and write single fields
 * directly.
 */
package com.privilix.privilix.entities.request;

import com.google.gson.GsonBuilder;
import com.privilix.privilix.entities.message.MessagePartsRequest;

import java.lang.reflect.Modifier;
import java.util.Date;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A client request handled by the concierge. Field names are the wire keys, since the list is
 * also imported with Realm's JSON import. mark is local: 0 none, 1 liked, 2 disliked.
 */
public class Request extends RealmObject {

    /**
     * Primary key: Realm keeps at most one stored request per request_id.
     */
    @PrimaryKey
    private long request_id;
    private String type_field;
    private String type_key;
    private String text;
    private String request_status;
    private String color;
    private Date created_at;
    private Date complete_date;
    private Date execution_date;
    private int mark;
    private RealmList<RequestUrl> request_urls;
    private RealmList<RequestPayment> request_payments;
    private RealmList<RequestResultRecord> request_result_records;

    /**
     * Takes the id, text and documents of a request card received in the chat.
     */
    public void fillFromParts(MessagePartsRequest parts) {
        // A null card returns at once and leaves every field as it was.
        if (parts == null) return;
        // Only the id, text and document list are replaced. Status, dates, color, mark, payments
        // and result records keep their current values.
        request_id = parts.getRequestId();
        text = parts.getText();
        request_urls = parts.getUrls();
    }

    /**
     * This request as JSON, readable back with Gson into a Request.
     */
    public String toJsonString() {
        // Passing modifiers replaces Gson's default exclusion of transient and static fields, so
        // both are listed again and final is added. A field with any of the three is left out of
        // the JSON.
        return new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .create()
                .toJson(this);
    }

    public long getRequestId() {
        return request_id;
    }

    public void setRequestId(long requestId) {
        this.request_id = requestId;
    }

    public String getTypeField() {
        return type_field;
    }

    public String getTypeKey() {
        return type_key;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getRequest_status() {
        return request_status;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Date getCreatedAt() {
        return created_at;
    }

    public void setCreatedAt(Date createdAt) {
        this.created_at = createdAt;
    }

    public Date getCompleteDate() {
        return complete_date;
    }

    public Date getExecutionDate() {
        return execution_date;
    }

    public int getMark() {
        return mark;
    }

    public void setMark(int mark) {
        this.mark = mark;
    }

    public RealmList<RequestUrl> getRequestUrls() {
        return request_urls;
    }

    public RealmList<RequestPayment> getRequestPayments() {
        return request_payments;
    }

    public void setRequestPayments(RealmList<RequestPayment> requestPayments) {
        this.request_payments = requestPayments;
    }

    public RealmList<RequestResultRecord> getRequestResultRecords() {
        return request_result_records;
    }
}
