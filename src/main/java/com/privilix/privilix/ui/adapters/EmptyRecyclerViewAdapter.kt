/*
 * Serves as a base adapter that always shows exactly one placeholder row with a fixed message and
 * image. Subclasses override the count, type, create and bind methods to show real rows and
 * delegate back here when they have none. The show flag, changed through setShow, does not remove
 * the row; it hides or shows it at bind time by setting its visibility.
 */
package com.privilix.privilix.ui.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.privilix.privilix.R
import com.privilix.privilix.customView.appViews.CommonViews

open class EmptyRecyclerViewAdapter(private val textEmpty: String, private val image: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var show = true

    override fun getItemCount(): Int {
        return 1
    }

    override fun getItemViewType(position: Int): Int {
        return VIEW_HOLDER_EMPTY
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return EmptyViewHolder(CommonViews.getEmptyItem(parent.context))
    }

    /**
     * The cast holds only for holders created by this class, which is why subclasses delegate only
     * their EmptyViewHolder here.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as EmptyViewHolder).setText(textEmpty, image)
    }

    fun setShow(show: Boolean) {
        this.show = show
        notifyDataSetChanged()
    }

    companion object {

        /**
         * Subclass view types must avoid this value, or their rows would be taken for the
         * placeholder.
         */
        private val VIEW_HOLDER_EMPTY = 2457
    }

    inner class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvText: TextView = itemView.findViewById(R.id.tv_text)
        private val ivContent: ImageView = itemView.findViewById(R.id.iv_image)

        fun setText(text: String, imageRes: Int) {
            tvText.text = text
            ivContent.setImageResource(imageRes)
            // GONE keeps the row in the adapter but takes it out of the layout, so setShow(false)
            // leaves an empty area instead of the message.
            itemView.visibility = if (show) View.VISIBLE else View.GONE
        }
    }
}
