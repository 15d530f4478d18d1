/*
 * Lists genre names as rows of text and reports the tapped genre to an optional
 * OnEventGenreListener. The list is fixed when the adapter is built, and a null list counts as
 * empty.
 */
package com.privilix.privilix.ui.adapters.kassa

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.privilix.privilix.R

class KassaEventGenreListAdapter(private val genres: ArrayList<String>?, private val onEventGenreListener: OnEventGenreListener?) :
    RecyclerView.Adapter<KassaEventGenreListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_genre, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // getItemCount returns 0 for a null list, so this line runs only when the list is
        // non-null.
        val genre = genres!![position]
        holder.setCompilations(genre)
    }

    override fun getItemCount(): Int {
        return genres?.size ?: 0
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView = itemView.findViewById(R.id.tv_name)

        fun setCompilations(genre: String?) {
            tvName.text = genre

            // The click hands over the same string that the row shows.
            itemView.setOnClickListener {
                onEventGenreListener?.run {
                    onGenreClick(genre!!)
                }
            }

        }
    }

    interface OnEventGenreListener{
        fun onGenreClick(genre: String)
    }
}
