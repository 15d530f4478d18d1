/*
 * Dialog action handler that cancels whichever InfoMainDialog invoked it on click.
 */
package com.privilix.privilix.ui.activities.legal

import com.privilix.privilix.ui.dialogs.InfoMainDialog

class ClickMessageCancelListener: InfoMainDialog.OnActionsClickListener {

    override fun onActionClick(dialog: InfoMainDialog) {
        dialog.cancel()
    }
}
