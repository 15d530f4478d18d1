/*
 * Flattens parents and their children into the single row list RecyclerView shows. rows holds a
 * Parent wrapper for each parent item, followed directly by that item's child objects while it is
 * expanded. So a position indexes rows directly, and the row's class decides the view type. A tap
 * in ParentViewHolder calls onParentExpanded or onParentCollapsed, which splice children into or
 * out of rows and send range notifications. Subclasses create and bind both holder kinds.
 */
package com.privilix.privilix.ui.adapters.hotelRooms;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A two-level list: each ParentListItem is a row, and its getChildItemList() rows are shown under
 * it while it is expanded (a tap on the parent row toggles). All parents start collapsed. The
 * expanded parents are kept across onSaveInstanceState / onRestoreInstanceState.
 */
public abstract class ExpandableRecyclerAdapter<PVH extends ParentViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ParentViewHolder.OnExpandCollapseListener {

    private static final int TYPE_PARENT = 0;
    private static final int TYPE_CHILD = 1;
    private static final String EXPANDED_STATE = "ExpandableRecyclerAdapter.expanded";

    /**
     * Never null, since a null argument becomes an empty list; restore rebuilds from it and every
     * child bind receives it.
     */
    private final List<? extends ParentListItem> parentItemList;
    /** The rows as shown: a Parent for each parent, followed by its children while expanded. */
    private final List<Object> rows = new ArrayList<>();

    /**
     * Wrapping parents lets rows tell them from children by class, even when a child object itself
     * implements ParentListItem, and keeps the expanded flag out of the item.
     */
    private static final class Parent {
        final ParentListItem item;
        boolean expanded;

        Parent(ParentListItem item) {
            this.item = item;
        }
    }

    public ExpandableRecyclerAdapter(List<? extends ParentListItem> parentItemList) {
        this.parentItemList = parentItemList != null ? parentItemList : Collections.<ParentListItem>emptyList();
        for (ParentListItem item : this.parentItemList) {
            rows.add(new Parent(item));
        }
    }

    public abstract PVH onCreateParentViewHolder(ViewGroup parentViewGroup);

    public abstract CVH onCreateChildViewHolder(ViewGroup childViewGroup);

    public abstract void onBindParentViewHolder(PVH parentViewHolder, ParentListItem parentListItem);

    public abstract void onBindChildViewHolder(CVH childViewHolder, Object childListItem,
                                               List<? extends ParentListItem> parents);

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        if (viewType == TYPE_PARENT) {
            PVH holder = onCreateParentViewHolder(viewGroup);
            // Only parent holders are wired to the adapter; child rows get no tap handling here.
            holder.setOnExpandCollapseListener(this);
            return holder;
        }
        return onCreateChildViewHolder(viewGroup);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object row = rows.get(position);
        if (row instanceof Parent) {
            Parent parent = (Parent) row;
            PVH parentHolder = (PVH) holder;
            // The holder's flag is set from the row before the subclass bind, so a recycled holder
            // toggles from the right state on its next tap.
            parentHolder.setExpanded(parent.expanded);
            onBindParentViewHolder(parentHolder, parent.item);
        } else {
            // A child bind receives its raw child object and the whole parent list, not the parent
            // it belongs to.
            onBindChildViewHolder((CVH) holder, row, parentItemList);
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position) instanceof Parent ? TYPE_PARENT : TYPE_CHILD;
    }

    @Override
    public void onParentExpanded(int adapterPosition) {
        Object row = rows.get(adapterPosition);
        // A position that now holds a child or an already expanded parent changes nothing.
        if (row instanceof Parent && !((Parent) row).expanded) {
            expand(adapterPosition, (Parent) row);
        }
    }

    @Override
    public void onParentCollapsed(int adapterPosition) {
        Object row = rows.get(adapterPosition);
        if (row instanceof Parent && ((Parent) row).expanded) {
            Parent parent = (Parent) row;
            parent.expanded = false;
            // The count is read again from getChildItemList, so it has to match what expand
            // inserted. A parent at 2 with 3 children removes index 3 three times, dropping rows 3
            // to 5.
            int count = childCount(parent);
            for (int i = 0; i < count; i++) {
                rows.remove(adapterPosition + 1);
            }
            notifyItemRangeRemoved(adapterPosition + 1, count);
        }
    }

    /**
     * The flag is set even without children; then nothing is inserted, and a later collapse
     * removes zero rows.
     */
    private void expand(int position, Parent parent) {
        parent.expanded = true;
        List<?> children = parent.item.getChildItemList();
        if (children != null && !children.isEmpty()) {
            rows.addAll(position + 1, children);
            notifyItemRangeInserted(position + 1, children.size());
        }
    }

    private static int childCount(Parent parent) {
        List<?> children = parent.item.getChildItemList();
        return children != null ? children.size() : 0;
    }

    /**
     * Saves which parents (by their index in the parent list) are expanded.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The index counts Parent rows only: rows [P0, a, b, P1, P2, c] with P0 and P2 expanded
        // saves [0, 2].
        ArrayList<Integer> expanded = new ArrayList<>();
        int parentIndex = 0;
        for (Object row : rows) {
            if (row instanceof Parent) {
                if (((Parent) row).expanded) {
                    expanded.add(parentIndex);
                }
                parentIndex++;
            }
        }
        savedInstanceState.putIntegerArrayList(EXPANDED_STATE, expanded);
    }

    /**
     * Expands again the parents that onSaveInstanceState saved as expanded.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        ArrayList<Integer> expanded = savedInstanceState.getIntegerArrayList(EXPANDED_STATE);
        if (expanded == null) {
            return;
        }
        // rows is rebuilt from the parent list in one pass and announced with a single
        // notifyDataSetChanged. Saved indices outside the list are never matched.
        rows.clear();
        for (int i = 0; i < parentItemList.size(); i++) {
            Parent parent = new Parent(parentItemList.get(i));
            rows.add(parent);
            if (expanded.contains(i)) {
                parent.expanded = true;
                List<?> children = parent.item.getChildItemList();
                if (children != null) {
                    rows.addAll(children);
                }
            }
        }
        notifyDataSetChanged();
    }
}
