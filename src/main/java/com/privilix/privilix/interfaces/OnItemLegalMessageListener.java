package com.privilix.privilix.interfaces;

import com.privilix.privilix.entities.legal.MessageAttach;

/**
 * Told by the legal chat rows when an attachment is tapped, and when a document row has no stored
 * size yet, so the screen can look it up.
 */
public interface OnItemLegalMessageListener {

    void onClickMessage(MessageAttach messageAttach, int messageContentLength, int messageId);

    void onScreenMessage(int messageContentLength, String messageContent);
}
