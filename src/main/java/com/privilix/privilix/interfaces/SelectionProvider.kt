package com.privilix.privilix.interfaces

import com.privilix.privilix.customView.matisse.internal.model.SelectedItemCollection

/**
 * A screen that holds the picker's selection and hands it to the picker fragments it shows.
 */
interface SelectionProvider {
    fun provideSelectedItemCollection(): SelectedItemCollection
}
