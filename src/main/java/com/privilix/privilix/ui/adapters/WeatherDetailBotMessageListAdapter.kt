/*
 * Shows each weather forecast item of a bot message as a fixed-width card in a RecyclerView.
 * onBindViewHolder hands the item and its position to ViewHolder.setWeathers. That method builds
 * the text with a bold title, loads the icon through Utils, sizes the card and picks a balloon
 * background by where the position falls in the list. Long presses on the card or its text go to
 * the OnBotClickListener given to the constructor.
 */
package com.privilix.privilix.ui.adapters

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.privilix.privilix.R
import com.privilix.privilix.customView.MoreViewBold
import com.privilix.privilix.entities.message.bot.MessageBotWeatherDetailItem
import com.privilix.privilix.helpers.ConverterHelper
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.helpers.Utils

class WeatherDetailBotMessageListAdapter(private val weathers: List<MessageBotWeatherDetailItem>?, val onItemClickListener: OnBotClickListener) : RecyclerView.Adapter<WeatherDetailBotMessageListAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_weather_detail, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The !! holds because getItemCount reports zero for a null list, so RecyclerView never
        // binds a row in that case.
        holder.setWeathers(weathers!![position], position)
    }

    override fun getItemCount(): Int {
        return weathers?.size ?: 0
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvInfo: MoreViewBold = itemView.findViewById(R.id.mv_text)
        private val ivIcon: ImageView = itemView.findViewById(R.id.iv_icon)

        fun setWeathers(messageBotWeatherItem: MessageBotWeatherDetailItem, position: Int) {
            // Holders are reused, so the previous row's icon is cleared before the new one loads.
            ivIcon.setImageBitmap(null)
            val date = DateHelper.convertDateToWeatherDate(messageBotWeatherItem.date.local)
            val temperature = messageBotWeatherItem.temperature.air.c
            val wind = messageBotWeatherItem.wind.speed.ms
            val pressure = messageBotWeatherItem.pressure.mmHgAtm
            val humidity = messageBotWeatherItem.humidity.percent
            val title = "Прогноз на " + date
            // The text has the title and the description, then temperature in °C, wind in m/s,
            // pressure in mm Hg and humidity in percent, each parameter after a blank line.
            val weatherText = title +
                    "\n" + messageBotWeatherItem.description.name +
                    "\n\n" + "Температура воздуха " + temperature + "°C " +
                    "\n\n" + "Ветер " + wind + " м/c " +
                    "\n\n" + "Давление от " + pressure + " мм.рт.ст. " +
                    "\n\n" + "Средняя влажность " + humidity + "%"

            val tvInfoCur = weatherText
            val spannableStringBuilder = SpannableStringBuilder(tvInfoCur)
            // Only the forecast title line is bold
            spannableStringBuilder.setSpan(
                StyleSpan(Typeface.BOLD),
                0,
                title.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            tvInfo.setText(spannableStringBuilder)

            val options = Utils.getGlideOptionsFitCenterWeather(false, false)

            Utils.loadImageWithListener(ivIcon, messageBotWeatherItem.icon.url, options, null)

            // Every card is 250 dp wide with wrapped height and a 6 dp right margin, and these
            // params are set again on each bind.
            val params = FrameLayout.LayoutParams(
                    ConverterHelper.getPxFromDp(itemView.context, 250),
                    FrameLayout.LayoutParams.WRAP_CONTENT
            )
            params.leftMargin = ConverterHelper.getPxFromDp(itemView.context, 0)
            params.topMargin = ConverterHelper.getPxFromDp(itemView.context, 0)
            params.rightMargin = ConverterHelper.getPxFromDp(itemView.context, 6)
            params.bottomMargin = ConverterHelper.getPxFromDp(itemView.context, 0)
            itemView.layoutParams = params

            // The first match wins: with three items, positions 0, 1 and 2 get the first, middle
            // and last backgrounds. A single item gets the first background because position 0 is
            // checked before the last position.
            if (position == 0) {
                itemView.setBackgroundResource(R.drawable.balloon_bg_message_weather_first)
            } else if (position == weathers!!.size - 1) {
                itemView.setBackgroundResource(R.drawable.balloon_bg_message_weather_last)
            } else {
                itemView.setBackgroundResource(R.drawable.balloon_bg_message_weather_middle)
            }

            // The same handler sits on the card and on the text view, so a long press on either
            // reaches onBotLongClick. Both return false, so the event is not reported as consumed.
            itemView.setOnLongClickListener(
                    View.OnLongClickListener {
                        onItemClickListener.onBotLongClick()
                        false
                    })
            tvInfo.setOnLongClickListener(
                    View.OnLongClickListener {
                        onItemClickListener.onBotLongClick()
                        false
                    })
        }
    }

    /**
     * Implemented by whoever creates the adapter, to react to long presses on any weather card.
     */
    interface OnBotClickListener {
        fun onBotLongClick()
    }
}
