package com.privilix.privilix.ui.activities.legal

import android.view.View

/**
 * Stateless singleton, so one instance can serve every view.
 */
object InitViewsClickListener: View.OnClickListener {

    /**
     * Ignores clicks.
     *
     * @param v View as a clicking element
     */
    override fun onClick(v: View?) {}
}
