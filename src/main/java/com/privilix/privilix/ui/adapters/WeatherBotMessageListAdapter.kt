/*
 * Shows a bot's weather forecast, one card per day. Each bind builds multi-line text with a bold
 * title, loads the day's icon, fixes the card to 250 dp wide, and picks a bubble background from
 * whether the card is first, last or in between. Long presses and clicks go to the listener
 * supplied at construction. The optional city supplies the id for detail requests, so without it a
 * click does nothing. A null list shows no cards.
 */
package com.privilix.privilix.ui.adapters

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.privilix.privilix.R
import com.privilix.privilix.customView.MoreViewBold
import com.privilix.privilix.entities.message.bot.MessageBotWeatherCity
import com.privilix.privilix.entities.message.bot.MessageBotWeatherItem
import com.privilix.privilix.entities.message.bot.WeatherItemDate
import com.privilix.privilix.entities.message.bot.WeatherItemHumidity
import com.privilix.privilix.entities.message.bot.WeatherItemPressure
import com.privilix.privilix.entities.message.bot.WeatherItemTempAir
import com.privilix.privilix.entities.message.bot.WeatherItemTemprature
import com.privilix.privilix.entities.message.bot.WeatherItemWind
import com.privilix.privilix.helpers.ConverterHelper
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.helpers.Utils

class WeatherBotMessageListAdapter(private val weathers:List<MessageBotWeatherItem>?,private val onItemClickListener: OnBotClickListener, private val messageBotWeatherCity: MessageBotWeatherCity?) : RecyclerView.Adapter<WeatherBotMessageListAdapter.ViewHolder>() {

    /**
     * Long presses carry no data; a detail click passes the city id, the day's UTC string and a
     * ready-made request phrase built from the formatted date.
     */
    interface OnBotClickListener{
        fun onBotLongClick()
        fun onBotDetailClick(cityId: Int, utc:String, request:String)
    }
    override fun getItemCount(): Int {
        // With a null list the count is zero, so the non-null assertion in onBindViewHolder is
        // never reached.
        return weathers?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WeatherBotMessageListAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_weather, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: WeatherBotMessageListAdapter.ViewHolder, position: Int) {
        // The position is passed on because the card's background depends on where it sits in the
        // list.
        holder.setWeathers(weathers!![position],position)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        private val tvInfo = itemView.findViewById<MoreViewBold>(R.id.mv_text)
        private  val ivIcon = itemView.findViewById<ImageView>(R.id.iv_icon)

        fun setWeathers(messageBotWeatherItem: MessageBotWeatherItem, position: Int) {
            // Holders are recycled, so the old icon is cleared first; otherwise the previous day's
            // image would show until the new one loads.
            ivIcon.setImageBitmap(null)
            val date: WeatherItemDate = messageBotWeatherItem.date
            // The formatted date is computed once and reused in both the title and the detail
            // request.
            val WeatherDate= DateHelper.convertDateToChatHotel(date.local)
            val temp: WeatherItemTemprature = messageBotWeatherItem.temperature
            val airTemp: WeatherItemTempAir = temp.air
            val wind: WeatherItemWind = messageBotWeatherItem.wind
            val pressure: WeatherItemPressure = messageBotWeatherItem.pressure
            val humidity: WeatherItemHumidity = messageBotWeatherItem.humidity
            val builder = StringBuilder()
            val title="Прогноз на $WeatherDate"
            // The text starts with the title, so the title occupies characters 0 to title.length,
            // which is the range made bold below.
            var text=title

            // Sections are separated by blank lines; each value is appended as its string form, so
            // for example min 12 and max 18 read "Температура воздуха от 12°C до 18°C".
            text += builder.append("\n")
                .append(messageBotWeatherItem.description.name)
                .append("\n")
                .append("\n")
                .append("Температура воздуха от ")
                .append(airTemp.min.c)
                .append("°C до ")
                .append(airTemp.max.c)
                .append("°C")
                .append("\n")
                .append("Средняя температура за день ")
                .append(airTemp.avg.c)
                .append("°C")
                .append("\n")
                .append("\n")
                .append("Ветер от ")
                .append(wind.speed.min.ms)
                .append(" м/c до ")
                .append(wind.speed.max.ms)
                .append(" м/c")
                .append("\n")
                .append("\n")
                .append("Давление от ")
                .append(pressure.mmHgAtm.min)
                .append(" мм.рт.ст. до ")
                .append(pressure.mmHgAtm.max)
                .append(" мм.рт.ст.")
                .append("\n")
                .append("\n")
                .append("Средняя влажность ")
                .append(humidity.percent.avg)
                .append("%")


            val spannableWeather = SpannableStringBuilder(text)
            // With SPAN_EXCLUSIVE_EXCLUSIVE, text inserted later at either edge of the title does
            // not become bold.
            spannableWeather.setSpan(StyleSpan(Typeface.BOLD), 0, title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            tvInfo.setText(spannableWeather)
            val glideOptionsFitCenterWeather = Utils.getGlideOptionsFitCenterWeather(false, false)
            Utils.loadImageWithListener(ivIcon,messageBotWeatherItem.icon.url,glideOptionsFitCenterWeather,null)


            // New params are set on every bind and replace those from inflation: a fixed 250 dp
            // width with wrapped height, and only a 6 dp right margin to space neighbouring cards.
            val layoutParams =
                FrameLayout.LayoutParams(ConverterHelper.getPxFromDp(itemView.context, 250), ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.leftMargin = ConverterHelper.getPxFromDp(itemView.context, 0)
            layoutParams.topMargin = ConverterHelper.getPxFromDp(itemView.context, 0)
            layoutParams.rightMargin = ConverterHelper.getPxFromDp(itemView.context, 6)
            layoutParams.bottomMargin = ConverterHelper.getPxFromDp(itemView.context, 0)
            itemView.layoutParams = layoutParams

            // Checks run in order, so with three days positions 0, 1 and 2 get first, middle and
            // last; with a single day, position 0 matches first and the last background is never
            // used.
            if (position == 0)
                itemView.setBackgroundResource(R.drawable.balloon_bg_message_weather_first)
            else if (position == weathers!!.size - 1)
                itemView.setBackgroundResource(R.drawable.balloon_bg_message_weather_last)
            else
                itemView.setBackgroundResource(R.drawable.balloon_bg_message_weather_middle)

            // The card's listener returns true so its long press is consumed and no click follows.
            // The text view has its own listener so long presses on the text also reach the callback.
            itemView.setOnLongClickListener {
                onItemClickListener.onBotLongClick()
                true
            }
            tvInfo.setOnLongClickListener {
                onItemClickListener.onBotLongClick()
                false
            }

            // The detail request is sent only when a city was given; the request phrase embeds the
            // same formatted date as the title.
            itemView.setOnClickListener(View.OnClickListener { v: View? ->
                messageBotWeatherCity?.let {
                    onItemClickListener.onBotDetailClick(it.id,messageBotWeatherItem.date.getUTC(),"Подскажите подробную погоду на $WeatherDate")
                }

            })

        }



    }
}
