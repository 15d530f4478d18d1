/*
 * Runs the app's main tabbed screen. A ViewPager with tab indices 0 to 4 (news, chat, benefits,
 * cards, profile) holds the pages, and every chat-related event is routed to the chat page
 * fragment, found by its pager tag "android:switcher:<pager id>:<index>". onCreate restores the
 * media selection state, builds the pages and starts a Play in-app update check. Each onResume
 * creates the chat socket client (refreshing the access token first when credentials are not
 * valid) and registers the connectivity receiver and keyboard watcher; onPause tears both down. A
 * chain of DataManager results loads marketplace settings, the unread legal count, two currency
 * lists and stickers, in that order. Unread chat messages are counted in newMessageCount, which is
 * mirrored to the chat tab badge, to storage and to the launcher icon badge.
 */
package com.privilix.privilix.ui.activities

import android.animation.Animator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.database.ContentObserver
import android.database.Cursor
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.provider.MediaStore
import android.view.Gravity
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.FragmentManager

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.privilix.privilix.PrivilixApplication
import com.privilix.privilix.R
import com.privilix.privilix.api.ApiRingClient
import com.privilix.privilix.contracts.IContract
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.customView.NonSwipeableViewPager
import com.privilix.privilix.customView.TabView
import com.privilix.privilix.customView.lollipin.managers.LockManager
import com.privilix.privilix.customView.matisse.internal.entity.Album
import com.privilix.privilix.customView.matisse.internal.entity.CaptureStrategy
import com.privilix.privilix.customView.matisse.internal.entity.SelectionSpec
import com.privilix.privilix.customView.matisse.internal.model.AlbumCollection
import com.privilix.privilix.customView.matisse.internal.model.SelectedItemCollection
import com.privilix.privilix.customView.matisse.internal.utils.MediaStoreCompat
import com.privilix.privilix.dataManager.DataManager
import com.privilix.privilix.entities.Credentials
import com.privilix.privilix.entities.CurrencyAWAD
import com.privilix.privilix.entities.CurrencyHotel
import com.privilix.privilix.entities.MarketplaceSettings
import com.privilix.privilix.entities.Profile
import com.privilix.privilix.entities.Service
import com.privilix.privilix.entities.Tariff
import com.privilix.privilix.entities.message.Message
import com.privilix.privilix.helpers.AnimationHelper
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.helpers.BaseAuthHelper
import com.privilix.privilix.helpers.ConverterHelper
import com.privilix.privilix.helpers.KeyboardHelper
import com.privilix.privilix.helpers.NetworkHelper
import com.privilix.privilix.helpers.StatisticsHelper
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnActionListener
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.interfaces.OnKeyboardListener
import com.privilix.privilix.interfaces.OnRequestOpenListener
import com.privilix.privilix.interfaces.OnRequestsLoadListener
import com.privilix.privilix.interfaces.OnSocketConnectListener
import com.privilix.privilix.interfaces.SelectionProvider
import com.privilix.privilix.socket.SocketClient
import com.privilix.privilix.socket.SocketEventListener
import com.privilix.privilix.ui.adapters.SamplePagerAdapter
import com.privilix.privilix.ui.dialogs.CallChatDialog
import com.privilix.privilix.ui.dialogs.InfoMainDialog
import com.privilix.privilix.ui.dialogs.SpinnerDialog
import com.privilix.privilix.ui.fragments.BaseFragment
import com.privilix.privilix.ui.fragments.chat.ChatMainFragment
import com.privilix.privilix.ui.fragments.club.ClubMainFragment
import com.privilix.privilix.ui.fragments.kongress.KongressBeautyFragment
import com.privilix.privilix.ui.fragments.kongress.KongressDeliveryBagFragment
import com.privilix.privilix.ui.fragments.kongress.KongressLocationFragment
import com.privilix.privilix.ui.fragments.kongress.KongressMainFragment
import com.privilix.privilix.ui.fragments.kongress.KongressMeetingRoomFragment
import com.privilix.privilix.ui.fragments.kongress.KongressPlenaryFragment
import com.privilix.privilix.ui.fragments.kongress.KongressRestaurantFragment
import com.privilix.privilix.ui.fragments.kongress.KongressTransportFragment
import com.privilix.privilix.ui.fragments.news.NewsMainFragment
import com.privilix.privilix.ui.fragments.news.NewsRsvpFragment
import com.privilix.privilix.utils.DatabaseUtils
import com.privilix.privilix.utils.DocPreview
import com.privilix.privilix.utils.KeyboardWatcher
import com.privilix.privilix.utils.SendMessagesUtils

import java.util.ArrayList
import java.util.Date
import java.util.HashMap

import kotlinx.android.synthetic.main.activity_main.*

import me.leolin.shortcutbadger.ShortcutBadger

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements the socket, keyboard, data manager, album and Kongress/club form callbacks, so
 * services and child fragments call straight into this activity. Most of those callbacks then look
 * up the chat fragment and forward to it.
 */
class MainActivity : BaseActivity(), SocketEventListener, IContract.ITabs, IContract.IRequest,
        OnKeyboardListener, OnDataManagerListener, OnRequestOpenListener, AlbumCollection.AlbumCallbacks,
        SelectionProvider, KongressTransportFragment.OnTransportListener, KongressDeliveryBagFragment.OnDeliveryBagListener,
        KongressMeetingRoomFragment.OnMeetingRoomListener, KongressLocationFragment.OnLocationListener,
        KongressPlenaryFragment.OnPlenaryListener, InstallStateUpdatedListener, KongressRestaurantFragment.OnRCRestaurantListener,
        KongressBeautyFragment.OnRCBeautyListener, OnActionListener {

    /**
     * These are static, so every instance and every Java caller shares them. socketClient is
     * replaced in onResume and in refreshAccessToken, and requestId survives across activity
     * instances.
     */
    companion object {
        /**
         * -1 means no pending request. It is set from the "request_id" intent extra or by
         * onRequestOpen, and initViews compares it with -1L to decide whether to open on the chat
         * tab.
         */
        @JvmField
        var requestId: Long = -1
        @JvmField
        var socketClient: SocketClient? = null

        /**
         * The request code checked in onActivityResult to return a camera capture to the caller.
         */
        private const val REQUEST_CODE_CAPTURE = 36

        /**
         * Passed with the FLEXIBLE update flow started from checkAppForUpdate.
         */
        private const val REQUEST_FOR_UPDATE = 292

        /**
         * Passed by updateApp when it resumes an IMMEDIATE update that is already in progress.
         */
        private const val REQUEST_FOR_FLEXIBLE_UPDATE = 293
    }

    /**
     * The tab shown first. It comes from the stored shortcut number, or is forced to the chat tab
     * when a request id is pending.
     */
    private var currentItem: Int = 0
    /**
     * The unread chat counter. It is reset to 0 whenever the chat tab is selected and scrolled to
     * the bottom, and each change goes through updateNewMessageCount so the badges stay in step.
     */
    private var newMessageCount: Int = 0
    private var spinnerDialog: SpinnerDialog? = null
    /**
     * True on creation and again after any activity result. While it is true, onResume skips the
     * lock screen and runs updateApp, then clears the flag, so returning from the camera or an
     * update flow does not show the passcode screen.
     */
    private var firstLaunch: Boolean = true
    /**
     * Wall-clock time taken just before getServerTime is requested. It is saved together with the
     * server time from result code 117, so the database gets both the request time and the reply.
     */
    private var dateBeforeRequest: Long = 0
    /**
     * Receives connection, typing, keyboard and action bar events for the chat UI. It is null when
     * no fragment is registered, and every call to it is guarded.
     */
    private var onSocketConnectListener: OnSocketConnectListener? = null
    private var onRequestsLoadListener: OnRequestsLoadListener? = null
    internal var onChatFragmentListener: OnChatFragmentListener? = null
    internal var onSettingsFragmentListener: OnSettingsFragmentListener? = null

    /**
     * The chat-side listener for profile, marketplace, legal count and focus events. It is set and
     * cleared by the fragment through the setter and remover below.
     */
    private var onMarketplaceSettingsListenerChat: OnMarketplaceSettingsListener? = null
    private var broadcastReceiver: BroadcastReceiver? = null
    private var broadcastReceiverGallery: BroadcastReceiver? = null
    /**
     * The observer and its thread exist only between registerChatGalleryReceiver and
     * unregisterChatGalleryReceiver. Both are nulled on unregister.
     */
    private var galleryObserver: ContentObserver? = null
    private var galleryObserverThread: HandlerThread? = null
    private var dataManager: DataManager? = null
    private var keyboardWatcher: KeyboardWatcher? = null

    /**
     * These indices must match the page order of SamplePagerAdapter, because every fragment lookup
     * builds its tag from them.
     */
    private val tabChatIndex = 1
    private val tabCardsIndex = 3
    private val tabBenefitsIndex = 2
    private val tabProfileIndex = 4
    private val tabNewsIndex = 0

    /**
     * The album collection loads the device albums for the chat gallery and reports back through
     * onAlbumLoad. The selected collection is replaced with a new object in
     * onRestoreInstanceState.
     */
    internal val mAlbumCollection = AlbumCollection()
    internal var mSelectedCollection = SelectedItemCollection(this)
    private var mMediaStoreCompat: MediaStoreCompat? = null
    private var appUpdateManager: AppUpdateManager? = null

    /**
     * Returns whichever selection collection is current. After a state restore this is the new
     * instance, not the one created in the field initializer.
     */
    override fun provideSelectedItemCollection(): SelectedItemCollection {
        return mSelectedCollection
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(R.layout.activity_main)

        // On a back stack change, an empty stack finishes the activity. Any other count pops one
        // more entry at once, which fires this listener again, so the chain keeps popping until
        // the count is 0 and then finishes.
        supportFragmentManager.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener {
            override fun onBackStackChanged() {
                if (this@MainActivity.supportFragmentManager != null) {
                    val count = this@MainActivity.supportFragmentManager.backStackEntryCount

                    if (count == 0) {
                        this@MainActivity.finish()
                    } else {
                        this@MainActivity.supportFragmentManager.popBackStackImmediate()
                    }
                }
            }
        })

        // A missing extra yields -1. That keeps the static requestId at "no request" even if an
        // earlier instance had set it.
        intent?.let {
            requestId = intent.getLongExtra("request_id", -1)
        }
        spinnerDialog = SpinnerDialog(this)
        // Passes this activity as the listener, so every DataManager result arrives in
        // onDataManagerSuccess or onDataManagerError.
        dataManager = DataManager(this, this)

        // The selection is restored before views exist, so the chat fragment sees the saved picks
        // when it asks provideSelectedItemCollection.
        mSelectedCollection.onCreate(savedInstanceState)
        mMediaStoreCompat = MediaStoreCompat(this)
        // Configures where camera captures are stored through a file provider. getCurrentPhotoUri
        // and getCurrentPhotoPath in onActivityResult read back the file this prepares.
        mMediaStoreCompat?.setCaptureStrategy(CaptureStrategy(true,
                "com.privilix.gazprom.provider", "test"))
        // Registers this activity for onAlbumLoad and onAlbumReset, then restores the previously
        // selected album index used as currentSelection.
        mAlbumCollection.onCreate(this, this)
        mAlbumCollection.onRestoreInstanceState(savedInstanceState)

        // Views are built before the update check, because the update snackbar in notifyUser is
        // anchored to tlPager.
        initViews()

        checkAppForUpdate()
    }

    fun loadAlbums() {
        mAlbumCollection.loadAlbums()
    }

    override fun onResume() {
        super.onResume()

        // Paired with removeCallback in onPause, so socket events reach this activity only while
        // it is in the foreground.
        SocketClient.addCallback(this)
        // On every resume after the first, the lock screen is shown when the application allows it
        // and a passcode is set. The null checks guard against a missing manager or lock.
        if (!firstLaunch && PrivilixApplication.mayShowLockDialog() && LockManager.getInstance() != null &&
                LockManager.getInstance().appLock != null && LockManager.getInstance().appLock.isPasscodeSet()) {
            val intent = Intent(this, LockActivity::class.java)
            intent.putExtra("type", 4)
            startActivity(intent)
        }
        // The update-in-progress check runs only on the first resume and after an activity result,
        // not on every return to the screen.
        if (firstLaunch) {
            updateApp()
            firstLaunch = false
        }

        // Valid credentials open a socket at once. Otherwise refreshAccessToken requests new
        // tokens and creates the socket itself in its success callback, so the socket can start
        // later than this resume.
        if (storage != null) {
            if (storage.credentials != null && storage.credentials.isValidate) {
                socketClient = SocketClient.newInstance(this, storage.credentials.accessToken)
            } else {
                refreshAccessToken()
            }
        }

        // Reports the current state right away. A client that is already connected produces no new
        // connect event for the chat fragment to react to.
        if (socketClient != null && socketClient!!.isConnected) {
            onSocketConnectListener?.onSocketConnect(true)
        } else {
            onSocketConnectListener?.onSocketConnect(false)
        }

        // Paired with mainActivityPaused in onStop. Note that the pause side runs in onStop, not
        // in onPause.
        PrivilixApplication.mainActivityResumed()
        sendPushToken()
        sendDeviceInfo()
        // Creates and registers a new connectivity receiver on each resume; onPause unregisters
        // it.
        registerConnectedReceiver()

        // The first resume only constructs the watcher. Later resumes re-subscribe it after
        // onPause has unsubscribed it.
        if (keyboardWatcher != null) {
            keyboardWatcher?.subscribe()
        } else {
            keyboardWatcher = KeyboardWatcher(this, this)
        }
        updateNotification()

        KeyboardHelper.hideKeyboard(currentFocus, this)
        // Catches a flexible update that finished downloading while the screen was in the
        // background, and offers the restart snackbar then.
        appUpdateManager?.appUpdateInfo?.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                notifyUser()
            }
        }
    }

    /**
     * Creates the update manager and registers this activity for install state changes, delivered
     * to onStateUpdate. When an update is available and the FLEXIBLE type is allowed, it starts
     * the flow. The listener is removed in onDestroy or after completeUpdate.
     */
    private fun checkAppForUpdate() {
        appUpdateManager = AppUpdateManagerFactory.create(this)

        appUpdateManager?.registerListener(this)

        val appUpdateInfoTask = appUpdateManager?.appUpdateInfo

        appUpdateInfoTask?.addOnSuccessListener(object : OnSuccessListener<AppUpdateInfo>{
            override fun onSuccess(appUpdateInfo: AppUpdateInfo) {
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)){
                    requestUpdate(appUpdateInfo)
                }
            }
        })
    }

    /**
     * If the flow cannot be launched, the exception is only printed and no update starts during
     * this session.
     */
    private fun requestUpdate(info: AppUpdateInfo) {
        try {
            appUpdateManager?.startUpdateFlowForResult(info,AppUpdateType.FLEXIBLE,this, REQUEST_FOR_UPDATE)
        } catch (senderException: IntentSender.SendIntentException) {
            senderException.printStackTrace()
        }
    }

    /**
     * Relaunches an IMMEDIATE update flow only when a developer-triggered update is already in
     * progress. The manager already exists here, because onCreate runs before the first onResume.
     */
    private fun updateApp() {
        appUpdateManager?.appUpdateInfo?.addOnSuccessListener(object : OnSuccessListener<AppUpdateInfo>{

            override fun onSuccess(result: AppUpdateInfo) {
                if(result.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS){
                    try {
                        appUpdateManager?.startUpdateFlowForResult(result, AppUpdateType.IMMEDIATE,this@MainActivity, REQUEST_FOR_FLEXIBLE_UPDATE)
                    } catch (exception : IntentSender.SendIntentException) {
                        exception.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Shows an indefinite snackbar on the tab layout. Its action calls completeUpdate, which
     * installs the downloaded update and restarts the app, then unregisters the install listener.
     */
    private fun notifyUser() {
        val view = findViewById<TabLayout>(R.id.tlPager)
        Snackbar.make(view, R.string.restart_to_update, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.action_restart, object : View.OnClickListener{

                    override fun onClick(view: View) {
                        appUpdateManager?.completeUpdate()
                        appUpdateManager?.unregisterListener(this@MainActivity)
                    }
                })
                .show()
    }

    /**
     * The socket instance is deleted on every pause, and onResume creates a new one.
     */
    override fun onPause() {
        super.onPause()

        SocketClient.removeCallback(this)
        SocketClient.deleteInstance()
        if (currentFocus != null) {
            KeyboardHelper.hideKeyboard(currentFocus, this)
        }

        // The receiver field keeps its old object after unregistering; the next onResume
        // overwrites it with a freshly registered receiver.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver)
        }
        if (keyboardWatcher != null) {
            keyboardWatcher?.unsubscribe()
        }
    }

    override fun onStop() {
        super.onStop()

        PrivilixApplication.mainActivityPaused()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Resets the saved news position to -1, the same reset fillViewPager does at startup.
        AppStorage.saveNewsPosition(this, "", -1)
        mAlbumCollection.onDestroy()
        appUpdateManager?.unregisterListener(this)
    }

    /**
     * Replaces the selection collection with a fresh instance built from the restored bundle, so
     * onCreate's restore is superseded by this one.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        mSelectedCollection = SelectedItemCollection(this)
        mSelectedCollection.onCreate(savedInstanceState)

        mAlbumCollection.onRestoreInstanceState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mSelectedCollection.onSaveInstanceState(outState)
        mAlbumCollection.onSaveInstanceState(outState)
    }

    /**
     * Any result, including update-flow results, sets firstLaunch back to true. The next onResume
     * then skips the lock screen and reruns updateApp.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        firstLaunch = true

        // For a capture, the single photo Uri and path are wrapped in one-element lists under the
        // selection extras, set as this activity's result, and the activity then finishes.
        if (requestCode == REQUEST_CODE_CAPTURE) {
            val imageUri = mMediaStoreCompat?.getCurrentPhotoUri()
            val imagePath = mMediaStoreCompat?.getCurrentPhotoPath()

            val selectedUris = ArrayList<Uri?>()
            selectedUris.add(imageUri)

            val selectedPaths = ArrayList<String?>()
            selectedPaths.add(imagePath)

            val result = Intent()
            result.putParcelableArrayListExtra("extra_result_selection", selectedUris)
            result.putStringArrayListExtra("extra_result_selection_path", selectedPaths)
            setResult(Activity.RESULT_OK, result)
            // Before Lollipop, the read and write grants given to the camera for the photo Uri are
            // revoked by hand.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                this@MainActivity.revokeUriPermission(imageUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            finish()
        }
    }

    /**
     * Reacts only when the broadcast carries network info and a network is actually available. It
     * then refreshes the chat page if it is attached and restarts the marketplace settings chain.
     */
    private fun registerConnectedReceiver() {
        broadcastReceiver = object : BroadcastReceiver() {

            override fun onReceive(context: Context, intent: Intent) {
                if (intent.extras != null && intent.extras!![ConnectivityManager.EXTRA_NETWORK_INFO] != null &&
                        Utils.isNetworkAvailable(this@MainActivity)) {


                    val pos = findViewById<NonSwipeableViewPager>(R.id.vpPager)
                    // Tag given by the pager adapter to the chat page fragment
                    val tagChat = "android:switcher:" + pos.id + ":" + tabChatIndex
                    val chatMainFragment = supportFragmentManager.findFragmentByTag(tagChat) as ChatMainFragment?
                    chatMainFragment?.let {
                        if (it.isAdded) {
                            it.updateVisibleContent()
                        }
                    }

                    downloadMarketplaceSettings()
                }
            }
        }
        registerReceiver(broadcastReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /**
     * Any media scanner broadcast makes the chat gallery reload its images.
     */
    private fun registerBroadcastReceiverGallery() {
        broadcastReceiverGallery = object : BroadcastReceiver() {

            override fun onReceive(context: Context, intent: Intent) {
                updateChatGallery()
            }
        }
        registerReceiver(broadcastReceiverGallery, IntentFilter("android.intent.action.ACTION_MEDIA_SCANNER_SCAN_FILE"))
    }

    /**
     * The observer runs on its own HandlerThread, so onChange runs off the main thread. It watches
     * external images including descendant Uris, and each change reloads the chat gallery.
     */
    private fun detectScreenShotService() {
        val handlerThread = HandlerThread("content_observer")
        handlerThread.start()
        galleryObserverThread = handlerThread
        val handler = object : Handler(handlerThread.looper) {}
        val observer = object : ContentObserver(handler) {

                    override fun onChange(selfChange: Boolean) {
                        super.onChange(selfChange)
                        updateChatGallery()
                    }
                }
        galleryObserver = observer
        contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
                observer)
    }

    /**
     * Callers include the receiver and the observer's background thread, so the lookup and reload
     * are moved onto the UI thread. The reload is skipped when the chat fragment is absent or not
     * added.
     */
    internal fun updateChatGallery() {
        runOnUiThread(object : Runnable {

            override fun run() {
                val pos = findViewById<NonSwipeableViewPager>(R.id.vpPager)
                val tagChat = "android:switcher:" + pos.id + ":" + tabChatIndex
                val chatMainFragment = supportFragmentManager.findFragmentByTag(tagChat) as ChatMainFragment?
                if (chatMainFragment != null && chatMainFragment.isAdded) {
                    chatMainFragment.populateImagesFromGallery()
                }
            }
        })
    }

    /**
     * Each call registers a new receiver, starts a new thread and creates a new observer,
     * replacing the stored references. Each call should be balanced by one
     * unregisterChatGalleryReceiver.
     */
    fun registerChatGalleryReceiver() {
        registerBroadcastReceiverGallery()
        detectScreenShotService()
    }

    /**
     * unregisterReceiver throws when the receiver was never registered; that is caught and
     * printed. The observer is then removed and its thread stopped.
     */
    fun unregisterChatGalleryReceiver() {
        try {
            if (broadcastReceiverGallery != null) unregisterReceiver(broadcastReceiverGallery)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        galleryObserver?.let { contentResolver.unregisterContentObserver(it) }
        galleryObserver = null
        galleryObserverThread?.quit()
        galleryObserverThread = null
    }

    private fun sendPushToken() {
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener { }
    }

    /**
     * A pending request id overrides the stored start tab: it saves shortcut number 1 and opens
     * the chat tab, index 1.
     */
    private fun initViews() {
        currentItem = storage.shortcutNumber
        if (requestId != -1L) {
            storage.saveShortcutNumber(1)

            currentItem = tabChatIndex
        }
        fillViewPager()
    }

    @SuppressLint("RtlHardcoded")
    fun setVisibilityAudio(isVisibility: Boolean) {
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.RIGHT or Gravity.BOTTOM
        if (isVisibility) {
            params.setMargins(0, 0, 0, ConverterHelper.getPxFromDp(this, 30))
        } else {
            params.setMargins(0, 0, 0, ConverterHelper.getPxFromDp(this, (-10)))
        }
        ivActiveAudio.layoutParams = params
        ivActiveAudio.visibility = View.VISIBLE
    }

    fun setGoneAudio() {
        ivActiveAudio.visibility = View.GONE
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun fillViewPager() {
        AppStorage.saveNewsPosition(this, "", -1)
        val adapter = SamplePagerAdapter(supportFragmentManager)
        vpPager.offscreenPageLimit = 5
        vpPager.adapter = adapter
        vpPager.setCurrentItem(currentItem, false)
        tlPager.setupWithViewPager(vpPager)
        // Replaces each tab's default view with the adapter's view. updateTabCount later casts it
        // to TabView to set the badge.
        val tabsCount = adapter.count
        for (i in 0 until tabsCount) {
            tlPager.getTabAt(i)?.customView = adapter.getTabView(this, i)
        }

        // Child 0 of the TabLayout is the strip of tab views. For the tariff key
        // "rs_club_medical", the benefits and cards tabs are made non-clickable, and touching them
        // opens the restriction dialog.
        val tabStrip = tlPager.getChildAt(0) as LinearLayout
        for (i in 0 until tabStrip.childCount) {
            val tariff = AppStorage(this).tariff

            if (i == tabBenefitsIndex || i == tabCardsIndex) {
                tabStrip.getChildAt(i).isClickable = tariff.key != "rs_club_medical"
            } else {
                tabStrip.getChildAt(i).isClickable = true
            }

            tabStrip.getChildAt(i).setOnTouchListener(object : View.OnTouchListener {

                override fun onTouch(v: View, event: MotionEvent): Boolean {

                    if (!v.isClickable) {
                        openDialog()
                    }

                    // Returning false leaves normal touch handling in place, so clickable tabs
                    // still switch pages after this listener runs.
                    return false
                }
            })
        }

        // Runs on every tab selection. Leaving the chat tab restores the tab bar to full 55dp
        // height, since chat may have hidden or shrunk it. The marketplace listener gets a focus
        // event, and any open chat context menu is dismissed.
        tlPager.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            override fun onTabSelected(tab: TabLayout.Tab) {
                if (tlPager.selectedTabPosition != tabChatIndex) {
                    KeyboardHelper.hideKeyboard(currentFocus, this@MainActivity)
                    tlPager.visibility = View.VISIBLE
                    tlPager.layoutParams.height = ConverterHelper.getPxFromDp(vpPager.context, 55)
                    tlPager.requestLayout()
                }

                if (onMarketplaceSettingsListenerChat != null) {
                    onMarketplaceSettingsListenerChat?.onFragmentFocus()
                }

                val tag = "android:switcher:" + vpPager.id + ":" + tabChatIndex
                val fragment = supportFragmentManager.findFragmentByTag(tag) as ChatMainFragment?
                fragment?.dismissContextMenu()

                when {
                    // Entering chat sets up its action bar. An open photo menu keeps the tab bar
                    // hidden. If the list is already at the bottom, the unread mark and counter
                    // are cleared and the socket is told the messages were viewed.
                    tab.position == tabChatIndex -> {
                        StatisticsHelper.logEventOpenFirebase("Консьерж", tlPager.context, "tabs_open")

                        val tag = "android:switcher:" + vpPager.id + ":" + tabChatIndex
                        val fragment = supportFragmentManager.findFragmentByTag(tag) as ChatMainFragment?

                        fragment?.let {
                            it.initActionBarChat()
                            if (it.isPhotoMenuVisible()) {
                                isShowTabLayout(false)
                            } else {
                                tlPager.visibility = View.VISIBLE
                                if (onSocketConnectListener != null) {
                                    onSocketConnectListener?.onActionBarShow(true)
                                }
                            }
                            if (it.isOnBottom()) {
                                it.setMarkCount(0)
                                clearNewMessageCount()

                                socketClient?.sendViewed()
                            }
                        }
                    }

                    // The remaining tabs only log an analytics event under their own name.
                    tab.position == tabCardsIndex -> StatisticsHelper.logEventOpenFirebase("RC Club", tlPager.context,"tabs_open")

                    tab.position == tabBenefitsIndex -> StatisticsHelper.logEventOpenFirebase("Конгресс", tlPager.context,"tabs_open")

                    tab.position == tabProfileIndex -> StatisticsHelper.logEventOpenFirebase("Профиль", tlPager.context,"tabs_open")

                    tab.position == tabNewsIndex -> StatisticsHelper.logEventOpenFirebase("Новости", tlPager.context,"tabs_open")
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })
    }

    /**
     * True while the chat tab is the selected tab.
     */
    fun getCurrentItemChat(): Boolean {
        return tlPager.selectedTabPosition == tabChatIndex
    }

    /**
     * Shows a one-button notice, opened when a tab made non-clickable in fillViewPager is touched.
     */
    private fun openDialog() {
        val infoMainDialog = InfoMainDialog(this)
        infoMainDialog.setMessage("Извините, данный раздел доступен только " +
                "Участникам «РК \u0421lub»")
        infoMainDialog.setNegativeButton(getString(R.string.ok), object : InfoMainDialog.OnActionsClickListener {
            override fun onActionClick(dialog: InfoMainDialog) {
                dialog.dismiss()
            }
        })
        infoMainDialog.show()
    }

    /**
     * Posts the device info on every resume. A successful response is ignored and a failure is
     * only printed.
     */
    private fun sendDeviceInfo() {
        val jsonObject = SendMessagesUtils.createDeviceInfo(vpPager.context)
        privilixApiService.sendDeviceInfo(jsonObject).enqueue(object : Callback<JsonObject> {

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                t.printStackTrace()
            }
        })
    }

    /**
     * Moves to the chat tab with a smooth scroll, then hands the message to the registered chat
     * listener. Nothing is forwarded if no listener is set.
     */
    fun want(message: String?) {
        vpPager.setCurrentItem(tabChatIndex, true)
        onChatFragmentListener?.onWant(message)
    }

    fun wantBenefit(benefit: String?, message: String?) {
        vpPager.setCurrentItem(tabChatIndex, true)
        onChatFragmentListener?.onWantBenefit(benefit, message)
    }

    fun want() {
        vpPager.setCurrentItem(tabChatIndex, true)
    }

    /**
     * Clears the local database, then starts the login screen in a new task that replaces this
     * one, with a fade transition.
     */
    fun logout() {
        DatabaseUtils.logoutAndClearDB(vpPager.context)
        val intent = Intent(this, LoginActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Can be called from any thread. The checks avoid showing the spinner twice or showing it
     * while the activity is finishing.
     */
    fun showSpinner() {
        runOnUiThread {
            if (spinnerDialog != null && !spinnerDialog!!.isShowing && !isFinishing) {
                spinnerDialog?.show()
                spinnerDialog?.startAnimation()
            }
        }
    }

    fun hideSpinner() {
        runOnUiThread {
            if (spinnerDialog != null && spinnerDialog!!.isShowing && !isFinishing) {
                spinnerDialog?.dismiss()
            }
        }
    }

    /**
     * Connection changes are reported only while the chat page is the current pager item.
     */
    private fun showDisconnectSocket() {
        runOnUiThread {
            if (vpPager.currentItem == tabChatIndex && onSocketConnectListener != null) {
                onSocketConnectListener!!.onSocketConnect(false)
            }
        }
    }

    private fun showConnectSocket() {
        runOnUiThread {
            if (vpPager.currentItem == tabChatIndex && onSocketConnectListener != null) {
                onSocketConnectListener!!.onSocketConnect(true)
            }
        }
    }

    fun clearNewMessageCount() {
        newMessageCount = 0
        updateNewMessageCount(newMessageCount)
    }

    /**
     * Updates the chat tab badge, persists the count, and sets the launcher icon badge. A count of
     * 0 removes the launcher badge instead of showing 0.
     */
    private fun updateNewMessageCount(count: Int) {
        updateTabCount(count)
        storage.saveMessageCount(count)

        if (count != 0) {
            ShortcutBadger.applyCount(this, count)
        } else {
            ShortcutBadger.removeCount(this)
        }
    }

    /**
     * Does nothing until fillViewPager has installed the custom tab view.
     */
    private fun updateTabCount(count: Int) {
        val item = tlPager.getTabAt(tabChatIndex)
        if (item?.customView != null) {
            val tabView = item.customView as TabView
            tabView.setCount(count)
        }
    }

    fun addWebView(url: String?, title: String?) {
        DocPreview(url, title).execute()
    }

    /**
     * Cancels the notification with id 1 on each resume.
     */
    private fun updateNotification() {
        val nm = NotificationManagerCompat.from(this)
        nm.cancel(1)
    }

    fun getTabLayoutVisible(): Int {
        return tlPager.visibility
    }

    /**
     * Showing makes the bar visible and animates its height from 0 to 55dp only if it is currently
     * shorter. Hiding animates from 55dp to 0 and sets GONE when the animation ends. The listener
     * is attached after start, which still runs before the end event.
     */
    fun isShowTabLayout(isShow: Boolean) {
        if (isShow) {
            tlPager.visibility = View.VISIBLE

            if (tlPager.height < ConverterHelper.getPxFromDp(vpPager.context, 55)) {
                AnimationHelper.getAnimatorSetForPager(tlPager, 0, ConverterHelper.getPxFromDp(vpPager.context, 55))
                        .start()
            }
        } else {
            val animatorSet = AnimationHelper.getAnimatorSetForPager(tlPager,
                    ConverterHelper.getPxFromDp(vpPager.context, 55), 0)
            animatorSet.start()

            animatorSet.addListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationEnd(animation: Animator) {
                    tlPager.visibility = View.GONE
                }

                override fun onAnimationRepeat(animation: Animator) {

                }

                override fun onAnimationStart(animation: Animator) {

                }
            })
        }
    }

    /**
     * With a first name F, gives "F, " followed by the call_success text. Without a name, gives
     * the call_success text with its first letter upper-cased in the default locale, which is why
     * the DefaultLocale lint warning is suppressed.
     */
    @get:SuppressLint("DefaultLocale")
    private val callSuccessMessage: String
        get() {
            val firstName = storage?.profile?.firstName ?: ""

            return if ("" != firstName) {
                firstName + ", " +
                        getString(R.string.call_success)
            } else {
                getString(R.string.call_success).substring(0, 1).toUpperCase() + getString(R.string.call_success).substring(1)
            }
        }

    /**
     * Last step of the onDataManagerSuccess chain, reached after hotel currencies are saved.
     */
    private fun downloadStickers() {
        dataManager?.getStickers()
    }

    fun downloadStickersById(id: String?) {
        dataManager?.getStickersByID(id)
    }

    /**
     * Called from onClientUpdated. A successful, non-empty profile response is parsed with Gson
     * and passed to both the settings listener and the chat marketplace listener; failures are
     * only printed.
     */
    fun downloadProfileAndTariff() {
        privilixApiService.profile.enqueue(object : Callback<JsonObject> {

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    val profile = Gson().fromJson(body, Profile::class.java)
                    onSettingsFragmentListener?.onProfileLoaded(profile)
                    onMarketplaceSettingsListenerChat?.onProfileLoaded(profile)
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                t.printStackTrace()
            }
        })
    }

    /**
     * Starts the DataManager chain; its result arrives as code 116 in onDataManagerSuccess.
     */
    fun downloadMarketplaceSettings() {
        dataManager?.getNewMarketplaceSettings()
    }

    /**
     * A property whose getter only has a side effect: reading it requests the unread legal message
     * count. It uses the profile token, or an empty token argument when there is none.
     * onDataManagerSuccess reads it to continue the chain.
     */
    val legalUnreadMessages: Unit
        get() {
            val profile = storage.profile
            if (profile != null && profile.token != null) {
                dataManager?.getUnreadMessageCount(profile.token)
            } else {
                dataManager?.getUnreadMessageCount("")
            }
        }

    /**
     * Sends the user's phone number as "src" to the ring service. A successful response shows the
     * personalised success dialog; any other outcome shows the call error dialog.
     */
    private fun postRing() {
        val data: MutableMap<String, String> = HashMap()

        val profile = storage.profile
        val phoneUser = profile.phoneUser
        data["src"] = phoneUser

        ApiRingClient().getService().postRing(data).enqueue(object : Callback<JsonObject> {

            override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                if (response.isSuccessful) {
                    showRingDialog(callSuccessMessage)
                } else {
                    showRingDialog(getString(R.string.call_error))
                }
            }

            override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                showRingDialog(getString(R.string.call_error))
            }
        })
    }

    /**
     * Only runs when a refresh token is stored. On a successful response it saves the new
     * credentials and, if present, the service object, then replaces the socket using the stored
     * access token. If the body is empty, the socket is still recreated with the credentials
     * already stored. Failures are only printed.
     */
    private fun refreshAccessToken() {
        if (storage != null && storage.credentials != null && storage.credentials.refreshToken != null) {
            baseAuthApiService.refreshAccessToken(BaseAuthHelper.getBaseHeaderForAuth(),
                    "refresh_token", storage.credentials.refreshToken).enqueue(
                        object : Callback<JsonObject?> {

                            override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                                if (response.isSuccessful) {
                                    val jsonObject = response.body()
                                    if (jsonObject != null) {
                                        val credentials = Gson().fromJson<Credentials>(jsonObject, Credentials::class.java)
                                        storage.saveCredentials(credentials)

                                        if (jsonObject.get("service") != null) {
                                            val service = Service(jsonObject.get("service").asJsonObject)
                                            storage.saveService(service)
                                        }
                                    }

                                    SocketClient.deleteInstance()
                                    socketClient = SocketClient.newInstance(this@MainActivity,
                                            storage.credentials.accessToken)
                                }
                            }
                            override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                                t.printStackTrace()
                            }
                        })
        }
    }


    fun getNewMessageCount(): Int {
        return newMessageCount
    }

    /**
     * "Yes" checks connectivity before calling the ring service, or shows the error dialog
     * straight away; "No" just dismisses the dialog.
     */
    fun showCallDialog() {
        val callDialog = CallChatDialog(this)
        callDialog.setCancelDialog()
        callDialog.setMessage(getString(R.string.call_question))
        callDialog.setAction(getString(R.string.dialog_yes), getString(R.string.dialog_no),
                object : CallChatDialog.OnActionsClickListener {

                    override fun onActionClick(dialog: CallChatDialog) {
                        if (NetworkHelper.isNetworkAvailable(this@MainActivity)) {
                            postRing()
                        } else {
                            showRingDialog(getString(R.string.call_error))
                        }
                    }
                }, object : CallChatDialog.OnActionsClickListener {

                    override fun onActionClick(dialog: CallChatDialog) {
                        dialog.dismiss()
                    }
                })
        callDialog.show()
    }

    /**
     * Shows a result dialog that closes itself after 2000 ms. Handler() binds to the calling
     * thread's looper; postRing's Retrofit callbacks run on the main thread on Android.
     */
    fun showRingDialog(message: String?) {
        if (!isFinishing) {
            val callDialog = CallChatDialog(this)
            callDialog.setMessage(message)
            callDialog.setImage(R.drawable.profile_call)
            callDialog.setCancelDialog()
            callDialog.show()
            Handler().postDelayed({ callDialog.dismiss() }, 2000)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    /**
     * Once the socket is configured, it reports the connection, then records the time just before
     * requesting server time, so the two can be stored together when code 117 arrives.
     */
    override fun onConfigured() {
        showConnectSocket()
        sendPushToken()

        dateBeforeRequest = Date().time
        dataManager?.getServerTime()
    }

    override fun onDisconnect() {
        showDisconnectSocket()
    }

    /**
     * Unlike showDisconnectSocket, this reports the disconnect whichever tab is current.
     */
    override fun onDisconnectReason() {
        runOnUiThread {
            onSocketConnectListener?.onSocketConnect(false)
        }
    }

    /**
     * A reconnect attempt is shown as disconnected until onConfigured reports the connection
     * again.
     */
    override fun onReconnect() {
        showDisconnectSocket()
    }

    /**
     * Only history type 101 changes the counter. If chat is selected and scrolled to the bottom,
     * the count resets to 0; otherwise the loaded count is added. Example: 2 unread, 3 loaded,
     * profile tab selected gives 5 on the chat mark, the tab badge and the launcher icon.
     */
    override fun onHistoryLoaded(historyType: Int, count: Int) {
        runOnUiThread {
            if (historyType == 101) {
                val position = findViewById<NonSwipeableViewPager>(R.id.vpPager)
                val tagChat = "android:switcher:" + position.id + ":" + tabChatIndex

                val chatFragment = supportFragmentManager.findFragmentByTag(tagChat) as ChatMainFragment?
                if (chatFragment != null) {
                    if (tlPager.selectedTabPosition == tabChatIndex && chatFragment.isOnBottom()) {
                        newMessageCount = 0
                    } else {
                        newMessageCount += count
                    }
                    chatFragment.setMarkCount(newMessageCount)
                } else {
                    newMessageCount += count
                }

                updateNewMessageCount(newMessageCount)
            }
        }
    }

    /**
     * Each incoming message clears the typing indicator. It adds one unread message, or, when chat
     * is selected at the bottom, resets the count to 0 and marks the messages viewed on the
     * socket.
     */
    override fun onMessage(message: Message?) {
        message?.let {
            runOnUiThread {
                onSocketConnectListener?.onActionBarTyping(false)
                val pos = findViewById<NonSwipeableViewPager>(R.id.vpPager)
                val tagChat = "android:switcher:" + pos.id + ":" + tabChatIndex

                val chatFragment = supportFragmentManager.findFragmentByTag(tagChat) as ChatMainFragment?
                if (chatFragment != null) {
                    if (tlPager.selectedTabPosition == tabChatIndex && chatFragment.isOnBottom()) {
                        newMessageCount = 0
                        socketClient?.sendViewed()
                    } else {
                        newMessageCount++
                    }
                    chatFragment.setMarkCount(newMessageCount)
                } else {
                    newMessageCount++
                }
                updateNewMessageCount(newMessageCount)
            }
        }
    }

    override fun onTyping() {
        runOnUiThread {
            onSocketConnectListener?.onActionBarTyping(true)
        }
    }

    override fun onUnauthorized() {
    }

    override fun onClientUpdated() {
        downloadProfileAndTariff()
    }

    /**
     * Back handling depends on the current page. Benefits lets the Kongress page close its inner
     * screen, or falls back to default back. News closes an open RSVP info view, or falls back to
     * default. Cards and chat always hand back to their fragment and never call the default. Any
     * other page calls the default only if its BaseFragment did not consume the press.
     */
    override fun onBackPressed() {
        val tag = "android:switcher:" + vpPager.id + ":" + vpPager.currentItem
        val fragment = supportFragmentManager.findFragmentByTag(tag) as BaseFragment?

        if (vpPager.currentItem == tabBenefitsIndex) {
            val ft = "android:switcher:" + vpPager.id + ":" + tabBenefitsIndex
            val fragmentKongressMain = supportFragmentManager.findFragmentByTag(ft) as KongressMainFragment?

            if (fragmentKongressMain != null) {
                if (fragmentKongressMain.onMenuBackPressed()) {
                    fragmentKongressMain.onBackPressedFragment()
                } else {
                    super.onBackPressed()
                }
            }
        } else if (vpPager.currentItem == tabNewsIndex) {
            val ft = "android:switcher:" + vpPager.id + ":" + tabNewsIndex
            val fragmentNewsMain = supportFragmentManager.findFragmentByTag(ft) as NewsMainFragment?

            if (fragmentNewsMain != null) {
                val fragmentNews = fragmentNewsMain.childFragmentManager.findFragmentByTag("news_fragment") as NewsRsvpFragment?

                if (fragmentNews != null) {
                    if (fragmentNews.isNewsInfoVisible()) {
                        fragmentNews.onBackListener()
                    } else {
                        super.onBackPressed()
                    }
                } else {
                    super.onBackPressed()
                }
            }
        } else if (vpPager.currentItem == tabCardsIndex) {
            val ft = "android:switcher:" + vpPager.id + ":" + tabCardsIndex
            val fragmentClubMain = supportFragmentManager.findFragmentByTag(ft) as ClubMainFragment?

            if (fragmentClubMain != null) {
                fragmentClubMain.onBackPressedFragment()
            }
        } else if (vpPager.currentItem == tabChatIndex) {
            val ft = "android:switcher:" + vpPager.id + ":" + tabChatIndex
            val fragmentChatMain = supportFragmentManager.findFragmentByTag(ft) as ChatMainFragment?

            if (fragmentChatMain != null) {
                fragmentChatMain.onBackPressedFragment()
            }
        } else if (fragment != null) {
            if (!fragment.onMenuBackPressed()) {
                super.onBackPressed()
            }
        }
    }

    /**
     * The tab bar is hidden while the soft keyboard is open and shown again in onKeyboardHide, and
     * the chat listener is told either way.
     */
    override fun onKeyboardShow() {
        if (tlPager != null) {
            tlPager.visibility = View.GONE

            if (onSocketConnectListener != null) {
                onSocketConnectListener?.onKeyboardShow(true)
            }
        }
    }

    override fun onKeyboardHide() {
        if (tlPager != null) {
            tlPager.visibility = View.VISIBLE

            if (onSocketConnectListener != null) {
                onSocketConnectListener?.onKeyboardShow(false)
            }
        }
    }

    /**
     * Each result code starts the next request: 116 saves marketplace settings and requests the
     * legal count, 174 passes the count on and requests AWAD currencies, 125 saves those and
     * requests hotel currencies, and 126 saves those and requests stickers. Code 117 only stores
     * server time. A null bundle ends the chain, and errors go to onDataManagerError, which does
     * nothing.
     */
    override fun onDataManagerSuccess(code: Int, bundle: Bundle?) {
        if (bundle != null) {
            if (code == 117) {
                val serverDate = bundle.getSerializable("server_time") as Date?
                DatabaseUtils.saveServerTimeInDB(serverDate, dateBeforeRequest, vpPager.context)
            }

            if (code == 116) {
                val marketplaceSettings = bundle.getSerializable("marketplace_settings") as ArrayList<MarketplaceSettings>?
                DatabaseUtils.saveMarketplaceSettingsInDB(marketplaceSettings)

                if (onMarketplaceSettingsListenerChat != null) {
                    onMarketplaceSettingsListenerChat?.onMarketplaceLoaded()
                }

                legalUnreadMessages
            }

            if (code == 174) {
                val count = bundle.getSerializable("legal_unread_messages_count") as Int
                if (onMarketplaceSettingsListenerChat != null) {
                    onMarketplaceSettingsListenerChat?.onLegalMessagesCountLoaded(count)
                }

                dataManager?.getAWADCurrency()
            }

            if (code == 125) {
                val currencies = bundle.getSerializable("awad_currencies") as ArrayList<CurrencyAWAD>?

                DatabaseUtils.saveAWADCurrencyInDB(currencies, vpPager.context)

                dataManager?.getHotelCurrency()
            }

            if (code == 126) {
                val currencies = bundle.getSerializable("hotel_currencies") as ArrayList<CurrencyHotel>?

                DatabaseUtils.saveHotelCurrencyInDB(currencies, vpPager.context)

                downloadStickers()
            }
        }
    }

    /**
     * Each listener slot holds a single listener, and setting one replaces the previous one. The
     * remove methods null the slot, so events that come after a fragment leaves are dropped.
     */
    fun setOnChatFragmentListener(onChatFragmentListener: OnChatFragmentListener?) {
        this.onChatFragmentListener = onChatFragmentListener
    }

    fun removeOnChatFragmentListener() {
        onChatFragmentListener = null
    }

    fun setOnSettingsFragmentListener(onSettingsFragmentListener: OnSettingsFragmentListener?) {
        this.onSettingsFragmentListener = onSettingsFragmentListener
    }

    fun removeOnSettingsFragmentListener() {
        onSettingsFragmentListener = null
    }

    fun removeOnMarketplaceSettingsListenerChat() {
        onMarketplaceSettingsListenerChat = null
    }

    fun setOnMarketplaceSettingsListenerChat(onMarketplaceSettingsListenerChat: OnMarketplaceSettingsListener?) {
        this.onMarketplaceSettingsListenerChat = onMarketplaceSettingsListenerChat
    }

    fun removeOnSocketConnectListener() {
        this.onSocketConnectListener = null
    }

    fun setOnSocketConnectListener(onSocketConnectListener: OnSocketConnectListener?) {
        this.onSocketConnectListener = onSocketConnectListener
    }

    fun setOnRequestsLoadListener(onRequestsLoadListener: OnRequestsLoadListener?) {
        this.onRequestsLoadListener = onRequestsLoadListener
    }

    /**
     * Stores the id in the shared requestId, then asks the chat fragment, if it exists, to open
     * that request.
     */
    override fun onRequestOpen(requestID: Long) {
        requestId = requestID

        val pos = findViewById<NonSwipeableViewPager>(R.id.vpPager)
        val tagChat = "android:switcher:" + pos.id + ":" + tabChatIndex
        val chatFragment = supportFragmentManager.findFragmentByTag(tagChat) as ChatMainFragment?

        chatFragment?.setChatOpenRequestFragment(requestID)
    }

    /**
     * The loader callback posts to the main looper, then moves the cursor to the remembered album
     * index. The "all" album gets an extra capture entry when capture is enabled, and the album is
     * then handed to the chat fragment.
     */
    override fun onAlbumLoad(cursor: Cursor) {
        Handler(Looper.getMainLooper()).post(object : Runnable {

            override fun run() {
                cursor.moveToPosition(mAlbumCollection.currentSelection)
                val album = Album.valueOf(cursor)
                if (album.isAll && SelectionSpec.getInstance().capture) {
                    album.addCaptureCount()
                }

                onAlbumSelected(album)
            }
        })
    }

    override fun onAlbumReset() {

    }

    private fun onAlbumSelected(album: Album) {
        val position = findViewById<NonSwipeableViewPager>(R.id.vpPager)
        val tagChat = "android:switcher:" + position.id + ":" + tabChatIndex
        val chatFragment = supportFragmentManager.findFragmentByTag(tagChat) as ChatMainFragment?

        chatFragment?.onAlbumSelected(album)
    }

    override fun initActionBar(actionBar: ActionBar) {

    }

    /**
     * Each Kongress and club form callback forwards its fields to the chat fragment, then switches
     * the pager to the chat tab so the user sees the sent request.
     */
    override fun onTransportSend(transport: String?, date: String?, wishes: String?) {
        val position = findViewById<NonSwipeableViewPager>(R.id.vpPager)
        val tagChat = "android:switcher:" + position.id + ":" + tabChatIndex
        val chatFragment = supportFragmentManager.findFragmentByTag(tagChat) as ChatMainFragment?

        chatFragment?.onTransportSend(transport, date, wishes)
        vpPager.setCurrentItem(tabChatIndex)
    }

    override fun onDeliveryBagSend(bagType: String?, date: String?, place: String?, wishes: String?, comment: String?) {
        val position = findViewById<NonSwipeableViewPager>(R.id.vpPager)
        val tagChat = "android:switcher:" + position.id + ":" + tabChatIndex
        val chatFragment = supportFragmentManager.findFragmentByTag(tagChat) as ChatMainFragment?

        chatFragment?.onDeliveryBagSend(bagType, date, place, wishes, comment)
        vpPager.setCurrentItem(tabChatIndex)
    }

    override fun onMeetingRoomSend(seats: Int, date: String, wishes: String, comment: String?) {
        val position = findViewById<NonSwipeableViewPager>(R.id.vpPager)
        val tagChat = "android:switcher:" + position.id + ":" + tabChatIndex
        val chatFragment = supportFragmentManager.findFragmentByTag(tagChat) as ChatMainFragment?

        chatFragment?.onMeetingRoomSend(seats, date, wishes, comment)
        vpPager.setCurrentItem(tabChatIndex)
    }

    override fun onLocationSend(dateFrom: String, dateTo: String, adultsCount: Int, childCount: Int, rooms: Int, wishes: String, comment: String?) {
        val position = findViewById<NonSwipeableViewPager>(R.id.vpPager)
        val tagChat = "android:switcher:" + position.id + ":" + tabChatIndex
        val chatFragment = supportFragmentManager.findFragmentByTag(tagChat) as ChatMainFragment?

        chatFragment?.onLocationSend(dateFrom, dateTo, adultsCount, childCount, rooms, wishes, comment)
        vpPager.setCurrentItem(tabChatIndex)
    }

    override fun onPlenarySend(dateFrom: String, dateTo: String, location: String, comment: String, place: String?, package_place: Boolean) {
        val position = findViewById<NonSwipeableViewPager>(R.id.vpPager)
        val tagChat = "android:switcher:" + position.id + ":" + tabChatIndex
        val chatFragment = supportFragmentManager.findFragmentByTag(tagChat) as ChatMainFragment?

        chatFragment?.onPlenarySend(dateFrom, dateTo, location, comment, place, package_place)
        vpPager.setCurrentItem(tabChatIndex)
    }

    /**
     * A finished flexible download offers the restart snackbar.
     */
    override fun onStateUpdate(state: InstallState?) {
        if (state!!.installStatus() == InstallStatus.DOWNLOADED) {
            notifyUser()
        }
    }

    override fun onRCRestaurantSend(date: String?, time: String?, persons: Int, floor: String?, comment: String?) {
        val position = findViewById<NonSwipeableViewPager>(R.id.vpPager)
        val tagChat = "android:switcher:" + position.id + ":" + tabChatIndex
        val chatFragment = supportFragmentManager.findFragmentByTag(tagChat) as ChatMainFragment?

        chatFragment?.onRCRestaurantSend(date, time, persons, floor, comment)
        vpPager.setCurrentItem(tabChatIndex)
    }

    override fun onRCBeautySend(beauty: String?, date: String?, time: String?, comment: String?) {
        val position = findViewById<NonSwipeableViewPager>(R.id.vpPager)
        val tagChat = "android:switcher:" + position.id + ":" + tabChatIndex
        val chatFragment = supportFragmentManager.findFragmentByTag(tagChat) as ChatMainFragment?

        chatFragment?.onRCBeautySend(beauty, date, time, comment)
        vpPager.setCurrentItem(tabChatIndex)
    }

    /**
     * The marketplace bot and chat actions switch to the chat tab after forwarding.
     */
    override fun onMPBot(title: String?, price: String?) {
        val position = findViewById<NonSwipeableViewPager>(R.id.vpPager)
        val tagChat = "android:switcher:" + position.id + ":" + tabChatIndex
        val chatFragment = supportFragmentManager.findFragmentByTag(tagChat) as ChatMainFragment?

        chatFragment?.onMPBot(title, price)
        vpPager.setCurrentItem(tabChatIndex)
    }

    override fun onMPChat(title: String?) {
        val position = findViewById<NonSwipeableViewPager>(R.id.vpPager)
        val tagChat = "android:switcher:" + position.id + ":" + tabChatIndex
        val chatFragment = supportFragmentManager.findFragmentByTag(tagChat) as ChatMainFragment?

        chatFragment?.onMPChat(title)
        vpPager.setCurrentItem(tabChatIndex)
    }

    /**
     * Forwards the event booking to the chat fragment without switching tabs, as do onMPHotel and
     * onMPRestaurant.
     */
    override fun onMPAfisha(title: String?, date: String?, persons: Int?, seats: String?, price: String?) {
        val position = findViewById<NonSwipeableViewPager>(R.id.vpPager)
        val tagChat = "android:switcher:" + position.id + ":" + tabChatIndex
        val chatFragment = supportFragmentManager.findFragmentByTag(tagChat) as ChatMainFragment?

        chatFragment?.onMPAfisha(title, date, persons, seats, price)
    }

    override fun onMPHotel(title: String?, date: String?, floor: String?, price: String?) {
        val position = findViewById<NonSwipeableViewPager>(R.id.vpPager)
        val tagChat = "android:switcher:" + position.id + ":" + tabChatIndex
        val chatFragment = supportFragmentManager.findFragmentByTag(tagChat) as ChatMainFragment?

        chatFragment?.onMPHotel(title, date, floor, price)
    }

    override fun onMessageBotStatus(status: String) {

    }

    override fun onMPRestaurant(title: String?, price: String?) {
        val position = findViewById<NonSwipeableViewPager>(R.id.vpPager)
        val tagChat = "android:switcher:" + position.id + ":" + tabChatIndex
        val chatFragment = supportFragmentManager.findFragmentByTag(tagChat) as ChatMainFragment?

        chatFragment?.onMPRestaurant(title, price)
    }

    override fun onMPClick() {

    }

    override fun onDataManagerError(code: Int, bundle: Bundle?) {

    }

    /**
     * onWant and onWantBenefit are driven by want() and wantBenefit(), after the pager has moved
     * to chat.
     */
    interface OnChatFragmentListener {
        fun onTariffLoaded(tariff: Tariff)
        fun onWant(message: String?)
        fun onWantBenefit(benefit: String?, message: String?)
    }

    /**
     * onProfileLoaded is called from downloadProfileAndTariff with the parsed profile.
     */
    interface OnSettingsFragmentListener {
        fun onProfileLoaded(profile: Profile)
        fun onTariffLoaded(tariff: Tariff)
        fun onFragmentFocus()
    }

    /**
     * onFragmentFocus fires on every tab selection. onMarketplaceLoaded and
     * onLegalMessagesCountLoaded fire at codes 116 and 174 of the DataManager chain, and
     * onProfileLoaded fires after a profile download.
     */
    interface OnMarketplaceSettingsListener {
        fun onMarketplaceLoaded()
        fun onAtmButtonsLoaded()
        fun onFragmentFocus()
        fun onLegalMessagesCountLoaded(count: Int)
        fun onProfileLoaded(profile: Profile)
    }
}
