/*
 * Binds each events rubric's name into an item_rubric row and sets a new click listener on every
 * bind. setItems swaps in a new list and redraws all rows.
 */
package com.privilix.privilix.ui.adapters.benefits

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.privilix.privilix.R
import com.privilix.privilix.entities.events.EventsRubricV2

/**
 * One row per events rubric. A tap reports the rubric's id, the row and the rubric's name.
 */
class EventRubricListAdapter(
    private val onDetectClickItemEvents: OnDetectClickItemEvents,
    private var rubrics: List<EventsRubricV2>
) : RecyclerView.Adapter<EventRubricListAdapter.RubricViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RubricViewHolder =
        RubricViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_rubric, parent, false))

    override fun onBindViewHolder(holder: RubricViewHolder, position: Int) {
        // The position passed is the one at bind time, and the click reports it as it is.
        holder.setRubric(rubrics[position], position)
    }

    override fun getItemCount(): Int = rubrics.size

    /**
     * The list is held as given, not copied, and every row is redrawn.
     */
    fun setItems(rubrics: List<EventsRubricV2>) {
        this.rubrics = rubrics
        notifyDataSetChanged()
    }

    inner class RubricViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView = itemView.findViewById(R.id.tv_name)

        fun setRubric(rubric: EventsRubricV2, position: Int) {
            // A rubric without a name shows an empty row, and its tap reports "" as the title.
            tvName.text = rubric.name ?: ""
            itemView.setOnClickListener {
                onDetectClickItemEvents.onClick(rubric.id, position, rubric.name ?: "")
            }
        }
    }

    interface OnDetectClickItemEvents {
        /**
         * Despite its name, rubricDesc receives the row's position, as the row's click passes it.
         */
        fun onClick(id: String, rubricDesc: Int, title: String)
    }
}
