/*
 * Hosts one child ChatFragment, tagged "chat_fragment" in the ll_chat container, and forwards
 * outside calls to it. Every forwarding method looks the child up by tag each time. When the child
 * is missing, the call is dropped, and the boolean queries return false. onActivityCreated either
 * creates the child or points a restored child's listener argument at this parent. As an
 * OnFragmentChangeListener, it also swaps child fragments, remembers the last tag, and uses that
 * tag to decide how back is handled.
 */
package com.privilix.privilix.ui.fragments.chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.privilix.privilix.R
import com.privilix.privilix.customView.matisse.internal.entity.Album
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnFragmentChangeListener
import com.privilix.privilix.ui.fragments.BaseFragment

class ChatMainFragment : BaseFragment(), OnFragmentChangeListener {


    /**
     * Set only by onChangeFragment; the direct changeFragmentTo call in setChatFragment leaves it
     * null.
     */
    private var tagFragment: String? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_chat_main, container, false)

        findViews(view)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setChatFragment()
    }

    private fun setChatFragment() {
        // The child fragment manager keeps the tagged child across recreation, so creating it
        // again would stack a duplicate.
        val restored = childFragmentManager.findFragmentByTag("chat_fragment")
        // A restored chat keeps its state; it only needs this (new) parent as its listener.
        if (restored == null) changeFragmentTo(ChatFragment.newInstance(this), "chat_fragment")
        else restored.arguments?.putSerializable(ChatFragment.LISTENER, this)
    }


    fun setChatOpenRequestFragment(requestId: Long) {
        (childFragmentManager.findFragmentByTag("chat_fragment") as ChatFragment?)?.setRequestId(requestId)
    }


    fun updateVisibleContent() {
        (childFragmentManager.findFragmentByTag("chat_fragment") as ChatFragment?)?.updateVisibleContent()
    }

    fun populateImagesFromGallery() {
        (childFragmentManager.findFragmentByTag("chat_fragment") as ChatFragment?)?.populateImagesFromGallery()
    }


    fun dismissContextMenu() {
        (childFragmentManager.findFragmentByTag("chat_fragment") as ChatFragment?)?.dismissContextMenu()
    }

    fun initActionBarChat() {
        (childFragmentManager.findFragmentByTag("chat_fragment") as ChatFragment?)?.initActionBarChat()
    }

    fun setMarkCount(count: Int) {
        (childFragmentManager.findFragmentByTag("chat_fragment") as ChatFragment?)?.setMarkCount(count)
    }

    fun onAlbumSelected(album: Album?) {
        (childFragmentManager.findFragmentByTag("chat_fragment") as ChatFragment?)?.onAlbumSelected(album)
    }

    fun isPhotoMenuVisible(): Boolean {
        // Returns false when the chat child is absent or reports false.
        return (childFragmentManager.findFragmentByTag("chat_fragment") as ChatFragment?)?.isPhotoMenuVisible
                ?: false
    }


    fun isOnBottom(): Boolean {
        // Returns false when the chat child is absent or reports false.
        return (childFragmentManager.findFragmentByTag("chat_fragment") as ChatFragment?)?.isOnBottom
                ?: false
    }


    fun onTransportSend(transportTitle: String?, transportType: String?, cost: String?) {
        (childFragmentManager.findFragmentByTag("chat_fragment") as ChatFragment?)?.saveAndSendTransport(transportTitle, transportType, cost)
    }

    fun onDeliveryBagSend(deliveryTitle: String?, deliveryType: String?, costStr: String?, date: String?, time: String?) {
        (childFragmentManager.findFragmentByTag("chat_fragment") as ChatFragment?)?.saveAndSendDeliveryBag(deliveryTitle, deliveryType, costStr, date, time)
    }

    fun onMeetingRoomSend(time: Int, day: String?, startTime: String?, endTime: String?) {
        (childFragmentManager.findFragmentByTag("chat_fragment") as ChatFragment?)?.saveAndSendMeetingRoom(time, day, startTime, endTime)
    }

    fun onLocationSend(schemeUrl: String?, city: String?, x: Int, y: Int, scale: Int, planTitle: String?, floor: String?) {
        (childFragmentManager.findFragmentByTag("chat_fragment") as ChatFragment?)?.saveAndSendLocation(schemeUrl, city, x, y, scale, planTitle, floor)
    }

    fun onPlenarySend(localTitle: String?, localAddress: String?, gmsLocation: String?, showcase: String?, time: String?, isRecruit: Boolean) {
        (childFragmentManager.findFragmentByTag("chat_fragment") as ChatFragment?)?.saveAndSendPlenary(localTitle, localAddress, gmsLocation, showcase, time, isRecruit)
    }

    fun onRCRestaurantSend(restaurantTitle: String?, restaurantAddress: String?, rate: Int, shortDescr: String?, restaurantPhoneNum: String?) {
        (childFragmentManager.findFragmentByTag("chat_fragment") as ChatFragment?)?.saveAndSendRCRestaurant(restaurantTitle, restaurantAddress, rate, shortDescr, restaurantPhoneNum)
    }

    fun onRCBeautySend(beautyTitle: String?, beautyAddress: String?, beautyService: String?, beautyPrice: String?) {
        (childFragmentManager.findFragmentByTag("chat_fragment") as ChatFragment?)?.saveAndSendRCBeauty(beautyTitle, beautyAddress, beautyService, beautyPrice)
    }

    fun onMPBot(hotelName: String?, typeRoom: String?) {
        (childFragmentManager.findFragmentByTag("chat_fragment") as ChatFragment?)?.onMPBot(hotelName, typeRoom)
    }

    fun onMPChat(roomNumber: String?) {
        (childFragmentManager.findFragmentByTag("chat_fragment") as ChatFragment?)?.onMPChat(roomNumber)
    }


    fun onMPAfisha(title: String?, img: String?, price: Int?, date: String?, time: String?) {
        (childFragmentManager.findFragmentByTag("chat_fragment") as ChatFragment?)?.onMPAfisha(title, img, price!!, date, time)
    }


    fun onMPHotel(title: String?, address: String?, size: String?, capacity: String?) {
        (childFragmentManager.findFragmentByTag("chat_fragment") as ChatFragment?)?.onMPHotel(title, address, size, capacity)
    }

    fun onMPRestaurant(title: String?, price: String?) {
        (childFragmentManager.findFragmentByTag("chat_fragment") as ChatFragment?)?.onMPRestaurant(title, price)
    }

    // Обработка нажатия на кнопку назад
    fun onBackPressedFragment() {
        // With a recorded tag, back goes to the override below, which ignores the tag and calls
        // onMenuBackPressed; with none, the attached activity is finished.
        tagFragment?.let {
            onBackPressedFragment(it)
        } ?: activity?.let {
            it.finish()
        }
    }

    override fun onChangeFragment(fragment: Fragment, tag: String) {
        // The tag is recorded even when changeFragmentTo returns early because this fragment is
        // not added.
        changeFragmentTo(fragment, tag)

        tagFragment = tag
    }

    override fun onBackPressedFragment(fragmentClass: String) {
        onMenuBackPressed()
    }

    override fun changeFragmentTo(fragment: Fragment, tag: String) {
        // Guards against using childFragmentManager while detached.
        if (!isAdded) return

        // replace removes whatever child sits in ll_chat, and addToBackStack lets a back-stack pop
        // restore it; commitAllowingStateLoss commits even after state is saved, at the risk of
        // losing the change on restore.
        childFragmentManager
                .beginTransaction()
                .replace(R.id.ll_chat, fragment, tag)
                .addToBackStack(null)
                .commitAllowingStateLoss()
    }

    private fun findViews(view: View): View {
        // Returns the inflated view unchanged.
        return view
    }

    companion object {

        const val LISTENER = "listener"

        @JvmStatic
        fun newInstance(): ChatMainFragment {
            return ChatMainFragment().apply {
                // Starts with an empty arguments bundle, so callers can add entries without a null
                // check.
                arguments = Bundle()
            }
        }
    }
}
