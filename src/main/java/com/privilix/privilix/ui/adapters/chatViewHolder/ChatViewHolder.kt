/*
 * Abstract base for chat list rows, binding what every message type shares before subclasses fill
 * their own views. setMessage stores the message and listener, shows or hides the day header, sets
 * the delivery mark on client messages and attaches the click and long-click handlers. Subclasses
 * override setMessage, call super first, then set their content and usually call
 * highlightSearchResult. The search text lives in the companion object and is shared by all
 * holders; setSearchText must be called before a bind or an onTextChange call for the highlight to
 * use the new text. Taps, resends and long presses are all forwarded to the OnItemMessageListener.
 */
package com.privilix.privilix.ui.adapters.chatViewHolder

import android.annotation.SuppressLint
import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.privilix.privilix.R
import com.privilix.privilix.entities.Service
import com.privilix.privilix.entities.Tariff
import com.privilix.privilix.entities.message.Message
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.interfaces.OnItemMessageListener
import com.privilix.privilix.interfaces.OnSearchListener
import java.util.Calendar
import java.util.Date

abstract class ChatViewHolder(itemView: View, private val service: Service?, private val tariff: Tariff?) : RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener, OnSearchListener {

    private var message: Message? = null
    var onMessageListener: OnItemMessageListener? = null
    /**
     * Starts as the holder itself, so getOnSearchListener lets the adapter forward search changes
     * to onTextChange.
     */
    private var onMessageSearchListener: OnSearchListener? = this
    val view: View? = itemView
    private val tvDay: TextView = itemView.findViewById(R.id.tv_day)
    private val llMessageDay: LinearLayout = itemView.findViewById(R.id.ll_message_day)
    /**
     * Nullable because not every row layout has these views, but setMessage dereferences tvState
     * for client messages, so layouts used for client messages must contain tv_state.
     */
    private val tvState: TextView? = itemView.findViewById(R.id.tv_state)
    private val ivOperatorAvatar: ImageView? = itemView.findViewById(R.id.iv_operator_avatar)

    /**
     * view is set from the non-null itemView, so the forced unwrap here does not throw.
     */
    val context: Context
        get() = view?.context!!

    open fun clearItemListener() {
        onMessageListener = null
    }

    open fun setOnItemMessageListener(onMessageListener: OnItemMessageListener?) {
        this.onMessageListener = onMessageListener
    }

    open fun getOnItemMessageListener(): OnItemMessageListener? {
        return onMessageListener
    }

    open fun getOnSearchListener(): OnSearchListener? {
        return onMessageSearchListener
    }

    @SuppressLint("CheckResult")
    open fun setMessage(message: Message, isCurrentDay: Boolean, position: Int, onItemMessageListener: OnItemMessageListener) {
        this.message = message
        // The listener is replaced on every bind, so a recycled holder reports to the listener of
        // its latest message.
        this.onMessageListener = onItemMessageListener

        // When isCurrentDay is true the day header is shown above this message; otherwise it is
        // hidden so a recycled row does not keep an old header.
        if (isCurrentDay) {
            val date: Date
            if (message.date != null) {
                // date holds epoch milliseconds as text; toLong throws NumberFormatException if it
                // is not numeric. A null date falls back to the current time, so the header shows
                // today.
                date = Date(message.date!!.toLong())
            } else {
                date = Date(System.currentTimeMillis())
            }

            val currentTime: Calendar = Calendar.getInstance()
            currentTime.timeInMillis = System.currentTimeMillis()
            val currentYear: Int = currentTime.get(Calendar.YEAR)
            // The same Calendar is reused: first to read the current year, then moved to the
            // message time to compare years. For example, a message from an earlier year gets the
            // "..., yyyy" pattern.
            currentTime.timeInMillis = date.time
            // The year is shown only for dates outside the current year
            if (currentYear == currentTime.get(Calendar.YEAR)) {
                tvDay.text = DateHelper.getDateInNormalFormat(date, "EEEE, dd MMMM")
            } else {
                tvDay.text = DateHelper.getDateInNormalFormat(date, "EEEE, dd MMMM, yyyy")
            }
            llMessageDay.visibility = View.VISIBLE
        } else {
            llMessageDay.visibility = View.GONE
        }

        // Only client messages get a state mark, and tv_state is the only view given this listener
        // besides the row.
        if("client" == message.ownerType){
            tvState!!.setOnClickListener(this)
            if(message.isNotDelivered){
                // A message that was not delivered shows red text and no icon. Tapping the mark
                // then leads to onAgainClick.
                tvState.setTextColor(ContextCompat.getColor(context, R.color.colorAccentRedNotDelivered))
                tvState.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                tvState.setText(R.string.message_state_not_delivered)
            }else{
                // The text is cleared so that only the icon shows: "created" shows the delivered
                // icon, "seen" shows the seen icon, and any other status, including null, shows
                // the send icon.
                tvState.text = ""
                when(message.statusNew){
                    "created"->{
                        tvState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.delivered, 0, 0, 0)
                    }
                    "seen"->{
                        tvState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.seen, 0, 0, 0)
                    }
                    else->{
                        tvState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.send, 0, 0, 0)
                    }
                }
            }
        }

        // Both listeners are attached on every bind, so subclasses must call super.setMessage for
        // taps to work.
        itemView.setOnClickListener(this)
        itemView.setOnLongClickListener(this)
    }

    /**
     * Taps do nothing unless message is set and isValid. The state mark (tv_state, the only view
     * given this listener besides the row) triggers a resend, and "text" and "notice" messages are
     * not opened on tap.
     */
    override fun onClick(view: View) {
        if(message?.isValid == true) {
            if(view.id == R.id.tv_state){
                onAgainClick()
            }else if ("text" != message!!.type && "notice" != message!!.type) {
                onMessageListener?.onClickMessage(message, adapterPosition)
            }
        }
    }

    private fun onAgainClick(){
        onMessageListener?.onAgainSendMessage(message)
    }

    /**
     * The long press is consumed only when a listener is set. The stored message, possibly null,
     * is passed through.
     */
    override fun onLongClick(view: View): Boolean {
        return if (onMessageListener != null) {
            onMessageListener!!.onLongClickMessage(message)
            true
        } else {
            false
        }
    }

    /**
     * The base does nothing. Subclasses override it to highlight again from the shared searchText,
     * not from the argument.
     */
    override fun onTextChange(searchText: String) {

    }

    companion object {
        /**
         * Shared by every holder, so one call to setSearchText changes what all rows highlight on
         * their next bind or onTextChange.
         */
        private var searchText: String? = null

        @JvmStatic
        fun setSearchText(searchText: String?) {
            ChatViewHolder.searchText = searchText
        }
    }

    @SuppressLint("DefaultLocale")
    fun highlightSearchResult(textView: TextView?, showMore: TextView?, isClientMessage: Boolean) {

        if (textView != null) {
            // The current text is read back as a plain String, which drops any earlier highlight
            // spans before a new one is applied.
            val text = textView.text.toString()
            if(searchText?.isNotEmpty() == true) {
                if(text.toLowerCase().contains(searchText!!.toLowerCase())) {
                    // Only the first match is highlighted. The match is case-insensitive. For
                    // example, with "Hello World" and "wor", startPos is 6 and endPos is 9.
                    val startPos = text.toLowerCase().indexOf(searchText!!.toLowerCase())

                    if (startPos != -1) {
                        val endPos = startPos + searchText!!.length
                        val spannable: Spannable = SpannableStringBuilder(text)
                        // The highlight colour depends on whether the row is a client or an
                        // operator message.
                        if (isClientMessage) {
                            spannable.setSpan(
                                    BackgroundColorSpan(ContextCompat.getColor(textView.context, R.color.colorHighlightClient)),
                                    startPos,
                                    endPos,
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        } else {
                            spannable.setSpan(
                                    BackgroundColorSpan(ContextCompat.getColor(textView.context, R.color.colorHighlightOperator)),
                                    startPos,
                                    endPos,
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }

                        textView.text = spannable

                        // The text is fully expanded so that a match past the collapsed lines is
                        // visible, and showMore, if given, switches to the read-less label to
                        // match.
                        textView.maxLines = Int.MAX_VALUE

                        if (showMore != null) {
                            showMore.setText(R.string.read_less)
                        }
                    }
                }else{
                    // With no match, or an empty or null search, the text is set back as a plain
                    // string, which removes a highlight left from an earlier search.
                    textView.text = text
                }
            }else{
                textView.text = text
            }
        }
    }
}
