/*
 * Binds each rubric's name into an item_rubric row and sets a new click listener on every bind.
 * setBenefits swaps in a new list and redraws all rows.
 */
package com.privilix.privilix.ui.adapters.benefits

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.privilix.privilix.R
import com.privilix.privilix.entities.benefit.BenefitsRubricV2

/**
 * One row per benefits rubric. A tap reports the rubric's id, the row and the rubric's name.
 */
class BenefitRubricListAdapter(
    private val onDetectClickItemBenefits: OnDetectClickItemBenefits,
    private var rubrics: List<BenefitsRubricV2>
) : RecyclerView.Adapter<BenefitRubricListAdapter.RubricViewHolder>() {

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
    fun setBenefits(rubrics: List<BenefitsRubricV2>) {
        this.rubrics = rubrics
        notifyDataSetChanged()
    }

    inner class RubricViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView = itemView.findViewById(R.id.tv_name)

        fun setRubric(rubric: BenefitsRubricV2, position: Int) {
            // A rubric without a name shows an empty row, and its tap reports "" as the title.
            tvName.text = rubric.name ?: ""
            itemView.setOnClickListener {
                onDetectClickItemBenefits.onClick(rubric.id, position, rubric.name ?: "")
            }
        }
    }

    /**
     * Receives the tapped rubric's id, its row position and its name.
     */
    interface OnDetectClickItemBenefits {
        fun onClick(idRubric: String, position: Int, title: String)
    }
}
