package com.privilix.privilix.ui.activities.legal

import com.privilix.privilix.customView.matisse.listener.OnCheckedListener

/**
 * Checked listener that ignores check changes.
 */
object AlbumCheckedListener: OnCheckedListener {

    /**
     * Stateless singleton, so every caller shares this one instance.
     */
    override fun onCheck(isChecked: Boolean) {
    }
}
