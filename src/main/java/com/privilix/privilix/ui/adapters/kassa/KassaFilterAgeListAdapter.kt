/*
 * Shows one checkbox row per age option string in a RecyclerView and reports each row tap to the
 * listener with that option and its new checked state. Whether a row is checked comes from
 * kassaSelected, read at bind time. setKassaSelected swaps in a new selection list and rebinds
 * every row, so the caller owns the selection and pushes it back after handling a tap.
 */
package com.privilix.privilix.ui.adapters.kassa

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.privilix.privilix.R
import com.privilix.privilix.customView.appViews.CommonViews

class KassaFilterAgeListAdapter(
    private val kassaCompilations: ArrayList<String>?,
    private var kassaSelected: ArrayList<String>,
    private val onKassaFilterListener: OnKassaFilterListener?
) : RecyclerView.Adapter<KassaFilterAgeListAdapter.ViewHolder>() {

    interface OnKassaFilterListener {
        fun onFilterAgeClick(compilation: String, checked: Boolean)
    }

    /**
     * Keeps a reference to the caller's list instead of a copy, then redraws every row so the
     * checkmarks match the new selection.
     */
    fun setKassaSelected(kassaSelected: ArrayList<String>) {
        this.kassaSelected = kassaSelected
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = CommonViews.getAgeFilterGroupItem(parent.context)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The non-null assertion only runs when rows exist, because getItemCount reports 0 for a
        // null list and then no bind happens.
        holder.setCompilations(kassaCompilations!![position], position)
    }

    override fun getItemCount(): Int {
        return kassaCompilations?.size ?: 0
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        val checkBox: CheckBox = itemView.findViewById(R.id.checkbox)

        private val tvName: TextView = itemView.findViewById(R.id.tv_name)
        private val view: View = itemView.findViewById(R.id.view)

        @SuppressLint("RtlHardcoded")
        fun setCompilations(compilation: String?, position: Int) {
            // This is set again on every bind because holders are reused for other positions. An
            // empty selection leaves every row unchecked.
            checkBox.isChecked = kassaSelected.isNotEmpty() && kassaSelected.contains(compilation)
            // The checkbox ignores direct taps, so the row click below is the only way it toggles.
            checkBox.isClickable = false

            tvName.text = compilation

            // The listener is set again on each bind so it captures this row's current value. The
            // toggle runs before the callback, so an unchecked row reports true.
            itemView.setOnClickListener {
                checkBox.toggle()
                onKassaFilterListener?.onFilterAgeClick(compilation!!, checkBox.isChecked)

            }

            // Only the last row hides its divider; with 4 items only position 3 does. The else
            // branch restores the divider on recycled holders.
            if (position == kassaCompilations!!.size-1) {
                view.visibility = View.GONE
            } else {
                view.visibility = View.VISIBLE
            }
        }
    }
}
