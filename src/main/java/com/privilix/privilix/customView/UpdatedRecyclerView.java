package com.privilix.privilix.customView;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that can rebind just the rows on screen, so time-dependent text (dates, "today")
 * is redrawn without reloading the list.
 */
public class UpdatedRecyclerView extends RecyclerView {

    public UpdatedRecyclerView(Context context) {
        super(context);
    }

    public UpdatedRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public UpdatedRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Rebinds the visible rows. Without a linear layout manager, or with nothing on screen, every
     * row is rebound.
     */
    public void notifyVisibleRange() {
        Adapter<?> adapter = getAdapter();
        if (adapter == null) return;
        if (getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
            int first = layoutManager.findFirstVisibleItemPosition();
            int last = layoutManager.findLastVisibleItemPosition();
            if (first != NO_POSITION && last >= first) {
                adapter.notifyItemRangeChanged(first, last - first + 1);
                return;
            }
        }
        adapter.notifyDataSetChanged();
    }
}
