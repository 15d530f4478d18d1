/*
 * Lists genre option strings as checkbox rows and passes each tap to the listener with the genre
 * and its new checked state. Rows are checked when their string appears in kassaSelected. The
 * caller replaces that list through setKassaSelected, which redraws all rows, and a separator is
 * hidden under the final row.
 */
package com.privilix.privilix.ui.adapters.kassa

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.privilix.privilix.R
import com.privilix.privilix.customView.appViews.CommonViews

class KassaFilterGenreListAdapter(
    private val kassaCompilations: ArrayList<String>?,
    private var kassaSelected: ArrayList<String>,
    private val onKassaFilterListener: OnKassaFilterListener?
) : RecyclerView.Adapter<KassaFilterGenreListAdapter.ViewHolder>() {

    interface OnKassaFilterListener {
        fun onFilterGenreClick(compilation: String, checked: Boolean)
    }

    /**
     * Stores the given list as is and rebinds all rows, so later changes the caller makes to it
     * show up on the next bind.
     */
    fun setKassaSelected(kassaSelected: ArrayList<String>) {
        this.kassaSelected = kassaSelected
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = CommonViews.getGenresFilterGroupItem(parent.context)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.setCompilations(kassaCompilations!![position], position)
    }

    override fun getItemCount(): Int {
        return kassaCompilations?.size ?: 0
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        val checkBox: CheckBox = itemView.findViewById(R.id.checkbox)

        private val view: View = itemView.findViewById(R.id.view)

        fun setCompilations(compilation: String?, position: Int) {
            // Recomputed on each bind because recycled holders may carry a previous row's state;
            // an empty selection leaves the row unchecked.
            checkBox.isChecked = kassaSelected.contains(compilation)
            checkBox.isClickable = false

            // The label is the checkbox's own text, so the whole row reads as one control.
            checkBox.text = compilation

            // The box does not take taps itself, so this handler toggles it first and then reports
            // the new state.
            itemView.setOnClickListener {
                checkBox.toggle()
                onKassaFilterListener?.onFilterGenreClick(compilation!!, checkBox.isChecked)
            }

            // Hides the separator only when position is the list's last index, e.g. 2 of 3, and
            // shows it again for every other position.
            if (position == kassaCompilations!!.size-1) {
                view.visibility = View.GONE
            } else {
                view.visibility = View.VISIBLE
            }
        }
    }
}
