/*
 * Fills a custom Google Maps info window from a marker's title and the part of its snippet before
 * "*", building a new view on every call.
 */
package com.privilix.privilix.ui.adapters.kassa

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.privilix.privilix.R
import com.privilix.privilix.customView.appViews.MapViews

class MapInfoAdapter(private val inflater: LayoutInflater) : GoogleMap.InfoWindowAdapter {
    override fun getInfoWindow(marker: Marker): View? {
        val infoWindowView: View = MapViews.getAfishaMapInfoItem(inflater.context)
        (infoWindowView.findViewById<View>(R.id.tv_name) as TextView).text = marker.title
        // The part of the snippet before the "*" separator is shown as the address
        val extra: String = marker.snippet?.substringBefore("*") ?: ""
        (infoWindowView.findViewById<View>(R.id.tv_address) as TextView).text = extra
        // Without a title, null is returned, and since getInfoContents also returns null, the map
        // falls back to its default window.
        return if (marker.title != null && marker.title.length > 0) infoWindowView else null
    }

    override fun getInfoContents(marker: Marker): View? {
        return null
    }
}
