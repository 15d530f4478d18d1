package com.privilix.privilix.entities.hotel;

import io.realm.RealmObject;

/**
 * The payment of a hotel booking, looked up by its gateway order id.
 */
public class HotelPaymentTransaction extends RealmObject {

    private String gateway_order_id;
}
