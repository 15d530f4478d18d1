/*
 * Album selection callback that receives URI and path lists and ignores both.
 */
package com.privilix.privilix.ui.activities.legal

import android.net.Uri

import com.privilix.privilix.customView.matisse.listener.OnSelectedListener

object AlbumSelectedListener: OnSelectedListener {

    override fun onSelected(uriList: List<Uri>, pathList: List<String>) {
    }
}
