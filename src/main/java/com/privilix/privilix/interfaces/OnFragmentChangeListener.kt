package com.privilix.privilix.interfaces

import androidx.fragment.app.Fragment

import java.io.Serializable

/**
 * A tab's main fragment, which shows the fragment a page asks for and goes back from it. It
 * travels to the pages in their arguments, so it is Serializable.
 */
interface OnFragmentChangeListener : Serializable {
    fun onChangeFragment(fragment: Fragment, tag: String)
    fun onBackPressedFragment(fragmentClass: String)
}
