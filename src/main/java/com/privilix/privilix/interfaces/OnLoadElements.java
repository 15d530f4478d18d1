package com.privilix.privilix.interfaces;

/**
 * Told when a screen's elements have been loaded.
 */
public interface OnLoadElements {

    void onLoadElements();
}
