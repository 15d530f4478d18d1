/*
 * Shows Realm results of legal discussions in a RecyclerView, and falls back to the base adapter's
 * empty-state row when there are none. getItemCount and getItemViewType both switch on
 * legalDiscussions.size. With any discussions, every position is DISCUSSION_VIEW and binds a
 * DiscusssionFullViewHolder; otherwise the base class supplies count, type and holder. The three
 * notify overloads turn Realm change-set ranges into RecyclerView notifications. Each bound row
 * reports taps through OnDetectClickItemDiscussion with the discussion id, its position and
 * whether it is open.
 */
package com.privilix.privilix.ui.adapters.legal

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.privilix.privilix.R
import com.privilix.privilix.entities.legal.LegalDiscussion
import com.privilix.privilix.helpers.ConverterHelper
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.ui.adapters.EmptyRecyclerViewAdapter
import io.realm.OrderedCollectionChangeSet
import io.realm.RealmResults

/**
 * legalDiscussions is read on every count, type and bind call, so rows reflect what the results
 * hold at that moment. The base class receives the empty-state text and icon.
 */
class DiscussionListAdapter(val onDetectClickItemDiscussion: OnDetectClickItemDiscussion, private val legalDiscussions: RealmResults<LegalDiscussion>) : EmptyRecyclerViewAdapter("\u041d\u0435\u0442 \u043d\u0438 \u043e\u0434\u043d\u043e\u0433\u043e \u0437\u0430\u043f\u0440\u043e\u0441\u0430", R.drawable.icon_legal_empty) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        // Any other view type, meaning the empty state, is created by the base class.
        if (viewType == DISCUSSION_VIEW) {
            val rowView = LayoutInflater.from(parent.context).inflate(R.layout.item_discussion, parent, false)
            viewHolder = DiscusssionFullViewHolder(rowView)
        } else {
            viewHolder = super.onCreateViewHolder(parent, viewType)
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // A holder that is neither a discussion row nor the base EmptyViewHolder is left unbound.
        if (holder is DiscusssionFullViewHolder)
            holder.setDiscussion(legalDiscussions[position], position)
        else
            if (holder is EmptyRecyclerViewAdapter.EmptyViewHolder)
                super.onBindViewHolder(holder, position)
    }

    override fun getItemViewType(position: Int): Int {
        var viewType = super.getItemViewType(position)
        // With three discussions, positions 0 to 2 all return DISCUSSION_VIEW. With none, the base
        // type is kept.
        if (legalDiscussions.size > 0) viewType = DISCUSSION_VIEW
        return viewType
    }

    override fun getItemCount(): Int {
        var size = super.getItemCount()
        // The same rule as getItemViewType: the real size replaces the base count only when it is
        // non-zero.
        if (legalDiscussions.size > 0) size = legalDiscussions.size
        return size
    }

    /**
     * Each range becomes one notification. A range with start 2 and length 3 inserts positions 2,
     * 3 and 4.
     */
    fun notifyItemRangeInserted(insertions: Array<OrderedCollectionChangeSet.Range>) {
        for (range in insertions) {
            notifyItemRangeInserted(range.startIndex, range.length)
        }
    }

    /**
     * Same mapping, for ranges that were deleted: the last first, so that earlier start indexes
     * still hold.
     */
    fun notifyItemRangeRemoved(deletions: Array<OrderedCollectionChangeSet.Range>) {
        for (range in deletions.reversed()) {
            notifyItemRangeRemoved(range.startIndex, range.length)
        }
    }

    /**
     * Changed ranges do not shift positions, so they can be sent in the given order.
     */
    fun notifyItemRangeChanged(modifications: Array<OrderedCollectionChangeSet.Range>) {
        for (range in modifications) {
            notifyItemRangeChanged(range.startIndex, range.length)
        }
    }

    inner class DiscusssionFullViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val llMain: ConstraintLayout = itemView.findViewById(R.id.ll_main)
        private val tvName: TextView = itemView.findViewById(R.id.tv_name)
        private val tvDate: TextView = itemView.findViewById(R.id.tv_date)
        private val tvTime: TextView = itemView.findViewById(R.id.tv_time)
        private val flCount: FrameLayout = itemView.findViewById(R.id.fl_count)
        private val tvCount: TextView = itemView.findViewById(R.id.tv_count)

        /**
         * discussion must be non-null, since the !! below throws otherwise. position sets the top
         * margin and is captured by the click listener.
         */
        fun setDiscussion(discussion: LegalDiscussion?, position: Int) {
            setLayoutParams(position, itemView)

            if (discussion!!.unreadMessagesCount.byOperator > 0) {
                flCount.visibility = View.VISIBLE
                // The operator's unread count is shown as-is from 1 to 10. At 11 or more it reads
                // "10+", so 10 gives "10" and 11 gives "10+". At 0 the badge is hidden.
                tvCount.text = if (discussion.unreadMessagesCount.byOperator <= 10) discussion.unreadMessagesCount.byOperator.toString() else "10+"
            } else flCount.visibility = View.GONE

            tvName.text = if (discussion.title != null) discussion.title!! else ""

            // The same lastMessage value feeds both the date text and the time text.
            if (discussion.lastMessage != null) {
                tvDate.text = DateHelper.convertDateToString_ddMMMyyyy(discussion.lastMessage)
                tvTime.text = DateHelper.convertDateToString_HHmm(discussion.lastMessage)
            }

            // A discussion counts as open when its status behavior is anything but exactly
            // "close", and also when the status or behavior is missing. Open rows get full colors,
            // no foreground overlay, and clicks that report isOpen true.
            if (discussion.status == null || discussion.status?.behavior == null || discussion.status?.behavior != "close") {
                tvName.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorAccentBlack))
                tvDate.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorAccentBlack))
                tvTime.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorAccentGreyText))
                llMain.setBackgroundResource(R.drawable.balloon_bg_hotel_room)
                // View.foreground is only set on API 23 and above. On older devices a closed row
                // differs only by its dimmed text colors.
                if (Build.VERSION.SDK_INT >= 23) {
                    llMain.foreground = null
                }

                // Each bind sets a new listener that replaces the previous one on the recycled
                // view, so it carries this row's id and position.
                itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        onDetectClickItemDiscussion.onClickDiscussion(discussion.id.toString(), position, true)
                    }
                })
            } else {
                // A closed row uses the 50 color variants and the inactive overlay, and its clicks
                // report isOpen false.
                tvName.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorAccentBlack50))
                tvDate.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorAccentBlack50))
                tvTime.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorAccentGreyText50))
                llMain.setBackgroundResource(R.drawable.balloon_bg_hotel_room)
                if (Build.VERSION.SDK_INT >= 23) {
                    llMain.foreground = ContextCompat.getDrawable(llMain.context, R.drawable.balloon_bg_discussion_inactive)
                }

                itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        onDetectClickItemDiscussion.onClickDiscussion(discussion.id.toString(), position, false)
                    }
                })
            }
        }
    }

    interface OnDetectClickItemDiscussion {
        /**
         * id is the discussion id converted to a string, and positionAdapter is the position the
         * row was bound at.
         */
        fun onClickDiscussion(id: String, positionAdapter: Int, isOpen: Boolean)
    }

    /**
     * Replaces the row's layout params on every bind. Both sides get 16dp margins and the bottom
     * gets none. Only position 0 gets a 16dp top margin, so the gap appears once above the first
     * row.
     */
    private fun setLayoutParams(position: Int, view: View) {
        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        params.leftMargin = ConverterHelper.getPxFromDp(view.context, 16f)
        params.rightMargin = ConverterHelper.getPxFromDp(view.context, 16f)
        params.bottomMargin = ConverterHelper.getPxFromDp(view.context, 0f)
        if (position == 0)
            params.topMargin = ConverterHelper.getPxFromDp(view.context, 16f)
        else
            params.topMargin = ConverterHelper.getPxFromDp(view.context, 0f)
        view.layoutParams = params
    }

    companion object {
        private const val DISCUSSION_VIEW = 1
    }
}
