/*
 * Shows congress programs as item_rubric rows and reports taps through
 * OnDetectClickItemEventKongress. The adapter keeps whatever list it was built with or last given.
 * Each bind fills the name, shows or hides the icon, and points the row's tap at the program the
 * row now shows.
 */
package com.privilix.privilix.ui.adapters.kongress

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.privilix.privilix.R
import com.privilix.privilix.entities.kongress.KongressProgramItem
import com.privilix.privilix.helpers.Utils

/**
 * One row per congress program, with its icon when it has one. A tap reports the program's id and
 * its name, which the events screen opens as the program's title.
 */
class KongressEventListAdapter(
    private val onDetectClickItemEventKongress: OnDetectClickItemEventKongress,
    private var programs: List<KongressProgramItem>
) : RecyclerView.Adapter<KongressEventListAdapter.ProgramViewHolder>() {

    /**
     * Every row uses the same item_rubric layout. It is inflated with attachToRoot false, so the
     * parent only supplies layout params and RecyclerView attaches the view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProgramViewHolder =
        ProgramViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_rubric, parent, false))

    override fun onBindViewHolder(holder: ProgramViewHolder, position: Int) {
        holder.setItem(programs[position])
    }

    override fun getItemCount(): Int = programs.size

    /**
     * The list is kept as given and every row is redrawn, so individual rows get no insert or
     * remove animation.
     */
    fun setItems(programs: List<KongressProgramItem>) {
        this.programs = programs
        notifyDataSetChanged()
    }

    inner class ProgramViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivIcon: ImageView = itemView.findViewById(R.id.iv_icon)
        private val tvName: TextView = itemView.findViewById(R.id.tv_name)

        /**
         * Both visibilities are set because holders are reused: a row that hid the icon for one
         * program must show it again for the next one.
         */
        fun setItem(program: KongressProgramItem) {
            tvName.text = program.name ?: ""
            val url = program.icon?.url
            if (url.isNullOrEmpty()) {
                ivIcon.visibility = View.GONE
            } else {
                ivIcon.visibility = View.VISIBLE
                Utils.loadImageWithGlide(ivIcon, url, Utils.getGlideOptions(false, false))
            }
            // The listener is set again on every bind, so a recycled row reports the program it
            // shows now and not the one it showed before.
            itemView.setOnClickListener {
                onDetectClickItemEventKongress.onClick(program.id, program.name)
            }
        }
    }

    interface OnDetectClickItemEventKongress {
        /**
         * The first argument receives the program's id and the second its name, as setItem passes
         * them.
         */
        fun onClick(position: Int?, tokenKey: String?)
    }
}
