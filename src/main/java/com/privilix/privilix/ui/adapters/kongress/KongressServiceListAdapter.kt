/*
 * Shows congress services as item_rubric rows and reports taps through
 * OnDetectClickItemServiceKongress. setItems replaces the whole list and redraws every row. Each
 * bind fills the name, shows or hides the icon, and binds the tap to the service now in the row.
 */
package com.privilix.privilix.ui.adapters.kongress

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.privilix.privilix.R
import com.privilix.privilix.entities.kongress.KongressServiceItem
import com.privilix.privilix.helpers.Utils

/**
 * One row per congress service, with its icon when it has one. A tap reports the service's key,
 * which picks the order form, and its name.
 */
class KongressServiceListAdapter(
    private val onDetectClickItemServiceKongress: OnDetectClickItemServiceKongress,
    private var services: List<KongressServiceItem>
) : RecyclerView.Adapter<KongressServiceListAdapter.ServiceViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ServiceViewHolder =
        ServiceViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_rubric, parent, false))

    /**
     * The position always lies within services, because getItemCount reports that list's size.
     */
    override fun onBindViewHolder(holder: ServiceViewHolder, position: Int) {
        holder.setItem(services[position])
    }

    override fun getItemCount(): Int = services.size

    /**
     * The new list is kept as given, with no diffing, so every row rebinds.
     */
    fun setItems(services: List<KongressServiceItem>) {
        this.services = services
        notifyDataSetChanged()
    }

    inner class ServiceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivIcon: ImageView = itemView.findViewById(R.id.iv_icon)
        private val tvName: TextView = itemView.findViewById(R.id.tv_name)

        /**
         * A null name shows as an empty label. The icon shows only for a non-empty url and is
         * hidden otherwise, so a reused row never keeps the previous service's icon.
         */
        fun setItem(service: KongressServiceItem) {
            tvName.text = service.name ?: ""
            val url = service.icon?.url
            if (url.isNullOrEmpty()) {
                ivIcon.visibility = View.GONE
            } else {
                ivIcon.visibility = View.VISIBLE
                Utils.loadImageWithGlide(ivIcon, url, Utils.getGlideOptions(false, false))
            }
            itemView.setOnClickListener {
                // A null key or name arrives as "", so the receiver never gets null. Two services
                // without keys both report "".
                onDetectClickItemServiceKongress.onClick(service.key ?: "", service.name ?: "")
            }
        }
    }

    interface OnDetectClickItemServiceKongress {
        fun onClick(key: String, name: String)
    }
}
