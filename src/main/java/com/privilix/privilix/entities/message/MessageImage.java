package com.privilix.privilix.entities.message;

import io.realm.RealmObject;

/**
 * An image or video source of a message: type is "local_content" (content is a file: URI) or
 * "remote_content" (content is the uploaded URL).
 */
public class MessageImage extends RealmObject {

    private String type;
    private String content;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
