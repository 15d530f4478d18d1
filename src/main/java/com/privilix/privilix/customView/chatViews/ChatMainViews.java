package com.privilix.privilix.customView.chatViews;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.privilix.privilix.R;

/** Views built in code for the chat screens. */
public class ChatMainViews {

    /** A spinning progress bar of size x size px, centred in its frame, with id pb_download. */
    public static ProgressBar getProgressBar(Context context, int size) {
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setId(R.id.pb_download);
        progressBar.setIndeterminate(true);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size, size);
        layoutParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(layoutParams);
        return progressBar;
    }
}
