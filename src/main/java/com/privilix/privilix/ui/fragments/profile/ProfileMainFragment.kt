/*
 * Hosts the profile section, swapping ProfileInfoFragment and ProfileCardFragment in the llProfile
 * child container and passing itself as their change listener. The info screen is placed first,
 * once the activity is created. Later switches arrive through onChangeFragment keyed by tag, and
 * each switch replaces the child without a back-stack entry.
 */
package com.privilix.privilix.ui.fragments.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.privilix.privilix.R
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnFragmentChangeListener
import com.privilix.privilix.ui.fragments.BaseFragment

class ProfileMainFragment : BaseFragment(), OnFragmentChangeListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_profile_main, container, false)
        return findViews(view)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setMeFragment()
    }

    private fun setMeFragment() {
        // Each child gets this fragment as its listener, so its tab clicks route back to
        // onChangeFragment.
        val profileInfoFragment = Utils.findFragment(fragmentManager, "profile_info_fragment", ProfileInfoFragment.newInstance(this))

        changeFragmentTo(profileInfoFragment, "profile_info_fragment")
    }

    private fun setCardFragment() {

        val profileCardFragment = Utils.findFragment(fragmentManager, ProfileCardFragment.TAG, ProfileCardFragment.newInstance(this))

        changeFragmentTo(profileCardFragment, ProfileCardFragment.TAG)
    }

    /**
     * The fragment argument is not used; the tag alone chooses the screen, and any other tag is
     * ignored.
     */
    override fun onChangeFragment(fragment: Fragment, tag: String) {
        when (tag) {
            "profile_info_fragment" -> setMeFragment()

            ProfileCardFragment.TAG -> setCardFragment()
        }
    }

    /**
     * The tag is ignored; the call goes to onMenuBackPressed.
     */
    override fun onBackPressedFragment(tag: String) {

        onMenuBackPressed()
    }

    override fun changeFragmentTo(fragment: Fragment, tag: String) {

        // Skips the transaction when the fragment is not attached, since the child manager has no
        // host then.
        if (!isAdded) return
        childFragmentManager
            .beginTransaction()
            .replace(R.id.llProfile, fragment, tag)
            .disallowAddToBackStack()
            .commit()
    }

    private fun findViews(view: View): View {
        return view
    }

    companion object {

        const val LISTENER = "listener"

        fun newInstance(): ProfileMainFragment {
            return ProfileMainFragment()
        }
    }
}
