/*
 * Dialog action handler that cancels the InfoMainDialog it is passed when the action is clicked.
 */
package com.privilix.privilix.ui.activities.legal

import com.privilix.privilix.ui.dialogs.InfoMainDialog

class ClickMessageNestedCancelListener: InfoMainDialog.OnActionsClickListener {

    override fun onActionClick(dialog: InfoMainDialog) {
        dialog.cancel()
    }
}
