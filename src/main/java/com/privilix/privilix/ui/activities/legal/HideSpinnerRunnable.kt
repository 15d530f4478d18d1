/*
 * Hides the chat activity's loading spinner, keeping it on screen at least 1500 ms after
 * startLoading.
 */
package com.privilix.privilix.ui.activities.legal

import android.os.Handler

class HideSpinnerRunnable(val activity: LegalChatActivity): Runnable {

    override fun run() {
        if(activity.spinnerDialog != null && activity.spinnerDialog!!.isShowing && !activity.isFinishing) {
            if (System.currentTimeMillis() - activity.startLoading < 1500) {
                // Delays the dismissal by the time left, e.g. a run 400 ms after startLoading
                // posts it 1100 ms later.
                Handler().postDelayed(HideSpinnerDismissRunnable(this), 1500 - (System.currentTimeMillis() - activity.startLoading))
            } else {
                activity.spinnerDialog!!.dismiss()
            }
        }
    }
}
