/*
 * Pairs one event with the list of its sessions at a place; the type mirrors KassaEventSession
 * with the roles swapped.
 */
package com.privilix.privilix.entities.kassa;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The sessions of one event at a place.
 */
public class KassaPlaceSession implements Serializable {

    /**
     * Holds the event itself; the place is not stored in this object.
     */
    private KassaEvents event;
    private ArrayList<KassaShows> shows;

    public KassaEvents getEvent() {
        return event;
    }

    public void setEvent(KassaEvents event) {
        this.event = event;
    }

    public ArrayList<KassaShows> getShows() {
        return shows;
    }

    public void setShows(ArrayList<KassaShows> shows) {
        this.shows = shows;
    }
}
