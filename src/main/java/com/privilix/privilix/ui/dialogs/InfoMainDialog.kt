/*
 * Shows a full-screen, transparent, title-less info dialog built from CommonViews.getDialogItem,
 * with a message and up to two buttons. Each part keeps its layout visibility until its setter
 * shows it. Each button's setter gives it text and a listener that receives this dialog, after
 * which the dialog dismisses itself. setSkiped decides whether the user can back out of the
 * dialog.
 */
package com.privilix.privilix.ui.dialogs

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import com.privilix.privilix.R
import com.privilix.privilix.customView.appViews.CommonViews

class InfoMainDialog(activity: Activity?) : Dialog(activity!!) {

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(CommonViews.getDialogItem(context))

        val window = window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Stretch the dialog window over the whole screen, centered
        WindowManager.LayoutParams().apply {
            if (window != null) {
                copyFrom(window.attributes)
                width = WindowManager.LayoutParams.MATCH_PARENT
                height = WindowManager.LayoutParams.MATCH_PARENT
                gravity = Gravity.CENTER
                window.attributes = this
            }
        }
    }

    fun setSkiped(skiped: Boolean) {
        // Passing false stops the back key from closing the dialog, so it then closes only through
        // a button or a dismiss call.
        setCancelable(skiped)
    }

    fun setMessage(message: String?) {
        findViewById<TextView>(R.id.tv_title).apply {
            text = message
            visibility = View.VISIBLE
        }
    }

    fun setPositiveButton(
        text: String?,
        onActionsClickListener: OnActionsClickListener
    ) {
        findViewById<TextView>(R.id.btn_positive).apply {
            // A null text shows as empty, but the button is still shown and clickable.
            setText(text)
            visibility = View.VISIBLE
            setOnClickListener { view ->
                onActionsClickListener.onActionClick(this@InfoMainDialog)
                dismiss()
            }
        }
    }

    fun setNegativeButton(
        text: String?,
        onActionsClickListener: OnActionsClickListener
    ) {
        findViewById<TextView>(R.id.btn_negative).apply {
            setText(text)
            visibility = View.VISIBLE
            setOnClickListener { view ->
                onActionsClickListener.onActionClick(this@InfoMainDialog)
                dismiss()
            }
        }
    }

    interface OnActionsClickListener {
        fun onActionClick(dialog: InfoMainDialog)
    }
}
