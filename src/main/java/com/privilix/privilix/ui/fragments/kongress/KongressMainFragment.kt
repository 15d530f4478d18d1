/*
 * Hosts the congress screens as child fragments in llKongress and starts with the congress list.
 * Child screens call back through onChangeFragment to swap themselves in, which records the last
 * tag. They call onBackPressedFragment with their own tag when leaving. Tags for the detail
 * screens, including the location form, go to onMenuBackPressed. Any other tag pops the stack
 * through onMenuBackPressedStack and shows the list again.
 */
package com.privilix.privilix.ui.fragments.kongress

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.privilix.privilix.R
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnFragmentChangeListener
import com.privilix.privilix.ui.fragments.BaseFragment

class KongressMainFragment : BaseFragment(), OnFragmentChangeListener {

    private var tagFragment: String? = null

    companion object {
        const val LISTENER = "listener"

        /**
         * A JvmField in the companion, so one value is shared by every instance of this fragment.
         */
        @JvmField
        var listPosition = 0

        fun newInstance(): KongressMainFragment {
            return KongressMainFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_kongress_main, container, false)
        return findViews(view)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setKongressListFragment()
    }

    private fun findViews(view: View): View {
        return view
    }

    fun onBackPressedFragment() {
        // With no recorded tag this falls back to the list tag, which takes the branch that pops
        // the stack and reshows the list.
        onBackPressedFragment(tagFragment ?: "kongress_list_fragment")
    }

    private fun setKongressListFragment() {
        // The tag and a new list instance are passed to Utils.findFragment, and that instance uses
        // this fragment as its listener.
        val kongressListFragment = Utils.findFragment(fragmentManager,
                "kongress_list_fragment", KongressListFragment.newInstance(this))

        changeFragmentTo(kongressListFragment, "kongress_list_fragment")
    }

    override fun onChangeFragment(fragment: Fragment, tag: String) {
        changeFragmentTo(fragment, tag)
        // Records the tag of the child fragment just shown, for the no-argument
        // onBackPressedFragment.
        this.tagFragment = tag
    }

    override fun onBackPressedFragment(tag: String) {
        if (tag == "kongress_event_item_fragment"
                || tag == "kongress_transport_fragment"
                || tag == "kongress_delivery_bag_fragment"
                || tag == "kongress_meeting_room_fragment"
                || tag == "kongress_plenary_fragment"
                || tag == "kongress_beauty_fragment"
                || tag == "kongress_beauty_fragment"
                || tag == KongressLocationFragment.TAG
        ) {
            onMenuBackPressed()
        } else {
            onMenuBackPressedStack()
            setKongressListFragment()
        }
    }

    override fun changeFragmentTo(fragment: Fragment, tag: String) {
        // Skipped when this fragment is not attached, since childFragmentManager is then unusable.
        if (isAdded) {
            childFragmentManager
                    .beginTransaction()
                    .replace(R.id.llKongress, fragment, tag)
                    .addToBackStack("root_fragment")
                    .commitAllowingStateLoss()
        }
    }
}
