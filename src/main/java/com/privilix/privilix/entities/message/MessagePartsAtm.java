/*
 * Holds the place items of a "places" or "places_balloon" part; Message.listOf fills the list,
 * empty when "atmItems" is missing.
 */
package com.privilix.privilix.entities.message;

import com.privilix.privilix.entities.atm.AtmItem;

import io.realm.RealmList;
import io.realm.RealmObject;

public class MessagePartsAtm extends RealmObject {

    private RealmList<AtmItem> atmItems;

    public RealmList<AtmItem> getAtmItems() {
        return atmItems;
    }

    public void setAtmItems(RealmList<AtmItem> atmItems) {
        this.atmItems = atmItems;
    }
}
