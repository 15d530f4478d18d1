package com.privilix.privilix.ui.adapters.legal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.privilix.privilix.R;
import com.privilix.privilix.customView.appViews.LegalViews;
import com.privilix.privilix.entities.legal.LegalDiscussion;
import com.privilix.privilix.helpers.DateHelper;
import com.privilix.privilix.ui.adapters.EmptyRecyclerViewAdapter;

import io.realm.OrderedCollectionChangeSet;
import io.realm.RealmResults;

/**
 * Lists legal discussions and falls back to the base class's empty placeholder when there are
 * none.
 */
public class LegalDiscussionListAdapter extends EmptyRecyclerViewAdapter {

    private final Context context;
    private final OnDetectClickItemDiscussion onDetectClickItemDiscussion;
    private RealmResults<LegalDiscussion> legalDiscussions;
    private final int DISCUSSION_FULL_VIEW = 1;

    public LegalDiscussionListAdapter(Context context, OnDetectClickItemDiscussion onDetectClickItemDiscussion, RealmResults<LegalDiscussion> legalDiscussions) {
        super("Нет юридических запросов", R.drawable.nobenefits);
        this.context = context;
        this.onDetectClickItemDiscussion = onDetectClickItemDiscussion;
        this.legalDiscussions = legalDiscussions;
        // Any change in the results triggers a full rebind. The range-based notify methods below
        // are separate from this listener.
        legalDiscussions.addChangeListener(discussions -> notifyDataSetChanged());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any type other than DISCUSSION_FULL_VIEW is the base class placeholder.
        if (viewType == DISCUSSION_FULL_VIEW)
            return new DiscusssionFullViewHolder(LegalViews.getDiscussionFullItem(context));
        else
            return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof DiscusssionFullViewHolder)
            ((DiscusssionFullViewHolder)holder).setDiscussion(legalDiscussions.get(position), position);
        else if (holder instanceof EmptyViewHolder)
            super.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on whether the list is empty, never on position.
        if (legalDiscussions.size() > 0)
            return DISCUSSION_FULL_VIEW;
        else
            return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        // An empty list takes its count from the base class so the placeholder row appears.
        return legalDiscussions.size() > 0 ? legalDiscussions.size() : super.getItemCount();
    }

    public void setBenefits(RealmResults<LegalDiscussion> results) {
        if (legalDiscussions != null) {
            // Removes every listener on the old results, not just the one added here, so the old
            // set stops rebinding this adapter.
            legalDiscussions.removeAllChangeListeners();
        }
        legalDiscussions = results;
        if (legalDiscussions != null) {
            legalDiscussions.addChangeListener(discussions -> notifyDataSetChanged());
        }
        notifyDataSetChanged();
    }

    public void notifyItemRangeInserted(OrderedCollectionChangeSet.Range[] insertions) {
        for (OrderedCollectionChangeSet.Range range : insertions) {
            // Range indices are used as they are, since positions equal result indices here.
            notifyItemRangeInserted(range.startIndex, range.length);
        }
    }

    public void notifyItemRangeChanged(OrderedCollectionChangeSet.Range[] changes) {
        for (OrderedCollectionChangeSet.Range range : changes) {
            notifyItemRangeChanged(range.startIndex, range.length);
        }
    }

    class DiscusssionFullViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvName;
        private final TextView tvDate;
        private final TextView tvTime;
        private LinearLayout llMain;
        private FrameLayout flCount;
        private TextView tvCount;

        DiscusssionFullViewHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tv_name);
            tvDate = view.findViewById(R.id.tv_date);
            tvTime = view.findViewById(R.id.tv_time);
            llMain = view.findViewById(R.id.ll_main);
            flCount = view.findViewById(R.id.fl_count);
            tvCount = view.findViewById(R.id.tv_count);
        }

        void setDiscussion(LegalDiscussion discussion, int position) {
            // A zero count hides the badge, 1 to 10 is shown as the number, and 11 or more is
            // shown as "10+".
            if (discussion.getUnreadMessagesCount().getByOperator() > 0) {
                flCount.setVisibility(View.VISIBLE);
                String count = discussion.getUnreadMessagesCount().getByOperator() <= 10 ?
                        String.valueOf(discussion.getUnreadMessagesCount().getByOperator()) : "10+";
                tvCount.setText(count);
            } else {
                flCount.setVisibility(View.GONE);
            }

            if (discussion.getTitle() != null) {
                tvName.setText(discussion.getTitle());
            } else {
                tvName.setText("");
            }

            if (discussion.getLastMessage() != null) {
                String date = DateHelper.convertDiscussionDate(discussion.getLastMessage());
                tvDate.setText(date);
            }

            if (discussion.getLastMessage() != null) {
                String time = DateHelper.convertDiscussionTime(discussion.getLastMessage());
                tvTime.setText(time);
            }

            // Only a status behavior of exactly "close" reports enabled = false. A missing status
            // or behavior reports true.
            if (discussion.getStatus() != null && discussion.getStatus().getBehavior() != null && discussion.getStatus().getBehavior().equals("close")) {
                // position is the one captured at bind time.
                itemView.setOnClickListener(view -> onDetectClickItemDiscussion.onClickDiscussion(String.valueOf(discussion.getId()), position, false));
            } else {
                itemView.setOnClickListener(view -> onDetectClickItemDiscussion.onClickDiscussion(String.valueOf(discussion.getId()), position, true));
            }
        }
    }

    public interface OnDetectClickItemDiscussion {
        void onClickDiscussion(String legalDiscussionId, int position, boolean enabled);
    }
}
