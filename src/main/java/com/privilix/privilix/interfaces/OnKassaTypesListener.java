package com.privilix.privilix.interfaces;

/**
 * A tap in the kassa search results or compilations: an event or a place by id and name, or a
 * compilation by the type of what it holds.
 */
public interface OnKassaTypesListener {

    void onEventClick(String id, String name);

    void onPlaceClick(String id, String name);

    void onEventCompilationClick(String name);

    void onPlaceCompilationClick(String name);
}
