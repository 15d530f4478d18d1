/*
 * Describes the attachment of a "file" part; Gson fills it from the content JSON and Realm stores
 * it with the message.
 */
package com.privilix.privilix.entities.message;

import io.realm.RealmObject;

/**
 * A document attachment; width holds the file size in bytes.
 */
public class MessagePartsDoc extends RealmObject {

    private String url;
    private String name;
    private String fileUri;
    private int width;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileUri() {
        return fileUri;
    }

    public void setFileUri(String fileUri) {
        this.fileUri = fileUri;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
