/*
 * Dialog action listener that only cancels the InfoMainDialog passed to it, with no other effect.
 */
package com.privilix.privilix.ui.fragments.chat

import com.privilix.privilix.ui.dialogs.InfoMainDialog

internal class TasksDialogCancelListener3 : InfoMainDialog.OnActionsClickListener {
    override fun onActionClick(dialog: InfoMainDialog) {
        dialog.cancel()
    }
}
