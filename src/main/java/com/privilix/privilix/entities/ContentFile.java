package com.privilix.privilix.entities;

import android.net.Uri;

/**
 * A media file shown by the gallery viewers.
 */
public class ContentFile {

    private final Uri fileUri;

    public ContentFile(Uri fileUri) {
        this.fileUri = fileUri;
    }

    public Uri getFileUri() {
        return fileUri;
    }
}
