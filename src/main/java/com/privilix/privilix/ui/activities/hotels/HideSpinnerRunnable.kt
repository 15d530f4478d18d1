/*
 * Keeps the activity's spinner dialog visible for at least 1500 ms after startLoading: it is
 * dismissed at once if that time has passed, otherwise after the remaining delay.
 */
package com.privilix.privilix.ui.activities.hotels

import android.os.Handler

class HideSpinnerRunnable(private val activity: HotelsForCityActivity) : Runnable {

    override fun run() {
        if (activity.spinnerDialog != null && activity.spinnerDialog!!.isShowing && !activity.isFinishing) {
            if (System.currentTimeMillis() - activity.startLoading < 1500) {
                // If loading began 400 ms ago, the dismissal is posted to run 1100 ms later.
                Handler().postDelayed(
                    DismissRunnable(this),
                    1500 - (System.currentTimeMillis() - activity.startLoading)
                )
            } else {
                activity.spinnerDialog!!.dismiss()
            }
        }
    }

    class DismissRunnable(private val runnable: HideSpinnerRunnable) : Runnable {
        override fun run() {
            runnable.activity.spinnerDialog!!.dismiss()
        }
    }
}
