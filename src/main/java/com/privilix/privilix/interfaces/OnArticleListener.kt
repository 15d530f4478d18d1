package com.privilix.privilix.interfaces

/**
 * A tap on a news row: the article's id and the row's adapter position.
 */
interface OnArticleListener {
    fun onItemClick(id: String, position: Int)
}
