/*
 * Gives fragments back handling over their child fragment manager: each method pops only when more
 * than one child entry is stacked and returns true to say the press was used, otherwise false so
 * the caller handles it.
 */
package com.privilix.privilix.ui.fragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

open class BaseFragment : Fragment() {

    fun onMenuBackPressedStack(): Boolean {
        if (isAdded)  {
            if (childFragmentManager.backStackEntryCount > 1 && isAdded) {
                // Pops every entry above and including the one named with BACK_STACK_ROOT_TAG, not
                // just the top one.
                childFragmentManager.popBackStack(BACK_STACK_ROOT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                return true
            }
        }
        return false
    }

    open fun onMenuBackPressed(): Boolean {
        if (isAdded) {
            if (childFragmentManager.backStackEntryCount > 1 && isAdded) {
                childFragmentManager.popBackStack()
                return true
            }
        }
        return false
    }

    open fun changeFragmentTo(fragment: Fragment, tag: String) {

    }

    companion object {
        const val BACK_STACK_ROOT_TAG = "root_fragment"
    }
}
