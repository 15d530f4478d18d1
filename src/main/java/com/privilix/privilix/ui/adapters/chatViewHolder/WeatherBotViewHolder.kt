/*
 * Binds a weather-bot forecast message: a caption built from the city, and a horizontal list of
 * forecast entries shown by WeatherBotMessageListAdapter. The holder acts as that adapter's
 * listener. Item long presses become row long presses, and detail clicks are passed to the message
 * listener as a request for more weather information. Search highlighting on the caption is
 * reapplied on each bind and on each change of the search text.
 */
package com.privilix.privilix.ui.adapters.chatViewHolder

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.privilix.privilix.R
import com.privilix.privilix.customView.MoreView
import com.privilix.privilix.entities.Service
import com.privilix.privilix.entities.Tariff
import com.privilix.privilix.entities.message.Message
import com.privilix.privilix.interfaces.OnItemMessageListener
import com.privilix.privilix.ui.adapters.WeatherBotMessageListAdapter
import java.util.ArrayList

class WeatherBotViewHolder(itemView: View, service: Service?, tariff: Tariff?) : ChatViewHolder(itemView, service, tariff), WeatherBotMessageListAdapter.OnBotClickListener {

    private val mvText: MoreView = itemView.findViewById(R.id.mv_text)
    private val tvDate: TextView = itemView.findViewById(R.id.tv_date)
    private val rvWeather: RecyclerView = itemView.findViewById(R.id.rv_weather)

    override fun setMessage(message: Message, needDate: Boolean, messageCount: Int, messageListener: OnItemMessageListener) {
        super.setMessage(message, needDate, messageCount, messageListener)

        tvDate.text = message.time
        // A message with no weather data hides the list.
        if (message.messageBotWeather != null) {
            rvWeather.visibility = View.VISIBLE
            var city = message.messageBotWeather.city
            if (city != null) {
                // For a city named A in region B and country C, the caption reads "Прогноз в A (B,
                // C)".
                mvText.setText("Прогноз в ${city.name} (${city.regionName}, ${city.countryName})")
            } else {
                mvText.setText("")
            }

            // A null or empty forecast list hides the RecyclerView.
            if (message.messageBotWeather.weather != null && message.messageBotWeather.weather.size > 0) {
                // The adapter also receives the city, which may be null here, and builds its own
                // row of entries from a copied list.
                val adapter = WeatherBotMessageListAdapter(
                        ArrayList(message.messageBotWeather.weather),
                        this,
                        city)
                val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                layoutManager.isSmoothScrollbarEnabled = true
                rvWeather.layoutManager = layoutManager
                rvWeather.itemAnimator = DefaultItemAnimator()
                rvWeather.adapter = adapter
                rvWeather.isVerticalScrollBarEnabled = true
            } else {
                rvWeather.visibility = View.GONE
            }
        } else {
            rvWeather.visibility = View.GONE
        }

        // Highlighting comes after the caption is set, so the search term is matched against the
        // current text.
        highlightSearchResult(mvText.textView, mvText.moreView, false)

        // The row, the caption and the list all route long presses into this holder's long-click
        // handling.
        itemView.setOnLongClickListener(this)
        mvText.setOnLongClickListener(this)
        rvWeather.setOnLongClickListener(this)
    }

    /**
     * Called when the search text changes, so the caption's highlight follows the new term.
     */
    override fun onTextChange(searchText: String) {
        super.onTextChange(searchText)
        highlightSearchResult(mvText.textView, mvText.moreView, false)
    }

    override fun onBotDetailClick(position: Int, countryName: String, regionName: String) {
        // Requires onMessageListener to be set, since the !! throws if it is null; the position
        // and place names come unchanged from the adapter.
        onMessageListener!!.onWeatherMoreInfoClick(position, countryName, regionName)
    }

    override fun onBotLongClick() {
        // A long press inside a forecast item is handled as a long press on the whole row.
        onLongClick(itemView)
    }
}
