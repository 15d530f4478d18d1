package com.privilix.privilix.customView.showcaseviewlib.config;

/**
 * Where the guide's message sits against the highlighted view: centred on it, or (auto) with its
 * right edge on the view's right edge.
 */
public enum Gravity {
    auto, center
}
