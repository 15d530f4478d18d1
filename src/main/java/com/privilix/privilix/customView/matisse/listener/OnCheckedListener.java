package com.privilix.privilix.customView.matisse.listener;

/** Told each time the user checks or unchecks a media item. */
public interface OnCheckedListener {
    void onCheck(boolean isChecked);
}
