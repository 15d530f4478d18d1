/*
 * Holds one row of the media cursor that AlbumMediaCollection loads: id, MIME type, size and
 * duration, plus a content uri derived from the id and type. valueOf reads a row, contentUriOf
 * picks the MediaStore collection by type prefix, and the Parcelable methods let items travel in
 * Bundles, as SelectedItemCollection saves them. Equality rests on id and uri, so the same media
 * read from two cursors matches inside a selection set.
 */
package com.privilix.privilix.customView.matisse.internal.entity;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

/** One picture or video of the device gallery, addressed by its MediaStore id. */
public class Item implements Parcelable {

    /** The id of the camera cell that AlbumMediaCollection puts first in the "all" album. */
    public static final long ITEM_ID_CAPTURE = -1;
    /** Columns of the media cursor that AlbumMediaCollection loads. */
    public static final String[] COLUMNS = {MediaStore.Files.FileColumns._ID, MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.SIZE, MediaStore.Video.VideoColumns.DURATION};

    public final long id;
    public final String mimeType;
    public final Uri contentUri;
    public final long size;
    /** Video length in ms; 0 for pictures. */
    public final long duration;

    public Item(long id, String mimeType, long size, long duration) {
        this.id = id;
        this.mimeType = mimeType;
        // Derived once here; for the camera row (id -1, null type) it becomes the Files collection
        // uri with -1 appended.
        this.contentUri = contentUriOf(id, mimeType);
        this.size = size;
        this.duration = duration;
    }

    /** The item at the cursor's current row. */
    public static Item valueOf(Cursor cursor) {
        // Columns are found by name through COLUMNS, so the cursor's column order does not matter;
        // a missing column makes getColumnIndexOrThrow throw IllegalArgumentException.
        return new Item(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMNS[0])),
                cursor.getString(cursor.getColumnIndexOrThrow(COLUMNS[1])),
                cursor.getLong(cursor.getColumnIndexOrThrow(COLUMNS[2])),
                cursor.getLong(cursor.getColumnIndexOrThrow(COLUMNS[3])));
    }

    /** The MediaStore uri of the picture or video with this id. */
    public static Uri contentUriOf(long id, String mimeType) {
        // Example: id 42 with "video/mp4" gives the video collection uri ending in /42, and
        // "image/png" the images one; any other type, or null, falls back to the generic Files
        // collection.
        Uri collection;
        if (isVideo(mimeType)) {
            collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if (isImage(mimeType)) {
            collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else {
            collection = MediaStore.Files.getContentUri("external");
        }
        return ContentUris.withAppendedId(collection, id);
    }

    private Item(Parcel source) {
        id = source.readLong();
        mimeType = source.readString();
        // The uri is read back as written rather than rebuilt from id and type; the order must
        // match writeToParcel.
        contentUri = source.readParcelable(Uri.class.getClassLoader());
        size = source.readLong();
        duration = source.readLong();
    }

    public boolean isCapture() {
        return id == ITEM_ID_CAPTURE;
    }

    public boolean isImage() {
        return isImage(mimeType);
    }

    public boolean isVideo() {
        return isVideo(mimeType);
    }

    /**
     * Checks for null first, so the camera row's null type counts as neither picture nor video.
     */
    private static boolean isImage(String mimeType) {
        return mimeType != null && mimeType.startsWith("image/");
    }

    private static boolean isVideo(String mimeType) {
        return mimeType != null && mimeType.startsWith("video/");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(mimeType);
        dest.writeParcelable(contentUri, 0);
        dest.writeLong(size);
        dest.writeLong(duration);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Item)) return false;
        Item other = (Item) obj;
        // Both id and uri must match, so one id under the images and the Files collections gives
        // two different items.
        return id == other.id && contentUri.equals(other.contentUri);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal items hash alike, as the
        // LinkedHashSet in SelectedItemCollection needs.
        return Long.valueOf(id).hashCode() * 31 + contentUri.hashCode();
    }

    public static final Creator<Item> CREATOR = new Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel source) {
            return new Item(source);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };
}
