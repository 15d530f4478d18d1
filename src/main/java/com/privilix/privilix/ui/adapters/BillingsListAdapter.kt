/*
 * Lists payment records from a Realm result set, and falls back to the EmptyRecyclerViewAdapter
 * empty state, with the given message and billing icon, when the set has no rows. Each row shows a
 * description, an amount with a ruble sign, a formatted date and a status reduced to a fixed paid
 * or unpaid label. Rows matching the active payment, or every row when none is active, are drawn
 * in full colour and the rest are dimmed. A search string highlights its first match in the amount
 * and description, and visibleItem is a cursor moved by onSearchLeft and onSearchRight. Changes
 * from Realm reach the list through the range-notify helpers, while setRequestPayments and
 * setActiveBilling redraw everything.
 */
package com.privilix.privilix.ui.adapters

import android.annotation.SuppressLint
import android.text.Spannable
import android.text.style.BackgroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.privilix.privilix.R
import com.privilix.privilix.contracts.IContract
import com.privilix.privilix.entities.request.RequestPayment
import com.privilix.privilix.helpers.CapitalizeHelper
import com.privilix.privilix.helpers.ConverterHelper
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.utils.StringFormat
import io.realm.OrderedCollectionChangeSet
import io.realm.RealmResults
import java.util.Locale

/**
 * The message is asserted non-null, so a null s throws when the adapter is built.
 */
class BillingsListAdapter(private var requestPayments: RealmResults<RequestPayment>, s: String?) : EmptyRecyclerViewAdapter(s!!, R.drawable.empty_billing_icon), IContract.IRequestPaymentTable {
    /**
     * An empty filter means no search; it is read during binding and by highlightSearchResult.
     */
    private var filter = ""
    /**
     * Cursor over search results: setSearchString sets it to -1 for an empty filter and 0
     * otherwise, the left and right methods clamp it, and each bind raises it by one while the
     * filter is empty.
     */
    private var visibleItem = 0
    /**
     * When paymentId and requestId are both 0, no billing is active and every row is full colour.
     */
    private var paymentId: Long = 0
    private var requestId: Long = 0

    interface OnBillingCallback {
        fun openRequestId(requestId: Long)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The content type is reported only when rows exist, so any other type is left to the base
        // class to build the empty-state view.
        return if (viewType == VIEW_HOLDER_CONTENT) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_billing, parent, false)
            ViewHolder(view)
        } else {
            super.onCreateViewHolder(parent, viewType)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ViewHolder -> {
                holder.setBilling(requestPayments[position], position)
            }
            is EmptyRecyclerViewAdapter.EmptyViewHolder -> {
                super.onBindViewHolder(holder, position)
            }
        }
    }

    override fun getItemCount(): Int {
        // With no rows, the count comes from the base class so its empty-state item can show;
        // otherwise there is one item per payment.
        val count = requestPayments.size
        return if (count <= 0)
            super.getItemCount()
        else
            count
    }

    /**
     * This must agree with getItemCount so that empty-state positions never reach the content
     * holder.
     */
    override fun getItemViewType(position: Int): Int {
        return if (requestPayments.size > 0) {
            VIEW_HOLDER_CONTENT
        } else {
            super.getItemViewType(position)
        }
    }

    /**
     * Swaps in a new result set and redraws every row without diffing.
     */
    fun setRequestPayments(requestPayments: RealmResults<RequestPayment>) {
        this.requestPayments = requestPayments
        notifyDataSetChanged()
    }

    /**
     * Afterwards only the row whose paymentId matches stays full colour, unless both ids are 0;
     * requestId is only checked in that both-zero test.
     */
    fun setActiveBilling(requestId: Long, paymentId: Long) {
        this.requestId = requestId
        this.paymentId = paymentId
        notifyDataSetChanged()
    }

    /**
     * Each Realm range maps to one notify call, so a range starting at 2 with length 3 marks rows
     * 2 to 4 as inserted.
     */
    fun notifyItemRangeInserted(insertions: Array<OrderedCollectionChangeSet.Range>) {
        for (range in insertions) {
            notifyItemRangeInserted(range.startIndex, range.length)
        }
    }

    fun notifyItemRangeChanged(modifications: Array<OrderedCollectionChangeSet.Range>) {
        for (range in modifications) {
            notifyItemRangeChanged(range.startIndex, range.length)
        }
    }

    /**
     * Nothing is redrawn here, so highlights follow the new filter only when rows are next bound.
     */
    fun setSearchString(searchString: String) {
        filter = searchString
        visibleItem = if (filter == "") -1 else 0
    }

    /**
     * Moves back one place but never below 0; a cursor at -1 also becomes 0.
     */
    fun onSearchLeft() {
        if (visibleItem > 0) {
            visibleItem--
        } else {
            visibleItem = 0
        }
    }

    /**
     * Moves forward but stops at the last index, so with itemCount 5 a cursor at 4 stays at 4.
     */
    fun onSearchRight() {
        if (visibleItem < itemCount - 1) {
            visibleItem++
        } else {
            visibleItem = itemCount - 1
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val tvDescription: TextView
        private val tvStatus: TextView
        private val tvDate: TextView
        private val tvAmount: TextView

        @SuppressLint("DefaultLocale")
        fun setBilling(requestPayment: RequestPayment?, position: Int) {
            // Layout params are rebuilt on each bind: 16dp side margins, and a 16dp top margin
            // only for position 0.
            setLayoutParams(position, itemView)
            tvDescription.text = requestPayment!!.description
            tvAmount.text = StringFormat.getCost(requestPayment.amount) + " ₽"
            if (requestPayment.status != null) {
                // Visibility uses the raw status, so a null or empty status hides the label even
                // though its text is then replaced by a fixed label.
                tvStatus.text = requestPayment.status!!.lowercase(Locale.getDefault())
            }
            tvStatus.visibility = if (!requestPayment.status.isNullOrEmpty()) View.VISIBLE else View.GONE
            val drawable = ContextCompat.getDrawable(tvDescription.context, R.drawable.request_billing_paid)
            // A status counts as paid when its lowercased form contains "paid" (but not "unpaid")
            // or "оплачено" (but not "не оплачено"). A null status falls to "Не оплачено".
            if (requestPayment.status != null && isPaidStatus(requestPayment.status!!)) {
                tvStatus.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
                tvStatus.compoundDrawablePadding = ConverterHelper.getPxFromDp(tvStatus.context, 4)
                tvStatus.text = "Оплачено"
            } else {
                tvStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                tvStatus.compoundDrawablePadding = ConverterHelper.getPxFromDp(tvStatus.context, 4)
                tvStatus.text = "Не оплачено"
            }
            tvDate.text = DateHelper.getDateInNormalFormat(requestPayment.date)
            // && binds tighter than ||, so this reads as (both ids 0) or (paymentId matches); with
            // requestId 0 and paymentId 7, only rows with paymentId 7 are full colour.
            if (requestId == 0L && paymentId == 0L || paymentId == requestPayment.paymentId) {
                tvDescription.setTextColor(ContextCompat.getColor(tvDescription.context, R.color.colorAccentBlack))
                tvAmount.setTextColor(ContextCompat.getColor(tvDescription.context, R.color.colorAccentBlack))
                tvDate.setTextColor(ContextCompat.getColor(tvDescription.context, R.color.colorAccentGreyText))
                // In full colour, a paid status is black, while an unpaid or null status is red.
                if (requestPayment.status != null) {
                    if (isPaidStatus(requestPayment.status!!)) {
                        tvStatus.setTextColor(ContextCompat.getColor(tvStatus.context, R.color.colorAccentBlack))
                    } else {
                        tvStatus.setTextColor(ContextCompat.getColor(tvStatus.context, R.color.colorAccentRedNotDelivered))
                    }
                } else {
                    tvStatus.setTextColor(ContextCompat.getColor(tvStatus.context, R.color.colorAccentRedNotDelivered))
                }
            } else {
                // Dimmed rows use the 50% colours for every field, whatever the status.
                tvDescription.setTextColor(ContextCompat.getColor(tvDescription.context, R.color.colorAccentBlack50))
                tvStatus.setTextColor(ContextCompat.getColor(tvDescription.context, R.color.colorAccentBlack50))
                tvAmount.setTextColor(ContextCompat.getColor(tvDescription.context, R.color.colorAccentBlack50))
                tvDate.setTextColor(ContextCompat.getColor(tvDescription.context, R.color.colorAccentGreyText50))
            }
            // Highlighting runs last because it replaces the text with a spannable copy of the
            // current text; the amount's copy includes the " ₽" suffix.
            highlightSearchResult(tvAmount)
            highlightSearchResult(tvDescription)
            if (filter.length == 0) {
                visibleItem++
            }
        }

        /**
         * Runs after the property declarations, so each view field is assigned exactly once here.
         */
        init {
            tvDescription = itemView.findViewById(R.id.tv_description)
            tvStatus = itemView.findViewById(R.id.tv_status)
            tvDate = itemView.findViewById(R.id.tv_date)
            tvAmount = itemView.findViewById(R.id.tv_amount)
        }
    }

    private fun setLayoutParams(position: Int, itemView: View) {
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.leftMargin = ConverterHelper.getPxFromDp(itemView.context,16f)
        layoutParams.rightMargin = ConverterHelper.getPxFromDp(itemView.context,16f)
        layoutParams.bottomMargin = ConverterHelper.getPxFromDp(itemView.context,0)
        layoutParams.topMargin = if (position == 0) ConverterHelper.getPxFromDp(itemView.context,16f) else ConverterHelper.getPxFromDp(itemView.context,0)
        itemView.layoutParams = layoutParams
    }

    /**
     * With the default locale, "Paid" gives true, "Unpaid" gives false, and "Не оплачено"
     * lowercases to "не оплачено" and gives false.
     */
    private fun isPaidStatus(status: String): Boolean {
        val s = status.lowercase(Locale.getDefault())
        return (s.contains("paid") && !s.contains("unpaid")) || (s.contains("оплачено") && !s.contains("не оплачено"))
    }

    // Highlights the first case-insensitive occurrence of the search filter in the view's text
    @SuppressLint("DefaultLocale")
    private fun highlightSearchResult(v: TextView) {
        val text = v.text.toString()
        // With an empty filter the uppercase test is true, since every string contains "", so
        // start becomes 0 and end 0, and a zero-length span is set.
        if ((filter.isNotEmpty() && text.lowercase(Locale.getDefault()).contains(filter.lowercase(Locale.getDefault()))) || text.uppercase(Locale.getDefault()).contains(filter.uppercase(Locale.getDefault())) || CapitalizeHelper.capitalize(text).contains(CapitalizeHelper.capitalize(filter))) {
            val searchLow = text.lowercase(Locale.getDefault())
            val searchUp = filter.lowercase(Locale.getDefault())
            // The match is found in lowercased text and its end uses the filter's length; for
            // "Оплата за май" and filter "ЗА", start is 7 and end is 9.
            val start = searchLow.indexOf(searchUp)
            val end = start + filter.length
            // When only the uppercase or capitalized test matched and the lowercase search finds
            // nothing, no span is applied.
            if (start != -1) {
                val spannable = Spannable.Factory.getInstance().newSpannable(text)
                val backgroundSpan = BackgroundColorSpan(ContextCompat.getColor(v.context, R.color.colorHighlightOperator))
                spannable.setSpan(backgroundSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                v.setText(spannable, TextView.BufferType.SPANNABLE)
            }
        }
    }

    companion object {
        /**
         * View type for payment rows, returned by getItemViewType and checked in
         * onCreateViewHolder.
         */
        private const val VIEW_HOLDER_CONTENT = 256
    }
}
