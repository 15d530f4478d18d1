/*
 * Shows a chat as a RecyclerView list backed by a live RealmResults of LegalMessage, hiding the
 * oldest entries behind an offset so that adapter position = result index - offset. Binding,
 * view-type choice and the notify helpers all translate between the two index spaces through that
 * offset. Change-set ranges from Realm are fed to the notify* helpers, which also rebind
 * neighbouring rows so their day headers are recomputed. setCountAddingObjects and showAllMessages
 * widen the visible window, and attach/detach hooks hand the item listener to holders only while
 * they are on screen.
 */
package com.privilix.privilix.ui.adapters.legal

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.privilix.privilix.R
import com.privilix.privilix.contracts.IContract
import com.privilix.privilix.entities.legal.LegalMessage
import com.privilix.privilix.interfaces.OnItemLegalMessageListener

import io.realm.OrderedCollectionChangeSet
import io.realm.RealmResults

/**
 * The view types decide which holder is inflated: messages whose authorType is
 * "concierge_operator" get TextInViewHolder, all others, including a null authorType, get
 * TextOutViewHolder.
 */
class LegalChatListAdapter(private val messages: RealmResults<LegalMessage>, private val onItemMessageListener: OnItemLegalMessageListener
) : RecyclerView.Adapter<ChatViewHolder>(), IContract.IMessage, IContract.ITypeFile {

    companion object {
        private const val VIEW_TYPE_PHOTO_IN = 0
        private const val VIEW_TYPE_PHOTO_OUT = 1
    }

    // Only the last 25 messages are shown until more are added or showAllMessages() is called
    private var offset: Int = if (messages.size > 25) messages.size - 25 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatViewHolder {
        return when (viewType) {
            VIEW_TYPE_PHOTO_OUT -> TextOutViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.legal_message_text_out, parent, false))
            else -> TextInViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.legal_message_text_in, parent, false))
        }
    }

    override fun onBindViewHolder(holder: ChatViewHolder, position: Int) {
        // Example: with 30 messages the offset is 5, so adapter row 0 binds result index 5.
        val messagePosition = offset + position
        val message: LegalMessage? = messages[messagePosition]
        holder.setMessage(message!!, isFirstMessageInDay(message, messagePosition), onItemMessageListener, position)
    }

    override fun getItemCount(): Int {
        return if (messages != null) messages.size - offset else 0
    }

    override fun getItemViewType(position: Int): Int {
        return when (messages!![position + offset]?.authorType ?: "concierge_client") {
            "concierge_operator" -> VIEW_TYPE_PHOTO_IN
            else -> VIEW_TYPE_PHOTO_OUT
        }
    }

    /**
     * Compares against the previous entry in the full results, not only the visible window, so the
     * first visible row shows a day header only if the hidden message before it is from another
     * day; index 0 always counts as first.
     */
    private fun isFirstMessageInDay(message: LegalMessage?, position: Int): Boolean {
        var prevMessage: LegalMessage? = null
        if (messages.size > 1 && position != 0) prevMessage = if (messages[position - 1] != null) messages[position - 1] else null
        return if (message != null && prevMessage != null && message.day == prevMessage.day) false else true
    }

    /**
     * Scans the whole result set and converts the matching index to an adapter row; a message
     * hidden by the offset yields a negative row.
     */
    fun notifyItemById(messageId: Int) {
        if (messages == null || messageId == -1) return
        for (i in messages.indices) {
            val msg = messages[i]
            if (msg != null && msg.id == messageId) {
                notifyItemChanged(i - offset)
                return
            }
        }
    }

    /**
     * Returns -1 when the id is -1 or not found; a hidden message gives a negative row as well.
     */
    fun getMessagePosition(messageId: Int): Int {
        if (messages == null || messageId == -1) return -1
        for (i in messages.indices) {
            val msg = messages[i]
            if (msg != null && msg.id == messageId) {
                return i - offset
            }
        }
        return -1
    }

    fun notifyItemRangeInserted(insertions: Array<OrderedCollectionChangeSet.Range?>) {
        for (range in insertions) {
            notifyItemRangeInserted(
                range!!.startIndex - offset,
                range.length
            )
            // The row right after the inserted block is rebound so its day header reflects its new
            // predecessor. Example: inserting 2 rows at row 3 refreshes row 5 if it exists.
            if (itemCount > range.startIndex - offset + range.length) {
                notifyItemChanged(range.startIndex - offset + range.length)
            }
        }
    }

    fun notifyItemRangeChanged(modifications: Array<OrderedCollectionChangeSet.Range?>) {
        for (range in modifications) {
            notifyItemRangeChanged(
                range!!.startIndex - offset,
                range.length
            )
        }
    }

    fun notifyItemRangeRemoved(deletions: Array<OrderedCollectionChangeSet.Range?>) {
        // Ranges are handled from last to first so that removing one range does not shift the
        // start indices of the ranges still to be reported.
        for (i in deletions.indices.reversed()) {
            val range = deletions[i]
            notifyItemRangeRemoved(
                range!!.startIndex - offset,
                range.length
            )
            // Rows on both sides of the removed gap are rebound because their day headers may
            // change now that they are neighbours.
            if (range.startIndex - offset > 0) notifyItemChanged(range.startIndex - offset - 1)
            notifyItemChanged(range.startIndex - offset)
        }
    }

    /**
     * Shrinks the hidden prefix by count so that many more messages become visible, clamping at
     * zero. Example: offset 10 and count 4 give 6; offset 3 and count 4 give 0.
     */
    fun setCountAddingObjects(count: Int) {
        if (offset < count) {
            offset = 0
        } else {
            offset -= count
        }
    }

    /**
     * The oldest visible message, or null when the offset hides every entry.
     */
    val firstMessage: LegalMessage?
        get() = if (messages.size != offset) messages[offset] else null

    /**
     * A full rebind is needed because every adapter position shifts when the offset drops to zero.
     */
    fun showAllMessages() {
        offset = 0
        notifyDataSetChanged()
    }

    override fun onViewAttachedToWindow(holder: ChatViewHolder) {
        super.onViewAttachedToWindow(holder)
        // The listener is set again on attach because detach clears it, so recycled holders only
        // hold it while visible.
        holder.onItemMessageListener = onItemMessageListener
    }

    override fun onViewDetachedFromWindow(holder: ChatViewHolder) {
        super.onViewDetachedFromWindow(holder)
        holder.clearItemListener()
    }
}
