/*
 * TextWatcher whose three callbacks are all empty, so text changes reported to it cause no action
 * here.
 */
package com.privilix.privilix.ui.activities.legal

import android.text.Editable
import android.text.TextWatcher

class MessageTextWatcher: TextWatcher {

    override fun afterTextChanged(s: Editable) {
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }
}
