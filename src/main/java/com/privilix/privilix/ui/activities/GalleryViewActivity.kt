/*
 * Shows the non-deleted image and video messages from the default Realm as a swipeable full-screen
 * pager. It opens at the message whose id came in the intent. initViews turns each queried message
 * into a pair: a ContentFile uri, plus the message's type and content. It then gives the list to
 * SectionsPagerAdapter, which builds one GalleryViewFragment per entry. onPageSelected keeps
 * currentPosition and the counter text in step, and the share button sends the current entry's
 * content as plain text.
 */
package com.privilix.privilix.ui.activities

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
import com.privilix.privilix.customView.lollipin.managers.AppLock
import com.privilix.privilix.customView.lollipin.managers.LockManager
import com.privilix.privilix.entities.ContentFile
import com.privilix.privilix.entities.message.Message
import com.privilix.privilix.ui.fragments.GalleryViewFragment

import io.realm.Realm

import java.io.File

class GalleryViewActivity : AppCompatActivity(), ViewPager.OnPageChangeListener, IContract.IMessage {

  companion object {
    const val EXTRA_CONTENT_URI = "content_uri"
    const val EXTRA_CONTENT_TYPE = "content_type"
    const val EXTRA_CONTENT_ID = "message_id"

    /**
     * Converts the zero-based position to one-based, so position 2 in a five-item list gives "3 из
     * 5".
     */
    private fun getCountS(position: Int, list: List<Pair<ContentFile?, Pair<String?, String?>>>): String {
      return (position + 1).toString() + " из " + list.size
    }
  }

  private var currentPosition = 0
  private var startPosition = 0
  private var list: MutableList<Pair<ContentFile?, Pair<String?, String?>>>? = null
  private var messageId: String? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_gallery_view)
    if (intent.getStringExtra(EXTRA_CONTENT_ID) != null) {
      messageId = intent.getStringExtra(EXTRA_CONTENT_ID)
    }
    val window = window

    // On API 21 and above, the window draws behind the system bars and lays out without limits,
    // which gives a full-screen page.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
      window.setFlags(
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
      )
    }

    initViews()
  }

  private fun initViews() {
    val realm = Realm.getDefaultInstance()
    // Sorting by created_at makes page order follow message creation order. The loop index over
    // these results is what startPosition records.
    val results = realm.where(
      Message::class.java
    ).contains("type", "image").equalTo("deleted", false).or().
      contains("type", "video").equalTo("deleted", false).sort("created_at").findAll()

    list = ArrayList<Pair<ContentFile?, Pair<String?, String?>>>()
    if (results != null && results.size != 0) {
      for (i in 0 until results.size) {
        val message = results[i]
        if (message != null) {
          val content = message.content
          val type = message.type
          val uri: Uri
          // The local image file is used when the message has an image part whose file still
          // exists. Otherwise the message's own content string is parsed as the uri.
          uri = if (message.messagePartsImage != null) {
            val part = message.messagePartsImage
            val image = part.images.first()
            if (image != null) {
              // content starts with a scheme prefix, the rest is the local file path
              val path = image.content.substring(6)
              val file = File(path)
              if (file.exists()) {
                Uri.parse(image.content)
              }
              else{
                Uri.parse(message.content)
              }
            }else{
              Uri.parse(message.content)
            }
          } else {
            Uri.parse(message.content)
          }
          (list as java.util.ArrayList<Pair<ContentFile?, Pair<String?, String?>>>).add(
            Pair(
              ContentFile(
                uri
              ), Pair(type, content)
            )
          )
          // startPosition takes the index of the message matching the intent's id. With no match
          // it stays 0, and the pager opens on the first page.
          if (message.id == messageId) {
            startPosition = i
          }
        }
      }
    }

    // The list holds only uris and strings taken from the messages, so the Realm can be closed
    // before the adapter reads the list.
    realm.close()

    val sectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager, list as java.util.ArrayList<Pair<ContentFile?, Pair<String?, String?>>>)

    val viewPager = findViewById<ViewPager>(R.id.viewPager)
    viewPager.adapter = sectionsPagerAdapter
    // Page 0 is the pager's default, so the current item is set only when starting further in.
    if (startPosition != 0){
      viewPager.currentItem = startPosition
      currentPosition = startPosition
    }
    findViewById<TextView>(R.id.tvCount).text = getCountS(currentPosition, list!!)

    viewPager.addOnPageChangeListener(this)
    findViewById<ImageView>(R.id.ivClose).setOnClickListener {
      setResult(RESULT_CANCELED)
      finish()
      overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }
    findViewById<ImageView>(R.id.ivShare).setOnClickListener {
      // Sharing uses the second string of the pair, the message content, not the uri shown on the
      // page.
      val item = list!![currentPosition]
      if (item.second != null) {
        shareContent(item.second!!.second)
      }
    }
  }

  private fun shareContent(urlLanding: String?) {
    val shareIntent = Intent(Intent.ACTION_SEND)
    shareIntent.action = Intent.ACTION_SEND
    shareIntent.putExtra(Intent.EXTRA_TEXT, urlLanding)
    shareIntent.type = "text/plain"
    startActivity(shareIntent)
  }

  override fun onResume() {
    super.onResume()
    // Each time the gallery resumes, it starts LockActivity with type 4 if the application allows
    // the lock dialog and a passcode is set.
    if (PrivilixApplication.mayShowLockDialog() && LockManager.getInstance() != null) {
      val lockManager = LockManager.getInstance()
      val appLock: AppLock = lockManager.getAppLock()
      if (appLock.isPasscodeSet()) {
        val i = Intent(this, LockActivity::class.java)
        i.putExtra("type", 4)
        startActivity(i)
      }
    }
  }

  override fun onPageScrollStateChanged(state: Int) {}
  override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    // position - текущая обрабатываемая страница
    // positionOffset - пеймер прокрутки окна (0.0-1.0) возращает 0 когда окно установлено
    // positionOffsetPixels - смещение окна в пикселях ( 0 - ненулевое значение)

  }

  /**
   * The share button reads currentPosition, so it must follow every page change along with the
   * counter.
   */
  override fun onPageSelected(position: Int) {
    currentPosition = position
    findViewById<TextView>(R.id.tvCount).text = getCountS(position, list!!)
  }

  override fun onBackPressed() {
    setResult(RESULT_CANCELED)
    finish()
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
  }

  /**
   * Page i is always built from entry i of the list made in initViews.
   */
  inner class SectionsPagerAdapter(fm: FragmentManager, private val list: List<Pair<ContentFile?, Pair<String?, String?>>>) :
    FragmentStatePagerAdapter(fm) {
    override fun getItem(position: Int): Fragment {
      val contentFile = list[position].first
      val type = list[position].second
      val stringItem = type?.first
      // An entry without a ContentFile still gets a fragment, with an empty uri and the same type
      // string.
      return if (contentFile != null) {
        GalleryViewFragment.newInstance(
          contentFile.fileUri,
          stringItem
        )
      } else {
        GalleryViewFragment.newInstance(
          Uri.parse(""),
          stringItem
        )
      }

    }

    override fun getCount(): Int {
      return list.size
    }

    /**
     * Titles use the same one-based numbering as the counter: index 0 of 3 gives "1 of 3".
     */
    override fun getPageTitle(position: Int): CharSequence? {
      return (position + 1).toString() + " of " + list.size
    }
  }
}
