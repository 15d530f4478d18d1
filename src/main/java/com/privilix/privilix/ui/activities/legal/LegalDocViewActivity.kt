/*
 * Shows one document passed in through the intent extras, either as an image in an ImageView or as
 * a PDF loaded from a local file path. onCreate reads the extras and picks the viewer.
 * initActionBar stores the bar, which setupActionBar later rewires, and a loaded PDF gets a share
 * action that sends a separate link. onBackPressed closes the screen with RESULT_OK and a fade.
 */
package com.privilix.privilix.ui.activities.legal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import com.github.barteksc.pdfviewer.PDFView
import com.privilix.privilix.R
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.ui.activities.BaseActivity

import java.io.File

class LegalDocViewActivity : BaseActivity() {

    private var uri: String? = null
    private var url: String? = null
    /**
     * Stays null until initActionBar runs; setupActionBar uses a safe call, so before that it
     * changes nothing.
     */
    private var actionBar: ActionBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(R.layout.activity_request_view)
        uri = intent.getStringExtra(EXTRA_REQUEST_URI)
        url = intent.getStringExtra(EXTRA_REQUEST_URL)

        val ext = intent.getStringExtra(EXTRA_EXTENSION)
        val type = intent.getStringExtra(EXTRA_TYPE)
        // Passing null puts the share icon in the second action slot with no click handler; only a
        // loaded PDF gets a working one.
        setupActionBar(null)
        // A type containing "image" wins even when the extension is "pdf"; if neither matches, no
        // viewer is made visible.
        when {
            type != null && type.contains("image") -> {
                createImage()
            }
            ext != null && ext == "pdf" -> {
                createPDF()
            }
        }
    }

    private fun setupActionBar(listener: View.OnClickListener?) {
        actionBar?.setActionSecondListener(R.drawable.ic_share, listener)
    }

    private fun createImage() {
        findViewById<ImageView>(R.id.iv_image)?.let {
            it.setImageURI(Uri.parse(uri))
            it.visibility = View.VISIBLE
        }
    }

    private fun createPDF() {
        // The uri extra is read here as a plain file path, not a content URI; with no uri, nothing
        // is shown.
        uri?.let {
            val imagePath = File(it)
            findViewById<PDFView>(R.id.v_pdf)?.let { pdfView ->
                pdfView.fromFile(imagePath).load()
                pdfView.visibility = View.VISIBLE
                setupActionBar(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val shareIntent = Intent(Intent.ACTION_SEND)
                        shareIntent.action = Intent.ACTION_SEND
                        // Shares the url extra as text, not the PDF file itself.
                        shareIntent.putExtra(Intent.EXTRA_TEXT, url)
                        shareIntent.type = "text/plain"
                        startActivity(shareIntent)
                    }
                })
            }
        }
    }

    override fun initActionBar(actionBar: ActionBar) {
        this.actionBar = actionBar
        actionBar.setTitle("Документ")
        actionBar.setHomeListener(R.drawable.arrow_back, View.OnClickListener {
            onBackPressed()
        })
        actionBar.setActionFirstListener(0, null)
        actionBar.setActionSecondListener(R.drawable.activity_close_icon, View.OnClickListener {
            onBackPressed()
        })
        actionBar.setActionThirdListener(0, null)
        actionBar.hideStatus()
        showActionBar(true)
    }

    override fun onBackPressed() {
        // The caller gets RESULT_OK with an empty Intent whether or not a document was shown.
        setResult(Activity.RESULT_OK, Intent())
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    companion object {
        const val EXTRA_REQUEST_URI = "request_uri"
        const val EXTRA_EXTENSION = "request_extension"
        const val EXTRA_TYPE = "request_type"
        private const val EXTRA_REQUEST_URL = "request_url"
    }
}
