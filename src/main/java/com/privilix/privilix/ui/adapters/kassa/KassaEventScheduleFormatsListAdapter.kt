/*
 * Shows a list of format strings as tappable chips that the user can toggle on and off. Selection
 * state lives in a set in the adapter, keyed by the format text, so a recycled holder gets its
 * look back from that set rather than from the old view. Each tap changes the format's place in
 * the set, restyles the chip and reports the format with its new state to the optional listener.
 * Margins are chosen from the position at bind time, so the first and last chips get the wider
 * outer edges.
 */
package com.privilix.privilix.ui.adapters.kassa

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.privilix.privilix.R
import com.privilix.privilix.helpers.ConverterHelper

class KassaEventScheduleFormatsListAdapter(private val list: java.util.ArrayList<String>?, private val onEventFormatListener: OnEventFormatListener?) : RecyclerView.Adapter<KassaEventScheduleFormatsListAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_afisha_schedule_format, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Binding only happens for positions below getItemCount, which is 0 when the list is null.
        holder.setCompilations(list!![position], position)
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    /**
     * Formats are keyed by their text, so the same string appearing twice in the list shares one
     * selection: tapping either one marks both.
     */
    private val selectedFormats = HashSet<String>()

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView = itemView.findViewById(R.id.tv_name)
        private val llMain: FrameLayout = itemView.findViewById(R.id.ll_main)

        private fun applySelection(isSelected: Boolean) {
            if (isSelected) {
                tvName.setTextColor(ContextCompat.getColor(itemView.context,R.color.colorAccentWhite))
                llMain.setBackgroundResource(R.drawable.hotels_button_black_active)
            } else {
                tvName.setTextColor(ContextCompat.getColor(itemView.context,R.color.colorAccentBlack))
                llMain.setBackgroundResource(R.drawable.button_bg_active_black)
            }
        }
        fun setCompilations(compilations: String, position: Int) {
            // The check is case-sensitive and only changes the displayed label; the selection key
            // and the value sent to the listener stay the original string.
            if (compilations.contains("рус")) {
                tvName.text = "Рус. суб."
            } else {
                tvName.text = compilations
            }
            // A recycled view may still carry the previous item's styling, so it is always
            // restyled from the set.
            applySelection(selectedFormats.contains(compilations))
            itemView.setOnClickListener {
                // Selection is kept per format in the adapter: an unselected format is selected by
                // a tap (white text, active background) and reports true. A selected one is cleared
                // and reports false.
                if (!selectedFormats.contains(compilations)) {
                    selectedFormats.add(compilations)
                    applySelection(true)
                    onEventFormatListener?.onFormatClick(compilations, true)
                } else {
                    selectedFormats.remove(compilations)
                    applySelection(false)
                    onEventFormatListener?.onFormatClick(compilations, false)
                }
            }

            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)

            params.topMargin = ConverterHelper.getPxFromDp(itemView.context,0)
            params.bottomMargin = ConverterHelper.getPxFromDp(itemView.context,0)

            // With three items, position 0 gets 16dp left and 8dp right, position 1 gets 0 and 8,
            // and position 2 gets 0 and 16. With a single item, the first branch wins, so it gets
            // 16 left and 8 right.
            if (position==0)
            {
                params.leftMargin = ConverterHelper.getPxFromDp(itemView.context,16)
                params.rightMargin = ConverterHelper.getPxFromDp(itemView.context,8)
            }
            else if (position==list!!.size-1)
            {
                params.leftMargin = ConverterHelper.getPxFromDp(itemView.context,0)
                params.rightMargin = ConverterHelper.getPxFromDp(itemView.context,16)
            }
            else
            {
                params.leftMargin = ConverterHelper.getPxFromDp(itemView.context,0)
                params.rightMargin = ConverterHelper.getPxFromDp(itemView.context,8)
            }


            itemView.layoutParams = params
        }
    }

    interface OnEventFormatListener {
        /**
         * Called after the set and the styling have been updated; isSelected is the new state.
         */
        fun onFormatClick(format: String, isSelected: Boolean)
    }

}
