package com.privilix.privilix.interfaces;

/**
 * Told the chat's search text whenever it changes (ChatListAdapter.setSearchString), so a shown
 * row can highlight the match again.
 */
public interface OnSearchListener {

    void onTextChange(String searchText);
}
