/*
 * Pairs one venue with the list of its sessions; the type mirrors KassaPlaceSession with the roles
 * swapped.
 */
package com.privilix.privilix.entities.kassa;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The sessions of an event at one place.
 */
public class KassaEventSession implements Serializable {

    /**
     * Holds a KassaPlace despite the name event; in KassaPlaceSession the same name holds a
     * KassaEvents.
     */
    private KassaPlace event;
    private ArrayList<KassaShows> shows;

    public KassaPlace getEvent() {
        return event;
    }

    public void setEvent(KassaPlace event) {
        this.event = event;
    }

    public ArrayList<KassaShows> getShows() {
        return shows;
    }

    public void setShows(ArrayList<KassaShows> shows) {
        this.shows = shows;
    }
}
