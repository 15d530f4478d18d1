/*
 * Supplies the five pages of a view pager and the widgets for their tabs. The title array sets the
 * page count, and getItem maps each position to its fragment. getTabView builds a TabView whose
 * icon is looked up at the same position in a second array. Both arrays must stay the same length
 * and in the same order, because only the titles are counted.
 */
package com.privilix.privilix.ui.adapters

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.privilix.privilix.R
import com.privilix.privilix.contracts.IContract
import com.privilix.privilix.customView.TabView
import com.privilix.privilix.ui.fragments.chat.ChatMainFragment
import com.privilix.privilix.ui.fragments.club.ClubMainFragment
import com.privilix.privilix.ui.fragments.kongress.KongressMainFragment
import com.privilix.privilix.ui.fragments.news.NewsMainFragment
import com.privilix.privilix.ui.fragments.profile.ProfileMainFragment

class SamplePagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm), IContract.ITabs {

    private val tabTitles = arrayOf("Новости","Консьерж","Конгресс","РК Клуб","Я")
    /**
     * Each icon sits at the same index as its title in tabTitles; a shorter array would throw in
     * getTabView for the later positions.
     */
    @DrawableRes
    private val tabImage = intArrayOf(R.drawable.tab_news,R.drawable.tab_main,R.drawable.tab_benefits,R.drawable.tab_card,R.drawable.tab_profile)

    override fun getPageTitle(position: Int): CharSequence? {
        return tabTitles[position]
    }

    override fun getCount(): Int {
        return tabTitles.size
    }

    override fun getItem(position: Int): Fragment {
        // Positions are matched individually, not in order: 0 is news, 1 chat, 2 congress, 3 club
        // and 4 profile, which matches the order of the titles; any other position falls back to
        // the chat page.
        when(position){
            1->return ChatMainFragment.newInstance()
            2->return KongressMainFragment()
            4->return ProfileMainFragment()
            3->return ClubMainFragment()
            0->return NewsMainFragment.newInstance("")
            else->return ChatMainFragment.newInstance()
        }

    }

    fun getTabView(context:Context?,position:Int): TabView {
        // A null context throws NullPointerException here; the counter badge always starts at
        // zero.
        val tvTab=TabView(context!!)
        tvTab.setImage(tabImage[position])
        tvTab.setCount(0)
        return tvTab
    }

}
