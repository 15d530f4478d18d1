package com.privilix.privilix.customView.showcaseviewlib.listener;

import android.view.View;

/**
 * Told when the guide overlay is dismissed, with the view it highlighted.
 */
public interface GuideListener {
    void onDismiss(View view);
}
