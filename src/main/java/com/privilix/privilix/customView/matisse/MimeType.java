/*
 * Lists the picture and video MIME types the picker allows. Each constant carries its type string,
 * which toString returns and AlbumCollection.mediaSelection binds as a query argument. ofAll gives
 * the full set that SelectionSpec starts with.
 */
package com.privilix.privilix.customView.matisse;

import java.util.EnumSet;
import java.util.Set;

/** The picture and video types the picker lists; the album queries keep only these. */
public enum MimeType {
    JPEG("image/jpeg"),
    PNG("image/png"),
    GIF("image/gif"),
    BMP("image/bmp"),
    WEBP("image/webp"),
    HEIC("image/heic"),
    HEIF("image/heif"),
    MPEG("video/mpeg"),
    MP4("video/mp4"),
    QUICKTIME("video/quicktime"),
    THREEGPP("video/3gpp"),
    THREEGPP2("video/3gpp2"),
    MKV("video/x-matroska"),
    WEBM("video/webm"),
    AVI("video/avi");

    private final String mMimeTypeName;

    MimeType(String mimeTypeName) {
        mMimeTypeName = mimeTypeName;
    }

    /**
     * A new EnumSet on each call, in declaration order, so one caller can trim its set without
     * changing another's.
     */
    public static Set<MimeType> ofAll() {
        return EnumSet.allOf(MimeType.class);
    }

    @Override
    public String toString() {
        return mMimeTypeName;
    }
}
