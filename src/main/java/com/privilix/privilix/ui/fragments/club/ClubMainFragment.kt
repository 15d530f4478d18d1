/*
 * Hosts the club screens as a single child fragment in llClub and starts with the benefits
 * overview. It passes itself to each child as the change listener, so the children ask it to swap
 * screens. It remembers the current child's tag in tagFragment, which back navigation uses to go
 * from a detail list back to its overview or to hand control to the menu.
 */
package com.privilix.privilix.ui.fragments.club

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.privilix.privilix.R
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnFragmentChangeListener
import com.privilix.privilix.ui.fragments.BaseFragment

class ClubMainFragment : BaseFragment(),OnFragmentChangeListener {

    /**
     * Holds the tag of the child screen currently shown, as set by the overview setters and
     * onChangeFragment.
     */
    private var tagFragment: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_club_main, container, false)
        findViews(view)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The first screen is always the benefits overview.
        setBenefitListFragment()
    }

    fun onBackPressedFragment() {
        // tagFragment is set whenever a club screen is shown, including the initial overview.
        onBackPressedFragment(tagFragment!!)
    }

    /**
     * Back presses from the benefits list also come here, so the overview is shown again and the
     * tag is reset.
     */
    private fun setBenefitListFragment() {
        changeFragmentTo(
                Utils.findFragment(fragmentManager, "club_benefits_fragment",
                        ClubBenefitsFragment.newInstance(this)), "club_benefits_fragment")
        tagFragment = "club_benefits_fragment"
    }

    private fun setEventListFragment() {
        changeFragmentTo(
                Utils.findFragment(fragmentManager, ClubEventsFragment.TAG,
                        ClubEventsFragment.newInstance(this)), ClubEventsFragment.TAG)
        tagFragment = ClubEventsFragment.TAG
    }

    override fun onChangeFragment(fragment: Fragment, tag: String) {
        changeFragmentTo(fragment, tag)
        // Switches made through this method and resets to an overview both update tagFragment.
        tagFragment = tag
    }

    // Going back from a detail list returns to its overview; otherwise the menu handles it
    override fun onBackPressedFragment(tag: String) {
        when (tag) {
            "club_benefits_list_fragment" -> setBenefitListFragment()
            "club_event_list_fragment" -> setEventListFragment()
            else -> onMenuBackPressed()
        }
    }

    private fun findViews(view: View?): View? {
        return view
    }


    /**
     * Replacing without a back stack leaves all back navigation to onBackPressedFragment.
     * commitAllowingStateLoss lets the swap go through after state has been saved. A detached
     * fragment ignores the request.
     */
    override fun changeFragmentTo(fragment: Fragment, tag: String) {
        if (isAdded) {
            childFragmentManager.beginTransaction().replace(R.id.llClub, fragment, tag)
                    .disallowAddToBackStack().commitAllowingStateLoss()
        }
    }

    companion object {
        /**
         * The value matches the argument key that the child fragments read their listener from.
         */
        const val LISTENER = "listener"

        fun newInstance(): ClubMainFragment {
            return ClubMainFragment()
        }
    }
}
