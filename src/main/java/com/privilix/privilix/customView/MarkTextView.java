package com.privilix.privilix.customView;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.privilix.privilix.R;

/** A count badge: a small text on the mark background (TabView's unread count). */
public class MarkTextView extends AppCompatTextView {

    public MarkTextView(Context context) {
        this(context, null);
    }

    public MarkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.bg_mark_count);
        setMaxLines(1);
    }
}
