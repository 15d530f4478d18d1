/*
 * Passes a bare notice of each dispatched touch to one optional listener. The listener gets no
 * event data and cannot consume the touch, because the result is always RecyclerView's own
 * dispatch result, so scrolling and item clicks behave as usual.
 */
package com.privilix.privilix.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that tells its listener of every touch it dispatches, before the list handles it.
 */
public class CustomRecyclerView extends RecyclerView {

    /**
     * Null until set, and setting null again turns the notices off.
     */
    private OnDispatchListener onDispatchListener;

    public CustomRecyclerView(Context context) {
        super(context);
    }

    public CustomRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnDispatchListener(OnDispatchListener onDispatchListener) {
        this.onDispatchListener = onDispatchListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs once per MotionEvent, so one gesture (down, each move, up) can call the listener
        // many times.
        if (onDispatchListener != null) onDispatchListener.onDispatchTouch();
        return super.dispatchTouchEvent(ev);
    }

    public interface OnDispatchListener {
        void onDispatchTouch();
    }
}
