/*
 * Dismisses the activity's spinner dialog once HideSpinnerRunnable's posted delay has elapsed.
 */
package com.privilix.privilix.ui.activities.kassa

class HideSpinnerDismissRunnable(private val outer: HideSpinnerRunnable) : Runnable {

    override fun run() {
        outer.activity.spinnerDialog!!.dismiss()
    }
}
