/*
 * MainActivity drives this fragment through the listeners it registers in onActivityCreated and
 * removes in onDestroyView. Stored Realm messages feed ChatListAdapter, and a change listener
 * turns Realm's changes into row notifications. Every outgoing message is saved first and then
 * handed to resend, which picks the socket sender from the part the message carries. Results of
 * the marketplace screens come back through onActivityResult and wait in marketplaceResult until
 * the socket connects. The gallery strip loads in stages: MainActivity loads albums,
 * onAlbumSelected starts AlbumMediaCollection, and its cursor reaches AlbumMediaAdapter.
 */
package com.privilix.privilix.ui.fragments.chat

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.location.places.ui.PlacePicker
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.privilix.privilix.R
import com.privilix.privilix.contracts.IContract
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.customView.AudioMediaPlayer
import com.privilix.privilix.customView.TypingView
import com.privilix.privilix.customView.WrapContentLinearLayoutManager
import com.privilix.privilix.customView.matisse.internal.entity.Album
import com.privilix.privilix.customView.matisse.internal.entity.Item
import com.privilix.privilix.customView.matisse.internal.entity.SelectionSpec
import com.privilix.privilix.customView.matisse.internal.model.AlbumMediaCollection
import com.privilix.privilix.customView.matisse.internal.ui.adapter.AlbumMediaAdapter
import com.privilix.privilix.customView.swipeLayout.CustomSwipeRefreshLayout
import com.privilix.privilix.entities.MarketplaceSettings
import com.privilix.privilix.entities.Profile
import com.privilix.privilix.entities.Tariff
import com.privilix.privilix.entities.awad.AviaRouteNew
import com.privilix.privilix.entities.message.Message
import com.privilix.privilix.entities.message.MessageReply
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.helpers.FileHelper
import com.privilix.privilix.helpers.KeyboardHelper
import com.privilix.privilix.helpers.NetworkHelper
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnFragmentChangeListener
import com.privilix.privilix.interfaces.OnItemMessageListener
import com.privilix.privilix.interfaces.OnSocketConnectListener
import com.privilix.privilix.loaders.FileLoader
import com.privilix.privilix.socket.SocketClient
import com.privilix.privilix.ui.activities.GalleryViewActivity
import com.privilix.privilix.ui.activities.MainActivity
import com.privilix.privilix.ui.activities.awad.AWADMainActivity
import com.privilix.privilix.ui.activities.chatMultiselect.ChatMultiselectAlbumsActivity
import com.privilix.privilix.ui.activities.hotels.HotelsMainActivity
import com.privilix.privilix.ui.activities.kassa.KassaEventInfoActivity
import com.privilix.privilix.ui.activities.kassa.KassaMainActivity
import com.privilix.privilix.ui.activities.legal.LegalChatActivity
import com.privilix.privilix.ui.activities.legal.LegalMainActivity
import com.privilix.privilix.ui.activities.restaurants.RestaurantsInfoActivity
import com.privilix.privilix.ui.activities.restaurants.RestaurantsMainActivity
import com.privilix.privilix.ui.activities.transfer.TransferMainActivity
import com.privilix.privilix.ui.adapters.ChatListAdapter
import com.privilix.privilix.ui.adapters.StickersAdapter
import com.privilix.privilix.ui.fragments.BaseFragment
import com.privilix.privilix.utils.DatabaseUtils
import com.privilix.privilix.utils.DocPreview
import com.privilix.privilix.utils.SendMessagesUtils
import io.card.payment.CardIOActivity
import io.card.payment.CreditCard
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.util.Date
import java.util.UUID

/**
 * The concierge chat, the page ChatMainFragment shows under "chat_fragment": the stored messages
 * (ChatListAdapter over DatabaseUtils.getMessagesFromDB, kept current by Realm), the input with
 * reply, typing and stickers, the gallery strip, the marketplace buttons of the "mp_service" and
 * "bot_intent" settings, and the forms of the congress and marketplace screens, sent as the socket
 * events SocketClient names. A message that can't be sent now is kept as not delivered and is sent
 * again from its state mark.
 */
class ChatFragment : BaseFragment(), OnItemMessageListener, OnSocketConnectListener,
        MainActivity.OnChatFragmentListener, MainActivity.OnMarketplaceSettingsListener,
        StickersAdapter.OnClickStickerItem, AlbumMediaAdapter.OnImageClickListener,
        AlbumMediaAdapter.CheckStateListener, AlbumMediaCollection.AlbumMediaCallbacks,
        LoaderManager.LoaderCallbacks<String?> {

    /**
     * This is the LinearLayout that wraps fragment_chat. It is lateinit, and MainActivity may call
     * in before onCreateView, so methods reachable from there check isInitialized first.
     */
    private lateinit var rootView: LinearLayout
    private lateinit var actionBar: ActionBar
    private lateinit var rvChat: RecyclerView
    private lateinit var srlChat: CustomSwipeRefreshLayout
    private lateinit var etMessage: EditText
    private lateinit var typingView: TypingView

    /**
     * Set in onActivityCreated. Every use goes through ?., so calls made before then do nothing.
     */
    private var activity: MainActivity? = null
    private var onFragmentChangeListener: OnFragmentChangeListener? = null

    /**
     * These are the live results behind chatAdapter. The change listener added in initViews is
     * removed in onDestroyView, so no callback reaches destroyed views.
     */
    private var messages: RealmResults<Message>? = null
    private var chatAdapter: ChatListAdapter? = null
    private var layoutManager: WrapContentLinearLayoutManager? = null

    /** The message the next text answers (reply_for), set from the context menu. */
    private var replyMessage: Message? = null
    private var contextMenu: AlertDialog? = null
    private var audioMediaPlayer: AudioMediaPlayer? = null
    private var albumMediaAdapter: AlbumMediaAdapter? = null
    /**
     * albumMediaCreated records whether onCreate was called. That way onCreate runs once per view,
     * and onDestroy runs only after it.
     */
    private val albumMediaCollection = AlbumMediaCollection()
    private var albumMediaCreated = false
    /** Set while older messages are fetched by the pull, so the rows they add are shown. */
    private var loadingHistory = false
    /**
     * Appended to the legal button's label: a setting named "Legal" with a count of 3 reads "Legal
     * (3)".
     */
    private var legalUnreadCount = 0
    /** A marketplace screen's result, kept until the socket is back (MainActivity drops it while another screen shows). */
    private var marketplaceResult: Intent? = null
    /**
     * The typing hide, the refresh stop and the selection clear are all posted here. onDestroyView
     * removes them together.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept as a single instance so that removeCallbacks can cancel the pending hide when typing is
     * reported again.
     */
    private val hideTyping = Runnable { onActionBarTyping(false) }

    /** True when the list shows its last message (or has none). */
    val isOnBottom: Boolean
        get() {
            // Before initViews there is neither an adapter nor a manager, so the answer is false.
            val adapter = chatAdapter ?: return false
            val manager = layoutManager ?: return false
            // With 30 rows, a last visible position of 29 counts as the bottom and 28 does not.
            return adapter.itemCount == 0 || manager.findLastVisibleItemPosition() >= adapter.itemCount - 1
        }

    /**
     * False before the view exists, so callers outside the view's life see the strip as closed.
     */
    val isPhotoMenuVisible: Boolean
        get() = ::rootView.isInitialized && rootView.findViewById<View>(R.id.llPhoto).visibility == View.VISIBLE

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // fragment_chat is inflated into a fresh LinearLayout with attachToRoot true, so the
        // returned view is this wrapper.
        rootView = LinearLayout(getActivity())
        inflater.inflate(R.layout.fragment_chat, rootView, true)
        // ActionBar wraps the ll_action_bar frame and drives the title, buttons and search for the
        // chat.
        actionBar = ActionBar(rootView.findViewById(R.id.ll_action_bar) as FrameLayout)
        rvChat = rootView.findViewById(R.id.rvChat)
        srlChat = rootView.findViewById(R.id.srlChat)
        etMessage = rootView.findViewById(R.id.etMessage)
        typingView = rootView.findViewById(R.id.typingView)
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The listener arrives serialized in the arguments written by newInstance. Without it,
        // openRequests does nothing.
        arguments?.let { onFragmentChangeListener = it.getSerializable(LISTENER) as OnFragmentChangeListener? }
        activity = getActivity() as MainActivity?
        activity?.setOnChatFragmentListener(this)
        activity?.setOnMarketplaceSettingsListenerChat(this)
        activity?.setOnSocketConnectListener(this)
        activity?.registerChatGalleryReceiver()

        // initViews must run before the socket check below, because loadHistory reads the messages
        // it loads. Without stored messages, loadHistory would fetch the first page again instead
        // of only newer messages.
        initViews()
        initActionBarChat()
        setupMarketplace()
        // Sets the status text from the current connection and, when connected, fetches what
        // arrived while offline.
        onSocketConnect(MainActivity.socketClient?.isConnected == true)
        // A request named by the intent that opened the app (extra request_id) opens at once.
        if (MainActivity.requestId != -1L) setRequestId(MainActivity.requestId)
    }

    /**
     * Undoes what onActivityCreated and initViews set up, so MainActivity, Realm and the handler
     * stop calling into destroyed views.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        activity?.removeOnChatFragmentListener()
        activity?.removeOnMarketplaceSettingsListenerChat()
        activity?.removeOnSocketConnectListener()
        activity?.unregisterChatGalleryReceiver()
        activity?.setGoneAudio()
        // Without this, Realm would keep notifying an adapter whose RecyclerView is gone.
        messages?.removeAllChangeListeners()
        audioMediaPlayer?.release()
        audioMediaPlayer = null
        contextMenu?.dismiss()
        // Passing null removes every pending runnable and message on the handler, including
        // hideTyping and the refresh stop.
        handler.removeCallbacksAndMessages(null)
        // onDestroy is called only if onCreate ran, and the flag is reset so a new view starts the
        // collection again.
        if (albumMediaCreated) albumMediaCollection.onDestroy()
        albumMediaCreated = false
    }

    private fun initViews() {
        messages = DatabaseUtils.getMessagesFromDB()
        // The adapter reads the live results directly, so it always sees Realm's current list.
        chatAdapter = ChatListAdapter(context, this, messages!!)

        val itemAnimator = DefaultItemAnimator()
        // With change animations off, changed rows rebind in place instead of cross-fading, which
        // keeps frequent updates steady.
        itemAnimator.supportsChangeAnimations = false
        layoutManager = WrapContentLinearLayoutManager(rvChat.context, RecyclerView.VERTICAL, false)
        layoutManager!!.isSmoothScrollbarEnabled = true
        rvChat.itemAnimator = itemAnimator
        rvChat.layoutManager = layoutManager
        rvChat.adapter = chatAdapter
        // The chat opens at its newest message.
        scrollToBottom()

        rvChat.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // flScroll is the jump-to-bottom button. It shows while the last message is out of
                // view, and reaching the bottom marks everything seen.
                val flScroll = rootView.findViewById<FrameLayout>(R.id.flScroll)
                if (isOnBottom) {
                    flScroll.visibility = View.GONE
                    markSeen()
                } else {
                    flScroll.visibility = View.VISIBLE
                }
            }
        })
        rootView.findViewById<FrameLayout>(R.id.flScroll).setOnClickListener { scrollToBottom() }

        // Rows follow the stored messages: new ones from the socket, the server's copies of what
        // was sent, deletions and updates.
        messages!!.addChangeListener(OrderedRealmCollectionChangeListener { _, changeSet ->
            val adapter = chatAdapter ?: return@OrderedRealmCollectionChangeListener
            // The position is captured before notifying, so the check reflects where the user was
            // before the new rows arrived.
            val wasOnBottom = isOnBottom
            // A null change set, or any change while history is loading, triggers a full redraw
            // instead of range notifications.
            if (changeSet == null || loadingHistory) {
                // The inserted rows are counted so the adapter widens what it shows: insertion
                // ranges of 20 and 5 give 25.
                if (loadingHistory) adapter.setCountAddingObjects(changeSet?.insertionRanges?.sumBy { it.length } ?: 0)
                loadingHistory = false
                srlChat.isRefreshing = false
                adapter.notifyDataSetChanged()
            } else {
                // Realm reports deletions by their old indices and insertions and changes by their
                // new ones, so removals go first.
                adapter.notifyItemRangeRemoved(changeSet.deletionRanges)
                adapter.notifyItemRangeInserted(changeSet.insertionRanges)
                adapter.notifyItemRangeChanged(changeSet.changeRanges)
            }
            // If the user was at the bottom, the list follows the new messages; otherwise the
            // reading position stays put.
            if (wasOnBottom) scrollToBottom()
        })

        // The pull first shows older stored messages, then asks the server for older ones.
        srlChat.setOnRefreshListener(object : CustomSwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                val adapter = chatAdapter ?: return
                // First case: the adapter shows fewer rows than are stored. With 100 stored and 50
                // shown, 25 more appear with no network call, and the spinner stops at once.
                val stored = messages?.size ?: 0
                if (adapter.itemCount < stored) {
                    adapter.setCountAddingObjects(PAGE)
                    adapter.notifyDataSetChanged()
                    srlChat.isRefreshing = false
                } else if (MainActivity.socketClient?.isConnected == true) {
                    // Second case: every stored message is shown, so the socket is asked for 25
                    // older ones, dated before the oldest shown message, or before now when there
                    // is none. loadingHistory makes the change listener treat their arrival as
                    // history.
                    loadingHistory = true
                    MainActivity.socketClient?.getHistoryBeforeDate(PAGE, adapter.getFirstMessage()?.createdAt ?: Date(), null, false)
                    // If no answer comes, the spinner still stops after 5 seconds.
                    handler.postDelayed({ srlChat.isRefreshing = false }, HISTORY_TIMEOUT)
                } else {
                    // Offline with everything shown, there is nothing to load, so the spinner just
                    // stops.
                    srlChat.isRefreshing = false
                }
            }
        })

        etMessage.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // A typing event goes out for every non-empty change. Clearing the field after
                // sending sends none.
                if (!s.isNullOrEmpty()) MainActivity.socketClient?.sendTyping()
            }
        })
        // Tapping the input closes the sticker and photo panels so the keyboard has room.
        etMessage.setOnClickListener { hidePanels() }
        rootView.findViewById<View>(R.id.btnSendMessage).setOnClickListener { sendTextMessage() }
        rootView.findViewById<View>(R.id.ivReplyClose).setOnClickListener { setReplyMessage(null) }
        rootView.findViewById<View>(R.id.ivAttach).setOnClickListener { showAttachMenu() }
        rootView.findViewById<View>(R.id.ivSticker).setOnClickListener { toggleStickers() }
        rootView.findViewById<View>(R.id.ivPhoto).setOnClickListener { togglePhotoMenu() }
        rootView.findViewById<View>(R.id.llGallery).setOnClickListener {
            startActivityForResult(Intent(getActivity(), ChatMultiselectAlbumsActivity::class.java), REQUEST_GALLERY)
        }
        rootView.findViewById<View>(R.id.tvSendPhotos).setOnClickListener {
            // The paths are read from MainActivity's shared selection before clearing it. onUpdate
            // then resets the button to its plain label.
            val paths = activity?.provideSelectedItemCollection()?.asListOfString() ?: emptyList<String>()
            albumMediaAdapter?.clearSelection()
            onUpdate()
            sendMedia(paths)
        }

        val rvStickers = rootView.findViewById<RecyclerView>(R.id.rvStickers)
        rvStickers.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        // The sticker strip shows the stickers stored in the database.
        rvStickers.adapter = StickersAdapter(DatabaseUtils.getStickersFromDB(), this)

        val rvPhoto = rootView.findViewById<RecyclerView>(R.id.rvPhoto)
        rvPhoto.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        activity?.let {
            // The strip shares MainActivity's selection collection. This fragment hears both image
            // clicks and check changes.
            albumMediaAdapter = AlbumMediaAdapter(it, it.provideSelectedItemCollection(), rvPhoto, this, R.layout.media_grid_item)
            albumMediaAdapter!!.registerCheckStateListener(this)
            rvPhoto.adapter = albumMediaAdapter
        }

        val llSearchChat = rootView.findViewById<View>(R.id.llSearchChat)
        // searchPosition(false) moves to the previous match and true to the next. A missing
        // adapter gives -1, which shows "not found".
        llSearchChat.findViewById<View>(R.id.tvSearchUp).setOnClickListener { scrollToSearch(chatAdapter?.searchPosition(false) ?: -1) }
        llSearchChat.findViewById<View>(R.id.tvSearchDown).setOnClickListener { scrollToSearch(chatAdapter?.searchPosition(true) ?: -1) }
    }

    /** The bar of the chat: its title, the call-back, the search and the requests. */
    fun initActionBarChat() {
        // Also used to leave search mode from the cancel button. Before onCreateView it does
        // nothing.
        if (!::actionBar.isInitialized) return
        actionBar.setAllActionListener()
        actionBar.setSearchActionBarOff()
        actionBar.setTitle(R.string.shortcut_chat)
        actionBar.setTitleIsVisible()
        actionBar.hideStatus()
        actionBar.setActionFirstListener(R.drawable.profile_call) { activity?.showCallDialog() }
        actionBar.setActionSecondListener(R.drawable.search) { startSearch() }
        actionBar.setActionThirdListener(R.drawable.icon_request_logo) { openRequests() }
        actionBar.showActionBar()
        // Hides the search row that startSearch shows.
        rootView.findViewById<View>(R.id.llSearchChat).visibility = View.GONE
    }

    private fun startSearch() {
        actionBar.setSearchHint(getString(R.string.chat_search_hint))
        actionBar.setSearchCancelInvisible(false)
        actionBar.setSearchCancelListener {
            // The adapter's search is cleared before the normal bar returns, so no match stays
            // marked.
            chatAdapter?.setSearchString("")
            initActionBarChat()
        }
        actionBar.setSearchClearListener { actionBar.clearSearchActionBar() }
        // All messages are shown first, so matches among older, hidden rows can be reached.
        chatAdapter?.showAllMessages()
        actionBar.setSearchActionBar(object : ActionBar.OnSearchChange {
            override fun onChange(string: String) {
                scrollToSearch(chatAdapter?.setSearchString(string) ?: -1)
            }

            override fun onLeft() {
                scrollToSearch(chatAdapter?.searchPosition(false) ?: -1)
            }

            override fun onRight() {
                scrollToSearch(chatAdapter?.searchPosition(true) ?: -1)
            }
        })
        rootView.findViewById<View>(R.id.llSearchChat).visibility = View.VISIBLE
    }

    private fun scrollToSearch(position: Int) {
        // Position -1 shows "not found". Otherwise the total from getSearchCount is shown: a match
        // at row 12 of 3 matches shows "3".
        val count = if (position == -1) 0 else chatAdapter?.getSearchCount() ?: 0
        rootView.findViewById<TextView>(R.id.tvCountSearch).text =
                if (count == 0) getString(R.string.action_bar_search_not_found) else count.toString()
        // The match is scrolled to the top of the list (offset 0).
        if (position >= 0) layoutManager?.scrollToPositionWithOffset(position, 0)
    }

    private fun openRequests() {
        val listener = onFragmentChangeListener ?: return
        // Utils.findFragment gets the tag and a fresh TasksFragment, and the listener switches the
        // page to it.
        listener.onChangeFragment(Utils.findFragment(fragmentManager, TasksFragment.TAG, TasksFragment.newInstance(listener)), TasksFragment.TAG)
    }

    /** Opens the requests with the one of this id shown (TasksFragment reads MainActivity.requestId). */
    fun setRequestId(requestId: Long) {
        // The id goes into the static field before the requests open, so TasksFragment can read it
        // there.
        MainActivity.requestId = requestId
        openRequests()
    }

    /** Rebinds the rows and asks the server for what came while offline. */
    fun updateVisibleContent() {
        // A full redraw, followed by a fetch of messages that came while offline.
        chatAdapter?.notifyDataSetChanged()
        loadHistory()
    }

    private fun loadHistory() {
        // History is fetched only over a connected socket; otherwise nothing happens.
        val socketClient = MainActivity.socketClient ?: return
        if (!socketClient.isConnected) return
        // The messages are sorted oldest first.
        val last = messages?.lastOrNull { it.createdAt != null }
        // Without any dated message, the first page of 25 is fetched. Otherwise everything after
        // the newest date is fetched, converted to the server's format.
        if (last == null) {
            socketClient.getHistory(PAGE, null, false)
        } else {
            socketClient.getHistoryAfterDate(DateHelper.convertDateToServerFormat(last.createdAt), null, false)
        }
    }

    fun setMarkCount(count: Int) {
        // MainActivity may call this before the view exists.
        if (!::rootView.isInitialized) return
        val tvMarkCount = rootView.findViewById<TextView>(R.id.tvMarkCount)
        tvMarkCount.text = count.toString()
        // The unread badge is hidden at zero.
        tvMarkCount.visibility = if (count > 0) View.VISIBLE else View.GONE
    }

    /** At the bottom of the visible chat everything counts as read. */
    private fun markSeen() {
        val main = activity ?: return
        // Read state is cleared only while the chat tab is current and unread messages exist, so
        // the server hears viewed at most once per batch.
        if (main.getCurrentItemChat() && main.getNewMessageCount() != 0) {
            main.clearNewMessageCount()
            setMarkCount(0)
            MainActivity.socketClient?.sendViewed()
        }
    }

    private fun scrollToBottom() {
        // An empty list has nothing to scroll to, but the button is still hidden and seen is still
        // marked.
        val count = chatAdapter?.itemCount ?: 0
        if (count > 0) rvChat.scrollToPosition(count - 1)
        if (::rootView.isInitialized) rootView.findViewById<FrameLayout>(R.id.flScroll).visibility = View.GONE
        markSeen()
    }

    fun dismissContextMenu() {
        // The field is cleared so a later dismiss does not touch a closed dialog.
        contextMenu?.dismiss()
        contextMenu = null
    }

    /*==============================================================================================
        Sending
    ==============================================================================================*/

    private fun newMessage(type: String, content: String): Message {
        // The stored server time difference is added, so local messages line up with
        // server-stamped ones in the date-sorted list. A difference of 2000 gives a date 2 s after
        // the device clock.
        val date = Date(System.currentTimeMillis() + AppStorage.getServerTimeDiff(context))
        return Message(type, content, UUID.randomUUID().toString(), date)
    }

    private fun sendTextMessage() {
        // Surrounding spaces are trimmed, so a blank or space-only input sends nothing.
        val text = etMessage.text.toString().trim()
        if (text.isEmpty()) return
        val message = newMessage(IContract.IMessage.IType.TEXT, text)
        // The answered message's id, type and content are copied into a stored MessageReply, which
        // the new message then carries.
        replyMessage?.let { reply ->
            val messageReply = MessageReply()
            messageReply.setId(reply.id)
            messageReply.type = reply.type
            messageReply.content = reply.content
            DatabaseUtils.saveReplyMessage(messageReply)
            message.replyMessage = messageReply
        }
        // The input and the reply bar are cleared before sending, so a second tap can't send the
        // same text twice.
        etMessage.setText("")
        setReplyMessage(null)
        sendMessage(message)
    }

    /** Stores a new message and sends it with the sender its kind has (see resend). */
    private fun sendMessage(message: Message) {
        // Saved first, so the row appears at once and the message survives if sending fails.
        DatabaseUtils.saveMessage(message)
        scrollToBottom()
        resend(message)
    }

    /** A message with the given part, built by Message.parseMessageParts as the server's copy is. */
    private fun sendPart(event: String, content: JSONObject) {
        // The content holds the part's JSON. parseMessageParts fills the part field of the message
        // from the typed array, and resend then recognises it by that field.
        val message = newMessage(IContract.IMessage.IType.TEXT, content.toString())
        Message.parseMessageParts(message, JSONArray().put(JSONObject().put("type", event).put("content", content)))
        sendMessage(message)
    }

    /**
     * Sends a stored message again with the sender of its kind; without a socket it is kept as not
     * delivered, as SocketClient does when disconnected.
     */
    private fun resend(message: Message) {
        // Without a socket client, the message is kept as not delivered and can be sent again from
        // its mark.
        val socketClient = MainActivity.socketClient
        if (socketClient == null) {
            SendMessagesUtils.saveMessageWithoutInternet(message, context)
            return
        }
        val content = message.content ?: ""
        // The first matching branch wins, and the part checks come before the type checks. A TEXT
        // message built by sendPart therefore goes by its part's sender, not as plain text,
        // whenever parseMessageParts set that part.
        when {
            message.messagePartsSticker != null -> socketClient.sendSticker(message)
            message.messagePartsBank != null -> socketClient.sendBankCard(message)
            message.messagePartsTransfer != null -> socketClient.sendTransfer(message)
            // These senders also receive the content parsed back into a JSONObject.
            message.messagePartsHotel != null -> socketClient.sendHotelTickets(message, JSONObject(content))
            message.messagePartsRestaurant != null -> socketClient.sendRestaurantTickets(message, JSONObject(content))
            message.messagePartsAviaTicketNew != null -> socketClient.sendFlyTickets3(message, JSONObject(content))
            partEvent(message) != null -> socketClient.sendMessageWithPart(message, JSONObject(content), partEvent(message))
            IContract.IMessage.IType.PLACE == message.type -> socketClient.sendPlace(message)
            IContract.IMessage.IType.TEXT == message.type -> socketClient.sendMessage(message)
            // Photos and videos go over HTTP upload rather than the socket.
            IContract.IMessage.IType.IMAGE == message.type || IContract.IMessage.IType.VIDEO == message.type -> upload(message)
            else -> SendMessagesUtils.saveMessageWithoutInternet(message, context)
        }
    }

    /**
     * A photo or video goes up with its hash; the server's copy then replaces it, with the
     * uploaded address as its remote content. A failed upload keeps it as not delivered.
     */
    private fun upload(message: Message) {
        val file = File(message.content?.removePrefix("file://") ?: "")
        // The mime type comes from the extension. An unknown extension gives null, and the body
        // then has no media type.
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileHelper.fileExt(file.path))
        val part = MultipartBody.Part.createFormData("file", file.name, file.asRequestBody(mimeType?.toMediaTypeOrNull()))
        // The file goes up with the message's hash. Without an activity or API service, the call
        // is skipped.
        activity?.privilixApiService?.uploadMessageFile(message.hash, part)?.enqueue(object : Callback<JsonArray> {
            override fun onResponse(call: Call<JsonArray>, response: Response<JsonArray>) {
                val body = response.body()
                // A failed response or an empty body counts as not delivered, the same as a
                // network failure.
                if (response.isSuccessful && body != null) DatabaseUtils.saveMessageAfterImageUpload(body)
                else SendMessagesUtils.saveMessageWithoutInternet(message, context)
            }

            override fun onFailure(call: Call<JsonArray>, t: Throwable) {
                SendMessagesUtils.saveMessageWithoutInternet(message, context)
            }
        })
    }

    /** The socket event of a congress form or an afisha order, by the part the message holds. */
    private fun partEvent(message: Message): String? = when {
        // The first matching part decides the event. Afisha orders carry no part field, so they
        // are found by the quoted PLACE_NAME key in their content.
        message.messagePartsTransport != null -> IContract.ISocketEvent.TRANSPORT
        message.messagePartsDeliveryBag != null -> IContract.ISocketEvent.DELIVERY_BAG
        message.messagePartsMeetingRoom != null -> IContract.ISocketEvent.MEETING_ROOM
        message.messagePartsLocation != null -> IContract.ISocketEvent.LOCATION
        message.messagePartsPlaneryMeeting != null -> IContract.ISocketEvent.PLENARY_MEETING
        message.messagePartsRCRestaurant != null -> IContract.ISocketEvent.RC_RESTAURANT
        message.messagePartsRCBeauty != null -> IContract.ISocketEvent.RC_BEAUTY
        message.content?.contains("\"" + IContract.IAfisha.PLACE_NAME + "\"") == true -> IContract.ISocketEvent.AFISHA
        else -> null
    }

    /** Photos and videos picked in the strip or the gallery screen. */
    private fun sendMedia(paths: List<String>) {
        for (path in paths) {
            // "mp4" maps to "video/mp4" and becomes VIDEO. An unknown extension gives "" and
            // becomes IMAGE.
            val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileHelper.fileExt(path)) ?: ""
            val type = if (mimeType.startsWith("video")) IContract.IMessage.IType.VIDEO else IContract.IMessage.IType.IMAGE
            val message = newMessage(type, "file://$path")
            // Each path becomes its own message, stored with its image part before the upload
            // starts.
            DatabaseUtils.saveMessage(message)
            DatabaseUtils.saveMessagePartsImage(message)
            resend(message)
        }
        // Passing false only closes the strip, whatever its current state.
        togglePhotoMenu(false)
        scrollToBottom()
    }

    fun saveAndSendTransport(dateFrom: String?, classTransport: String?, kongressName: String?) {
        // org.json drops a key when its value is null, so fields missing from the form are left
        // out of the content.
        sendPart(IContract.ISocketEvent.TRANSPORT, JSONObject()
                .put(IContract.ITransport.DATE, dateFrom)
                .put(IContract.ITransport.CLASS, classTransport)
                .put(IContract.ITransport.EVENT_NAME, kongressName))
    }

    fun saveAndSendDeliveryBag(address: String?, date: String?, person: String?, comment: String?, kongressName: String?) {
        sendPart(IContract.ISocketEvent.DELIVERY_BAG, JSONObject()
                .put(IContract.IDeliveryBag.ADDRESS, address)
                .put(IContract.IDeliveryBag.DATE, date)
                .put(IContract.IDeliveryBag.CONTACT_PERSON, person)
                .put(IContract.IDeliveryBag.COMMENT, comment)
                .put(IContract.IDeliveryBag.EVENT_NAME, kongressName))
    }

    fun saveAndSendMeetingRoom(person: Int, date: String?, comment: String?, kongressName: String?) {
        // The number of people goes in as a JSON number, not a string.
        sendPart(IContract.ISocketEvent.MEETING_ROOM, JSONObject()
                .put(IContract.IMeetingRoom.NUMBER, person)
                .put(IContract.IMeetingRoom.DATE, date)
                .put(IContract.IMeetingRoom.WISHES, comment)
                .put(IContract.IMeetingRoom.EVENT_NAME, kongressName))
    }

    fun saveAndSendLocation(dateFrom: String?, dateTo: String?, rooms: Int, persons: Int, stars: Int, comment: String?, kongressName: String?) {
        // Rooms, persons and stars go in as numbers, and the dates as the strings the form gives.
        sendPart(IContract.ISocketEvent.LOCATION, JSONObject()
                .put(IContract.ILocation.FROM, dateFrom)
                .put(IContract.ILocation.TO, dateTo)
                .put(IContract.ILocation.NUMBER_ROOM, rooms)
                .put(IContract.ILocation.NUMBER_PERSON, persons)
                .put(IContract.ILocation.NUMBER_STAR, stars)
                .put(IContract.ILocation.WISHES, comment)
                .put(IContract.ILocation.EVENT_NAME, kongressName))
    }

    fun saveAndSendPlenary(dateFrom: String?, dateTo: String?, location: String?, comment: String?, kongressName: String?, isPlenary: Boolean) {
        // isPlenary tells the server which of the two meeting kinds the form was.
        sendPart(IContract.ISocketEvent.PLENARY_MEETING, JSONObject()
                .put(IContract.IPlenary.FROM, dateFrom)
                .put(IContract.IPlenary.TO, dateTo)
                .put(IContract.IPlenary.LOCATION, location)
                .put(IContract.IPlenary.COMMENT, comment)
                .put(IContract.IPlenary.NAME, kongressName)
                .put(IContract.IPlenary.IS_PLENARY, isPlenary))
    }

    fun saveAndSendRCRestaurant(kitchen: String?, date: String?, persons: Int, comment: String?, kongressName: String?) {
        // The kitchen and the comment are left out when null, as for the other forms.
        sendPart(IContract.ISocketEvent.RC_RESTAURANT, JSONObject()
                .put(IContract.IRCRestaurant.KITCHEN, kitchen)
                .put(IContract.IRCRestaurant.DATE, date)
                .put(IContract.IRCRestaurant.NUMBER, persons)
                .put(IContract.IRCRestaurant.COMMENT, comment)
                .put(IContract.IRCRestaurant.NAME, kongressName))
    }

    fun saveAndSendRCBeauty(type: String?, date: String?, comment: String?, kongressName: String?) {
        // The beauty type comes from the form as text, and null leaves it out.
        sendPart(IContract.ISocketEvent.RC_BEAUTY, JSONObject()
                .put(IContract.IRCBeauty.TYPE, type)
                .put(IContract.IRCBeauty.DATE, date)
                .put(IContract.IRCBeauty.COMMENT, comment)
                .put(IContract.IRCBeauty.NAME, kongressName))
    }

    /*==============================================================================================
        Marketplace
    ==============================================================================================*/

    /** One button for each "mp_service" and "bot_intent" setting, by their weight. */
    private fun setupMarketplace() {
        // Before the view exists there is no strip to fill.
        if (!::rootView.isInitialized) return
        val llTabAction = rootView.findViewById<LinearLayout>(R.id.llTabAction)
        // The strip is rebuilt from scratch on every call, so new settings and a new legal count
        // replace the old buttons.
        llTabAction.removeAllViews()
        // Settings are read in ascending sortWeight, which fixes the button order.
        val settings = Realm.getDefaultInstance().where(MarketplaceSettings::class.java)
                .sort("sortWeight", Sort.ASCENDING).findAll()
        for (setting in settings) {
            // Only the two setting types make buttons. An mp_service is skipped unless mpScreen
            // knows its key.
            if (setting.type != MP_SERVICE && setting.type != BOT_INTENT) continue
            if (setting.type == MP_SERVICE && mpScreen(setting.key) == null) continue
            val button = LayoutInflater.from(llTabAction.context).inflate(R.layout.item_chat_marketplace, llTabAction, false) as TextView
            button.text = if (setting.key == LEGAL && legalUnreadCount > 0) "${setting.name} ($legalUnreadCount)" else setting.name
            button.setOnClickListener {
                // A bot intent sends its name as text. A marketplace service opens its screen.
                if (setting.type == BOT_INTENT) onMPBot(setting.name, setting.key) else openMarketplace(setting.key)
            }
            llTabAction.addView(button)
        }
        // With no buttons, the whole strip is hidden instead of leaving an empty bar.
        rootView.findViewById<View>(R.id.svMarketplace).visibility = if (llTabAction.childCount > 0) View.VISIBLE else View.GONE
    }

    /**
     * Maps a setting key to its screen. An unknown key gives null, which hides that service's
     * button.
     */
    private fun mpScreen(key: String?): Class<out Activity>? = when (key) {
        "restaurants" -> RestaurantsMainActivity::class.java
        "hotels" -> HotelsMainActivity::class.java
        "avia" -> AWADMainActivity::class.java
        "afisha" -> KassaMainActivity::class.java
        "transfer" -> TransferMainActivity::class.java
        LEGAL -> LegalMainActivity::class.java
        else -> null
    }

    private fun openMarketplace(key: String?) {
        val screen = mpScreen(key) ?: return
        // The screen is opened for a result, so its choice comes back under REQUEST_MARKETPLACE.
        startActivityForResult(Intent(getActivity(), screen), REQUEST_MARKETPLACE)
        getActivity()?.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /** A bot intent: its name as the client's text, the intent as the action (ai:intent). */
    fun onMPBot(title: String?, intent: String?) {
        // A null title sends an empty text.
        val message = newMessage(IContract.IMessage.IType.TEXT, title ?: "")
        DatabaseUtils.saveMessage(message)
        scrollToBottom()
        // With no socket client, the message stays stored as not delivered.
        MainActivity.socketClient?.sendNewBotMessage(message, intent)
                ?: SendMessagesUtils.saveMessageWithoutInternet(message, context)
    }

    /** A text for the concierge. */
    fun onMPChat(title: String?) {
        // An empty title sends nothing.
        if (title.isNullOrEmpty()) return
        sendMessage(newMessage(IContract.IMessage.IType.TEXT, title))
    }

    /** An afisha offer (direct_to_mp "afisha"): its event in the afisha screens. */
    fun onMPAfisha(eventId: String?, name: String?, cityId: Int, dateTo: String?, dateFrom: String?) {
        val intent = Intent(getActivity(), KassaEventInfoActivity::class.java)
        // A non-numeric event id becomes -1. The city id goes in as a string.
        intent.putExtra(KassaEventInfoActivity.EVENT_ID, eventId?.toIntOrNull() ?: -1)
        intent.putExtra(KassaEventInfoActivity.EVENT_NAME, name)
        intent.putExtra(KassaEventInfoActivity.CITY_ID, cityId.toString())
        intent.putExtra(KassaEventInfoActivity.DATE_FROM, dateFrom)
        intent.putExtra(KassaEventInfoActivity.DATE_TO, dateTo)
        startActivityForResult(intent, REQUEST_MARKETPLACE)
    }

    /** A hotel offer (direct_to_mp "hotels"): the hotel search with that hotel and city filled in. */
    fun onMPHotel(hotelId: String?, name: String?, city: String?, country: String?) {
        val intent = Intent(getActivity(), HotelsMainActivity::class.java)
        intent.putExtra("depart_from", hotelId)
        intent.putExtra("depart_from_hotel_name", name)
        // City "Paris" and country "France" give "Paris, France". An empty country leaves the city
        // alone.
        intent.putExtra("depart_from_name", if (country.isNullOrEmpty()) city else "$city, $country")
        startActivityForResult(intent, REQUEST_MARKETPLACE)
    }

    /** A restaurant offer (direct_to_mp "restaurants"): that restaurant's page. */
    fun onMPRestaurant(restaurantId: String?, name: String?) {
        val intent = Intent(getActivity(), RestaurantsInfoActivity::class.java)
        // A non-numeric restaurant id becomes -1.
        intent.putExtra(RestaurantsInfoActivity.RESTAURANT_ID, restaurantId?.toIntOrNull() ?: -1)
        intent.putExtra(RestaurantsInfoActivity.RESTAURANT_NAME, name)
        startActivityForResult(intent, REQUEST_MARKETPLACE)
    }

    /**
     * Every request code this fragment starts is handled here. Results with any other code or
     * status are ignored.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_GALLERY -> if (resultCode == Activity.RESULT_OK && data != null) {
                // The gallery screen returns its paths under MULTI_SELECT_IMAGE. A missing list
                // sends nothing.
                sendMedia(data.getStringArrayListExtra(LegalChatActivity.MULTI_SELECT_IMAGE) ?: arrayListOf())
            }
            REQUEST_PLACE -> if (resultCode == Activity.RESULT_OK && data != null) {
                // Without a chosen place, nothing is sent.
                val place = PlacePicker.getPlace(getActivity(), data) ?: return
                val content = JSONObject()
                        .put(IContract.IPlace.NAME, place.name?.toString() ?: "")
                        .put(IContract.IPlace.FORMATTED_ADDRESS, place.address?.toString() ?: "")
                sendMessage(newMessage(IContract.IMessage.IType.PLACE, content.toString()))
            }
            REQUEST_CARD -> if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                // Unlike the other branches, the result code isn't checked: the scan result's
                // presence is enough.
                val card = data.getParcelableExtra<CreditCard>(CardIOActivity.EXTRA_SCAN_RESULT) ?: return
                val content = JSONObject()
                        .put(IContract.IBankCard.NUMBER, card.cardNumber)
                        .put(IContract.IBankCard.NAME, card.cardholderName ?: "")
                        .put(IContract.IBankCard.TYPE, card.cardType?.toString() ?: "")
                        .put(IContract.IBankCard.DATE, if (card.isExpiryValid) "%02d/%02d".format(card.expiryMonth, card.expiryYear % 100) else "")
                sendPart(IContract.ISocketEvent.BANK_CARD, content)
            }
            // The marketplace screens hand back what the client chose (RESULT_FIRST_USER = 1).
            REQUEST_MARKETPLACE -> if (resultCode == Activity.RESULT_FIRST_USER && data != null) {
                // Sent at once when connected. Otherwise the result is parked until
                // onSocketConnect, and a second result replaces one still waiting.
                if (MainActivity.socketClient?.isConnected == true) sendMarketplaceResult(data) else marketplaceResult = data
            }
        }
    }

    private fun sendMarketplaceResult(data: Intent) {
        // The first extra found picks the order kind. An intent with none of these extras sends
        // nothing.
        when {
            data.hasExtra("restaurant_name") -> sendPart(IContract.ISocketEvent.RESTAURANTS, JSONObject()
                    .put("restaurant_id", data.getStringExtra("restaurant_id"))
                    .put("restaurant_name", data.getStringExtra("restaurant_name"))
                    .put("restaurant_address", data.getStringExtra("restaurant_address"))
                    .put("date", data.getStringExtra("restaurant_date"))
                    .put("time", data.getStringExtra("restaurant_time"))
                    .put("guest", data.getStringExtra("restaurant_guest")))
            data.hasExtra("hotel_name") -> sendPart(IContract.ISocketEvent.HOTELS, JSONObject()
                    .put("hotel_id", data.getStringExtra("hotel_id"))
                    .put("hotel_url", data.getStringExtra("hotel_url"))
                    .put("hotel_name", data.getStringExtra("hotel_name"))
                    .put("hotel_address", data.getStringExtra("hotel_address"))
                    .put("room_group_id", data.getIntExtra("room_group_id", 1))
                    .put("room_name", data.getStringExtra("room_group_name"))
                    .put("room_price", data.getStringExtra("room_price"))
                    .put("checkin", data.getStringExtra("checkin"))
                    .put("checkout", data.getStringExtra("checkout"))
                    .put("adults", data.getIntExtra("adults_count", 1))
                    .put("children", data.getStringExtra("children")))
            data.hasExtra(TransferMainActivity.DEPART_FROM_NAME) -> sendPart(IContract.ISocketEvent.TRANSFER, JSONObject()
                    .put(IContract.ITransfer.DATE, DateHelper.convertDateToServerFormat(Date(data.getLongExtra(TransferMainActivity.DEPART_DATE, 0))))
                    .put(IContract.ITransfer.FROM, data.getStringExtra(TransferMainActivity.DEPART_FROM_NAME))
                    .put(IContract.ITransfer.TO, data.getStringExtra(TransferMainActivity.DEPART_TO_NAME))
                    .put(IContract.ITransfer.ROUTE, data.getStringExtra(TransferMainActivity.ROUTE_NUMBER))
                    .put(IContract.ITransfer.PASSENGER_COUNT, data.getIntExtra(TransferMainActivity.PASSENGER_COUNT, 1))
                    .put(IContract.ITransfer.BAGGAGE_COUNT, data.getIntExtra(TransferMainActivity.BAGGAGE_COUNT, 0))
                    .put(IContract.ITransfer.CHILD_SEAT, data.getBooleanExtra(TransferMainActivity.CHILD_SEAT, false))
                    .put(IContract.ITransfer.BOOSTER, data.getBooleanExtra(TransferMainActivity.BUSTER_SEAT, false))
                    .put(IContract.ITransfer.CHILD2_SEAT, data.getBooleanExtra(TransferMainActivity.CHILD2_SEAT, false))
                    .put(IContract.ITransfer.COMMENT, data.getStringExtra(TransferMainActivity.COMMENT)))
            // The air-ticket screens keep the chosen route stored and return the passengers.
            data.hasExtra(AWADMainActivity.ADULTS_COUNT) -> {
                // listOfNotNull turns a missing stored route, or a route without its list, into an
                // empty list. The method then returns without sending.
                val tickets = listOfNotNull(Realm.getDefaultInstance().where(AviaRouteNew::class.java).findFirst()?.listSendedTicket)
                if (tickets.isEmpty()) return
                sendPart(IContract.ISocketEvent.FLY_TICKETS3, JSONObject()
                        .put("aviaTickets", JSONArray(Gson().toJson(tickets)))
                        .put(IContract.ISocketEvent.FLY_TICKETS_ADULT_COUNT, data.getIntExtra(AWADMainActivity.ADULTS_COUNT, 1))
                        .put(IContract.ISocketEvent.FLY_TICKETS_CHILD_COUNT, data.getIntExtra(AWADMainActivity.CHILDREN_COUNT, 0))
                        .put(IContract.ISocketEvent.FLY_TICKETS_INFANT_COUNT, data.getIntExtra(AWADMainActivity.INFANT_COUNT, 0)))
            }
        }
    }

    /*==============================================================================================
        Attachments: stickers, the gallery strip, place and bank card
    ==============================================================================================*/

    private fun showAttachMenu() {
        // Any open panel closes before the dialog shows.
        hidePanels()
        AlertDialog.Builder(getActivity())
                .setItems(arrayOf(getString(R.string.chat_attach_place), getString(R.string.chat_attach_card))) { _, which ->
                    try {
                        // Item 0 opens the place picker and item 1 the card scanner. Any exception
                        // from building or starting either is printed, and nothing is sent.
                        if (which == 0) {
                            startActivityForResult(PlacePicker.IntentBuilder().build(getActivity()), REQUEST_PLACE)
                        } else {
                            val scan = Intent(getActivity(), CardIOActivity::class.java)
                            // The scanner requires the expiry date but asks for no CVV and no
                            // postal code.
                            scan.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true)
                            scan.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false)
                            scan.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false)
                            startActivityForResult(scan, REQUEST_CARD)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                .show()
    }

    private fun toggleStickers() {
        val rvStickers = rootView.findViewById<View>(R.id.rvStickers)
        // The state is read before hidePanels hides the strip, so a second tap closes it instead
        // of reopening it.
        val show = rvStickers.visibility != View.VISIBLE
        hidePanels()
        if (show) {
            KeyboardHelper.hideKeyboard(etMessage, context)
            rvStickers.visibility = View.VISIBLE
        }
    }

    override fun onSelectedStickerItem(stickerKey: String?) {
        // The sticker goes as a part carrying its key, and the strip closes.
        sendPart(IContract.ISocketEvent.STICKER, JSONObject().put(IContract.ISticker.KEY, stickerKey))
        rootView.findViewById<View>(R.id.rvStickers).visibility = View.GONE
    }

    /**
     * By default the call toggles. Passing false only closes.
     */
    private fun togglePhotoMenu(show: Boolean = !isPhotoMenuVisible) {
        // The state is taken before hidePanels runs. An open strip is therefore only closed, never
        // reopened by the same call.
        val hide = isPhotoMenuVisible
        hidePanels()
        if (show && !hide) {
            KeyboardHelper.hideKeyboard(etMessage, context)
            rootView.findViewById<View>(R.id.llPhoto).visibility = View.VISIBLE
            // The tab layout hides while the strip is open, and hidePanels brings it back.
            activity?.isShowTabLayout(false)
            populateImagesFromGallery()
        }
    }

    private fun hidePanels() {
        if (!::rootView.isInitialized) return
        rootView.findViewById<View>(R.id.rvStickers).visibility = View.GONE
        // The tab layout is restored only when the photo strip was actually open.
        if (isPhotoMenuVisible) {
            rootView.findViewById<View>(R.id.llPhoto).visibility = View.GONE
            activity?.isShowTabLayout(true)
        }
    }

    /** Reloads the strip from the device's gallery (MainActivity reports the album back). */
    fun populateImagesFromGallery() {
        // Albums are loaded only while the strip shows.
        if (isPhotoMenuVisible) activity?.loadAlbums()
    }

    fun onAlbumSelected(album: Album?) {
        val main = activity ?: return
        if (album == null) return
        // SelectionSpec is a shared singleton. The strip sets no capture, numbered checks and at
        // most 10 items before loading.
        val selectionSpec = SelectionSpec.getInstance()
        selectionSpec.capture = false
        selectionSpec.countable = true
        selectionSpec.maxSelectable = MAX_MEDIA
        // The collection is created once. Each album then only reloads it.
        if (!albumMediaCreated) {
            albumMediaCollection.onCreate(main, this)
            albumMediaCreated = true
        }
        albumMediaCollection.load(album, false)
    }

    override fun onAlbumMediaLoad(cursor: Cursor) {
        // The adapter takes over the cursor of the album's media.
        albumMediaAdapter?.swapCursor(cursor)
    }

    /**
     * A reset clears the strip's cursor.
     */
    override fun onAlbumMediaReset() {
        albumMediaAdapter?.swapCursor(null)
    }

    /** The strip has no camera cell (capture is off). */
    override fun onImageCreate() {
    }

    override fun onImageClick(item: Item) {
        // A tap on an image only refreshes the send button's count.
        onUpdate()
    }

    /** The send button of the strip shows how many are checked. */
    override fun onUpdate() {
        // With 3 checked, the button reads the label plus " (3)". At 0 it is disabled and shows
        // the label alone.
        val count = activity?.provideSelectedItemCollection()?.count() ?: 0
        val tvSendPhotos = rootView.findViewById<TextView>(R.id.tvSendPhotos)
        tvSendPhotos.isEnabled = count > 0
        tvSendPhotos.text = if (count > 0) getString(R.string.chat_send_photos) + " ($count)" else getString(R.string.chat_send_photos)
    }

    /*==============================================================================================
        Reply and context menu
    ==============================================================================================*/

    private fun setReplyMessage(message: Message?) {
        // Null clears the reply. A message shows its content above the input, and the keyboard
        // opens for the answer.
        replyMessage = message
        val llReply = rootView.findViewById<View>(R.id.llReply)
        if (message == null) {
            llReply.visibility = View.GONE
        } else {
            rootView.findViewById<TextView>(R.id.tvReplyText).text = message.content
            llReply.visibility = View.VISIBLE
            etMessage.requestFocus()
            KeyboardHelper.showKeyboard(etMessage, context)
        }
    }

    override fun onLongClickMessage(message: Message?) {
        // A message already deleted from Realm is invalid, and a long press on it does nothing.
        if (message == null || !message.isValid) return
        dismissContextMenu()
        val actions = ArrayList<Pair<String, () -> Unit>>()
        // Reply is offered only for delivered messages, copy only for text and notices, resend
        // only for undelivered ones, and delete only for the client's own. An undelivered client
        // text gets copy, resend and delete.
        if (!message.isNotDelivered) actions.add(getString(R.string.chat_reply) to { setReplyMessage(message) })
        if (IContract.IMessage.IType.TEXT == message.type || IContract.IMessage.IType.NOTICE == message.type) {
            actions.add(getString(R.string.chat_copy) to { copyText(message.content) })
        }
        if (message.isNotDelivered) actions.add(getString(R.string.chat_resend) to { onAgainSendMessage(message) })
        if (IContract.IMessage.CLIENT == message.ownerType) actions.add(getString(R.string.chat_delete) to { deleteMessage(message) })
        // Without any action, neither a menu nor a highlight appears.
        if (actions.isEmpty()) return
        chatAdapter?.setSelectedItem(message.id)
        // The id is read now because the delete action may remove the message before the dialog
        // closes. Reading from a deleted Realm object then throws.
        val id = message.id
        contextMenu = AlertDialog.Builder(getActivity())
                .setItems(actions.map { it.first }.toTypedArray()) { _, which -> actions[which].second() }
                .setOnDismissListener { chatAdapter?.clearSelectedItem(id) }
                .show()
    }

    private fun copyText(text: String?) {
        // The text goes to the clipboard under the label "message".
        val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        clipboard?.setPrimaryClip(ClipData.newPlainText("message", text))
    }

    /** A message the server never got is removed here; a sent one is deleted on the server. */
    private fun deleteMessage(message: Message) {
        // An undelivered message exists only locally, so it is deleted from Realm inside a
        // transaction.
        if (message.isNotDelivered) {
            Realm.getDefaultInstance().use { realm ->
                realm.beginTransaction()
                message.deleteFromRealm()
                realm.commitTransaction()
            }
        } else if (MainActivity.socketClient?.isConnected == true) {
            // A delivered message is deleted through the socket by its id.
            MainActivity.socketClient?.deleteMessage(message.id)
        } else {
            // Offline, a delivered message can't be deleted, and a dialog says so.
            activity?.showRingDialog(getString(R.string.dialog_no_connection))
        }
    }

    override fun onAgainSendMessage(message: Message?) {
        // Only valid, undelivered messages are sent again.
        if (message == null || !message.isValid || !message.isNotDelivered) return
        resend(message)
    }

    override fun onClickReplyMessage(mMessage: MessageReply?) {
        val adapter = chatAdapter ?: return
        // -1 means the answered message isn't in the list, and nothing happens.
        val index = adapter.searchReplyMessagePosition(mMessage?.id)
        if (index == -1) return
        adapter.showAllMessages()
        layoutManager?.scrollToPositionWithOffset(index, 0)
        adapter.setSelectedItem(mMessage?.id)
        // The highlight clears after 1.5 s.
        handler.postDelayed({ chatAdapter?.clearSelectedItem(mMessage?.id) }, SELECTION_TIME)
    }

    /*==============================================================================================
        Taps on messages
    ==============================================================================================*/

    override fun onClickMessage(message: Message?, currentMarker: Int) {
        // Messages already deleted are ignored, as are other types.
        if (message == null || !message.isValid) return
        when (message.type) {
            IContract.IMessage.IType.IMAGE, IContract.IMessage.IType.VIDEO -> {
                // The gallery receives the message's id, content address and type.
                val intent = Intent(getActivity(), GalleryViewActivity::class.java)
                intent.putExtra(GalleryViewActivity.EXTRA_CONTENT_ID, message.id)
                intent.putExtra(GalleryViewActivity.EXTRA_CONTENT_URI, message.content)
                intent.putExtra(GalleryViewActivity.EXTRA_CONTENT_TYPE, message.type)
                startActivity(intent)
            }
            IContract.IMessage.IType.FILE -> openFileMessage(message)
            IContract.IMessage.IType.AUDIO -> playAudio(message)
            // Tapping a place opens a map search.
            IContract.IMessage.IType.PLACE -> openMap(placeQuery(message.content))
        }
    }

    /**
     * The formatted address is preferred, then the name: {"name":"Cafe"} gives "Cafe". Content
     * that isn't JSON is used as is; null content fails to parse and gives null.
     */
    private fun placeQuery(content: String?): String? = try {
        val place = JSONObject(content ?: "")
        place.optString(IContract.IPlace.FORMATTED_ADDRESS).ifEmpty { place.optString(IContract.IPlace.NAME) }
    } catch (e: Exception) {
        content
    }

    private fun openMap(query: String?) {
        // An empty query opens nothing.
        if (query.isNullOrEmpty()) return
        try {
            // A geo URI with 0,0 and an encoded query lets the map app search by text.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(query))))
        } catch (e: ActivityNotFoundException) {
            activity?.showRingDialog(getString(R.string.no_apps_for_file))
        }
    }

    /** A downloaded file opens at once; another is downloaded first (FileLoader). */
    private fun openFileMessage(message: Message) {
        // A file already downloaded opens directly, without network.
        val path = message.filePath
        if (path != null && File(path).exists()) {
            openFile(File(path))
            return
        }
        // Offline, a file that isn't downloaded can't be fetched.
        if (!NetworkHelper.isNetworkAvailable(context)) {
            activity?.showRingDialog(getString(R.string.dialog_no_connection))
            return
        }
        // FileLoader receives the file's address, the message id, the format read from the file
        // name, and internal storage as the target.
        val args = Bundle()
        args.putString(FileLoader.FILE_URL_KEY, message.content)
        args.putString(FileLoader.MESSAGE_ID, message.id)
        args.putString(FileLoader.FILE_FORMAT, FileHelper.getFileFormat(FileHelper.getFileNameFromUrlWithFormat(message.content)))
        args.putString(FileLoader.STORAGE, FileLoader.INTERNAL_STORAGE.toString())
        activity?.showSpinner()
        // restartLoader replaces any earlier download, and forceLoad starts it. The spinner stays
        // until onLoadFinished.
        LoaderManager.getInstance(this).restartLoader(LOADER_FILE, args, this).forceLoad()
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<String?> {
        @Suppress("UNCHECKED_CAST")
        return FileLoader(requireContext(), args) as Loader<String?>
    }

    override fun onLoadFinished(loader: Loader<String?>, data: String?) {
        activity?.hideSpinner()
        // The loader gives the saved file's path. Null means the download failed.
        if (data != null) openFile(File(data)) else activity?.showRingDialog(getString(R.string.dialog_error_read_file))
    }

    override fun onLoaderReset(loader: Loader<String?>) {
    }

    private fun openFile(file: File) {
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileHelper.fileExt(file.path))
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(FileHelper.getUriFileProvider(context, file), mimeType ?: "*/*")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            // A chooser lets the user pick the app. With none available, a dialog says so.
            startActivity(Intent.createChooser(intent, getString(R.string.choose)))
        } catch (e: ActivityNotFoundException) {
            activity?.showRingDialog(getString(R.string.no_apps_for_file))
        }
    }

    /**
     * The row's play and stop both come here: the playing message pauses or goes on, another one
     * starts from its file when downloaded, else from its address.
     */
    private fun playAudio(message: Message) {
        val id = message.id
        val player = audioMediaPlayer
        // A tap on the playing message only pauses or resumes it.
        if (player != null && id == AudioMediaPlayer.playingAudioMessageId) {
            player.toggle()
            return
        }
        // The row of the previous audio is redrawn and its player released before another starts.
        chatAdapter?.notifyItemById(AudioMediaPlayer.playingAudioMessageId)
        player?.release()
        try {
            val newPlayer = AudioMediaPlayer(id)
            // When playback stops, the audio bar hides.
            newPlayer.setOnStopListener { activity?.setGoneAudio() }
            val path = message.filePath
            // A downloaded file plays locally. Otherwise the message content is played as a stream
            // address.
            newPlayer.setDataSource(if (path != null && File(path).exists()) path else message.content)
            // Preparation runs asynchronously, so the tap doesn't block.
            newPlayer.prepareAsync()
            audioMediaPlayer = newPlayer
            // The audio bar is shown using the current visibility of the tab layout.
            activity?.let { it.setVisibilityAudio(it.getTabLayoutVisible() == View.VISIBLE) }
        } catch (e: Exception) {
            e.printStackTrace()
            // A failure leaves no player, so the next tap starts afresh.
            audioMediaPlayer = null
        }
    }

    override fun onScreenMessage(selectGate: String?, titleMessage: String?) {
        // A document's size is read from its address and stored with it (DocPreview).
        DocPreview(selectGate, titleMessage).execute()
    }

    override fun onStickerDownload(mMessage: Message?) {
        // The sticker's key goes to MainActivity, which downloads the matching stickers.
        activity?.downloadStickersById(mMessage?.messagePartsSticker?.key)
    }

    /**
     * "More" of a day of a weather card. The card passes its city's id, the day's date and the
     * text of the request, which goes to the bot as the client's message with that city and date.
     */
    override fun onWeatherMoreInfoClick(cityId: Int, date: String?, request: String?) {
        // A null request sends an empty text.
        val message = newMessage(IContract.IMessage.IType.TEXT, request ?: "")
        DatabaseUtils.saveMessage(message)
        scrollToBottom()
        // With no socket client, the message stays stored as not delivered.
        MainActivity.socketClient?.sendWeatherMessage(message, WEATHER_DETAILS, date, cityId)
                ?: SendMessagesUtils.saveMessageWithoutInternet(message, context)
    }

    /** "On the map" of a place the bot found. */
    override fun onAtmClick(mMessage: Message?, start: String?) {
        // The place whose id equals start is used. When there is none, nothing opens.
        val place = mMessage?.messagePartsAtm?.atmItems?.firstOrNull { it.id == start } ?: return
        // The query is "name, address", or just the name when the address is empty.
        openMap(if (place.address.isNullOrEmpty()) place.name else "${place.name}, ${place.address}")
    }

    /** "More" of a place the bot found: the client asks about it (marketplace:places). */
    override fun onAtmMoreInfoClick(mMessage: Message?, start: String?) {
        // The place is matched by id as for the map. Its name becomes the client's text.
        val place = mMessage?.messagePartsAtm?.atmItems?.firstOrNull { it.id == start } ?: return
        val message = newMessage(IContract.IMessage.IType.TEXT, place.name ?: "")
        DatabaseUtils.saveMessage(message)
        // The address and the place's id go with the message as its parameters.
        val meta = JSONObject().put(IContract.IMessage.IAtm.ADDRESS, place.address)
                .put(IContract.IMessage.IAtm.PARAMS, JSONObject().put("id", place.id))
        MainActivity.socketClient?.sendAtmPlace(message, meta)
                ?: SendMessagesUtils.saveMessageWithoutInternet(message, context)
    }

    override fun onLegalMoreInfoClick(message: Message?, start: String?) {
        val intent = Intent(getActivity(), LegalChatActivity::class.java)
        // The discussion opened is the one whose id came as start.
        intent.putExtra(LegalChatActivity.DISCUSSION_ID, start)
        startActivity(intent)
    }

    /** No card of the chat asks for these. */
    override fun onCurrencyMoreInfoClick(message: Message?) {
    }

    /**
     * Left empty: nothing in the chat answers this.
     */
    override fun onMedicineMoreInfoClick(message: Message?, start: String?) {
    }

    override fun onAccountingMoreInfoClick(mMessage: Message?, start: String?) {
    }

    override fun onClickRequestsMessage() {
        // A tap on the requests card opens the requests screen.
        openRequests()
    }

    override fun onClickRequestMore(idRequest: Long, from: Int) {
        // The source argument is not used. The request opens by its id alone.
        setRequestId(idRequest)
    }

    /** A request card got its stored request: the rows around may have moved. */
    override fun onLoadedRequestMessage() {
        // The list stays at the bottom only if it was there.
        if (isOnBottom) scrollToBottom()
    }

    /*==============================================================================================
        MainActivity's listeners
    ==============================================================================================*/

    override fun onSocketConnect(isConnected: Boolean) {
        // Called from onActivityCreated and by MainActivity, possibly before the view exists.
        if (!::rootView.isInitialized) return
        rootView.findViewById<TextView>(R.id.tvStatus).setText(if (isConnected) R.string.chat_online else R.string.chat_connecting)
        if (isConnected) loadHistory()
        // The parked result is cleared before sending, so a later reconnect can't send it twice.
        if (isConnected) marketplaceResult?.let { marketplaceResult = null; sendMarketplaceResult(it) }
    }

    override fun onActionBarShow(isShow: Boolean) {
        if (isShow) actionBar.showActionBar() else actionBar.hideActionBar()
    }

    override fun onActionBarTyping(isTyping: Boolean) {
        // Each typing report restarts the timer. The indicator hides 3 s after the last one.
        if (!::typingView.isInitialized) return
        handler.removeCallbacks(hideTyping)
        if (isTyping) {
            typingView.visibility = View.VISIBLE
            typingView.animateTyping()
            handler.postDelayed(hideTyping, TYPING_TIME)
        } else {
            typingView.cancelAnimation()
            typingView.visibility = View.GONE
        }
    }

    override fun onKeyboardShow(isShow: Boolean) {
        // Opening the keyboard closes the panels. The scroll is posted so it runs after the list
        // shrinks.
        if (isShow) {
            hidePanels()
            if (isOnBottom) handler.post { scrollToBottom() }
        }
    }

    override fun onTariffLoaded(tariff: Tariff) {
        // The adapter receives the tariff for the rows that use it.
        chatAdapter?.setTariff(tariff)
    }

    /** "I want" of a news or event item: the text goes to the concierge. */
    override fun onWant(message: String?) {
        // Sent as a concierge text. An empty message sends nothing.
        onMPChat(message)
    }

    /** "I want" of a benefit that goes to the bot: its text with its intent. */
    override fun onWantBenefit(benefit: String?, message: String?) {
        // The benefit is the client's text and message is the bot intent.
        onMPBot(benefit, message)
    }

    override fun onMarketplaceLoaded() {
        // Rebuilds the marketplace buttons from the newly stored settings.
        setupMarketplace()
    }

    /**
     * Left empty: the chat has no place buttons to rebuild.
     */
    override fun onAtmButtonsLoaded() {
    }

    /** Another tab was chosen: the panels and the menu close. */
    override fun onFragmentFocus() {
        dismissContextMenu()
        // Closes the context menu and the panels so none is left open on the other tab.
        hidePanels()
    }

    override fun onLegalMessagesCountLoaded(count: Int) {
        // The count is stored, then the buttons are rebuilt so the legal label shows it.
        legalUnreadCount = count
        setupMarketplace()
    }

    /**
     * Left empty: the chat shows nothing from the profile.
     */
    override fun onProfileLoaded(profile: Profile) {
    }

    companion object {

        /**
         * Argument key under which newInstance stores the listener and onActivityCreated reads it
         * back.
         */
        const val LISTENER = "listener"

        /**
         * Setting types and the legal key that setupMarketplace and mpScreen compare against.
         */
        private const val MP_SERVICE = "mp_service"
        private const val BOT_INTENT = "bot_intent"
        private const val LEGAL = "legal"
        /**
         * The event the weather "more" request is sent as.
         */
        private const val WEATHER_DETAILS = "weather_details"

        /**
         * The request codes are distinct, so onActivityResult can tell each screen's result apart.
         */
        private const val REQUEST_MARKETPLACE = 301
        private const val REQUEST_GALLERY = 302
        private const val REQUEST_PLACE = 303
        private const val REQUEST_CARD = 304
        /**
         * Id of the file download loader, reused so restartLoader replaces the previous download.
         */
        private const val LOADER_FILE = 310

        /** Messages shown or fetched by one pull. */
        private const val PAGE = 25
        /**
         * Maximum photos or videos checked in the strip at once.
         */
        private const val MAX_MEDIA = 10
        /**
         * How long the pull spinner waits for history before stopping.
         */
        private const val HISTORY_TIMEOUT = 5000L
        /**
         * How long the typing indicator stays after the last typing report.
         */
        private const val TYPING_TIME = 3000L
        /**
         * How long an answered message stays highlighted after a jump to it.
         */
        private const val SELECTION_TIME = 1500L

        @JvmStatic
        fun newInstance(listener: OnFragmentChangeListener): ChatFragment {
            // The listener is stored with putSerializable, so it must be Serializable.
            // onActivityCreated reads it back from the arguments.
            val fragment = ChatFragment()
            val args = Bundle()
            args.putSerializable(LISTENER, listener)
            fragment.arguments = args
            return fragment
        }
    }
}
