/*
 * Builds a full-screen, transparent, title-less dialog from the view returned by
 * CommonViews.getCallDialogItem, with an optional message, title image and pair of action buttons.
 * Each part keeps the layout's own visibility until its setter shows it, so callers configure only
 * what they need after construction. Each action button calls its listener with this dialog and
 * then dismisses it.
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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.privilix.privilix.R
import com.privilix.privilix.customView.appViews.CommonViews

class CallChatDialog(activity: Activity?) : Dialog(activity!!) {

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The content view is set here, before any setter can run, because every setter finds its
        // views with findViewById on this content.
        setContentView(CommonViews.getCallDialogItem(context))

        val window = window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Stretch the dialog window over the whole screen, centered
        WindowManager.LayoutParams().apply {
            if (window != null) {
                // copyFrom keeps the window's existing attributes, so assigning the params back
                // changes only size and gravity.
                copyFrom(window.attributes)
                width = WindowManager.LayoutParams.MATCH_PARENT
                height = WindowManager.LayoutParams.MATCH_PARENT
                gravity = Gravity.CENTER
                window.attributes = this
            }
        }
    }

    fun setMessage(message: String?) {
        findViewById<TextView>(R.id.tv_title).apply {
            text = message
            visibility = View.VISIBLE
        }
    }

    fun setImage(image: Int) {
        findViewById<ImageView>(R.id.iv_title).apply {
            setImageResource(image)
            visibility = View.VISIBLE
        }
    }


    fun setAction(
        positiveText: String?,
        negativeText: String?,
        positive: OnActionsClickListener?,
        negative: OnActionsClickListener?,
    ) {
        // A button is made visible only when its listener is non-null, but both texts are always
        // assigned. For example, a null negative listener leaves that button at its layout
        // visibility even though its text is set.
        findViewById<LinearLayout>(R.id.ll_action).visibility = View.VISIBLE
        val btnPositive = findViewById<TextView>(R.id.btn_positive)
        val btnNegative = findViewById<TextView>(R.id.btn_negative)

        positive?.let {
            btnPositive.visibility = View.VISIBLE
            btnPositive.setOnClickListener { view ->
                positive.onActionClick(this)
                dismiss()
            }
        }
        negative?.let {
            btnNegative.visibility = View.VISIBLE
            btnNegative.setOnClickListener { view ->
                negative.onActionClick(this)
                dismiss()
            }
        }
        btnPositive.text = positiveText
        btnNegative.text = negativeText
    }

    fun setCancelDialog() {
        findViewById<LinearLayout>(R.id.ll_dialog).setOnClickListener {
            // Unlike dismiss, cancel also triggers any cancel listener set on the dialog.
            cancel()
        }
    }

    interface OnActionsClickListener {
        fun onActionClick(dialog: CallChatDialog)
    }
}
