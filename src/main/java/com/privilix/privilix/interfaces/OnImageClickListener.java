package com.privilix.privilix.interfaces;

import java.util.ArrayList;

/**
 * A tap on an image of a gallery: receives every image URL of that gallery, not only the tapped
 * one.
 */
public interface OnImageClickListener {

    void onImageClick(ArrayList<String> images);
}
