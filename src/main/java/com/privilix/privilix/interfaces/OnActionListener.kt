package com.privilix.privilix.interfaces

/** Marketplace actions of the club and news pages, carried out in the concierge chat. */
interface OnActionListener {
    fun onMPAfisha(title: String?, date: String?, persons: Int?, seats: String?, price: String?)
    fun onMPHotel(title: String?, date: String?, floor: String?, price: String?)
    fun onMPRestaurant(title: String?, price: String?)
    fun onMPBot(title: String?, price: String?)
    fun onMPChat(title: String?)
    fun onMPClick()
}
