/*
 * Binds one room rate row under a parent group in an expandable hotel-rooms list. fillContent runs
 * on each bind: it splits the room name, formats the total price for the stay, rebuilds the
 * service rows, and sets the booking label that its click handler later passes to
 * OnRateClickListener. It also picks the row background from the rate's place in its group. The
 * three private checks read meal, payment and cancellation data from HotelItemRates and decide
 * which service rows appear. The title and the group position stay in fields between binds.
 */
package com.privilix.privilix.ui.adapters.hotels

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.privilix.privilix.R
import com.privilix.privilix.entities.hotel.HotelItemBooking
import com.privilix.privilix.entities.hotel.HotelItemInfo
import com.privilix.privilix.entities.hotel.HotelItemRates
import com.privilix.privilix.helpers.ConverterHelper
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.interfaces.OnRateClickListener
import com.privilix.privilix.ui.adapters.hotelRooms.ChildViewHolder
import com.privilix.privilix.ui.adapters.hotelRooms.ParentListItem
import com.privilix.privilix.utils.StringFormat

class RatesViewHolder(itemView: View) : ChildViewHolder(itemView) {
    private val tvName: TextView
    private val tvSecondName: TextView
    private val tvPrice: TextView
    private val llServices:LinearLayout
    private val tvBooking: TextView
    private val tvGuest: TextView
    private val llAsk: LinearLayout
    /**
     * Booking button text, also passed to onRateClick. It is only rewritten when serp_filters has
     * entries; otherwise it is reset to the default on each bind.
     */
    private var title: String

    init {
        tvName = itemView.findViewById(R.id.tv_main_name)
        tvSecondName = itemView.findViewById(R.id.tv_second_name)
        tvPrice = itemView.findViewById(R.id.tv_sum)
        llServices = itemView.findViewById(R.id.ll_common)
        tvBooking = itemView.findViewById(R.id.tv_booking)
        tvGuest = itemView.findViewById(R.id.tv_guest)
        llAsk = itemView!!.findViewById(R.id.ll_ask)
        title = "Оплатить онлайн"
    }

    /**
     * Size of the group holding the bound rate and the rate's index in it. Both change only when
     * the rate is found in parents; otherwise the values from the previous bind are used.
     */
    private var childCount = 0
    private var positionM: Int = 0
    fun fillContent(itemRates: HotelItemRates,
                    onRateClickListener: OnRateClickListener?,
                    booking: HotelItemBooking?,
                    startDate: String?,
                    endDate: String?,
                    currencySymbol: String,
                    guestCount: Int,
                    parents: List<ParentListItem>) {
        // For example, "Double (sea view)" gives a main name of "Double " with its trailing space
        // and a second name of "sea view"; with no parentheses the second line is hidden.
        var firstName: String = itemRates.room_name
        var secondName: String = itemRates.room_name
        if(firstName.contains("(")){
            firstName = firstName.substring(0, firstName.indexOf("("))
        }
        // An opening parenthesis without a closing one still trims the main name, but the second
        // line is hidden.
        if(secondName.contains("(") && secondName.contains(")")){
            secondName = secondName.substring(secondName.indexOf("(") + 1, secondName.indexOf(")"))
            tvSecondName!!.visibility = View.VISIBLE
        }else{
            tvSecondName!!.visibility = View.GONE
        }
        tvName.setText(firstName)
        tvSecondName.setText(secondName)
        tvGuest.text = "x $guestCount"
        // The day count between the two dates appears in the price text and also selects the
        // plural form of the night word through getQuantityString.
        val countOfDays = DateHelper.getCountOfDays(startDate, endDate)
        val strNight = tvPrice.context.resources.getQuantityString(R.plurals.hotel_night_count, countOfDays)
        tvPrice.text = StringFormat.getStringPrice(itemRates.rate_price) + " " + currencySymbol + " за " + countOfDays + " " + strNight

        // Cleared first because a recycled holder still carries the service rows of the rate it
        // showed before.
        llServices.removeAllViews()
        // Reset so that a rate without filters does not keep a label set by a previous rate.
        title = "Оплатить онлайн"
        // With filters present this block always adds three rows, one each for meal, payment and
        // cancellation, then one per filter, so two filters give five rows; without filters no
        // rows are added.
        if (itemRates.serp_filters != null && itemRates.serp_filters.size > 0) {

            if(hotelHasThisMeal(itemRates)){
                val childView = LayoutInflater.from(llServices.context).inflate(R.layout.item_hotel_room_service, null, false)
                val tvHotelService = childView.findViewById<TextView>(R.id.tv_name)
                tvHotelService.setText(itemRates.meal.ru_name)
                llServices.addView(childView)
            }else{
                val childView = LayoutInflater.from(llServices.context).inflate(R.layout.item_hotel_room_service, null, false)
                val tvHotelService = childView.findViewById<TextView>(R.id.tv_name)
                tvHotelService.setText("Без завтрака")
                llServices.addView(childView)
            }
            // A rate that can be paid now keeps the default label; any other rate gets the booking
            // label instead, and this label is what the click handler reports.
            if(hotelHasThisPayment(itemRates)){
                title = "Оплатить онлайн"
                val childView = LayoutInflater.from(llServices.context).inflate(R.layout.item_hotel_room_service, null, false)
                val tvHotelService = childView.findViewById<TextView>(R.id.tv_name)
                tvHotelService.setText("Оплата сейчас картой")
                llServices.addView(childView)
            }else{
                title = "Забронировать"
                val childView = LayoutInflater.from(llServices.context).inflate(R.layout.item_hotel_room_service, null, false)
                val tvHotelService = childView.findViewById<TextView>(R.id.tv_name)
                tvHotelService.setText("Оплата в отеле")
                llServices.addView(childView)
            }
            if(hotelHasFreeCancel(itemRates)){
                val childView = LayoutInflater.from(llServices.context).inflate(R.layout.item_hotel_room_service, null, false)
                val tvHotelService = childView.findViewById<TextView>(R.id.tv_name)
                tvHotelService.setText("Бесплатная отмена")
                llServices.addView(childView)
            }else{
                val childView = LayoutInflater.from(llServices.context).inflate(R.layout.item_hotel_room_service, null, false)
                val tvHotelService = childView.findViewById<TextView>(R.id.tv_name)
                tvHotelService.setText("Отмена со штрафом")
                llServices.addView(childView)
            }
            for(i in 0 until itemRates.serp_filters.size) {
                val info: HotelItemInfo = itemRates.serp_filters[i]
                val childView = LayoutInflater.from(llServices.context).inflate(R.layout.item_hotel_room_service, null, false)
                val tvHotelService = childView.findViewById<TextView>(R.id.tv_name)
                tvHotelService.setText(info.ru_name)
                llServices.addView(childView)
            }
        }
        tvBooking.text = title
        tvBooking.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // Reads the title field when tapped, so it reports the label set by the most
                // recent bind.
                if(onRateClickListener != null){
                    onRateClickListener.onRateClick(itemRates, title)
                }
            }
        })

        llAsk.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if(onRateClickListener != null){
                    onRateClickListener.onRateClickForAsk(booking, itemRates)
                }
            }
        })

        // Applied to the whole row at the end: 16dp side margins converted to pixels and no bottom
        // margin.
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.leftMargin = ConverterHelper.getPxFromDp(itemView.context, 16F)
        params.rightMargin = ConverterHelper.getPxFromDp(itemView.context, 16F)
        params.bottomMargin = ConverterHelper.getPxFromDp(itemView.context, 0)

        // remember this rate's position within its parent group to pick the balloon background
        for (p in parents.indices){
            val match: ParentListItem = parents[p]
            val childItemList = match.getChildItemList()
            for (i in childItemList.indices){
                if(match.getChildItemList().get(i) == itemRates)
                {
                    childCount = match?.getChildItemList()!!.size
                    positionM = i
                    break
                }
            }
        }
        // Only the last rate of its group gets the opened balloon background; with three rates,
        // index 2 equals 3 - 1 and is that one.
        if(positionM == childCount - 1){
            itemView.setBackgroundResource(R.drawable.balloon_bg_hotel_room_opened)
        }else{
            itemView.setBackgroundResource(R.drawable.balloon_bg_hotel_room_closed)
        }

        itemView.setLayoutParams(params)
    }

    private fun hotelHasFreeCancel(rates: HotelItemRates): Boolean {
        var has = false
        // Free cancellation is assumed whenever a deadline value exists; the value itself is not
        // checked.
        if(rates.cancellation_info != null && rates.cancellation_info.free_cancellation_before != null){
            has = true
        }
        return has
    }

    private fun hotelHasThisPayment(rates: HotelItemRates): Boolean {
        var has = false
        if(rates.payment_options != null){
            val payment_options = rates.payment_options
            // Any payment type equal to "now" makes the result true; payment_types itself is read
            // without a null check.
            for(pt in payment_options.payment_types){
                if(pt.type == "now"){
                    has = true
                }
            }
        }
        return has
    }

    private fun hotelHasThisMeal(rates: HotelItemRates): Boolean {
        var has = false
        // An empty name or the "nomeal" value counts as no meal, so the fixed fallback meal row is
        // shown instead.
        if(rates.meal != null && rates.meal.name.length > 0 && (rates.meal.name != "nomeal")){
            has = true
        }
        return has
    }
}
