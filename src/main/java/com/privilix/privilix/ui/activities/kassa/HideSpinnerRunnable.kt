/*
 * Dismisses the activity's spinner, handing off to HideSpinnerDismissRunnable when fewer than 1500
 * ms have passed since startLoading.
 */
package com.privilix.privilix.ui.activities.kassa

import android.os.Handler

class HideSpinnerRunnable(val activity: KassaListActivity) : Runnable {

    override fun run() {
        // Does nothing unless a dialog is showing and the activity is not finishing.
        if (activity.spinnerDialog != null && activity.spinnerDialog!!.isShowing && !activity.isFinishing) {
            // Keep the spinner visible for at least 1500 ms after loading started
            if ((System.currentTimeMillis() - activity.startLoading) < 1500)
                // E.g. 400 ms elapsed posts dismissal 1100 ms later.
                Handler().postDelayed(
                    HideSpinnerDismissRunnable(this),
                    1500 - (System.currentTimeMillis() - activity.startLoading)
                )
            else
                activity.spinnerDialog!!.dismiss()
        }
    }
}
