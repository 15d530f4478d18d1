/*
 * Shows one legal discussion as a chat list backed by a live Realm query, lets the user attach
 * gallery images, camera photos and documents to the next message, and opens, downloads or plays
 * the attachments of existing messages. onCreate reads the discussion id from the launching
 * intent. initViews then binds LegalChatListAdapter to the DatabaseUtils results, and a Realm
 * change listener turns database changes into adapter notifications and auto-scrolling. Network
 * work goes through DataManager, whose request codes come back in onDataManagerSuccess and
 * onDataManagerError to stop spinners, reset the loading flag and chain the next request. Pending
 * attachments live as path strings in four lists that setFiles merges into removable chips. The
 * fromNext flag links the code that launches other screens with the connectivity receiver, so that
 * coming back from those screens does not reload the chat.
 */
package com.privilix.privilix.ui.activities.legal

import android.Manifest
import android.animation.Animator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.ConnectivityManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.MimeTypeMap
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.privilix.privilix.R
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.customView.AudioLegalMediaPlayer
import com.privilix.privilix.customView.CustomRecyclerView
import com.privilix.privilix.customView.ItemOffsetDecoration
import com.privilix.privilix.customView.WrapContentLinearLayoutManager
import com.privilix.privilix.customView.appViews.ActionBarViews
import com.privilix.privilix.customView.matisse.MimeType
import com.privilix.privilix.customView.matisse.engine.impl.GlideEngine
import com.privilix.privilix.customView.matisse.internal.entity.Album
import com.privilix.privilix.customView.matisse.internal.entity.CaptureStrategy
import com.privilix.privilix.customView.matisse.internal.entity.Item
import com.privilix.privilix.customView.matisse.internal.entity.SelectionSpec
import com.privilix.privilix.customView.matisse.internal.model.AlbumCollection
import com.privilix.privilix.customView.matisse.internal.model.AlbumMediaCollection
import com.privilix.privilix.customView.matisse.internal.model.SelectedItemCollection
import com.privilix.privilix.customView.matisse.internal.ui.adapter.AlbumMediaAdapter
import com.privilix.privilix.customView.matisse.listener.OnCheckedListener
import com.privilix.privilix.customView.matisse.listener.OnSelectedListener
import com.privilix.privilix.customView.swipeLayout.CustomSwipeRefreshLayout
import com.privilix.privilix.dataManager.DataManager
import com.privilix.privilix.entities.Profile
import com.privilix.privilix.entities.legal.LegalMessage
import com.privilix.privilix.entities.legal.MessageAttach
import com.privilix.privilix.helpers.AnimationHelper
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.helpers.ConverterHelper
import com.privilix.privilix.helpers.FileHelper
import com.privilix.privilix.helpers.KeyboardHelper
import com.privilix.privilix.helpers.NetworkHelper
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.interfaces.OnItemLegalMessageListener
import com.privilix.privilix.interfaces.SelectionProvider
import com.privilix.privilix.ui.activities.BaseActivity
import com.privilix.privilix.ui.activities.chatMultiselect.ChatMultiselectAlbumsActivity
import com.privilix.privilix.ui.adapters.legal.LegalChatListAdapter
import com.privilix.privilix.ui.dialogs.InfoMainDialog
import com.privilix.privilix.ui.dialogs.SpinnerDialog
import com.privilix.privilix.utils.DatabaseUtils
import com.privilix.privilix.utils.FileUtils
import com.privilix.privilix.utils.LegalDocPreview

import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmResults

import java.io.BufferedInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Implements every listener that the media picker, the chat adapter and DataManager call back
 * into, so all of their events land on this one activity instance.
 */
@Suppress("DEPRECATION")
class LegalChatActivity : BaseActivity(), OnDataManagerListener, AlbumMediaAdapter.OnImageClickListener, AlbumMediaAdapter.CheckStateListener, AlbumMediaAdapter.OnMediaClickListener, CustomRecyclerView.OnDispatchListener, AlbumMediaCollection.AlbumMediaCallbacks, OnItemLegalMessageListener, AlbumCollection.AlbumCallbacks, SelectionProvider {

    /**
     * Created in onCreate with this activity as its listener; each request it sends is answered
     * through onDataManagerSuccess or onDataManagerError with the request's code.
     */
    var dataManager: DataManager? = null
    var profile: Profile? = null
    /**
     * Live Realm results that the chat adapter reads directly; initViews attaches one change
     * listener to them, and onDestroy removes it.
     */
    private var messages: RealmResults<LegalMessage>? = null
    var chatAdapter: LegalChatListAdapter? = null
    var mLinearLayoutManager: WrapContentLinearLayoutManager? = null
    var spinnerDialog: SpinnerDialog? = null
    /**
     * Time in milliseconds at which showSpinner last actually displayed the dialog; calls that are
     * skipped because the dialog is already showing leave it unchanged.
     */
    var startLoading: Long = 0
    /**
     * Slide animations played on the scroll-to-bottom button (flScroll) as the scroll listener
     * shows or hides it.
     */
    private var showAnimation: Animation? = null
    private var hideAnimation: Animation? = null
    private var mSpec: SelectionSpec? = null
    private var broadcastReceiver: BroadcastReceiver? = null
    private var mAdapter: AlbumMediaAdapter? = null
    /**
     * Target of the last camera capture, set as a side effect of reading outputMediaFile; the
     * CREATE_PHOTO result adds its path, and nothing is added while it is null.
     */
    private var mFile: File? = null
    /**
     * At most one player exists at a time; tapping another audio message releases it and replaces
     * it, and DownloadFile compares against this field so an older download does not prepare a
     * replaced player.
     */
    private var audioMediaPlayer: AudioLegalMediaPlayer? = null

    /**
     * Paths picked in the inline gallery strip; a var because onImageClick swaps in a fresh list
     * rebuilt from the adapter selection.
     */
    var countSelectFromList = arrayListOf<String>()
    /**
     * The other pending-attachment lists: full-screen gallery picks, the camera file, and picked
     * documents; setFiles merges them with the inline list.
     */
    val countSelectFromGallery = arrayListOf<String>()
    val countSelectFromCamera = arrayListOf<String>()
    val countSelectDoc = arrayListOf<String>()

    /**
     * True from the moment loadMessages sends a request until request 164 succeeds or any request
     * fails; pull-to-refresh does nothing while it is set.
     */
    private var flagLoading: Boolean = false
    /**
     * Set just before another screen or picker is launched; the next connectivity broadcast that
     * carries networkInfo clears it without reloading, so returning here does not show the spinner
     * again.
     */
    private var fromNext = false
    /**
     * Controls whether Realm insertions jump the list to the last message; cleared on pause and
     * while the user has scrolled away from the bottom.
     */
    private var needScrollBottom: Boolean = true
    /**
     * Page index sent with each message request; starts at 1 and grows by one on each
     * pull-to-refresh once at least 25 messages are stored.
     */
    private var pageID = 1
    /**
     * Read from the intent extras; when false, initViews hides the message input row (llChat).
     */
    private var discussionEnabled = true
    /**
     * Parsed from the DISCUSSION_ID string extra; that extra must hold a decimal integer, because
     * Integer.valueOf throws NumberFormatException otherwise and onCreate stops there.
     */
    var discussionID: Int = 0
    /**
     * URL of the last tapped application attachment; kept in a field because the download dialog
     * callback reads it after onClickMessage has returned.
     */
    private var filePathShare: String? = null

    private val mAlbumMediaCollection = AlbumMediaCollection()
    private val mAlbumCollection = AlbumCollection()
    /**
     * Hands the media adapter mSelectedCollection, so the thumbnails' checked state and the
     * selection saved with the instance state are the same object.
     */
    override fun provideSelectedItemCollection(): SelectedItemCollection {
        return mSelectedCollection
    }

    private val mSelectedCollection = SelectedItemCollection(this)
    /**
     * A second selection collection; in this class it is only created, saved and restored
     * alongside mSelectedCollection.
     */
    private val selectedItemCollection = SelectedItemCollection(this)

    /**
     * The order matters: mSelectedCollection must be restored before the media adapter is built
     * around it, and the intent extras must be read before initViews because initViews uses
     * discussionEnabled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_legal_chat)
        findViews()

        // Passing this twice gives DataManager both its context and the listener that receives
        // request results.
        dataManager = DataManager(this, this)

        mSpec = SelectionSpec.getInstance()

        mSelectedCollection.onCreate(savedInstanceState)
        // Registers this activity for album callbacks and restores which album was selected before
        // recreation; onAlbumLoad later uses that index.
        mAlbumCollection.onCreate(this, this)
        mAlbumCollection.onRestoreInstanceState(savedInstanceState)
        selectedItemCollection.onCreate(savedInstanceState)

        // The gallery thumbnail adapter is bound to rvPhoto and reports checks and media clicks
        // back to this activity through the two listeners registered next.
        mAdapter = AlbumMediaAdapter(this, provideSelectedItemCollection(), findViewById(R.id.rvPhoto) as RecyclerView, this, R.layout.media_grid_item)
        mAdapter!!.registerCheckStateListener(this)
        mAdapter!!.registerOnMediaClickListener(this)


        val messageBundle = intent.extras
        if (messageBundle != null) {
            // Both extras are applied only when DISCUSSION_ID is present; otherwise discussionID
            // stays 0 and the input row stays enabled.
            if (messageBundle.containsKey(DISCUSSION_ID)) {
                val discussionID: String = messageBundle.getString(DISCUSSION_ID, "")
                this.discussionID = Integer.valueOf(discussionID)
                discussionEnabled = messageBundle.getBoolean(DISCUSSION_ENABLED, true)
            }
        }

        initViews()

        // chatAdapter is created inside initViews, so this call and the scroll to the last row
        // must come after it.
        chatAdapter!!.showAllMessages()
        scrollToChatPosition(chatAdapter!!.itemCount - 1)
    }

    override fun initActionBar(actionBar: ActionBar) {
        // The system action bar is hidden; setupActionBar inflates a custom bar into ll_tabbar
        // instead.
        actionBar.hideActionBar()
    }

    /**
     * All three collections save their state into the same bundle, and onCreate restores them in
     * matching calls.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mSelectedCollection.onSaveInstanceState(outState)
        mAlbumCollection.onSaveInstanceState(outState)
        selectedItemCollection.onSaveInstanceState(outState)
    }

    /**
     * Clears the listeners that onAlbumSelected put on the SelectionSpec instance, drops the Realm
     * listener, and releases the audio player so it stops with the screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        mAlbumCollection.onDestroy()
        mAlbumMediaCollection.onDestroy()
        mSpec!!.onCheckedListener = null
        mSpec!!.onSelectedListener = null
        messages?.removeAllChangeListeners()
        audioMediaPlayer?.release()
        audioMediaPlayer = null
    }

    /**
     * Back finishes with RESULT_OK and an empty intent, the same result as the bar's first button.
     */
    override fun onBackPressed() {
        val returnIntent = Intent()
        setResult(Activity.RESULT_OK, returnIntent)
        finishActivityWithAnimation()
    }

    /**
     * Moves the album cursor to the remembered selection index and loads that album's media; the
     * work is posted to the main looper, so it runs on the UI thread after this callback returns.
     */
    override fun onAlbumLoad(cursor: Cursor) {
        val handler = Handler(Looper.getMainLooper())
        handler.post(object : Runnable {
            override fun run() {
                cursor.moveToPosition(mAlbumCollection.currentSelection)
                onAlbumSelected(Album.valueOf(cursor))
            }
        })
    }

    override fun onAlbumReset() {
    }


    /**
     * Reconfigures the SelectionSpec instance on every album load: capture on, numbered selection,
     * up to 100 items, every MIME type, and images loaded through GlideEngine.
     */
    fun onAlbumSelected(album: Album) {
        val selectionSpec = SelectionSpec.getInstance()

        selectionSpec.capture = true
        selectionSpec.countable = true
        selectionSpec.maxSelectable = 100
        selectionSpec.mimeTypeSet = MimeType.ofAll()
        selectionSpec.imageEngine = GlideEngine()
        selectionSpec.onSelectedListener = OnSelectedListener { _, _ -> }
        selectionSpec.onCheckedListener = OnCheckedListener { }
        selectionSpec.captureStrategy = CaptureStrategy(true, "com.privilix.gazprom.provider", "test")

        // The media collection is re-created with this activity as its callback each time, and
        // then loads the album with the capture flag just set.
        mAlbumMediaCollection.onCreate(this, this)
        mAlbumMediaCollection.load(album, selectionSpec.capture)
    }

    /**
     * Gives the thumbnail adapter the new media cursor; notifyDataSetChanged is called first,
     * followed by the cursor swap.
     */
    override fun onAlbumMediaLoad(cursor: Cursor) {
        mAdapter!!.notifyDataSetChanged()
        mAdapter!!.swapCursor(cursor)
    }


    override fun onAlbumMediaReset() {
    }

    /**
     * Turns auto-scroll back on when the last message is at most two rows past the last visible
     * one; for example, 30 items with row 28 visible gives 30 <= 30. A fresh receiver is
     * registered on every resume and unregistered in onPause.
     */
    override fun onResume() {
        super.onResume()
        if (chatAdapter != null && mLinearLayoutManager != null) {
            if (chatAdapter!!.itemCount <= mLinearLayoutManager!!.findLastVisibleItemPosition() + 2) {
                needScrollBottom = true
            }
        }
        registerConnectedReceiver()
    }

    /**
     * Auto-scroll is switched off while paused so that updates arriving in the background do not
     * move the list; the keyboard is hidden, and the receiver from onResume is unregistered.
     */
    override fun onPause() {
        super.onPause()
        needScrollBottom = false
        if (currentFocus != null) {
            KeyboardHelper.hideKeyboard(currentFocus, this)
        }
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver!!)
        }
    }

    /**
     * CONNECTIVITY_ACTION is a sticky broadcast, so registering delivers the current state at
     * once; that is why fromNext has to skip a reload when returning from another screen.
     */
    private fun registerConnectedReceiver() {
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.extras != null) {
                    // Only broadcasts that carry a networkInfo extra are handled; fromNext is
                    // reset on each of them whether or not a reload ran.
                    intent.extras!!.get("networkInfo")?.let {
                        if (Utils.isNetworkAvailable(this@LegalChatActivity) && !fromNext) {
                            showSpinner()
                            loadMessages()
                        }
                        fromNext = false
                    }
                }
            }
        }
        registerReceiver(broadcastReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    private fun findViews() {
        setupActionBar()
    }

    /**
     * Rebuilds the custom bar from ActionBarViews; of the two click listeners passed, the first
     * finishes with RESULT_OK and the second with RESULT_CANCELED, both with a fade transition.
     */
    private fun setupActionBar() {
        val llActionBar = findViewById(R.id.ll_tabbar) as LinearLayout
        llActionBar.removeAllViews()
        llActionBar.addView(
                ActionBarViews.getLLActionBar(
                        llActionBar.context,
                        R.id.iv_home,
                        -1,
                        R.string.title_legal_full,
                        null,
                        R.id.iv_clear_from,
                        R.drawable.activity_close_icon,
                        View.OnClickListener {
                            val returnIntent = Intent()
                            setResult(Activity.RESULT_OK, returnIntent)
                            finishActivityWithAnimation()
                        },
                        View.OnClickListener {
                            val returnIntent = Intent()
                            setResult(Activity.RESULT_CANCELED, returnIntent)
                            finishActivityWithAnimation()
                        })
        )
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initViews() {
        profile = AppStorage(this).profile

        val chat = findViewById(R.id.llChat) as LinearLayout
        chat.visibility = if (discussionEnabled) View.VISIBLE else View.GONE

        spinnerDialog = SpinnerDialog(this)

        showSpinner()

        showAnimation = AnimationUtils.loadAnimation(this, R.anim.btn_scroll_up)
        hideAnimation = AnimationUtils.loadAnimation(this, R.anim.btn_scroll_down)

        // The adapter and the change listener both take this same results object, so database
        // writes show up in the list without a manual reload.
        messages = DatabaseUtils.getLegalMessagesFromDB()

        chatAdapter = LegalChatListAdapter(messages!!, this)

        setupMessagesChangeListener(messages)
        setupMessagesRV()
        setupPhotoRV()
        setupMenuItemsAvailable()


        val ivPhoto = findViewById(R.id.ivPhoto) as ImageView
        ivPhoto.setOnClickListener(ivPhotoClickListener)

        val btnSendMessage = findViewById(R.id.btnSendMessage) as ImageView
        btnSendMessage.setOnClickListener(sendMessageClickListener)

        val flScroll = findViewById(R.id.flScroll) as FrameLayout
        flScroll.setOnClickListener(scrollBottomClickListener)

        val etMessage = findViewById(R.id.etMessage) as AppCompatEditText
        etMessage.addTextChangedListener(messageTextWatcher)
        // Returns false so the EditText still handles the touch and takes focus; a press while the
        // attachment panel is open collapses the panel first.
        etMessage.setOnTouchListener { v: View, event: MotionEvent ->
            if (event.action == MotionEvent.ACTION_DOWN && findViewById<LinearLayout>(R.id.llPhoto).visibility == View.VISIBLE) {
                hidePhotoMenuWhenWriteMessage()
            }
            false
        }
        // Consumes clicks so they don't reach the chat behind the open menu
        val flForeground = findViewById(R.id.flForeground) as FrameLayout
        flForeground.setOnClickListener { }
        val flCreatePhoto = findViewById(R.id.flCreatePhoto) as FrameLayout
        // The camera tile asks for camera permission if needed and then starts a capture into
        // outputMediaFile.
        flCreatePhoto.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        onImageCreate()
                    }
                }
        )
    }

    /**
     * Wrapped in runOnUiThread because the download thread and the connectivity receiver call it
     * too; it skips showing when the dialog is already visible or the activity is finishing.
     */
    fun showSpinner() {
        runOnUiThread {
            if (spinnerDialog != null && !spinnerDialog!!.isShowing && !isFinishing) {
                startLoading = System.currentTimeMillis()
                spinnerDialog!!.show()
                spinnerDialog!!.startAnimation()
            }
        }
    }

    /**
     * Hides the dialog rather than dismissing it, so the same SpinnerDialog can be shown again
     * later; like showSpinner, it is safe to call from the download thread.
     */
    private fun hideSpinner() {
        runOnUiThread(object : Runnable {
            override fun run() {
                if (spinnerDialog != null && spinnerDialog!!.isShowing && !isFinishing) {
                    spinnerDialog!!.hide()
                    spinnerDialog!!.stopAnimation()
                }
            }
        })
    }

    /**
     * Starts a LegalDocPreview task with the given id and content and does not wait for its
     * result.
     */
    fun addWebView(messageId: Int, messageContent: String) {
        LegalDocPreview(messageId, messageContent).execute()
    }

    /**
     * Marks loading before the request goes out, and requests page pageID of this discussion with
     * the profile token, or with an empty token when there is no profile or token.
     */
    private fun loadMessages() {
        flagLoading = true
        if (profile != null && profile!!.token != null) {
            dataManager!!.getLegalMessages("concierge_client", profile!!.token, discussionID, pageID)
        } else {
            dataManager!!.getLegalMessages("concierge_client", "", discussionID, pageID)
        }
    }

    /**
     * Rebuilds the chip strip from nothing on every call, merging documents, camera, full gallery
     * and inline picks in that order. The image counter counts only camera and full-gallery paths,
     * so 1 camera, 2 gallery, 3 inline and 1 document shows 3 images, 1 document and 7 chips.
     */
    private fun setFiles() {
        val tabAction = findViewById(R.id.llTabAction) as LinearLayout
        tabAction.removeAllViews()

        val countPhotos = arrayListOf<String>()
        countPhotos.addAll(countSelectDoc)
        countPhotos.addAll(countSelectFromCamera)
        countPhotos.addAll(countSelectFromGallery)
        countPhotos.addAll(countSelectFromList)

        val countLabel: String = (countSelectFromCamera.size + countSelectFromGallery.size).toString()
        val tvImageCount = findViewById(R.id.tvImageCount) as TextView
        tvImageCount.text = countLabel

        val countDoc: String = (countSelectDoc.size).toString()
        val tvDocCount = findViewById(R.id.tvDocCount) as TextView
        tvDocCount.text = countDoc

        // The show animation starts only if svFiles is not already visible, while the hide
        // animation starts on every call that finds no paths.
        if (countPhotos.size > 0) {
            if (findViewById<HorizontalScrollView>(R.id.svFiles).visibility != View.VISIBLE) {
                AnimationHelper.getAnimatorSetShowFiles(findViewById(R.id.svFiles)).start()
            }
        } else {
            AnimationHelper.getAnimatorSetHideFiles(findViewById(R.id.svFiles)).start()
        }

        val size = countPhotos.size
        for (i in 0 until size) {
            val fileName = countPhotos[i]
            // The chip is inflated with no parent, so its LinearLayout.LayoutParams are built and
            // set by hand below.
            val view = LayoutInflater.from(findViewById<LinearLayout>(R.id.llTabAction).context).inflate(R.layout.item_legal_file, null, false)
            val tvName = view.findViewById(R.id.tv_name) as TextView
            tvName.text = FileHelper.getFileNameFromUrlWithFormat(fileName)
            val ivClear = view.findViewById(R.id.iv_search_clear) as ImageView
            // Removing a chip takes out the first equal path from each of the four lists, unchecks
            // it in the gallery adapter, and redraws, so a path picked in two places needs two
            // taps.
            ivClear.setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            countSelectFromCamera.remove(fileName)
                            countSelectDoc.remove(fileName)
                            countSelectFromGallery.remove(fileName)
                            countSelectFromList.remove(fileName)

                            if (mAdapter != null) {
                                mAdapter!!.removeSelection(fileName)
                            }

                            setFiles()
                        }
                    }
            )

            val layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            )

            layoutParams.rightMargin = ConverterHelper.getPxFromDp(findViewById<LinearLayout>(R.id.llTabAction).context,8)
            // Only the first chip gets an 8 dp left margin; every chip has an 8 dp right margin,
            // so neighbouring chips are 8 dp apart.
            if (i == 0) {
                layoutParams.leftMargin = ConverterHelper.getPxFromDp(findViewById<LinearLayout>(R.id.llTabAction).context,8)
            } else {
                layoutParams.leftMargin = ConverterHelper.getPxFromDp(findViewById<LinearLayout>(R.id.llTabAction).context,0)
            }

            view.layoutParams = layoutParams

            tabAction.addView(view)

        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupMessagesRV() {
        val itemAnimator = DefaultItemAnimator()
        itemAnimator.supportsChangeAnimations = false
        itemAnimator.changeDuration = 0
        itemAnimator.addDuration = 0
        itemAnimator.removeDuration = 0

        mLinearLayoutManager = WrapContentLinearLayoutManager(findViewById<CustomRecyclerView>(R.id.rvChat).context, RecyclerView.VERTICAL, false)
        mLinearLayoutManager!!.isSmoothScrollbarEnabled = true

        val rvChat = findViewById(R.id.rvChat) as CustomRecyclerView
        rvChat.itemAnimator = itemAnimator
        rvChat.layoutManager = mLinearLayoutManager
        rvChat.adapter = chatAdapter

        rvChat.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // When the last row is not the last visible one, for example row 35 of 40, the scroll
            // button slides in and auto-scroll turns off; reaching the bottom hides the button and
            // turns auto-scroll back on.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (mLinearLayoutManager!!.findLastVisibleItemPosition() != chatAdapter!!.itemCount - 1) {
                    if (findViewById<FrameLayout>(R.id.flScroll).visibility != View.VISIBLE) {
                        findViewById<FrameLayout>(R.id.flScroll).startAnimation(showAnimation)
                        findViewById<FrameLayout>(R.id.flScroll).visibility = View.VISIBLE
                        needScrollBottom = false
                    }
                } else {
                    if (findViewById<FrameLayout>(R.id.flScroll).visibility == View.VISIBLE) {
                        findViewById<FrameLayout>(R.id.flScroll).startAnimation(hideAnimation)
                        findViewById<FrameLayout>(R.id.flScroll).visibility = View.GONE

                    }
                    needScrollBottom = true
                }
            }

        })

        // The RecyclerView reports dispatched touches to onDispatchTouch on this activity.
        rvChat.setOnDispatchListener(this)

        val srlChat = findViewById(R.id.srlChat) as CustomSwipeRefreshLayout
        srlChat.setOnRefreshListener(object : CustomSwipeRefreshLayout.OnRefreshListener {
            // A pull is ignored while a load is running or when offline. With 25 or more stored
            // messages it requests the next page and keeps the indicator spinning; with fewer it
            // stops the indicator and reloads the current page.
            override fun onRefresh() {
                if (!flagLoading) {
                    if (NetworkHelper.isNetworkAvailable(this@LegalChatActivity)) {
                        if (messages!!.size >= 25) {
                            findViewById<CustomSwipeRefreshLayout>(R.id.srlChat).setRefreshing(true)
                            pageID++
                            loadMessages()
                        } else {
                            flagLoading = false
                            findViewById<CustomSwipeRefreshLayout>(R.id.srlChat).setRefreshing(false)
                            loadMessages()
                        }
                    }
                }
            }
        })
        // Starts the chat on its last row; with an empty adapter the position passed is -1.
        scrollToChatPosition(chatAdapter!!.itemCount - 1)
    }

    /**
     * Horizontal strip of gallery thumbnails driven by mAdapter, spaced by the item_offset
     * dimension.
     */
    private fun setupPhotoRV() {
        val photoAnimator = DefaultItemAnimator()
        val rvPhoto = findViewById(R.id.rvPhoto) as RecyclerView
        rvPhoto.itemAnimator = photoAnimator
        rvPhoto.addItemDecoration(ItemOffsetDecoration(this, R.dimen.item_offset))
        rvPhoto.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rvPhoto.adapter = mAdapter
    }

    /**
     * Makes the Gallery and Docs items usable; what a tap on them does is set later by
     * setGalleryActive and setDocsActive.
     */
    private fun setupMenuItemsAvailable() {
        findViewById<LinearLayout>(R.id.llGallery).isEnabled = true
        findViewById<LinearLayout>(R.id.llGallery).visibility = View.VISIBLE

        findViewById<LinearLayout>(R.id.llDocs).isEnabled = true
        findViewById<LinearLayout>(R.id.llDocs).visibility = View.VISIBLE
    }

    /**
     * The fade pair passed after finish replaces the default exit transition.
     */
    private fun finishActivityWithAnimation() {
        this@LegalChatActivity.finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Inactive state: greyed text and icon, and a tap disables the item and asks for storage
     * permission on API 23 and above; onRequestPermissionsResult enables it again. Active state: a
     * tap opens the system document picker.
     */
    private fun setDocsActive(isActive: Boolean) {
        if (!isActive) {
            findViewById<TextView>(R.id.tvDocs).setTextColor(ContextCompat.getColor(findViewById<TextView>(R.id.tvDocs).context, R.color.colorAccentBlack20))
            findViewById<ImageView>(R.id.ivDocs).setImageResource(R.drawable.chat_doc_inactive)
            findViewById<LinearLayout>(R.id.llDocs).setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            findViewById<LinearLayout>(R.id.llDocs).isEnabled = false
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_FOR_STORAGE_PERMISSION)
                            }
                        }
                    }
            )
        } else {
            findViewById<TextView>(R.id.tvDocs).setTextColor(ContextCompat.getColor(findViewById<TextView>(R.id.tvDocs).context, R.color.colorAccentBlack))
            findViewById<ImageView>(R.id.ivDocs).setImageResource(R.drawable.icon_document_select)
            findViewById<LinearLayout>(R.id.llDocs).setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // Before launching, fromNext is set so the return does not reload the
                            // chat, the item is disabled until onActivityResult, and any earlier
                            // document picks are cleared so the new result replaces them.
                            fromNext = true
                            findViewById<LinearLayout>(R.id.llDocs).isEnabled = false
                            if (countSelectDoc.size > 0) {
                                countSelectDoc.clear()
                            }
                            setFiles()
                            val mimeTypes = arrayOf("application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "text/plain", "audio/*", "application/pdf")
                            val intentChoose = Intent()
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                intentChoose.action = Intent.ACTION_OPEN_DOCUMENT
                            }
                            intentChoose.addCategory(Intent.CATEGORY_OPENABLE)
                            intentChoose.putExtra("android.content.extra.SHOW_ADVANCED", true)
                            intentChoose.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                intentChoose.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                            }

                            val uri = Uri.parse(Environment.getExternalStorageDirectory().toString())
                            intentChoose.data = uri

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                intentChoose.type = "*/*"
                                intentChoose.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
                            } else {
                                val mimeTypesStr = StringBuilder()
                                for (mimeType in mimeTypes) {
                                    mimeTypesStr.append(mimeType).append("|")
                                }
                                intentChoose.type = mimeTypesStr.substring(0, mimeTypesStr.length - 1)
                            }

                            startActivityForResult(Intent.createChooser(intentChoose, ""), CHOOSE_FILE)
                        }
                    }
            )
        }
    }

    /**
     * Same two states as setDocsActive, but the active tap clears earlier full-gallery picks and
     * opens ChatMultiselectAlbumsActivity, which answers with a list of paths under
     * MULTI_SELECT_IMAGE.
     */
    private fun setGalleryActive(isActive: Boolean) {
        if (!isActive) {
            findViewById<TextView>(R.id.tvGallery).setTextColor(ContextCompat.getColor(this@LegalChatActivity, R.color.colorAccentBlack20))
            findViewById<ImageView>(R.id.ivGallery).setImageResource(R.drawable.chat_gallery_inactive)
            findViewById<LinearLayout>(R.id.llGallery).setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            findViewById<LinearLayout>(R.id.llGallery).isEnabled = false
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_FOR_STORAGE_PERMISSION)
                            }
                        }
                    }
            )
        } else {
            findViewById<TextView>(R.id.tvGallery).setTextColor(ContextCompat.getColor(this@LegalChatActivity, R.color.colorAccentBlack))
            findViewById<ImageView>(R.id.ivGallery).setImageResource(R.drawable.icon_galery_select)
            findViewById<LinearLayout>(R.id.llGallery).setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            fromNext = true
                            findViewById<LinearLayout>(R.id.llGallery).isEnabled = false
                            if (countSelectFromGallery.size > 0) {
                                countSelectFromGallery.clear()
                            }
                            setFiles()
                            val intent = Intent(this@LegalChatActivity, ChatMultiselectAlbumsActivity::class.java)
                            startActivityForResult(intent, CHOOSE_FROM_GALLERY)
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                        }
                    }
            )
        }
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        findViewById<LinearLayout>(R.id.llGallery).isEnabled = true
        findViewById<LinearLayout>(R.id.llDocs).isEnabled = true

        if (resultCode == Activity.RESULT_OK) {
            // Full-gallery results are appended, and the chips are redrawn only when at least one
            // path came back.
            if (requestCode == CHOOSE_FROM_GALLERY && data != null) {
                val countSelectFromGallery = data.getStringArrayListExtra(MULTI_SELECT_IMAGE)
                if (countSelectFromGallery != null) {
                    if (countSelectFromGallery.size > 0) {
                        this.countSelectFromGallery.addAll(countSelectFromGallery)
                        setFiles()
                    }
                }
            }
            // The camera writes into the file chosen when the capture started, so its path comes
            // from mFile rather than from the result intent.
            if (requestCode == CREATE_PHOTO) {
                if (mFile != null) {
                    val uriDir = mFile!!.path
                    countSelectFromCamera.add(uriDir)
                    setFiles()
                }
            }
            if (requestCode == CHOOSE_FILE && data != null) {
                // A multi-item pick arrives as clipData and a single pick as data; a null File
                // from FileUtils.getFile throws when its path is read and is skipped by the catch.
                if (data.clipData != null) {
                    for (i in 0 until data.clipData!!.itemCount) {
                        val item = data.clipData!!.getItemAt(i)
                        val file = FileUtils.getFile(item.uri, this)
                        try {
                            val uriDir = file.path
                            countSelectDoc.add(uriDir)
                        } catch (m: Exception) {
                            m.printStackTrace()
                        }
                    }
                } else {
                    val file = FileUtils.getFile(data.data, this)
                    if (file != null) {
                        try {
                            val uriDir = file.path
                            countSelectDoc.add(uriDir)
                        } catch (m: Exception) {
                            m.printStackTrace()
                        }
                    }
                }
                setFiles()
            }
        }
    }

    /**
     * The camera code opens the capture when permission is granted. The storage code enables both
     * items in every case, and only on a grant switches them to active, hides the camera tile,
     * loads albums and shows the strip; after a refusal the items stay greyed.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE_PHOTO) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openIntentForCreatePhoto()
            }
        } else if (requestCode == REQUEST_FOR_STORAGE_PERMISSION) {
            findViewById<LinearLayout>(R.id.llGallery).isEnabled = true
            findViewById<LinearLayout>(R.id.llDocs).isEnabled = true
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setGalleryActive(true)
                setDocsActive(true)
                findViewById<FrameLayout>(R.id.flCreatePhoto).visibility = View.GONE
                loadAlbums()
                setGalleryList()
            }
        }
    }

    /**
     * Hides the keyboard, animates the panel open and raises the foreground overlay so taps cannot
     * reach the chat. The photo button is then rebound, so its next tap closes the panel.
     */
    private fun showPhotoMenu() {
        KeyboardHelper.hideKeyboard(findViewById(R.id.etMessage) as AppCompatEditText, this)
        startShowMenuAnimation()
        findViewById<FrameLayout>(R.id.flForeground).visibility = View.VISIBLE
        if (mLinearLayoutManager != null && chatAdapter != null) {
            scrollToChatPosition(chatAdapter!!.itemCount - 1)
        }

        setGalleryList()
        setFiles()

        val ivPhoto = findViewById<ImageView>(R.id.ivPhoto)
        ivPhoto.setOnClickListener {
            hidePhotoMenu()
        }
    }

    /**
     * The strip's layout manager and adapter are attached again only when the adapter holds
     * exactly one item; it is refreshed in every case.
     */
    private fun setGalleryList() {
        findViewById<LinearLayout>(R.id.rlMenuPhoto).visibility = View.VISIBLE
        if (mAdapter != null) {
            if (mAdapter!!.itemCount == 1) {
                if (findViewById<RecyclerView>(R.id.rvPhoto) != null) {
                    findViewById<RecyclerView>(R.id.rvPhoto).layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
                    findViewById<RecyclerView>(R.id.rvPhoto).adapter = mAdapter
                }
            }
            mAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Animates the panel closed only if it is open, then rebinds the photo button to the same open
     * logic as ivPhotoClickListener.
     */
    private fun hidePhotoMenu() {
        if (findViewById<LinearLayout>(R.id.llPhoto).visibility == View.VISIBLE) {
            startHideMenuAnimation()
        }
        if (mLinearLayoutManager != null && chatAdapter != null) {
            scrollToChatPosition(chatAdapter!!.itemCount - 1)
        }
        val ivPhoto = findViewById<ImageView>(R.id.ivPhoto)
        ivPhoto.setOnClickListener {
            if (ContextCompat.checkSelfPermission(this@LegalChatActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                setGalleryActive(false)
                setDocsActive(false)
                findViewById<FrameLayout>(R.id.flCreatePhoto).visibility = View.VISIBLE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_FOR_STORAGE_PERMISSION)
                }
            } else {
                setGalleryActive(true)
                setDocsActive(true)
                findViewById<FrameLayout>(R.id.flCreatePhoto).visibility = View.GONE

                loadAlbums()
            }
            showPhotoMenu()
        }
    }

    /**
     * Collapses the panel when the user starts typing. The open handler it rebinds leaves the
     * camera tile's visibility as it was and does not load albums.
     */
    fun hidePhotoMenuWhenWriteMessage() {
        startHideMenuAnimationWhenWriteMessage()
        if (mLinearLayoutManager != null && chatAdapter != null) {
            scrollToChatPosition(chatAdapter!!.itemCount - 1)
        }
        val ivPhoto = findViewById<ImageView>(R.id.ivPhoto)
        ivPhoto.setOnClickListener {
            if (ContextCompat.checkSelfPermission(this@LegalChatActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                setGalleryActive(false)
                setDocsActive(false)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_FOR_STORAGE_PERMISSION)
                }
            } else {
                setGalleryActive(true)
                setDocsActive(true)
            }
            showPhotoMenu()
        }
    }

    /**
     * Old listeners are removed first so only one is attached. A null change set leads to a full
     * refresh; otherwise deletions, insertions and changes are reported by range in that order,
     * and any insertion scrolls down if auto-scroll is on.
     */
    private fun setupMessagesChangeListener(messages: RealmResults<LegalMessage>?) {
        if (messages != null) {
            messages.removeAllChangeListeners()
            messages.addChangeListener(object : OrderedRealmCollectionChangeListener<RealmResults<LegalMessage>> {
                override fun onChange(collection: RealmResults<LegalMessage>, changeSet: OrderedCollectionChangeSet?) {
                    if (changeSet == null && chatAdapter != null) {
                        chatAdapter!!.notifyDataSetChanged()
                    }

                    if (chatAdapter != null) {
                        chatAdapter!!.notifyItemRangeRemoved(changeSet!!.deletionRanges)
                        val insertionRanges = changeSet.insertionRanges
                        chatAdapter!!.notifyItemRangeInserted(insertionRanges)
                        chatAdapter!!.notifyItemRangeChanged(changeSet.changeRanges)

                        if (insertionRanges.isNotEmpty()) {
                            scrollToChatPosition()
                        }
                    }
                }
            })
        }
    }

    /**
     * First-open behaviour: without storage permission, Gallery and Docs are greyed, the camera
     * tile is shown and permission is requested; with it, both are active, the tile is hidden and
     * albums load. The panel opens in both cases.
     */
    private val ivPhotoClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            if (ContextCompat.checkSelfPermission(this@LegalChatActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                setGalleryActive(false)
                setDocsActive(false)
                findViewById<FrameLayout>(R.id.flCreatePhoto).visibility = View.VISIBLE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_FOR_STORAGE_PERMISSION)
                }
            } else {
                setGalleryActive(true)
                setDocsActive(true)
                findViewById<FrameLayout>(R.id.flCreatePhoto).visibility = View.GONE

                loadAlbums()
            }
            showPhotoMenu()
        }
    }

    /**
     * The panel starts 1 px tall and visible so the show animator can grow it. That animator
     * starts when the 0 to 45 degree rotation of the photo button starts, so both run together.
     */
    private fun startShowMenuAnimation() {
        findViewById<LinearLayout>(R.id.llPhoto).layoutParams.height = 1
        findViewById<LinearLayout>(R.id.llPhoto).requestLayout()
        findViewById<LinearLayout>(R.id.llPhoto).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.rlMenu).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.rlMenuPhoto).visibility = View.VISIBLE
        val rotate = AnimationHelper.getRotateAnimation(0f, 45f, 0.5f)
        rotate.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                val animator = AnimationHelper.getAnimatorSetShowMenuAnimation(findViewById<LinearLayout>(R.id.llPhoto))
                animator.start()
            }

            override fun onAnimationEnd(animation: Animation) {
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        findViewById<ImageView>(R.id.ivPhoto).startAnimation(rotate)
    }

    /**
     * Reverses the open: the button rotates from 45 back to 0 degrees, the panel and chip strip
     * collapse as the rotation starts, and the foreground overlay goes away when it ends.
     */
    private fun startHideMenuAnimation() {
        val hideAnimator = AnimationHelper.getAnimatorSetHideMenuAnimationLegal(
                findViewById(R.id.llPhoto),
                findViewById(R.id.rlMenu),
                findViewById(R.id.rlMenuPhoto)
        )

        val rotate = AnimationHelper.getRotateAnimation(45F, 0F, 0.5f)
        rotate.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                hideAnimator.start()
                AnimationHelper.getAnimatorSetHideFiles(findViewById<HorizontalScrollView>(R.id.svFiles)).start()
            }

            override fun onAnimationEnd(animation: Animation) {
                findViewById<FrameLayout>(R.id.flForeground).visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        findViewById<ImageView>(R.id.ivPhoto).startAnimation(rotate)
    }

    /**
     * The button is rotated back only if the menu row is visible; once the collapse ends, the
     * panel, both menu rows and the overlay are all set to GONE.
     */
    private fun startHideMenuAnimationWhenWriteMessage() {
        val hideAnimator = AnimationHelper.getAnimatorSetHideWhenMessage(
                findViewById(R.id.llPhoto)
        )

        hideAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                if (findViewById<LinearLayout>(R.id.rlMenuPhoto).visibility == View.VISIBLE) {
                    findViewById<ImageView>(R.id.ivPhoto).startAnimation(AnimationHelper.getRotateAnimation(45f, 0f, 0.5f))
                }
                AnimationHelper.getAnimatorSetHideFiles(findViewById<HorizontalScrollView>(R.id.svFiles)).start()
            }

            override fun onAnimationEnd(animation: Animator) {
                findViewById<LinearLayout>(R.id.rlMenu).visibility = View.GONE
                findViewById<LinearLayout>(R.id.rlMenuPhoto).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llPhoto).visibility = View.GONE
                findViewById<FrameLayout>(R.id.flForeground).visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

        })
        hideAnimator.start()
    }

    private val sendMessageClickListener: View.OnClickListener = SendMessageClickListener(this)

    private val messageTextWatcher: TextWatcher = MessageTextWatcher()

    /**
     * Jumps to the last row whatever the state of auto-scroll.
     */
    private val scrollBottomClickListener: View.OnClickListener = View.OnClickListener {
        scrollToChatPosition(chatAdapter!!.itemCount - 1)
    }

    /**
     * Without camera permission, the request goes out on API 23 and above, and a grant continues
     * in onRequestPermissionsResult; with permission, the capture starts at once.
     */
    override fun onImageCreate() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(arrayOf(Manifest.permission.CAMERA), PERMISSION_REQUEST_CODE_PHOTO)
            }
        } else {
            openIntentForCreatePhoto()
        }
    }

    /**
     * Replaces the inline list with the adapter's current selection as strings, for example two
     * checked thumbnails give two paths. When nothing is checked, it clears the list only if it
     * held something.
     */
    override fun onImageClick(item: Item) {
        if (mAdapter!!.getmSelectedCollection().count() != 0) {
            countSelectFromList = arrayListOf()
            countSelectFromList.addAll(mAdapter!!.getmSelectedCollection().asListOfString())
            setFiles()
        } else if (countSelectFromList.size > 0) {
            countSelectFromList.clear()
            setFiles()
        }
    }

    override fun onMediaClick(album: Album?, item: Item, adapterPosition: Int) {
    }

    /**
     * After request 164 succeeds, the list is refreshed, the pull indicator and loading flag are
     * reset, and readLegalMessage is sent for this discussion with the same token rule as
     * loadMessages.
     */
    override fun onDataManagerSuccess(requestCode: Int, args: Bundle?) {
        if (requestCode == 164) {
            chatAdapter!!.notifyDataSetChanged()

            findViewById<CustomSwipeRefreshLayout>(R.id.srlChat).setRefreshing(false)
            flagLoading = false
            if (profile != null && profile!!.token != null) {
                dataManager!!.readLegalMessage("concierge_client", profile!!.token, discussionID)
            } else {
                dataManager!!.readLegalMessage("concierge_client", "", discussionID)
            }
        }

        // Success of request 169 closes the spinner that initViews opened.
        if (requestCode == 169) {
            hideSpinner()
        }

        // After request 165 succeeds, the input is emptied, the panel closes, every pending
        // attachment is dropped and the messages are reloaded.
        if (requestCode == 165) {
            val etMessage = findViewById(R.id.etMessage) as AppCompatEditText
            etMessage.setText("")
            hidePhotoMenu()
            clearSelectedPhoto()
            loadMessages()
        }
    }

    /**
     * Any failed request, whatever its code, stops the pull indicator, clears the loading flag and
     * hides the spinner.
     */
    override fun onDataManagerError(requestCode: Int, args: Bundle?) {
        findViewById<CustomSwipeRefreshLayout>(R.id.srlChat).setRefreshing(false)
        flagLoading = false
        hideSpinner()
    }

    /**
     * Unchecks everything in the gallery adapter and empties all four lists; the final setFiles
     * finds no paths and so hides the chip strip.
     */
    private fun clearSelectedPhoto() {
        if (mAdapter != null) mAdapter!!.clearSelection()

        if (countSelectFromList.size > 0) {
            countSelectFromList.clear()
        }
        if (countSelectFromGallery.size > 0) {
            countSelectFromGallery.clear()
        }
        if (countSelectDoc.size > 0) {
            countSelectDoc.clear()
        }
        if (countSelectFromCamera.size > 0) {
            countSelectFromCamera.clear()
        }
        setFiles()
    }

    /**
     * Stops any running fling first so it cannot override the jump; offset 0 lines the item's top
     * up with the top of the list.
     */
    fun scrollToChatPosition(position: Int) {
        findViewById<CustomRecyclerView>(R.id.rvChat).stopScroll()
        mLinearLayoutManager!!.scrollToPositionWithOffset(position, 0)
    }

    /**
     * Used for Realm insertions; it scrolls only while auto-scroll is on and the adapter exists.
     */
    private fun scrollToChatPosition() {
        if (needScrollBottom && chatAdapter != null) {
            scrollToChatPosition(chatAdapter!!.itemCount - 1)
        }
    }

    /**
     * Up to API 19 the camera gets a file URI, and above that a FileProvider URI with the
     * authority packageName + ".provider". Reading outputMediaFile also sets mFile, which
     * onActivityResult uses. If no file could be made, EXTRA_OUTPUT is null.
     */
    private fun openIntentForCreatePhoto() {
        fromNext = true
        val createPhotoIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        var fileUrl: Uri? = null
        if (Build.VERSION.SDK_INT <= 19) {
            fileUrl = Uri.fromFile(outputMediaFile)
        } else if (Build.VERSION.SDK_INT > 19) {
            val photoFile = outputMediaFile
            if (photoFile != null) {
                fileUrl = FileProvider.getUriForFile(this, packageName + ".provider", photoFile)
            }
        }
        // A new capture replaces any earlier camera photo among the pending attachments.
        if (countSelectFromCamera.size > 0) {
            countSelectFromCamera.clear()
        }
        setFiles()
        createPhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUrl)
        startActivityForResult(createPhotoIntent, CREATE_PHOTO)
    }

    /**
     * Each read makes sure a folder named after the app exists under the public Pictures directory
     * and builds IMG_ plus an eight-digit date, an underscore and a six-digit time, plus .jpg. Two
     * reads within the same second give the same file.
     */
    private val outputMediaFile: File?
        get() {
            val mediaStorageDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.app_name))
            // If the folder cannot be created, the getter returns null and mFile keeps its
            // previous value.
            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) {
                    return null
                }
            }

            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            val mediaFile: File
            mediaFile = File(mediaStorageDir.path + File.separator + "IMG_" + timeStamp + ".jpg")
            mFile = mediaFile

            // An IOException while creating the file is only logged; the path is still returned
            // and stored.
            if (!mediaFile.exists()) {
                try {
                    mediaFile.createNewFile()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }

            return mFile
        }

    /**
     * Interface callbacks that need no action in this activity.
     */
    override fun onUpdate() {
    }

    override fun onPointerCaptureChanged(hasCapture: Boolean) {
    }

    override fun onDispatchTouch() {
    }

    /**
     * Type 0 opens the file in LegalDocViewActivity with its absolute path, extension and MIME
     * type. Type 1 sends a FileProvider URI with read permission to any app that handles
     * ACTION_VIEW and shows a toast when none exists. Other types do nothing. For example, a path
     * ending in report.pdf gives pdf and application/pdf.
     */
    private fun openFile(type: Int, file: File) {
        val fileExtension = MimeTypeMap.getFileExtensionFromUrl(file.path)
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension)
        if (type == 0) {
            fromNext = true
            val intent = Intent(this, LegalDocViewActivity::class.java)
            val extra = file.absolutePath
            intent.putExtra("request_uri", extra)
            intent.putExtra("request_extension", fileExtension)
            intent.putExtra("request_type", mimeType)
            startActivityForResult(intent, 256)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
        if (type == 1) {
            var uri: Uri? = null
            try {
                uri = (FileHelper.getUriFileProvider(this@LegalChatActivity, file))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (uri != null) {
                fromNext = true
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(uri, mimeType)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                try {
                    startActivityForResult(intent, 512)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(this@LegalChatActivity, getString(R.string.no_apps_for_file), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Runs on a plain background thread; type 0 saves under filesDir/legal and type 1 under the
     * external files dir/legal, and each path ends by hiding the spinner.
     */
    private fun downloadFile(type: Int, linkUrl: String?) {
        showSpinner()
        val thread = Thread(object : Runnable {
            override fun run() {
                try {
                    val u = URL(linkUrl)
                    val fileName = FileHelper.getFileNameFromUrlWithFormat(linkUrl)
                    val conn = u.openConnection() as HttpURLConnection
                    val fileInfo = conn.inputStream

                    var pathFile: File? = null
                    if (type == 0) {
                        pathFile = File(filesDir, "legal")
                    }
                    if (type == 1) {
                        pathFile = File(getExternalFilesDir(null), "legal")
                    }

                    if (pathFile != null) {
                        if (!pathFile.exists()) {
                            pathFile.mkdirs()
                        }
                    }

                    // The file name taken from the URL is checked so that it cannot resolve
                    // outside the legal folder; a rejected name disconnects and throws an
                    // IOException, which the catch below turns into a hidden spinner.
                    val renamedFile = File(pathFile, fileName)
                    if (pathFile != null && !isInsideFolder(pathFile, renamedFile)) {
                        conn.disconnect()
                        throw IOException("File name outside of legal folder: $fileName")
                    }

                    // Bytes go to a fixed temp file that is renamed only after the copy finishes,
                    // so a partial download never carries the final name that onClickMessage looks
                    // for.
                    val fileTemp = File(pathFile, "temp")
                    try {
                        FileOutputStream(fileTemp).use { out ->
                            val buf = ByteArray(1024)
                            var len = fileInfo.read(buf)
                            // Stops at the first read that returns 0 or -1; the stream and
                            // connection are closed in the finally block even when a write fails.
                            while (len > 0) {
                                out.write(buf, 0, len)
                                len = fileInfo.read(buf)
                            }
                        }
                    } finally {
                        fileInfo.close()
                        conn.disconnect()
                    }

                    fileTemp.renameTo(renamedFile)
                    hideSpinner()
                    // openFile starts activities and shows toasts, so it is posted to the UI
                    // thread; hideSpinner posts itself.
                    runOnUiThread { openFile(type, renamedFile) }
                } catch (m: MalformedURLException) {
                    m.printStackTrace()
                    hideSpinner()
                } catch (f: FileNotFoundException) {
                    f.printStackTrace()
                    hideSpinner()
                } catch (e: IOException) {
                    e.printStackTrace()
                    hideSpinner()
                }
            }
        })

        thread.start()
    }

    fun loadAlbums() {
        mAlbumCollection.loadAlbums()
    }

    /**
     * Compares canonical paths, which resolve .. and symlinks, and appends a separator so a
     * sibling such as legal2 does not count as inside legal. For example, legal/../x.pdf resolves
     * outside and gives false, and so does any IOException.
     */
    private fun isInsideFolder(folder: File, file: File): Boolean {
        return try {
            file.canonicalPath.startsWith(folder.canonicalPath + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Copies strings[0] (a URL) to the path in strings[1] until read returns -1. Errors are only
     * logged. The result is the written path, or the URL when the copy failed. If a player is
     * given and still current, it is prepared from the result once the copy ends.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class DownloadFile(private val player: AudioLegalMediaPlayer? = null) : AsyncTask<String, Int, String>() {
        override fun doInBackground(vararg strings: String): String? {
            try {
                val url = URL(strings[0])
                val connection = url.openConnection()
                connection.connect()
                // Both streams are closed by use even when read or write throws; the exception
                // then goes to the catch and the fallback return below.
                BufferedInputStream(connection.getInputStream()).use { input ->
                    FileOutputStream(strings[1]).use { output ->
                        val data = ByteArray(1024)
                        var count = input.read(data)
                        while (count != -1) {
                            output.write(data, 0, count)
                            count = input.read(data)
                        }

                        output.flush()
                    }
                }
                return strings[1]
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return if (strings[0].startsWith("file")) strings[0].replace("file:/", "") else strings[0]
        }

        override fun onPostExecute(result: String?) {
            // Identity with audioMediaPlayer matters because a later tap may have released this
            // player and made a new one.
            if (player != null && result != null && player === audioMediaPlayer) {
                try {
                    player.setDataSource(result)
                    player.prepareAsync()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Returns null for a null or empty MIME type, and otherwise wraps the three values in a new
     * MessageAttach.
     */
    fun createMessage(mimeType: String?, uri: String?, format: String?): MessageAttach? {
        if (mimeType != null && "" != mimeType) {
            return MessageAttach(mimeType, uri, format)
        }
        return null
    }

    /**
     * Hides the keyboard, ignores invalid attachments, then branches on the attachment type:
     * application files are opened from a cache or downloaded, images and videos go to the gallery
     * viewer, and audio is played inline.
     */
    override fun onClickMessage(messageAttach: MessageAttach, messageContentLength: Int, messageId: Int) {
        KeyboardHelper.hideKeyboard(findViewById(R.id.etMessage) as AppCompatEditText, this)
        if (!messageAttach.isValid) {
            return
        }
        if (messageAttach.type == "application") {
            filePathShare = messageAttach.url
            val fileName = FileHelper.getFileNameFromUrlWithFormat(filePathShare)
            var mimeType: String? = null
            // The MIME type comes from the URL's extension; if that fails and the name has a dot,
            // the value from getFileFormat minus its first character is used, provided it is
            // longer than one character.
            val fileExtension = MimeTypeMap.getFileExtensionFromUrl(filePathShare)
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension)
            if (mimeType == null) {
                if (fileName.contains(".")) {
                    val format = FileHelper.getFileFormat(fileName)
                    if (format.length > 1) {
                        mimeType = format.substring(1)
                    }
                }
            }
            // The same folders that downloadFile writes into; a cached copy is found by file name
            // alone, so two URLs ending in the same name share one cached file.
            val fileFromInternalStorage = File("$filesDir" + "/legal", fileName)
            val fileFromExternalStorage = File("${getExternalFilesDir(null)}" + "/legal", fileName)
            if (mimeType != null) {
                // Images and PDFs use internal storage and download without asking; a cached copy
                // opens directly, and when offline a no-connection dialog is shown.
                if (mimeType.contains("image") || fileExtension == "pdf") {
                    if (fileFromInternalStorage.exists() && isInsideFolder(File("$filesDir" + "/legal"), fileFromInternalStorage)) {
                        openFile(0, fileFromInternalStorage)
                    } else {
                        if (NetworkHelper.isNetworkAvailable(this)) {
                            downloadFile(0, filePathShare)
                        } else {
                            val infoMainDialog = InfoMainDialog(this@LegalChatActivity)
                            infoMainDialog.setMessage(getString(R.string.dialog_no_connection))
                            infoMainDialog.setPositiveButton(getString(R.string.dialog_ok), ClickMessageCancelListener())
                            infoMainDialog.show()
                        }
                    }
                } else {
                    // Other typed files use external storage and, if not cached, first ask the
                    // user; the yes handler checks the network again before calling downloadFile.
                    if (fileFromExternalStorage.exists() && isInsideFolder(File("${getExternalFilesDir(null)}" + "/legal"), fileFromExternalStorage)) {
                        openFile(1, fileFromExternalStorage)
                    } else {
                        val infoMainDialog = InfoMainDialog(this@LegalChatActivity)
                        infoMainDialog.setMessage(getString(R.string.dialog_download))
                        infoMainDialog.setPositiveButton(getString(R.string.dialog_yes), object : InfoMainDialog.OnActionsClickListener {
                            override fun onActionClick(dialog: InfoMainDialog) {
                                if (NetworkHelper.isNetworkAvailable(this@LegalChatActivity)) {
                                    downloadFile(1, filePathShare)
                                } else {
                                    val infoMainDialog = InfoMainDialog(this@LegalChatActivity)
                                    infoMainDialog.setMessage(getString(R.string.dialog_no_connection))
                                    infoMainDialog.setPositiveButton(getString(R.string.dialog_ok), ClickMessageNestedCancelListener())
                                    infoMainDialog.show()
                                }
                            }
                        })
                        infoMainDialog.setNegativeButton(getString(R.string.dialog_no), ClickMessageThirdCancelListener())
                        infoMainDialog.show()
                    }
                }
            } else {
                // With no MIME type at all, the raw URL goes to any app that handles ACTION_VIEW;
                // unlike openFile, there is no catch for a missing handler here.
                fromNext = true
                val intent = Intent(android.content.Intent.ACTION_VIEW)
                intent.data = Uri.parse(filePathShare)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivity(intent)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        }

        // Images and videos open in LegalGalleryViewActivity with the URL, type and message id;
        // nothing is downloaded here.
        if (messageAttach.type == "image" || messageAttach.type == "video") {
            fromNext = true
            val intent = Intent(this, LegalGalleryViewActivity::class.java)
            intent.putExtra("content_uri", messageAttach.url)
            intent.putExtra("content_type", messageAttach.type)
            intent.putExtra("message_id", messageId)
            startActivity(intent)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }

        if (messageAttach.type == "audio") {
            // Voice files are cached in kon_voices at the root of external storage, named by the
            // URL's MD5 in base 36 plus .mp3, so the same URL always maps to the same file.
            val root = Environment.getExternalStorageDirectory().absolutePath
            val rootDir = File(root + File.separator + "kon_voices")
            if (!rootDir.exists()) {
                rootDir.mkdir()
            }
            val media = generateFileName(messageAttach.url) + ".mp3"
            val fileName_sgs = root + File.separator + "kon_voices" + File.separator + media
            try {
                if (audioMediaPlayer != null) {
                    // Tapping the message whose id matches
                    // AudioLegalMediaPlayer.playingAudioMessageId toggles the current player. Any
                    // other message redraws the old row, releases the old player and starts a new
                    // one.
                    if (messageId == AudioLegalMediaPlayer.playingAudioMessageId) {
                        audioMediaPlayer!!.toggle()
                    } else {
                        chatAdapter!!.notifyItemById(AudioLegalMediaPlayer.playingAudioMessageId)
                        if (audioMediaPlayer != null) {
                            audioMediaPlayer!!.release()
                        }
                        audioMediaPlayer = AudioLegalMediaPlayer(messageId)
                        // The player is handed to DownloadFile only when the cache folder exists,
                        // and is then prepared from the downloaded copy; otherwise the download
                        // still runs but the player streams straight from the URL.
                        val player = if (rootDir.exists()) audioMediaPlayer else null
                        DownloadFile(player).execute(messageAttach.url, fileName_sgs)
                        if (player == null) {
                            audioMediaPlayer!!.setDataSource(if (messageAttach.url.startsWith("file")) messageAttach.url.replace("file:/", "") else messageAttach.url)
                            audioMediaPlayer!!.prepareAsync()
                        }
                    }
                } else {
                    chatAdapter!!.notifyItemById(AudioLegalMediaPlayer.playingAudioMessageId)
                    audioMediaPlayer = AudioLegalMediaPlayer(messageId)
                    val player = if (rootDir.exists()) audioMediaPlayer else null
                    DownloadFile(player).execute(messageAttach.url, fileName_sgs)
                    if (player == null) {
                        audioMediaPlayer!!.setDataSource(if (messageAttach.url.startsWith("file")) messageAttach.url.replace("file:/", "") else messageAttach.url)
                        audioMediaPlayer!!.prepareAsync()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Only a FileNotFoundException gets a second try, which builds a fresh player
                // streaming from the URL; any other failure is only logged.
                if (e is FileNotFoundException) {
                    try {
                        chatAdapter!!.notifyItemById(AudioLegalMediaPlayer.playingAudioMessageId)
                        audioMediaPlayer = AudioLegalMediaPlayer(messageId)
                        audioMediaPlayer!!.setDataSource(if (messageAttach.url.startsWith("file")) messageAttach.url.replace("file:/", "") else messageAttach.url)
                        audioMediaPlayer!!.prepareAsync()
                    } catch (e1: Exception) {
                        e1.printStackTrace()
                    }

                }
            }
        }
    }

    override fun onScreenMessage(messageContentLength: Int, messageContent: String) {
        addWebView(messageContentLength, messageContent)
    }

    companion object {
        /**
         * Key under which ChatMultiselectAlbumsActivity returns the picked paths as a string list.
         */
        const val MULTI_SELECT_IMAGE = "selected_photo"
        /**
         * Intent extras read in onCreate; DISCUSSION_ID is read as a string and parsed to an int.
         */
        const val DISCUSSION_ID = "discussion_id"
        const val DISCUSSION_ENABLED = "discussion_enabled"

        /**
         * Request codes for startActivityForResult, matched in onActivityResult; openFile uses 256
         * and 512 directly.
         */
        private const val CHOOSE_FROM_GALLERY = 1
        private const val CHOOSE_FILE = 2
        private const val CREATE_PHOTO = 3

        private const val MODE_PRIVATE = 0
        private const val MODE_PUBLIC = 1

        /**
         * Codes for requestPermissions, matched in onRequestPermissionsResult, which is a separate
         * callback from onActivityResult.
         */
        private const val PERMISSION_REQUEST_CODE_PHOTO = 4
        private const val PERMISSION_REQUEST_CODE_VIDEO = 5
        private const val REQUEST_FOR_STORAGE_PERMISSION = 6

        // MD5 of the seed as a base-36 string
        private fun generateFileName(seed: String): String {
            // BigInteger reads the 16 digest bytes as a signed number, and abs() removes a minus
            // sign, so the name has only base-36 digits and at most 25 of them; leading zero bytes
            // make it shorter.
            val filename = StringBuilder(BigInteger(
                    getMD5(seed.toByteArray(charset("UTF-8")))).abs().toString(36))
            return filename.toString()
        }

        /**
         * Returns the 16-byte MD5 of the input, or null when MessageDigest has no MD5 provider.
         */
        private fun getMD5(input: ByteArray?): ByteArray? {
            return try {
                val md = MessageDigest.getInstance("MD5")
                md.update(input)
                md.digest()
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
                null
            }
        }
    }

}
