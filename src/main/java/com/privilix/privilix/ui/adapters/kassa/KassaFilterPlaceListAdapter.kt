/*
 * Lists place category keys as checkbox rows, showing a display label for each key and reporting
 * taps with both the key and that label. Selection is matched by raw key against kassaSelected,
 * which the caller replaces through setKassaSelected to redraw every row. Each bind rebuilds the
 * label, the checked state, the click handler and the divider visibility, because holders are
 * reused.
 */
package com.privilix.privilix.ui.adapters.kassa

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.privilix.privilix.R
import com.privilix.privilix.customView.appViews.CommonViews

class KassaFilterPlaceListAdapter(
    private val kassaCompilations: ArrayList<String>?,
    private var kassaSelected: ArrayList<String>,
    private val onKassaFilterListener: OnKassaFilterListener?
) : RecyclerView.Adapter<KassaFilterPlaceListAdapter.ViewHolder>() {

    interface OnKassaFilterListener {
        fun onFilterPlaceClick(restaurantCompilation: String, genre: String, checked: Boolean)
    }

    /**
     * Takes the caller's list itself rather than a copy and triggers a full rebind so every
     * checkmark reflects it.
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
        // This assertion is only reached when rows exist, because getItemCount returns 0 for a
        // null list.
        holder.setCompilations(kassaCompilations!![position], position)
    }

    override fun getItemCount(): Int {
        return kassaCompilations?.size ?: 0
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        val checkBox: CheckBox = itemView.findViewById(R.id.checkbox)

        private val view: View = itemView.findViewById(R.id.view)

        fun setCompilations(
            restaurantCompilation: String,
            position: Int
        ) {
            // The raw key is matched here, not the label, so kassaSelected must hold keys such as
            // "Cinema".
            checkBox.isChecked = kassaSelected.contains(restaurantCompilation)
            // Direct taps on the box are disabled so only the row click below toggles it.
            checkBox.isClickable = false

            // Localized display name for the place category
            val genre = when (restaurantCompilation) {
                "Exhibition"-> "Выставка"
                "Theatre"-> "Театр"
                "ShowRoom"-> "Выставочный зал"
                "Cinema"-> "Кинотеатр"
                "Club"-> "Клуб"
                "Restaurant"-> "Ресторан"
                "Gallery"-> "Галерея"
                "Museum" -> "Музей"
                "ConcertHall" -> "Концертный зал"
                "SportBuilding" -> "Спортивный комплекс"
                "Park" -> "Парк"
                "Other" -> "Другое"

                else -> restaurantCompilation
            }

            // Keys without a mapping are shown as their raw string, so a category missing from the
            // when still gets a visible row.
            checkBox.text = genre

            // This handler is replaced on each bind so it captures this row's key and label, and
            // the toggle runs before the callback so the new state is what gets reported.
            itemView.setOnClickListener {
                checkBox.toggle()
                // The listener receives the key for matching against the selection and the label
                // for display.
                onKassaFilterListener?.onFilterPlaceClick(restaurantCompilation, genre, checkBox.isChecked)
            }

            // Only the final position, e.g. index 11 of 12 rows, loses its divider; the else
            // branch restores the divider when that holder is reused elsewhere.
            if (position == kassaCompilations!!.size-1) {
                view.visibility = View.GONE
            } else {
                view.visibility = View.VISIBLE
            }
        }
    }
}
