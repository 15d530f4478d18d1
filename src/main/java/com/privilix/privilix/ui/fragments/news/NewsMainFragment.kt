/*
 * Acts as the container of the news section, placing NewsRsvpFragment in its llNews area.
 * onActivityCreated reads "news_id" from the arguments, passes it to the child once through
 * setNewsList, and then empties it. Child screens ask this host to switch fragments through
 * OnFragmentChangeListener. Each switch replaces the contents of llNews and adds the transaction
 * to the back stack.
 */
package com.privilix.privilix.ui.fragments.news

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.privilix.privilix.R
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnFragmentChangeListener
import com.privilix.privilix.ui.fragments.BaseFragment

/**
 * Use the [NewsMainFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class NewsMainFragment : BaseFragment(), OnFragmentChangeListener {


    /**
     * Article id passed on to the list child; it is emptied after the first setup, so lists
     * rebuilt later open no article.
     */
    private var newsID: String? = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_news_main, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (arguments != null) {
            newsID = requireArguments().getString("news_id")
        }
        setNewsList()
        newsID = ""
    }

    private fun setNewsList() {
        // Passes this fragment as the child's listener together with the current newsID. The tag
        // "news_fragment" is used for both the lookup and the transaction.
        var newsRsvpFragment = Utils.findFragment(
            childFragmentManager,
            "news_fragment",
            NewsRsvpFragment.newInstance(this, newsID))
        changeFragmentTo(newsRsvpFragment, "news_fragment")
    }

    override fun onMenuBackPressed(): Boolean {
        // Always reports the back press as handled.
        return true
    }

    override fun onChangeFragment(fragment: Fragment, tag: String) {
        changeFragmentTo(fragment, tag)
    }

    override fun onBackPressedFragment(tag: String) {
        // After the base back-stack handling, the list is shown again, now with newsID already
        // emptied.
        onMenuBackPressedStack()
        setNewsList()
    }

    override fun changeFragmentTo(fragment: Fragment, tag: String) {
        // When the fragment is not attached, the transaction is skipped. commitAllowingStateLoss
        // lets the switch go ahead even after state has been saved.
        if (isAdded) {
            childFragmentManager.beginTransaction()
                .replace(R.id.llNews, fragment, tag)
                .addToBackStack(null)
                .commitAllowingStateLoss()
        }
    }

    companion object {
        const val LISTENER = "listener"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         */
        @JvmStatic
        fun newInstance(newsID: String?): NewsMainFragment {
            // The given id is stored under "news_id", the key that onActivityCreated reads.
            val fragment = NewsMainFragment()
            val args = Bundle()
            args.putString("news_id", newsID)
            fragment.arguments = args
            return fragment
        }
    }

}
