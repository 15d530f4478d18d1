package com.privilix.privilix.interfaces

/**
 * A fragment that handles the back press itself.
 */
interface OnFragmentBackPressed {
    fun onFragmentBackPressed()
}
