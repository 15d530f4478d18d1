/*
 * Shows a full-screen, transparent loading dialog from spinner_dialog_layout. The caller starts
 * and stops its ProgressView animation separately from showing and dismissing the dialog.
 */
package com.privilix.privilix.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.view.WindowManager
import com.privilix.privilix.R
import com.privilix.privilix.customView.ProgressView

class SpinnerDialog(context: Context?) : Dialog(context!!) {

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.spinner_dialog_layout)

        val window = window
        if (window != null) {
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            WindowManager.LayoutParams().apply {
                copyFrom(window.attributes)
                width = WindowManager.LayoutParams.MATCH_PARENT
                height = WindowManager.LayoutParams.MATCH_PARENT
                window.attributes = this
            }
        }

        // With cancelling disabled, the back key does not close the dialog, so it stays open until
        // code dismisses it.
        setCancelable(false)
    }

    fun startAnimation() {
        findViewById<ProgressView>(R.id.progress).start()
    }

    fun stopAnimation() {
        findViewById<ProgressView>(R.id.progress).stop()
    }
}
