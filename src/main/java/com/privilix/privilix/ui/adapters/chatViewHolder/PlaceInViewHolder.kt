package com.privilix.privilix.ui.adapters.chatViewHolder

import android.view.View
import android.widget.TextView
import com.privilix.privilix.R
import com.privilix.privilix.entities.Service
import com.privilix.privilix.entities.Tariff
import com.privilix.privilix.entities.message.Message
import com.privilix.privilix.interfaces.OnItemMessageListener
import org.json.JSONObject

/**
 * An incoming place: its name and address, read from the message's JSON content
 * (IContract.IPlace keys). Tapping the row goes to the listener's onClickMessage (ChatViewHolder),
 * which opens the place on a map.
 */
class PlaceInViewHolder(itemView: View, service: Service?, tariff: Tariff?) : ChatViewHolder(itemView, service, tariff) {

    private val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
    private val tvAddress: TextView = itemView.findViewById(R.id.tv_address)
    private val tvDate: TextView = itemView.findViewById(R.id.tv_date)

    override fun setMessage(message: Message, isFirst: Boolean, position: Int, onItemMessageListener: OnItemMessageListener) {
        super.setMessage(message, isFirst, position, onItemMessageListener)
        tvDate.text = message.time
        bindPlace(message.content, tvTitle, tvAddress)
    }

    companion object {
        /** Content that is no JSON object is shown whole as the title. */
        @JvmStatic
        fun bindPlace(content: String?, tvTitle: TextView, tvAddress: TextView) {
            val place = try {
                JSONObject(content ?: "")
            } catch (e: Exception) {
                null
            }
            val address = place?.optString("formatted_address") ?: ""
            tvTitle.text = place?.optString("name")?.takeIf { it.isNotEmpty() } ?: place?.let { address } ?: content
            tvAddress.text = address
            tvAddress.visibility = if (address.isEmpty()) View.GONE else View.VISIBLE
        }
    }
}
