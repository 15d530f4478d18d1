/*
 * Shows a nullable list of places as rows, each with a formatted address, an optional website and
 * an optional phone number, and makes each of them a tap that starts another app's activity. The
 * adapter sizes and binds rows from the list. Each ViewHolder's setTariffs fills the three views
 * and sets click listeners that start intents through the adapter's context.
 */
package com.privilix.privilix.ui.adapters.benefits

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.privilix.privilix.R
import com.privilix.privilix.entities.PlaceArray

class BenefitAddressListAdapter(val context: Context, private val placeArrays: ArrayList<PlaceArray>?) : RecyclerView.Adapter<BenefitAddressListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_benefit_address, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.setTariffs(placeArrays!![position])
    }

    override fun getItemCount(): Int {
        // A null list gives zero rows, so onBindViewHolder and its non-null assertion are never
        // reached in that case.
        return placeArrays?.size ?: 0
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvAddress: TextView = itemView.findViewById(R.id.tv_address)
        private val tvPhone: TextView = itemView.findViewById(R.id.tv_phone)
        private val tvLink: TextView = itemView.findViewById(R.id.tv_link)

        /**
         * Rows are recycled, so each optional field sets its visibility in both branches. Without
         * that, a row reused for a place with no website or phone would still show the earlier
         * place's value.
         */
        fun setTariffs(address: PlaceArray) {
            tvAddress.text = address.formattedAddress
            tvAddress.setOnClickListener {
                val gmmIntentUri = Uri.parse(address.url)
                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                // Limiting the intent to this package opens the address URL only in that maps app,
                // with no app chooser.
                mapIntent.setPackage("com.google.android.apps.maps")
                context.startActivity(mapIntent)
            }
            // Both null and an empty string hide the link.
            if (address.getWebsite() != null && address.getWebsite() != "") {
                tvLink.text = address.getWebsite()
                tvLink.visibility = View.VISIBLE
                tvLink.setOnClickListener {
                    val url = address.getWebsite()
                    val uri = Uri.parse(
                            if (url.startsWith("http://") || url.startsWith("https://")) url else "http://$url")

                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    context.startActivity(intent)
                }
            } else {
                tvLink.visibility = View.GONE
            }
            if (address.getPhone() != null && address.getPhone() != "") {
                tvPhone.text = address.getPhone()
                tvPhone.visibility = View.VISIBLE
                tvPhone.setOnClickListener {
                    // ACTION_DIAL opens the dialer with the number filled in, e.g. "tel:+123", and
                    // leaves placing the call to the user.
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse("tel:" + address.getPhone())
                    context.startActivity(intent)
                }
            } else {
                tvPhone.visibility = View.GONE
            }
        }
    }
}
