/*
 * Wraps the delivery-bag details read from an "rc_delivery_bag" part so Realm can store them with
 * the message.
 */
package com.privilix.privilix.entities.message;

import io.realm.RealmObject;

public class MessagePartsDeliveryBag extends RealmObject {

    private DeliveryBagForChat deliveryBag;

    public DeliveryBagForChat getDeliveryBag() {
        return deliveryBag;
    }

    public void setDeliveryBag(DeliveryBagForChat deliveryBag) {
        this.deliveryBag = deliveryBag;
    }
}
