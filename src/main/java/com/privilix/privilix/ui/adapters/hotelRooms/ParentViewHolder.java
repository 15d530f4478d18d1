package com.privilix.privilix.ui.adapters.hotelRooms;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A parent row of an ExpandableRecyclerAdapter. A tap on the row expands or collapses its
 * children. Subclasses show the state in setExpanded and animate the change in
 * onExpansionToggled.
 */
public class ParentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public interface OnExpandCollapseListener {
        void onParentExpanded(int adapterPosition);

        void onParentCollapsed(int adapterPosition);
    }

    private boolean expanded;
    private OnExpandCollapseListener listener;

    public ParentViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
    }

    void setOnExpandCollapseListener(OnExpandCollapseListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the state at once, without animation (a bound row shows its current state this way).
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * Called on a tap, after setExpanded, with the state before the tap: false when the row has
     * just expanded, true when it has just collapsed.
     */
    public void onExpansionToggled(boolean expanded) {
    }

    @Override
    public void onClick(View v) {
        int position = getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        boolean wasExpanded = expanded;
        setExpanded(!wasExpanded);
        onExpansionToggled(wasExpanded);
        if (listener != null) {
            if (wasExpanded) {
                listener.onParentCollapsed(position);
            } else {
                listener.onParentExpanded(position);
            }
        }
    }
}
