/*
 * Dialog action handler that cancels the InfoMainDialog passed to it on click.
 */
package com.privilix.privilix.ui.activities.legal

import com.privilix.privilix.ui.dialogs.InfoMainDialog

class ClickMessageThirdCancelListener: InfoMainDialog.OnActionsClickListener {

    override fun onActionClick(dialog: InfoMainDialog) {
        dialog.cancel()
    }
}
