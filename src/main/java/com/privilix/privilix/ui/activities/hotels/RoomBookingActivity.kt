/*
 * Shows a room booking web page inside a WebView and reports to the caller how the user left. The
 * caller passes the page address and a toolbar title as URL and TITLE extras. initViews puts the
 * title on the stored action bar, enables JavaScript and DOM storage, lets the WebView follow
 * links itself and loads the address. System back first walks back through the WebView history and
 * only then finishes with RESULT_OK. The toolbar back arrow finishes with RESULT_OK at once, while
 * the close icon, or any child activity returning RESULT_CANCELED, finishes with RESULT_CANCELED.
 */
package com.privilix.privilix.ui.activities.hotels

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.HttpAuthHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.privilix.privilix.R
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.ui.activities.BaseActivity

class RoomBookingActivity : BaseActivity(), OnDataManagerListener {

    /**
     * initActionBar stores this so that setupActionBar can later put the title on it.
     */
    private var actionBar: ActionBar? = null


    private var title: String? = null
    private var url: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(R.layout.activity_room_booking)
        if (intent != null) {
            // Only an empty string is filtered out here; a missing extra still assigns null.
            if ("" != intent.getStringExtra(URL)) {
                url = intent.getStringExtra(URL)
            }
            if ("" != intent.getStringExtra(TITLE)) {
                title = intent.getStringExtra(TITLE)
            }
        }
        initViews()
    }

    /**
     * Does nothing unless initActionBar has already stored the bar. Since initActionBar itself
     * sets the title to an empty string, the title shows only if initActionBar runs before this
     * method.
     */
    private fun setupActionBar() {
        if (actionBar != null) {
            if (actionBar != null) {
                actionBar!!.setTitle(title)
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initViews() {
        setupActionBar()
        val roomWebView = findViewById<WebView>(R.id.wvDescription)
        val webSettings = roomWebView.settings
        // JavaScript and DOM storage are enabled for the loaded page; the lint warning for
        // JavaScript is suppressed on the method.
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        roomWebView.webChromeClient = object : WebChromeClient() {

        }
        roomWebView.webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            }

            override fun onPageFinished(view: WebView, url: String) {
            }

            override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
                super.onReceivedHttpAuthRequest(view, handler, host, realm)
                handler.useHttpAuthUsernamePassword()
            }

            // Returning false lets this WebView follow the link or redirect itself.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return false
            }
        }
        roomWebView.loadUrl(url)
    }

    override fun onBackPressed() {
        val roomWebView = findViewById<WebView>(R.id.wvDescription)
        // Back moves through the page history first, so the activity closes only when there is no
        // earlier page left.
        if (roomWebView.canGoBack()) {
            roomWebView.goBack()
        } else {
            val returnIntent = Intent()
            setResult(Activity.RESULT_OK, returnIntent)
            finish()
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled result from any activity started from here, whatever its requestCode,
        // cancels this screen too and passes RESULT_CANCELED on to its own caller.
        if (resultCode == Activity.RESULT_CANCELED) {
            val returnIntent = Intent()
            setResult(Activity.RESULT_CANCELED, returnIntent)
            finish()
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    override fun initActionBar(actionBar: ActionBar) {
        this.actionBar = actionBar
        actionBar.setTitle("")
        // The arrow skips the WebView history check and finishes at once with RESULT_OK.
        actionBar.setHomeListener(R.drawable.arrow_back, object : View.OnClickListener {
            override fun onClick(v: View) {
                val returnIntent = Intent()
                setResult(Activity.RESULT_OK, returnIntent)
                finish()
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        })

        actionBar.setActionFirstListener(0, null)

        actionBar.setActionSecondListener(R.drawable.activity_close_icon,
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val returnIntent = Intent()
                        setResult(Activity.RESULT_CANCELED, returnIntent)
                        finish()
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                    }

                })

        actionBar.setActionThirdListener(0, null)
        showActionBar(true)
    }

    override fun onDataManagerSuccess(type: Int, bundle: Bundle?) {

    }

    override fun onDataManagerError(type: Int, bundle: Bundle?) {

    }

    /**
     * Keys for the launching intent's extras.
     */
    companion object {

        const val URL = "url"
        const val TITLE = "title"
    }

}
