/*
 * Feeds a RecyclerView from a live Realm query of chat messages, picking a row layout for each
 * message and showing only a trailing window of the list. Adapter positions are shifted by offset,
 * the count of hidden oldest messages: lookups add it to reach the RealmResults index, and notify
 * calls subtract it. getItemViewType classifies a message, onCreateViewHolder maps that code to a
 * holder and layout, and onBindViewHolder passes the holder the message, its absolute index and a
 * day-boundary flag. Search keeps a list of matching positions and a cursor, and the selection
 * lives in a companion field shared by all instances.
 */
package com.privilix.privilix.ui.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.util.Patterns
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.privilix.privilix.R
import com.privilix.privilix.contracts.IContract
import com.privilix.privilix.entities.Service
import com.privilix.privilix.entities.Sticker
import com.privilix.privilix.entities.Tariff
import com.privilix.privilix.entities.message.Message
import com.privilix.privilix.entities.message.MessagePartsSticker
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.interfaces.OnItemMessageListener
import com.privilix.privilix.interfaces.OnSearchListener
import com.privilix.privilix.ui.adapters.chatViewHolder.AtmViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.AudioInViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.AudioOutViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.AviaTicketsViewHolderNew
import com.privilix.privilix.ui.adapters.chatViewHolder.BankcardOutViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.ChatViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.DefaultMessageViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.DeliveryBagViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.FileInViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.FileOutViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.HotelViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.LegalViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.LocationViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.MeetingRoomViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.PhotoInViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.PhotoOutViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.PlaceInViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.PlaceOutViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.PlenaryViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.RCBeautyViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.RCRestaurantViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.RequestInViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.RestaurantViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.StickerInViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.StickerOutViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.TextBotViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.TextBotVisaViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.TextInViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.TextOutViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.TextTypingViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.TransferViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.TransportViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.UrlInViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.UrlOutViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.VideoInViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.VideoOutViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.WeatherBotDetailViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.WeatherBotViewHolder

import io.realm.OrderedCollectionChangeSet
import io.realm.Realm
import io.realm.RealmResults

/**
 * messages is kept as given, so its size and contents follow Realm updates; those reach the view
 * through calls such as the notifyItemRange overloads or showAllMessages. onItemMessageListener is
 * handed to every holder on bind and on attach, and it also receives sticker download requests
 * from getItemViewType.
 */
class ChatListAdapter(
    context: Context?,
    private val onItemMessageListener: OnItemMessageListener,
    private val messages: RealmResults<Message>
) : RecyclerView.Adapter<ChatViewHolder>(), IContract.IMessage, IContract.ITypeFile {
    /**
     * Adapter positions (already minus offset) of messages that match filter, in list order; null
     * until research first runs with a non-null filter.
     */
    private var searchList: MutableList<Int>? = null
    /**
     * Search listeners of holders currently attached to the window, filled and emptied by the
     * attach and detach callbacks and created on the first add.
     */
    private var searchListenerList: MutableList<OnSearchListener>? = null
    /**
     * Current search text; research does nothing while it is null, and an empty string yields an
     * empty match list.
     */
    private var filter: String? = ""
    /**
     * Index into searchList of the match last returned; -1 means no search has set it yet.
     */
    private var lastPosition = -1
    /**
     * Number of oldest messages hidden from the list. Adapter position p shows messages[p +
     * offset], so with 120 messages offset starts at 70, position 0 shows messages[70] and
     * getItemCount is 50.
     */
    private var offset: Int
    private val service: Service
    /**
     * Replaced by setTariff; only holders created after the change receive the new value.
     */
    private var tariff: Tariff

    init {
        // Only the last 50 messages are shown until the offset is reduced
        offset = if (messages.size > 50) messages.size - 50 else 0
        // Both values are read from storage once, at construction; nothing in this class reloads
        // them apart from setTariff for tariff.
        service = AppStorage(context).getService()
        tariff = AppStorage(context).getTariff()
    }

    @SuppressLint("DefaultLocale")
    override fun getItemViewType(i: Int): Int {
        val message: Message? = messages[i + offset]
        if (message != null && "text" == message.getType()) {
            val ownerType = message.getOwnerType()
            var isUrlIn: Boolean
            var isUrlOut: Boolean
            // A null ownerType, or any owner other than client, ai, bot or robot, skips both owner
            // branches and is handled as incoming content below. The client and bot branches
            // always return, so nothing after this block runs for them.
            if (ownerType != null) {
                if (ownerType == "client") {
                    // Bank and sticker parts are checked before the URL test, so a client message
                    // carrying either is never shown as a link, even when its text is one.
                    if (message.getMessagePartsBank() != null) {
                        return VIEW_TYPE_CARD_OUT
                    }
                    if (message.getMessagePartsSticker() != null) {
                        return VIEW_TYPE_STICKER_OUT
                    }
                    // Lowercased with the default locale, as the lint suppression on this method
                    // acknowledges, and trimmed of leading and trailing characters up to and
                    // including the space character, which covers ASCII control characters.
                    val lowerCaseOut: String = message.getContent().toLowerCase().trim({ it <= ' ' })
                    if (lowerCaseOut.contains("http://") || lowerCaseOut.contains("https://")) {
                        isUrlOut = validateUrl(lowerCaseOut)
                    } else {
                        isUrlOut = false
                    }
                    // A text that is a valid URL wins over every message part below; otherwise the
                    // first non-null part picks the layout, and a message with none of them is
                    // plain outgoing text.
                    return if (isUrlOut) {
                        VIEW_TYPE_URL_OUT
                    } else if (message.getMessagePartsAviaTicket() != null) {
                        VIEW_TYPE_URL_OUT
                    } else if (message.getMessagePartsAviaTicketNew() != null) {
                        VIEW_TYPE_TICKETS_OUT_NEW
                    } else if (message.getMessagePartsHotel() != null) {
                        VIEW_TYPE_HOTEL_OUT
                    } else if (message.getMessagePartsTransfer() != null) {
                        VIEW_TYPE_TRANSFER_OUT
                    } else if (message.getMessagePartsRestaurant() != null) {
                        VIEW_TYPE_RESTAURANT_OUT
                    } else if (message.getMessagePartsTransport() != null) {
                        VIEW_TYPE_TRANSPORT_OUT
                    } else if (message.getMessagePartsDeliveryBag() != null) {
                        VIEW_TYPE_DELIVERY_BAG_OUT
                    } else if (message.getMessagePartsMeetingRoom() != null) {
                        VIEW_TYPE_MEETING_ROOM_OUT
                    } else if (message.getMessagePartsLocation() != null) {
                        VIEW_TYPE_LOCATION_OUT
                    } else if (message.getMessagePartsPlaneryMeeting() != null) {
                        VIEW_TYPE_PLENARY_OUT
                    } else if (message.getMessagePartsRCRestaurant() != null) {
                        VIEW_TYPE_RC_RESTAURANT_OUT
                    } else if (message.getMessagePartsRCBeauty() != null) {
                        VIEW_TYPE_RC_BEAUTY_OUT
                    } else {
                        VIEW_TYPE_TEXT_OUT
                    }
                } else if (ownerType == "ai" || ownerType == "bot" || ownerType == "robot") {
                    return if (message.getMessagePartsAtm() != null) {
                        VIEW_TYPE_ATM
                    } else if (message.getMessageBotVisa() != null) {
                        VIEW_TYPE_BOT_VISA
                    } else if (message.getMessageBotWeather() != null) {
                        VIEW_TYPE_BOT_WEATHER
                    } else if (message.getMessageBotWeatherDetail() != null) {
                        VIEW_TYPE_BOT_WEATHER_DETAIL
                    } else if (message.getParts().isNullOrEmpty()) {
                        VIEW_TYPE_BOT
                    } else {
                        VIEW_TYPE_RESTAURANT_OUT
                    }
                }
            }
            // Reached for a null owner and for owners other than the client and bot ones; a
            // request part outranks both sticker and text.
            if (message.getMessagePartsRequest() != null) {
                return VIEW_TYPE_REQUEST_IN
            }
            // Same two-step URL test as the client branch, applied to incoming text.
            if (message.getMessagePartsSticker() == null) {
                val lowerCaseIn: String = message.getContent().toLowerCase().trim({ it <= ' ' })
                if (lowerCaseIn.contains("http://") || lowerCaseIn.contains("https://")) {
                    isUrlIn = validateUrl(lowerCaseIn)
                } else {
                    isUrlIn = false
                }
                return if (isUrlIn) {
                    VIEW_TYPE_URL_IN
                } else {
                    VIEW_TYPE_TEXT_IN
                }
            }
            // From here the message has a sticker part. A default Realm instance is opened on the
            // calling thread just for a lookup by key and closed before the listener is called, so
            // only the boolean outlives the instance.
            val messagePartsSticker: MessagePartsSticker = message.getMessagePartsSticker()
            if (messagePartsSticker.getKey() != null) {
                val realm = Realm.getDefaultInstance()
                val where = realm.where(
                    Sticker::class.java
                )
                val missing = where.equalTo("key", messagePartsSticker.getKey()).findFirst() == null
                realm.close()
                // Each call that reaches this point while the sticker is still missing sends
                // another request, and RecyclerView asks for view types during layouts, not once
                // per message. A null key skips the check, and the row still uses the incoming
                // sticker layout.
                if (missing) {
                    onItemMessageListener.onStickerDownload(message)
                }
            }
            return VIEW_TYPE_STICKER_IN
        } else if (message != null && "notice" == message.getType()) {
            // Notices are never split by owner: a legal part gets its own row, and everything else
            // gets the robot text row.
            return if (message.getMessagePartsLegal() != null) {
                VIEW_TYPE_LEGAL
            } else {
                VIEW_TYPE_TEXT_ROBOT
            }
        } else {
            if (message != null && "typing" == message.getType()) {
                return VIEW_TYPE_BOT_TYPING
            }
            // Image, place, file, video and audio messages each pick the OUT layout only when the
            // owner is exactly client; a null or any other owner gives the IN layout.
            if (message != null && "image" == message.getType()) {
                return if ("client" == message.getOwnerType()) {
                    VIEW_TYPE_PHOTO_OUT
                } else {
                    VIEW_TYPE_PHOTO_IN
                }
            } else if (message != null && "place" == message.getType()) {
                return if ("client" == message.getOwnerType()) {
                    VIEW_TYPE_PLACE_OUT
                } else {
                    VIEW_TYPE_PLACE_IN
                }
            } else if (message != null && "file" == message.getType()) {
                return if ("client" == message.getOwnerType()) {
                    VIEW_TYPE_FILE_OUT
                } else {
                    VIEW_TYPE_FILE_IN
                }
            } else if (message != null && "video" == message.getType()) {
                return if ("client" == message.getOwnerType()) {
                    VIEW_TYPE_VIDEO_OUT
                } else {
                    VIEW_TYPE_VIDEO_IN
                }
            } else if (message != null && "audio" == message.getType()) {
                return if ("client" == message.getOwnerType()) {
                    VIEW_TYPE_AUDIO_OUT
                } else {
                    VIEW_TYPE_AUDIO_IN
                }
            } else if (message == null || "bank_card" != message.getType() || "client" != message.getOwnerType()) {
                return VIEW_TYPE_DEFAULT
            } else {
                return VIEW_TYPE_CARD_OUT
            }
        }
    }

    /**
     * Builds the holder for a code from getItemViewType, inflating its layout without attaching it
     * to the parent, as RecyclerView requires. Several codes share a layout and differ only in
     * holder class: photo and video share the media layouts, the robot, bot and visa codes share
     * message_bot_in, and both weather codes use message_weather_in. The else branch covers codes
     * not listed, none of which getItemViewType returns.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ChatViewHolder {
        val from: LayoutInflater = LayoutInflater.from(viewGroup.context)
        // Each holder is constructed with the service and tariff current at this moment; setTariff
        // on its own does not pass a new tariff to holders that already exist.
        val service2 = service
        val tariff2 = tariff
        when (i) {
            VIEW_TYPE_TEXT_IN -> {
                return TextInViewHolder(
                    from.inflate(
                        R.layout.message_text_in, viewGroup, false
                    ), service2, tariff2
                )
            }
            VIEW_TYPE_TEXT_OUT -> {
                return TextOutViewHolder(
                    from.inflate(
                        R.layout.message_text_out,
                        viewGroup, false
                    ), service2, tariff2
                )
            }
            VIEW_TYPE_TEXT_ROBOT, VIEW_TYPE_BOT -> {
                return TextBotViewHolder(
                    from.inflate(R.layout.message_bot_in, viewGroup, false),
                    service2, tariff2
                )
            }
            VIEW_TYPE_BOT_VISA -> {
                return TextBotVisaViewHolder(
                    from.inflate(R.layout.message_bot_in, viewGroup, false),
                    service2,
                    tariff2
                )
            }
            VIEW_TYPE_BOT_TYPING -> {
                return TextTypingViewHolder(
                    from.inflate(
                        R.layout.message_typing_in,
                        viewGroup, false
                    ), service2, tariff2
                )
            }
            VIEW_TYPE_PHOTO_IN -> {
                return PhotoInViewHolder(
                    from.inflate(
                        R.layout.message_media_in, viewGroup, false
                    ), service2, tariff2
                )
            }
            VIEW_TYPE_PHOTO_OUT -> {
                return PhotoOutViewHolder(
                    from.inflate(
                        R.layout.message_media_out,
                        viewGroup, false
                    ), service2, tariff2
                )
            }
            VIEW_TYPE_STICKER_IN -> {
                return StickerInViewHolder(
                    from.inflate(
                        R.layout.message_sticker_in,
                        viewGroup, false
                    ), service2, tariff2
                )
            }
            VIEW_TYPE_STICKER_OUT -> {
                return StickerOutViewHolder(
                    from.inflate(
                        R.layout.message_sticker_out,
                        viewGroup, false
                    ), service2, tariff2
                )
            }
            VIEW_TYPE_VIDEO_IN -> {
                return VideoInViewHolder(
                    from.inflate(
                        R.layout.message_media_in, viewGroup, false
                    ), service2, tariff2
                )
            }
            VIEW_TYPE_VIDEO_OUT -> {
                return VideoOutViewHolder(
                    from.inflate(
                        R.layout.message_media_out,
                        viewGroup, false
                    ), service2, tariff2
                )
            }
            VIEW_TYPE_PLACE_IN -> {
                return PlaceInViewHolder(
                    from.inflate(
                        R.layout.message_place_in, viewGroup, false
                    ), service2, tariff2
                )
            }
            VIEW_TYPE_PLACE_OUT -> {
                return PlaceOutViewHolder(
                    from.inflate(
                        R.layout.message_place_out,
                        viewGroup, false
                    ), service2, tariff2
                )
            }
            VIEW_TYPE_FILE_IN -> {
                return FileInViewHolder(
                    from.inflate(
                        R.layout.message_file_in, viewGroup, false
                    ), service2, tariff2
                )
            }
            VIEW_TYPE_FILE_OUT -> {
                return FileOutViewHolder(
                    from.inflate(
                        R.layout.message_file_out,
                        viewGroup, false
                    ), service2, tariff2
                )
            }
            VIEW_TYPE_REQUEST_IN -> {
                return RequestInViewHolder(
                    from.inflate(
                        R.layout.message_request_in, viewGroup, false
                    ),
                    service2, tariff2
                )
            }
            VIEW_TYPE_CARD_OUT -> {
                return BankcardOutViewHolder(
                    from.inflate(
                        R.layout.message_bankcard_out,
                        viewGroup, false
                    ),
                    service2,
                    tariff2
                )
            }
            VIEW_TYPE_URL_IN -> {
                return UrlInViewHolder(
                    from.inflate(
                        R.layout.message_link_in, viewGroup, false
                    ), service2, tariff2
                )
            }
            VIEW_TYPE_URL_OUT -> {
                return UrlOutViewHolder(
                    from.inflate(
                        R.layout.message_link_out, viewGroup,
                        false
                    ), service2, tariff2
                )
            }
            VIEW_TYPE_AUDIO_IN -> {
                return AudioInViewHolder(
                    from.inflate(
                        R.layout.message_audio_in, viewGroup, false
                    ), service2, tariff2
                )
            }
            VIEW_TYPE_AUDIO_OUT -> {
                return AudioOutViewHolder(
                    from.inflate(
                        R.layout.message_audio_out, viewGroup,
                        false
                    ), service2, tariff2
                )
            }
            VIEW_TYPE_DEFAULT -> {
                return DefaultMessageViewHolder(
                    from.inflate(
                        R.layout.message_default, viewGroup,
                        false
                    ), service2, tariff2
                )
            }
            VIEW_TYPE_BOT_WEATHER -> {
                return WeatherBotViewHolder(
                    from.inflate(R.layout.message_weather_in, viewGroup, false),
                    service2, tariff2
                )
            }
            VIEW_TYPE_BOT_WEATHER_DETAIL -> {
                return WeatherBotDetailViewHolder(
                    from.inflate(
                        R.layout.message_weather_in,
                        viewGroup,
                        false
                    ), service2, tariff2
                )
            }
            VIEW_TYPE_TRANSPORT_OUT -> {
                return TransportViewHolder(
                    from.inflate(
                        R.layout.message_transport_out,
                        viewGroup,
                        false
                    ), service2, tariff2
                )
            }
            VIEW_TYPE_DELIVERY_BAG_OUT -> {
                return DeliveryBagViewHolder(
                    from.inflate(
                        R.layout.message_delivery_bag_out,
                        viewGroup,
                        false
                    ), service2, tariff2
                )
            }
            VIEW_TYPE_MEETING_ROOM_OUT -> {
                return MeetingRoomViewHolder(
                    from.inflate(
                        R.layout.message_meeting_room_out,
                        viewGroup,
                        false
                    ), service2, tariff2
                )
            }
            VIEW_TYPE_LOCATION_OUT -> {
                return LocationViewHolder(
                    from.inflate(
                        R.layout.message_location_out,
                        viewGroup,
                        false
                    ), service2, tariff2
                )
            }
            VIEW_TYPE_PLENARY_OUT -> {
                return PlenaryViewHolder(
                    from.inflate(
                        R.layout.message_plenary_out, viewGroup,
                        false
                    ), service2, tariff2
                )
            }
            VIEW_TYPE_RC_RESTAURANT_OUT -> {
                return RCRestaurantViewHolder(
                    from.inflate(
                        R.layout.message_rc_restaurant_out,
                        viewGroup,
                        false
                    ), service2, tariff2
                )
            }
            VIEW_TYPE_RC_BEAUTY_OUT -> {
                return RCBeautyViewHolder(
                    from.inflate(
                        R.layout.message_rc_beauty_out,
                        viewGroup,
                        false
                    ), service2, tariff2
                )
            }
            VIEW_TYPE_RESTAURANT_OUT -> {
                return RestaurantViewHolder(
                    from.inflate(
                        R.layout.message_restaurant_out,
                        viewGroup,
                        false
                    ), service2, tariff2
                )
            }
            VIEW_TYPE_TICKETS_OUT_NEW -> {
                return AviaTicketsViewHolderNew(
                    from.inflate(
                        R.layout.message_avia_out, viewGroup,
                        false
                    ), service2, tariff2
                )
            }
            VIEW_TYPE_HOTEL_OUT -> {
                return HotelViewHolder(
                    from.inflate(
                        R.layout.message_hotel_out, viewGroup,
                        false
                    ), service2, tariff2
                )
            }
            VIEW_TYPE_LEGAL -> {
                return LegalViewHolder(
                    from.inflate(R.layout.message_legal_in, viewGroup, false),
                    service2, tariff2
                )
            }
            VIEW_TYPE_ATM -> {
                return AtmViewHolder(
                    from.inflate(R.layout.message_atm_in, viewGroup, false),
                    service2, tariff2
                )
            }
            VIEW_TYPE_TRANSFER_OUT -> {
                return TransferViewHolder(
                    from.inflate(
                        R.layout.message_transfer_out,
                        viewGroup, false
                    ), service2, tariff2
                )
            }
            else -> {
                return DefaultMessageViewHolder(
                    from.inflate(
                        R.layout.message_default, viewGroup,
                        false
                    ), service2, tariff2
                )
            }
        }
    }

    /**
     * Converts the adapter position to the absolute RealmResults index and passes that absolute
     * index, not i, to the holder; with offset 70, position 0 binds messages[70] and the holder
     * receives 70.
     */
    override fun onBindViewHolder(chatHolder: ChatViewHolder, i: Int) {
        val i2 = i + offset
        val message: Message = messages[i2]
        chatHolder.setMessage(
            message,
            isFirstMessageInDay(message, i2),
            i2, onItemMessageListener
        )
    }

    override fun getItemCount(): Int {
        return messages.size - offset
    }

    /**
     * Returns true when the message at absolute index i starts a new day: when there is no earlier
     * message (i is 0 or the list has one item), when either message is null, or when getDay
     * differs from that of the message at i - 1. z holds the negated answer. Because i is
     * absolute, the first visible row is compared with the hidden message before it. Example: days
     * [5, 5, 6] give true for i 0, false for i 1 and true for i 2.
     */
    private fun isFirstMessageInDay(message: Message?, i: Int): Boolean {
        var z = true
        var message2: Message? = null
        if (messages.size > 1 && i != 0) {
            message2 = messages[i - 1]
        }
        if (message == null || message2 == null || message.getDay() != message2.getDay()) {
            z = false
        }
        return !z
    }

    /**
     * Scans all messages, hidden ones included, for the first one with this id and refreshes its
     * row at index minus offset; a null id or no match does nothing.
     */
    fun notifyItemById(str: String?) {
        if (str != null) {
            val size: Int = messages.size
            var i = 0
            while (i < size) {
                val message: Message? = messages[i]
                if (message == null || message.getId() != str) {
                    i++
                } else {
                    notifyItemChanged(i - offset)
                    return
                }
            }
        }
    }

    /**
     * Same scan as notifyItemById, but it returns the adapter position; a missing id and a null id
     * both return 0, whereas getMessagePosition returns -1 for those cases.
     */
    fun getSelectedPosition(str: String?): Int {
        if (str != null) {
            val size: Int = messages.size
            var i = 0
            while (i < size) {
                val message: Message? = messages[i]
                if (message == null || message.getId() != str) {
                    i++
                } else {
                    return i - offset
                }
            }
        }
        return 0
    }

    /**
     * Adapter position of the first message with this id, or -1 for a null id or no match.
     */
    fun getMessagePosition(str: String?): Int {
        if (str != null) {
            val size: Int = messages.size
            for (i in 0 until size) {
                val message: Message? = messages[i]
                if (message != null && message.getId() == str) {
                    return i - offset
                }
            }
        }
        return -1
    }

    /**
     * messageSelectedId is a companion field, so one selection is shared by every ChatListAdapter.
     * The previous id is cleared before its row is refreshed, and the new one is set before its
     * row is refreshed; passing null only clears the selection, because notifyItemById ignores
     * null.
     */
    fun setSelectedItem(str: String?) {
        val str2 = messageSelectedId
        if (str2 != null) {
            messageSelectedId = null
            notifyItemById(str2)
        }
        messageSelectedId = str
        notifyItemById(str)
    }

    /**
     * Clears the shared selection whatever str is, and refreshes only the row whose id is str; if
     * str is not the selected id, the selected row is not refreshed.
     */
    fun clearSelectedItem(str: String?) {
        messageSelectedId = null
        notifyItemById(str)
    }

    /**
     * Translates Realm insertion ranges to adapter positions. After each range it refreshes the
     * row at adapter position range.length, which is the row just after the block when the block
     * starts at position 0: inserting 3 messages at the top refreshes row 3, the former first row,
     * so its day flag is recomputed against its new predecessor. The refresh is skipped when
     * nothing follows the new rows.
     */
    fun notifyItemRangeInserted(rangeArr: Array<OrderedCollectionChangeSet.Range>) {
        for (range in rangeArr) {
            notifyItemRangeInserted(range.startIndex - offset, range.length)
            if (itemCount > range.length) {
                notifyItemChanged(range.length)
            }
        }
    }

    /**
     * Shifts each changed range by offset and passes the ranges on in the order received.
     */
    fun notifyItemRangeChanged(rangeArr: Array<OrderedCollectionChangeSet.Range>) {
        for (range in rangeArr) {
            notifyItemRangeChanged(range.startIndex - offset, range.length)
        }
    }

    /**
     * With ascending ranges, walking from last to first means that removing a later block does not
     * move the positions of the blocks still to be processed. After each removal it refreshes the
     * row now at start, whose predecessor has changed, and the row at start + length; removing 2
     * rows at position 5 refreshes 5 and 7.
     */
    fun notifyItemRangeRemoved(rangeArr: Array<OrderedCollectionChangeSet.Range>) {
        var length = rangeArr.size
        while (--length >= 0) {
            val range = rangeArr[length]
            notifyItemRangeRemoved(range.startIndex - offset, range.length)
            notifyItemChanged(range.startIndex - offset)
            notifyItemChanged(range.startIndex - offset + range.length)
        }
    }

    /**
     * Reveals i more of the older messages by lowering offset, never below 0: offset 30 with i 20
     * gives 10, and with i 40 it gives 0. It sends no notification, so the view sees the change
     * only after a later notify call.
     */
    fun setCountAddingObjects(i: Int) {
        val i2 = offset
        if (i2 < i) {
            offset = 0
        } else {
            offset = i2 - i
        }
    }

    /**
     * First visible message, messages[offset], or null when every message is hidden or the list is
     * empty.
     */
    fun getFirstMessage(): Message? {
        return if (messages.size != offset) messages[offset] else null
    }

    /**
     * notifyDataSetChanged is needed because every position shifts by the old offset once it drops
     * to 0.
     */
    fun showAllMessages() {
        offset = 0
        notifyDataSetChanged()
    }

    /**
     * Rebuilds searchList from filter: each text or notice message whose content contains the
     * filter, ignoring case, adds its adapter position. Matches among hidden messages give a
     * negative position and are dropped, so the search covers only the visible window. An empty
     * filter leaves the list empty, and a null filter leaves everything unchanged.
     */
    @SuppressLint("DefaultLocale")
    fun research() {
        val str = filter
        if (str != null) {
            if (searchList == null) {
                searchList = ArrayList()
            }
            val list = searchList
            list!!.clear()
            if (str.length > 0) {
                // Positions are collected in list order, so searchList is ascending by position.
                for (message in messages) {
                    if ("notice" == message.getType() || "text" == message.getType()) {
                        if (message.getContent().toLowerCase().indexOf(
                                str.toLowerCase()
                            ) >= 0) {
                            // Example: with offset 70, a match at messages[75] is stored as 5,
                            // while one at messages[60] gives -10 and is skipped.
                            val indexOf: Int = messages.indexOf(message) - offset
                            if (indexOf >= 0) {
                                list.add(indexOf)
                            }
                        }
                    }
                }
            }
            // Only a search that finds the cursor unset moves it to the last match;
            // setSearchString overwrites it with 0 right afterwards, so this line matters only
            // when research is called on its own.
            if (lastPosition == -1) {
                lastPosition = list.size - 1
            }
        }
    }

    /**
     * Runs a new search and returns the adapter position of the first match, or -1 when there is
     * none. Order matters: research must fill searchList before the cursor is reset to 0 and read,
     * and the listeners are told the new text in between. A null string returns -1 and leaves the
     * previous filter, matches and listeners untouched.
     */
    fun setSearchString(str: String?): Int {
        if (str == null) {
            return -1
        }
        filter = str
        research()
        notifySearchListeners(str)
        lastPosition = 0
        val list = searchList
        // searchList is non-null here because research created it for the non-null filter.
        return if (list!!.isNotEmpty()) {
            list[lastPosition]
        } else {
            -1
        }
    }

    /**
     * Moves the cursor one match forward when z is true, or back when it is false, and returns
     * that match's adapter position, staying on the end match instead of wrapping. Example: with
     * matches [3, 8, 12] and the cursor on 12, forward returns 12 again and backward returns 8.
     * Returns -1 before any search or when nothing matched.
     */
    fun searchPosition(z: Boolean): Int {
        val list = searchList
        if (list == null) {
            return -1
        }
        return if (list.size <= 0) {
            -1
        } else if (z) {
            if (lastPosition + 1 <= list.size - 1) {
                lastPosition++
                list[lastPosition]
            } else {
                list[lastPosition]
            }
        } else if (lastPosition - 1 >= 0) {
            lastPosition--
            list[lastPosition]
        } else {
            list[lastPosition]
        }
    }

    /**
     * Unlike getMessagePosition, this returns the absolute index in messages without subtracting
     * offset, or -1 when the id is null or missing, so the result can be smaller than offset when
     * the message is hidden.
     */
    fun searchReplyMessagePosition(str: String?): Int {
        if (str != null) {
            val size: Int = messages.size
            var i = 0
            while (i < size) {
                val message: Message? = messages[i]
                if (message == null || message.getId() != str) {
                    i++
                } else {
                    return i
                }
            }
        }
        return -1
    }

    /**
     * Needs searchList to exist, that is, a prior setSearchString or research with a non-null
     * filter; otherwise the !! throws.
     */
    fun getSearchCount(): Int {
        return searchList!!.size
    }

    /**
     * Neither notifies nor touches existing holders; only holders built by later
     * onCreateViewHolder calls receive the new tariff.
     */
    fun setTariff(tariff: Tariff) {
        this.tariff = tariff
    }

    /**
     * Full-string match against the platform's WEB_URL pattern; both callers pass lowercased,
     * trimmed text.
     */
    private fun validateUrl(str: String): Boolean {
        return Patterns.WEB_URL.matcher(str).matches()
    }

    /**
     * Sets the text through ChatViewHolder's companion, then calls onTextChange on each listener
     * registered by an attached holder; holders off screen are not in the list.
     */
    private fun notifySearchListeners(str: String?) {
        ChatViewHolder.Companion.setSearchText(str)
        val list = searchListenerList
        if (list != null) {
            for (onSearchListener in list) {
                onSearchListener.onTextChange(str)
            }
        }
    }

    /**
     * Adds without a duplicate check; the pairing with removeSearchListener comes from the attach
     * and detach callbacks.
     */
    private fun addSearchListener(onSearchListener: OnSearchListener) {
        if (searchListenerList == null) {
            searchListenerList = ArrayList()
        }
        val list = searchListenerList
        list!!.add(onSearchListener)
    }

    /**
     * Does nothing before any listener has been added.
     */
    private fun removeSearchListener(onSearchListener: OnSearchListener) {
        val list = searchListenerList
        list?.remove(onSearchListener)
    }

    /**
     * Each time a holder's view enters the window, this registers its search listener, if it has
     * one, and gives it the item listener; detach undoes both.
     */
    override fun onViewAttachedToWindow(chatHolder: ChatViewHolder) {
        super.onViewAttachedToWindow(chatHolder)
        chatHolder.getOnSearchListener()?.let { addSearchListener(it) }
        chatHolder.setOnItemMessageListener(onItemMessageListener)
    }

    override fun onViewDetachedFromWindow(chatHolder: ChatViewHolder) {
        super.onViewDetachedFromWindow(chatHolder)
        // List.remove matches by equality, so the listener is removed only if the holder returns
        // an equal object to the one it returned on attach.
        chatHolder.getOnSearchListener()?.let { removeSearchListener(it) }
        chatHolder.clearItemListener()
    }

    /**
     * View-type codes shared by getItemViewType and onCreateViewHolder. They only need to be
     * distinct from one another, which they are; nothing in this class uses their size or order.
     */
    companion object {
        private const val VIEW_TYPE_ATM = 38
        private const val VIEW_TYPE_AUDIO_IN = 16
        private const val VIEW_TYPE_AUDIO_OUT = 17
        private const val VIEW_TYPE_BOT = 35
        private const val VIEW_TYPE_BOT_TYPING = 48
        private const val VIEW_TYPE_BOT_VISA = 40
        private const val VIEW_TYPE_BOT_WEATHER = 36
        private const val VIEW_TYPE_BOT_WEATHER_DETAIL = 41
        private const val VIEW_TYPE_CARD_OUT = 19
        private const val VIEW_TYPE_DEFAULT = 22
        private const val VIEW_TYPE_DELIVERY_BAG_OUT = 50
        private const val VIEW_TYPE_FILE_IN = 7
        private const val VIEW_TYPE_FILE_OUT = 25
        private const val VIEW_TYPE_HOTEL_OUT = 33
        private const val VIEW_TYPE_LEGAL = 39
        private const val VIEW_TYPE_LOCATION_OUT = 52
        private const val VIEW_TYPE_MEETING_ROOM_OUT = 51
        private const val VIEW_TYPE_PHOTO_IN = 0
        private const val VIEW_TYPE_PHOTO_OUT = 1
        private const val VIEW_TYPE_PLACE_IN = 8
        private const val VIEW_TYPE_PLACE_OUT = 9
        private const val VIEW_TYPE_PLENARY_OUT = 53
        private const val VIEW_TYPE_RC_BEAUTY_OUT = 55
        private const val VIEW_TYPE_RC_RESTAURANT_OUT = 54
        private const val VIEW_TYPE_REQUEST_IN = 18
        private const val VIEW_TYPE_RESTAURANT_OUT = 34
        private const val VIEW_TYPE_STICKER_IN = 23
        private const val VIEW_TYPE_STICKER_OUT = 24
        private const val VIEW_TYPE_TEXT_IN = 4
        private const val VIEW_TYPE_TEXT_OUT = 5
        private const val VIEW_TYPE_TEXT_ROBOT = 6
        private const val VIEW_TYPE_TICKETS_OUT_NEW = 32
        private const val VIEW_TYPE_TRANSFER_OUT = 37
        private const val VIEW_TYPE_TRANSPORT_OUT = 49
        private const val VIEW_TYPE_URL_IN = 20
        private const val VIEW_TYPE_URL_OUT = 21
        private const val VIEW_TYPE_VIDEO_IN = 2
        private const val VIEW_TYPE_VIDEO_OUT = 3
        /**
         * Id of the selected message, held in the companion and therefore shared by all instances
         * of this adapter; written by setSelectedItem and clearSelectedItem.
         */
        var messageSelectedId: String? = null
    }
}
