package com.privilix.privilix.interfaces;

import com.privilix.privilix.entities.hotel.HotelItem;
import com.privilix.privilix.entities.hotel.HotelItemBooking;
import com.privilix.privilix.entities.hotel.HotelItemRates;

/**
 * The actions of one room rate in the hotel rooms list: book or pay for it (title is the text of
 * the tapped button), or ask about it in the chat.
 */
public interface OnRateClickListener {

    void onRateClick(HotelItemRates itemRates, String title);

    void onRateClick(HotelItemRates itemRates, String title, HotelItem hotel);

    void onRateClickForAsk(HotelItemBooking hotelItem, HotelItemRates itemRates);
}
