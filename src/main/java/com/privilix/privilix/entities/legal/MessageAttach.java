package com.privilix.privilix.entities.legal;

import io.realm.RealmObject;

/**
 * An attachment of a legal message: type is image, video, audio or application; mimeType is only
 * known for files picked on this device.
 */
public class MessageAttach extends RealmObject {

    private String url;
    private String type;
    private String mimeType;

    public MessageAttach() {
    }

    public MessageAttach(String url, String type, String mimeType) {
        this.url = url;
        this.type = type;
        this.mimeType = mimeType;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    public String getMimeType() {
        return mimeType;
    }
}
