package com.privilix.privilix.customView;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/** A TextView that tells its listener once it has drawn its text (e.g. to end a loading spinner). */
public class MoreTextView extends AppCompatTextView {

    public interface OnViewDrawListener {
        void onViewDraw(View view);
    }

    private OnViewDrawListener onViewDrawListener;

    public MoreTextView(Context context) {
        super(context);
    }

    public MoreTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The listener is called after the next draw, then dropped. */
    public void setOnViewDraw(OnViewDrawListener onViewDrawListener) {
        this.onViewDrawListener = onViewDrawListener;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        OnViewDrawListener listener = onViewDrawListener;
        onViewDrawListener = null;
        if (listener != null) listener.onViewDraw(this);
    }
}
