/*
 * Feeds a RecyclerView with one row per KongressItem, and when the list is empty hands every
 * decision to EmptyRecyclerViewAdapter, which is built here with a fixed message and icon for the
 * empty state. getItemCount and getItemViewType pick between these two modes, and
 * onCreateViewHolder and onBindViewHolder then dispatch on the view type and holder class they
 * lead to. Each bound row shows a name, a description, a date range with location and an optional
 * remote logo loaded through Glide, and a tap on the row is passed to OnDetectClickItemKongress.
 * setItems swaps the backing list and forces every row to rebind.
 */
package com.privilix.privilix.ui.adapters.kongress

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.privilix.privilix.R
import com.privilix.privilix.entities.kongress.KongressItem
import com.privilix.privilix.helpers.ConverterHelper
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.ui.adapters.EmptyRecyclerViewAdapter

import java.util.ArrayList

class KongressListAdapter(
    val onDetectClickItemKongress: OnDetectClickItemKongress,
    private var kongressItems: ArrayList<KongressItem>
) : EmptyRecyclerViewAdapter(
    "Нет ни одного форума",
    R.drawable.icon_nonews
) {

    companion object {
        /**
         * View type given to every position while the list holds at least one item; any other type
         * comes from the base adapter.
         */
        private const val SMALL_VIEW = 256
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder

        if (viewType == SMALL_VIEW) {
            viewHolder = SmallViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_kongress,
                    parent,
                    false
                )
            )
        } else {
            // Types other than SMALL_VIEW are built by the base adapter, which supplies the
            // empty-state row.
            viewHolder = super.onCreateViewHolder(parent, viewType)
        }

        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Holders of any class other than these two are left unbound.
        if (holder is SmallViewHolder) {
            holder.setItem(kongressItems[position], position)
        } else if (holder is EmptyViewHolder) {
            super.onBindViewHolder(holder, position)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The choice is all or nothing: with 3 items, positions 0 to 2 all get SMALL_VIEW, and
        // with 0 items the base adapter decides.
        return if (kongressItems.size > 0) {
            SMALL_VIEW
        } else {
            super.getItemViewType(position)
        }
    }

    override fun getItemCount(): Int {
        var numItems = kongressItems.size

        // A list size is never negative, so this branch runs exactly when the list is empty, and
        // the count then comes from the base adapter's empty state.
        if (numItems <= 0) {
            numItems = super.getItemCount()
        }

        return numItems
    }

    inner class SmallViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivImage: ImageView = itemView.findViewById(R.id.ivLogo)

        private val tvName: TextView = itemView.findViewById(R.id.tvName)
        private val tvDate: TextView = itemView.findViewById(R.id.tvDate)
        private val tvDescription: TextView = itemView.findViewById(R.id.tvDescription)

        fun setItem(kongressItem: KongressItem, position: Int) {
            // Items failing either check are skipped, so the recycled row keeps whatever it showed
            // before.
            if (kongressItem.isValid && kongressItem.isManaged) {
                // An exception thrown anywhere in the binding stops the remaining steps and is not
                // passed on.
                try {
                    setLayoutParams(position, itemView)

                    // Visibility and bitmap are reset because the recycled view may still be
                    // hidden by an earlier failed load or may show another item's logo.
                    ivImage.visibility = View.VISIBLE
                    ivImage.setImageBitmap(null)

                    tvName.text = kongressItem.name
                    tvDescription.text = kongressItem.description
                    // Produces "<from> - <to>, <location>", with each date formatted by
                    // DateHelper.
                    tvDate.text =
                        "${DateHelper.convertStringTo_ddMMMyyyy(kongressItem.dateFrom)} - ${DateHelper.convertStringTo_ddMMMyyyy(
                            kongressItem.dateTo
                        )}, ${kongressItem.location}"

                    var requestOptions = Utils.getGlideOptions(
                        true,
                        false
                    )

                    // An item with no icon loads no image (a load left from the recycled row is
                    // cleared), and the row still gets its click listener.
                    if (kongressItem.icon == null) Glide.with(ivImage.context).clear(ivImage)
                    if (kongressItem.icon != null) Utils.loadImageWithGlide(ivImage, kongressItem.icon!!.url, requestOptions, object: RequestListener<Drawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            // The view is hidden so the row takes no space for a missing logo;
                            // returning false leaves the failure to Glide's normal handling.
                            ivImage.visibility = View.GONE

                            return false
                        }

                        override fun onResourceReady(
                            resource: Drawable?,
                            model: Any?,
                            target: Target<Drawable>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            // Returning false lets Glide put the loaded drawable on the view
                            // itself.
                            ivImage.visibility = View.VISIBLE

                            return false
                        }
                    })

                    itemView.setOnClickListener {
                        // The position is the one captured when the row was bound, and the name
                        // must be non-null at the moment of the tap.
                        onDetectClickItemKongress.onClick(kongressItem.id, position, kongressItem.name!!)
                    }
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Replaces the row's layout params with LinearLayout params of full width and wrapped height,
     * with a 16 dp top margin only at position 0 and every other margin 0 dp, each converted to
     * pixels by ConverterHelper. Because every bind resets the params, a view recycled from
     * position 0 to position 5 loses its top margin.
     */
    private fun setLayoutParams(position: Int, view: View) {
        val params: LinearLayout.LayoutParams =
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

        params.setMargins(
            ConverterHelper.getPxFromDp(
                view.context,
                0
            ),
            ConverterHelper.getPxFromDp(
                view.context,
                if (position == 0) {
                    16
                } else {
                    0
                }
            ),
            ConverterHelper.getPxFromDp(
                view.context,
                0
            ),
            ConverterHelper.getPxFromDp(
                view.context,
                0
            )
        )
        view.layoutParams = params
    }

    public fun setItems(benefits: ArrayList<KongressItem>) {
        // The given list is stored as is, so later changes the caller makes to it show up on the
        // next bind.
        kongressItems = benefits

        // Rebinds all rows, which also moves the adapter between its list mode and its empty-state
        // mode.
        notifyDataSetChanged()
    }

    /**
     * Receives the tapped item's id, its adapter position and its name.
     */
    interface OnDetectClickItemKongress {
        fun onClick(id: Int, position: Int, name: String)
    }
}
