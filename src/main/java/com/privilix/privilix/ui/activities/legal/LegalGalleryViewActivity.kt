/*
 * Shows the image and video attachments of one stored message in a full-screen swipeable pager,
 * opened on the attachment whose URL arrived in the intent. onCreate reads the message id and URL
 * from the extras, then initViews loads the message from the default Realm, fills `list` through
 * fillItem and binds it to a SectionsPagerAdapter. fillItem sets startPosition, initViews turns it
 * into the 0-based currentPosition, and onPageSelected keeps currentPosition and the counter text
 * in step so the share button sends the page on screen. The close button and back both finish with
 * RESULT_CANCELED and a fade.
 */
package com.privilix.privilix.ui.activities.legal

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.privilix.privilix.PrivilixApplication
import com.privilix.privilix.R
import com.privilix.privilix.contracts.IContract
import com.privilix.privilix.customView.lollipin.managers.LockManager
import com.privilix.privilix.entities.ContentFile
import com.privilix.privilix.entities.legal.LegalMessage
import com.privilix.privilix.entities.legal.MessageAttach
import com.privilix.privilix.ui.activities.LockActivity
import com.privilix.privilix.ui.fragments.GalleryViewFragment

import io.realm.Realm

class LegalGalleryViewActivity : AppCompatActivity(), ViewPager.OnPageChangeListener,
    IContract.IMessage {
    /**
     * Each entry pairs a ContentFile built from the attachment URL with a (type, url) pair: the
     * pager reads the first and the type, and the share button reads the url.
     */
    private var list: MutableList<Pair<ContentFile?, Pair<String, String>?>> = ArrayList()
    /**
     * 1-based position of the opened attachment among the media entries; 0 means no URL matched
     * and the pager stays on its first page.
     */
    private var startPosition = 0
    /**
     * 0-based index of the page on screen, read by the share button.
     */
    private var currentPosition = 0
    private var attachUrl: String? = null
    private var messageId = 0
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery_view)
        // Without extras the defaults remain: messageId 0 and attachUrl null.
        if (intent.extras != null) {
            messageId = intent.getIntExtra(EXTRA_CONTENT_ID, 0)
            attachUrl = intent.getStringExtra(EXTRA_CONTENT_URI)
        }
        // On Lollipop and later the window draws the system bar backgrounds and may lay out past
        // the screen limits, so the media can reach under the bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
        }
        initViews()
    }

    private fun initViews() {
        // The Realm is closed right after fillItem, so everything the pager needs is copied into
        // `list` as plain strings and Uris first.
        val rGalleryMessage = Realm.getDefaultInstance()
        val galleryRealmQuery = rGalleryMessage.where(
            LegalMessage::class.java
        )
        galleryRealmQuery.equalTo("id", messageId)
        val galleryMessage: LegalMessage? = galleryRealmQuery.findFirst()
        // A missing message or one without attachments leaves `list` empty, and the pager gets no
        // pages.
        if (galleryMessage != null && galleryMessage.attachments.size != 0) {
            fillItem(galleryMessage)
        }
        rGalleryMessage.close()
        val pagerAdapter = SectionsPagerAdapter(supportFragmentManager, list)
        findViewById<ViewPager>(R.id.viewPager).adapter = pagerAdapter
        // startPosition is 1-based, so a value of 2 selects page index 1.
        if (startPosition != 0) {
            findViewById<ViewPager>(R.id.viewPager).currentItem = startPosition - 1
            currentPosition = startPosition - 1
        }
        // The page listener is added only below, so the first counter text has to be set here
        // rather than in onPageSelected.
        findViewById<TextView>(R.id.tvCount).text =
            getCountS(currentPosition, list)
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        viewPager.addOnPageChangeListener(this)
        findViewById<ImageView>(R.id.ivClose).setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
        // Shares the URL held in the (type, url) pair of the current page.
        findViewById<ImageView>(R.id.ivShare).setOnClickListener {
            val second = list[currentPosition].second
            if (second != null) {
                shareContent(second.second)
            }
        }
    }

    /**
     * Sends the URL as plain text with ACTION_SEND, started directly rather than through a
     * chooser.
     */
    private fun shareContent(url: String) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_TEXT, url)
        shareIntent.type = "text/plain"
        startActivity(shareIntent)
    }

    // Collects the image and video attachments of the message and remembers the 1-based position of the opened one
    private fun fillItem(message: LegalMessage) {
        // mediaPosition counts only image and video attachments, so it tracks pager position
        // rather than attachment index. For attachments [pdf, image, video] with the video
        // opened, startPosition becomes 2.
        var mediaPosition = 0
        val messagem = message.attachments
        var i = 0
        val c = messagem.size
        while (i < c) {
            val mMessageAttach: MessageAttach? = message.attachments.get(i)
            // Null entries and every type other than image and video are skipped, so they get no
            // page.
            if (mMessageAttach != null && (mMessageAttach.type == "image" || mMessageAttach.type == "video")) {
                mediaPosition++
                list.add(
                    Pair<ContentFile?, Pair<String, String>?>(
                        ContentFile(
                            Uri.parse(mMessageAttach.url)
                        ),
                        Pair(mMessageAttach.type, mMessageAttach.url)
                    )
                )
                // If several media attachments share the opened URL, the last one sets
                // startPosition.
                if (mMessageAttach.url == attachUrl) {
                    startPosition = mediaPosition
                }
            }
            ++i
        }
    }

    override fun onResume() {
        super.onResume()

        // Show lock screen if needed
        if (PrivilixApplication.mayShowLockDialog() && LockManager.getInstance() != null) {
            val appLock = LockManager.getInstance().appLock
            if (appLock.isPasscodeSet) {
                val intent = Intent(this, LockActivity::class.java)
                intent.putExtra("type", 4)
                startActivity(intent)
            }
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    /**
     * Keeps currentPosition in step with swipes so sharing uses the visible page.
     */
    override fun onPageSelected(position: Int) {
        currentPosition = position
        findViewById<TextView>(R.id.tvCount).text =
            getCountS(position, list)
    }

    override fun onPageScrollStateChanged(state: Int) {}

    /**
     * Behaves like the close button: cancelled result and fade transition.
     */
    override fun onBackPressed() {
        setResult(RESULT_CANCELED)
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Builds a new GalleryViewFragment for each page from its own copy of the list reference;
     * FragmentStatePagerAdapter may destroy pages off screen and recreate them through getItem.
     */
    inner class SectionsPagerAdapter(
        fm: FragmentManager,
        private val list: List<Pair<ContentFile?, Pair<String, String>?>>
    ) : FragmentStatePagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            val contentFile = list[position].first
            val titleContent = list[position].second
            val type: String? = titleContent?.first
            // An entry without a ContentFile still gets a page, built from an empty Uri.
            return if (contentFile != null) {
                GalleryViewFragment.newInstance(contentFile.fileUri, type)
            } else GalleryViewFragment.newInstance(
                Uri.parse(""), type
            )
        }

        override fun getCount(): Int {
            return list.size
        }

        /**
         * Page 0 of three entries gives "1 of 3".
         */
        override fun getPageTitle(position: Int): CharSequence {
            return (position + 1).toString() + " of " + count
        }
    }

    companion object {
        const val EXTRA_CONTENT_ID = "message_id"
        const val EXTRA_CONTENT_URI = "content_uri"
        const val EXTRA_CONTENT_TYPE = "content_type"

        /**
         * Position 1 with three entries gives "2 из 3"; the !! throws if list is null.
         */
        private fun getCountS(position: Int, list: List<Pair<ContentFile?, Pair<String, String>?>>?): String {
            return (position + 1).toString() + " из " + list!!.size
        }
    }
}
