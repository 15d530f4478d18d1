package com.privilix.privilix.customView.showcaseviewlib.config;

/**
 * What dismisses the guide overlay: a touch outside its message, a touch on the highlighted view
 * (which is then clicked), or any touch.
 */
public enum DismissType {
    outside, targetView, anywhere
}
