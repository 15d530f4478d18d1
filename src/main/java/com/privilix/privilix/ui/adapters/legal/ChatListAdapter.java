/*
 * Shows a chat as a RecyclerView list backed by a live Realm result set of legal messages, and
 * hides the oldest ones behind an offset so that only the newest 25 show at first. Adapter
 * position p always maps to result index p + offset, and each lookup, bind and change notification
 * applies that shift. The owner passes Realm change-set ranges to the range methods here. It
 * lowers the offset with setCountAddingObjects or showAllMessages to reveal older messages, and
 * view holders keep the listener only while attached to a window.
 */
package com.privilix.privilix.ui.adapters.legal;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.privilix.privilix.contracts.IContract;
import com.privilix.privilix.customView.chatViews.ChatLegalTextViews;
import com.privilix.privilix.entities.legal.LegalMessage;
import com.privilix.privilix.interfaces.OnItemLegalMessageListener;

import io.realm.OrderedCollectionChangeSet;
import io.realm.RealmResults;

public class ChatListAdapter extends RecyclerView.Adapter<ChatViewHolder> implements IContract.IMessage, IContract.ITypeFile {

    private final int VIEW_TYPE_PHOTO_IN = 0;
    private final int VIEW_TYPE_PHOTO_OUT = 1;
    /**
     * Number of oldest results hidden from the list; it only ever drops after construction.
     */
    private int offset;
    private final RealmResults<LegalMessage> messages;
    private final OnItemLegalMessageListener onItemMessageListener;


    public ChatListAdapter(RealmResults<LegalMessage> messages, OnItemLegalMessageListener onItemLegalMessageListener) {
        this.messages = messages;
        this.onItemMessageListener = onItemLegalMessageListener;
        // With 40 messages the offset is 15, so positions 0..24 show results 15..39; with 25 or
        // fewer messages nothing is hidden.
        if (messages.size() > 25){
            this.offset = messages.size() - 25;
        } else {
            this.offset = 0;
        }
    }

    @NonNull
    @Override
    public ChatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_PHOTO_IN: {
                final LinearLayout linearLayout = ChatLegalTextViews.getTextInViewHolder(parent.getContext());
                return new TextInViewHolder(linearLayout);
            }
            case VIEW_TYPE_PHOTO_OUT: {
                final LinearLayout linearLayout = ChatLegalTextViews.getTextOutViewHolder(parent.getContext());
                return new TextOutViewHolder(linearLayout);
            }
        }
        // Any view type other than the two known ones falls back to the incoming layout.
        final LinearLayout linearLayout = ChatLegalTextViews.getTextInViewHolder(parent.getContext());
        return new TextInViewHolder(linearLayout);
    }


    @Override
    public void onBindViewHolder(@NonNull ChatViewHolder holder, int position) {
        final int numberOfMessage = position + offset;
        final LegalMessage message = messages.get(numberOfMessage);
        // The day check uses the absolute index, so the first visible row is still compared with
        // the hidden message just before it.
        boolean isFirstMessageInDay = isFirstMessageInDay(message, numberOfMessage);
        holder.setMessage(message, isFirstMessageInDay, onItemMessageListener, position);
    }

    @Override
    public int getItemCount() {
        // Only messages past the offset count as rows.
        return messages != null ? messages.size() - offset : 0;
    }

    @Override
    public int getItemViewType(int position) {
        final LegalMessage message = messages.get(position + offset);
        if (message != null) {
            // Only operator-authored messages use the incoming layout; every other author type,
            // and a null message, uses the outgoing one.
            switch (message.getAuthorType()) {
                case "concierge_operator": return VIEW_TYPE_PHOTO_IN;
                default: return VIEW_TYPE_PHOTO_OUT;
            }
        } else {
            return VIEW_TYPE_PHOTO_OUT;
        }
    }

    private boolean isFirstMessageInDay(LegalMessage message, int numberOfMessage) {
        boolean isFirstMessageInDay = true;
        // Index 0 has no predecessor, so it always counts as the first message of its day.
        final LegalMessage previousMessage = messages.size() > 1 && numberOfMessage != 0? messages.get(numberOfMessage - 1) : null;
        if (message != null && previousMessage != null && message.getDay().equals(previousMessage.getDay())) {
            isFirstMessageInDay = false;
        }
        return isFirstMessageInDay;
    }

    /**
     * Scans the whole result set for the id and turns the first match into an adapter position; an
     * id of -1 or no match does nothing.
     */
    public void notifyItemById(int messageId) {
        if (messages == null || messageId == -1) return;
        for (int i = 0; i < messages.size(); i++) {
            final LegalMessage message = messages.get(i);
            if (message != null && message.getId() == messageId) {
                notifyItemChanged(i - offset);
                return;
            }
        }
    }

    public int getMessagePosition(int messageId) {
        if (messages == null || messageId == -1) return -1;
        for (int i = 0; i < messages.size(); i++) {
            final LegalMessage message = messages.get(i);
            if (message != null && message.getId() == messageId) {
                // A match among the hidden messages gives a negative position.
                return i - offset;
            }
        }
        return -1;
    }

    /**
     * Realm ranges index the full result set, so each start is shifted back by the offset before
     * RecyclerView is told.
     */
    public void notifyItemRangeInserted(OrderedCollectionChangeSet.Range[] insertions) {
        for (OrderedCollectionChangeSet.Range range : insertions) {
            notifyItemRangeInserted(range.startIndex - offset, range.length);
            // After each inserted range, the row at position range.length is also refreshed when
            // the list has more rows than that range added.
            if (getItemCount() > range.length)
                notifyItemChanged(range.length);
        }
    }

    public void notifyItemRangeChanged(OrderedCollectionChangeSet.Range[] changes) {
        for (OrderedCollectionChangeSet.Range range : changes) {
            notifyItemRangeChanged(range.startIndex - offset, range.length);
        }
    }

    public void notifyItemRangeRemoved(OrderedCollectionChangeSet.Range[] deletions) {
        // Ranges are reported from last to first, so each removal leaves the positions of the
        // earlier ranges unchanged; the rows at each range's start and just past its end are
        // refreshed as well.
        for (int i = (deletions.length - 1); i >= 0; i--) {
            final OrderedCollectionChangeSet.Range range = deletions[i];
            notifyItemRangeRemoved(range.startIndex - offset, range.length);
            notifyItemChanged(range.startIndex - offset);
            notifyItemChanged((range.startIndex - offset) + range.length);
        }
    }

    /**
     * Reveals up to countAdded hidden messages and never drops the offset below zero: offset 15
     * with 20 added gives 0, with 10 added gives 5. It sends no notification itself.
     */
    public void setCountAddingObjects(int countAdded) {
        if (offset < countAdded) {
            offset = 0;
        } else {
            offset = offset - countAdded;
        }
    }

    /**
     * Returns the oldest visible message, or null when every result is hidden, as with an empty
     * set.
     */
    public LegalMessage getFirstMessage() {
        if (messages.size() != offset) {
            return messages.get(offset);
        }
        return null;
    }

    public void showAllMessages() {
        offset = 0;
        notifyDataSetChanged();
    }

    /**
     * The holder gets the listener on attach and drops it on detach, so only on-screen holders
     * report clicks.
     */
    @Override
    public void onViewAttachedToWindow(@NonNull ChatViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        holder.setOnItemMessageListener(onItemMessageListener);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull ChatViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.clearItemListener();
    }
}
