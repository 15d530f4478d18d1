/*
 * Shows two Realm lists of requests as one scrolling list, with the not-completed requests first
 * and the completed ones after them. At most one row, the one at openedRequest, is drawn with the
 * full layout; every other row uses the small layout, and the base adapter's empty view is used
 * when both lists are empty. The full card lists results, payments and document links, and it
 * sends like/dislike marks to the API, updating the local database when a call succeeds. A search
 * string highlights the first match in the text fields, and the left/right search methods move the
 * expanded row one step. Realm change ranges are turned into adapter positions by adding the size
 * of the not-completed list where needed.
 */
package com.privilix.privilix.ui.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.style.BackgroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonObject
import com.privilix.privilix.R
import com.privilix.privilix.api.ApiClient
import com.privilix.privilix.api.PrivilixApiService
import com.privilix.privilix.entities.request.Request
import com.privilix.privilix.entities.request.RequestPayment
import com.privilix.privilix.entities.request.RequestResultRecord
import com.privilix.privilix.entities.request.RequestUrl
import com.privilix.privilix.helpers.ConverterHelper
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.helpers.FileHelper
import com.privilix.privilix.helpers.MaskCardHelper
import com.privilix.privilix.helpers.NetworkHelper
import com.privilix.privilix.interfaces.OnRequestCallback
import com.privilix.privilix.utils.DatabaseUtils
import com.privilix.privilix.utils.StringFormat

import io.realm.OrderedCollectionChangeSet
import io.realm.RealmResults

import java.io.File

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The base class is given the empty-state message and drawable that it shows when both lists hold
 * no requests.
 */
class RequestListAdapter(
    private var requestsNotCompleted: RealmResults<Request>?,
    private var requestsCompleted: RealmResults<Request>?,
    private var onRequestCallbacks: OnRequestCallback?,
    private var onRequestListener: OnRequestListener,
    context: Context
) : EmptyRecyclerViewAdapter("Нет ни одного запроса", R.drawable.invoice) {

    /**
     * Position of the single expanded row, or -1 when every row is collapsed. getItemViewType
     * compares each position with this value, and openItem and the search methods change it.
     */
    private var openedRequest = -1
    /**
     * Position last tapped in a small row. Each bind sets showAnimation only for the row whose
     * position matches this value.
     */
    var clickedRequest = -1
    /**
     * Current search text. When it is empty, highlightSearchResult does nothing.
     */
    private var filter: String = ""
    private var showAnimation: Boolean  = false
    /**
     * Set when a like or dislike tap starts. While it is true, notifyItemRangeChanged redraws only
     * the opened row instead of the reported ranges. setRequests and every small-row bind clear
     * it.
     */
    private var likeDislikeClicked = false

    /**
     * Created in init from the constructor context and used by the like and dislike calls in
     * FullViewHolder.
     */
    private var privilixApiService: PrivilixApiService? = null

    /**
     * Example: with 5 requests in total and openedRequest 2, position 2 gets REQUEST_FULL_VIEW and
     * positions 0, 1, 3 and 4 get REQUEST_SMALL_VIEW. With 0 requests, the base class picks the
     * type, which gives the empty view.
     */
    override fun getItemViewType(position: Int): Int {
        // Both lists are dereferenced with !!, so they must be set to non-null values before the
        // list is measured or bound.
        val itemsCount: Int = requestsNotCompleted!!.size + requestsCompleted!!.size

        return if (itemsCount > 0)
            if (openedRequest == position)
                REQUEST_FULL_VIEW
            else
                REQUEST_SMALL_VIEW
        else
            super.getItemViewType(position)
    }

    override fun getItemCount(): Int {
        val itemCount = requestsNotCompleted!!.size + requestsCompleted!!.size
        // When the total is zero or less, the count comes from the base class, so its empty row
        // can still be shown.
        return if (itemCount <= 0) super.getItemCount() else itemCount
    }

    /**
     * Positions below the not-completed size index that list; higher positions index the completed
     * list, shifted back by that size. Example: with 3 not-completed requests, position 4 maps to
     * completed[1].
     */
    private fun getRequestByPosition(position: Int): Request?{
        return if (position < requestsNotCompleted!!.size)
            requestsNotCompleted!![position]
        else {
            requestsCompleted!![position - requestsNotCompleted!!.size]
        }
    }

    /**
     * Any view type other than the two request types is created by the base class.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var viewHolder: RecyclerView.ViewHolder
        when (viewType) {
            REQUEST_SMALL_VIEW -> {
                val viewSmall = LayoutInflater.from(parent.context).inflate(R.layout.item_request_small, parent, false)
                viewHolder = SmallViewHolder(viewSmall)
            }
            REQUEST_FULL_VIEW -> {
                val viewFull = LayoutInflater.from(parent.context).inflate(R.layout.item_request_full, parent, false)
                viewHolder = FullViewHolder(viewFull)
            }
            else -> {
                viewHolder = super.onCreateViewHolder(parent, viewType)
            }
        }
        return viewHolder
    }

    /**
     * Chooses the binding by holder class rather than by position, so an empty-view holder is
     * always passed to the base class.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when {
            holder is SmallViewHolder -> {
                holder.setItems(getRequestByPosition(position), position)
            }
            holder is FullViewHolder -> {
                holder.setItems(getRequestByPosition(position), position)
            }
            holder is EmptyRecyclerViewAdapter.EmptyViewHolder -> {
                super.onBindViewHolder(holder, position)
            }
        }
    }

    /**
     * Replaces both lists, clears likeDislikeClicked so later change sets go back to ranged
     * notifications, and then redraws everything.
     */
    fun setRequests(requestsNotCompleted: RealmResults<Request>?, requestsCompleted: RealmResults<Request>?) {
        this.requestsNotCompleted = requestsNotCompleted
        this.requestsCompleted = requestsCompleted
        likeDislikeClicked = false
        notifyDataSetChanged()
    }

    /**
     * This does not refresh the list itself; the new filter takes effect at the next bind.
     */
    fun setSearchString(searchString: String) {
        this.filter = searchString
        // A non-empty search expands position 0, so search navigation starts at the first row.
        // Clearing the search collapses every row.
        openedRequest = if (searchString == "") -1 else 0
    }

    /**
     * Turns Realm insertion ranges into adapter notifications. When withNotCompletedOffset is
     * true, each start index is shifted by the size of the not-completed list, which is where
     * completed rows begin. Example: with 3 not-completed rows, an insertion at index 1 becomes
     * position 4. Any exception is printed and ignored.
     */
    fun notifyItemRangeInserted(insertions: Array<OrderedCollectionChangeSet.Range>, withNotCompletedOffset: Boolean) {
        try {
            val offset = getOffset(withNotCompletedOffset)

            for (range in insertions) {
                val pos = range.startIndex + offset
                notifyItemRangeInserted(pos, if (range.length + pos > itemCount) range.length - itemCount else range.length)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Uses the same offset rules as the insertion overload, but does not catch exceptions.
     */
    fun notifyItemRangeChanged(modifications: Array<OrderedCollectionChangeSet.Range>, withNotCompletedOffset: Boolean) {
        val offset = getOffset(withNotCompletedOffset)
        for (range in modifications) {
            val pos = range.startIndex + offset

            val length = if ((range.length + pos) > itemCount) (range.length - itemCount) else range.length
            // While a like or dislike is pending, each modified range redraws only the currently
            // opened row.
            if (!likeDislikeClicked)
                notifyItemRangeChanged(pos, length)
            else
                notifyItemChanged(openedRequest)
        }
    }

    /**
     * Returns 0 when no shift is requested or when the not-completed list is null.
     */
    private fun getOffset(withNotCompleted: Boolean): Int {
        var offset = 0
        if (withNotCompleted && requestsNotCompleted != null) {
            offset = requestsNotCompleted!!.size
        }
        return offset
    }

    /**
     * Compact row showing type icon, type, status, id, text and a date range. Tapping it expands
     * the row.
     */
    inner class SmallViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Id shown in the label. It is updated only when the bound request is still valid.
         */
        private var requestId: Long = 0
        private var tvRequestType: TextView? = null
        private var tvRequestStatus: TextView? = null
        private var tvRequestId: TextView? = null
        private var tvCreatedAt: TextView? = null
        private var tvCompletedAt: TextView? = null
        private var ivRequestType: ImageView? = null
        private var tvText: TextView? = null

        init {
            tvRequestType = itemView.findViewById(R.id.tv_request_type)
            tvRequestStatus = itemView.findViewById(R.id.tv_request_status)
            tvRequestId = itemView.findViewById(R.id.tv_request_id)
            tvCreatedAt = itemView.findViewById(R.id.tv_created_at)
            tvCompletedAt = itemView.findViewById(R.id.tv_completed)
            ivRequestType = itemView.findViewById(R.id.iv_request_type_icon)
            tvText = itemView.findViewById(R.id.tv_text)
        }

        @SuppressLint("DefaultLocale")
        fun setItems(request: Request?, position: Int) {

            // Margins are set on every bind because the top margin depends on the position of the
            // recycled view.
            setLayoutParams(position, itemView)

            setRequestTypeIcon(request, ivRequestType)

            // Only the row whose position equals clickedRequest gets showAnimation set to true.
            showAnimation = clickedRequest == position
            // Binding a small row clears the pending like/dislike flag, so later modification
            // ranges are redrawn normally.
            likeDislikeClicked = false

            if (request!!.isValid) {
                requestId = request.requestId
            }

            tvRequestId!!.text = " #$requestId"
            tvRequestType!!.text = if (request.typeField != null) request.typeField else ""
            // The status is lowercased with the default locale, which is why DefaultLocale is
            // suppressed on this method.
            tvRequestStatus!!.text = if (request.request_status != null) request.request_status.toLowerCase() else ""
            tvText!!.setText(request.text)

            // The dates are shown as "created - completed"; if there is no completion date, the
            // execution date is used. Without a creation date, both date fields are blank.
            val createdAt = DateHelper.getDateInNormalFormat(request.createdAt)
            val completeDate = DateHelper.getDateInNormalFormat(request.completeDate)
            val executionDate = DateHelper.getDateInNormalFormat(request.executionDate)

            if (createdAt != null && createdAt.isNotEmpty()) {
                tvCreatedAt!!.text = createdAt
                if (completeDate != null && completeDate.isNotEmpty())
                    tvCompletedAt!!.text = " - $completeDate"
                else if (executionDate != null && executionDate.isNotEmpty())
                    tvCompletedAt!!.text = " - $executionDate"
                else
                    tvCompletedAt!!.text = ""
            } else {
                tvCreatedAt!!.text = ""
                tvCompletedAt!!.text = ""
            }

            // The normal colours are set again on every bind because holders are reused. Without
            // this, a faded completed row would leave its 50-variant colours on a not-completed
            // request.
            tvText!!.setTextColor(ContextCompat.getColor(tvText!!.context, R.color.colorAccentBlack))
            tvRequestStatus!!.setTextColor(ContextCompat.getColor(tvText!!.context, R.color.colorAccentBlack))

            tvCreatedAt!!.setTextColor(ContextCompat.getColor(tvText!!.context, R.color.colorAccentGreyText))
            tvCompletedAt!!.setTextColor(ContextCompat.getColor(tvText!!.context, R.color.colorAccentGreyText))


            // Any request with a non-null completeDate is dimmed, whether or not its formatted
            // date is empty.
            if (request.completeDate != null) {
                tvRequestStatus!!.setTextColor(ContextCompat.getColor(tvText!!.context, R.color.colorAccentBlack50))
                tvText!!.setTextColor(ContextCompat.getColor(tvText!!.context, R.color.colorAccentBlack50))

                tvCreatedAt!!.setTextColor(ContextCompat.getColor(tvText!!.context, R.color.colorAccentGreyText50))
                tvCompletedAt!!.setTextColor(ContextCompat.getColor(tvText!!.context, R.color.colorAccentGreyText50))
            }

            // A tap records the position and expands this row through openItem, which redraws the
            // whole list.
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    showAnimation = true
                    clickedRequest = position
                    openItem(position)
                }
            })

            // Highlighting runs after the text is set because it reads the view's current text.
            highlightSearchResult(tvText!!)
            highlightSearchResult(tvRequestType!!)
        }
    }

    /**
     * Expanded card. Besides the small-row fields, it shows result records, payments, document
     * links and like/dislike buttons that talk to the API.
     */
    inner class FullViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Id used by the like/dislike calls and passed to the file callbacks. It is updated only
         * when the bound request is valid.
         */
        var requestId: Long = 0
        private var tvRequestType: TextView? = null
        private var tvRequestStatus: TextView? = null
        private var tvRequestId: TextView? = null
        private var ivRequestType: ImageView? = null
        private var tvText: TextView? = null
        private var llRequestResult: LinearLayout? = null
        var llRequestUrl: LinearLayout? = null
        private var llRequestAction: LinearLayout? = null
        var ibtnLike: ImageView? = null
        var ibtnDislike: ImageView? = null

        init {
            tvRequestType = itemView.findViewById(R.id.tv_request_type)
            tvRequestStatus = itemView.findViewById(R.id.tv_request_status)
            tvRequestId = itemView.findViewById(R.id.tv_request_id)
            ivRequestType = itemView.findViewById(R.id.iv_request_type_icon)
            tvText = itemView.findViewById(R.id.tv_text)
            llRequestResult = itemView.findViewById(R.id.ll_request_results)
            llRequestUrl = itemView.findViewById(R.id.ll_request_url)
            llRequestAction = itemView.findViewById(R.id.ll_request_action)
            ibtnLike = itemView.findViewById(R.id.ibtn_like)
            ibtnDislike = itemView.findViewById(R.id.ibtn_unlike)
        }

        @SuppressLint("DefaultLocale")
        fun setItems(request: Request?, position: Int) {

            setLayoutParams(position, itemView)

            setRequestTypeIcon(request, ivRequestType)

            showAnimation = clickedRequest == position

            if (request!!.isValid) {
                requestId = request.requestId
            }

            tvRequestId!!.text = " #$requestId"
            tvRequestType!!.text = if (request.typeField != null) request.typeField else ""
            tvRequestStatus!!.text = if (request.request_status != null) request.request_status.toLowerCase() else ""
            tvText!!.setText(request.text)

            // The container is emptied before inflating, so a rebind does not add duplicate rows.
            // Each record has its U+2028 line separators removed and is then masked with the
            // card_mask string array. A null record still adds a blank row.
            if (request.requestResultRecords != null && request.requestResultRecords.size > 0) {
                llRequestResult!!.removeAllViews()
                for (i in 0 until request.requestResultRecords.size) {
                    val record: RequestResultRecord? = request.requestResultRecords[i]
                    val view = LayoutInflater.from(llRequestResult!!.context).inflate(R.layout.item_request_result, null, false)
                    val tvResult = view.findViewById<TextView>(R.id.tv_request_result)
                    val tvUpdatedAt = view.findViewById<TextView>(R.id.tv_request_result_date)

                    if (record != null) {
                        val maskCards: Array<String> = tvResult.resources.getStringArray(R.array.card_mask)
                        tvResult.text = MaskCardHelper.transformByMasks(record.result.replace("\u2028", ""), maskCards)
                        tvUpdatedAt.text = DateHelper.convertDateToFlightResultFormat(record.updatedAt)
                    }
                    // Each result row gets its own search highlight, not just the main text.
                    highlightSearchResult(tvResult)
                    llRequestResult!!.addView(view)
                }
                llRequestResult!!.visibility = View.VISIBLE
            } else {
                llRequestResult!!.visibility = View.GONE
            }

            // Payment rows are rebuilt on every bind. Each shows the amount followed by the ruble
            // sign, and tapping the amount passes the paymentId to onRequestCallbacks.
            if (request.requestPayments != null && request.requestPayments.size > 0) {
                llRequestAction!!.removeAllViews()
                for (i in 0 until request.requestPayments.size) {
                    val payment: RequestPayment? = request.requestPayments[i]
                    val view = LayoutInflater.from(llRequestAction!!.context).inflate(R.layout.item_request_action, null, false)
                    val tvDebited = view.findViewById<TextView>(R.id.tv_debited)
                    val tvStatus = view.findViewById<TextView>(R.id.tv_status)
                    val tvDate = view.findViewById<TextView>(R.id.tv_billing_date)

                    if (payment != null) {
                        tvDebited.text = StringFormat.getCost(payment.amount) + " " + "\u20BD"
                        tvDebited.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                onRequestCallbacks!!.openBillingId(payment.paymentId)
                            }
                        })
                        val status = payment.status
                        if (status != null) {
                            tvStatus.text = status.toLowerCase()
                        }
                        // Visibility is decided here from the raw status. The fixed labels set
                        // below do not change it, so a null or empty status stays hidden.
                        tvStatus.visibility = if (status != null && status.isNotEmpty()) View.VISIBLE else View.GONE
                        tvDate.text = DateHelper.getDateInNormalFormat(payment.date)

                        // This icon is shown only in the paid branch; the other branch clears the
                        // compound drawables.
                        val draw: Drawable? = ContextCompat.getDrawable(tvDate.context, R.drawable.request_billing_paid)

                        // The status text is matched case-insensitively on "paid" (not "unpaid") or
                        // "оплачено" (not "не оплачено") and then replaced by a fixed label in either branch.
                        val s = status?.toLowerCase()
                        // Example: "Paid" gives true, "Unpaid" gives false because it also
                        // contains "unpaid", and a null status gives false.
                        val payStatus = s != null && ((s.contains("paid") && !s.contains("unpaid")) || (s.contains("оплачено") && !s.contains("не оплачено")))
                        if (payStatus) {
                            tvStatus.setCompoundDrawablesWithIntrinsicBounds(draw, null, null, null)
                            tvStatus.compoundDrawablePadding = ConverterHelper.getPxFromDp(tvStatus.context, 4)
                            tvStatus.setTextColor(ContextCompat.getColor(tvStatus.context, R.color.colorAccentBlack))
                            tvStatus.text = "Оплачено"
                        } else {
                            tvStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                            tvStatus.compoundDrawablePadding = ConverterHelper.getPxFromDp(tvStatus.context, 4)
                            tvStatus.setTextColor(ContextCompat.getColor(tvStatus.context, R.color.colorAccentRedNotDelivered))
                            tvStatus.text = "Не оплачено"
                        }
                    }

                    llRequestAction!!.addView(view)
                }
                llRequestAction!!.visibility = View.VISIBLE
            } else {
                llRequestAction!!.visibility = View.GONE
            }

            // Mark 0 means no mark, 1 means liked and 2 means disliked. The currently selected
            // button is made unclickable, so the same mark cannot be sent again.
            if (request.mark == 0) {
                ibtnLike!!.isSelected = false
                ibtnDislike!!.isSelected = false
                ibtnLike!!.isClickable = true
                ibtnDislike!!.isClickable = true

                ibtnLike!!.setImageResource(R.drawable.like)
                ibtnLike!!.setBackgroundResource(R.drawable.balloon_bg_request_like)
                ibtnDislike!!.setImageResource(R.drawable.dislike)
                ibtnDislike!!.setBackgroundResource(R.drawable.balloon_bg_request_like)
            } else if (request.mark == 1) {
                ibtnLike!!.isSelected = true
                ibtnDislike!!.isSelected = false
                ibtnLike!!.isClickable = false
                ibtnDislike!!.isClickable = true

                ibtnLike!!.setImageResource(R.drawable.like_selected)
                ibtnLike!!.setBackgroundResource(R.drawable.balloon_bg_request_like_selected)
                ibtnDislike!!.setImageResource(R.drawable.dislike)
                ibtnDislike!!.setBackgroundResource(R.drawable.balloon_bg_request_like)
            } else if (request.mark == 2) {
                ibtnLike!!.isSelected = false
                ibtnDislike!!.isSelected = true
                ibtnLike!!.isClickable = true
                ibtnDislike!!.isClickable = false

                ibtnLike!!.setImageResource(R.drawable.like)
                ibtnLike!!.setBackgroundResource(R.drawable.balloon_bg_request_like)
                ibtnDislike!!.setImageResource(R.drawable.dislike_selected)
                ibtnDislike!!.setBackgroundResource(R.drawable.balloon_bg_request_dislike_selected)
            }
            // A tap updates the buttons at once and then sends the mark through the API.
            ibtnLike!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    setLikeAnimation()
                }
            })
            ibtnDislike!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    setDislikeAnimation()
                }
            })
            // This is set again after the listeners because setOnClickListener makes a view
            // clickable, which would undo the mark-based flags set above.
            ibtnLike!!.isClickable = request.mark != 1
            ibtnDislike!!.isClickable = request.mark != 2

            // Each link row shows a fixed label and the update date. Unlike result rows, null
            // entries add no row at all.
            if (request.requestUrls != null && request.requestUrls.size > 0) {
                llRequestUrl!!.removeAllViews()
                for (i in 0 until request.requestUrls.size) {
                    val requestUrl: RequestUrl? = request.requestUrls[i]

                    if (requestUrl != null) {
                        val url = requestUrl.url
                        val view = LayoutInflater.from(llRequestUrl!!.context).inflate(R.layout.item_request_url, null, false)
                        val tvUrl = view.findViewById<TextView>(R.id.tv_request_url)
                        val tvUrlDate = view.findViewById<TextView>(R.id.tv_request_url_date)

                        tvUrl.setText(R.string.your_document)
                        tvUrlDate.text = DateHelper.convertDateToFlightResultFormat(requestUrl.updated_at)

                        view.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View) {
                                // The MIME type comes from the extension in the URL. If that gives
                                // nothing and the file name has a dot, the value is taken from
                                // FileHelper.getFileFormat with its first character dropped, and
                                // only when that leaves at least one character.
                                val fileName = FileHelper.getFileNameFromUrlWithFormat(url)
                                val fileExtension = MimeTypeMap.getFileExtensionFromUrl(url)
                                var mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension)

                                if (mimeType == null) {
                                    if (fileName.contains(".")) {
                                        val fileFormat = FileHelper.getFileFormat(fileName)
                                        if (fileFormat.length > 1)
                                            mimeType = fileFormat.substring(1)
                                    }
                                }

                                // Images and PDFs are looked for under the app's internal files
                                // directory, other types under its external files directory, each
                                // in a "request" subfolder.
                                val file = File(llRequestUrl!!.context.filesDir.toString() + "/request", fileName)
                                val fileDownloaded = File(llRequestUrl!!.context.getExternalFilesDir(null).toString() + "/request", fileName)

                                // For an image or PDF, a cached copy is opened (type 0); if there
                                // is none, the dialog is shown when offline, otherwise the file is
                                // downloaded. Other types open their downloaded copy (type 1) or
                                // show the dialog with the URL. With no MIME type, the URL goes to
                                // the browser.
                                mimeType?.let {
                                    if (it.contains("image") || fileExtension == "pdf") {
                                        if (file.exists()) {
                                            onRequestListener.onOpenFile(0, file, requestId)
                                        } else if (!NetworkHelper.isNetworkAvailable(llRequestUrl!!.context)){
                                            onRequestListener.onShowDialog()
                                        } else {
                                            onRequestListener.onDownloadFile(0, url, requestId)
                                        }
                                    } else {
                                        // Other file types are opened from the downloads folder or offered for download
                                        if (fileDownloaded.exists()) {
                                            onRequestListener.onOpenFile(1, fileDownloaded, requestId)
                                        } else {
                                            onRequestListener.onShowDialog(1, url, requestId)
                                        }
                                    }
                                }?: run {
                                    onRequestListener.onOpenBrowser(url)
                                }
                            }
                        })

                        llRequestUrl!!.addView(view)
                    }
                }
                llRequestUrl!!.visibility = View.VISIBLE
            } else {
                llRequestUrl!!.visibility = View.GONE
            }
            // Tapping the expanded card collapses every row.
            val onClickOpen = object : View.OnClickListener {
                override fun onClick(view: View) {
                    openItem(-1)
                }
            }
            itemView.setOnClickListener(onClickOpen)

            highlightSearchResult(tvText!!)
            highlightSearchResult(tvRequestType!!)
        }

        /**
         * Rebinding the row redraws the buttons from the stored request.mark, which undoes the
         * immediate visual change made by the tap.
         */
        private fun restoreMark() {
            if (adapterPosition != RecyclerView.NO_POSITION) notifyItemChanged(adapterPosition)
        }

        /**
         * Shows the like state at once and sets likeDislikeClicked, so Realm change ranges redraw
         * only the opened row. On 200, the local request is updated and like is disabled; on 404,
         * 403 or a network failure, the row is rebound to its stored mark.
         */
        fun setLikeAnimation() {
            likeDislikeClicked = true
            ibtnLike!!.isSelected = true
            ibtnLike!!.setImageResource(R.drawable.like_selected)
            ibtnLike!!.setBackgroundResource(R.drawable.balloon_bg_request_like_selected)
            ibtnDislike!!.isSelected = false
            ibtnDislike!!.setImageResource(R.drawable.dislike)
            ibtnDislike!!.setBackgroundResource(R.drawable.balloon_bg_request_like)

            privilixApiService!!.like(requestId).enqueue(object : Callback<JsonObject?> {
                override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {

                    when (response.code()) {
                        200 -> {
                            ibtnLike!!.isSelected = true
                            ibtnLike!!.setImageResource(R.drawable.like_selected)
                            ibtnLike!!.setBackgroundResource(R.drawable.balloon_bg_request_like_selected)
                            ibtnDislike!!.isSelected = false
                            ibtnDislike!!.setImageResource(R.drawable.dislike)
                            ibtnDislike!!.setBackgroundResource(R.drawable.balloon_bg_request_like)

                            // If the request is not in the database, the local mark is not updated
                            // and button clickability is left as it was.
                            val requestDB = DatabaseUtils.getRequestByID(requestId)

                            requestDB?.let {
                                DatabaseUtils.updateRequestByIDAfterLike(it)
                                ibtnLike!!.isClickable = false
                                ibtnDislike!!.isClickable = true
                            }
                        }
                        404 -> { ibtnLike!!.isClickable = true; restoreMark() }
                        403 -> { ibtnLike!!.isClickable = true; restoreMark() }
                    }
                }

                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    t.printStackTrace()
                    ibtnLike!!.isClickable = true
                    restoreMark()
                }
            })
        }

        /**
         * Mirrors setLikeAnimation for the dislike mark, with the same handling of responses and
         * failures.
         */
        fun setDislikeAnimation() {
            likeDislikeClicked = true
            ibtnLike!!.isSelected = false
            ibtnLike!!.setImageResource(R.drawable.like)
            ibtnLike!!.setBackgroundResource(R.drawable.balloon_bg_request_like)
            ibtnDislike!!.isSelected = true
            ibtnDislike!!.setImageResource(R.drawable.dislike_selected)
            ibtnDislike!!.setBackgroundResource(R.drawable.balloon_bg_request_dislike_selected)

            privilixApiService!!.dislike(requestId).enqueue(object : Callback<JsonObject?> {
                override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                    when (response.code()) {
                        200 -> {
                            ibtnLike!!.isSelected = false
                            ibtnLike!!.setImageResource(R.drawable.like)
                            ibtnLike!!.setBackgroundResource(R.drawable.balloon_bg_request_like)
                            ibtnDislike!!.isSelected = true
                            ibtnDislike!!.setImageResource(R.drawable.dislike_selected)
                            ibtnDislike!!.setBackgroundResource(R.drawable.balloon_bg_request_dislike_selected)

                            val requestDB = DatabaseUtils.getRequestByID(requestId)

                            requestDB?.let {
                                DatabaseUtils.updateRequestByIDAfterDislike(it)
                                ibtnDislike!!.isClickable = false
                                ibtnLike!!.isClickable = true
                            }
                        }
                        404 -> { ibtnDislike!!.isClickable = true; restoreMark() }
                        403 -> { ibtnDislike!!.isClickable = true; restoreMark() }
                    }
                }

                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    t.printStackTrace()
                    ibtnDislike!!.isClickable = true
                    restoreMark()
                }
            })
        }
    }

    /**
     * Moves the expanded row back one position, stopping at 0. Example: -1 or 0 both become 0.
     */
    fun onSearchLeft() {
        if (openedRequest > 0) {
            openedRequest--
        } else {
            openedRequest = 0
        }
        openItem(openedRequest)
    }

    /**
     * Moves the expanded row forward, stopping at the last row. Example: with 5 rows,
     * openedRequest 4 stays 4.
     */
    fun onSearchRight() {
        if (openedRequest < itemCount - 1) {
            openedRequest++
        } else {
            openedRequest = itemCount - 1
        }
        openItem(openedRequest)
    }

    /**
     * A full refresh is needed because both the previously and newly expanded rows change view
     * type.
     */
    fun openItem(position: Int) {
        openedRequest = position
        notifyDataSetChanged()
    }

    /**
     * Maps typeKey to a category icon. A null, empty or unknown key hides the icon.
     */
    private fun setRequestTypeIcon(request: Request?, imageView: ImageView?){
        if (request?.typeKey != null && request.typeKey.isNotEmpty()) {
            imageView?.visibility = View.VISIBLE
            when (request.typeKey) {
                "privilege", "driving", "transfers" -> imageView?.setImageResource(R.drawable.market_transfer)
                "dining", "restaurants" -> imageView?.setImageResource(R.drawable.market_rest)
                "hotels" -> imageView?.setImageResource(R.drawable.market_hotel)
                "tickets", "flights" -> imageView?.setImageResource(R.drawable.market_plane)
                "rail_tickets" -> imageView?.setImageResource(R.drawable.market_train)
                else -> imageView?.visibility = View.GONE
            }
        } else {
            imageView?.visibility = View.GONE
        }
    }

    // Highlights the first case-insensitive match of the search filter
    @SuppressLint("DefaultLocale")
    private fun highlightSearchResult(view: TextView) {
        // The match position is found in the lowercased text but the span is applied to the
        // original text, so the two must have the same length. The span length is the filter's
        // length.
        val text = view.text.toString()

        if (filter.isNotEmpty()) {
            if (text.toLowerCase().contains(filter.toLowerCase())) {
                val start = text.toLowerCase().indexOf(filter.toLowerCase())
                if (start != -1) {
                    val end: Int = start + filter.length
                    val spannableText = Spannable.Factory.getInstance().newSpannable(text)
                    spannableText.setSpan(
                        BackgroundColorSpan(ContextCompat.getColor(view.context, R.color.colorHighlightOperator)),
                        start,
                        end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    view.setText(spannableText, TextView.BufferType.SPANNABLE)
                }
            }
        }
    }

    /**
     * Replaces the layout params from inflation with 16dp side margins and no bottom margin. Only
     * position 0 gets a 16dp top margin.
     */
    private fun setLayoutParams(position: Int, view: View) {
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        lp.leftMargin = ConverterHelper.getPxFromDp(view.context, 16f)
        lp.rightMargin = ConverterHelper.getPxFromDp(view.context, 16f)
        lp.bottomMargin = ConverterHelper.getPxFromDp(view.context, 0)
        if (position == 0) {
            lp.topMargin = ConverterHelper.getPxFromDp(view.context, 16f)
        } else {
            lp.topMargin = ConverterHelper.getPxFromDp(view.context, 0)
        }
        view.layoutParams = lp
    }


    /**
     * In the calls above, type 0 refers to files in the internal request folder and type 1 to
     * files in the external one.
     */
    interface OnRequestListener {
        fun onOpenBrowser(url: String)
        fun onOpenFile(type: Int, file: File, requestId: Long)
        fun onDownloadFile(type: Int, url: String, requestId: Long)
        fun onShowDialog()
        fun onShowDialog(type: Int, url: String, requestId: Long)
    }

    /**
     * View-type values compared in getItemViewType and onCreateViewHolder.
     */
    companion object {
        const val MODE_PRIVATE = 0
        const val MODE_PUBLIC = 1

        private const val REQUEST_SMALL_VIEW = 0
        private const val REQUEST_FULL_VIEW = 1
    }

    /**
     * The API service is created once from the constructor context, which is not kept as a field.
     */
    init {
        privilixApiService = ApiClient().getPrivilixApiService(context)
    }
}
