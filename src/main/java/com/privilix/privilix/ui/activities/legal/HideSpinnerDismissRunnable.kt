/*
 * Delayed second step of HideSpinnerRunnable that dismisses the owning activity's spinner dialog.
 */
package com.privilix.privilix.ui.activities.legal

class HideSpinnerDismissRunnable(val parent: HideSpinnerRunnable): Runnable {

    override fun run() {
        parent.activity.spinnerDialog!!.dismiss()
    }
}
