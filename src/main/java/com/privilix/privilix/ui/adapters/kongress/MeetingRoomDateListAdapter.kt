/*
 * Shows a list of dates as ddMM chips with at most one selected at a time, tracked by
 * positionClicked. Tapping an unselected chip selects it, reports its year, month and day to
 * OnMeetingDateListener and redraws all chips, while tapping the selected chip clears the
 * selection and reports onDateClear. clearPositionClicked resets the selection from outside as
 * well.
 */
package com.privilix.privilix.ui.adapters.kongress

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.privilix.privilix.R
import com.privilix.privilix.helpers.DateHelper

import java.util.ArrayList
import java.util.Calendar
import java.util.Date

class MeetingRoomDateListAdapter(
    private var list: ArrayList<Date>?,
    val onMeetingDateListener: OnMeetingDateListener?
) : RecyclerView.Adapter<MeetingRoomDateListAdapter.ViewHolder>() {

    /**
     * -1 means no date is selected; any other value is the adapter position of the highlighted
     * chip.
     */
    private var positionClicked: Int = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_meeting_room_date,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // getItemCount returns 0 for a null list, so this line is only reached when the list is
        // set.
        holder.setCompilations(list!![position], position)
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val tvDate: TextView = itemView.findViewById(R.id.tvDate)
        private val flDate: FrameLayout = itemView.findViewById(R.id.flDate)

        fun setCompilations(date: Date?, position: Int) {
            tvDate.text = DateHelper.convertDateToString_ddMM(date)

            // Both branches set the text color and the background, so a recycled chip never keeps
            // the other state's style.
            if (positionClicked != -1 && positionClicked == position) {
                tvDate.setTextColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.colorAccentWhite
                    )
                )
                flDate.setBackgroundResource(R.drawable.ballon_bg_button_clicked)
            } else {
                tvDate.setTextColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.colorAccentGreyText
                    )
                )
                flDate.setBackgroundResource(R.drawable.ballon_bg_button_nonclicked)
            }

            itemView.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View?) {
                    // The listener compares against the position captured when this row was bound.
                    if (positionClicked != position) {
                        positionClicked = position

                        val cal = Calendar.getInstance()
                        // Calendar.MONTH is zero-based, so a chip for 5 March reports month 2 and
                        // day 5.
                        cal.time = date!!

                        onMeetingDateListener?.onDateClick(cal.get(Calendar.YEAR), cal.get(
                            Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))

                        // A full rebind repaints both the previously selected chip and the new
                        // one.
                        notifyDataSetChanged()
                    } else {
                        onMeetingDateListener?.onDateClear()

                        clearPositionClicked()
                    }
                }
            })
        }
    }

    /**
     * Also runs on a second tap of the selected chip; it does not call the listener itself.
     */
    public fun clearPositionClicked() {
        positionClicked = -1
        notifyDataSetChanged()
    }

    interface OnMeetingDateListener {
        fun onDateClick(year: Int, month: Int, day: Int)
        fun onDateClear()
    }
}
