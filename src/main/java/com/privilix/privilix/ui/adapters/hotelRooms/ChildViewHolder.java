package com.privilix.privilix.ui.adapters.hotelRooms;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A child row of an ExpandableRecyclerAdapter, shown under its parent while that is expanded.
 */
public class ChildViewHolder extends RecyclerView.ViewHolder {

    public ChildViewHolder(View itemView) {
        super(itemView);
    }
}
