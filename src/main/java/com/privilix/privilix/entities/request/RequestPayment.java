/*
 * A bill of a request kept in Realm, with amount, date, description and status. id is the storage
 * key, and payment_id is a separate number stored beside it.
 */
package com.privilix.privilix.entities.request;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A bill of a request; paymentId opens it in the billing list.
 */
public class RequestPayment extends RealmObject {

    /**
     * Primary key of the stored bill. It is distinct from payment_id, and at most one bill is
     * stored per id.
     */
    @PrimaryKey
    private long id;
    private long payment_id;
    /**
     * Only a getter exists in this class, so the amount is set only when the object is filled from
     * outside it.
     */
    private double amount;
    private Date date;
    private String description;
    private String status;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPaymentId() {
        return payment_id;
    }

    public void setPaymentId(long payment_id) {
        this.payment_id = payment_id;
    }

    public double getAmount() {
        return amount;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
