package com.privilix.privilix.ui.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter

/**
 * Pages of titled fragments (news rubrics, common requests, legal template rubrics) that callers
 * fill with addFragment and empty with clear. With recreatePages, notifyDataSetChanged replaces
 * every page by the fragments now held, so a refilled list shows its new pages.
 */
class NewsPagerAdapter(fm: FragmentManager, private val recreatePages: Boolean) :
    FragmentStatePagerAdapter(fm) {

    private val fragments = ArrayList<Fragment>()
    private val titles = ArrayList<String?>()

    fun addFragment(fragment: Fragment, title: String?) {
        fragments.add(fragment)
        titles.add(title)
    }

    fun clear() {
        fragments.clear()
        titles.clear()
    }

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    override fun getPageTitle(position: Int): CharSequence? = titles[position]

    override fun getItemPosition(`object`: Any): Int {
        return if (recreatePages) PagerAdapter.POSITION_NONE else super.getItemPosition(`object`)
    }
}
