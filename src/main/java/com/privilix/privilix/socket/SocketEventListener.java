package com.privilix.privilix.socket;

import com.privilix.privilix.entities.message.Message;

/** Receives the chat socket's events from SocketClient. */
public interface SocketEventListener {

    void onConfigured();

    void onUnauthorized();

    void onClientUpdated();

    void onDisconnect();

    void onDisconnectReason();

    void onReconnect();

    void onTyping();

    /** A new message, or null when messages were changed (e.g. deleted) without a new one. */
    void onMessage(Message message);

    void onMessageBotStatus(String status);

    void onHistoryLoaded(int type, int newMessagesCount);
}
