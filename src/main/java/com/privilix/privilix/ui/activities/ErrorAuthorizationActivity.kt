/*
 * Shows a fixed authorization-error screen with the action bar hidden and underlines stripped from
 * the phone text. Both the home control and the back button close it with a fade.
 */
package com.privilix.privilix.ui.activities

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

import com.privilix.privilix.R
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.utils.StringFormat

class ErrorAuthorizationActivity : BaseActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_error_authorization)
    initViews()
  }
  private fun initViews() {
    StringFormat.stripUnderlines(findViewById<TextView>(R.id.tvErrorPhone))
    val layout = findViewById<LinearLayout>(R.id.llHome)
    layout.setOnClickListener {
      finishActivity()
    }
  }
  override fun initActionBar(actionBar: ActionBar) {
    actionBar.hideActionBar()
  }
  /**
   * The home control and the back button both route here, so both exits play the same fade instead
   * of the default transition.
   */
  private fun finishActivity() {
    finish()
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
  }

  override fun onBackPressed() {
    finishActivity()
  }

}
