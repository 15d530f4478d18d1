/*
 * Realm-persisted message part wrapping one TransportForChat link; the getter returns null until
 * setTransportForChat has stored a value.
 */
package com.privilix.privilix.entities.message;

import io.realm.RealmObject;

public class MessagePartsTransport extends RealmObject {

    private TransportForChat transportForChat;

    public TransportForChat getTransportForChat() {
        return transportForChat;
    }

    public void setTransportForChat(TransportForChat transportForChat) {
        this.transportForChat = transportForChat;
    }
}
