package com.privilix.privilix.entities.hotel;

import java.io.Serializable;

/**
 * A way to pay a rate: type "now" (online) or "hotel", and whether card data is required.
 */
public class HotelItemPaymentType implements Serializable {

    private String type;
    private boolean is_need_credit_card_data;

    public String getType() {
        return type;
    }

    public boolean isIs_need_credit_card_data() {
        return is_need_credit_card_data;
    }
}
